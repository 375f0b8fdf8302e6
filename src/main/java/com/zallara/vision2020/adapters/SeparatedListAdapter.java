/*
 * Flattens several list adapters into one, each section preceded by a header row. Every lookup
 * walks the sections in order and subtracts each section's size, its rows plus one header, until
 * the position falls inside one. View types number the header 0 and shift each section's own types
 * past those of earlier sections, so recycled views never cross sections.
 */
package com.zallara.vision2020.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zallara.vision2020.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows sections one after another, each as a header row followed by its adapter's rows. Sections
 * must be added before the adapter is set on a list.
 */
public class SeparatedListAdapter extends BaseAdapter {
    private static final int TYPE_HEADER = 0;

    private Context context;
    /**
     * Parallel lists: headers.get(i) titles sections.get(i).
     */
    private List<String> headers = new ArrayList<>();
    private List<Adapter> sections = new ArrayList<>();

    public SeparatedListAdapter(Context context) {
        this.context = context;
    }

    public void addSection(String header, Adapter adapter) {
        headers.add(header);
        sections.add(adapter);
    }

    @Override
    public int getCount() {
        int count = 0;
        // Example: sections of 3 and 0 rows give 4 + 1 = 5, because an empty section still shows
        // its header.
        for (Adapter adapter : sections)
            count += adapter.getCount() + 1;
        return count;
    }

    @Override
    public Object getItem(int position) {
        for (int i = 0; i < sections.size(); i++) {
            int size = sections.get(i).getCount() + 1;
            // Example: sections of 2 and 3 rows at position 4: the first size is 3 and 4 is not
            // below it, so position becomes 1 in the second section, which returns that section's
            // item 0.
            if (position == 0) return headers.get(i);
            if (position < size) return sections.get(i).getItem(position - 1);
            position -= size;
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // The header type plus the types of every section
        int count = 1;
        for (Adapter adapter : sections)
            count += adapter.getViewTypeCount();
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        // Section types start at 1. Example: if the first section has 2 types and the second has
        // 1, the first uses 1 and 2 and the second uses 3.
        int type = TYPE_HEADER + 1;
        for (Adapter adapter : sections) {
            int size = adapter.getCount() + 1;
            if (position == 0) return TYPE_HEADER;
            if (position < size) return type + adapter.getItemViewType(position - 1);
            position -= size;
            type += adapter.getViewTypeCount();
        }
        // Reached only for a position past the last row.
        return IGNORE_ITEM_VIEW_TYPE;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        // Headers are the only disabled rows, so they cannot be clicked.
        return getItemViewType(position) != TYPE_HEADER;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        for (int i = 0; i < sections.size(); i++) {
            Adapter adapter = sections.get(i);
            int size = adapter.getCount() + 1;
            if (position == 0) {
                // The header type is separate from every section type, so a recycled view passed
                // here is always a header view.
                if (convertView == null)
                    convertView = LayoutInflater.from(context).inflate(R.layout.list_header, parent, false);
                ((TextView) convertView.findViewById(R.id.tvListHeader)).setText(headers.get(i));
                return convertView;
            }
            // Row views come from the section's adapter at the position local to that section.
            if (position < size) return adapter.getView(position - 1, convertView, parent);
            position -= size;
        }
        return null;
    }
}
