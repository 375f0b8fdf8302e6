/*
 * Carries one comment's type and note text and lets it pass between Android components as a
 * Parcelable. The Parcel constructor reads the two strings in the order writeToParcel writes them,
 * type then note, so changing the order on only one side swaps the fields on arrival.
 */
package com.zallara.vision2020.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One note of an order comment group; type "HC" is shown in red.
 */
public class Comment implements Parcelable {
    public String type;
    public String note;

    public Comment() {
    }

    protected Comment(Parcel in) {
        type = in.readString();
        note = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(type);
        dest.writeString(note);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Comment> CREATOR = new Creator<Comment>() {
        @Override
        public Comment createFromParcel(Parcel in) {
            return new Comment(in);
        }

        @Override
        public Comment[] newArray(int size) {
            return new Comment[size];
        }
    };
}
