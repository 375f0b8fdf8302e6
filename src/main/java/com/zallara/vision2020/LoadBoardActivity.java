/*
 * Runs the load-board screen: it fetches loads from a web service using the current filter values,
 * shows them in a paged list, and lets the user sort, open the filter screen, view a load's
 * details or phone its terminal. Filter values come from saved instance state or app settings in
 * onCreate and from LoadBoardFilterActivity's result, and all these paths share the same bundle
 * keys. PerformLoadBoardSearch sends a Volley request and parses the reply on a background task.
 * It then calls BindListView, which rebuilds the adapter at its first page and adds more rows as
 * the user scrolls. A Handler repeats the search on a timer between onResume and onPause.
 */
package com.zallara.vision2020;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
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
import com.zallara.vision2020.adapters.LoadRecyclerViewAdapter;
import com.zallara.vision2020.dialogs.SearchSortDialog;
import com.zallara.vision2020.dialogs.detail.LoadDetailDialog;
import com.zallara.vision2020.models.Load;
import com.zallara.vision2020.models.NotificationProperty;
import com.zallara.vision2020.permissions.DevicePermissions;
import com.zallara.vision2020.permissions.TokenCheck;
import com.zallara.vision2020.permissions.UserPermissions;

import io.fabric.sdk.android.Fabric;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

public class LoadBoardActivity extends NavViewActivity implements TokenCheck.TokenCheckListener, Utility.RequestReferrer {
    public  static final String tag = LoadBoardActivity.class.getSimpleName();
    /**
     * Request code for the filter screen; onActivityResult applies returned filters only when it
     * sees this code.
     */
    private static final int RESULT_FILTER_LOAD_BOARD = 1;

    private Toolbar mToolbar;
    private TextView mTvFilterLabel;
    private RelativeLayout mProgress;
    private ConstraintLayout mClOpenFilter;
    private DrawerLayout mDrawerLayout;
    private FrameLayout mFrameLoardBoard;
    private SwipeRefreshLayout mSwipeRefresh;
    private RecyclerView mRvLoadList;
    /**
     * Full, unpaged result of the last successful search; the adapter only ever receives slices of
     * it, and sorting reorders this list in place.
     */
    public List<Load> mLoads;
    /**
     * The load whose call waits on the CALL_PHONE permission prompt, so onRequestPermissionsResult
     * can place the call once access is granted.
     */
    private Load currLoad;

    private LinearLayoutCompat mNotificationSwitchLayout;
    private SwitchCompat mNotificationSwitch;
    private TextView mNotificationSwitchLabel;
    public NotificationProperty mNotifProperty;

    public String loadBoardSearchUrl;
    public String tractorCallLogUrl;
    public String updateNotifPropUrl;
    /**
     * Socket timeout in milliseconds for the load-board request's retry policy, 30 seconds per
     * attempt.
     */
    int TRACTOR_SEARCH_TIEMOUT_MS = 30000;

    private ImageView mSortView; //a.k.a. 'Sort' menu item

    private RecyclerView.LayoutManager layoutManager;
    private RecyclerView.OnScrollListener onScrollListener;
    //Params to be derived (on initial page load) and passed to child views
    public String mParamOriginCity;
    public String mParamDestinationCity;
    public String mParamTractorType;
    public String mParamTrailerType;
    private String mParamTrailerTypeDesc;
    public String mParamTerminal;
    public boolean mParamHazmat;
    public String mParamBrokerLoadFilter = "";
    private Map<String, String> mParams;
    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * How many rows from the end of the shown page the last visible row may be before the next
     * page is appended.
     */
    private int visibleThreshold = 5;
    /**
     * Rows per page: 40 on tablets, 20 otherwise; BindListView shows one page and each
     * scroll-triggered append adds at most one more.
     */
    private int pageSize = App.isTablet() ? 40 : 20;

    private LoadRecyclerViewAdapter mLoadRVAdapter;
    private Response.Listener<String> mListener;
    private PopupMenu mPopup;

    /**
     * Runs mRefreshTask on the main thread; every place that schedules it removes pending posts
     * first so only one refresh is ever queued.
     */
    public Handler mRefreshHandler;

