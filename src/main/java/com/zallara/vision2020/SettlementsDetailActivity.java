/*
 * Shows the detail lines of one settlement, and lets the user sort them and open an order's
 * document as a PDF. The settlement arrives as a Parcelable intent extra, or from saved state
 * after recreation, and fills the header. Its check number filters a GET request. The JSON array
 * reply is parsed off the main thread, sorted by order number and bound to a RecyclerView that
 * grows one page at a time as the user scrolls. Token checks run on create and while the activity
 * is resumed, and a 401 from either request sends the user to LoginActivity.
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
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.zallara.vision2020.adapters.SettlementDetailRecyclerViewAdapter;
import com.zallara.vision2020.dialogs.SearchSortDialog;
import com.zallara.vision2020.models.Settlement;
import com.zallara.vision2020.models.SettlementDetail;
import com.zallara.vision2020.permissions.DevicePermissions;
import com.zallara.vision2020.permissions.TokenCheck;
import com.zallara.vision2020.permissions.UserPermissions;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;

public class SettlementsDetailActivity extends AppCompatActivity implements TokenCheck.TokenCheckListener, Utility.RequestReferrer {
    /**
     * Log tag, the class's simple name.
     */
    public static final String tag = SettlementsDetailActivity.class
            .getSimpleName();

    /**
     * True in landscape or on a tablet (set in onCreate), choosing a two-column grid over a single
     * list and deciding how the scroll listener casts the layout manager.
     */
    private boolean doubleListView = false;
    private static final int RESULT_FILTER_SETTLEMENTS = 1;
    //OrderSortOptions
    public boolean isSortAscending;
    public String sortCol;
    /**
     * Request code sent with the storage permission request and matched in
     * onRequestPermissionsResult.
     */
    private static int REQUEST_WRITE_PERMISSION = 2;
    /**
     * Order id held while the permission dialog is open, so the download can resume once
     * permission is granted.
     */
    private String selectedOrderId;
    /**
     * Per-attempt timeout for both requests; Volley's default retry count and backoff apply on top
     * of it.
     */
    int SEARCH_TIMEOUT_MS = 30000; //30 seconds
    private Settlement currSettlement;
    public String settlementsDetailUrl;
    /**
     * Full parsed result. It stays null until the first response or failure, and onCreate uses
     * that null to decide whether to fetch.
     */
    public List<SettlementDetail> mSettlementDetails;
    private TextView mTvCheckDate;
    private TextView mTvCheckNumber;
    private TextView mTvPayee;
    private Toolbar mToolbar;
    private SettlementDetailRecyclerViewAdapter mSettlementDetailRVAdapter;
    private RecyclerView mRvSettlementDetails;
    private RecyclerView.LayoutManager layoutManager;
    private RecyclerView.OnScrollListener onScrollListener;
    private ImageView mSortView;
    private SwipeRefreshLayout mSwipeRefresh;
    private RelativeLayout mProgress;
    private FrameLayout mFrameSettlementsDetail;
    /**
     * The next page loads once the last visible row is within this many rows of the end of the
     * loaded items.
     */
    private int visibleThreshold = 5;
    /**
     * Rows added per page: 40 on tablets, 20 elsewhere.
     */
    private int pageSize = App.isTablet() ? 40 : 20;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Crashlytics is started before the layout is inflated, so it is running for the rest of
        // setup.
        Fabric.with(this, new Crashlytics());
        //inflate content view
        setContentView(R.layout.activity_settlements_detail);

        //toolbar
        mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        ImageView logo = mToolbar.findViewById(R.id.actionbar_logo);
        logo.setImageResource(R.drawable.uv_shield);
        TextView txt = mToolbar.findViewById(R.id.actionbar_textview);
        // The default action bar title is copied into the toolbar's own TextView and then hidden,
        // so it is not shown twice.
        txt.setText(getSupportActionBar().getTitle());
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mSortView = findViewById(R.id.actionbar_sortview);
        mSortView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String[] _searchValues;
                // Carriers get a shorter column list, and the chosen position is passed to
                // SortResults as the index. So the order of each string array must match the
                // switch cases there.
                if (UserPermissions.getUserRole().equals("Carrier"))
                    _searchValues = getResources().getStringArray(R.array.settlements_detail_sort_columns_carrier);
                else
                    _searchValues = getResources().getStringArray(R.array.settlements_detail_sort_columns);

                SearchSortDialog dialog = new SearchSortDialog(new ArrayList<String>(Arrays.asList(_searchValues)), new SearchSortDialog.SearchSortDialogListener() {
                    @Override
                    public void onFinishSearchDialog(int result) {
                        // Sorting from the dialog rebinds the list (refreshAdapter true), so the
                        // adapter restarts at the first page in the new order.
                        SortResults(result, true);
                    }
                });

                Bundle args = new Bundle();
                dialog.show(getSupportFragmentManager(), dialog.getTag());
            }
        });
        // Kept hidden until BindListView finds at least one row to sort.
        mSortView.setVisibility(View.GONE);

        findViewById(R.id.actionbar_searchview).setVisibility(View.GONE);

        mProgress = (RelativeLayout) findViewById(R.id.settlementsDetailProgressView);

        //Set Orders Search URL
        settlementsDetailUrl = getString(R.string.web_service_root) + getResources().getString(R.string.settlements_detail_url);

        mTvCheckDate = (TextView) findViewById(R.id.tvCheckDate);
        mTvCheckNumber = (TextView) findViewById(R.id.tvCheckNumber);
        mTvPayee = (TextView) findViewById(R.id.tvPayee);

        //set up swipe refresh
        mSwipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swiperefresh);
        mRvSettlementDetails = (RecyclerView) findViewById(R.id.rvSettlementsDetailList);
        // Evaluated once per creation; a rotation recreates the activity and recomputes it.
        doubleListView = !App.isPortrait() || App.isTablet();

        // Saved state comes first; the intent extra is read only on a fresh start. If neither
        // supplies a settlement, the header stays blank.
        if (savedInstanceState != null){
            currSettlement = savedInstanceState.getParcelable("currSettlement");
        } else {
            //Get SelectedSettlement
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                if (extras.containsKey("settlement")) {
                    currSettlement = extras.getParcelable("settlement");
                }
            }
        }
        //show check date, check number and payee of the settlement
        if (currSettlement != null) {
            mTvCheckDate.setText(currSettlement.checkDate);
            mTvCheckNumber.setText(currSettlement.checkNum);
            mTvPayee.setText(currSettlement.payeeName + " (" + currSettlement.payeeId + ")");
        }

        //Check session token
        setPage();

        mSwipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The swipe spinner is stopped at once because PerformOrdersSearch shows its own
                // progress overlay.
                mSwipeRefresh.setRefreshing(false);
                PerformOrdersSearch();
            }
        });

        //Load Orders from call
        if (mSettlementDetails == null)
        {
            // The parsed list is not saved in onSaveInstanceState, so after recreation it is null
            // again and the details are fetched anew.
            PerformOrdersSearch();
        }
    }

    /**
     * PerformOrdersSearch
     */
    public void PerformOrdersSearch() {
        try {
            // The overlay stays up until BindListView's layout listener hides it, or until the
            // error path calls BindListView.
            showProgress(true);
            //build URL Query Parameters
            Uri.Builder myBuilder = Uri.parse(settlementsDetailUrl).buildUpon();

            // With no check number the request goes out without a filter parameter.
            if (currSettlement.checkNum != null && !currSettlement.checkNum.isEmpty()){
                myBuilder.appendQueryParameter("checkNum", currSettlement.checkNum);
            }
            //Create Http Request
            DeviceJsonArrayRequest request = new DeviceJsonArrayRequest(Request.Method.GET, myBuilder.toString(), null, new Response.Listener<JSONArray>() {
                @Override
                public void onResponse(JSONArray response) {
                    try {
                        // Parsing runs in doInBackground off the main thread; onPostExecute then
                        // sorts and binds on the main thread.
                        AsyncTask<JSONArray, Void, ArrayList<SettlementDetail>> parseJSON = new AsyncTask<JSONArray, Void, ArrayList<SettlementDetail>>() {
                            @Override
                            protected ArrayList<SettlementDetail> doInBackground(JSONArray... params) {
                                try {
                                    JSONArray data = params[0];
                                    ArrayList<SettlementDetail> orders = new ArrayList<>();

                                    Gson g = new Gson();
                                    //Fill and return orders array to be displayed
                                    for (int i = 0; i < data.length(); i++) {
                                        // Each element is turned back into a JSON string so Gson
                                        // can map it onto SettlementDetail. One bad element
                                        // throws, and the whole batch becomes null.
                                        SettlementDetail ord = g.fromJson(data.getJSONObject(i).toString(), SettlementDetail.class);
                                        orders.add(ord);
                                    }
                                    return orders;
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                    return null;
                                }
                            }

                            @Override
                            protected void onPostExecute(ArrayList<SettlementDetail> settlementDetails) {
                                super.onPostExecute(settlementDetails);
                                mSettlementDetails = settlementDetails;
                                // Default order is by order number (index 0 for both roles). The
                                // adapter is not refreshed here because BindListView follows at
                                // once. A failed parse yields no list; BindListView replaces it
                                // with an empty one.
                                if (settlementDetails != null)
                                    SortResults(0, false);
                                //bind list view to fragment
                                BindListView();
                            }
                        };
                        parseJSON.execute(response);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // A 401 only redirects to login. Every other failure binds whatever list is
                    // held, which is an empty one if nothing loaded before, so the empty view
                    // shows.
                    if (error.networkResponse != null && error.networkResponse.statusCode == 401) {
                        Toast.makeText(SettlementsDetailActivity.this, "Not authorized. Please log in again", Toast.LENGTH_LONG).show();
                        Intent myIntent = new Intent(SettlementsDetailActivity.this, LoginActivity.class);
                        startActivity(myIntent);
                    } else {
                        //bind list view to fragment
                        BindListView();
                        Toast.makeText(getApplicationContext(), "Failed to Connect", Toast.LENGTH_LONG).show();
                    }
                    Log.d("error", error.getMessage() + " " + error.getCause());
                }
            }, this);
            // The policy is set before the request is queued, so it applies from the first
            // attempt.
            request.setRetryPolicy(new DefaultRetryPolicy(SEARCH_TIMEOUT_MS, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            VolleyHttpClient.getInstance(App.getContext()).addToRequestQueue(request);
        } catch (Exception ex) {
            Log.e("error", "error");
        }
    }

    /**
     * SortResults
     */
    public void SortResults(final int index, boolean refreshAdapter) {
        // The overlay shown here is hidden only after a later bind lays out the list. Both callers
        // bind right after sorting: directly when refreshAdapter is true, otherwise through
        // onPostExecute.
        showProgress(true);
        //SORT BY USER SELECTION
        Collections.sort(mSettlementDetails, new Comparator<SettlementDetail>() {
            @Override
            public int compare(SettlementDetail lhs, SettlementDetail rhs) {
                int compareResult = 0;
                if(UserPermissions.getUserRole().equals("Carrier")) {
                    switch (index) {
                        //Sort by OrderNumber
                        case 0:
                            compareResult = lhs.orderId.compareToIgnoreCase(rhs.orderId);
                            break;
                        //Sort by Carrier Invoice Number
                        case 1:
                            compareResult = lhs.carrierInvoiceNum.compareToIgnoreCase(rhs.carrierInvoiceNum);
                            break;
                    }
                }
                else{
                    switch (index) {
                        //Sort by OrderNumber
                        case 0:
                            compareResult = lhs.orderId.compareToIgnoreCase(rhs.orderId);
                            break;
                        //Sort by Waybill
                        case 1:
                            compareResult = lhs.waybill.compareToIgnoreCase(rhs.waybill);
                            break;
                        //Sort by Tractor Id
                        case 2:
                            compareResult = lhs.tractorId.compareToIgnoreCase(rhs.tractorId);
                            break;
                        case 3:
                            compareResult = lhs.tractorType.compareToIgnoreCase(rhs.tractorType);
                            break;

                    }
                }
                // When isSortAscending is true the comparison is negated, flipping the order
                // produced by compareToIgnoreCase.
                return isSortAscending ? -compareResult : compareResult;
            }
        });

        if (refreshAdapter){
            BindListView();
        }
    }


    public void BindListView(){
        //use an empty list when no results were loaded
        if(mSettlementDetails == null)
        {
            mSettlementDetails = new ArrayList<>();
        }

        // Hides the progress overlay after the next layout pass of the list, then removes itself
        // so each bind hides the overlay once.
        mRvSettlementDetails.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                showProgress(false);
                mRvSettlementDetails.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });


        // The adapter starts with only the first page as a view of the full list. For example, 45
        // rows with a page size of 20 start it at rows 0 to 19.
        mSettlementDetailRVAdapter = new SettlementDetailRecyclerViewAdapter(this, mSettlementDetails.subList(0, Math.min(mSettlementDetails.size(), pageSize)));
        mRvSettlementDetails.setHasFixedSize(true);
        mRvSettlementDetails.setAdapter(mSettlementDetailRVAdapter);

        if (doubleListView) {
            layoutManager = new GridLayoutManager(this, 2);
        }
        else{
            layoutManager = new LinearLayoutManager(this);
        }
        mRvSettlementDetails.setLayoutManager(layoutManager);

        // The listener from an earlier bind is removed before a new one is attached, so repeated
        // binds do not stack loaders.
        mRvSettlementDetails.removeOnScrollListener(onScrollListener);
        onScrollListener = new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                int totalItemCount = layoutManager.getItemCount();
                int lastVisibleItem;
                if (doubleListView) {
                    lastVisibleItem = ((GridLayoutManager) layoutManager).findLastVisibleItemPosition();
                }
                else{
                    lastVisibleItem = ((LinearLayoutManager) layoutManager).findLastVisibleItemPosition();
                }

                //load the next page when nearing the end of the list
                if (totalItemCount <= (lastVisibleItem + visibleThreshold))
                {
                    // The next page starts at the adapter's current size. With 45 rows and a page
                    // size of 20, the loads are 20 to 40 and then 40 to 45. After that start
                    // equals end, nothing is added, and a zero-length range is reported.
                    final int start = mSettlementDetailRVAdapter.SettlementDetails.size();
                    final int end = Math.min(mSettlementDetails.size(), pageSize + start);
                    mSettlementDetailRVAdapter.SettlementDetails.addAll(mSettlementDetails.subList(start, end));
                    // Posting runs the notification after the current scroll callback returns,
                    // outside the scroll pass.
                    mRvSettlementDetails.post(new Runnable() {
                        @Override
                        public void run() {
                            mSettlementDetailRVAdapter.notifyItemRangeInserted(start, end - start);
                        }
                    });
                }
            }
        };

        mRvSettlementDetails.addOnScrollListener(onScrollListener);

        //show/hide no orders found view
        if(mSettlementDetails.isEmpty())
        {
            mSortView.setVisibility(View.GONE);
            findViewById(R.id.empty).setVisibility(View.VISIBLE);
            mRvSettlementDetails.setVisibility(View.GONE);
        }
        else {
            mSortView.setVisibility(View.VISIBLE);
            findViewById(R.id.empty).setVisibility(View.GONE);
            mRvSettlementDetails.setVisibility(View.VISIBLE);
        }
    }

    public void DownloadOrderAttachment(String orderId){
        //check whether has permission to access file storage (Android M and beyond)
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            if(DevicePermissions.hasDriveAccess()) {
                LoadOrderDocument(orderId);
            } else {
                // The result arrives in onRequestPermissionsResult
                selectedOrderId = orderId;
                requestPermissions(new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, REQUEST_WRITE_PERMISSION);
            }
        }
        else{
            LoadOrderDocument(orderId);
        }
    }

    /**
     * Downloads the document for one order as raw bytes, writes it to a file under the app's
     * external downloads folder and offers it to PDF viewers.
     */
    public void LoadOrderDocument(String orderId){
        Uri.Builder _uriBuilder = new Uri.Builder();
        //build URL Query Parameters
        _uriBuilder = Uri.parse(getString(R.string.web_service_root) + getString(R.string.order_doc_url)).buildUpon();
        _uriBuilder.appendQueryParameter("orderId", orderId);

        final DeviceInputStreamRequest request = new DeviceInputStreamRequest(Request.Method.GET, _uriBuilder.toString(), new Response.Listener<byte[]>()
        {
            @Override
            public void onResponse(byte[] response) {
                // view pdf
                try {
                    // Every document goes to the same file name, so a later download replaces the
                    // earlier file; FileOutputStream truncates it before writing.
                    File orderSumFile = new File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) + "/Vision2020", "OrderSummary");
                    // Creates the Vision2020 folder if it does not exist yet.
                    orderSumFile.getParentFile().mkdirs();

                    if (!orderSumFile.exists())
                        orderSumFile.delete();

                    orderSumFile.createNewFile();

                    //accesses a stream we use for writing to an output file (specify the path, put any data, copy to the output stream)
                    try (FileOutputStream fileOutputStream = new FileOutputStream(orderSumFile)) {
                        fileOutputStream.write(response);

                    } catch (IOException e) {
                        // A file that could not be written is not offered to a viewer.
                        Toast.makeText(SettlementsDetailActivity.this, "The document could not be saved.", Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent myIntent = new Intent(Intent.ACTION_VIEW);
                    // The file is exposed through the FileProvider authority named in resources;
                    // the read grant added below lets the chosen viewer open it.
                    Uri fileuri = FileProvider.getUriForFile(getApplicationContext(), getResources().getString(R.string.file_authority), orderSumFile);

                    myIntent.setDataAndType(fileuri, "application/pdf");
                    // NO_HISTORY keeps the viewer out of the back stack once the user leaves it.
                    myIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                    myIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                    // A chooser lets the user pick a PDF app each time.
                    Intent i = Intent.createChooser(myIntent, "Open File");
                    startActivity(i);
                }catch (Exception ex){
                    ex.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // As in the search request, a 401 redirects to login, and other failures hide the
                // overlay and show a toast.
                if(error.networkResponse != null && error.networkResponse.statusCode == 401)
                {
                    Toast.makeText(SettlementsDetailActivity.this, "Not authorized. Please log in again", Toast.LENGTH_LONG).show();
                    Intent myIntent = new Intent(SettlementsDetailActivity.this, LoginActivity.class);
                    startActivity(myIntent);
                }
                else{
                    showProgress(false);
                    Toast.makeText(getApplicationContext(), "Failed to Connect", Toast.LENGTH_LONG).show();
                }
                Log.d("error", error.getMessage() + " " + error.getCause());
            }
        }, null, this);

        // Same timeout and retry policy as the search request.
        request.setRetryPolicy(new DefaultRetryPolicy(SEARCH_TIMEOUT_MS, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        VolleyHttpClient.getInstance(App.getContext()).addToRequestQueue(request);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            // The toolbar's up arrow simply finishes this activity and returns to the previous
            // screen.
            case android.R.id.home:
                finish();
                return true;

        }
        return super.onOptionsItemSelected(item);
    }

    private void setPage(){
        //Invalid Session, go to LoginActivity
        if(!TokenCheck.isTokenValid()){
            Intent myIntent = new Intent(this, LoginActivity.class);
            startActivity(myIntent);
        }

    }

    /**
     * onBackPressed
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Registered here and removed in onPause, so token results are delivered only while this
        // activity is in the foreground.
        TokenCheck.RegisterTokenCheckListener(this);

    }

    /**
     * onTokenCheckResult
     * If result is invalid, finish activity and go to HomeActivity
     */
    @Override
    public void onTokenCheckResult(boolean result) {
        // An invalid token finishes this activity and opens HomeActivity. A valid result changes
        // nothing.
        if(!result){
            finish();
            Intent myIntent = new Intent(this, HomeActivity.class);
            startActivity(myIntent);
        }
    }

    /**
     * Cross-fades the progress overlay and the list over the system's short animation time.
     * Visibility is set before the fade and again at its end, so each view ends in the state asked
     * for.
     */
    public void showProgress(final boolean show) {
        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

        mProgress.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        mProgress.animate().setDuration(shortAnimTime).alpha(
                show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mProgress.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
            }
        });

        mRvSettlementDetails.setVisibility(show ? View.INVISIBLE : View.VISIBLE);
        mRvSettlementDetails.animate().setDuration(shortAnimTime).alpha(
                show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mRvSettlementDetails.setVisibility(show ? View.INVISIBLE : View.VISIBLE);
            }
        });
    }

    /**
     * onSaveInstanceState
     * @param savedInstanceState
     */
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        // Save UI state changes to the savedInstanceState.
        // This bundle will be passed to onCreate if the process is
        // killed and restarted.
        super.onSaveInstanceState(savedInstanceState);
        //Save custom objects
        savedInstanceState.putParcelable("currSettlement", currSettlement);
    }


    @Override
    protected void onPause() {
        // Removed before super.onPause, pairing with the registration in onResume.
        TokenCheck.UnregisterTokenCheckListener(this);
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            // Check which request we're responding to
        if (requestCode == REQUEST_WRITE_PERMISSION) {
            // Make sure the request was successful
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                //load order document with deferred menu item click
                LoadOrderDocument(selectedOrderId);
            }
        }
    }
    @Override
    public String getRequestReferrer() {
        // Both requests here receive this activity as their referrer, and it reports this fixed
        // label for them.
        return "settlementDetails";
    }

}
