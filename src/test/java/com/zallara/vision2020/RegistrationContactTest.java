/*
 * Covers sign-up, Request Information and the contacts list. Tests fill RegistrationActivity's
 * fields and spinners, press Register, and read the resulting AlertDialog or the records the
 * server stored. Helpers type straight into EditTexts and set spinner positions, then let pending
 * main-thread work run. dialogText returns an empty string when there is no dialog or view, so
 * waitFor can poll before the answer arrives. One test stops the server to force a failure and
 * restarts it on the port taken from web_service_root, so the app's configured address keeps
 * working.
 */
package com.zallara.vision2020;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonObject;
import com.zallara.vision2020.permissions.TokenCheck;
import com.zallara.vision2020.permissions.UserPermissions;
import com.zallara.vision2020.server.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RegistrationContactTest extends AppTestHost {

    @Test
    public void registrationChecksTheFormShowsEachTypesPanelAndIsPending() throws Exception {
        Activity login = start(new Intent(App.getContext(), LoginActivity.class));
        login.findViewById(R.id.btnRegister).performClick();
        Activity form = startNext();

        int[] panels = {R.id.clCustomer, R.id.clOperator, R.id.clOwner, R.id.clCarrier};
        // Type positions 1 to 4 map to panels 0 to 3, so each pass expects exactly panel type-1
        // visible and the rest GONE.
        for (int type = 1; type <= 4; type++) {
            select(form, R.id.ddUserType, type);
            for (int i = 0; i < 4; i++)
                assertEquals(i == type - 1 ? View.VISIBLE : View.GONE, form.findViewById(panels[i]).getVisibility());
        }
        // Carrier number choice 1 shows the DOT/FID field and hides the state spinner with
        // INVISIBLE, which keeps its space in the layout.
        select(form, R.id.ddCarrierNumber, 1);
        assertEquals(View.VISIBLE, form.findViewById(R.id.tvDOTFIDNumber).getVisibility());
        assertEquals(View.INVISIBLE, form.findViewById(R.id.ddCarrierState).getVisibility());

        fillForm(form, "newcarrier");
        // Clearing the zip leaves two missing fields: the zip, and the DOT/FID number that choice
        // 1 requires. The message lists them in that order.
        type(form, R.id.tvZipCode, "");
        int sent = server.requests.size();
        form.findViewById(R.id.btnRegister).performClick();
        assertEquals("- Zip\n- DOT or FID Number", dialogText(android.R.id.message));
        latest().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The request count is unchanged, so validation stopped the form before anything was sent.
        assertEquals(sent, server.requests.size());

        type(form, R.id.tvZipCode, "60638");
        type(form, R.id.tvDOTFIDNumber, "1234567");
        form.findViewById(R.id.btnRegister).performClick();
        waitFor(() -> dialogText(R.id.alertTitle).startsWith("Thank you"));
        JsonObject stored = server.data().getAsJsonArray("registrations").get(0).getAsJsonObject();
        // Type 4, the carrier panel, is stored with user type CA.
        assertEquals("CA", stored.get("userType").getAsString());
        assertEquals("1234567", stored.get("dotOrFid").getAsString());
        latest().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(form::isFinishing);
    }

    @Test
    public void registrationOfATakenUserIdShowsTheServersMessage() throws Exception {
        Activity form = start(new Intent(App.getContext(), RegistrationActivity.class));
        select(form, R.id.ddUserType, 1);
        fillForm(form, "jdriver");
        // The user id belongs to an existing user, so the server refuses and its message is shown
        // word for word.
        type(form, R.id.tvCustomerID, "C1001");
        form.findViewById(R.id.btnRegister).performClick();

        waitFor(() -> dialogText(R.id.alertTitle).equals("Error"));
        assertEquals("The user id \"jdriver\" is already in use. Please choose another user id.",
                dialogText(android.R.id.message));
    }

    @Test
    public void registrationRefusesAMismatchedPasswordAndAKnownCustomerLogsInAtOnce() throws Exception {
        Activity login = start(new Intent(App.getContext(), LoginActivity.class));
        login.findViewById(R.id.btnRegister).performClick();
        Intent asked = nextStarted();
        Activity form = start(asked);
        select(form, R.id.ddUserType, 1);
        fillForm(form, "newcustomer");
        type(form, R.id.tvCustomerID, "C1002");
        // The confirm field now differs from the password that fillForm entered, and the mismatch
        // is reported in an Error dialog.
        type(form, R.id.tvPasswordConfirm, "secret2");
        form.findViewById(R.id.btnRegister).performClick();
        waitFor(() -> dialogText(R.id.alertTitle).equals("Error"));
        assertEquals("The passwords do not match.", dialogText(android.R.id.message));
        latest().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        type(form, R.id.tvPasswordConfirm, "secret1");
        form.findViewById(R.id.btnRegister).performClick();
        waitFor(form::isFinishing);
        // With a known customer id the form finishes at once, and its result fills the login
        // fields with the new id and password.
        returnResult(form, login);
        assertEquals("newcustomer secret1", text(login, R.id.etLoginUserId) + " " + text(login, R.id.etLoginPassword));
        login.findViewById(R.id.btnLogIn).performClick();
        waitFor(TokenCheck::isTokenValid);
        assertEquals("Customer", UserPermissions.getUserRole());
        // The passwords went in the requests' bodies, never in a URL that a log keeps
        for (String request : server.requests)
            assertFalse(request, request.contains("secret"));
    }

    @Test
    public void requestInformationReachesTheRecipientFromRegistrationAndContacts() throws Exception {
        // With the server out of reach, registration offers the Request Information form
        Activity form = start(new Intent(App.getContext(), RegistrationActivity.class));
        select(form, R.id.ddUserType, 3);
        fillForm(form, "newowner");
        type(form, R.id.tvPayeeID2, "00030001");
        // The port is read before stopping, so a new server can listen on the one the app is
        // configured for.
        int port = Uri.parse(form.getString(R.string.web_service_root)).getPort();
        server.stop();
        form.findViewById(R.id.btnRegister).performClick();
        // With nothing listening the request fails, and the Error dialog offers Request
        // Information on its negative button.
        waitFor(() -> dialogText(R.id.alertTitle).equals("Error"));
        server = new StandInServer(port);
        server.start();
        // The server is back before the form opens, so the send that follows succeeds.
        latest().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        sendRequestInfo("I cannot finish registering.");

        Activity contacts = start(new Intent(App.getContext(), ContactInfoActivity.class));
        ListView list = contacts.findViewById(R.id.lvContactList);
        // Five rows: the home office plus the server's contacts. Row 2 is Sales.
        waitFor(() -> list.getAdapter().getCount() == 5);
        listRow(list, 2).findViewById(R.id.ibEmailContact).performClick();
        sendRequestInfo("Which loads run from Chicago?");

        JsonObject support = server.data().getAsJsonArray("infoRequests").get(0).getAsJsonObject();
        // The registration form's request goes to recipient 14, and the Sales row's request to
        // recipient 13.
        assertEquals("14", support.get("recipientId").getAsString());
        assertEquals("I cannot finish registering.", support.get("message").getAsString());
        JsonObject sales = server.data().getAsJsonArray("infoRequests").get(1).getAsJsonObject();
        assertEquals("13", sales.get("recipientId").getAsString());
        assertEquals("Sales", sales.get("recipientName").getAsString());
        assertEquals("Which loads run from Chicago?", sales.get("message").getAsString());
    }

    @Test
    public void contactsListTheHomeOfficeAndTheServersContactsAndCallAfterConfirming() throws Exception {
        Application app = (Application) App.getContext();
        shadowOf(app).grantPermissions(android.Manifest.permission.CALL_PHONE);
        // Both the call permission and the telephony feature are set, because the check below
        // expects an ACTION_CALL intent to start.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        Activity home = start(new Intent(app, HomeActivity.class));
        clickNavButton(home, "Contact Us");
        Activity contacts = startNext();
        ListView list = contacts.findViewById(R.id.lvContactList);
        waitFor(() -> list.getAdapter().getCount() == 5);

        String[] names = {"Home Office", "Driver Opportunities", "Sales", "Safety", "Website Technical Support"};
        for (int i = 0; i < names.length; i++)
            assertEquals(names[i], ((TextView) listRow(list, i).findViewById(R.id.tvContactTitle)).getText().toString());
        // The user grants the location that the list's request asked for: that places no call
        ShadowActivity.PermissionsRequest asked = shadowOf(contacts).getLastRequestedPermission();
        // Grants what the list asked for and reports it as granted, which must not start a call.
        shadowOf(app).grantPermissions(asked.requestedPermissions);
        contacts.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        while (shadowOf(contacts).getNextStartedActivity() != null) ;

        // The empty loop above drained every activity started so far, so nextStarted below returns
        // the call.
        listRow(list, 3).findViewById(R.id.ibCallContact).performClick();
        android.app.AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // Row 3 is Safety; its number appears both in the confirm text and in the tel URI.
        assertEquals("Call this number (555-010-0112)?", shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent call = nextStarted();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:555-010-0112", call.getDataString());

        // Website Technical Support has no phone: shown in the row view that Sales used, it calls no one
        list.getAdapter().getView(4, listRow(list, 2), list).findViewById(R.id.ibCallContact).performClick();
        // The latest alert is still the earlier confirm, so the recycled row for a contact without
        // a phone opened no dialog.
        assertEquals(confirm, ShadowAlertDialog.getLatestAlertDialog());
    }

    private static void sendRequestInfo(String message) {
        // An always-true waitFor is used here, and in select, only for the pending work it lets
        // run, so the form dialog is showing before it is read.
        waitFor(() -> true);
        AlertDialog form = latest();
        type(form.findViewById(R.id.etRequestInfoName), "Pat Sample");
        type(form.findViewById(R.id.etRequestInfoEmail), "pat@example.com");
        type(form.findViewById(R.id.etRequestInfoMessage), message);
        form.findViewById(R.id.btnRequestInfoSend).performClick();
        waitFor(() -> "Your request was sent.".equals(ShadowToast.getTextOfLatestToast()));
        // The reset keeps the next call's wait from matching this toast.
        ShadowToast.reset();
    }

    /** Taps the Home screen's button with this text. */
    static void clickNavButton(Activity home, String text) {
        androidx.recyclerview.widget.RecyclerView buttons = home.findViewById(R.id.rvNavButtons);
        waitFor(() -> buttons.getChildCount() > 0);
        for (int i = 0; i < buttons.getChildCount(); i++) {
            View button = buttons.getChildAt(i);
            // Every button whose text matches is clicked; the loop does not stop at the first
            // match.
            if (text.equals(((TextView) button.findViewById(R.id.tvNavButton)).getText().toString()))
                button.findViewById(R.id.clNavButton).performClick();
        }
    }

    private static AlertDialog latest() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String dialogText(int id) {
        // Returns an empty string rather than null when no dialog is showing or it lacks the view,
        // so polling conditions can call startsWith or equals safely before the dialog appears.
        TextView text = ShadowDialog.getLatestDialog() == null ? null : ShadowDialog.getLatestDialog().findViewById(id);
        return text == null ? "" : text.getText().toString();
    }


    private static void fillForm(Activity form, String userId) {
        int[] fields = {R.id.tvFirstName, R.id.tvLastName, R.id.tvEmailAddress, R.id.tvCompanyName, R.id.tvJobTitle,
                R.id.tvPhoneNumber, R.id.tvAddress1, R.id.tvCity, R.id.tvZipCode, R.id.tvCarrierNumber,
                R.id.tvUserID, R.id.tvPassword, R.id.tvPasswordConfirm};
        String[] values = {"Pat", "Sample", "pat@example.com", "Sample Freight", "Dispatcher",
                "555-010-0150", "1 Example Way", "Chicago", "60601", "MC123456", userId, "secret1", "secret1"};
        for (int i = 0; i < fields.length; i++)
            type(form.findViewById(fields[i]), values[i]);
        // State spinner position 14 is chosen after the text fields, and the terms box is clicked
        // once to check it.
        select(form, R.id.ddState, 14);
        form.findViewById(R.id.cbAgreeToTerms).performClick();
    }

    private static void type(Activity activity, int id, String text) {
        type(activity.findViewById(id), text);
    }

    private static void type(View field, String text) {
        ((EditText) field).setText(text);
    }

    private static void select(Activity activity, int id, int position) {
        ((Spinner) activity.findViewById(id)).setSelection(position);
        // Spinner selection callbacks are posted rather than called at once, so a settling wait
        // follows setSelection.
        waitFor(() -> true);
    }
}
