/*
 * ViewPager that reports scroll position changes to an optional ScrollChangeListener, passing the
 * new and the previous offsets.
 */
package com.dordafen.metro;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

public class MyPager extends ViewPager {
    ScrollChangeListener scrollListener = null;
    private int scrollX;
    private int scrollY;

    public MyPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCustomScrollChangeListener(ScrollChangeListener listener) {
        scrollListener = listener;
    }

    public void scrollTo(int x, int y) {
        super.scrollTo(x, y);
        // Notifies only when the position differs from the last one recorded here; the recorded
        // values start at 0, so a first scrollTo(0, 0) sends nothing.
        if (scrollX != x || scrollY != y) {
            int oldX = scrollX;
            int oldY = scrollY;
            scrollX = x;
            scrollY = y;
            invalidate();
            if (scrollListener != null) scrollListener.onScrolled(this, scrollX, scrollY, oldX, oldY);

            if (!awakenScrollBars()) {
                postInvalidateOnAnimation();
            }
        }
    }

    public interface ScrollChangeListener {
        void onScrolled(View v, int scrollX, int scrollY, int oldX, int oldY);
    }
}