    public Runnable mRefreshTask;
    /**
     * True in landscape or on a tablet, selecting a two-column grid instead of a single-column
     * list in BindListView.
     */
    private boolean doubleListView = false;

    /**
     * Read by the sort comparator: when true the comparator's result is negated before it is
     * returned.
     */
    public boolean isSortAscending;
    public String sortCol;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Fabric.with(this, new Crashlytics());

        setContentView(R.layout.activity_load_board);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        ImageView mLogoView = mToolbar.findViewById(R.id.actionbar_logo);
        mLogoView.setImageResource(R.drawable.uv_shield);
        TextView mTextView = mToolbar.findViewById(R.id.actionbar_textview);
        mTextView.setText(getSupportActionBar().getTitle());
        getSupportActionBar().setDisplayShowTitleEnabled(false);


        mProgress =  findViewById(R.id.loadboardProgressView);

        mClOpenFilter = findViewById(R.id.clOpenFilter);
        mTvFilterLabel = findViewById(R.id.tvFilterLabel);


        mSortView = findViewById(R.id.actionbar_sortview);

        mDrawerLayout = findViewById(R.id.drawer_layout);

        // Each endpoint is the shared service root string followed by its own path resource.
        loadBoardSearchUrl = getString(R.string.web_service_root) + getResources().getString(R.string.load_board_url);
        tractorCallLogUrl = getString(R.string.web_service_root) + getString(R.string.tractor_call_log_url);
        updateNotifPropUrl = getString(R.string.web_service_root) + getString(R.string.update_notification_properties);

        mFrameLoardBoard = findViewById(R.id.frameLoadBoard);
        mSwipeRefresh = findViewById(R.id.swiperefresh);
        mRvLoadList = findViewById(R.id.rvLoadList);
        mNotificationSwitchLayout = findViewById(R.id.llNotificationSwitchLayout);
        mNotificationSwitch = findViewById(R.id.scNotificationSwitch);
        mNotificationSwitchLabel = findViewById(R.id.tvNotificationSwitchLabel);

        // Example: a phone in landscape, or a tablet in either orientation, gets the two-column
        // grid; only a phone in portrait gets one column.
        if (!App.isPortrait() || App.isTablet()) {
            doubleListView = true;
        }

        findViewById(R.id.actionbar_searchview).setVisibility(View.GONE);

