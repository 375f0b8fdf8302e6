/*
 * Shows one load as a modal dialog. onCreate reads the Load from the fragment arguments, and
 * onCreateDialog builds an AlertDialog with the shared header layout titled LOAD and a detail body
 * filled from the load's fields. The body's optional sections are then set up in a fixed order by
 * assembleStops, assembleCommodities and assembleComments. For non-broker loads these fill
 * RecyclerView lists, and for broker loads they show plain comment text instead. The stop list
 * must be built before the commodity list because the commodity padding reads its size. A phone
 * button opens a confirmation dialog that hands the load back to the host activity to place the
 * call.
 */
package com.zallara.vision2020.dialogs.detail;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zallara.vision2020.LoadBoardActivity;
import com.zallara.vision2020.R;
import com.zallara.vision2020.adapters.CommoditiesAdapter;
import com.zallara.vision2020.adapters.LoadBoardStopsAdapter;
import com.zallara.vision2020.models.Commodity;
import com.zallara.vision2020.models.Load;
import com.zallara.vision2020.models.Stop;

import java.util.ArrayList;
import java.util.List;

public class LoadDetailDialog extends DialogFragment {
    private View mRoot;
    private Load mLoad;
    private View mHeader;
    private RecyclerView mRvCommodities;
    private RecyclerView mRvStops;
    private TextView tvLoadStopsLabel;
    private TextView tvLoadCommodityLabel;
    private TextView tvLoadStopComments;
    private TextView tvLoadCommodityComments;
    private TextView tvLoadCommentsLabel;
    private TextView tvLoadComments;
    private NestedScrollView mScrollView;
    /**
     * Filled by assembleStops and read by assembleCommodities only for its padding count; for
     * broker loads it stays empty.
     */
    private ArrayList<Stop> stopArrayList;
    private ArrayList<Commodity> commodityArrayList;
    /**
     * Replaced in onAttach by the attached context, which is then used for resource lookups, for
     * the call confirmation dialog and for the cast to the host activity.
     */
    private Context context = getActivity();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The caller must put a Load parcelable under the key "load" in the arguments before
        // showing the dialog, since every view setup in onCreateDialog dereferences mLoad.
        mLoad = getArguments().getParcelable("load");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();

