/*
 * Lets the user edit the filter for a settlements list and hands the chosen values back to the
 * screen that opened it. onCreate restores twelve filter strings from saved state or from the
 * launching intent's extras, falls back to empty defaults when neither exists, and then hides the
 * rows the user's role may not use. Each row opens a text, select or date dialog whose result goes
 * to a matching setParam setter, which stores the value in a public field, shows it, toggles the
 * row's clear icon and, when asked, rechecks whether all values equal the stored defaults.
 * Applying the filter can save those values as the new defaults, logs an analytics event and
 * returns every value as a result extra under the same keys that are read on start.
 */
package com.zallara.vision2020;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.DialogFragment;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.zallara.vision2020.dialogs.filter.FilterDialog;
import com.zallara.vision2020.dialogs.filter.MultiSelectDialog;
import com.zallara.vision2020.dialogs.filter.SingleSelectDialog;
import com.zallara.vision2020.dialogs.filter.TerminalSearchDialog;
import com.zallara.vision2020.dialogs.filter.TextBoxDialog;
import com.zallara.vision2020.models.UserRole;
import com.zallara.vision2020.permissions.UserPermissions;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Set;

public class SettlementsFilterActivity extends AppCompatActivity {

    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Set to this activity in onCreate. Inner listeners use it where they need a Context, such as
     * the saved-defaults toast and the tractor type resource lookup.
     */
    private Context context;
    private Toolbar mToolbar;
    private ImageView mSearchView;
    private ImageView mSortView;

    private ConstraintLayout mClTerminal;
    private ConstraintLayout mClPayeeId;
    private ConstraintLayout mClCheckNumber;
    private ConstraintLayout mClOrderId;
    private ConstraintLayout mClWaybill;
    private ConstraintLayout mClDriverId;
    private ConstraintLayout mClTractorNumber;
    private ConstraintLayout mClCheckDateFrom;
    private ConstraintLayout mClCheckDateTo;
    private ConstraintLayout mClCarrierInvoice;
    private ConstraintLayout mClTractorType;
    private ConstraintLayout mClResetFilter;
    private ConstraintLayout mClSaveDefaults;
    private ConstraintLayout mClApplyFilter;

    /**
     * Current filter values. Each one is written only by its setParam setter, read by the dialogs
     * to prefill them, compared by SettingsMatchDefaults, and copied under its own field name into
     * both the result intent and the saved instance state. An empty string means no restriction.
     * The terminal description travels with the id, but only the id is compared with the defaults.
     */
    public String mParamTerminalDesc;
    public String mParamTerminalId;
    public String mParamPayeeId;
    public String mParamCheckNum;
    public String mParamOrderId;
    public String mParamWaybill;
    public String mParamDriverId;
    public String mParamTractorId;
    public String mParamCheckDateFrom;
    public String mParamCheckDateTo;
    public String mParamCarrierInvoiceNum;
    public String mParamTractorType;

    /**
     * The dates the two pickers open on. They must exist before setParams runs, because the date
     * setters write into them. When no from date is given, the From calendar is also moved to the
     * computed default.
     */
    public Calendar mCalendarCheckDateFrom;
    public Calendar mCalendarCheckDateTo;

    /**
     * Checked while the current values equal the stored defaults. If it is still checked when the
     * filter is applied and the values differ, they are saved as the new defaults.
     */
    private CheckBox mCbSaveDefaults;

