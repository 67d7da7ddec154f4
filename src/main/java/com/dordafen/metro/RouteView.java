/*
 * Draws one row of a route list. The row has a vertical line in the line colour and a station
 * circle with a white centre. Beside them it draws the title, an optional suffix after the title,
 * and an optional grey subtitle led by a walking icon. lineStyle picks the layout: 2 draws the
 * line from the top to the middle, 3 from the middle to the bottom, 4 and 5 over the full height,
 * 5 leaves out the circle, and 0 draws neither line nor circle. All sizes are converted from dp or
 * sp on every draw, so the row scales with screen density.
 */
package com.dordafen.metro;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.dordafen.metro.bangkok.R;

public class RouteView extends View {

    /**
     * Other styles, such as 1, leave both line ends at the vertical middle, so only the circle
     * shows.
     */
    int lineStyle = 4;
    String title = "", subtitle = "";
    String colorHex = "AAAAAA", suffix = "", gradientColorHex = "";
    public String walkingText = null;
    Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    TextPaint textPaint = new TextPaint();

    public RouteView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void draw(Canvas c) {
        super.draw(c);

        int lineOffset = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
        float lineWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
        float circleSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());
        float circleBorderSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 7, getResources().getDisplayMetrics());

        int width = this.getWidth();
        int height = this.getHeight();

        float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16, getResources().getDisplayMetrics());
        float subtextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 13, getResources().getDisplayMetrics());

        // walkingText replaces the subtitle on each draw. The leading spaces leave room for the
        // walking icon, which is drawn at the subtitle's start.
        if(this.walkingText != null)
            this.subtitle = "     "+this.walkingText;

        boolean hasSubtitle = (subtitle.length() > 0);

        // Any exception, such as Color.parseColor rejecting colorHex or gradientColorHex, ends the
        // drawing at that point without an error.
        try {
            Rect textRect = new Rect();

            // colorHex is stored without the leading '#', which is added here.
            int color = Color.parseColor("#" + colorHex);

            linePaint.setColor(color);

            // The line is shifted right by the circle radius plus an offset so the circle is not
            // clipped at the left edge. Example at density 2: circleSize 40 and lineOffset 8 give
            // lineX = 28.
            int lineX = (int) circleSize / 2 + lineOffset;
            int lineY1 = height / 2;
            int lineY2 = height / 2;

            if(this.lineStyle == 2 || this.lineStyle == 4 || this.lineStyle == 5)
                lineY1 = 0;

            if(this.lineStyle == 3 || this.lineStyle == 4 || this.lineStyle == 5)
                lineY2 = height;

            if (lineStyle != 0) {

                linePaint.setStyle(Paint.Style.STROKE);
                linePaint.setStrokeWidth(lineWidth);

                if(gradientColorHex.length() > 0) {
                    int color2 = Color.parseColor("#" + gradientColorHex);

                    // The gradient runs from the second colour at y = 0 to the main colour at a
                    // distance equal to the line's length. MIRROR reflects it beyond that point.
                    Shader gradient = new LinearGradient(
                            0,
                            0,
                            0,
                            lineY2 - lineY1,
                            color2,
                            color,
                            Shader.TileMode.MIRROR);
                    linePaint.setShader(gradient);

                }

                c.drawLine(lineX, lineY1, lineX, lineY2, linePaint);

                // The shader is cleared so the circle fills below use the plain colour and not the
                // gradient.
                linePaint.setShader(null);
            }

            int circleY = height / 2;

            // style 0 draws neither the line nor the station circle
            if (lineStyle != 0) {
                linePaint.setStyle(Paint.Style.FILL);
                if (lineStyle != 5) {

                    c.drawCircle(lineX, circleY, circleSize / 2, linePaint);

                    c.drawCircle(lineX, circleY, circleSize / 2, linePaint);

                    // This leaves the paint white, which is safe because the line colour is set
                    // again near the start of every draw.
                    linePaint.setColor(Color.WHITE);
                    c.drawCircle(lineX, circleY, circleBorderSize / 2, linePaint);

                    c.drawCircle(lineX, circleY, circleBorderSize / 2, linePaint);
                }
            }

            textPaint.setStyle(Paint.Style.FILL);
            textPaint.setAntiAlias(true);
            textPaint.setSubpixelText(true);

            textPaint.setTextSize(textSize);

            Rect bounds = new Rect();
            textPaint.setTextSize(textSize);

            textPaint.getTextBounds(title, 0, title.length(), textRect);

            // Bounds are relative to the baseline, with top negative above it, so bottom minus top
            // is the ink height of the title.
            int textHeight = textRect.bottom + (textRect.top * -1);

            if (hasSubtitle) {
                textPaint.setTextSize(subtextSize);

                textPaint.getTextBounds(subtitle, 0, subtitle.length(), bounds);

                int subTextHeight = bounds.bottom + (bounds.top * -1);

                // With a subtitle, the text block's height adds half an offset of gap plus the
                // subtitle's own height.
                textHeight += lineOffset / 2 + subTextHeight;
            }

            // This centres the text block on the circle and puts the title baseline one title
            // height below the block's top. Example: circleY 50, block height 40 and title height
            // 22 give a baseline of 50 - 20 + 22 = 52.
            int textStartY = circleY - textHeight / 2 + textRect.bottom + (textRect.top * -1);
            int textStartX = lineX + (int) (lineOffset / 2 + circleSize / 2);

            textPaint.setColor(color);
            // With a suffix, the title is drawn in black and the suffix in the line colour. The
            // suffix is placed after the measured title width, which already includes the arrow
            // added by the constructor, plus a gap of one line width.
            if(suffix.length() > 0) {
                textPaint.setColor(Color.BLACK);
            }
            textPaint.setTextSize(textSize);
            c.drawText(title, textStartX, textStartY, textPaint);

            textPaint.setColor(color);
            if(suffix.length() > 0) {
                textPaint.setColor(color);
                textPaint.setTextSize(textSize );
                c.drawText(suffix, textStartX + textRect.width() + lineWidth, textStartY, textPaint);
            }

            // Only a walking subtitle turns grey; any other subtitle keeps the line colour set
            // above.
            if (hasSubtitle && walkingText != null) {
                textPaint.setColor(Color.parseColor("#666666"));
            }
            if (hasSubtitle) {
                // The subtitle baseline moves down by the title's height, not the subtitle's, plus
                // half an offset.
                textStartY += lineOffset / 2 + textRect.bottom + (textRect.top * -1);
                textPaint.setTextSize(subtextSize);
                c.drawText(subtitle, textStartX, textStartY, textPaint);
            }

            if(walkingText != null) {
                float dY = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics());
                Bitmap myBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.walking);
                // The icon's top is one title height above the subtitle baseline, lowered by 2 dp.
                // The bitmap is decoded again on every draw.
                c.drawBitmap(myBitmap, textStartX, textStartY - (textRect.bottom + (textRect.top * -1)) + dY, textPaint);
            }
        }
        catch (Exception ex) {

        }
    }

    public RouteView(Context context, int lineStyle, String title, String subtitle, String colorHex) {
        super(context);

        this.lineStyle = lineStyle;
        this.title = title;
        this.subtitle = subtitle;
        this.colorHex = colorHex;
    }

    /**
     * An empty color2 means a solid line. A non-empty suffix also appends an arrow to the title,
     * so suffix must not be null.
     */
    public RouteView(Context context, int lineStyle, String title, String subtitle, String colorHex, String suffix, String color2) {
        super(context);

        this.lineStyle = lineStyle;
        this.title = title;
        this.subtitle = subtitle;
        this.colorHex = colorHex;
        this.gradientColorHex = color2;
        this.suffix = suffix;

        if(suffix.length() > 0)
            this.title += " →";
    }
}
