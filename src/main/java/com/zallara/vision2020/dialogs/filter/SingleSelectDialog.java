/*
 * A single-choice list dialog: it shows the labels it was built with, remembers which row the user
 * tapped, and on Done reports the id at that row to the listener. A Compound listener also gets
 * the label at that row. The ids and labels lists run in parallel, so index i in each describes
 * the same row, and selectedIdx indexes into both. A row is preselected from the "value" argument,
 * and the enabled flag decides whether the list and its rows take input.
 */
package com.zallara.vision2020.dialogs.filter;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.zallara.vision2020.R;

import java.util.ArrayList;

public class SingleSelectDialog extends FilterDialog {
    private ListView listView;
    private ArrayList<String> labels;
    private ArrayList<String> ids;
    /**
     * Null means nothing is picked; Done then sends empty strings instead of reading the lists.
     */
    private Integer selectedIdx;
    /**
     * Captured in onAttach, which the fragment lifecycle runs before onCreateDialog, so the
     * adapter can use it.
     */
    private Context context;
    private View mRoot;
    /**
     * Starts true; getView reads it for every row and onCreateDialog applies it to the ListView,
     * so a call to setEnabled made before the dialog is built still takes effect.
     */
    private boolean enabled = true;

    public SingleSelectDialog() {
        super();
    }

    /**
     * The two lists are kept as given and must be the same length, because Done reads both at one
     * index.
     */
    public SingleSelectDialog(FilterDialogListener listener, ArrayList<String> ids, ArrayList<String> labels) {
        super(listener);
        this.ids = ids;
        this.labels = labels;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        //inflate the dialog's view
        LayoutInflater inflater = getActivity().getLayoutInflater();
        mRoot = inflater.inflate(R.layout.dialog_filter_singleselect, null, false);
        listView = mRoot.findViewById(R.id.lvSingleSelect);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int pos, long l) {
                // Only the position is stored here; Done turns it into an id and label.
                selectedIdx = pos;
            }
        });

        // Rows are drawn from labels, and each row's check mark is read back from the ListView, so
        // a recycled view shows the current pick rather than an old one.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, R.layout.list_item_singleselect, R.id.ctvItem, labels) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) convertView = inflater.inflate(R.layout.list_item_singleselect, parent, false);

                CheckedTextView ctv = convertView.findViewById(R.id.ctvItem);
                ctv.setText(labels.get(position));

                // The CheckedTextView is set both ways on every bind, because a reused view may
                // still carry the checked state of another row.
                if (listView.isItemChecked(position)) ctv.setChecked(true);
                else ctv.setChecked(false);
                ctv.setEnabled(enabled);

                return convertView;
            }
        };

        listView.setAdapter(adapter);
        listView.setEnabled(enabled);

        builder.setView(mRoot).setPositiveButton("Done", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null) {
                    if (listener instanceof SimpleFilterDialogListener) {
                        // With no pick, a Simple listener receives an empty string.
                        if (selectedIdx != null)
                            ((SimpleFilterDialogListener) listener).onFinishEditDialog(ids.get(selectedIdx));
                        else
                            ((SimpleFilterDialogListener) listener).onFinishEditDialog("");
                    }
                    else {
                        // Any listener that is not Simple is treated as Compound and receives the
                        // id and label from the same index.
                        if (selectedIdx != null)
                            ((CompoundFilterDialogListener) listener).onFinishEditDialog(ids.get(selectedIdx), labels.get(selectedIdx));
                        else
                            ((CompoundFilterDialogListener) listener).onFinishEditDialog("", "");
                    }
                }
            }
        }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Nothing to do here - just close the dialog
            }
        });

        // Manage bundled preselected value (if any)
        selectedIdx = null;
        // Each id found as a substring of the value is checked, and selectedIdx ends on the last
        // match. For example, value "12" with ids ["1","7","12"] matches i=0 and i=2, so the index
        // ends at 2.
        Bundle args = getArguments();
        if (args != null && args.containsKey("value")) {
            String value = args.getString("value");
            for (int i = 0; i < ids.size(); i++) {
                if (value.contains(ids.get(i))) {
                    selectedIdx = i;
                    listView.setItemChecked(i, true);
                }
                else {
                    listView.setItemChecked(i, false);
                }
            }
        }

        return builder.create();
    }

    /**
     * Stores the flag, and applies it to the ListView at once if that exists; rows pick it up on
     * their next getView.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        if (listView != null) listView.setEnabled(enabled);
    }
}
