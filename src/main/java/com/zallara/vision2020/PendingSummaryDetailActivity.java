/*
 * Shows one payee's pending summary and, below it, three detail lists fetched from a web service:
 * pending deductions, on-hold deductions and pending earnings. onCreate takes the PendingSummary
 * from saved state or the launching intent, fills the header text views from it, checks the token
 * and starts performSummaryDetailSearch. The Volley response is parsed with Gson into
 * mSummaryDetail, and BindListView then wires each list to its own RecyclerView, empty-state view
 * and adapter. The progress overlay is shown when the request starts and hidden by layout
 * listeners after binding. While resumed, the activity receives TokenCheck results and leaves for
 * HomeActivity when a check fails.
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
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.zallara.vision2020.adapters.PendingSummaryDetailRecyclerViewAdapter;
import com.zallara.vision2020.models.PendingEarningDeduction;
import com.zallara.vision2020.models.PendingSummary;
import com.zallara.vision2020.models.PendingSummaryDetail;
import com.zallara.vision2020.permissions.TokenCheck;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Implements TokenCheckListener to react to token checks while resumed, and RequestReferrer to
 * supply a fixed referrer name.
 */
public class PendingSummaryDetailActivity extends AppCompatActivity implements TokenCheck.TokenCheckListener, Utility.RequestReferrer {

    private Toolbar mToolbar;
    private TextView mTvPayeeId;
    private TextView mTvPayeeName;
    private TextView mTvPayeeTerminal;
    private TextView mTvUnpaidSettlements;
    private TextView mTvPendingDeductions;
    private TextView mTvPendingEarnings;
    private TextView mTvDifference;
    private TextView mTvPDOnHold;
    private RecyclerView mRVPendingDeductionsDetails;
    private RecyclerView mRVPendingOnHoldDeducDetails;
    private RecyclerView mRVPendingEarningsDetails;
    private RelativeLayout mProgress;
    private ImageView mSortView;
    /**
     * The summary row this screen details; it is the only state written to the saved-instance
     * bundle, so the detail lists are fetched again after recreation.
     */
    private PendingSummary currentSummary;

    public String pendingSummaryDetailUrl;
    private PendingSummaryDetail mSummaryDetail;
    public List<PendingEarningDeduction> mPendingDeductionsList;
    public List<PendingEarningDeduction> mPendingOnHoldDeducList;
    public List<PendingEarningDeduction> mPendingEarningsList;
    private PendingSummaryDetailRecyclerViewAdapter mPendingDetailRVAdapter;
    /**
     * Socket timeout per request attempt in milliseconds, so 30000 is 30 seconds.
     */
    int SEARCH_TIMEOUT_MS =30000;

    /**
     * Computed in onCreate from orientation and device type.
     */
    private boolean doubleListView = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Fabric.with(this, new Crashlytics());

        setContentView(R.layout.activity_pending_summary_detail);

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        ImageView appIcon = (ImageView)mToolbar.findViewById(R.id.actionbar_logo);
        appIcon.setImageResource(R.drawable.uv_shield);
        TextView titleText = (TextView)mToolbar.findViewById(R.id.actionbar_textview);
        // The toolbar's own title view takes the action bar title before the built-in title is
        // switched off, so the title is drawn once, in the custom layout.
        titleText.setText(getSupportActionBar().getTitle());
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mSortView = (ImageView) findViewById(R.id.actionbar_sortview);
        // Sort and search controls from the shared toolbar layout are hidden on this screen.
        mSortView.setVisibility(View.GONE);
        findViewById(R.id.actionbar_searchview).setVisibility(View.GONE);

        // Progress bar.
        mProgress = (RelativeLayout) findViewById(R.id.pendingDetailProgressView);

        // Full endpoint is the service root string followed by the detail path string; the payee
        // query parameter is added per request.
        pendingSummaryDetailUrl = this.getString(R.string.web_service_root) + getResources().getString(R.string.pending_detail_url);

