/*
 * RecyclerView adapter listing Commodity entries with serial number, description, weight,
 * dimensions and hazmat text. The constructor flag picks one of two row layouts, one for the load
 * board and one for order details. Both layouts must contain the same view IDs because a single
 * ViewHolder looks them up. onBindViewHolder hands the item at each position to the holder's
 * bindData.
 */
package com.zallara.vision2020.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zallara.vision2020.R;
import com.zallara.vision2020.Utility;
import com.zallara.vision2020.models.Commodity;

import java.util.ArrayList;

public class CommoditiesAdapter extends RecyclerView.Adapter<CommoditiesAdapter.ViewHolder> {
    /**
     * Read through unboxing in onCreateViewHolder, so it must be non-null by the time rows are
     * created.
     */
    Boolean mFromLoadBoard = false;
    Context mContext;
    ArrayList<Commodity> mList;

    public CommoditiesAdapter(Context context, ArrayList<Commodity> list, Boolean fromLoadBoard) {
        mContext = context;
        mList = list;
        mFromLoadBoard = fromLoadBoard;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ViewHolder viewHolder;
        LayoutInflater inflater = LayoutInflater.from(mContext);

        // Inflate the designated layout
        View commoditiesView =  (mFromLoadBoard) ? inflater.inflate(R.layout.list_item_load_board_commodities, parent, false) :inflater.inflate(R.layout.list_item_order_detail_commodities, parent, false);

        // Return a new holder instance
        viewHolder = new ViewHolder(commoditiesView);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        Commodity comdty = mList.get(position);

        viewHolder.bindData(comdty);
    }

    @Override
    public int getItemCount() {
        if (mList == null)
            return 0;
        return mList.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvSerialNumber;
        TextView tvDesc;
        TextView tvWgt;
        TextView tvDim;
        TextView tvHaz;


        public ViewHolder(View itemView) {
            super(itemView);
            tvSerialNumber = (TextView) itemView.findViewById(R.id.tvSerialNumber);
            tvDesc = (TextView) itemView.findViewById(R.id.tvCommodityDesc);
            tvWgt = (TextView) itemView.findViewById(R.id.tvCommodityWeight);
            tvDim = (TextView) itemView.findViewById(R.id.tvCommodityDim);
            tvHaz = (TextView) itemView.findViewById(R.id.tvCommodityHaz);
        }
        public void bindData(final Commodity comdty) {
            // A null or empty serial number hides its view. The else branch sets it visible again
            // because a recycled holder may have been hidden by an earlier item.
            if(Utility.nullToBlank(comdty.serialNumber).length() == 0)
                tvSerialNumber.setVisibility(View.GONE);
            else {
                tvSerialNumber.setVisibility(View.VISIBLE);
                tvSerialNumber.setText(comdty.serialNumber);
            }

            tvDesc.setText(comdty.description);
            // Null weight becomes blank text; the other fields are set as they are.
            tvWgt.setText(Utility.nullToBlank(comdty.weight));
            // Joins the three sizes in a fixed order: length 48, width 40 and height 36 give "48 L
            // x 40 W x 36 H".
            tvDim.setText(comdty.length + " L x " + comdty.width + " W x " + comdty.height + " H");
            tvHaz.setText(comdty.hazmat);
        }
    }
}
