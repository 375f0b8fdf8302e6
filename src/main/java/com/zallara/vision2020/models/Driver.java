/*
 * Carries a driver's id and name and lets them pass between Android components as a Parcelable.
 */
package com.zallara.vision2020.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A driver on an order.
 */
public class Driver implements Parcelable {
    public String driverId;
    public String name;

    public Driver() {
    }

    /**
     * Reads in the order writeToParcel writes, id then name. Either may be null, since writeString
     * and readString carry nulls through the Parcel.
     */
    protected Driver(Parcel in) {
        driverId = in.readString();
        name = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(driverId);
        dest.writeString(name);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Driver> CREATOR = new Creator<Driver>() {
        @Override
        public Driver createFromParcel(Parcel in) {
            return new Driver(in);
        }

        @Override
        public Driver[] newArray(int size) {
            return new Driver[size];
        }
    };
}
