/*
 * Lets the user edit a set of tractor search filters and hands them back to the calling activity
 * as intent extras. Starting values come from the saved instance state if there is one, else from
 * the launching intent's extras, else from string-resource defaults, with the device's last known
 * location as the origin. Each setParam method stores one value in a public field, refreshes that
 * row's label and clear icon and, when asked, recomputes the save-defaults checkbox by comparing
 * every value with what AppSettings holds. The filter dialogs and the places autocomplete screen
 * feed their picks back through the same setters. Applying the filter can write the values to
 * AppSettings, logs an analytics event and finishes with RESULT_OK.
 */
package com.zallara.vision2020;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.net.PlacesClient;
import com.google.android.libraries.places.widget.Autocomplete;
import com.google.android.libraries.places.widget.AutocompleteActivity;
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.zallara.vision2020.dialogs.filter.FilterDialog;
import com.zallara.vision2020.dialogs.filter.MultiSelectDialog;
import com.zallara.vision2020.dialogs.filter.RadiusDialog;
import com.zallara.vision2020.dialogs.filter.TerminalSearchDialog;
import com.zallara.vision2020.dialogs.filter.TractorStatusDialog;
import com.zallara.vision2020.dialogs.filter.TrailerTypeDialog;
import com.zallara.vision2020.models.UserRole;
import com.zallara.vision2020.permissions.UserPermissions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Filter state lives in the public mParam fields plus three checkboxes. The loaded, hazmat and
 * my-tractors flags exist only as checkbox states, so every read of them goes through isChecked().
 */
public class TractorSearchFilterActivity extends AppCompatActivity {
    public static final String TAG = TractorSearchFilterActivity.class.getSimpleName();

    /**
     * Set to this in onCreate before setParams runs, because setParamOrigin builds its Geocoder
     * from it.
     */
    private Context context;
    private ConstraintLayout mClApplyFilter,
            mClSaveDefaults, mClResetFilter,
            mClStatus, mClTractorType, mClTrailerType, mClTractorTerminal,
            mClRadius, mClOrigin, mClLoaded, mClHazmat, mClMyTractors;
    private CheckBox mCbSaveDefaults, mCbLoaded, mCbHazmat, mCbMyTractors;
    private Toolbar mToolbar;
    private ImageView mSortView, mSearchView;

