/*
 * Lists pending payee summaries in a RecyclerView, one inflated row per PendingSummary, and
 * reports a tapped row back to the hosting SettlementsActivity through selectPending. RecyclerView
 * asks getItemCount for the row count, onCreateViewHolder builds each row and caches its views in
 * a ViewHolder, and onBindViewHolder fills that holder from the entry at the given position. The
 * context passed in must be a SettlementsActivity, because the click handler casts it.
 */
package com.zallara.vision2020.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.zallara.vision2020.R;
import com.zallara.vision2020.SettlementsActivity;
import com.zallara.vision2020.models.PendingSummary;

import java.util.ArrayList;
import java.util.List;

public class PendingSummaryRecyclerViewAdapter extends RecyclerView.Adapter<PendingSummaryRecyclerViewAdapter.ViewHolder> {

    /**
     * The constructor replaces this empty list with the caller's list reference rather than a
     * copy, so later changes to the caller's list are what the adapter shows; a null list makes
     * getItemCount throw NullPointerException.
     */
    public List<PendingSummary> pendingSummaries = new ArrayList<PendingSummary>();
    private Context context;

    public PendingSummaryRecyclerViewAdapter(Context context, List<PendingSummary> _pendingSummaries) {
        this.context = context;
        this.pendingSummaries = _pendingSummaries;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(this.context);
        // Passing the parent with attachToRoot false lets the row take its layout params from the
        // RecyclerView while leaving the attaching to the RecyclerView itself.
        View view = inflater.inflate(R.layout.list_item_pending_summary, parent, false);
        return new PendingSummaryRecyclerViewAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.bindData(pendingSummaries.get(position));
    }

    @Override
    public int getItemCount() {
        return this.pendingSummaries.size();
    }

    /**
     * Looks up the row's views once at creation, so rebinding a recycled row only sets text and
     * the click listener.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        TextView tvPayeeId;
        TextView tvPayeeName;
        TextView tvPayeeTerminal;
        TextView tvUnpaidSettlements;
        TextView tvPendingDeductions;
        TextView tvPDOnHold;
        TextView tvPendingEarnings;
        TextView tvDifference;
        ConstraintLayout clPendingSummaryListItem;

        public ViewHolder(View itemView) {
            super(itemView);
            this.tvPayeeId = (TextView) itemView.findViewById(R.id.tvPayeeId);
            this.tvPayeeName = (TextView) itemView.findViewById(R.id.tvPayeeName);
            this.tvPayeeTerminal = (TextView) itemView.findViewById(R.id.tvPayeeTerminal);
            this.tvUnpaidSettlements = (TextView) itemView.findViewById(R.id.tvUnpaidSettlements);
            this.tvPendingDeductions = (TextView) itemView.findViewById(R.id.tvPendingDeductions);
            this.tvPDOnHold = (TextView) itemView.findViewById(R.id.tvPDOnHold);
            this.tvPendingEarnings = (TextView) itemView.findViewById(R.id.tvPendingEarnings);
            this.tvDifference = (TextView) itemView.findViewById(R.id.tvDifference);
            this.clPendingSummaryListItem = (ConstraintLayout) itemView.findViewById(R.id.clPendingSummaryListItem);
        }

        /**
         * Copies the entry's display strings into the row as they are, except that the payee id is
         * wrapped in parentheses, e.g. 1042 shows as "(1042)". The click listener is replaced on
         * every bind, so a recycled row always selects the entry it now shows.
         */
        public void bindData(PendingSummary pendingSummary) {
            tvPayeeId.setText("(" + pendingSummary.payeeId + ")");
            tvPayeeName.setText(pendingSummary.payeeName);
            tvPayeeTerminal.setText(pendingSummary.terminalId);
            tvUnpaidSettlements.setText(pendingSummary.unpaidSettlementsDisplay);
            tvPendingDeductions.setText(pendingSummary.pendingDeductionsDisplay);
            tvPDOnHold.setText(pendingSummary.onHoldDeductionsDisplay);
            tvPendingEarnings.setText(pendingSummary.pendingEarningsDisplay);
            tvDifference.setText(pendingSummary.differenceDisplay);
            clPendingSummaryListItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((SettlementsActivity)context).selectPending(pendingSummary);
                }
            });
        }
    }
}
