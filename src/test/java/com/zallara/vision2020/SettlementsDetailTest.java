/*
 * Exercises the settlement and pending-summary detail screens, reusing SettlementsTest's helpers
 * to log in, switch tabs, read rows and pick from sort dialogs. openFirstSettlement is the shared
 * entry point: it opens the list, taps the first settlement and waits until the detail activity
 * has its orders. Some tests reach into activity fields such as isSortAscending and
 * mSettlementDetails to set a case up or check it. One test edits the server's data under its lock
 * and restores it afterwards.
 */
package com.zallara.vision2020;

import static com.zallara.vision2020.SettlementsTest.dialog;
import static com.zallara.vision2020.SettlementsTest.open;
import static com.zallara.vision2020.SettlementsTest.pick;
import static com.zallara.vision2020.SettlementsTest.pull;
import static com.zallara.vision2020.SettlementsTest.row;
import static com.zallara.vision2020.SettlementsTest.rows;
import static com.zallara.vision2020.SettlementsTest.tab;
import static com.zallara.vision2020.SettlementsTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.view.View;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.zallara.vision2020.permissions.TokenCheck;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettlementsDetailTest extends AppTestHost {

    @Test
    public void aSettlementShowsItsOrdersSortsAndRefreshes() throws Exception {
        SettlementsDetailActivity detail = openFirstSettlement("jdriver", "haul2020");

        // The check date is seven days before now, computed here so the test holds on any day.
        Calendar paid = Calendar.getInstance();
        paid.add(Calendar.DAY_OF_YEAR, -7);
        assertEquals(List.of(new SimpleDateFormat("MM/dd/yyyy").format(paid.getTime()), "100501", "JAMIE DRIVER (00012345)"),
                texts(detail, R.id.tvCheckDate, R.id.tvCheckNumber, R.id.tvPayee));
        RecyclerView orders = detail.findViewById(R.id.rvSettlementsDetailList);
        assertEquals(List.of("5012290", "5012345"), rows(orders, R.id.tvOrderNum));

        detail.findViewById(R.id.actionbar_sortview).performClick();
        ListView columns = dialog(detail).getListView();
        List<String> offered = new ArrayList<>();
        // Reads the adapter by position, so every offered column counts whether laid out or not;
        // the list must match the resource array exactly.
        for (int i = 0; i < columns.getCount(); i++) offered.add((String) columns.getItemAtPosition(i));
        assertEquals(Arrays.asList(detail.getResources().getStringArray(R.array.settlements_detail_sort_columns)), offered);
        pick(dialog(detail), "Waybill");
        assertEquals(List.of("5012345", "5012290"), rows(orders, R.id.tvOrderNum));

        waitForAnswers(); // the token check that the screen's resume sent, too
        // Counting only after the token check has been answered keeps that request from landing at
        // index asked.
        int asked = server.requests.size();
        pull(detail.findViewById(R.id.swiperefresh));
        waitForRequests(asked + 1);
        // The refresh asks for the same check number as a query parameter.
        assertEquals("GET settlements/detail?checkNum=100501", server.requests.get(asked));
    }

    @Test
    public void theAscendingFlagReversesTheOrdersSort() throws Exception {
        SettlementsDetailActivity detail = openFirstSettlement("jdriver", "haul2020");
        // Set before sorting, the flag flips the result: sorting by order number puts 5012345
        // before 5012290, the reverse of the loaded order.
        detail.isSortAscending = true;
        detail.findViewById(R.id.actionbar_sortview).performClick();
        pick(dialog(detail), "Order Number");
        assertEquals(List.of("5012345", "5012290"), rows(detail.findViewById(R.id.rvSettlementsDetailList), R.id.tvOrderNum));
    }

    @Test
    public void anOrderThatCannotBeReadLeavesAnEmptyList() throws Exception {
        JsonObject order = server.data().getAsJsonArray("settlements").get(0).getAsJsonObject()
                .getAsJsonArray("orders").get(0).getAsJsonObject(); // check 100501, order 5012345
        // The original waybill is kept so it can be put back.
        JsonElement waybill = order.get("waybill");
        synchronized (server) {
            // Replacing the waybill with an object makes the order unreadable to the app. This is
            // done under the server's lock, as the server thread reads the same data.
            order.add("waybill", new JsonObject());
        }
        try {
            SettlementsDetailActivity detail = openFirstSettlement("jdriver", "haul2020");
            // One unreadable order empties the whole list rather than dropping just that order.
            assertEquals(0, detail.mSettlementDetails.size());
            assertEquals(View.VISIBLE, detail.findViewById(R.id.empty).getVisibility());
        } finally {
            synchronized (server) {
                // Restored in finally, so the data is as it was even when an assertion fails.
                order.add("waybill", waybill);
            }
        }
    }

    @Test
    public void aCarriersOrderRowOpensTheOrdersPdf() throws Exception {
        Shadows.shadowOf((Application) App.getContext()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        SettlementsDetailActivity detail = openFirstSettlement("ccarrier", "haul4hire");
        RecyclerView orders = detail.findViewById(R.id.rvSettlementsDetailList);
        assertEquals(List.of("INV-4410", "INV-4398"), rows(orders, R.id.tvCarrierInvNum));
        detail.findViewById(R.id.actionbar_sortview).performClick();
        pick(dialog(detail), "Carrier Invoice Number");
        assertEquals(List.of("INV-4398", "INV-4410"), rows(orders, R.id.tvCarrierInvNum));

        row(orders, 0).findViewById(R.id.clCarrierOrderDoc).performClick();
        // openedPdf returns the saved file's text, which must name the tapped order.
        assertTrue(SettlementsTest.openedPdf().contains("(Order 5012500)"));
    }

    @Test
    public void aPendingSummaryShowsItsThreeLists() throws Exception {
        SettlementsActivity screen = open("jdriver", "haul2020");
        tab(screen, 1);
        row(screen.mPendingFragment.mRvPendingSummary, 0).findViewById(R.id.clPendingSummaryListItem).performClick();
        PendingSummaryDetailActivity detail = (PendingSummaryDetailActivity) startNext();
        RecyclerView earnings = detail.findViewById(R.id.rvEarnings);
        // The earnings adapter is set once the summary has loaded, so the other lists are ready by
        // then too.
        waitFor(() -> earnings.getAdapter() != null);

        assertEquals(List.of("(00012345)", "JAMIE DRIVER", "$1,855.00"), texts(detail, R.id.tvPayeeId, R.id.tvPayeeName, R.id.tvDifference));
        assertEquals(List.of("FUEL ADVANCE", "ESCROW"), rows(detail.findViewById(R.id.rvDeductionDetails), R.id.tvDeductionDescr));
        assertEquals(List.of("$150.00", "$150.00"), rows(detail.findViewById(R.id.rvDeductionDetails), R.id.tvBalance));
        assertEquals(List.of("TIRE REPAIR"), rows(detail.findViewById(R.id.rvDeductionOnHoldDetails), R.id.tvDeductionDescr));
        assertEquals(List.of("LINEHAUL 5012410"), rows(earnings, R.id.tvDeductionDescr));
    }

    @Test
    public void anInvalidTokenClosesBothDetailScreensToHome() throws Exception {
        SettlementsActivity screen = open("jdriver", "haul2020");
        row(screen.mSettlementsFragment.mRvSettlements, 0).findViewById(R.id.clSettlementsListItem).performClick();
        Activity settlement = startNext();
        tab(screen, 1);
        row(screen.mPendingFragment.mRvPendingSummary, 0).findViewById(R.id.clPendingSummaryListItem).performClick();
        Activity pending = startNext();

        // Replaces the saved authorization and runs the check; both detail screens must finish and
        // Home be started.
        AppSettings.putString("authorization", "tok-expired");
        TokenCheck.CheckToken();
        waitFor(() -> settlement.isFinishing() && pending.isFinishing());
        assertEquals(HomeActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    /** Logs in, opens the first settlement's detail and waits for its orders. */
    private SettlementsDetailActivity openFirstSettlement(String username, String password) throws Exception {
        SettlementsActivity screen = open(username, password);
        row(screen.mSettlementsFragment.mRvSettlements, 0).findViewById(R.id.clSettlementsListItem).performClick();
        SettlementsDetailActivity detail = (SettlementsDetailActivity) startNext();
        // mSettlementDetails stays null until the orders have been read.
        waitFor(() -> detail.mSettlementDetails != null);
        return detail;
    }
}
