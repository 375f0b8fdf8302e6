/*
 * Order summary with terminal, customer, shipper, consignee, charge and settlement data, all
 * strings, that can be passed in an Android parcel. Each of the 24 fields is written and read in
 * declaration order. The two methods must keep that same order because a parcel holds values by
 * position only, so a new field has to be added at the same place in both.
 */
package com.zallara.vision2020.models;

import android.os.Parcel;
import android.os.Parcelable;

public class Order implements Parcelable {
    public String terminalId;
    public String haulingTerminalId;
    public String orderId;
    public String status;
    public String customerId;
    public String customerName;
    public String customerCity;
    public String customerState;
    public String shipperName;
    public String shipperCity;
    public String shipperState;
    public String shipperArrivalDate;
    public String shipperZip;
    public String consigneeName;
    public String consigneeCity;
    public String consigneeState;
    public String consigneeZip;
    public String consigneeArrivalDate;
    public String totalCharge;
    public String carrierInv;
    public String settlementChk;
    public String settlementDate;
    public String carrierPay;
    public String payeeId;

    /**
     * Reads values back by position. A value written as null comes back null, since readString
     * returns null for it.
     */
    protected Order(Parcel in) {
        terminalId = in.readString();
        haulingTerminalId = in.readString();
        orderId = in.readString();
        status = in.readString();
        customerId = in.readString();
        customerName = in.readString();
        customerCity = in.readString();
        customerState = in.readString();
        shipperName = in.readString();
        shipperCity = in.readString();
        shipperState = in.readString();
        shipperArrivalDate = in.readString();
        shipperZip = in.readString();
        consigneeName = in.readString();
        consigneeCity = in.readString();
        consigneeState = in.readString();
        consigneeZip = in.readString();
        consigneeArrivalDate = in.readString();
        totalCharge = in.readString();
        carrierInv = in.readString();
        settlementChk = in.readString();
        settlementDate = in.readString();
        carrierPay = in.readString();
        payeeId = in.readString();
    }

    /**
     * Every field is a string, so flags has no effect here.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(terminalId);
        dest.writeString(haulingTerminalId);
        dest.writeString(orderId);
        dest.writeString(status);
        dest.writeString(customerId);
        dest.writeString(customerName);
        dest.writeString(customerCity);
        dest.writeString(customerState);
        dest.writeString(shipperName);
        dest.writeString(shipperCity);
        dest.writeString(shipperState);
        dest.writeString(shipperArrivalDate);
        dest.writeString(shipperZip);
        dest.writeString(consigneeName);
        dest.writeString(consigneeCity);
        dest.writeString(consigneeState);
        dest.writeString(consigneeZip);
        dest.writeString(consigneeArrivalDate);
        dest.writeString(totalCharge);
        dest.writeString(carrierInv);
        dest.writeString(settlementChk);
        dest.writeString(settlementDate);
        dest.writeString(carrierPay);
        dest.writeString(payeeId);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Parcel readers use this to rebuild Order instances, and newArray to size typed arrays.
     */
    public static final Creator<Order> CREATOR = new Creator<Order>() {
        @Override
        public Order createFromParcel(Parcel in) {
            return new Order(in);
        }

        @Override
        public Order[] newArray(int size) {
            return new Order[size];
        }
    };

}
