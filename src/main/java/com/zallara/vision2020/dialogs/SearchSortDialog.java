/*
 * Shows a titled list of the sort labels it was built with and, when a row is tapped, reports that
 * row's position to the listener and closes itself. The labels and listener are held only in
 * instance fields, not in arguments or saved state, so only the instance that was given them has
 * them.
 */
package com.zallara.vision2020.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;

/**
 * Lists the sort columns it is given; a pick reports the column's index and closes the dialog.
 */
public class SearchSortDialog extends DialogFragment {
    private ArrayList<String> labels;
    private SearchSortDialogListener listener;

    public interface SearchSortDialogListener {
        void onFinishSearchDialog(int index);
    }

    public SearchSortDialog() {
        super();
    }

    /**
     * Both are kept by reference. A null list shows no rows, and a null listener means a tap only
     * closes the dialog.
     */
    public SearchSortDialog(ArrayList<String> labels, SearchSortDialogListener listener) {
        this.labels = labels;
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A dialog recreated by the system has neither labels nor listener and shows an empty list.
        String[] items = labels == null ? new String[0] : labels.toArray(new String[0]);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Sort By").setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // which is the tapped row's position in items, so it matches the index in labels:
                // tapping the first label reports 0.
                if (listener != null)
                    listener.onFinishSearchDialog(which);
                dismiss();
            }
        });

        return builder.create();
    }
}