    /**
     * Travels between screens and saved state as a Gson JSON string. SettingsMatchDefaults and
     * SaveDefaults read its latitude and longitude directly.
     */
    public LatLng mParamOrigin;
    /**
     * City, state and zip are never read from a bundle. setParamOrigin derives them from a
     * geocoder lookup each time it runs.
     */
    public String mParamOriginString, mParamZip, mParamCity, mParamState, mParamRadius, mParamStatus, mParamTractorType, mParamTerminalId,
            mParamTerminalDesc, mParamTrailerType, mParamTrailerTypeDesc;

    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Lets onActivityResult tell the autocomplete result apart from any other result this activity
     * receives.
     */
    private static final int PLACE_AUTOCOMPLETE_REQUEST_CODE = 1;
    private PlacesClient placesClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_tractor_search_filter);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // Places must be initialized before the origin row's click handler builds an autocomplete
        // intent.
        Places.initialize(getApplicationContext(), getString(R.string.google_maps_key));
        placesClient = Places.createClient(this);

        //Set app action bar
        mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        ImageView logoImageView = mToolbar.findViewById(R.id.actionbar_logo);
        logoImageView.setImageResource(R.drawable.uv_shield);
        TextView titleTextView = mToolbar.findViewById(R.id.actionbar_textview);
        // The bar's title is copied into the custom title view, and the built-in title is then
        // hidden so the text does not appear twice.
        titleTextView.setText(getSupportActionBar().getTitle());
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        //Sort Icon
        mSortView = findViewById(R.id.actionbar_sortview);
        // This screen offers no sorting, so the shared toolbar's sort icon is hidden.
        mSortView.setVisibility(View.GONE);

        //Search Icon
        mSearchView = findViewById(R.id.actionbar_searchview);
        // The shared toolbar's search icon is hidden the same way.
        mSearchView.setVisibility(View.GONE);

        context = this;

        mClApplyFilter = findViewById(R.id.clApplyFilter);
        mClSaveDefaults = findViewById(R.id.clSaveDefaults);
        mCbSaveDefaults = findViewById(R.id.cbSaveDefaults);
        mClResetFilter = findViewById(R.id.clResetFilter);
        mClStatus = findViewById(R.id.clStatus);
        mClTractorType = findViewById(R.id.clTractorType);
        mClTrailerType = findViewById(R.id.clTrailerType);
        mClTractorTerminal = findViewById(R.id.clTractorTerminal);
        mClRadius = findViewById(R.id.clRadius);
        mClOrigin = findViewById(R.id.clOrigin);
        mClLoaded = findViewById(R.id.clLoaded);
        mClHazmat = findViewById(R.id.clHazmat);
        mClMyTractors = findViewById(R.id.clMyTractors);
        mCbLoaded = findViewById(R.id.cbLoaded);
        mCbHazmat = findViewById(R.id.cbHazmat);
        mCbMyTractors = findViewById(R.id.cbMyTractors);

        // The order matters. Listeners are attached before setParams, so the checkbox setChecked
        // calls inside it fire the change listeners. By then origin and the string fields are
        // already set, so SettingsMatchDefaults has values to compare.
        setPage();
        SetOnClickEvents();
        setParams(savedInstanceState);
    }

    /**
     * Shows or hides filter rows by the current user's role, taken from the UserPermissions label
     * through UserRole.findByLabel. The loaded row shows for four roles and the my-tractors row
     * only for AGENT. A hidden row's checkbox still goes into the defaults comparison and the
     * result extras.
     */
    public void setPage() {
        UserRole role = UserRole.findByLabel(UserPermissions.getUserRole());

        List<UserRole> showLoadedCheckbox = Arrays.asList(
            UserRole.EMPLOYEE, UserRole.AGENT, UserRole.CUSTOMER, UserRole.OWNER);
        mClLoaded.setVisibility(showLoadedCheckbox.contains(role) ? View.VISIBLE : View.GONE);

        List<UserRole> showMyTractorsCheckbox = Arrays.asList(UserRole.AGENT);
        mClMyTractors.setVisibility(showMyTractorsCheckbox.contains(role) ? View.VISIBLE : View.GONE);
    }

    @Override
    //Sets toolbar back button to close activity without applying filter
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item is reported as handled. Only the home (up) button acts, closing the
        // screen without setting a result.
        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
        }
        return true;
    }

    /**
     * Saved instance state takes priority over the launching intent, so edits survive a
     * configuration change instead of being replaced by the caller's original values. Both sources
     * use the key names that FilterTractors and onSaveInstanceState write.
     */
    private void setParams(Bundle savedInstanceState) {
        Bundle b = savedInstanceState;
        if (b == null) {
            b = getIntent().getExtras();
        }

        if (b != null) {
            // The origin arrives as LatLng JSON and is parsed back with Gson before the setter
            // geocodes it for the label.
            setParamOrigin(
                new Gson().fromJson(b.getString("mParamOrigin"), LatLng.class),
                b.getString("mParamOriginString"),
                false
            );
            setParamRadius(b.getString("mParamRadius"), false);
            setParamStatus(b.getString("mParamStatus"), false);
            setParamTractorType(b.getString("mParamTractorType"), false);
            // The trailer description's key is a string resource rather than a literal. It matches
            // the key written in FilterTractors and onSaveInstanceState.
            setParamTrailerType(b.getString("mParamTrailerType"),
                b.getString(getString(R.string.param_trailer_type_desc_tractor)), false);
            // A missing terminal id or description becomes an empty string, which hides the
            // terminal clear icon.
            setParamTerminal(b.getString("mParamTerminalId") == null ? "" : b.getString("mParamTerminalId"),
                    b.getString("mParamTerminalDesc") == null ? "" : b.getString("mParamTerminalDesc"), false);
            // getBoolean yields false when a key is absent, so a caller that omits a flag leaves
            // that box unchecked.
            mCbLoaded.setChecked(b.getBoolean("mParamLoaded"));
            mCbHazmat.setChecked(b.getBoolean("mParamHazmat"));
            mCbMyTractors.setChecked(b.getBoolean("mParamMyTractors"));
        } else {
            setParamDefaults();
        }

        // Every setter above ran with updateDefaults false, so the save-defaults box is computed
        // once here from the complete state.
        mCbSaveDefaults.setChecked(SettingsMatchDefaults());
    }

    /**
     * Used both when there is no incoming state and by the Reset row. The resource coordinates are
     * replaced by the device's last fix only when location permission is granted and a fix exists.
     * The origin label text still falls back to the resource default string either way.
     */
    private void setParamDefaults() {
        Double latitude = Double.valueOf(getString(R.string.default_latitude_tractor));
        Double longitude = Double.valueOf(getString(R.string.default_longitude_tractor));

        if (canAccessLocation()) {
            Location mLastLocation = getCurrentLocation();
            if (mLastLocation != null) {
                latitude = mLastLocation.getLatitude();
                longitude = mLastLocation.getLongitude();
            }
        }

        // The trailer description is reset to an empty string, which blanks that row's label. None
        // of these calls touches AppSettings.
        setParamOrigin(new LatLng(latitude, longitude), getString(R.string.default_origin_tractor), false);
        setParamRadius(getString(R.string.default_radius_tractor), false);
        setParamStatus(getString(R.string.default_status_tractor), false);
        setParamTractorType(getString(R.string.default_tractor_type_tractor), false);
        setParamTrailerType(getString(R.string.default_trailer_type_tractor), "", false);
        setParamTerminal(getString(R.string.default_terminal_tractor_id),
                getString(R.string.default_terminal_tractor_desc), false);
        mCbLoaded.setChecked(false);
        mCbHazmat.setChecked(false);
        mCbMyTractors.setChecked(false);

        mCbSaveDefaults.setChecked(SettingsMatchDefaults());
    }

    /**
     * Replaces the origin and sets the row label from a reverse geocode. The label joins whichever
     * of city, state and zip are non-empty; for example, a city and state with no zip give "city,
     * state". If none are found, the label shows coordinates to two decimals, so 32.7767 is shown
     * as 32.78.
     */
    public void setParamOrigin(LatLng mParamOrigin, String mParamOriginString, boolean updateDefaults) {
        double lat = mParamOrigin.latitude;
        double lng = mParamOrigin.longitude;

        this.mParamOrigin = mParamOrigin;
        this.mParamOriginString = mParamOriginString;
        // The old origin's city, state and zip go; only a geocoder answer names new ones.
        mParamCity = null;
        mParamState = null;
        mParamZip = null;

        Geocoder geocoder = new Geocoder(context, Locale.getDefault());
        try {
            // Asks for at most one address. The call completes before the label is set, so the
            // label is final when this method returns.
            List<Address> addresses = geocoder.getFromLocation(lat, lng, 1);

            if (addresses != null && addresses.size() > 0) {
                String city = addresses.get(0).getLocality();
                String state = addresses.get(0).getAdminArea();
                String zip = addresses.get(0).getPostalCode();
                mParamCity = city;
                mParamState = state;
                mParamZip = zip;

                List<String> origin = new ArrayList<String>();
                if (city != null && !city.isEmpty()) origin.add(city);
                if (state != null && !state.isEmpty()) origin.add(state);
                if (zip != null && !zip.isEmpty()) origin.add(zip);
                if (origin.isEmpty())
                    ((TextView) findViewById(R.id.tvFilterOrigin)).setText(String.format("%.2f", lat) + ", " + String.format("%.2f", lng));
                else
                    ((TextView) findViewById(R.id.tvFilterOrigin)).setText(TextUtils.join(", ", origin));
            } else {
                ((TextView) findViewById(R.id.tvFilterOrigin)).setText(String.format("%.2f", lat) + ", " + String.format("%.2f", lng));
            }
        } catch (IOException e) {
            e.printStackTrace();
            // With no answer (no network, say) the label shows the coordinates as well.
            ((TextView) findViewById(R.id.tvFilterOrigin)).setText(String.format("%.2f", lat) + ", " + String.format("%.2f", lng));
        }

        // Callers pass false during setup and true for user edits, so the save-defaults box tracks
        // each change.
        if (updateDefaults) mCbSaveDefaults.setChecked(SettingsMatchDefaults());
    }

    public void setParamRadius(String mParamRadius, boolean updateDefaults) {
        this.mParamRadius = mParamRadius;
        // An empty radius gives an empty label. Otherwise the unit is appended, so "50" is shown
        // as "50mi".
        String radiusTxt = !"".equals(mParamRadius) ? mParamRadius + "mi" : "";
        ((TextView) findViewById(R.id.tvFilterRadius)).setText(radiusTxt);

        if (updateDefaults) mCbSaveDefaults.setChecked(SettingsMatchDefaults());
    }

    /**
     * Status is a string of letter codes: D adds "Available" and P adds "In Transit", so "DP"
     * shows "Available, In Transit". The clear icon shows only when exactly one of the two letters
     * is present: "D" shows it, while "DP" and "" hide it.
     */
    public void setParamStatus(String mParamStatus, boolean updateDefaults) {
        this.mParamStatus = mParamStatus;

        List<String> status = new ArrayList<String>();
        if (mParamStatus != null && mParamStatus.contains("D")) {
            status.add("Available");
        }
        if (mParamStatus != null && mParamStatus.contains("P")) {
            status.add("In Transit");
        }
        ((TextView) findViewById(R.id.tvFilterStatus)).setText(TextUtils.join(", ", status));

        findViewById(R.id.ivClearStatus).setVisibility(
            !mParamStatus.isEmpty() && (
                !mParamStatus.contains("D") || !mParamStatus.contains("P")
            ) ? View.VISIBLE : View.GONE
        );
          if (updateDefaults) mCbSaveDefaults.setChecked(SettingsMatchDefaults());
    }

    /**
     * An empty type means "All". Otherwise every resource id that occurs within the value adds the
     * description at the same index, so the tractor_type_id and tractor_type_desc arrays must stay
     * aligned. The trailing ", " is then cut off. For example, ids X and Y matched give "descX,
     * descY".
     */
    public void setParamTractorType(String mParamTractorType, boolean updateDefaults) {
        this.mParamTractorType = mParamTractorType;
        String ttDesc = "";
        if (!mParamTractorType.equals("")) {
            String[] ttids = getResources().getStringArray(R.array.tractor_type_id);
            String[] ttDescs = getResources().getStringArray(R.array.tractor_type_desc);

            for (int i = 0; i < ttids.length; i++) {
                if (mParamTractorType.contains(ttids[i])) {
                    ttDesc += ttDescs[i] + ", ";
                }
            }
            if (ttDesc != null && !ttDesc.isEmpty()) {
                ttDesc = ttDesc.substring(0, ttDesc.length() - 2);
            }
        } else {
            ttDesc = "All";
        }
        ((TextView) findViewById(R.id.tvFilterTractorType)).setText(ttDesc);

        // The clear icon appears for any non-empty type. Its click handler restores the resource
        // default.
        findViewById(R.id.ivClearTractorType).setVisibility(mParamTractorType.isEmpty() ? View.GONE : View.VISIBLE);

        if (updateDefaults) mCbSaveDefaults.setChecked(SettingsMatchDefaults());
    }

    /**
     * The label shows the description exactly as given. The clear icon depends only on the id, so
     * an id with an empty description still shows it.
     */
    public void setParamTrailerType(String mParamTrailerType, String mParamTrailerTypeDesc, boolean updateDefaults) {
        this.mParamTrailerType = mParamTrailerType;
        this.mParamTrailerTypeDesc = mParamTrailerTypeDesc;
        ((TextView) findViewById(R.id.tvFilterTrailerType)).setText(mParamTrailerTypeDesc);

        findViewById(R.id.ivClearTrailerType).setVisibility(
            (mParamTrailerType != null && !mParamTrailerType.isEmpty())
            ? View.VISIBLE : View.GONE
        );

        if (updateDefaults) mCbSaveDefaults.setChecked(SettingsMatchDefaults());
    }

    //Set Tractor Terminal param and tvFilterTractorTerminal text, and optionally update defaults
    public void setParamTerminal(String terminalId, String terminalDesc, boolean updateDefaults) {
        mParamTerminalId = terminalId;
        mParamTerminalDesc = terminalDesc;

        ((TextView) findViewById(R.id.tvFilterTractorTerminal)).setText(terminalDesc);
        // As with trailer type, the clear icon depends on the id, not on the description shown.
        findViewById(R.id.ivClearTerminal).setVisibility(
            (terminalId != null && !terminalId.isEmpty())
                ? View.VISIBLE : View.GONE
        );

        if (updateDefaults) mCbSaveDefaults.setChecked(SettingsMatchDefaults());
    }

    /**
     * Wires each row to its dialog, toggle or clear action. Every path that changes a value ends
     * up recomputing the save-defaults box, either through a setter called with true or through a
     * checkbox change listener.
     */
    public void SetOnClickEvents() {
        mClApplyFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FilterTractors();
            }
        });

        mClSaveDefaults.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggling has no immediate effect. FilterTractors reads the box only when the
                // filter is applied.
                mCbSaveDefaults.toggle();
            }
        });

        mClResetFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Restores the default values on screen only. Saved defaults in AppSettings stay
                // as they are until a save happens.
                setParamDefaults();
            }
        });

        mClStatus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OpenStatusDialog();
            }
        });

        mClTractorType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OpenTractorTypeDialog();
            }
        });

        mClTrailerType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OpenTrailerTypeDialog();
            }
        });

        mClTractorTerminal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OpenTractorTerminalDialog();
            }
        });

        mClRadius.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OpenRadiusDialog();
            }
        });

        mClLoaded.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The row click only flips the box. The box's own change listener below does the
                // defaults recompute, which also covers direct taps on the checkbox.
                mCbLoaded.setChecked(!mCbLoaded.isChecked());
            }
        });

        mCbLoaded.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mCbSaveDefaults.setChecked(SettingsMatchDefaults());
            }
        });

        mClHazmat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCbHazmat.setChecked(!mCbHazmat.isChecked());
            }
        });

        mCbHazmat.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mCbSaveDefaults.setChecked(SettingsMatchDefaults());
            }
        });

        mClMyTractors.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCbMyTractors.setChecked(!mCbMyTractors.isChecked());
            }
        });
        mCbMyTractors.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mCbSaveDefaults.setChecked(SettingsMatchDefaults());
            }
        });

        mClOrigin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Set the fields to specify which types of place data to
                // return after the user has made a selection.
                List<Place.Field> fields = Arrays.asList(Place.Field.NAME, Place.Field.LAT_LNG);

                // Start the autocomplete intent.
                Intent intent = new Autocomplete.IntentBuilder(
                        AutocompleteActivityMode.FULLSCREEN, fields)
                        .setCountry("US")
                        .build(getApplicationContext());
                // The chosen place comes back through onActivityResult, matched by this request
                // code.
                startActivityForResult(intent, PLACE_AUTOCOMPLETE_REQUEST_CODE);
            }
        });

        findViewById(R.id.ivClearStatus).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing status restores the resource default rather than an empty string,
                // unlike the trailer and terminal clears below.
                setParamStatus(getString(R.string.default_status_tractor), true);
            }
        });

        findViewById(R.id.ivClearTractorType).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setParamTractorType(getString(R.string.default_tractor_type_tractor), true);
            }
        });

        findViewById(R.id.ivClearTrailerType).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Empty id and description blank the label and hide this clear icon.
                setParamTrailerType("", "", true);
            }
        });

        findViewById(R.id.ivClearTerminal).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setParamTerminal("", "", true);
            }
        });
    }

    /**
     * The current status goes to the dialog under "value", and the dialog's answer goes back
     * through setParamStatus with updateDefaults true.
     */
    public void OpenStatusDialog() {
        TractorStatusDialog dialog = new TractorStatusDialog(new FilterDialog.SimpleFilterDialogListener() {
            @Override
            public void onFinishEditDialog(String value) {
                setParamStatus(value, true);
            }
        });

        Bundle args = new Bundle();
        args.putString("value", mParamStatus);
        dialog.setArguments(args);

        dialog.show(getSupportFragmentManager(), dialog.getTag());
    }

    public void OpenTractorTypeDialog() {
        // The dialog is given the id and description arrays as parallel lists and the current type
        // string. Its answer is expected in the same format that setParamTractorType parses.
        MultiSelectDialog dialog = new MultiSelectDialog(new FilterDialog.SimpleFilterDialogListener() {
            @Override
            public void onFinishEditDialog(String value) {
                setParamTractorType(value, true);
            }
        }, new ArrayList<>(Arrays.asList(context.getResources().getStringArray(R.array.tractor_type_id))),
                new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.tractor_type_desc))), true);

        Bundle args = new Bundle();
        args.putString("value", mParamTractorType);
        dialog.setArguments(args);

        dialog.show(getSupportFragmentManager(), dialog.getTag());
    }

    public void OpenTrailerTypeDialog() {
        // The callback's first string is the trailer type id and its second the description shown
        // on the row. This dialog gets no current value.
        TrailerTypeDialog dialog = new TrailerTypeDialog(new FilterDialog.CompoundFilterDialogListener() {
            @Override
            public void onFinishEditDialog(String... strings) {
                setParamTrailerType(strings[0], strings[1], true);
            }
        });
        dialog.show(getSupportFragmentManager(), dialog.getTag());
    }

    public void OpenTractorTerminalDialog() {
        // The first string is the terminal id and the second its description. The dialog receives
        // only a placeholder argument, not the current selection.
        TerminalSearchDialog dialog = new TerminalSearchDialog(new FilterDialog.CompoundFilterDialogListener() {
            @Override
            public void onFinishEditDialog(String... strings) {
                setParamTerminal(strings[0], strings[1], true);
            }
        }, "tractor-search");

        Bundle args = new Bundle();
        args.putString("placeholder", "Tractor Terminal");
        dialog.setArguments(args);

        dialog.show(getSupportFragmentManager(), dialog.getTag());
    }

    /**
     * The current radius goes in under "value", and the chosen value returns through
     * setParamRadius.
     */
    public void OpenRadiusDialog() {
        RadiusDialog dialog = new RadiusDialog(new FilterDialog.SimpleFilterDialogListener() {
            @Override
            public void onFinishEditDialog(String value) {
                setParamRadius(value, true);
            }
        });

        Bundle args = new Bundle();
        args.putString("value", mParamRadius);
        dialog.setArguments(args);

        dialog.show(getSupportFragmentManager(), dialog.getTag());
    }

    /**
     * Checks whether the on-screen filter equals the saved defaults. Each stored value falls back
     * to its resource default when no key is saved. Coordinates match within 0.1 degrees on each
     * axis: a stored latitude of 32.70 matches 32.78 (difference .08) but not 32.85 (difference
     * .15). A null string field makes the result false. The origin label and the trailer
     * description are not compared.
     */
    public boolean SettingsMatchDefaults() {
        return Math.abs(mParamOrigin.latitude - Double.valueOf(AppSettings.getString(getString(R.string.param_latitude_tractor), getString(R.string.default_latitude_tractor)))) < .1
                && Math.abs(mParamOrigin.longitude - Double.valueOf(AppSettings.getString(getString(R.string.param_longitude_tractor), getString(R.string.default_longitude_tractor)))) < .1
                && mParamRadius != null && mParamRadius.equals(AppSettings.getString(getString(R.string.param_radius_tractor), getString(R.string.default_radius_tractor)))
                && mParamStatus != null && mParamStatus.equals(AppSettings.getString(getString(R.string.param_status_tractor), getString(R.string.default_status_tractor)))
                && mParamTractorType != null && mParamTractorType.equals(AppSettings.getString(getString(R.string.param_tractor_type_tractor), getString(R.string.default_tractor_type_tractor)))
                && mParamTrailerType != null && mParamTrailerType.equals(AppSettings.getString(getString(R.string.param_trailer_type_tractor), getString(R.string.default_trailer_type_tractor)))
                && mParamTerminalId != null && mParamTerminalId.equals(AppSettings.getString(getString(R.string.param_terminal_tractor_id), getString(R.string.default_terminal_tractor_id)))
                && mParamTerminalDesc != null && mParamTerminalDesc.equals(AppSettings.getString(getString(R.string.param_terminal_tractor_desc), getString(R.string.default_terminal_tractor_desc)))
                && mCbLoaded.isChecked() == AppSettings.getBoolean(getString(R.string.param_loaded_tractor), false)
                && mCbHazmat.isChecked() == AppSettings.getBoolean(getString(R.string.param_hazmat_tractor), false)
                && mCbMyTractors.isChecked() == AppSettings.getBoolean(getString(R.string.param_mytractors_tractor), false);
    }

    /**
     * Writes every filter value to AppSettings, including the origin label and the trailer
     * description, which SettingsMatchDefaults does not compare. It then logs an analytics event
     * and confirms with a toast.
     */
    public void SaveDefaults() {
        AppSettings.putString(getString(R.string.param_latitude_tractor), Double.toString(mParamOrigin.latitude));
        AppSettings.putString(getString(R.string.param_longitude_tractor), Double.toString(mParamOrigin.longitude));
        AppSettings.putString(getString(R.string.param_origin_tractor), mParamOriginString);
        AppSettings.putString(getString(R.string.param_radius_tractor), mParamRadius);
        AppSettings.putString(getString(R.string.param_status_tractor), mParamStatus);
        AppSettings.putString(getString(R.string.param_tractor_type_tractor), mParamTractorType);
        AppSettings.putString(getString(R.string.param_trailer_type_tractor), mParamTrailerType);
        AppSettings.putString(getString(R.string.param_trailer_type_desc_tractor), mParamTrailerTypeDesc);
        AppSettings.putString(getString(R.string.param_terminal_tractor_id), mParamTerminalId);
        AppSettings.putString(getString(R.string.param_terminal_tractor_desc), mParamTerminalDesc);
        AppSettings.putBoolean(getString(R.string.param_loaded_tractor), mCbLoaded.isChecked());
        AppSettings.putBoolean(getString(R.string.param_hazmat_tractor), mCbHazmat.isChecked());
        AppSettings.putBoolean(getString(R.string.param_mytractors_tractor), mCbMyTractors.isChecked());

        Bundle bundle = new Bundle();
        bundle.putString("view", "TractorSearchFilter");
        mFirebaseAnalytics.logEvent("SaveDefaults", bundle);
        Toast.makeText(context, "Default settings have been saved.", Toast.LENGTH_LONG).show();
    }

    public void FilterTractors() {
        // Saves only when the user asked to and the values actually differ from what is stored, so
        // an unchanged filter writes nothing and shows no toast.
        if (mCbSaveDefaults.isChecked() && !SettingsMatchDefaults())
            SaveDefaults();

        // The extras use the same keys that setParams reads, so passing this result back in as
        // launch extras restores the same screen. City, state and zip go out here but are not read
        // back in.
        Intent intent = new Intent();
        intent.putExtra("mParamOrigin", new Gson().toJson(mParamOrigin, LatLng.class));
        intent.putExtra("mParamOriginString", mParamOriginString);
        intent.putExtra("mParamZip", mParamZip);
        intent.putExtra("mParamCity", mParamCity);
        intent.putExtra("mParamState", mParamState);
        intent.putExtra("mParamRadius", mParamRadius);
        intent.putExtra("mParamStatus", mParamStatus);
        intent.putExtra("mParamTractorType", mParamTractorType);
        intent.putExtra("mParamTrailerType", mParamTrailerType);
        intent.putExtra(getString(R.string.param_trailer_type_desc_tractor), mParamTrailerTypeDesc);
        intent.putExtra("mParamTerminalId", mParamTerminalId);
        intent.putExtra("mParamTerminalDesc", mParamTerminalDesc);
        intent.putExtra("mParamLoaded", mCbLoaded.isChecked());
        intent.putExtra("mParamHazmat", mCbHazmat.isChecked());
        intent.putExtra("mParamMyTractors", mCbMyTractors.isChecked());

        // Analytics receives the flags as "Y" or "N" strings and the terminal by id only.
        Bundle bundle = new Bundle();
        bundle.putString("origin", mParamOriginString);
        bundle.putString("zip", mParamZip);
        bundle.putString("radius", mParamRadius);
        bundle.putString("status", mParamStatus);
        bundle.putString("tractorType", mParamTractorType);
        bundle.putString("trailerType", mParamTrailerType);
        bundle.putString("terminal", mParamTerminalId);
        bundle.putString("loaded", mCbLoaded.isChecked() ? "Y" : "N");
        bundle.putString("hazmat", mCbHazmat.isChecked() ? "Y" : "N");
        bundle.putString("myTractors", mCbMyTractors.isChecked() ? "Y" : "N");
        bundle.putString("view", "TractorSearchFilter");
        mFirebaseAnalytics.logEvent("ApplyFilter", bundle);

        // Returning RESULT_OK is what marks this as an applied filter. Leaving through the up
        // button sets no result.
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled autocomplete falls through both branches and leaves the origin unchanged. An
        // error is only logged.
        if (requestCode == PLACE_AUTOCOMPLETE_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                Place place = Autocomplete.getPlaceFromIntent(data);
                // The place name becomes the origin label, and setParamOrigin geocodes the
                // coordinates again for city, state and zip.
                setParamOrigin(place.getLatLng(), place.getName(), true);
            } else if (resultCode == AutocompleteActivity.RESULT_ERROR) {
                Status status = Autocomplete.getStatusFromIntent(data);
                Log.i(TAG, status.getStatusMessage());
            }
        }
    }

    private boolean canAccessLocation() {
        // Either fine or coarse location permission is enough to try the last known location.
        return (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Get device's last known location
     */
    protected Location getCurrentLocation() {
        // Takes the best enabled provider for a default Criteria and returns its cached fix, which
        // may be null. No new location is requested. It is called only after canAccessLocation
        // passes.
        LocationManager mLocationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        @SuppressLint("MissingPermission")
        Location mLastKnownLocation = mLocationManager.getLastKnownLocation(String.valueOf(mLocationManager.getBestProvider(new Criteria(), true)));

        return mLastKnownLocation;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saves the same keys setParams reads on recreation. City, state and zip are left out
        // because setParamOrigin derives them again from the origin.
        outState.putString("mParamOrigin", new Gson().toJson(mParamOrigin, LatLng.class));
        outState.putString("mParamOriginString", mParamOriginString);
        outState.putString("mParamRadius", mParamRadius);
        outState.putString("mParamStatus", mParamStatus);
        outState.putString("mParamTractorType", mParamTractorType);
        outState.putString("mParamTrailerType", mParamTrailerType);
        outState.putString(getString(R.string.param_trailer_type_desc_tractor), mParamTrailerTypeDesc);
        outState.putString("mParamTerminalId", mParamTerminalId);
        outState.putString("mParamTerminalDesc", mParamTerminalDesc);
        outState.putBoolean("mParamLoaded", mCbLoaded.isChecked());
        outState.putBoolean("mParamHazmat", mCbHazmat.isChecked());
        outState.putBoolean("mParamMyTractors", mCbMyTractors.isChecked());
    }
}
