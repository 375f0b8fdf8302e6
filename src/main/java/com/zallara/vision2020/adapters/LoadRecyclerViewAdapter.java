/*
 * RecyclerView adapter for the load board list; each row shows a Load's origin, destination,
 * distance, weight, dates, tractor type, estimated charge and a hazmat icon. The constructor
 * copies the items into the adapter's own Loads list, so later changes to the caller's list are
 * not seen. Row taps and call-button confirmations go to LoadBoardActivity by casting the
 * constructor's context, so that context must be that activity.
 */
package com.zallara.vision2020.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.zallara.vision2020.LoadBoardActivity;
import com.zallara.vision2020.R;
import com.zallara.vision2020.models.Load;

import java.util.ArrayList;
import java.util.List;

public class LoadRecyclerViewAdapter extends RecyclerView.Adapter<LoadRecyclerViewAdapter.ViewHolder> {
    /**
     * Owned by the adapter; its size is the row count, so code that changes it must notify the
     * adapter.
     */
    public List<Load> Loads = new ArrayList<>();
    private Context context;

    public LoadRecyclerViewAdapter(Context context, List<Load> items) {
        this.context = context;
        // Copies the element references into the adapter's list; a null items argument throws
        // here.
        this.Loads.addAll(items);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.list_item_load, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(LoadRecyclerViewAdapter.ViewHolder holder, int position) {
        final Load load = Loads.get(position);
        holder.bindData(load);
    }

    @Override
    public int getItemCount() {
        return Loads.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvDestination;
        TextView tvOrigin;
        TextView tvDistance;
        ImageView ivHazmat;
        TextView tvWeight;
        TextView tvTractor;
        TextView tvPickupDate;
        TextView tvDeliveryDate;
        TextView tvCost;
        ImageButton ibCall;
        ConstraintLayout clLoadListItem;

        public ViewHolder(View v) {
            super(v);

            tvDestination = (TextView) v.findViewById(R.id.tvDestination);
            tvOrigin = (TextView) v.findViewById(R.id.tvOrigin);
            tvDistance = (TextView) v.findViewById(R.id.tvLoadDistance);
            ivHazmat = (ImageView) v.findViewById(R.id.ivLoadHazmat);
            tvWeight = (TextView) v.findViewById(R.id.tvWeight);
            tvTractor = (TextView) v.findViewById(R.id.tvTractor);
            tvPickupDate = (TextView) v.findViewById(R.id.tvPickupDate);
            tvDeliveryDate = (TextView) v.findViewById(R.id.tvDeliveryDate);
            tvCost = (TextView) v.findViewById(R.id.tvCost);
            ibCall = (ImageButton) v.findViewById(R.id.ibCall);
            clLoadListItem = (ConstraintLayout) v.findViewById(R.id.clLoadListItem);
        }
        public void bindData(final Load load) {
            String imgName;
            // Only an exact 'Y' shows the green check; 'y', 'N' or any other character shows the
            // red cross.
            imgName = (load.hazmat == 'Y') ? "ic_check_circle_green":"ic_cancel_circle_red";
            // Finds the drawable by name at bind time; getIdentifier returns 0 if no drawable has
            // that name.
            int resID = context.getResources().getIdentifier(imgName,"drawable", context.getPackageName());

            tvDestination.setText(load.destCityState);
            tvOrigin.setText(load.originCityState);
            tvDistance.setText(load.distance);
            ivHazmat.setImageResource(resID);
            tvWeight.setText(load.weight);
            tvPickupDate.setText(load.pickupDT);
            tvDeliveryDate.setText(load.deliveryDT);
            tvTractor.setText(load.tractorType);
            tvCost.setText(load.estimatedCharge);
            // Listeners are replaced on every bind, so a recycled holder always acts on the load
            // it currently shows, captured through the final parameter.
            ibCall.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AlertDialog.Builder builder;
                    builder = new AlertDialog.Builder(context);
                    builder.setTitle("Confirm Call");
                    // The dialog shows terminalPhone, but the Call button passes the whole Load,
                    // not just the number, to CallWithLoad.
                    builder.setMessage("Call this number (" + load.terminalPhone + ")?");
                    builder.setPositiveButton("Call",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    ((LoadBoardActivity) context).CallWithLoad(load);
                                }
                            })
                            .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    //   cancel
                                }
                            })
                            .show();
                }
            });
            // A tap anywhere on the row container selects the load through the activity's
            // SelectLoad.
            clLoadListItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((LoadBoardActivity) context).SelectLoad(load);
                }
            });
        }
    }

    private interface OnLoadMoreListener {
    }
}
