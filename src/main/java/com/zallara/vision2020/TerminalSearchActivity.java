/*
 * Shows a map of terminals fetched from the web service, filtered to a circle of a chosen radius
 * in miles around a search center, with a bottom sheet listing the terminals under a tapped
 * marker. The center comes from saved state, stored settings, the device location or default
 * strings. A long press, the My Location button, a place autocomplete result or a granted location
 * permission moves it, and each of these runs drawSearchRadius, mapLocations and
 * zoomToSearchLocation in that order. All map work waits for onMapReady, which draws the circle
 * and starts fetchLocations; the response fills locations, and mapLocations groups terminals by
 * coordinate into markerTerminals, which onMarkerClick reads to fill the list. Public methods let
 * a terminal be called, emailed or shown in an equipment dialog, and searches, calls, emails and
 * detail views are logged to Firebase Analytics.
 */
package com.zallara.vision2020;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.NavUtils;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.model.TypeFilter;
import com.google.android.libraries.places.api.net.PlacesClient;
import com.google.android.libraries.places.widget.Autocomplete;
import com.google.android.libraries.places.widget.AutocompleteActivity;
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.google.maps.android.SphericalUtil;
import com.zallara.vision2020.adapters.TerminalListAdapter;
import com.zallara.vision2020.controls.MaxHeightListView;
import com.zallara.vision2020.dialogs.detail.TerminalEquipmentDialog;
import com.zallara.vision2020.dialogs.filter.FilterDialog;
import com.zallara.vision2020.dialogs.filter.RadiusDialog;
import com.zallara.vision2020.models.Terminal;
import com.zallara.vision2020.permissions.DevicePermissions;
import com.zallara.vision2020.permissions.TokenCheck;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;

/**
 * The activity is its own map-ready callback, marker click listener and token-check listener, and
 * it is passed to the Volley request as its referrer.
 */
