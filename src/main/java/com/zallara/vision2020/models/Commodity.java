/*
 * Carries one commodity's description, weight, dimensions, hazmat flag and serial number as
 * strings through Android parcels. The parcel constructor reads the seven strings in the exact
 * order writeToParcel writes them, so both must change together or values land in the wrong
 * fields.
 */
package com.zallara.vision2020.models;

import android.os.Parcel;
import android.os.Parcelable;

public class Commodity implements Parcelable {
    public String description;
    public String weight;
    public String length;
    public String width;
    public String height;
    public String hazmat;
    public String serialNumber;

    protected Commodity(Parcel in) {
        description = in.readString();
        weight = in.readString();
        length = in.readString();
        width = in.readString();
        height = in.readString();
        hazmat = in.readString();
        serialNumber = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(description);
        dest.writeString(weight);
        dest.writeString(length);
        dest.writeString(width);
        dest.writeString(height);
        dest.writeString(hazmat);
        dest.writeString(serialNumber);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Parcel readers such as Load and OrderDetail use this to rebuild Commodity objects from their
     * list entries.
     */
    public static final Creator<Commodity> CREATOR = new Creator<Commodity>() {
        @Override
        public Commodity createFromParcel(Parcel in) {
            return new Commodity(in);
        }

        @Override
        public Commodity[] newArray(int size) {
            return new Commodity[size];
        }
    };
}
