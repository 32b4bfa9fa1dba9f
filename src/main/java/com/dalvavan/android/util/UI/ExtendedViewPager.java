package com.dalvavan.android.util.UI;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * Pager for the full screen gallery: a zoomed TouchImageView page is panned first, the pager
 * takes the swipe only once the image has reached its edge in that direction.
 */
public class ExtendedViewPager extends ViewPager {

    public ExtendedViewPager(Context context) {
        super(context);
    }

    public ExtendedViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
        // dx > 0 is a finger moving right, which shows more of the image's left side.
        if (v instanceof TouchImageView) {
            // ViewPager's dx has the opposite sign of canScrollHorizontally's direction. A true
            // answer leaves the drag to the image instead of turning the page.
            return ((TouchImageView) v).canScrollHorizontally(-dx);
        }
        return super.canScroll(v, checkV, dx, x, y);
    }
}
