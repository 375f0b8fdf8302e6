/*
 * Lists the orders of one settlement in a RecyclerView, using a row layout that holds two
 * alternative sections: a carrier section and a general one. Each bind asks UserPermissions for
 * the current role and shows only the matching section. In the carrier section, tapping the
 * document area asks the hosting SettlementsDetailActivity to download that order's attachment by
 * order id. The adapter copies the given list at construction, and the context must be a
 * SettlementsDetailActivity for that click to work.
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
import com.zallara.vision2020.SettlementsDetailActivity;
import com.zallara.vision2020.models.SettlementDetail;
import com.zallara.vision2020.permissions.UserPermissions;

import java.util.ArrayList;
import java.util.List;

public class SettlementDetailRecyclerViewAdapter extends RecyclerView.Adapter<SettlementDetailRecyclerViewAdapter.ViewHolder> {

    /**
     * Filled once by addAll in the constructor, so the adapter holds its own copy: later changes
     * to the caller's list do not show here, and a null argument throws NullPointerException.
     */
    public List<SettlementDetail> SettlementDetails = new ArrayList<>();
    private Context context;

    public SettlementDetailRecyclerViewAdapter(Context context, List<SettlementDetail> _SettlementDetails) {
        this.context = context;
        this.SettlementDetails.addAll(_SettlementDetails);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(this.context);
        View view = inflater.inflate(R.layout.list_item_settlement_detail, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.bindData(SettlementDetails.get(position));
    }

    @Override
    public int getItemCount() {
        return this.SettlementDetails.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        TextView tvOrderNum;
        TextView tvWaybill;
        TextView tvTractor;
        TextView tvGross;
        TextView tvDriver;
        TextView tvCarrierInvNum;
        TextView tvOrderNum_Carrier;
        TextView tvGross_Carrier;
        ConstraintLayout clCarrierOrderDoc;
        ConstraintLayout clSettlementsDetailListItem_Carrier;
        ConstraintLayout clSettlementsDetailListItem;


        /**
         * Looks up the views of both sections, since one inflated row can serve either role.
         */
        public ViewHolder(View itemView) {
            super(itemView);
            this.clSettlementsDetailListItem = (ConstraintLayout) itemView.findViewById(R.id.clSettlementsDetailListItem);
            this.clSettlementsDetailListItem_Carrier = (ConstraintLayout) itemView.findViewById(R.id.clSettlementsDetailListItem_Carrier);
            this.tvOrderNum = (TextView) itemView.findViewById(R.id.tvOrderNum);
            this.tvWaybill = (TextView) itemView.findViewById(R.id.tvWaybill);
            this.tvTractor = (TextView) itemView.findViewById(R.id.tvTractor);
            this.tvGross = (TextView) itemView.findViewById(R.id.tvGross);
            this.tvDriver = (TextView) itemView.findViewById(R.id.tvDriver);
            this.tvCarrierInvNum = (TextView) itemView.findViewById(R.id.tvCarrierInvNum);
            this.tvOrderNum_Carrier = (TextView) itemView.findViewById(R.id.tvOrderNum_Carrier);
            this.tvGross_Carrier = (TextView) itemView.findViewById(R.id.tvGross_Carrier);
            this.clCarrierOrderDoc = (ConstraintLayout) itemView.findViewById(R.id.clCarrierOrderDoc);
        }

        public void bindData(SettlementDetail settlementDetail) {

            // Both branches set the visibility of both sections, because a recycled row may still
            // carry the state from its last bind. The role string is compared exactly, so only
            // "Carrier" selects the carrier section.
            if (UserPermissions.getUserRole().equals("Carrier")) {

                clSettlementsDetailListItem.setVisibility(View.GONE);
                clSettlementsDetailListItem_Carrier.setVisibility(View.VISIBLE);

                tvCarrierInvNum.setText(settlementDetail.carrierInvoiceNum);
                tvOrderNum_Carrier.setText(settlementDetail.orderId);
                tvGross_Carrier.setText(settlementDetail.grossAmt);

                // The listener captures this row's settlementDetail and is replaced on each
                // carrier bind, so a recycled row downloads the order it now shows.
                clCarrierOrderDoc.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((SettlementsDetailActivity)context).DownloadOrderAttachment(settlementDetail.orderId);
                    }
                });
            }
            else {
                clSettlementsDetailListItem.setVisibility(View.VISIBLE);
                clSettlementsDetailListItem_Carrier.setVisibility(View.GONE);

                tvOrderNum.setText(settlementDetail.orderId);
                tvWaybill.setText(settlementDetail.waybill);
                // Joins tractor id and type with one space, e.g. id 512 and type "DAY" show as
                // "512 DAY"; a null part appears as the text "null" through string concatenation.
                tvTractor.setText(settlementDetail.tractorId + " " + settlementDetail.tractorType);
                tvGross.setText(settlementDetail.grossAmt);
                tvDriver.setText(settlementDetail.driverDisplay);
            }
        }
    }
    private interface OnLoadMoreListener {

    }
}
