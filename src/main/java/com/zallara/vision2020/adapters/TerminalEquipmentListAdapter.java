/*
 * Binds TerminalEquipment items to list rows, each showing a count and a description. The adapter
 * keeps the caller's list in mTerminalEquipment and reads only that list to count and draw rows.
 * The super constructor is given no items, so ArrayAdapter's own storage gets entries here only
 * through add.
 */
package com.zallara.vision2020.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.zallara.vision2020.R;
import com.zallara.vision2020.models.TerminalEquipment;

import java.util.List;

public class TerminalEquipmentListAdapter extends ArrayAdapter<TerminalEquipment> {
    public List<TerminalEquipment> mTerminalEquipment;

    private Context mContext;

    public TerminalEquipmentListAdapter(Context context, List<TerminalEquipment> items) {
        super(context, R.layout.list_item_terminal_equipment);

        this.mTerminalEquipment = items;
        this.mContext = context;
    }

    /**
     * Returns zero while the list is null, so the adapter can be attached before any data arrives.
     */
    public int getCount() {
        if (mTerminalEquipment == null) {
            return 0;
        } else {
            return mTerminalEquipment.size();
        }
    }

    /**
     * Appends to the held list first, then to ArrayAdapter's storage, whose add by default tells
     * the list view to redraw.
     */
    public void add(TerminalEquipment object) {
        mTerminalEquipment.add(object);
        super.add(object);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Any exception while binding is swallowed, and the view is returned as far as it was
        // filled.
        try {
            // Get the data item for this position
            final TerminalEquipment terminalEquipment = mTerminalEquipment.get(position);

            // Use cached view if we have one
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_item_terminal_equipment, parent, false);
            }

            TextView equipCount = convertView.findViewById(R.id.equipCount);
            TextView equipDescr = convertView.findViewById(R.id.equipDescr);

            equipCount.setText(terminalEquipment.count);
            equipDescr.setText(terminalEquipment.equipmentDescr);

        } catch (Exception e) {
            // Ignore errors while binding the row
        }

        return convertView;
    }
}
