/*
 * Shows an order's customer requirements in a vertical list. The order comes from the
 * "orderDetail" parcelable in the fragment arguments when the view is created, and later from
 * search results that the host OrderDetailActivity pushes through its listener interface. Each
 * delivery rebuilds the list from scratch, attaches a new adapter and tells the activity to hide
 * its progress indicator.
 */
package com.zallara.vision2020;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zallara.vision2020.adapters.RequirementsAdapter;
import com.zallara.vision2020.models.CustomerRequirement;
import com.zallara.vision2020.models.OrderDetail;

import java.util.ArrayList;

public class OrderDetailRequirementsFragment extends Fragment implements OrderDetailActivity.OrderDetailSearchListener {

    private boolean doubleListView = false;

    private OrderDetail mOrderDetail;
    private TextView mTvCustomerRequirementsLabel;
    RecyclerView mRvRequirements;

    ArrayList<CustomerRequirement> customerRequirementArrayList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_order_detail_requirements, container, false);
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
        // True in landscape or on a tablet; a portrait phone gives false.
        doubleListView = !App.isPortrait() || App.isTablet();
        mTvCustomerRequirementsLabel = view.findViewById(R.id.tvRequirementsLabel);
        mRvRequirements = view.findViewById(R.id.rvOrderDetailRequirements);
    }

    private void setContents(OrderDetail orderDetail){
        // A new list on each call means a later search result replaces the shown requirements
        // instead of adding to them.
        customerRequirementArrayList = new ArrayList<>();
        assembleCustomerRequirements(orderDetail);
        ((OrderDetailActivity)getActivity()).showProgress(false);
    }

    @Override
    public void onOrderDetailSearchResult(OrderDetail results) {
        setContents(results);
    }

    private void assembleCustomerRequirements(OrderDetail orderDetail){
        for(CustomerRequirement cr : orderDetail.customerRequirements){
            customerRequirementArrayList.add(cr);
        }
        // An order with no requirements hides the list; the adapter is still attached below, over
        // the empty list.
        if(customerRequirementArrayList==null||customerRequirementArrayList.size()==0){
            mRvRequirements.setVisibility(View.GONE);
        }
        else{
            mRvRequirements.setVisibility(View.VISIBLE);
        }

        // The adapter wraps the same list object filled above, and a fresh adapter is set on every
        // call.
        RequirementsAdapter adapter = new RequirementsAdapter(getActivity(),customerRequirementArrayList);
        mRvRequirements.setLayoutManager(new LinearLayoutManager(getActivity()));
        mRvRequirements.setAdapter(adapter);
    }
}
