/*
 * Animates a view's height: each evaluation interpolates as IntegerEvaluator does, writes the
 * value into the view's layout params and reapplies them so the view lays out again.
 */
package com.dordafen.metro;

import android.view.View;
import android.view.ViewGroup;

public class ViewHeightEvaluator extends IntegerEvaluator {
    private final View view;

    public ViewHeightEvaluator(View view) {
        this.view = view;
    }

    @Override
    public Integer evaluate(float fraction, Integer startValue, Integer endValue) {
        final ViewGroup.LayoutParams layoutParams = this.view.getLayoutParams();
        layoutParams.height = super.evaluate(fraction, startValue, endValue);
        this.view.setLayoutParams(layoutParams);
        return layoutParams.height;
    }
}
