package com.zallara.vision2020;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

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
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Does the host's part for every test: the stand-in server runs once for the whole run, each test
 * starts as a fresh process would (Firebase's init provider set up, the app's singletons empty),
 * and Volley's answers reach the main looper while a test waits for them.
 */
public abstract class AppTestHost {

    public static StandInServer server;
    private static final List<ActivityController<? extends Activity>> controllers = new ArrayList<>();

    @Before
    public void startHost() throws Exception {
        if (server == null) {
            Uri root = Uri.parse(App.getContext().getString(R.string.web_service_root));
            server = new StandInServer(root.getPort());
            server.start();
        }
        for (Class<?> type : new Class<?>[]{DbHelper.class, VolleyHttpClient.class})
            setStatic(type, "mInstance", null);
        setStatic(TokenCheck.class, "listeners", null);
        setStatic(TokenCheck.class, "mIsTokenValid", false);
        controllers.clear();
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.zallara.vision2020.firebaseinitprovider");
    }

    @After
    public void stopHost() {
        FirebaseApp.clearInstancesForTest();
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
        long deadline = System.currentTimeMillis() + 10000;
        ShadowLooper.idleMainLooper();
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out waiting");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        }
    }

    /** Launches the app as the device's launcher does, from the manifest's launcher intent. */
    public static Activity launch(Intent extrasAndData) throws Exception {
        Context app = App.getContext();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (extrasAndData != null) {
            intent.setData(extrasAndData.getData());
            if (extrasAndData.getExtras() != null) intent.putExtras(extrasAndData.getExtras());
        }
        return start(intent);
    }

    /** Creates, starts and resumes the activity that the intent names. */
    @SuppressWarnings("unchecked")
    public static Activity start(Intent intent) throws Exception {
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        controllers.add(controller);
        return controller.get();
    }

    /** As the system does, takes the activities that finished through pause, stop and destroy. */
    public static void closeFinished() {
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
        waitFor(() -> (next[0] = app.getNextStartedActivity()) != null);
        closeFinished();
        return next[0];
    }

    /** Waits for the app to start another activity and brings that activity up. */
    public static Activity startNext() throws Exception {
        return start(nextStarted());
    }

    /** Signs in as the stand-in's user with this token, as a log in leaves it. */
    public static void signIn(String token) {
        AppSettings.putString("authorization", token);
        TokenCheck.CheckToken();
        waitFor(TokenCheck::isTokenValid);
    }

    /** Waits until the stand-in has received n requests in all. */
    public static void waitForRequests(int n) {
        waitFor(() -> server.requests.size() >= n);
    }
}
