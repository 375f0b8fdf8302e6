/*
 * Tractor listing entry moved between components via Parcel. Most fields are strings, but it mixes
 * a nullable Float distance, two char flags and primitive float coordinates, so each uses a
 * different Parcel call. writeToParcel and the Parcel constructor must pair those calls one for
 * one, in the same order.
 */
package com.zallara.vision2020.models;

import android.os.Parcel;
import android.os.Parcelable;

public final class Tractor implements Parcelable {
    public String tractorId;

    public String tractorType;

    public String tractorTypeDescr;

    public String trailerType;

    public String trailerLength;

    public String terminal;

    public String tractorTerminal;

    public String terminalPhone;

    /**
     * Null means the distance is unknown; parceling keeps null apart from 0 by writing a presence
     * byte first.
     */
    public Float distanceFromShipper;   // nullable

    public String destinationCity;

    public String originCity;

    public String status;

    public char loaded;

    public String reloadDate;

    public char hazmat;

    /**
     * Primitive floats default to 0 when unset, so 0,0 cannot be told apart from a missing
     * position.
     */
    public float lat;

    public float lon;

    protected Tractor(Parcel in) {
        tractorId = in.readString();
        tractorType = in.readString();
        tractorTypeDescr = in.readString();
        trailerType = in.readString();
        trailerLength = in.readString();
        terminal = in.readString();
        tractorTerminal = in.readString();
        terminalPhone = in.readString();
        // Presence byte: 0 means null and nothing more is read; 1 means a float follows. Skipping
        // the byte would shift every later field.
        if (in.readByte() == 0) {
            distanceFromShipper = null;
        } else {
            distanceFromShipper = in.readFloat();
        }
        destinationCity = in.readString();
        originCity = in.readString();
        status = in.readString();
        // writeValue stores the boxed char with a type tag; readValue returns an Object, and this
        // cast unboxes it back to char.
        loaded = (char) in.readValue(char.class.getClassLoader());
        reloadDate = in.readString();
        hazmat = (char) in.readValue(char.class.getClassLoader());
        lat = in.readFloat();
        lon = in.readFloat();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(tractorId);
        dest.writeString(tractorType);
        dest.writeString(tractorTypeDescr);
        dest.writeString(trailerType);
        dest.writeString(trailerLength);
        dest.writeString(terminal);
        dest.writeString(tractorTerminal);
        dest.writeString(terminalPhone);
        if (distanceFromShipper == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeFloat(distanceFromShipper);
        }
        dest.writeString(destinationCity);
        dest.writeString(originCity);
        dest.writeString(status);
        // Must use writeValue to match the readValue in the constructor; a writeInt here would not
        // be readable there.
        dest.writeValue(loaded);
        dest.writeString(reloadDate);
        dest.writeValue(hazmat);
        dest.writeFloat(lat);
        dest.writeFloat(lon);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Tractor> CREATOR = new Creator<Tractor>() {
        @Override
        public Tractor createFromParcel(Parcel in) {
            return new Tractor(in);
        }

        @Override
        public Tractor[] newArray(int size) {
            return new Tractor[size];
        }
    };
}
