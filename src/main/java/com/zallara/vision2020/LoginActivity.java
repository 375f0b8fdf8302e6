/*
 * Posts the typed user id and password to the login service and parses the JSON answer. Only if
 * every field reads does it store the token in AppSettings and the user details in
 * UserPermissions, then start a token check and close. The log-in button stays disabled for the
 * life of each request and is re-enabled by both outcomes. Failures show a dialog with the
 * server's text or a generic message. Registration runs for a result, and the user id and password
 * it returns prefill the form.
 */
package com.zallara.vision2020;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.zallara.vision2020.permissions.TokenCheck;
import com.zallara.vision2020.permissions.UserPermissions;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Logs the user in and stores the token and the user's terminals, payee ids and driver id, then
 * returns to the screen that opened it. Register opens the registration form, whose user id and
 * password come back filled in.
 */
public class LoginActivity extends AppCompatActivity {
    /**
     * Matched in onActivityResult to recognise the registration screen's answer.
     */
    private static final int REQUEST_REGISTRATION = 1;

    private EditText etUserId;
    private EditText etPassword;
    private Button btnLogIn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        Toolbar mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        ImageView mLogoView = mToolbar.findViewById(R.id.actionbar_logo);
        mLogoView.setImageResource(R.drawable.uv_shield);
        TextView mTextView = mToolbar.findViewById(R.id.actionbar_textview);
        mTextView.setText(getSupportActionBar().getTitle());
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        // The up arrow is handled in onOptionsItemSelected by finishing.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        findViewById(R.id.actionbar_sortview).setVisibility(View.GONE);
        findViewById(R.id.actionbar_searchview).setVisibility(View.GONE);

        etUserId = findViewById(R.id.etLoginUserId);
        etPassword = findViewById(R.id.etLoginPassword);

        btnLogIn = findViewById(R.id.btnLogIn);
        btnLogIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                logIn();
            }
        });

        findViewById(R.id.btnRegister).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivityForResult(new Intent(LoginActivity.this, RegistrationActivity.class), REQUEST_REGISTRATION);
            }
        });
    }

    /**
     * The answer is a JSON object {token, username, terminals: [{id, desc}], payeeIds: [...],
     * driverId}. Nothing is stored unless all of it reads.
     */
    private void logIn() {
        // The user id is trimmed and sent as a query parameter, which appendQueryParameter
        // encodes.
        Uri.Builder uriBuilder = Uri.parse(getString(R.string.web_service_root) + getString(R.string.login_url)).buildUpon();
        uriBuilder.appendQueryParameter("username", etUserId.getText().toString().trim());
        // The password goes in the form body, never in the URL
        final Map<String, String> body = new HashMap<>();
        // The password is not trimmed, so leading or trailing spaces stay part of it.
        body.put("password", etPassword.getText().toString());

        // One request at a time
        btnLogIn.setEnabled(false);

        // Passing this activity lets DeviceStringRequest keep it for the device headers.
        DeviceStringRequest loginRequest = new DeviceStringRequest(Request.Method.POST, uriBuilder.toString(),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Re-enabled before parsing, so an unreadable answer still lets the user
                        // try again.
                        btnLogIn.setEnabled(true);
                        try {
                            // getString and getJSONArray throw when a key is missing, which jumps
                            // to the catch before anything is stored.
                            JSONObject json = new JSONObject(response);
                            String token = json.getString("token");
                            String username = json.getString("username");

                            // Terminals are kept as "id,desc" entries
                            Set<String> terminals = new HashSet<>();
                            JSONArray terminalArray = json.getJSONArray("terminals");
                            for (int i = 0; i < terminalArray.length(); i++) {
                                JSONObject terminal = terminalArray.getJSONObject(i);
                                // Example: {"id":"12","desc":"Main"} becomes "12,Main"; the set
                                // drops duplicate entries.
                                terminals.add(terminal.getString("id") + "," + terminal.getString("desc"));
                            }

                            Set<String> payeeIds = new HashSet<>();
                            JSONArray payeeArray = json.getJSONArray("payeeIds");
                            for (int i = 0; i < payeeArray.length(); i++)
                                payeeIds.add(payeeArray.getString(i));

                            // isNull is true both for a null value and for a missing key, so
                            // either case stores an empty string.
                            String driverId = json.isNull("driverId") ? "" : json.getString("driverId");

                            // These stores run only after every read has succeeded, so a partial
                            // answer leaves the earlier login state as it was.
                            AppSettings.putString("authorization", token);
                            UserPermissions.setUsername(username);
                            UserPermissions.setTerminals(terminals);
                            UserPermissions.setPayeeIds(payeeIds);
                            UserPermissions.setDriverId(driverId);
                        } catch (Exception e) {
                            // Returning here keeps the login screen open for another attempt.
                            showError("The server's answer could not be read.");
                            return;
                        }

                        // The token check stores the role, name and access flags and tells the
                        // screens the user is logged in.
                        TokenCheck.CheckToken();
                        // Finishing returns to whichever screen opened the login.
                        finish();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A timeout or no connection has no network response and gets the generic message.
                // A body is decoded as UTF-8 whatever charset it declares.
                btnLogIn.setEnabled(true);
                // Wrong credentials come back as 401 with the message as plain text
                if (error.networkResponse != null && error.networkResponse.data != null && error.networkResponse.data.length > 0)
                    showError(new String(error.networkResponse.data, StandardCharsets.UTF_8));
                else
                    showError("Failed to Connect");
            }
        }, this) {
            // Volley form-encodes this map as the POST body.
            @Override
            protected Map<String, String> getParams() {
                return body;
            }
        };

        VolleyHttpClient.getInstance(App.getContext()).addToRequestQueue(loginRequest);
    }

    /**
     * OK only dismisses the dialog; the typed values stay for a retry.
     */
    private void showError(String message) {
        new AlertDialog.Builder(this)
                .setTitle("Log In Failed")
                .setMessage(message)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful registration that returns data prefills the form; a cancelled one
        // leaves the fields as they were typed.
        if (requestCode == REQUEST_REGISTRATION && resultCode == Activity.RESULT_OK && data != null) {
            etUserId.setText(data.getStringExtra("username"));
            etPassword.setText(data.getStringExtra("password"));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up finishes the screen just as back does, with nothing stored.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
