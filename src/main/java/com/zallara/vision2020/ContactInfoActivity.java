/*
 * Shows a contact list fetched from the web service and lets the user call a number or open a
 * request-info dialog for a department. onCreate binds an empty list at once and FetchContacts
 * queues a Volley request; on success each JSON object becomes a Contact via Gson, a fixed Home
 * Office entry is put first, and the list is rebound. makeCall and onRequestPermissionsResult
 * share lastPhone, so a call blocked by a missing CALL_PHONE permission is placed once the user
 * grants it.
 */
package com.zallara.vision2020;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.zallara.vision2020.adapters.ContactAdapter;
import com.zallara.vision2020.dialogs.RequestInfoFormDialog;
import com.zallara.vision2020.models.Contact;
import com.zallara.vision2020.permissions.DevicePermissions;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ContactInfoActivity extends AppCompatActivity implements Utility.RequestReferrer {

    private Toolbar mToolbar;
    private ImageView mSearchView;
    private ImageView mSortView;

    private ListView lvContactList;
    private ContactAdapter contactAdapter;
    /**
     * Filled in place by the response handler; both BindListView calls wrap this same list.
     */
    private List<Contact> contacts;

    private FirebaseAnalytics mFirebaseAnalytics;

    private final int REQUEST_CALL_PERMISSION = 2;
    /**
     * Phone number waiting for the CALL_PHONE grant; set only when a permission request is made.
     */
    private String lastPhone;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_info);
        // Initialize the toolbar
        mToolbar = findViewById(R.id.toolbar);
        // Customize the title
        setSupportActionBar(mToolbar);
        ((ImageView) mToolbar.findViewById(R.id.actionbar_logo)).setImageResource(R.drawable.uv_shield);
        ((TextView) mToolbar.findViewById(R.id.actionbar_textview)).setText(getSupportActionBar().getTitle());
        // The title is copied into the toolbar's own text view before the built-in title is
        // hidden, so it shows once.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        // Set the ability to go back when the back button is clicked
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Initialize the Firebase Analytics tracker
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // Hide the sort and search image views on this activity
        mSortView = findViewById(R.id.actionbar_sortview);
        mSortView.setVisibility(View.GONE);
        mSearchView = findViewById(R.id.actionbar_searchview);
        mSearchView.setVisibility(View.GONE);

        contacts = new ArrayList<Contact>();

        FetchContacts();
        // Binds the still-empty list right away; the request completes asynchronously, so contacts
        // arrive only when the response rebinds.
        BindListView();
    }

    protected void FetchContacts() {
        // URL is the web_service_root string resource followed by contact_url.
        String urlJsonArray = ContactInfoActivity.this.getString(R.string.web_service_root) + ContactInfoActivity.this.getString(R.string.contact_url);

        DeviceJsonArrayRequest jsonArrayReq = new DeviceJsonArrayRequest(Request.Method.GET, urlJsonArray, null, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                try {
                    Gson gson = new Gson();
                    // Contacts are appended in response order; a malformed element throws into the
                    // catch below, leaving earlier contacts in the list and skipping the rebind.
                    for(int i = 0; i < response.length(); i++){
                        JSONObject json = response.getJSONObject(i);

                        Contact contact = gson.fromJson(json.toString(), Contact.class);
                        ContactInfoActivity.this.contacts.add(contact);
                    }

                    Contact homeOffice = new Contact();
                    homeOffice.name = "Home Office";
                    homeOffice.phone = "555-010-0100";
                    homeOffice.address = "100 Sample Road\nUnit 1\nAnytown, ZZ 00000";
                    // Index 0 puts the Home Office entry ahead of every fetched contact.
                    ContactInfoActivity.this.contacts.add(0, homeOffice);

                    // Creates a new adapter over the filled list rather than notifying the old
                    // one.
                    BindListView();
                } catch (Exception ex){
                    ex.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A failed request only logs, so the list stays as it was.
                Log.d("error", "error");
            }
        }, this);

        //Adding request to request queue
        VolleyHttpClient.getInstance(getApplicationContext()).addToRequestQueue(jsonArrayReq);
    }

    public void BindListView(){
        //instantiate custom adapter
        contactAdapter = new ContactAdapter(this, contacts);

        //handle listview and assign adapter
        lvContactList = findViewById(R.id.lvContactList);
        lvContactList.setAdapter(contactAdapter);
    }

    public void makeCall(String phone){
        // An empty number does nothing, not even the analytics event.
        if(!phone.isEmpty()){
            if(DevicePermissions.canAccessCall()){
                // With telephony the call starts directly; without it, a dialer chooser opens only
                // if some app can handle ACTION_DIAL, otherwise nothing happens.
                if(DevicePermissions.hasTelephony()){
                    startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phone)));
                } else {
                    Intent dialIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone));
                    Intent chooser = Intent.createChooser(dialIntent, getResources().getString(R.string.call_chooser_title));

                    if (dialIntent.resolveActivity(getPackageManager()) != null) {
                        startActivity(chooser);
                    }
                }
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // On Android 6+ without permission the number is saved and permission requested;
                // the call is placed later in onRequestPermissionsResult. Below 6 without
                // permission no call is made.
                lastPhone = phone;
                requestPermissions(new String[]{Manifest.permission.CALL_PHONE}, REQUEST_CALL_PERMISSION);
            }

            // The Call event is logged for every non-empty number, whether or not a call was
            // started.
            Bundle callBundle = new Bundle();
            callBundle.putString("view", "Contacts");
            callBundle.putString("phone", phone);
            mFirebaseAnalytics.logEvent("Call", callBundle);
        }
    }

    public void sendEmail(String departmentName){
        // Department names map to fixed recipient ids; a name outside the list, or null, keeps "0"
        // (for example "Logistics" gives "10").
        String recipientID = "0";
        if ("Brokerage".equals(departmentName)) recipientID = "4";
        else if ("Corporate Communications".equals(departmentName)) recipientID = "5";
        else if ("Driver Opportunities".equals(departmentName)) recipientID = "6";
        else if ("Driver Qualifications".equals(departmentName)) recipientID = "7";
        else if ("Driver Verifications".equals(departmentName)) recipientID = "8";
        else if ("Logistics".equals(departmentName)) recipientID = "10";
        else if ("Operations".equals(departmentName)) recipientID = "11";
        else if ("Safety".equals(departmentName)) recipientID = "12";
        else if ("Sales".equals(departmentName)) recipientID = "13";
        else if ("Website Technical Support".equals(departmentName)) recipientID = "14";

        Bundle args = new Bundle();
        args.putString("recipientId", recipientID);
        args.putString("recipientName", departmentName);

        RequestInfoFormDialog dialog = new RequestInfoFormDialog();
        dialog.setArguments(args);
        dialog.show(getSupportFragmentManager(), dialog.getTag());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any menu item returns true; only the home button finishes the activity.
        if (item.getItemId() == android.R.id.home)
            finish(); // If the back button is pressed, exit the activity

        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode){
            case REQUEST_CALL_PERMISSION:
                // Proceeds only on a grant with a non-empty results array, then repeats makeCall's
                // branch with lastPhone; a denial does nothing further.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if(DevicePermissions.canAccessCall() && !lastPhone.isEmpty()){
                        if(DevicePermissions.hasTelephony()){
                            startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + lastPhone)));
                        } else {
                            Intent dialIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + lastPhone));
                            Intent chooser = Intent.createChooser(dialIntent, getResources().getString(R.string.call_chooser_title));

                            if (dialIntent.resolveActivity(getPackageManager()) != null) {
                                startActivity(chooser);
                            }
                        }
                    }
                }
                break;
        }
    }

    @Override
    public String getRequestReferrer() {
        // Lets getReferrerFromActivities name this screen when it is the unpaused activity and
        // none of its fragments supplies a referrer.
        return "contacts";
    }
}
