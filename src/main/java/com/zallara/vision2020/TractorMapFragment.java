/*
 * Shows tractor search results as map markers around a search origin and radius that live on the
 * hosting TractorSearchActivity, whose mParamOrigin, mParamRadius and mTractors every method here
 * reads. onCreateView inflates the layout, asks for the map asynchronously, wires the radius
 * control and registers for search results. onMapReady then sets up the map listeners and calls
 * mapLocations, which clears the map, rebuilds the two marker lookups and redraws the radius
 * circle and search marker. Tapping a marker, or calling SelectMarkerFromTractor, highlights it
 * and fills a bottom sheet, while a tap on empty map clears the selection. Radius edits and long
 * presses hand filtering to the activity, and new results arrive through onTractorSearchResult,
 * which remaps and refits the camera.
 */
package com.zallara.vision2020;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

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
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.maps.android.SphericalUtil;
import com.zallara.vision2020.dialogs.filter.FilterDialog;
import com.zallara.vision2020.dialogs.filter.RadiusDialog;
import com.zallara.vision2020.models.Tractor;
import com.zallara.vision2020.models.UserRole;
import com.zallara.vision2020.permissions.DevicePermissions;
import com.zallara.vision2020.permissions.UserPermissions;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class TractorMapFragment extends Fragment implements
        OnMapReadyCallback,
        GoogleMap.OnMarkerClickListener, TractorSearchActivity.TractorSearchListener {

    public final float DEFAULT_ZOOM = 8f;
    /**
     * getBoundsZoomLevel treats this as the pixel width of the whole world at zoom 0, so each zoom
     * level doubles it.
     */
    static final int GLOBE_WIDTH = 256; // a constant in Google's map projection
    /**
     * Null until onMapReady runs, so the methods that draw on the map check it first.
     */
    public GoogleMap mMap;

    private Context context;
    private TractorSearchActivity activity;
    private View mRoot;
    /**
     * Set by drawSearchRadius after every map clear; onMarkerClick compares ids against it so taps
     * on the origin pin are ignored.
     */
    private Marker searchMarker;
    /**
     * The tractor marker currently drawn in the selected look; it is reset whenever the map is
     * cleared.
     */
    private Marker selectedMarker;
    /**
     * This map and markerTractor are rebuilt together in mapLocations, so both always point at
     * markers on the current map.
     */
    private HashMap<Tractor, Marker> tractorMarker;
    private HashMap<Marker, Tractor> markerTractor;
    private String lastPhone;
    private ConstraintLayout mClRadius;

    /**
     * Kept because the camera is restored in onMapLoaded, which fires long after onCreateView
     * returns.
     */
    private Bundle savedInstanceState;
    private FirebaseAnalytics mFirebaseAnalytics;
    private BottomSheetBehavior tractorInfoSheetBehavior;
    private SupportMapFragment mapFragment;
    private static final int RESULT_FILTER_TRACTOR_MAP = 3;

    public TractorMapFragment() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be a TractorSearchActivity, or this cast throws ClassCastException; later
        // code still checks for null.
        activity = (TractorSearchActivity) getActivity();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(getContext());

        this.savedInstanceState = savedInstanceState;
        context = getActivity();
        mRoot = inflater.inflate(R.layout.fragment_tractor_map, container, false);

        mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
        // onMapReady is called later; until then mMap stays null and mapLocations draws nothing.
        mapFragment.getMapAsync(this);

        setupTractorInfoSheet();

        mClRadius = ((ConstraintLayout) mRoot.findViewById(R.id.clRadius));
        mClRadius.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OpenRadiusDialog();
            }
        });

        // With a host, the radius label and any tractors already loaded come from it, and
        // registering makes it call onTractorSearchResult. Without one, the label falls back to
        // the stored radius setting, "50" if unset.
        if(activity != null) {
            ((TextView) mRoot.findViewById(R.id.tvFilterRadiusMap)).setText(activity.mParamRadius + " mi");
            if(activity.mTractors != null) {
                mapLocations();
            }
            activity.AddTractorSearchListener(this);
        } else {
            String radius = AppSettings.getString(getString(R.string.param_radius_tractor), "50");
            ((TextView) mRoot.findViewById(R.id.tvFilterRadiusMap)).setText(radius + " mi");
        }

        return mRoot;
    }

    /**
     * The behavior is attached to the parent of tractor_info and starts hidden. Its callback sets
     * the map's bottom padding to the sheet's measured height whenever it is not hidden, so map
     * controls and fitted bounds stay above the sheet, and sets it back to zero when hidden.
     */
    private void setupTractorInfoSheet() {
        // setup bottom sheet that holds the tractor info
        ConstraintLayout containerLayout = mRoot.findViewById(R.id.tractor_info);
        View parent = (View) containerLayout.getParent();

        tractorInfoSheetBehavior = BottomSheetBehavior.from(parent);
        tractorInfoSheetBehavior.setHideable(true);
        tractorInfoSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        tractorInfoSheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {
                if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                    mMap.setPadding(0, 0, 0, 0);
                } else {
                    mMap.setPadding(0, 0, 0, mRoot.findViewById(R.id.tractor_info).getMeasuredHeight());
                }
            }

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {
            }
        });
    }

    /**
     * Turns on the location layer only if permission is already granted; on API 23 and later it
     * otherwise requests fine location, and the grant result is handled outside this method.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;

        if (DevicePermissions.canAccessLocation()) {
            mMap.setMyLocationEnabled(true);
        } else if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, DevicePermissions.REQUEST_LOCATION_PERMISSION);
        }

        mMap.setOnMyLocationButtonClickListener(new GoogleMap.OnMyLocationButtonClickListener() {
            @Override
            public boolean onMyLocationButtonClick() {
                // A fix that differs from the origin by 0.1 degree or more in latitude or
                // longitude becomes the new origin and reruns the search. For example, origin
                // 35.00,-97.00 and fix 35.05,-97.12 differ by 0.12 in longitude, so a new search
                // starts. Smaller moves only refit the camera. Returning true skips the map's own
                // recentering; with no fix, false lets it run.
                Location loc = Utility.getCurrentLocation(activity);
                if(loc != null) {
                    LatLng current = new LatLng(loc.getLatitude(), loc.getLongitude());
                    if(Math.abs(current.latitude - activity.mParamOrigin.latitude) >= 0.1 || Math.abs(current.longitude - activity.mParamOrigin.longitude) >= 0.1) {
                        activity.mParamOrigin = current;
                        activity.PerformTractorSearch();
                    } else {
                        zoomToSearchLocation();
                    }
                    return true;
                }
                return false;
            }
        });


        // The fragment is its own marker click handler, so every marker tap goes through
        // onMarkerClick.
        mMap.setOnMarkerClickListener(TractorMapFragment.this);
        mMap.getUiSettings().setZoomControlsEnabled(true);
        mMap.getUiSettings().setCompassEnabled(true);

        // A tap on empty map clears the selection back to the unselected look (red, alpha 0.7, z 0)
        // and hides the info sheet.
        mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                if(selectedMarker != null) {
                    selectedMarker.setIcon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED));
                    selectedMarker.setAlpha(0.7f);
                    selectedMarker.setZIndex(0f);
                    selectedMarker = null;
                }
                tractorInfoSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
            }
        });
        // A long press passes the pressed point to the activity as a new location with no radius
        // change, and logs a "Search" analytics event with the coordinates as strings.
        mMap.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {
            @Override
            public void onMapLongClick(LatLng latLng) {
                if(activity != null) {
                    activity.filterMapResults(null, latLng);

                    Bundle bundle = new Bundle();
                    bundle.putString("lat", latLng.latitude+"");
                    bundle.putString("lon", latLng.longitude+"");
                    bundle.putString("view", "TractorMap");
                    bundle.putString("action", "LongClick");
                    mFirebaseAnalytics.logEvent("Search", bundle);
                }
            }
        });

        // Starts with no padding because the info sheet starts hidden.
        mMap.setPadding(0,0,0,0);

        // A null lookup means no markers were built yet, because any earlier mapLocations call
        // found no map, so they are built now.
        if(markerTractor == null) {
            mapLocations();
        }

        // zoomToSearchLocation uses newLatLngBounds without a size, which needs the map to have
        // been laid out, so the camera is set only once the map has loaded. A camera saved in
        // onSaveInstanceState is restored instead when present.
        mMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
            @Override
            public void onMapLoaded() {
                if(savedInstanceState != null && savedInstanceState.containsKey("camera")) {
                    mMap.moveCamera(CameraUpdateFactory.newCameraPosition((CameraPosition)savedInstanceState.get("camera")));
                } else {
                    zoomToSearchLocation();
                }
            }
        });
    }

    /**
     * Fits the camera to the search circle. Points one radius away to the north, east, south and
     * west are computed with SphericalUtil.computeOffset, which takes metres and a heading in
     * degrees. Their bounds are animated into view with 5 px of padding. Miles become metres by
     * multiplying by 1609, so a radius of 50 gives 80450 m, about 0.72 degrees of latitude each
     * way. With no origin, nothing happens.
     */
    protected void zoomToSearchLocation() {
        // center the map at the search location
        LatLng center = ((TractorSearchActivity)context).mParamOrigin;

        if(center != null) {
            Log.e("TAG", "GPS is on");

            LatLng origin = new LatLng(center.latitude, center.longitude);
            // Double.valueOf throws NumberFormatException if the radius string is not numeric.
            Double radiusMiles = Double.valueOf(activity.mParamRadius);

            // calculate the different points for the bounds
            LatLng north = SphericalUtil.computeOffset(origin, radiusMiles * 1609, 0);
            LatLng east = SphericalUtil.computeOffset(origin, radiusMiles * 1609, 90);
            LatLng south = SphericalUtil.computeOffset(origin, radiusMiles * 1609, 180);
            LatLng west = SphericalUtil.computeOffset(origin, radiusMiles * 1609, 270);

            // construct a LatLngBounds from the points
            LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
            boundsBuilder.include(north);
            boundsBuilder.include(east);
            boundsBuilder.include(south);
            boundsBuilder.include(west);
            LatLngBounds bounds = boundsBuilder.build();

            // move the camera to the bounds
            mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 5));
        }
    }

    /* PUBLIC METHODS */
    public void mapLocations() {
        // Without a map, every drawing step is skipped, but the progress indicator below is still
        // hidden.
        if(mMap != null) {
            selectedMarker = null;
            tractorInfoSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);

            // clear also removes the circle and search marker, so drawSearchRadius has to run
            // again after each clear.
            mMap.clear();

            List<Tractor> tractors = activity.mTractors;

            // The cleared map's markers leave the lookups with it.
            markerTractor = new HashMap<>();
            tractorMarker = new HashMap<>();

            if(tractors != null) {
                // Each tractor gets one default marker at alpha 0.7, the same unselected look that
                // a deselected marker is given back in red.
                for (int i = 0; i < tractors.size(); i++) {
                    Tractor tractor = tractors.get(i);

                    LatLng tractorLatLng = new LatLng(tractor.lat, tractor.lon);
                    Marker marker = mMap.addMarker(new MarkerOptions().position(tractorLatLng).alpha(0.7f));
                    markerTractor.put(marker, tractor);
                    tractorMarker.put(tractor, marker);
                }
            }

            String radius = ((TractorSearchActivity)context).mParamRadius;

            drawSearchRadius();
        }
        // Progress is hidden only when the pager is showing page index 1.
        if (activity != null && activity.mViewPager.getCurrentItem() == 1) {
            activity.showProgress(false);
        }
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // A tap on the search-origin marker is consumed by returning true, so it neither changes
        // the selection nor triggers the map's default handling.
        if (marker != null && marker.getId().equals(searchMarker.getId())) {
            return true;
        }

        try {
            // The previous selection goes back to the unselected look before the new one is drawn.
            if (selectedMarker != null) {
                selectedMarker.setIcon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED));
                selectedMarker.setAlpha(0.7f);
                selectedMarker.setZIndex(0f);
            }

            // The selected look is green, opaque and at z 2, above the origin marker at z 1 and
            // the other markers at z 0.
            selectedMarker = marker;
            if(marker != null) {
                marker.setIcon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN));
                marker.setAlpha(1f);
                marker.setZIndex(2f);

                // Any exception while filling the sheet, such as a marker with no entry in this
                // lookup, lands in the catch below, which shows a toast and returns false.
                final Tractor tractor = markerTractor.get(marker);

                if (tractorInfoSheetBehavior.getState() != BottomSheetBehavior.STATE_EXPANDED) {
                    tractorInfoSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                }

                TextView tvAgent = (TextView) mRoot.findViewById(R.id.tvAgent);
                TextView tvDestination = (TextView) mRoot.findViewById(R.id.tvDestination);
                TextView tvTractorType = (TextView) mRoot.findViewById(R.id.lblTractorType);
                TextView tvTrailerType = (TextView) mRoot.findViewById(R.id.lblTrailerType);
                TextView tvTractorId = (TextView) mRoot.findViewById(R.id.tvTractorId);
                TextView tvDistanceFromShipper = (TextView) mRoot.findViewById(R.id.tvDistance);
                TextView tvStatus = (TextView) mRoot.findViewById(R.id.tvStatus);
                ImageView ivLoaded = (ImageView) mRoot.findViewById(R.id.ivLoaded);
                ImageView ivHazmat = (ImageView) mRoot.findViewById(R.id.ivHazmat);
                ImageView ibCall = (ImageView) mRoot.findViewById(R.id.ibCall);
                TextView tvTrailerLength = (TextView) mRoot.findViewById(R.id.lblTrailerLength);

                // A 'Y' flag picks the green check drawable and anything else the red cancel
                // drawable, looked up by name with getIdentifier.
                String loadedPhotoResource = tractor.loaded == 'Y' ? "ic_check_circle_green" : "ic_cancel_circle_red";
                String hazmatPhotoResource = tractor.hazmat == 'Y' ? "ic_check_circle_green" : "ic_cancel_circle_red";

                int loadedPhotoId = context.getResources().getIdentifier(loadedPhotoResource, "drawable", context.getPackageName());
                int hazmatPhotoId = context.getResources().getIdentifier(hazmatPhotoResource, "drawable", context.getPackageName());

                tvAgent.setText(tractor.terminal);
                tvDestination.setText(tractor.destinationCity);
                tvTractorType.setText(tractor.tractorType);
                tvTrailerType.setText(tractor.trailerType);
                tvTractorId.setText(tractor.tractorId);
                tvTrailerLength.setText(tractor.trailerLength);
                tvDistanceFromShipper.setText(tractor.distanceFromShipper + " mi");
                // Any "Delivered" in the status text is shown to the user as "Available".
                tvStatus.setText(tractor.status.replace("Delivered", "Available"));
                ivLoaded.setImageResource(loadedPhotoId);
                ivHazmat.setImageResource(hazmatPhotoId);

                // The call dialog offers two targets. Central Dispatch passes the app's dispatch
                // number resource and fixed labels, and Terminal passes the tractor's own terminal
                // phone and name. Both are sent to the activity's CallWithTractor with the source
                // "Map".
                ibCall.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setTitle("Confirm Call");
                        builder.setMessage("Would you like to call Central Dispatch or the Tractor's Terminal?");
                        builder.setNegativeButton("Central Dispatch", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ((TractorSearchActivity) context).CallWithTractor(tractor, getString(R.string.tractor_search_phone_number), "500", "Map");
                            }
                        });
                        builder.setNeutralButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        builder.setPositiveButton("Terminal", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ((TractorSearchActivity) context).CallWithTractor(tractor, tractor.terminalPhone, tractor.terminal, "Map");
                            }
                        });
                        builder.show();
                    }
                });


                // A null or empty trailer type hides both the trailer type row and the trailer
                // length row, labels included.
                if (tractor.trailerType == null || tractor.trailerType.isEmpty()) {
                    mRoot.findViewById(R.id.tvTrailerTypeLabel).setVisibility(View.GONE);
                    tvTrailerType.setVisibility(View.GONE);
                    mRoot.findViewById(R.id.tvTrailerLengthLabel).setVisibility(View.GONE);
                    tvTrailerLength.setVisibility(View.GONE);
                } else {
                    mRoot.findViewById(R.id.tvTrailerTypeLabel).setVisibility(View.VISIBLE);
                    tvTrailerType.setVisibility(View.VISIBLE);
                    mRoot.findViewById(R.id.tvTrailerLengthLabel).setVisibility(View.VISIBLE);
                    tvTrailerLength.setVisibility(View.VISIBLE);
                }

                // The loaded row is shown only when the user's role string exactly matches one of
                // these four labels.
                List<String> tractorLoadedRoles = Arrays.asList("Employee", "Agent", "Customer", "Owner");
                if (tractorLoadedRoles.contains(UserPermissions.getUserRole())) {
                    ivLoaded.setVisibility(View.VISIBLE);
                    mRoot.findViewById(R.id.tvLoadedLabel).setVisibility(View.VISIBLE);
                } else {
                    ivLoaded.setVisibility(View.GONE);
                    mRoot.findViewById(R.id.tvLoadedLabel).setVisibility(View.GONE);
                }

                // The tractor id row is shown only to the agent and owner roles.
                if (UserRole.AGENT.getLabel().equals(UserPermissions.getUserRole()) || UserRole.OWNER.getLabel().equals(UserPermissions.getUserRole())) {
                    mRoot.findViewById(R.id.tvTractorIdLabel).setVisibility(View.VISIBLE);
                    tvTractorId.setVisibility(View.VISIBLE);
                } else {
                    mRoot.findViewById(R.id.tvTractorIdLabel).setVisibility(View.GONE);
                    tvTractorId.setVisibility(View.GONE);
                }

            } else {
                // A null marker clears the selection above and hides the sheet if it is showing.
                if (tractorInfoSheetBehavior.getState() != BottomSheetBehavior.STATE_HIDDEN) {
                    tractorInfoSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
                }
            }

            // Returning false also lets the map run its default marker handling after this one.
            return false;
        }
        catch (Exception e) {
            Toast.makeText(App.getContext(), "Error Selecting Tractor", Toast.LENGTH_LONG).show();
        }
        return false;
    }

    /**
     * Requires mapLocations to have built tractorMarker for the current results. It selects the
     * marker through onMarkerClick, then pans to the marker's position without changing the zoom.
     */
    public void SelectMarkerFromTractor(Tractor tractor) {
        Marker m = tractorMarker.get(tractor);
        onMarkerClick(m);
        LatLng position = new LatLng(m.getPosition().latitude, m.getPosition().longitude);
        mMap.animateCamera(CameraUpdateFactory.newLatLng(position));
    }

    /**
     * The radius is parsed as an integer number of miles and converted to metres, so "25" gives
     * 40225 m. The circle is centred on the search origin.
     */
    private Circle drawSearchRadius() {
        int radius = Integer.parseInt(((TractorSearchActivity)context).mParamRadius) * 1609;
        // Instantiating CircleOptions to draw a circle around the marker
        CircleOptions circleOptions = new CircleOptions();

        // Specifying the center of the circle
        circleOptions.center(((TractorSearchActivity)context).mParamOrigin);

        // Radius of the circle
        circleOptions.radius(radius);

        // Border color of the circle
        circleOptions.strokeColor(0x884286F4);

        // Border width of the circle
        circleOptions.strokeWidth(4);

        // Fill Color of the circle
        circleOptions.fillColor(0x224286F4);

        // The stroke and fill use the same RGB value, but the fill's alpha byte is lower, so the
        // area is fainter than its border.
        Circle tempCircle =  mMap.addCircle(circleOptions);
        // The origin pin sits at z 1, between unselected tractor markers and the selected one.
        searchMarker = mMap.addMarker(new MarkerOptions()
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.search_loc_marker))
                .position(((TractorSearchActivity) context).mParamOrigin)
                .zIndex(1));
        return tempCircle;
    }

    /**
     * Takes corners one radius away from the origin at headings 45 and 225, fits them to the map
     * view's pixel size, then zooms out a further 2.1 levels.
     */
    public float getZoomLevel() {
        LatLng ne = SphericalUtil.computeOffset(((TractorSearchActivity)context).mParamOrigin, Double.valueOf(((TractorSearchActivity)context).mParamRadius) * 1609, 45); // northeast
        LatLng sw = SphericalUtil.computeOffset(((TractorSearchActivity)context).mParamOrigin, Double.valueOf(((TractorSearchActivity)context).mParamRadius) * 1609, 225); // southwest
        return getBoundsZoomLevel(ne, sw, mapFragment.getView().getWidth(), mapFragment.getView().getHeight(), mMap.getMaxZoomLevel()) - 2.1f;
    }

    /**
     * Latitude span is measured in Mercator-projected units over π, and longitude span as a
     * fraction of 360 degrees. A negative longitude difference means the span crosses the
     * antimeridian, so 360 is added: ne 170 and sw -170 give -340, then 20/360. The smaller of the
     * two zooms makes both spans fit, and the result is capped at maxZoom.
     */
    public static float getBoundsZoomLevel(LatLng ne, LatLng sw, int mapWidth, int mapHeight, float maxZoom) {
        double latFraction = (latRad(ne.latitude) - latRad(sw.latitude)) / Math.PI;

        double lngDiff = ne.longitude - sw.longitude;
        double lngFraction = ((lngDiff < 0) ? (lngDiff + 360) : lngDiff) / 360;

        double latZoom = zoom(mapHeight, GLOBE_WIDTH, latFraction);
        double lngZoom = zoom(mapWidth, GLOBE_WIDTH, lngFraction);

        return (float) Math.min(Math.min(latZoom, lngZoom), maxZoom);
    }

    /**
     * Computes the Mercator y value ln((1+sin)/(1-sin))/2 for the latitude, clamps it to ±π and
     * halves it. Latitude 0 gives 0.
     */
    private static double latRad(double lat) {
        double sin = Math.sin(lat * Math.PI / 180);
        double radX2 = Math.log((1 + sin) / (1 - sin)) / 2;
        return Math.max(Math.min(radX2, Math.PI), -Math.PI) / 2;
    }

    /**
     * Returns the base-2 log of how many times the world's pixel width fits in the view for the
     * given fraction. A 1024 px view with fraction 0.25 gives 1024/256/0.25 = 16, which is zoom 4.
     */
    private static double zoom(double mapPx, double worldPx, double fraction) {
        return Math.log(mapPx / worldPx / fraction) / Math.log(2);
    }

    /**
     * The dialog is prefilled with the activity's current radius when there is a host, and its
     * result goes to setParamRadius.
     */
    public void OpenRadiusDialog() {
        RadiusDialog dialog = new RadiusDialog(new FilterDialog.SimpleFilterDialogListener() {
            @Override
            public void onFinishEditDialog(String value) {
                setParamRadius(value);
            }
        });

        Bundle bundle = new Bundle();
        if (activity != null) {
            bundle.putString("value", activity.mParamRadius);
        }

        dialog.setArguments(bundle);
        dialog.show(getChildFragmentManager(), dialog.getTag());
    }

    /**
     * Does nothing without a host. Otherwise it updates the label, then asks the activity to
     * refilter with the new radius and no new location.
     */
    public void setParamRadius(String value) {
        if(activity != null) {
            ((TextView) mRoot.findViewById(R.id.tvFilterRadiusMap)).setText(value + " mi");
            activity.filterMapResults(value, null);
        }
    }

    /**
     * Saved under "camera" and read back in onMapLoaded; before the map is ready there is none.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mMap != null) outState.putParcelable("camera", mMap.getCameraPosition());
    }

    /**
     * Refreshes the label and markers. The camera is refitted only when the map exists, because
     * zoomToSearchLocation draws on it.
     */
    @Override
    public void onTractorSearchResult() {
        if(activity != null) {
            ((TextView) mRoot.findViewById(R.id.tvFilterRadiusMap)).setText(activity.mParamRadius + " mi");
        }
        mapLocations();
        if(mMap != null) {
            zoomToSearchLocation();
        }
    }
}