        // inflate header and set title / listener
        mHeader = inflater.inflate(R.layout.dialog_detail_header, null, false);
        TextView tvTitle = mHeader.findViewById(R.id.dialog_title);
        tvTitle.setText("LOAD");
        ImageView closeButton = mHeader.findViewById(R.id.close_button);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // dismiss dialog when close button is pressed
                getDialog().dismiss();
            }
        });
        // The inflated header replaces the standard title, so its close icon dismisses the dialog
        // through getDialog().
        builder.setCustomTitle(mHeader);

        // inflate layout
        mRoot = inflater.inflate(R.layout.dialog_load_item_detail, null, false);

        // detail layout
        TextView tvDestination = mRoot.findViewById(R.id.tvDestination);
        TextView tvOrigin = mRoot.findViewById(R.id.tvOrigin);
        TextView tvLoadDistance = mRoot.findViewById(R.id.tvLoadDistance);
        ImageView ivLoadHazmat = mRoot.findViewById(R.id.ivLoadHazmat);
        TextView tvWeight = mRoot.findViewById(R.id.tvWeight);
        TextView tvTractor = mRoot.findViewById(R.id.tvTractor);
        TextView tvPickupDate = mRoot.findViewById(R.id.tvPickupDate);
        TextView tvDeliveryDate = mRoot.findViewById(R.id.tvDeliveryDate);
        TextView tvCost = mRoot.findViewById(R.id.tvCost);
        TextView tvLoadTrailer = mRoot.findViewById(R.id.tvLoadTrailer);
        TextView tvLoadTerminal = mRoot.findViewById(R.id.tvLoadTerminal);
        TextView tvLoadOrder = mRoot.findViewById(R.id.tvLoadOrder);
        tvLoadCommodityLabel = mRoot.findViewById(R.id.tvLoadCommodityLabel);
        mRvCommodities = mRoot.findViewById(R.id.rvLoadCommodities);
        tvLoadStopsLabel = mRoot.findViewById(R.id.tvLoadStopsLabel);
        mRvStops = mRoot.findViewById(R.id.rvLoadStops);
        mScrollView = mRoot.findViewById(R.id.svLoadListScrollView);
        tvLoadStopComments = mRoot.findViewById(R.id.tvLoadStopComments);
        tvLoadCommodityComments = mRoot.findViewById(R.id.tvLoadCommodityComments);
        tvLoadCommentsLabel = mRoot.findViewById(R.id.tvLoadCommentsLabel);
        tvLoadComments = mRoot.findViewById(R.id.tvLoadComments);
        ImageButton ibCall = mRoot.findViewById(R.id.ibCall);
        ConstraintLayout clLoadListItem = mRoot.findViewById(R.id.clLoadListItem);
        ConstraintLayout clLoadListItemDetail = mRoot.findViewById(R.id.clLoadListItemDetail);

        // get appropriate hazmat icon
        String iconName = (mLoad.hazmat == 'Y') ? "ic_check_circle_green" : "ic_cancel_circle_red";
        // getIdentifier resolves the drawable by name at runtime. A hazmat flag of 'Y' selects the
        // green check icon, and any other char selects the red cancel icon.
        int idr = context.getResources().getIdentifier(iconName, "drawable", context.getPackageName());

        tvDestination.setText(mLoad.destCityState);
        tvOrigin.setText(mLoad.originCityState);
        tvLoadDistance.setText(mLoad.distance);
        ivLoadHazmat.setImageResource(idr);
        tvWeight.setText(mLoad.weight);
        tvPickupDate.setText(mLoad.pickupDT);
        tvDeliveryDate.setText(mLoad.deliveryDT);
        tvTractor.setText(mLoad.tractorType);
        tvCost.setText(mLoad.estimatedCharge);
        tvLoadTrailer.setText(mLoad.trailerType);
        tvLoadTerminal.setText(mLoad.terminalDescr);
        tvLoadOrder.setText(mLoad.orderId);

        // init data lists
        stopArrayList = new ArrayList<>();
        assembleStops(mLoad);
        commodityArrayList = new ArrayList<>();
        assembleCommodities(mLoad);
        // Runs last and only toggles the general comments views, independent of the two lists.
        assembleComments(mLoad);

        ibCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // build confirmation dialog and show it to user
                android.app.AlertDialog.Builder tmpBuilder = new android.app.AlertDialog.Builder(context);
                tmpBuilder.setTitle("Confirm Call");
                tmpBuilder.setMessage("Call this number (" + mLoad.terminalPhone + ")?");
                tmpBuilder.setPositiveButton("Call", new DialogInterface.OnClickListener() {
                    // Confirming hands the whole load to the host. The cast requires the dialog to
                    // be attached to a LoadBoardActivity; otherwise it throws ClassCastException.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((LoadBoardActivity) context).CallWithLoad(mLoad);
                    }
                });
                tmpBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                tmpBuilder.show();
            }
        });

        // The body view is attached after every child view has been populated and both lists
        // bound.
        builder.setView(mRoot);

        return builder.create();
    }

    /**
     * For non-broker loads, copies the load's stops into stopArrayList and binds them to the stops
     * RecyclerView, hiding the label and list when there are none. For broker loads the list is
     * always hidden, and the free-text stop comments are shown under the same label instead. A
     * null stops field is treated as an empty list.
     */
    private void assembleStops(Load thisLoad) {
        // show stops if non-broker
        if (!thisLoad.isBrokerLoad) {
            List<Stop> allStops = new ArrayList<>();

            // add the load's stops if present
            if (thisLoad.stops != null) allStops.addAll(thisLoad.stops);

            // loop through initial stops
            for (Stop p :
                    allStops) {
                // stopArrayList ends with the same elements as allStops; only its size is read
                // later.
                stopArrayList.add(p);
            }

            // show / hide stops list on load board item detail layout
            if (stopArrayList == null || stopArrayList.size() == 0) {
                mRvStops.setVisibility(View.GONE);
                tvLoadStopsLabel.setVisibility(View.GONE);
            } else {
                tvLoadStopsLabel.setVisibility(View.VISIBLE);
                mRvStops.setVisibility(View.VISIBLE);
            }

            // construct the adapter from this data source
            LoadBoardStopsAdapter adapter = new LoadBoardStopsAdapter(getActivity(), (ArrayList) allStops);

            mRvStops.setAdapter(adapter);

            // disable vertical scrolling of the list inside the dialog
            LinearLayoutManager recyclerViewLayoutManager = new LinearLayoutManager(getActivity()) {
                @Override
                public boolean canScrollVertically() {
                    return false;
                }
            };

            mRvStops.setLayoutManager(recyclerViewLayoutManager);

            // broker stop comments
        } else {
            mRvStops.setVisibility(View.GONE);

            // show or hide stop comments
            if (thisLoad.stopComments == null || thisLoad.stopComments.equals("")) {
                tvLoadStopsLabel.setVisibility(View.GONE);
                tvLoadStopComments.setVisibility(View.GONE);
            } else {
                tvLoadStopsLabel.setVisibility(View.VISIBLE);
                tvLoadStopComments.setVisibility(View.VISIBLE);
                tvLoadStopComments.setText(thisLoad.stopComments);
            }
        }
    }

    /**
     * Mirrors assembleStops for commodities, with two differences: it adds bottom padding to the
     * commodity list, and it passes true as the adapter's third argument. Broker loads again get
     * free-text commodity comments instead of a list.
     */
    private void assembleCommodities(Load thisLoad) {
        // show commodities if non-broker
        if (!thisLoad.isBrokerLoad) {
            List<Commodity> allCommodities = new ArrayList<>();

            if (thisLoad.commodities != null) allCommodities.addAll(thisLoad.commodities);

            // loop through initial commodities
            for (Commodity c :
                    allCommodities) {
                commodityArrayList.add(c);
            }

            // show / hide commodities list on load board item detail layout and
            // fill bottom padding of recycler view if necessary
            if (commodityArrayList == null || commodityArrayList.size() == 0) {
                mRvCommodities.setVisibility(View.GONE);
                tvLoadCommodityLabel.setVisibility(View.GONE);
            } else {
                tvLoadCommodityLabel.setVisibility(View.VISIBLE);
                mRvCommodities.setVisibility(View.VISIBLE);

                // add bottom padding based on number of line items
                int padding = (stopArrayList.size() + commodityArrayList.size()) * 8;
                if (padding < 150) padding = 150;
                int pixels = (int) (padding * context.getResources().getDisplayMetrics().density);
                mRvCommodities.setPadding(0, 0, 0, pixels);
            }

            // construct the adapter from this data source
            CommoditiesAdapter adapter = new CommoditiesAdapter(getActivity(), (ArrayList) allCommodities, true);

            mRvCommodities.setAdapter(adapter);

            // disable vertical scrolling of the list inside the dialog
            LinearLayoutManager recyclerViewLayoutManager = new LinearLayoutManager(getActivity()) {
                @Override
                public boolean canScrollVertically() {
                    return false;
                }
            };

            mRvCommodities.setLayoutManager(recyclerViewLayoutManager);

            // broker commodity comments
        } else {
            mRvCommodities.setVisibility(View.GONE);

            // show or hide commodity comments
            if (thisLoad.commodityComments == null || thisLoad.commodityComments.equals("")) {
                tvLoadCommodityLabel.setVisibility(View.GONE);
                tvLoadCommodityComments.setVisibility(View.GONE);
            } else {
                tvLoadCommodityLabel.setVisibility(View.VISIBLE);
                tvLoadCommodityComments.setVisibility(View.VISIBLE);
                tvLoadCommodityComments.setText(thisLoad.commodityComments);
            }
        }
    }

    /**
     * General load comments are shown only for broker loads with a non-null, non-empty comment;
     * every non-broker load hides them regardless of content.
     */
    private void assembleComments(Load thisLoad) {
        // broker comments
        if (thisLoad.isBrokerLoad && (thisLoad.comments != null && !thisLoad.comments.equals(""))) {
            tvLoadCommentsLabel.setVisibility(View.VISIBLE);
            tvLoadComments.setVisibility(View.VISIBLE);
            tvLoadComments.setText(thisLoad.comments);
        } else {
            tvLoadCommentsLabel.setVisibility(View.GONE);
            tvLoadComments.setVisibility(View.GONE);
        }
    }
}
