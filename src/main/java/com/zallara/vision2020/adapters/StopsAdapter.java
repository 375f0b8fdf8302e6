/*
 * Shows an order's stops in a RecyclerView, each row holding a stop-type label, a multi-line
 * address block, scheduled and actual arrival dates, and an upper-cased status. The doubleListView
 * flag picks the shorter truncation limits, and loadBoardView replaces the stop name with "city,
 * state zip"; both flags are fixed at construction. The stop-type label compares each stop's
 * sequence number with getItemCount, so the labels rely on sequences running from 1 up to the list
 * size.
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

public class StopsAdapter extends RecyclerView.Adapter<StopsAdapter.ViewHolder> {

    ArrayList<Stop> mList;
    Context mContext;
    private boolean doubleListView;
    /**
     * Left false by the three-argument constructor, so only the four-argument constructor can turn
     * on the load-board name.
     */
    private boolean loadBoardView;

    public StopsAdapter(Context mContext, ArrayList<Stop> list, boolean doubleListView) {
        this.mContext = mContext;
        this.mList = list;
        this.doubleListView = doubleListView;
    }

    public StopsAdapter(Context mContext, ArrayList<Stop> list, boolean doubleListView, boolean loadBoardView) {
        this(mContext, list, doubleListView);
        this.loadBoardView = loadBoardView;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(this.mContext);
        View view = inflater.inflate(R.layout.list_item_order_detail_stop, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        viewHolder.bindData(mList.get(position));
    }

    @Override
    public int getItemCount() {
        return mList == null ? 0 : mList.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvStopSchedLabel;
        TextView tvStopAdd;
        TextView tvStopSched;
        TextView tvStopActual;
        TextView tvStopStatus;
        TextView tvStopTypeLabel;

        public ViewHolder(View itemView) {
            super(itemView);
            tvStopSchedLabel = (TextView) itemView.findViewById(R.id.tvStopSchedLabel);
            tvStopAdd = (TextView) itemView.findViewById(R.id.tvStopAdd);
            tvStopSched = (TextView) itemView.findViewById(R.id.tvStopSched);
            tvStopActual = (TextView) itemView.findViewById(R.id.tvStopActual);
            tvStopStatus = (TextView) itemView.findViewById(R.id.tvStopStatus);
            tvStopTypeLabel = (TextView) itemView.findViewById(R.id.tvStopType);
        }

        public void bindData(Stop stop) {
            // The sequence must be a numeric string, because parseInt throws NumberFormatException
            // otherwise; it is also compared as text with "1" below.
            int stopNum = Integer.parseInt(stop.sequence);
            String name;
            if (loadBoardView) {
                name = Utility.nullToBlank(stop.city) + ", " + Utility.nullToBlank(stop.state) + " " + Utility.nullToBlank(stop.zip);
            } else {
                name = Utility.nullToBlank(stop.name);
            }
            String add = Utility.nullToBlank(stop.address);
            String city = Utility.nullToBlank(stop.city);
            String state = Utility.nullToBlank(stop.state);
            String zip = Utility.nullToBlank(stop.zip);
            String phone = Utility.nullToBlank(stop.phone);

            // Sequence "1" is always the shipper, even in a one-stop list. Otherwise the stop
            // whose number equals the row count is the consignee, and the rest are numbered from
            // 1; with three stops, sequences 1, 2 and 3 read SHIPPER, STOP 1 and CONSIGNEE. The
            // schedule label reads SCHED only for the first stop.
            if (stop.sequence.equals("1")) {
                tvStopSchedLabel.setText("SCHED ");
                tvStopTypeLabel.setText("SHIPPER");
            } else {
                tvStopSchedLabel.setText("ACTUAL ");
                if (stopNum == getItemCount()) {
                    tvStopTypeLabel.setText("CONSIGNEE");
                } else {
                    tvStopTypeLabel.setText("STOP " + (stopNum - 1));
                }

            }

            // Single-list rows allow longer names and addresses than double-list rows. A
            // 40-character name becomes its first 32 characters plus "..." in a single list and
            // its first 23 plus "..." in a double list, and a 40-character address in a single
            // list keeps 33. Only the name and street line are cut; city, state, zip and phone are
            // not.
            if (!doubleListView && name.length() > 33) {
                name = name.substring(0, 32) + "...";
            } else if (doubleListView && name.length() > 22) {
                name = name.substring(0, 23) + "...";
            }

            if (!doubleListView && add.length() > 32) {
                add = add.substring(0, 33) + "...";
            } else if (doubleListView && add.length() > 22) {
                add = add.substring(0, 23) + "...";
            }


            String fullAdd = name + "\n" + add + "\n" + city + ", " + state + " " + zip + "\n" + phone;
            tvStopAdd.setText(fullAdd);
            tvStopSched.setText(stop.schedArrivalDate);
            tvStopActual.setText(stop.actualArrivalDate);
            // The status goes through nullToBlank before toUpperCase, since calling toUpperCase
            // directly on a null status would throw; the two dates are passed to setText
            // unchanged.
            tvStopStatus.setText(Utility.nullToBlank(stop.status).toUpperCase());
        }
    }
}
