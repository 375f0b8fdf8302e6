/*
 * Per-payee pending totals, each amount kept twice: as a Double for arithmetic and as a ready-made
 * display string. writeToParcel and the Parcel constructor interleave each amount with its display
 * text in the same order, and CREATOR rebuilds instances from that stream.
 */
package com.zallara.vision2020.models;

import android.os.Parcel;
import android.os.Parcelable;

public final class PendingSummary implements Parcelable {
    public String payeeId;

    public String payeeName;

    public String terminalId;

    public Double unpaidSettlements;

    public String unpaidSettlementsDisplay;

    public Double pendingDeductions;

    public String pendingDeductionsDisplay;

    public Double onHoldDeductions;

    public String onHoldDeductionsDisplay;

    public Double pendingEarnings;

    public String pendingEarningsDisplay;

    public Double difference;

    public String differenceDisplay;

    protected PendingSummary(Parcel in) {
        payeeId = in.readString();
        payeeName = in.readString();
        terminalId = in.readString();
        // readDouble returns a primitive that is boxed into the field, so after unparceling no
        // amount is ever null.
        unpaidSettlements = in.readDouble();
        unpaidSettlementsDisplay = in.readString();
        pendingDeductions = in.readDouble();
        pendingDeductionsDisplay = in.readString();
        onHoldDeductions = in.readDouble();
        onHoldDeductionsDisplay = in.readString();
        pendingEarnings = in.readDouble();
        pendingEarningsDisplay = in.readString();
        difference = in.readDouble();
        differenceDisplay = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(payeeId);
        dest.writeString(payeeName);
        dest.writeString(terminalId);
        // writeDouble unboxes each Double, so all five amount fields must be non-null before the
        // object is parceled.
        dest.writeDouble(unpaidSettlements);
        dest.writeString(unpaidSettlementsDisplay);
        dest.writeDouble(pendingDeductions);
        dest.writeString(pendingDeductionsDisplay);
        dest.writeDouble(onHoldDeductions);
        dest.writeString(onHoldDeductionsDisplay);
        dest.writeDouble(pendingEarnings);
        dest.writeString(pendingEarningsDisplay);
        dest.writeDouble(difference);
        dest.writeString(differenceDisplay);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<PendingSummary> CREATOR = new Creator<PendingSummary>() {
        @Override
        public PendingSummary createFromParcel(Parcel in) {
            return new PendingSummary(in);
        }

        @Override
        public PendingSummary[] newArray(int size) {
            return new PendingSummary[size];
        }
    };
}
