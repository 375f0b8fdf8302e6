/*
 * One stop on a route: sequence, place name, address, phone, scheduled and actual arrival, status
 * and coordinates, all held as strings. It travels through Parcel, with the constructor reading
 * fields in the order writeToParcel writes them. Because it is also Cloneable, a caller can copy a
 * stop and edit the copy while leaving the original unchanged.
 */
package com.zallara.vision2020.models;

import android.os.Parcel;
import android.os.Parcelable;

public class Stop implements Parcelable, Cloneable {
    /**
     * Kept as text, so sorting on it orders lexically: for example "10" sorts before "2".
     */
    public String sequence;

    public String name;

    public String state;

    public String address;

    public String zip;

    public String city;

    public String phone;

    public String schedArrivalDate;

    public String actualArrivalDate;

    public String status;

    public String lat;

    public String lon;

    /**
     * Reads the twelve strings in the writeToParcel order; lat and lon stay strings and must be
     * parsed by the caller.
     */
    protected Stop(Parcel in) {
        sequence = in.readString();
        name = in.readString();
        state = in.readString();
        address = in.readString();
        zip = in.readString();
        city = in.readString();
        phone = in.readString();
        schedArrivalDate = in.readString();
        actualArrivalDate = in.readString();
        status = in.readString();
        lat = in.readString();
        lon = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(sequence);
        dest.writeString(name);
        dest.writeString(state);
        dest.writeString(address);
        dest.writeString(zip);
        dest.writeString(city);
        dest.writeString(phone);
        dest.writeString(schedArrivalDate);
        dest.writeString(actualArrivalDate);
        dest.writeString(status);
        dest.writeString(lat);
        dest.writeString(lon);
    }

    /**
     * Object.clone makes a shallow copy; every field is an immutable String, so the copy shares
     * nothing that can change. The result is an Object and must be cast to Stop.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Stop> CREATOR = new Creator<Stop>() {
        @Override
        public Stop createFromParcel(Parcel in) {
            return new Stop(in);
        }

        @Override
        public Stop[] newArray(int size) {
            return new Stop[size];
        }
    };
}
