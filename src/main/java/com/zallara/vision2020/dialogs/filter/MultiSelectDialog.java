package com.zallara.vision2020.dialogs.filter;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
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

/**
 * Multi-choice list over parallel ids and labels lists. With canSelectAll, an "All" row is
 * prepended, so list positions are one higher than ids/labels indices.
 */
public class MultiSelectDialog extends FilterDialog {
    private View mRoot;
    private ArrayList<String> ids;
    private ArrayList<String> labels;
    private boolean canSelectAll;
    private ListView listView;
    private ArrayList<String> listItems;
    private ArrayList<Integer> selectedIdx;
    private Context context;

    private boolean enabled = true;

    public MultiSelectDialog() {
        
    }

    public MultiSelectDialog(FilterDialogListener listener,
                             ArrayList<String> ids, ArrayList<String> labels,
                             boolean canSelectAll) {
        super(listener);
        this.ids = ids;
        this.labels = labels;
        this.canSelectAll = canSelectAll;

        // A copy, so inserting "All" does not shift the caller's labels list.
        listItems = new ArrayList<>(labels);
        // Create an item for selecting all if 'canSelectAll' is true
        if (canSelectAll) listItems.add(0, "All");
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Recreated through the no-argument constructor (after a rotation or a restore): the
        // lists and flags come back from the state saved in onSaveInstanceState.
        if (ids == null && savedInstanceState != null) {
            ids = savedInstanceState.getStringArrayList("ids");
            labels = savedInstanceState.getStringArrayList("labels");
            listItems = savedInstanceState.getStringArrayList("listItems");
            canSelectAll = savedInstanceState.getBoolean("canSelectAll");
            enabled = savedInstanceState.getBoolean("enabled");
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        mRoot = inflater.inflate(R.layout.dialog_filter_multiselect, null, false);

        listView = mRoot.findViewById(R.id.lvMultiSelect);
        // Create the listener to detect when a CheckedTextView is clicked
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Treated as the row's new state after the click.
                boolean isChecked = ((CheckedTextView) view
                        .findViewById(R.id.ctvItem)).isChecked();
                // If there is an option to select all
                if (canSelectAll && position == 0) {
                    // Rebuilt from scratch so no index is listed twice; unchecking All leaves it
                    // empty.
                    selectedIdx.clear();
                    // Select all items
                    for (int i = 1 ; i < listView.getCount() ; i++) {
                        listView.setItemChecked(i, isChecked);
                        // i - 1 converts the list position back to an ids/labels index.
                        if (isChecked) selectedIdx.add(i - 1);
                    }
                }
                else {
                    // If 'canSelectAll', remove one from idx (accounting for 'All')
                    Integer idx = canSelectAll ? position - 1 : position;
                    // Add or remove idx from selectedIdx depending on if checked
                    if (isChecked) {
                        selectedIdx.add(idx);
                    }
                    else if (selectedIdx.contains(idx)) {
                        try {
                            // idx is an Integer, so this calls remove(Object) and removes that
                            // value; remove(int) would remove by position instead.
                            selectedIdx.remove(idx);
                        } catch (Exception e) {
                            Log.d("asdf", String.valueOf(e));
                        }
                    }
                    /* If canSelectAll, then compare selected count to id count and
                       toggle 'All' depending on result */
                    if (canSelectAll) {
                        // Compared with ids.size(), so All is checked only when every id index is
                        // selected.
                        boolean allSelected = selectedIdx.size() == ids.size();
                        listView.setItemChecked(0, allSelected);
                    }
                }
            }
        });
        // Set adapter to use a CheckedTextView
        listView.setAdapter(new ArrayAdapter<String>(context, R.layout.list_item_multiselect,
                R.id.ctvItem, listItems) {
            // Check state is read from the ListView rather than selectedIdx, so recycled rows
            // redraw correctly. enabled is applied per row so setEnabled also affects rows drawn
            // later.
            @NonNull
            public View getView(int position, View convertView, @NonNull ViewGroup parent) {
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.list_item_multiselect,
                            parent, false);
                }

                CheckedTextView textView = convertView.findViewById(R.id.ctvItem);
                textView.setText(listItems.get(position));

                // Check item if in selectedItems, otherwise uncheck
                if (listView.isItemChecked(position)) {
                    textView.setChecked(true);
                }
                else {
                    textView.setChecked(false);
                }
                textView.setEnabled(enabled);

                return convertView;
            }
        });
        listView.setEnabled(enabled);

        builder.setView(mRoot)
                .setPositiveButton("Done", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Without a listener, Done only closes the dialog.
                        if (listener != null) {
                            // Any listener that is not a SimpleFilterDialogListener is cast to
                            // CompoundFilterDialogListener.
                            if (listener instanceof SimpleFilterDialogListener) {
                                ArrayList<String> selectedIds = new ArrayList<>();
                                // Retrieve ids of "selected" items (labels may be repeated)
                                for (Integer idx : selectedIdx) {
                                    // Output follows the order in selectedIdx, not list order.
                                    // With ids [a, b, c], clicking c then a gives "c, a".
                                    selectedIds.add(ids.get(idx));
                                }
                                // Create comma delimited outputText
                                String outputText = TextUtils.join(", ", selectedIds);

                                // Send data back to Activity
                                ((SimpleFilterDialogListener) listener)
                                        .onFinishEditDialog(outputText);
                            }
                            else {
                                ArrayList<String> selectedIds = new ArrayList<>();
                                ArrayList<String> selectedLabels = new ArrayList<>();
                                // Retrieve id and label of "selected" items
                                for (Integer idx : selectedIdx) {
                                    // ids and labels share indices, so they must have the same
                                    // length and order.
                                    selectedIds.add(ids.get(idx));
                                    selectedLabels.add(labels.get(idx));
                                }
                                // Create comma delimited text
                                String idsText = TextUtils.join(", ", selectedIds);
                                String labelsText = TextUtils.join(", ", selectedLabels);

                                // Send data back to Activity
                                ((CompoundFilterDialogListener) listener)
                                        .onFinishEditDialog(idsText, labelsText);
                            }
                        }
                    }
                })

                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });

        // Created before the dialog is shown, so the click listener above always finds a list.
        selectedIdx = new ArrayList<>();
        Bundle args = getArguments();
        if (args != null && args.containsKey("value")) {
            String selectedValue = args.getString("value");
            List<String> valueIds = Arrays.asList(selectedValue.replace("[", "").replace("]", "").replace(" ", "").split(","));

            // Set 'checked' value of view items based on what is included in selectedValue
            for (int i = 0 ; i < ids.size() ; i++) {
                // An empty value checks every item. Otherwise an item is checked when its id is one
                // of the value's ids: with ids [a, b, c], "a, c" checks a and c.
                if (!selectedValue.isEmpty() && !valueIds.contains(ids.get(i))) {
                    listView.setItemChecked(canSelectAll ? i + 1 : i, false);
                }
                else {
                    selectedIdx.add(i);
                    listView.setItemChecked(canSelectAll ? i + 1 : i, true);
                }
            }

            // If selected count equals id count then check 'All'
            if (canSelectAll && selectedIdx.size() == ids.size()) {
                listView.setItemChecked(0, true);
            }
        }

        return builder.create();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putStringArrayList("ids", ids);
        outState.putStringArrayList("labels", labels);
        outState.putStringArrayList("listItems", listItems);
        outState.putBoolean("canSelectAll", canSelectAll);
        outState.putBoolean("enabled", enabled);
    }

    /**
     * Safe to call before the view exists; the field is read again whenever rows are drawn.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        if (listView != null) {
            listView.setEnabled(enabled);
        }
    }
}
