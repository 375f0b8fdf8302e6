/*
 * One order line within a settlement: order id, waybill, tractor type and id, driver display text,
 * gross amount and carrier invoice number, all as strings. Values are written and read through
 * Parcel in one fixed order, and CREATOR rebuilds an instance from that stream.
 */
package com.zallara.vision2020.models;

import android.os.Parcel;
import android.os.Parcelable;

public final class SettlementDetail implements Parcelable {
    public String orderId;

    public String waybill;

    public String tractorType;

    public String tractorId;

    public String driverDisplay;

    public String grossAmt;

    public String carrierInvoiceNum;

    /**
     * Reads the seven strings in the order writeToParcel writes them; a new field needs the same
     * position in both.
     */
    protected SettlementDetail(Parcel in) {
        orderId = in.readString();
        waybill = in.readString();
        tractorType = in.readString();
        tractorId = in.readString();
        driverDisplay = in.readString();
        grossAmt = in.readString();
        carrierInvoiceNum = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(orderId);
        dest.writeString(waybill);
        dest.writeString(tractorType);
        dest.writeString(tractorId);
        dest.writeString(driverDisplay);
        dest.writeString(grossAmt);
        dest.writeString(carrierInvoiceNum);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<SettlementDetail> CREATOR = new Creator<SettlementDetail>() {
        @Override
        public SettlementDetail createFromParcel(Parcel in) {
            return new SettlementDetail(in);
        }

        @Override
        public SettlementDetail[] newArray(int size) {
            return new SettlementDetail[size];
        }
    };
}
