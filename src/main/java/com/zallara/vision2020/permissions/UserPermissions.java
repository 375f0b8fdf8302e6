/*
 * Static getters and setters that keep the signed-in user's details in AppSettings. Most keys are
 * string resources resolved through App.getContext() on each call, so a context must be available.
 * Getters never return null of their own making: missing strings default to "", flags to false and
 * sets to a new empty HashSet. TokenCheck fills the role, first name, four access flags and
 * notification property. The username, driver ID, terminals and payee IDs are set only by other
 * callers.
 */
package com.zallara.vision2020.permissions;

import com.zallara.vision2020.App;
import com.zallara.vision2020.AppSettings;
import com.zallara.vision2020.R;
import com.zallara.vision2020.models.NotificationProperty;

import java.util.HashSet;
import java.util.Set;

public class UserPermissions {

    /**
     * Every member is static, so an instance holds no state.
     */
    public UserPermissions() {
    }

    //user info
    public static String getUsername() {
        // Uses the literal key "username", which is a different stored value from the username
        // inside the notification property.
        return AppSettings.getString("username", "");
    }

    public static void setUsername(String username) {
        AppSettings.putString("username", username);
    }

    public static String getFirstName() {
        return AppSettings.getString(App.getContext().getString(R.string.user_first_name), "");
    }

    public static void setFirstName(String name) {
        AppSettings.putString(App.getContext().getString(R.string.user_first_name), name);
    }

    public static String getUserRole() {
        return AppSettings.getString(App.getContext().getString(R.string.user_role), "");
    }

    public static void setUserRole(String role) {
        AppSettings.putString(App.getContext().getString(R.string.user_role), role);
    }

    public static Boolean getTSAccess() {
        // A user whose flag was never stored gets false, i.e. no tractor search access.
        return AppSettings.getBoolean(App.getContext().getString(R.string.user_access_tractor_search), false);
    }

    public static Boolean getLBAccess() {
        return AppSettings.getBoolean(App.getContext().getString(R.string.user_access_load_board), false);
    }

    public static Boolean getStlmtAccess() {
        return AppSettings.getBoolean(App.getContext().getString(R.string.user_access_settlements), false);
    }

    public static Set<String> getTerminals() {
        // A fresh empty set is the default on each call, so an unset value never yields null.
        return AppSettings.getStringSet(App.getContext().getString(R.string.user_terminal_ids), new HashSet<>());
    }

    public static Set<String> getPayeeIds() {
        return AppSettings.getStringSet(App.getContext().getString(R.string.user_payee_ids), new HashSet<>());
    }

    public static Boolean getOrdersAccess() {
        return AppSettings.getBoolean(App.getContext().getString(R.string.access_orders), false);
    }

    public static void setOrdersAccess(boolean has_access) {
        AppSettings.putBoolean(App.getContext().getString(R.string.access_orders), has_access);
    }

    public static String getDriverId() {
        return AppSettings.getString(App.getContext().getString(R.string.user_driver_id), "");
    }

    public static void setDriverId(String driver_id) {
        AppSettings.putString(App.getContext().getString(R.string.user_driver_id), driver_id);
    }

    public static void setTSAccess(boolean has_access) {
        AppSettings.putBoolean(App.getContext().getString(R.string.user_access_tractor_search), has_access);
    }

    public static void setLBAccess(boolean has_access) {
        AppSettings.putBoolean(App.getContext().getString(R.string.user_access_load_board), has_access);
    }

    public static void setStlmtAccess(boolean has_access) {
        AppSettings.putBoolean(App.getContext().getString(R.string.user_access_settlements), has_access);
    }

    public static void setTerminals(Set<String> terminals) {
        // Replaces the whole stored set under the terminal IDs key; nothing is merged with the
        // earlier value.
        AppSettings.putStringSet(App.getContext().getString(R.string.user_terminal_ids), terminals);
    }

    public static void setPayeeIds(Set<String> payeeIds) {
        AppSettings.putStringSet(App.getContext().getString(R.string.user_payee_ids), payeeIds);
    }

    //notification

    public static NotificationProperty getNotificationProperty() {
        // Each part is read separately, so a never-saved property comes back as an object holding
        // three empty strings rather than null.
        String username = AppSettings.getString(App.getContext().getString(R.string.notification_property_username), "");
        String allowsNotifications = AppSettings.getString(App.getContext().getString(R.string.notification_property_allows_notifications), "");
        String loadboardOptIn = AppSettings.getString(App.getContext().getString(R.string.notification_property_loadboard_opt_in), "");

        return new NotificationProperty(username, allowsNotifications, loadboardOptIn);
    }

    /**
     * Reads the three fields directly, so the argument must not be null; each field is written
     * under its own key to match the getter above.
     */
    public static void setNotificationProperty(NotificationProperty property) {

        AppSettings.putString(App.getContext().getString(R.string.notification_property_username), property.username);
        AppSettings.putString(App.getContext().getString(R.string.notification_property_allows_notifications), property.allowsNotifications);
        AppSettings.putString(App.getContext().getString(R.string.notification_property_loadboard_opt_in), property.loadboardOptIn);
    }
}
