/*
 * Displays one of three pending earning or deduction lists, chosen by the listType key passed to
 * the constructor. The matching field is set to the caller's list itself, not a copy, and the
 * other two stay empty. getItemCount, onBindViewHolder and bindData all branch on listType again
 * on every call, so the three must agree on the same keys. Each row shows date, upper-cased
 * description, tractor, driver and amount, and shows paid amount and balance only for the two
 * deduction kinds.
 */
package com.zallara.vision2020.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.zallara.vision2020.R;
import com.zallara.vision2020.models.PendingEarningDeduction;

import java.util.ArrayList;
import java.util.List;

public class PendingSummaryDetailRecyclerViewAdapter extends RecyclerView.Adapter<PendingSummaryDetailRecyclerViewAdapter.ViewHolder> {

    /**
     * Each list starts empty; only the one matching listType is replaced, and it shares the
     * caller's instance, so the caller's edits show after a notify call.
     */
    public List<PendingEarningDeduction> pendingDeductionList = new ArrayList<>();
    public List<PendingEarningDeduction> pendingOnHoldDeducList = new ArrayList<>();
    public List<PendingEarningDeduction> pendingEarningList = new ArrayList<>();
    private Context context;
    /**
     * Public and read on every count and bind, so changing it switches which list the adapter
     * reads.
     */
    public String listType;

    public PendingSummaryDetailRecyclerViewAdapter(Context context, String listType, List<PendingEarningDeduction> pendingList) {
        this.context = context;
        this.listType = listType;
        // A listType matching none of the three keys leaves all three lists empty.
        if ("mPendingDeductionsList".equals(listType)) {
            this.pendingDeductionList = pendingList;
        } else if ("mPendingOnHoldDeducList".equals(listType)) {
            this.pendingOnHoldDeducList = pendingList;
        } else if ("mPendingEarningsList".equals(listType)) {
            this.pendingEarningList = pendingList;
        }
    }

    @NonNull
    @Override
    public PendingSummaryDetailRecyclerViewAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(context).inflate(R.layout.list_item_pending_detail, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull PendingSummaryDetailRecyclerViewAdapter.ViewHolder holder, int position) {
        // Picks the same list getItemCount measured, so position always indexes the list that set
        // the row count.
        if ("mPendingDeductionsList".equals(listType)) {
            holder.bindData(pendingDeductionList.get(position));
        } else if ("mPendingOnHoldDeducList".equals(listType)) {
            holder.bindData(pendingOnHoldDeducList.get(position));
        } else if ("mPendingEarningsList".equals(listType)) {
            holder.bindData(pendingEarningList.get(position));
        }
    }

    @Override
    public int getItemCount() {
        if ("mPendingDeductionsList".equals(listType)) {
            return pendingDeductionList.size();
        } else if ("mPendingOnHoldDeducList".equals(listType)) {
            return pendingOnHoldDeducList.size();
        } else if ("mPendingEarningsList".equals(listType)) {
            return pendingEarningList.size();
        }
        // Reached only when listType matches none of the three keys.
        return -1;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvTransactionDate, tvDeductionDescr, tvTractorId, tvDriverId, tvAmount, tvPaidAmount,
                tvBalance, tvPaidAmountLabel, tvBalanceLabel;
        ConstraintLayout clPendingDetailListItem;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            clPendingDetailListItem = (ConstraintLayout) itemView.findViewById(R.id.clPendingDetailListItem);
            tvTransactionDate = (TextView) itemView.findViewById(R.id.tvTransactionDate);
            tvDeductionDescr = (TextView) itemView.findViewById(R.id.tvDeductionDescr);
            tvTractorId = (TextView) itemView.findViewById(R.id.tvTractorId);
            tvDriverId = (TextView) itemView.findViewById(R.id.tvDriverId);
            tvAmount = (TextView) itemView.findViewById(R.id.tvAmount);
            tvPaidAmount = (TextView) itemView.findViewById(R.id.tvPaidAmount);
            tvBalance = (TextView) itemView.findViewById(R.id.tvBalance);
            tvPaidAmountLabel = (TextView) itemView.findViewById(R.id.tvPaidAmountLabel);
            tvBalanceLabel = (TextView) itemView.findViewById(R.id.tvBalanceLabel);
        }

        public void bindData(final PendingEarningDeduction ped) {
            // The row container is made visible on every bind.
            clPendingDetailListItem.setVisibility(View.VISIBLE);
            tvTransactionDate.setText(ped.transactionDate);
            tvDeductionDescr.setText(ped.description.toUpperCase());
            tvTractorId.setText(ped.tractorId);
            tvDriverId.setText(ped.driverId);
            tvAmount.setText(ped.amount);
            // Earnings rows hide the paid amount and balance pairs, and deduction rows show and
            // fill them. Both branches set visibility explicitly, so a recycled row never keeps
            // the state of the row it showed before.
            if ("mPendingEarningsList".equals(listType)) {
                tvPaidAmountLabel.setVisibility(View.GONE);
                tvPaidAmount.setVisibility(View.GONE);
                tvBalanceLabel.setVisibility(View.GONE);
                tvBalance.setVisibility(View.GONE);
            } else {
                tvPaidAmountLabel.setVisibility(View.VISIBLE);
                tvPaidAmount.setVisibility(View.VISIBLE);
                tvBalanceLabel.setVisibility(View.VISIBLE);
                tvBalance.setVisibility(View.VISIBLE);
                tvPaidAmount.setText(ped.paidAmount);
                tvBalance.setText(ped.balance);
            }

        }
    }
}
