/*
 * Asks for a number in a single text field limited to inputSize characters, and on Done passes the
 * trimmed text to a single-string listener. The title, hint and starting text come from the
 * "title", "placeholder" and "value" arguments.
 */
package com.zallara.vision2020.dialogs.filter;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

public class NumericalTextBoxDialog extends FilterDialog {
    Context context;
    EditText editText;
    int inputSize;

    /**
     * Built without arguments, the dialog has an eight-character limit and no listener, so Done
     * sends nothing.
     */
    public NumericalTextBoxDialog() {
        inputSize = 8;
    }

    /**
     * Only a single-string listener fits, since Done casts the listener to that type.
     */
    public NumericalTextBoxDialog(SimpleFilterDialogListener listener, int inputSize) {
        super(listener);
        this.inputSize = inputSize;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept so onCreateDialog can build the EditText, which the framework calls after attach.
        this.context = context;
    }

    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        editText = new EditText(context);
        // Number-class input shows a numeric keyboard. The length filter then caps typed or pasted
        // text at inputSize characters, so a limit of 8 allows at most "12345678".
        editText.setInputType(
                InputType.TYPE_CLASS_NUMBER
        );

        InputFilter[] FilterArray = new InputFilter[1];
        FilterArray[0] = new InputFilter.LengthFilter(inputSize);
        editText.setFilters(FilterArray);

        Bundle args = getArguments();
        if (args != null && args.containsKey("title")) {
            builder.setTitle(args.getString("title"));
        }
        if (args != null && args.containsKey("placeholder")) {
            editText.setHint(args.getString("placeholder"));
        }
        if (args != null && args.containsKey("value")) {
            editText.setText(args.getString("value"));
        }

        builder.setView(editText)
                .setPositiveButton("Done", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // With no listener the dialog just closes and sends no result.
                        if (listener != null) {
                            // Strip input value of white space and pass back to filter activity
                            String outputText = editText.getText().toString().trim();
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
