/*
 * Builds a map callout in code: a white rounded speech bubble with a small downward-pointing
 * triangle under it, all stacked in a vertical LinearLayout inside this RelativeLayout. The bubble
 * holds a text row (title, subtitle, distance, plus an optional right-arrow icon) and a button
 * block with "From" and "To" side by side and a hidden full-width extra button beneath. Callers
 * fill the texts through setTitle, setSubtitle and setKm, change the bubble colour with setBg,
 * toggle the arrow icon and buttons, and call animateIn to pop the callout in. All sizes given in
 * dp are converted to pixels through dpToPx.
 */
package com.dordafen.metro;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dordafen.metro.bangkok.R;

import org.json.JSONObject;
import org.mapsforge.core.model.LatLong;

public class CalloutView extends RelativeLayout {
    public JSONObject data;
    public LinearLayout outerLayout;
    public LinearLayout bubbleLayout;
    public LinearLayout contentRow;
    public LinearLayout textContainer;

    public LatLong latLong;
    public Location location;
    public float xOffset, yOffset;
    static int WHITE = Color.WHITE;
    static int BLACK = Color.BLACK;
    static int GREY = 0xff777777;
    public View arrow;
    public TextView kmView;
    private TextView subtitleView;
    private TextView titleView;
    FrameLayout.LayoutParams layoutParams;

    GradientDrawable bubbleBackground;

    private ImageView arrowIcon;

