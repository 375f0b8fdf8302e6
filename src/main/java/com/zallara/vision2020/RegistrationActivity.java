/*
 * Runs a registration form: spinners choose a state, a user type and a carrier number type, and
 * each user type shows its own section of extra fields. The user-type listener stores the chosen
 * code in userTypeId, and both CheckRequiredFields and RegisterUser branch on it. The register
 * button is enabled only through the terms checkbox. A click validates first and then builds a
 * Volley POST: form values go in the query string and the passwords go in the body. On success the
 * activity finishes, handing the credentials back unless the server answers "Pending". On error it
 * offers a support call, and granting the permission ends in onRequestPermissionsResult.
 */
package com.zallara.vision2020;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.zallara.vision2020.adapters.EmptyFirstItemAdapter;
import com.zallara.vision2020.dialogs.RequestInfoFormDialog;
import com.zallara.vision2020.permissions.DevicePermissions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class RegistrationActivity extends AppCompatActivity implements Utility.RequestReferrer {
    private Toolbar mToolbar;
    private ImageView mSortView;
    private ImageView mSearchView;
    private EditText tvFirstName;
    private EditText tvLastName;
    private EditText tvEmailAddress;
    private EditText tvCompanyName;
    private EditText tvJobTitle;
    private EditText tvPhoneNumber;
    private EditText tvExtension;
    private EditText tvAddress1;
    private EditText tvAddress2;
    private EditText tvAddress3;
    private EditText tvCity;
    private Spinner ddState;
    private EditText tvZipCode;
    private EditText tvUserID;
    private Spinner ddUserType;
    private EditText tvPassword;
    private EditText tvPasswordConfirm;
    private ConstraintLayout clCustomer;
    private EditText tvCustomerID;
    private ConstraintLayout clOperator;
    private EditText tvPayeeID;
    private EditText tvDriverNumber;
    private ConstraintLayout clOwner;
    private EditText tvPayeeID2;
    private ConstraintLayout clCarrier;
    private Spinner ddCarrierNumber;
    private EditText tvCarrierNumber;
    private EditText tvDOTFIDNumber;
    private Spinner ddCarrierState;
    private CheckBox cbAgreeToTerms;
    private TextView tvAgreeToTerms;
    private Button btnRegister;
    /**
     * Code from user_type_codes for the current user-type row, set only by the ddUserType
     * listener. "CU", "OD", "FO" and "CA" pick the extra fields to validate and send. Any other
     * value makes validation report a missing User Type.
     */
    private String userTypeId;
    /**
     * Progress dialog created in RegisterUser after the request is queued. Both Volley callbacks
     * dismiss it, after checking for null.
     */
    private ProgressDialog dialog;
    /**
     * Used once per submission to log a "Registration" event tagged with the user type.
     */
    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        mToolbar = findViewById(R.id.toolbar);
        // The title is copied into the toolbar's own text view and the default title is then
        // hidden, so it shows only once. The up arrow is turned on.
        setSupportActionBar(mToolbar);
        ImageView mLogoView = mToolbar.findViewById(R.id.actionbar_logo);
        mLogoView.setImageResource(R.drawable.uv_shield);
        TextView mTextView = mToolbar.findViewById(R.id.actionbar_textview);
        mTextView.setText(getSupportActionBar().getTitle());
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The toolbar's sort and search icons are hidden on this screen.
        mSortView = findViewById(R.id.actionbar_sortview);
        mSortView.setVisibility(View.GONE);
        mSearchView = findViewById(R.id.actionbar_searchview);
        mSearchView.setVisibility(View.GONE);

        tvFirstName = findViewById(R.id.tvFirstName);
        tvLastName = findViewById(R.id.tvLastName);
        tvEmailAddress = findViewById(R.id.tvEmailAddress);
        tvCompanyName = findViewById(R.id.tvCompanyName);
        tvJobTitle = findViewById(R.id.tvJobTitle);
        tvPhoneNumber = findViewById(R.id.tvPhoneNumber);
        tvExtension = findViewById(R.id.tvExtension);
        tvAddress1 = findViewById(R.id.tvAddress1);
        tvAddress2 = findViewById(R.id.tvAddress2);
        tvAddress3 = findViewById(R.id.tvAddress3);
        tvCity = findViewById(R.id.tvCity);
        ddState = findViewById(R.id.ddState);
        tvZipCode = findViewById(R.id.tvZipCode);
        tvUserID = findViewById(R.id.tvUserID);
        ddUserType = findViewById(R.id.ddUserType);
        tvPassword = findViewById(R.id.tvPassword);
        tvPasswordConfirm = findViewById(R.id.tvPasswordConfirm);
        clCustomer = findViewById(R.id.clCustomer);
        tvCustomerID = findViewById(R.id.tvCustomerID);
        clOperator = findViewById(R.id.clOperator);
        tvPayeeID = findViewById(R.id.tvPayeeID);
        tvDriverNumber = findViewById(R.id.tvDriverNumber);
        clOwner = findViewById(R.id.clOwner);
        tvPayeeID2 = findViewById(R.id.tvPayeeID2);
        clCarrier = findViewById(R.id.clCarrier);
        ddCarrierNumber = findViewById(R.id.ddCarrierNumber);
        tvCarrierNumber = findViewById(R.id.tvCarrierNumber);
        tvDOTFIDNumber = findViewById(R.id.tvDOTFIDNumber);
        ddCarrierState = findViewById(R.id.ddCarrierState);
        cbAgreeToTerms = findViewById(R.id.cbAgreeToTerms);
        tvAgreeToTerms = findViewById(R.id.tvAgreeToTerms);
        btnRegister = findViewById(R.id.btnRegister);

        // The address state spinner and the carrier state spinner both use state_names. Later each
        // selected item id indexes state_codes, so the two arrays must line up row for row.
        String[] stateArray = getResources().getStringArray(R.array.state_names);
        ArrayList<String> stateNames = new ArrayList<>(Arrays.asList(stateArray));
        ddState.setAdapter(new EmptyFirstItemAdapter(RegistrationActivity.this, stateNames));

        String[] userTypeArray = getResources().getStringArray(R.array.user_type);
        ArrayList<String> userTypeNames = new ArrayList<>(Arrays.asList(userTypeArray));
        ddUserType.setAdapter(new EmptyFirstItemAdapter(RegistrationActivity.this, userTypeNames));

        String[] carrierNumberTypeArray = getResources().getStringArray(R.array.carrier_number_type);
        ArrayList<String> carrierNumberTypeNames = new ArrayList<>(Arrays.asList(carrierNumberTypeArray));
        ddCarrierNumber.setAdapter(new EmptyFirstItemAdapter(RegistrationActivity.this, carrierNumberTypeNames));

        String[] carrierStateArray = getResources().getStringArray(R.array.state_names);
        ArrayList<String> carrierStateNames = new ArrayList<>(Arrays.asList(carrierStateArray));
        ddCarrierState.setAdapter(new EmptyFirstItemAdapter(RegistrationActivity.this, carrierStateNames));

        // Shows at most one type-specific section. Item id 0 hides all four, and ids 1 to 4 show
        // customer, operator, owner and carrier in that order.
        ddUserType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The item id indexes user_type_codes directly. Choosing the row with id 2, for
                // example, stores user_type_codes[2] and shows clOperator, so user_type_codes
                // needs an entry for every row of user_type, including row 0.
                userTypeId = getResources().getStringArray(R.array.user_type_codes)[(int)id];
                switch((int)id) {
                    case 0:
                        clCustomer.setVisibility(View.GONE);
                        clOperator.setVisibility(View.GONE);
                        clOwner.setVisibility(View.GONE);
                        clCarrier.setVisibility(View.GONE);
                        break;
                    case 1:
                        clCustomer.setVisibility(View.VISIBLE);
                        clOperator.setVisibility(View.GONE);
                        clOwner.setVisibility(View.GONE);
                        clCarrier.setVisibility(View.GONE);
                        break;
                    case 2:
                        clCustomer.setVisibility(View.GONE);
                        clOperator.setVisibility(View.VISIBLE);
                        clOwner.setVisibility(View.GONE);
                        clCarrier.setVisibility(View.GONE);
                        break;
                    case 3:
                        clCustomer.setVisibility(View.GONE);
                        clOperator.setVisibility(View.GONE);
                        clOwner.setVisibility(View.VISIBLE);
                        clCarrier.setVisibility(View.GONE);
                        break;
                    case 4:
                        clCustomer.setVisibility(View.GONE);
                        clOperator.setVisibility(View.GONE);
                        clOwner.setVisibility(View.GONE);
                        clCarrier.setVisibility(View.VISIBLE);
                        break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // With nothing selected every section is hidden, but userTypeId keeps its last
                // value.
                clCustomer.setVisibility(View.GONE);
                clOperator.setVisibility(View.GONE);
                clOwner.setVisibility(View.GONE);
                clCarrier.setVisibility(View.GONE);
            }
        });
        // Id 1 shows the DOT/FID field, id 2 shows the carrier state spinner, and id 0 hides both.
        // The unused control in cases 1 and 2 is INVISIBLE rather than GONE, so it still takes up
        // its space in the layout.
        ddCarrierNumber.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                switch((int)id) {
                    case 0:
                        tvDOTFIDNumber.setVisibility(View.GONE);
                        ddCarrierState.setVisibility(View.GONE);
                        break;
                    case 1:
                        tvDOTFIDNumber.setVisibility(View.VISIBLE);
                        ddCarrierState.setVisibility(View.INVISIBLE);
                        break;
                    case 2:
                        tvDOTFIDNumber.setVisibility(View.INVISIBLE);
                        ddCarrierState.setVisibility(View.VISIBLE);
                        break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                tvDOTFIDNumber.setVisibility(View.GONE);
                ddCarrierState.setVisibility(View.GONE);
            }
        });
        // Ties the register button to the terms checkbox. Checked means enabled with white text,
        // and unchecked means disabled with gray text.
        cbAgreeToTerms.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                btnRegister.setEnabled(isChecked);
                btnRegister.setTextColor((isChecked ? Color.WHITE : Color.GRAY));
            }
        });
        // Makes links in the terms text respond to taps instead of showing as plain text.
        tvAgreeToTerms.setMovementMethod(LinkMovementMethod.getInstance());
        btnRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // RegisterUser runs only when CheckRequiredFields returns true. Otherwise the user
                // sees the list of missing fields.
                if (CheckRequiredFields()) RegisterUser();
            }
        });

        // The listener fires only when the checkbox changes, so the button's starting state is set
        // here to match an unchecked box.
        btnRegister.setEnabled(false);
        btnRegister.setTextColor(Color.GRAY);
    }

    /**
     * Adds one "- Label" line to message for each empty required field and returns true only if
     * nothing was added. Text fields are trimmed, so whitespace alone counts as empty. For
     * example, a blank first name with the state left on row 0 gives "- First Name\n- State\n".
     * That message is shown in an alert and false is returned.
     */
    private boolean CheckRequiredFields() {
        String message = "";

        if(tvFirstName.getText().toString().trim().isEmpty()) message += "- First Name\n";
        if(tvLastName.getText().toString().trim().isEmpty()) message += "- Last Name\n";
        if(tvEmailAddress.getText().toString().trim().isEmpty()) message += "- Email Address\n";
        if(tvCompanyName.getText().toString().trim().isEmpty()) message += "- Company Name\n";
        if(tvJobTitle.getText().toString().trim().isEmpty()) message += "- Job Title\n";
        if(tvPhoneNumber.getText().toString().trim().isEmpty()) message += "- Phone Number\n";
        if(tvAddress1.getText().toString().trim().isEmpty()) message += "- Address 1\n";
        if(tvCity.getText().toString().trim().isEmpty()) message += "- City\n";
        // The state spinner is judged by item id, and id 0 counts as no state chosen.
        if(ddState.getSelectedItemId() == 0) message += "- State\n";
        if(tvZipCode.getText().toString().trim().isEmpty()) message += "- Zip\n";
        // Only the fields of the selected type are required. The other sections may still hold
        // text, but they are neither checked nor sent.
        switch (userTypeId) {
            case "CU":
                if(tvCustomerID.getText().toString().trim().isEmpty()) message += "- Customer ID\n";
                break;
            case "OD":
                if(tvPayeeID.getText().toString().trim().isEmpty()) message += "- Payee ID\n";
                if(tvDriverNumber.getText().toString().trim().isEmpty()) message += "- Driver Number\n";
                break;
            case "FO":
                if(tvPayeeID2.getText().toString().trim().isEmpty()) message += "- Payee ID\n";
                break;
            case "CA":
                // Position 0 means no carrier number type was chosen. Position 1 needs the DOT/FID
                // number and position 2 needs a carrier state row other than 0. The carrier number
                // itself is required whichever type is chosen.
                if(ddCarrierNumber.getSelectedItemPosition() == 0) message += "- Carrier Number Type\n";
                else if(ddCarrierNumber.getSelectedItemPosition() == 1 && tvDOTFIDNumber.getText().toString().trim().isEmpty()) message += "- DOT or FID Number\n";
                else if(ddCarrierNumber.getSelectedItemPosition() == 2 && ddCarrierState.getSelectedItemPosition() == 0) message += "- Carrier State\n";
                if(tvCarrierNumber.getText().toString().trim().isEmpty()) message += "- Carrier Number\n";
                break;
            default:
                message += "- User Type\n";
                break;
        }
        // The account fields apply to every user type. Both password fields are only checked for
        // content here.
        if(tvUserID.getText().toString().trim().isEmpty()) message += "- User ID\n";
        if(tvPassword.getText().toString().trim().isEmpty()) message += "- Password\n";
        if(tvPasswordConfirm.getText().toString().trim().isEmpty()) message += "- Password Confirmation\n";

        if(!message.isEmpty()) {
            AlertDialog dialog = new AlertDialog.Builder(RegistrationActivity.this).create();
            dialog.setTitle("Please Enter the Following Fields:");
            // trim removes the newline left after the last entry.
            dialog.setMessage(message.trim());
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            dialog.show();
        }

        return (message.isEmpty());
    }

    /**
     * Sends the registration and locks the form until a response arrives. An analytics event is
     * logged first. The URL then gets one query parameter per field, and the two password values
     * go into a map returned by getParams. After the request is queued, the progress dialog is
     * shown and the button is disabled, and only the error callback enables it again.
     */
    private void RegisterUser() {
        Bundle bundle = new Bundle();
        bundle.putString("userType", userTypeId);
        mFirebaseAnalytics.logEvent("Registration", bundle);

        // The endpoint joins web_service_root and registration_url. appendQueryParameter
        // URL-encodes each name and value, so spaces or ampersands typed into the form cannot
        // break the query.
        Uri.Builder urlBuilder = Uri.parse(getString(R.string.web_service_root) + getString(R.string.registration_url))
                .buildUpon();
        urlBuilder.appendQueryParameter("firstName", tvFirstName.getText().toString());
        urlBuilder.appendQueryParameter("lastName", tvLastName.getText().toString());
        urlBuilder.appendQueryParameter("email", tvEmailAddress.getText().toString());
        urlBuilder.appendQueryParameter("companyName", tvCompanyName.getText().toString());
        urlBuilder.appendQueryParameter("jobTitle", tvJobTitle.getText().toString());
        urlBuilder.appendQueryParameter("phone", tvPhoneNumber.getText().toString());
        urlBuilder.appendQueryParameter("addr1", tvAddress1.getText().toString());
        // addr2 is sent only when the field is not empty. The check does not trim, so a value of
        // only spaces is still sent.
        if(!tvAddress2.getText().toString().isEmpty()) urlBuilder.appendQueryParameter("addr2", tvAddress2.getText().toString());
        urlBuilder.appendQueryParameter("city", tvCity.getText().toString());
        // The state code is looked up by the same item id that validation required to be non-zero.
        // Picking row 5 of state_names, for example, sends state_codes[5].
        urlBuilder.appendQueryParameter("state", getResources().getStringArray(R.array.state_codes)[(int)ddState.getSelectedItemId()]);
        urlBuilder.appendQueryParameter("zip", tvZipCode.getText().toString());
        urlBuilder.appendQueryParameter("userType", userTypeId);
        // Uses the same per-type branches as CheckRequiredFields. Operator and owner both send
        // "payeeId", each read from its own section's field.
        switch (userTypeId) {
            case "CU":
                urlBuilder.appendQueryParameter("customerId", tvCustomerID.getText().toString());
                break;
            case "OD":
                urlBuilder.appendQueryParameter("payeeId", tvPayeeID.getText().toString());
                urlBuilder.appendQueryParameter("driverId", tvDriverNumber.getText().toString());
                break;
            case "FO":
                urlBuilder.appendQueryParameter("payeeId", tvPayeeID2.getText().toString());
                break;
            case "CA":
                // The carrier number type code is found by item id in carrier_number_type_codes.
                // The extra field depends on position: dotOrFid for 1 and carrierState for 2. That
                // matches which control the spinner listener shows.
                urlBuilder.appendQueryParameter("carrierNumberType", getResources().getStringArray(R.array.carrier_number_type_codes)[(int)ddCarrierNumber.getSelectedItemId()]);
                urlBuilder.appendQueryParameter("carrierNumber", tvCarrierNumber.getText().toString());
                if(ddCarrierNumber.getSelectedItemPosition() == 1) urlBuilder.appendQueryParameter("dotOrFid", tvDOTFIDNumber.getText().toString());
                else if(ddCarrierNumber.getSelectedItemPosition() == 2) urlBuilder.appendQueryParameter("carrierState", getResources().getStringArray(R.array.state_codes)[(int)ddCarrierState.getSelectedItemId()]);
                break;
        }
        urlBuilder.appendQueryParameter("userId", tvUserID.getText().toString());
        // The passwords go into this map instead of the URL. It is declared final so the getParams
        // override of the anonymous request subclass below can return it.
        final Map<String, String> body = new HashMap<>();
        body.put("password", tvPassword.getText().toString());
        body.put("passwordConfirm", tvPasswordConfirm.getText().toString());
        // "Y" when the box is checked and "N" otherwise.
        urlBuilder.appendQueryParameter("agreeToTerms", (cbAgreeToTerms.isChecked() ? "Y" : "N"));

        // The activity passes itself as the Utility.RequestReferrer, and its getRequestReferrer
        // returns "registration".
        DeviceStringRequest registrationRequest = new DeviceStringRequest(Request.Method.POST, urlBuilder.toString(),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // The progress dialog is closed first so it never stays over the next
                        // dialog or over a finishing activity.
                        if(dialog != null) dialog.dismiss();

                        Log.d("registration", "success");

                        // A body of exactly "Pending" shows the confirmation text, and OK closes
                        // the activity without setting a result. Any other successful body returns
                        // RESULT_OK with the typed user ID and password as "username" and
                        // "password" extras.
                        if(response.equals("Pending")) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(RegistrationActivity.this);
                            builder.setTitle("Thank you for submitting your registration request.");
                            builder.setMessage(getString(R.string.registration_confirmation));
                            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    RegistrationActivity.this.finish();
                                }
                            });
                            builder.show();
                        }
                        else {
                            Intent returnIntent = new Intent();
                            returnIntent.putExtra("username", tvUserID.getText().toString());
                            returnIntent.putExtra("password", tvPassword.getText().toString());
                            // setResult must come before finish so the caller receives the extras.
                            setResult(Activity.RESULT_OK, returnIntent);
                            RegistrationActivity.this.finish();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The button is turned back on with white text so the user can retry, whatever the
                // checkbox state is at that moment.
                if(dialog != null) dialog.dismiss();
                btnRegister.setEnabled(true);
                btnRegister.setTextColor(Color.WHITE);

                Log.d("registration", "error");
                // A non-empty error body from the server is shown as-is. new String(byte[])
                // decodes it with the platform's default charset.
                if(error.networkResponse != null && error.networkResponse.data != null
                        && error.networkResponse.data.length > 0) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(RegistrationActivity.this);
                    builder.setTitle("Error");
                    builder.setMessage(new String(error.networkResponse.data));
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.show();
                }
                else {
                    // With no usable body, for example when the server could not be reached, a
                    // generic message offers three choices: dismiss, open the request-information
                    // form, or call support.
                    AlertDialog.Builder builder = new AlertDialog.Builder(RegistrationActivity.this);
                    builder.setTitle("Error");
                    builder.setMessage("There was an error completing Registration. Please contact support at " + getString(R.string.support_phone_number) + " or complete the Request Information form.");
                    builder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.setNegativeButton("Request Information", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The request form opens with a fixed recipient id and name passed as
                            // fragment arguments.
                            Bundle args = new Bundle();
                            args.putString("recipientId", "14");
                            args.putString("recipientName", "Website Technical Support");

                            RequestInfoFormDialog requestInfoDialog = new RequestInfoFormDialog();
                            requestInfoDialog.setArguments(args);
                            requestInfoDialog.show(getSupportFragmentManager(), requestInfoDialog.getTag());
                        }
                    });
                    builder.setPositiveButton("Call", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // If calling is allowed, devices with telephony get ACTION_CALL and
                            // all others get ACTION_DIAL. Otherwise CALL_PHONE is requested on
                            // Android M and later, and the grant arrives in
                            // onRequestPermissionsResult. On older versions the button does
                            // nothing in that case.
                            if(DevicePermissions.canAccessCall()) {
                                String action;
                                if(DevicePermissions.hasTelephony()) {
                                    action = Intent.ACTION_CALL;
                                }
                                else {
                                    action = Intent.ACTION_DIAL;
                                }
                                // The number comes from support_phone_number, the same string
                                // shown in the error message.
                                Uri uri = Uri.parse("tel:" + getString(R.string.support_phone_number));
                                Intent intent = new Intent(action, uri);
                                startActivity(intent);
                            }
                            else {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    requestPermissions(new String[]{Manifest.permission.CALL_PHONE}, DevicePermissions.REQUEST_CALL_PERMISSION);
                                }
                            }
                        }
                    });
                    builder.show();
                }
            }
        }, this) {
            @Override
            protected Map<String, String> getParams() {
                return body;
            }
        };
        VolleyHttpClient.getInstance(getApplicationContext()).addToRequestQueue(registrationRequest);

        dialog = new ProgressDialog(this);
        dialog.setMessage("Contacting Server");
        dialog.setIndeterminate(true);
        dialog.show();
        btnRegister.setEnabled(false);
        btnRegister.setTextColor(Color.GRAY);
    }

    /**
     * Finishes the support call that was waiting on CALL_PHONE, using the same
     * ACTION_CALL/ACTION_DIAL choice as the error dialog. grantResults can be empty when the
     * request is cancelled, so its length is checked before index 0 is read.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case DevicePermissions.REQUEST_CALL_PERMISSION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // canAccessCall is checked again after the grant, and nothing starts if it
                    // still returns false.
                    if(DevicePermissions.canAccessCall()) {
                        String action;
                        if(DevicePermissions.hasTelephony()) {
                            action = Intent.ACTION_CALL;
                        }
                        else {
                            action = Intent.ACTION_DIAL;
                        }
                        Uri uri = Uri.parse("tel:" + getString(R.string.support_phone_number));
                        Intent intent = new Intent(action, uri);
                        startActivity(intent);
                    }
                }
            }
            break;
        }
    }

    /**
     * Fixed name for this screen, handed to the registration request through the RequestReferrer
     * interface.
     */
    @Override
    public String getRequestReferrer() {
        return "registration";
    }
}
