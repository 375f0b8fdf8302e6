/*
 * Lets the user build a load board filter (origin, destination, tractor type, trailer type,
 * terminal, hazmat and broker load filter) and returns it as result extras. Values start from
 * saved instance state, else launch extras, else built-in defaults. Each setParam method stores
 * its value in a public field, updates the row's text and clear icon, and can re-check the
 * save-defaults box by comparing every field with the values in AppSettings. Dialogs and the
 * Places autocomplete screen report back only through those setters. Applying may first save the
 * fields as new defaults, then logs an analytics event, sets RESULT_OK and finishes.
 */
package com.zallara.vision2020;

import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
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

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.util.ArrayUtils;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.net.PlacesClient;
import com.google.android.libraries.places.widget.Autocomplete;
import com.google.android.libraries.places.widget.AutocompleteActivity;
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.zallara.vision2020.dialogs.filter.FilterDialog;
import com.zallara.vision2020.dialogs.filter.MultiSelectDialog;
import com.zallara.vision2020.dialogs.filter.SingleSelectDialog;
import com.zallara.vision2020.dialogs.filter.TerminalSearchDialog;
import com.zallara.vision2020.dialogs.filter.TrailerTypeDialog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class LoadBoardFilterActivity extends AppCompatActivity {

    /**
     * Log tag, used when an autocomplete request returns an error.
     */
    public static final String TAG = LoadBoardFilterActivity.class.getSimpleName();

    private Toolbar mToolbar;
    private ImageView mSortView;
    private ImageView mSearchView;

    private ConstraintLayout mClApplyFilter;
    private ConstraintLayout mClSaveDefaults;
    private CheckBox mCbSaveDefaults;
    private ConstraintLayout mClResetFilter;

    private ConstraintLayout mClTractorType;
    private ConstraintLayout mClTrailerType;
    private ConstraintLayout mClTractorTerminal;
    private ConstraintLayout mClOrigin;
    private ConstraintLayout mClDestination;
    private ConstraintLayout mClHazmat;
    private CheckBox mCbHazmat;
    private ConstraintLayout mClBrokerLoadFilter;

    /**
     * Set to this activity in onCreate, and used for the Toast in SaveDefaults and for the
     * Geocoder in getCityState.
     */
    private Context context;

    /**
     * Current filter state, read by SettingsMatchDefaults, SaveDefaults, FilterLoads and
     * onSaveInstanceState; only the setParam methods below assign these.
     */
    public String mParamOriginCity;
    public String mParamDestinationCity;
    public String mParamTractorType;
    public String mParamTrailerType;
    /**
     * Display text for the trailer type, kept beside its id because the trailer dialog returns
     * both and the row shows only the description.
     */
    public String mParamTrailerTypeDesc;
    public String mParamTerminal;
    /**
     * Starts as the empty value, which setParamBrokerLoadFilter shows as "All Loads".
     */
    public String mParamBrokerLoadFilter = "";

    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Request codes that let onActivityResult tell an origin pick from a destination pick, since
     * both launch the same autocomplete screen.
     */
    private static final int PLACE_AUTOCOMPLETE_REQUEST_CODE_ORIGIN = 1;
    private static final int PLACE_AUTOCOMPLETE_REQUEST_CODE_DESTINATION = 2;
    private PlacesClient placesClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_load_board_filter);

        // Needed by SaveDefaults and FilterLoads, which both log events through it.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // Init places client
        Places.initialize(getApplicationContext(), getString(R.string.google_maps_key));
        // The Places SDK must be initialized before the autocomplete intents built in the origin
        // and destination click handlers.
        placesClient = Places.createClient(this);

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        ImageView mLogoView = (ImageView) mToolbar.findViewById(R.id.actionbar_logo);
        mLogoView.setImageResource(R.drawable.uv_shield);
        TextView mTextTitleView = (TextView) mToolbar.findViewById(R.id.actionbar_textview);
        // The toolbar's own title is copied into the custom TextView and then hidden, so the title
        // appears only once.
        mTextTitleView.setText(getSupportActionBar().getTitle());
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Sort and search icons belong to the shared toolbar layout and have no use on this
        // screen, so both are hidden.
        mSortView = (ImageView) findViewById(R.id.actionbar_sortview);
        mSortView.setVisibility(View.GONE);

        mSearchView = (ImageView) findViewById(R.id.actionbar_searchview);
        mSearchView.setVisibility(View.GONE);

        // All views are looked up before SetOnClickEvents and setParams, because both dereference
        // these fields at once.
        context = this;
        mClApplyFilter = (ConstraintLayout) findViewById(R.id.clApplyFilter);
        mClSaveDefaults = (ConstraintLayout) findViewById(R.id.clSaveDefaults);
        mCbSaveDefaults = (CheckBox) findViewById(R.id.cbSaveDefaults);
        mClResetFilter = (ConstraintLayout) findViewById(R.id.clResetFilter);
        mClTractorType = (ConstraintLayout) findViewById(R.id.clTractorType);
        mClTrailerType = (ConstraintLayout) findViewById(R.id.clTrailerType);
        mClTractorTerminal = (ConstraintLayout) findViewById(R.id.clTractorTerminal);
        mClOrigin = (ConstraintLayout) findViewById(R.id.clOrigin);
        mClDestination = (ConstraintLayout) findViewById(R.id.clDestination);
        mClHazmat = (ConstraintLayout) findViewById(R.id.clHazmat);
        mCbHazmat = (CheckBox) findViewById(R.id.cbHazmat);
        mClBrokerLoadFilter = (ConstraintLayout) findViewById(R.id.clBrokerLoadFilter);

        SetOnClickEvents();

        // Runs last, after the listeners are attached, so the hazmat checkbox listener is live
        // when setParams sets that box.
        setParams(savedInstanceState);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        // Only the Up arrow is handled; finishing without setResult hands the caller
        // RESULT_CANCELED. Every item still returns true, so it counts as consumed.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return true;
    }

    /**
     * Saved instance state wins over the launch extras, so a recreated activity keeps the user's
     * unapplied edits instead of the original extras. Each setter is called with checkDefaults
     * false, and the save-defaults box is computed once at the end, after all fields are set.
     * Checking between setters would compare a half-filled state.
     */
    private void setParams(@Nullable Bundle savedInstanceState) {
        Bundle b = savedInstanceState;
        if (b == null) {
            b = getIntent().getExtras();
        }
        if (b != null) {
            setParamOriginCity(b.getString("mParamOriginCity"), false);
            setParamDestinationCity(b.getString("mParamDestinationCity"), false);
            setParamTractorType(b.getString("mParamTractorType"), false);
            // The trailer description is keyed by a string resource rather than a literal, the
            // same key FilterLoads and onSaveInstanceState write.
            setParamTrailerType(b.getString("mParamTrailerType"), b.getString(getString(R.string.param_trailer_type_desc_loadboard)), false);
            setParamTerminal(b.getString("mParamTerminalId"), false);
            setParamBrokerLoadFilter(b.getString("mParamBrokerLoadFilter"), false);
            // A missing hazmat key reads as false.
            mCbHazmat.setChecked(b.getBoolean("mParamHazmat"));
        } else {
            setParamDefaults();
        }
        mCbSaveDefaults.setChecked(SettingsMatchDefaults());
    }

    /**
     * Used both on first launch with no extras and by the reset row. The tractor default here
     * comes from default_tractor_type_tractor, while SettingsMatchDefaults falls back to
     * default_tractor_type_loadboard when nothing is stored.
     */
    private void setParamDefaults() {
        setParamOriginCity("", false);
        setParamDestinationCity("", false);
        setParamTractorType(getString(R.string.default_tractor_type_tractor), false);
        setParamTrailerType(getString(R.string.default_trailer_type_loadboard), "", false);
        setParamTerminal(getString(R.string.default_terminal_loadboard), false);
        setParamBrokerLoadFilter("", false);
        mCbHazmat.setChecked(false);
        mCbSaveDefaults.setChecked(SettingsMatchDefaults());
    }

    public void setParamOriginCity(String value, boolean checkDefaults) {
        mParamOriginCity = value;
        ((TextView)findViewById(R.id.tvFilterOrigin)).setText(value);
        // The clear icon shows only for a non-null, non-empty value, so an empty origin means no
        // origin filter.
        findViewById(R.id.ivClearOrigin).setVisibility(value != null && !value.isEmpty() ? View.VISIBLE : View.GONE);
        if (checkDefaults) {
            mCbSaveDefaults.setChecked(SettingsMatchDefaults());
        }
    }

    public void setParamDestinationCity(String value, boolean checkDefaults) {
        mParamDestinationCity = value;
        ((TextView)findViewById(R.id.tvFilterDestination)).setText(value);
        findViewById(R.id.ivClearDestination).setVisibility(value != null && !value.isEmpty() ? View.VISIBLE : View.GONE);
        if (checkDefaults) {
            mCbSaveDefaults.setChecked(SettingsMatchDefaults());
        }
    }

    /**
     * The value is dereferenced with equals and isEmpty, so it must not be null. An empty value
     * shows "All". Otherwise every id from R.array.tractor_type_id found inside value, by
     * substring match, adds its description from the parallel R.array.tractor_type_desc.
     */
    public void setParamTractorType(String value, boolean checkDefaults) {
        mParamTractorType = value;
        String textValue = "";
        if (!value.equals("")) {
            String[] tractorTypeId = getResources().getStringArray(R.array.tractor_type_id);
            String[] tractorTypeDesc = getResources().getStringArray(R.array.tractor_type_desc);
            for (int i = 0; i < tractorTypeId.length; i++) {
                // The test is contains, not equality, so an id found anywhere in the combined
                // value counts, including inside a longer id.
                if (value.contains(tractorTypeId[i])) {
                    textValue += tractorTypeDesc[i] + ", ";
                }
            }
            if (textValue != null && !textValue.isEmpty()) {
                // Drops the trailing separator. For example, two matches with descriptions X and Y
                // build "X, Y, ", and cutting the last two characters gives "X, Y". If no id
                // matches, the text stays empty.
                textValue = textValue.substring(0, textValue.length() - 2);
            }
        } else {
            textValue = "All";
        }
        ((TextView)findViewById(R.id.tvFilterTractorType)).setText(textValue);
        findViewById(R.id.ivClearTractorType).setVisibility(value.isEmpty() ? View.GONE : View.VISIBLE);
        if (checkDefaults) {
            mCbSaveDefaults.setChecked(SettingsMatchDefaults());
        }
    }

    /**
     * Stores the id and its display text together. The row shows paramDesc as is, while the clear
     * icon follows paramValue alone.
     */
    public void setParamTrailerType(String paramValue, String paramDesc, boolean checkDefaults) {
        mParamTrailerType = paramValue;
        mParamTrailerTypeDesc = paramDesc;
        ((TextView)findViewById(R.id.tvFilterTrailerType)).setText(paramDesc);
        findViewById(R.id.ivClearTrailerType).setVisibility(paramValue != null && !paramValue.isEmpty() ? View.VISIBLE : View.GONE);
        if (checkDefaults) {
            mCbSaveDefaults.setChecked(SettingsMatchDefaults());
        }
    }

    /**
     * The terminal value is both the stored filter and its display text.
     */
    public void setParamTerminal(String value, boolean checkDefaults) {
        mParamTerminal = value;
        ((TextView)findViewById(R.id.tvFilterTractorTerminal)).setText(value);
        findViewById(R.id.ivClearTerminal).setVisibility(value != null && !value.isEmpty() ? View.VISIBLE : View.GONE);
        if (checkDefaults) {
            mCbSaveDefaults.setChecked(SettingsMatchDefaults());
        }
    }

    /**
     * Maps the three known codes to labels: "" to "All Loads", "PL" to "Pocket Loads" and "LBO" to
     * "Loadboard Orders". Null or any other code still gets stored but shows empty text.
     */
    public void setParamBrokerLoadFilter(String value, boolean checkDefaults) {
        String displayValue = "";
        if (value != null && value.equals("")) {
            displayValue = "All Loads";
        } else if (value != null && value.equals("PL")) {
            displayValue = "Pocket Loads";
        } else if (value != null && value.equals("LBO")) {
            displayValue = "Loadboard Orders";
        }
        mParamBrokerLoadFilter = value;
        ((TextView)findViewById(R.id.tvSetBrokerLoadFilter)).setText(displayValue);
        findViewById(R.id.ivClearBrokerLoadFilter).setVisibility(value != null && !value.equals("") ? View.VISIBLE : View.GONE);
        if (checkDefaults) {
            mCbSaveDefaults.setChecked(SettingsMatchDefaults());
        }
    }

    /**
     * Wires every row, checkbox and clear icon. Each handler changes state only through a setter
     * or a checkbox, so the save-defaults box stays in step with the fields.
     */
    public void SetOnClickEvents(){

        mClApplyFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FilterLoads();
            }
        });

        mClSaveDefaults.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only toggles the box; nothing is written to AppSettings until FilterLoads runs.
                mCbSaveDefaults.toggle();
            }
        });

        mClResetFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setParamDefaults();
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

        mClHazmat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggling through the row still fires the checkbox listener below, so the
                // save-defaults box is refreshed either way.
                mCbHazmat.setChecked(!mCbHazmat.isChecked());
            }
        });

        mCbHazmat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Also runs when setParams or setParamDefaults changes the hazmat box
                // programmatically, since setChecked notifies the listener when the state changes.
                mCbSaveDefaults.setChecked(SettingsMatchDefaults());
            }
        });

        mClOrigin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Initializes Places again if needed, with the same key as onCreate, so the intent
                // builder can run.
                if (!Places.isInitialized()) {
                    Places.initialize(getApplicationContext(), getString(R.string.google_maps_key));
                }
                // Set the fields to specify which types of place data to return.
                List<Place.Field> fields = Arrays.asList(Place.Field.NAME, Place.Field.LAT_LNG);
                // Start the autocomplete intent.
                Intent intent = new Autocomplete.IntentBuilder(AutocompleteActivityMode.FULLSCREEN, fields)
                        .setCountry("US")
                        .build(getApplicationContext());
                // The result arrives in onActivityResult under this request code.
                startActivityForResult(intent, PLACE_AUTOCOMPLETE_REQUEST_CODE_ORIGIN);
            }
        });

        mClDestination.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!Places.isInitialized()) {
                    Places.initialize(getApplicationContext(), getString(R.string.google_maps_key));
                }
                // Set the fields to specify which types of place data to return.
                List<Place.Field> fields = Arrays.asList(Place.Field.NAME, Place.Field.LAT_LNG);
                // Start the autocomplete intent.
                Intent intent = new Autocomplete.IntentBuilder(AutocompleteActivityMode.FULLSCREEN, fields)
                        .setCountry("US")
                        .build(getApplicationContext());
                startActivityForResult(intent, PLACE_AUTOCOMPLETE_REQUEST_CODE_DESTINATION);
            }
        });

        mClBrokerLoadFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OpenBrokerLoadFilterDialog();
            }
        });

        findViewById(R.id.ivClearBrokerLoadFilter).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each clear icon calls its setter with checkDefaults true, so clearing one field
                // re-checks the save-defaults box at once.
                setParamBrokerLoadFilter("", true);
            }
        });

        findViewById(R.id.ivClearOrigin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setParamOriginCity("", true);
            }
        });

        findViewById(R.id.ivClearDestination).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setParamDestinationCity("", true);
            }
        });

        findViewById(R.id.ivClearTractorType).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the tractor type restores the same default the reset row uses, not an
                // empty value.
                setParamTractorType(getString(R.string.default_tractor_type_tractor), true);
            }
        });

        findViewById(R.id.ivClearTrailerType).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setParamTrailerType("", "", true);
            }
        });

        findViewById(R.id.ivClearTerminal).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setParamTerminal("", true);
            }
        });
    }

    /**
     * Offers the tractor type ids and descriptions as two parallel lists and passes the current
     * value under "value". The chosen value comes back through setParamTractorType with
     * checkDefaults true.
     */
    public void OpenTractorTypeDialog() {
        MultiSelectDialog filterDialog = new MultiSelectDialog(new FilterDialog.SimpleFilterDialogListener() {
            @Override
            public void onFinishEditDialog(String value) {
                setParamTractorType(value, true);
            }
        }, new ArrayList<>(Arrays.asList(context.getResources().getStringArray(R.array.tractor_type_id))), new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.tractor_type_desc))), true);
        Bundle b = new Bundle();
        b.putString("value", mParamTractorType);
        filterDialog.setArguments(b);
        filterDialog.show(getSupportFragmentManager(), filterDialog.getTag());
    }

    public void OpenTrailerTypeDialog() {
        TrailerTypeDialog filterDialog = new TrailerTypeDialog(new FilterDialog.CompoundFilterDialogListener() {
            @Override
            public void onFinishEditDialog(String... values) {
                // The trailer dialog returns the id in values[0] and its description in values[1],
                // and both are stored as a pair.
                setParamTrailerType(values[0], values[1], true);
            }
        });
        filterDialog.show(getSupportFragmentManager(), filterDialog.getTag());
    }

    public void OpenTractorTerminalDialog() {
        TerminalSearchDialog filterDialog = new TerminalSearchDialog(new FilterDialog.SimpleFilterDialogListener() {
            @Override
            public void onFinishEditDialog(String value) {
                setParamTerminal(value, true);
            }
        }, "loadboard");
        Bundle b = new Bundle();
        b.putString("placeholder", "Terminal");
        filterDialog.setArguments(b);
        filterDialog.show(getSupportFragmentManager(), filterDialog.getTag());
    }

    public void OpenBrokerLoadFilterDialog() {
        SingleSelectDialog filterDialog = new SingleSelectDialog(new FilterDialog.SimpleFilterDialogListener() {
            @Override
            public void onFinishEditDialog(String value) {
                setParamBrokerLoadFilter(value, true);
            }
        }, new ArrayList<>(Arrays.asList("", "PL", "LBO")), new ArrayList<>(Arrays.asList("All loads", "Pocket Loads", "Loadboard Orders")));
        Bundle b = new Bundle();
        b.putString("value", mParamBrokerLoadFilter);
        filterDialog.setArguments(b);
        filterDialog.show(getSupportFragmentManager(), filterDialog.getTag());
    }

    /**
     * Returns true only if every field is non-null and equals its stored default, with fallbacks
     * when nothing is stored: "" for origin, destination and broker filter, resource defaults for
     * tractor, trailer and terminal, and false for hazmat. Any null field makes the result false.
     * The trailer description is not compared.
     */
    public boolean SettingsMatchDefaults() {
        if (mParamOriginCity != null && mParamOriginCity.equals(AppSettings.getString(getString(R.string.param_origin_loadboard), ""))
                && mParamDestinationCity != null && mParamDestinationCity.equals(AppSettings.getString(getString(R.string.param_destination_loadboard), ""))
                && mParamTractorType != null && mParamTractorType.equals(AppSettings.getString(getString(R.string.param_tractor_type_loadboard), getString(R.string.default_tractor_type_loadboard)))
                && mParamTrailerType != null && mParamTrailerType.equals(AppSettings.getString(getString(R.string.param_trailer_type_loadboard), getString(R.string.default_trailer_type_loadboard)))
                && mParamTerminal != null && mParamTerminal.equals(AppSettings.getString(getString(R.string.param_terminal_loadboard), getString(R.string.default_terminal_loadboard)))
                && mCbHazmat.isChecked() == AppSettings.getBoolean(getString(R.string.param_hazmat_loadboard), false)
                && mParamBrokerLoadFilter != null && mParamBrokerLoadFilter.equals(AppSettings.getString(getString(R.string.param_broker_load_filter_loadboard), ""))) {
            return true;
        }
        return false;
    }

    /**
     * Writes each field under the same keys SettingsMatchDefaults reads, so right after saving the
     * two agree. The trailer description is stored as well, under its own key.
     */
    public void SaveDefaults() {
        AppSettings.putString(getString(R.string.param_origin_loadboard), mParamOriginCity);
        AppSettings.putString(getString(R.string.param_destination_loadboard), mParamDestinationCity);
        AppSettings.putString(getString(R.string.param_tractor_type_loadboard), mParamTractorType);
        AppSettings.putString(getString(R.string.param_trailer_type_loadboard), mParamTrailerType);
        AppSettings.putString(getString(R.string.param_trailer_type_desc_loadboard), mParamTrailerTypeDesc);
        AppSettings.putString(getString(R.string.param_terminal_loadboard), mParamTerminal);
        AppSettings.putBoolean(getString(R.string.param_hazmat_loadboard), mCbHazmat.isChecked());
        AppSettings.putString(getString(R.string.param_broker_load_filter_loadboard), mParamBrokerLoadFilter);

        Bundle mParams = new Bundle();
        mParams.putString("view", "LoadBoardFilter");
        mFirebaseAnalytics.logEvent("SaveDefaults", mParams);

        Toast.makeText(context, "Default settings have been saved.", Toast.LENGTH_LONG).show();
    }

    /**
     * Saves only when the box is checked and the fields differ from what is stored. That skips a
     * redundant write and toast when the defaults are already current.
     */
    public void FilterLoads() {
        if (mCbSaveDefaults.isChecked() && !SettingsMatchDefaults()) {
            SaveDefaults();
        }

        Intent intent = new Intent();
        // These extra keys match the keys setParams reads, so the same extras can be passed back
        // as launch extras to restore this filter.
        intent.putExtra("mParamOriginCity", mParamOriginCity);
        intent.putExtra("mParamDestinationCity", mParamDestinationCity);
        intent.putExtra("mParamTractorType", mParamTractorType);
        intent.putExtra("mParamTrailerType", mParamTrailerType);
        intent.putExtra(getString(R.string.param_trailer_type_desc_loadboard), mParamTrailerTypeDesc);
        intent.putExtra("mParamTerminalId", mParamTerminal);
        intent.putExtra("mParamHazmat", mCbHazmat.isChecked());
        intent.putExtra("mParamBrokerLoadFilter", mParamBrokerLoadFilter);

        Bundle mParams = new Bundle();
        mParams.putString("view", "LoadBoardFilter");
        mParams.putString("origin", mParamOriginCity);
        mParams.putString("destination", mParamDestinationCity);
        mParams.putString("tractorType", mParamTractorType);
        mParams.putString("trailerType", mParamTrailerType);
        mParams.putString("terminal", mParamTerminal);
        // Hazmat is logged as "Y" or "N" instead of a boolean.
        mParams.putString("hazmat", mCbHazmat.isChecked() ==  true ? "Y" : "N");
        mParams.putString("brokerLoadFilter", mParamBrokerLoadFilter);
        mFirebaseAnalytics.logEvent("ApplyFilter", mParams);

        // The result must be set before finish so the caller receives RESULT_OK with these extras.
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Turns a picked place into the text stored as origin or destination. If the place name is a
     * state in R.array.state_names, the result is only its code from R.array.state_codes, looked
     * up by the same index, so the two arrays must stay parallel and in the same order. Any other
     * place gives its name in upper case, then a space and the state code of the geocoded admin
     * area. If geocoding finds nothing, returns no admin area or one not in R.array.state_names
     * (another language, a territory), or throws IOException, the result is the upper-cased name
     * alone.
     */
    private String getCityState(Place place) {
        boolean isState = ArrayUtils.contains(getResources().getStringArray(R.array.state_names), place.getName());
        ArrayList<String> cityState = new ArrayList<>();
        if (isState) {
            String placeState = place.getName();
            // indexOf cannot return -1 here, since isState already confirmed the name is in
            // state_names.
            cityState.add(getResources().getStringArray(R.array.state_codes)[Arrays.asList(getResources().getStringArray(R.array.state_names)).indexOf(placeState)]);
        } else {
            cityState.add(place.getName().toUpperCase());
            double lat = place.getLatLng().latitude;
            double lng = place.getLatLng().longitude;
            Geocoder geocoder = new Geocoder(context, Locale.getDefault());
            List<Address> addresses;
            try {
                // Requests at most one address, which is enough for its admin area. This call runs
                // on the calling thread.
                addresses = geocoder.getFromLocation(lat, lng, 1);
                if (addresses != null && addresses.size() > 0 ) {
                    String placeState = addresses.get(0).getAdminArea();
                    if (placeState != null && ArrayUtils.contains(getResources().getStringArray(R.array.state_names), placeState)) {
                        cityState.add(getResources().getStringArray(R.array.state_codes)[Arrays.asList(getResources().getStringArray(R.array.state_names)).indexOf(placeState)]);
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Joins the parts with one space. A place named Austin whose admin area matches
        // state_names[i] gives "AUSTIN " followed by state_codes[i]. With only one part, the
        // result has no trailing space.
        return TextUtils.join(" ", cityState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any result code other than RESULT_OK or RESULT_ERROR, such as a cancel, leaves the
        // current origin or destination unchanged.
        if (requestCode == PLACE_AUTOCOMPLETE_REQUEST_CODE_ORIGIN) {
            if (resultCode == RESULT_OK) {
                Place place = Autocomplete.getPlaceFromIntent(data);
                // Uses checkDefaults true, so a newly picked city re-checks the save-defaults box.
                setParamOriginCity(getCityState(place), true);
            } else if (resultCode == AutocompleteActivity.RESULT_ERROR) {
                Status status = Autocomplete.getStatusFromIntent(data);
                Log.i(TAG, status.getStatusMessage());
            }
        } else if (requestCode == PLACE_AUTOCOMPLETE_REQUEST_CODE_DESTINATION) {
            if (resultCode == RESULT_OK) {
                Place place = Autocomplete.getPlaceFromIntent(data);
                setParamDestinationCity(getCityState(place), true);
            } else if (resultCode == AutocompleteActivity.RESULT_ERROR) {
                Status status = Autocomplete.getStatusFromIntent(data);
                Log.i(TAG, status.getStatusMessage());
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        bundle.putString("mParamOriginCity", mParamOriginCity);
        bundle.putString("mParamDestinationCity", mParamDestinationCity);
        bundle.putString("mParamTractorType", mParamTractorType);
        bundle.putString("mParamTrailerType", mParamTrailerType);
        bundle.putString(getString(R.string.param_trailer_type_desc_loadboard), mParamTrailerTypeDesc);
        bundle.putString("mParamTerminalId", mParamTerminal);
        bundle.putBoolean("mParamHazmat", mCbHazmat.isChecked());
        bundle.putString("mParamBrokerLoadFilter", mParamBrokerLoadFilter);
    }

}
