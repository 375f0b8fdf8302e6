/*
 * Summary of a load, with route, dates, equipment, commodities and stops, that can travel in an
 * Android parcel. writeToParcel and the parcel constructor handle fields in the same order, ending
 * with orderId, even though orderId is declared first. isBrokerLoad and the three comment strings
 * are not parceled, so they come back null after a round trip.
 */
package com.zallara.vision2020.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public final class Load implements Parcelable {
    public String orderId;
    public String terminalDescr;
    public String terminalPhone;
    public String originCityState;
    public String destCityState;
    public String pickupDT;
    public String deliveryDT;
    public String tractorType;
    public String trailerType;
    public List<Commodity> commodities;
    public List<Stop> stops;
    public String weight;
    public String distance;
    public Character hazmat;
    public String estimatedCharge;
    public Boolean isBrokerLoad;

    public String comments;
    public String commodityComments;
    public String stopComments;

    protected Load(Parcel in) {
        terminalDescr = in.readString();
        terminalPhone = in.readString();
        originCityState = in.readString();
        destCityState = in.readString();
        pickupDT = in.readString();
        deliveryDT = in.readString();
        tractorType = in.readString();
        trailerType = in.readString();
        // The lists are created before reading, so they are never null after unparceling. The
        // class loader lets each entry be rebuilt through Commodity's CREATOR.
        commodities = new ArrayList<>();
        in.readList(commodities, Commodity.class.getClassLoader());
        stops = new ArrayList<>();
        in.readList(stops, Stop.class.getClassLoader());
        weight = in.readString();
        distance = in.readString();
        // readValue matches the type tag that writeValue recorded, so a null hazmat comes back as
        // null rather than a default character.
        hazmat = (Character)in.readValue(Character.class.getClassLoader());
        estimatedCharge = in.readString();
        orderId = in.readString();

    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(terminalDescr);
        dest.writeString(terminalPhone);
        dest.writeString(originCityState);
        dest.writeString(destCityState);
        dest.writeString(pickupDT);
        dest.writeString(deliveryDT);
        dest.writeString(tractorType);
        dest.writeString(trailerType);
        // writeList stores each element together with its type, which the matching readList in the
        // constructor needs.
        dest.writeList(commodities);
        dest.writeList(stops);
        dest.writeString(weight);
        dest.writeString(distance);
        dest.writeValue(hazmat);
        dest.writeString(estimatedCharge);
        dest.writeString(orderId);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Load> CREATOR = new Creator<Load>() {
        @Override
        public Load createFromParcel(Parcel in) {
            return new Load(in);
        }

        @Override
        public Load[] newArray(int size) {
            return new Load[size];
        }
    };
}
