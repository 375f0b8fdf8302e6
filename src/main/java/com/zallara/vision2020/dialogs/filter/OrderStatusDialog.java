/*
 * Lets the user tick order statuses in a checklist whose row 0 is "All" and whose rows 1 to 4 are
 * the four statuses, then sends their one-letter codes, joined by commas, to a single-string
 * listener. The "value" argument seeds the ticks. Each click keeps selectedItems and the rows'
 * checked states in step, and Done maps positions 1 to 4 to A, P, D and V.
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

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.zallara.vision2020.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class OrderStatusDialog extends FilterDialog {
    private View mRoot;
    /**
     * Row labels from the order_status string array; the click and Done code treat positions 0 to
     * 4 as All plus four statuses.
     */
    ArrayList<String> listItems;
    ListView listView;
    ArrayAdapter<String> adapter;
    private Context context;
    /**
     * List positions of the ticked statuses, only ever 1 to 4 and never 0; created fresh in
     * onCreateDialog before the dialog is returned.
     */
    List<Integer> selectedItems;

    public OrderStatusDialog() {

    }

    /**
     * Only a single-string listener fits, since Done casts the listener to that type.
     */
    public OrderStatusDialog(SimpleFilterDialogListener listener) {
        super(listener);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Saved for the adapter, which needs a context for its rows.
        this.context = context;
    }

    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        mRoot = inflater.inflate(R.layout.dialog_orders_filter_status, null, false);

        listView = mRoot.findViewById(R.id.lvOrderStatus);
        // Create listener to detect any change: 'ctvStatus' check change, 'ctvStatus'-0 -> [1,4]
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                // Determine whether selected item was checked or unchecked
                boolean isChecked = ((CheckedTextView) view
                        .findViewById(R.id.ctvStatus)).isChecked();
                // Clicked 'All'
                if (position == 0) {
                    // Set 'checked' value of items 1-4 to be equal to clicked 'All'
                    listView.setItemChecked(1, isChecked);
                    // "All" copies its state to rows 1 to 4 one at a time, and selectedItems is
                    // then rebuilt to match.
                    listView.setItemChecked(2, isChecked);
                    listView.setItemChecked(3, isChecked);
                    listView.setItemChecked(4, isChecked);

                    // Remove all other selected indices
                    selectedItems.clear();
                    // If checked, then add all indices back (1-4)
                    if (isChecked) {
                        // Clearing first keeps positions from appearing twice when All is ticked
                        // while some statuses already were.
                        selectedItems.add(1);
                        selectedItems.add(2);
                        selectedItems.add(3);
                        selectedItems.add(4);
                    }
                }
                // Clicked an individual item (1-4)
                else {
                    // Add or remove specific item (idx no. = list position)
                    if (isChecked) {
                        // The position itself is the index, since rows 1 to 4 map straight to
                        // statuses.
                        selectedItems.add(position);
                    }
                    else {
                        // The Integer cast makes remove delete the matching value instead of the
                        // element at that index. Removing 3 from [1, 3] gives [1], whereas index 3
                        // would be out of range.
                        selectedItems.remove((Integer) position);
                    }

                    // If list items 1-4 are all checked then check list item 0 => 'All'
                    boolean allChecked = listView.isItemChecked(1) &&
                            listView.isItemChecked(2) && listView.isItemChecked(3) &&
                            listView.isItemChecked(4);
                    // Unticking any status also clears "All", because allChecked is then false.
                    listView.setItemChecked(0, allChecked);
                }
            }
        });

        // Create list of strings containing the order statuses
        String[] statusArr = getResources().getStringArray(R.array.order_status);
        // Copied into an ArrayList so the adapter holds a list it can change.
        listItems = new ArrayList<>(Arrays.asList(statusArr));
        // getView ties each row's tick to the ListView's checked state, so a recycled row shows
        // the right mark after scrolling.
        adapter = new ArrayAdapter<String>(context, R.layout.list_item_status,
                R.id.ctvStatus, listItems) {
            @NonNull
            public View getView(int position, View convertView, @NonNull ViewGroup parent) {
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.list_item_status, parent,
                            false);
                }

                CheckedTextView textView = convertView.findViewById(R.id.ctvStatus);
                textView.setText(listItems.get(position));
                // If an item is marked as checked then check the item
                if (listView.isItemChecked(position)) {
                    textView.setChecked(true);
                } else {
                    textView.setChecked(false);
                }
                return convertView;
            }
        };
        listView.setAdapter(adapter);

        builder.setView(mRoot)
                .setPositiveButton("Done", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        ArrayList<String> selectedIds = new ArrayList<>();
                        // Position to code is 1 → A, 2 → P, 3 → D, 4 → V. The output follows this
                        // order, not click order: ticking Void and then Queued gives "A,V".
                        final String QUEUED = "A";
                        final String PICKED_UP = "P";
                        final String DELIVERED = "D";
                        final String VOID = "V";

                        // Determine which statuses are in 'selectedItems' and add to list
                        if (selectedItems.contains(1)) {
                            selectedIds.add(QUEUED);
                        }
                        if (selectedItems.contains(2)) {
                            selectedIds.add(PICKED_UP);
                        }
                        if (selectedItems.contains(3)) {
                            selectedIds.add(DELIVERED);
                        }
                        if (selectedItems.contains(4)) {
                            selectedIds.add(VOID);
                        }

                        // Format items to comma delimited string
                        String outputText = TextUtils.join(",", selectedIds);

                        // Send data back to Activity
                        if (listener != null) {
                            ((SimpleFilterDialogListener) listener).onFinishEditDialog(outputText);
                        }
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });

        // Initialize and retrieve current filter
        selectedItems = new ArrayList<>();
        Bundle args = getArguments();
        // Without a "value" argument every row starts unticked and selectedItems stays empty.
        if (args != null && args.containsKey("value")) {
            String selectedValue = args.getString("value");

            // If empty or contains each of the status codes, then select All
            if (selectedValue.isEmpty() ||
                    (selectedValue.contains("A") && selectedValue.contains("P") &&
                    selectedValue.contains("D") && selectedValue.contains("V"))) {
                // An empty value counts as every status, so it ticks All. So does a value holding
                // all four letters in any order, such as "V,D,P,A", while "A,D" leaves All clear.
                listView.setItemChecked(0, true);
            }
            // Set 'checked' value of list items based on selected filter
            if (selectedValue.isEmpty() || selectedValue.contains("A")) {
                // Each status matches when its letter appears anywhere in the value: "A,D" ticks
                // rows 1 and 3 and leaves selectedItems as [1, 3].
                selectedItems.add(1);
                listView.setItemChecked(1, true);
            }
            if (selectedValue.isEmpty() || selectedValue.contains("P")) {
                selectedItems.add(2);
                listView.setItemChecked(2, true);
            }
            if (selectedValue.isEmpty() || selectedValue.contains("D")) {
                selectedItems.add(3);
                listView.setItemChecked(3, true);
            }
            if (selectedValue.isEmpty() || selectedValue.contains("V")) {
                selectedItems.add(4);
                listView.setItemChecked(4, true);
            }
        }

        // The ticks are set on the ListView before the dialog is shown, so getView draws them when
        // the rows are first built.
        return builder.create();
    }
}
