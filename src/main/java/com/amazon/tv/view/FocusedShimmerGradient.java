/*
 * Provides one shared animated shimmer: a 64-stop white linear gradient whose alpha follows a bell
 * curve, rotated by mTheta and slid sideways by an animator. The animator drives setXTranslation
 * from 0 to 1. On each frame the gradient's local matrix is rebuilt, and the attached view is
 * asked to redraw when it is set and the effect is enabled. The static block first sets IS_ENABLED
 * from device performance. On capable devices a background task later overwrites it with the user
 * setting, so getShimmerGradient may return or withhold the instance depending on when it is
 * called.
 */
package com.amazon.tv.view;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Shader;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;

import com.amazon.tv.LauncherLibrarySettings;
import com.amazon.tv.animation.DecelerateAccelerateInterpolator;
import com.amazon.tv.config.DeviceInfo;

public class FocusedShimmerGradient {
    private static final String TAG = FocusedShimmerGradient.class.getSimpleName();
    public static boolean IS_ENABLED = false;
    /**
     * Built during class initialization before the static block at the end runs, so the instance
     * exists even when the effect ends up disabled.
     */
    private static final FocusedShimmerGradient sShimmerGradient = new FocusedShimmerGradient();

    public final AnimatorSet mAnimations = new AnimatorSet();
    public LinearGradient mGradient = null;
    private final Matrix mMatrix = new Matrix();

    public float mFadeStartPos = 0.0f;

    public float mLeftCanvasPadding = 0.0f;
    public float mMaxAlpha = 25.0f;
    public float mRightEdgeHeight;
    public float mTheta = 45.0f;

    public float mTopCanvasPadding = 0.0f;
    public float mTopEdgeWidth;
    public float mXTranslation = 0.0f;

    public View mAttachedView = null;

    public final ObjectAnimator mTranslationAnimator;

    public final int[] mAlphaGaussian;

    public float mGlowWidth = 400.0f;
    public float mAverageSpeed;

    private FocusedShimmerGradient() {
        this.mAttachedView = null;
        this.mAverageSpeed = 100.0f;
        // Replaces the field initializer's 25, so the curve peaks at alpha 21.
        this.mMaxAlpha = 21.0f;
        // The property name XTranslation makes the animator call setXTranslation on each frame.
        this.mTranslationAnimator = ObjectAnimator.ofFloat(this, "XTranslation", 0.0f, 1.0f);
        this.mTranslationAnimator.setRepeatMode(ValueAnimator.RESTART);
        // A repeat count of 15 means 16 passes in total, each restarting from 0.
        this.mTranslationAnimator.setRepeatCount(15);
        this.mTranslationAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public final void onAnimationUpdate(ValueAnimator valueAnimator) {
                FocusedShimmerGradient.this.setupGradientMatrix();
                if (FocusedShimmerGradient.this.mAttachedView != null && FocusedShimmerGradient.IS_ENABLED) {
                    FocusedShimmerGradient.this.mAttachedView.postInvalidateOnAnimation();
                }
            }
        });
        this.mAnimations.play(this.mTranslationAnimator);
        this.mAnimations.setInterpolator(new DecelerateAccelerateInterpolator());
        this.mAlphaGaussian = new int[64];
        setupColorGaussian(this.mMaxAlpha);
        // Null positions spread the 64 stops evenly across 0..mGlowWidth pixels; CLAMP extends the
        // transparent end colors past both edges.
        this.mGradient = new LinearGradient(0.0f, 0.0f, this.mGlowWidth, 0.0f, this.mAlphaGaussian, null, Shader.TileMode.CLAMP);
    }

    /**
     * This builds 64 white stops with alpha maxAlpha*exp(-(i-32)^2/190). With maxAlpha=21, the
     * alpha is 21 at i=32 and falls to 0 near both ends.
     */
    public final void setupColorGaussian(float maxAlpha) {
        for (int i = 0; i < 64; i++) {
            int offset = i - 32;
            // The alpha goes into the top byte and 16777215 fills the RGB bytes with white; for
            // maxAlpha 21 the centre stop is 0x15FFFFFF.
            this.mAlphaGaussian[i] = (((int) (Math.exp(((double) ((-offset) * offset)) / 190.0d) * ((double) maxAlpha))) << 24) + 16777215;
        }
        // Both ends are forced transparent, so the clamped area outside the gradient draws nothing
        // even for larger maxAlpha values.
        this.mAlphaGaussian[0] = 0;
        this.mAlphaGaussian[63] = 0;
    }

    public final void setupGradientMatrix() {
        this.mGradient.getLocalMatrix(this.mMatrix);
        // setRotate replaces whatever the matrix held, so each frame starts from a plain rotation
        // of mTheta degrees about the origin; with theta 45, translation 0.5 and left padding 10,
        // the gradient is rotated 45 degrees and shifted 10.5 right and down by the top padding.
        this.mMatrix.setRotate(this.mTheta);
        this.mMatrix.postTranslate(this.mXTranslation + this.mLeftCanvasPadding, this.mTopCanvasPadding);
        this.mGradient.setLocalMatrix(this.mMatrix);
    }

    public final void setXTranslation(float xTranslation) {
        this.mXTranslation = xTranslation;
    }

    public static boolean isEnabled() {
        return IS_ENABLED;
    }

    public static FocusedShimmerGradient getShimmerGradient() {
        if (IS_ENABLED) {
            return sShimmerGradient;
        }
        return null;
    }

    static {
        IS_ENABLED = !DeviceInfo.getInstance().isLowPerformance();
        if (!DeviceInfo.getInstance().isLowPerformance()) {
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected final Void doInBackground(Void... params) {
                    LauncherLibrarySettings.getInstance();
                    FocusedShimmerGradient.IS_ENABLED = LauncherLibrarySettings.getShowShimmerAnimation();
                    if (FocusedShimmerGradient.IS_ENABLED) {
                        Log.d(FocusedShimmerGradient.TAG, "Shimmer animation enabled");
                    } else {
                        Log.d(FocusedShimmerGradient.TAG, "Shimmer animation disabled");
                    }
                    return null;
                }
            }.execute(new Void[0]);
        }
    }
}
