/*
 * Drives the tractor search, its filter, its map tab and the load board through their screens with
 * Robolectric against StandInServer's data, checking both what the rows show and which request
 * lines the app sent. Most tests sign in, open a screen from Home's drawer or with start, and wait
 * on the main looper until list rows appear; the helpers at the end read a text column from the
 * rows and operate whichever dialog is showing. The tall screen qualifier matters because column
 * reads only the rows laid out on screen. Tests that change server data or switch on real
 * animations undo that afterwards.
 */
package com.zallara.vision2020;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.Marker;
import com.google.android.libraries.places.widget.AutocompleteActivity;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.navigation.NavigationView;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import com.zallara.vision2020.models.Load;
import com.zallara.vision2020.permissions.UserPermissions;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowView;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/** Tractor search and load board; a tall screen shows every row of the short lists. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1200dp")
public class LoadTractorTest extends AppTestHost {

    /**
     * Tokens of two users known to the server: the first is used for the tractor search, the
     * second for the load board.
     */
    private static final String AAGENT = "tok-aagent-91bc", JDRIVER = "tok-jdriver-7f3a";
    /**
     * Set by openSearch and read by mapTab, so any test that calls mapTab must have opened the
     * search first.
     */
    private TractorSearchActivity search;

    @After
    public void animateAsThisHostDoes() {
        // Only the pull-to-refresh test switches real animations on. The flag is static, so it is
        // switched off after every test to keep it from carrying into the next one.
        ShadowView.setUseRealViewAnimations(false);
    }

    /** Signs in and opens the screen from Home's drawer, as a user does. */
    private static Activity openFromDrawer(String token, int item) throws Exception {
        signIn(token);
        Activity home = start(new Intent(App.getContext(), HomeActivity.class));
        ((NavigationView) home.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        // performIdentifierAction runs the drawer's item handler as a tap would; startNext then
        // waits for the intent it started and takes Home down if it finished.
        return startNext();
    }

    private void openSearch() throws Exception {
        search = (TractorSearchActivity) openFromDrawer(AAGENT, R.id.nav_tractor_search);
        // Rows appear only after the search answer is handled, so the wait ends once the
        // destination column has text.
        waitFor(() -> !column(search, R.id.tvDestination).isEmpty());
    }

    @Test
    public void searchListsTheMatchingTractorsAndSorts() throws Exception {
        openSearch();
        // Chicago within 50 miles, sleepers and day cabs, available or in transit; nearest first
        assertEquals(List.of("MEMPHIS TN", "BOSTON MA", "ATLANTA GA"), column(search, R.id.tvDestination));
        assertEquals(List.of("2.2 mi", "17.4 mi", "24.3 mi"), column(search, R.id.tvDistance));
        assertEquals(List.of("Available", "Available", "In Transit"), column(search, R.id.tvStatus));
        // endsWith pins every default filter value and the parameter order; repeated status and
        // tractorTypes keys carry the multi-selections.
        assertTrue(lastRequest("GET tractors?").endsWith("radius=50&status=D&status=P&tractorTypes=SLP&tractorTypes=DAY"));

        search.findViewById(R.id.actionbar_sortview).performClick();
        pickListItem(0); // Destination
        // After the destination sort the rows are in alphabetical order, the reverse of the
        // distance order the search started with.
        assertEquals(List.of("ATLANTA GA", "BOSTON MA", "MEMPHIS TN"), column(search, R.id.tvDestination));
    }

    @Test
    public void ascendingFlagReversesTheChosenColumnOnBothLists() throws Exception {
        openSearch();
        // The flag is set directly rather than through the UI; with it true, the chosen column
        // comes out largest first, as the distances 24.3, 17.4 and 2.2 mi show.
        search.isSortAscending = true;
        search.findViewById(R.id.actionbar_sortview).performClick();
        pickListItem(1); // Distance
        assertEquals(List.of("24.3 mi", "17.4 mi", "2.2 mi"), column(search, R.id.tvDistance));

        LoadBoardActivity board = (LoadBoardActivity) start(new Intent(App.getContext(), LoadBoardActivity.class));
        waitFor(() -> !column(board, R.id.tvOrigin).isEmpty());
        // The load board keeps its own flag, so it is set again there, and its pickup date sort
        // also puts the latest first.
        board.isSortAscending = true;
        board.findViewById(R.id.actionbar_sortview).performClick();
        pickListItem(2); // Pickup Date
        assertEquals("06/29/2024 07:00", column(board, R.id.tvPickupDate).get(0));
    }

    @Test
    public void turnedSearchLeftBeforeItsMapIsReadyComesBackWithTheMap() throws Exception {
        signIn(AAGENT);
        ActivityController<TractorSearchActivity> turned = Robolectric.buildActivity(TractorSearchActivity.class).setup();
        // The activity is built directly, not from the drawer, and is only turned once its tractor
        // list has arrived.
        waitFor(() -> turned.get().mTractors != null);
        Bundle saved = new Bundle();
        // Pause, stop, save and destroy is the path a rotation takes; saved keeps what the search
        // stored for its next instance.
        turned.pause().stop().saveInstanceState(saved).destroy();
        // The second instance is driven step by step from the saved bundle, so the map has not
        // arrived when it is left again.
        ActivityController<TractorSearchActivity> controller = Robolectric.buildActivity(TractorSearchActivity.class)
                .create(saved).start().restoreInstanceState(saved).postCreate(saved).resume();
        controller.pause().stop().saveInstanceState(new Bundle()); // left before the map came
        // Once restarted and resumed, the map fragment still has to receive its map and draw the
        // markers.
        search = controller.restart().resume().visible().get();
        // Four markers are the three tractors plus the search origin.
        assertEquals(4, mapTab().mMap.getMarkers().size());
    }

    /** A geocoder that cannot be reached, as with no network. */
    @Implements(Geocoder.class)
    public static class OfflineGeocoder {
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) throws IOException {
            // Throws IOException, as Geocoder does when the geocoding service cannot be reached.
            throw new IOException("no network");
        }
    }

    @Test
    @Config(shadows = OfflineGeocoder.class)
    public void originPickedWithNoGeocoderShowsItsCoordinatesAndUnchecksSaveDefaults() throws Exception {
        signIn(AAGENT);
        Activity filter = start(new Intent(App.getContext(), TractorSearchFilterActivity.class));
        CheckBox saveDefaults = filter.findViewById(R.id.cbSaveDefaults);
        // Save defaults starts checked; it is checked again after picking, to see that picking a
        // new origin clears it.
        assertTrue(saveDefaults.isChecked());
        pickPlace(filter, R.id.clOrigin, "Dallas");
        // With no address available, the origin is shown as its latitude and longitude rounded to
        // two decimals.
        assertEquals("32.78, -96.80", text(filter, R.id.tvFilterOrigin));
        assertFalse(saveDefaults.isChecked());
    }

    @Test
    public void mapShowsTheTractorsAndTheSheetOfATappedOne() throws Exception {
        openSearch();
        TractorMapFragment map = mapTab();
        List<Marker> markers = map.mMap.getMarkers();
        assertEquals(4, markers.size()); // three tractors and the search origin
        Circle circle = map.mMap.getCircles().get(0);
        // The radius is in metres: 50 miles times 1609 metres per mile is 80,450.
        assertEquals(50 * 1609, circle.getRadius(), 0);
        // The circle is centred on the search origin, and its latitude must match to within 1e-9.
        assertEquals(41.8781, circle.getCenter().latitude, 1e-9);

        // clickMarker runs the map's marker click listener; the second marker belongs to the
        // tractor asserted below.
        map.mMap.clickMarker(markers.get(1));
        View sheet = map.getView().findViewById(R.id.tractor_info);
        // The BottomSheetBehavior sits on the sheet's parent, and expanding settles over several
        // frames, so the test waits for the final state.
        waitFor(() -> BottomSheetBehavior.from((View) sheet.getParent()).getState() == BottomSheetBehavior.STATE_EXPANDED);
        assertEquals("T103", ((TextView) sheet.findViewById(R.id.tvTractorId)).getText().toString());
        assertEquals("BOSTON MA", ((TextView) sheet.findViewById(R.id.tvDestination)).getText().toString());

        // Back on the list, the third row's map button selects its marker on the map tab
        search.mViewPager.setCurrentItem(0);
        RecyclerView list = search.findViewById(R.id.rvTractorList);
        // The row's map button switches to tab 1 and picks the matching marker, as the assertions
        // below check.
        list.getChildAt(2).findViewById(R.id.ibMap).performClick();
        assertEquals(1, search.mViewPager.getCurrentItem());
        // The picked marker is drawn fully opaque and the one picked before it falls back to 0.7,
        // and the sheet shows the newly picked tractor.
        assertEquals(1f, markers.get(2).getAlpha(), 0);
        assertEquals(0.7f, markers.get(1).getAlpha(), 0);
        assertEquals("ATLANTA GA", ((TextView) sheet.findViewById(R.id.tvDestination)).getText().toString());
    }

    @Test
    public void filterNarrowsTheSearchSavesDefaultsAndResets() throws Exception {
        openSearch();
        search.findViewById(R.id.clOpenFilter).performClick();
        // The filter is opened for a result, so returnResult can later hand its choices back to
        // the search.
        Activity filter = startForResult(search);
        pickPlace(filter, R.id.clOrigin, "Dallas");
        filter.findViewById(R.id.clRadius).performClick();
        ((NumberPicker) dialog().findViewById(R.id.npRadius)).setValue(3); // 100
        done();
        filter.findViewById(R.id.clStatus).performClick();
        clickRow(R.id.lvStatus, 1); // Available off: In Transit only
        done();
        filter.findViewById(R.id.clTractorType).performClick();
        clickRow(R.id.lvMultiSelect, 2); // Day Cab off: Sleeper only
        done();
        filter.findViewById(R.id.clTrailerType).performClick();
        ((EditText) dialog().findViewById(R.id.txtTrailerType)).setText("flat");
        clickRow(R.id.lvTrailerType, 0);
        done();
        filter.findViewById(R.id.clTractorTerminal).performClick();
        ((EditText) dialog().findViewById(R.id.txtTerminal)).setText("fort");
        clickRow(R.id.lvTerminal, 0);
        done();
        // Clicking each of these rows toggles its checkbox on.
        for (int row : new int[]{R.id.clLoaded, R.id.clHazmat, R.id.clMyTractors})
            filter.findViewById(row).performClick();
        assertEquals("100mi", text(filter, R.id.tvFilterRadius));
        assertEquals("In Transit", text(filter, R.id.tvFilterStatus));
        assertEquals("Sleeper", text(filter, R.id.tvFilterTractorType));
        assertEquals("FLATBED", text(filter, R.id.tvFilterTrailerType));
        assertEquals("225 - FORT WORTH TX", text(filter, R.id.tvFilterTractorTerminal));
        CheckBox saveDefaults = filter.findViewById(R.id.cbSaveDefaults);
        // Changing the filter has cleared save defaults, so clicking its row below checks it
        // before Apply.
        assertFalse(saveDefaults.isChecked());
        filter.findViewById(R.id.clSaveDefaults).performClick();
        filter.findViewById(R.id.clApplyFilter).performClick();
        assertEquals("Default settings have been saved.", ShadowToast.getTextOfLatestToast());
        // The search receives the filter's result and searches again with the new values.
        returnResult(filter, search);

        waitFor(() -> column(search, R.id.tvDestination).equals(List.of("TULSA OK")));
        // The query carries the picked place's coordinates and one parameter for each changed
        // filter, in a fixed order; endsWith pins both the values and that order.
        String sent = "lat=32.7767&lon=-96.797&radius=100&status=P&tractorTypes=SLP&trailerType=F&terminalId=225&loaded=Y&hazmat=Y&myTractors=Y";
        assertTrue(lastRequest("GET tractors?").endsWith(sent));

        // The next start searches with the saved defaults; Reset brings back the built-in ones
        TractorSearchActivity again = (TractorSearchActivity) start(new Intent(App.getContext(), TractorSearchActivity.class));
        waitFor(() -> column(again, R.id.tvDestination).equals(List.of("TULSA OK")));
        again.findViewById(R.id.clOpenFilter).performClick();
        filter = startForResult(again);
        // Reset brings back the built-in values and unchecks save defaults, so the saved ones stay
        // until the next save.
        filter.findViewById(R.id.clResetFilter).performClick();
        assertEquals("50mi", text(filter, R.id.tvFilterRadius));
        assertEquals("Available, In Transit", text(filter, R.id.tvFilterStatus));
        assertEquals("Sleeper, Day Cab", text(filter, R.id.tvFilterTractorType));
        assertEquals("", text(filter, R.id.tvFilterTrailerType));
        assertFalse(((CheckBox) filter.findViewById(R.id.cbHazmat)).isChecked());
        assertFalse(((CheckBox) filter.findViewById(R.id.cbSaveDefaults)).isChecked());
    }

    @Test
    public void aCallIsLoggedThenDialledAndNotDialledWhenTheLogFails() throws Exception {
        openSearch();
        Application app = (Application) App.getContext();
        // The permission and the telephony feature are both put in place for the host, so the
        // app's dialling path can run.
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        RecyclerView list = search.findViewById(R.id.rvTractorList);
        list.getChildAt(0).findViewById(R.id.ibCall).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // Terminal

        // nextCall skips the other activities the app starts and waits for the ACTION_CALL intent.
        assertEquals("tel:555-010-0110", nextCall(app).getDataString());
        JsonArray calls = server.data().getAsJsonArray("tractorCalls");
        // The newest entry in the server's tractorCalls list is the call just logged.
        JsonObject logged = calls.get(calls.size() - 1).getAsJsonObject();
        assertEquals("T101", logged.get("tractorId").getAsString());
        assertEquals("555-010-0110", logged.get("terminalPhone").getAsString());
        assertEquals("aagent", logged.get("caller").getAsString());

        // The log is refused (the sign-in has lapsed): no call is placed
        AppSettings.putString("authorization", "tok-lapsed");
        // Counting before the tap lets waitForRequests wait for exactly this tap's log request.
        int asked = server.requests.size();
        list.getChildAt(1).findViewById(R.id.ibCall).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // Central Dispatch
        waitForRequests(asked + 1);
        assertTrue(lastRequest("POST tractors/calllog").contains("tractorId=T103&userId=&terminal=110&terminalPhone=8005550142"));
        // Half a second of real time passes, giving a late call the chance to start; then every
        // intent started since is drained and none may be a call.
        long until = System.currentTimeMillis() + 500;
        waitFor(() -> System.currentTimeMillis() > until);
        for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; )
            assertNotEquals(Intent.ACTION_CALL, started.getAction());
    }

    @Test
    public void lookupsClosedBeforeTheirRequestFailsStillSendToLogIn() throws Exception {
        shadowOf((Application) App.getContext()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION); // or each request asks for it
        signIn(AAGENT);
        FragmentActivity filter = (FragmentActivity) start(new Intent(App.getContext(), TractorSearchFilterActivity.class));
        AppSettings.putString("authorization", "tok-lapsed"); // the sign-in lapses
        for (int[] row : new int[][]{{R.id.clTrailerType, R.id.txtTrailerType}, {R.id.clTractorTerminal, R.id.txtTerminal}}) {
            // For each lookup dialog: open it, type so it sends a request, and dismiss it before
            // the answer comes; the refused answer must still send the user to log in.
            filter.findViewById(row[0]).performClick();
            ((EditText) dialog().findViewById(row[1])).setText("d");
            ((DialogFragment) filter.getSupportFragmentManager().getFragments().get(0)).dismiss(); // before the answer
            // Runs the dismissal now, so the dialog is gone before its request is answered.
            filter.getSupportFragmentManager().executePendingTransactions();
            assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
            assertEquals("Not authorized. Please log in again", ShadowToast.getTextOfLatestToast());
        }
    }

    /** Waits for the app to place a call (skipping the other activities it starts). */
    private static Intent nextCall(Application app) {
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null && Intent.ACTION_CALL.equals(started[0].getAction()));
        return started[0];
    }

    private TractorMapFragment mapTab() {
        // Tab 1 is the map; selecting it lets the pager show the map fragment, which is then found
        // by its type.
        search.mViewPager.setCurrentItem(1);
        TractorMapFragment map = (TractorMapFragment) search.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof TractorMapFragment).findFirst().get();
        // More than one marker means tractors are drawn as well as the origin.
        waitFor(() -> map.mMap != null && map.mMap.getMarkers().size() > 1);
        return map;
    }

    // The load board

    private LoadBoardActivity openBoard(String token) throws Exception {
        LoadBoardActivity board = (LoadBoardActivity) openFromDrawer(token, R.id.nav_loadboard);
        waitFor(() -> !column(board, R.id.tvOrigin).isEmpty());
        return board;
    }

    @Test
    public void boardPagesSortsAndAsksAgainOnPullAndTimer() throws Exception {
        LoadBoardActivity board = openBoard(JDRIVER);
        // The default board query has both tractor types and an empty broker load filter.
        assertTrue(lastRequest("GET loadboard?").endsWith("loadboard?tractorTypes=SLP&tractorTypes=DAY&brokerLoadFilter="));
        RecyclerView list = board.findViewById(R.id.rvLoadList);
        assertEquals(20, list.getAdapter().getItemCount()); // the first page of the 22 sleeper and day cab loads
        // Scrolling to row 19, the last of the first page, makes the board load the remaining two
        // loads.
        list.scrollToPosition(19);
        waitFor(() -> list.getAdapter().getItemCount() == 22);

        board.findViewById(R.id.actionbar_sortview).performClick();
        pickListItem(2); // Pickup Date
        assertEquals("06/08/2024 05:30", column(board, R.id.tvPickupDate).get(0));

        // Requests counted before the pull, so the two waits below measure the pull's request and
        // the timer's request.
        int asked = server.requests.size();
        SwipeRefreshLayout swipe = board.findViewById(R.id.swiperefresh);
        // The touch runs down the centre: down at 10, moves to 60 and 700, up at 700, a drag of
        // 690 pixels, enough to start a refresh.
        float x = swipe.getWidth() / 2f;
        ShadowView.setUseRealViewAnimations(true);
        // obtain takes down time, event time, action, x, y and meta state, and both times are 0
        // because only positions matter here.
        for (int[] step : new int[][]{{MotionEvent.ACTION_DOWN, 10}, {MotionEvent.ACTION_MOVE, 60}, {MotionEvent.ACTION_MOVE, 700}, {MotionEvent.ACTION_UP, 700}})
            swipe.dispatchTouchEvent(MotionEvent.obtain(0, 0, step[0], x, step[1], 0));
        // The spinner tells the app when its animation ends, which on a device happens as frames
        // are drawn: this host's stand-in animations never tell, so the frames are drawn here
        Method drawChild = ViewGroup.class.getDeclaredMethod("drawChild", Canvas.class, View.class, long.class);
        drawChild.setAccessible(true);
        // An off-screen canvas the size of the layout to draw into; only the drawing calls matter,
        // not the pixels.
        Canvas screen = new Canvas(Bitmap.createBitmap(swipe.getWidth(), swipe.getHeight(), Bitmap.Config.ARGB_8888));
        waitFor(() -> {
            for (int i = 0; i < swipe.getChildCount(); i++)
                try {
                    // Passing uptime as the drawing time lets each draw advance the spinner's
                    // animation toward its end.
                    drawChild.invoke(swipe, screen, swipe.getChildAt(i), SystemClock.uptimeMillis());
                } catch (ReflectiveOperationException e) {
                    throw new AssertionError(e);
                }
            return server.requests.size() > asked;
        });
        assertTrue(lastRequest("GET ").startsWith("GET loadboard?"));
        waitFor(() -> list.getVisibility() == View.VISIBLE); // refreshed, and the timer set again
        // Advancing the looper by the refresh interval fires the timer once, so asked + 2 covers
        // the pull and the timer.
        ShadowLooper.idleMainLooper(board.getResources().getInteger(R.integer.loadboard_refresh_interval_s), TimeUnit.SECONDS);
        waitForRequests(asked + 2);
        assertTrue(lastRequest("GET ").startsWith("GET loadboard?"));
    }

    @Test
    public void boardAnswerAfterPauseSetsNoTimerUntilResume() throws Exception {
        signIn(JDRIVER);
        ActivityController<LoadBoardActivity> controller = Robolectric.buildActivity(LoadBoardActivity.class).setup();
        LoadBoardActivity board = controller.get();
        waitFor(() -> board.mLoads != null);
        List<Load> shown = board.mLoads;
        // Asked before pause, so the answer arrives while the board is paused.
        board.PerformLoadBoardSearch(); // as the filter or the timer asks, and the user leaves before the answer
        controller.pause();
        // The comparison is by reference: a different list object means the answer was handled.
        waitFor(() -> board.mLoads != shown);
        long asked = boardAsks();
        int interval = board.getResources().getInteger(R.integer.loadboard_refresh_interval_s);
        // A full interval on the looper plus half a second of real time would have fired any timer
        // armed while paused; the count must not change.
        ShadowLooper.idleMainLooper(interval, TimeUnit.SECONDS);
        long until = System.currentTimeMillis() + 500;
        waitFor(() -> System.currentTimeMillis() > until);
        assertEquals(asked, boardAsks());

        controller.resume();
        // After resume one interval brings exactly one more board request, so resume arms the
        // timer again.
        ShadowLooper.idleMainLooper(interval, TimeUnit.SECONDS);
        waitFor(() -> boardAsks() == asked + 1);
    }

    private static long boardAsks() {
        // Counts board requests across the whole run, so tests compare with a count taken before
        // acting.
        return server.requests.stream().filter(r -> r.startsWith("GET loadboard?")).count();
    }

    @Test
    public void boardAnswerWithALoadThatDoesNotParseFailsAsARequestDoes() throws Exception {
        JsonArray loads = server.data().getAsJsonArray("loads");
        // A deep copy changes only the added row, and the finally block removes it, so tests that
        // run later see the server's data unchanged.
        JsonObject unreadable = loads.get(0).getAsJsonObject().deepCopy();
        unreadable.addProperty("hazmat", ""); // not the one character the app reads
        loads.add(unreadable);
        try {
            signIn(JDRIVER);
            start(new Intent(App.getContext(), LoadBoardActivity.class));
            // A load that cannot be parsed shows the same toast as a failed request.
            waitFor(() -> "Failed to Connect".equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            loads.remove(unreadable);
        }
    }

    /** A geocoder set to Spanish, which names Pennsylvania "Pensilvania". */
    @Implements(Geocoder.class)
    public static class SpanishGeocoder {
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            // An address in a Spanish locale whose state has only its Spanish name.
            Address address = new Address(new Locale("es", "US"));
            address.setAdminArea("Pensilvania");
            return List.of(address);
        }
    }

    @Test
    @Config(shadows = SpanishGeocoder.class)
    public void boardFilterPlaceInAStateNotInTheListKeepsTheCityAlone() throws Exception {
        signIn(JDRIVER);
        Activity filter = start(new Intent(App.getContext(), LoadBoardFilterActivity.class));
        pickPlace(filter, R.id.clOrigin, "Philadelphia");
        // The state name matches nothing the app knows, so only the city is kept, in upper case.
        assertEquals("PHILADELPHIA", text(filter, R.id.tvFilterOrigin));
    }

    @Test
    public void boardFilterNarrowsSavesDefaultsAndResets() throws Exception {
        LoadBoardActivity board = openBoard(JDRIVER);
        board.findViewById(R.id.clOpenFilter).performClick();
        Activity filter = startForResult(board);
        pickPlace(filter, R.id.clOrigin, "Dallas"); // the host's geocoder knows no state for it
        pickPlace(filter, R.id.clDestination, "Texas");
        filter.findViewById(R.id.clTractorType).performClick();
        clickRow(R.id.lvMultiSelect, 2); // Day Cab off: Sleeper only
        done();
        filter.findViewById(R.id.clTrailerType).performClick();
        ((EditText) dialog().findViewById(R.id.txtTrailerType)).setText("flat");
        clickRow(R.id.lvTrailerType, 0);
        done();
        filter.findViewById(R.id.clTractorTerminal).performClick();
        ((EditText) dialog().findViewById(R.id.txtTerminal)).setText("dallas");
        clickRow(R.id.lvTerminal, 0);
        done();
        filter.findViewById(R.id.clHazmat).performClick();
        filter.findViewById(R.id.clBrokerLoadFilter).performClick();
        clickRow(R.id.lvSingleSelect, 2);
        done();
        assertEquals("DALLAS", text(filter, R.id.tvFilterOrigin));
        // Picking a state name puts its two-letter code in the destination.
        assertEquals("TX", text(filter, R.id.tvFilterDestination));
        assertEquals("Sleeper", text(filter, R.id.tvFilterTractorType));
        assertEquals("FLATBED", text(filter, R.id.tvFilterTrailerType));
        assertEquals("220 - DALLAS TX", text(filter, R.id.tvFilterTractorTerminal));
        assertEquals("Loadboard Orders", text(filter, R.id.tvSetBrokerLoadFilter));
        filter.findViewById(R.id.clSaveDefaults).performClick();
        filter.findViewById(R.id.clApplyFilter).performClick();
        assertEquals("Default settings have been saved.", ShadowToast.getTextOfLatestToast());
        returnResult(filter, board);

        waitFor(() -> column(board, R.id.tvOrigin).size() == 1);
        assertEquals("06/09/2024 09:00", column(board, R.id.tvPickupDate).get(0)); // L1003
        // The terminal goes into the query URL-encoded, with each space sent as %20.
        assertTrue(lastRequest("GET loadboard?").endsWith("originCity=DALLAS&destCity=TX&tractorTypes=SLP&trailerType=F&terminal=220%20-%20DALLAS%20TX&hazmat=Y&brokerLoadFilter=LBO"));

        LoadBoardActivity again = (LoadBoardActivity) start(new Intent(App.getContext(), LoadBoardActivity.class));
        waitFor(() -> column(again, R.id.tvOrigin).size() == 1);
        again.findViewById(R.id.clOpenFilter).performClick();
        filter = startForResult(again);
        // With defaults saved, a newly opened filter starts with save defaults checked.
        assertTrue(((CheckBox) filter.findViewById(R.id.cbSaveDefaults)).isChecked());
        filter.findViewById(R.id.clResetFilter).performClick();
        assertEquals("", text(filter, R.id.tvFilterOrigin));
        assertEquals("Sleeper, Day Cab", text(filter, R.id.tvFilterTractorType));
        assertEquals("All Loads", text(filter, R.id.tvSetBrokerLoadFilter));
        assertFalse(((CheckBox) filter.findViewById(R.id.cbSaveDefaults)).isChecked());
    }

    @Test
    public void loadDetailShowsStopsCommoditiesCommentsAndCallsTheTerminal() throws Exception {
        Application app = (Application) App.getContext();
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        LoadBoardActivity board = openBoard(JDRIVER);
        RecyclerView list = board.findViewById(R.id.rvLoadList);
        list.getChildAt(0).performClick(); // L1001, a company load
        Dialog detailDialog = dialog();
        View detail = detailDialog.findViewById(R.id.svLoadListScrollView);
        // Stops load after the dialog opens, so the test waits for all three rows.
        waitFor(() -> column(detail, R.id.rvLoadStops, R.id.tvStopLabel).size() == 3);
        assertEquals(List.of("SHIPPER", "STOP 1", "CONSIGNEE"), column(detail, R.id.rvLoadStops, R.id.tvStopLabel));
        assertEquals(List.of("CHICAGO, IL", "SPRINGFIELD, IL", "MEMPHIS, TN"), column(detail, R.id.rvLoadStops, R.id.tvStopCityState));
        assertEquals(List.of("STEEL COILS", "CANNED GOODS"), column(detail, R.id.rvLoadCommodities, R.id.tvCommodityDesc));
        // This load has no comments, so the comment section is hidden.
        assertEquals(View.GONE, detail.findViewById(R.id.tvLoadComments).getVisibility());

        detail.findViewById(R.id.ibCall).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // The confirm message quotes the number to be dialled.
        assertEquals("Call this number (555-010-0110)?", shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("tel:555-010-0110", nextCall(app).getDataString());
        detailDialog.findViewById(R.id.close_button).performClick();

        list.getChildAt(1).performClick(); // L1002, a broker load
        View broker = dialog().findViewById(R.id.svLoadListScrollView);
        assertEquals("Pickup at yard gate 3; deliver to dock 12", ((TextView) broker.findViewById(R.id.tvLoadStopComments)).getText().toString());
        assertEquals("Pipe bundles, 38,000 lbs", ((TextView) broker.findViewById(R.id.tvLoadCommodityComments)).getText().toString());
        assertEquals("Tarps required. Call broker before pickup.", ((TextView) broker.findViewById(R.id.tvLoadComments)).getText().toString());
        // For a broker load the stop, commodity and load comments come as text, and the stop list
        // is hidden.
        assertEquals(View.GONE, broker.findViewById(R.id.rvLoadStops).getVisibility());
    }

    @Test
    public void optInSwitchIsStoredByTheServerAndLocally() throws Exception {
        LoadBoardActivity board = openBoard(JDRIVER);
        // The token check that each resume sends stores the opt-in that the server had then, so
        // its answer is in before the switch is touched, or it could put back the old value
        waitForAnswers();
        SwitchCompat optIn = board.findViewById(R.id.scNotificationSwitch);
        assertEquals(View.VISIBLE, board.findViewById(R.id.llNotificationSwitchLayout).getVisibility());
        assertFalse(optIn.isChecked());
        JsonObject property = server.findUser("token", JDRIVER).getAsJsonObject("property");
        for (String wanted : new String[]{"Y", "N"}) { // on, then off again as the data had it
            optIn.performClick();
            // The wait ends once the app has stored the new value locally; the server's stored
            // property is then checked as well.
            waitFor(() -> UserPermissions.getNotificationProperty().loadboardOptIn.equals(wanted));
            assertEquals(wanted, property.get("loadboardOptIn").getAsString());
            // Toggling the opt-in leaves allowsNotifications at Y both times.
            assertEquals("Y", property.get("allowsNotifications").getAsString());
        }
    }

    @Test
    public void loadboardLinkOpensTheLoadBoard() throws Exception {
        signIn(JDRIVER);
        // launch sends the link through the launcher activity, which has to forward it to the load
        // board.
        launch(new Intent(Intent.ACTION_VIEW, Uri.parse("https://vision2020.zallara.com/loadboard")));
        Activity board = startNext();
        assertTrue(board instanceof LoadBoardActivity);
        // The adapter is set only once the board's answer is handled.
        waitFor(() -> ((RecyclerView) board.findViewById(R.id.rvLoadList)).getAdapter() != null);
        assertEquals(20, ((RecyclerView) board.findViewById(R.id.rvLoadList)).getAdapter().getItemCount());
    }

    private static void pickPlace(Activity filter, int row, String name) throws Exception {
        filter.findViewById(row).performClick();
        // The places screen was started for a result, so its choice reaches the filter through
        // returnResult.
        Activity places = startForResult(filter);
        ((EditText) places.findViewById(AutocompleteActivity.QUERY_ID)).setText(name);
        places.findViewById(AutocompleteActivity.SEARCH_ID).performClick();
        returnResult(places, filter);
    }

    /** Brings up the activity that caller started for a result. */
    private static Activity startForResult(Activity caller) throws Exception {
        // getNextStartedActivityForResult takes the request off the queue, and start is given that
        // same intent, so returnResult can match the result to it.
        return start(shadowOf(caller).getNextStartedActivityForResult().intent);
    }

    /** The dialog showing now. */
    private static Dialog dialog() {
        // Only a latest dialog that is still showing counts, so one that was just dismissed is not
        // returned.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    /** Taps a row of a list in the dialog showing now, once the row is there. */
    private static void clickRow(int listId, int position) {
        ListView list = dialog().findViewById(listId);
        // The rows may come from a lookup answer, so the test waits until the wanted position is
        // laid out.
        waitFor(() -> list.getChildCount() > position);
        // The row's position is passed as its id as well.
        list.performItemClick(list.getChildAt(position), position, position);
    }

    /** Taps Done on the dialog showing now. */
    private static void done() {
        Dialog dialog = dialog();
        // The dialog may be a platform or an AppCompat AlertDialog; the two classes are separate,
        // each with its own getButton.
        Button done = dialog instanceof AlertDialog ? ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE)
                : ((androidx.appcompat.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE);
        done.performClick();
        waitFor(() -> !dialog.isShowing());
    }


    /** The text of the view with this id in each row of the screen's list. */
    private static List<String> column(Activity activity, int id) {
        // The load board's rows are in the load list; every other screen here uses the tractor
        // list.
        return column(activity.getWindow().getDecorView(), activity instanceof LoadBoardActivity ? R.id.rvLoadList : R.id.rvTractorList, id);
    }

    private static List<String> column(View root, int listId, int id) {
        // A condition that is already true still runs one idle of the main looper, so pending
        // binding and layout happen before the rows are read.
        waitFor(() -> true);
        RecyclerView list = root.findViewById(listId);
        List<String> texts = new ArrayList<>();
        // Only rows laid out on screen are children, which is why the class runs on a tall screen.
        for (int i = 0; i < list.getChildCount(); i++)
            texts.add(((TextView) list.getChildAt(i).findViewById(id)).getText().toString());
        return texts;
    }

    /** Picks an item of the list dialog showing now. */
    private static void pickListItem(int position) {
        ((androidx.appcompat.app.AlertDialog) dialog()).getListView().performItemClick(null, position, position);
        // The tap passes no row view; the position reaches the dialog's click listener as which,
        // which SearchSortDialog reports as the sort column index, and one idle then applies the
        // sort.
        waitFor(() -> true);
    }

}
