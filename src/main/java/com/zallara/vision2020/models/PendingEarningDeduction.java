/*
 * Holds one pending earning or deduction entry as seven strings, balance and amounts included, so
 * no number is parsed here. Instances cross Android components through Parcel: writeToParcel
 * writes the fields in a fixed order, and CREATOR rebuilds them through the Parcel constructor,
 * which reads them back in that same order. PendingSummaryDetail carries lists of these, so its
 * parceling depends on this class.
 */
package com.zallara.vision2020.models;

import android.os.Parcel;
import android.os.Parcelable;

public class PendingEarningDeduction implements Parcelable {
    public String balance;

    public String tractorId;

    public String driverId;

    public String description;

    public String amount;

    public String paidAmount;

    public String transactionDate;

    /**
     * No no-arg constructor is declared, so this is the only constructor shown.
     */
    protected PendingEarningDeduction(Parcel in) {
        balance = in.readString();
        tractorId = in.readString();
        driverId = in.readString();
        description = in.readString();
        amount = in.readString();
        paidAmount = in.readString();
        transactionDate = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(balance);
        dest.writeString(tractorId);
        dest.writeString(driverId);
        dest.writeString(description);
        dest.writeString(amount);
        dest.writeString(paidAmount);
        dest.writeString(transactionDate);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<PendingEarningDeduction> CREATOR = new Creator<PendingEarningDeduction>() {
        @Override
        public PendingEarningDeduction createFromParcel(Parcel in) {
            return new PendingEarningDeduction(in);
        }

        @Override
        public PendingEarningDeduction[] newArray(int size) {
            return new PendingEarningDeduction[size];
        }
    };
}
