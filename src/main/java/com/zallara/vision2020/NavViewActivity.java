/*
 * Base activity that runs the shared navigation drawer for the screens that extend it. onStart
 * finds the drawer views and sizes them from the screen width and orientation. It also creates one
 * token listener that rebuilds the menu through setPage. setPage shows or hides menu items from
 * the login state and user permissions, sets the header text and click action, and checks the item
 * that matches the running subclass. onResume and onPause add and remove that same listener. Menu
 * taps start the chosen activity, or clear the stored credentials on logout.
 */
package com.zallara.vision2020;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import com.zallara.vision2020.permissions.TokenCheck;
import com.zallara.vision2020.permissions.UserPermissions;

/**
 * Subclasses such as HomeActivity are told apart at runtime with instanceof, both to pick the
 * checked menu item and to avoid relaunching the screen already shown.
 */
public class NavViewActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {
    private NavigationView mNavigationView;
    private LinearLayout mLlNavHeader;
    private TextView mDrawerHeaderText;
    private View mDrawerHeader;
    /**
     * One listener instance is kept so that the object passed to UnregisterTokenCheckListener in
     * onPause is the same one registered in onStart and onResume.
     */
    private TokenCheck.TokenCheckListener tokenCheckListener;

    @Override
    protected void onStart() {
        // Views are looked up here rather than in onCreate, so the subclass layout must already
        // hold nav_view, llNavHeader and tvNavHeaderText by the time onStart runs, or these calls
        // fail with a null view.
        mNavigationView = findViewById(R.id.nav_view);
        mDrawerHeader = mNavigationView.getHeaderView(0);
        mLlNavHeader = findViewById(R.id.llNavHeader);
        mDrawerHeaderText = mLlNavHeader.findViewById(R.id.tvNavHeaderText);

        mNavigationView.setNavigationItemSelectedListener(this);

        // Sizing runs before the listener exists, so the drawer already has its final width when
        // setPage first fills it.
        updateLayout();

        tokenCheckListener = new TokenCheck.TokenCheckListener() {
            @Override
            public void onTokenCheckResult(boolean valid) {
                // The valid flag is ignored because setPage reads TokenCheck.isTokenValid()
                // itself.
                setPage();
            }
        };

        TokenCheck.RegisterTokenCheckListener(tokenCheckListener);

        super.onStart();
    }

    /**
     * Portrait width is the smaller of the portrait percentage of the screen and 340 dp. For
     * example, 1080 px wide at 80% with density 2.625 gives min(864, 892.5) = 864 px, and a header
     * height of 864 × 0.5625 = 486 px. Landscape uses only the landscape percentage, with no dp
     * cap.
     */
    private void updateLayout() {
        int screenWidth = App.getContext().getResources().getDisplayMetrics().widthPixels;
        // The resource integers are whole percentages, so 80 becomes 0.8.
        double portPerc = App.getContext().getResources().getInteger(R.integer.drawer_width_port_perc) * 0.01;
        double landPerc = App.getContext().getResources().getInteger(R.integer.drawer_width_land_perc) * 0.01;
        double targetWidth = Math.min(portPerc * screenWidth, App.getContext().getResources().getDisplayMetrics().density * 340);

        // These casts assume the parent layouts: the NavigationView sits in a DrawerLayout,
        // llNavHeader in a FrameLayout and the header view in a LinearLayout. Any other parent
        // throws ClassCastException.
        DrawerLayout.LayoutParams navViewParms = (DrawerLayout.LayoutParams)mNavigationView.getLayoutParams();
        FrameLayout.LayoutParams navHeaderParms = (FrameLayout.LayoutParams)mLlNavHeader.getLayoutParams();
        LinearLayout.LayoutParams drawerHeaderParms = (LinearLayout.LayoutParams)mDrawerHeader.getLayoutParams();


        if(App.isPortrait()) {
            navViewParms.width = (int)Math.round(targetWidth);
            navHeaderParms.width = (int)Math.round(targetWidth);
            navHeaderParms.height = (int)Math.round(targetWidth * 0.5625);
            drawerHeaderParms.width = (int)Math.round(targetWidth);
            drawerHeaderParms.height = (int)Math.round(targetWidth * 0.5625);
        } else {
            navViewParms.width = (int)Math.round(screenWidth * landPerc);
            navHeaderParms.width = (int)Math.round(screenWidth * landPerc);
            navHeaderParms.height = (int)Math.round(screenWidth * landPerc * 0.5625);
            drawerHeaderParms.width = (int)Math.round(screenWidth * landPerc);
            drawerHeaderParms.height = (int)Math.round(screenWidth * landPerc * 0.5625);
        }

        // The changed params are set back on each view so that they trigger a new layout pass.
        mNavigationView.setLayoutParams(navViewParms);
        mLlNavHeader.setLayoutParams(navHeaderParms);
        mDrawerHeader.setLayoutParams(drawerHeaderParms);
    }

