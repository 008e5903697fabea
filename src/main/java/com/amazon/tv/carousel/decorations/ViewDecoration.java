/*
 * Base for decorations drawn into a given rect. It holds a color filter for subclasses and an
 * invalidation flag that ViewDecorator collects, and its release() does nothing by default.
 */
package com.amazon.tv.carousel.decorations;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Rect;

import com.amazon.tv.util.Releasable;

public abstract class ViewDecoration implements Releasable {
    boolean mInvalidated = false;
    protected ColorFilter mColorFilter;

    public abstract void draw(Canvas canvas, Rect rect);

    public void setColorFilter(ColorFilter colorFilter) {
        this.mColorFilter = colorFilter;
    }

    @Override
    public void release() {
    }
}
