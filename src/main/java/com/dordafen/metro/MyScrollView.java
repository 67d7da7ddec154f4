/*
 * ScrollView that forwards scroll changes to a ScrollChangedListener and reports over-scroll to an
 * OverScrolledListener only while a finger is down. overScrollBy records the requested deltas, and
 * onOverScrolled passes those along in place of the scroll position.
 */
package com.dordafen.metro;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

public class MyScrollView extends ScrollView {

    private int overScrollX;
    private int overScrollY;
    private OverScrolledListener overScrolledListener;
    private ScrollChangedListener scrollChangedListener;
    /**
     * Set by the touch listener: true from ACTION_DOWN until ACTION_UP or ACTION_CANCEL.
     */
    boolean touching;

    void setupTouchListener(){
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch(event.getAction()){
                    case MotionEvent.ACTION_DOWN:
                        touching = true;
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        touching = false;
                        break;
                }
                // Returns false so the ScrollView still receives the event and scrolls with it.
                return false;
            }
        });
    }

    public MyScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupTouchListener();
    }

    public interface OverScrolledListener {
        void onOverScrolled(ScrollView scrollView, int deltaX, int deltaY, boolean clampedX, boolean clampedY);
    }

    public interface ScrollChangedListener {
        void onScrollChanged2(ScrollView scrollView, int x, int y, int oldx, int oldy);
    }

    public OverScrolledListener getOnOverScrolledListener() {
        return overScrolledListener;
    }

    @Override
    protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
        // Over-scroll after the finger lifts, as in a fling, is not reported. Example: dragging
        // past the top with a delta of -12 gives clampedY true, and the listener receives deltaY
        // -12.
        if(touching) {
            if (overScrolledListener != null && (clampedX || clampedY)) {
                overScrolledListener.onOverScrolled(this, overScrollX, overScrollY, clampedX, clampedY);
            }
        }
    }

    @Override
    protected void onScrollChanged(int x, int y, int oldx, int oldy) {
        super.onScrollChanged(x, y, oldx, oldy);
        if (null != scrollChangedListener) {
            scrollChangedListener.onScrollChanged2(this, x, y, oldx, oldy);
        }
    }

    @Override
    protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
        // Saved before the superclass call, which invokes onOverScrolled, so the listener sees
        // this call's deltas.
        overScrollX = deltaX;
        overScrollY = deltaY;
        return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX, maxOverScrollY, isTouchEvent);
    }

    public void setOnOverScrolledListener(OverScrolledListener listener) {
        overScrolledListener = listener;
    }

    public void setOnScrollChangedListener(ScrollChangedListener listener) {
        scrollChangedListener = listener;
    }
}
