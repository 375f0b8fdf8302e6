/*
 * RecyclerView adapter that shows each OtherCharges entry as a row with a label and a dollar
 * amount. onCreateViewHolder inflates the row layout, and onBindViewHolder passes the item at that
 * position to the holder's bindData. The list given to the constructor is kept by reference, not
 * copied.
 */
package com.zallara.vision2020.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zallara.vision2020.R;
import com.zallara.vision2020.models.OtherCharges;

import java.util.ArrayList;

public class ChargesAdapter extends RecyclerView.Adapter<ChargesAdapter.ViewHolder> {
    Context mContext;
    ArrayList<OtherCharges> mList;

    public ChargesAdapter(Context context, ArrayList<OtherCharges> list) {
        mContext = context;
        mList = list;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ChargesAdapter.ViewHolder viewHolder;
        LayoutInflater inflater = LayoutInflater.from(mContext);

        // Inflate the custom layout
        View chargesView = inflater.inflate(R.layout.list_item_order_detail_charges, parent, false);

        // Return a new holder instance
        viewHolder = new ChargesAdapter.ViewHolder(chargesView);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        OtherCharges charges = mList.get(position);

        viewHolder.bindData(charges);
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows instead of throwing.
        if (mList == null)
            return 0;
        return mList.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvLabel;
        TextView tvAmount;


        public ViewHolder(View itemView) {
            super(itemView);
            tvLabel = (TextView) itemView.findViewById(R.id.tvChargeLabel);
            tvAmount = (TextView) itemView.findViewById(R.id.tvChargeAmount);

        }
        public void bindData(final OtherCharges charges) {
            String Amount = charges.amount;
            // Adds a "$" prefix unless the amount already contains one anywhere: "25.00" shows as
            // "$25.00", and "$25.00" is left as it is.
            String amt = Amount.contains("$") ? Amount : "$" + Amount;
            tvLabel.setText(charges.label);
            tvAmount.setText(amt);
        }
    }
}