        mTvPayeeId = (TextView) findViewById(R.id.tvPayeeId);
        mTvPayeeName = (TextView) findViewById(R.id.tvPayeeName);
        mTvPayeeTerminal = (TextView) findViewById(R.id.tvPayeeTerminal);
        mTvUnpaidSettlements = (TextView) findViewById(R.id.tvUnpaidSettlements);
        mTvPendingDeductions = (TextView) findViewById(R.id.tvPendingDeductions);
        mTvPDOnHold = (TextView) findViewById(R.id.tvPDOnHold);
        mTvPendingEarnings = (TextView) findViewById(R.id.tvPendingEarnings);
        mTvDifference = (TextView) findViewById(R.id.tvDifference);
        mRVPendingDeductionsDetails = (RecyclerView) findViewById(R.id.rvDeductionDetails);
        mRVPendingOnHoldDeducDetails = (RecyclerView) findViewById(R.id.rvDeductionOnHoldDetails);
        mRVPendingEarningsDetails = (RecyclerView) findViewById(R.id.rvEarnings);

        // True unless the device is in portrait and is not a tablet; a phone in landscape or any
        // tablet gives true.
        doubleListView = (App.isPortrait() && !App.isTablet())?false:true;

        // If saved in state, get the current summary.
        if (savedInstanceState != null) {
            // Saved state wins over the intent, so a rotated screen keeps the summary it was
            // opened with.
            currentSummary = savedInstanceState.getParcelable("currentSummary");
        } else {
            // Get pending summary from bundle.
            Bundle extras = getIntent().getExtras();
            // Without the extra, currentSummary stays null and the header views keep their layout
            // defaults.
            if (extras != null && extras.containsKey("pendingSummary")) {
                currentSummary = extras.getParcelable("pendingSummary");
            }
        }

        // Set values in UI.
        if (currentSummary != null) {
            // The payee id is shown in parentheses, for example an id of 1234 is displayed as
            // "(1234)".
            mTvPayeeId.setText("(" + currentSummary.payeeId + ")");
            mTvPayeeName.setText(currentSummary.payeeName);
            mTvPayeeTerminal.setText(currentSummary.terminalId);
            mTvUnpaidSettlements.setText(currentSummary.unpaidSettlementsDisplay);
            mTvPendingDeductions.setText(currentSummary.pendingDeductionsDisplay);
            mTvPDOnHold.setText(currentSummary.onHoldDeductionsDisplay);
            mTvPendingEarnings.setText(currentSummary.pendingEarningsDisplay);
            mTvDifference.setText(currentSummary.differenceDisplay);
        }

        // setPage only launches LoginActivity when the token is invalid; this activity is not
        // finished and still issues the request below.
        setPage();

