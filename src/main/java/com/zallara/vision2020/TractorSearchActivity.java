/*
 * Runs a tractor search screen with two tabs, a list and a map, both fed by one shared result
 * list, mTractors. The search filter lives in the mParam fields. initParams fills them from saved
 * state or from app settings. The filter screen edits them and hands them back through
 * onActivityResult. Every filter change ends in PerformTractorSearch, which sends a GET query,
 * parses the JSON reply off the main thread, stores the tractors and notifies the registered
 * listeners. Sorting reorders mTractors in place and notifies the sort listeners. CallWithTractor
 * posts a call log entry and then dials, asking for the call permission when needed. Token checks
 * on create and resume send the user to login or home.
 */
package com.zallara.vision2020;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.widget.Autocomplete;
import com.google.android.libraries.places.widget.AutocompleteActivity;
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.zallara.vision2020.dialogs.SearchSortDialog;
import com.zallara.vision2020.models.Tractor;
import com.zallara.vision2020.models.UserRole;
import com.zallara.vision2020.permissions.DevicePermissions;
import com.zallara.vision2020.permissions.TokenCheck;
import com.zallara.vision2020.permissions.UserPermissions;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

/**
 * Activity hosting the list and map fragments; it implements TokenCheckListener so token checks
 * can close it, and RequestReferrer so the requests it creates can report where they came from.
 */
