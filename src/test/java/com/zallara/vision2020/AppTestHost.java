/*
 * Base for Robolectric tests: it resets shared app state by reflection before each test and drains
 * network work after it, and it offers helpers that drive activities, wait on the main looper and
 * read the requests StandInServer recorded. Every wait goes through waitFor, which both polls a
 * condition and advances the main looper, so posted callbacks run while the test waits. Activities
 * brought up through start are recorded, so closeFinished can take down the ones that finished.
 * Helpers that read requests depend on the server that startHost created on its first run.
 */
package com.zallara.vision2020;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.android.volley.RequestQueue;

import com.google.firebase.FirebaseApp;
import com.google.firebase.provider.FirebaseInitProvider;
import com.zallara.vision2020.data.db.DbHelper;
import com.zallara.vision2020.permissions.TokenCheck;
import com.zallara.vision2020.server.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Does the host's part for every test: the stand-in server runs once for the whole run, each test
 * starts as a fresh process would (Firebase's init provider set up, the app's singletons empty),
 * and Volley's answers reach the main looper while a test waits for them.
 */
public abstract class AppTestHost {

    /**
     * Static, so a single server answers every test class in the run; it is created on the first
     * startHost and nothing in this class stops it.
     */
    public static StandInServer server;
    /**
     * Controllers of the activities brought up by start. The list is cleared before each test, so
     * closeFinished only touches activities of the current test.
     */
    private static final List<ActivityController<? extends Activity>> controllers = new ArrayList<>();

    @Before
    public void startHost() throws Exception {
        // The server listens on the port of the app's configured web service root, so the app's
        // requests reach it without any other setup.
        if (server == null) {
            Uri root = Uri.parse(App.getContext().getString(R.string.web_service_root));
            server = new StandInServer(root.getPort());
            server.start();
        }
        // Nulling these static fields drops the instances the previous test built, so no
        // connection, queue or cache carries over into this test.
        for (Class<?> type : new Class<?>[]{DbHelper.class, VolleyHttpClient.class})
            setStatic(type, "mInstance", null);
        setStatic(TokenCheck.class, "listeners", null);
        ((Map<?, ?>) getStatic(FileProvider.class, "sCache")).clear();
        // Token validity goes back to false, so a test that needs an authorised user must call
        // signIn.
        setStatic(TokenCheck.class, "mIsTokenValid", false);
        controllers.clear();
        // With FirebaseApp instances cleared in stopHost, setting up Firebase's init provider
        // again gives every test a newly initialised default app.
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.zallara.vision2020.firebaseinitprovider");
    }

    @After
    public void stopHost() throws Exception {
        // The requests still in flight are cancelled, and the parsing that answers started runs
        // to its end, so that no result is handed to the main looper once the next test has begun
        Object client = getStatic(VolleyHttpClient.class, "mInstance");
        // The client is null when the test made no network call, and then there is no queue to
        // stop.
        if (client != null) {
            RequestQueue queue = requestQueue(client);
            // The predicate accepts every request, so none of the pending responses is delivered.
            queue.cancelAll(request -> true);
            queue.stop();
        }
        // An empty task queued on AsyncTask's serial executor runs only after every task queued
        // ahead of it, so waiting for it waits out the work already queued; after ten seconds get
        // throws TimeoutException and the test fails.
        FutureTask<Void> parsed = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(parsed);
        parsed.get(10, TimeUnit.SECONDS);
        FirebaseApp.clearInstancesForTest();
    }

    /** The queue that the app's client sends its requests through. */
    private static RequestQueue requestQueue(Object client) throws Exception {
        // Reads a private field by its name; if the field is renamed, this throws
        // NoSuchFieldException at run time.
        Field queue = VolleyHttpClient.class.getDeclaredField("mRequestQueue");
        queue.setAccessible(true);
        return (RequestQueue) queue.get(client);
    }

    private static Object getStatic(Class<?> type, String name) throws Exception {
        // getDeclaredField looks only at the type itself, not its superclasses, and the null
        // target works because the field is static.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /**
     * Runs the main looper until done answers true, the app's clock keeping pace with real time;
     * fails after ten seconds.
     */
    public static void waitFor(BooleanSupplier done) {
        // The deadline is measured on the wall clock, not on the looper's clock, which this method
        // advances on its own.
        long deadline = System.currentTimeMillis() + 10000;
        // One idle before the first check runs whatever is already posted, so a condition that
        // pending tasks satisfy passes without sleeping.
        ShadowLooper.idleMainLooper();
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out waiting");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            // Each 20 ms of real sleep is matched by moving the looper clock 20 ms, so delayed
            // posts fire roughly in step with real time: a post delayed 100 ms runs after about
            // five turns.
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        }
    }

