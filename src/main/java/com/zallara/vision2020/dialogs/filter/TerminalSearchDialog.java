/*
 * A search-as-you-type dialog: each change to the text box sends a GET to a terminal lookup
 * service, shows the names returned, and on Done passes the tapped entry to the listener.
 * listItems and listIds are parallel lists that every fresh response replaces. selectedIndex
 * points into those lists and is cleared each time they change. A Simple listener receives the
 * label and a Compound one receives the id and label. The soft keyboard is raised on attach and
 * hidden on a row tap, Done or Cancel. A 401 reply opens the login screen.
 */
package com.zallara.vision2020.dialogs.filter;

import android.app.AlertDialog;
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
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.zallara.vision2020.App;
import com.zallara.vision2020.DeviceJsonArrayRequest;
import com.zallara.vision2020.LoginActivity;
import com.zallara.vision2020.R;
import com.zallara.vision2020.VolleyHttpClient;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class TerminalSearchDialog extends FilterDialog {
    private EditText txtTerminal;
    /**
     * Read from the arguments in onAttach and set as the text box hint in onCreateDialog, which
     * runs later.
     */
    private String placeholder;
    Context context;
    ListView listView;
    ArrayList<String> listItems;
    ArrayList<String> listIds;
    ArrayAdapter<String> adapter;
    /**
     * Null until a row is tapped, and reset to null both when the dialog is built and on every
     * accepted response.
     */
    Integer selectedIndex;
    private String referrer;
    View mRoot;

    public TerminalSearchDialog() {
        super();
    }

    public TerminalSearchDialog(FilterDialogListener listener, String referrer) {
        super(listener);
        this.referrer = referrer;
    }

    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;

        Bundle args = getArguments();
        // Arguments must be set before the dialog is attached, since they are read here with no
        // null check.
        placeholder = args.getString("placeholder");

        // Make sure keyboard is displayed when the dialog appears
        InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_FORCED brings the keyboard up as the dialog opens.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,0);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        //inflate the dialog's view
        mRoot = getActivity().getLayoutInflater().inflate(R.layout.dialog_filter_terminal_search, null, false);
        txtTerminal = mRoot.findViewById(R.id.txtTerminal);
        txtTerminal.setHint(placeholder);
        txtTerminal.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence cs, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence cs, int start, int before, int count) {
                // Every change, deletions included, sends a new request; the text is uppercased
                // here so it matches the uppercased comparison in onResponse.
                filterList(cs.toString().toUpperCase());
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });

        listView = mRoot.findViewById(R.id.lvTerminal);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int pos, long l) {
                // The keyboard is hidden so the result list is not covered after a pick.
                selectedIndex = pos;
                InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        });

        builder.setView(mRoot).setPositiveButton("Done", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Hide software keyboard
                InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(txtTerminal.getWindowToken(), 0);

                // If no row has been tapped since the last response, Done sends nothing and the
                // dialog just closes.
                if (listener != null && selectedIndex != null) {
                    // The compound path needs an id at the same index as the label.
                    if (listener instanceof SimpleFilterDialogListener)
                        ((SimpleFilterDialogListener)listener).onFinishEditDialog(listItems.get(selectedIndex));
                    else if (listener instanceof CompoundFilterDialogListener)
                        ((CompoundFilterDialogListener)listener).onFinishEditDialog(listIds.get(selectedIndex), listItems.get(selectedIndex));
                }
            }
        }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Hide software keyboard
                InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(txtTerminal.getWindowToken(), 0);
            }
        });

        selectedIndex = null;

        return builder.create();
    }

    /**
     * The URL is the service root plus the lookup path plus "?searchStr=" and the encoded text, so
     * "AB C" is sent as "searchStr=AB%20C".
     */
    private void filterList(String searchName) {
        // Make http request to get all terminals matching the search text
        DeviceJsonArrayRequest jsArrayRequest = new DeviceJsonArrayRequest(Request.Method.GET, getString(R.string.web_service_root) + getString(R.string.tractor_terminal_lookup_url) + "?searchStr=" + Uri.encode(searchName), null,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        // An answer for older text that arrives after a newer one is dropped.
                        if (!searchName.equals(txtTerminal.getText().toString().toUpperCase())) return;
                        try {
                            // Both lists are replaced on every response rather than appended to,
                            // and a pick from the previous list no longer counts.
                            selectedIndex = null;
                            listIds = new ArrayList<>();
                            listItems = new ArrayList<>();
                            // Each entry may be a bare string or an object with "label" and "id"
                            // fields; entries of any other type are skipped in both lists.
                            for (int i = 0; i < response.length(); i++) {
                                // A string entry is its own id, so listIds stays in step with
                                // listItems.
                                if (response.get(i) instanceof String) {
                                    listItems.add(response.getString(i));
                                    listIds.add(response.getString(i));
                                }
                                else if (response.get(i) instanceof JSONObject) {
                                    JSONObject temp = response.getJSONObject(i);
                                    listItems.add(temp.getString("label"));
                                    listIds.add(temp.getString("id"));
                                }
                            }
                            // A new adapter is set for every response, so the ListView shows
                            // exactly the lists just built.
                            adapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, android.R.id.text1, listItems);
                            listView.setAdapter(adapter);
                        }
                        catch (Exception e) {}
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Check if authentication issue. If so, redirect to login
                        if ((error.networkResponse != null) && (error.networkResponse.statusCode == 401)) {
                            // context, kept from onAttach, still holds once the dialog is closed.
                            Toast.makeText(context, "Not authorized. Please log in again", Toast.LENGTH_LONG).show();
                            Intent i = new Intent(context, LoginActivity.class);
                            context.startActivity(i);
                        } else {
                            // The application context is used for this toast.
                            Toast.makeText(context.getApplicationContext(), "Failed to Connect", Toast.LENGTH_LONG).show();
                        }
                        Log.d("error", error.getMessage() + " " + error.getCause());
                    }
                }, context);

        // Use a long timeout and resend the request once before giving up
        jsArrayRequest.setRetryPolicy(new DefaultRetryPolicy(60000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // The request goes through the shared queue built on the application context, not on this
        // fragment's context.
        VolleyHttpClient.getInstance(App.getContext()).addToRequestQueue(jsArrayRequest);
    }
}
