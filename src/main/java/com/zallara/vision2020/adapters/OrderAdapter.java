/*
 * Binds Order records into order list rows whose visible fields, label positions, label text and
 * click targets depend on the current user role from UserPermissions. The role is read once when a
 * holder is created, which decides whether the whole row opens order detail, and again on every
 * bind. On each bind, setUserView first hides, shows and re-anchors views for the role, and then
 * bindData fills in text and attaches click listeners. These listeners open OrderDetailActivity or
 * OrdersMapActivity, or call download methods on the hosting OrdersActivity. When doubleListView
 * is set, the holder constructor also shrinks row height and text size based on device class and
 * orientation from App.
 */
package com.zallara.vision2020.adapters;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.recyclerview.widget.RecyclerView;

import com.zallara.vision2020.App;
import com.zallara.vision2020.OrderDetailActivity;
import com.zallara.vision2020.OrdersActivity;
import com.zallara.vision2020.OrdersMapActivity;
import com.zallara.vision2020.R;
import com.zallara.vision2020.Utility;
import com.zallara.vision2020.models.Order;
import com.zallara.vision2020.models.UserRole;
import com.zallara.vision2020.permissions.UserPermissions;

import java.util.ArrayList;
import java.util.List;

public class OrderAdapter extends RecyclerView.Adapter<OrderAdapter.ViewHolder> {

    /**
     * Used to inflate rows and start activities; the documents and settlement clicks cast it to
     * OrdersActivity, so it must be one for those taps to work.
     */
    Context context;
    public List<Order> list = new ArrayList<>();
    /**
     * Stays false with the two-argument constructor; holders read it when they are constructed and
     * bindData reads it for name truncation.
     */
    private boolean doubleListView;

    public OrderAdapter(Context context, List<Order> list) {
        this.context = context;
        // Only the references are copied into the adapter's own list, so later additions to the
        // caller's list are not shown.
        this.list.addAll(list);
        // Together with getItemId, each row's stable id is simply its index in list.
        this.setHasStableIds(true);
    }

    /**
     *
     * @param doubleListView Determine size of text
     */
    public OrderAdapter(Context context, List<Order> list, boolean doubleListView) {
        this(context, list);
        this.doubleListView = doubleListView;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The role is resolved once per created holder and passed in; the holder uses it only to
        // decide whether the whole row gets a click listener.
        UserRole userRole = UserRole.findByLabel(UserPermissions.getUserRole());
        View view = LayoutInflater.from(context).inflate(R.layout.list_item_orders, parent, false);
        return new ViewHolder(view, userRole);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, final int position) {
        holder.bindData(list.get(position));
    }

    @Override
    public int getItemCount() {
        // Returns 0 rows if the public list field has been set to null from outside.
        return (list == null ? 0 : list.size());
    }

