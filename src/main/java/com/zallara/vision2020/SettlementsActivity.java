/*
 * Hosts a two-tab pager of settlements and pending summaries and routes the toolbar's filter and
 * sort controls to whichever tab is showing. The pager adapter records each fragment it
 * instantiates in mSettlementsFragment or mPendingFragment, and the click handlers, result
 * callbacks and downloads all work through those references. Filtering is a round trip: a filter
 * activity is started with a Bundle the current fragment fills, and its RESULT_OK data goes back
 * to that same fragment before a new search. Document downloads check storage permission, fetch a
 * PDF over HTTP, write it under the app's Downloads folder and offer it to a viewer. Token checks
 * send the user to login or home once the session is no longer valid.
 */
package com.zallara.vision2020;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.FileProvider;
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
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.zallara.vision2020.dialogs.SearchSortDialog;
import com.zallara.vision2020.models.PendingSummary;
import com.zallara.vision2020.models.Settlement;
import com.zallara.vision2020.models.UserRole;
import com.zallara.vision2020.permissions.DevicePermissions;
import com.zallara.vision2020.permissions.TokenCheck;
import com.zallara.vision2020.permissions.UserPermissions;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

public class SettlementsActivity extends NavViewActivity implements TokenCheck.TokenCheckListener, Utility.RequestReferrer {
    public static final String tag = SettlementsActivity.class.getSimpleName();
    /**
     * Request codes for startActivityForResult and requestPermissions. The three values differ, so
     * onActivityResult and onRequestPermissionsResult can tell their callers apart.
     */
    private static final int REQUEST_WRITE_PERMISSION = 2;
    private static final int RESULT_FILTER_SETTLEMENTS = 1;
    private static final int RESULT_FILTER_PENDING = 3;
    private DrawerLayout mDrawerLayout;
    private Toolbar mToolbar;
    public ViewPager mViewPager;
    private TabLayout mTabLayout;
    private FrameLayout mFrameSettlements;
    /**
     * Set only in SettlementPagerAdapter.instantiateItem, so each stays null until the pager has
     * created that page. Every handler below that dereferences them depends on that having
     * happened.
     */
    protected SettlementsFragment mSettlementsFragment;
    protected PendingFragment mPendingFragment;
    protected ConstraintLayout mClOpenFilter;
    protected ImageView mSortView;
    private TextView mTvFilterLabel;
    protected FirebaseAnalytics mFirebaseAnalytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Fabric.with(this, new Crashlytics());
        setContentView(R.layout.activity_settlements);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        ImageView logo = mToolbar.findViewById(R.id.actionbar_logo);
        logo.setImageResource(R.drawable.uv_shield);
        TextView titleTextview = mToolbar.findViewById(R.id.actionbar_textview);
        titleTextview.setText(getSupportActionBar().getTitle());
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        mSortView = findViewById(R.id.actionbar_sortview);
        mDrawerLayout = findViewById(R.id.drawer_layout);
        mTabLayout = findViewById(R.id.tlSettlementsContent);
        mViewPager = findViewById(R.id.vpSettlements);
        mFrameSettlements = findViewById(R.id.frameSettlements);
        mClOpenFilter = findViewById(R.id.clOpenFilter);
        mTvFilterLabel = findViewById(R.id.tvFilterLabel);
        mClOpenFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tab 0 is settlements and any other index is pending. The same index picks both
                // the filter activity and the request code, so the result comes back to the
                // fragment that filled the Bundle.
                int tab = mViewPager.getCurrentItem();
                Bundle filterSettings = new Bundle();
                Intent intent;
                if(tab == 0) {
                    intent = new Intent(SettlementsActivity.this, SettlementsFilterActivity.class);
                    mSettlementsFragment.populateFilter(filterSettings);
                }
                else {
                    intent = new Intent(SettlementsActivity.this, PendingSummaryFilterActivity.class);
                    mPendingFragment.populateFilter(filterSettings);
                }

                intent.putExtras(filterSettings);