    /**
     * Toggles the right-arrow icon beside the texts; GONE rather than INVISIBLE, so a hidden icon
     * takes no width in the row.
     */
    public void setArrowVisible(boolean visible) {
        arrowIcon.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public LinearLayout buttonContainer;
    public Button fromButton;
    public Button toButton;
    public Button extraButton;

    /**
     * Uses GONE so the bubble shrinks to the text row alone; showButtons restores the From/To row
     * and the extra button's own visibility state.
     */
    public void hideButtons() {
        buttonContainer.setVisibility(View.GONE);
    }

    public void showButtons() {
        buttonContainer.setVisibility(View.VISIBLE);
    }


    public CalloutView(Context context) {
        super(context);
        this.outerLayout = new LinearLayout(context);
        this.outerLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        this.outerLayout.setOrientation(LinearLayout.VERTICAL);
        RelativeLayout.LayoutParams lps = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        addView(outerLayout, lps);

// najprej dodamo speech bubble
        // vanj dodamo gumbe in nalepke

        this.bubbleLayout = new LinearLayout(context);
        this.bubbleLayout.setOrientation(LinearLayout.VERTICAL);

        bubbleBackground = new GradientDrawable();

        // bubble background
        bubbleBackground.setColor(CalloutView.WHITE);
        bubbleBackground.setCornerRadius(dpToPx(context, 4));
        // The 3-pixel border uses the same colour that ArrowView draws its sides with, so bubble
        // and triangle read as one outline.
        bubbleBackground.setStroke(3, Color.parseColor("#22000000"));
        bubbleLayout.setBackground(bubbleBackground);
        bubbleLayout.setId(R.id.bubleid);
        int pad = dpToPx(context, 4);
        bubbleLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        bubbleLayout.setPadding(pad, pad, pad, pad);
        RelativeLayout.LayoutParams bubbleParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        outerLayout.addView(bubbleLayout, bubbleParams);

        arrow = new ArrowView(context);
        RelativeLayout.LayoutParams lpsa = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lpsa.addRule(RelativeLayout.CENTER_IN_PARENT);
        // The -3 px top margin pulls the triangle up over the bubble's 3 px bottom border, hiding
        // that border where the two join.
        lpsa.setMargins(0, -3, 0, 0);
        outerLayout.addView(arrow, lpsa);


        // add a container for title, subtitle, km

        contentRow = new LinearLayout(context);
        contentRow.setGravity(Gravity.CENTER);
        contentRow.setOrientation(LinearLayout.HORIZONTAL);
        // Keeps the text row at least 45 dp tall even when only a short title is set.
        contentRow.setMinimumHeight(dpToPx(context, 45));
        RelativeLayout.LayoutParams contentRowParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        contentRowParams.addRule(RelativeLayout.CENTER_IN_PARENT);


        bubbleLayout.addView(contentRow, contentRowParams);

        textContainer = new LinearLayout(context);
        textContainer.setGravity(Gravity.CENTER);
        textContainer.setOrientation(LinearLayout.VERTICAL);
        textContainer.setMinimumHeight(dpToPx(context, 45));
        RelativeLayout.LayoutParams lp_text = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp_text.addRule(RelativeLayout.CENTER_IN_PARENT);


        contentRow.addView(textContainer, lp_text);

        arrowIcon = new ImageView(context);
        arrowIcon.setImageResource(R.drawable.arrow_right);
        // Starts hidden; setArrowVisible is the only shown way to reveal it.
        arrowIcon.setVisibility(View.GONE);

        contentRow.addView(arrowIcon);


        // Caps every text line at 230 dp so long names wrap instead of widening the bubble.
        int maxTextWidth = dpToPx(context, 230);

        titleView = new TextView(context);
        titleView.setTextColor(BLACK);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        titleView.setMaxWidth(maxTextWidth);
        titleView.setGravity(Gravity.CENTER);
        RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        titleParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        textContainer.addView(titleView, titleParams);

        subtitleView = new TextView(context);
        subtitleView.setTextColor(GREY);
        subtitleView.setTypeface(Typeface.SANS_SERIF);
        subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        subtitleView.setMaxWidth(maxTextWidth);
        subtitleView.setGravity(Gravity.CENTER);


        // This colour replaces the GREY set a few lines above, because the later setTextColor call
        // wins.
        subtitleView.setTextColor(getResources().getColor(android.R.color.darker_gray));
        LinearLayout.LayoutParams lp_sub = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        textContainer.addView(subtitleView, lp_sub);

        kmView = new TextView(context);
        kmView.setTextColor(GREY);
        kmView.setTypeface(Typeface.SANS_SERIF);
        kmView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        kmView.setMaxWidth(maxTextWidth);
        kmView.setGravity(Gravity.CENTER);


        // As with the subtitle, darker_gray replaces the GREY set earlier.
        kmView.setTextColor(getResources().getColor(android.R.color.darker_gray));
        LinearLayout.LayoutParams lp_km = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        textContainer.addView(kmView, lp_km);


// add button container =============================

        buttonContainer = new LinearLayout(context);
        buttonContainer.setOrientation(LinearLayout.VERTICAL);

        RelativeLayout.LayoutParams buttonContainerParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        buttonContainerParams.addRule(CENTER_IN_PARENT);
        bubbleLayout.addView(buttonContainer, buttonContainerParams);

        LinearLayout rowLayout = new LinearLayout(context);
        rowLayout.setOrientation(LinearLayout.HORIZONTAL);
        RelativeLayout.LayoutParams rl_lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rl_lp.addRule(RelativeLayout.CENTER_IN_PARENT);

        buttonContainer.addView(rowLayout, rl_lp);


        fromButton = new Button(context);

        fromButton.setText("From");
        // Clearing the transformation method stops the platform button style from showing the
        // label in all caps.
        fromButton.setTransformationMethod(null);
        fromButton.setTypeface(null, Typeface.NORMAL);
        // Zero padding overrides whatever padding the button_callout background would add, leaving
        // the label room inside the 36 dp height.
        fromButton.setPadding(0, 0, 0, 0);
        fromButton.setBackgroundResource(R.drawable.button_callout);
        fromButton.setTextColor(Color.parseColor("#FFFFFF"));

        // Both From and To ask for MATCH_PARENT width in a horizontal row; the 2 dp inner margins
        // on each side leave a 4 dp gap between them.
        LinearLayout.LayoutParams llp06 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(context, 36));
        llp06.setMargins(0, dpToPx(context, 2), dpToPx(context, 2), 0);
        rowLayout.addView(fromButton, llp06);

        toButton = new Button(context);
        toButton.setText("To");
        toButton.setTransformationMethod(null);
        toButton.setTypeface(null, Typeface.NORMAL);
        toButton.setPadding(0, 0, 0, 0);
        toButton.setBackgroundResource(R.drawable.button_callout);
        toButton.setTextColor(Color.parseColor("#FFFFFF"));


        LinearLayout.LayoutParams llp09 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(context, 36));
        llp09.setMargins(dpToPx(context, 2), dpToPx(context, 2), 0, 0);
        rowLayout.addView(toButton, llp09);


        extraButton = new Button(context);
        extraButton.setText("");
        extraButton.setTransformationMethod(null);
        extraButton.setTypeface(null, Typeface.NORMAL);
        extraButton.setPadding(0, 0, 0, 0);
        // Starts GONE with no text; a caller must set both text and visibility before it appears
        // below the From/To row.
        extraButton.setVisibility(View.GONE);

