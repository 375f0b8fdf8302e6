/*
 * Robolectric tests for the order detail screen and the order map: each test logs in a token,
 * starts the screen with an order id, waits for the load and then reads views, taps tabs or
 * markers and checks the intents, toasts and dialogs that follow. The private helpers share one
 * order of calls: logIn before the activity starts, a wait until loaded data is visible, then tab
 * to build a fragment's views and rows to read a list. Other tests drive the lifecycle, parcels
 * and adapters by hand to check restores, reuse and late callbacks.
 */
package com.zallara.vision2020;

import static com.zallara.vision2020.OrdersTest.AAGENT;
import static com.zallara.vision2020.OrdersTest.JDRIVER;
import static com.zallara.vision2020.OrdersTest.logIn;
import static com.zallara.vision2020.OrdersTest.openOrders;
import static com.zallara.vision2020.OrdersTest.row;
import static com.zallara.vision2020.OrdersTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.zallara.vision2020.models.OrderDetail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OrderDetailTest extends AppTestHost {

    @Test
    public void detailTabsShowTheOrder() throws Exception {
        shadowOf((Application) App.getContext()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // openDetail returns only once the project id is filled in, so every assertion on this
        // first tab reads loaded data rather than empty views.
        Activity detail = openDetail(AAGENT, "5012345");

        assertEquals("ORDER DETAIL #5012345", text(detail, R.id.actionbar_textview));
        assertEquals("DELIVERED", text(detail, R.id.tvStatus));
        assertEquals("110", text(detail, R.id.tvTerminal));
        assertEquals("220", text(detail, R.id.tvHaulingTerminal));
        // Four fields are joined by single spaces and compared as one string, so an empty field
        // would show up as a doubled space.
        assertEquals("004512 SLEEPER T53012 FLATBED", text(detail, R.id.tvTractorId) + " " + text(detail, R.id.tvTractorType)
                + " " + text(detail, R.id.tvTrailerId) + " " + text(detail, R.id.tvTrailerType));
        assertEquals("00004567 JAMIE DRIVER", text(detail, R.id.tvDriverId) + " " + text(detail, R.id.tvDriverName));
        // The customer text is the id in brackets followed by address lines separated by newlines.
        assertEquals("( C1001 ) ACME STEEL CO\n200 W LAKE ST\nCHICAGO, IL", text(detail, R.id.tvCustomer));
        // This order has no ordered-by value, and the view is expected to be gone rather than
        // blank.
        assertEquals(View.GONE, detail.findViewById(R.id.tvOrderedBy).getVisibility());
        // The last row is the total, 2100 + 300 + 50 = 2450.
        assertEquals(List.of("FREIGHT CHARGES $2100.00", "FUEL SURCHARGE $300.00", "TARP $50.00", "TOTAL CHARGES $2450.00"),
                rows(detail.findViewById(R.id.rvOrderDetailCharges), R.id.tvChargeLabel, R.id.tvChargeAmount));

        detail.findViewById(R.id.tvDocuments).performClick();
        // The documents tap starts a chooser, so the PDF view intent is read from its wrapped
        // EXTRA_INTENT.
        Intent view = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/pdf", view.getType());

        // Each tab's fragment and list are built on selection, which is why tab idles the main
        // looper before the list is read.
        tab(detail, 1);
        // A stop without a phone number still keeps its trailing newline, as the middle row shows.
        assertEquals(List.of("SHIPPER ACME STEEL MILL\n1 MILL RD\nGARY, IN 46402\n219-555-0101",
                        "STOP 1 OZARK STEEL YARD\n50 YARD AVE\nSPRINGFIELD, MO 65802\n",
                        "CONSIGNEE LONE STAR BUILDERS\n900 ELM ST\nDALLAS, TX 75202\n214-555-0199"),
                rows(detail.findViewById(R.id.rvOrderDetailStops), R.id.tvStopType, R.id.tvStopAdd));
        tab(detail, 2);
        // The dunnage has no serial number, so its row starts with the space from joining an empty
        // serial.
        assertEquals(List.of("SC-4410 STEEL COILS 20 L x 8 W x 6 H", " DUNNAGE 8 L x 4 W x 1 H"),
                rows(detail.findViewById(R.id.rvOrderDetailCommodities), R.id.tvSerialNumber, R.id.tvCommodityDesc, R.id.tvCommodityDim));
        tab(detail, 3);
        assertEquals(List.of("TARPS Y 50.00"),
                rows(detail.findViewById(R.id.rvOrderDetailRequirements), R.id.tvRequirementLabel, R.id.tvRequirementValue, R.id.tvRequirementAmount));

        tab(detail, 4);
        ListView instructions = detail.findViewById(R.id.lvOrderDetailInstructions);
        // ListView children exist only after layout, so the test waits for all five before reading
        // them; the section headings sit in the same list as the comments.
        waitFor(() -> instructions.getChildCount() == 5);
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < 5; i++) lines.add(((TextView) instructions.getChildAt(i)).getText().toString());
        assertEquals(List.of("PICKUP", "STEEL MUST BE TARPED", "CHECK IN AT GATE 2", "DELIVERY", "CALL 1 HOUR AHEAD"), lines);
        // Only the first comment under the pickup heading is red; the reused-row test below relies
        // on this pair of rows.
        assertEquals(Color.RED, ((TextView) instructions.getChildAt(1)).getCurrentTextColor());
        assertNotEquals(Color.RED, ((TextView) instructions.getChildAt(2)).getCurrentTextColor());
    }

    @Test
    public void tabsMadeAfterTheLoadKeepTheWholeDetailThroughAParcel() throws Exception {
        // Tab 4 is first opened after the load, so its fragment is created with the loaded detail
        // as its orderDetail argument.
        Activity detail = openDetail(AAGENT, "5012345");
        tab(detail, 4);

        // The tab's argument, written and read back as a restore after the process died does
        OrderDetail given = null;
        // If no instructions fragment is attached, given stays null and the reads of restored
        // below fail.
        for (Fragment fragment : ((AppCompatActivity) detail).getSupportFragmentManager().getFragments())
            if (fragment instanceof OrderDetailInstructionsFragment) given = fragment.getArguments().getParcelable("orderDetail");
        // Writing and reading back through a Parcel runs OrderDetail's own parcel code, so a
        // nested field it leaves out arrives missing; the assertions reach into tractor, trailer,
        // charges and nested comments.
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(given, 0);
        parcel.setDataPosition(0);
        OrderDetail restored = parcel.readParcelable(OrderDetail.class.getClassLoader());

        assertEquals("004512", restored.tractor.tractorId);
        assertEquals("T53012", restored.trailer.trailerId);
        assertEquals("TARP", restored.otherCharges.get(1).label);
        assertEquals("STEEL MUST BE TARPED", restored.orderComments.get(0).comments.get(0).note);
    }

    @Test
    public void orderLinkOpensTheDetailOnlyForADriverOnTheOrder() throws Exception {
        logIn(JDRIVER);
        // The intent carries only the link as data, as a tapped link would, with no order id
        // extra.
        launch(new Intent().setData(Uri.parse("https://vision2020.zallara.com/order/5012345")));
        Activity detail = startNext();
        waitFor(() -> text(detail, R.id.tvProjectId).equals("P-7710"));
        // A detail request made from a link adds deepLink=Y after the order id.
        assertTrue(lastRequest("orders/detail").endsWith("?orderId=5012345&deepLink=Y"));

        // The driver is not on this second order, so the screen starts, then finishes itself with
        // a refusal toast.
        launch(new Intent().setData(Uri.parse("https://vision2020.zallara.com/order/5012420")));
        Activity refused = startNext();
        waitFor(refused::isFinishing);
        assertEquals("You are unauthorized to view Order # 5012420", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void orderMapShowsPositionsAndStopsAndCallsAStop() throws Exception {
        Application app = (Application) App.getContext();
        // The call permission and the telephony feature are both set before the map opens, ahead
        // of the call at the end of this test.
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        Activity orders = openOrders(JDRIVER);
        row(orders, 0).findViewById(R.id.tvTractorMap).performClick();
        Activity map = start(nextStarted());

        assertEquals("ORDER MAP #5012345", text(map, R.id.actionbar_textview));
        // A one-element array lets the callback lambda store the map, which getMapAsync hands over
        // later.
        GoogleMap[] google = new GoogleMap[1];
        ((SupportMapFragment) ((AppCompatActivity) map).getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> google[0] = m);
        // Five markers are expected; the first is a tractor position and the last is the
        // destination stop.
        waitFor(() -> google[0] != null && google[0].getMarkers().size() == 5);
        List<Marker> markers = google[0].getMarkers();
        // The bottom sheet is the parent of stop_info, and both the position and stop panels
        // appear in it.
        BottomSheetBehavior<View> sheet = BottomSheetBehavior.from((View) map.findViewById(R.id.stop_info).getParent());

        google[0].clickMarker(markers.get(0));
        waitFor(() -> sheet.getState() == BottomSheetBehavior.STATE_EXPANDED);
        assertEquals(View.VISIBLE, map.findViewById(R.id.tractor_position_info).getVisibility());
        assertEquals("004512 GARY IN Y SW 11/20/2026 08:15", text(map, R.id.tvTruck) + " " + text(map, R.id.tvNearestSmallCity) + " "
                + text(map, R.id.tvIgnitionOn) + " " + text(map, R.id.tvDirection) + " " + text(map, R.id.tvDateTime));

        // The fifth marker shows the stop panel instead, labelled Destination.
        google[0].clickMarker(markers.get(4));
        assertEquals(View.VISIBLE, map.findViewById(R.id.stop_info).getVisibility());
        assertEquals("Destination LONE STAR BUILDERS 900 ELM ST DALLAS TX 75202", text(map, R.id.lblTractorStop) + " " + text(map, R.id.tvName)
                + " " + text(map, R.id.tvAddress) + " " + text(map, R.id.tvCity) + " " + text(map, R.id.tvState) + " " + text(map, R.id.tvZip));

        map.findViewById(R.id.ibCall).performClick();
        // The call button asks for confirmation first, naming the stop's phone number.
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Call this number (214-555-0199)?", shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets the positive button's handler run and start the call.
        ShadowLooper.idleMainLooper();
        Intent call = nextStarted();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:214-555-0199", call.getDataString());
    }

    @Test
    public void aLinkedOrderRestoredAfterItsProcessDiedStillChecksTheDriver() throws Exception {
        logIn(JDRIVER);
        // The order id reaches the activity as the deepLinkOrderId extra, the way a link arrives
        // after being read.
        Intent link = new Intent(App.getContext(), OrderDetailActivity.class).putExtra("deepLinkOrderId", "5012420");
        Bundle saved = new Bundle();
        // The first activity is only created and its state saved, as happens when the process is
        // killed.
        Robolectric.buildActivity(OrderDetailActivity.class, link).create().saveInstanceState(saved);

        // setup(saved) builds a fresh activity from that bundle; it must still check the driver
        // and refuse the order.
        Activity restored = Robolectric.buildActivity(OrderDetailActivity.class, link).setup(saved).get();
        waitFor(restored::isFinishing);
        assertEquals("You are unauthorized to view Order # 5012420", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aFailedLoadTakesTheSpinnerDown() throws Exception {
        logIn(AAGENT);
        // The load for this order id is expected to fail, answered with the Failed to Connect
        // toast.
        Activity detail = start(new Intent(App.getContext(), OrderDetailActivity.class).putExtra("orderId", "5099999"));
        waitFor(() -> "Failed to Connect".equals(ShadowToast.getTextOfLatestToast()));
        // After the failure the spinner is hidden and the pager shown, so the screen does not stay
        // behind a spinner.
        assertEquals(View.INVISIBLE, detail.findViewById(R.id.orderDetailProgressView).getVisibility());
        assertEquals(View.VISIBLE, detail.findViewById(R.id.vpOrderDetail).getVisibility());
    }

    @Test
    public void aNewResultClearsTheDriverAndOrdersTheStopsBySequence() throws Exception {
        Activity detail = openDetail(AAGENT, "5012345");
        // Order 5012420 has no driver; here its stops come last first
        OrderDetail next = null;
        // The order is read from the host's server data and parsed with Gson into the same model
        // the screen receives.
        for (JsonElement order : server.data().getAsJsonArray("orders"))
            if (order.getAsJsonObject().get("orderId").getAsString().equals("5012420")) next = new Gson().fromJson(order, OrderDetail.class);
        Collections.reverse(next.stops);
        // Every attached fragment is cast to the listener, so each tab must implement
        // OrderDetailSearchListener; the result reaches them directly, without a request.
        for (Fragment tab : ((AppCompatActivity) detail).getSupportFragmentManager().getFragments())
            ((OrderDetailActivity.OrderDetailSearchListener) tab).onOrderDetailSearchResult(next);

        // Both driver fields must be empty, so nothing from the previous order is kept.
        assertEquals("", text(detail, R.id.tvDriverId) + text(detail, R.id.tvDriverName));
        // Although the stops were reversed, the shipper comes first: the tab puts them in sequence
        // order.
        assertEquals(List.of("SHIPPER", "CONSIGNEE"), rows(detail.findViewById(R.id.rvOrderDetailStops), R.id.tvStopType));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void reusedRowsShowTheirOwnSerialNumberAndColour() throws Exception {
        Activity detail = openDetail(AAGENT, "5012345");
        tab(detail, 2);
        RecyclerView commodities = detail.findViewById(R.id.rvOrderDetailCommodities);
        waitFor(() -> commodities.getAdapter() != null);
        RecyclerView.Adapter adapter = commodities.getAdapter();
        // One holder is bound to position 1 and then 0, as a RecyclerView does when it reuses a
        // row.
        RecyclerView.ViewHolder row = adapter.createViewHolder(commodities, 0);
        adapter.bindViewHolder(row, 1);   // DUNNAGE, without a serial number
        adapter.bindViewHolder(row, 0);   // the same row reused for SC-4410
        // The serial view hidden for the dunnage must be made visible again for SC-4410.
        assertEquals(View.VISIBLE, row.itemView.findViewById(R.id.tvSerialNumber).getVisibility());

        tab(detail, 4);
        ListView instructions = detail.findViewById(R.id.lvOrderDetailInstructions);
        waitFor(() -> instructions.getAdapter() != null);
        View comment = instructions.getAdapter().getView(1, null, instructions);   // the red HC comment
        instructions.getAdapter().getView(2, comment, instructions);               // the same row reused
        assertNotEquals(Color.RED, ((TextView) comment).getCurrentTextColor());
    }

    @Test
    public void tabsAndScreensLeftBeforeTheirAnswerAreNotCalledBack() throws Exception {
        shadowOf((Application) App.getContext()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        logIn(AAGENT);
        // The user swipes on to the third tab before the order has loaded, which destroys the first
        ActivityController<OrderDetailActivity> controller = Robolectric.buildActivity(OrderDetailActivity.class,
                new Intent(App.getContext(), OrderDetailActivity.class).putExtra("orderId", "5012410")).create().start().visible();
        // The controller is kept so that resume and the later teardown can be called by hand.
        Activity detail = controller.get();
        // Idling runs the work posted during create, before any tab changes.
        ShadowLooper.idleMainLooper();
        tab(detail, 1);
        tab(detail, 2);
        // The wait holds until the first tab's fragment has been destroyed by the pager.
        waitFor(() -> ((AppCompatActivity) detail).getSupportFragmentManager().getFragments().stream().noneMatch(tab -> tab instanceof OrderDetailFragment));
        // Resuming only now means the load's answer arrives after the first tab is gone; the
        // hidden spinner below shows it was handled.
        controller.resume();
        waitFor(() -> detail.findViewById(R.id.orderDetailProgressView).getVisibility() == View.INVISIBLE);

        // Order 5012410 has no documents; the user leaves the screen before the answer comes
        tab(detail, 0);
        // The request count is taken before the tap, so the wait below knows when the documents
        // request was sent.
        int asked = server.requests.size();
        detail.findViewById(R.id.tvDocuments).performClick();
        // The screen is finished and destroyed before the answer to the documents request comes
        // back.
        detail.finish();
        controller.pause().stop().destroy();
        waitForRequests(asked + 1);
        // Waiting one more second gives any callback time to run; a toast would mean it reached
        // the destroyed screen.
        long until = System.currentTimeMillis() + 1000;
        waitFor(() -> System.currentTimeMillis() > until);
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aTractorPositionWithoutCoordinatesIsLeftOutOfTheFit() throws Exception {
        // The second row of the driver's orders is order 5012410.
        Activity orders = openOrders(JDRIVER);
        // Order 5012410's last position has no coordinates
        row(orders, 1).findViewById(R.id.tvTractorMap).performClick();
        Activity map = start(nextStarted());
        GoogleMap[] google = new GoogleMap[1];
        ((SupportMapFragment) ((AppCompatActivity) map).getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> google[0] = m);
        // Three markers are expected for this order.
        waitFor(() -> google[0] != null && google[0].getMarkers().size() == 3);

        // A long click on the map makes the camera fit the markers again.
        google[0].longClickMap(new LatLng(0, 0));
        // The centre lands near longitude -90.48; a position counted at 0, 0 would pull the fit
        // far away from it.
        assertEquals(-90.48, google[0].getCameraPosition().target.longitude, 0.01);
    }

    /** Opens the detail of an order as a tap on its row does, once it has loaded. */
    private static Activity openDetail(String token, String orderId) throws Exception {
        // Logging in first means the detail request carries this token.
        logIn(token);
        Activity detail = start(new Intent(App.getContext(), OrderDetailActivity.class).putExtra("orderId", orderId));
        // A filled project id shows the load has finished and the views hold its data.
        waitFor(() -> !text(detail, R.id.tvProjectId).isEmpty());
        return detail;
    }

    /** Taps a tab of the detail. */
    private static void tab(Activity detail, int position) {
        ((TabLayout) detail.findViewById(R.id.tlOrderDetail)).getTabAt(position).select();
        // Selecting a tab posts the fragment work; idling runs it so the tab's views exist when
        // the caller reads them.
        ShadowLooper.idleMainLooper();
    }

    /** Each row of the list as the texts of these views, joined by spaces. */
    private static List<String> rows(RecyclerView list, int... ids) {
        // The adapter is set only once data arrives, so reading starts after that.
        waitFor(() -> list.getAdapter() != null);
        List<String> rows = new ArrayList<>();
        for (int position = 0; position < list.getAdapter().getItemCount(); position++) {
            // The loop variable is copied because the lambda below needs an effectively final
            // value.
            int at = position;
            // A RecyclerView binds only rows in view, so each position is scrolled to and waited
            // for before its texts are read.
            list.scrollToPosition(at);
            waitFor(() -> list.findViewHolderForAdapterPosition(at) != null);
            View row = list.findViewHolderForAdapterPosition(at).itemView;
            List<String> texts = new ArrayList<>();
            for (int id : ids) texts.add(text(row, id));
            rows.add(String.join(" ", texts));
        }
        return rows;
    }
}
