/*
 * Draws a horizontal route strip: coloured segments sized in proportion to diagramCount over
 * diagramTotal, a ringed circle at both ends of each segment, a numbered badge on the left and,
 * when a further route exists, a second badge at the right edge that slides by the scroll offset.
 * Data comes from setData's Route or, when none is set, from MyApplication.overlays at the index
 * given to setRouteIndex. setRouteIndex and setScrolledBy each trigger a redraw. Any exception
 * thrown while drawing is printed and the rest of the frame is skipped.
 */
package com.dordafen.metro;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

public class DiagramView extends View {

    /**
     * When non-null this Route wins over the overlay lookup by position.
     */
    Route data = null;

    /**
     * Index into MyApplication.overlays; the badge shows it 1-based.
     */
    private int position;
    private float scrollOffset;

    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);


    /**
     * These static sizes are overwritten with dp-converted values on every draw, so all instances
     * share the last computed values.
     */
    private static float strokeWidth = 20f;
    private static float circleSize = 56f;
    private static float innerCircleSize = 16f;

    TextPaint textPaint = new TextPaint();

    public boolean reversed = false;

    public DiagramView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context);
    }

    private void init(Context context) {
        MyApplication app = ((MyApplication) context.getApplicationContext());
    }

    /**
     * Called several times per draw; if position is outside the overlay list, get throws and the
     * catch in draw ends the frame.
     */
    private Route resolveData() {
        return (data == null) ? MyApplication.overlays.get(position) : data;
    }

    @Override
    public void draw(Canvas c) {
        super.draw(c);

        try {
            float w = getWidth();
            float h = getHeight();

            paint.setStyle(Paint.Style.STROKE);

            strokeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    5, getResources().getDisplayMetrics());
            circleSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    14, getResources().getDisplayMetrics());
            innerCircleSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    4, getResources().getDisplayMetrics());

            paint.setStrokeWidth(strokeWidth);

            float fontSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
                    16, getResources().getDisplayMetrics());

            float badgeSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    20, getResources().getDisplayMetrics());


            float lineStart;
            float lineLength;

            // Non-reversed leaves room for the left badge and the next-route badge; e.g. w=1000
            // and badgeSize=60 gives start 90 and length 850, while reversed gives start 30 and
            // length 940.
            if (reversed) {
                lineStart = badgeSize / 2;
                lineLength = (w - badgeSize);
            } else {
                lineStart = badgeSize / 2 + badgeSize;
                lineLength = (w - (2 * badgeSize + badgeSize / 2));
            }

            float lineX = lineStart + 5;
            float lineY = h / 2;

            // Pixels per diagram unit, with 5 px trimmed at each end to match lineX; e.g. length
            // 850 and diagramTotal 42 gives 840/42 = 20 px per unit.
            float scale = ((lineLength) - 10) / resolveData().diagramTotal;


            int color;
            int colorIndex = 0;
            int currentPosition = 0;
            int nextPosition;
            // diagramColors and diagramCount are read as parallel lists: colour i (hex without
            // '#') paints diagramCount[i] units starting where the previous segment ended, so
            // counts 3 and 5 draw spans 0..3 and 3..8.
            for (String colorString : resolveData().diagramColors) {
                color = Color.parseColor("#" + colorString);
                paint.setColor(color);

                nextPosition = currentPosition + resolveData().diagramCount.get(colorIndex);
                float startX = lineX + currentPosition * scale;
                float endX = lineX + nextPosition * scale;
                c.drawLine(startX,
                        lineY,
                        endX,
                        lineY,
                        paint);

                // Station circles sit slightly inside both ends of the segment
                paint.setStyle(Paint.Style.FILL);
                float startCircleX = startX + 5;
                c.drawCircle(startCircleX, lineY, circleSize / 2, paint);
                float endCircleX = endX - 5;
                c.drawCircle(endCircleX, lineY, circleSize / 2, paint);
                // A white dot over each coloured circle gives the ring look; the next loop pass
                // sets the segment colour again.
                paint.setColor(Color.WHITE);
                c.drawCircle(startCircleX, lineY, innerCircleSize / 2, paint);
                c.drawCircle(endCircleX, lineY, innerCircleSize / 2, paint);

                colorIndex++;
                currentPosition = nextPosition;
            }

            textPaint.setStyle(Paint.Style.FILL);
            textPaint.setAntiAlias(true);
            textPaint.setSubpixelText(true);
            textPaint.setTextSize(fontSize);
            textPaint.setColor(Color.WHITE);

            Rect numberBounds = new Rect();
            String routeNumber = "" + (this.position + 1);
            textPaint.getTextBounds(routeNumber, 0, routeNumber.length(), numberBounds);

            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.parseColor("#2f3a57"));
            if (!reversed) {
                c.drawRect(0, (h - badgeSize) / 2, badgeSize, (h - badgeSize) / 2 + badgeSize, paint);


                // Centres the number horizontally in the badge and puts its baseline one ascent
                // below the badge top, since ascent is negative.
                numberBounds.offsetTo((int) ((badgeSize - numberBounds.width()) / 2),
                        (int) ((h - badgeSize) / 2 - textPaint.ascent()));

                c.drawText(routeNumber, numberBounds.left, numberBounds.top, textPaint);
            }


            // The second badge appears only when an overlay follows this one; its offset is the
            // absolute scroll offset capped at 50 px, so it moves right off the edge as the page
            // scrolls.
            if (!reversed && MyApplication.overlays.size() > this.position + 1) {

                float offset = Math.abs(this.scrollOffset);

                if (offset > 50) offset = 50;

                // With offset 0 and badgeSize 60 the rectangle spans w-45 to w+30, so only its
                // left 45 px are visible.
                c.drawRect(w + offset - (badgeSize / 2) - badgeSize / 4, (h - badgeSize) / 2, w + offset + (badgeSize / 2), (h - badgeSize) / 2 + badgeSize, paint);


                // Reuses the bounds measured for the current number, shifted by the second badge's
                // left edge, so the next number is placed using that width.
                numberBounds.offsetTo(
                        numberBounds.left + (int) ((w + offset - (badgeSize / 2) - badgeSize / 4)),
                        numberBounds.top);

                c.drawText("" + (this.position + 2), numberBounds.left, numberBounds.top, textPaint);
            }


        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Does not redraw by itself; a later setRouteIndex, setScrolledBy or layout pass draws the new
     * data.
     */
    public void setData(Route route) {
        this.data = route;
    }

    public void setRouteIndex(int position) {
        this.position = position;
        invalidate();
    }

    public void setScrolledBy(float offset) {
        this.scrollOffset = offset;
        invalidate();
    }
}