        extraButton.setBackgroundResource(R.drawable.button_callout);
        extraButton.setTextColor(Color.parseColor("#FFFFFF"));


        LinearLayout.LayoutParams llp12 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(context, 36));
        llp12.setMargins(0, dpToPx(context, 3), 0, 0);
        buttonContainer.addView(extraButton, llp12);
    }


    /**
     * Changes only the bubble's fill; the triangle keeps the static WHITE fill that ArrowView
     * paints.
     */
    public void setBg(int bg) {
        bubbleBackground.setColor(bg);
    }

    /**
     * Null or empty text hides the distance line so it takes no space; any non-empty text shows it
     * again.
     */
    public void setKm(CharSequence distance) {
        kmView.setText(distance);
        if (kmView.getText() == null || kmView.getText().length() <= 0) {
            kmView.setVisibility(View.GONE);
        } else {
            kmView.setVisibility(View.VISIBLE);


        }
    }

    /**
     * Same rule as setKm: empty or null hides the subtitle, anything else shows it.
     */
    public void setSubtitle(CharSequence m) {
        subtitleView.setText(m);
        if (subtitleView.getText() == null || subtitleView.getText().length() <= 0) {
            subtitleView.setVisibility(View.GONE);
        } else {
            subtitleView.setVisibility(View.VISIBLE);


        }
    }

    /**
     * Unlike subtitle and distance, the title stays visible even when its text is empty.
     */
    public void setTitle(CharSequence m) {
        titleView.setText(m);
    }

    /**
     * Draws the bubble's pointer at a fixed 20 x 10 dp size, no matter what layout params it gets.
     */
    private static class ArrowView extends View {
        private Paint paint = new Paint();
        private Path path = new Path();

        public ArrowView(Context context) {
            super(context);
            // Path runs (0,0) to (20dp,0) to (10dp,10dp) and closes, giving a triangle whose tip
            // points down at the centre.
            path.lineTo(dpToPx(context, 20), 0);
            path.lineTo(dpToPx(context, 10), dpToPx(context, 10));
            path.close();
        }

        @Override
        public void onDraw(Canvas canvas) {
            // Fills the triangle first, then strokes only its two slanted sides; the top edge gets
            // no line, so it blends into the bubble above.
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(CalloutView.WHITE);
            paint.setAntiAlias(true);
            canvas.drawPath(path, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(3);
            paint.setColor(Color.parseColor("#22000000"));
            // The lines start 1 dp below the top rather than at 0, so their ends sit under the
            // bubble's border instead of above it.
            canvas.drawLine(0, dpToPx(getContext(), 1), dpToPx(getContext(), 10), dpToPx(getContext(), 10), paint);
            canvas.drawLine(dpToPx(getContext(), 10), dpToPx(getContext(), 10), dpToPx(getContext(), 20), dpToPx(getContext(), 1), paint);
            super.onDraw(canvas);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Ignores the parent's measure specs and always reports 20 x 10 dp.
            setMeasuredDimension(dpToPx(getContext(), 20), dpToPx(getContext(), 10));
        }
    }


    /**
     * Scales by the display density and truncates toward zero; for example 45 dp at density 1.5
     * gives 67.5, returned as 67 px.
     */
    private static int dpToPx(Context context, int i) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, i, context.getResources().getDisplayMetrics());
    }

    public void animateIn() {
        View target = this;
        // Scales from 0 to full size, pivoting at the horizontal centre (0.5) and the bottom edge
        // (1.0), so the callout grows out of the triangle's tip.
        ScaleAnimation sa = new ScaleAnimation(.0f, 1f, .0f, 1f, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, 1f);
        // Tension 1.2 lets the scale pass slightly beyond full size before settling back, giving a
        // small bounce.
        sa.setInterpolator(new OvershootInterpolator(1.2f));
        sa.setDuration(250);
        AlphaAnimation fadeIn = new AlphaAnimation(0.0f, 1.0f);
        fadeIn.setDuration(200);
        // false keeps each child's own interpolator, so the fade stays linear while only the scale
        // overshoots.
        AnimationSet animIn = new AnimationSet(false);
        animIn.addAnimation(sa);
        animIn.addAnimation(fadeIn);
        target.startAnimation(animIn);
        // Visibility is set after the animation starts, so a view that was hidden becomes visible
        // as the animation runs.
        target.setVisibility(View.VISIBLE);
    }


}