        // Call API to populate the pending summary detail.
        if (mPendingDeductionsList == null && mPendingOnHoldDeducList == null && mPendingEarningsList == null) {
            // The lists stay null until BindListView runs, so a newly created activity, including
            // a recreated one, requests the detail.
            performSummaryDetailSearch();
        }
    }

    public void performSummaryDetailSearch(){
        try {
            // The overlay is shown first so it covers the screen for the whole network round trip.
            showProgress(true);

            Uri.Builder urlBuilder = Uri.parse(pendingSummaryDetailUrl).buildUpon();
            // Only a non-null, non-empty payee id adds the parameter, giving the endpoint plus
            // "?payeeId=1234"; otherwise the bare endpoint is requested.
            if (currentSummary.payeeId != null && !currentSummary.payeeId.isEmpty()) {
                urlBuilder.appendQueryParameter("payeeId", currentSummary.payeeId);
            }

            // Passing this activity as the context adds its class name as Referer.
            DeviceJsonObjectRequest jsObjRequest = new DeviceJsonObjectRequest(
                    Request.Method.GET,
                    urlBuilder.toString(),
                    null,
                    // Success listener.
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            Gson gson = new Gson();
                            Log.d("Detail", response.toString());
                            // Gson maps JSON keys onto PendingSummaryDetail fields by name; keys
                            // with no matching field are skipped and absent keys leave fields at
                            // their defaults.
                            mSummaryDetail = gson.fromJson(response.toString(), PendingSummaryDetail.class);

                            // Volley delivers responses on the main thread, so binding views here
                            // is allowed.
                            BindListView();
                        } // end onResponse().
                    },

                    // Error listener.
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // networkResponse is null when no HTTP response arrived, as on a
                            // timeout, so only a real 401 status sends the user to log in again.
                            if ((error.networkResponse != null) && (error.networkResponse.statusCode == 401)) {
                                Toast.makeText(PendingSummaryDetailActivity.this,
                                        "Not authorized. Please log in again",
                                        Toast.LENGTH_LONG
                                ).show();
                                Intent intent = new Intent(PendingSummaryDetailActivity.this, LoginActivity.class);
                                startActivity(intent);
                            } else{
                                // Binding with mSummaryDetail unchanged, null if nothing was
                                // loaded before, shows the empty-state views and lets the layout
                                // listeners hide the overlay.
                                BindListView();
                                Toast.makeText(
                                        getApplicationContext(),
                                        "Failed to Connect",
                                        Toast.LENGTH_LONG
                                ).show();
                            }
                            Log.d("error", error.getMessage() + " " + error.getCause());
                        } // end onErrorResponse().
                    } // end error listener.
                ,this
            );


            // Each attempt may wait SEARCH_TIMEOUT_MS before Volley treats it as timed out, then
            // Volley's default retry count and backoff multiplier decide whether and how long it
            // tries again.
            jsObjRequest.setRetryPolicy(
                    new DefaultRetryPolicy(
                        SEARCH_TIMEOUT_MS,
                        DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
                    )
            );

            // The request is queued and runs asynchronously; the listeners above are called later,
            // after this method has returned.
            VolleyHttpClient.getInstance(App.getContext()).addToRequestQueue(jsObjRequest);

        } catch (Exception err) {
            // Any exception while building or queuing the request is only logged here, and neither
            // listener runs for it.
            Log.e("error", "error");
        }
    }

    /**
     * Called from both the success and failure paths; it may run with or without a loaded detail,
     * and rebuilds all three adapters each time.
     */
    public void BindListView() {
        // Empty defaults keep the isEmpty checks below working when no detail has been loaded.
        if(mPendingDeductionsList == null)
            mPendingDeductionsList = new ArrayList<>();

        if(mPendingOnHoldDeducList == null)
            mPendingOnHoldDeducList = new ArrayList<>();

        if(mPendingEarningsList == null)
            mPendingEarningsList = new ArrayList<>();


        // No detail is loaded when the request failed.
        if (mSummaryDetail != null) {
            // The fields now reference the detail's own lists, so the adapters below show exactly
            // what Gson parsed.
            mPendingDeductionsList = mSummaryDetail.pendingDeductionsList;
            mPendingOnHoldDeducList = mSummaryDetail.pendingOnHoldDeducList;
            mPendingEarningsList = mSummaryDetail.pendingEarningsList;
        }


        // Hide the progress view once the lists have been laid out.
        mRVPendingDeductionsDetails.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // Fires on the next layout pass after the lists are bound, fading the
                        // overlay out; removing the listener stops later layouts from hiding it
                        // again.
                        showProgress(false);
                        mRVPendingDeductionsDetails.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                });

        mRVPendingOnHoldDeducDetails.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        showProgress(false);
                        mRVPendingDeductionsDetails.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                });

        mRVPendingEarningsDetails.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        showProgress(false);
                        mRVPendingDeductionsDetails.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                });


        // An empty list swaps in its placeholder and sets the RecyclerView to GONE so it takes no
        // space; the same pattern repeats for the other two lists.
        if (mPendingDeductionsList.isEmpty()) {
            findViewById(R.id.emptyDeductions).setVisibility(View.VISIBLE);
            mRVPendingDeductionsDetails.setVisibility(View.GONE);
        } else {
            findViewById(R.id.emptyDeductions).setVisibility(View.GONE);
            mRVPendingDeductionsDetails.setVisibility(View.VISIBLE);
        }

        // Create adapter.
        mPendingDetailRVAdapter = new PendingSummaryDetailRecyclerViewAdapter(
                this,
                "mPendingDeductionsList",
                mPendingDeductionsList
        );
        // The adapter receives the list's field name as a label alongside the list itself.
        mRVPendingDeductionsDetails.setAdapter(mPendingDetailRVAdapter);

        // Each RecyclerView gets its own LayoutManager because one manager cannot be attached to
        // two views; returning false stops this list from scrolling vertically by itself.
        LinearLayoutManager llm = new LinearLayoutManager(this) {
            @Override
            public boolean canScrollVertically() {
                return false;
            }
        };

        mRVPendingDeductionsDetails.setLayoutManager(llm);


        if (mPendingOnHoldDeducList.isEmpty()) {
            findViewById(R.id.emptyDeductionsOnHold).setVisibility(View.VISIBLE);
            mRVPendingOnHoldDeducDetails.setVisibility(View.GONE);
        } else {
            findViewById(R.id.emptyDeductionsOnHold).setVisibility(View.GONE);
            mRVPendingOnHoldDeducDetails.setVisibility(View.VISIBLE);
        }

        // The field is reassigned for each list, so after binding it holds the earnings adapter.
        mPendingDetailRVAdapter = new PendingSummaryDetailRecyclerViewAdapter(
                this,
                "mPendingOnHoldDeducList",
                mPendingOnHoldDeducList
        );
        mRVPendingOnHoldDeducDetails.setAdapter(mPendingDetailRVAdapter);

        LinearLayoutManager llm3 = new LinearLayoutManager(this) {
            @Override
            public boolean canScrollVertically() {
                return false;
            }
        };

        mRVPendingOnHoldDeducDetails.setLayoutManager(llm3);

        if (mPendingEarningsList.isEmpty()) {
            findViewById(R.id.emptyEarnings).setVisibility(View.VISIBLE);
            mRVPendingEarningsDetails.setVisibility(View.GONE);
        } else {
            findViewById(R.id.emptyEarnings).setVisibility(View.GONE);
            mRVPendingEarningsDetails.setVisibility(View.VISIBLE);


            // Pad the bottom of the earnings list by 8 dips per item, at least 200 dips.
            int numEarnings = mPendingDeductionsList.size() + mPendingOnHoldDeducList.size() + mPendingEarningsList.size();
            int heightDips = numEarnings * 8;
            if (heightDips < 200) {
                heightDips = 200;
            }
            float density = getResources().getDisplayMetrics().density;
            // Converts dips to pixels with the screen density; 200 dips at density 2.0 become 400
            // pixels of bottom padding.
            int height = (int) (heightDips * density);
            mRVPendingEarningsDetails.setPadding(0, 0, 0, height);
        }


        mPendingDetailRVAdapter = new PendingSummaryDetailRecyclerViewAdapter(
                this,
                "mPendingEarningsList",
                mPendingEarningsList
        );
        mRVPendingEarningsDetails.setAdapter(mPendingDetailRVAdapter);

        LinearLayoutManager llm2 = new LinearLayoutManager(this) {
            @Override
            public boolean canScrollVertically() {
                return false;
            }
        };

        // Layout managers are set after the adapters; the RecyclerView lays out items once both
        // are present.
        mRVPendingEarningsDetails.setLayoutManager(llm2);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The up arrow enabled in onCreate closes this screen and returns to the previous
                // activity.
                finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void setPage(){
        // Static token check; on failure LoginActivity is pushed on top while this activity stays
        // in the back stack.
        if (!TokenCheck.isTokenValid())
            startActivity(new Intent(PendingSummaryDetailActivity.this, LoginActivity.class));
    }

    /**
     * Shows or hides the progress view with a fade.
     */
    public void showProgress(final boolean show) {
        // Fade length is the platform's short animation duration.
        int defShortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
        // Visibility is set before the fade so a view being shown is visible while its alpha
        // rises; INVISIBLE keeps the overlay's space in the layout, unlike GONE.
        mProgress.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        mProgress.animate()
                .setDuration(defShortAnimTime)
                .alpha(show ? 1 : 0)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Reapplies the final visibility once the fade completes.
                        mProgress.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
                    }
                });
    }

    @Override
    protected void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Stored under the same key onCreate reads back from the saved bundle.
        bundle.putParcelable("currentSummary", currentSummary);
    }

    @Override
    public void onTokenCheckResult(boolean result) {
        // A failed check finishes this activity and opens HomeActivity; a passing check changes
        // nothing.
        if (result != true) {
            finish();
            Intent intent = new Intent(this, HomeActivity.class);
            startActivity(intent);
        }
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registering here and unregistering in onPause limits token callbacks to while this
        // screen is in the foreground.
        TokenCheck.RegisterTokenCheckListener(this);
    }

    @Override
    protected void onPause() {
        // Unregistered before the superclass call so no callback arrives while the activity is
        // pausing.
        TokenCheck.UnregisterTokenCheckListener(this);
        super.onPause();
    }

    @Override
    public String getRequestReferrer() {
        // Fixed name this activity reports through Utility.RequestReferrer.
        return "pendingSummaryDetails";
    }
}
