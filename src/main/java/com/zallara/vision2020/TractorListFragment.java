/*
 * Shows the tractor search results held by TractorSearchActivity in a RecyclerView, a page at a
 * time. The fragment registers itself for search and sort events, and each event rebuilds the list
 * through BindListView. BindListView copies the activity's current results, hands the first page
 * to the adapter and installs a scroll listener that appends further pages from that copy.
 */
package com.zallara.vision2020;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zallara.vision2020.adapters.TractorRecyclerViewAdapter;

import java.util.ArrayList;
import java.util.List;

public class TractorListFragment extends Fragment implements TractorSearchActivity.TractorSearchListener, TractorSearchActivity.TractorSearchSortListener {
    private TractorSearchActivity activity;
    private Context context;

    private View mRoot;
    private TractorRecyclerViewAdapter mTractorRVAdapter;
    private RecyclerView mRvTractorList;
    private RecyclerView.OnScrollListener onScrollListener;
    private RecyclerView.LayoutManager layoutManager;
    /**
     * When true, results are laid out in a two-column grid instead of a single column.
     */
    private boolean doubleListView = false;
    /**
     * Items left beyond the last visible one at which the next page is loaded.
     */
    private int visibleThreshold = 5;
    /**
     * Tablets show 40 items per page and other devices 20.
     */
    private int pageSize = App.isTablet() ? 40 : 20;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = (TractorSearchActivity) getActivity();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        mRoot = inflater.inflate(R.layout.fragment_tractor_list, container, false);
        context = getActivity();
        activity = (TractorSearchActivity) getActivity();
        setHasOptionsMenu(true);

        // Landscape phones and all tablets get the grid; only portrait phones get a single column.
        if (!App.isPortrait() || App.isTablet())
            doubleListView = true;

        mRvTractorList = mRoot.findViewById(R.id.rvTractorList);

        if (context != null) {
            // The search may already have finished before this view exists, so existing results
            // are bound now rather than waiting for the next event.
            if (((TractorSearchActivity)context).mTractors != null)
                BindListView();

            ((TractorSearchActivity) context).AddTractorSearchListener(this);
            ((TractorSearchActivity) context).AddTractorSearchSortListener(this);
        }

        return mRoot;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onTractorSearchResult() {
       BindListView();
    }

    @Override
    public void onTractorSort() {
        BindListView();
    }

    public void BindListView() {
        // Hides the activity's progress indicator after the next layout, then removes itself so it
        // fires once per bind.
        mRvTractorList.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override public void onGlobalLayout() {
                        ((TractorSearchActivity)getActivity()).showProgress(false);
                        mRvTractorList.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                });

        List results = new ArrayList<>();

        // A snapshot of the activity's results; with no activity or no results it stays empty and
        // the empty view is shown.
        if (activity != null && activity.mTractors != null)
            results.addAll(activity.mTractors);

        mTractorRVAdapter = new TractorRecyclerViewAdapter(context, results.subList(0, Math.min(results.size(), pageSize)));
        mRvTractorList.setHasFixedSize(true);
        mRvTractorList.setAdapter(mTractorRVAdapter);

        if (doubleListView) {
            layoutManager = new GridLayoutManager(context, 2);
        }
        else {
            layoutManager = new LinearLayoutManager(context);
        }

        mRvTractorList.setLayoutManager(layoutManager);

        // Drops the previous bind's listener so repeated binds do not stack scroll listeners
        // paging over stale lists.
        mRvTractorList.removeOnScrollListener(onScrollListener);

        // Loads the next page of results when the end of the list comes near
        onScrollListener = new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Example with pageSize 20: 20 items loaded and item 15 last visible gives 20 <=
                // 15 + 5, so items 20 to 39 are appended, or fewer if results ends sooner. Once
                // every result is loaded, start equals end and nothing is added.
                if (layoutManager.getItemCount() <= (doubleListView ? ((GridLayoutManager) layoutManager).findLastVisibleItemPosition() :  ((LinearLayoutManager) layoutManager).findLastVisibleItemPosition()) + visibleThreshold) {
                    int start = mTractorRVAdapter.Tractors.size();
                    final int end = Math.min(results.size(), start + pageSize);
                    mTractorRVAdapter.Tractors.addAll(results.subList(start, end));

                    // Posted because RecyclerView rejects adapter notifications made inside a
                    // scroll callback.
                    mRvTractorList.post(new Runnable() {
                        @Override
                        public void run() {
                            mTractorRVAdapter.notifyItemRangeInserted(start, end - start);
                        }
                    });
                }
            }
        };

        mRvTractorList.addOnScrollListener(onScrollListener);

        if (results.isEmpty()) {
            mRoot.findViewById(R.id.empty).setVisibility(View.VISIBLE);
            mRvTractorList.setVisibility(View.GONE);
        }
        else {
            mRoot.findViewById(R.id.empty).setVisibility(View.GONE);
            mRvTractorList.setVisibility(View.VISIBLE);
        }
    }
}
