/*
 * A multi-select status filter built from the tractor_status string array. Row 0 is an "all"
 * switch for rows 1 and 2. selectedItems tracks which of rows 1 and 2 are on, and the click
 * handler keeps row 0 in step with them. On Done, row 1 becomes "D" and row 2 becomes "P", joined
 * with commas and sent to the listener. Checked rows are restored from the "value" argument.
 */
package com.zallara.vision2020.dialogs.filter;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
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
import java.util.Arrays;
import java.util.List;

public class TractorStatusDialog extends FilterDialog {
    ListView listView;
    ArrayAdapter<String> adapter;
    ArrayList<String> listItems;
    private Context context;
    /**
     * Holds the positions 1 and 2 only; it is created in onCreateDialog, before any click can
     * reach the handler.
     */
    List<Integer> selectedItems;
    private View mRoot;

    public TractorStatusDialog() {
        super();
    }

    public TractorStatusDialog(SimpleFilterDialogListener listener) {
        super(listener);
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
        mRoot = inflater.inflate(R.layout.dialog_filter_status, null, false);
        listView = mRoot.findViewById(R.id.lvStatus);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int pos, long l) {
                CheckedTextView ctv = view.findViewById(R.id.ctvStatus);
                // This is the tapped row's state after the tap.
                boolean checked = ctv.isChecked();
                // Row 0 sets rows 1 and 2 to its own state and rebuilds the list from scratch. Any
                // other row adds or removes its own position; remove is given Integer.valueOf(pos)
                // so it removes by value, not by index.
                if (pos==0) {
                    // Manually determine which items should be checked or unchecked
                    listView.setItemChecked(1, checked);
                    listView.setItemChecked(2, checked);

                    // Track changes
                    selectedItems.clear();
                    if (checked) {
                        selectedItems.add(1);
                        selectedItems.add(2);
                    }
                }
                else {
                    // Track changes
                    if (checked) selectedItems.add(pos);
                    else selectedItems.remove(Integer.valueOf(pos));

                    // Manually determine if the top list item (any status) should be checked or unchecked
                    boolean check = listView.isItemChecked(1) && listView.isItemChecked(2);
                    // Row 0 is on only when both rows are on; unchecking row 2, for example, also
                    // clears row 0.
                    listView.setItemChecked(0, check);
                }
            }
        });

        // The labels are copied from the string array into a list the adapter can read.
        listItems = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.tractor_status)));
        adapter = new ArrayAdapter<String>(context, R.layout.list_item_status, R.id.ctvStatus, listItems) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) convertView = inflater.inflate(R.layout.list_item_status, parent, false);

                CheckedTextView ctv = convertView.findViewById(R.id.ctvStatus);
                ctv.setText(listItems.get(position));

                // Each bind copies the ListView's checked state onto the row, so a recycled view
                // cannot show a stale mark.
                if (listView.isItemChecked(position)) ctv.setChecked(true);
                else ctv.setChecked(false);

                return convertView;
            }
        };

        listView.setAdapter(adapter);

        builder.setView(mRoot).setPositiveButton("Done", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Nothing selected gives "", row 1 alone gives "D", and both rows give "D,P".
                List<String> list = new ArrayList<>();
                if (selectedItems.contains(1)) list.add("D");
                if (selectedItems.contains(2)) list.add("P");

                // Combine all list items into one delimited string
                String val = TextUtils.join(",", list);

                if (listener != null) {
                    ((SimpleFilterDialogListener) listener).onFinishEditDialog(val);
                }
            }
        }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Nothing to do here - just close the dialog
            }
        });

        // Reset on every build, before the arguments are read, so an earlier selection does not
        // carry over.
        selectedItems = new ArrayList<>();

        // Manage bundled preselected value (if any)
        Bundle args = getArguments();
        if (args != null && args.containsKey("value")) {
            String value = args.getString("value");
            // Matching uses substrings. An empty value checks all three rows and adds [1,2]. "D"
            // checks only row 1, and "D,P" checks all three rows.
            if (value.isEmpty() || (value.contains("D") && value.contains("P"))) listView.setItemChecked(0, true);
            if (value.isEmpty() || value.contains("D")) {
                selectedItems.add(1);
                listView.setItemChecked(1, true);
            }
            if (value.isEmpty() || value.contains("P")) {
                selectedItems.add(2);
                listView.setItemChecked(2, true);
            }
        }

        return builder.create();
    }
}
