/*
 * A ListView whose height is capped by a fraction of the screen height, a pixel limit, or the
 * smaller of the two, read from the maxHeightPercent and maxHeightPixel XML attributes.
 */
package com.zallara.vision2020.controls;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ListView;

import com.zallara.vision2020.R;

public class MaxHeightListView extends ListView {
    /**
     * The 0.75 default applies only with the one-argument constructor; the XML constructors
     * overwrite both fields, using -1 when an attribute is absent.
     */
    double maxHeightPercent = 0.75;
    int maxHeightPixel = -1;

    public MaxHeightListView(Context context) {
        super(context);
    }

    public MaxHeightListView(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.MaxHeightListView, 0, 0);
        maxHeightPercent = a.getFloat(R.styleable.MaxHeightListView_maxHeightPercent, -1);
        maxHeightPixel = a.getDimensionPixelSize(R.styleable.MaxHeightListView_maxHeightPixel, -1);
        a.recycle();
    }

    public MaxHeightListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.MaxHeightListView, 0, 0);
        maxHeightPercent = a.getFloat(R.styleable.MaxHeightListView_maxHeightPercent, -1);
        maxHeightPixel = a.getDimensionPixelSize(R.styleable.MaxHeightListView_maxHeightPixel, -1);
        a.recycle();
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // Negative values mean unset. With percent 0.5 on a 2000-pixel-high screen and a pixel
        // limit of 800, the cap is min(1000, 800) = 800.
        if (maxHeightPercent >= 0 && maxHeightPixel >= 0) {
            heightMeasureSpec = Math.min((int)(maxHeightPercent * getResources().getDisplayMetrics().heightPixels), maxHeightPixel);
        }
        else if (maxHeightPercent >= 0) {
            heightMeasureSpec = (int)(maxHeightPercent * getResources().getDisplayMetrics().heightPixels);
        }
        else if (maxHeightPixel >= 0) {
            heightMeasureSpec = maxHeightPixel;
        }

        // An AT_MOST bound lets content shorter than the cap keep its own smaller height.
        heightMeasureSpec = MeasureSpec.makeMeasureSpec(heightMeasureSpec, MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