public class TerminalSearchActivity extends NavViewActivity implements OnMapReadyCallback,
        GoogleMap.OnMarkerClickListener, TokenCheck.TokenCheckListener, Utility.RequestReferrer {
    /**
     * Kept from onCreate because onMapLoaded runs much later and needs it to restore the saved
     * camera position.
     */
    private Bundle savedInstanceState;
    /**
     * Number remembered by callTerminal while CALL_PHONE is being requested, so the permission
     * result handler can place the call once it is granted.
     */
    public String lastPhone;

    /**
     * Request codes for requestPermissions; onRequestPermissionsResult switches on them.
     */
    final private int REQUEST_LOCATION_PERMISSION = 1;
    public final int REQUEST_CALL_PERMISSION = 2;
    final private float DEFAULT_ZOOM = 8.0f;

    private ConstraintLayout mClTerminalInfo;
    private ConstraintLayout mClRadius;
    private CoordinatorLayout mClTerminalSearchCoord;
    private FrameLayout mFrameTerminalSearch;
    private DrawerLayout mDrawerLayout;
    private ArrayList<Terminal> locations;

    private GoogleMap mMap;
    private SupportMapFragment mapFragment;
    private MaxHeightListView mTerminalListView;
    /**
     * Maps each marker position to every in-radius terminal at that exact coordinate; mapLocations
     * rebuilds it and onMarkerClick reads it by the marker's position.
     */
    private HashMap<LatLng, List<Terminal>> markerTerminals;
    private TerminalListAdapter terminalListAdapter;
    /**
     * Drives the sheet that holds mTerminalListView; it is only ever switched between hidden and
     * expanded.
     */
    private BottomSheetBehavior terminalInfoSheetBehavior;

    /**
     * Circle and center marker drawn by drawSearchRadius; mapLocations redraws them after clearing
     * the map.
     */
    private Circle mapCircle;
    /**
     * Marker whose terminals are listed in the sheet, or null when nothing is selected.
     */
    private Marker selectedMarker;
    private Marker searchMarker;
    /**
     * Search center and radius in miles as text; both are saved in onSaveInstanceState and read
     * back in onCreate.
     */
    public LatLng mSearchCenter;
    public String mSearchRadius;
    /**
     * False until the first zoom after onMapReady, so the first fit jumps straight to the area and
     * later ones animate.
     */
    private boolean animateMapZoom = false;

    private Toolbar mToolbar;
    private ImageView mSearchView;
    private ImageView mSortView;

    private PlacesClient placesClient;
    private FirebaseAnalytics mFirebaseAnalytics;

    public static final String TAG = TerminalSearchActivity.class.getSimpleName();

    /**
     * Shares the value 1 with REQUEST_LOCATION_PERMISSION without clashing, because activity
     * results arrive in onActivityResult and permission results in onRequestPermissionsResult.
     */
    private static final int PLACE_AUTOCOMPLETE_REQUEST_CODE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Fabric.with(this, new Crashlytics()); // crash reporting

        // Stored for onMapLoaded; null on a fresh start, which makes the map zoom to the search
        // area instead of restoring a camera.
        this.savedInstanceState = savedInstanceState;

        setContentView(R.layout.activity_terminal_search);

        // obtain the FirebaseAnalytics instance
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // init places
        Places.initialize(getApplicationContext(), getString(R.string.google_maps_key));
        // Create a new Places client instance
        placesClient = Places.createClient(this);

        // The toolbar shows its own logo and a text view filled with the action bar title, so the
        // built-in title is then switched off to avoid showing it twice.
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        ImageView imageView = (ImageView) mToolbar.findViewById(R.id.actionbar_logo);
        imageView.setImageResource(R.drawable.uv_shield);
        TextView textView = (TextView) mToolbar.findViewById(R.id.actionbar_textview);
        textView.setText(getSupportActionBar().getTitle());
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        mFrameTerminalSearch = (FrameLayout) findViewById(R.id.frameTerminalSearch);

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        mClTerminalSearchCoord =  (CoordinatorLayout) findViewById(R.id.clTerminalSearchCoord);
        mTerminalListView = (MaxHeightListView) findViewById(R.id.terminalListView);

        // Links the drawer to the toolbar's navigation button; syncState makes the icon match the
        // drawer's current open or closed state.
        ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(
                this,
                mDrawerLayout,
                mToolbar,
                R.string.navigation_drawer_open,
                R.string.navigation_drawer_close);

        // Set the drawer toggle as the drawer listener
        mDrawerLayout.addDrawerListener(drawerToggle);

        // Sync up the toggle button state
        drawerToggle.syncState();

        // Created before setParamRadius and any map callback, so mapLocations and setParamRadius
        // always find a list, empty until fetchLocations returns.
        locations = new ArrayList<>();

        // Obtain the SupportMapFragment and get notified when the map is ready to be used.
        mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        // onMapReady runs later; until then mMap stays null, and each method that draws checks for
        // that.
        mapFragment.getMapAsync(this);

        setPage();

        // Registered and removed on the first layout pass without doing any other work; the
        // version check picks the non-deprecated removal call from Jelly Bean on.
        final ViewTreeObserver vto = mFrameTerminalSearch.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                    mFrameTerminalSearch.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    mFrameTerminalSearch.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            }
        });

        // if app restored from saved state
        if (savedInstanceState != null){
            // After recreation the saved center and radius are used as they are; no zoom is
            // requested because the map is not ready yet.
            this.mSearchCenter = savedInstanceState.getParcelable("mSearchCenter");
            setParamRadius(savedInstanceState.getString("mSearchRadius"), false);
        }else {

            // On a fresh start the device location, or the default strings when none is known,
            // only serves as the fallback; a center stored in AppSettings overrides it.
            Location lastLatLong = Utility.getCurrentLocation(this);
            String lat;
            String lng;
            if(lastLatLong != null) {
                lat = Double.toString(lastLatLong.getLatitude());
                lng = Double.toString(lastLatLong.getLongitude());
            } else {
                lat = getString(R.string.default_latitude_tractor);
                lng = getString(R.string.default_longitude_tractor);
            }

            // AppSettings returns the stored string or the given fallback, which is then parsed;
            // for example, with no stored latitude the device's latitude string is parsed instead.
            Double dlat = Double.valueOf(AppSettings.getString(getString(R.string.param_latitude_terminal), lat));
            Double dlng = Double.valueOf(AppSettings.getString(getString(R.string.param_longitude_terminal), lng));
            this.mSearchCenter = new LatLng(dlat, dlng);
            // The radius works the same way: a stored value wins, otherwise the default radius
            // resource is used.
            String radius = AppSettings.getString(getString(R.string.param_radius_terminal), getString(R.string.default_radius_terminal));
            setParamRadius(radius, false);
        }

        mClRadius = findViewById(R.id.clRadius);
        // Tapping the radius area opens the radius picker, whose result flows through
        // setParamRadius.
        mClRadius.setOnClickListener(new View.OnClickListener()
        {
             @Override
             public void onClick(View v)
             {
                 OpenRadiusDialog();
             }
        });

        // hide sortview
        mSortView = findViewById(R.id.actionbar_sortview);
        mSortView.setVisibility(View.GONE);

        // search view
        mSearchView = findViewById(R.id.actionbar_searchview);
        // Opens full-screen place autocomplete limited to US cities, asking only for name and
        // coordinates; the chosen place arrives in onActivityResult.
        mSearchView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // init places
                if (!Places.isInitialized())
                    Places.initialize(getApplicationContext(), getString(R.string.google_maps_key));

                // Set the fields to specify which types of place data to return.
                List<Place.Field> fields = Arrays.asList(Place.Field.NAME, Place.Field.LAT_LNG);

                // Start the autocomplete intent.
                Intent intent = new Autocomplete.IntentBuilder(
                        AutocompleteActivityMode.FULLSCREEN, fields)
                        .setCountry("US")
                        .setTypeFilter(TypeFilter.CITIES)
                        .build(getApplicationContext());

                // Uses PLACE_AUTOCOMPLETE_REQUEST_CODE so onActivityResult can tell this result
                // apart.
                startActivityForResult(intent, PLACE_AUTOCOMPLETE_REQUEST_CODE);
            }
        });

        mTerminalListView.setDividerHeight(0);
        // The sheet behavior is attached to the list's parent; skipping the collapsed state means
        // the sheet is either fully expanded or hidden, and it starts hidden.
        terminalInfoSheetBehavior = BottomSheetBehavior.from((View) mTerminalListView.getParent());
        terminalInfoSheetBehavior.setHideable(true);
        terminalInfoSheetBehavior.setSkipCollapsed(true);
        terminalInfoSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        // Keeps the map in step with the sheet: hiding deselects the marker and removes padding,
        // and expanding pads the map so its controls sit above the list.
        terminalInfoSheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {
                if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                    // Passing null to onMarkerClick restores the previous marker's normal style
                    // and clears the selection.
                    if (selectedMarker != null) {
                        onMarkerClick(null);
                    }
                    if(mMap != null) {
                        mMap.setPadding(0, 0, 0, 0);
                    }
                } else if (newState == BottomSheetBehavior.STATE_EXPANDED) {
                    FrameLayout parent = (FrameLayout) mTerminalListView.getParent();
                    // The peek height is taken from the parent's measured height once expanded,
                    // and the map's bottom padding is the list height plus 10 pixels.
                    terminalInfoSheetBehavior.setPeekHeight(parent.getMeasuredHeight());
                    if(mMap != null) {
                        mMap.setPadding(0, 0, 0, mTerminalListView.getMeasuredHeight() + 10);
                    }
                }
            }

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {

            }
        });


        // Decides whether a downward drag may hide the sheet, based on the list's scroll position.
        mTerminalListView.setOnScrollListener(new AbsListView.OnScrollListener()
        {

           @Override
           public void onScrollStateChanged(AbsListView view, int scrollState)
           {
              // true when the whole list fits on screen
              boolean loadMore =
                 mTerminalListView.getChildAt(0).getTop() >= 0
                    && mTerminalListView.getChildAt(mTerminalListView.getChildCount() - 1).getBottom() <= mTerminalListView
                    .getHeight();
              if (!loadMore)
              {
                  // When the list scrolls, the sheet may only be hidden while the list is idle and
                  // at its very top; otherwise a drag scrolls the list instead of closing the
                  // sheet.
                  if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && mTerminalListView.getChildAt(0).getTop() == 0){
                      terminalInfoSheetBehavior.setHideable(true);
                  } else{
                      terminalInfoSheetBehavior.setHideable(false);
                  }
              }
           }

           @Override
           public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
           {
           }
        });
    }

    /**
     * Opens the radius picker with the current radius as its "value" argument; the chosen radius
     * is applied through setParamRadius with zooming turned on.
     */
    public void OpenRadiusDialog() {
        RadiusDialog radiusDialog = new RadiusDialog(new FilterDialog.SimpleFilterDialogListener(){
            public void onFinishEditDialog(String radius){
                setParamRadius(radius, true);
            }
        });
        Bundle args = new Bundle();
        args.putString("value", mSearchRadius);
        radiusDialog.setArguments(args);
        radiusDialog.show(getSupportFragmentManager(), radiusDialog.getTag());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home :
                // Navigates up to the parent activity when the toolbar's home button is pressed.
                NavUtils.navigateUpFromSameTask(this);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @SuppressLint("MissingPermission")
    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        // Reset so the first zoom on this map instance jumps rather than animates.
        animateMapZoom = false;

        // The My Location layer is only turned on when location access is already granted;
        // otherwise onRequestPermissionsResult turns it on later.
        if (DevicePermissions.canAccessLocation()) {
            mMap.setMyLocationEnabled(true);
        }
        mMap.setOnMyLocationButtonClickListener(new GoogleMap.OnMyLocationButtonClickListener() {
            @Override
            public boolean onMyLocationButtonClick() {
                // The search center moves to the device's current location; when no location is
                // known, nothing changes.
                Location lastLocation = Utility.getCurrentLocation(TerminalSearchActivity.this);
                if(lastLocation != null) {
                    mSearchCenter = new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude());
                    drawSearchRadius();
                    mapLocations();
                    zoomToSearchLocation();
                }

                // Returning true consumes the click, so the map's own move-to-location does not
                // run and only zoomToSearchLocation positions the camera.
                return true;
            }
        });
        // Marker taps go to onMarkerClick; a tap on empty map passes null, which deselects.
        mMap.setOnMarkerClickListener(this);

        mMap.getUiSettings().setZoomControlsEnabled(true);
        mMap.getUiSettings().setCompassEnabled(true);

        mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng ll) {
                onMarkerClick(null);
            }
        });

        mMap.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {
            @Override
            public void onMapLongClick(LatLng ll) {
                // A long press makes the pressed point the new search center and logs a Search
                // event with its coordinates.
                mSearchCenter = ll;
                drawSearchRadius();
                mapLocations();
                zoomToSearchLocation();

                Bundle bundle = new Bundle();
                bundle.putString("lat", ll.latitude + "");
                bundle.putString("lon", ll.longitude + "");
                bundle.putString("view", "TerminalSearch");
                bundle.putString("action", "LongClick");
                mFirebaseAnalytics.logEvent("Search", bundle);
            }
        });

        // reset map padding
        mMap.setPadding(0, 0, 0, 0);

        // The circle is drawn before the terminals arrive; when fetchLocations' response reaches
        // mapLocations, the map is cleared and both are redrawn.
        drawSearchRadius();
        fetchLocations();

        // once loaded, restore the saved camera or zoom to the search area
        mMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
            @Override
            public void onMapLoaded() {
                // A camera saved by onSaveInstanceState wins over the computed search bounds, so
                // rotation keeps the user's view.
                if (savedInstanceState != null && savedInstanceState.containsKey("camera")) {
                    mMap.moveCamera(CameraUpdateFactory.newCameraPosition((CameraPosition) savedInstanceState.get("camera")));
                }else {
                    zoomToSearchLocation();
                }
            }
        });

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_LOCATION_PERMISSION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission is checked again before the My Location layer is turned on.
                    // Before the map is ready, onMapReady turns it on and draws the new center.
                    if (!DevicePermissions.canAccessLocation()) {
                        return;
                    }
                    // After location access is granted, the center is recomputed in the same way
                    // as in onCreate: a stored setting wins, otherwise the device location or the
                    // defaults are used.
                    if (mMap != null) mMap.setMyLocationEnabled(true);
                    Location lastLatLong = Utility.getCurrentLocation(this);
                    String lat;
                    String lng;
                    if(lastLatLong != null) {
                        lat = Double.toString(lastLatLong.getLatitude());
                        lng = Double.toString(lastLatLong.getLongitude());
                    } else {
                        lat = getString(R.string.default_latitude_tractor);
                        lng = getString(R.string.default_longitude_tractor);
                    }

                    Double dlat = Double.valueOf(AppSettings.getString(getString(R.string.param_latitude_terminal), lat));
                    Double dlng = Double.valueOf(AppSettings.getString(getString(R.string.param_longitude_terminal), lng));
                    mSearchCenter = new LatLng(dlat, dlng);
                    // Only draws when the map is ready, because each of these three methods checks
                    // mMap first.
                    drawSearchRadius();
                    mapLocations();
                    zoomToSearchLocation();
                }
                break;
            }
            case REQUEST_CALL_PERMISSION:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED
                        && DevicePermissions.canAccessCall() && !this.lastPhone.isEmpty())
                {
                    // Dashes are removed from the stored number before it is put into the tel:
                    // URI.
                    final Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + this.lastPhone.replace("-","")));
                    // On a device with telephony the call starts directly; otherwise a chooser
                    // opens, but only if some app can handle the call intent.
                    if(DevicePermissions.hasTelephony()) {
                        startActivity(callIntent);
                    } else {
                        Intent intentChooser = Intent.createChooser(callIntent,
                                getResources().getString(R.string.call_chooser_title));
                        if (callIntent.resolveActivity(getPackageManager()) != null) {
                            startActivity(intentChooser);
                        }
                    }
                }
                break;
            }
        }
    }

    /**
     * Passes the terminal number as a fragment argument and the equipment list through setData,
     * then logs a Detail event.
     */
    public void OpenTerminalEquipmentDialog(Terminal terminal){
        Bundle bundle = new Bundle();
        bundle.putString("terminalNum", terminal.terminalNumber);

        TerminalEquipmentDialog terminalEquipDialog = new TerminalEquipmentDialog();
        terminalEquipDialog.setArguments(bundle);
        terminalEquipDialog.setData(terminal.terminalEquip);
        terminalEquipDialog.show(getSupportFragmentManager(), terminalEquipDialog.getTag());

        // A fresh bundle is used for analytics so the dialog's arguments are left as they are.
        bundle = new Bundle();
        bundle.putString("view", "TerminalSearch");
        bundle.putString("terminal", terminal.terminalNumber);
        bundle.putString("action", "EquipmentList");
        mFirebaseAnalytics.logEvent("Detail", bundle);
    }

    /**
     * Fits the camera to the square that contains the search circle, doing nothing until both the
     * center and the map exist.
     */
    protected void zoomToSearchLocation(){
        if(mSearchCenter != null && mMap != null) {
            // The radius in miles times 1609 gives meters; for "25", each point lies 40225 m from
            // the center at bearings 0, 90, 180 and 270 degrees.
            LatLng northside = SphericalUtil.computeOffset(mSearchCenter, Double.valueOf(mSearchRadius) * 1609, 0);
            LatLng eastside = SphericalUtil.computeOffset(mSearchCenter, Double.valueOf(mSearchRadius) * 1609, 90);
            LatLng southside = SphericalUtil.computeOffset(mSearchCenter, Double.valueOf(mSearchRadius) * 1609, 180);
            LatLng westside = SphericalUtil.computeOffset(mSearchCenter, Double.valueOf(mSearchRadius) * 1609, 270);

            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            builder.include(northside);
            builder.include(eastside);
            builder.include(southside);
            builder.include(westside);
            // The bounds built from the four compass points contain the whole circle; 5 is the
            // pixel padding kept around them.
            LatLngBounds bounds = builder.build();

            if (animateMapZoom) {
                mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 5));
            } else {
                // The first fit moves the camera at once and switches later fits to animation.
                mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 5));
                animateMapZoom = true;
            }
        }
    }

    /**
     * Builds the terminal URL from two string resources and queues a GET whose JSON array response
     * is parsed into Terminal objects.
     */
    protected void fetchLocations(){
        String url = getString(R.string.web_service_root) + getString(R.string.terminal_search_url);

        // The activity itself is passed as the request's Utility.RequestReferrer, whose
        // getRequestReferrer returns "terminal-search".
        DeviceJsonArrayRequest request = new DeviceJsonArrayRequest(Request.Method.GET, url, null,
            new Response.Listener<JSONArray>() {
                @Override
                public void onResponse(JSONArray response) {
                    try {
                        Gson gson = new Gson();
                        // Each array element is parsed on its own. An exception stops the loop and
                        // skips mapLocations, while terminals already added stay in the list; the
                        // user is told, as for a failed request.
                        for (int i = 0; i < response.length(); i++) {
                            Terminal terminal = gson.fromJson(response.getJSONObject(i).toString(), Terminal.class);
                            locations.add(terminal);
                        }

                        // Markers are drawn only after every element has parsed.
                        mapLocations();
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(getApplicationContext(), "Failed to Connect", Toast.LENGTH_LONG).show();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Network failures are only logged and shown as a toast; no retry is made.
                    Log.d("error", "error");
                    Toast.makeText(getApplicationContext(), "Failed to Connect", Toast.LENGTH_LONG).show();
                }
            }
            , this);
            // Uses the shared Volley queue from VolleyHttpClient, so the response arrives
            // asynchronously after onMapReady has returned.
            VolleyHttpClient.getInstance(getApplicationContext()).addToRequestQueue(request);
    }

    /**
     * Rebuilds all terminal markers for the current center and radius; exceptions are caught and
     * printed, so a bad record stops the redraw without crashing.
     */
    private void mapLocations(){
        if (mMap != null) {
            try {
                // The selection and sheet are reset first, because mMap.clear() removes every
                // marker, the selected one included.
                selectedMarker = null;
                terminalInfoSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
                mMap.clear();

                List<LatLng> corporateLocations = new ArrayList<>();

                if(mSearchCenter != null) {
                    Set<LatLng> uniqueLocations = new HashSet<>();

                    // Rebuilt from scratch so positions from an earlier center do not remain as
                    // keys.
                    markerTerminals = new HashMap();
                    for (int i = 0; i < locations.size(); i++) {
                        Terminal terminal;
                        terminal = locations.get(i);

                        // Terminals without coordinates are skipped; coordinates are parsed as
                        // floats and then stored in a LatLng.
                        if (terminal != null && terminal.lat != null && terminal.lon != null) {
                            LatLng curLatLon = new LatLng(Float.valueOf(terminal.lat), Float.valueOf(terminal.lon));

                            // Containment Filter
                            double dist = distance(curLatLon.latitude, curLatLon.longitude, mSearchCenter.latitude, mSearchCenter.longitude);
                            // Keeps a terminal when its distance in miles from the center is
                            // within the radius; with radius "10", a terminal 16090 m away
                            // (exactly 10 mi) is kept.
                            if (dist <= Double.valueOf(mSearchRadius)) {
                                uniqueLocations.add(curLatLon);

                                // Terminals at the same coordinate share one list and one marker,
                                // so the sheet can show several terminals for one tap.
                                if (!markerTerminals.containsKey(curLatLon)) {
                                    List<Terminal> terminalMarkerList = new ArrayList();
                                    terminalMarkerList.add(locations.get(i));
                                    markerTerminals.put(curLatLon, terminalMarkerList);
                                } else {
                                    markerTerminals.get(curLatLon).add(locations.get(i));
                                }

                                // Corporate coordinates are collected so their markers can get the
                                // shield style below.
                                if (terminal.corporateOffice.equals("Y")) {
                                    corporateLocations.add(curLatLon);
                                }
                            }
                        }
                    }

                    // draw all unique markers
                    for (LatLng position : uniqueLocations) {
                        MarkerOptions currentMarkerOptions = new MarkerOptions()
                                .position(position);

                        // Each marker starts in the red style 1 and is restyled to 3 when its
                        // exact coordinate appears in corporateLocations.
                        Marker currentMarker = setMarkerStyle(1, mMap.addMarker(currentMarkerOptions));

                        for (int x = 0; x < corporateLocations.size(); x++) {
                            if (corporateLocations.get(x).latitude == position.latitude &&
                                    corporateLocations.get(x).longitude == position.longitude) {
                                setMarkerStyle(3, currentMarker);
                            }
                        }
                    }

                    // mMap.clear() also removed the circle and center marker, so they are redrawn
                    // when a circle was drawn before.
                    if (mapCircle != null) {
                        drawSearchRadius();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // Taps on the search-center marker are consumed and change nothing.
        if(marker != null && marker.getId().equals(this.searchMarker.getId())) {
            return true;
        }

        // Resetting hideable lets the sheet be dismissed again, whatever the scroll listener last
        // set.
        terminalInfoSheetBehavior.setHideable(true);
        try {
            // The previously selected marker goes back to the shield style 3 if any terminal at
            // its position is a corporate office, otherwise to the red style 1.
            if (selectedMarker != null) {
                LatLng selectedMarkerPosition = selectedMarker.getPosition();

                boolean hasCorpOffice = false;

                // this for loop checking previously selected marker
                for (int i = 0; i < markerTerminals.get(selectedMarkerPosition).size(); i++) {
                    if (markerTerminals.get(selectedMarkerPosition).get(i).corporateOffice.equals("Y")) {
                        hasCorpOffice = true;
                    }
                }

                // Setting the previous marker back to its default style
                if (hasCorpOffice) {
                    selectedMarker = setMarkerStyle(3, selectedMarker);
                } else {
                    selectedMarker = setMarkerStyle(1, selectedMarker);
                }
            }

            // Displaying selected marker
            selectedMarker = marker;
            // A null marker only clears the selection and hides the sheet if it is showing; a real
            // marker gets the list of terminals at its position.
            if (marker != null) {
                setMarkerStyle(2, marker);

                // Showing Terminal Info
                LatLng position = selectedMarker.getPosition();

                // Looked up by the marker's position, which matches the key mapLocations put into
                // markerTerminals.
                List<Terminal> markerTerminalList = markerTerminals.get(position);
                terminalListAdapter = new TerminalListAdapter(this, markerTerminalList);

                mTerminalListView.setAdapter(terminalListAdapter);

                boolean hasCorpOffice = false;

                // Setting Green for Markers that have Corporate Offices
                for (int i = 0; i < markerTerminals.get(position).size(); i++) {
                    if (markerTerminals.get(position).get(i).corporateOffice.equals("Y")) {
                        hasCorpOffice = true;
                    }
                }


                // The selected marker shows the green shield (style 4) when it covers a corporate
                // office, otherwise the green pin (style 2).
                if (hasCorpOffice) {
                    selectedMarker = setMarkerStyle(4, selectedMarker);
                } else {
                    selectedMarker = setMarkerStyle(2, selectedMarker);
                }

                // The peek height is set once the list has been laid out with the new adapter, and
                // the listener then removes itself.
                final ViewTreeObserver vtto = mTerminalListView.getViewTreeObserver();
                vtto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        terminalInfoSheetBehavior.setPeekHeight(mTerminalListView.getMeasuredHeight());
                        mTerminalListView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                });

                // Show the terminal info sheet
                terminalInfoSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            } else if(terminalInfoSheetBehavior.getState() != BottomSheetBehavior.STATE_HIDDEN) {
                // Hiding the sheet fires the callback, which calls back here with null;
                // selectedMarker is already null by then, so the nested call does nothing.
                terminalInfoSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
            }
        } catch (Exception e) {
            // Any failure while selecting is shown as a toast, and the click is still reported as
            // not handled.
            Toast.makeText(App.getContext(), "Error selecting terminal", Toast.LENGTH_LONG).show();
        }


        // Returning false lets the map do its default marker handling as well.
        return false;
    }


    /**
     * Applies one of four looks by number: 1 red, 2 green selected, 3 shield for corporate, 4
     * green shield for selected corporate; any other number leaves the marker unchanged, and the
     * same marker is returned.
     */
    private Marker setMarkerStyle(int style, Marker marker) {

        switch (style) {
            // Default Non Corporate Offices Marker
            case 1:
                marker.setIcon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED));
                marker.setAlpha(0.7f);
                marker.setZIndex(0.0f);
                break;

            // Selected Marker
            case 2:
                marker.setIcon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN));
                marker.setAlpha(1.0f);
                marker.setZIndex(2.0f);
                break;

            // Marker that has Corporate Office(s)
            case 3:
                marker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.uv_shield));
                marker.setAlpha(0.9f);
                marker.setZIndex(1.0f);
                break;

            // Selected Marker that has Corporate Office(s)
            case 4:
                marker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.uv_shield_green));
                marker.setAlpha(1.0f);
                marker.setZIndex(2.0f);
                break;
        }

        return marker;
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout)findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START))
        {
            drawer.closeDrawer(GravityCompat.START);
        }
        else
        {
            super.onBackPressed();
        }

    }

    @Override
    protected void onResume() {
        // The current token state is applied once before registering, so changes made while paused
        // are not missed.
        onTokenCheckResult(TokenCheck.isTokenValid());

        // register for token check from now on
        TokenCheck.RegisterTokenCheckListener(this);
        super.onResume();
    }

    @Override
    protected void onPause() {
        // no more token check from now on
        TokenCheck.UnregisterTokenCheckListener(this);
        super.onPause();
    }

    /**
     * Stores the radius and shows it as "25 mi" for "25", or an empty label when none is set;
     * redrawing and zooming happen only when zoomToMarkers is true, which is the case for the
     * dialog but not for onCreate.
     */
    public void setParamRadius(String radius, boolean zoomToMarkers){
        this.mSearchRadius = radius;
        if(radius != null && !radius.isEmpty()) {
            TextView text = (TextView) findViewById(R.id.tvFilterRadius);
            text.setText(radius + " mi");
        } else {
            TextView text = (TextView) findViewById(R.id.tvFilterRadius);
            text.setText("");
        }

        if(zoomToMarkers) {
            // mapLocations also redraws the circle; the else branch draws only the circle.
            if (locations != null) {
                mapLocations();
            } else if (mSearchCenter != null) {
                drawSearchRadius();
            }

            zoomToSearchLocation();
        }
    }

    /**
     * Returns the distance between two points in miles, from Location.distanceBetween's meters
     * divided by 1609; 3218 m gives 2.0.
     */
    public double distance(double lat1, double lng1, double lat2, double lng2) {
        float[] results = new float[2];

        Location.distanceBetween(lat1, lng1, lat2, lng2, results);

        float distance = results[0];

        // meters to miles
        return distance / 1609;
    }

    /**
     * Replaces the search circle and adds a center marker at the current center, doing nothing
     * before the map is ready.
     */
    private void drawSearchRadius(){
        if (mMap != null) {
            if (mapCircle != null) {
                mapCircle.remove();
            }

            // The radius text is read as whole miles and turned into meters; "10" gives 16090.
            int radius = Integer.parseInt(mSearchRadius) * 1609;
            CircleOptions options = new CircleOptions();
            options.center(mSearchCenter);
            options.radius(radius);
            options.strokeColor(0x884286f4);// Search Radius Stroke Color
            options.strokeWidth(4);
            options.fillColor(0x224286f4);// Search Radius Fill Color
            mapCircle = mMap.addCircle(options);

            // searchMarker is kept so onMarkerClick can recognise a tap on it and ignore it.
            searchMarker = mMap.addMarker(new MarkerOptions()
                    .icon(BitmapDescriptorFactory
                            .fromResource(R.drawable.search_loc_marker))
                    .position(mSearchCenter)
                    .zIndex(1.0f));
        }
    }

    /**
     * Sends an ACTION_SEND intent addressed to the terminal's email and logs an Email event before
     * starting it.
     */
    public void emailTerminal(Terminal terminal){
        final Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("*/*");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { terminal.email });

        Bundle bundle = new Bundle();
        bundle.putString("terminal", terminal.terminalNumber);
        bundle.putString("view", "TerminalSearch");
        bundle.putString("email", terminal.email);
        mFirebaseAnalytics.logEvent("Email", bundle);

        startActivity(emailIntent);
    }

    /**
     * With call access the call starts directly, or through a chooser when the device has no
     * telephony, and a Call event is logged.
     */
    public void callTerminal(Terminal terminal){
        if(DevicePermissions.canAccessCall()) {
            final Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + terminal.phone));
            if(DevicePermissions.hasTelephony()) {
                startActivity(callIntent);
            } else {
                Intent intentChooser = Intent.createChooser(callIntent,
                        getResources().getString(R.string.call_chooser_title));
                if (callIntent.resolveActivity(getPackageManager()) != null) {
                    startActivity(intentChooser);
                }
            }

            // log the call to analytics
            Bundle bundle = new Bundle();
            bundle.putString("terminal", terminal.terminalNumber);
            bundle.putString("phone", terminal.phone);
            bundle.putString("view", "TerminalSearch");
            mFirebaseAnalytics.logEvent("Call", bundle);
        } else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            // On Android M and later without call access, the number is remembered and CALL_PHONE
            // is requested; onRequestPermissionsResult places the call if it is granted.
            this.lastPhone = terminal.phone;
            requestPermissions(new String[]{Manifest.permission.CALL_PHONE},
                    REQUEST_CALL_PERMISSION);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == PLACE_AUTOCOMPLETE_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                Place place = Autocomplete.getPlaceFromIntent(intent);

                // The chosen place becomes the new search center, is drawn, mapped and zoomed to,
                // and is logged as a Search event.
                mSearchCenter = place.getLatLng();

                drawSearchRadius();
                mapLocations();
                zoomToSearchLocation();

                Bundle bundle = new Bundle();
                bundle.putString("name", place.getName());
                bundle.putString("lat", place.getLatLng().latitude + "");
                bundle.putString("lon", place.getLatLng().longitude + "");
                bundle.putString("view", "TerminalSearch");
                bundle.putString("action", "Autocomplete");
                mFirebaseAnalytics.logEvent("Search", bundle);
            } else if (resultCode == AutocompleteActivity.RESULT_ERROR) {
                // On an autocomplete error only the status message is logged.
                Status status = Autocomplete.getStatusFromIntent(intent);
                Log.i(TAG, status.getStatusMessage());
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("mSearchCenter", this.mSearchCenter);
        outState.putString("mSearchRadius", this.mSearchRadius);

        // The camera saved here is restored in onMapLoaded; before the map is ready there is none.
        if (mMap != null) outState.putParcelable("camera", mMap.getCameraPosition());
    }

    @Override
    public void onTokenCheckResult(boolean bIsValid) {
        setPage();
    }

    private void setPage(){ }

    @Override
    public String getRequestReferrer() {
        return "terminal-search";
    }
}
