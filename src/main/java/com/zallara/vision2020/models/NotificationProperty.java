/*
 * Carries a user's notification settings, a username and two flags held as strings, through
 * Android parcels. Objects are built either directly from all three values or from a parcel, which
 * reads them in the order writeToParcel writes them.
 */
package com.zallara.vision2020.models;

import android.os.Parcel;
import android.os.Parcelable;

public class NotificationProperty implements Parcelable {
    public String username;
    public String allowsNotifications;
    public String loadboardOptIn;

    protected NotificationProperty(Parcel in) {
        username = in.readString();
        allowsNotifications = in.readString();
        loadboardOptIn = in.readString();
    }

    /**
     * Stores the three values as given, without checking or converting them.
     */
    public NotificationProperty(String username, String allowsNotifications, String loadboardOptIn) {
        this.username = username;
        this.allowsNotifications = allowsNotifications;
        this.loadboardOptIn = loadboardOptIn;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(username);
        dest.writeString(allowsNotifications);
        dest.writeString(loadboardOptIn);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Lets parcel readers rebuild instances through the parcel constructor.
     */
    public static final Creator<NotificationProperty> CREATOR =
            new Creator<NotificationProperty>() {
        @Override
        public NotificationProperty createFromParcel(Parcel in) {
            return new NotificationProperty(in);
        }

        @Override
        public NotificationProperty[] newArray(int size) {
            return new NotificationProperty[size];
        }
    };
}
