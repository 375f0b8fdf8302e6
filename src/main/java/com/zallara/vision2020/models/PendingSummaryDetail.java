/*
 * Groups three lists of PendingEarningDeduction: pending deductions, on-hold deductions and
 * pending earnings. Each list starts empty, and the Parcel constructor fills them in place in the
 * same order writeToParcel writes them, so an entry never lands in the wrong list.
 */
package com.zallara.vision2020.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class PendingSummaryDetail implements Parcelable {
    public List<PendingEarningDeduction> pendingDeductionsList = new ArrayList<>();
    public List<PendingEarningDeduction> pendingOnHoldDeducList = new ArrayList<>();
    public List<PendingEarningDeduction> pendingEarningsList = new ArrayList<>();

    protected PendingSummaryDetail(Parcel in) {
        // readList appends into an existing list, which works because the field initializers have
        // already created the lists; the class loader lets the platform find each element's
        // CREATOR.
        in.readList(pendingDeductionsList, PendingEarningDeduction.class.getClassLoader());
        in.readList(pendingOnHoldDeducList, PendingEarningDeduction.class.getClassLoader());
        in.readList(pendingEarningsList, PendingEarningDeduction.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeList records each element with its type, and readList decodes it that way; the
        // three lists must keep this order.
        dest.writeList(pendingDeductionsList);
        dest.writeList(pendingOnHoldDeducList);
        dest.writeList(pendingEarningsList);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<PendingSummaryDetail> CREATOR = new Creator<PendingSummaryDetail>() {
        @Override
        public PendingSummaryDetail createFromParcel(Parcel in) {
            return new PendingSummaryDetail(in);
        }

        @Override
        public PendingSummaryDetail[] newArray(int size) {
            return new PendingSummaryDetail[size];
        }
    };
}
