/*
 * Shows a filterable, sortable list of orders and downloads order or settlement PDFs for them. The
 * filter lives in the mParam fields: they are loaded from the saved bundle or AppSettings on
 * create, sent to OrdersFilterActivity and read back from it, and turned into query parameters by
 * PerformOrdersSearch. The search response is parsed into Order objects on a background task and
 * stored in mOrders. That list is sorted in place on request and shown by BindListView, which
 * feeds the RecyclerView a few rows at a time as the user scrolls. Document downloads first get
 * storage permission on Android 6.0 and later, then write the returned bytes to a fixed file and
 * hand it to a PDF viewer.
 */
package com.zallara.vision2020;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.FileProvider;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.crashlytics.android.Crashlytics;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.zallara.vision2020.adapters.OrderAdapter;
import com.zallara.vision2020.dialogs.OrdersSortDialog;
import com.zallara.vision2020.models.Order;
import com.zallara.vision2020.models.OrderSortType;
import com.zallara.vision2020.models.UserRole;
import com.zallara.vision2020.permissions.DevicePermissions;
import com.zallara.vision2020.permissions.TokenCheck;
import com.zallara.vision2020.permissions.UserPermissions;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.io.FileOutputStream;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

import org.json.JSONArray;

public class OrdersActivity extends NavViewActivity implements TokenCheck.TokenCheckListener, Utility.RequestReferrer {
    private Toolbar mToolbar;
    private RelativeLayout mProgress;
    private ConstraintLayout mClOpenFilter;
    private FrameLayout mFrameOrders;
    private SwipeRefreshLayout mSwipeRefresh;
    private DrawerLayout mDrawerLayout;
    private PopupMenu mPopup;
    private TextView mTvFilterLabel;
    private ImageView mSortView;

    /**
     * Reset to true at the start of every SortResults run and cleared by the comparator for the
     * columns that sort descending.
     */
    public boolean isSortAscending;
    private RecyclerView mRvOrdersList;
    private RecyclerView.LayoutManager layoutManager;

    /**
     * Timeout for the first attempt of the orders search. The retry policy below grows it for the
     * one retry.
     */
    int ORDERS_SEARCH_TIEMOUT_MS = 60000;
    int DOWNLOAD_TIMEOUT_MS = 30000;
    /**
     * When the result list reaches this size, the "full" view is shown. It equals the maxResults
     * value sent with each search.
     */
    int MAX_RESULTS=250;

    /**
     * Request code that ties the filter screen's result back to onActivityResult.
     */
    private static final int RESULT_FILTER_ORDERS = 101;

    /**
     * Permission request codes. onRequestPermissionsResult uses them to know which download to
     * resume once storage access is granted.
     */
    private static final int DOWNLOAD_ORDER_DOC = 4;
    private static final int DOWNLOAD_SETTLEMENT_DOC = 5;

    private String ordersSearchUrl;

    /**
     * The full result of the last search. The adapter is only ever given a leading slice of it,
     * which grows as the user scrolls.
     */
    public ArrayList<com.zallara.vision2020.models.Order> mOrders;
    /**
     * Holds the order whose download is waiting on a permission prompt, so the download can run
     * once access is granted.
     */
    private Order selectedOrder;

    private FirebaseAnalytics mFirebaseAnalytics;

    public String mParamTerminalDesc;
    public String mParamTerminalId;
    public String mParamCustomerDesc;
    public String mParamCustomerId;
    public Boolean mParamIncludeChildAccts;
    public String mParamOrderIds;
    public String mParamWaybills;
    public String mParamInvoices;
    public String mParamStatus;
    public String mParamTractorId;
    public String mParamDriverId;
    public String mParamPayeeIds;
    public String mParamCustomerReq;
    public String mParamCarrierInv;
    public String mParamShipperName;
    public String mParamShipperCityState;
    public String mParamConsigneeName;
    public String mParamConsigneeCityState;
    public String mParamPickupDate;
    public String mParamDeliveryDate;
    /**
     * Paging values sent as startIndex and maxResults with every search. initParams never changes
     * them, so they keep these defaults.
     */
    public String mParamStartIndex = "0";
    public String mParamMaxResults = "250";