    private static final int PLACE_AUTOCOMPLETE_REQUEST_CODE_ORIGIN = 1;
    private static final int PLACE_AUTOCOMPLETE_REQUEST_CODE_DESTINATION = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settlements_filter);

        // Toolbar
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        ImageView iconImg = (ImageView) mToolbar.findViewById(R.id.actionbar_logo);
        iconImg.setImageResource(R.drawable.uv_shield);
        TextView titleText = (TextView) mToolbar.findViewById(R.id.actionbar_textview);
        // The toolbar has its own title view. The activity title is copied into it, and the
        // built-in title is then hidden so it doesn't show twice.
        titleText.setText(getSupportActionBar().getTitle());
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true); // Show Back button

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // Sort and Search
        mSortView = (ImageView) findViewById(R.id.actionbar_sortview);
        // This screen has no sort or search, so both shared toolbar icons are hidden.
        mSortView.setVisibility(View.GONE);
        mSearchView = (ImageView) findViewById(R.id.actionbar_searchview);
        mSearchView.setVisibility(View.GONE);

        context = this;
        mClApplyFilter = (ConstraintLayout) findViewById(R.id.clApplyFilter);
        mClSaveDefaults = (ConstraintLayout) findViewById(R.id.clSaveDefaults);
        mCbSaveDefaults = (CheckBox) findViewById(R.id.cbSaveDefaults);
        mClResetFilter = (ConstraintLayout) findViewById(R.id.clResetFilter);
        mClTerminal = (ConstraintLayout) findViewById(R.id.clTerminal);
        mClPayeeId = (ConstraintLayout) findViewById(R.id.clPayeeId);
        mClCheckNumber = (ConstraintLayout) findViewById(R.id.clCheckNumber);
        mClOrderId = (ConstraintLayout) findViewById(R.id.clOrderId);
        mClWaybill = (ConstraintLayout) findViewById(R.id.clWaybill);
        mClDriverId = (ConstraintLayout) findViewById(R.id.clDriverId);
        mClTractorNumber = (ConstraintLayout) findViewById(R.id.clTractorNumber);
        mClCheckDateFrom = (ConstraintLayout) findViewById(R.id.clCheckDateFrom);
        mClCheckDateTo = (ConstraintLayout) findViewById(R.id.clCheckDateTo);
        mClCarrierInvoice = (ConstraintLayout) findViewById(R.id.clCarrierInvoice);
        mClTractorType = (ConstraintLayout) findViewById(R.id.clTractorType);

        // Created before setParams, because the check-date setters call setTime on these
        // calendars; a null calendar there would throw.
        mCalendarCheckDateFrom = Calendar.getInstance();
        mCalendarCheckDateTo = Calendar.getInstance();

        // Wiring needs the row and clear-icon views, so it comes after the lookups above.
        // setParams then fills in the values, and setPage applies role visibility last.
        SetOnClickEvents();

        setParams(savedInstanceState);
        setPage();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the Back arrow finishes the screen. It does so without calling setResult, so the
        // caller receives RESULT_CANCELED and no extras. Every other item is also reported as
        // handled.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return true;
    }

    private void setPage() {
        // Visibility depends only on the role string from UserPermissions. Terminal is for
        // Employee and Agent. Waybill, tractor number, driver and tractor type also allow Owner.
        // Carrier invoice is for Carrier only. Rows not set here, such as payee, check number,
        // order and the check dates, keep whatever visibility the layout gives them. A hidden row
        // keeps its value, and that value is still returned and saved.
        mClTerminal.setVisibility(Arrays.asList("Employee", "Agent").contains(UserPermissions.getUserRole()) ? View.VISIBLE : View.GONE);

        mClWaybill.setVisibility(Arrays.asList("Employee", "Agent", "Owner").contains(UserPermissions.getUserRole()) ? View.VISIBLE : View.GONE);

        mClTractorNumber.setVisibility(Arrays.asList("Employee", "Agent", "Owner").contains(UserPermissions.getUserRole()) ? View.VISIBLE : View.GONE);

        mClDriverId.setVisibility(Arrays.asList("Employee", "Agent", "Owner").contains(UserPermissions.getUserRole()) ? View.VISIBLE : View.GONE);

        mClCarrierInvoice.setVisibility(Arrays.asList("Carrier").contains(UserPermissions.getUserRole()) ? View.VISIBLE : View.GONE);

        mClTractorType.setVisibility(Arrays.asList("Employee", "Agent", "Owner").contains(UserPermissions.getUserRole()) ? View.VISIBLE : View.GONE);
    }

    private void setParams(Bundle savedInstanceState) {
        // Saved instance state wins over the launching intent, so a recreated screen shows what
        // the user was editing rather than what it was opened with. The keys match those written
        // by onSaveInstanceState and FilterSettlements.
        Bundle b = savedInstanceState;
        if (b == null) {
            b = getIntent().getExtras();
        }
        if (b != null) {
            // A missing key yields null. The date setters treat null like empty and fill in their
            // default dates, tractor type shows All, and any field left null makes
            // SettingsMatchDefaults return false.
            setParamTerminal(b.getString("mParamTerminalId"), b.getString("mParamTerminalDesc"), false);
            setParamPayeeId(b.getString("mParamPayeeId"), false);
            setParamCheckNum(b.getString("mParamCheckNum"), false);
            setParamOrderId(b.getString("mParamOrderId"), false);
            setParamWaybill(b.getString("mParamWaybill"), false);
            setParamDriverId(b.getString("mParamDriverId"), false);
            setParamTractorId(b.getString("mParamTractorId"), false);
            setParamCheckDateFrom(b.getString("mParamCheckDateFrom"), false);
            setParamCheckDateTo(b.getString("mParamCheckDateTo"), false);
            setParamCarrierInvoiceNum(b.getString("mParamCarrierInvoiceNum"), false);
            setParamTractorType(b.getString("mParamTractorType"), false);
        } else {
            // With nothing to restore, every filter starts empty. The date setters turn empty into
            // a range from six weeks ago up to today.
            setParamDefaults();
        }

        // Set the Save Defaults checkbox
        mCbSaveDefaults.setChecked(SettingsMatchDefaults());
    }

    /**
     * Used on first start and by the reset row. It passes false to each of the eleven setters so
     * the checkbox is computed once at the end rather than after every call. A user with a single
     * terminal, or a Carrier or Owner with a single payee id, still ends up with that one value,
     * because those setters replace the empty input.
     */
    private void setParamDefaults() {
        setParamTerminal("","",false);
        setParamPayeeId("",false);
        setParamCheckNum("",false);
        setParamOrderId("",false);
        setParamWaybill("",false);
        setParamDriverId("",false);
        setParamTractorId("",false);
        setParamCheckDateFrom("", false);
        setParamCheckDateTo("",false);
        setParamCarrierInvoiceNum("",false);
        setParamTractorType("",false);

        // Set the Save Defaults checkbox
        mCbSaveDefaults.setChecked(SettingsMatchDefaults());
    }

    /**
     * Terminal entries from UserPermissions are strings whose first comma-separated part is the id
     * and whose second part is the description. When the user has exactly one terminal, it
     * replaces whatever was passed, including the empty value from the clear icon, and its clear
     * icon stays hidden, so that filter cannot be cleared. As in every setter here, validateSave
     * true rechecks the defaults checkbox; callers that load many values at once pass false and
     * check once afterwards.
     */
    public void setParamTerminal(String paramTerminalId, String paramTerminalDesc, boolean validateSave){
        if (UserPermissions.getTerminals().size() == 1) {
            String terminal = (String) UserPermissions.getTerminals().toArray()[0];
            paramTerminalId = terminal.split(",")[0];
            paramTerminalDesc = terminal.split(",")[1];
        }

        mParamTerminalId = paramTerminalId;
        mParamTerminalDesc = paramTerminalDesc;
        TextView textView = (TextView)findViewById(R.id.tvFilterTerminal);
        textView.setText(paramTerminalDesc);

        // Set Clear Icon visibility
        if (UserPermissions.getTerminals().size() == 1) {
            findViewById(R.id.ivClearTerminal).setVisibility(View.GONE);
        }
        else {
            findViewById(R.id.ivClearTerminal).setVisibility(
                    (paramTerminalId == null || paramTerminalId.isEmpty()) ? View.GONE : View.VISIBLE);
        }

        if (validateSave) {
            mCbSaveDefaults.setChecked(SettingsMatchDefaults());
        }
    }

    /**
     * At most nine digits reach Integer.parseInt, and nine digits always fit in an int, so parsing
     * never overflows. A ten-digit id is kept unpadded. Padding is idempotent: 00004521 parses
     * back to 4521 and pads to the same string, so reloading a stored value leaves it unchanged.
     */
    public void setParamPayeeId(String paramPayeeId, boolean validateSave){
        // A single id of digits is zero-padded to eight digits, so 4521 becomes 00004521. Any other
        // value, such as several ids from the multi-select dialog joined by commas, is kept as is.
        // The stored defaults hold this padded form, so SettingsMatchDefaults compares padded
        // values.
        if (paramPayeeId != null && paramPayeeId.matches("\\d{1,9}"))
            paramPayeeId = String.format("%08d", Integer.parseInt(paramPayeeId));

        // Only Carrier and Owner are pinned to a single payee id. Employee and Agent keep what
        // they typed even when UserPermissions lists exactly one id.
        boolean carrierOrOwner = UserRole.CARRIER.getLabel().equals(UserPermissions.getUserRole())
                || UserRole.OWNER.getLabel().equals(UserPermissions.getUserRole());

        if (UserPermissions.getPayeeIds().size() == 1 && carrierOrOwner) {
            // The pinned id is taken from UserPermissions exactly as stored, because the
            // zero-padding above has already run.
            paramPayeeId = (String) UserPermissions.getPayeeIds().toArray()[0];
        }

        mParamPayeeId = paramPayeeId;
        TextView textView = (TextView)findViewById(R.id.tvFilterPayeeId);
        textView.setText(paramPayeeId);

        // Set Clear Icon visibility
        if (UserPermissions.getPayeeIds().size() == 1 && carrierOrOwner) {
            findViewById(R.id.ivClearPayeeId).setVisibility(View.GONE);
        }
        else {
            findViewById(R.id.ivClearPayeeId).setVisibility(
                    (paramPayeeId == null || paramPayeeId.isEmpty()) ? View.GONE : View.VISIBLE);
        }

        if (validateSave) {
            mCbSaveDefaults.setChecked(SettingsMatchDefaults());
        }
    }

    /**
     * Check number, order id, waybill and carrier invoice are stored exactly as typed, with no
     * padding. A null or empty value hides the clear icon.
     */
    public void setParamCheckNum(String paramCheckNum, boolean validateSave){
        mParamCheckNum = paramCheckNum;
        TextView textView = (TextView)findViewById(R.id.tvFilterCheckNumber);
        textView.setText(paramCheckNum);

        // Set Clear Icon visibility
        findViewById(R.id.ivClearCheckNumber).setVisibility(
                (paramCheckNum == null || paramCheckNum.isEmpty()) ? View.GONE : View.VISIBLE);

        if (validateSave) {
            mCbSaveDefaults.setChecked(SettingsMatchDefaults());
        }
    }

    public void setParamOrderId(String paramOrderId, boolean validateSave){
        mParamOrderId = paramOrderId;
        TextView textView = (TextView)findViewById(R.id.tvFilterOrderId);
        textView.setText(paramOrderId);

        // Set Clear Icon visibility
        findViewById(R.id.ivClearOrderId).setVisibility(
                (paramOrderId == null || paramOrderId.isEmpty()) ? View.GONE : View.VISIBLE);

        if (validateSave) {
            mCbSaveDefaults.setChecked(SettingsMatchDefaults());
        }
    }

    public void setParamWaybill(String paramWaybill, boolean validateSave){
        mParamWaybill = paramWaybill;
        TextView textView = (TextView)findViewById(R.id.tvFilterWaybill);
        textView.setText(paramWaybill);

        // Set Clear Icon visibility
        findViewById(R.id.ivClearWaybill).setVisibility(
                (paramWaybill == null || paramWaybill.isEmpty()) ? View.GONE : View.VISIBLE);

        if (validateSave) {
            mCbSaveDefaults.setChecked(SettingsMatchDefaults());
        }
    }

    public void setParamDriverId(String paramDriverId, boolean validateSave){
        // Driver ids of digits are zero-padded to eight digits, so 123 becomes 00000123; other text
        // is kept as typed.
        if (paramDriverId != null && paramDriverId.matches("\\d{1,9}"))
            paramDriverId = String.format("%08d", Integer.parseInt(paramDriverId));

        mParamDriverId = paramDriverId;
        TextView textView = (TextView)findViewById(R.id.tvFilterDriverId);
        textView.setText(paramDriverId);

        // Set Clear Icon visibility
        findViewById(R.id.ivClearDriverId).setVisibility(
                (paramDriverId == null || paramDriverId.isEmpty()) ? View.GONE : View.VISIBLE);

        if (validateSave) {
            mCbSaveDefaults.setChecked(SettingsMatchDefaults());
        }
    }

    /**
     * Nine digits at most reach parseInt, so there is no overflow. Values wider than six digits,
     * such as 1234567, keep all their digits because the format only sets a minimum width. 000042
     * parses to 42 and pads back to 000042, so a stored value is stable.
     */
    public void setParamTractorId(String paramTractorId, boolean validateSave){
        // Tractor numbers of digits are zero-padded to six digits, so 42 becomes 000042; other text
        // is kept as typed.
        if (paramTractorId != null && paramTractorId.matches("\\d{1,9}"))
            paramTractorId = String.format("%06d", Integer.parseInt(paramTractorId));

        mParamTractorId = paramTractorId;
        TextView textView = (TextView)findViewById(R.id.tvFilterTractorNumber);
        textView.setText(paramTractorId);

        // Set Clear Icon visibility
        findViewById(R.id.ivClearTractorNumber).setVisibility(
                (paramTractorId == null || paramTractorId.isEmpty()) ? View.GONE : View.VISIBLE);

        if (validateSave) {
            mCbSaveDefaults.setChecked(SettingsMatchDefaults());
        }
    }

    /**
     * Non-empty input must be month/day/year. Parsing accepts one-digit months and days, and
     * formatting writes them back with two digits, so the picker's unpadded text and a stored
     * padded value end up in the same form. Empty or null means six weeks ago: the calendar is set
     * to now, moved back six weeks, and that date is stored and shown. Its clear icon stays
     * hidden, because the icon follows the value that was passed in, not the computed one.
     */
    public void setParamCheckDateFrom(String paramCheckDateFrom, boolean validateSave) {
        try {
            DateFormat format = new SimpleDateFormat("MM/dd/yyyy");

            String formattedDate = "";
            if (paramCheckDateFrom != null && !paramCheckDateFrom.isEmpty()) {
                Date date = format.parse(paramCheckDateFrom);
                mCalendarCheckDateFrom.setTime(date);
                formattedDate = format.format(date);
            } else {
                mCalendarCheckDateFrom.setTime(new Date());
                mCalendarCheckDateFrom.add(Calendar.WEEK_OF_YEAR, - 6);
                formattedDate = format.format(mCalendarCheckDateFrom.getTime());
            }

            mParamCheckDateFrom = formattedDate;

            TextView textView = (TextView) findViewById(R.id.tvFilterCheckDateFrom);
            textView.setText(formattedDate);

            findViewById(R.id.ivClearCheckDateFrom).setVisibility(
                (paramCheckDateFrom == null || paramCheckDateFrom.isEmpty()) ? View.GONE : View.VISIBLE);

            if (validateSave) {
                mCbSaveDefaults.setChecked(SettingsMatchDefaults());
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Empty or null means today, and the computed date text becomes the stored value. An untouched
     * filter therefore applies and returns a concrete end date rather than no end date.
     */
    public void setParamCheckDateTo(String paramCheckDateTo, boolean validateSave) {
        try {
            DateFormat format = new SimpleDateFormat("MM/dd/yyyy");

            String formattedDate = "";
            if (paramCheckDateTo != null && !paramCheckDateTo.isEmpty()) {
                Date date = format.parse(paramCheckDateTo);
                mCalendarCheckDateTo.setTime(date);
                formattedDate = format.format(date);
            }
            else {
                formattedDate = new SimpleDateFormat("MM/dd/yyyy").format(new Date());
            }

            mParamCheckDateTo = formattedDate;

            TextView textView = (TextView) findViewById(R.id.tvFilterCheckDateTo);
            textView.setText(formattedDate);

            findViewById(R.id.ivClearCheckDateTo).setVisibility(
                (paramCheckDateTo == null || paramCheckDateTo.isEmpty()) ? View.GONE : View.VISIBLE);

            if (validateSave) {
                mCbSaveDefaults.setChecked(SettingsMatchDefaults());
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    public void setParamCarrierInvoiceNum(String paramCarrierInvoiceNum, boolean validateSave) {
        mParamCarrierInvoiceNum = paramCarrierInvoiceNum;
        TextView textView = (TextView)findViewById(R.id.tvFilterCarrierInvoice);
        textView.setText(paramCarrierInvoiceNum);

        // Set Clear Icon visibility
        findViewById(R.id.ivClearCarrierInvoice).setVisibility(
                (paramCarrierInvoiceNum == null || paramCarrierInvoiceNum.isEmpty()) ? View.GONE : View.VISIBLE);

        if (validateSave) {
            mCbSaveDefaults.setChecked(SettingsMatchDefaults());
        }
    }

    /**
     * mParamTractorType keeps the raw value, made of ids from the multi-select dialog, while the
     * label shows descriptions. Each id in tractor_type_id is looked for by substring in the
     * value, and the description at the same index in tractor_type_desc is appended. The label
     * therefore follows the array order, not the order in the value: with hypothetical ids X, Y
     * and Z and the value Z,X, it reads the description of X, then that of Z. tractor_type_desc
     * must have at least as many entries, matched index for index.
     */
    public void setParamTractorType(String paramTractorType, boolean validateSave){
        mParamTractorType = paramTractorType;

        String paramTractorTypes = "";
        // An empty string or none means no restriction, shown as "All".
        if (paramTractorType == null || paramTractorType.equals("")) {
            paramTractorTypes = "All";
        }
        else {
            String[] tractorTypeIds = getResources().getStringArray(R.array.tractor_type_id);
            String[] tractorTypeDescs = getResources().getStringArray(R.array.tractor_type_desc);
            for (int i = 0; i < tractorTypeIds.length; i++) {
                if (paramTractorType.contains(tractorTypeIds[i])) {
                    paramTractorTypes += tractorTypeDescs[i] + ", ";
                }
            }

            if (paramTractorTypes != null && !paramTractorTypes.isEmpty()) {
                // Drops the comma and space after the last description. If no id matched, the
                // label stays empty while the clear icon still shows, because the icon follows the
                // raw value.
                paramTractorTypes = paramTractorTypes.substring(0, paramTractorTypes.length() - 2);
            }
        }

        TextView textView = (TextView)findViewById(R.id.tvFilterTractorType);
        textView.setText(paramTractorTypes);

        // Set Clear Icon visibility
        findViewById(R.id.ivClearTractorType).setVisibility(
                paramTractorType == null || paramTractorType.isEmpty() ? View.GONE : View.VISIBLE);

        if (validateSave) {
            mCbSaveDefaults.setChecked(SettingsMatchDefaults());
        }
    }

    /**
     * Each row opens a dialog whose callback passes the result to that row's setter with
     * validateSave true, so the defaults checkbox tracks every edit. Each clear icon calls the
     * same setter with an empty string. Text dialogs receive title, placeholder and value in their
     * arguments, so they open prefilled with the current value.
     */
    public void SetOnClickEvents() {
        mClApplyFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FilterSettlements();
            }
        });

        mClSaveDefaults.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping anywhere on the row flips the box. Nothing is saved until the filter is
                // applied.
                mCbSaveDefaults.toggle();
            }
        });

        mClResetFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reset returns every field to its empty default and recomputes the checkbox. It
                // does not touch the stored defaults.
                setParamDefaults();
            }
        });

        mClTerminal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OpenTerminalDialog();
            }
        });

        mClPayeeId.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OpenPayeeDialog();
            }
        });

        mClCheckNumber.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TextBoxDialog dialog = new TextBoxDialog(new FilterDialog.SimpleFilterDialogListener() {
                    @Override
                    public void onFinishEditDialog(String inputText) {
                        setParamCheckNum(inputText, true);
                    }
                });

                Bundle bundle = new Bundle();
                bundle.putString("title", "Check Number");
                bundle.putString("placeholder", "Enter Check Number");
                bundle.putString("value", mParamCheckNum);

                dialog.setArguments(bundle);
                dialog.show(getSupportFragmentManager(), dialog.getTag());
            }
        });

        mClOrderId.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TextBoxDialog dialog = new TextBoxDialog(new FilterDialog.SimpleFilterDialogListener() {
                    @Override
                    public void onFinishEditDialog(String inputText) {
                        setParamOrderId(inputText, true);
                    }
                });

                Bundle bundle = new Bundle();
                bundle.putString("title", "Order ID");
                bundle.putString("placeholder", "Enter Order ID");
                bundle.putString("value", mParamOrderId);

                dialog.setArguments(bundle);
                dialog.show(getSupportFragmentManager(), dialog.getTag());
            }
        });

        mClWaybill.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TextBoxDialog dialog = new TextBoxDialog(new FilterDialog.SimpleFilterDialogListener() {
                    @Override
                    public void onFinishEditDialog(String inputText) {
                        setParamWaybill(inputText, true);
                    }
                });

                Bundle bundle = new Bundle();
                bundle.putString("title", "Waybill");
                bundle.putString("placeholder", "Enter Waybill");
                bundle.putString("value", mParamWaybill);

                dialog.setArguments(bundle);
                dialog.show(getSupportFragmentManager(), dialog.getTag());
            }
        });

        mClDriverId.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TextBoxDialog dialog = new TextBoxDialog(new FilterDialog.SimpleFilterDialogListener() {
                    @Override
                    public void onFinishEditDialog(String inputText) {
                        setParamDriverId(inputText, true);
                    }
                });

                Bundle bundle = new Bundle();
                bundle.putString("title", "Driver ID");
                bundle.putString("placeholder", "Enter Driver ID");
                bundle.putString("value", mParamDriverId);

                dialog.setArguments(bundle);
                dialog.show(getSupportFragmentManager(), dialog.getTag());
            }
        });

        mClTractorNumber.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TextBoxDialog dialog = new TextBoxDialog(new FilterDialog.SimpleFilterDialogListener() {
                    @Override
                    public void onFinishEditDialog(String inputText) {
                        setParamTractorId(inputText, true);
                    }
                });

                Bundle bundle = new Bundle();
                bundle.putString("title", "Tractor Number");
                bundle.putString("placeholder", "Enter Tractor Number");
                bundle.putString("value", mParamTractorId);

                dialog.setArguments(bundle);
                dialog.show(getSupportFragmentManager(), dialog.getTag());
            }
        });

        mClCheckDateFrom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                new DatePickerDialog(SettlementsFilterActivity.this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        // DatePickerDialog months are zero-based, hence the plus one. The text is
                        // built without padding, so month 3, day 5 gives 3/5 followed by the year.
                        // The setter parses and reformats it with two-digit month and day, and
                        // also moves the calendar, so the next picker opens on this date.
                        setParamCheckDateFrom(Integer.toString(monthOfYear + 1) + "/" + Integer.toString(dayOfMonth) + "/" + Integer.toString(year), true);
                    }
                }, mCalendarCheckDateFrom.get(Calendar.YEAR), mCalendarCheckDateFrom.get(Calendar.MONTH),
                        mCalendarCheckDateFrom.get(Calendar.DAY_OF_MONTH)).show();
            }
        });

        mClCheckDateTo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                new DatePickerDialog(SettlementsFilterActivity.this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        // Same conversion as for the from date; this result goes to
                        // setParamCheckDateTo.
                        setParamCheckDateTo(Integer.toString(monthOfYear + 1) + "/" + Integer.toString(dayOfMonth) + "/" + Integer.toString(year), true);
                    }
                }, mCalendarCheckDateTo.get(Calendar.YEAR), mCalendarCheckDateTo.get(Calendar.MONTH),
                        mCalendarCheckDateTo.get(Calendar.DAY_OF_MONTH)).show();
            }
        });

        mClCarrierInvoice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TextBoxDialog dialog = new TextBoxDialog(new FilterDialog.SimpleFilterDialogListener() {
                    @Override
                    public void onFinishEditDialog(String inputText) {
                        setParamCarrierInvoiceNum(inputText, true);
                    }
                });

                Bundle bundle = new Bundle();
                bundle.putString("title", "Carrier Invoice Number");
                bundle.putString("placeholder", "Enter Carrier Invoice Number");
                bundle.putString("value", mParamCarrierInvoiceNum);

                dialog.setArguments(bundle);
                dialog.show(getSupportFragmentManager(), dialog.getTag());
            }
        });

        mClTractorType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog gets the tractor ids and their descriptions as parallel lists. The
                // value it returns is stored raw and turned back into descriptions by
                // setParamTractorType. context and this are the same activity, so both resource
                // lookups read the same arrays.
                MultiSelectDialog dialog = new MultiSelectDialog(new FilterDialog.SimpleFilterDialogListener() {
                    @Override
                    public void onFinishEditDialog(String inputText) {
                        setParamTractorType(inputText, true);
                    }
                }, new ArrayList<String>(Arrays.asList(context.getResources().getStringArray(R.array.tractor_type_id))),
                        new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.tractor_type_desc))),
                        true
                );

                Bundle bundle = new Bundle();
                bundle.putString("value", mParamTractorType);

                dialog.setArguments(bundle);
                dialog.show(getSupportFragmentManager(), dialog.getTag());
            }
        });

        // Clear Icon click events
        findViewById(R.id.ivClearTerminal).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // For a user with a single terminal this still ends with that terminal, because
                // setParamTerminal replaces empty input; the icon is hidden in that case anyway.
                setParamTerminal("","",true);
            }
        });

        findViewById(R.id.ivClearPayeeId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setParamPayeeId("",true);
            }
        });

        findViewById(R.id.ivClearCheckNumber).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setParamCheckNum("",true);
            }
        });

        findViewById(R.id.ivClearOrderId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setParamOrderId("",true);
            }
        });

        findViewById(R.id.ivClearWaybill).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setParamWaybill("", true);
            }
        });

        findViewById(R.id.ivClearDriverId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setParamDriverId("",true);
            }
        });

        findViewById(R.id.ivClearTractorNumber).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setParamTractorId("",true);
            }
        });

        findViewById(R.id.ivClearCheckDateFrom).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing a date does not leave it empty. The setter fills in its default, six
                // weeks back for the from date and today for the to date, and hides the icon.
                setParamCheckDateFrom("",true);
            }
        });

        findViewById(R.id.ivClearCheckDateTo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setParamCheckDateTo("",true);
            }
        });

        findViewById(R.id.ivClearCarrierInvoice).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setParamCarrierInvoiceNum("",true);
            }
        });

        findViewById(R.id.ivClearTractorType).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setParamTractorType("",true);
            }
        });
    }

    /**
     * Employees search terminals through TerminalSearchDialog, while agents pick from their own
     * terminals. Both callbacks return the id first and the description second. Only these two
     * roles build a dialog, and setPage shows the terminal row to no other role, so the code after
     * the branches runs with a dialog set.
     */
    public void OpenTerminalDialog(){
        DialogFragment dialog = null;
        if(UserPermissions.getUserRole().equals("Employee")) {
            dialog = new TerminalSearchDialog(new FilterDialog.CompoundFilterDialogListener() {
                @Override
                public void onFinishEditDialog(String... inputText) {
                    // Set new values
                    setParamTerminal(inputText[0], inputText[1], true);
                }
            }, "settlements");
        } else if (UserPermissions.getUserRole().equals("Agent")){
            Set<String> terminals = UserPermissions.getTerminals();
            ArrayList<String> terminalIds = new ArrayList<String>();
            ArrayList<String> terminalDescs = new ArrayList<String>();
            // Each entry is split into parallel id and description lists, in the set's iteration
            // order, so the selected index maps to a matching pair.
            for (String t : terminals) {
                terminalIds.add(t.split(",")[0]);
                terminalDescs.add(t.split(",")[1]);
            }

            dialog = new SingleSelectDialog(new FilterDialog.CompoundFilterDialogListener() {
                @Override
                public void onFinishEditDialog(String... inputText) {
                    // Set new values
                    setParamTerminal(inputText[0], inputText[1], true);
                }
            }, terminalIds, terminalDescs);
            ((SingleSelectDialog) dialog).setEnabled(UserPermissions.getTerminals().size() > 1);
        }

        Bundle bundle = new Bundle();
        bundle.putString("placeholder", "Terminal");
        // The dialog is prefilled with the terminal id, not its description.
        bundle.putString("value", mParamTerminalId);

        dialog.setArguments(bundle);
        dialog.show(getSupportFragmentManager(), dialog.getTag());
    }

    /**
     * Owners and carriers choose among their own payee ids, each shown by the id itself, and can
     * change the choice only when they have more than one. Employees and agents type any id.
     * Either result goes through setParamPayeeId, which applies its padding and, for a pinned
     * Carrier or Owner, replaces the result with the single id.
     */
    public void OpenPayeeDialog(){
        DialogFragment dialog = null;
        if(Arrays.asList("Owner", "Carrier").contains(UserPermissions.getUserRole())){
            dialog = new MultiSelectDialog(new FilterDialog.SimpleFilterDialogListener() {
                @Override
                public void onFinishEditDialog(String inputText) {
                    setParamPayeeId(inputText,true);
                }
            }, new ArrayList<String>(UserPermissions.getPayeeIds()),
                    new ArrayList<String>(UserPermissions.getPayeeIds()),
                    UserPermissions.getPayeeIds().size() > 1
            );
            ((MultiSelectDialog) dialog).setEnabled(UserPermissions.getPayeeIds().size() > 1);
        } else if (Arrays.asList("Employee", "Agent").contains(UserPermissions.getUserRole())) {
            dialog = new TextBoxDialog(new FilterDialog.SimpleFilterDialogListener() {
                @Override
                public void onFinishEditDialog(String inputText) {
                    setParamPayeeId(inputText,true);
                }
            });
        } else {
            // Other roles have no payee dialog; the tap does nothing.
            return;
        }

        // Title and placeholder are set for both dialog kinds, and the current payee text is
        // passed as the initial value.
        Bundle bundle = new Bundle();
        bundle.putString("title", "Payee ID");
        bundle.putString("placeholder", "Enter Payee ID");
        bundle.putString("value", mParamPayeeId);

        dialog.setArguments(bundle);
        dialog.show(getSupportFragmentManager(), dialog.getTag());
    }

    /**
     * True only when all eleven compared fields are non-null and each equals its stored default,
     * with a missing setting counting as empty; the terminal description is not compared. After a
     * reset with no stored defaults, for example, the empty text fields match, but the dates hold
     * formatted dates while the stored ones read as empty, so the result is false. Because dates
     * are saved as concrete text, defaults saved with computed dates match only while the same
     * dates are computed again.
     */
    public boolean SettingsMatchDefaults() {

        if ((mParamTerminalId != null && mParamTerminalId.equals(AppSettings.getString(getString(R.string.param_terminal_settlements),""))
                && mParamPayeeId != null && mParamPayeeId.equals(AppSettings.getString(getString(R.string.param_payee_settlements), ""))
                && mParamCheckNum != null && mParamCheckNum.equals(AppSettings.getString(getString(R.string.param_check_number_settlements),""))
                && mParamOrderId != null && mParamOrderId.equals(AppSettings.getString(getString(R.string.param_order_settlements),""))
                && mParamWaybill != null && mParamWaybill.equals(AppSettings.getString(getString(R.string.param_waybill_settlements),""))
                && mParamDriverId != null && mParamDriverId.equals(AppSettings.getString(getString(R.string.param_driver_settlements),""))
                && mParamTractorId != null && mParamTractorId.equals(AppSettings.getString(getString(R.string.param_tractor_settlements),""))
                && mParamCheckDateFrom != null && mParamCheckDateFrom.equals(AppSettings.getString(getString(R.string.param_check_date_from_settlements),""))
                && mParamCheckDateTo != null && mParamCheckDateTo.equals(AppSettings.getString(getString(R.string.param_check_date_to_settlements),""))
                && mParamCarrierInvoiceNum != null && mParamCarrierInvoiceNum.equals(AppSettings.getString(getString(R.string.param_carrier_invoice_num_settlements),""))
                && mParamTractorType != null && mParamTractorType.equals(AppSettings.getString(getString(R.string.param_tractor_type_settlements),"")))) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Writes all twelve values, including the terminal description that SettingsMatchDefaults
     * ignores, under the same resource-string keys it reads. It then logs a SaveDefaults event and
     * confirms with a toast.
     */
    public void SaveDefaults() {
        // Save values
        AppSettings.putString(getString(R.string.param_terminal_desc_settlements), mParamTerminalDesc);
        AppSettings.putString(getString(R.string.param_terminal_settlements), mParamTerminalId);
        AppSettings.putString(getString(R.string.param_payee_settlements), mParamPayeeId);
        AppSettings.putString(getString(R.string.param_check_number_settlements), mParamCheckNum);
        AppSettings.putString(getString(R.string.param_order_settlements), mParamOrderId);
        AppSettings.putString(getString(R.string.param_waybill_settlements), mParamWaybill);
        AppSettings.putString(getString(R.string.param_driver_settlements), mParamDriverId);
        AppSettings.putString(getString(R.string.param_tractor_settlements), mParamTractorId);
        AppSettings.putString(getString(R.string.param_check_date_from_settlements), mParamCheckDateFrom);
        AppSettings.putString(getString(R.string.param_check_date_to_settlements), mParamCheckDateTo);
        AppSettings.putString(getString(R.string.param_carrier_invoice_num_settlements), mParamCarrierInvoiceNum);
        AppSettings.putString(getString(R.string.param_tractor_type_settlements), mParamTractorType);

        Bundle bundle = new Bundle();
        bundle.putString("view", "SettlementsFilter");
        mFirebaseAnalytics.logEvent("SaveDefaults", bundle);

        Toast.makeText(context, "Default settings have been saved.", Toast.LENGTH_LONG).show();
    }

    public void FilterSettlements() {

        // Check if we need to save the settings
        if (mCbSaveDefaults.isChecked() && !SettingsMatchDefaults()) {
            SaveDefaults();
        }

        // The extras use the same keys setParams reads, so the caller can pass them back unchanged
        // when it opens this screen again, and the filter reappears as it was left.
        Intent returnIntent = new Intent();
        returnIntent.putExtra("mParamTerminalDesc",mParamTerminalDesc);
        returnIntent.putExtra("mParamTerminalId",mParamTerminalId);
        returnIntent.putExtra("mParamPayeeId",mParamPayeeId);
        returnIntent.putExtra("mParamCheckNum",mParamCheckNum);
        returnIntent.putExtra("mParamOrderId",mParamOrderId);
        returnIntent.putExtra("mParamWaybill",mParamWaybill);
        returnIntent.putExtra("mParamDriverId",mParamDriverId);
        returnIntent.putExtra("mParamTractorId",mParamTractorId);
        returnIntent.putExtra("mParamCheckDateFrom",mParamCheckDateFrom);
        returnIntent.putExtra("mParamCheckDateTo",mParamCheckDateTo);
        returnIntent.putExtra("mParamCarrierInvoiceNum",mParamCarrierInvoiceNum);
        returnIntent.putExtra("mParamTractorType",mParamTractorType);

        // The analytics event carries every filter value except the terminal description.
        Bundle bundle = new Bundle();
        bundle.putString("view", "SettlementsFilter");
        bundle.putString("terminal", mParamTerminalId);
        bundle.putString("payeeId", mParamPayeeId);
        bundle.putString("checkNum", mParamCheckNum);
        bundle.putString("orderId", mParamOrderId);
        bundle.putString("waybill", mParamWaybill);
        bundle.putString("driverId", mParamDriverId);
        bundle.putString("tractorId", mParamTractorId);
        bundle.putString("checkDateFrom", mParamCheckDateFrom);
        bundle.putString("checkDateTo", mParamCheckDateTo);
        bundle.putString("carrierInv", mParamCarrierInvoiceNum);
        bundle.putString("tractorType", mParamTractorType);
        mFirebaseAnalytics.logEvent("ApplyFilter", bundle);
        // RESULT_OK tells the caller to use the extras, whereas leaving through the Back arrow
        // sets no result.
        setResult(RESULT_OK, returnIntent);
        finish();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Values are stored under the keys setParams reads from savedInstanceState, so a recreated
        // screen runs them through the same setters and padding. The defaults checkbox is not
        // written here; setParams recomputes it from the restored values.
        outState.putString("mParamTerminalDesc",mParamTerminalDesc);
        outState.putString("mParamTerminalId",mParamTerminalId);
        outState.putString("mParamPayeeId",mParamPayeeId);
        outState.putString("mParamCheckNum",mParamCheckNum);
        outState.putString("mParamOrderId",mParamOrderId);
        outState.putString("mParamWaybill",mParamWaybill);
        outState.putString("mParamDriverId",mParamDriverId);
        outState.putString("mParamTractorId",mParamTractorId);
        outState.putString("mParamTractorType",mParamTractorType);
        outState.putString("mParamCheckDateFrom",mParamCheckDateFrom);
        outState.putString("mParamCheckDateTo",mParamCheckDateTo);
        outState.putString("mParamCarrierInvoiceNum",mParamCarrierInvoiceNum);
    }

}
