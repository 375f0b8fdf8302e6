/*
 * Shows a date picker preset from the "date" argument. It sends the chosen date, as MM/dd/yyyy, to
 * the pickup or delivery setter of OrdersFilterActivity, chosen by the "Type" argument.
 */
package com.zallara.vision2020.dialogs.filter;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.DatePicker;

import androidx.fragment.app.DialogFragment;

import com.zallara.vision2020.OrdersFilterActivity;
import com.zallara.vision2020.models.DateType;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class DatePickerFragment extends DialogFragment
        implements DatePickerDialog.OnDateSetListener {

    DateType dateType;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        dateType = (DateType) args.get("Type");

        // Starts at the current date, so the picker opens on today if the "date" argument is
        // absent or fails to parse.
        final Calendar c = Calendar.getInstance();
        if(args.getString("date") != null) {
            DateFormat format = new SimpleDateFormat("MM/dd/yyyy");
            try {
                c.setTime(format.parse(args.getString("date")));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);

        // Passing this fragment as the listener routes the user's choice to onDateSet.
        return new DatePickerDialog(getActivity(), this, year, month, day);
    }

    public void onDateSet(DatePicker view, int year, int month, int day) {
        // The picker's months are zero-based, so month 2 becomes "03" and day 5 becomes "05",
        // giving "03/05/" followed by the year.
        String date = addLeftPadding(month + 1) + "/" + addLeftPadding(day)
                + "/" + year;

        // A type other than PICKUP or DELIVERY sends nothing.
        if (dateType == DateType.PICKUP) {
            ((OrdersFilterActivity) getActivity()).updatePickupDate(date);
        } else if (dateType == DateType.DELIVERY) {
            ((OrdersFilterActivity) getActivity()).updateDeliveryDate(date);
        }
    }

    /**
     * Pads single digits to two: 7 gives "07" while 12 stays "12".
     */
    public String addLeftPadding(int value) {
        StringBuilder stringBuilder = new StringBuilder();
        if(value < 10) {
            stringBuilder.append(0);
        }
        stringBuilder.append(value);
        return stringBuilder.toString();
    }
}
