/*
 * Parcelable label and amount pair, both kept as strings so the amount passes through unparsed.
 * The no-arg constructor leaves both fields null, while the Parcel constructor rebuilds them for
 * CREATOR.
 */
package com.zallara.vision2020.models;

import android.os.Parcel;
import android.os.Parcelable;

public class OtherCharges implements Parcelable {
    public String label;

    public String amount;

    public OtherCharges() {

    }

    /**
     * Reads label then amount, the order writeToParcel writes them; if the order differs, the two
     * values come back swapped.
     */
    protected OtherCharges(Parcel in) {
        label = in.readString();
        amount = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(label);
        dest.writeString(amount);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<OtherCharges> CREATOR = new Creator<OtherCharges>() {
        @Override
        public OtherCharges createFromParcel(Parcel in) {
            return new OtherCharges(in);
        }

        @Override
        public OtherCharges[] newArray(int size) {
            return new OtherCharges[size];
        }
    };
}
