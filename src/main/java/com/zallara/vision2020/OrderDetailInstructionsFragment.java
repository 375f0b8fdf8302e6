/*
 * Lists an order's instruction comments in a ListView, grouped into sections under their labels.
 * The order arrives as the "orderDetail" argument when the view is created or through the hosting
 * OrderDetailActivity's search-result callback, and both paths go through setContents, which
 * rebuilds the adapter and then hides the activity's progress indicator. Registration with the
 * activity in onCreateView is paired with removal in onDestroyView.
 */
package com.zallara.vision2020;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.zallara.vision2020.adapters.CommentAdapter;
import com.zallara.vision2020.adapters.SeparatedListAdapter;
import com.zallara.vision2020.models.Comment;
import com.zallara.vision2020.models.OrderComment;
import com.zallara.vision2020.models.OrderDetail;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OrderDetailInstructionsFragment extends Fragment implements OrderDetailActivity.OrderDetailSearchListener {

    private SeparatedListAdapter adapter;
    private OrderDetail mOrderDetail;
    private ListView orderInstructionsView;
    /**
     * Set from orientation and device size in init: true in landscape or on a tablet.
     */
    private boolean doubleListView = false;

    public OrderDetailInstructionsFragment() {
    }

    /**
     * Keys of the row maps built by createItem.
     */
    public static final String ITEM_TITLE = "title";
    public static final String ITEM_CAPTION = "caption";

    /**
     * Builds a one-row map with the title under ITEM_TITLE and the caption under ITEM_CAPTION;
     * HashMap keeps a null title or caption as a null value.
     */
    public Map<String, ?> createItem(String title, String caption) {
        Map<String, String> item = new HashMap<String, String>();
        item.put(ITEM_TITLE, title);
        item.put(ITEM_CAPTION, caption);
        return item;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_order_detail_instructions,container, false);
        init(root);
        Bundle args = getArguments();
        // Without arguments the list stays empty until a search result arrives.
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
        orderInstructionsView = (ListView) root.findViewById(R.id.lvOrderDetailInstructions);
    }

    /**
     * Unlike the other order tabs, this one keeps no copy of the order; it only rebuilds the list
     * from the order it is given.
     */
    private void setContents(OrderDetail orderDetail) {
        assembleComments(orderDetail);

        ((OrderDetailActivity) getActivity()).showProgress(false);
    }

    public void onOrderDetailSearchResult(OrderDetail orderDetail) {
        setContents(orderDetail);
    }

    private void assembleComments(OrderDetail orderDetail) {
        // A new adapter is created for each order, so a search result replaces the earlier
        // sections instead of adding to them.
        adapter = new SeparatedListAdapter((OrderDetailActivity) getActivity());
        // Sections appear in the order of orderComments, each headed by its label and backed by a
        // CommentAdapter over that entry's comments; an empty list gives an empty ListView, and a
        // null list throws.
        for (OrderComment oc : orderDetail.orderComments) {
            List<Comment> comments = oc.comments;

            CommentAdapter adpt = new CommentAdapter((OrderDetailActivity) getActivity(), comments);
            adapter.addSection(oc.label, adpt);
        }
        orderInstructionsView.setAdapter(adapter);
    }

}