    /** Waits until every request that the app has sent is answered and its answer handled. */
    public static void waitForAnswers() throws Exception {
        Field current = RequestQueue.class.getDeclaredField("mCurrentRequests");
        current.setAccessible(true);
        // getInstance here also builds the client if the test has not created one yet;
        // mCurrentRequests is Volley's private set of requests not yet finished.
        Set<?> requests = (Set<?>) current.get(requestQueue(VolleyHttpClient.getInstance(App.getContext())));
        waitFor(() -> {
            // Volley's worker threads add to and remove from this set while holding its lock, so
            // the read takes the same lock.
            synchronized (requests) {
                return requests.isEmpty();
            }
        });
    }

    /**
     * Launches the app as the device's launcher does, from the manifest's launcher intent, once the
     * app's earlier requests are answered: the splash hears the answer of every token check.
     */
    public static Activity launch(Intent extrasAndData) throws Exception {
        waitForAnswers();
        Context app = App.getContext();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (extrasAndData != null) {
            // Only the data and extras are copied in; the launch intent keeps its own action and
            // component, so the launcher activity is what starts.
            intent.setData(extrasAndData.getData());
            if (extrasAndData.getExtras() != null) intent.putExtras(extrasAndData.getExtras());
        }
        return start(intent);
    }

    /** Creates, starts and resumes the activity that the intent names. */
    @SuppressWarnings("unchecked")
    public static Activity start(Intent intent) throws Exception {
        // The intent must be explicit, because the class is loaded by the name in its component.
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // setup() runs create, start, postCreate, resume and visible. The controller is recorded
        // so closeFinished can take the activity down later.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        controllers.add(controller);
        return controller.get();
    }

    /** As the system does, takes the activities that finished through pause, stop and destroy. */
    public static void closeFinished() {
        // Loops over a copy because controllers are removed from the list inside the loop.
        for (ActivityController<? extends Activity> controller : new ArrayList<>(controllers)) {
            if (controller.get().isFinishing()) {
                controllers.remove(controller);
                controller.pause().stop().destroy();
            }
        }
    }

    /** Waits for the app to start another activity and answers the intent it started. */
    public static Intent nextStarted() {
        ShadowApplication app = Shadows.shadowOf((Application) App.getContext());
        Intent[] next = new Intent[1];
        // The one-slot array lets the lambda hand out the intent it read. getNextStartedActivity
        // takes each intent off the shadow's queue, so every call sees the next one.
        waitFor(() -> (next[0] = app.getNextStartedActivity()) != null);
        // An activity that starts another often finishes at the same moment; it is taken down
        // here, before the caller brings up the next one.
        closeFinished();
        return next[0];
    }

    /** Waits for the app to start another activity and brings that activity up. */
    public static Activity startNext() throws Exception {
        return start(nextStarted());
    }

    /** Signs in as the stand-in's user with this token, as a log in leaves it. */
    public static void signIn(String token) {
        // The app reads the sign-in token from the "authorization" setting; the token check then
        // has to confirm it before the wait ends.
        AppSettings.putString("authorization", token);
        TokenCheck.CheckToken();
        waitFor(TokenCheck::isTokenValid);
    }

    /** Waits until the stand-in has received n requests in all. */
    public static void waitForRequests(int n) {
        // The count covers the whole run, because the server's list is never cleared here, so
        // callers pass a count taken earlier plus the number they expect; >= tolerates extra
        // requests arriving too.
        waitFor(() -> server.requests.size() >= n);
    }

    /** The newest request the stand-in received whose line contains the text, or "". */
    public static String lastRequest(String containing) {
        synchronized (server) {
            // Scans from newest to oldest, so the latest matching request wins.
            for (int i = server.requests.size() - 1; i >= 0; i--)
                if (server.requests.get(i).contains(containing)) return server.requests.get(i);
        }
        // An empty string instead of null lets callers chain contains, startsWith or endsWith
        // directly.
        return "";
    }

    /** Hands the finished activity's result back to the activity that started it. */
    public static void returnResult(Activity finished, Activity caller) {
        assertTrue(finished.isFinishing());
        // receiveResult finds the request code by matching the intent the caller started, which is
        // the finished activity's own intent, so the finished activity must have been brought up
        // with that same intent.
        Shadows.shadowOf(caller).receiveResult(finished.getIntent(), Shadows.shadowOf(finished).getResultCode(), Shadows.shadowOf(finished).getResultIntent());
        // Runs the main looper so that whatever onActivityResult posted happens before the caller
        // asserts.
        ShadowLooper.idleMainLooper();
    }

    /** The text of the TextView with this id in the activity. */
    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The text of the TextView with this id under the view. */
    public static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The first view of this type in the tree under view, or null. */
    public static <T extends View> T find(View view, Class<T> type) {
        // Depth first, with the view itself checked before its children, so an outer match wins
        // over a nested one.
        if (type.isInstance(view)) return type.cast(view);
        // For a view that is not a ViewGroup the loop condition fails at once and the method
        // answers null.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    /** Row position of a list, as its adapter makes it. */
    public static View listRow(ListView list, int position) {
        // Passing no recycled view makes the adapter build a new row, so this is not the row on
        // screen, and changes to it are not shown in the list.
        return list.getAdapter().getView(position, null, list);
    }
}
