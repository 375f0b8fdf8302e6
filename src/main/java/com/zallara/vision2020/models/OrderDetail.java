/*
 * Full order record holding terminal and agent ids, charges, the customer and ordered-by
 * addresses, tractor and trailer details, and lists of charges, stops, commodities, requirements,
 * drivers and comments, all able to travel in an Android parcel. The parcel order differs from
 * declaration order: projectId and status come ahead of the agent ids. Read writeToParcel and the
 * parcel constructor side by side when changing either. Strings come first, then the two nested
 * parcelables, then the six lists.
 */
package com.zallara.vision2020.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class OrderDetail implements Parcelable {
    public String terminalId;
    public String terminalAgentId;
    public String loadAgentId;
    public String haulingTerminalId;
    public String brokerAgentId;
    public String distance;
    public String orderId;
    public String primaryCommodity;
    public String projectId;
    public String freightCharges;
    public String totalCharges;
    public String status;
    public String customerId;
    public String customerName;
    public String customerAddr1;
    public String customerAddr2;
    public String customerCity;
    public String customerState;
    public String customerZip;
    public String orderedByContact;
    public String orderedByAddress;
    public String orderedByLocationName;
    public String orderedByCity;
    public String orderedByState;
    public String orderedByZip;
    public TractorDetail tractor;
    public TrailerDetail trailer;

    public List<OtherCharges> otherCharges;
    public List<Stop> stops;
    public List<Commodity> commodities;
    public List<CustomerRequirement> customerRequirements;
    public List<Driver> drivers;
    public List<OrderComment> orderComments;

    /**
     * The order here must mirror writeToParcel exactly: orderId, projectId and status, then
     * terminalAgentId, loadAgentId and brokerAgentId, before distance. Any mismatch shifts every
     * later value.
     */
    protected OrderDetail(Parcel in) {
        terminalId = in.readString();
        haulingTerminalId = in.readString();
        orderId = in.readString();
        projectId = in.readString();
        status = in.readString();
        terminalAgentId = in.readString();
        loadAgentId = in.readString();
        brokerAgentId = in.readString();
        distance = in.readString();
        primaryCommodity = in.readString();
        freightCharges = in.readString();
        totalCharges = in.readString();
        customerId = in.readString();
        customerName = in.readString();
        customerAddr1 = in.readString();
        customerAddr2 = in.readString();
        customerCity = in.readString();
        customerState = in.readString();
        customerZip = in.readString();
        orderedByContact = in.readString();
        orderedByAddress = in.readString();
        orderedByLocationName = in.readString();
        orderedByCity = in.readString();
        orderedByState = in.readString();
        orderedByZip = in.readString();
        // readParcelable uses the class loader to find TractorDetail's CREATOR, and a null written
        // by writeParcelable comes back null.
        tractor = in.readParcelable(TractorDetail.class.getClassLoader());
        trailer = in.readParcelable(TrailerDetail.class.getClassLoader());
        // Each list is created empty before reading, so none is null after unparceling, and each
        // one uses its own element class loader.
        otherCharges = new ArrayList<>();
        in.readList(otherCharges, OtherCharges.class.getClassLoader());
        stops = new ArrayList<>();
        in.readList(stops, Stop.class.getClassLoader());
        commodities = new ArrayList<>();
        in.readList(commodities, Commodity.class.getClassLoader());
        customerRequirements = new ArrayList<>();
        in.readList(customerRequirements, CustomerRequirement.class.getClassLoader());
        drivers = new ArrayList<>();
        in.readList(drivers, Driver.class.getClassLoader());
        orderComments = new ArrayList<>();
        in.readList(orderComments, OrderComment.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(terminalId);
        dest.writeString(haulingTerminalId);
        dest.writeString(orderId);
        dest.writeString(projectId);
        dest.writeString(status);
        dest.writeString(terminalAgentId);
        dest.writeString(loadAgentId);
        dest.writeString(brokerAgentId);
        dest.writeString(distance);
        dest.writeString(primaryCommodity);
        dest.writeString(freightCharges);
        dest.writeString(totalCharges);
        dest.writeString(customerId);
        dest.writeString(customerName);
        dest.writeString(customerAddr1);
        dest.writeString(customerAddr2);
        dest.writeString(customerCity);
        dest.writeString(customerState);
        dest.writeString(customerZip);
        dest.writeString(orderedByContact);
        dest.writeString(orderedByAddress);
        dest.writeString(orderedByLocationName);
        dest.writeString(orderedByCity);
        dest.writeString(orderedByState);
        dest.writeString(orderedByZip);
        // flags is passed on to the nested parcelables so they can act on it.
        dest.writeParcelable(tractor, flags);
        dest.writeParcelable(trailer, flags);
        // The lists follow the nested objects in the order the constructor reads them: charges,
        // stops, commodities, requirements, drivers, comments.
        dest.writeList(otherCharges);
        dest.writeList(stops);
        dest.writeList(commodities);
        dest.writeList(customerRequirements);
        dest.writeList(drivers);
        dest.writeList(orderComments);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Parcel readers rebuild OrderDetail objects through this, and the parcel constructor is the
     * class's only constructor.
     */
    public static final Creator<OrderDetail> CREATOR = new Creator<OrderDetail>() {
        @Override
        public OrderDetail createFromParcel(Parcel in) {
            return new OrderDetail(in);
        }

        @Override
        public OrderDetail[] newArray(int size) {
            return new OrderDetail[size];
        }
    };
}
