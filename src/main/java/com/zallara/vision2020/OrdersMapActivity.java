/*
 * Shows one order's tractor positions and stops as markers on a Google map, with a bottom sheet
 * that details the tapped marker and offers a call to a stop's phone. onCreate reads the order id
 * from the intent and asks for the map; onMapReady wires the map listeners and calls
 * fetchLocations. fetchLocations sends a GET request for the order, parses the "tractorPositions"
 * and "stops" arrays into the two lists, then calls mapLocations to draw one tagged marker per
 * entry. A tap runs onMarkerClick, which restyles markers through setMarkerStyle and fills the
 * sheet; hiding the sheet clears the selection again. mMap stays null until onMapReady, so
 * mapLocations does nothing before then.
 */
package com.zallara.vision2020;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.libraries.places.widget.Autocomplete;
import com.google.android.libraries.places.widget.AutocompleteActivity;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.zallara.vision2020.models.Stop;
import com.zallara.vision2020.models.TractorPosition;
import com.zallara.vision2020.permissions.DevicePermissions;
import com.zallara.vision2020.permissions.TokenCheck;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class OrdersMapActivity extends AppCompatActivity implements OnMapReadyCallback, GoogleMap.OnMarkerClickListener,
        TokenCheck.TokenCheckListener, Utility.RequestReferrer {
    public static final String TAG = OrdersMapActivity.class.getSimpleName();
    /**
     * Set from the "mParamOrderId" intent extra and stays null if that extra is absent; sent as
     * the orderId query parameter and logged with call events.
     */
    public String mParamOrderId;
    private GoogleMap mMap;
    private SupportMapFragment mapFragment;
    /**
     * Shares the value 1 with PLACE_AUTOCOMPLETE_REQUEST_CODE, but that code is checked in
     * onActivityResult and this one in onRequestPermissionsResult, so the two never meet in the
     * same switch.
     */
    private final int REQUEST_LOCATION_PERMISSION = 1;
    public final int REQUEST_CALL_PERMISSION = 2;
    private final float DEFAULT_ZOOM = 8;
    private Float mPositionIconScale = 0.8f;
    private static final int PLACE_AUTOCOMPLETE_REQUEST_CODE = 1;
    private Toolbar mToolbar;

    private ImageView mSearchView;
    private ImageView mSortView;

    /**
     * Filled by the fetchLocations response and read by mapLocations and zoomToMarkers;
     * stops.size() also decides which stop is labelled "Destination".
     */
    private ArrayList<TractorPosition> tractorPositions;
    private ArrayList<Stop> stops;


    private BottomSheetBehavior infoSheetBehavior;
    private ConstraintLayout mClTractorPositionInfo, mClStopInfo;

    private TextView tvTruck, tvDirection, tvNearestSmallCity, tvIgnitionOn, tvDateTime;
    private TextView tvName, tvAddress, tvCity, tvState, tvZip;

    private ImageButton ibCall;
    /**
     * Holds the number between the CALL_PHONE permission request and its result, so
     * onRequestPermissionsResult can place the call after the user grants it.
     */
    private String lastPhone;
    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * The highlighted marker, or null; mapLocations resets it because mMap.clear() removes every
     * marker it could point to.
     */
    private Marker selectedMarker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sets up Crashlytics reporting before the layout is inflated.
        Fabric.with(this, new Crashlytics());
        setContentView(R.layout.activity_orders_map);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        TextView mTitle = (TextView) mToolbar.findViewById(R.id.actionbar_textview);
        // Copies the activity title into the toolbar's own TextView, then hides the built-in title
        // so that only one title shows.
        mTitle.setText(getSupportActionBar().getTitle());
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mClTractorPositionInfo = (ConstraintLayout) findViewById(R.id.tractor_position_info);

        tvTruck = (TextView) findViewById(R.id.tvTruck);
        tvNearestSmallCity = (TextView) findViewById(R.id.tvNearestSmallCity);

        tvIgnitionOn = (TextView) findViewById(R.id.tvIgnitionOn);
        tvDirection = (TextView) findViewById(R.id.tvDirection);
        tvDateTime = (TextView) findViewById(R.id.tvDateTime);

        mClStopInfo = (ConstraintLayout) findViewById(R.id.stop_info);
        tvName = (TextView) findViewById(R.id.tvName);
        tvAddress = (TextView) findViewById(R.id.tvAddress);
        tvCity = (TextView) findViewById(R.id.tvCity);
        tvState = (TextView) findViewById(R.id.tvState);
        tvZip = (TextView) findViewById(R.id.tvZip);

        ibCall = (ImageButton) findViewById(R.id.ibCall);

        tractorPositions = new ArrayList<>();

        stops = new ArrayList<>();

        mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        // Returns at once; onMapReady runs later, and it is the method that starts loading the
        // data.
        mapFragment.getMapAsync(this);

        setPage();

        mSortView = (ImageView) findViewById(R.id.actionbar_sortview);
        mSortView.setVisibility(View.GONE);
        mSearchView = (ImageView) findViewById(R.id.actionbar_searchview);
        mSearchView.setVisibility(View.GONE);

        // The sheet is the parent of the tractor info layout; onMarkerClick switches that layout
        // and the stop layout between VISIBLE and GONE to choose what the sheet shows.
        View bottomSheet = (View) mClTractorPositionInfo.getParent();
        infoSheetBehavior = BottomSheetBehavior.from(bottomSheet);
        // With hiding allowed and the collapsed state skipped, the sheet only moves between hidden
        // and expanded, and it starts hidden.
        infoSheetBehavior.setHideable(true);
        infoSheetBehavior.setSkipCollapsed(true);
        infoSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        infoSheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {
                // A swipe or tap that hides the sheet also clears the highlighted marker;
                // onMarkerClick(null) skips hiding an already hidden sheet, so this callback does
                // not fire again.
                if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                    if (selectedMarker != null) {
                        onMarkerClick(null);
                    }
                    if (mMap != null) {
                        mMap.setPadding(0, 100, 0, 0);
                    }
                } else if (newState == BottomSheetBehavior.STATE_EXPANDED && mMap != null) {
                    // Pads the bottom of the map by the visible info layout's height plus 10 so
                    // the camera and controls stay above the sheet; a 240 px layout gives 250 px
                    // of padding.
                    if (mClTractorPositionInfo.getVisibility() == View.VISIBLE) {
                        mMap.setPadding(0, 0, 0, mClTractorPositionInfo.getHeight() + 10);
                    } else {
                        mMap.setPadding(0, 0, 0, mClStopInfo.getHeight() + 10);
                    }
                }
            }

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {
            }
        });

        Bundle extras;
        extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.containsKey("mParamOrderId")) {
                mParamOrderId = extras.getString("mParamOrderId");
                TextView textView = (TextView) mToolbar.findViewById(R.id.actionbar_textview);
                // An id of 12345 gives the title "ORDER MAP #12345".
                textView.setText("ORDER MAP #" + mParamOrderId);
            }
        }

    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();

        // The up arrow closes the activity; the method returns true for every item, so no item is
        // passed on.
        if (id == android.R.id.home) {
            finish();
        }
        return true;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        // The my-location layer is turned on only if location permission is already held;
        // otherwise onRequestPermissionsResult can turn it on later.
        if (DevicePermissions.canAccessLocation()) {
            mMap.setMyLocationEnabled(true);
        }
        mMap.setOnMyLocationButtonClickListener(new GoogleMap.OnMyLocationButtonClickListener() {
            @Override
            public boolean onMyLocationButtonClick() {
                // Returning true consumes the click, so the map doesn't move to the user; when a
                // current location exists, it redraws the markers and refits the camera to them
                // instead.
                if (Utility.getCurrentLocation(OrdersMapActivity.this) != null) {
                    mapLocations();
                    zoomToMarkers();
                }
                return true;
            }
        });

        mMap.setOnMarkerClickListener(this);
        //enabling setting of zoom controls
        mMap.getUiSettings().setZoomControlsEnabled(true);
        //enabling compass
        mMap.getUiSettings().setCompassEnabled(true);

        mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                // A tap on empty map clears the selection and hides the sheet.
                onMarkerClick(null);    //will clear selection
            }
        });

        mMap.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {
            @Override
            public void onMapLongClick(LatLng latLng) {
                // A long press redraws every marker from the lists and fits the camera to them.
                mapLocations();
                zoomToMarkers();
            }
        });

        mMap.setPadding(0, 0, 0, 0);
        // The response handler only draws markers; the camera is fitted by the load callback below
        // or by a later long press.
        fetchLocations();

        mMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
            @Override
            public void onMapLoaded() {
                // Once the map has loaded, fits the camera to whatever has arrived; if the
                // response isn't in yet, zoomToMarkers returns without moving the camera.
                zoomToMarkers();
            }
        });
    }

    /**
     * phone must not be null, since isEmpty is called on it; an empty number does nothing. With
     * permission and telephony it calls straight away; with permission but no telephony it offers
     * a dialer chooser and logs a "Call" analytics event; without permission on Android M or later
     * it saves the number and asks for permission; below M nothing happens.
     */
    public void makeCall(String phone, String source) {
        if (!phone.isEmpty()) {
            if (DevicePermissions.canAccessCall()) {
                if (DevicePermissions.hasTelephony()) {
                    Intent callIntent = new Intent(Intent.ACTION_CALL);
                    callIntent.setData(Uri.parse("tel:" + phone));
                    startActivity(callIntent);
                } else {
                    Intent callIntent = new Intent(Intent.ACTION_DIAL);
                    callIntent.setData(Uri.parse("tel:" + phone));
                    Intent actual = Intent.createChooser(callIntent, getResources().getString(R.string.call_chooser_title));
                    // The chooser is started only if some activity can handle the dial intent.
                    if (callIntent.resolveActivity(getPackageManager()) != null) {
                        startActivity(actual);
                    }

                    Bundle params = new Bundle();
                    params.putString("phone", phone);
                    params.putString("orderId", mParamOrderId);
                    params.putString("stop", source);
                    params.putString("view", "OrdersMap");
                    mFirebaseAnalytics.logEvent("Call", params);
                }
            }
            else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                lastPhone = phone;
                requestPermissions(new String[]{Manifest.permission.CALL_PHONE}, REQUEST_CALL_PERMISSION);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            // Needs mMap to be set, since the layer is enabled on it directly.
            case REQUEST_LOCATION_PERMISSION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED
                        && DevicePermissions.canAccessLocation()) {
                    mMap.setMyLocationEnabled(true);
                }
            } break;
            // Repeats makeCall's call or dial choice for the saved lastPhone; this path logs no
            // analytics event.
            case REQUEST_CALL_PERMISSION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED
                        && DevicePermissions.canAccessCall()) {
                    if (!lastPhone.isEmpty()) {
                        if (DevicePermissions.hasTelephony()) {
                            Intent callIntent = new Intent(Intent.ACTION_CALL);
                            callIntent.setData(Uri.parse("tel:" + lastPhone));
                            startActivity(callIntent);
                        } else {
                            Intent callIntent = new Intent(Intent.ACTION_DIAL);
                            callIntent.setData(Uri.parse("tel:" + lastPhone));
                            Intent actual = Intent.createChooser(callIntent, getResources().getString(R.string.call_chooser_title));
                            if (callIntent.resolveActivity(getPackageManager()) != null) {
                                startActivity(actual);
                            }
                        }
                    }
                }
            } break;
        }
    }

    protected void zoomToMarkers() {
        // Returns early because a bounds builder with no points can't build; with nothing loaded
        // the camera stays where it is.
        if (stops.isEmpty() && tractorPositions.isEmpty()) {return;}
        LatLngBounds.Builder mapLocationsBounds = new LatLngBounds.Builder();
        for (Stop stop : stops) {
            // Stop coordinates are strings; a non-numeric value throws NumberFormatException out
            // of this method.
            mapLocationsBounds.include(new LatLng(Double.valueOf(stop.lat), Double.valueOf(stop.lon)));
        }
        for (TractorPosition tractorPosition : tractorPositions) {
            // As in mapLocations, a position with a missing coordinate is left out.
            if (tractorPosition.lat != null && tractorPosition.lon != null)
                mapLocationsBounds.include(new LatLng(tractorPosition.lat.floatValue(), tractorPosition.lon.floatValue()));
        }
        LatLngBounds mapLocationLatLngBounds = mapLocationsBounds.build();

        // Keeps the outermost markers 75 px inside the map edge; moveCamera jumps without
        // animation.
        int padding = 75;
        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(mapLocationLatLngBounds, padding);
        mMap.moveCamera(cameraUpdate);
    }

    protected void fetchLocations() {
        String url = getString(R.string.web_service_root) + getString(R.string.order_map_url);
        Uri.Builder uri = Uri.parse(url).buildUpon();
        // Gives a URL of the form <root><order map path>?orderId=123.
        uri.appendQueryParameter("orderId", mParamOrderId);

        // The activity is passed last as the Utility.RequestReferrer, whose getRequestReferrer
        // supplies "order-tractor-map".
        DeviceJsonObjectRequest request = new DeviceJsonObjectRequest(
                Request.Method.GET,
                uri.toString(),
                null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            Gson gson = new Gson();
                            // Each element is turned back into a JSON string and parsed by Gson
                            // into the model class. A missing "tractorPositions" or "stops" key
                            // throws into the catch below; for example, if "stops" is missing, the
                            // positions already added stay in the list but mapLocations is never
                            // called.
                            JSONArray positions = response.getJSONArray("tractorPositions");
                            for (int i = 0; i < positions.length(); i++) {
                                String positionJson = positions.getJSONObject(i).toString();
                                TractorPosition tractorPosition = gson.fromJson(positionJson, TractorPosition.class);
                                tractorPositions.add(tractorPosition);
                            }

                            JSONArray stopsJson = response.getJSONArray("stops");
                            for (int i = 0; i < stopsJson.length(); i++) {
                                String stopJson = stopsJson.getJSONObject(i).toString();
                                Stop stop = gson.fromJson(stopJson, Stop.class);
                                stops.add(stop);
                            }

                            mapLocations();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A failed request is only logged, so the lists stay empty and no markers
                        // are drawn.
                        Log.d("error","error");
                    }
                }, OrdersMapActivity.this
        );

        VolleyHttpClient.getInstance(getApplicationContext()).addToRequestQueue(request);
    }

    private void mapLocations() {
        // Returns before onMapReady because there's no map to draw on yet.
        if (mMap == null) {return;}
        try {
            selectedMarker = null;
            mMap.clear();

            for (int i = 0; i < tractorPositions.size(); i++) {
                TractorPosition tractorPosition = tractorPositions.get(i);
                if (tractorPosition != null) {
                    // Positions with a missing coordinate get no marker.
                    if (tractorPosition.lat != null && tractorPosition.lon != null) {
                        LatLng latLng = new LatLng(tractorPosition.lat.floatValue(), tractorPosition.lon.floatValue());
                        MarkerOptions markerOptions = new MarkerOptions().position(latLng);
                        Marker marker = mMap.addMarker(markerOptions);
                        // The tag carries the model object; onMarkerClick and its restyling use
                        // instanceof on it to tell tractor markers from stop markers.
                        marker.setTag(tractorPosition);
                        setMarkerStyle(1, marker);
                    }
                }
            }

            for (int i = 0; i < stops.size(); i++) {
                Stop stop = stops.get(i);
                LatLng latLng = new LatLng(Float.valueOf(stop.lat), Float.valueOf(stop.lon));
                MarkerOptions markerOptions = new MarkerOptions().position(latLng);
                Marker marker = mMap.addMarker(markerOptions);
                marker.setTag(stop);
                setMarkerStyle(3, marker);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // Passing null clears the selection. Otherwise the marker is highlighted, its details are
        // shown in the sheet, and the sheet is expanded.
        infoSheetBehavior.setHideable(true);
        try {
            // Gives the previous marker back its unselected style, chosen by the type of its tag.
            if (selectedMarker != null) {
                if (selectedMarker.getTag() instanceof TractorPosition) {
                    setMarkerStyle(1, selectedMarker);
                } else {
                    setMarkerStyle(3, selectedMarker);
                }
            }
            selectedMarker = marker;

            if (marker != null) {
                // Applied to every selected marker; for a stop, style 4 below then sets the green
                // icon and overrides alpha and z-index.
                setMarkerStyle(2, marker);
                if (marker.getTag() instanceof TractorPosition) {
                    setMarkerStyle(2, selectedMarker);

                    mClTractorPositionInfo.setVisibility(View.VISIBLE);
                    mClStopInfo.setVisibility(View.GONE);
                    TractorPosition tractorPosition = (TractorPosition) marker.getTag();
                    tvTruck.setText(tractorPosition.tractorId);
                    tvNearestSmallCity.setText(Utility.nullToBlank(tractorPosition.nearestSmallCity));
                    tvIgnitionOn.setText(Utility.nullToBlank(tractorPosition.ignitionOn));
                    tvDirection.setText(Utility.nullToBlank(tractorPosition.direction));
                    tvDateTime.setText(tractorPosition.positionDT);
                } else {
                    setMarkerStyle(4, selectedMarker);
                    mClTractorPositionInfo.setVisibility(View.GONE);
                    mClStopInfo.setVisibility(View.VISIBLE);
                    final Stop stop = (Stop) marker.getTag();
                    tvName.setText(stop.name);
                    tvAddress.setText(stop.address);
                    tvCity.setText(stop.city);
                    tvState.setText(stop.state);
                    tvZip.setText(stop.zip);

                    // Sequence "1" is labelled Origin, a sequence equal to the stop count is
                    // labelled Destination, and the rest are labelled one lower; with 4 stops, "3"
                    // gives "Stop 2" and "4" gives "Destination". A null or non-numeric sequence
                    // ends in the catch below and its toast.
                    if (stop.sequence.equals("1")) {
                        TextView lblTractorStop = findViewById(R.id.lblTractorStop);
                        lblTractorStop.setText("Origin");
                    } else if (stop.sequence.equals(String.valueOf(stops.size()))) {
                        TextView lblTractorStop = findViewById(R.id.lblTractorStop);
                        lblTractorStop.setText("Destination");
                    } else {
                        TextView lblTractorStop = findViewById(R.id.lblTractorStop);
                        lblTractorStop.setText("Stop " + String.valueOf(Integer.valueOf(stop.sequence) - 1));
                    }
                    // The listener is replaced on each stop selection and captures that stop, so
                    // the button always calls the stop shown.
                    ibCall.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (stop.phone != null && !stop.phone.isEmpty()) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(OrdersMapActivity.this);
                                builder.setTitle("Confirm Call");
                                builder.setMessage("Call this number (" + stop.phone + ")?");
                                builder.setPositiveButton("Call", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The current label, such as "Stop 2" or "Origin", is sent
                                        // as the analytics "stop" value.
                                        String source = ((TextView) findViewById(R.id.lblTractorStop)).getText().toString();
                                        makeCall(stop.phone, source);
                                    }
                                });
                                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                                builder.show();
                            }
                        }
                    });
                }
                infoSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            } else {
                // Checking the state first avoids asking a hidden sheet to hide again.
                if (infoSheetBehavior.getState() != BottomSheetBehavior.STATE_HIDDEN) {
                    infoSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
                }
            }
        } catch (Exception ex) {
            Toast.makeText(App.getContext(), "Error selecting terminal", Toast.LENGTH_LONG).show();
        }
        // Returning false lets the map also run its default marker handling, which centres the
        // camera and opens the info window.
        return false;
    }

    /**
     * Styles 1 to 4 cover unselected and selected tractor markers and stop markers; any other
     * value leaves the marker unchanged. Selected markers use z-index 2, above stops at 1 and
     * tractors at 0. Tractor markers keep the default icon, while stops are blue, or green when
     * selected.
     */
    private Marker setMarkerStyle(int style, Marker marker) {
        switch(style) {
            case 1:     //not selected, tractor position
                marker.setAlpha(0.7f);
                marker.setZIndex(0);
                break;
            case 2:     //selected, tractor position
                marker.setAlpha(1.0f);
                marker.setZIndex(2);
                break;
            case 3:     //not selected, stop
                marker.setIcon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_BLUE));
                marker.setAlpha(0.7f);
                marker.setZIndex(1);
                break;
            case 4:     //selected, stop
                marker.setIcon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN));
                marker.setAlpha(1.0f);
                marker.setZIndex(2);
                break;
        }

        return marker;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        // Handles the current token state at once, then registers for later changes; onPause
        // unregisters, so callbacks only arrive while the activity is in the foreground.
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
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // On success, redraws the markers and refits the camera; on error, logs the status
        // message.
        if (requestCode == PLACE_AUTOCOMPLETE_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                Autocomplete.getPlaceFromIntent(data);
                mapLocations();
                zoomToMarkers();
            } else if (resultCode == AutocompleteActivity.RESULT_ERROR) {
                Status status = Autocomplete.getStatusFromIntent(data);
                Log.i(TAG, status.getStatusMessage());
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mMap != null) {
            // The camera is saved under "camera" only if the map has been created.
            outState.putParcelable("camera", mMap.getCameraPosition());
        }
    }

    @Override
    public void onTokenCheckResult(boolean isTokenCurrent) {
        setPage();
    }

    private void setPage() {

    }

    @Override
    public String getRequestReferrer() {
        return "order-tractor-map";
    }

}
