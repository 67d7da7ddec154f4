/*
 * A ViewPager whose swipe paging is off by default: horizontal scroll checks and both touch
 * handlers report false until setPagingEnabled(true) is called, after which events reach the
 * normal ViewPager handling.
 */
package com.dordafen.metro;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class DeactivatedViewPager extends ViewPager {

    public DeactivatedViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private boolean pagingEnabled = false;

    @Override
    public boolean canScrollHorizontally(int direction) {
        return pagingEnabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // The short-circuit keeps the parent handler from ever seeing the event while paging is
        // off.
        return pagingEnabled && super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return pagingEnabled && super.onTouchEvent(event);
    }

    public void setPagingEnabled(boolean pagingEnabled) {
        this.pagingEnabled = pagingEnabled;
    }
}