        // The dialog lists the entries of loadboard_sort_columns, and the chosen position goes
        // straight to SortResults, whose switch cases 0 to 7 must stay in that array's order.
        mSortView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SearchSortDialog searchSortDialog = new SearchSortDialog(new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.loadboard_sort_columns))), new SearchSortDialog.SearchSortDialogListener() {
                    @Override
                    public void onFinishSearchDialog(int colIdx) {
                        SortResults(colIdx);
                    }
                });
                Bundle searchSortBundle = new Bundle();
                FragmentManager fm = getSupportFragmentManager();
                searchSortDialog.show(fm, searchSortDialog.getTag());

            }
        });

        // The sort button stays hidden until BindListView shows a non-empty list, so SortResults
        // is not reached before mLoads holds results.
        mSortView.setVisibility(View.GONE);


        ActionBarDrawerToggle mDrawerToggle = new ActionBarDrawerToggle(
                this, mDrawerLayout, mToolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close
        );
        mDrawerLayout.addDrawerListener(mDrawerToggle);
        mDrawerToggle.syncState();

        // The current filter values go to the filter screen under the same keys that
        // onActivityResult, onSaveInstanceState and initParams use; renaming a key in one place
        // breaks the round trip.
        mClOpenFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(LoadBoardActivity.this, LoadBoardFilterActivity.class);

                Bundle paramBundle = new Bundle();
                paramBundle.putString("mParamOriginCity", mParamOriginCity);
                paramBundle.putString("mParamDestinationCity", mParamDestinationCity);
                paramBundle.putString("mParamTractorType", mParamTractorType);
                paramBundle.putString("mParamTrailerType", mParamTrailerType);
                paramBundle.putString(getString(R.string.param_trailer_type_desc_loadboard), mParamTrailerTypeDesc);
                paramBundle.putString("mParamTerminalId", mParamTerminal);
                paramBundle.putBoolean("mParamHazmat", mParamHazmat);
                paramBundle.putString("mParamBrokerLoadFilter", mParamBrokerLoadFilter);
                i.putExtras(paramBundle);

                startActivityForResult(i, RESULT_FILTER_LOAD_BOARD);
            }
        });


        // The notification opt-in row appears only when the stored property allows notifications
        // ("Y"); otherwise it stays hidden and never sends updates.
        mNotifProperty = UserPermissions.getNotificationProperty();
        if("Y".equals(mNotifProperty.allowsNotifications)) {
            mNotificationSwitchLayout.setVisibility(View.VISIBLE);
            // The checked state is set before the listener is attached, so setting the stored
            // opt-in here does not fire a server update.
            mNotificationSwitch.setChecked("Y".equals(mNotifProperty.loadboardOptIn));
            mNotificationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    updateNotificationProperties(compoundButton);
                }
            });
        } else {
            mNotificationSwitchLayout.setVisibility(View.GONE);
        }


        //Establish Params to be passed to child views
        initParams(savedInstanceState);

        // Filters must be set by initParams before any search runs, because PerformLoadBoardSearch
        // reads these fields to build the URL.
        setPage();

        mSwipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The swipe spinner is stopped right away because PerformLoadBoardSearch shows its
                // own progress overlay for the same request.
                mSwipeRefresh.setRefreshing(false);
                PerformLoadBoardSearch();
            }
        });


        mRefreshHandler = new Handler();
        // Self-rescheduling refresh: each run starts a search and posts itself again after
        // loadboard_refresh_interval_s seconds (for example, 60 becomes 60000 ms).
        mRefreshTask = new Runnable() {
            @Override
            public void run() {
                PerformLoadBoardSearch();

                mRefreshHandler.postDelayed(this,getResources().getInteger(R.integer.loadboard_refresh_interval_s) * 1000);
            }
        };

        // The first search runs from here only when no loads are held yet; later searches come
        // from swipe, the timer, filter results or a search's own reschedule.
        if(mLoads == null) {
            PerformLoadBoardSearch();
        }
    }


    /**
     * Builds the GET URL from the current filter fields, leaving out any that are null or empty,
     * and shows the progress overlay. The response is parsed off the main thread into Load
     * objects, bound to the list, and the refresh timer is restarted while the screen is in front.
     */
    public void PerformLoadBoardSearch(){
        try {

            showProgress(true);

            Uri.Builder uriBuilder = Uri.parse(loadBoardSearchUrl).buildUpon();
            if (mParamOriginCity != null && !mParamOriginCity.isEmpty())
                uriBuilder.appendQueryParameter("originCity", mParamOriginCity);
            if (mParamDestinationCity != null && !mParamDestinationCity.isEmpty())
                uriBuilder.appendQueryParameter("destCity", mParamDestinationCity);
            if (mParamTractorType != null && !mParamTractorType.isEmpty()) {
                // Example: a stored value of "[A, B]" loses its brackets, splits on commas and has
                // spaces removed, producing tractorTypes=A&tractorTypes=B as repeated query
                // parameters.
                String[] tractorTypes = mParamTractorType.replace("[", "").replace("]", "").split(",");
                for (int idx=0; idx<tractorTypes.length; idx++)
                    uriBuilder.appendQueryParameter("tractorTypes", tractorTypes[idx].replace(" ", ""));
            }
            if (mParamTrailerType != null && !mParamTrailerType.isEmpty()) {
                uriBuilder.appendQueryParameter("trailerType", mParamTrailerType);
            }
            if (mParamTerminal != null && !mParamTerminal.isEmpty())
                uriBuilder.appendQueryParameter("terminal", mParamTerminal);
            // Hazmat is sent only as "Y" when set; when false the parameter is left out entirely
            // rather than sent as "N".
            if (mParamHazmat)
                uriBuilder.appendQueryParameter("hazmat", "Y");

            // Unlike the other filters, brokerLoadFilter is appended without an empty check, so an
            // empty value is still sent as a blank parameter.
            uriBuilder.appendQueryParameter("brokerLoadFilter", mParamBrokerLoadFilter);

            //Load board request
            DeviceJsonArrayRequest loadBoardRequest = new DeviceJsonArrayRequest(Request.Method.GET,
                    uriBuilder.toString(), null,
                    new Response.Listener<JSONArray>() {
                        @Override
                        public void onResponse(JSONArray response) {

                            try {
                                //Create an async task that will accept a JSONArray and return a List<Load>

                                AsyncTask<JSONArray, Void, ArrayList<Load>> task = new AsyncTask<JSONArray, Void, ArrayList<Load>>() {

                                    @Override
                                    protected ArrayList<Load> doInBackground(JSONArray... jsonArrays) {
                                        // Stays null if any element fails to parse, so a partly
                                        // parsed array is thrown away rather than shown.
                                        ArrayList<Load> loads = null;

                                        try {
                                            JSONArray jsonArray = jsonArrays[0];

                                            //List of loads to return:
                                            loads = new ArrayList<>();

                                            //Instantiate Gson library for object deserialization
                                            Gson mGson = new Gson();

                                            //Convert JSONArray to Load list
                                            Load load = null;
                                            // Each array element is turned back into a JSON string
                                            // and mapped by Gson onto Load's fields; element order
                                            // is kept, so the list shows the server's order until
                                            // the user sorts.
                                            for (int i = 0; i < jsonArray.length(); i++) {
                                                //Create Load instance for each JSON object in the array
                                                load = mGson.fromJson(jsonArray.getJSONObject(i).toString(), Load.class);

                                                //Add Load instance to the List loads
                                                loads.add(load);
                                            }
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                            loads = null;
                                        }

                                        return loads;
                                    }

                                    @Override
                                    protected void onPostExecute(ArrayList<Load> loads) {
                                        super.onPostExecute(loads);

                                        // onPostExecute runs on the main thread, so the list and
                                        // views can be updated here. A reply that did not parse
                                        // fails as a failed request does, keeping the loads shown.
                                        if (loads == null) {
                                            showProgress(false);
                                            Toast.makeText(getApplicationContext(), "Failed to Connect", Toast.LENGTH_LONG).show();
                                        } else {
                                            mLoads = loads;
                                            BindListView();
                                        }

                                        // The pending refresh is cleared before rescheduling, so
                                        // the next automatic refresh comes one full interval after
                                        // this result and runs do not stack. A screen no longer in
                                        // front gets none; onResume sets it again.
                                        mRefreshHandler.removeCallbacks(mRefreshTask);
                                        if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED))
                                            mRefreshHandler.postDelayed(mRefreshTask,getResources().getInteger(R.integer.loadboard_refresh_interval_s) * 1000);
                                    }
                                };
                                // The parse runs off the main thread, and its result comes back
                                // through onPostExecute on the main thread.
                                task.execute(response);

                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }

                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {

                    // A 401 sends the user to the login screen; every other failure, including one
                    // with no network response, hides the overlay and shows a connection toast.
                    if(error.networkResponse != null && error.networkResponse.statusCode == 401) {
                        Toast.makeText(LoadBoardActivity.this,"Not authorized. Please log in again", Toast.LENGTH_LONG).show();
                        Intent j = new Intent(LoadBoardActivity.this, LoginActivity.class);
                        startActivity(j);
                    } else {
                        showProgress(false);
                        Toast.makeText(getApplicationContext(), "Failed to Connect", Toast.LENGTH_LONG).show();
                    }
                    Log.d("error", error.getMessage() + " " + error.getCause());

                }
            }, LoadBoardActivity.this);
            // Uses the 30-second timeout with Volley's default retry count and backoff multiplier.
            loadBoardRequest.setRetryPolicy(new DefaultRetryPolicy(TRACTOR_SEARCH_TIEMOUT_MS,
                    DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

            // Requests go through the app-wide Volley client built from the application context
            // rather than from this activity.
            VolleyHttpClient.getInstance(App.getContext()).addToRequestQueue(loadBoardRequest);

        } catch (Exception ex) {
            // Any exception while building or queueing the request is only logged, so the progress
            // overlay shown above stays up in that case.
            Log.e("error", "error");
        }
    }

    /**
     * Sorts mLoads in place by the column index chosen in the sort dialog, then calls
     * BindListView, which starts a new adapter at the first page and hides the progress overlay
     * after the next layout. Cases 0 and 4 to 5 compare text ignoring case; cases 1, 6 and 7
     * compare with case.
     */
    public void SortResults(final int colIndex) {

        showProgress(true);

        //Order List by attribute associated with colIndex

        Collections.sort(mLoads, new Comparator<Load>() {
            @Override
            public int compare(final Load load1, final Load load2) {

                final String[] sortCols = getResources().getStringArray(R.array.tractor_sort_columns);
                // Starting at -1 matters for the date cases, which only set 1 or 0; a first load
                // whose date is earlier keeps -1.
                int retVal = -1;

                // Cases 2 and 3 parse pickupDT and deliveryDT as "MM/dd/yyyy HH:mm"; example:
                // 01/05/2024 08:00 against 01/06/2024 08:00 leaves -1, and equal times give 0.
                switch (colIndex) {
                    case 0:
                        retVal = load1.originCityState.compareToIgnoreCase(load2.originCityState);
                        break;
                    case 1:
                        retVal = load1.destCityState.compareTo(load2.destCityState);
                        break;
                    case 2:
                        try {

                            SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm");
                            Date currDateTime = new Date();
                            sdf.format(currDateTime);

                            Date earliestAvail = sdf.parse(load1.pickupDT);
                            Date earliestAvail1 = sdf.parse(load2.pickupDT);

                            if (earliestAvail.compareTo(earliestAvail1) > 0)
                                retVal = 1;
                            else if (earliestAvail.compareTo(earliestAvail1) == 0)
                                retVal = 0;
                        } catch (Exception ex) {
                            // A date that fails to parse makes the pair compare as equal, so loads
                            // with bad dates keep no fixed place among the rest.
                            retVal = 0;
                        }
                        break;
                    case 3:
                        try {
                            SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm");
                            Date currDateTime = new Date();
                            sdf.format(currDateTime);

                            Date latestAvail = sdf.parse(load1.deliveryDT);
                            Date latestAvail1 = sdf.parse(load2.deliveryDT);

                            if (latestAvail.compareTo(latestAvail1) > 0)
                                retVal = 1;
                            else if (latestAvail.compareTo(latestAvail1) == 0)
                                retVal = 0;
                        } catch (Exception ex) {
                            retVal = 0;
                        }
                        break;
                    case 4:
                        retVal = load1.tractorType.compareToIgnoreCase(load2.tractorType);
                        break;
                    case 5:
                        retVal = load1.trailerType.compareToIgnoreCase(load2.trailerType);
                        break;
                    case 6:
                        retVal = load1.hazmat.compareTo(load2.hazmat);
                        break;
                    case 7:
                        retVal = load1.terminalDescr.compareTo(load2.terminalDescr);
                        break;
                    default:
                        retVal = 0;
                        break;
                }

                // The sign is flipped when isSortAscending is true, so each case's natural result
                // is the order used when the flag is false.
                return isSortAscending ? -retVal : retVal;
            }
        });

        //Rebind the adapter with the new order to refresh the list view
         BindListView();


    }




    /**
     * Replaces the adapter with one showing the first page of mLoads, picks a grid or linear
     * layout, reattaches the paging scroll listener, and toggles the empty view and sort button.
     * The one-shot layout listener hides the progress overlay only after the list has laid out the
     * new data, then removes itself.
     */
    public void BindListView() {
        //Bind mLoads to the load list view
        mRvLoadList.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout() {
                        showProgress(false);
                        mRvLoadList.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                    }

                });


        // Example: 55 loads on a phone gives rows 0 to 19 at first; the scroll listener later adds
        // 20 to 39, then 40 to 54.
        mLoadRVAdapter = new LoadRecyclerViewAdapter(this, mLoads.subList(0, Math.min(mLoads.size(), pageSize)));

        mRvLoadList.setHasFixedSize(true);
        mRvLoadList.setAdapter(mLoadRVAdapter);

        // The grid's span count is fixed at two; the scroll listener casts layoutManager based on
        // the same flag, so the two must stay in step.
        if(doubleListView) {
            layoutManager = new GridLayoutManager(this, 2);
        } else {
            layoutManager = new LinearLayoutManager(this);
        }

        mRvLoadList.setLayoutManager(layoutManager);
        // The previous paging listener is removed before a new one is added, so repeated binds do
        // not stack listeners that would each append a page.
        mRvLoadList.removeOnScrollListener(onScrollListener);

            onScrollListener = new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    // Paging trigger example: with 20 rows shown and the last visible row at index
                    // 15, 20 <= 15 + 5 holds and the next page is appended.
                    super.onScrolled(recyclerView, dx, dy);

                    // Load the next page once the last visible item is near the end of the list
                    if (layoutManager.getItemCount() <= ((doubleListView) ? ((GridLayoutManager) layoutManager).findLastVisibleItemPosition() : ((LinearLayoutManager) layoutManager).findLastVisibleItemPosition()) + visibleThreshold) {

                        // The adapter's current row count marks where the next slice starts, and
                        // end is capped at the list size; once every load is shown, start equals
                        // end and nothing is added.
                        int start = mLoadRVAdapter.Loads.size();
                        int end = Math.min(mLoads.size(), start + pageSize);

                        // The adapter's list is extended directly, and only the new range is
                        // announced, so existing rows are not rebound.
                        mLoadRVAdapter.Loads.addAll(mLoads.subList(start, end));
                        final int snapStart = start;
                        final int snapEnd = end;

                        // The insert notice is posted to run after the scroll callback returns,
                        // not during it.
                        mRvLoadList.post(new Runnable() {
                            @Override
                            public void run() {
                                mLoadRVAdapter.notifyItemRangeInserted(snapStart, snapEnd - snapStart);
                            }
                        });

                    }
                }
            };

            mRvLoadList.addOnScrollListener(onScrollListener);

        // The empty view and the sort button track whether the search returned loads, so sorting
        // is offered only for a non-empty list.
        if (mLoads.isEmpty()) {
            findViewById(R.id.empty).setVisibility(View.VISIBLE);
            mRvLoadList.setVisibility(View.GONE);
            mSortView.setVisibility(View.GONE);
        } else {
            findViewById(R.id.empty).setVisibility(View.GONE);
            mRvLoadList.setVisibility(View.VISIBLE);
            mSortView.setVisibility(View.VISIBLE);

        }
    }


    /**
     * Places a phone call to the load's terminal when CALL_PHONE is granted. If it is not granted,
     * API 23 and above remembers the load and asks for the permission, and
     * onRequestPermissionsResult calls back here on a grant. Below API 23 without the permission,
     * nothing happens. Every attempted call logs a "Call" analytics event with the order, phone
     * and view name.
     */
    public void CallWithLoad(Load load) {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE)
                == PackageManager.PERMISSION_GRANTED) {

            Intent i = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + load.terminalPhone));

            // With telephony the call intent starts directly; otherwise a chooser is offered, and
            // only if some activity can handle the tel: intent.
            if (DevicePermissions.hasTelephony()) {
                startActivity(i);
            } else {
                String title = getResources().getString(R.string.call_chooser_title);
                Intent chooser = Intent.createChooser(i, title);

                // Verify the intent will resolve to at least one activity
                if (i.resolveActivity(getPackageManager()) != null) {
                    startActivity(chooser);
                }
            }

            // The analytics event is logged after the call branch whether or not a chooser was
            // actually shown.
            Bundle bundle = new Bundle();
            bundle.putString("orderId", load.orderId);
            bundle.putString("phone", load.terminalPhone);
            bundle.putString("view", "LoadBoard");

            mFirebaseAnalytics.logEvent("Call", bundle);
        } else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            this.currLoad = load;
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CALL_PHONE}, DevicePermissions.REQUEST_CALL_PERMISSION);

        }

    }


    /**
     * Logs a "Detail" analytics event for the load, then opens LoadDetailDialog with the load
     * passed as a Parcelable argument under the key "load".
     */
    public void SelectLoad(Load load) {

        Bundle bundle = new Bundle();
        bundle.putString("orderId", load.orderId);
        bundle.putString("view", "LoadBoard");

        mFirebaseAnalytics.logEvent("Detail", bundle);

        Bundle args = new Bundle();
        args.putParcelable("load", load);

        LoadDetailDialog loadDetailsDialog = new LoadDetailDialog();

        loadDetailsDialog.setArguments(args);
        loadDetailsDialog.show(getSupportFragmentManager(), loadDetailsDialog.getTag());


    }



    /**
     * Fills the filter fields either from a saved instance state or, on a fresh start, from
     * AppSettings. Missing origin, destination, trailer description and broker filter settings
     * fall back to empty strings; tractor type, trailer type and terminal fall back to default
     * resource strings.
     */
    private void initParams(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            mParamOriginCity = savedInstanceState.getString("mParamOriginCity");
            mParamDestinationCity = savedInstanceState.getString("mParamDestinationCity");
            mParamTractorType = savedInstanceState.getString("mParamTractorType");
            mParamTrailerType = savedInstanceState.getString("mParamTrailerType");
            mParamTrailerTypeDesc = savedInstanceState.getString(getString(R.string.param_trailer_type_desc_loadboard));
            mParamTerminal = savedInstanceState.getString("mParamTerminalId");
            mParamHazmat = savedInstanceState.getBoolean("mParamHazmat", false);
            mParamBrokerLoadFilter = savedInstanceState.getString("mParamBrokerLoadFilter");



        } else {
            // On a fresh start every filter has a default, so the first search has a value for
            // each field even when the user has never opened the filter screen.
            mParamOriginCity = AppSettings.getString(getString(R.string.param_origin_loadboard), "");
            mParamDestinationCity = AppSettings.getString(getString(R.string.param_destination_loadboard), "");
            mParamTractorType = AppSettings.getString(getString(R.string.param_tractor_type_loadboard), getString(R.string.default_tractor_type_tractor));
            mParamTrailerType = AppSettings.getString(getString(R.string.param_trailer_type_loadboard), getString(R.string.default_trailer_type_loadboard));
            mParamTrailerTypeDesc = AppSettings.getString(getString(R.string.param_trailer_type_desc_loadboard), "");
            mParamTerminal = AppSettings.getString(getString(R.string.param_terminal_loadboard), getString(R.string.default_terminal_loadboard));
            mParamHazmat = AppSettings.getBoolean(getString(R.string.param_hazmat_loadboard), false);
            mParamBrokerLoadFilter = AppSettings.getString(getString(R.string.param_broker_load_filter_loadboard), "");


        }
    }

    /**
     * Sets the filter label's text size and sends the user to the login screen when the stored
     * token is not valid; onCreate still goes on to run the first search either way.
     */
    private void setPage() {
        mTvFilterLabel.setTextSize(App.textSize(2));
        if(!TokenCheck.isTokenValid()){
            Intent i = new Intent(this, LoginActivity.class);
            startActivity(i);
        }
    }

    /**
     * Back first closes an open navigation drawer and only leaves the screen when the drawer is
     * already closed.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawerLayout =  findViewById(R.id.drawer_layout);
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }

    }

    /**
     * Sends the system-level notification setting and the switch's opt-in state to the server as
     * "Y" or "N" query parameters on a POST. The local NotificationProperty is updated and stored
     * only when the reply body is exactly "success"; any other reply leaves the stored values
     * unchanged.
     */
    protected void updateNotificationProperties(final CompoundButton view) {
        // Read from the system at send time, so turning notifications off in system settings is
        // reported the next time the switch changes.
        final String allowsNotifications = NotificationManagerCompat.from(getApplicationContext()).areNotificationsEnabled() ? "Y" : "N";
        final String loadboardOptIn = mNotificationSwitch.isChecked() ? "Y" : "N";

        Uri.Builder uriBuilder = Uri.parse(updateNotifPropUrl).buildUpon();
        uriBuilder.appendQueryParameter("allowsNotifications",allowsNotifications);
        uriBuilder.appendQueryParameter("loadboardOptIn",loadboardOptIn);

        DeviceStringRequest tokenRequest = new DeviceStringRequest(Request.Method.POST,
                uriBuilder.toString(),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if("success".equals(response)) {
                            mNotifProperty.allowsNotifications = allowsNotifications;
                            mNotifProperty.loadboardOptIn = loadboardOptIn;
                            UserPermissions.setNotificationProperty(mNotifProperty);
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("error", "error");
                Toast.makeText(getApplicationContext(), "Error Occurred While Updating User's Notification Properties.", Toast.LENGTH_LONG).show();

            }
        }, view.getContext());

        VolleyHttpClient.getInstance(App.getContext()).addToRequestQueue(tokenRequest);

    }

    /**
     * Registers for token checks and restarts the refresh timer. Removing pending posts first
     * keeps a single queued refresh when onResume follows a search that already rescheduled one.
     */
    @Override
    protected void onResume() {
        TokenCheck.RegisterTokenCheckListener(this);
        mRefreshHandler.removeCallbacks(mRefreshTask);
        mRefreshHandler.postDelayed(mRefreshTask,getResources().getInteger(R.integer.loadboard_refresh_interval_s) * 1000);
        super.onResume();
    }

    /**
     * Stops the timer and token-check callbacks while the screen is not in front; a search already
     * in flight still finishes, but its reschedule is skipped because the lifecycle is below
     * RESUMED.
     */
    @Override
    protected void onPause(){
        mRefreshHandler.removeCallbacks(mRefreshTask);
        TokenCheck.UnregisterTokenCheckListener(this);
        super.onPause();
    }

    /**
     * A failed token check closes this screen and opens the home screen.
     */
    @Override
    public void onTokenCheckResult(boolean isValid) {
        if(!isValid){
            finish();
            Intent i = new Intent(this, HomeActivity.class);
            startActivity(i);
        }
    }

    /**
     * Applies the filter screen's returned values under the same keys used when launching it, then
     * searches again; a cancelled filter screen leaves the current filters and list as they are.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == RESULT_FILTER_LOAD_BOARD) {
            if (resultCode == RESULT_OK) {
                mParamOriginCity = data.getStringExtra("mParamOriginCity");
                mParamDestinationCity = data.getStringExtra("mParamDestinationCity");
                mParamTractorType = data.getStringExtra("mParamTractorType");
                mParamTrailerType = data.getStringExtra("mParamTrailerType");
                mParamTrailerTypeDesc = data.getStringExtra(getString(R.string.param_trailer_type_desc_loadboard));
                mParamTerminal = data.getStringExtra("mParamTerminalId");
                mParamHazmat = data.getBooleanExtra("mParamHazmat", false);
                mParamBrokerLoadFilter = data.getStringExtra("mParamBrokerLoadFilter");

                PerformLoadBoardSearch();
            }
        }
    }

    /**
     * Completes a call that was waiting on the CALL_PHONE prompt; an empty result array means the
     * prompt was cancelled and no call is made.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case DevicePermissions.REQUEST_CALL_PERMISSION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // currLoad holds the load whose call started the prompt, and it is reused here
                    // so the user does not have to tap again.
                    if (currLoad != null)
                        CallWithLoad(currLoad);

                }
                break;
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Cross-fades between the progress overlay and the load list over the system's short animation
     * time; show=true fades the overlay in and the list out, and false does the reverse.
     */
    public void showProgress(final boolean show) {

        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

        // Visibility is set both before the fade and again when it ends, so each view ends visible
        // or invisible to match the latest call.
        mProgress.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        mProgress.animate().setDuration(shortAnimTime).alpha(
                show ? 1.0f : 0.0f).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mProgress.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
            }
        });

        mRvLoadList.setVisibility(show ? View.INVISIBLE : View.VISIBLE);
        mRvLoadList.animate().setDuration(shortAnimTime).alpha(
                show ? 0.0f : 1.0f).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mRvLoadList.setVisibility(show ? View.INVISIBLE : View.VISIBLE);
            }
        });

    }

    /**
     * Saves the filter fields under the same keys initParams reads back, so a recreated activity
     * searches with the filters the user last applied rather than the stored settings.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("mParamOriginCity", mParamOriginCity);
        outState.putString("mParamDestinationCity", mParamDestinationCity);
        outState.putString("mParamTractorType", mParamTractorType);
        outState.putString("mParamTrailerType", mParamTrailerType);
        outState.putString(getString(R.string.param_trailer_type_desc_loadboard), mParamTrailerTypeDesc);
        outState.putString("mParamTerminalId", mParamTerminal);
        outState.putBoolean("mParamHazmat", mParamHazmat);
        outState.putString("mParamBrokerLoadFilter",mParamBrokerLoadFilter);

    }

    /**
     * Supplies the referrer name this screen reports through Utility.RequestReferrer.
     */
    @Override
    public String getRequestReferrer() {
        return "loadboard";
    }
}
