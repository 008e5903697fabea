/*
 * Draws an additive-blend overlay over the view's bounds, with thin bright strips along its top
 * and right edges, and fades it using the shared FocusedShimmerGradient's current x translation.
 * getInstance lazily creates one instance and returns it on every later call. Each call to draw
 * reads the gradient's translation, fade start, average speed and edge sizes, and draws nothing
 * unless mPaint has a shader.
 */
package com.amazon.tv.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.amazon.tv.uilibrary.R;

public final class FocusedShimmerView extends View {

    private static FocusedShimmerView sInstance;

    public final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public View mParentView;
    private Drawable mEdgeDrawable = null;
    
    public static FocusedShimmerView getInstance(Context context) {
        if (sInstance == null) {
            // The application context keeps this long-lived shared instance from holding any
            // Activity.
            sInstance = new FocusedShimmerView(context.getApplicationContext());
        }
        return sInstance;
    }

    private FocusedShimmerView(Context context) {
        super(context);
        Resources res = getResources();
        mEdgeDrawable = new BitmapDrawable(
                res,
                BitmapFactory.decodeResource(res, R.drawable.box_edge_x_y));

        // ADD sums the paint's colour onto what is already drawn, so the overlay only brightens
        // the area beneath it.
        mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.ADD));
    }

    // Returns the parentView
    public final View getParentView() {
        return mParentView;
    }

    @Override
    public final void draw(Canvas canvas) {
        float alpha;
        FocusedShimmerGradient shimmer = FocusedShimmerGradient.getShimmerGradient();

        // Only draw when the paint has a shader and a shimmer gradient exists
        if (mPaint.getShader() != null && shimmer != null) {
            float xTranslation = shimmer.mXTranslation;

            // Fade out once the shimmer passes the fade start position
            if (shimmer.mXTranslation <= shimmer.mFadeStartPos) {
                alpha = 1;
            } else {
                float fadeDuration = 1.6f;
                // Example: 50 pixels past the fade start at an average speed of 100 gives 50 * 1.6
                // / 100 = 0.8, so alpha is 0.2 (intAlpha 51); from 62.5 pixels past onward it
                // clamps to 0.
                float alphaAmount =  (shimmer.mXTranslation - shimmer.mFadeStartPos) * fadeDuration / shimmer.mAverageSpeed;                
                alpha = Math.min(Math.max(1 - alphaAmount, 0), 1);
            }

            int intAlpha = (int) (alpha * 255);
            mPaint.setAlpha(intAlpha);
            mEdgeDrawable.setAlpha(intAlpha);

            // Save Canvas state
            canvas.save();

            // Init the Drawing Bounds
            int left = getLeft();
            int right = getRight();
            int top = getTop();
            int bottom = getBottom();
            int width = getWidth();

            // Fill the view bounds
            canvas.clipRect(left, top, right, bottom);
            canvas.drawRect(left, top, right, bottom, mPaint);

            // Draw Right Edge
            mEdgeDrawable.setBounds(right - 2, top + (int) (xTranslation - width),
                                    right, top + (int) (xTranslation - width + shimmer.mRightEdgeHeight));
            // The right strip starts at xTranslation - width, so it moves down the right edge once
            // the translation passes the width; for example, width 200 and translation 250 put its
            // top at top + 50.
            mEdgeDrawable.draw(canvas);

            // Draw Top Edge
            canvas.clipRect(left, top, right - 2, bottom);
            // The narrower clip just above keeps the top strip out of the 2-pixel right column.
            mEdgeDrawable.setBounds(left + (int) xTranslation, top,
                                    left + (int) (xTranslation + shimmer.mTopEdgeWidth), top + 2);
            mEdgeDrawable.draw(canvas);

            // Restore Canvas state
            canvas.restore();
        }
    }
}
