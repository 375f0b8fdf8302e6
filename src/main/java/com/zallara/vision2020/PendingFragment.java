/*
 * Shows the pending settlement summaries as a list that fills in page by page and can be
 * re-sorted. On view creation, initParams sets the terminal and payee filters from saved state, or
 * from the user's permissions and stored settings. performSummarySearch then sends a Volley GET
 * with those filters and parses the JSON array into PendingSummary objects on a background
 * AsyncTask. The result is sorted by payee id and handed to BindListView, which builds the adapter
 * and layout manager and adds a scroll listener that appends the next page as the user nears the
 * end. The filter fields are shared state: setFilterValues, onSaveInstanceState and initParams all
 * read or write them under the same three keys.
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
import com.zallara.vision2020.adapters.PendingSummaryRecyclerViewAdapter;
import com.zallara.vision2020.models.PendingSummary;
import com.zallara.vision2020.models.UserRole;
import com.zallara.vision2020.permissions.UserPermissions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;

public class PendingFragment extends Fragment {

	private SettlementsActivity activity;
	private View mRoot;
	private SwipeRefreshLayout mSwipeRefresh;
	private RelativeLayout mProgress;

	public List<PendingSummary> mPendingSummaries;
	protected RecyclerView mRvPendingSummary;
	private PendingSummaryRecyclerViewAdapter mPendingRVAdapter;
	
    public String pendingSearchUrl;
    /**
     * Thirty seconds, used as the initial timeout in the request's retry policy.
     */
    int SEARCH_TIMEOUT_MS = 30 * 1000;

    public String mParamTerminalDesc;
	public String mParamTerminalId;
    public String mParamPayeeId;

	public String sortCol;
	public boolean isSortAscending;

	private Context context;
	private RecyclerView.OnScrollListener onScrollListener;
	private RecyclerView.LayoutManager layoutManager;
	/**
	 * Number of rows left before the end of the visible list at which the next page is appended.
	 */
	private int visibleThreshold = 5;
	private int pageSize = App.isTablet()? 40 : 20;
	/**
	 * True in landscape or on a tablet, where BindListView uses a two-column grid instead of a
	 * single column; the scroll listener casts the layout manager to match.
	 */
	private boolean doubleListView = false;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		activity = (SettlementsActivity) getActivity();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		mRoot = inflater.inflate(R.layout.fragment_pending_content, container, false);
		context = getActivity();
		activity = (SettlementsActivity)getActivity();
		setHasOptionsMenu(true);

		// Set again further down with the same expression, so the value used by BindListView is
		// the one computed there.
		doubleListView = !App.isPortrait() || App.isTablet();

		mProgress = (RelativeLayout)mRoot.findViewById(R.id.pendingProgressView);
		mRvPendingSummary = (RecyclerView)mRoot.findViewById(R.id.rvPendingList);

		pendingSearchUrl = getString(R.string.web_service_root) + getResources().getString(R.string.pending_search_url);

		mSwipeRefresh = (SwipeRefreshLayout)mRoot.findViewById(R.id.pendingSwipeRefresh);
		mRvPendingSummary = (RecyclerView)mRoot.findViewById(R.id.rvPendingList);

		doubleListView = !App.isPortrait() || App.isTablet();

		mSwipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// The swipe spinner is stopped at once because progress is shown by this
				// fragment's own overlay instead.
				mSwipeRefresh.setRefreshing(false);
				performSummarySearch();
			}
		});

		initParams(savedInstanceState);

		// A fragment instance whose view is rebuilt still holds its earlier list, so it rebinds
		// without a new request; only a fresh instance fetches.
		if(mPendingSummaries==null)
			performSummarySearch();
		else
			BindListView();

		return mRoot;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	public void performSummarySearch() {

		try {

			showProgress(true);

			// Filters go on as query parameters. The terminal filter is sent only for the Employee
			// and Agent roles; the payee filter is sent for any role. Both are skipped when null
			// or empty.
			Uri.Builder builder = Uri.parse(pendingSearchUrl).buildUpon();

			List<String> list = Arrays.asList("Employee", "Agent");
			String userRole = UserPermissions.getUserRole();
			if(list.contains(userRole) && mParamTerminalId!=null&&!mParamTerminalId.isEmpty())
				builder.appendQueryParameter("terminalId", mParamTerminalId);

			if(mParamPayeeId!=null&&!mParamPayeeId.isEmpty())
				builder.appendQueryParameter("payeeId", mParamPayeeId);

			DeviceJsonArrayRequest req = new DeviceJsonArrayRequest(Request.Method.GET, builder.toString(), null,
					new Response.Listener < JSONArray > () {
						@Override
						public void onResponse(JSONArray response) {

							try {

								// Gson parsing of the array runs in doInBackground, and the fields
								// and views are updated in onPostExecute. If any element fails to
								// parse, the whole result becomes null rather than a partial list.
								AsyncTask<JSONArray, Void, ArrayList<PendingSummary>> task =
										new AsyncTask<JSONArray, Void, ArrayList<PendingSummary>>() {
									@Override
									protected ArrayList<PendingSummary> doInBackground(JSONArray... params) {
										try {
											JSONArray response = params[0];
											ArrayList < PendingSummary > summaries = new ArrayList < PendingSummary > ();
											Gson g = new Gson();
											for (int i = 0; i < response.length(); i++) {
												String json = response.getJSONObject(i).toString();
												PendingSummary summary = g.fromJson(json, PendingSummary.class);
												summaries.add(summary);
											}
											return summaries;
										} catch(Exception ex) {
											ex.printStackTrace();
										}
										return null;
									}

									@Override
									protected void onPostExecute(ArrayList<PendingSummary> pendingSummaries) {
										super.onPostExecute(pendingSummaries);
										mPendingSummaries = pendingSummaries;
										// A failed parse yields no list; BindListView replaces it with an empty one
										if (pendingSummaries != null)
											SortResults(0,false);
										BindListView();
									}
								};

								task.execute(response);

							} catch(Exception ex) {
								ex.printStackTrace();
							}
						}
					}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					// A 401 opens the login screen. A 400 whose body contains "require" shows the
					// server text and opens the filter panel so the user can supply the missing
					// filter. Any other failure binds whatever list is held, or an empty one, and
					// reports a connection failure.
					if ((error.networkResponse != null) && (error.networkResponse.statusCode == 401)) {
						Toast.makeText(context, "Not authorized. Please log in again", Toast.LENGTH_LONG).show();
						Intent intent = new Intent(context, LoginActivity.class);
	                    startActivity(intent);
					} else if ((error.networkResponse != null) && (error.networkResponse.statusCode == 400) && (new String(error.networkResponse.data).contains("require"))) {
						Toast.makeText(context, new String(error.networkResponse.data), Toast.LENGTH_LONG).show();
						BindListView();
						activity.mClOpenFilter.callOnClick();
					} else {
						BindListView();
						Toast.makeText(context, "Failed to Connect" , Toast.LENGTH_LONG).show();
					}
					Log.d("error", error.getMessage() + " " + error.getCause());
				}
			}, context);

			// The timeout is 30 000 ms with one retry and a backoff multiplier of 1, so the retry
			// also waits 30 000 ms.
			req.setRetryPolicy(new DefaultRetryPolicy(SEARCH_TIMEOUT_MS, 1, 1f));
			VolleyHttpClient.getInstance(App.getContext()).addToRequestQueue(req);

		} catch (Exception ex) {
			Log.e("error","error");
		}
	}

	/**
	 * Sorts mPendingSummaries in place. Columns 0 to 2 compare text while ignoring case, A to Z.
	 * Columns 3 to 7 compare p2 with p1, so they run largest first. isSortAscending negates either
	 * result. Any other index returns 0, and because Collections.sort is stable the order stays
	 * unchanged. The compared field must be non-null on every item, or compare throws. The list
	 * must already exist.
	 */
	public void SortResults(final int colIndex, boolean doBind) {
		showProgress(true);
		Collections.sort(mPendingSummaries, new Comparator<PendingSummary>() {
			@Override
			public int compare(PendingSummary p1, PendingSummary p2) {
				int ret = 0;
				switch( colIndex ){
					case 0:
						ret = p1.payeeId.compareToIgnoreCase(p2.payeeId);
						break;
					case 1:
						ret = p1.payeeName.compareToIgnoreCase(p2.payeeName);
						break;
					case 2:
						ret = p1.terminalId.compareToIgnoreCase(p2.terminalId);
						break;
					case 3:
						ret = p2.unpaidSettlements.compareTo(p1.unpaidSettlements);
						break;
					case 4:
						ret = p2.pendingDeductions.compareTo(p1.pendingDeductions);
						break;
					case 5:
						ret = p2.onHoldDeductions.compareTo(p1.onHoldDeductions);
						break;
					case 6:
						ret = p2.pendingEarnings.compareTo(p1.pendingEarnings);
						break;
					case 7:
						ret = p2.difference.compareTo(p1.difference);
						break;
				}
				if( isSortAscending == true) {
					ret = -ret;
				}
				return ret;
			}
		});
		if(doBind) BindListView();
	}

	/**
	 * Can run more than once per view: after each fetch, after an error, after a sort with doBind,
	 * and on view recreation. Each call builds a new adapter and layout manager from
	 * mPendingSummaries.
	 */
	public void BindListView() {

		if( mPendingSummaries == null)
			mPendingSummaries = new ArrayList < PendingSummary > ();

		// hide the progress once the list has been laid out
		mRvPendingSummary.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
            public void onGlobalLayout() {
				showProgress(false);
				// The listener removes itself, so the overlay is hidden after the first layout
				// pass only and does not react to later scrolls or relayouts.
				mRvPendingSummary.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });

		mPendingRVAdapter = new PendingSummaryRecyclerViewAdapter(context, mPendingSummaries);
		mRvPendingSummary.setHasFixedSize(true);
		mRvPendingSummary.setAdapter(mPendingRVAdapter);

		if (doubleListView) {
			layoutManager = new GridLayoutManager(activity, 2);
		} else{

			layoutManager = new LinearLayoutManager(activity);
		}
		mRvPendingSummary.setLayoutManager(layoutManager);

		// The previous listener is removed first so repeated binds do not stack listeners that
		// would each append a page. On the first call the field is still null.
		mRvPendingSummary.removeOnScrollListener(onScrollListener);
		onScrollListener = new RecyclerView.OnScrollListener() {
			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				super.onScrolled(recyclerView, dx, dy);

				final int totalItemCount = layoutManager.getItemCount();
				int lastVisibleItem;
				if(doubleListView){
					lastVisibleItem = ((GridLayoutManager)layoutManager).findLastVisibleItemPosition();
				}else {
					lastVisibleItem = ((LinearLayoutManager) layoutManager).findLastVisibleItemPosition();
				}

				// Paging example with pageSize 20 and 45 items: when the adapter list holds 20 and
				// the last visible position is 15 or more, start is 20 and end is min(45, 40) =
				// 40, so items 20 to 39 are appended. The next page takes items 40 to 44. Once
				// start equals the full size, the range is empty.
				if (totalItemCount <= (lastVisibleItem + visibleThreshold)) {

					final int start = mPendingRVAdapter.pendingSummaries.size();
					final int end = Math.min(mPendingSummaries.size(), start + pageSize);

					mPendingRVAdapter.pendingSummaries.addAll(mPendingSummaries.subList(start, end));

					// The insert notification is posted rather than made directly, because
					// RecyclerView does not accept adapter change notifications while it is still
					// handling a scroll callback.
					mRvPendingSummary.post(new Runnable() {
						@Override
						public void run() {
							mPendingRVAdapter.notifyItemRangeInserted(start, end-start);
						}
					});
				}
			}
		};
		mRvPendingSummary.addOnScrollListener(onScrollListener);

		View tv =null;
		if (mPendingSummaries.isEmpty()){
			// The sort control in the activity is shown only while there are rows to sort.
			activity.mSortView.setVisibility(View.GONE);
			tv = mRoot.findViewById(R.id.empty);
			tv.setVisibility(View.VISIBLE);
			mRvPendingSummary.setVisibility(View.GONE);
		}
		else {
			activity.mSortView.setVisibility(View.VISIBLE);
			tv = mRoot.findViewById(R.id.empty);
			tv.setVisibility(View.GONE);
			mRvPendingSummary.setVisibility(View.VISIBLE);
		}
	}

	protected PendingSummary selectedSummary;
	
    public void showProgress(final boolean show) {
    	// getResources needs an attached fragment, so calls that arrive after detachment, such as
    	// a late network callback, do nothing.
    	if(isAdded()) {
    		int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
	        mProgress.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
	        mProgress.animate().setDuration(shortAnimTime).alpha(show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
	            @Override
	            public void onAnimationEnd(Animator animation) {
	            	// Visibility is set again when the fade ends, so the final state matches the
	            	// last request even if animations overlap.
	            	mProgress.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
	            }
	        });
    	} 
    }

	/**
	 * Reads the three filter values from a result Intent under the same keys used for the saved
	 * state. A missing extra sets its field to null, which leaves that filter off the next search.
	 */
	protected void setFilterValues(Intent data) {
        mParamTerminalDesc = data.getStringExtra("mParamTerminalDesc");
		mParamTerminalId = data.getStringExtra("mParamTerminalId");
		mParamPayeeId = data.getStringExtra("mParamPayeeId");
    }

	/**
	 * Writes the same keys and values as onSaveInstanceState into a Bundle supplied by the caller.
	 */
	protected void populateFilter(Bundle savedInstanceState) {
        savedInstanceState.putString("mParamTerminalDesc", mParamTerminalDesc);
    	savedInstanceState.putString("mParamTerminalId", mParamTerminalId);
        savedInstanceState.putString("mParamPayeeId", mParamPayeeId);
    }

    /**
     * Save our parameter selections and criteria before the fragment/app is terminated
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putString("mParamTerminalDesc", mParamTerminalDesc);
    	savedInstanceState.putString("mParamTerminalId", mParamTerminalId);
        savedInstanceState.putString("mParamPayeeId", mParamPayeeId);
    }
    
    private void initParams(Bundle savedInstanceState){
        // Saved state takes priority over permissions and stored settings, so a recreated fragment
        // keeps the user's current filter.
        if(savedInstanceState != null) {

			mParamTerminalDesc = savedInstanceState.getString("mParamTerminalDesc");
			mParamTerminalId = savedInstanceState.getString("mParamTerminalId");
			mParamPayeeId = savedInstanceState.getString("mParamPayeeId");

		}else {

			if (UserPermissions.getTerminals().size() == 1) {

				// Each terminal entry is split on commas, with the id first and the description
				// second, so "T1,North" gives id T1 and description North. An entry without a
				// comma throws here. The pair is stored only if no description was stored before.
				String terminalVal = (String) UserPermissions.getTerminals().toArray()[0];
				mParamTerminalDesc = terminalVal.split(",")[1];
				mParamTerminalId = terminalVal.split(",")[0];
				if (AppSettings.getString(getString(R.string.param_terminal_desc_pending),"").isEmpty()) {
					AppSettings.putString(getString(R.string.param_terminal_desc_pending), mParamTerminalDesc);
					AppSettings.putString(getString(R.string.param_terminal_pending), mParamTerminalId);
				}

			} else {

				mParamTerminalDesc = AppSettings.getString(getString(R.string.param_terminal_desc_pending), "");
				mParamTerminalId = AppSettings.getString(getString(R.string.param_terminal_pending), "");

			}

			// One payee is always used. With several payees, only the owner role gets all of them
			// joined, and other roles keep the field as it was, null on a fresh instance. With
			// none, the stored setting is used.
			if (UserPermissions.getPayeeIds().size() == 1) {

				mParamPayeeId = (String) UserPermissions.getPayeeIds().toArray()[0];
				if (AppSettings.getString(getString(R.string.param_payee_pending),"").isEmpty()) {
					AppSettings.putString(getString(R.string.param_payee_pending), mParamPayeeId);
				}

			} else if (UserPermissions.getPayeeIds().size() > 1) {

				UserRole role = UserRole.findByLabel(UserPermissions.getUserRole());

				if(UserRole.OWNER.equals(role)){

					// The collection's toString is turned into a comma list, so [P1, P2] becomes
					// "P1, P2". For the owner role this value is stored every time, unlike the
					// single-payee case.
					mParamPayeeId = UserPermissions.getPayeeIds().toString();
					mParamPayeeId = mParamPayeeId.replace("[", "");
					mParamPayeeId = mParamPayeeId.replace("]", "");
					mParamPayeeId = mParamPayeeId.trim();
					AppSettings.putString(getString(R.string.param_payee_pending), mParamPayeeId);

				}

			} else {

				mParamPayeeId = AppSettings.getString(getString(R.string.param_payee_pending), "");

			}

		}

    }

}
