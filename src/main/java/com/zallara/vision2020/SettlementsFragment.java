/*
 * Loads settlement records from a web service and shows them in a RecyclerView that grows one page
 * at a time as the user scrolls. onCreateView restores or seeds the twelve filter fields through
 * initParams, then either starts PerformSettlementsSearch or rebinds a list it already holds. The
 * search turns the filters into query parameters, sends a Volley request, parses the JSON array on
 * a background AsyncTask, sorts it by check date and hands it to BindListView. mSettlements holds
 * the full result, while the adapter receives only its first page and is extended from
 * mSettlements in the scroll listener. Filter values travel under the same twelve keys through an
 * Intent, a caller's Bundle and the saved instance state.
 */
package com.zallara.vision2020;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.zallara.vision2020.adapters.SettlementRecyclerViewAdapter;
import com.zallara.vision2020.models.Settlement;
import com.zallara.vision2020.permissions.UserPermissions;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;

/**
 * The hosting activity must be a SettlementsActivity, because BindListView reaches into its sort
 * view and empty-state view.
 */
public class SettlementsFragment extends Fragment {

    //region constants
    int SEARCH_TIMEOUT_MS = 30000;
    //endregion constants

    private int visibleThreshold;
    /**
     * Number of rows added per page: 40 on a tablet and 20 otherwise. It is also the size of the
     * first page shown.
     */
    private int pageSize;
    /**
     * When true the list is laid out as a two-column grid. onCreateView sets it for landscape or
     * tablet layouts.
     */
    private boolean doubleListView;

    //region fields
    public String settlementsSearchUrl;
    private Context context;
    private View mRoot;
    private RelativeLayout mProgress;
    private SwipeRefreshLayout mSwipeRefresh;
    protected RecyclerView mRvSettlements;
    private RecyclerView.LayoutManager layoutManager;
    /**
     * Holds only the rows shown so far, and the scroll listener appends to the adapter's
     * Settlements list.
     */
    private SettlementRecyclerViewAdapter mSettlementRVAdapter;
    /**
     * When set, the comparator in SortResults negates its result, which reverses whatever order
     * the chosen column gives.
     */
    public boolean isSortAscending;

    /**
     * Filter values sent as query parameters. Null and empty are treated the same, and the
     * parameter is then left out or given a default.
     */
    public String
            mParamTerminalDesc,
            mParamTerminalId,
            mParamPayeeId,
            mParamCheckNum,
            mParamOrderId,
            mParamWaybill,
            mParamDriverId,
            mParamTractorId,
            mParamCheckDateFrom,
            mParamCheckDateTo,
            mParamCarrierInvoiceNum,
            mParamTractorType,
            sortCol;

    protected Settlement selectedSettlement;
    /**
     * Full parsed search result. It is null until the first reply arrives, and BindListView
     * replaces null with an empty list.
     */
    public List<Settlement> mSettlements;
    protected int selectedDocType;
    private SettlementsActivity activity;
    /**
     * Kept so that BindListView can detach the previous listener before adding a new one.
     */
    private RecyclerView.OnScrollListener onScrollListener;
    //endregion fields

