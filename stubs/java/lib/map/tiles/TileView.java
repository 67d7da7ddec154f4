/*
 * Small replacement of the TileView library (a pannable, zoomable view of tiled detail levels with
 * markers, hot spots and scaling overlays), written for this app from its callers. All coordinates
 * are pixels of the full-size image at scale 1, as set by setSize.
 */
package lib.map.tiles;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.OverScroller;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import lib.map.tiles.hotspots.HotSpot;
import lib.map.tiles.hotspots.HotSpotManager;
import lib.map.tiles.markers.MarkerLayout;
import shared.metro.core.gesture.zoom.ScaleListener;
import shared.metro.core.gesture.zoom.ScaleListener.ScaleState;

public class TileView extends ViewGroup {

    /** FIT: never smaller than the whole image fitting the view. */
    public enum MinimumScaleMode { FIT }

    /**
     * Every detail level uses 256-pixel tiles, because there is no addDetailLevel taking a tile
     * width and height; in the library such an overload exists and 256 is only its default.
     */
    private static final int TILE_SIZE = 256;
    private static final ExecutorService LOADER = Executors.newFixedThreadPool(2, r -> {
        Thread thread = new Thread(r, "tile-loader");
        thread.setDaemon(true);
        return thread;
    });

    /** Layout params of a view added with addMarker. */
    private static class MarkerParams extends LayoutParams {
        final double x, y;
        final float anchorX, anchorY;

        MarkerParams(double x, double y, float anchorX, float anchorY) {
            super(WRAP_CONTENT, WRAP_CONTENT);
            this.x = x;
            this.y = y;
            this.anchorX = anchorX;
            this.anchorY = anchorY;
        }
    }

    private final MarkerLayout markerLayout = new MarkerLayout();
    private final HotSpotManager hotSpotManager = new HotSpotManager();
    private final List<ScaleListener> scaleListeners = new ArrayList<>();
    private final Map<Float, Object> detailLevels = new HashMap<>();
    private final Map<String, Bitmap> tiles = new HashMap<>(); // of drawnLevel; null while loading or when none
    private final Paint tilePaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final RectF tileRect = new RectF();
    private final GestureDetector gestures;
    private final ScaleGestureDetector pinch;
    private BitmapProvider bitmapProvider = (tile, context) -> {
        try (InputStream in = context.getAssets().open(
                String.format(Locale.US, (String) tile.getData(), tile.getColumn(), tile.getRow()))) {
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            return null;
        }
    };
    private int baseWidth, baseHeight, scalingGroups;
    private float scale = 1, minScale = 0, maxScale = 1, anchorX = -0.5f, anchorY = -1f;
    private Float drawnLevel;
    private boolean loopScale = true, panning;
    private double pendingX = Double.NaN, pendingY;
    private ValueAnimator animator;

