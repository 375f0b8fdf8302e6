/*
 * Drives the orders screens under Robolectric against the test server. Each test logs in as one of
 * three users by token, opens the orders list from Home's drawer, and then works its sort dialog,
 * filter screen, document link or rows. The helpers after the tests share one pattern: they find
 * the latest dialog through ShadowDialog, act on the first matching view inside it, and idle the
 * main looper so the app's posted work has run before the next check. Requests are read back from
 * the server's request log, and the filter screen's answer reaches the list through returnResult.
 */
package com.zallara.vision2020;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.libraries.places.widget.AutocompleteActivity;
import com.google.android.material.navigation.NavigationView;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.zallara.vision2020.adapters.OrderAdapter;
import com.zallara.vision2020.models.Order;
import com.zallara.vision2020.permissions.UserPermissions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class OrdersTest extends AppTestHost {

    /**
     * Tokens the server knows, each matched to a user record by findUser in logIn. The tests rely
     * on their differing roles, such as the employee's customer and order id filter rows.
     */
    static final String JDRIVER = "tok-jdriver-7f3a";
    static final String AAGENT = "tok-aagent-91bc";
    static final String EEMPLOYEE = "tok-eemployee-2c77";

    @Test
    public void openListsTheSavedFiltersOrdersInPagesAndRefreshes() throws Exception {
        Activity orders = openOrders(AAGENT);

        // The list is given a page of 5; its scroll listener adds the next when the end comes near
        waitFor(() -> shown(orders).size() == 6);
        // Six ids, one more than a page, show that the second page was appended after the first
        // rather than replacing it.
        assertEquals(List.of("5012345", "5012410", "5012420", "5012150", "5012290", "5012430"), shown(orders));
        assertEquals("5012430", text(row(orders, 5), R.id.tvOrderId));
        // The saved pickup date from openOrders goes out URL-encoded, with its slashes sent as
        // %2F.
        assertTrue(lastRequest("orders?").contains("pickupFromDate=11%2F01%2F2026"));
        View card = row(orders, 0);
        assertEquals("DELIVERED", text(card, R.id.tvStatus));
        assertEquals("(C1001) ACME STEEL CO\nCHICAGO, IL", text(card, R.id.tvCustomer));
        assertEquals("11/20/2026 08:00 ACME STEEL MILL\nGARY, IN 46402", text(card, R.id.tvPickup));

        // A pull starts the spinner, whose animation (not run here, as nothing draws frames) then
        // calls the screen's refresh listener
        int asked = server.requests.size();
        SwipeRefreshLayout swipe = orders.findViewById(R.id.swiperefresh);
        // mListener is private in SwipeRefreshLayout, so it is read by reflection and called
        // directly in place of the animation's end.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        // Only requests after the count taken above are checked, so the first load's GET cannot
        // satisfy the wait.
        waitFor(() -> requestsSince(asked).stream().anyMatch(request -> request.startsWith("GET orders?")));
    }

    @Test
    public void sortOffersTheRolesColumnsAndReorders() throws Exception {
        Activity orders = openOrders(JDRIVER);
        assertEquals(List.of("5012345", "5012410", "5012290"), shown(orders));

        orders.findViewById(R.id.actionbar_sortview).performClick();
        // These are the columns the driver's role is offered, read from the dialog's laid-out
        // rows.
        assertEquals(List.of("Order ID", "Order Status", "Customer Name", "Pickup Date", "Delivery Date", "Shipper", "Consignee"), rows());
        tapRow("Pickup Date");

        assertEquals(List.of("5012410", "5012290", "5012345"), shown(orders));
    }

    @Test
    public void sortPutsOrdersWithoutTheValueTogether() throws Exception {
        Activity orders = openOrders(JDRIVER);
        // 32 orders, every third without a customer name and with an unreadable pickup date
        ArrayList<Order> many = new ArrayList<>();
        for (int i = 0; i < 32; i++) {
            // Each copy starts from the first loaded order serialized to a JsonObject, so every
            // other field keeps a readable value. Only the id, customer name and pickup date are
            // then overridden.
            JsonObject order = new Gson().toJsonTree(((OrdersActivity) orders).mOrders.get(0)).getAsJsonObject();
            order.addProperty("orderId", String.valueOf(i));
            // Names are 1000 plus i*37%32, which is i*5 mod 32 and differs for every i below 32.
            // For example, i=1 gives 1005 and i=13 gives 1001 (481%32 is 1). A null value leaves
            // the field null after fromJson.
            order.addProperty("customerName", i % 3 == 0 ? null : String.valueOf(1000 + i * 37 % 32));
            // Minutes are 59 minus the same residue. So i=13 (residue 1) gets 08:58, the latest
            // readable time, because i=0 (residue 0) is one of the TBD orders.
            order.addProperty("shipperArrivalDate", i % 3 == 0 ? "TBD" : String.format("12/01/2026 08:%02d", 59 - i * 37 % 32));
            many.add(new Gson().fromJson(order, Order.class));
        }
        ((OrdersActivity) orders).mOrders = many;

        orders.findViewById(R.id.actionbar_sortview).performClick();
        tapRow("Customer Name");
        // The eleven orders with no name (i = 0, 3, ..., 30) come first, keeping their original
        // relative order.
        assertEquals(List.of("0", "3", "6", "9", "12"), shown(orders).subList(0, 5));
        orders.findViewById(R.id.actionbar_sortview).performClick();
        tapRow("Pickup Date");
        // Order 13 leads because it has the latest readable pickup time, as traced above.
        assertEquals("13", shown(orders).get(0));
        // The last slot holds an unreadable date, so orders whose date cannot be parsed end up
        // after the readable ones.
        assertEquals("TBD", ((OrdersActivity) orders).mOrders.get(31).shipperArrivalDate);
    }

    @Test
    public void filterRowsNarrowTheList() throws Exception {
        Activity orders = openOrders(AAGENT);
        orders.findViewById(R.id.clOpenFilter).performClick();
        // The filter screen is created from the intent the list started, so its result can later
        // be handed back with returnResult.
        Intent request = nextStarted();
        Activity filter = start(request);

        filter.findViewById(R.id.clTerminal).performClick();
        tapRow("DALLAS TX");
        done();
        filter.findViewById(R.id.clStatus).performClick();
        // Tapping All and then the two statuses leaves just those two selected, as the summary
        // checked below shows.
        tapRow("All");
        tapRow("Available");
        tapRow("Cancelled");
        done();
        filter.findViewById(R.id.clDriverId).performClick();
        // Driver id 7777 comes back padded to eight digits, and tractor 7310 to six, as the checks
        // below expect.
        type("7777");
        filter.findViewById(R.id.clTractorNumber).performClick();
        type("7310");
        filter.findViewById(R.id.clDeliveryDate).performClick();
        ((DatePickerDialog) dialog()).updateDate(2026, 10, 30);
        done();
        filter.findViewById(R.id.clShipperCityState).performClick();
        // Each place search returns a value the filter shows as city or state: the state query
        // gives TX and the city query gives DALLAS.
        pickPlace(filter, "Texas");
        filter.findViewById(R.id.clConsigneeCityState).performClick();
        pickPlace(filter, "Dallas");

        assertEquals("DALLAS TX", text(filter, R.id.tvFilterTerminal));
        // In the request, Available goes out as status A and Cancelled as status V.
        assertEquals("Available, Cancelled", text(filter, R.id.tvFilterStatus));
        assertEquals("00007777", text(filter, R.id.tvFilterDriverId));
        assertEquals("007310", text(filter, R.id.tvFilterTractorNumber));
        assertEquals("11/30/2026", text(filter, R.id.tvFilterDeliveryDate));
        assertEquals("TX", text(filter, R.id.tvFilterShipperCityState));
        assertEquals("DALLAS", text(filter, R.id.tvFilterConsigneeCityState));

        filter.findViewById(R.id.clApplyFilter).performClick();
        returnResult(filter, orders);
        waitFor(() -> shown(orders).equals(List.of("5012150")));
        // The whole query string is matched in one piece, which also pins the order of its
        // parameters. The saved pickup date is still sent alongside the new delivery date.
        assertTrue(lastRequest("orders?").contains("terminalId=220&includeChildAccts=N&status=A&status=V&tractorId=007310"
                + "&driverId=00007777&shipperCityState=TX&consigneeCityState=DALLAS&pickupFromDate=11%2F01%2F2026&deliveryToDate=11%2F30%2F2026"));
    }

    @Test
    public void anEmployeeFiltersByCustomerAndOrderIds() throws Exception {
        Activity orders = openOrders(EEMPLOYEE);
        orders.findViewById(R.id.clOpenFilter).performClick();
        Intent request = nextStarted();
        Activity filter = start(request);

        filter.findViewById(R.id.clCustomer).performClick();
        // Typing into the customer dialog's box starts a search; the wait holds until exactly one
        // match is listed before it is tapped.
        find(dialog().getWindow().getDecorView(), EditText.class).setText("acme st");
        waitFor(() -> dialogList().getChildCount() == 1);
        tapRow("ACME STEEL - CHICAGO IL");
        done();
        filter.findViewById(R.id.clOrderIds).performClick();
        type("5012345");
        assertEquals("ACME STEEL - CHICAGO IL", text(filter, R.id.tvFilterCustomer));
        assertEquals("5012345", text(filter, R.id.tvFilterOrderIds));

        filter.findViewById(R.id.clApplyFilter).performClick();
        returnResult(filter, orders);
        waitFor(() -> shown(orders).equals(List.of("5012345")));
        // The chosen row's text is what is shown, but the request carries the customer's id.
        assertTrue(lastRequest("orders?").contains("customerId=C1001"));
    }

    @Test
    public void rejectedSearchReopensTheFilterWhoseDefaultsSaveAndReset() throws Exception {
        // No pickup date is saved before this screen opens, so its first search has none of the
        // required values and is refused.
        logIn(AAGENT);
        Activity orders = start(new Intent(App.getContext(), OrdersActivity.class));
        // The refusal also starts the filter screen, whose intent is taken here before the toast
        // is checked.
        Intent request = nextStarted();
        assertEquals("A pickup date, delivery date, or order, waybill, invoice, tractor, driver or carrier invoice number is required.",
                ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, orders.findViewById(R.id.empty).getVisibility());

        // The filter fills in a pickup date a month back, which the search accepts and saves
        Activity filter = start(request);
        // The expected default is computed as 30 days before now in MM/dd/yyyy, so the test holds
        // on any day.
        Calendar monthAgo = Calendar.getInstance();
        monthAgo.add(Calendar.DAY_OF_MONTH, -30);
        String pickup = new SimpleDateFormat("MM/dd/yyyy").format(monthAgo.getTime());
        assertEquals(pickup, text(filter, R.id.tvFilterPickupDate));
        CheckBox saveDefaults = filter.findViewById(R.id.cbSaveDefaults);
        assertFalse(saveDefaults.isChecked());
        filter.findViewById(R.id.cbIncludeChildAccounts).performClick();
        // Tapping the row toggles the save box that was unchecked above; applying then shows the
        // saved toast.
        filter.findViewById(R.id.clSaveDefaults).performClick();
        filter.findViewById(R.id.clApplyFilter).performClick();
        assertEquals("Default settings have been saved.", ShadowToast.getTextOfLatestToast());
        returnResult(filter, orders);
        // Uri.encode turns the date's slashes into %2F, matching the request's encoding.
        waitFor(() -> lastRequest("orders?").contains("includeChildAccts=Y&pickupFromDate=" + Uri.encode(pickup)));

        // Reopened on the saved values, the box says they are the defaults
        orders.findViewById(R.id.clOpenFilter).performClick();
        filter = start(nextStarted());
        saveDefaults = filter.findViewById(R.id.cbSaveDefaults);
        CheckBox children = filter.findViewById(R.id.cbIncludeChildAccounts);
        assertTrue(children.isChecked());
        assertTrue(saveDefaults.isChecked());

        // Reset clears the rows and the child accounts box, and that can be saved as the default
        filter.findViewById(R.id.clDriverId).performClick();
        type("4567");
        // Reset also unchecks the defaults box, since the cleared rows no longer match what was
        // saved.
        filter.findViewById(R.id.clResetFilter).performClick();
        assertEquals("", text(filter, R.id.tvFilterDriverId));
        assertFalse(children.isChecked());
        assertFalse(saveDefaults.isChecked());
        filter.findViewById(R.id.clSaveDefaults).performClick();
        filter.findViewById(R.id.clApplyFilter).performClick();
        assertTrue(filter.isFinishing());
        // The fallback of true would be returned only if nothing had been saved, so false proves
        // the reset value was stored.
        assertFalse(AppSettings.getBoolean(App.getContext().getString(R.string.param_include_child_accts_orders), true));
    }

    @Test
    public void documentsOpenTheOrderPdfOrSayThereAreNone() throws Exception {
        // Write permission is granted up front because the PDF is saved to external storage before
        // it is opened.
        shadowOf((Application) App.getContext()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity orders = openOrders(JDRIVER);

        row(orders, 0).findViewById(R.id.tvDocuments).performClick();
        Intent chooser = nextStarted();
        // The started intent is a chooser; the view intent it wraps carries the file's content URI
        // and type.
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        assertEquals("content://com.zallara.vision2020.fileprovider/external_files/Download/Vision2020/OrderSummary.pdf", view.getData().toString());
        File saved = new File(orders.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) + "/Vision2020", "OrderSummary.pdf");
        // ISO-8859-1 maps each byte to one char, so the binary PDF can be searched for its text
        // markers.
        String pdf = new String(Files.readAllBytes(saved.toPath()), "ISO-8859-1");
        assertTrue(pdf.startsWith("%PDF") && pdf.contains("(Order 5012345)") && pdf.contains("Attached: PROOF OF DELIVERY"));

        row(orders, 1).findViewById(R.id.tvDocuments).performClick();
        // The second order has no documents, so only the toast appears, once the server has
        // answered.
        waitFor(() -> "No Documents Found.".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void tappingAnOrderOpensItsDetail() throws Exception {
        Activity orders = openOrders(JDRIVER);
        row(orders, 1).performClick();

        Intent detail = nextStarted();
        assertEquals(OrderDetailActivity.class.getName(), detail.getComponent().getClassName());
        // The order id reaches the detail screen as a string extra.
        assertEquals("5012410", detail.getStringExtra("orderId"));
    }


    /**
     * Stores what a log in stores for the stand-in's user with this token, then checks the token.
     * Location is granted, as the app's requests would otherwise ask for it first.
     */
    static void logIn(String token) {
        shadowOf((Application) App.getContext()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        JsonObject user = server.findUser("token", token);
        Set<String> terminals = new HashSet<>();
        for (JsonElement terminal : user.getAsJsonArray("terminals"))
            terminals.add(terminal.getAsJsonObject().get("id").getAsString() + "," + terminal.getAsJsonObject().get("desc").getAsString());
        UserPermissions.setTerminals(terminals);
        UserPermissions.setDriverId(user.get("driverId").getAsString());
        // signIn runs after the terminals and driver id are stored.
        signIn(token);
    }

    /** Opens the orders list from Home's drawer with a saved pickup date of 11/01/2026, once it has loaded. */
    static Activity openOrders(String token) throws Exception {
        logIn(token);
        // Saving a pickup date before the list opens gives its first search a required value,
        // unlike the rejected-search test.
        AppSettings.putString(App.getContext().getString(R.string.param_pickup_date_orders), "11/01/2026");
        Activity home = start(new Intent(App.getContext(), HomeActivity.class));
        ((NavigationView) home.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_orders, 0);
        Activity orders = startNext();
        RecyclerView list = orders.findViewById(R.id.rvOrdersList);
        // Waits until the adapter exists and its first card is bound, so callers can read rows at
        // once.
        waitFor(() -> list.getAdapter() != null && list.findViewHolderForAdapterPosition(0) != null);
        return orders;
    }

    /** The orders in the list, in its order. */
    static List<String> shown(Activity orders) {
        RecyclerView list = orders.findViewById(R.id.rvOrdersList);
        List<String> ids = new ArrayList<>();
        // Reads the adapter's data list rather than the laid-out views, so orders not yet scrolled
        // into view are included.
        for (Order order : ((OrderAdapter) list.getAdapter()).list) ids.add(order.orderId);
        return ids;
    }

    /** The card at this position, scrolled into view. */
    static View row(Activity orders, int position) {
        RecyclerView list = orders.findViewById(R.id.rvOrdersList);
        // Scrolls first because only laid-out positions have a view holder; the wait covers the
        // layout pass.
        list.scrollToPosition(position);
        waitFor(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }



    /** The requests the stand-in received after the first n. */
    static List<String> requestsSince(int n) {
        synchronized (server) {
            // The copy is taken while holding the server's monitor, so the caller gets a snapshot
            // that later requests do not change. An n larger than the log's size makes subList
            // throw.
            return new ArrayList<>(server.requests.subList(n, server.requests.size()));
        }
    }

    /** The texts of the rows of the latest dialog's list. */
    static List<String> rows() {
        ListView list = dialogList();
        List<String> texts = new ArrayList<>();
        // Only children the ListView has laid out are read, so a long list yields only its visible
        // rows.
        for (int i = 0; i < list.getChildCount(); i++) texts.add(find(list.getChildAt(i), TextView.class).getText().toString());
        return texts;
    }

    /** Taps the row with this text in the latest dialog's list. */
    static void tapRow(String text) {
        ListView list = dialogList();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (find(list.getChildAt(i), TextView.class).getText().toString().equals(text)) {
                // The adapter position is the first visible position plus the child index, because
                // children cover only visible rows. Idling the looper then runs whatever the click
                // posted.
                list.performItemClick(list.getChildAt(i), list.getFirstVisiblePosition() + i, 0);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no row " + text);
    }

    /** The dialog shown last, once the looper has shown it. */
    static Dialog dialog() {
        // Idles first so that a dialog the last action posted is already shown.
        ShadowLooper.idleMainLooper();
        return ShadowDialog.getLatestDialog();
    }

    private static ListView dialogList() {
        return find(dialog().getWindow().getDecorView(), ListView.class);
    }

    /** Types into the latest dialog's text box and taps Done. */
    static void type(String text) {
        find(dialog().getWindow().getDecorView(), EditText.class).setText(text);
        done();
    }

    /** Taps the latest dialog's positive button. */
    static void done() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog may be a framework or an AppCompat AlertDialog, and their getButton methods
        // are separate, so the cast follows the class; any other dialog type fails the cast.
        View button = dialog instanceof android.app.AlertDialog
                ? ((android.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE)
                : ((androidx.appcompat.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE);
        button.performClick();
        ShadowLooper.idleMainLooper();
    }

    /** In the place search the app opened, the user looks up a place; the answer goes back to the caller. */
    private static void pickPlace(Activity caller, String place) throws Exception {
        Intent request = nextStarted();
        Activity search = start(request);
        ((EditText) search.findViewById(AutocompleteActivity.QUERY_ID)).setText(place);
        search.findViewById(AutocompleteActivity.SEARCH_ID).performClick();
        returnResult(search, caller);
    }
}