public class TractorSearchActivity extends NavViewActivity
        implements TokenCheck.TokenCheckListener,
                   Utility.RequestReferrer {
    public static final String TAG = TractorSearchActivity.class.getSimpleName();
    private Toolbar mToolbar;
    private PopupMenu mPopup;
    private TabLayout mTabLayout;
    public ViewPager mViewPager;
    private DrawerLayout mDrawerLayout;
    private ImageView mSearchView, mSortView;
    private RelativeLayout mProgress;
    private FrameLayout mFrameTractorSearch;
    /**
     * Created on first registration; fragments add themselves here and are called after every
     * search result. Nothing in this class removes entries, and a listener added twice is notified
     * twice.
     */
    private ArrayList<TractorSearchListener> tractorSearchListeners;
    private ArrayList<TractorSearchSortListener> mTractorSearchSortListener;
    /**
     * Both fragment references are assigned in the pager adapter's instantiateItem and stay null
     * until the pager has built that page.
     */
    private TractorListFragment mTractorListFragment;
    private TractorMapFragment mTractorMapFragment;
    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * selectedPhone and currTractor hold the pending call while the CALL_PHONE permission request
     * is open, so onRequestPermissionsResult can offer the call again.
     */
    private String selectedPhone;
    private Tractor currTractor;
    private ConstraintLayout mClOpenFilter;
    private TextView mTvFilterLabel;
    /**
     * Request codes for startActivityForResult; onActivityResult switches on them to tell the
     * filter screen's result from the place autocomplete result.
     */
    private static final int RESULT_FILTER_TRACTOR_SEARCH = 1;
    private static final int RESULT_FILTER_TRACTOR_MAP = 2;
    private Map<String, String> mParams;
    /**
     * Both endpoints are built in onCreate from the web service root string plus a path string, so
     * they are null before onCreate.
     */
    public String tractorSearchUrl;
    public String tractorCallLogUrl;
    public String mParamOriginString;
    /**
     * Null means no result has arrived yet. onCreate starts a search only while this is null. A
     * failed parse also sets it back to null.
     */
    public List<Tractor> mTractors;
    public LatLng mParamOrigin;
    public String mParamZip;
    public String mParamState;
    public String mParamCity;
    public String mParamRadius;
    /**
     * Held as a bracketed, comma-separated list; PerformTractorSearch strips the brackets and
     * sends one status parameter per element.
     */
    public String mParamStatus;
    public String mParamTractorType;
    public String mParamTrailerType;
    private String mParamTrailerTypeDesc;
    public String mParamTerminalId;
    public String mParamTerminalDesc;
    /**
     * mParamLoaded is sent only for some user roles, and mParamMyTractors is forced on for owners;
     * see PerformTractorSearch.
     */
    public boolean mParamLoaded, mParamHazmat, mParamMyTractors;
    public String sortCol;
    /**
     * Read by SortResults; when true, every comparison result is negated.
     */
    public boolean isSortAscending;
    private Response.Listener<String> mListener;
    /**
     * 30000 ms, used for both the search and the call log request, each allowed one retry.
     */
    int TRACTOR_SEARCH_TIEMOUT_MS = 30000;

    /**
     * Called on the main thread after mTractors has been replaced by a new search result, which
     * may be null.
     */
    public interface TractorSearchListener {
        void onTractorSearchResult();
    }

    /**
     * Called after SortResults has reordered mTractors in place, so implementers only need to
     * redraw.
     */
    public interface TractorSearchSortListener {
        void onTractorSort();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Crash reporting is started before the layout is inflated, so failures during setup are
        // reported too.
        Fabric.with(this, new Crashlytics());
        setContentView(R.layout.activity_tractor_search);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);

        ImageView actionBarImage = mToolbar.findViewById(R.id.actionbar_logo);
        actionBarImage.setImageResource(R.drawable.uv_shield);

        TextView actionBarText = mToolbar.findViewById(R.id.actionbar_textview);
        // Copies the activity title into the custom toolbar text view, then hides the built-in
        // title so it does not show twice.
        actionBarText.setText(getSupportActionBar().getTitle());
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        mTabLayout = findViewById(R.id.tlTractorSearch);
        mProgress = findViewById(R.id.tractorProgressView);
        mViewPager = findViewById(R.id.vpTractorSearch);
        mClOpenFilter = findViewById(R.id.clOpenFilter);
        mTvFilterLabel = findViewById(R.id.tvFilterLabel);
        mSearchView = findViewById(R.id.actionbar_searchview);
        mSortView = findViewById(R.id.actionbar_sortview);
        mDrawerLayout = findViewById(R.id.drawer_layout);
        // Both URLs must be set before PerformTractorSearch runs at the end of onCreate, because
        // that method parses tractorSearchUrl.
        tractorSearchUrl = getString(R.string.web_service_root) + getResources().getString(R.string.tractor_search_url);
        tractorCallLogUrl = getString(R.string.web_service_root) + getString(R.string.tractor_call_log_url);

        mFrameTractorSearch = findViewById(R.id.frameTractorSearch);
        // Both toolbar icons start hidden; the page change listener, the search result and
        // showProgress decide later when they appear.
        mSearchView.setVisibility(View.GONE);
        mSortView.setVisibility(View.GONE);

        mSearchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Places is initialized lazily on the first tap and only once, since the check
                // skips it afterwards.
                if (!Places.isInitialized()) {
                    Places.initialize(getApplicationContext(), getString(R.string.google_maps_key));
                }

                // Set the fields to specify which types of place data to return.
                List<Place.Field> fields = Arrays.asList(Place.Field.NAME, Place.Field.LAT_LNG);

                // Start the autocomplete intent.
                Intent intent = new Autocomplete.IntentBuilder(AutocompleteActivityMode.FULLSCREEN, fields)
                        .build(getApplicationContext());
                // The result comes back in onActivityResult under RESULT_FILTER_TRACTOR_MAP.
                startActivityForResult(intent, RESULT_FILTER_TRACTOR_MAP);
            }
        });
        mSortView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog lists the tractor_sort_columns array. The index the user picks goes
                // straight to SortResults, so the order of that array must match the case numbers
                // in the comparator.
                SearchSortDialog searchSortDialog = new SearchSortDialog(new ArrayList<String>(
                        Arrays.asList(getResources().getStringArray(R.array.tractor_sort_columns))),
                        new SearchSortDialog.SearchSortDialogListener() {
                            @Override
                            public void onFinishSearchDialog(int colIndex) {
                                SortResults(colIndex);
                            }
                        });
                Bundle bundle = new Bundle();
                searchSortDialog.show(getSupportFragmentManager(), searchSortDialog.getTag());
            }
        });
        // Ties the navigation drawer to the toolbar's home button; syncState sets the icon to
        // match the drawer's current state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, mDrawerLayout, mToolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        mDrawerLayout.addDrawerListener(toggle);
        toggle.syncState();

        mClOpenFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends the current filter to the filter screen under the same keys
                // onActivityResult reads back. The origin goes as Gson JSON because
                // onActivityResult parses it with Gson.
                Intent intent = new Intent(TractorSearchActivity.this, TractorSearchFilterActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("mParamOrigin", new Gson().toJson(mParamOrigin, LatLng.class));
                bundle.putString("mParamOriginString", mParamOriginString);
                bundle.putString("mParamRadius", mParamRadius);
                bundle.putString("mParamStatus", mParamStatus);
                bundle.putString("mParamTractorType", mParamTractorType);
                bundle.putString("mParamTrailerType", mParamTrailerType);
                bundle.putString(getString(R.string.param_trailer_type_desc_tractor), mParamTrailerTypeDesc);
                bundle.putString("mParamTerminalId", mParamTerminalId);
                bundle.putString("mParamTerminalDesc", mParamTerminalDesc);
                bundle.putBoolean("mParamLoaded", mParamLoaded);
                bundle.putBoolean("mParamHazmat", mParamHazmat);
                bundle.putBoolean("mParamMyTractors", mParamMyTractors);
                intent.putExtras(bundle);
                startActivityForResult(intent, RESULT_FILTER_TRACTOR_SEARCH);
            }
        });

        // initParams must run before PerformTractorSearch, which reads mParamOrigin and the other
        // filter fields. setPage may send the user to login when the token is invalid.
        initParams(savedInstanceState);
        setPage();

        // A one-shot layout listener that removes itself on the first layout pass. It uses the
        // JELLY_BEAN method name on newer versions and the older name before that.
        mFrameTractorSearch.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                            mFrameTractorSearch.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        else
                            mFrameTractorSearch.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }
                });

        // The pager has two pages: index 0 is the list, index 1 is the map.
        mViewPager.setAdapter(new TractorSearchPagerAdapter(getSupportFragmentManager()));
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {}
            @Override
            public void onPageSelected(int i) {
                if (i == 0) { // list selected
                    mSearchView.setVisibility(View.GONE);
                    // On the list tab the sort icon shows only when there is at least one tractor.
                    // Example: an empty result of 0 tractors keeps it hidden.
                    mSortView.setVisibility(mTractors != null && mTractors.size() > 0 ? View.VISIBLE : View.GONE);
                } else { // map selected
                    // The place search icon shows only on the map tab.
                    mSearchView.setVisibility(View.VISIBLE);
                    mSortView.setVisibility(View.GONE);
                }
            }
            @Override
            public void onPageScrollStateChanged(int i) {}
        });
        mTabLayout.setupWithViewPager(mViewPager);
        // Brings back the tab saved under currentTab in onSaveInstanceState; on a fresh start the
        // list tab is shown.
        if (savedInstanceState != null) {
            mViewPager.setCurrentItem(savedInstanceState.getInt("currentTab"));
        } else {
            mViewPager.setCurrentItem(0);
        }
        // After recreation initParams restores mTractors, so the search runs only on a fresh start
        // or when no list was saved.
        if (mTractors == null) {
            PerformTractorSearch();
        }
    }

    /**
     * Fragments call this to be told of new search results.
     */
    public void AddTractorSearchListener(TractorSearchListener listener) {
        if (tractorSearchListeners ==null)
            tractorSearchListeners =new ArrayList<TractorSearchListener>();
        tractorSearchListeners.add(listener);
    }

    /**
     * Fragments call this to be told when SortResults has reordered mTractors.
     */
    public void AddTractorSearchSortListener(TractorSearchSortListener listener) {
        if (mTractorSearchSortListener ==null)
            mTractorSearchSortListener =new ArrayList<TractorSearchSortListener>();
        mTractorSearchSortListener.add(listener);
    }

    /**
     * Builds the query from the filter fields, queues a GET request, and on success parses the
     * reply on a background task before it replaces mTractors and notifies the listeners. Any
     * exception while the request is built is caught and only logged, so no request is sent then.
     * That includes a null mParamOrigin.
     */
    public void PerformTractorSearch() {
        try {
            // The progress view covers the pager while the request runs; the error branch below
            // hides it again.
            showProgress(true);
            final Uri.Builder builder = Uri.parse(tractorSearchUrl).buildUpon();
            builder.appendQueryParameter("lat", String.valueOf(mParamOrigin.latitude));
            builder.appendQueryParameter("lon", String.valueOf(mParamOrigin.longitude));
            builder.appendQueryParameter("radius", mParamRadius);
            if (mParamStatus != null && !mParamStatus.isEmpty()) {
                // Each list element becomes its own repeated query parameter. Example:
                // mParamTractorType "[Day Cab, Sleeper]" gives tractorTypes=DayCab and
                // tractorTypes=Sleeper, because tractor types also have all spaces removed and
                // status values do not.
                String[] status = mParamStatus.replace("[", "").replace("]", "").split(",");
                for (int i = 0; i < status.length; i++) {
                    builder.appendQueryParameter("status", status[i]);
                }
            }
            if (mParamTractorType != null && !mParamTractorType.isEmpty()) {
                String[] tractorType = mParamTractorType.replace("[", "").replace("]", "").split(",");
                for (int i = 0; i < tractorType.length; i++) {
                    builder.appendQueryParameter("tractorTypes", tractorType[i].replace(" ", ""));
                }
            }
            if (mParamTrailerType != null && !mParamTrailerType.isEmpty()) {
                builder.appendQueryParameter("trailerType", mParamTrailerType);
            }
            if (mParamTerminalId != null && !mParamTerminalId.isEmpty()) {
                builder.appendQueryParameter("terminalId", mParamTerminalId);
            }
            // The loaded flag is sent only for the Employee, Agent and Customer roles; for any
            // other role it is left out even when set.
            if (Arrays.asList("Employee", "Agent", "Customer").contains(UserPermissions.getUserRole())) {
                if (mParamLoaded) {
                    builder.appendQueryParameter("loaded", "Y");
                }
            }
            if (mParamHazmat) {
                builder.appendQueryParameter("hazmat", "Y");
            }
            // For an owner, myTractors=Y is sent even when the filter flag is off.
            if (mParamMyTractors || UserRole.OWNER.getLabel().equals(UserPermissions.getUserRole())) {
                builder.appendQueryParameter("myTractors", "Y");
            }

            // The last argument is this activity, as a RequestReferrer, whose getRequestReferrer
            // returns "tractor-search".
            DeviceJsonArrayRequest searchRequest = new DeviceJsonArrayRequest(
                Request.Method.GET, builder.toString(), null,
                new Response.Listener<JSONArray>() {
                    @Override public void onResponse(JSONArray response) {
                        try {
                            // Gson parsing runs in doInBackground off the main thread.
                            // onPostExecute runs back on the main thread, where mTractors and the
                            // views may be touched.
                            new AsyncTask<JSONArray, Void, ArrayList<Tractor>>() {
                                @Override protected ArrayList<Tractor> doInBackground(JSONArray... params) {
                                    try {
                                        JSONArray response = params[0];
                                        ArrayList<Tractor> tractors = new ArrayList<Tractor>();
                                        Gson gson = new Gson();
                                        for (int i = 0; i < response.length(); i++) {
                                            // Each array element is turned back into a JSON string
                                            // and mapped onto Tractor by field name.
                                            tractors.add(gson.fromJson(response.getJSONObject(i).toString(), Tractor.class));
                                        }
                                        return tractors;
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    // Any parse failure returns null rather than a partial list,
                                    // so mTractors becomes null and the sort icon hides.
                                    return null;
                                }

                                @Override
                                protected void onPostExecute(ArrayList<Tractor> tractors) {
                                    super.onPostExecute(tractors);
                                    // mTractors is assigned before the listeners run, because they
                                    // read it to redraw.
                                    mTractors = tractors;
                                    if (tractorSearchListeners !=null)
                                    {
                                        for (TractorSearchListener listener : tractorSearchListeners) {
                                            listener.onTractorSearchResult();
                                        }
                                    }
                                    mSortView.setVisibility(tractors != null && tractors.size() > 0 ? View.VISIBLE : View.GONE);
                                }
                            }.execute(response);
                        } catch (Exception e) { e.printStackTrace(); }
                    }
                }, new Response.ErrorListener() {
                    @Override public void onErrorResponse(VolleyError error) {
                        // A 401 status sends the user to login and leaves the progress view shown.
                        // Any other failure, including one with no network response, hides the
                        // progress and shows a toast.
                        if (error.networkResponse != null && error.networkResponse.statusCode == 401) {
                            Toast.makeText(TractorSearchActivity.this, "Not authorized. Please log in again", Toast.LENGTH_LONG).show();
                            Intent intent = new Intent(TractorSearchActivity.this, LoginActivity.class);
                            startActivity(intent);
                        } else {
                            showProgress(false);
                            Toast.makeText(getApplicationContext(), "Failed to Connect", Toast.LENGTH_LONG).show();
                        }
                        Log.d("error", error.getMessage() + " " + error.getCause());
                    }
                }, this);
            // With Volley's DefaultRetryPolicy the first attempt waits 30000 ms. A backoff
            // multiplier of 1.0 adds the timeout again, so the single retry waits 60000 ms.
            searchRequest.setRetryPolicy(new DefaultRetryPolicy(TRACTOR_SEARCH_TIEMOUT_MS, 1, 1.0f));
            VolleyHttpClient.getInstance(App.getContext()).addToRequestQueue(searchRequest);
        } catch (Exception e) { Log.e("error", "error"); }
    }

    /**
     * Sorts mTractors in place by the chosen column, then notifies the sort listeners. mTractors
     * must be non-null, and the sort icon is only shown when it holds tractors. Each compared
     * field must be non-null too.
     */
    public void SortResults(int colIndex) {
        showProgress(true);
        Collections.sort(mTractors, new Comparator<Tractor>() {
            @Override
            public int compare(Tractor t1, Tractor t2) {
                String[] cols = getResources().getStringArray(R.array.tractor_sort_columns);

                int value = 0;
                // Column indexes: 0 destination city, 1 distance, 2 tractor type, 3 terminal, 4
                // status. Text columns ignore case. Any other index leaves value at 0, and because
                // Collections.sort is stable the order does not change.
                switch (colIndex) {
                case 0:
                    value = t1.destinationCity.compareToIgnoreCase(t2.destinationCity);
                    break;
                case 3:
                    value = t1.terminal.compareToIgnoreCase(t2.terminal);
                    break;
                case 4:
                    value = t1.status.compareToIgnoreCase(t2.status);
                    break;
                case 2:
                    value = t1.tractorTypeDescr.compareToIgnoreCase(t2.tractorTypeDescr);
                    break;
                case 1:
                    value = t1.distanceFromShipper.compareTo(t2.distanceFromShipper);
                    break;

                }
                // Example: cities "Austin" and "Boston" compare negative. With isSortAscending
                // false, Austin stays first; with it true the sign flips and Boston comes first.
                return isSortAscending ? -value : value;
            }
        });
        if (mTractorSearchSortListener !=null)
        {
            for (TractorSearchSortListener listener : mTractorSearchSortListener) {
                listener.onTractorSort();
            }
        }
    }

    /**
     * Posts a call log entry to the server and dials only after that request succeeds. If the call
     * permission is missing, it stores the tractor and phone and asks for the permission. The
     * analytics event is logged as soon as the request is queued, whatever its outcome.
     */
    public void CallWithTractor(final Tractor tractor, final String phone, final String terminal, final String origin) {
        String userId = UserPermissions.getUsername();
        // Query values are URL-encoded; a missing username becomes an empty userId.
        String requestUrl = tractorCallLogUrl + "?tractorId=" + Uri.encode(tractor.tractorId) + "&userId=";
        requestUrl += (userId == null) ? "" : Uri.encode(userId);
        // The terminal query value comes from tractor.tractorTerminal; the terminal argument only
        // goes into the analytics bundle.
        requestUrl += "&terminal=" + Uri.encode(tractor.tractorTerminal) + "&terminalPhone=" + Uri.encode(phone);
        DeviceStringRequest postRequest = new DeviceStringRequest(Request.Method.POST, requestUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            // ACTION_CALL needs CALL_PHONE, so the permission is checked before
                            // any dial intent is started.
                            if (ContextCompat.checkSelfPermission(TractorSearchActivity.this,
                                    Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                                Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phone));
                                // On a device with telephony the call starts directly. Otherwise a
                                // chooser is shown, and only when some app can handle the intent,
                                // so nothing starts when none can.
                                if (DevicePermissions.hasTelephony()) {
                                    startActivity(intent);
                                } else {
                                    // no telephony, start any intent that allows user to choose an app
                                    String chooserTitle = getResources().getString(R.string.call_chooser_title);
                                    Intent chooser = Intent.createChooser(intent, chooserTitle);
                                    if (intent.resolveActivity(getPackageManager()) != null) {
                                        startActivity(chooser);
                                    }
                                }
                            } else {
                                // Runtime permission requests exist from API 23. On older versions
                                // this branch does nothing.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    // Stored so that onRequestPermissionsResult can offer the same
                                    // call once the permission is granted.
                                    currTractor = tractor;
                                    selectedPhone = phone;
                                    ActivityCompat.requestPermissions(TractorSearchActivity.this,
                                            new String[]{Manifest.permission.CALL_PHONE}, DevicePermissions.REQUEST_CALL_PERMISSION);
                                }
                            }
                        } catch (Exception ex) {ex.printStackTrace();}
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("error", "error");
            }
        }, this) {
            // The server gets the POST with a form-encoded content type; all values travel in the
            // query string built above.
            @Override
            public String getBodyContentType() {
                return "application/x-www-form-urlencoded; charset=UTF-8";
            }
        };
        postRequest.setRetryPolicy(new DefaultRetryPolicy(TRACTOR_SEARCH_TIEMOUT_MS, 1, 1.0f));
        VolleyHttpClient.getInstance(App.getContext()).addToRequestQueue(postRequest);

        Bundle bundle = new Bundle();
        bundle.putString("tractorId", tractor.tractorId);
        bundle.putString("phone", phone);
        bundle.putString("terminal", terminal);
        // Only the exact string "Map" labels the event as coming from the map; any other value,
        // null included, is logged as the list.
        if ("Map".equals(origin)) {
            bundle.putString("view", "TractorSearchMap");
        } else {
            bundle.putString("view", "TractorSearchList");
        }
        mFirebaseAnalytics.logEvent("Call", bundle);
    }

    /**
     * Needs mTractorMapFragment to have been set by instantiateItem. The marker is selected first,
     * then the pager switches to the map tab.
     */
    public void SelectMapMarkerFromList(Tractor tractor) {
        mTractorMapFragment.SelectMarkerFromTractor(tractor);
        mViewPager.setCurrentItem(1); // show map tab
    }

    /**
     * A saved state restores the filter and the last result list. On a fresh start the origin
     * comes from the device location or the resource defaults, and the rest of the filter is read
     * from AppSettings with resource defaults as fallbacks.
     */
    private void initParams(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            mParamOrigin = savedInstanceState.getParcelable("mParamOrigin");
            mParamOriginString = savedInstanceState.getString("mParamOriginString");
            mParamZip = savedInstanceState.getString("mParamZip");
            mParamCity = savedInstanceState.getString("mParamCity");
            mParamState = savedInstanceState.getString("mParamState");
            mParamRadius = savedInstanceState.getString("mParamRadius");
            mParamStatus = savedInstanceState.getString("mParamStatus");
            mParamTractorType = savedInstanceState.getString("mParamTractorType");
            mParamTrailerType = savedInstanceState.getString("mParamTrailerType");
            mParamTrailerTypeDesc = savedInstanceState.getString(getString(R.string.param_trailer_type_desc_tractor));
            mParamTerminalId = savedInstanceState.getString("mParamTerminalId");
            mParamTerminalDesc = savedInstanceState.getString("mParamTerminalDesc");
            mParamLoaded = savedInstanceState.getBoolean("mParamLoaded", false);
            mParamHazmat = savedInstanceState.getBoolean("mParamHazmat", false);
            mParamMyTractors = savedInstanceState.getBoolean("mParamMyTractors", false);
            // A restored list stops onCreate from starting a new search.
            mTractors = savedInstanceState.getParcelableArrayList("mTractors");

        } else {
            // Without a device location, the resource default coordinates and origin text are
            // used; with one, the origin text default stays null.
            Location loc = Utility.getCurrentLocation(this);
            String defaultLat, defaultLong, defaultOrigin;
            if (loc != null) {
                defaultLat = Double.toString(loc.getLatitude());
                defaultLong = Double.toString(loc.getLongitude());
                defaultOrigin = null;
            } else {
                defaultLat = getString(R.string.default_latitude_tractor);
                defaultLong  = getString(R.string.default_longitude_tractor);
                defaultOrigin  = getString(R.string.default_origin_tractor);
            }
            // The stored value is parsed with Double.valueOf, so it must be a numeric string; a
            // malformed value throws here.
            Double currLat = Double.valueOf(AppSettings.getString(getString(R.string.param_latitude_tractor), defaultLat));
            Double currLong = Double.valueOf(AppSettings.getString(getString(R.string.param_longitude_tractor), defaultLong));
            mParamOrigin = new LatLng(currLat, currLong);
            mParamOriginString = AppSettings.getString(getString(R.string.param_origin_tractor), defaultOrigin);
            mParamRadius = AppSettings.getString(getString(R.string.param_radius_tractor), getString(R.string.default_radius_tractor));
            mParamStatus = AppSettings.getString(getString(R.string.param_status_tractor), getString(R.string.default_status_tractor));
            mParamTractorType = AppSettings.getString(getString(R.string.param_tractor_type_tractor), getString(R.string.default_tractor_type_tractor));
            mParamTrailerType = AppSettings.getString(getString(R.string.param_trailer_type_tractor), getString(R.string.default_trailer_type_tractor));
            mParamTrailerTypeDesc = AppSettings.getString(getString(R.string.param_trailer_type_desc_tractor), "");
            mParamTerminalId = AppSettings.getString(getString(R.string.param_terminal_tractor_id), getString(R.string.default_terminal_tractor_id));
            mParamTerminalDesc = AppSettings.getString(getString(R.string.param_terminal_tractor_desc), getString(R.string.default_terminal_tractor_desc));
            mParamLoaded = AppSettings.getBoolean(getString(R.string.param_loaded_tractor), false);
            mParamHazmat = AppSettings.getBoolean(getString(R.string.param_hazmat_tractor), false);
            mParamMyTractors = AppSettings.getBoolean(getString(R.string.param_mytractors_tractor), false);

        }
    }

    /**
     * Applies the label text size and opens login when the token is no longer valid; the activity
     * itself keeps running.
     */
    private void setPage() {
        mTvFilterLabel.setTextSize(App.textSize(2));
        if (!TokenCheck.isTokenValid()) {
            startActivity(new Intent(this, LoginActivity.class));
        }
    }

    @Override
    public void onBackPressed() {
        final DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // Back closes an open drawer first, then leaves the map tab for the list, and only from
        // the list tab leaves the activity.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else if (mViewPager.getCurrentItem() == 1) {
            mViewPager.setCurrentItem(0);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onResume() {
        // The token is checked at once on resume, then the listener is registered; onPause
        // unregisters it, so results are only handled while the activity is in the foreground.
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
    public void onTokenCheckResult(boolean isValid) {
        // An invalid token finishes this activity and opens the home screen; a valid one changes
        // nothing.
        if (!isValid) {
            finish();
            Intent intent = new Intent(this, HomeActivity.class);
            startActivity(intent);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case RESULT_FILTER_TRACTOR_SEARCH:
                // The filter screen sends back every filter field, all of which replace the
                // current ones, and a new search runs. On RESULT_OK, data must be non-null.
                if(resultCode == RESULT_OK){
                    Gson gson = new Gson();
                    mParamOrigin = gson.fromJson(data.getStringExtra("mParamOrigin"), LatLng.class);
                    mParamOriginString = data.getStringExtra("mParamOriginString");
                    mParamZip = data.getStringExtra("mParamZip");
                    mParamCity = data.getStringExtra("mParamCity");
                    mParamState = data.getStringExtra("mParamState");
                    mParamRadius = data.getStringExtra("mParamRadius");
                    mParamStatus = data.getStringExtra("mParamStatus");
                    mParamTractorType = data.getStringExtra("mParamTractorType");
                    mParamTrailerType = data.getStringExtra("mParamTrailerType");
                    mParamTrailerTypeDesc = data.getStringExtra(getString(R.string.param_trailer_type_desc_tractor));
                    mParamTerminalId = data.getStringExtra("mParamTerminalId");
                    mParamTerminalDesc = data.getStringExtra("mParamTerminalDesc");
                    mParamLoaded = data.getBooleanExtra("mParamLoaded", false);
                    mParamHazmat = data.getBooleanExtra("mParamHazmat", false);
                    mParamMyTractors = data.getBooleanExtra("mParamMyTractors", false);
                    PerformTractorSearch();
                } else if (resultCode == AutocompleteActivity.RESULT_ERROR) {
                    Status status = Autocomplete.getStatusFromIntent(data);
                    Log.i(TAG, status.getStatusMessage());
                }
                break;
            case RESULT_FILTER_TRACTOR_MAP:
                if (resultCode == RESULT_OK) {
                    Place place = Autocomplete.getPlaceFromIntent(data);
                    // The new origin is applied only once the map fragment exists. The analytics
                    // event is logged either way.
                    if (mTractorMapFragment != null) {
                        filterMapResults(null, place.getLatLng());
                    }
                    Bundle bundle = new Bundle();
                    bundle.putString("name", place.getName());
                    bundle.putString("view", "TractorMap");
                    bundle.putString("action", "Autocomplete");
                    mFirebaseAnalytics.logEvent("Search", bundle);
                } else if (resultCode == AutocompleteActivity.RESULT_ERROR) {
                    Status status = Autocomplete.getStatusFromIntent(data);
                    Log.e(TAG, status.getStatusMessage());
                }
                break;
        }
    }

    /**
     * A null argument keeps the current value. Example: filterMapResults(null, point) keeps
     * mParamRadius, moves the origin to point and searches again.
     */
    public void filterMapResults(String radius, LatLng latLng) {
        if (radius != null) { mParamRadius = radius; }
        if (latLng != null) { mParamOrigin = latLng; }
        PerformTractorSearch();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            // A cancelled request gives empty result arrays, so the length is checked before the
            // first element is read.
            case DevicePermissions.REQUEST_LOCATION_PERMISSION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted, do the location task
                    if (DevicePermissions.canAccessLocation()) {
                        String defaultLat, defaultLong, defaultOrigin;
                        Location loc = Utility.getCurrentLocation(this);
                        if (loc != null) {
                            defaultLat = Double.toString(loc.getLatitude());
                            defaultLong = Double.toString(loc.getLongitude());
                            // The origin text becomes the raw coordinates. Example: latitude 41.5
                            // and longitude -93.6 give "41.5, -93.6".
                            defaultOrigin = defaultLat + ", " + defaultLong;
                        } else {
                            defaultLat = getString(R.string.default_latitude_tractor);
                            defaultLong  = getString(R.string.default_longitude_tractor);
                            defaultOrigin  = getString(R.string.default_origin_tractor);
                        }
                        // The device coordinates are only the fallback passed to AppSettings,
                        // while mParamOriginString is set from them directly.
                        Double currLat = Double.valueOf(AppSettings.getString(getString(R.string.param_latitude_tractor), defaultLat));
                        Double currLong = Double.valueOf(AppSettings.getString(getString(R.string.param_longitude_tractor), defaultLong));
                        mParamOrigin = new LatLng(currLat, currLong);
                        mParamOriginString = defaultOrigin;
                        PerformTractorSearch();
                        // The map's location layer is turned on only when the map fragment and its
                        // map both exist.
                        if (mTractorMapFragment != null && mTractorMapFragment.mMap != null) {
                            mTractorMapFragment.mMap.setMyLocationEnabled(true);
                        }
                    }
                }
                break;
            }
            case DevicePermissions.REQUEST_CALL_PERMISSION: {
                // After the call permission is granted, a dialog offers the two call targets
                // again. Both buttons call CallWithTractor with the stored tractor and "Map" as
                // the origin.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (currTractor != null) {
                        AlertDialog.Builder dlg = new AlertDialog.Builder(this);
                        dlg.setTitle("Confirm Call");
                        dlg.setMessage("Would you like to call Central Dispatch or the Tractor's Terminal?");
                        dlg.setNegativeButton("Central Dispatch", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                CallWithTractor(currTractor, getString(R.string.tractor_search_phone_number), "500", "Map");
                            }
                        });
                        dlg.setNeutralButton("Cancel", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        dlg.setPositiveButton("Terminal", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                CallWithTractor(currTractor, currTractor.terminalPhone, currTractor.terminal, "Map");
                            }
                        });
                        dlg.show();
                    }
                }
                break;
            }
        }
        // The superclass still receives every result after this class has handled it.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Cross-fades between the progress view and the pager over the system's short animation time.
     * Visibility is set at once and set again when each fade ends; setListener replaces any
     * earlier listener on the same animator.
     */
    public void showProgress(final boolean show) {
        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
        mProgress.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        mProgress.animate().setDuration(shortAnimTime).alpha(show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
            @Override public void onAnimationEnd(Animator animation) {
                mProgress.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
            }
        });
        mViewPager.setVisibility(!show ? View.VISIBLE : View.INVISIBLE);
        mViewPager.animate().setDuration(shortAnimTime).alpha(show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
            @Override public void onAnimationEnd(Animator animation) {
                mViewPager.setVisibility(!show ? View.VISIBLE : View.INVISIBLE);
            }
        });
        // When the progress view is hidden, the sort icon follows the same rule as the page change
        // listener: visible only on the list tab with at least one tractor.
        if (!show) {
            if (mViewPager.getCurrentItem() ==0)
                mSortView.setVisibility(mTractors != null && mTractors.size() > 0 ? View.VISIBLE : View.GONE);
            else
                mSortView.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("mParamOrigin", mParamOrigin);
        outState.putString("mParamOriginString", mParamOriginString);
        outState.putString("mParamRadius", mParamRadius);
        outState.putString("mParamStatus", mParamStatus);
        outState.putString("mParamTractorType", mParamTractorType);
        outState.putString("mParamTrailerType", mParamTrailerType);
        outState.putString(getString(R.string.param_trailer_type_desc_tractor), mParamTrailerTypeDesc);
        outState.putString("mParamTerminalId", mParamTerminalId);
        outState.putString("mParamTerminalDesc", mParamTerminalDesc);
        outState.putBoolean("mParamLoaded", mParamLoaded);
        outState.putBoolean("mParamHazmat", mParamHazmat);
        outState.putBoolean("mParamMyTractors", mParamMyTractors);
        outState.putInt("currentTab", mViewPager.getCurrentItem());
        // The cast holds because mTractors is only ever given an ArrayList in this class; a null
        // list is saved as null.
        outState.putParcelableArrayList("mTractors", (ArrayList<? extends Parcelable>) mTractors);
    }

    @Override
    public String getRequestReferrer() {
        // This fixed value identifies the search screen to the requests created with this activity
        // as their referrer.
        return "tractor-search";
    }

    /**
     * Fixed two-page adapter whose titles match the page indexes used elsewhere: 0 for the list, 1
     * for the map.
     */
    class TractorSearchPagerAdapter extends FragmentPagerAdapter {
        private String tabTitles[] = new String[]{"LIST", "MAP"};
        TractorSearchPagerAdapter(FragmentManager fm) { super(fm); }
        @Override
        public int getCount() {
            return 2;
        }

        @Nullable
        @Override
        public CharSequence getPageTitle(int position) {
            return tabTitles[position];
        }

        /**
         * getItem is called only when the FragmentManager has no fragment for that page. Position
         * 0 gives the list and 1 the map; any other position returns null.
         */
        @Override public Fragment getItem(int position) {
            Fragment frag = null;
            if (position == 0) // list fragment
                frag = new TractorListFragment();
            else if (position ==1) // map fragment
                frag = new TractorMapFragment();
            return frag;
        }

        @NonNull
        @Override public Object instantiateItem(@NonNull ViewGroup container, int position) {
            // The fragment references are taken here rather than in getItem, because after the
            // activity is recreated the FragmentManager hands back existing fragments without
            // calling getItem.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            if (position == 0)
                mTractorListFragment = (TractorListFragment) fragment;
            else if (position == 1)
                mTractorMapFragment = (TractorMapFragment) fragment;
            return fragment;
        }
    }
}
