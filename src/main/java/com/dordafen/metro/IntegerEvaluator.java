/*
 * Interpolates linearly between two integers, truncating toward zero: 0 to 10 at fraction 0.55
 * gives 5.
 */
package com.dordafen.metro;

import android.animation.TypeEvaluator;

public class IntegerEvaluator implements TypeEvaluator<Integer> {
    public IntegerEvaluator() {
    }

    @Override
    public Integer evaluate(float fraction, Integer startValue, Integer endValue) {
        return (int)(startValue + fraction * (endValue - startValue));
    }
}
