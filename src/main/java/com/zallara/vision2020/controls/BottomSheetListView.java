/*
 * A ListView that, while scrolled away from its top, asks its parent not to intercept its touch
 * events so drags scroll the list, and that never intercepts touches meant for its own rows.
 */
package com.zallara.vision2020.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.AbsListView;
import android.widget.ListView;

public class BottomSheetListView extends ListView {
    public BottomSheetListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Tell the parent not to intercept the touch event
        // while this ListView is able to scroll.
        if (canScrollVertically(this)) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        return super.onTouchEvent(event);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning false always leaves touches to the child rows.
        return false;
    }

    /**
     * Returns false when the list has no children or sits at its very top, meaning position 0 is
     * first with its top edge at 0. When scrolled away from the top, canScrollUp stays true, so
     * the result is true whatever canScrollDown becomes.
     */
    public boolean canScrollVertically(AbsListView listView) {
        if (listView == null) return false;

        int childCount = listView.getChildCount();

        if (childCount > 0) {
            boolean canScrollUp = true;
            boolean canScrollDown = true;

            boolean notAtTop = (listView.getFirstVisiblePosition() != 0 || listView.getChildAt(0).getTop() != 0);

            if (notAtTop) {
                canScrollDown = listView.getLastVisiblePosition() == listView.getChildCount();
            }
            else {
                canScrollUp = canScrollDown = false;
            }

            return (canScrollUp || canScrollDown ? true : false);
        }
        else {
            return false;
        }
    }
}
