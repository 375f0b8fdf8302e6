/*
 * Lists settlements in a RecyclerView, one row per Settlement, and routes taps back to the hosting
 * SettlementsActivity. Three document areas in each row request an attachment download, and the
 * row itself selects the settlement when it has orders. The adapter copies the given list at
 * construction. Each bind fills the text and sets the click handlers, then sets visibility from
 * the current role in UserPermissions and the row colour from the settlement's hasOrders flag. The
 * context must be a SettlementsActivity, because every handler casts it.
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
import com.zallara.vision2020.models.Settlement;
import com.zallara.vision2020.permissions.UserPermissions;

import java.util.ArrayList;
import java.util.List;

public class SettlementRecyclerViewAdapter extends RecyclerView.Adapter<SettlementRecyclerViewAdapter.ViewHolder> {

    /**
     * Filled by addAll in the constructor, so the adapter keeps its own copy, and a null argument
     * throws NullPointerException.
     */
    public List<Settlement> Settlements = new ArrayList<>();
    private Context context;

    public SettlementRecyclerViewAdapter(Context context, List<Settlement> _Settlements) {
        this.context = context;
        this.Settlements.addAll(_Settlements);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(this.context);
        View view = inflater.inflate(R.layout.list_item_settlement, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.bindData(Settlements.get(position));
    }

    @Override
    public int getItemCount() {
        return this.Settlements.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        TextView tvCheckDate;
        TextView tvCheckNumber;
        TextView tvPayee;
        TextView tvGross;
        TextView tvDeduct;
        TextView tvReimburse;
        TextView tvNet;
        TextView tvQPExpressCode;
        ConstraintLayout clTractorDoc;
        ConstraintLayout clSettlementDoc;
        ConstraintLayout clDriverDoc;
        ConstraintLayout clSettlementsListItem;

        public ViewHolder(View itemView) {
            super(itemView);

            this.tvCheckDate = (TextView) itemView.findViewById(R.id.tvCheckDate);
            this.tvCheckNumber = (TextView) itemView.findViewById(R.id.tvCheckNumber);
            this.tvPayee = (TextView) itemView.findViewById(R.id.tvPayee);
            this.tvGross = (TextView) itemView.findViewById(R.id.tvGross);
            this.tvDeduct = (TextView) itemView.findViewById(R.id.tvDeduct);
            this.tvReimburse = (TextView) itemView.findViewById(R.id.tvReimburse);
            this.tvNet = (TextView) itemView.findViewById(R.id.tvNet);
            this.tvQPExpressCode = (TextView) itemView.findViewById(R.id.tvQPExpressCode);
            this.clTractorDoc = (ConstraintLayout) itemView.findViewById(R.id.clTractorDoc);
            this.clSettlementDoc = (ConstraintLayout) itemView.findViewById(R.id.clSettlementDoc);
            this.clDriverDoc = (ConstraintLayout) itemView.findViewById(R.id.clDriverDoc);
            this.clSettlementsListItem = (ConstraintLayout) itemView.findViewById(R.id.clSettlementsListItem);
        }

        public void bindData(Settlement settlement) {
            tvCheckDate.setText(settlement.checkDate);
            tvCheckNumber.setText(settlement.checkNum);
            // Shows the payee as the name followed by the id in parentheses, e.g. name "X" and id
            // 77 show as "X (77)".
            tvPayee.setText(settlement.payeeName + " (" + settlement.payeeId + ")");
            tvGross.setText(settlement.grossAmt);
            tvDeduct.setText(settlement.deductions);
            tvReimburse.setText(settlement.reimbursements);
            tvNet.setText(settlement.net);
            tvQPExpressCode.setText(settlement.qpExpressCode);
            // Each document area passes its own code to DownloadAttachment along with the same
            // settlement: 2 for the tractor area, 1 for the settlement area and 3 for the driver
            // area. The listeners are replaced on every bind, so a recycled row acts on its
            // current settlement.
            clTractorDoc.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((SettlementsActivity)context).DownloadAttachment(settlement, 2);
                }
            });
            clSettlementDoc.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((SettlementsActivity)context).DownloadAttachment(settlement, 1);
                }
            });
            clDriverDoc.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((SettlementsActivity)context).DownloadAttachment(settlement, 3);
                }
            });
            // Carriers see the QP express code and its label but not the tractor and driver
            // document areas, and other roles see the reverse. Both branches set every one of
            // these views, because a recycled row may keep the visibility from its previous bind.
            if (UserPermissions.getUserRole().equals("Carrier")) {
                this.itemView.findViewById(R.id.tvQPExpressCodeLabel).setVisibility(View.VISIBLE);
                this.tvQPExpressCode.setVisibility(View.VISIBLE);
                clTractorDoc.setVisibility(View.GONE);
                clDriverDoc.setVisibility(View.GONE);
            }
            else {
                this.itemView.findViewById(R.id.tvQPExpressCodeLabel).setVisibility(View.GONE);
                this.tvQPExpressCode.setVisibility(View.GONE);
                clTractorDoc.setVisibility(View.VISIBLE);
                clDriverDoc.setVisibility(View.VISIBLE);
            }

            // Only the exact string "Y" makes the row selectable. Any other value, including a
            // lower-case "y", gives the gray background and clears the click listener; clearing is
            // needed so a recycled row does not keep the previous settlement's selection handler.
            // A null hasOrders throws NullPointerException.
            if (settlement.hasOrders.equals("Y")) {
                clSettlementsListItem.setBackgroundColor(context.getResources().getColor(R.color.colorOverlay));
                clSettlementsListItem.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((SettlementsActivity)context).SelectSettlement(settlement);
                    }
                });
            }
            else {
                clSettlementsListItem.setBackgroundColor(context.getResources().getColor(R.color.colorLightGray));
                clSettlementsListItem.setOnClickListener(null);
            }
        }
    }
    private interface OnLoadMoreListener {

    }
}
