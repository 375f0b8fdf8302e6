/*
 * Lets the user pick a trailer type by typing: each text change sends the uppercased text to a web
 * lookup, and the JSON array that comes back fills the list. onAttach stores the context and opens
 * the soft keyboard, and onCreateDialog wires up the text box, the list and both buttons. A tapped
 * row is kept in selectedItem, and Done passes its id and description to the listener. Cancel only
 * hides the keyboard.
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
import android.view.LayoutInflater;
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
import com.google.gson.Gson;
import com.zallara.vision2020.App;
import com.zallara.vision2020.DeviceJsonArrayRequest;
import com.zallara.vision2020.LoginActivity;
import com.zallara.vision2020.R;
import com.zallara.vision2020.VolleyHttpClient;
import com.zallara.vision2020.models.TrailerType;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class TrailerTypeDialog extends FilterDialog {
	private EditText txtTrailerType;
	View mRoot;
	ListView listView;
	/**
	 * Holds the descriptions shown in the list. Index n matches items at index n because both
	 * lists are filled in the same loop.
	 */
	ArrayList<String> listItems;
	ArrayList<TrailerType> items;
	ArrayAdapter<String> adapter;
	/**
	 * Set in onAttach and used by the listeners and the request for system services, toasts and
	 * the adapter.
	 */
	Context context;
	/**
	 * Null until a row is tapped. A new search does not clear it, so Done reports the last row
	 * tapped even if the list has changed since.
	 */
	TrailerType selectedItem;

	public TrailerTypeDialog() {
		super();
	}

	public TrailerTypeDialog(CompoundFilterDialogListener listener) {
		super(listener);
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		this.context = context;

		InputMethodManager imm = (InputMethodManager)context.getSystemService(
				Context.INPUT_METHOD_SERVICE);
		// SHOW_FORCED opens the keyboard as the dialog attaches so typing can start at once; a row
		// tap and both buttons hide it again.
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// Get the layout inflater
		LayoutInflater inflater = getActivity().getLayoutInflater();
		mRoot = inflater.inflate(R.layout.dialog_filter_trailer_type, null, false);

		txtTrailerType = mRoot.findViewById(R.id.txtTrailerType);
		txtTrailerType.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Every change sends a new request, including a deletion down to empty text.
				// Uppercasing here makes the query and the check in onResponse use the same form,
				// so typing "fl" searches for "FL".
				filterList(s.toString().toUpperCase());
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		listView = mRoot.findViewById(R.id.lvTrailerType);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// position indexes items directly because listItems, which backs the adapter, was
				// built in step with it.
				selectedItem=items.get(position);

				InputMethodManager imm = (InputMethodManager)context.getSystemService(
						Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
			}
		});

		// Set the inflated layout for the dialog
		builder.setView(mRoot)
				// Add action buttons
				.setPositiveButton("Done", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						InputMethodManager imm = (InputMethodManager)context.getSystemService(
								Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(txtTrailerType.getWindowToken(), 0);

						// If no row was tapped or there is no listener, Done closes the dialog
						// without reporting anything.
						if(selectedItem != null && listener != null)
							((CompoundFilterDialogListener) listener).onFinishEditDialog(selectedItem.trailerTypeId,
								selectedItem.trailerTypeDesc);
					}
				})
				.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						InputMethodManager imm = (InputMethodManager)context.getSystemService(
								Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(txtTrailerType.getWindowToken(), 0);
					}
				});
		return builder.create();
	}

	private void filterList(String searchText) {
		// The endpoint is the two string resources joined together. appendQueryParameter encodes
		// the text, so "FL A" is sent as searchStr=FL%20A.
		Uri.Builder builder = Uri.parse(getString(R.string.web_service_root) +
				getString(R.string.trailer_type_lookup_url)).buildUpon();
		builder.appendQueryParameter("searchStr", searchText);

		DeviceJsonArrayRequest deviceJsonArrayRequest =
				new DeviceJsonArrayRequest(Request.Method.GET, builder.toString(), null, new Response
						.Listener<JSONArray>() {
					@Override
					public void onResponse(JSONArray response) {
						// An answer for older text that arrives after a newer one is dropped.
						if (!searchText.equals(txtTrailerType.getText().toString().toUpperCase())) return;
						try {
							Gson gson = new Gson();
							// Both lists and the adapter are built anew for each accepted
							// response, so an empty array leaves an empty list on screen.
							items = new ArrayList<TrailerType>();
							listItems = new ArrayList<String>();

							for (int i = 0; i < response.length(); i++) {
								JSONObject responseObject = response.getJSONObject(i);

								// Gson fills a TrailerType from each object's JSON fields.
								// trailerTypeDesc is shown in the list and trailerTypeId is passed
								// on at Done.
								TrailerType trailerType = gson.fromJson(responseObject.toString(),
										TrailerType.class);

								items.add(trailerType);
								listItems.add(trailerType.trailerTypeDesc);
							}

							adapter = new ArrayAdapter<String>(context,
									android.R.layout.simple_list_item_1,
									android.R.id.text1, listItems);

							listView.setAdapter(adapter);
						} catch (Exception ex) {
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// networkResponse is null when no reply came back, as with a timeout, so
						// those cases fall through to the generic message.
						if (error.networkResponse != null && error.networkResponse.statusCode == 401) {
							// context, kept from onAttach, still holds once the dialog is closed.
							Toast.makeText(context,
									"Not authorized. Please log in again", Toast.LENGTH_LONG
							).show();
							Intent intent = new Intent(context, LoginActivity.class);
							context.startActivity(intent);
						} else {
							Toast.makeText(context.getApplicationContext(),
									"Failed to Connect",
									Toast.LENGTH_LONG).show();
						}

						Log.d("error", error.getMessage() + " " + error.getCause());
					}
				}, context);

		// Each attempt may wait 60000 ms before Volley retries or gives up, using Volley's default
		// retry count and backoff.
		deviceJsonArrayRequest.setRetryPolicy(new DefaultRetryPolicy(
				60000,
				DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
				DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		// The queue comes from VolleyHttpClient, which is given the application context from App
		// rather than the dialog's context.
		VolleyHttpClient.getInstance(com.zallara.vision2020.App.getContext()).
				addToRequestQueue(deviceJsonArrayRequest);
	}
}
