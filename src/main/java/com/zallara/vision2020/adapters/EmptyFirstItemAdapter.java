/*
 * Spinner adapter whose element 0 acts as a placeholder. When selected it is drawn in the hint
 * colour, and in the open dropdown it shrinks to a 1-pixel row so it is hard to pick. Callers put
 * the placeholder first in the list or array.
 */
package com.zallara.vision2020.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.zallara.vision2020.R;

import java.util.Arrays;
import java.util.List;

public class EmptyFirstItemAdapter extends ArrayAdapter<String> {
    public EmptyFirstItemAdapter(Context context, List<String> objects) {
        super(context, android.R.layout.simple_spinner_item, objects);
        setDropDownViewResource(R.layout.simple_dropdown_item);
    }

    public EmptyFirstItemAdapter(Context context, String[] objects) {
        // Arrays.asList gives a fixed-size view of the array, so adding or removing items through
        // this adapter throws UnsupportedOperationException.
        this(context, Arrays.asList(objects));
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        View dropdown = super.getDropDownView(position, convertView, parent);
        ViewGroup.LayoutParams layoutParams = dropdown.getLayoutParams();
        // Other rows are reset to WRAP_CONTENT because dropdown views are recycled, and one may
        // earlier have been the collapsed first row.
        layoutParams.height = position == 0 ? 1 : ViewGroup.LayoutParams.WRAP_CONTENT;
        dropdown.setLayoutParams(layoutParams);
        return dropdown;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.simple_dropdown_item, parent, false);
        }

        TextView text1 = (TextView) convertView.findViewById(R.id.text1);


        // The colour is set on the view before super.getView fills in the text for this position.
        if (position == 0) {
            text1.setTextColor(ResourcesCompat.getColor(parent.getContext().getResources(), R.color.colorTextHint, null));
        } else {
            text1.setTextColor(ResourcesCompat.getColor(parent.getContext().getResources(), R.color.colorTextDark, null));
        }

        return super.getView(position, convertView, parent);
    }
}
