/*
 * Shows an order's commodities as a vertical list. The order comes either from the parcelable
 * "orderDetail" argument when the view is created or from the hosting OrderDetailActivity's
 * search-result callback. Both paths go through setContents, which rebuilds the list and then
 * hides the activity's progress indicator. The fragment registers with the activity in
 * onCreateView and removes itself in onDestroyView, which ties the view-touching callback to the
 * life of the view.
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

import com.zallara.vision2020.adapters.CommoditiesAdapter;
import com.zallara.vision2020.models.Commodity;
import com.zallara.vision2020.models.OrderDetail;

import java.util.ArrayList;
import java.util.List;

public class OrderDetailCommoditiesFragment extends Fragment implements OrderDetailActivity.OrderDetailSearchListener{

    /**
     * Holds only the order read from the arguments; results passed to onOrderDetailSearchResult
     * are displayed but not stored here.
     */
    private OrderDetail mOrderDetail;
    private boolean doubleListView = false;

    private TextView mTvCommoditiesLabel;
    RecyclerView mRvCommodities;
    /**
     * Replaced by a new empty list on every setContents call, so a new search result replaces the
     * earlier commodities instead of being appended to them.
     */
    ArrayList<Commodity> commodityArrayList;

    public OrderDetailCommoditiesFragment(){
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_order_detail_commodities,container, false);
        init(root);
        // Without arguments the list stays empty until a search result arrives through
        // onOrderDetailSearchResult.
        Bundle args = getArguments();
        if(args != null){
            mOrderDetail = args.getParcelable("orderDetail");
            setContents(mOrderDetail);
        }

        ((OrderDetailActivity)getActivity()).AddOrderDetailSearchListener(this);

        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ((OrderDetailActivity)getActivity()).RemoveOrderDetailSearchListener(this);
    }

    private void init(View root) {
        this.doubleListView = !App.isPortrait() || App.isTablet();

        mTvCommoditiesLabel = (TextView) root.findViewById(R.id.tvCommoditiesLabel);
        mRvCommodities = (RecyclerView)root.findViewById(R.id.rvOrderDetailCommodities);
    }

    private void setContents(OrderDetail orderDetail) {
        // A fresh list is required because assembleCommodities only appends.
        commodityArrayList = new ArrayList<>();
        assembleCommodities(orderDetail);
        ((OrderDetailActivity) getActivity()).showProgress(false);
    }

    public void onOrderDetailSearchResult(OrderDetail orderDetail) {
        setContents(orderDetail);
    }

    private void assembleCommodities(OrderDetail orderDetail) {
        // Copies orderDetail.commodities with the ArrayList copy constructor, which throws
        // NullPointerException if the order's commodities list is null.
        List<Commodity> commodities = new ArrayList<Commodity>(orderDetail.commodities);
        for(Commodity commodity: commodities){
            commodityArrayList.add(commodity);
        }

        // An order with zero commodities hides the RecyclerView entirely (GONE), so it takes no
        // space; one or more commodities makes it visible again after an earlier empty result.
        if(commodityArrayList == null || commodityArrayList.size() == 0) {
            mRvCommodities.setVisibility(View.GONE);
        }else{
            mRvCommodities.setVisibility(View.VISIBLE);
        }

        // A new adapter and layout manager are installed on each call, so the list is rebound from
        // scratch for every order shown.
        CommoditiesAdapter adapter = new CommoditiesAdapter(getActivity(), (ArrayList)commodities, false);
        mRvCommodities.setAdapter(adapter);
        mRvCommodities.setLayoutManager(new LinearLayoutManager(getActivity()));
    }
}
