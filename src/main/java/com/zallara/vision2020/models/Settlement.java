/*
 * Summary of one settlement check for a payee: number, date, gross, deductions, reimbursements,
 * net, qpExpressCode and hasOrders. All values are strings, so amounts and flags pass through
 * unparsed. writeToParcel and the Parcel constructor use one fixed field order, and CREATOR
 * rebuilds instances from it.
 */
package com.zallara.vision2020.models;

import android.os.Parcel;
import android.os.Parcelable;

public final class Settlement implements Parcelable {
    public String checkNum;

    public String payeeId;

    public String payeeName;

    public String checkDate;

    public String grossAmt;

    public String deductions;

    public String reimbursements;

    public String net;

    public String qpExpressCode;

    /**
     * A string rather than a boolean, so callers must compare its text to test it.
     */
    public String hasOrders;

    /**
     * Field order here must mirror writeToParcel exactly; with ten string fields, a single swap
     * silently moves values into the wrong fields instead of failing.
     */
    protected Settlement(Parcel in) {
        checkNum = in.readString();
        payeeId = in.readString();
        payeeName = in.readString();
        checkDate = in.readString();
        grossAmt = in.readString();
        deductions = in.readString();
        reimbursements = in.readString();
        net = in.readString();
        qpExpressCode = in.readString();
        hasOrders = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(checkNum);
        dest.writeString(payeeId);
        dest.writeString(payeeName);
        dest.writeString(checkDate);
        dest.writeString(grossAmt);
        dest.writeString(deductions);
        dest.writeString(reimbursements);
        dest.writeString(net);
        dest.writeString(qpExpressCode);
        dest.writeString(hasOrders);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Settlement> CREATOR = new Creator<Settlement>() {
        @Override
        public Settlement createFromParcel(Parcel in) {
            return new Settlement(in);
        }

        @Override
        public Settlement[] newArray(int size) {
            return new Settlement[size];
        }
    };
}
