/*
 * A filter dialog that runs a customer lookup on every text change, keeps only the newest request
 * alive, and fills a single-choice list with the labels returned. The picked row index points into
 * the customers list shown with it; showCustomers resets both together, so the index never refers
 * to an older list. Done passes the chosen customer's id and label to the
 * CompoundFilterDialogListener. Closing the dialog cancels any lookup still in flight. A 401 sends
 * the user to the login screen.
 */
package com.zallara.vision2020.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.zallara.vision2020.App;
import com.zallara.vision2020.DeviceJsonArrayRequest;
import com.zallara.vision2020.LoginActivity;
import com.zallara.vision2020.R;
import com.zallara.vision2020.VolleyHttpClient;
import com.zallara.vision2020.dialogs.filter.FilterDialog;
import com.zallara.vision2020.models.Customer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * A search box that asks the server for the customers matching the typed text and lists them for a
 * single pick. Done reports the customer's id and label.
 */
public class CustomerDialog extends FilterDialog {
    /**
     * Set in onAttach and used for the toasts, the login intent and the request's headers.
     */
    private Context context;
    /**
     * Taken from the "placeholder" argument and null when there are no arguments.
     */
    private String placeholder;
    private EditText txtCustomer;
    private ListView listView;
    private List<Customer> customers = new ArrayList<>();
    /**
     * Null while nothing is picked; set by a row click and cleared whenever the list is replaced.
     */
    private Integer selectedIndex;
    private DeviceJsonArrayRequest lastRequest;

    /**
     * A public no-argument constructor lets the fragment be recreated by the system.
     */
    public CustomerDialog() {
        super();
    }

    /**
     * The referrer is not sent: like the other requests, the Referer header names the activity.
     */
    public CustomerDialog(CompoundFilterDialogListener listener, String referrer) {
        super(listener);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;

        Bundle args = getArguments();
        if (args != null)
            placeholder = args.getString("placeholder");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        View root = getActivity().getLayoutInflater().inflate(R.layout.dialog_filter_customer, null, false);
        txtCustomer = root.findViewById(R.id.txtCustomer);
        txtCustomer.setHint(placeholder);
        txtCustomer.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence cs, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence cs, int start, int before, int count) {
                // Trimmed, so text of only spaces clears the list without a request.
                searchCustomers(cs.toString().trim());
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });

        listView = root.findViewById(R.id.lvCustomer);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int pos, long l) {
                // Only the index is kept; the customer is looked up from customers when Done is
                // pressed.
                selectedIndex = pos;
            }
        });

        builder.setView(root).setPositiveButton("Done", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Nothing is reported when no customer was picked.
                if (listener != null && selectedIndex != null) {
                    // The index is valid here because showCustomers resets it whenever customers
                    // is replaced.
                    Customer customer = customers.get(selectedIndex);
                    ((CompoundFilterDialogListener) listener).onFinishEditDialog(customer.id, customer.label);
                }
            }
        }).setNegativeButton("Cancel", null);

        // Cleared so a recreated dialog starts with no pick.
        selectedIndex = null;

        Dialog dialog = builder.create();
        // Show the keyboard with the dialog
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // No answer or error message is wanted once the dialog is closed.
        if (lastRequest != null)
            lastRequest.cancel();
    }

    /**
     * The list shows the answer to the latest text only: an earlier request still under way is
     * cancelled.
     */
    private void searchCustomers(String searchStr) {
        if (lastRequest != null)
            lastRequest.cancel();

        // Empty text clears the list without asking the server; clearing lastRequest leaves
        // onDismiss nothing to cancel.
        if (searchStr.isEmpty()) {
            lastRequest = null;
            showCustomers(new ArrayList<Customer>());
            return;
        }

        // Uri.encode escapes the text, so "A&B" is sent as "A%26B" and cannot add its own query
        // parameters.
        lastRequest = new DeviceJsonArrayRequest(Request.Method.GET, getString(R.string.web_service_root) + getString(R.string.customer_lookup_url) + "?searchStr=" + Uri.encode(searchStr), null,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        try {
                            Gson gson = new Gson();
                            List<Customer> found = new ArrayList<>();
                            for (int i = 0; i < response.length(); i++)
                                found.add(gson.fromJson(response.getJSONObject(i).toString(), Customer.class));
                            showCustomers(found);
                        } catch (Exception e) {
                            Log.d("error", "customer lookup: " + e.getMessage());
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Check if authentication issue. If so, redirect to login
                        if ((error.networkResponse != null) && (error.networkResponse.statusCode == 401)) {
                            Toast.makeText(context, "Not authorized. Please log in again", Toast.LENGTH_LONG).show();
                            context.startActivity(new Intent(context, LoginActivity.class));
                        } else {
                            Toast.makeText(context.getApplicationContext(), "Failed to Connect", Toast.LENGTH_LONG).show();
                        }
                    }
                }, context);

        // Allows 60000 ms per attempt, with Volley's default retry count and backoff.
        lastRequest.setRetryPolicy(new DefaultRetryPolicy(60000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        VolleyHttpClient.getInstance(App.getContext()).addToRequestQueue(lastRequest);
    }

    private void showCustomers(List<Customer> found) {
        customers = found;
        selectedIndex = null;

        ArrayList<String> labels = new ArrayList<>();
        for (Customer customer : customers)
            labels.add(customer.label);
        // clearChoices drops the old list's checked row, so no row looks picked while
        // selectedIndex is null.
        listView.clearChoices();
        listView.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_single_choice, android.R.id.text1, labels));
    }
}
