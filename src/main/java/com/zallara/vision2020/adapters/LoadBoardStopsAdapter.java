/*
 * RecyclerView adapter listing a load's stops with a role label, "city, state" and the scheduled
 * arrival. The label comes from each stop's sequence number compared with the total item count, so
 * the list should hold one stop for each sequence from 1 to n.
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
import com.zallara.vision2020.models.Stop;

import java.util.ArrayList;

public class LoadBoardStopsAdapter extends RecyclerView.Adapter<LoadBoardStopsAdapter.ViewHolder> {
    Context mContext;
    ArrayList<Stop> mList;

    public LoadBoardStopsAdapter(Context context, ArrayList<Stop> list) {
        mContext = context;
        mList = list;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(mContext);

        // Inflate the custom layout
        View stopsView = inflater.inflate(R.layout.list_item_load_board_stop, parent, false);

        // Return a new holder instance
        return new ViewHolder(stopsView);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        Stop stp = mList.get(position);

        viewHolder.bindData(stp);
    }

    @Override
    public int getItemCount() {
        if (mList == null)
            return 0;
        return mList.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvStopLabel;
        TextView tvStopCityState;
        TextView tvStopArrival;


        public ViewHolder(View itemView) {
            super(itemView);
            tvStopLabel = (TextView) itemView.findViewById(R.id.tvStopLabel);
            tvStopCityState = (TextView) itemView.findViewById(R.id.tvStopCityState);
            tvStopArrival = (TextView) itemView.findViewById(R.id.tvStopArrival);
        }
        public void bindData(final Stop stp) {
            // sequence must be a decimal integer string; any other value makes parseInt throw
            // NumberFormatException during binding.
            int seqNbr = Integer.parseInt(stp.sequence);
            String cityState= Utility.nullToBlank(stp.city) + ", " + Utility.nullToBlank(stp.state);

            // For stops numbered 1 to 4 the labels are SHIPPER, STOP 1, STOP 2 and CONSIGNEE. The
            // label follows the sequence value, not the list position. A single stop numbered "1"
            // shows SHIPPER because that test runs first.
            if(stp.sequence.equals("1"))
                tvStopLabel.setText("SHIPPER");
            else if(seqNbr == getItemCount())
                tvStopLabel.setText("CONSIGNEE");
            else
                tvStopLabel.setText("STOP " + (seqNbr-1));

            tvStopCityState.setText(cityState);
            tvStopArrival.setText(stp.schedArrivalDate);
        }
    }
}
