/*
 * Shows a map info bubble whose title, optional subtitle and a row of two buttons are controlled
 * from outside through public fields and setters. onCreateView inflates the info_window layout,
 * and onViewCreated then looks up the views and adds "From" and "To" buttons, built in code, to
 * the button row. Every field is null until onViewCreated has run, so callers must wait for the
 * view before using the setters or attaching listeners to fromButton and toButton. Hiding the
 * button row or an empty subtitle uses GONE, so the bubble shrinks instead of keeping blank space.
 */
package com.dordafen.metro;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.dordafen.metro.bangkok.R;

public class InfoWindowFragment extends Fragment {
    /**
     * Converts density-independent pixels to physical pixels with the device's display metrics; on
     * a screen with density 2.0, 36 dp becomes 72 px, and the cast truncates any fraction.
     */
    private static int dpToPx(Context context, int dp) {
        Resources r = context.getResources();
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
    }

    /**
     * These views are assigned in onViewCreated, so calling a setter before the view exists fails
     * on a null field.
     */
    public TextView titleView, subtitleView;
    public LinearLayout buttonsLayout;
    public Button fromButton, toButton;

    public void setSubtitle(String text) {
        subtitleView.setText(text);
        // The check reads the TextView's text back instead of the argument, because a null
        // argument ends up as empty text and so also falls into the GONE branch.
        if (subtitleView.getText() != null && subtitleView.getText().length() > 0)
            subtitleView.setVisibility(View.VISIBLE);
        else
            subtitleView.setVisibility(View.GONE);
    }

    public void setTitle(String text) {
        titleView.setText(text);
    }

    /**
     * VISIBLE and GONE switch the whole row, both buttons together, so they can't be shown one at
     * a time here.
     */
    public void showButtons() {
        buttonsLayout.setVisibility(View.VISIBLE);
    }

    public void hideButtons() {
        buttonsLayout.setVisibility(View.GONE);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        buttonsLayout = view.findViewById(R.id.buttons);
        titleView = view.findViewById(R.id.title);
        subtitleView = view.findViewById(R.id.subtitle);
        TextView kmView = view.findViewById(R.id.km);

        // Each onViewCreated call builds new buttons and appends them to the button row of the
        // freshly inflated layout.
        fromButton = new Button(view.getContext());
        fromButton.setText("From");
        fromButton.setTransformationMethod(null);    // Retain capitalization
        fromButton.setTypeface(null, Typeface.NORMAL);
        fromButton.setPadding(0, 0, 0, 0);
        fromButton.setBackgroundResource(R.drawable.button_callout);
        fromButton.setTextColor(Color.parseColor("#FFFFFF"));
        // Both buttons fill their slot's width and are 36 dp tall; From gets a 2 dp right margin
        // and To a 2 dp left margin, so side by side they sit 4 dp apart.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dpToPx(view.getContext(), 36));
        params.setMargins(0, dpToPx(view.getContext(), 2), dpToPx(view.getContext(), 2), 0); // left, top, right, bottom

        buttonsLayout.addView(fromButton, params);

        toButton = new Button(view.getContext());
        toButton.setText("To");
        toButton.setTransformationMethod(null);    // Retain capitalization
        toButton.setTypeface(null, Typeface.NORMAL);
        toButton.setPadding(0, 0, 0, 0);
        toButton.setBackgroundResource(R.drawable.button_callout);
        toButton.setTextColor(Color.parseColor("#FFFFFF"));
        // A new LayoutParams object is needed because addView keeps the one it was given, and
        // editing it would also move the From button.
        params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dpToPx(view.getContext(), 36));
        params.setMargins(dpToPx(view.getContext(), 2), dpToPx(view.getContext(), 2), 0, 0); // left, top, right, bottom

        buttonsLayout.addView(toButton, params);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        return inflater.inflate(R.layout.info_window, container, false);
    }
}
