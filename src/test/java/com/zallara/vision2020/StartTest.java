/*
 * Robolectric tests of launching, logging in and out, and routing from notifications and links.
 * Each test starts the app with or without a stored authorization token and checks Home's drawer
 * header, drawer items and nav buttons, which depend on what the signed-in user may open.
 * Signed-in state lives in AppSettings under authorization and in TokenCheck, so tests that sign
 * in wait for TokenCheck to report a valid token before asserting.
 */
package com.zallara.vision2020;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.Menu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.zallara.vision2020.permissions.TokenCheck;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTestHost {

    private static final String JDRIVER = "tok-jdriver-7f3a";

    /**
     * With no stored token, Home opens logged out and offers only screens that need no user, with
     * Log In in the drawer.
     */
    @Test
    public void launchWithoutTokenOpensHomeLoggedOut() throws Exception {
        launch(null);
        Activity home = startNext();

        assertTrue(home instanceof HomeActivity);
        assertEquals("Click Here to Log In", headerText(home));
        assertEquals(List.of("Home", "Terminal Search", "Contact Us", "Log In"), drawerItems(home));
        assertEquals(List.of("Terminal Search", "Contact Us", "Log In"), homeButtons(home));
    }

    @Test
    public void launchWithKnownTokenShowsWhatTheUserMayOpen() throws Exception {
        AppSettings.putString("authorization", JDRIVER);
        launch(null);
        Activity home = startNext();
        // The token is checked asynchronously, so the test waits for the header to greet the user
        // before reading menus.
        waitFor(() -> headerText(home).equals("Welcome Jamie"));

        // jdriver has load board, settlements and orders, but not tractor search
        assertEquals(List.of("Home", "Terminal Search", "Load Board", "Settlements", "Orders", "Contact Us", "Log Out"), drawerItems(home));
        assertEquals(List.of("Terminal Search", "Load Board", "Settlements", "Orders", "Contact Us"), homeButtons(home));

        RecyclerView buttons = home.findViewById(R.id.rvNavButtons);
        // Child 4 is Contact Us, the fifth of the buttons asserted above.
        buttons.getChildAt(4).findViewById(R.id.clNavButton).performClick();
        assertEquals(ContactInfoActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    /**
     * The splash is paused and stopped while its token check is held unanswered. Once the check
     * has passed, returning to the splash must start Home.
     */
    @Test
    public void splashLeftBeforeTheTokenCheckAnswersClosesOnReturn() throws Exception {
        AppSettings.putString("authorization", JDRIVER);
        ActivityController<SplashScreenActivity> splash;
        synchronized (server) { // the stand-in answers the check only once the user has left
            splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().pause().stop();
        }
        waitFor(TokenCheck::isTokenValid);
        splash.restart().resume();
        assertEquals(HomeActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void logInFromTheDrawer() throws Exception {
        Activity home = startHome();
        ((NavigationView) home.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_login, 0);
        Activity login = startNext();

        // A wrong password shows an error dialog and stores no token.
        logIn(login, "jdriver", "wrong");
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog failed = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("The user id or password is incorrect.", ((TextView) failed.findViewById(android.R.id.message)).getText().toString());
        assertEquals("", AppSettings.getString("authorization", ""));
        failed.dismiss();

        // A correct login finishes the login screen, stores jdriver's token and payee id, and
        // updates the header of the Home screen beneath it.
        logIn(login, "jdriver", "haul2020");
        waitFor(login::isFinishing);
        waitFor(TokenCheck::isTokenValid);
        assertEquals(JDRIVER, AppSettings.getString("authorization", ""));
        assertTrue(com.zallara.vision2020.permissions.UserPermissions.getPayeeIds().contains("00012345"));
        assertEquals("Welcome Jamie", headerText(home));
    }

    @Test
    public void logOutClosesAProtectedScreenToHome() throws Exception {
        shadowOf((Application) App.getContext()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION); // or each request asks for it
        signIn(JDRIVER);
        Activity settlements = start(new Intent(App.getContext(), SettlementsActivity.class));
        waitForAnswers(); // the token check that the screen's resume sent, or its late answer signs the user in again

        ((NavigationView) settlements.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_logout, 0);

        assertTrue(settlements.isFinishing());
        Activity home = startNext();
        assertTrue(home instanceof HomeActivity);
        assertEquals("Click Here to Log In", headerText(home));
        assertEquals("", AppSettings.getString("authorization", ""));
    }

    @Test
    public void launchRoutesNotificationsAndLinks() throws Exception {
        signIn(JDRIVER);
        // A notification's clickAction opens Home first and then the named screen. A link opens
        // its screen directly, and an order link passes its id as the deepLinkOrderId extra.
        Intent notification = new Intent().putExtra("clickAction", "loadboard");
        launch(notification);
        Activity home = startNext();
        assertTrue(home instanceof HomeActivity);
        assertEquals(LoadBoardActivity.class.getName(), nextStarted().getComponent().getClassName());

        launch(new Intent().setData(Uri.parse("https://vision2020.zallara.com/loadboard")));
        assertEquals(LoadBoardActivity.class.getName(), nextStarted().getComponent().getClassName());

        launch(new Intent().setData(Uri.parse("https://vision2020.zallara.com/order/1001")));
        Intent order = nextStarted();
        assertEquals(OrderDetailActivity.class.getName(), order.getComponent().getClassName());
        assertEquals("1001", order.getStringExtra("deepLinkOrderId"));
    }

    @Test
    public void aNotificationOpensNothingTheUserMayNotOpen() throws Exception {
        // This user may not open Settlements, so only Home starts.
        signIn("tok-ccustomer-44d0");
        launch(new Intent().putExtra("clickAction", "settlements"));
        assertTrue(startNext() instanceof HomeActivity);
        // The always-true condition gives the app a turn to act on the notification before the
        // test checks that nothing else was started.
        waitFor(() -> true);
        assertNull(shadowOf((Application) App.getContext()).getNextStartedActivity());
    }

    private static Activity startHome() throws Exception {
        return start(new Intent(App.getContext(), HomeActivity.class));
    }

    private static void logIn(Activity login, String user, String password) {
        ((TextView) login.findViewById(R.id.etLoginUserId)).setText(user);
        ((TextView) login.findViewById(R.id.etLoginPassword)).setText(password);
        login.findViewById(R.id.btnLogIn).performClick();
    }

    private static String headerText(Activity activity) {
        return ((TextView) activity.findViewById(R.id.tvNavHeaderText)).getText().toString();
    }

    /**
     * Only visible items are listed, and the app_version entry is left out.
     */
    private static List<String> drawerItems(Activity activity) {
        Menu menu = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).isVisible() && menu.getItem(i).getItemId() != R.id.app_version)
                titles.add(menu.getItem(i).getTitle().toString());
        return titles;
    }

    private static List<String> homeButtons(Activity home) {
        RecyclerView buttons = home.findViewById(R.id.rvNavButtons);
        // The buttons are read from laid-out children, so the wait lasts until every adapter item
        // has been laid out.
        waitFor(() -> buttons.getChildCount() == buttons.getAdapter().getItemCount());
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < buttons.getChildCount(); i++)
            texts.add(((TextView) buttons.getChildAt(i).findViewById(R.id.tvNavButton)).getText().toString());
        return texts;
    }
}
