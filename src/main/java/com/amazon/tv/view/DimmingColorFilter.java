package com.amazon.tv.view;

import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.util.SparseArray;

public final class DimmingColorFilter {

    public float mDimAmount;

    private static final SparseArray<ColorFilter> FILTERS = new SparseArray<>(256);

    /**
     * The level i times mDimAmount picks a grey multiplier of 255 minus that level. For example,
     * i=200 with dim 0.5 gives rgb(155,155,155). Levels outside 0..255 give null. Filters are
     * shared across all instances.
     */
    public final ColorFilter getColorFilter(int i) {
        ColorFilter colorFilter = null;
        int i2 = (int) (((float) i) * this.mDimAmount);
        if (i2 >= 0 && i2 <= 255) {
            colorFilter = FILTERS.get(i2);
            if (colorFilter == null) {
                int i3 = 255 - i2;
                colorFilter = new LightingColorFilter(Color.rgb(i3, i3, i3), 0);
                FILTERS.put(i2, colorFilter);
            }
        }
        return colorFilter;
    }
}
