/*
 * A GridView that measures to the full height of its content instead of scrolling, and writes that
 * height into its layout params.
 */
package com.zallara.vision2020.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.GridView;

public class ExpandingGridView extends GridView {

    public ExpandingGridView(Context context) {
        super(context);
    }

    public ExpandingGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ExpandingGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // An AT_MOST bound of 0xFFFFFF pixels lets the grid measure every row instead of fitting
        // the parent's height.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0xFFFFFF, MeasureSpec.AT_MOST));
        ViewGroup.LayoutParams params = getLayoutParams();
        // Keeping the measured height in the layout params holds later layout passes at full
        // height; this needs layout params to be set already.
        params.height = getMeasuredHeight();
    }

}
