/*
 * Minimal tractor record, an id and a type, both strings. It is parceled in that fixed order and
 * rebuilt by CREATOR through the Parcel constructor.
 */
package com.zallara.vision2020.models;

import android.os.Parcel;
import android.os.Parcelable;

public class TractorDetail implements Parcelable {
    public String tractorId;

    public String tractorType;

    /**
     * Reads tractorId then tractorType, mirroring writeToParcel.
     */
    protected TractorDetail(Parcel in) {
        tractorId = in.readString();
        tractorType = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(tractorId);
        dest.writeString(tractorType);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<TractorDetail> CREATOR = new Creator<TractorDetail>() {
        @Override
        public TractorDetail createFromParcel(Parcel in) {
            return new TractorDetail(in);
        }

        @Override
        public TractorDetail[] newArray(int size) {
            return new TractorDetail[size];
        }
    };
}
