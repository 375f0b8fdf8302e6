/*
 * The home screen builds a grid of navigation buttons from the token's validity and the user's
 * access flags, and routes a destination name to the matching activity. onResume rebuilds the
 * buttons at once and then registers for token-check results, each of which rebuilds them again.
 * onPause unregisters, so only the screen in front reacts. NavItemClick is public and is also how
 * a notification's clickAction extra is handled on first creation.
 */
package com.zallara.vision2020;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zallara.vision2020.adapters.NavRecyclerViewAdapter;
import com.zallara.vision2020.models.NavItem;
import com.zallara.vision2020.permissions.TokenCheck;
import com.zallara.vision2020.permissions.UserPermissions;

import java.util.ArrayList;
import java.util.List;

/**
 * The home screen: a button for each screen the drawer offers, shown by the same rules. A
 * notification's "clickAction" extra opens its screen at once.
 */
public class HomeActivity extends NavViewActivity implements TokenCheck.TokenCheckListener {
    /**
     * Kept so onBackPressed can close an open drawer before leaving.
     */
    private DrawerLayout mDrawerLayout;
    private RecyclerView mRvNavButtons;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        Toolbar mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        // The title goes into the toolbar's own text view and the action bar's title is hidden, so
        // it does not show twice.
        ImageView mLogoView = mToolbar.findViewById(R.id.actionbar_logo);
        mLogoView.setImageResource(R.drawable.uv_shield);
        TextView mTextView = mToolbar.findViewById(R.id.actionbar_textview);
        mTextView.setText(getSupportActionBar().getTitle());
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        // Home offers no sorting or search, so those toolbar views are hidden.
        findViewById(R.id.actionbar_sortview).setVisibility(View.GONE);
        findViewById(R.id.actionbar_searchview).setVisibility(View.GONE);

        mDrawerLayout = findViewById(R.id.drawer_layout);
        // The toggle ties the toolbar's menu button to the drawer; syncState draws the icon for
        // the drawer's current open or closed state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, mDrawerLayout, mToolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        mDrawerLayout.addDrawerListener(toggle);
        toggle.syncState();

        // Two columns in portrait, three in landscape, as App.isPortrait reports when the screen
        // is created.
        mRvNavButtons = findViewById(R.id.rvNavButtons);
        // The buttons are set in onResume, from the token's current state
        mRvNavButtons.setLayoutManager(new GridLayoutManager(this, App.isPortrait() ? 2 : 3));

        // Only on first creation, so a recreated screen does not open the destination again
        String clickAction = getIntent().getStringExtra("clickAction");
        // An unknown clickAction is ignored by NavItemClick, so the home screen simply stays.
        if (clickAction != null && savedInstanceState == null)
            NavItemClick(clickAction);
    }

    /**
     * The order is fixed: Tractor Search, Terminal Search, Load Board, Settlements, Orders,
     * Contact Us, then Log In only while the token is not valid. Example: a valid token with only
     * the load board flag gives Terminal Search, Load Board, Contact Us. Each call replaces the
     * adapter with a new one.
     */
    private void setNavButtons() {
        // Read once, so every button in this build follows the same token state.
        boolean valid = TokenCheck.isTokenValid();
        List<NavItem> navItems = new ArrayList<>();

        if (valid && UserPermissions.getTSAccess())
            navItems.add(createNavItem("Tractor Search", "tractorsearch", "nav_tractor_search"));
        navItems.add(createNavItem("Terminal Search", "terminalsearch", "nav_terminal_search"));
        if (valid && UserPermissions.getLBAccess())
            navItems.add(createNavItem("Load Board", "loadboard", "nav_loadboard"));
        if (valid && UserPermissions.getStlmtAccess())
            navItems.add(createNavItem("Settlements", "settlements", "nav_settlements"));
        if (valid && UserPermissions.getOrdersAccess())
            navItems.add(createNavItem("Orders", "orders", "nav_orders"));
        navItems.add(createNavItem("Contact Us", "contact", "nav_contact"));
        if (!valid)
            navItems.add(createNavItem("Log In", "login", "nav_login"));

        mRvNavButtons.setAdapter(new NavRecyclerViewAdapter(this, navItems));
    }

    /**
     * The image is kept as a resource name string, such as "nav_loadboard", not as a resource id.
     */
    private NavItem createNavItem(String navText, String navDestination, String navImageResource) {
        NavItem navItem = new NavItem();
        navItem.navText = navText;
        navItem.navDestination = navDestination;
        navItem.navImageResource = navImageResource;
        return navItem;
    }

    /**
     * Opens the screen named by a nav button or a notification's clickAction. Screens that need a
     * login open the login screen instead while the token is not valid, and nothing for a user
     * without their access flag, as Home's buttons and the drawer; an unknown name does nothing.
     */
    public void NavItemClick(String navDestination) {
        // needsLogin and access start true, so the four protected screens only set their access
        // flag while the other three only clear needsLogin.
        Class<?> destination;
        boolean needsLogin = true;
        boolean access = true;
        switch (navDestination) {
            case "tractorsearch":
                destination = TractorSearchActivity.class;
                access = UserPermissions.getTSAccess();
                break;
            case "loadboard":
                destination = LoadBoardActivity.class;
                access = UserPermissions.getLBAccess();
                break;
            case "settlements":
                destination = SettlementsActivity.class;
                access = UserPermissions.getStlmtAccess();
                break;
            case "orders":
                destination = OrdersActivity.class;
                access = UserPermissions.getOrdersAccess();
                break;
            case "terminalsearch":
                destination = TerminalSearchActivity.class;
                needsLogin = false;
                break;
            case "contact":
                destination = ContactInfoActivity.class;
                needsLogin = false;
                break;
            case "login":
                destination = LoginActivity.class;
                needsLogin = false;
                break;
            default:
                return;
        }

        // The login test comes first, so an invalid token always leads to LoginActivity even for a
        // screen the user lacks access to. Example: "orders" with an invalid token opens
        // LoginActivity; with a valid token but no orders access nothing opens.
        if (needsLogin && !TokenCheck.isTokenValid())
            destination = LoginActivity.class;
        else if (!access)
            return;

        startActivity(new Intent(this, destination));
    }

    /**
     * A press with the drawer open only closes it; a second press leaves the screen.
     */
    @Override
    public void onBackPressed() {
        if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
            mDrawerLayout.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onResume() {
        // The buttons are rebuilt before registering, so they are current even if no check result
        // arrives while the screen is shown.
        onTokenCheckResult(TokenCheck.isTokenValid());
        TokenCheck.RegisterTokenCheckListener(this);
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Matches the registration in onResume, so results that arrive while another screen is in
        // front do not rebuild this one.
        TokenCheck.UnregisterTokenCheckListener(this);
        super.onPause();
    }

    /**
     * isValid is not used, because setNavButtons reads the token state itself.
     */
    @Override
    public void onTokenCheckResult(boolean isValid) {
        setNavButtons();
    }
}
