/*
 * Carries a requirement's label, value, percentage and amount as strings through Android parcels.
 * The parcel constructor reads the four strings in the order writeToParcel writes them, so the two
 * must stay in step.
 */
package com.zallara.vision2020.models;

import android.os.Parcel;
import android.os.Parcelable;

public class CustomerRequirement implements Parcelable {
    public String label;
    public String value;
    public String percentage;
    public String amount;

    protected CustomerRequirement(Parcel in) {
        label = in.readString();
        value = in.readString();
        percentage = in.readString();
        amount = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(label);
        dest.writeString(value);
        dest.writeString(percentage);
        dest.writeString(amount);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Parcel readers, such as OrderDetail's list of requirements, use this to rebuild instances.
     */
    public static final Creator<CustomerRequirement> CREATOR = new Creator<CustomerRequirement>() {
        @Override
        public CustomerRequirement createFromParcel(Parcel in) {
            return new CustomerRequirement(in);
        }

        @Override
        public CustomerRequirement[] newArray(int size) {
            return new CustomerRequirement[size];
        }
    };
}
