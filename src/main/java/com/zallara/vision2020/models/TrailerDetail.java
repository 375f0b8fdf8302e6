/*
 * Trailer record with id, type and length, all strings, so length passes through unparsed. Fields
 * are parceled in one fixed order, and CREATOR rebuilds them through the Parcel constructor.
 */
package com.zallara.vision2020.models;

import android.os.Parcel;
import android.os.Parcelable;

public class TrailerDetail implements Parcelable {
    public String trailerId;

    public String trailerType;

    public String length;

    /**
     * Reads trailerId, trailerType and length in the order writeToParcel writes them; a new field
     * needs the same slot in both.
     */
    protected TrailerDetail(Parcel in) {
        trailerId = in.readString();
        trailerType = in.readString();
        length = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(trailerId);
        dest.writeString(trailerType);
        dest.writeString(length);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<TrailerDetail> CREATOR = new Creator<TrailerDetail>() {
        @Override
        public TrailerDetail createFromParcel(Parcel in) {
            return new TrailerDetail(in);
        }

        @Override
        public TrailerDetail[] newArray(int size) {
            return new TrailerDetail[size];
        }
    };
}
