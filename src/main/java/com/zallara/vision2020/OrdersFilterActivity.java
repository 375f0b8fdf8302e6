/*
 * Lets the user build an order filter, shows each value on screen, and hands the finished filter
 * back to the calling screen as result extras. onCreate finds the row views, wires their click
 * handlers, loads values from saved state, launch extras or blank defaults, and then hides rows by
 * user role. Each row opens a dialog, date picker or place search whose answer reaches a setParam
 * method; that method stores the public field, redraws the row text and clear icon, and can
 * recheck the save-defaults box against the values kept in AppSettings. Applying the filter can
 * write those values to AppSettings, logs an analytics event and finishes with RESULT_OK.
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
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.DialogFragment;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.util.ArrayUtils;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.net.PlacesClient;
import com.google.android.libraries.places.widget.Autocomplete;
import com.google.android.libraries.places.widget.AutocompleteActivity;
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.zallara.vision2020.dialogs.CustomerDialog;
import com.zallara.vision2020.dialogs.filter.DatePickerFragment;
import com.zallara.vision2020.dialogs.filter.FilterDialog;
import com.zallara.vision2020.dialogs.filter.NumericalTextBoxDialog;
import com.zallara.vision2020.dialogs.filter.OrderStatusDialog;
import com.zallara.vision2020.dialogs.filter.SingleSelectDialog;
import com.zallara.vision2020.dialogs.filter.TerminalSearchDialog;
import com.zallara.vision2020.dialogs.filter.TextBoxDialog;
import com.zallara.vision2020.models.DateType;
import com.zallara.vision2020.models.UserRole;
import com.zallara.vision2020.permissions.UserPermissions;

import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class OrdersFilterActivity extends AppCompatActivity {
    /**
     * Set to this in onCreate and used as the context for the Geocoder in getCityState and for the
     * toast in SaveDefaults.
     */
    private Context context;
    private Toolbar mToolbar;
    /**
     * The toolbar's sort and search icons; onCreate hides both on this screen and nothing here
     * shows them again.
     */
    private ImageView mSortView;
    private ImageView mSearchView;
    /**
     * Checked exactly when the current filter equals the stored defaults. SettingsMatchDefaults
     * recomputes it after a load and after each user edit, its row toggles it by hand, and
     * FilterOrders reads it to decide whether to save.
     */
    private CheckBox mcbSaveDefaults;
    /**
     * Its click handler copies the box's new checked state into mParamIncludeChildAccts and
     * rechecks the defaults match.
     */
    private AppCompatCheckBox mCbIncludeChildAccts;
    /**
     * Each ConstraintLayout is one tappable filter row. SetOnClickEvents gives every row a
     * handler, and setPage hides some rows by role.
     */
    private ConstraintLayout mClApplyFilter;
    private ConstraintLayout mClSaveDefaults;
    private ConstraintLayout mClResetFilter;
    private ConstraintLayout mClTerminal;
    private ConstraintLayout mClCustomer;
    private ConstraintLayout mClOrderIds;
    private ConstraintLayout mClWayBills;
    private ConstraintLayout mClStatus;
    private ConstraintLayout mClDriverId;
    private ConstraintLayout mClTractorNumber;
    private ConstraintLayout mClPickup;
    private ConstraintLayout mClDelivery;
    private ConstraintLayout mClInvoices;
    private ConstraintLayout mClCarrierInv;
    private ConstraintLayout mClShipperName;
    private ConstraintLayout mClShipperCityState;
    private ConstraintLayout mClConsigneeName;
    private ConstraintLayout mClConsigneeCityState;

    private FirebaseAnalytics mFirebaseAnalytics;

    public static final String TAG = OrdersFilterActivity.class.getSimpleName();
    /**
     * The two request codes let onActivityResult tell a shipper place search from a consignee one;
     * both results go through getCityState but are stored in different fields.
     */
    private static final int PLACE_AUTOCOMPLETE_REQUEST_CODE_ORIGIN = 1;
    private static final int PLACE_AUTOCOMPLETE_REQUEST_CODE_DESTINATION = 2;

    private PlacesClient placesClient;

    /**
     * Current filter values. An empty string means that field does not filter, which is what every
     * clear icon stores; null can arrive when a key is missing from the extras. The field names
     * double as the bundle and result keys used by setParams, FilterOrders and
     * onSaveInstanceState, so renaming one means changing all three.
     */
    public String mParamTerminalId;
    public String mParamTerminalDesc;
    public String mParamCustomerId;
    public String mParamCustomerDesc;
    /**
     * Holds one of three states: null after a reset, otherwise true or false from the checkbox or
     * from restored state. SettingsMatchDefaults counts null as no match.
     */
    public Boolean mParamIncludeChildAccts;
    public String mParamOrderIds;
    public String mParamWaybills;
    public String mParamStatus;
    public String mParamTractorId;
    public String mParamDriverId;
    /**
     * Once setParamPickupDate succeeds, this always holds a MM/dd/yyyy date, because an empty
     * value is replaced by the date thirty days back.
     */
    public String mParamPickupDate;
    public String mParamDeliveryDate;
    public String mParamInvoices;
    public String mParamCarrierInv;
    public String mParamStartIndex;
    public String mParamMaxResults;
    public String mParamShipperName;
    public String mParamShipperCityState;
    public String mParamConsigneeName;
    public String mParamConsigneeCityState;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setContentView must run before any findViewById below; each lookup would return null
        // otherwise.
        setContentView(R.layout.activity_order_filter);

        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // Initialize the SDK
        Places.initialize(getApplicationContext(), getString(R.string.google_maps_key));
        // Create a new Places client instance.
        placesClient = Places.createClient(this);

        // The toolbar's own logo and text view take the place of the stock title. The title is
        // copied into actionbar_textview and the built-in one is then hidden, and the up arrow is
        // enabled so onOptionsItemSelected can close the screen.
        mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);

        ImageView uvlogo = mToolbar.findViewById(R.id.actionbar_logo);
        uvlogo.setImageResource(R.drawable.uv_shield);

        TextView mTitle = mToolbar.findViewById(R.id.actionbar_textview);
        mTitle.setText(getSupportActionBar().getTitle());
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mSortView = findViewById(R.id.actionbar_sortview);
        mSortView.setVisibility(View.GONE);

        mSearchView = findViewById(R.id.actionbar_searchview);
        mSearchView.setVisibility(View.GONE);

        context = this;

        // Every view must be found before SetOnClickEvents and setParams run. The handlers use the
        // row fields, and every setter touches mcbSaveDefaults, and one of them touches
        // mCbIncludeChildAccts.
        mClApplyFilter = findViewById(R.id.clApplyFilter);
        mClSaveDefaults = findViewById(R.id.clSaveDefaults);
        mcbSaveDefaults = findViewById(R.id.cbSaveDefaults);
        mClResetFilter = findViewById(R.id.clResetFilter);
        mClTerminal = findViewById(R.id.clTerminal);
        mClCustomer = findViewById(R.id.clCustomer);
        mClOrderIds = findViewById(R.id.clOrderIds);
        mClWayBills = findViewById(R.id.clWaybills);
        mClStatus = findViewById(R.id.clStatus);
        mClDriverId = findViewById(R.id.clDriverId);
        mClTractorNumber = findViewById(R.id.clTractorNumber);
        mClPickup = findViewById(R.id.clPickupDate);
        mClDelivery = findViewById(R.id.clDeliveryDate);
        mClInvoices = findViewById(R.id.clInvoices);
        mClCarrierInv = findViewById(R.id.clCarrierInv);
        mClShipperName = findViewById(R.id.clShipperName);
        mClShipperCityState = findViewById(R.id.clShipperCityState);
        mClConsigneeName = findViewById(R.id.clConsigneeName);
        mClConsigneeCityState = findViewById(R.id.clConsigneeCityState);
        mCbIncludeChildAccts = findViewById(R.id.cbIncludeChildAccounts);

        // Handlers come first, then values, then role visibility. setParams needs the views found
        // above. setPage only changes visibility, so running it last does not disturb the loaded
        // values.
        SetOnClickEvents();
        setParams(savedInstanceState);
        setPage();
    }

    /**
     * Every menu item is reported as handled, but only the home (up) item acts. It closes the
     * screen without calling setResult, so the caller gets RESULT_CANCELED and no filter.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            finish();
        }

        return true;
    }

    /**
     * Shows or hides each row for the current role. For example, an AGENT with one terminal gets
     * no terminal row: AGENT is not in canChangeTerminal, and the second check finds a size of 1,
     * so the row stays gone. That terminal is instead pinned by setParamTerminal. With two
     * terminals the second check shows the row. Rows set VISIBLE without a condition are shown to
     * every role.
     */
    private void setPage() {
        // A role that is in none of the lists below fails each contains and equals test. It sees
        // the always-visible rows plus waybills, whose rule is written as an exclusion.
        UserRole role = UserRole.findByLabel(UserPermissions.getUserRole());

        List<UserRole> canChangeTerminal = Arrays.asList(UserRole.EMPLOYEE);
        mClTerminal.setVisibility(canChangeTerminal.contains(role) ? View.VISIBLE : View.GONE);
        // For these two roles this overrides the line above, so terminal visibility depends on how
        // many terminals the user has, not on the role alone.
        if (UserRole.AGENT.equals(role) || UserRole.BROKER.equals(role)) {
            mClTerminal.setVisibility(UserPermissions.getTerminals().size() > 1 ? View.VISIBLE : View.GONE);
        }

        mClCustomer.setVisibility(UserRole.EMPLOYEE.equals(role) ? View.VISIBLE : View.GONE);

        mClOrderIds.setVisibility(View.VISIBLE);

        // Waybills use an exclusion list, so every role except CARRIER sees them.
        List<UserRole> noWaybills = Arrays.asList(UserRole.CARRIER);
        mClWayBills.setVisibility(noWaybills.contains(role) ? View.GONE : View.VISIBLE);

        mClStatus.setVisibility(View.VISIBLE);

        // Hiding a row does not clear its field. A value restored from extras or saved state is
        // still sent by FilterOrders and saved by SaveDefaults even when its row is gone.
        List<UserRole> yesDriverId = Arrays.asList(UserRole.EMPLOYEE, UserRole.AGENT, UserRole.OWNER);
        mClDriverId.setVisibility(yesDriverId.contains(role) ? View.VISIBLE : View.GONE);

        List<UserRole> yesTractorNumber = Arrays.asList(UserRole.EMPLOYEE, UserRole.AGENT, UserRole.OWNER, UserRole.DRIVER);
        mClTractorNumber.setVisibility(yesTractorNumber.contains(role) ? View.VISIBLE : View.GONE);

        mClPickup.setVisibility(View.VISIBLE);
        mClDelivery.setVisibility(View.VISIBLE);

        List<UserRole> yesInvoice = Arrays.asList(UserRole.EMPLOYEE, UserRole.CUSTOMER);
        mClInvoices.setVisibility(yesInvoice.contains(role) ? View.VISIBLE : View.GONE);

        // The carrier invoice row and the invoices row never both show for one role, since CARRIER
        // is not in yesInvoice.
        mClCarrierInv.setVisibility(UserRole.CARRIER.equals(role) ? View.VISIBLE : View.GONE);

        mClShipperName.setVisibility(View.VISIBLE);
        mClShipperCityState.setVisibility(View.VISIBLE);
        mClConsigneeName.setVisibility(View.VISIBLE);
        mClConsigneeCityState.setVisibility(View.VISIBLE);
    }

    /**
     * Loads the filter into the fields and views. Saved instance state wins; without it the launch
     * extras are used; with neither, setParamDefaults blanks everything. The locals shadow the
     * fields and reach them only through the setters. Each setter is called with saveDefaults
     * false, so the defaults match is computed once at the end instead of once per field.
     */
    private void setParams(Bundle savedInstanceState) {
        // The parameter is reused for the extras because both bundles use the same keys, the ones
        // written by FilterOrders and onSaveInstanceState.
        if (savedInstanceState == null)
            savedInstanceState = getIntent().getExtras();

        if (savedInstanceState != null) {
            String mParamTerminalId = savedInstanceState.getString("mParamTerminalId");
            String mParamTerminalDesc = savedInstanceState.getString("mParamTerminalDesc");
            String mParamCustomerId = savedInstanceState.getString("mParamCustomerId");
            String mParamCustomerDesc = savedInstanceState.getString("mParamCustomerDesc");
            // A missing flag becomes false rather than null. A loaded filter can therefore match
            // the stored defaults, while a freshly reset one, whose flag is null, cannot.
            Boolean mParamIncludeChildAccts = savedInstanceState.getBoolean("mParamIncludeChildAccts", false);
            String mParamOrderIds = savedInstanceState.getString("mParamOrderIds");
            String mParamWaybills = savedInstanceState.getString("mParamWaybills");
            String mParamStatus = savedInstanceState.getString("mParamStatus");
            String mParamDriverId = savedInstanceState.getString("mParamDriverId");
            String mParamTractorId = savedInstanceState.getString("mParamTractorId");
            String mParamPickupDate = savedInstanceState.getString("mParamPickupDate");
            String mParamDeliveryDate = savedInstanceState.getString("mParamDeliveryDate");
            String mParamInvoices = savedInstanceState.getString("mParamInvoices");
            String mParamCarrierInv = savedInstanceState.getString("mParamCarrierInv");
            String mParamShipperName = savedInstanceState.getString("mParamShipperName");
            String mParamShipperCityState = savedInstanceState.getString("mParamShipperCityState");
            String mParamConsigneeName = savedInstanceState.getString("mParamConsigneeName");
            String mParamConsigneeCityState = savedInstanceState.getString("mParamConsigneeCityState");

            // Missing keys give null strings. The setters accept null: they show empty text and
            // hide the clear icon. The pickup date is the exception, since setParamPickupDate
            // turns null into the date thirty days back.
            setParamTerminal(mParamTerminalId, mParamTerminalDesc, false);
            setParamCustomer(mParamCustomerId, mParamCustomerDesc, false);
            setParamOrderIds(mParamOrderIds, false);
            setParamIncludeChildAccts(mParamIncludeChildAccts, false);
            setParamWaybills(mParamWaybills, false);
            setParamStatus(mParamStatus, false);
            setParamDriverId(mParamDriverId, false);
            setParamTractorId(mParamTractorId, false);
            setParamPickupDate(mParamPickupDate, false);
            setParamDeliveryDate(mParamDeliveryDate, false);
            setParamInvoices(mParamInvoices, false);
            setParamCarrierInv(mParamCarrierInv, false);
            setParamShipperName(mParamShipperName, false);
            setParamShipperCityState(mParamShipperCityState, false);
            setParamConsigneeName(mParamConsigneeName, false);
            setParamConsigneeCityState(mParamConsigneeCityState, false);
        } else {
            setParamDefaults();
        }

        // After loading, mcbSaveDefaults is checked exactly when the loaded filter equals the
        // AppSettings values.
        boolean match = SettingsMatchDefaults();
        mcbSaveDefaults.setChecked(match);
    }

    /**
     * Resets every field to empty. It runs at first launch when no bundle is present and when the
     * reset row is tapped. The child-accounts flag becomes null, which unchecks its box. Because
     * SettingsMatchDefaults needs a non-null flag, the save-defaults box is left unchecked after a
     * reset until the child-accounts box is clicked.
     */
    private void setParamDefaults() {
        UserRole role = UserRole.findByLabel(UserPermissions.getUserRole());
        String mParamTerminalId = "";
        String mParamTerminalDesc = "";
        String mParamCustomerId = "";
        String mParamCustomerDesc = "";
        Boolean mParamIncludeChildAccts = null;
        String mParamOrderIds = "";
        String mParamWaybills = "";
        String mParamStatus = "";
        String mParamDriverId = "";
        String mParamTractorId = "";
        String mParamPickupDate = "";
        String mParamDeliveryDate = "";
        String mParamInvoices = "";
        String mParamCarrierInv = "";
        String mParamShipperName = "";
        String mParamShipperCityState = "";
        String mParamConsigneeName = "";
        String mParamConsigneeCityState = "";

        // Each setter gets false so the match check runs once, in the call below, after all fields
        // are set.
        setParamTerminal(mParamTerminalId, mParamTerminalDesc, false);
        setParamCustomer(mParamCustomerId, mParamCustomerDesc, false);
        setParamOrderIds(mParamOrderIds, false);
        setParamIncludeChildAccts(mParamIncludeChildAccts, false);
        setParamWaybills(mParamWaybills, false);
        setParamStatus(mParamStatus, false);
        setParamDriverId(mParamDriverId, false);
        setParamTractorId(mParamTractorId, false);
        setParamPickupDate(mParamPickupDate, false);
        setParamDeliveryDate(mParamDeliveryDate, false);
        setParamInvoices(mParamInvoices, false);
        setParamCarrierInv(mParamCarrierInv, false);
        setParamShipperName(mParamShipperName, false);
        setParamShipperCityState(mParamShipperCityState, false);
        setParamConsigneeName(mParamConsigneeName, false);
        setParamConsigneeCityState(mParamConsigneeCityState, false);

        boolean match = SettingsMatchDefaults();
        mcbSaveDefaults.setChecked(match);
    }

    /**
     * These two public methods store a picked date and recheck the defaults box. Unlike loading,
     * they pass true.
     */
    public void updatePickupDate(String date) {
        setParamPickupDate(date, true);
    }

    public void updateDeliveryDate(String date) {
        setParamDeliveryDate(date, true);
    }

    /**
     * Stores the terminal id and its label. When the user has exactly one terminal, the arguments
     * are ignored and that single "id,desc" entry is split instead. For example, "7,North" gives
     * id "7" and label "North". Clearing or resetting therefore keeps that one terminal selected.
     * Only the first two comma-separated parts are used.
     */
    public void setParamTerminal(String mParamTerminalId, String mParamTerminalDesc, boolean saveDefaults) {
        if (UserPermissions.getTerminals().size() == 1) {
            // The set holds exactly one element here, so index 0 of its array is that element.
            String terminalStr = (String) UserPermissions.getTerminals().toArray()[0];
            mParamTerminalId = terminalStr.split(",")[0];
            mParamTerminalDesc = terminalStr.split(",")[1];
        }

        this.mParamTerminalId = mParamTerminalId;
        this.mParamTerminalDesc = mParamTerminalDesc;
        TextView tvFilterTerminal = findViewById(R.id.tvFilterTerminal);
        tvFilterTerminal.setText(mParamTerminalDesc);

        // A pinned single terminal cannot be cleared, so its clear icon is hidden whatever the
        // value is.
        if (UserPermissions.getTerminals().size() == 1) {
            findViewById(R.id.ivClearTerminal).setVisibility(View.GONE);
        } else {
            findViewById(R.id.ivClearTerminal).setVisibility(mParamTerminalId != null && !mParamTerminalId.isEmpty() ? View.VISIBLE : View.GONE);
        }

        // Only user edits pass true. Every setter below ends the same way: it recomputes the match
        // and ticks or unticks the save-defaults box, so the box follows each change as it
        // happens.
        if (saveDefaults) {
            boolean match = SettingsMatchDefaults();
            mcbSaveDefaults.setChecked(match);
        }
    }

    /**
     * Stores the customer id and its label. The row shows the label, but the clear icon follows
     * the id, so an id with an empty label can still be cleared.
     */
    public void setParamCustomer(String mParamCustomerId, String mParamCustomerDesc, boolean saveDefaults) {
        this.mParamCustomerId = mParamCustomerId;
        this.mParamCustomerDesc = mParamCustomerDesc;
        TextView tvFilterCustomer = findViewById(R.id.tvFilterCustomer);
        tvFilterCustomer.setText(mParamCustomerDesc);
        findViewById(R.id.ivClearCustomer).setVisibility(mParamCustomerId != null && !mParamCustomerId.isEmpty() ? View.VISIBLE : View.GONE);


        if (saveDefaults) {
            boolean match = SettingsMatchDefaults();
            mcbSaveDefaults.setChecked(match);
        }
    }

    /**
     * A null value leaves the field null but unchecks the box, so the checkbox alone cannot tell
     * null from false. onSaveInstanceState later writes null as false.
     */
    public void setParamIncludeChildAccts(Boolean mParamIncludeChildAccts, boolean saveDefaults) {
        this.mParamIncludeChildAccts = mParamIncludeChildAccts;
        if (mParamIncludeChildAccts != null) {
            mCbIncludeChildAccts.setChecked(mParamIncludeChildAccts);
        }else{
            mCbIncludeChildAccts.setChecked(false);
        }

        if (saveDefaults) {
            boolean match = SettingsMatchDefaults();
            mcbSaveDefaults.setChecked(match);
        }
    }

    /**
     * Builds the row text from single status letters, always in the same order, however the string
     * is ordered. For example, "DA" shows "Available, Delivered", and "AA" shows just "Available".
     * When A, P, D and V are all present, "All" goes first: "VDPA" shows "All, Available, In
     * Transit, Delivered, Cancelled". Other characters are not displayed but stay in the stored
     * field. Any non-empty value shows the clear icon.
     */
    public void setParamStatus(String mParamStatus, boolean saveDefaults) {
        this.mParamStatus = mParamStatus;
        ArrayList<String> statusLabels = new ArrayList<>();
        if (mParamStatus != null && mParamStatus.contains("A")) {
            statusLabels.add("Available");
        }
        if (mParamStatus != null && mParamStatus.contains("P")) {
            statusLabels.add("In Transit");
        }
        if (mParamStatus != null && mParamStatus.contains("D")) {
            statusLabels.add("Delivered");
        }
        if (mParamStatus != null && mParamStatus.contains("V")) {
            statusLabels.add("Cancelled");
        }
        // The four-label check works because each letter can add at most one label, so four labels
        // means every letter was found.
        if (statusLabels.size() == 4)
            statusLabels.add(0, "All");

        TextView tvFilterStatus = findViewById(R.id.tvFilterStatus);
        tvFilterStatus.setText(TextUtils.join(", ", statusLabels));
        findViewById(R.id.ivClearStatus).setVisibility(mParamStatus == null || mParamStatus.isEmpty() ? View.GONE : View.VISIBLE);

        if (saveDefaults) {
            boolean match = SettingsMatchDefaults();
            mcbSaveDefaults.setChecked(match);
        }
    }

    /**
     * Order IDs, waybills, invoices, carrier invoice, tractor, driver, delivery date, and the
     * shipper and consignee names and city/state all follow one pattern. The raw string is stored
     * and shown verbatim, with no trimming or splitting, and the clear icon appears only for
     * non-null, non-empty text.
     */
    public void setParamOrderIds(String mParamOrderIds, boolean saveDefaults) {
        this.mParamOrderIds = mParamOrderIds;
        TextView tvFilterOrderIds = findViewById(R.id.tvFilterOrderIds);
        tvFilterOrderIds.setText(mParamOrderIds);
        findViewById(R.id.ivClearOrderIds).setVisibility(mParamOrderIds != null && !mParamOrderIds.isEmpty() ? View.VISIBLE : View.GONE);

        if (saveDefaults) {
            boolean match = SettingsMatchDefaults();
            mcbSaveDefaults.setChecked(match);
        }
    }

    /**
     * Waybills come from a text dialog whose placeholder asks for comma-separated values. The
     * string is kept exactly as returned, commas included.
     */
    public void setParamWaybills(String mParamWaybills, boolean saveDefaults) {
        this.mParamWaybills = mParamWaybills;
        TextView tvFilterWaybills = findViewById(R.id.tvFilterWaybills);
        tvFilterWaybills.setText(mParamWaybills);
        findViewById(R.id.ivClearWaybills).setVisibility(mParamWaybills != null && !mParamWaybills.isEmpty() ? View.VISIBLE : View.GONE);

        if (saveDefaults) {
            boolean match = SettingsMatchDefaults();
            mcbSaveDefaults.setChecked(match);
        }
    }

    public void setParamInvoices(String mParamInvoices, boolean saveDefaults) {
        this.mParamInvoices = mParamInvoices;
        TextView tvFilterInvoices = findViewById(R.id.tvFilterInvoices);
        tvFilterInvoices.setText(mParamInvoices);
        findViewById(R.id.ivClearInvoices).setVisibility(mParamInvoices != null && !mParamInvoices.isEmpty() ? View.VISIBLE : View.GONE);

        if (saveDefaults) {
            boolean match = SettingsMatchDefaults();
            mcbSaveDefaults.setChecked(match);
        }
    }

    public void setParamCarrierInv(String mParamCarrierInv, boolean saveDefaults) {
        this.mParamCarrierInv = mParamCarrierInv;
        TextView tvFilterCarrierInv = findViewById(R.id.tvFilterCarrierInv);
        tvFilterCarrierInv.setText(mParamCarrierInv);
        findViewById(R.id.ivClearCarrierInv).setVisibility(mParamCarrierInv != null && !mParamCarrierInv.isEmpty() ? View.VISIBLE : View.GONE);

        if (saveDefaults) {
            boolean match = SettingsMatchDefaults();
            mcbSaveDefaults.setChecked(match);
        }
    }

    /**
     * The tractor and driver setters are private. They are reached only from loading, their
     * dialogs and their clear icons, and their dialogs zero-pad the input before it arrives here.
     */
    private void setParamTractorId(String mParamTractorId, boolean saveDefaults) {
        this.mParamTractorId = mParamTractorId;
        TextView tvFilterTractorNumber = findViewById(R.id.tvFilterTractorNumber);
        tvFilterTractorNumber.setText(mParamTractorId);
        findViewById(R.id.ivClearTractorNumber).setVisibility(mParamTractorId != null && !mParamTractorId.isEmpty() ? View.VISIBLE : View.GONE);

        if (saveDefaults) {
            boolean match = SettingsMatchDefaults();
            mcbSaveDefaults.setChecked(match);
        }
    }

    private void setParamDriverId(String mParamDriverId, boolean saveDefaults) {
        this.mParamDriverId = mParamDriverId;
        TextView tvFilterDriverId = findViewById(R.id.tvFilterDriverId);
        tvFilterDriverId.setText(mParamDriverId);
        findViewById(R.id.ivClearDriverId).setVisibility(mParamDriverId != null && !mParamDriverId.isEmpty() ? View.VISIBLE : View.GONE);

        if (saveDefaults) {
            boolean match = SettingsMatchDefaults();
            mcbSaveDefaults.setChecked(match);
        }
    }

    /**
     * Normalizes the pickup date to MM/dd/yyyy by parsing and then reformatting it. A one-digit
     * month typed as 3 comes back as 03. A null or empty value is replaced by today minus thirty
     * days, so the field is never blank after a successful call. If parsing fails, the exception
     * is printed and nothing changes: the field, the row text and the defaults box all keep their
     * earlier state.
     */
    public void setParamPickupDate(String mParamPickupDate, boolean saveDefaults) {
        try {
            // SimpleDateFormat is lenient by default, so out-of-range parts roll over instead of
            // failing. For example, month 13 is read as January of the next year and then written
            // back in that form.
            DateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy");
            String pickupDateText;
            if (mParamPickupDate != null && !mParamPickupDate.isEmpty()) {
                Date pickupDate = dateFormat.parse(mParamPickupDate);
                pickupDateText = dateFormat.format(pickupDate);
            } else {
                // No date given: default to 30 days ago
                Calendar cal = Calendar.getInstance();
                // Calendar.add with a negative count crosses month and year boundaries by itself.
                cal.add(Calendar.DAY_OF_MONTH, -30);
                pickupDateText = dateFormat.format(cal.getTime());
            }
            // The stored value is the reformatted text, not the argument, so SettingsMatchDefaults
            // compares the normalized form.
            this.mParamPickupDate = pickupDateText;
            TextView tvFilterPickupDate = findViewById(R.id.tvFilterPickupDate);
            tvFilterPickupDate.setText(pickupDateText);
            // The clear icon follows the incoming argument, not the stored date. After clearing,
            // the row shows the thirty-days-back date but no clear icon.
            findViewById(R.id.ivClearPickupDate).setVisibility(mParamPickupDate != null && !mParamPickupDate.isEmpty() ? View.VISIBLE : View.GONE);

            if (saveDefaults) {
                boolean match = SettingsMatchDefaults();
                mcbSaveDefaults.setChecked(match);
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Delivery dates are stored as given, with no parsing and no default. An empty value means no
     * delivery-date filter.
     */
    public void setParamDeliveryDate(String mParamDeliveryDate, boolean saveDefaults) {
        this.mParamDeliveryDate = mParamDeliveryDate;
        TextView tvFilterDeliveryDate = findViewById(R.id.tvFilterDeliveryDate);
        tvFilterDeliveryDate.setText(mParamDeliveryDate);
        findViewById(R.id.ivClearDeliveryDate).setVisibility(mParamDeliveryDate != null && !mParamDeliveryDate.isEmpty() ? View.VISIBLE : View.GONE);

        if (saveDefaults) {
            boolean match = SettingsMatchDefaults();
            mcbSaveDefaults.setChecked(match);
        }
    }

    /**
     * Autocomplete results reach this setter through getCityState, for example an upper-cased city
     * name followed by a state code.
     */
    public void setParamShipperCityState(String mParamShipperCityState, boolean saveDefaults) {
        this.mParamShipperCityState = mParamShipperCityState;
        TextView tvFilterShipperCityState = findViewById(R.id.tvFilterShipperCityState);
        tvFilterShipperCityState.setText(mParamShipperCityState);
        findViewById(R.id.ivClearShipperCityState).setVisibility(mParamShipperCityState != null && !mParamShipperCityState.isEmpty() ? View.VISIBLE : View.GONE);

        if (saveDefaults) {
            boolean match = SettingsMatchDefaults();
            mcbSaveDefaults.setChecked(match);
        }
    }

    private void setParamShipperName(String mParamShipperName, boolean saveDefaults) {
        this.mParamShipperName = mParamShipperName;
        TextView tvFilterShipperName = findViewById(R.id.tvFilterShipperName);
        tvFilterShipperName.setText(mParamShipperName);
        findViewById(R.id.ivClearShipperName).setVisibility(mParamShipperName != null && !mParamShipperName.isEmpty() ? View.VISIBLE : View.GONE);

        if (saveDefaults) {
            boolean match = SettingsMatchDefaults();
            mcbSaveDefaults.setChecked(match);
        }
    }

    private void setParamConsigneeName(String mParamConsigneeName, boolean saveDefaults) {
        this.mParamConsigneeName = mParamConsigneeName;
        TextView tvFilterConsigneeName = findViewById(R.id.tvFilterConsigneeName);
        tvFilterConsigneeName.setText(mParamConsigneeName);
        findViewById(R.id.ivClearConsigneeName).setVisibility(mParamConsigneeName != null && !mParamConsigneeName.isEmpty() ? View.VISIBLE : View.GONE);

        if (saveDefaults) {
            boolean match = SettingsMatchDefaults();
            mcbSaveDefaults.setChecked(match);
        }
    }

    private void setParamConsigneeCityState(String mParamConsigneeCityState, boolean saveDefaults) {
        this.mParamConsigneeCityState = mParamConsigneeCityState;
        TextView tvFilterConsigneeCityState = findViewById(R.id.tvFilterConsigneeCityState);
        tvFilterConsigneeCityState.setText(mParamConsigneeCityState);
        findViewById(R.id.ivClearConsigneeCityState).setVisibility(mParamConsigneeCityState != null && !mParamConsigneeCityState.isEmpty() ? View.VISIBLE : View.GONE);

        if (saveDefaults) {
            boolean match = SettingsMatchDefaults();
            mcbSaveDefaults.setChecked(match);
        }
    }

    // A place has been received; use requestCode to track the request.
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Calling super first lets the framework deliver results to fragments as well as to this
        // activity.
        super.onActivityResult(requestCode, resultCode, data);

        Place place;
        // Only RESULT_OK and the autocomplete error code act here. A cancelled search leaves the
        // field unchanged. An error only logs its status message.
        switch (requestCode) {
            case PLACE_AUTOCOMPLETE_REQUEST_CODE_ORIGIN:
                if (resultCode == RESULT_OK) {
                    place = Autocomplete.getPlaceFromIntent(data);
                    // Passing true rechecks the defaults box, since a place pick is a user edit.
                    setParamShipperCityState(getCityState(place), true);
                } else if (resultCode == AutocompleteActivity.RESULT_ERROR) {
                    Status status = Autocomplete.getStatusFromIntent(data);
                    Log.i(TAG, status.getStatusMessage());
                }
                break;
            case PLACE_AUTOCOMPLETE_REQUEST_CODE_DESTINATION:
                if (resultCode == RESULT_OK) {
                    place = Autocomplete.getPlaceFromIntent(data);
                    setParamConsigneeCityState(getCityState(place), true);
                } else if (resultCode == AutocompleteActivity.RESULT_ERROR) {
                    Status status = Autocomplete.getStatusFromIntent(data);
                    Log.i(TAG, status.getStatusMessage());
                }
                break;
        }
    }

    /**
     * Turns a picked place into filter text. If the place name is itself an entry of
     * R.array.state_names, only the code at the same index of R.array.state_codes is returned, so
     * the two arrays must stay aligned index for index. Otherwise the name is upper-cased and the
     * place's coordinates are reverse-geocoded. For example, a place named "Springfield" whose
     * admin area sits at index 4 of state_names becomes "SPRINGFIELD" plus a space plus
     * state_codes[4].
     */
    private String getCityState(Place place) {
        boolean isState = ArrayUtils.contains(getResources().getStringArray(R.array.state_names), place.getName());
        ArrayList<String> lstAddress = new ArrayList<String>();
        if (isState) {
            String name = place.getName();
            // indexOf cannot return -1 here, because isState already found the name in the same
            // array.
            String stateCode = getResources().getStringArray(R.array.state_codes)[Arrays.asList(getResources().getStringArray(R.array.state_names)).indexOf(name)];
            lstAddress.add(stateCode);
        } else {
            String city = place.getName().toUpperCase();
            lstAddress.add(city);

            // getLatLng is filled in here because both autocomplete intents ask for
            // Place.Field.LAT_LNG; a place from a search without that field would have none.
            double latitude = place.getLatLng().latitude;
            double longitude = place.getLatLng().longitude;

            //create class object
            Geocoder gcd = new Geocoder(context, Locale.getDefault());

            // A geocoding failure throws IOException. The exception is printed and the city name
            // alone is returned. An empty result, a null admin area, or an admin area not in
            // state_names also gives just the city.
            try {
                //create a list to contain the result address
                List<Address> addresses = gcd.getFromLocation(latitude, longitude, 1);
                if (addresses != null && addresses.size() > 0) {
                    String stateName = addresses.get(0).getAdminArea();
                    if (stateName != null && !stateName.isEmpty()) {
                        int stateIndex = Arrays.asList(getResources().getStringArray(R.array.state_names)).indexOf(stateName);
                        // Only add a code for state names that are known
                        if (stateIndex >= 0) {
                            String code = getResources().getStringArray(R.array.state_codes)[stateIndex];
                            lstAddress.add(code);
                        }
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Parts are joined with single spaces, so a state-only pick gives one code and a city pick
        // gives the city with an optional code after it.
        return (TextUtils.join(" ", lstAddress));
    }

    /**
     * Wires every row and clear icon. Rows open an editor whose callback calls the matching setter
     * with saveDefaults true; clear icons call the same setter with an empty value. Handlers are
     * attached before setPage runs, so hidden rows still have listeners, but a view that is gone
     * receives no taps.
     */
    public void SetOnClickEvents() {
        mClApplyFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FilterOrders();
            }
        });
        mClSaveDefaults.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping this row only flips the checkbox. Nothing is written until FilterOrders
                // finds the box checked.
                mcbSaveDefaults.toggle();
            }
        });
        mClResetFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reset goes through setParamDefaults, which also recomputes the save-defaults
                // box. A pinned single terminal is put back by setParamTerminal.
                setParamDefaults();
            }
        });
        mCbIncludeChildAccts.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // By the time onClick runs the checkbox has already toggled, so isChecked returns
                // the new value.
                setParamIncludeChildAccts(mCbIncludeChildAccts.isChecked(), true);
            }
        });
        mClTerminal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                OpenTerminalDialog();
            }
        });
        mClCustomer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                OpenCustomerDialog();
            }
        });

        mClOrderIds.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                OpenOrderIdsDialog();
            }
        });
        mClWayBills.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                OpenWaybillsDialog();
            }
        });
        mClStatus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                OpenStatusDialog();
            }
        });
        mClDriverId.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                OpenDriverIdDialog();
            }
        });
        mClTractorNumber.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                OpenTractorNumberDialog();
            }
        });
        mClPickup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                OpenPickupDialog();
            }
        });
        mClDelivery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                OpenDeliveryDialog();
            }
        });
        mClInvoices.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                OpenInvoicesDialog();
            }
        });
        mClCarrierInv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                OpenCarrierInvDialog();
            }
        });
        // The SDK is initialized again only if it reports it is not initialized. The search is
        // limited to the US and asks for the name and coordinates, the two fields getCityState
        // reads. The origin request code sends the result to the shipper field.
        mClShipperCityState.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Initialize the SDK
                if (!Places.isInitialized()) {
                    Places.initialize(getApplicationContext(), getString(R.string.google_maps_key));
                }

                // Set the fields to specify which types of place data to
                // return after the user has made a selection.
                List<Place.Field> fields = Arrays.asList(Place.Field.NAME, Place.Field.LAT_LNG);

                // Start the autocomplete intent.
                Intent intent = new Autocomplete.IntentBuilder(
                        AutocompleteActivityMode.FULLSCREEN, fields).setCountry("US")
                        .build(getApplicationContext());
                startActivityForResult(intent, PLACE_AUTOCOMPLETE_REQUEST_CODE_ORIGIN);
            }
        });
        mClShipperName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                OpenShipperNameDialog();
            }
        });
        mClConsigneeName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                OpenConsigneeNameDialog();
            }
        });
        // Same search as the shipper row; only the request code differs, which sends the result to
        // the consignee field.
        mClConsigneeCityState.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Initialize the SDK
                if (!Places.isInitialized()) {
                    Places.initialize(getApplicationContext(), getString(R.string.google_maps_key));
                }

                // Set the fields to specify which types of place data to
                // return after the user has made a selection.
                List<Place.Field> fields = Arrays.asList(Place.Field.NAME, Place.Field.LAT_LNG);

                // Start the autocomplete intent.
                Intent intent = new Autocomplete.IntentBuilder(
                        AutocompleteActivityMode.FULLSCREEN, fields).setCountry("US")
                        .build(getApplicationContext());
                startActivityForResult(intent, PLACE_AUTOCOMPLETE_REQUEST_CODE_DESTINATION);
            }
        });

        // For a single-terminal user this has no effect, because setParamTerminal pins the
        // terminal back; its icon is hidden in that case anyway.
        findViewById(R.id.ivClearTerminal).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setParamTerminal("", "", true);
            }
        });
        findViewById(R.id.ivClearCustomer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setParamCustomer("", "", true);
            }
        });
        findViewById(R.id.ivClearOrderIds).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setParamOrderIds("", true);
            }
        });
        findViewById(R.id.ivClearWaybills).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setParamWaybills("", true);
            }
        });
        findViewById(R.id.ivClearStatus).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setParamStatus("", true);
            }
        });
        findViewById(R.id.ivClearPickupDate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing the pickup date does not leave it blank, because setParamPickupDate
                // puts in the thirty-days-back date.
                setParamPickupDate("", true);
            }
        });
        findViewById(R.id.ivClearDeliveryDate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setParamDeliveryDate("", true);
            }
        });
        findViewById(R.id.ivClearDriverId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setParamDriverId("", true);
            }
        });
        findViewById(R.id.ivClearTractorNumber).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setParamTractorId("", true);
            }
        });
        findViewById(R.id.ivClearInvoices).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setParamInvoices("", true);
            }
        });
        findViewById(R.id.ivClearCarrierInv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setParamCarrierInv("", true);
            }
        });
        findViewById(R.id.ivClearShipperName).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setParamShipperName("", true);
            }
        });
        findViewById(R.id.ivClearShipperCityState).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setParamShipperCityState("", true);
            }
        });
        findViewById(R.id.ivClearConsigneeName).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setParamConsigneeName("", true);
            }
        });
        findViewById(R.id.ivClearConsigneeCityState).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setParamConsigneeCityState("", true);
            }
        });
    }

    /**
     * Opens a numeric entry dialog filled with the current driver id. The typed text goes through
     * Utility.getLeftZeroPaddingEight before it is stored, so the field holds the helper's output,
     * not the raw input.
     */
    private void OpenDriverIdDialog() {
        NumericalTextBoxDialog simpleDialog = new NumericalTextBoxDialog(new FilterDialog.SimpleFilterDialogListener() {
            @Override
            public void onFinishEditDialog(String inputText) {
                String driverId = Utility.getLeftZeroPaddingEight(inputText);
                setParamDriverId(driverId, true);
            }
        }, 8);

        Bundle args = new Bundle();
        args.putString("title", "Driver ID");
        args.putString("placeholder", "Enter driver id");
        args.putString("value", mParamDriverId);
        simpleDialog.setArguments(args);
        simpleDialog.show(getSupportFragmentManager(), simpleDialog.getTag());
    }

    /**
     * Works like the driver dialog but uses Utility.getLeftZeroPaddingSix and passes 6 to the
     * dialog.
     */
    private void OpenTractorNumberDialog() {
        NumericalTextBoxDialog simpleDialog = new NumericalTextBoxDialog(new FilterDialog.SimpleFilterDialogListener() {
            @Override
            public void onFinishEditDialog(String inputText) {
                String tractorId = Utility.getLeftZeroPaddingSix(inputText);
                setParamTractorId(tractorId, true);
            }
        }, 6);

        Bundle args = new Bundle();
        args.putString("title", "Tractor Number");
        args.putString("placeholder", "Enter tractor number");
        args.putString("value", mParamTractorId);
        simpleDialog.setArguments(args);
        simpleDialog.show(getSupportFragmentManager(), simpleDialog.getTag());
    }

    /**
     * Only the DateType goes into the arguments, which tells DatePickerFragment which date is
     * being edited. Unlike the pickup picker, no current date is passed.
     */
    private void OpenDeliveryDialog() {
        Bundle args = new Bundle();
        args.putSerializable("Type", DateType.DELIVERY);

        DatePickerFragment dateDialog = new DatePickerFragment();
        dateDialog.setArguments(args);
        dateDialog.show(getSupportFragmentManager(), "DatePicker");
    }

    /**
     * Passes the stored MM/dd/yyyy pickup date under "date", along with the type.
     */
    private void OpenPickupDialog() {
        Bundle args = new Bundle();
        args.putSerializable("Type", DateType.PICKUP);
        args.putString("date", mParamPickupDate);

        DatePickerFragment dateDialog = new DatePickerFragment();
        dateDialog.setArguments(args);
        dateDialog.show(getSupportFragmentManager(), "DatePicker");
    }

    /**
     * The dialog gets the current status letters under "value" and returns a new letter string,
     * which setParamStatus turns into labels.
     */
    private void OpenStatusDialog() {
        OrderStatusDialog orderStatusDialog = new OrderStatusDialog(new FilterDialog.SimpleFilterDialogListener() {
            @Override
            public void onFinishEditDialog(String inputText) {
                setParamStatus(inputText, true);
            }
        });

        Bundle args = new Bundle();
        args.putString("value", mParamStatus);
        orderStatusDialog.setArguments(args);

        orderStatusDialog.show(getSupportFragmentManager(), orderStatusDialog.getTag());
    }

    /**
     * Title, placeholder and current value go in the arguments bundle. The boolean constructor
     * argument is true for waybills, invoices and order IDs, and false for carrier invoice and the
     * two name dialogs.
     */
    private void OpenWaybillsDialog() {
        TextBoxDialog simpleDialog = new TextBoxDialog(new FilterDialog.SimpleFilterDialogListener() {
            @Override
            public void onFinishEditDialog(String inputText) {
                setParamWaybills(inputText, true);
            }
        }, true);

        Bundle args = new Bundle();
        args.putString("title", "Waybills");
        args.putString("placeholder", "Enter waybills (comma separated)");
        args.putString("value", mParamWaybills);
        simpleDialog.setArguments(args);
        simpleDialog.show(getSupportFragmentManager(), simpleDialog.getTag());
    }

    private void OpenInvoicesDialog() {
        TextBoxDialog simpleDialog = new TextBoxDialog(new FilterDialog.SimpleFilterDialogListener() {
            @Override
            public void onFinishEditDialog(String inputText) {
                setParamInvoices(inputText, true);
            }
        }, true);

        Bundle args = new Bundle();
        args.putString("title", "Invoices");
        args.putString("placeholder", "Enter invoices (comma separated)");
        args.putString("value", mParamInvoices);
        simpleDialog.setArguments(args);
        simpleDialog.show(getSupportFragmentManager(), simpleDialog.getTag());
    }

    private void OpenCarrierInvDialog() {
        TextBoxDialog simpleDialog = new TextBoxDialog(new FilterDialog.SimpleFilterDialogListener() {
            @Override
            public void onFinishEditDialog(String inputText) {
                setParamCarrierInv(inputText, true);
            }
        }, false);

        Bundle args = new Bundle();
        args.putString("title", "Carrier Invoice");
        args.putString("placeholder", "Enter Carrier Invoice");
        args.putString("value", mParamCarrierInv);
        simpleDialog.setArguments(args);
        simpleDialog.show(getSupportFragmentManager(), simpleDialog.getTag());
    }

    private void OpenOrderIdsDialog() {
        TextBoxDialog simpleDialog = new TextBoxDialog(new FilterDialog.SimpleFilterDialogListener() {
            @Override
            public void onFinishEditDialog(String inputText) {
                setParamOrderIds(inputText, true);
            }
        }, true);

        Bundle args = new Bundle();
        args.putString("title", "Order IDs");
        args.putString("placeholder", "Enter Order IDs (comma separated)");
        args.putString("value", mParamOrderIds);
        simpleDialog.setArguments(args);
        simpleDialog.show(getSupportFragmentManager(), simpleDialog.getTag());
    }

    private void OpenShipperNameDialog() {
        TextBoxDialog simpleDialog = new TextBoxDialog(new FilterDialog.SimpleFilterDialogListener() {
            @Override
            public void onFinishEditDialog(String inputText) {
                setParamShipperName(inputText, true);
            }
        }, false);

        Bundle args = new Bundle();
        args.putString("title", "Shipper Name");
        args.putString("placeholder", "Enter Shipper Name");
        args.putString("value", mParamShipperName);
        simpleDialog.setArguments(args);
        simpleDialog.show(getSupportFragmentManager(), simpleDialog.getTag());
    }

    private void OpenConsigneeNameDialog() {
        TextBoxDialog simpleDialog = new TextBoxDialog(new FilterDialog.SimpleFilterDialogListener() {
            @Override
            public void onFinishEditDialog(String inputText) {
                setParamConsigneeName(inputText, true);
            }
        }, false);

        Bundle args = new Bundle();
        args.putString("title", "Consignee Name");
        args.putString("placeholder", "Enter Consignee Name");
        args.putString("value", mParamConsigneeName);
        simpleDialog.setArguments(args);
        simpleDialog.show(getSupportFragmentManager(), simpleDialog.getTag());
    }

    /**
     * The callback reads the customer id at index 0 and the name at index 1. Only a placeholder is
     * passed in, not the current customer.
     */
    private void OpenCustomerDialog() {
        CustomerDialog customerDialog = new CustomerDialog(new FilterDialog.CompoundFilterDialogListener() {
            @Override
            public void onFinishEditDialog(String... inputTexts) {
                String customerId = inputTexts[0];
                String customerName = inputTexts[1];
                setParamCustomer(customerId, customerName, true);
            }
        }, "orderfilter");

        Bundle args = new Bundle();
        args.putString("placeholder", "Customer");
        customerDialog.setArguments(args);
        customerDialog.show(getSupportFragmentManager(), customerDialog.getTag());
    }

    /**
     * Chooses the terminal editor by role. EMPLOYEE gets a search dialog. AGENT and BROKER get a
     * single-select list built from their own "id,desc" terminal entries, enabled only when they
     * have more than one. Both return the id and then the description to setParamTerminal, and the
     * current terminal id is passed as "value".
     */
    public void OpenTerminalDialog() {
        DialogFragment terminalSearchDialog = null;
        UserRole role = UserRole.findByLabel(UserPermissions.getUserRole());

        if (UserRole.EMPLOYEE.equals(role)) {
            terminalSearchDialog = new TerminalSearchDialog(new FilterDialog.CompoundFilterDialogListener() {
                @Override
                public void onFinishEditDialog(String... inputTexts) {
                    String id = inputTexts[0];
                    String desc = inputTexts[1];
                    setParamTerminal(id, desc, true);
                }
            }, "orderfilter");
        } else if (UserRole.AGENT.equals(role) || UserRole.BROKER.equals(role)) {
            Set<String> terminalStrings = UserPermissions.getTerminals();
            ArrayList<String> terminalIds = new ArrayList<>();
            ArrayList<String> terminalNames = new ArrayList<>();

            // Both lists are filled in the same pass, so index i of terminalIds and terminalNames
            // describe the same terminal; their order is the Set's iteration order.
            for (String terminal : terminalStrings) {
                terminalIds.add(terminal.split(",")[0]);
                terminalNames.add(terminal.split(",")[1]);
            }

            terminalSearchDialog = new SingleSelectDialog(new FilterDialog.CompoundFilterDialogListener() {
                @Override
                public void onFinishEditDialog(String... inputTexts) {
                    String id = inputTexts[0];
                    String desc = inputTexts[1];
                    setParamTerminal(id, desc, true);
                }
            }, terminalIds, terminalNames);

            ((SingleSelectDialog) terminalSearchDialog).setEnabled(UserPermissions.getTerminals().size() > 1);
        }

        Bundle args = new Bundle();
        args.putString("placeholder", "Terminal");
        args.putString("value", mParamTerminalId);
        terminalSearchDialog.setArguments(args);
        terminalSearchDialog.show(getSupportFragmentManager(), terminalSearchDialog.getTag());
    }

    /**
     * Returns true only when every compared field is non-null and equal to its AppSettings value;
     * a setting that was never stored counts as "" or false. The terminal and customer labels are
     * not compared, only their ids. With nothing stored and every field empty, it still returns
     * false, because the pickup date holds a real date and the child flag may be null. After
     * SaveDefaults has run with the same values, it returns true.
     */
    public boolean SettingsMatchDefaults() {
        return (mParamTerminalId != null && mParamTerminalId.equals(AppSettings.getString(getString(R.string.param_terminal_orders), ""))
                && mParamCustomerId != null && mParamCustomerId.equals(AppSettings.getString(getString(R.string.param_customer_orders), ""))
                && mParamIncludeChildAccts != null && mParamIncludeChildAccts.equals(AppSettings.getBoolean(getString(R.string.param_include_child_accts_orders), false))
                && mParamOrderIds != null && mParamOrderIds.equals(AppSettings.getString(getString(R.string.param_orders_orders), ""))
                && mParamWaybills != null && mParamWaybills.equals(AppSettings.getString(getString(R.string.param_waybills_orders), ""))
                && mParamStatus != null && mParamStatus.equals(AppSettings.getString(getString(R.string.param_status_orders), ""))
                && mParamTractorId != null && mParamTractorId.equals(AppSettings.getString(getString(R.string.param_tractor_orders), ""))
                && mParamDriverId != null && mParamDriverId.equals(AppSettings.getString(getString(R.string.param_driver_orders), ""))
                && mParamPickupDate != null && mParamPickupDate.equals(AppSettings.getString(getString(R.string.param_pickup_date_orders), ""))
                && mParamDeliveryDate != null && mParamDeliveryDate.equals(AppSettings.getString(getString(R.string.param_delivery_date_orders), ""))
                && mParamInvoices != null && mParamInvoices.equals(AppSettings.getString(getString(R.string.param_invoices_orders), ""))
                && mParamCarrierInv != null && mParamCarrierInv.equals(AppSettings.getString(getString(R.string.param_carrier_inv_orders), ""))
                && mParamShipperName != null && mParamShipperName.equals(AppSettings.getString(getString(R.string.param_shipper_name_orders), ""))
                && mParamShipperCityState != null && mParamShipperCityState.equals(AppSettings.getString(getString(R.string.param_shipper_city_state_orders), ""))
                && mParamConsigneeName != null && mParamConsigneeName.equals(AppSettings.getString(getString(R.string.param_consignee_name_orders), ""))
                && mParamConsigneeCityState != null && mParamConsigneeCityState.equals(AppSettings.getString(getString(R.string.param_consignee_city_state_orders), "")));
    }

    /**
     * Writes both labels, every filter field, and the start-index and max-results fields under
     * their AppSettings keys. It then logs a SaveDefaults analytics event and shows a toast.
     */
    public void SaveDefaults() {
        Log.d("Save", String.valueOf(mParamIncludeChildAccts));

        AppSettings.putString(getString(R.string.param_terminal_desc_orders), mParamTerminalDesc);
        AppSettings.putString(getString(R.string.param_terminal_orders), mParamTerminalId);
        AppSettings.putString(getString(R.string.param_customer_desc_orders), mParamCustomerDesc);
        AppSettings.putString(getString(R.string.param_customer_orders), mParamCustomerId);
        // A null child flag is stored as false, which matches the false that loading and the match
        // check use for a missing value.
        AppSettings.putBoolean(getString(R.string.param_include_child_accts_orders), Boolean.TRUE.equals(mParamIncludeChildAccts));
        AppSettings.putString(getString(R.string.param_orders_orders), mParamOrderIds);
        AppSettings.putString(getString(R.string.param_waybills_orders), mParamWaybills);
        AppSettings.putString(getString(R.string.param_status_orders), mParamStatus);
        AppSettings.putString(getString(R.string.param_tractor_orders), mParamTractorId);
        AppSettings.putString(getString(R.string.param_driver_orders), mParamDriverId);
        AppSettings.putString(getString(R.string.param_pickup_date_orders), mParamPickupDate);
        AppSettings.putString(getString(R.string.param_delivery_date_orders), mParamDeliveryDate);
        AppSettings.putString(getString(R.string.param_invoices_orders), mParamInvoices);
        AppSettings.putString(getString(R.string.param_carrier_inv_orders), mParamCarrierInv);
        AppSettings.putString(getString(R.string.param_shipper_name_orders), mParamShipperName);
        AppSettings.putString(getString(R.string.param_shipper_city_state_orders), mParamShipperCityState);
        AppSettings.putString(getString(R.string.param_consignee_name_orders), mParamConsigneeName);
        AppSettings.putString(getString(R.string.param_consignee_city_state_orders), mParamConsigneeCityState);
        AppSettings.putString(getString(R.string.param_start_index_orders), mParamStartIndex);
        AppSettings.putString(getString(R.string.param_max_results_orders), mParamMaxResults);

        Bundle properties = new Bundle();
        properties.putString("view", "OrdersFilter");
        mFirebaseAnalytics.logEvent("SaveDefaults", properties);
        Toast.makeText(context, "Default settings have been saved.", Toast.LENGTH_LONG).show();
    }

    /**
     * Applies the filter. Defaults are saved only when the box is checked and they differ from
     * what is stored, so applying unchanged defaults again does not rewrite them or show the
     * toast. Every field goes back under the same keys setParams reads, so the result can be
     * passed straight back in as launch extras.
     */
    public void FilterOrders() {
        if (mcbSaveDefaults.isChecked() && !SettingsMatchDefaults())
            SaveDefaults();

        Intent resultIntent = new Intent();
        resultIntent.putExtra("mParamTerminalDesc", mParamTerminalDesc);
        resultIntent.putExtra("mParamTerminalId", mParamTerminalId);
        resultIntent.putExtra("mParamCustomerDesc", mParamCustomerDesc);
        resultIntent.putExtra("mParamCustomerId", mParamCustomerId);
        // Passed as a Boolean object, so a null flag is not unboxed here; Bundle.getBoolean on the
        // reading side returns its default for it.
        resultIntent.putExtra("mParamIncludeChildAccts", mParamIncludeChildAccts);
        resultIntent.putExtra("mParamOrderIds", mParamOrderIds);
        resultIntent.putExtra("mParamWaybills", mParamWaybills);
        resultIntent.putExtra("mParamStatus", mParamStatus);
        resultIntent.putExtra("mParamTractorId", mParamTractorId);
        resultIntent.putExtra("mParamDriverId", mParamDriverId);
        resultIntent.putExtra("mParamPickupDate", mParamPickupDate);
        resultIntent.putExtra("mParamDeliveryDate", mParamDeliveryDate);
        resultIntent.putExtra("mParamInvoices", mParamInvoices);
        resultIntent.putExtra("mParamCarrierInv", mParamCarrierInv);
        resultIntent.putExtra("mParamShipperName", mParamShipperName);
        resultIntent.putExtra("mParamShipperCityState", mParamShipperCityState);
        resultIntent.putExtra("mParamConsigneeName", mParamConsigneeName);
        resultIntent.putExtra("mParamConsigneeCityState", mParamConsigneeCityState);
        resultIntent.putExtra("mParamStartIndex", mParamStartIndex);
        resultIntent.putExtra("mParamMaxResults", mParamMaxResults);

        // The analytics event repeats the filter values under shorter names, with shipper and
        // consignee reported as origin and destination.
        Bundle properties = new Bundle();
        properties.putString("view", "OrdersFilter");
        properties.putString("terminal", mParamTerminalId);
        properties.putString("customer", mParamCustomerId);
        // A null child flag is reported as "N".
        properties.putString("includeChildren", Boolean.TRUE.equals(mParamIncludeChildAccts) ? "Y" : "N");
        properties.putString("orderId", mParamOrderIds);
        properties.putString("waybill", mParamWaybills);
        properties.putString("status", mParamStatus);
        properties.putString("tractorId", mParamTractorId);
        properties.putString("driverId", mParamDriverId);
        properties.putString("pickupDate", mParamPickupDate);
        properties.putString("deliveryDate", mParamDeliveryDate);
        properties.putString("invoices", mParamInvoices);
        properties.putString("carrierInv", mParamCarrierInv);
        properties.putString("originName", mParamShipperName);
        properties.putString("origin", mParamShipperCityState);
        properties.putString("destinationName", mParamConsigneeName);
        properties.putString("destination", mParamConsigneeCityState);
        mFirebaseAnalytics.logEvent("ApplyFilter", properties);

        // RESULT_OK with this intent is what sets an applied filter apart from the up button,
        // which finishes without a result.
        setResult(RESULT_OK, resultIntent);
        this.finish();
    }

    /**
     * Writes the same keys setParams reads first, so after recreation the edited filter comes back
     * rather than the launch extras.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString("mParamTerminalDesc", mParamTerminalDesc);
        outState.putString("mParamTerminalId", mParamTerminalId);
        outState.putString("mParamCustomerId", mParamCustomerId);
        outState.putString("mParamCustomerDesc", mParamCustomerDesc);
        // A null flag is saved as false, so after recreation the flag is false and the filter can
        // match stored defaults.
        if (mParamIncludeChildAccts != null) {
            outState.putBoolean("mParamIncludeChildAccts", mParamIncludeChildAccts);
        }else{
            outState.putBoolean("mParamIncludeChildAccts", false);
        }
        outState.putString("mParamOrderIds", mParamOrderIds);
        outState.putString("mParamWaybills", mParamWaybills);
        outState.putString("mParamStatus", mParamStatus);
        outState.putString("mParamTractorId", mParamTractorId);
        outState.putString("mParamDriverId", mParamDriverId);
        outState.putString("mParamPickupDate", mParamPickupDate);
        outState.putString("mParamDeliveryDate", mParamDeliveryDate);
        outState.putString("mParamInvoices", mParamInvoices);
        outState.putString("mParamCarrierInv", mParamCarrierInv);
        outState.putString("mParamShipperName", mParamShipperName);
        outState.putString("mParamShipperCityState", mParamShipperCityState);
        outState.putString("mParamConsigneeName", mParamConsigneeName);
        outState.putString("mParamConsigneeCityState", mParamConsigneeCityState);
        outState.putString("mParamStartIndex", mParamStartIndex);
        outState.putString("mParamMaxResults", mParamMaxResults);
    }
}