    public SettlementsFragment(){
        visibleThreshold = 5;
        // For example, a phone with 45 results first shows 20 rows.
        pageSize = App.isTablet() ? 40 : 20;
        doubleListView = false;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The cast throws if the host is a different activity type.
        activity = (SettlementsActivity) getActivity();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        mRoot = inflater.inflate(R.layout.fragment_settlements_content, container, false);
        context = getActivity();
        activity = (SettlementsActivity)getActivity();
        setHasOptionsMenu(true);

        // Two columns are used when the device is not in portrait or is a tablet, for example a
        // phone turned to landscape.
        doubleListView = !App.isPortrait() || App.isTablet();

        mProgress = mRoot.findViewById(R.id.settlementsProgressView);

        mRvSettlements = mRoot.findViewById(R.id.rvSettlementsList);

        settlementsSearchUrl = getString(R.string.web_service_root) + getResources().getString(R.string.settlements_search_url);

        mRvSettlements = mRoot.findViewById(R.id.rvSettlementsList);

        mSwipeRefresh = mRoot.findViewById(R.id.settlementsSwipeRefresh);

        mSwipeRefresh.setOnRefreshListener(
            new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // The swipe spinner is dismissed at once because showProgress displays the
                    // fragment's own progress view during the reload.
                    mSwipeRefresh.setRefreshing(false);
                    PerformSettlementsSearch();
                }
            }
        );

        doubleListView = !App.isPortrait() || App.isTablet();

        // Filters must be set before the search below, because PerformSettlementsSearch reads them
        // to build the URL.
        initParams(savedInstanceState);

        // A list that is already held is rebound without a new request.
        if (mSettlements == null) {
            this.PerformSettlementsSearch();
        } else {
            BindListView();
        }

        return mRoot;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public void PerformSettlementsSearch(){
        try {
            showProgress(true);

            Uri.Builder builtUri = Uri
                    .parse(settlementsSearchUrl)
                    .buildUpon();

            // The terminal filter is sent only when the user's role is Employee or Agent and a
            // terminal id is set. Other roles never send it.
            List<String> terminalRequiredRoles = Arrays.asList("Employee", "Agent");
            if(terminalRequiredRoles.contains(UserPermissions.getUserRole()) &&
                (mParamTerminalId != null && !mParamTerminalId.isEmpty()))
                builtUri.appendQueryParameter("terminalId", mParamTerminalId);

            if(mParamPayeeId != null && !mParamPayeeId.isEmpty())
                builtUri.appendQueryParameter("payeeId", mParamPayeeId);

            if(mParamCheckNum != null && !mParamCheckNum.isEmpty())
                builtUri.appendQueryParameter("checkNum", mParamCheckNum);

            if(mParamOrderId != null && !mParamOrderId.isEmpty())
                builtUri.appendQueryParameter("orderId", mParamOrderId);

            if(mParamWaybill != null && !mParamWaybill.isEmpty())
                builtUri.appendQueryParameter("waybill", mParamWaybill);

            if(mParamDriverId != null && !mParamDriverId.isEmpty())
                builtUri.appendQueryParameter("driverId", mParamDriverId);

            if(mParamTractorId != null && !mParamTractorId.isEmpty())
                builtUri.appendQueryParameter("tractorId", mParamTractorId);

            // When no start date is set, the start defaults to six weeks (42 days) before now,
            // formatted MM/dd/yyyy like the other date values.
            if(mParamCheckDateFrom != null && !mParamCheckDateFrom.isEmpty())
                builtUri.appendQueryParameter("checkDateFrom", mParamCheckDateFrom);
            else{
                Calendar cal = Calendar.getInstance();
                Date currentTimestamp = new java.util.Date();
                cal.setTime(currentTimestamp);
                cal.add(Calendar.WEEK_OF_YEAR, -6);
                builtUri.appendQueryParameter("checkDateFrom", new SimpleDateFormat("MM/dd/yyyy").format(cal.getTime()));
            }

            // When no end date is set, the end defaults to today, so an unfiltered search covers
            // the last six weeks.
            if(mParamCheckDateTo != null && !mParamCheckDateTo.isEmpty())
                builtUri.appendQueryParameter("checkDateTo", mParamCheckDateTo);
            else
                builtUri.appendQueryParameter("checkDateTo",new SimpleDateFormat("MM/dd/yyyy").format(new Date()));

            if(mParamCarrierInvoiceNum != null && !mParamCarrierInvoiceNum.isEmpty())
                builtUri.appendQueryParameter("carrierInvoiceNum", mParamCarrierInvoiceNum);

            if(mParamTractorType != null && !mParamTractorType.isEmpty()) {
                // Brackets are stripped, the text is split on commas and every space is removed,
                // and each piece becomes its own tractorTypes parameter. For example, "[X, Y Z]"
                // gives tractorTypes=X and tractorTypes=YZ.
                String[] tractorTypesStrList = mParamTractorType.replace("[", "").replace("]", "").split(",");
                for (int i = 0; i < tractorTypesStrList.length; i++)
                    builtUri.appendQueryParameter("tractorTypes", tractorTypesStrList[i].replace(" ", ""));
            }

            DeviceJsonArrayRequest req = new DeviceJsonArrayRequest(
                    Request.Method.GET,
                    builtUri.toString(),
                    null,
                    new Response.Listener<JSONArray>() {
                        @Override
                        public void onResponse(final JSONArray array) {
                            try {
                                // Parsing runs off the main thread. Each element is turned back
                                // into JSON text and passed to Gson as a Settlement. Any exception
                                // makes the task return null instead of a partial list.
                                new AsyncTask<JSONArray, Void, ArrayList<Settlement>>() {
                                    @Override
                                    protected ArrayList<Settlement> doInBackground(JSONArray... arrays) {
                                        try {
                                            JSONArray jArray = arrays[0];
                                            ArrayList<Settlement> deserializedObjects = new ArrayList<>();
                                            Gson gson = new Gson();
                                            for(int i = 0; i < jArray.length(); i++)
                                                deserializedObjects.add(gson.fromJson(jArray.getJSONObject(i).toString(), Settlement.class));

                                            return deserializedObjects;
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            return null;
                                        }
                                    }

                                    @Override
                                    protected void onPostExecute(ArrayList<Settlement> result) {
                                        super.onPostExecute(result);
                                        mSettlements = result;
                                        // Sorts by check date without rebinding, since
                                        // BindListView follows right after. A failed parse
                                        // yields no list; BindListView replaces it with an empty
                                        // one.
                                        if (result != null)
                                            SortResults(0, false);
                                        BindListView();
                                    }
                                }.execute(array);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // A 401 sends the user to LoginActivity without rebinding. A 400 whose
                            // body contains "require" shows that body as the message. Every other
                            // failure, including a reply with no network response, rebinds the
                            // current list and shows a generic connection message.
                            if (error.networkResponse != null && error.networkResponse.statusCode == 401) {
                                Toast.makeText(context, "Not authorized. Please log in again", Toast.LENGTH_LONG).show();
                                Intent intent = new Intent(context, LoginActivity.class);
                                startActivity(intent);
                            } else if(error.networkResponse != null && error.networkResponse.statusCode == 400 && new String(error.networkResponse.data).contains("require")) {
                                Toast.makeText(context, new String(error.networkResponse.data), Toast.LENGTH_LONG).show();
                                BindListView();
                            } else {
                                BindListView();
                                Toast.makeText(context,"Failed to Connect",Toast.LENGTH_LONG).show();
                            }
                            Log.d("error", error.getMessage() + " " + error.getCause());
                        }
                    }, context);
            // Each attempt gets 30 seconds (SEARCH_TIMEOUT_MS), with Volley's default retry count
            // and backoff multiplier.
            req.setRetryPolicy(new DefaultRetryPolicy(SEARCH_TIMEOUT_MS, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            VolleyHttpClient.getInstance(App.getContext()).addToRequestQueue(req);
        } catch (Exception ex) {
            Log.e("error", "error");
        }
    }

    public void SortResults(final int colIndex, final boolean updateDisplay) {
        // mSettlements must be non-null here, since Collections.sort would fail on null.
        // onPostExecute checks this before calling.
        showProgress(true);

        Collections.sort(mSettlements, new Comparator<Settlement>(){
            @Override
            public int compare(Settlement o1, Settlement o2) {
                int result = 0;
                // Column 0 sorts by check date, column 1 by check number and column 2 by payee
                // name, the last two ignoring case. Any other index leaves the order unchanged.
                switch(colIndex){
                    case 0:
                        // newest check date first
                        try {
                            DateFormat formatter = new SimpleDateFormat("MM/dd/yyyy");
                            Date date1 = formatter.parse(o1.checkDate);
                            Date date2 = formatter.parse(o2.checkDate);
                            // A later date sorts first. If either date fails to parse, the pair
                            // compares as equal and keeps its relative order.
                            if (date1.compareTo(date2) > 0) result = -1;
                            else if (date1.compareTo(date2) != 0) result = 1;
                        } catch(Exception ex){
                            Log.e("error", "error");
                        }
                        break;
                    case 1:
                        result = o1.checkNum.compareToIgnoreCase(o2.checkNum);
                        break;
                    case 2:
                        result = o1.payeeName.compareToIgnoreCase(o2.payeeName);
                        break;
                }
                // For example, with isSortAscending set, column 0 puts the oldest check first.
                return isSortAscending ? -result : result;
            }
        });

        // Callers that bind right afterwards pass false to avoid binding twice.
        if(updateDisplay)
            BindListView();
    }

    public void BindListView() {
        if(mSettlements == null)
            mSettlements = new ArrayList<>();

        // The progress view is hidden after the list's next layout pass. The listener removes
        // itself so that it runs only once.
        mRvSettlements.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                showProgress(false);
                mRvSettlements.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });

        // Only the first pageSize rows go to the adapter. For example, 45 results and a page size
        // of 20 show rows 0 to 19.
        mSettlementRVAdapter = new SettlementRecyclerViewAdapter(context, mSettlements.subList(0, Math.min(mSettlements.size(), pageSize)));
        mRvSettlements.setHasFixedSize(true);
        mRvSettlements.setAdapter(mSettlementRVAdapter);

        // A new layout manager is made on each bind. The scroll listener casts it according to
        // doubleListView, so the two must agree.
        if(doubleListView)
            layoutManager = new GridLayoutManager(activity, 2);
        else
            layoutManager = new LinearLayoutManager(activity);
        mRvSettlements.setLayoutManager(layoutManager);


        // Every search or sort rebinds the list, so the old listener is removed to keep listeners
        // from piling up.
        mRvSettlements.removeOnScrollListener(onScrollListener);
        onScrollListener = new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // getItemCount returns the number of rows the adapter currently holds, not the
                // size of mSettlements.
                int totalItemCount = layoutManager.getItemCount();
                int lastVisibleItemPosition = doubleListView ?
                        ((GridLayoutManager)layoutManager).findLastVisibleItemPosition() :
                        ((LinearLayoutManager)layoutManager).findLastVisibleItemPosition();


                // The next page is loaded once the last visible row is within visibleThreshold (5)
                // of the end. For example, with 20 rows held, this happens when row 15 is visible.
                if (totalItemCount <= (lastVisibleItemPosition + visibleThreshold)) {
                    // Each page starts at the adapter's current size. For example, with 20 rows
                    // shown out of 45, start is 20 and end is min(45, 40) = 40. The next page
                    // gives 40 and 45, and after that start equals end and nothing is added.
                    int start = SettlementsFragment.this.mSettlementRVAdapter.Settlements.size();
                    int end = Math.min(SettlementsFragment.this.mSettlements.size(), start + pageSize);


                    SettlementsFragment.this.mSettlementRVAdapter.Settlements.addAll(SettlementsFragment.this.mSettlements.subList(start, end));
                    // The insert notice is posted instead of sent directly, because RecyclerView
                    // rejects adapter change notices made inside a scroll callback.
                    mRvSettlements.post(new Runnable() {
                        @Override
                        public void run() {
                            SettlementsFragment.this.mSettlementRVAdapter.notifyItemRangeInserted(start, end-start);
                        }
                    });
                }
            }
        };

        mRvSettlements.addOnScrollListener(onScrollListener);

        // An empty result hides the sort bar and the list and shows the empty view. The isAdded
        // check skips this when the fragment has been detached.
        if (mSettlements.isEmpty()) {
            if(isAdded()){
                activity.mSortView.setVisibility(View.GONE);
                activity.findViewById(R.id.empty).setVisibility(View.VISIBLE);
                mRvSettlements.setVisibility(View.GONE);
            }
        } else {
            if(isAdded()){
                activity.mSortView.setVisibility(View.VISIBLE);
                activity.findViewById(R.id.empty).setVisibility(View.GONE);
                mRvSettlements.setVisibility(View.VISIBLE);
            }
        }
    }

    public void showProgress(final boolean show) {
        // A reply that arrives after the user left finds the fragment detached, and getResources
        // needs an attached context.
        if (!isAdded()) return;
        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

        // Visibility is set both before the fade and again when it ends, so the view is in the
        // requested state even if the animation is cut short.
        mProgress.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        mProgress.animate().setDuration(shortAnimTime).alpha(
                show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mProgress.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
            }
        });
    }

    //region persist parameters
    protected void setFilterValues(Intent data){
        // Each key matches a field name and the keys used in onSaveInstanceState and initParams.
        // An extra that is missing sets its field to null.
        mParamTerminalDesc = data.getStringExtra("mParamTerminalDesc");
        mParamTerminalId = data.getStringExtra("mParamTerminalId");
        mParamPayeeId = data.getStringExtra("mParamPayeeId");
        mParamCheckNum = data.getStringExtra("mParamCheckNum");
        mParamOrderId = data.getStringExtra("mParamOrderId");
        mParamWaybill = data.getStringExtra("mParamWaybill");
        mParamDriverId = data.getStringExtra("mParamDriverId");
        mParamTractorId = data.getStringExtra("mParamTractorId");
        mParamCheckDateFrom = data.getStringExtra("mParamCheckDateFrom");
        mParamCheckDateTo = data.getStringExtra("mParamCheckDateTo");
        mParamCarrierInvoiceNum = data.getStringExtra("mParamCarrierInvoiceNum");
        mParamTractorType = data.getStringExtra("mParamTractorType");
    }

    /**
     * Writes the current filters into the caller's Bundle under the same keys that setFilterValues
     * reads.
     */
    protected void populateFilter(Bundle data){
        data.putString("mParamTerminalDesc", mParamTerminalDesc);
        data.putString("mParamTerminalId", mParamTerminalId);
        data.putString("mParamPayeeId", mParamPayeeId);
        data.putString("mParamCheckNum", mParamCheckNum);
        data.putString("mParamOrderId", mParamOrderId);
        data.putString("mParamWaybill", mParamWaybill);
        data.putString("mParamDriverId", mParamDriverId);
        data.putString("mParamTractorId", mParamTractorId);
        data.putString("mParamCheckDateFrom", mParamCheckDateFrom);
        data.putString("mParamCheckDateTo", mParamCheckDateTo);
        data.putString("mParamCarrierInvoiceNum", mParamCarrierInvoiceNum);
        data.putString("mParamTractorType", mParamTractorType);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match the ones initParams reads back when the view is recreated.
        outState.putString("mParamTerminalDesc", mParamTerminalDesc);
        outState.putString("mParamTerminalId", mParamTerminalId);
        outState.putString("mParamPayeeId", mParamPayeeId);
        outState.putString("mParamCheckNum", mParamCheckNum);
        outState.putString("mParamOrderId", mParamOrderId);
        outState.putString("mParamWaybill", mParamWaybill);
        outState.putString("mParamDriverId", mParamDriverId);
        outState.putString("mParamTractorId", mParamTractorId);
        outState.putString("mParamCheckDateFrom", mParamCheckDateFrom);
        outState.putString("mParamCheckDateTo", mParamCheckDateTo);
        outState.putString("mParamCarrierInvoiceNum", mParamCarrierInvoiceNum);
        outState.putString("mParamTractorType", mParamTractorType);
    }

    private void initParams(Bundle savedInstanceState){
        // A saved state takes priority over stored settings, which are read only on a fresh start.
        if(savedInstanceState != null){
            mParamTerminalDesc = savedInstanceState.getString("mParamTerminalDesc");
            mParamTerminalId = savedInstanceState.getString("mParamTerminalId");
            mParamPayeeId = savedInstanceState.getString("mParamPayeeId");
            mParamCheckNum = savedInstanceState.getString("mParamCheckNum");
            mParamOrderId = savedInstanceState.getString("mParamOrderId");
            mParamWaybill = savedInstanceState.getString("mParamWaybill");
            mParamDriverId = savedInstanceState.getString("mParamDriverId");
            mParamTractorId = savedInstanceState.getString("mParamTractorId");
            mParamCheckDateFrom = savedInstanceState.getString("mParamCheckDateFrom");
            mParamCheckDateTo = savedInstanceState.getString("mParamCheckDateTo");
            mParamCarrierInvoiceNum = savedInstanceState.getString("mParamCarrierInvoiceNum");
            mParamTractorType = savedInstanceState.getString("mParamTractorType");
        }
        else {
            // Each terminal entry is split as id, then description. For example, "12,North" gives
            // id "12" and description "North". Only a user with exactly one terminal gets it
            // filled in automatically.
            if(UserPermissions.getTerminals().size() == 1){
                String terminal = (String) UserPermissions.getTerminals().toArray()[0];
                mParamTerminalDesc = terminal.split(",")[1];
                mParamTerminalId = terminal.split(",")[0];
                // The single terminal is written to settings only while no terminal description is
                // stored there, so an existing stored value is kept.
                if(AppSettings.getString(getString(R.string.param_terminal_desc_settlements), "").isEmpty()){

                    AppSettings.putString(getString(R.string.param_terminal_desc_settlements), mParamTerminalDesc);
                    AppSettings.putString(getString(R.string.param_terminal_settlements), mParamTerminalId);
                }
            }
            else{
                // With zero or several terminals, the stored choice is used, or an empty string if
                // none is stored, which leaves the parameter out.
                mParamTerminalDesc = AppSettings.getString(getString(R.string.param_terminal_desc_settlements), "");
                mParamTerminalId = AppSettings.getString(getString(R.string.param_terminal_settlements), "");
            }

            // A single payee id is used directly and saved only when no payee is stored yet.
            if(UserPermissions.getPayeeIds().size() == 1){
                String payeeId = (String) UserPermissions.getPayeeIds().toArray()[0];
                mParamPayeeId = payeeId;
                if(AppSettings.getString(getString(R.string.param_payee_settlements), "").isEmpty()){
                    AppSettings.putString(getString(R.string.param_payee_settlements), payeeId);
                }
            }
            else{
                mParamPayeeId = AppSettings.getString(getString(R.string.param_payee_settlements), "");
            }

            // The remaining filters come from settings and default to empty strings, which makes
            // the search apply the six-week date window.
            mParamCheckNum = AppSettings.getString(getString(R.string.param_check_number_settlements), "");
            mParamOrderId = AppSettings.getString(getString(R.string.param_order_settlements), "");
            mParamWaybill = AppSettings.getString(getString(R.string.param_waybill_settlements), "");
            mParamDriverId = AppSettings.getString(getString(R.string.param_driver_settlements), "");
            mParamTractorId = AppSettings.getString(getString(R.string.param_tractor_settlements), "");
            mParamCheckDateFrom = AppSettings.getString(getString(R.string.param_check_date_from_settlements), "");
            mParamCheckDateTo = AppSettings.getString(getString(R.string.param_check_date_to_settlements), "");
            mParamCarrierInvoiceNum = AppSettings.getString(getString(R.string.param_carrier_invoice_num_settlements), "");
            mParamTractorType = AppSettings.getString(getString(R.string.param_tractor_type_settlements), "");
        }
    }
    //endregion persist parameters
}
