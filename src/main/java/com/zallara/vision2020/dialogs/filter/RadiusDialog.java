/*
 * Offers a radius from 25 to 500 in steps of 25 on a number picker, and on Done passes the chosen
 * value's text to a single-string listener. The picker's own values are indices 0 to 19 into
 * displayValues, which maps between index and shown text in both directions.
 */
package com.zallara.vision2020.dialogs.filter;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.NumberPicker;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.zallara.vision2020.R;

import java.util.ArrayList;

public class RadiusDialog extends FilterDialog {
    View mRoot;
    NumberPicker npRadius;
    Context context;

    private int min = 25;
    private int max = 500;
    private int step = 25;
    /**
     * Rebuilt on each onCreateDialog; index i holds min + i × step, so index 3 holds "100".
     */
    private ArrayList<String> displayValues;

    public RadiusDialog() {
        
    }

    public RadiusDialog(SimpleFilterDialogListener listener) {
        super(listener);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        mRoot = inflater.inflate(R.layout.dialog_filter_radius, null, false);

        npRadius = mRoot.findViewById(R.id.npRadius);
        // Wrapping lets scrolling past 500 come back round to 25.
        npRadius.setWrapSelectorWheel(true);

        displayValues = new ArrayList<>();
        for (int i = min ; i <= max ; i += step) {
            displayValues.add(Integer.toString(i));
        }

        // The displayed values are set before the range is widened to 0..19, so the picker always
        // has as many labels as selectable values.
        npRadius.setDisplayedValues(displayValues.toArray(new String[0]));
        npRadius.setMinValue(0);
        npRadius.setMaxValue(displayValues.size() - 1);
        ((EditText) npRadius.getChildAt(0))
                .setInputType(InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);

        Bundle args = getArguments();
        if (args != null && args.containsKey("value")) {
            // The argument is looked up by its shown text, so "150" selects index 5. A value not
            // in the list, such as "30", yields -1 from indexOf.
            npRadius.setValue(displayValues.indexOf(args.getString("value")));
        }

        builder.setView(mRoot)
                .setPositiveButton("Done", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (listener != null) {
                            // Sends the shown text rather than the picker index: index 0 sends
                            // "25".
                            String outputText = displayValues.get(npRadius.getValue());
                            ((SimpleFilterDialogListener) listener).onFinishEditDialog(outputText);
                        }
                    }
                })

                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });

        return builder.create();
    }
}
