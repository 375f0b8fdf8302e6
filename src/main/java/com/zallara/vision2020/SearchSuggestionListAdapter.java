/*
 * Supplies Address suggestions to an autocomplete-style widget. The Filter from getFilter runs a
 * Geocoder lookup on the typed text through findLocations, and publishResults swaps the found list
 * into resultList, which getCount and getItem then read. A lookup with no matches keeps the
 * previous list and only invalidates the data set.
 */
package com.zallara.vision2020;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SearchSuggestionListAdapter extends BaseAdapter implements Filterable {
    private Context mContext;
    /**
     * Starts empty, so getCount reports 0 before any filtering. Each non-empty result replaces the
     * whole list rather than adding to it.
     */
    private List<Address> resultList = new ArrayList<>();

    public SearchSuggestionListAdapter(Context context) {
        mContext = context;
    }

    @Override
    public int getCount() {
        return resultList.size();
    }

    @Override
    public Address getItem(int position) {
        return resultList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position doubles as the id, so ids do not stay the same once resultList is
        // replaced.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        return null;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                if (constraint != null) {
                    List<Address> addresses = findLocations(mContext, constraint.toString());
                    results.values = addresses;
                    results.count = addresses.size();
                }
                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Only a non-empty list replaces resultList. On zero matches the old suggestions
                // stay in place, and observers are told the data is invalid.
                if (results != null && results.count > 0) {
                    resultList = (List<Address>) results.values;
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }
        };
    }

    /**
     * Builds the Geocoder with the locale of the current resource configuration and returns a new
     * list that is never null.
     */
    private List<Address> findLocations(Context context, String locationName) {
        List<Address> addresses = new ArrayList<>();
        Locale locale = context.getResources().getConfiguration().locale;
        Geocoder geocoder = new Geocoder(context, locale);
        try {
            // At most 15 candidates are requested. An IOException from the lookup, or no answer
            // (null), leaves the returned list empty instead of propagating.
            List<Address> found = geocoder.getFromLocationName(locationName, 15);
            for(int i = 0; found != null && i < found.size(); i++) {
                Address address = found.get(i);
                // Skip results that carry no address lines
                if(address.getMaxAddressLineIndex() != -1) {
                    addresses.add(address);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return addresses;
    }
}
