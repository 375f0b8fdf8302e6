/*
 * Robolectric tests of the Settlements screen and its two tabs, settled checks and pending
 * summaries, driven the way a user drives them. Each test logs in through the login and Home
 * screens with open(), then taps views, dialogs and filters through the helpers at the bottom. It
 * checks the rows the lists bind and the requests the server recorded, written as method, path and
 * query. Filters are separate activities, so a filter test starts the intent the screen fired and
 * hands the filter's result back with returnResult. The server's data and request log are shared
 * with the server's thread, so a test changes them only under its lock.
 */
package com.zallara.vision2020;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.zallara.vision2020.permissions.TokenCheck;
import com.zallara.vision2020.permissions.UserPermissions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettlementsTest extends AppTestHost {

    /**
     * The driver's default search runs from 42 days before today up to today. Rows come back
     * newest check first, 100501 then 100488, and choosing Check Number puts 100488 first.
     */
    @Test
    public void bothTabsListTheDefaultSearchSortAndRefresh() throws Exception {
        SettlementsActivity screen = open("jdriver", "haul2020");
        RecyclerView settlements = screen.mSettlementsFragment.mRvSettlements;

        assertTrue(server.requests.contains("GET settlements?payeeId=00012345&checkDateFrom=" + day(-42) + "&checkDateTo=" + day(0)));
        assertEquals(List.of("100501", "100488"), rows(settlements, R.id.tvCheckNumber));

        screen.mSortView.performClick();
        pick(dialog(screen), "Check Number");
        assertEquals(List.of("100488", "100501"), rows(settlements, R.id.tvCheckNumber));

        waitForAnswers(); // the token check that the screen's resume sent, too
        // The log is counted only after earlier answers are in, so the refresh is the next request
        // and lands at index asked.
        int asked = server.requests.size();
        pull(screen.findViewById(R.id.settlementsSwipeRefresh));
        // The refresh is sent asynchronously, so the test waits until the log has grown by one
        // before reading that entry.
        waitForRequests(asked + 1);
        assertTrue(server.requests.get(asked).startsWith("GET settlements?payeeId=00012345"));

        tab(screen, 1);
        // The pending summary shows payee ids in parentheses.
        assertEquals(List.of("(00012345)"), rows(screen.mPendingFragment.mRvPendingSummary, R.id.tvPayeeId));
    }

    /**
     * A carrier gets no tab bar, and each of its rows shows the QP code with only the settlement
     * document button; the tractor and driver buttons are gone.
     */
    @Test
    public void aCarrierSeesOneTabAndOnlyTheSettlementDocument() throws Exception {
        SettlementsActivity screen = open("ccarrier", "haul4hire");

        assertEquals(View.GONE, screen.findViewById(R.id.tlSettlementsContent).getVisibility());
        View row = row(screen.mSettlementsFragment.mRvSettlements, 0);
        assertEquals("QP-88213", ((TextView) row.findViewById(R.id.tvQPExpressCode)).getText().toString());
        assertEquals(View.VISIBLE, row.findViewById(R.id.clSettlementDoc).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.clTractorDoc).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.clDriverDoc).getVisibility());
    }

    @Test
    public void theFilterNarrowsTheListSavesDefaultsAndResets() throws Exception {
        // An agent has no payee id of its own, so the first search is refused with a toast and the
        // list stays empty.
        SettlementsActivity screen = open("aagent", "terminal1");
        assertEquals("A payee ID or a terminal is required to search settlements.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, screen.mSettlementsFragment.mSettlements.size());

        screen.mClOpenFilter.performClick();
        // nextStarted only reads the intent the screen fired; start builds the filter activity
        // from it so its result can later be returned.
        Intent asked = nextStarted();
        SettlementsFilterActivity filter = (SettlementsFilterActivity) start(asked);
        assertEquals(View.GONE, filter.findViewById(R.id.clCarrierInvoice).getVisibility());
        filter.findViewById(R.id.clTerminal).performClick();
        done(check(dialog(filter), "CHICAGO IL"));
        filter.findViewById(R.id.clTractorNumber).performClick();
        type(dialog(filter), "7002");
        filter.findViewById(R.id.clTractorType).performClick();
        done(check(check(dialog(filter), "All"), "Heavy Haul"));
        filter.findViewById(R.id.clCheckDateFrom).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowAlertDialog.getLatestAlertDialog();
        picker.updateDate(2025, 0, 1);
        done(picker);
        // The typed tractor number 7002 is shown padded to six digits as 007002.
        assertEquals(List.of("CHICAGO IL", "007002", "Heavy Haul", "01/01/2025"), texts(filter, R.id.tvFilterTerminal,
                R.id.tvFilterTractorNumber, R.id.tvFilterTractorType, R.id.tvFilterCheckDateFrom));

        // Save defaults is ticked before Apply, and the toast that confirms it appears once Apply
        // is pressed.
        filter.findViewById(R.id.clSaveDefaults).performClick();
        filter.findViewById(R.id.clApplyFilter).performClick();
        assertEquals("Default settings have been saved.", ShadowToast.getTextOfLatestToast());
        returnResult(filter, screen);
        // The returned filter starts a new request, so the test waits for the list rather than
        // checking it at once.
        waitFor(() -> rows(screen.mSettlementsFragment.mRvSettlements, R.id.tvCheckNumber).equals(List.of("100502")));
        // The query carries terminal 110 for CHICAGO IL, the padded tractor number, the picked
        // date encoded as 01%2F01%2F2025, today as the end date and HHL for Heavy Haul.
        assertTrue(server.requests.contains("GET settlements?terminalId=110&tractorId=007002&checkDateFrom=01%2F01%2F2025&checkDateTo="
                + day(0) + "&tractorTypes=HHL"));

        screen.mClOpenFilter.performClick();
        filter = (SettlementsFilterActivity) startNext();
        // Saved defaults bring the checkbox back ticked when the filter is opened again.
        assertTrue(((CheckBox) filter.findViewById(R.id.cbSaveDefaults)).isChecked());
        filter.findViewById(R.id.clResetFilter).performClick();
        // Reset clears terminal and tractor number, returns the tractor type to All and also
        // unticks save defaults.
        assertEquals(List.of("", "", "All"), texts(filter, R.id.tvFilterTerminal, R.id.tvFilterTractorNumber, R.id.tvFilterTractorType));
        assertFalse(((CheckBox) filter.findViewById(R.id.cbSaveDefaults)).isChecked());
    }

    /**
     * Sorting by difference, largest first, moves 00020001 above 00012345. The filter then sends
     * DALLAS TX as terminal 220 and the typed 20002 padded to eight digits, 00020002.
     */
    @Test
    public void thePendingTabSortsAndItsFilterNarrowsIt() throws Exception {
        SettlementsActivity screen = open("aagent", "terminal1");
        tab(screen, 1);
        RecyclerView pending = screen.mPendingFragment.mRvPendingSummary;
        assertEquals(List.of("(00012345)", "(00020001)", "(00020002)"), rows(pending, R.id.tvPayeeId));
        screen.mSortView.performClick();
        pick(dialog(screen), "Difference (largest first)");
        assertEquals(List.of("(00020001)", "(00012345)", "(00020002)"), rows(pending, R.id.tvPayeeId));

        screen.mClOpenFilter.performClick();
        Intent asked = nextStarted();
        PendingSummaryFilterActivity filter = (PendingSummaryFilterActivity) start(asked);
        filter.findViewById(R.id.clTerminal).performClick();
        done(check(dialog(filter), "DALLAS TX"));
        filter.findViewById(R.id.clPayeeId).performClick();
        type(dialog(filter), "20002");
        filter.findViewById(R.id.clApplyFilter).performClick();
        returnResult(filter, screen);
        waitFor(() -> rows(pending, R.id.tvPayeeId).equals(List.of("(00020002)")));
        assertTrue(server.requests.contains("GET pending?terminalId=220&payeeId=00020002"));
    }

    /**
     * A driver's payee field is fixed: clicking it adds no dialog fragment on either tab's filter.
     * The looper is idled first so that a show already queued would have been committed and seen.
     */
    @Test
    public void aDriversPayeeRowOpensNothingOnEitherFilter() throws Exception {
        SettlementsActivity screen = open("jdriver", "haul2020");
        for (int tab = 0; tab < 2; tab++) {
            tab(screen, tab);
            screen.mClOpenFilter.performClick();
            FragmentActivity filter = (FragmentActivity) startNext();
            filter.findViewById(R.id.clPayeeId).performClick();
            ShadowLooper.idleMainLooper();
            assertTrue(filter.getSupportFragmentManager().getFragments().isEmpty());
        }
    }

    /**
     * The storage permission is granted up front so no prompt interrupts the save. Each button's
     * PDF must contain its line as a PDF literal string; the parentheses inside the driver line
     * are escaped with backslashes, written as \\( in Java.
     */
    @Test
    public void theDocumentsOfARowAreSavedAndOpened() throws Exception {
        Shadows.shadowOf((Application) App.getContext()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        SettlementsActivity screen = open("jdriver", "haul2020");
        View row = row(screen.mSettlementsFragment.mRvSettlements, 0);
        int[] buttons = {R.id.clSettlementDoc, R.id.clTractorDoc, R.id.clDriverDoc};
        String[] lines = {"(Net $4,135.00)", "(Order 5012345  Tractor 004512 SLP  $1,800.00)", "(Order 5012345  Driver JAMIE DRIVER \\(00004567\\)  $1,800.00)"};
        for (int i = 0; i < 3; i++) {
            row.findViewById(buttons[i]).performClick();
            assertTrue(openedPdf().contains(lines[i]));
        }

        row(screen.mSettlementsFragment.mRvSettlements, 1).findViewById(R.id.clTractorDoc).performClick();
        // The toast arrives only after the app has looked the check up, so the test waits for its
        // text.
        waitFor(() -> "There is no tractor summary for check 100488: no orders were paid on it.".equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * The orders screen is opened as jdriver with OrdersTest's helpers. Tapping the first order's
     * settlement check opens the Driver Summary PDF for check 100501.
     */
    @Test
    public void anOrdersSettlementDateOpensTheSettlementPdf() throws Exception {
        Shadows.shadowOf((Application) App.getContext()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity orders = OrdersTest.openOrders(OrdersTest.JDRIVER);
        OrdersTest.row(orders, 0).findViewById(R.id.tvSettlementCheck).performClick();
        String pdf = openedPdf();
        assertTrue(pdf.contains("(Driver Summary)") && pdf.contains("(Check 100501 of "));
    }

    /**
     * With the flag set before the sort is chosen, Payee ID lists 00020002 first and 00012345
     * last, the reverse of the ids' rising order.
     */
    @Test
    public void theAscendingFlagReversesAPendingSort() throws Exception {
        SettlementsActivity screen = open("aagent", "terminal1");
        tab(screen, 1);
        screen.mPendingFragment.isSortAscending = true;
        screen.mSortView.performClick();
        pick(dialog(screen), "Payee ID");
        assertEquals(List.of("(00020002)", "(00020001)", "(00012345)"), rows(screen.mPendingFragment.mRvPendingSummary, R.id.tvPayeeId));
    }

    @Test
    public void aSettlementThatCannotBeReadLeavesAnEmptyList() throws Exception {
        // Replacing net with an empty JSON object makes this one check unreadable. The whole list
        // is then left empty and hidden, rather than showing 100501 alone.
        JsonObject check = server.data().getAsJsonArray("settlements").get(1).getAsJsonObject(); // 100488
        JsonElement net = check.get("net");
        // The lock keeps the server's thread from reading the data halfway through the edit.
        synchronized (server) {
            check.add("net", new JsonObject());
        }
        try {
            SettlementsActivity screen = open("jdriver", "haul2020");
            assertEquals(0, screen.mSettlementsFragment.mSettlements.size());
            assertEquals(View.GONE, screen.mSettlementsFragment.mRvSettlements.getVisibility());
        } finally {
            synchronized (server) {
                check.add("net", net);
            }
        }
    }

    @Test
    public void aReplyAfterLeavingTheScreenIsDropped() throws Exception {
        SettlementsActivity screen = open("jdriver", "haul2020");
        List<?> shown = screen.mSettlementsFragment.mSettlements;
        // While the lock is held the refresh stays unanswered, and the screen is finished and
        // closed meanwhile. The reply can arrive only after the block exits.
        synchronized (server) { // the stand-in answers once the user has left
            pull(screen.findViewById(R.id.settlementsSwipeRefresh));
            screen.finish();
            closeFinished();
        }
        // The test passes once the fragment's list is no longer the object captured before the
        // refresh.
        waitFor(() -> screen.mSettlementsFragment.mSettlements != shown);
    }

    /**
     * Values that are not numbers are shown unchanged, ACME, 4567x and "70 02", unlike 7002, which
     * is padded to 007002. The pending filter keeps a typed payee the same way.
     */
    @Test
    public void idsThatAreNotNumbersAreKeptAsTyped() throws Exception {
        SettlementsActivity screen = open("aagent", "terminal1");
        screen.mClOpenFilter.performClick();
        SettlementsFilterActivity filter = (SettlementsFilterActivity) startNext();
        filter.findViewById(R.id.clPayeeId).performClick();
        type(dialog(filter), "ACME");
        filter.findViewById(R.id.clDriverId).performClick();
        type(dialog(filter), "4567x");
        filter.findViewById(R.id.clTractorNumber).performClick();
        type(dialog(filter), "70 02");
        assertEquals(List.of("ACME", "4567x", "70 02"), texts(filter, R.id.tvFilterPayeeId, R.id.tvFilterDriverId, R.id.tvFilterTractorNumber));

        tab(screen, 1);
        screen.mClOpenFilter.performClick();
        PendingSummaryFilterActivity pending = (PendingSummaryFilterActivity) startNext();
        pending.findViewById(R.id.clPayeeId).performClick();
        type(dialog(pending), "ACME");
        assertEquals(List.of("ACME"), texts(pending, R.id.tvFilterPayeeId));
    }

    /**
     * The filter is started directly with only a check-number extra and no tractor type, and the
     * tractor type field falls back to All.
     */
    @Test
    public void theFilterOpensFromExtrasWithoutATractorType() throws Exception {
        Intent extras = new Intent(App.getContext(), SettlementsFilterActivity.class).putExtra("mParamCheckNum", "100501");
        SettlementsFilterActivity filter = (SettlementsFilterActivity) start(extras);
        assertEquals(List.of("100501", "All"), texts(filter, R.id.tvFilterCheckNumber, R.id.tvFilterTractorType));
    }

    /**
     * The filter is built through an ActivityController so it can be recreated later in the test.
     */
    @Test
    public void thePayeeDialogChecksOnlyTheChosenIdAndComesBackAfterARotation() throws Exception {
        signIn("tok-ccarrier-5e21");
        UserPermissions.setPayeeIds(new HashSet<>(List.of("00030001", "100030001"))); // a carrier with two payees, as a log in stores them
        ActivityController<SettlementsFilterActivity> controller = Robolectric.buildActivity(SettlementsFilterActivity.class,
                new Intent(App.getContext(), SettlementsFilterActivity.class)).setup();
        SettlementsFilterActivity filter = controller.get();
        filter.findViewById(R.id.clPayeeId).performClick();
        // After All and 100030001 are tapped, the dialog is reopened and confirmed unchanged. The
        // field must still read 100030001 alone, even though 00030001 is contained in that id.
        done(check(check(dialog(filter), "All"), "100030001"));
        filter.findViewById(R.id.clPayeeId).performClick();
        done(dialog(filter));
        assertEquals("100030001", text(filter, R.id.tvFilterPayeeId));

        filter.findViewById(R.id.clPayeeId).performClick();
        // The dialog is left open, so it belongs to the activity's saved state when it is
        // recreated.
        dialog(filter);
        controller.recreate(); // the device turns
        // dialog(controller.get()) reads the new activity instance, whose fragment manager has
        // brought the dialog fragment back.
        ListView list = find(dialog(controller.get()).getWindow().getDecorView(), ListView.class);
        assertEquals(3, list.getCount()); // All and the two payees
    }

    // Helpers -----------------------------------------------------------------------------------

    /**
     * Logs in on the login screen as a user does, then opens Settlements from Home's button. The
     * location is allowed, or each request would ask for it.
     */
    static SettlementsActivity open(String username, String password) throws Exception {
        // Location is granted before logging in so that no request from the screens stops to ask
        // for it.
        Shadows.shadowOf((Application) App.getContext()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Activity login = start(new Intent(App.getContext(), LoginActivity.class));
        ((EditText) login.findViewById(R.id.etLoginUserId)).setText(username);
        ((EditText) login.findViewById(R.id.etLoginPassword)).setText(password);
        login.findViewById(R.id.btnLogIn).performClick();
        // Logging in is asynchronous, so the test waits until TokenCheck reports a valid token
        // before leaving the login screen.
        waitFor(TokenCheck::isTokenValid);
        Activity home = start(new Intent(App.getContext(), HomeActivity.class));
        RecyclerView buttons = home.findViewById(R.id.rvNavButtons);
        // The Settlements button is found by its label because which buttons Home shows depends on
        // the user's permissions, so its position varies.
        row(buttons, rows(buttons, R.id.tvNavButton).indexOf("Settlements")).findViewById(R.id.clNavButton).performClick();
        SettlementsActivity screen = (SettlementsActivity) startNext();
        // Both fragments load when the screen opens. Once both lists are non-null, both first
        // replies have been handled and the tests start from loaded tabs.
        waitFor(() -> screen.mSettlementsFragment.mSettlements != null && screen.mPendingFragment.mPendingSummaries != null);
        return screen;
    }

    static void tab(SettlementsActivity screen, int index) {
        ((TabLayout) screen.findViewById(R.id.tlSettlementsContent)).getTabAt(index).select();
        // Idling runs the tab listener and the fragment switch before the caller reads the other
        // tab's views.
        ShadowLooper.idleMainLooper();
    }

    /** The texts of one view in every row of the list, each row bound as the list binds it. */
    static List<String> rows(RecyclerView list, int id) {
        List<String> texts = new ArrayList<>();
        // The loop counts adapter items, not laid-out children, so rows off screen are included
        // too.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++)
            texts.add(((TextView) row(list, i).findViewById(id)).getText().toString());
        return texts;
    }

    @SuppressWarnings("unchecked")
    static View row(RecyclerView list, int position) {
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = list.getAdapter();
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        return holder.itemView;
    }

    /** The text of the PDF the app offers to open next, read as the viewer reads it. */
    static String openedPdf() throws Exception {
        // The started intent carries the viewing intent under EXTRA_INTENT, as a chooser intent
        // does.
        Intent view = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/pdf", view.getType());
        // One read of at most 4000 bytes is taken. ISO-8859-1 maps each byte to exactly one
        // character, so binary parts of the file don't break the string and text operators can be
        // searched as written.
        byte[] pdf = new byte[4000];
        int size = App.getContext().getContentResolver().openInputStream(view.getData()).read(pdf);
        return new String(pdf, 0, size, "ISO-8859-1");
    }

    /** The day this many days from today, as the app sends it in a query. */
    static String day(int days) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_YEAR, days);
        return new SimpleDateFormat("MM/dd/yyyy").format(day.getTime()).replace("/", "%2F");
    }

    /**
     * The texts are returned in the order the ids are given.
     */
    static List<String> texts(Activity screen, int... ids) {
        List<String> texts = new ArrayList<>();
        for (int id : ids) texts.add(((TextView) screen.findViewById(id)).getText().toString());
        return texts;
    }

    /** The dialog the screen shows last. */
    static AlertDialog dialog(FragmentActivity screen) {
        // Idling first lets a pending show commit its dialog fragment.
        ShadowLooper.idleMainLooper();
        DialogFragment shown = null;
        // The last DialogFragment in the manager's list is taken as the newest. The caller must
        // have opened one, and it must be built as an androidx AlertDialog.
        for (Fragment fragment : screen.getSupportFragmentManager().getFragments())
            if (fragment instanceof DialogFragment) shown = (DialogFragment) fragment;
        return (AlertDialog) shown.getDialog();
    }

    /** Picks the item with this label in a list dialog. */
    static void pick(AlertDialog dialog, String label) {
        // Labels are compared with equals, so list items must be these exact strings. The click is
        // made with a null view and the position as the id.
        for (int i = 0; i < dialog.getListView().getCount(); i++)
            if (label.equals(dialog.getListView().getItemAtPosition(i)))
                dialog.getListView().performItemClick(null, i, i);
        ShadowLooper.idleMainLooper();
    }

    /** Taps the row with this label in a filter dialog's list. */
    static AlertDialog check(AlertDialog dialog, String label) {
        // The list is searched for in the dialog's window views, and the shadow's click goes
        // through the list's own item handling, so its checked state toggles. The dialog is
        // returned so that taps can be chained.
        ListView list = find(dialog.getWindow().getDecorView(), ListView.class);
        for (int i = 0; i < list.getCount(); i++)
            if (label.equals(list.getItemAtPosition(i))) Shadows.shadowOf(list).performItemClick(i);
        return dialog;
    }

    /** Types into a text dialog and presses Done. */
    static void type(AlertDialog dialog, String text) {
        find(dialog.getWindow().getDecorView(), EditText.class).setText(text);
        done(dialog);
    }

    /**
     * button1 is the dialog's positive button; idling afterwards lets its callback and the
     * screen's update run.
     */
    static void done(android.app.Dialog dialog) {
        dialog.findViewById(android.R.id.button1).performClick();
        ShadowLooper.idleMainLooper();
    }


    /** Pulls the list down: the refresh listener the screen set is told, as on a swipe. */
    static void pull(SwipeRefreshLayout swipe) throws Exception {
        // The listener is read from SwipeRefreshLayout's private mListener field by reflection and
        // called directly, so the refreshing spinner is not set. The call throws
        // NoSuchFieldException if the library renames the field.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
    }
}
