/*
 * Draws a fixed grey vertical line with a white-centred circle at each end, all sized in dp and
 * drawn near the left edge. The top circle sits at y equal to the circle size and the bottom one
 * 1.5 circle sizes above the view's bottom. Any exception while drawing is silently ignored.
 */
package com.dordafen.metro;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

public class MainInfoLine extends View {

    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public MainInfoLine(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void draw(Canvas c) {
        super.draw(c);

        // All sizes are converted from dp or sp so the drawing scales with screen density.
        int shift = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());

        float strokeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
        float circleSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());
        float innerCircleSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 7, getResources().getDisplayMetrics());

        float w = getWidth();
        float h = getHeight();

        float fontSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16, getResources().getDisplayMetrics());
        float fontSizeSmall = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 13, getResources().getDisplayMetrics());
        try {
        Rect shape;
        shape = new Rect();

        int c1color = Color.parseColor("#CCCCCC");

        paint.setColor(c1color);


        // Radius plus a 4 dp inset; at density 2 the circle is 40 px and the shift 8 px, giving
        // lineX 28.
        float lineX = (int) circleSize / 2 + shift;
        // With h=400 at density 2 the bottom end is 400 - 40 - 20 = 340, while the top end is at
        // y=40.
        float lineY = (int) h - (int) circleSize - (int) circleSize / 2;


        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);


        c.drawLine(lineX,
                (int) circleSize,
                lineX,
                lineY,
                paint);
        paint.setStyle(Paint.Style.FILL);
        c.drawCircle(lineX, (int) circleSize, circleSize / 2, paint);
        c.drawCircle(lineX, lineY, circleSize / 2, paint);
        // White dots over the grey circles give each end a ring look.
        paint.setColor(Color.WHITE);
        c.drawCircle(lineX, (int) circleSize, innerCircleSize / 2, paint);
        c.drawCircle(lineX, lineY, innerCircleSize / 2, paint);

        } catch (Exception e) {
        }
    }

}