    private void setPage() {
        if(TokenCheck.isTokenValid()) {
            mDrawerHeaderText.setText("Welcome ".concat(UserPermissions.getFirstName()));
            // Setting an empty listener when logged in replaces the login-launching listener that
            // an earlier logged-out pass may have attached.
            mDrawerHeader.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });
            mNavigationView.getMenu().findItem(R.id.nav_login).setVisible(false);
            mNavigationView.getMenu().findItem(R.id.nav_logout).setVisible(true);

            // Each gated item is shown or hidden from its own permission flag, so a user can see
            // any mix of tractor search, orders, load board and settlements.
            if(UserPermissions.getTSAccess()) {
                mNavigationView.getMenu().findItem(R.id.nav_tractor_search).setVisible(true);
            } else {
                mNavigationView.getMenu().findItem(R.id.nav_tractor_search).setVisible(false);
            }
            if(UserPermissions.getOrdersAccess()) {
                mNavigationView.getMenu().findItem(R.id.nav_orders).setVisible(true);
            } else {
                mNavigationView.getMenu().findItem(R.id.nav_orders).setVisible(false);
            }
            if(UserPermissions.getLBAccess()) {
                mNavigationView.getMenu().findItem(R.id.nav_loadboard).setVisible(true);
            } else {
                mNavigationView.getMenu().findItem(R.id.nav_loadboard).setVisible(false);
            }
            if(UserPermissions.getStlmtAccess()) {
                mNavigationView.getMenu().findItem(R.id.nav_settlements).setVisible(true);
            } else {
                mNavigationView.getMenu().findItem(R.id.nav_settlements).setVisible(false);
            }
        }
        else {
            // Logged out, all four gated items are hidden whatever the stored permissions say, and
            // both the header and the login item lead to LoginActivity.
            mDrawerHeaderText.setText("Click Here to Log In");
            mDrawerHeader.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(NavViewActivity.this, LoginActivity.class);
                    NavViewActivity.this.startActivity(intent);
                }
            });
            mNavigationView.getMenu().findItem(R.id.nav_tractor_search).setVisible(false);
            mNavigationView.getMenu().findItem(R.id.nav_loadboard).setVisible(false);
            mNavigationView.getMenu().findItem(R.id.nav_settlements).setVisible(false);
            mNavigationView.getMenu().findItem(R.id.nav_orders).setVisible(false);
            mNavigationView.getMenu().findItem(R.id.nav_login).setVisible(true);
            mNavigationView.getMenu().findItem(R.id.nav_logout).setVisible(false);
        }

        try {
            PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
            // The version string is put into a menu item's title. If the package lookup fails, the
            // stack trace is printed and the title stays unchanged.
            mNavigationView.getMenu().findItem(R.id.app_version).setTitle("      Vision 2020 Version ".concat(pi.versionName));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // set all the check settings to false then only specific ones to true
        mNavigationView.getMenu().findItem(R.id.nav_home).setCheckable(false);
        mNavigationView.getMenu().findItem(R.id.nav_contact).setCheckable(false);
        mNavigationView.getMenu().findItem(R.id.nav_terminal_search).setCheckable(false);
        mNavigationView.getMenu().findItem(R.id.nav_tractor_search).setCheckable(false);
        mNavigationView.getMenu().findItem(R.id.nav_loadboard).setCheckable(false);
        mNavigationView.getMenu().findItem(R.id.nav_orders).setCheckable(false);
        mNavigationView.getMenu().findItem(R.id.nav_settlements).setCheckable(false);
        mNavigationView.getMenu().findItem(R.id.nav_login).setCheckable(false);
        mNavigationView.getMenu().findItem(R.id.nav_logout).setCheckable(false);

        // Only the first matching subclass gets a checked item. Contact, login and logout are
        // never checked, and a subclass not listed here leaves every item unchecked.
        if(this instanceof HomeActivity) {
            mNavigationView.getMenu().findItem(R.id.nav_home).setCheckable(true);
            mNavigationView.getMenu().findItem(R.id.nav_home).setChecked(true);
        } else if(this instanceof TerminalSearchActivity) {
            mNavigationView.getMenu().findItem(R.id.nav_terminal_search).setCheckable(true);
            mNavigationView.getMenu().findItem(R.id.nav_terminal_search).setChecked(true);
        } else if(this instanceof TractorSearchActivity) {
            mNavigationView.getMenu().findItem(R.id.nav_tractor_search).setCheckable(true);
            mNavigationView.getMenu().findItem(R.id.nav_tractor_search).setChecked(true);
        } else if (this instanceof LoadBoardActivity) {
            mNavigationView.getMenu().findItem(R.id.nav_loadboard).setCheckable(true);
            mNavigationView.getMenu().findItem(R.id.nav_loadboard).setChecked(true);
        } else if (this instanceof SettlementsActivity) {
            mNavigationView.getMenu().findItem(R.id.nav_settlements).setCheckable(true);
            mNavigationView.getMenu().findItem(R.id.nav_settlements).setChecked(true);
        } else if (this instanceof OrdersActivity) {
            mNavigationView.getMenu().findItem(R.id.nav_orders).setCheckable(true);
            mNavigationView.getMenu().findItem(R.id.nav_orders).setChecked(true);
        }
    }

    /**
     * Page items start their activity only when the current screen is a different class. Contact
     * and login always start a new one. Whatever item was tapped, the drawer closes and true is
     * returned, which tells NavigationView to treat the item as selected.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();

        if (id == R.id.nav_home) {
            if(!(this instanceof HomeActivity)) {
                Intent intent = new Intent(this, HomeActivity.class);
                startActivity(intent);
            }
        } else if (id == R.id.nav_tractor_search) {
            if(!(this instanceof TractorSearchActivity)) {
                Intent intent = new Intent(this, TractorSearchActivity.class);
                startActivity(intent);
            }
        } else if (id == R.id.nav_terminal_search) {
            if(!(this instanceof TerminalSearchActivity)) {
                Intent intent = new Intent(this, TerminalSearchActivity.class);
                startActivity(intent);
            }
        } else if (id == R.id.nav_loadboard) {
            if(!(this instanceof LoadBoardActivity)) {
                Intent intent = new Intent(this, LoadBoardActivity.class);
                startActivity(intent);
            }
        } else if (id == R.id.nav_settlements) {
            if(!(this instanceof SettlementsActivity)) {
                Intent intent = new Intent(this, SettlementsActivity.class);
                startActivity(intent);
            }
        } else if (id == R.id.nav_orders) {
            if(!(this instanceof OrdersActivity)) {
                Intent intent = new Intent(this, OrdersActivity.class);
                startActivity(intent);
            }
        } else if (id == R.id.nav_contact) {
            Intent intent = new Intent(this, ContactInfoActivity.class);
            startActivity(intent);
        } else if (id == R.id.nav_login) {
            Intent intent = new Intent(this, LoginActivity.class);
            startActivity(intent);
        } else if (id == R.id.nav_logout) {
            // Logout overwrites the stored authorization and role with empty strings and marks the
            // token invalid. It does not call setPage directly.
            AppSettings.putString(App.getContext().getString(R.string.authorization), "");
            AppSettings.putString(App.getContext().getString(R.string.user_role),"");

            TokenCheck.setTokenValidity(false);
        }

        // Every subclass layout must hold a drawer_layout view, or this lookup gives null and
        // closeDrawer throws.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);

        return true;
    }



    @Override
    protected void onResume() {
        // The listener is called directly here because it is unregistered while paused. Any token
        // change during that time, such as a login in LoginActivity, is applied to the menu on
        // return.
        tokenCheckListener.onTokenCheckResult(TokenCheck.isTokenValid());

        TokenCheck.RegisterTokenCheckListener(tokenCheckListener);

        super.onResume();
    }

    @Override
    protected void onPause() {
        // Unregistering while paused keeps a hidden activity from being updated. This pairs with
        // the registration in onResume.
        TokenCheck.UnregisterTokenCheckListener(tokenCheckListener);

        super.onPause();
    }
}
