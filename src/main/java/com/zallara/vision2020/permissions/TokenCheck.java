/*
 * Checks the stored authorization token against the web service and publishes the answer to
 * registered listeners. State is static and shared: a validity flag, and a listener list created
 * on first registration. CheckToken reports false at once when no token is stored. Otherwise it
 * posts to the check-token URL, and the response's role, first name, access flags and notification
 * property are saved through UserPermissions before validity is set true. Any request or parse
 * error clears the stored token and sets validity false.
 */
package com.zallara.vision2020.permissions;

import android.net.Uri;

import androidx.core.app.NotificationManagerCompat;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.zallara.vision2020.App;
import com.zallara.vision2020.AppSettings;
import com.zallara.vision2020.DeviceJsonObjectRequest;
import com.zallara.vision2020.R;
import com.zallara.vision2020.VolleyHttpClient;
import com.zallara.vision2020.data.db.ExceptionContract;
import com.zallara.vision2020.exception.ExceptionHandler;
import com.zallara.vision2020.models.NotificationProperty;

import java.util.ArrayList;

import org.json.JSONObject;

public class TokenCheck {

    public interface TokenCheckListener {
        void onTokenCheckResult(boolean isTokenValid);
    }

    private static boolean mIsTokenValid = false;
    private static ArrayList<TokenCheckListener> listeners;

    /**
     * The list is created lazily, and a listener already present (by equals) is not added twice,
     * so it is notified once per result.
     */
    public static void RegisterTokenCheckListener(TokenCheckListener lsntr){
        if (listeners == null)
            listeners = new ArrayList<>();
        if (!listeners.contains(lsntr))
            listeners.add(lsntr);
    }
    public static void UnregisterTokenCheckListener(TokenCheckListener lsntr){
        if (listeners != null)
            listeners.remove(lsntr);
    }

    /**
     * Stores the flag first, then calls each registered listener with it; with no listener
     * registered, only the flag changes.
     */
    public static void setTokenValidity(boolean isTokenValid) {
        mIsTokenValid = isTokenValid;
        if (listeners != null){
            for (TokenCheckListener lsntr : listeners){
                lsntr.onTokenCheckResult(isTokenValid());
            }
        }
    }

    public static boolean isTokenValid() {
        return mIsTokenValid;
    }

    public static void CheckToken() {

        String token = AppSettings.getString("authorization", "");
        // A missing or empty token needs no network call; listeners learn false straight away.
        if (token == null || token.equals("")) {
            setTokenValidity(false);

        } else {
            // Tells the server whether notifications are enabled for this app, sent as "Y" or "N"
            // in the query string.
            String allowsNotifications = NotificationManagerCompat.from(App.getContext()).areNotificationsEnabled() ? "Y" : "N";
            Uri.Builder uri = Uri.parse(App.getContext().getString(R.string.web_service_root) + App.getContext().getResources().getString(R.string.check_token_url))
                    .buildUpon();
            uri.appendQueryParameter("allowsNotifications", allowsNotifications);

            // The request has no JSON body; everything it sends is in the URL, plus whatever
            // DeviceJsonObjectRequest adds.
            DeviceJsonObjectRequest jor = new DeviceJsonObjectRequest(Request.Method.POST, uri.toString(), null,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {

                            try {
                                // Fields are stored one at a time, so if a later key such as
                                // "orders" is missing, the earlier values are already saved. The
                                // exception is then recorded, validity is not changed and
                                // listeners get no call for this check.
                                UserPermissions.setUserRole(response.getString("role"));
                                UserPermissions.setFirstName(response.getString("firstName"));

                                // Only the exact string "Y" grants access; "y", "N" or any other
                                // value stores false.
                                UserPermissions.setTSAccess(response.getString("tractorSearch").equals("Y"));
                                UserPermissions.setLBAccess(response.getString("loadBoard").equals("Y"));
                                UserPermissions.setStlmtAccess(response.getString("settlements").equals("Y"));
                                UserPermissions.setOrdersAccess(response.getString("orders").equals("Y"));

                                JSONObject notificationObj = response.getJSONObject("property");
                                NotificationProperty property = new NotificationProperty(notificationObj.getString("username"), notificationObj.getString("allowsNotifications"), notificationObj.getString("loadboardOptIn"));
                                UserPermissions.setNotificationProperty(property);

                                setTokenValidity(true);

                            } catch (Exception e) {
                                ExceptionHandler.insertException(ExceptionContract.ExceptionType.SYSTEM_ERROR, UserPermissions.getUsername(), e.getMessage() + " : " + ExceptionHandler.exceptionStacktraceToString(e), null, null, null, null, null);
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // Any error reaches here, including timeouts and parse failures, and
                            // the token is wiped. Later checks then report false without
                            // contacting the server until a new token is stored.
                            AppSettings.putString("authorization", "");
                            setTokenValidity(false);
                        }
                    }){
                @Override
                protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                    try {
                        // The charset comes from the response headers and falls back to UTF-8 when
                        // none is given.
                        String responseString = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));

                        return Response.success(new JSONObject(responseString), HttpHeaderParser.parseCacheHeaders(response));
                    } catch (Exception e) {
                        // A body that is not a JSON object becomes a ParseError, which Volley
                        // delivers to the error listener above and so clears the token.
                        return Response.error(new ParseError(e));
                    }
                }

                @Override
                public String getBodyContentType(){
                    // Declares a form-encoded content type even though the request sends no body.
                    return "application/x-www-form-urlencoded; charset=UTF-8";
                }
            };

            VolleyHttpClient.getInstance(App.getContext()).addToRequestQueue(jor);
        }
    }
}
