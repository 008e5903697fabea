package com.amazon.tv.view;

import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.util.SparseArray;

public final class DimmingColorFilter {

    public float mDimAmount;

    private static final SparseArray<ColorFilter> FILTERS = new SparseArray<>(256);

    /**
     * The level times mDimAmount picks a grey multiplier of 255 minus that level. For example,
     * level 200 with dim 0.5 gives rgb(155,155,155). Levels outside 0..255 give null. Filters are
     * shared across all instances.
     */
    public final ColorFilter getColorFilter(int level) {
        ColorFilter colorFilter = null;
        int dimLevel = (int) (level * this.mDimAmount);
        if (dimLevel >= 0 && dimLevel <= 255) {
            colorFilter = FILTERS.get(dimLevel);
            if (colorFilter == null) {
                int multiplier = 255 - dimLevel;
                colorFilter = new LightingColorFilter(Color.rgb(multiplier, multiplier, multiplier), 0);
                FILTERS.put(dimLevel, colorFilter);
            }
        }
        return colorFilter;
    }
}
