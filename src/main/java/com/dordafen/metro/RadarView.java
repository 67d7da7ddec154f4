/*
 * Draws a round radar: a translucent disc as wide as the view and, once arFragment is set, a wedge
 * for the camera's horizontal view angle centred on its azimuth. It also draws a white dot for
 * each station marker closer than the seek bar's range, using xOffset as the bearing and yOffset
 * as the distance.
 */
package com.dordafen.metro;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

class RadarView extends View {

    Paint   paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    int     width = 150;
    ArFragment  arFragment;

    public RadarView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void draw(Canvas c) {
        super.draw(c);

        width = this.getWidth();

        paint.setColor(0x330E8C0E);
        paint.setStyle(Paint.Style.FILL);
        c.drawCircle(width / 2, width / 2, width / 2, paint);

        if(arFragment != null) {

            paint.setColor(0x800E8C0E);
            // Canvas angles start at three o'clock and grow clockwise, so subtracting 90 puts
            // azimuth 0 at the top, and subtracting half the view angle centres the wedge on the
            // azimuth.
            c.drawArc(
                    new RectF(0, 0, width, width),
                    (float) (arFragment.azimuth - 90 - arFragment.horizontalViewAngle / 2),
                    arFragment.horizontalViewAngle,
                    true,
                    paint);

            // maps a marker's distance onto the radar radius
            double scale = width / 2.0 / (arFragment.distanceSeekBar.getProgress() * 100);

            paint.setColor(0xffffffff);
            for (CalloutView marker : arFragment.stationMarkers) {
                if (marker.yOffset < arFragment.distanceSeekBar.getProgress() * 100) {

                    // Example: width 300 and progress 5 give a range of 500 and a scale of 150 /
                    // 500 = 0.3, so a marker 250 away is drawn 75 px from the centre along its
                    // bearing.
                    float angle = (float) Math.toRadians(marker.xOffset - 90);
                    float distance = marker.yOffset;

                    float dx = (float) (distance * Math.cos(angle) * scale);
                    float dy = (float) (distance * Math.sin(angle) * scale);

                    c.drawCircle(width / 2 + dx, width / 2 + dy, 2, paint);
                }
            }
        }
    }
}
