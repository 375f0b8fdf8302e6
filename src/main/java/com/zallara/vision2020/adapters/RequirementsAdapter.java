/*
 * Shows customer requirements in a RecyclerView, each row giving a requirement's label, value,
 * percentage and amount as text. onCreateViewHolder inflates a row and caches its four TextViews,
 * and onBindViewHolder copies the entry at that position into them.
 */
package com.zallara.vision2020.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zallara.vision2020.R;
import com.zallara.vision2020.models.CustomerRequirement;

import java.util.ArrayList;

public class RequirementsAdapter extends RecyclerView.Adapter<RequirementsAdapter.ViewHolder> {

    ArrayList<CustomerRequirement> mList;
    Context mContext;

    public RequirementsAdapter(Context mContext, ArrayList<CustomerRequirement> list) {
        this.mContext = mContext;
        this.mList = list;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(this.mContext);
        View view = inflater.inflate(R.layout.list_item_order_detail_requirements, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        viewHolder.bindData(mList.get(position));
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows, so the adapter can be built before the data arrives
        // without getItemCount throwing.
        return mList == null ? 0 : mList.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvLabel;
        TextView tvValue;
        TextView tvPercent;
        TextView tvAmount;

        public ViewHolder(View itemView) {
            super(itemView);
            tvLabel = (TextView) itemView.findViewById(R.id.tvRequirementLabel);
            tvValue = (TextView) itemView.findViewById(R.id.tvRequirementValue);
            tvPercent = (TextView) itemView.findViewById(R.id.tvRequirementPercent);
            tvAmount = (TextView) itemView.findViewById(R.id.tvRequirementAmount);
        }

        /**
         * The fields are shown exactly as given, with no formatting or rounding; a null field
         * leaves its TextView empty.
         */
        public void bindData(CustomerRequirement requirement) {
            tvLabel.setText(requirement.label);
            tvValue.setText(requirement.value);
            tvAmount.setText(requirement.amount);
            tvPercent.setText(requirement.percentage);
        }
    }
}
