/*
 * Shows one order's details across five tabbed fragments. onCreate builds the toolbar and pager,
 * then takes the order id from saved state or from the intent, either as a plain id or as a deep
 * link. onResume fetches the order with a Volley GET whenever none is held. A deep-link result is
 * first checked against the user's driver id. Once accepted, the result is kept in mOrderDetail
 * and passed to every registered OrderDetailSearchListener. The pager adapter gives the stored
 * detail to fragments it creates after that point.
 */
package com.zallara.vision2020;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.crashlytics.android.Crashlytics;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.zallara.vision2020.models.Driver;
import com.zallara.vision2020.models.OrderDetail;
import com.zallara.vision2020.permissions.TokenCheck;
import com.zallara.vision2020.permissions.UserPermissions;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * getRequestReferrer supplies the referrer name for the request, because the activity passes
 * itself as the final argument to DeviceJsonObjectRequest.
 */
public class OrderDetailActivity extends AppCompatActivity implements Utility.RequestReferrer {
    LinearLayoutManager linearLayoutManager;
    GridLayoutManager gridLayoutManager;
    Toolbar mToolbar;
    ScrollView mScrollView;

    ImageView mSortView;

    private OrderDetail mOrderDetail;
    private boolean doubleListView = false;

    private TabLayout mTabLayout;
    private ViewPager mViewPager;
    private RelativeLayout mProgress;

    /**
     * The list is created at construction, and AddOrderDetailSearchListener also recreates it if
     * it is ever null.
     */
    private ArrayList<OrderDetailSearchListener> orderDetailSearchListeners = new ArrayList<>();

    private String orderDetailUrl;

    private String mOrderId;
    private boolean mIsDeepLink;

    /**
     * Milliseconds. It is used as the first attempt's timeout in the retry policy.
     */
    int ORDER_SEARCH_TIMEOUT_MS = 30000;
    FirebaseAnalytics mFirebaseAnalytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Fabric.with(this, new Crashlytics());

        setContentView(R.layout.activity_order_detail);

        assembleToolbar();

        orderDetailUrl = getString(R.string.web_service_root) + getString(R.string.orders_detail_url);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        mTabLayout = findViewById(R.id.tlOrderDetail);
        mViewPager = findViewById(R.id.vpOrderDetail);
        mViewPager.setAdapter(new OrderDetailPagerAdapter(getSupportFragmentManager()));

        mProgress = findViewById(R.id.orderDetailProgressView);

        ((ImageView)mToolbar.findViewById(R.id.actionbar_logo)).setImageResource(R.drawable.uv_shield);

        mTabLayout.setupWithViewPager(mViewPager);

        // When restoring, only the id, the deep-link flag and the tab come back. The toolbar title
        // is set later in onResume, and the detail itself is fetched again.
        if (savedInstanceState != null) {
            mViewPager.setCurrentItem(savedInstanceState.getInt("currentTab"));
            mOrderId = savedInstanceState.getString("mOrderId");
            mIsDeepLink = savedInstanceState.getBoolean("mIsDeepLink");
        } else {
            mViewPager.setCurrentItem(0);

            Intent intent = getIntent();
            // A plain orderId extra takes priority when both extras are present. Only the
            // deepLinkOrderId path sets mIsDeepLink, which later turns on the driver check.
            if (intent.hasExtra("orderId")) {
                mOrderId = intent.getExtras().getString("orderId");
            } else if (intent.hasExtra("deepLinkOrderId")) {
                mIsDeepLink = true;
                 mOrderId = intent.getStringExtra("deepLinkOrderId");
                 Bundle b = new Bundle();
                 b.putString("orderId", mOrderId);
                 b.putString("deepLink", "Y");

            } else {
                // Without an id, the activity finishes and moves its task back. The code below
                // still runs, so the title reads "ORDER DETAIL #null" and setPage is still called.
                Toast.makeText(getApplicationContext(), "No valid order ID specified.", Toast.LENGTH_LONG).show();
                finish();
                moveTaskToBack(true);
            }

            ((TextView)mToolbar.findViewById(R.id.actionbar_textview)).setText("ORDER DETAIL #" + mOrderId);
            mToolbar.findViewById(R.id.actionbar_logo).setVisibility(View.VISIBLE);
        }

