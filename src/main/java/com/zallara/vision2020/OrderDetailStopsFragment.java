/*
 * Shows an order's stops sorted by their numeric sequence, as a one- or two-column list. The order
 * comes from the "orderDetail" fragment argument when the view is created, and later from search
 * results that the host OrderDetailActivity delivers through its listener interface. Each delivery
 * rebuilds the sorted list, attaches a new StopsAdapter and hides the activity's progress
 * indicator.
 */
package com.zallara.vision2020;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zallara.vision2020.adapters.StopsAdapter;
import com.zallara.vision2020.models.OrderDetail;
import com.zallara.vision2020.models.Stop;

import java.util.ArrayList;

public class OrderDetailStopsFragment extends Fragment implements OrderDetailActivity.OrderDetailSearchListener {

    private boolean doubleListView = false;

    private OrderDetail mOrderDetail;
    RecyclerView mRvStops;

    ArrayList<Stop> stopsArrayList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_order_detail_stops, container, false);
        init(view);
        Bundle parameters = getArguments();
        if(parameters!=null) {
            mOrderDetail = parameters.getParcelable("orderDetail");
            setContents(mOrderDetail);
        }
        ((OrderDetailActivity)getActivity()).AddOrderDetailSearchListener(this);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ((OrderDetailActivity)getActivity()).RemoveOrderDetailSearchListener(this);
    }

    private void init(View view){
        // True in landscape or on a tablet; it sets both the adapter's layout flag and the
        // two-column grid below.
        doubleListView = !App.isPortrait() || App.isTablet();
        mRvStops = view.findViewById(R.id.rvOrderDetailStops);
    }

    private void setContents(OrderDetail orderDetail){
        // Starting from an empty list on each call means a new search result replaces the stops
        // rather than merging with them.
        stopsArrayList = new ArrayList<>();
        assembleStops(orderDetail);
        ((OrderDetailActivity)getActivity()).showProgress(false);
    }

    @Override
    public void onOrderDetailSearchResult(OrderDetail results) {
        setContents(results);
    }

    private void assembleStops(OrderDetail orderDetail){
        for(Stop s : orderDetail.stops){
            // Sequence is held as a string and parsed on every comparison; a value that is not a
            // plain integer makes parseInt throw NumberFormatException.
            int sequence = Integer.parseInt(s.sequence);
            // Each stop goes in before the first one with a higher sequence, so stops arriving in
            // any order, e.g. 3, 1, 2, land as 1, 2, 3.
            int index = 0;
            while (index < stopsArrayList.size() && Integer.parseInt(stopsArrayList.get(index).sequence) < sequence) index++;
            // The scan stops only at a strictly higher sequence, so stops that share a sequence
            // keep their arrival order, e.g. two stops numbered 2 stay in input order.
            stopsArrayList.add(index,s);
        }

        StopsAdapter adapter = new StopsAdapter(getActivity(),stopsArrayList,doubleListView);

        mRvStops.setAdapter(adapter);
        // Landscape or tablet shows stops in two columns; a portrait phone gets a single vertical
        // list.
        if(doubleListView){
            mRvStops.setLayoutManager(new GridLayoutManager(getActivity(), 2));
        }
        else{
            mRvStops.setLayoutManager(new LinearLayoutManager(getActivity()));
        }

    }
}
