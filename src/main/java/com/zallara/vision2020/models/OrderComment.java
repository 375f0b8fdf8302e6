/*
 * Groups a label with a list of comments and can pass through Android parcels. The label is
 * written before the list, and the parcel constructor reads them back in that order.
 */
package com.zallara.vision2020.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class OrderComment implements Parcelable {
    public String label;

    public List<Comment> comments;

    /**
     * Leaves label and comments null, whereas the parcel constructor always supplies a list.
     */
    public OrderComment() {
    }

    protected OrderComment(Parcel in) {
        label = in.readString();
        comments = new ArrayList<>();
        // Each entry is rebuilt with Comment's class loader.
        in.readList(comments, Comment.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(label);
        dest.writeList(comments);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<OrderComment> CREATOR = new Creator<OrderComment>() {
        @Override
        public OrderComment createFromParcel(Parcel in) {
            return new OrderComment(in);
        }

        @Override
        public OrderComment[] newArray(int size) {
            return new OrderComment[size];
        }
    };
}