    //Datalist
    private OrderAdapter mOrdersRVAdapter;
    public String sortCol;
    private RecyclerView.OnScrollListener onScrollListener;
    /**
     * The scroll listener appends more rows once the last visible row comes within this many rows
     * of the end of the adapter's list.
     */
    private int visibleThreshold = 5;
    /**
     * Number of orders added to the adapter on the first bind and on each scroll-triggered append.
     */
    private int pageSize = 5;
    /**
     * When true, results show in a two-column grid; when false, in a single-column list.
     */
    private boolean doubleListView = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Fabric.with(this, new Crashlytics());
        setContentView(R.layout.activity_orders);

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        ((ImageView) mToolbar.findViewById(R.id.actionbar_logo)).setImageResource(R.drawable.uv_shield);
        ((TextView) mToolbar.findViewById(R.id.actionbar_textview)).setText(getSupportActionBar().getTitle());
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        mProgress = (RelativeLayout) findViewById(R.id.ordersProgressView);
        mClOpenFilter = (ConstraintLayout) findViewById(R.id.clOpenFilter);
        mTvFilterLabel = (TextView) findViewById(R.id.tvFilterLabel);
        mSortView = (ImageView) findViewById(R.id.actionbar_sortview);
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        ordersSearchUrl = getString(R.string.web_service_root) + getString(R.string.orders_url);
        mFrameOrders = (FrameLayout) findViewById(R.id.frameLoadBoard);
        mSwipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swiperefresh);
        mRvOrdersList = (RecyclerView) findViewById(R.id.rvOrdersList);
        // Only a portrait phone gets the single column. Landscape, or any tablet, gets the
        // two-column grid.
        doubleListView = (App.isPortrait() && !App.isTablet())? false : true;


        findViewById(R.id.actionbar_searchview).setVisibility(View.GONE);
        mSortView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog lists only the sort labels this role may use, and reports back the
                // index the user picked. SortResults turns that index into a column by calling
                // getSortItemsForUserRole again, so both calls must return the same labels in the
                // same order.
                OrdersSortDialog dialog = new OrdersSortDialog(getSortItemsForUserRole(), new OrdersSortDialog.OrdersSortDialogListener() {
                    @Override
                    public void onFinishSearchDialog(int col) {
                        SortResults(col, true);
                    }
                });
                Bundle args = new Bundle();
                dialog.show(getSupportFragmentManager(), dialog.getTag());
            }
        });

        // Hidden until BindListView has a non-empty result to sort.
        mSortView.setVisibility(View.GONE);

        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, mDrawerLayout, mToolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        mDrawerLayout.addDrawerListener(toggle);
        toggle.syncState();

        mClOpenFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the filter screen preloaded with the current filter values. Its result
                // comes back through onActivityResult under RESULT_FILTER_ORDERS.
                Intent intentFilterLoads = new Intent(OrdersActivity.this, OrdersFilterActivity.class);
                Bundle bundle = new Bundle();

                bundle.putString("mParamTerminalDesc", mParamTerminalDesc);
                bundle.putString("mParamTerminalId", mParamTerminalId);
                bundle.putString("mParamCustomerDesc", mParamCustomerDesc);
                bundle.putString("mParamCustomerId", mParamCustomerId);
                bundle.putBoolean("mParamIncludeChildAccts", mParamIncludeChildAccts);
                bundle.putString("mParamOrderIds", mParamOrderIds);
                bundle.putString("mParamWaybills", mParamWaybills);
                bundle.putString("mParamInvoices", mParamInvoices);
                bundle.putString("mParamStatus", mParamStatus);
                bundle.putString("mParamTractorId", mParamTractorId);
                bundle.putString("mParamDriverId", mParamDriverId);
                bundle.putString("mParamCarrierInv", mParamCarrierInv);
                bundle.putString("mParamShipperName", mParamShipperName);
                bundle.putString("mParamShipperCityState", mParamShipperCityState);
                bundle.putString("mParamConsigneeName", mParamConsigneeName);
                bundle.putString("mParamConsigneeCityState", mParamConsigneeCityState);
                bundle.putString("mParamPickupDate", mParamPickupDate);
                bundle.putString("mParamDeliveryDate", mParamDeliveryDate);

                bundle.putString("mParamStartIndex", mParamStartIndex);
                bundle.putString("mParamMaxResults", mParamMaxResults);

                intentFilterLoads.putExtras(bundle);
                OrdersActivity.this.startActivityForResult(intentFilterLoads, RESULT_FILTER_ORDERS);
            }
        });

        // Filter values must be in place before the first search, because PerformOrdersSearch
        // reads them to build the query.
        initParams(savedInstanceState);

        setPage();

        mSwipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The pull-to-refresh spinner is stopped at once. showProgress covers the list
                // while the new search runs.
                mSwipeRefresh.setRefreshing(false);
                PerformOrdersSearch();
            }
        });

        // mOrders is not written to the saved state, so a newly created activity starts with it
        // null and runs a search.
        if (mOrders==null) {
            PerformOrdersSearch();
        }

    }
    /**
     * Values from a saved bundle take priority, so a recreated activity keeps the filter it had
     * before. A fresh start reads the stored defaults instead, using "" or false when a key is
     * absent.
     */
    private void initParams(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            mParamTerminalDesc = savedInstanceState.getString("mParamTerminalDesc");
            mParamTerminalId = savedInstanceState.getString("mParamTerminalId");
            mParamCustomerDesc = savedInstanceState.getString("mParamCustomerDesc");
            mParamCustomerId = savedInstanceState.getString("mParamCustomerId");
            // Payee ids and customer reference are only restored from a bundle. The fresh-start
            // branch leaves them null, so no query parameter is built from them.
            mParamIncludeChildAccts = savedInstanceState.getBoolean("mParamIncludeChildAccts");
            mParamOrderIds = savedInstanceState.getString("mParamOrderIds");
            mParamWaybills = savedInstanceState.getString("mParamWaybills");
            mParamInvoices = savedInstanceState.getString("mParamInvoices");
            mParamStatus = savedInstanceState.getString("mParamStatus");
            mParamTractorId = savedInstanceState.getString("mParamTractorId");
            mParamDriverId = savedInstanceState.getString("mParamDriverId");
            mParamPayeeIds = savedInstanceState.getString("mParamPayeeIds");
            mParamCustomerReq = savedInstanceState.getString("mParamCustomerReq");
            mParamCarrierInv = savedInstanceState.getString("mParamCarrierInv");
            mParamShipperName = savedInstanceState.getString("mParamShipperName");
            mParamShipperCityState = savedInstanceState.getString("mParamShipperCityState");
            mParamConsigneeName = savedInstanceState.getString("mParamConsigneeName");
            mParamConsigneeCityState = savedInstanceState.getString("mParamConsigneeCityState");
            mParamPickupDate = savedInstanceState.getString("mParamPickupDate");
            mParamDeliveryDate = savedInstanceState.getString("mParamDeliveryDate");

        } else {
            mParamTerminalDesc = AppSettings.getString(getString(R.string.param_terminal_desc_orders), "");
            mParamTerminalId = AppSettings.getString(getString(R.string.param_terminal_orders), "");
            mParamCustomerDesc = AppSettings.getString(getString(R.string.param_customer_desc_orders), "");
            mParamCustomerId = AppSettings.getString(getString(R.string.param_customer_orders), "");
            mParamIncludeChildAccts = AppSettings.getBoolean(getString(R.string.param_include_child_accts_orders), false);
            mParamOrderIds = AppSettings.getString(getString(R.string.param_orders_orders), "");
            mParamWaybills = AppSettings.getString(getString(R.string.param_waybills_orders), "");
            mParamInvoices = AppSettings.getString(getString(R.string.param_invoices_orders), "");
            mParamStatus = AppSettings.getString(getString(R.string.param_status_orders), "");
            mParamTractorId = AppSettings.getString(getString(R.string.param_tractor_orders), "");
            mParamDriverId = AppSettings.getString(getString(R.string.param_driver_orders), "");
            mParamCarrierInv = AppSettings.getString(getString(R.string.param_carrier_inv_orders), "");
            mParamShipperName = AppSettings.getString(getString(R.string.param_shipper_name_orders), "");
            mParamShipperCityState = AppSettings.getString(getString(R.string.param_shipper_city_state_orders), "");
            mParamConsigneeName = AppSettings.getString(getString(R.string.param_consignee_name_orders), "");
            mParamConsigneeCityState = AppSettings.getString(getString(R.string.param_consignee_city_state_orders), "");
            mParamPickupDate = AppSettings.getString(getString(R.string.param_pickup_date_orders), "");
            mParamDeliveryDate = AppSettings.getString(getString(R.string.param_delivery_date_orders), "");
        }
    }
    /**
     * Starts from every sort label. The role cases shown each remove the terminal and hauling
     * terminal labels, and CARRIER also removes customer. Any role without a case keeps the full
     * list.
     */
    private ArrayList<String> getSortItemsForUserRole() {
        UserRole role = UserRole.findByLabel(UserPermissions.getUserRole());
        ArrayList<String> sortItems = OrderSortType.getAll();
        switch (role) {
            case BROKER:
                sortItems.remove(OrderSortType.TERMINAL.getLabel());
                sortItems.remove(OrderSortType.HAULING_TERMINAL.getLabel());
                break;
            case OWNER:
                sortItems.remove(OrderSortType.TERMINAL.getLabel());
                sortItems.remove(OrderSortType.HAULING_TERMINAL.getLabel());
                break;
            case CARRIER:
                sortItems.remove(OrderSortType.TERMINAL.getLabel());
                sortItems.remove(OrderSortType.HAULING_TERMINAL.getLabel());
                sortItems.remove(OrderSortType.CUSTOMER.getLabel());
                break;
            case CUSTOMER:
                sortItems.remove(OrderSortType.TERMINAL.getLabel());
                sortItems.remove(OrderSortType.HAULING_TERMINAL.getLabel());
                break;
            case DRIVER:
                sortItems.remove(OrderSortType.TERMINAL.getLabel());
                sortItems.remove(OrderSortType.HAULING_TERMINAL.getLabel());
                break;
        }
        return sortItems;
    }
    /**
     * Sorts mOrders in place by the chosen column and then rebinds the list. The progress view
     * shown here is hidden by BindListView's layout listener once the list has been laid out
     * again.
     */
    private void SortResults(final int colIndex, boolean updateDisplay) {
        isSortAscending = true;
        showProgress(true);
        Collections.sort(mOrders, new Comparator<Order>() {
            @Override
            public int compare(Order lhs, Order rhs) {
                // The index is mapped to a column inside every comparison, so each comparison in
                // one sort resolves to the same column.
                OrderSortType selectedSortItem = OrderSortType.findByLabel(getSortItemsForUserRole().get(colIndex));
                int sort = 0;

                switch (selectedSortItem) {
                    case STATUS: {
                        // Status and terminal id are compared directly. Unlike the name columns
                        // below, these cases do not check for null.
                        sort = lhs.status.compareTo(rhs.status);
                        break;
                    } case ORDER: {
                        // Order, pickup date and delivery date, and any unmatched column, clear
                        // the flag. Their natural order is then reversed at the end of compare, so
                        // the list runs descending.
                        isSortAscending = false;
                        sort = lhs.orderId.compareTo(rhs.orderId);
                        break;
                    } case TERMINAL: {
                        sort = lhs.terminalId.compareTo(rhs.terminalId);
                        break;
                    } case HAULING_TERMINAL: {
                        // A null sorts before every value, and two nulls compare as equal.
                        // Collections.sort is stable, so such pairs keep the order they had before.
                        if(lhs.haulingTerminalId == null || rhs.haulingTerminalId == null){
                            // Boolean.compare(false, true) is -1, so the null side ranks below a
                            // non-null value. This column stays ascending, so nulls end up first.
                            sort = Boolean.compare(lhs.haulingTerminalId != null, rhs.haulingTerminalId != null);
                        } else {
                            sort = lhs.haulingTerminalId.compareTo(rhs.haulingTerminalId);
                        }
                        break;
                    } case SHIPPER: {
                        // Shipper, consignee and customer names handle nulls the same way as the
                        // hauling terminal.
                        if(lhs.shipperName == null || rhs.shipperName == null){
                            sort = Boolean.compare(lhs.shipperName != null, rhs.shipperName != null);
                        } else {
                            sort = lhs.shipperName.compareTo(rhs.shipperName);
                        }
                        break;
                    } case CONSIGNEE: {
                        if(lhs.consigneeName == null || rhs.consigneeName == null){
                            sort = Boolean.compare(lhs.consigneeName != null, rhs.consigneeName != null);
                        } else {
                            sort = lhs.consigneeName.compareTo(rhs.consigneeName);
                        }
                        break;
                    } case PICKUP_DATE: {
                        // Worked example: lhs "03/15/2020 08:30" and rhs "03/16/2020 07:00" give
                        // -1 below. The reversal at the end turns that into +1, so the later
                        // pickup is listed first.
                        isSortAscending = false;
                        // Dates must look like "03/15/2020 08:30". A side that is null or fails to parse
                        // prints the exception and counts as earlier than any date, so it is listed
                        // last; two such sides compare as equal.
                        SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy HH:mm");
                        try {
                            Date calcDate1 = format.parse(Utility.nullToBlank(lhs.shipperArrivalDate));
                            Date calcDate2 = format.parse(Utility.nullToBlank(rhs.shipperArrivalDate));
                            // The three branches reduce Date.compareTo to exactly -1, 0 or +1.
                            if (calcDate1.compareTo(calcDate2) > 0)
                                sort = +1;
                            else if (calcDate1.compareTo(calcDate2) == 0)
                                sort = 0;
                            else
                                sort = -1;
                        } catch (ParseException e) {
                            e.printStackTrace();
                            // The parse overload that takes a ParsePosition returns null on
                            // failure instead of throwing. This lets the catch block tell which
                            // side could not be parsed and rank it with Boolean.compare.
                            sort = Boolean.compare(format.parse(Utility.nullToBlank(lhs.shipperArrivalDate), new ParsePosition(0)) != null,
                                    format.parse(Utility.nullToBlank(rhs.shipperArrivalDate), new ParsePosition(0)) != null);
                        }
                        break;
                    } case DELIVERY_DATE: {
                        // Same scheme as pickup date, applied to the consignee arrival date.
                        isSortAscending = false;
                        SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy HH:mm");
                        try {
                            Date calcDate1 = format.parse(Utility.nullToBlank(lhs.consigneeArrivalDate));
                            Date calcDate2 = format.parse(Utility.nullToBlank(rhs.consigneeArrivalDate));
                            if (calcDate1.compareTo(calcDate2) > 0)
                                sort = +1;
                            else if (calcDate1.compareTo(calcDate2) == 0)
                                sort = 0;
                            else
                                sort = -1;
                        } catch (ParseException e) {
                            e.printStackTrace();
                            sort = Boolean.compare(format.parse(Utility.nullToBlank(lhs.consigneeArrivalDate), new ParsePosition(0)) != null,
                                    format.parse(Utility.nullToBlank(rhs.consigneeArrivalDate), new ParsePosition(0)) != null);
                        }
                        break;
                    } case CUSTOMER: {
                        if(lhs.customerName == null || rhs.customerName == null){
                            sort = Boolean.compare(lhs.customerName != null, rhs.customerName != null);
                        } else {
                            sort = lhs.customerName.compareTo(rhs.customerName);
                        }
                        break;
                    } default: {
                        isSortAscending = false;
                        sort = lhs.orderId.compareTo(rhs.orderId);
                        break;
                    }
                }
                // This negation is the only place the direction of the sort is applied.
                if (!isSortAscending) {
                    sort = -sort;
                }
                return sort;
            }
        });
        // The sort dialog, the only caller shown, always passes true.
        if(updateDisplay) {
            BindListView();
        }
    }

    @Override
    public void onTokenCheckResult(boolean isValid) {
        if (!isValid) {
            this.finish();
            Intent intentHome = new Intent(OrdersActivity.this, HomeActivity.class);
            startActivity(intentHome);
        }
    }

    /**
     * Rebuilds the adapter, layout manager and paging listener from mOrders, then toggles the
     * empty and full views. It runs after every search response, every search error and every
     * sort.
     */
    public void BindListView() {
        // A failed parse or a first-time error leaves mOrders null. Replacing it with an empty
        // list lets the empty view show instead of crashing.
        if (mOrders == null) mOrders = new ArrayList<>();
        // Hides the progress overlay once the list has been laid out. The listener removes itself
        // so it runs only once per bind.
        mRvOrdersList.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        showProgress(false);
                        mRvOrdersList.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                });
        // Only the first page is handed over. For example, 12 orders give the adapter 5 rows, and
        // scrolling adds the rest.
        mOrdersRVAdapter = new OrderAdapter(OrdersActivity.this, mOrders.subList(0, Math.min(mOrders.size(), pageSize)), doubleListView);

        mRvOrdersList.setHasFixedSize(true);
        mOrdersRVAdapter.setHasStableIds(true);
        mRvOrdersList.setVisibility(View.VISIBLE);
        mRvOrdersList.setAdapter(mOrdersRVAdapter);
        mRvOrdersList.setNestedScrollingEnabled(false);
        // The layout manager type must match doubleListView, because the scroll listener casts it
        // according to that flag.
        layoutManager = (doubleListView)? new GridLayoutManager(OrdersActivity.this, 2) :  new LinearLayoutManager(OrdersActivity.this);
        mRvOrdersList.setLayoutManager(layoutManager);
        // Removes the listener from an earlier bind, so repeated binds do not stack several
        // listeners that each append pages.
        mRvOrdersList.removeOnScrollListener(onScrollListener);
        // Append the next page of orders when the list is scrolled near its end
        onScrollListener = new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                int lastVisibleItem = (doubleListView)?
                        ((GridLayoutManager) layoutManager).findLastVisibleItemPosition() : ((LinearLayoutManager) layoutManager).findLastVisibleItemPosition();
                // Worked example: with 5 rows shown and row 2 last visible, 5 <= 2 + 5, so rows 5
                // to 9 are copied from mOrders. With 12 orders, end is min(12, 10) = 10. Once
                // every order is in, start equals end and nothing is added.
                if (layoutManager.getItemCount() <= (lastVisibleItem + visibleThreshold)) {
                    int start = mOrdersRVAdapter.list.size();
                    final int end = Math.min(mOrders.size(), start + pageSize);
                    mOrdersRVAdapter.list.addAll(mOrders.subList(start, end));

                    // The insert notification is posted to run after the scroll callback, because
                    // RecyclerView rejects data change notifications made during scroll callbacks.
                    mRvOrdersList.post(new Runnable() {
                        @Override
                        public void run() {
                            mOrdersRVAdapter.notifyItemRangeInserted(start,end-start);

                        }
                    });
                }

            }
        };

        mRvOrdersList.addOnScrollListener(onScrollListener);
        // An empty result shows the empty view and hides the list, the full notice and the sort
        // button.
        if (mOrders.isEmpty()) {
            findViewById(R.id.empty).setVisibility(View.VISIBLE);
            findViewById(R.id.full).setVisibility(View.GONE);
            mRvOrdersList.setVisibility(View.GONE);
            mSortView.setVisibility(View.GONE);
        } else {
            findViewById(R.id.empty).setVisibility(View.GONE);
            mRvOrdersList.setVisibility(View.VISIBLE);
            mSortView.setVisibility(View.VISIBLE);

            // 250 orders or more show the full notice; 249 or fewer hide it.
            if(mOrders.size()>= MAX_RESULTS){
                findViewById(R.id.full).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.full).setVisibility(View.GONE);
            }
        }

    }
    /**
     * Sets the filter label's text size and sends the user to login if the token is already
     * invalid. This screen stays open underneath.
     */
    private void setPage() {
        mTvFilterLabel.setTextSize(App.textSize(2.0f));

        if(!TokenCheck.isTokenValid()){
            startActivity(new Intent(OrdersActivity.this, LoginActivity.class));
        }


    }
    /**
     * Visibility is set both before the fade, so the view can be seen fading in, and again when
     * the fade ends, so the final state holds. The list does the reverse of the progress view.
     */
    private void showProgress(final boolean show) {
        // Fade the progress view in and the list out, or the reverse.
        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

        mProgress.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        mProgress.animate().setDuration(shortAnimTime).alpha(show ? 1 : 0)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        mProgress.setVisibility(show ? View.VISIBLE : View.INVISIBLE);

                    }
                });
        mRvOrdersList.setVisibility(show ? View.INVISIBLE : View.VISIBLE);

        mRvOrdersList.animate().setDuration(shortAnimTime).alpha(show ? 0 : 1)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        mRvOrdersList.setVisibility(show ? View.INVISIBLE : View.VISIBLE);

                    }
                });
    }
    @Override
    public void onBackPressed() {
        // Close the side drawer first if it is open
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }
    /**
     * Checks the token once on resume, then listens for later changes until onPause removes the
     * listener. The register and unregister calls must stay paired.
     */
    @Override
    protected void onResume() {
        onTokenCheckResult(TokenCheck.isTokenValid());
        TokenCheck.RegisterTokenCheckListener(this);
        super.onResume();
    }
    @Override
    protected void onPause() {
        TokenCheck.UnregisterTokenCheckListener(this);
        super.onPause();
    }
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Save custom values into the bundle
        outState.putString("mParamTerminalDesc", mParamTerminalDesc);
        outState.putString("mParamTerminalId", mParamTerminalId);
        outState.putString("mParamCustomerDesc", mParamCustomerDesc);
        outState.putString("mParamCustomerId", mParamCustomerId);
        // putBoolean takes a primitive, so this unboxes mParamIncludeChildAccts.
        outState.putBoolean("mParamIncludeChildAccts", mParamIncludeChildAccts);
        outState.putString("mParamOrderIds", mParamOrderIds);
        outState.putString("mParamWaybills", mParamWaybills);
        outState.putString("mParamInvoices", mParamInvoices);
        outState.putString("mParamStatus", mParamStatus);
        outState.putString("mParamTractorId", mParamTractorId);
        outState.putString("mParamDriverId", mParamDriverId);
        outState.putString("mParamPayeeIds", mParamPayeeIds);
        outState.putString("mParamCustomerReq", mParamCustomerReq);
        outState.putString("mParamCarrierInv", mParamCarrierInv);
        outState.putString("mParamShipperName", mParamShipperName);
        outState.putString("mParamShipperCityState", mParamShipperCityState);
        outState.putString("mParamConsigneeName", mParamConsigneeName);
        outState.putString("mParamConsigneeCityState", mParamConsigneeCityState);
        outState.putString("mParamPickupDate", mParamPickupDate);
        outState.putString("mParamDeliveryDate", mParamDeliveryDate);
        outState.putString("mParamStartIndex", mParamStartIndex);
        outState.putString("mParamMaxResults", mParamMaxResults);

    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the filter screen's request code is handled. A cancelled filter leaves the current
        // values and list unchanged.
        switch (requestCode) {
            case RESULT_FILTER_ORDERS:
                if (resultCode == RESULT_OK) {

                    mParamTerminalDesc = data.getStringExtra("mParamTerminalDesc");
                    mParamTerminalId = data.getStringExtra("mParamTerminalId");
                    mParamCustomerDesc = data.getStringExtra("mParamCustomerDesc");
                    mParamCustomerId = data.getStringExtra("mParamCustomerId");
                    // A missing include-child flag reads as false. Missing string extras read as
                    // null and are then left out of the query.
                    mParamIncludeChildAccts = data.getBooleanExtra("mParamIncludeChildAccts", false);
                    mParamOrderIds = data.getStringExtra("mParamOrderIds");
                    mParamWaybills = data.getStringExtra("mParamWaybills");
                    mParamInvoices = data.getStringExtra("mParamInvoices");
                    mParamStatus = data.getStringExtra("mParamStatus");
                    mParamTractorId = data.getStringExtra("mParamTractorId");
                    mParamDriverId = data.getStringExtra("mParamDriverId");
                    mParamPayeeIds = data.getStringExtra("mParamPayeeIds");
                    mParamCustomerReq = data.getStringExtra("mParamCustomerReq");
                    mParamCarrierInv = data.getStringExtra("mParamCarrierInv");
                    mParamShipperName = data.getStringExtra("mParamShipperName");
                    mParamShipperCityState = data.getStringExtra("mParamShipperCityState");
                    mParamConsigneeName = data.getStringExtra("mParamConsigneeName");
                    mParamConsigneeCityState = data.getStringExtra("mParamConsigneeCityState");
                    mParamPickupDate = data.getStringExtra("mParamPickupDate");
                    mParamDeliveryDate = data.getStringExtra("mParamDeliveryDate");

                    // Every accepted filter change starts a new search straight away.
                    PerformOrdersSearch();

                }
                break;
        }
    }

    /**
     * Builds the search URL from the filter fields and queues a GET through Volley. Success and
     * error both end in BindListView, apart from the 401 case, which opens the login screen
     * instead.
     */
    public void PerformOrdersSearch() {
        try {
            showProgress(true);
            final Uri.Builder params = Uri.parse(ordersSearchUrl).buildUpon();
            // The terminal filter is sent only when the user's role is one of these three labels.
            // For any other role it is left off even when set.
            String[] employeeTerminalRoles = {"Employee", "Agent", "Broker"};
            if (Arrays.asList(employeeTerminalRoles).contains(UserPermissions.getUserRole())) {
                if (mParamTerminalId != null && !mParamTerminalId.isEmpty()) {
                    params.appendQueryParameter("terminalId", mParamTerminalId);
                }
            }
            // Each text filter is added only when it is non-null and non-empty, so blank fields
            // put nothing in the query.
            if(mParamCustomerId != null && !mParamCustomerId.isEmpty()) {
                params.appendQueryParameter("customerId", mParamCustomerId);
            }
            // After initParams this flag is never null, so "Y" or "N" is sent with every search.
            if(mParamIncludeChildAccts!=null){
                params.appendQueryParameter("includeChildAccts", (mParamIncludeChildAccts)?"Y":"N");
            }
            if(mParamOrderIds!=null && !mParamOrderIds.isEmpty()){
                params.appendQueryParameter("orderIds", mParamOrderIds);
            }
            if(mParamWaybills!=null && !mParamWaybills.isEmpty()){
                params.appendQueryParameter("waybills", mParamWaybills);
            }
            if(mParamInvoices!=null && !mParamInvoices.isEmpty()){
                params.appendQueryParameter("invoices", mParamInvoices);
            }
            if(mParamStatus!=null && !mParamStatus.isEmpty()){
                // The status filter is stored as a bracketed list. For example, "[Open,Closed]"
                // becomes status=Open&status=Closed. Any spaces after the commas are kept in the
                // values.
                String[] statuses = mParamStatus.replace("[", "").replace("]", "").split(",");
                for (int i = 0; i < statuses.length; i++) {
                    params.appendQueryParameter("status", statuses[i]);
                }
            }
            if(mParamTractorId!=null && !mParamTractorId.isEmpty()){
                params.appendQueryParameter("tractorId", mParamTractorId);
            }
            if(mParamDriverId!=null && !mParamDriverId.isEmpty()){
                params.appendQueryParameter("driverId", mParamDriverId);
            }
            if(mParamCarrierInv!=null && !mParamCarrierInv.isEmpty()){
                params.appendQueryParameter("carrierInv", mParamCarrierInv);
            }
            if(mParamShipperName!=null && !mParamShipperName.isEmpty()){
                params.appendQueryParameter("shipperName", mParamShipperName);
            }
            if(mParamShipperCityState!=null && !mParamShipperCityState.isEmpty()){
                params.appendQueryParameter("shipperCityState", mParamShipperCityState);
            }
            if(mParamConsigneeName!=null && !mParamConsigneeName.isEmpty()){
                params.appendQueryParameter("consigneeName", mParamConsigneeName);
            }
            if(mParamConsigneeCityState!=null && !mParamConsigneeCityState.isEmpty()){
                params.appendQueryParameter("consigneeCityState", mParamConsigneeCityState);
            }
            // The pickup and delivery dates go out as the lower and upper bounds pickupFromDate
            // and deliveryToDate.
            if(mParamPickupDate!=null && !mParamPickupDate.isEmpty()){
                params.appendQueryParameter("pickupFromDate", mParamPickupDate);
            }
            if(mParamDeliveryDate!=null && !mParamDeliveryDate.isEmpty()){
                params.appendQueryParameter("deliveryToDate", mParamDeliveryDate);
            }

            if(mParamStartIndex!=null && !mParamStartIndex.isEmpty()){
                params.appendQueryParameter("startIndex", mParamStartIndex);
            }
            if(mParamMaxResults!=null && !mParamMaxResults.isEmpty()){
                params.appendQueryParameter("maxResults", mParamMaxResults);
            }

            DeviceJsonArrayRequest getRequest = new DeviceJsonArrayRequest(Request.Method.GET, params.toString(), null,
                    new Response.Listener<JSONArray>() {
                        @Override
                        public void onResponse(JSONArray response) {
                            try {
                                // Gson parsing runs off the main thread, and onPostExecute stores
                                // and binds the result back on the main thread.
                                new AsyncTask<JSONArray, Void, ArrayList<Order>>() {
                                    @Override
                                    protected ArrayList<Order> doInBackground(JSONArray... objects) {
                                        try {
                                            JSONArray response = objects[0];
                                            ArrayList<Order> loadArr = new ArrayList<>();
                                            Gson gson = new Gson();
                                            for (int i = 0; i < response.length(); i++) {
                                                // Each element is turned back into a JSON string and
                                                // mapped onto the Order fields by Gson.
                                                loadArr.add(gson.fromJson(response.getJSONObject(i).toString(), Order.class));
                                            }
                                            return loadArr;
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        // Any parse failure returns null. BindListView then treats
                                        // that as an empty result.
                                        return null;
                                    }

                                    @Override
                                    protected void onPostExecute(ArrayList<Order> loadArr) {
                                        super.onPostExecute(loadArr);
                                        mOrders = loadArr;
                                        BindListView();

                                    }
                                }.execute(response);


                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    // An expired session shows a toast and opens the login screen without
                    // rebinding the list.
                    if (error.networkResponse != null && error.networkResponse.statusCode == 401) {
                        Toast.makeText(OrdersActivity.this, "Not authorized. Please log in again", Toast.LENGTH_LONG).show();
                        Intent intentLogin = new Intent(OrdersActivity.this, LoginActivity.class);
                        startActivity(intentLogin);
                    } else if(error.networkResponse != null && error.networkResponse.statusCode == 400 && new String(error.networkResponse.data).contains("require")){
                        Toast.makeText(getApplicationContext(), new String(error.networkResponse.data), Toast.LENGTH_LONG).show();
                        BindListView();
                        mClOpenFilter.callOnClick();
                    } else {
                        // Any other failure keeps the previous mOrders and rebinds it, which also
                        // hides the progress overlay.
                        BindListView();
                        Toast.makeText(getApplicationContext(), "Failed to Connect", Toast.LENGTH_LONG).show();
                    }

                    Log.d("error", error.getMessage() + " " + error.getCause() + " " + error.networkResponse);
                }
            }, this);

            // One retry is allowed. With the default backoff multiplier of 1, the retry's timeout
            // is 60000 + 60000 × 1 = 120000 ms.
            getRequest.setRetryPolicy(new DefaultRetryPolicy(
                    ORDERS_SEARCH_TIEMOUT_MS,
                    1,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

            VolleyHttpClient.getInstance(App.getContext()).addToRequestQueue(getRequest);

        } catch (Exception ex) {
            // Failures while building or queuing the request are only logged. The progress overlay
            // shown above is not hidden in this case.
            Log.e("error", "error");

        }
    }

    /**
     * On Android 6.0 and later, the download waits for storage access when DevicePermissions
     * reports none. The order is parked in selectedOrder until onRequestPermissionsResult resumes
     * it. The analytics event is logged in every case, including when a permission prompt is still
     * pending.
     */
    public void DownloadOrderAttachment(Order order) {
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {
            if (DevicePermissions.hasDriveAccess()) {
                LoadOrderDocument(order);
            } else {
                selectedOrder = order;
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, OrdersActivity.DOWNLOAD_ORDER_DOC);
            }
        }else{
            LoadOrderDocument(order);
        }
        Bundle bundle = new Bundle();
        bundle.putString("orderId", order.orderId);
        bundle.putString("docType", "Order");
        bundle.putString("driver", "");
        bundle.putString("view", "Orders");
        mFirebaseAnalytics.logEvent("Document", bundle);

    }

    /**
     * Uses the same permission flow as DownloadOrderAttachment. isDriver picks the driver document
     * URL or the settlement summary URL.
     */
    public void DownloadSettlementAttachment(Order order, boolean isDriver){

        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {
            if(DevicePermissions.hasDriveAccess()) {
                LoadSettlementDocument(order, isDriver);
            } else {
                selectedOrder = order;
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, OrdersActivity.DOWNLOAD_SETTLEMENT_DOC);
            }
        }else{
            LoadSettlementDocument(order, isDriver);
        }
        Bundle bundle = new Bundle();
        bundle.putString("orderId", order.orderId);
        bundle.putString("driver", (isDriver)? "Y": "N");
        bundle.putString("view", "Orders");
        bundle.putString("docType", "Settlement");
        mFirebaseAnalytics.logEvent("Document", bundle);
    }

    /**
     * Fetches the raw bytes for one order's documents, saves them as OrderSummary.pdf and opens
     * them.
     */
    public void LoadOrderDocument(Order order) {
        final Uri.Builder imgUri = new Uri.Builder();
        Uri.Builder params = Uri.parse(getString(R.string.web_service_root) + getString(R.string.order_doc_url)).buildUpon();
        params.appendQueryParameter("orderId", order.orderId);

        DeviceInputStreamRequest getRequest = new DeviceInputStreamRequest(Request.Method.GET, params.toString(), new Response.Listener<byte[]>() {
            @Override
            public void onResponse(byte[] response) {
                // The service answers with a plain text body when nothing exists. Decoding the
                // bytes lets that exact text be told apart from PDF content.
                String message = new String (response);
                if(message.equals("No Documents Found.")){
                    Toast.makeText(getApplicationContext(), "No Documents Found.", Toast.LENGTH_LONG).show();
                }else {
                    SaveAndOpenFile("OrderSummary.pdf", response);
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                if (error.networkResponse != null && error.networkResponse.statusCode == 401) {
                    Toast.makeText(getApplicationContext(), "Not authorized. Please log in again", Toast.LENGTH_LONG).show();
                    Intent intentLogin = new Intent(getApplicationContext(), LoginActivity.class);
                    startActivity(intentLogin);
                } else {
                    Toast.makeText(getApplicationContext(), "Failed to Connect", Toast.LENGTH_LONG).show();
                }
                Log.d("error", error.getMessage() + " " + error.getCause());
            }
        }, null, this);

        // One retry. With the default multiplier the retry waits 30000 + 30000 × 1 = 60000 ms.
        getRequest.setRetryPolicy(new DefaultRetryPolicy(
                DOWNLOAD_TIMEOUT_MS,
                1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        VolleyHttpClient.getInstance(App.getContext()).addToRequestQueue(getRequest);
    }
    /**
     * Settlement documents are looked up by payee and check date from the order, not by order id.
     * Any response body is saved as SettlementSummary.pdf.
     */
    public void LoadSettlementDocument(Order order, boolean isDriver) {
        final Uri.Builder imgUri = new Uri.Builder();
        Uri.Builder params;
        if(isDriver){
            params = Uri.parse(getString(R.string.web_service_root) + getString(R.string.driver_doc_url)).buildUpon();
        } else {
            params = Uri.parse(getString(R.string.web_service_root) + getString(R.string.settlement_summary_doc_url)).buildUpon();
        }
        params.appendQueryParameter("payeeId", order.payeeId);
        params.appendQueryParameter("checkDate", order.settlementDate);

        DeviceInputStreamRequest getRequest = new DeviceInputStreamRequest(Request.Method.GET, params.toString(), new Response.Listener<byte[]>() {
            @Override
            public void onResponse(byte[] response) {
                SaveAndOpenFile("SettlementSummary.pdf", response);
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                if (error.networkResponse != null && error.networkResponse.statusCode == 401) {
                    Toast.makeText(getApplicationContext(), "Not authorized. Please log in again", Toast.LENGTH_LONG).show();
                    Intent intentLogin = new Intent(getApplicationContext(), LoginActivity.class);
                    startActivity(intentLogin);
                } else {
                    Toast.makeText(getApplicationContext(), "Failed to Connect", Toast.LENGTH_LONG).show();
                }
                Log.d("error", error.getMessage() + " " + error.getCause());
            }
        }, null, this);

        getRequest.setRetryPolicy(new DefaultRetryPolicy(
                DOWNLOAD_TIMEOUT_MS,
                1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        VolleyHttpClient.getInstance(App.getContext()).addToRequestQueue(getRequest);
    }

    /**
     * Writes the downloaded bytes to a fixed name under the app's external downloads folder and
     * offers them to any app that can view PDFs. Any failure is only printed.
     */
    private void SaveAndOpenFile(String fileName, byte[] response) {
        // The folder is made under the downloads path, for example ".../files/Download/Vision2020".
        String extStorageDirectory = getBaseContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) + "/Vision2020";
        try {
            // The fixed names mean each download of the same kind replaces the previous file.
            File file = new File(extStorageDirectory, fileName);
            // Creates the Vision2020 folder on first use.
            file.getParentFile().mkdirs();
            if(!file.exists()){
                file.delete();
            }
            file.createNewFile();
            file.deleteOnExit();
            // FileOutputStream truncates the file before writing, and try-with-resources closes it
            // before the viewer is started.
            try (FileOutputStream outputStream = new FileOutputStream(file))
            {
                outputStream.write(response);
            }

            Intent intent = new Intent(Intent.ACTION_VIEW);
            // Viewers get a content URI from FileProvider rather than a file path. The authority
            // string must match a provider declared in the app manifest.
            intent.setDataAndType(FileProvider.getUriForFile(this, getResources().getString(R.string.file_authority), file), "application/pdf");
            // NO_HISTORY keeps the viewer out of the back stack. The read grant lets the chosen
            // app open the content URI.
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            startActivity(Intent.createChooser(intent, "Open File"));
        } catch(Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Only the first grant result is checked, since each request asks for just the one storage
     * permission. A denial drops the parked download silently.
     */
    @Override public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        String userRole = UserPermissions.getUserRole();
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case OrdersActivity.DOWNLOAD_ORDER_DOC:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (this.selectedOrder != null)
                        LoadOrderDocument(this.selectedOrder);
                }
                break;
            case OrdersActivity.DOWNLOAD_SETTLEMENT_DOC:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (this.selectedOrder != null)
                        LoadSettlementDocument(this.selectedOrder, "Driver".equals(userRole));
                }
                break;
        }
    }

    @Override
    public String getRequestReferrer() {
        return "Orders";
    }
}
