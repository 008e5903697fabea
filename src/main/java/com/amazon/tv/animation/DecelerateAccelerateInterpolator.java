/*
 * Maps animation progress through two curves that meet at input 0.142: an eighth-power ease-out
 * below that point and an input^1.8 rise above it; input 1 yields 1.08835.
 */
package com.amazon.tv.animation;

import android.view.animation.Interpolator;

public final class DecelerateAccelerateInterpolator implements Interpolator {
    private final float mInflectionPoint;

    public DecelerateAccelerateInterpolator() {
        this.mInflectionPoint = 0.142f;
    }

    @Override
    public final float getInterpolation(float input) {
        if (input < this.mInflectionPoint) {
            return (float) ((1.0d - Math.pow(0.792d - ((double) input), 8.0d)) - 0.85d);
        }
        return (float) (0.08835d + Math.pow((double) input, 1.8d));
    }
}
