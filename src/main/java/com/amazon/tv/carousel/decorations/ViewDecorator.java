/*
 * Draws a list of decorations into one rect in list order and gathers their invalidation flags
 * into its own.
 */
package com.amazon.tv.carousel.decorations;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Rect;

import java.util.ArrayList;

public final class ViewDecorator {
    public boolean mInvalidated;
    private Rect bounds = new Rect();
    public ColorFilter mColorFilter;
    public ArrayList<ViewDecoration> mDecorations;

    public final void drawDecorations(Canvas canvas, Rect rect) {
        this.bounds.set(rect);
        int size = this.mDecorations.size();
        for (int i = 0; i < size; i++) {
            ViewDecoration viewDecoration = this.mDecorations.get(i);
            viewDecoration.draw(canvas, this.bounds);
            // Each decoration's flag is cleared once read. mInvalidated stays true until code
            // outside this method clears it.
            if (viewDecoration.mInvalidated) {
                viewDecoration.mInvalidated = false;
                this.mInvalidated = true;
            }
            // Restores rect, so a decoration that changes its Rect cannot shift the next one.
            this.bounds.set(rect);
        }
    }
}