    public TileView(Context context) {
        super(context);
        setWillNotDraw(false);
        setClipChildren(false);
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                if (!panning) {
                    panning = true;
                    for (ScaleListener l : scaleListeners) l.onPanStarted(getScrollX(), getScrollY(), ScaleState.DRAG);
                }
                scrollBy(Math.round(dx), Math.round(dy));
                for (ScaleListener l : scaleListeners) l.onPanChanged(getScrollX(), getScrollY(), ScaleState.DRAG);
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
                fling(-vx, -vy);
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                tap(Math.round(e.getX()) + getScrollX(), Math.round(e.getY()) + getScrollY());
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                float target = scale >= maxScale ? (loopScale ? 0 : scale) : Math.min(scale * 2, maxScale);
                animateTo((e.getX() + getScrollX()) / scale, (e.getY() + getScrollY()) / scale, target, e.getX(), e.getY());
                return true;
            }
        });
        pinch = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                for (ScaleListener l : scaleListeners) l.onScaleStarted(scale, ScaleState.PINCH);
                return true;
            }

            @Override
            public boolean onScale(ScaleGestureDetector d) {
                double x = (d.getFocusX() + getScrollX()) / scale, y = (d.getFocusY() + getScrollY()) / scale;
                applyScale(scale * d.getScaleFactor(), ScaleState.PINCH);
                scrollTo((int) Math.round(x * scale - d.getFocusX()), (int) Math.round(y * scale - d.getFocusY()));
                return true;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
                for (ScaleListener l : scaleListeners) l.onScaleEnded(scale, ScaleState.PINCH);
            }
        });
        pinch.setQuickScaleEnabled(false);
    }

    public void setSize(int width, int height) {
        baseWidth = width;
        baseHeight = height;
        requestLayout();
    }

    public void setScaleRange(float min, float max) {
        minScale = min;
        maxScale = max;
        applyScale(scale, null);
    }

    /** Clamped to the scale range and the minimum scale mode, so 0 with FIT gives the fit scale. */
    public void setScale(float scale) {
        applyScale(scale, null);
        scrollTo(getScrollX(), getScrollY());
    }

    public void setMinimumScaleMode(MinimumScaleMode mode) {
        // The mode is ignored: clampScale keeps the scale at or above the fit scale once both
        // sizes are known, even if this is never called, whereas the library defaults to FILL and
        // also offers NONE.
        applyScale(scale, null);
    }

    /** Whether a double tap at the maximum scale goes back to the minimum. */
    public void setShouldLoopScale(boolean loop) {
        loopScale = loop;
    }

    /** Tiles are always loaded and drawn, also while panning; kept for the callers. */
    public void setShouldRenderWhilePanning(boolean render) {
    }

    /** data is a format with the column and row (two %d) of the 256-pixel tiles at that scale. */
    public void addDetailLevel(float scale, Object data) {
        detailLevels.put(scale, data);
        invalidate();
    }

    /** Replaces the default provider, which opens the formatted data as a file of the app's assets. */
    public void setBitmapProvider(BitmapProvider provider) {
        bitmapProvider = provider;
        tiles.clear();
        invalidate();
    }

    /** Default anchors, as fractions of a marker's size, for markers added with null anchors. */
    public void setMarkerAnchorPoints(Float anchorX, Float anchorY) {
        this.anchorX = anchorX;
        this.anchorY = anchorY;
    }

    /** Places the view, unscaled, with its anchor point at (x, y); a view already placed is moved. */
    public View addMarker(View view, double x, double y, Float anchorX, Float anchorY) {
        MarkerParams params = new MarkerParams(x, y, anchorX != null ? anchorX : this.anchorX,
                anchorY != null ? anchorY : this.anchorY);
        if (view.getParent() == this) {
            view.setLayoutParams(params);
        } else {
            addView(view, params);
        }
        return view;
    }

    public void removeMarker(View view) {
        removeView(view);
    }

    public MarkerLayout getMarkerLayout() {
        return markerLayout;
    }

    /** The group is laid out at the image's full size and drawn at the current scale, below the markers. */
    public void addScalingViewGroup(ViewGroup group) {
        group.setPivotX(0);
        group.setPivotY(0);
        addView(group, scalingGroups++);
    }

    public void addScaleListener(ScaleListener listener) {
        scaleListeners.add(listener);
    }

    public void addHotSpot(HotSpot hotSpot) {
        hotSpotManager.addHotSpot(hotSpot);
    }

    public HotSpotManager getHotSpotManager() {
        return hotSpotManager;
    }

    /** Scrolls so that (x, y) is at the centre of the view; before the first layout, once laid out. */
    public void moveToAndCenter(double x, double y) {
        pendingX = x;
        pendingY = y;
        if (getWidth() > 0) {
            pendingX = Double.NaN;
            scrollTo((int) Math.round(x * scale - getWidth() / 2.0), (int) Math.round(y * scale - getHeight() / 2.0));
        }
    }

    public void slideToAndCenter(double x, double y) {
        slideToAndCenterWithScale(x, y, scale);
    }

    public void slideToAndCenterWithScale(double x, double y, float scale) {
        if (getWidth() == 0) {
            setScale(scale);
            moveToAndCenter(x, y);
        } else {
            animateTo(x, y, scale, getWidth() / 2f, getHeight() / 2f);
        }
    }

    /** Animates scale and scroll so that the image point (x, y) ends at view point (viewX, viewY). */
    private void animateTo(double x, double y, float toScale, float viewX, float viewY) {
        if (animator != null) {
            animator.cancel();
        }
        final double fromX = (viewX + getScrollX()) / scale, fromY = (viewY + getScrollY()) / scale;
        final float fromScale = scale, endScale = clampScale(toScale);
        animator = ValueAnimator.ofFloat(0, 1).setDuration(400);
        animator.addUpdateListener(a -> {
            float t = a.getAnimatedFraction();
            applyScale(fromScale + (endScale - fromScale) * t, null);
            scrollTo((int) Math.round((fromX + (x - fromX) * t) * scale - viewX),
                    (int) Math.round((fromY + (y - fromY) * t) * scale - viewY));
        });
        if (endScale != fromScale) {
            for (ScaleListener l : scaleListeners) l.onScaleStarted(scale, null);
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    for (ScaleListener l : scaleListeners) l.onScaleEnded(scale, null);
                }
            });
        }
        animator.start();
    }

    private void fling(float vx, float vy) {
        final OverScroller scroller = new OverScroller(getContext());
        int contentWidth = Math.round(baseWidth * scale), contentHeight = Math.round(baseHeight * scale);
        scroller.fling(getScrollX(), getScrollY(), (int) vx, (int) vy,
                clamp(Integer.MIN_VALUE, contentWidth, getWidth()), clamp(Integer.MAX_VALUE, contentWidth, getWidth()),
                clamp(Integer.MIN_VALUE, contentHeight, getHeight()), clamp(Integer.MAX_VALUE, contentHeight, getHeight()));
        animator = ValueAnimator.ofFloat(0, 1).setDuration(scroller.getDuration());
        animator.addUpdateListener(a -> {
            scroller.computeScrollOffset();
            scrollTo(scroller.getCurrX(), scroller.getCurrY());
            for (ScaleListener l : scaleListeners) l.onPanChanged(getScrollX(), getScrollY(), ScaleState.FLING);
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                endPan(ScaleState.FLING);
            }
        });
        animator.start();
    }

    private void endPan(ScaleState state) {
        if (panning) {
            panning = false;
            for (ScaleListener l : scaleListeners) l.onPanEnded(getScrollX(), getScrollY(), state);
        }
    }

    /** A single tap at content point (x, y): the topmost marker there, then the last added hot spot there. */
    private void tap(int x, int y) {
        int imageX = (int) (x / scale), imageY = (int) (y / scale);
        MarkerLayout.MarkerTapListener markerListener = markerLayout.getMarkerTapListener();
        for (int i = getChildCount() - 1; markerListener != null && i >= scalingGroups; i--) {
            View child = getChildAt(i);
            if (child.getVisibility() == VISIBLE && child.getLeft() <= x && x < child.getRight()
                    && child.getTop() <= y && y < child.getBottom()) {
                markerListener.onMarkerTap(child, imageX, imageY);
                break;
            }
        }
        HotSpot hotSpot = hotSpotManager.getHotSpotAt(imageX, imageY);
        if (hotSpot != null && hotSpot.getHotSpotTapListener() != null) {
            hotSpot.getHotSpotTapListener().onHotSpotTap(hotSpot, imageX, imageY);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // a new touch stops a running animation, before a double tap starts its own
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN && animator != null) {
            animator.cancel();
        }
        pinch.onTouchEvent(event);
        gestures.onTouchEvent(event);
        int action = event.getActionMasked();
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
                && (animator == null || !animator.isRunning())) {
            endPan(ScaleState.DRAG);
        }
        return true;
    }

    private float clampScale(float s) {
        float min = minScale;
        if (baseWidth > 0 && baseHeight > 0 && getWidth() > 0) {
            min = Math.max(min, Math.min(getWidth() / (float) baseWidth, getHeight() / (float) baseHeight));
        }
        return Math.max(min, Math.min(maxScale, s));
    }

    /** Sets the clamped scale: scales the scaling groups, places the markers, tells the listeners. */
    private void applyScale(float s, ScaleState state) {
        s = clampScale(s);
        boolean changed = s != scale;
        scale = s;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getLayoutParams() instanceof MarkerParams p) {
                int w = child.getMeasuredWidth(), h = child.getMeasuredHeight();
                int left = (int) Math.round(p.x * s + p.anchorX * w), top = (int) Math.round(p.y * s + p.anchorY * h);
                child.layout(left, top, left + w, top + h);
            } else {
                child.setScaleX(s);
                child.setScaleY(s);
            }
        }
        if (changed) {
            invalidate();
            for (ScaleListener l : scaleListeners) l.onScaleChanged(s, state);
        }
    }

    /** Content smaller than the view is centred; otherwise the scroll stays inside the content. */
    private static int clamp(int value, int content, int view) {
        return content <= view ? (content - view) / 2 : Math.max(0, Math.min(value, content - view));
    }

    @Override
    public void scrollTo(int x, int y) {
        super.scrollTo(clamp(x, Math.round(baseWidth * scale), getWidth()), clamp(y, Math.round(baseHeight * scale), getHeight()));
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        setMeasuredDimension(getDefaultSize(0, widthSpec), getDefaultSize(0, heightSpec));
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (i >= scalingGroups) {
                measureChild(child, widthSpec, heightSpec);
            } else {
                child.measure(MeasureSpec.makeMeasureSpec(baseWidth, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(baseHeight, MeasureSpec.EXACTLY));
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < scalingGroups; i++) {
            getChildAt(i).layout(0, 0, baseWidth, baseHeight);
        }
        applyScale(scale, null);
        if (Double.isNaN(pendingX)) {
            scrollTo(getScrollX(), getScrollY());
        } else {
            moveToAndCenter(pendingX, pendingY);
        }
    }

    /** Draws the visible tiles of the detail level closest to the scale, loading missing ones. */
    @Override
    protected void onDraw(Canvas canvas) {
        Float level = null;
        for (Float candidate : detailLevels.keySet()) {
            if (level == null || Math.abs(candidate - scale) < Math.abs(level - scale)) {
                level = candidate;
            }
        }
        if (level == null || scale <= 0) {
            return;
        }
        if (!level.equals(drawnLevel)) {
            tiles.clear();
            drawnLevel = level;
        }
        float size = TILE_SIZE * scale / level;
        int columns = (int) Math.ceil(baseWidth * level / TILE_SIZE), rows = (int) Math.ceil(baseHeight * level / TILE_SIZE);
        int lastColumn = Math.min(columns - 1, (int) ((getScrollX() + getWidth()) / size));
        int lastRow = Math.min(rows - 1, (int) ((getScrollY() + getHeight()) / size));
        for (int row = Math.max(0, (int) (getScrollY() / size)); row <= lastRow; row++) {
            for (int column = Math.max(0, (int) (getScrollX() / size)); column <= lastColumn; column++) {
                String key = column + "_" + row;
                Bitmap bitmap = tiles.get(key);
                if (!tiles.containsKey(key)) {
                    tiles.put(key, null);
                    load(level, column, row);
                } else if (bitmap != null) {
                    tileRect.set(column * size, row * size, column * size + bitmap.getWidth() * scale / level,
                            row * size + bitmap.getHeight() * scale / level);
                    canvas.drawBitmap(bitmap, null, tileRect, tilePaint);
                }
            }
        }
    }

    private void load(final Float level, final int column, final int row) {
        final Tile tile = new Tile(column, row, detailLevels.get(level));
        final BitmapProvider provider = bitmapProvider;
        final Context context = getContext();
        LOADER.execute(() -> {
            final Bitmap bitmap = provider.getBitmap(tile, context);
            if (bitmap != null) {
                post(() -> {
                    if (level.equals(drawnLevel) && provider == bitmapProvider) {
                        tiles.put(column + "_" + row, bitmap);
                        invalidate();
                    }
                });
            }
        });
    }
}