                startActivityForResult(intent, tab == 0 ? RESULT_FILTER_SETTLEMENTS : RESULT_FILTER_PENDING);
            }
        });
        // A carrier role hides the tab strip, but the pager and its two pages are still set up
        // below.
        UserRole role = UserRole.findByLabel(UserPermissions.getUserRole());
        if(UserRole.CARRIER.equals(role)) {
            mTabLayout.setVisibility(View.GONE);
        }
        View searchView = findViewById(R.id.actionbar_searchview);
        searchView.setVisibility(View.GONE);
        mFrameSettlements.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    mFrameSettlements.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    mFrameSettlements.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            }
        });

        mSortView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ArrayList<String> sortFields = new ArrayList<>();
                // Each tab takes its sort choices from its own string array, and the dialog
                // reports only an index into that list. The tab is read again when the dialog
                // finishes, and the index goes to whichever fragment is showing then.
                if (mViewPager.getCurrentItem() == 0) {
                    sortFields.addAll(Arrays.asList(getResources().getStringArray(R.array.settlements_sort_columns)));
                } else {
                    sortFields.addAll(Arrays.asList(getResources().getStringArray(R.array.pending_summary_sort_columns)));
                }
                SearchSortDialog searchDialog = new SearchSortDialog(sortFields, new SearchSortDialog.SearchSortDialogListener() {
                    @Override
                    public void onFinishSearchDialog(int columnIndex) {
                        if (mViewPager.getCurrentItem() == 0) {
                            mSettlementsFragment.SortResults(columnIndex, true);
                        } else {
                            mPendingFragment.SortResults(columnIndex, true);
                        }
                    }
                });
                Bundle filterSettings = new Bundle();
                searchDialog.show(getSupportFragmentManager(), searchDialog.getTag());
            }
        });
        // Hidden here, and nothing in this class makes it visible again.
        mSortView.setVisibility(View.GONE);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, mDrawerLayout, mToolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        mDrawerLayout.addDrawerListener(toggle);
        toggle.syncState();
        // Once the pager instantiates its pages through this adapter, mSettlementsFragment and
        // mPendingFragment are filled in.
        mViewPager.setAdapter(new SettlementPagerAdapter(getSupportFragmentManager()));
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {
            @Override
            public void onPageScrolled(int i, float v, int i1)
            {
            }

            @Override
            public void onPageSelected(int i)
            {
            }

            @Override
            public void onPageScrollStateChanged(int i)
            {
            }
        });
        // The tab labels come from the adapter's getPageTitle.
        mTabLayout.setupWithViewPager(mViewPager);
        // Restores the tab index stored under "currentTab" when the activity is recreated;
        // otherwise the settlements tab is shown.
        if (savedInstanceState != null) {
            mViewPager.setCurrentItem(savedInstanceState.getInt("currentTab"));
        } else {
            mViewPager.setCurrentItem(0);
        }
        // Called after the pager is set up. It applies the label text size and redirects to login
        // if the token has already expired.
        setPage();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // The request code tells which tab's filter screen answered. Any result other than
        // RESULT_OK leaves that fragment's filter and results untouched.
        switch(requestCode) {
            case RESULT_FILTER_SETTLEMENTS:
                if(resultCode == Activity.RESULT_OK) {
                    mSettlementsFragment.setFilterValues(data);
                    mSettlementsFragment.PerformSettlementsSearch();
                }

                break;
            case RESULT_FILTER_PENDING:
                if(resultCode == Activity.RESULT_OK) {
                    mPendingFragment.setFilterValues(data);
                    mPendingFragment.performSummarySearch();
                }

                break;
            default:
                break;
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode)
        {
            case REQUEST_WRITE_PERMISSION:
                // The retry reads the settlement and doc type that DownloadAttachment stashed on the
                // fragment, because this callback receives only the request code.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    LoadDocument(this.mSettlementsFragment.selectedSettlement, this.mSettlementsFragment.selectedDocType);
                    return;
                }
                // A denied request, or an empty grantResults from a cancelled one, downloads
                // nothing.
                break;
        }
    }

    private void setPage()
    {
        // setTextSize(float) reads the value as scaled pixels, so the size App.textSize derives
        // from 2.0 is applied in sp.
        mTvFilterLabel.setTextSize(App.textSize((float)2.0));
        // An invalid token opens the login screen on top of this one. Unlike onTokenCheckResult,
        // this path does not finish the activity.
        if (!TokenCheck.isTokenValid()) {
            Intent intent = new Intent(this, LoginActivity.class);
            startActivity(intent);
        }
    }

    /**
     * Back first closes an open navigation drawer and leaves the activity only when the drawer is
     * already shut.
     */
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if(drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        }
        else{
            super.onBackPressed();
        }
    }

    /**
     * Passes the settlement as a Parcelable under the key "settlement", which the detail screen
     * has to read under that same key.
     */
    public void SelectSettlement(Settlement settlement) {
        Bundle args = new Bundle();
        args.putParcelable("settlement", settlement);

        Intent intent = new Intent(this,  SettlementsDetailActivity.class);
        intent.putExtras(args);
        startActivity(intent);
    }

    /**
     * Same pattern as SelectSettlement, using the key "pendingSummary" for the pending detail
     * screen.
     */
    public void selectPending(PendingSummary pendingSummary) {
        Bundle args = new Bundle();
        args.putParcelable("pendingSummary", pendingSummary);

        Intent intent = new Intent(this, PendingSummaryDetailActivity.class);
        intent.putExtras(args);
        startActivity(intent);
    }

    /**
     * On Android 6.0 and later the download depends on storage access. With access, the document
     * loads at once. Without it, the settlement and doc type are parked on the settlements
     * fragment and loading resumes in onRequestPermissionsResult. Older versions grant the
     * permission at install, so they load directly.
     */
    public void DownloadAttachment(Settlement settlement, int docType)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            if (DevicePermissions.hasDriveAccess()) {
                LoadDocument(settlement, docType);
            }
            else {
                mSettlementsFragment.selectedSettlement = settlement;
                mSettlementsFragment.selectedDocType = docType;
                requestPermissions(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, REQUEST_WRITE_PERMISSION);
            }
        } else {
            LoadDocument(settlement, docType);
        }

        // The event is logged as soon as a download is asked for, whether the document loads now,
        // later or not at all. docType 1 logs as Summary and 2 as Tractor; every other value, 3 or
        // unknown, logs as Driver.
        Bundle bundle = new Bundle();
        bundle.putString("payeeId", settlement.payeeId);
        bundle.putString("checkDate", settlement.checkDate);
        bundle.putString("docType", docType == 1 ? "Summary" : (docType == 2 ? "Tractor" : "Driver"));
        bundle.putString("view", "Settlements");
        mFirebaseAnalytics.logEvent("Document", bundle);
    }
    /**
     * Each known docType picks a service path that is appended to web_service_root, with payeeId
     * and checkDate added as query parameters. For docType 2 the URL is root plus
     * tractor_summary_doc_url plus ?payeeId=…&checkDate=…, and the file is saved as
     * TractorSummary.pdf. Any other docType keeps the empty Uri.Builder and the name "Attachment".
     */
    public void LoadDocument(Settlement settlement, int docType) {
        String attachmentName;
        Uri.Builder builder = new Uri.Builder();
        switch (docType) {
            case 1:
                builder = Uri.parse(getString(R.string.web_service_root) + getString(R.string.settlement_summary_doc_url)).buildUpon();
                builder.appendQueryParameter("payeeId", settlement.payeeId);
                builder.appendQueryParameter("checkDate", settlement.checkDate);
                attachmentName = "SettlementSummary.pdf";
                break;
            case 2:
                builder = Uri.parse(getString(R.string.web_service_root) + getString(R.string.tractor_summary_doc_url)).buildUpon();
                builder.appendQueryParameter("payeeId", settlement.payeeId);
                builder.appendQueryParameter("checkDate", settlement.checkDate);
                attachmentName = "TractorSummary.pdf";
                break;
            case 3:
                builder = Uri.parse(getString(R.string.web_service_root) + getString(R.string.driver_doc_url)).buildUpon();
                builder.appendQueryParameter("payeeId", settlement.payeeId);
                builder.appendQueryParameter("checkDate", settlement.checkDate);
                attachmentName = "DriverSummary.pdf";
                break;
            default:
                attachmentName = "Attachment";
        }
        // A final copy is needed so the anonymous response listener can capture the name.
        final String fileName = attachmentName;

        DeviceInputStreamRequest request = new DeviceInputStreamRequest(Request.Method.GET, builder.toString(),
                new Response.Listener<byte[]>() {
                    @Override
                    public void onResponse(byte[] fileContent) {
                        try {
                            // Files go in a Vision2020 folder under the app-specific external
                            // Downloads directory. Each doc type reuses one fixed name, and
                            // FileOutputStream truncates, so a new download overwrites the
                            // previous one of the same type.
                            File file = new File(getBaseContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) + "/Vision2020", fileName);
                            file.getParentFile().mkdirs();
                            if (!file.exists()) {
                                file.delete();
                            }

                            file.createNewFile();
                            file.deleteOnExit();
                            try (FileOutputStream fos = new FileOutputStream(file)) {
                                fos.write(fileContent);
                            }
                            catch (java.io.IOException e) {
                                // A file that could not be written is not offered to a viewer.
                                Toast.makeText(SettlementsActivity.this, "The document could not be saved.", Toast.LENGTH_LONG).show();
                                return;
                            }

                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            // FileProvider turns the path into a content URI under the
                            // file_authority string, which has to match the provider authority
                            // configured for the app.
                            intent.setDataAndType(
                                    FileProvider.getUriForFile(
                                            SettlementsActivity.this,
                                            getResources().getString(R.string.file_authority),
                                            file
                                    ),
                                    "application/pdf"
                            );

                            // setFlags replaces all flags, so it must come before addFlags; the
                            // other order would drop the read grant the viewer needs to open the
                            // content URI.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            // A chooser is shown so the user picks which installed app opens the
                            // PDF.
                            Intent intentChooser = Intent.createChooser(intent, "Open File");

                            startActivity(intentChooser);
                        } catch(Exception e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A 401 sends the user to log in again. A 417 shows the server's response
                        // body as the message, decoded with the platform default charset.
                        // Everything else, including timeouts where networkResponse is null, shows
                        // a generic connection failure.
                        if(error.networkResponse != null && error.networkResponse.statusCode == 401)
                        {
                            Toast.makeText(SettlementsActivity.this, "Not authorized. Please log in again", Toast.LENGTH_LONG).show();
                            Intent intent = new Intent(SettlementsActivity.this, LoginActivity.class);
                            startActivity(intent);
                        }
                        else if(error.networkResponse != null && error.networkResponse.statusCode == 417)
                        {
                            Toast.makeText(SettlementsActivity.this, new String(error.networkResponse.data), Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            Toast.makeText(SettlementsActivity.this, "Failed to Connect", Toast.LENGTH_LONG).show();
                        }
                        Log.d("error", error.getMessage() + " " + error.getCause());
                    }
                }, null, this);

        // The timeout is read from the settlements fragment's SEARCH_TIMEOUT_MS, so
        // mSettlementsFragment must already be set. Retry count and backoff are Volley's defaults.
        request.setRetryPolicy(new DefaultRetryPolicy(mSettlementsFragment.SEARCH_TIMEOUT_MS, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Add the request to the RequestQueue.
        com.zallara.vision2020.VolleyHttpClient.getInstance(App.getContext()).addToRequestQueue(request);
    }

    @Override
    protected void onResume()
    {
        // The token is checked once right away, then the listener is registered for later checks.
        // onPause unregisters it, so callbacks arrive only while the activity is resumed.
        onTokenCheckResult(TokenCheck.isTokenValid());
        TokenCheck.RegisterTokenCheckListener(this);
        super.onResume();
    }

    @Override
    protected void onPause()
    {
        TokenCheck.UnregisterTokenCheckListener(this);
        super.onPause();
    }

    /**
     * An invalid token closes this screen and opens HomeActivity. A valid one changes nothing.
     */
    public void onTokenCheckResult(boolean isValid) {
        if (!isValid) {
            finish();
            startActivity(new Intent(this, HomeActivity.class));
        }
    }

    @Override
    public String getRequestReferrer()
    {
        // Identifies this screen as the source of requests built with it.
        return "settlements";
    }

    class SettlementPagerAdapter extends FragmentPagerAdapter
    {
        /**
         * Indexed by page position, so there must be one entry for each of the getCount pages.
         */
        private String tabTitles[] = new String[] { "SETTLEMENTS", "PENDING" };

        SettlementPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }


        public CharSequence getPageTitle(int position) {
            return tabTitles[position];
        }

        /**
         * The FragmentManager calls this only when it holds no fragment for the position yet. Both
         * valid positions are covered, and null is returned only outside the range of getCount.
         */
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return new SettlementsFragment();
                case 1:
                    return new PendingFragment();
            }
            return null;
        }
        /**
         * After recreation the FragmentManager can hand back existing fragments without calling
         * getItem. Capturing the references here, rather than in getItem, keeps the activity's
         * fields pointing at the fragments actually shown.
         */
        public Object instantiateItem(ViewGroup container, int position)
        {
            Fragment fragment = (Fragment)super.instantiateItem(container, position);
            if (position == 0)
            {
                SettlementsActivity.this.mSettlementsFragment = (SettlementsFragment)fragment;
            } else if (position == 1)
            {
                SettlementsActivity.this.mPendingFragment = (PendingFragment)fragment;
            }
            return fragment;
        }

        /**
         * Two pages, matching the two entries in tabTitles.
         */
        public int getCount() {
            return 2;
        }
    }
}