    @Override
    public long getItemId(int position) {
        // The id is the position itself, so an order that moves to a different index gets a
        // different id.
        return (long) position;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        TextView tvOrderId, tvTerminal, tvTerminalLabel, tvCustomer, tvHaulingTerminal, tvHaulingTerminalLabel, tvPickup, tvDelivery,
                tvTractorMap, tvStatus, tvTotalCharges, tvTotalChargesLabel, tvDocuments, tvSettlementCheck, tvSettlementCheckLabel, tvCarrierInv, tvCarrierInvLabel;
        ConstraintLayout clOrderListItem;
        UserRole userRole;

        /**
         * Only calls super; the two-argument constructor chains through it before looking up its
         * views.
         */
        public ViewHolder(View itemView) {
            super(itemView);
        }

        public ViewHolder(View itemView, UserRole userRole) {
            this(itemView);
            clOrderListItem = (ConstraintLayout) itemView.findViewById(R.id.clOrderListItem);
            tvOrderId = (TextView) itemView.findViewById(R.id.tvOrderId);
            tvTerminal = (TextView) itemView.findViewById(R.id.tvTerminal);
            tvTerminalLabel = (TextView) itemView.findViewById(R.id.tvTerminalLabel);
            tvCustomer = (TextView) itemView.findViewById(R.id.tvCustomer);
            tvHaulingTerminal = (TextView) itemView.findViewById(R.id.tvHaulingTerminal);
            tvHaulingTerminalLabel = (TextView) itemView.findViewById(R.id.tvHaulingTerminalLabel);
            tvPickup = (TextView) itemView.findViewById(R.id.tvPickup);
            tvDelivery = (TextView) itemView.findViewById(R.id.tvDelivery);
            tvTractorMap = (TextView) itemView.findViewById(R.id.tvTractorMap);
            tvStatus = (TextView) itemView.findViewById(R.id.tvStatus);
            tvTotalCharges = (TextView) itemView.findViewById(R.id.tvTotalCharges);
            tvTotalChargesLabel = (TextView) itemView.findViewById(R.id.tvTotalChargesLabel);
            tvDocuments = (TextView) itemView.findViewById(R.id.tvDocuments);
            tvSettlementCheck = (TextView) itemView.findViewById(R.id.tvSettlementCheck);
            tvSettlementCheckLabel = (TextView) itemView.findViewById(R.id.tvSettlementCheckLabel);
            tvCarrierInv = (TextView) itemView.findViewById(R.id.tvCarrierInv);
            tvCarrierInvLabel = (TextView) itemView.findViewById(R.id.tvCarrierInvLabel);

            // Carrier rows get no whole-row click. For other roles the intent built here carries
            // no extras; the listener bindData puts on clOrderListItem is the one that passes
            // orderId.
            if (!(UserRole.CARRIER.equals(userRole))) {
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Start order detail
                        Intent intent = new Intent(context, OrderDetailActivity.class);
                        context.startActivity(intent);
                    }
                });
            }

            // doubleListView is the outer adapter's field, which the three-argument constructor
            // has already set by the time holders are created.
            if (doubleListView) {
                // Figure out new size for list item
                int newHt = -1;
                float newTextSize = 11f;
                // Large tablet portrait gives 180dp at 11; tablet portrait gives 155dp at 9; phone
                // landscape gives 150dp at 11. Every other case keeps the layout height and uses
                // 11.
                if (App.isLargeTablet()) {
                    if (App.isPortrait()) {
                        newHt = 180;
                    }
                } else if (App.isTablet()) {
                    if (App.isPortrait()) {
                        newHt = 155;
                        newTextSize = 9f;
                    }
                } else {
                    if (!App.isPortrait()) {
                        newHt = 150;
                    }
                }

                // Re-size list item
                if (newHt != -1) {
                    // Convert to pixels
                    newHt = (int) ((float) newHt * Resources.getSystem().getDisplayMetrics().density);

                    // Set list item height
                    ViewGroup.LayoutParams lp = clOrderListItem.getLayoutParams();
                    // The dp value is scaled by the system display density, so 155dp at density
                    // 2.0 becomes 310px. The existing LayoutParams object is changed in place.
                    lp.height = newHt;
                }

                // Reduce text size of order item
                View v;
                TextView tv;
                // Only direct children of clOrderListItem are resized, and setTextSize(float)
                // takes sp. This runs whenever doubleListView is set, even when the height is left
                // alone.
                for(int i = 0; i < clOrderListItem.getChildCount(); i++){
                    v = clOrderListItem.getChildAt(i);
                    if (v instanceof TextView) {
                        tv = (TextView) v;
                        tv.setTextSize(newTextSize);
                    }
                }
            }
        }

        /**
         * Runs on every bind because holders are recycled. Each role branch sets visibility on its
         * own set of views, and a role that matches no branch leaves all views and constraints as
         * they were. Constraint changes start from a clone of the layout's current constraints, so
         * earlier applied connections carry over.
         */
        public void setUserView(UserRole userRole) {
            // Employees keep the terminal and hauling terminal views and lose only the settlement
            // check and carrier invoice pairs; constraints are not touched.
            if (UserRole.EMPLOYEE.equals(userRole)) {
                tvSettlementCheck.setVisibility(View.GONE);
                tvSettlementCheckLabel.setVisibility(View.GONE);
                tvCarrierInv.setVisibility(View.GONE);
                tvCarrierInvLabel.setVisibility(View.GONE);
            } else if (UserRole.AGENT.equals(userRole)) {
                tvTerminal.setVisibility(View.GONE);
                tvTerminalLabel.setVisibility(View.GONE);
                tvSettlementCheck.setVisibility(View.VISIBLE);
                tvSettlementCheckLabel.setVisibility(View.VISIBLE);
                tvCarrierInv.setVisibility(View.GONE);
                tvCarrierInvLabel.setVisibility(View.GONE);
                // Move settlementCheckLabel
                ConstraintSet constraintSet = new ConstraintSet();
                constraintSet.clone(clOrderListItem); // Clone the view's current constraints
                // With the terminal hidden, the settlement check label is anchored to the parent's
                // start edge and placed directly under the order id label.
                constraintSet.connect(R.id.tvSettlementCheckLabel,
                        ConstraintSet.START,
                        ConstraintSet.PARENT_ID,
                        ConstraintSet.START);
                constraintSet.connect(R.id.tvSettlementCheckLabel,
                        ConstraintSet.TOP,
                        R.id.tvOrderIdLabel,
                        ConstraintSet.BOTTOM);
                // Writes the modified constraints back onto the row; without this the connect
                // calls have no effect.
                constraintSet.applyTo(clOrderListItem);
            } else if (UserRole.BROKER.equals(userRole)) {
                // Brokers lose the terminals, settlement, invoice and tractor map views, and the
                // customer label is moved up directly under the order id label.
                tvTerminal.setVisibility(View.GONE);
                tvTerminalLabel.setVisibility(View.GONE);
                tvHaulingTerminal.setVisibility(View.GONE);
                tvHaulingTerminalLabel.setVisibility(View.GONE);
                tvSettlementCheck.setVisibility(View.GONE);
                tvSettlementCheckLabel.setVisibility(View.GONE);
                tvCarrierInv.setVisibility(View.GONE);
                tvCarrierInvLabel.setVisibility(View.GONE);
                tvTractorMap.setVisibility(View.GONE);
                ConstraintSet constraintSet = new ConstraintSet();
                constraintSet.clone(clOrderListItem); // Clone the view's current constraints
                constraintSet.connect(R.id.tvCustomerLabel,
                        ConstraintSet.TOP,
                        R.id.tvOrderIdLabel,
                        ConstraintSet.BOTTOM);
                constraintSet.applyTo(clOrderListItem);
            } else if (UserRole.CUSTOMER.equals(userRole)) {
                // Same as the broker case except the tractor map view is left as it was.
                tvTerminal.setVisibility(View.GONE);
                tvTerminalLabel.setVisibility(View.GONE);
                tvHaulingTerminal.setVisibility(View.GONE);
                tvHaulingTerminalLabel.setVisibility(View.GONE);
                tvSettlementCheck.setVisibility(View.GONE);
                tvSettlementCheckLabel.setVisibility(View.GONE);
                tvCarrierInv.setVisibility(View.GONE);
                tvCarrierInvLabel.setVisibility(View.GONE);
                ConstraintSet constraintSet = new ConstraintSet();
                constraintSet.clone(clOrderListItem); // Clone the view's current constraints
                constraintSet.connect(R.id.tvCustomerLabel,
                        ConstraintSet.TOP,
                        R.id.tvOrderIdLabel,
                        ConstraintSet.BOTTOM);
                constraintSet.applyTo(clOrderListItem);
            } else if (UserRole.CARRIER.equals(userRole)) {
                // Carriers keep the settlement and invoice views in whatever state they had. The
                // invoice label moves under the order id label and the settlement label moves
                // under the status label.
                tvTerminal.setVisibility(View.GONE);
                tvTerminalLabel.setVisibility(View.GONE);
                tvHaulingTerminal.setVisibility(View.GONE);
                tvHaulingTerminalLabel.setVisibility(View.GONE);
                tvTractorMap.setVisibility(View.GONE);
                // Move carrierInv label
                ConstraintSet constraintSet = new ConstraintSet();
                constraintSet.clone(clOrderListItem); // Clone the view's current constraints
                constraintSet.connect(R.id.tvCarrierInvLabel,
                        ConstraintSet.TOP,
                        R.id.tvOrderIdLabel,
                        ConstraintSet.BOTTOM);
                constraintSet.connect(R.id.tvSettlementCheckLabel,
                        ConstraintSet.TOP,
                        R.id.tvStatusLabel,
                        ConstraintSet.BOTTOM);
                constraintSet.applyTo(clOrderListItem);
            } else if (UserRole.OWNER.equals(userRole)) {
                // Same as the agent case, but the hauling terminal pair is hidden as well.
                tvTerminal.setVisibility(View.GONE);
                tvTerminalLabel.setVisibility(View.GONE);
                tvHaulingTerminalLabel.setVisibility(View.GONE);
                tvHaulingTerminal.setVisibility(View.GONE);
                tvSettlementCheck.setVisibility(View.VISIBLE);
                tvSettlementCheckLabel.setVisibility(View.VISIBLE);
                tvCarrierInv.setVisibility(View.GONE);
                tvCarrierInvLabel.setVisibility(View.GONE);
                // Move settlementCheckLabel
                ConstraintSet constraintSet = new ConstraintSet();
                constraintSet.clone(clOrderListItem); // Clone the view's current constraints
                constraintSet.connect(R.id.tvSettlementCheckLabel,
                        ConstraintSet.START,
                        ConstraintSet.PARENT_ID,
                        ConstraintSet.START);
                constraintSet.connect(R.id.tvSettlementCheckLabel,
                        ConstraintSet.TOP,
                        R.id.tvOrderIdLabel,
                        ConstraintSet.BOTTOM);
                constraintSet.applyTo(clOrderListItem);
            }  else if (UserRole.DRIVER.equals(userRole)) {
                // Same as the owner case, but the label text is changed so the settlement field
                // shows a date instead of a check.
                tvTerminal.setVisibility(View.GONE);
                tvTerminalLabel.setVisibility(View.GONE);
                tvHaulingTerminalLabel.setVisibility(View.GONE);
                tvHaulingTerminal.setVisibility(View.GONE);
                tvSettlementCheck.setVisibility(View.VISIBLE);
                tvSettlementCheckLabel.setVisibility(View.VISIBLE);
                tvCarrierInv.setVisibility(View.GONE);
                tvCarrierInvLabel.setVisibility(View.GONE);
                tvSettlementCheckLabel.setText("STLMT DATE");
                // Move settlementCheckLabel
                ConstraintSet constraintSet = new ConstraintSet();
                constraintSet.clone(clOrderListItem); // Clone the view's current constraints
                constraintSet.connect(R.id.tvSettlementCheckLabel,
                        ConstraintSet.START,
                        ConstraintSet.PARENT_ID,
                        ConstraintSet.START);
                constraintSet.connect(R.id.tvSettlementCheckLabel,
                        ConstraintSet.TOP,
                        R.id.tvOrderIdLabel,
                        ConstraintSet.BOTTOM);
                constraintSet.applyTo(clOrderListItem);
            }
        }

        public void bindData(final Order order) {
            // Setup the view based on the user role
            UserRole userRole = UserRole.findByLabel(UserPermissions.getUserRole());
            // Must run before the settlement handling below, which can hide tvSettlementCheck
            // again after setUserView made it visible.
            setUserView(userRole);

            tvOrderId.setText(order.orderId);
            // Terminal text is filled only for employees and agents; agents have tvTerminal hidden
            // by setUserView, so only employees see it.
            if (UserRole.EMPLOYEE.equals(userRole) || UserRole.AGENT.equals(userRole)) {
                tvTerminal.setText(order.terminalId);
                tvHaulingTerminal.setText(Utility.nullToBlank(order.haulingTerminalId));
            }
            tvStatus.setText(Utility.nullToBlank(order.status).toUpperCase());
            // Drivers see the settlement date, and the value view is hidden when that date comes
            // back as an empty string.
            if (UserRole.DRIVER.equals(userRole)) {
                // Set tvSettlementDate
                String driverSettlementDate = Utility.nullToBlank(order.settlementDate);
                if ("".equals(driverSettlementDate)) {
                    tvSettlementCheck.setVisibility(View.GONE);
                } else {
                    tvSettlementCheck.setVisibility(View.VISIBLE);
                    driverSettlementDate = Utility.nullToBlank(order.settlementDate);
                    tvSettlementCheck.setText(driverSettlementDate);
                }
            } else if (UserRole.AGENT.equals(userRole)
                    || UserRole.OWNER.equals(userRole)
                    || UserRole.CARRIER.equals(userRole)) {
                // Set tvSettlementCheck
                String settlementChk = Utility.nullToBlank(order.settlementChk);
                // For agents, owners and carriers the check value is shown only when it is not an
                // empty string.
                if ("".equals(settlementChk)) {
                    tvSettlementCheck.setVisibility(View.GONE);
                } else {
                    tvSettlementCheck.setVisibility(View.VISIBLE);
                    settlementChk = Utility.nullToBlank(order.settlementChk);
                    tvSettlementCheck.setText(settlementChk);
                }
            }

            /**
             *  Get Customer Info
             */
            // Customer Name
            String customerName = Utility.nullToBlank(order.customerName);
            // Names longer than 35 characters keep their first 36 and get "..." in a single list;
            // in a double list the limit is 19 and 20 are kept. For example, a 40-character name
            // becomes 36 characters plus "...". The name and city/state lines are joined with a
            // newline.
            if ((!doubleListView) && (customerName.length() > 35)) {
                customerName = customerName.substring(0,36) + "...";
            } else if ((doubleListView) && (customerName.length() > 19)) {
                customerName = customerName.substring(0,20) + "...";
            }
            // Customer Name and Location
            tvCustomer.setText("(" + order.customerId + ") " + customerName + "\n"
                    + Utility.nullToBlank(order.customerCity) + ", "
                    + Utility.nullToBlank(order.customerState));

            /**
             *  Get Shipper Info
             */
            // Shipper Name
            String shipperName = Utility.nullToBlank(order.shipperName);
            // Same length limits as the customer name; the pickup text is the shipper arrival
            // date, the name, and then city, state and zip on a second line.
            if ((!doubleListView) && (shipperName.length() > 35)) {
                shipperName = shipperName.substring(0,36) + "...";
            } else if ((doubleListView) && (shipperName.length() > 19)) {
                shipperName = shipperName.substring(0,20) + "...";
            }
            // Shipper Name and Location
            tvPickup.setText(order.shipperArrivalDate + " " + shipperName + "\n"
                    + Utility.nullToBlank(order.shipperCity) + ", "
                    + Utility.nullToBlank(order.shipperState) + " "
                    + Utility.nullToBlank(order.shipperZip));

            /**
             *  Get Consignee Info
             */
            // Consignee Name
            String consigneeName = Utility.nullToBlank(order.consigneeName);
            // Same length limits again; the delivery text is built like the pickup text from the
            // consignee fields.
            if ((!doubleListView) && (consigneeName.length() > 35)) {
                consigneeName = consigneeName.substring(0,36) + "...";
            } else if ((doubleListView) && (consigneeName.length() > 19)) {
                consigneeName = consigneeName.substring(0,20) + "...";
            }
            // Consignee Name and Location
            tvDelivery.setText(order.consigneeArrivalDate + " " + consigneeName + "\n"
                    + Utility.nullToBlank(order.consigneeCity) + ", "
                    + Utility.nullToBlank(order.consigneeState) + " "
                    + Utility.nullToBlank(order.consigneeZip));

            // Carriers see carrier pay under a renamed label, plus their invoice number; every
            // other role sees the order's total charge.
            if (UserRole.CARRIER.equals(userRole)) {
                tvTotalCharges.setText("$ " + Utility.nullToBlank(order.carrierPay));
                tvTotalChargesLabel.setText("CARRIER PAY");
                tvCarrierInv.setText(Utility.nullToBlank(order.carrierInv));
            } else {
                tvTotalCharges.setText("$ " + Utility.nullToBlank(order.totalCharge));
            }

            // The listener is replaced on each bind, so it always sends the orderId of the order
            // currently shown, under the extra key "orderId".
            if (!(UserRole.CARRIER.equals(userRole))) {
                // Order item click listener
                clOrderListItem.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Start order detail
                        Intent intent = new Intent(context, OrderDetailActivity.class);
                        // Send Order Id to orderDetailActivity
                        intent.putExtra("orderId", order.orderId);
                        context.startActivity(intent);
                    }
                });
            }

            // docs click listener
            tvDocuments.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The documents tap requires the context to be an OrdersActivity; the download
                    // itself is handled there.
                    OrdersActivity activity = (OrdersActivity) context;
                    activity.DownloadOrderAttachment(order);
                }
            });

            // Settlement Check / Settlement Date click listener
            if (UserRole.DRIVER.equals(userRole)
                    || UserRole.AGENT.equals(userRole)
                    || UserRole.OWNER.equals(userRole)
                    || UserRole.CARRIER.equals(userRole)) {
                // The second argument is true only for drivers, letting OrdersActivity tell a
                // driver's settlement-date download from a settlement-check download.
                tvSettlementCheck.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        OrdersActivity activity = (OrdersActivity) context;
                        activity.DownloadSettlementAttachment(order, UserRole.DRIVER.equals(userRole));
                    }
                });
            }

            // tvTractor Map click listener
            if ((!UserRole.BROKER.equals(userRole)) && (!UserRole.CARRIER.equals(userRole))) {
                tvTractorMap.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Start tractor map
                        Intent intent = new Intent(context, OrdersMapActivity.class);
                        // Send Order Id to ordersMapActivity
                        intent.putExtra("mParamOrderId", order.orderId);
                        intent.putExtra("deepLink", "N");
                        context.startActivity(intent);
                    }
                });
            }
        }
    }
}
