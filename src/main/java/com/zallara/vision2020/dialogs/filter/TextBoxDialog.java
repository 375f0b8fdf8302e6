/*
 * A one-field text dialog: Done trims the entered text and hands it to a Simple listener. The
 * title, hint and starting text each come from an optional argument. When the dialog is built with
 * csv set to true, the text must first pass Utility.validateCSV; if it fails, a toast is shown and
 * nothing is sent.
 */
package com.zallara.vision2020.dialogs.filter;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.zallara.vision2020.R;
import com.zallara.vision2020.Utility;

public class TextBoxDialog extends FilterDialog {
    EditText editText;
    Context context;
    /**
     * False unless the two-argument constructor is used.
     */
    boolean commaSeparatedValues = false;

    public TextBoxDialog() {
        super();
    }

    public TextBoxDialog(SimpleFilterDialogListener listener) {
        super(listener);
    }

    public TextBoxDialog(SimpleFilterDialogListener listener, boolean csv) {
        super(listener);
        commaSeparatedValues = csv;
    }

    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // The field is created in code, using the context captured in onAttach.
        editText = new EditText(context);

        // Manage bundled metadata (if any)
        Bundle args = getArguments();
        if (args != null && args.containsKey("title")) {
            builder.setTitle(args.getString("title"));
        }
        if (args != null && args.containsKey("placeholder")) {
            editText.setHint(args.getString("placeholder"));
        }

        // Manage bundled preselected value (if any)
        if (args != null && args.containsKey("value")) {
            editText.setText(args.getString("value"));
        }

        builder.setView(editText).setPositiveButton("Done", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null) {

                    // Surrounding spaces are dropped, so "  a,b " is sent as "a,b". An empty entry
                    // is still sent on the plain path.
                    String val = editText.getText().toString().trim();

                    if (!commaSeparatedValues) {
                        ((SimpleFilterDialogListener) listener).onFinishEditDialog(val);
                    }
                    else {
                        // On a failed check only the toast appears. The dialog still closes,
                        // because AlertDialog buttons dismiss it, and the listener is not called.
                        if (commaSeparatedValues && Utility.validateCSV(val))
                            ((SimpleFilterDialogListener) listener).onFinishEditDialog(val);
                        else
                            Toast.makeText(getActivity(), getString(R.string.invalid_csv_prompt), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Nothing to do here - just close the dialog
            }
        });

        return builder.create();
    }
}
