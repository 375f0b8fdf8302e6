/*
 * Feeds tractor search results into a RecyclerView, one card per tractor. Each card shows type,
 * trailer, ID, distance, status, loaded and hazmat icons, plus call and map buttons. The adapter
 * copies the given items into its own Tractors list, creates holders that capture the current user
 * role, and binds each holder to a tractor as rows scroll into view. Clicks cast the stored
 * context to TractorSearchActivity, which places calls and selects map markers, so the adapter
 * must be built with that activity. Which fields show depends on the tractor's trailer data and on
 * the user role.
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

import com.zallara.vision2020.R;
import com.zallara.vision2020.TractorSearchActivity;
import com.zallara.vision2020.models.Tractor;
import com.zallara.vision2020.models.UserRole;
import com.zallara.vision2020.permissions.UserPermissions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TractorRecyclerViewAdapter extends RecyclerView.Adapter<TractorRecyclerViewAdapter.ViewHolder> {
    private Context context;
    public List<Tractor> Tractors = new ArrayList<>();

    /**
     * Copies references into a fresh list, so later changes to the caller's list do not reach the
     * adapter. Items must not be null, because addAll throws on null.
     */
    public TractorRecyclerViewAdapter(Context context, List<Tractor> items) {
        this.context = context;
        this.Tractors.addAll(items);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The role is read when each holder is created and stays with that holder. The tractor ID
        // check in bindData uses this stored role.
        UserRole userRole = UserRole.findByLabel(UserPermissions.getUserRole());

        View convertView = LayoutInflater.from(context).inflate(R.layout.list_item_tractor, parent, false);
        return new ViewHolder(convertView, userRole);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        //This method gets called by the layout manager to bind the data to the view holder for a particular position. Notice the View Holder is recycled and just binded with new data
        holder.bindData(this.Tractors.get(position));
    }

    @Override
    public int getItemCount() {
        // Counts the adapter's own copy, not the list passed to the constructor.
        return this.Tractors.size();
    }

    private interface OnLoadMoreListener {
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        ImageButton ibCall, ibMap;
        ConstraintLayout clTractorListItem;               // Tractor list item layout
        TextView tvTractorType, tvTrailerType, tvTractorId, tvTrailerTypeLabel, tvTractorIdLabel, tvTrailerLengthLabel;
        TextView tvDistance, tvStatus, tvAgent, tvDestination;
        TextView tvLoadedLabel;             // Loaded label
        TextView tvTrailerLength;           // Trailer Length label
        ImageView ivLoaded;                 // Loaded
        ImageView ivHazmat;
        /**
         * Set only by the two-argument constructor; the one-argument constructor leaves it null,
         * and bindData reads it on every bind.
         */
        UserRole userRole;

        /**
         * Looks up each child view once, so bindData can reuse them every time the holder is
         * recycled.
         */
        public ViewHolder(View itemView) {
            super(itemView);

            tvAgent = itemView.findViewById(R.id.tvAgent);
            tvDestination = itemView.findViewById(R.id.tvDestination);
            tvTractorType = itemView.findViewById(R.id.lblTractorType);
            tvTrailerType = itemView.findViewById(R.id.lblTrailerType);
            tvTrailerTypeLabel = itemView.findViewById(R.id.tvTrailerTypeLabel);
            tvTractorId = itemView.findViewById(R.id.lblTractorId);
            tvTractorIdLabel = itemView.findViewById(R.id.tvTractorIdLabel);
            tvTrailerLengthLabel = itemView.findViewById(R.id.tvTrailerLengthLabel);
            tvDistance = itemView.findViewById(R.id.tvDistance);
            tvStatus = itemView.findViewById(R.id.tvStatus);
            tvTrailerLength = itemView.findViewById(R.id.lblTrailerLength);
            tvLoadedLabel = itemView.findViewById(R.id.tvLoadedLabel);
            ivLoaded = itemView.findViewById(R.id.ivLoaded);
            ivHazmat = itemView.findViewById(R.id.ivHazmat);

            ibCall = itemView.findViewById(R.id.ibCall);
            ibMap = itemView.findViewById(R.id.ibMap);

            clTractorListItem = itemView.findViewById(R.id.clTractorListItem);
        }

        public ViewHolder(View itemView, UserRole userRole) {
            this(itemView);

            this.userRole = userRole;
        }

        public void bindData(final Tractor tractor) {
            // Only the exact char 'Y' picks the green icon; 'N', 'y' or any other value picks the
            // red one. The name is then resolved at run time to a drawable ID in this app's
            // package, and getIdentifier returns 0 when no such drawable exists.
            String loaded = tractor.loaded == 'Y' ? "ic_check_circle_green" : "ic_cancel_circle_red";
            String hazmat = tractor.hazmat == 'Y' ? "ic_check_circle_green" : "ic_cancel_circle_red";
            int idLoaded = context.getResources().getIdentifier(loaded, "drawable", context.getPackageName());
            int idHazmat = context.getResources().getIdentifier(hazmat, "drawable", context.getPackageName());

            tvAgent.setText(tractor.terminal);
            tvDestination.setText(tractor.destinationCity);
            tvTractorType.setText(tractor.tractorType);
            tvTrailerType.setText(tractor.trailerType);
            tvTractorId.setText(tractor.tractorId);
            tvTrailerLength.setText(tractor.trailerLength);
            // A distance of 12 shows as "12 mi".
            tvDistance.setText(tractor.distanceFromShipper + " mi");
            // The exact, case-sensitive status "Delivered" is shown as "Available"; every other
            // status is shown unchanged.
            tvStatus.setText(tractor.status.equals("Delivered") ? "Available" : tractor.status);
            ivLoaded.setImageResource(idLoaded);
            ivHazmat.setImageResource(idHazmat);

            // call button
            ibCall.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    AlertDialog.Builder confirmDialog = new AlertDialog.Builder(context);
                    confirmDialog.setTitle("Confirm Call");
                    confirmDialog.setMessage("Would you like to call Central Dispatch or the Tractor's Terminal?");
                    confirmDialog.setNegativeButton("Central Dispatch", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            ((TractorSearchActivity) context).CallWithTractor(tractor, context.getString(R.string.tractor_search_phone_number), "500", "List");
                        }
                    });
                    confirmDialog.setNeutralButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    confirmDialog.setPositiveButton("Terminal", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            ((TractorSearchActivity) context).CallWithTractor(tractor, tractor.terminalPhone, tractor.terminal, "List");
                        }
                    });
                    confirmDialog.show();
                }
            });

            // map button
            ibMap.setOnClickListener(new View.OnClickListener() {
                // Does the same as tapping the card itself: it selects this tractor's marker on
                // the activity's map.
                @Override
                public void onClick(View v) {
                    ((TractorSearchActivity) context).SelectMapMarkerFromList(tractor);
                }
            });

            // clicking list item
            clTractorListItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((TractorSearchActivity) context).SelectMapMarkerFromList(tractor);
                }
            });

            // trailer type and trailer length
            if (tractor.trailerType != null && !tractor.trailerType.isEmpty()) {
                // Trailer type and trailer length are shown or hidden together, based on trailer
                // type alone. Both branches set visibility because holders are recycled across
                // tractors with and without a trailer.
                tvTrailerTypeLabel.setVisibility(View.VISIBLE);
                tvTrailerType.setVisibility(View.VISIBLE);
                tvTrailerLengthLabel.setVisibility(View.VISIBLE);
                tvTrailerLength.setVisibility(View.VISIBLE);
            } else {
                tvTrailerTypeLabel.setVisibility(View.GONE);
                tvTrailerType.setVisibility(View.GONE);
                tvTrailerLengthLabel.setVisibility(View.GONE);
                tvTrailerLength.setVisibility(View.GONE);
            }

            // loaded
            if (Arrays.asList("Employee", "Agent", "Customer", "Owner").contains(UserPermissions.getUserRole())) {
                // This check reads the role afresh on each bind and matches exact strings. Any
                // other role, or a null role, hides the loaded icon and its label.
                ivLoaded.setVisibility(View.VISIBLE);
                tvLoadedLabel.setVisibility(View.VISIBLE);
            } else {
                ivLoaded.setVisibility(View.GONE);
                tvLoadedLabel.setVisibility(View.GONE);
            }

            // Is Owner or Agent?
            if (!(UserRole.AGENT.getLabel().equals(userRole.getLabel())) && !(UserRole.OWNER.getLabel().equals(userRole.getLabel()))) {
                // The tractor ID and its label are hidden for any role other than Agent or Owner,
                // compared by label. This branch only hides and never sets them visible again, so
                // the result depends on the holder's stored role, which stays fixed for the
                // holder's life.
                tvTractorId.setVisibility(View.GONE);
                tvTractorIdLabel.setVisibility(View.GONE);
            }
        }
    }
}
