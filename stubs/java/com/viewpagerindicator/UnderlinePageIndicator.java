/*
 * Small replacement of the ViewPagerIndicator library's UnderlinePageIndicator, written for this app
 * from its callers, for the androidx ViewPager: a line under the current page, following the scroll.
 */
package com.viewpagerindicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * Unlike the library, this view handles no touches, so dragging or tapping the indicator does not
 * change the page.
 */
public class UnderlinePageIndicator extends View {

    private final Paint paint = new Paint();
    private ViewPager pager;
    private int position;
    private float offset;

    public UnderlinePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The colour is fixed: attrs are not read for a selected colour or fading, unlike the
        // library, which reads both.
        paint.setColor(0xFF33B5E5);
    }

    /** The line never fades out. */
    public void setFades(boolean fades) {
    }

    /**
     * Unlike the library, which throws IllegalStateException for a pager without an adapter, this
     * accepts one and onDraw then draws nothing.
     */
    public void setViewPager(ViewPager viewPager) {
        pager = viewPager;
        position = viewPager.getCurrentItem();
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float offset, int offsetPixels) {
                UnderlinePageIndicator.this.position = position;
                UnderlinePageIndicator.this.offset = offset;
                invalidate();
            }

            @Override
            public void onPageSelected(int position) {
                if (offset == 0) {
                    UnderlinePageIndicator.this.position = position;
                    invalidate();
                }
            }
        });
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int count = pager == null || pager.getAdapter() == null ? 0 : pager.getAdapter().getCount();
        if (count > 0) {
            float width = (getWidth() - getPaddingLeft() - getPaddingRight()) / (float) count;
            float left = getPaddingLeft() + width * (position + offset);
            canvas.drawRect(left, getPaddingTop(), left + width, getHeight() - getPaddingBottom(), paint);
        }
    }
}
