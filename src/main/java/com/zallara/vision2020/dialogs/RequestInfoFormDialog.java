/*
 * Shows a form for name, email, phone and message addressed to the recipient given in the fragment
 * arguments. It sends every field as query parameters of one POST to the request-info service. The
 * send button is disabled while a request is out. Success shows a toast and closes the dialog;
 * failure shows a toast and re-enables the button. Cancel closes without sending.
 */
package com.zallara.vision2020.dialogs;

import android.app.Dialog;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.zallara.vision2020.App;
import com.zallara.vision2020.DeviceStringRequest;
import com.zallara.vision2020.R;
import com.zallara.vision2020.VolleyHttpClient;

/**
 * A Request Information form sent to the department named by the "recipientId" and
 * "recipientName" arguments.
 */
public class RequestInfoFormDialog extends DialogFragment {
    /**
     * Read from the arguments in onCreateDialog; either may be null and is then shown and sent as
     * an empty string.
     */
    private String recipientId;
    private String recipientName;
    private EditText etName;
    private EditText etEmail;
    private EditText etPhone;
    private EditText etMessage;
    private Button btnSend;

    public RequestInfoFormDialog() {
        super();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Missing arguments leave both fields null, so the header then reads just "To: ".
        Bundle args = getArguments();
        if (args != null) {
            recipientId = args.getString("recipientId");
            recipientName = args.getString("recipientName");
        }

        View root = getActivity().getLayoutInflater().inflate(R.layout.dialog_request_info, null, false);
        ((TextView) root.findViewById(R.id.tvRequestInfoRecipient)).setText("To: " + (recipientName == null ? "" : recipientName));
        etName = root.findViewById(R.id.etRequestInfoName);
        etEmail = root.findViewById(R.id.etRequestInfoEmail);
        etPhone = root.findViewById(R.id.etRequestInfoPhone);
        etMessage = root.findViewById(R.id.etRequestInfoMessage);

        btnSend = root.findViewById(R.id.btnRequestInfoSend);
        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendRequest();
            }
        });
        root.findViewById(R.id.btnRequestInfoCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        // The form uses its own buttons rather than dialog buttons, so a send leaves the dialog
        // open until the answer arrives and closes it only on success.
        return new AlertDialog.Builder(getActivity()).setTitle("Request Information").setView(root).create();
    }

    private void sendRequest() {
        Uri.Builder uriBuilder = Uri.parse(getString(R.string.web_service_root) + getString(R.string.request_info_url)).buildUpon();
        // appendQueryParameter encodes each value, so spaces and symbols in the message arrive
        // intact.
        uriBuilder.appendQueryParameter("recipientId", recipientId == null ? "" : recipientId);
        uriBuilder.appendQueryParameter("recipientName", recipientName == null ? "" : recipientName);
        uriBuilder.appendQueryParameter("name", etName.getText().toString());
        uriBuilder.appendQueryParameter("email", etEmail.getText().toString());
        uriBuilder.appendQueryParameter("phone", etPhone.getText().toString());
        uriBuilder.appendQueryParameter("message", etMessage.getText().toString());

        // One request at a time
        btnSend.setEnabled(false);

        // The activity is passed so DeviceStringRequest can unwrap it for the device headers.
        DeviceStringRequest request = new DeviceStringRequest(Request.Method.POST, uriBuilder.toString(),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // The toast uses the application context, so it can show even after the
                        // dialog has closed.
                        Toast.makeText(App.getContext(), "Your request was sent.", Toast.LENGTH_LONG).show();
                        // isAdded skips closing when the dialog is already gone;
                        // dismissAllowingStateLoss also works after the activity has saved its
                        // state.
                        if (isAdded())
                            dismissAllowingStateLoss();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(App.getContext(), "Your request could not be sent.", Toast.LENGTH_LONG).show();
                // Re-enabled only on failure, so the user can send the same form again.
                btnSend.setEnabled(true);
            }
        }, getActivity());

        // Queued on the app-wide queue; nothing cancels it when the dialog closes.
        VolleyHttpClient.getInstance(App.getContext()).addToRequestQueue(request);
    }
}