        // An invalid token opens LoginActivity on top without finishing this activity, so the
        // order screen is still there when the user comes back.
        setPage();
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (mOrderId != null) {
            ((TextView) mToolbar.findViewById(R.id.actionbar_textview)).setText("ORDER DETAIL #" + mOrderId);
            mToolbar.findViewById(R.id.actionbar_logo).setVisibility(View.VISIBLE);
        }


        // The fetch happens only while no detail is held. After a failed request or a recreation,
        // the next resume tries again, while a plain resume with data loaded does not fetch.
        if(mOrderDetail == null) {
            performOrderSearch();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
        }

        return true;
    }

    /**
     * Must run before onCreate reads mToolbar. The logo starts hidden and is made visible once an
     * order id is known, and the sort and search views are always hidden on this screen.
     */
    public void assembleToolbar() {
        mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        ((ImageView)mToolbar.findViewById(R.id.actionbar_logo)).setVisibility(View.GONE);

        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mSortView = findViewById(R.id.actionbar_sortview);
        mSortView.setVisibility(View.GONE);
        findViewById(R.id.actionbar_searchview).setVisibility(View.GONE);
    }

    /**
     * Duplicates are not checked, so a listener added twice is called twice for each result.
     */
    public void AddOrderDetailSearchListener(OrderDetailSearchListener listener) {
        if(orderDetailSearchListeners == null) {
            orderDetailSearchListeners = new ArrayList<>();
        }

        orderDetailSearchListeners.add(listener);
    }

    public void RemoveOrderDetailSearchListener(OrderDetailSearchListener listener) {
        orderDetailSearchListeners.remove(listener);
    }

    /**
     * For example, a deep link for order 123 builds the URL root + path +
     * "?orderId=123&deepLink=Y". An exception while building or queueing the request is printed
     * and nothing else is done.
     */
    private void performOrderSearch() {
        try {
            showProgress(true);

            Uri.Builder builder = Uri.parse(orderDetailUrl).buildUpon();

            if (mOrderId != null && !mOrderId.isEmpty()) {
                builder.appendQueryParameter("orderId", mOrderId);
            }
            if (mIsDeepLink) {
                builder.appendQueryParameter("deepLink", "Y");
            }

            Log.d("Detail", builder.toString() + "[]" + mOrderId);

            DeviceJsonObjectRequest request = new DeviceJsonObjectRequest(Request.Method.GET, builder.toString(), null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Gson gson = new Gson();

                        Log.d("Detail", response.toString());
                        OrderDetail result = gson.fromJson(response.toString(), OrderDetail.class);

                        // A deep-linked order is accepted only when one of its drivers has the
                        // logged-in user's driver id. A null driver list counts as unauthorized,
                        // which closes the screen before anything is stored or sent to listeners.
                        if (mIsDeepLink) {
                            boolean authorized = false;
                            if (result.drivers != null) {
                                String driverId = UserPermissions.getDriverId();
                                for (Driver driver : result.drivers) {
                                    if (driver.driverId.equals(driverId)) {
                                        authorized = true;
                                        break;
                                    }
                                }
                            }

                            if (!authorized) {
                                Toast.makeText(OrderDetailActivity.this, "You are unauthorized to view Order # " + mOrderId, Toast.LENGTH_LONG).show();
                                finish();
                                moveTaskToBack(true);
                                return;
                            }
                        }

                        // The detail is stored before listeners are called, so fragments the
                        // adapter creates later still receive it as an argument.
                        mOrderDetail = result;

                        for (OrderDetailSearchListener listener : orderDetailSearchListeners) {
                            listener.onOrderDetailSearchResult(result);
                        }

                    }
                }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    showProgress(false);

                    // A 401 sends the user to LoginActivity with this screen left open below it.
                    // Any other failure, including no network response at all, only shows a toast.
                    if (error.networkResponse != null && error.networkResponse.statusCode == 401) {
                        Toast.makeText(OrderDetailActivity.this, "Not authorized. Please log in again", Toast.LENGTH_LONG).show();

                        Intent intent = new Intent(OrderDetailActivity.this, LoginActivity.class);
                        startActivity(intent);

                    } else {
                        Toast.makeText(getApplicationContext(), "Failed to Connect", Toast.LENGTH_LONG).show();
                    }
                    Log.d("error", error.getMessage() + " " + error.getCause());
                }
            }, this);

            // A max retry count of 1 means at most two attempts. Volley's DefaultRetryPolicy grows
            // the second attempt's timeout by the backoff multiplier.
            request.setRetryPolicy(new DefaultRetryPolicy(
                    ORDER_SEARCH_TIMEOUT_MS,
                    1,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

            // The request is added to the shared queue obtained with the application context
            // rather than this activity.
            VolleyHttpClient.getInstance(App.getContext()).addToRequestQueue(request);

        }
        catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Cross-fades the progress view and the pager in opposite directions. Visibility is set both
     * before the fade and in onAnimationEnd, so each view ends in the right state even if the
     * animation is cut short.
     */
    public void showProgress(final boolean show) {
        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

        mProgress.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        mProgress.animate().setDuration(shortAnimTime).alpha(
                show ? 1.0f : 0.0f).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mProgress.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
            }
        });

        mViewPager.setVisibility(show ? View.INVISIBLE : View.VISIBLE);
        mViewPager.animate().setDuration(shortAnimTime).alpha(
                show ? 0.0f : 1.0f).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mViewPager.setVisibility(show ? View.INVISIBLE : View.VISIBLE);
            }
        });
    }

    private void setPage() {
        if(!TokenCheck.isTokenValid()) {
            Intent intent = new Intent(this, LoginActivity.class);
            startActivity(intent);
        }
    }

    /**
     * mOrderDetail is not saved, so a recreated activity starts with a null detail and refetches
     * it in onResume.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString("mOrderId", mOrderId);
        outState.putBoolean("mIsDeepLink", mIsDeepLink);
        outState.putInt("currentTab", mViewPager.getCurrentItem());
    }

    /**
     * The tab count comes from tabTitles, so adding a tab means extending both that array and the
     * position chain in getItem.
     */
    class OrderDetailPagerAdapter extends FragmentStatePagerAdapter {
        private String tabTitles[] = new String[] { "INFO", "STOPS", "COMM", "REQS", "INSTR"};

        OrderDetailPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabTitles[position];
        }

        /**
         * Positions 0 to 3 map to their own fragments, and 4 or any higher position gets the
         * instructions fragment. The detail argument and the analytics event exist only if the
         * order has already loaded. The event's tab name, such as "Detail", differs from the shown
         * title, such as "INFO".
         */
        @Override
        public Fragment getItem(int position) {
            Fragment result;
            String tabName;

            if (position == 0) {
                result = new OrderDetailFragment();
                tabName = "Detail";
            } else if (position == 1) {
                result = new OrderDetailStopsFragment();
                tabName = "Stops";
            } else if (position == 2) {
                result = new OrderDetailCommoditiesFragment();
                tabName = "Comm";
            } else if (position == 3) {
                result = new OrderDetailRequirementsFragment();
                tabName = "Reqs";
            } else {
                result = new OrderDetailInstructionsFragment();
                tabName = "Instr";
            }


            if(mOrderDetail != null) {
                Bundle bundle = new Bundle();
                bundle.putParcelable("orderDetail", mOrderDetail);
                result.setArguments(bundle);

                Bundle b = new Bundle();
                b.putString("orderId", mOrderDetail.orderId);
                b.putString("view", "OrderDetail");
                b.putString("tab", tabName);
                mFirebaseAnalytics.logEvent("Detail", b);
            }
            return result;
        }

        @Override
        public int getCount() {
            return tabTitles.length;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // FragmentStatePagerAdapter can return a fragment restored from saved state instead of
            // calling getItem. Such a fragment keeps whatever arguments it had when first created.
            Fragment createdFragment = (Fragment) super.instantiateItem(container, position);
            return createdFragment;
        }
    }

    @Override
    public String getRequestReferrer() {
        return "OrderDetail";
    }

    /**
     * Called once for each successful response that passes the deep-link check, with the same
     * object that is stored in mOrderDetail.
     */
    public interface OrderDetailSearchListener {
        void onOrderDetailSearchResult(OrderDetail orderDetail);
    }
}
