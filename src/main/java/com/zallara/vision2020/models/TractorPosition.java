/*
 * Last reported position of one tractor: coordinates, timestamp string, id, nearest small city,
 * ignition state and direction. writeToParcel and the Parcel constructor use one fixed order, and
 * CREATOR rebuilds instances from it.
 */
package com.zallara.vision2020.models;

import android.os.Parcel;
import android.os.Parcelable;

public final class TractorPosition implements Parcelable {
    /**
     * Boxed, yet writeFloat unboxes lat and lon, so both must be non-null to parcel; after
     * unparceling they are never null.
     */
    public Float lat;

    public Float lon;

    public String positionDT;

    public String tractorId;

    public String nearestSmallCity;

    public Character ignitionOn;

    public String direction;

    protected TractorPosition(Parcel in) {
        lat = in.readFloat();
        lon = in.readFloat();
        positionDT = in.readString();
        tractorId = in.readString();
        nearestSmallCity = in.readString();
        // ignitionOn is parceled as a one-character string
        String ignition = in.readString();
        // Only the first character is kept; for example "Y" gives 'Y', while an empty or null
        // string gives null.
        ignitionOn = ignition == null || ignition.isEmpty() ? null : ignition.charAt(0);
        direction = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeFloat(lat);
        dest.writeFloat(lon);
        dest.writeString(positionDT);
        dest.writeString(tractorId);
        dest.writeString(nearestSmallCity);
        // A null ignition is written as a null string and read back as null, so the unknown state
        // survives the round trip.
        dest.writeString(ignitionOn == null ? null : String.valueOf(ignitionOn));
        dest.writeString(direction);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<TractorPosition> CREATOR = new Creator<TractorPosition>() {
        @Override
        public TractorPosition createFromParcel(Parcel in) {
            return new TractorPosition(in);
        }

        @Override
        public TractorPosition[] newArray(int size) {
            return new TractorPosition[size];
        }
    };
}
