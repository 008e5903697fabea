package com.amazon.tv.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.TextView;

import com.amazon.tv.UnhandledException;
import com.amazon.tv.animation.Animation;
import com.amazon.tv.animation.Coast;
import com.amazon.tv.uilibrary.R;

/**
 * TextView widget with shimmer animation effect.
 *
 */
public class ShimmerTextView extends TextView {

    private static final String TAG = "ShimmerTextView";

    private Animation mAnimation;
    private Shader mShader;

    private int mDimColor;
    // Reused for translating the shader.
    private final Matrix mTextMatrix = new Matrix();

    // Whether the shimmer starts when text is set
    private boolean mStartAnimation = true;
    
    // Screen width, used to scale the animation duration to the text length.
    private static float sMaxTextLength = 0;

    public ShimmerTextView(Context context) {
        this(context, null);
    }

    public ShimmerTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ShimmerTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ShimmerTextView);
        if (a != null) {
            mDimColor = a.getColor(R.styleable.ShimmerTextView_shimmerColor,
                    context.getResources().getColor(R.color.text_shimmer_dim_color));
            mStartAnimation =  a.getBoolean(R.styleable.ShimmerTextView_startAnimating, true);

        } else {
            mDimColor = context.getResources().getColor(R.color.text_shimmer_dim_color);
        }

        // Read once and shared by all instances, before the shader below is built. It stays 0 only
        // if the display reports no width, and then the fixed 3.0 duration is used.
        if (sMaxTextLength == 0) {
            sMaxTextLength = context.getResources().getDisplayMetrics().widthPixels;
        }

        // TextView's constructor calls setText before this class's fields are set. Calling it
        // again rebuilds the shader with the styled dim colour and start flag.
        setText(getText());

        a.recycle();
    }

    /**
     * Set the shimmer color.
     *
     * @param color the dim color of the shimmer gradient
     */
    public void setDimColor(int color) {
        mDimColor = color;
    }
    
    /**
     * Clears the Shimmer Animation
     */
    @Override
    public void clearAnimation() {
        super.clearAnimation();
        clearShimmerAnimation();
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        super.setText(text, type);

        // No shimmer for empty text
        if (text == null || text.length() <= 0) {
            return;
        }
        try {
        // Reads back the text the superclass stored, since that is what gets measured and drawn.
        text = getText();
        Rect textBounds = new Rect();
        getPaint().getTextBounds(text.toString(), 0, text.length(), textBounds);
        float textWidth = textBounds.width();
        if (textWidth <= 0) {
            Log.e(TAG, String.format("Bounds of non-empty text was %s. Skipping shimmer.", textWidth));
            return;
        }

        int[] gradients = {
                mDimColor, getCurrentTextColor()
        };
        // The gradient radius is 40% of the text width, so 200 px of text gives 80. centerY is the
        // text height, which places the centre on the bottom edge.
        float reflectionWidth = textWidth * 0.4f;
        mShader = new RadialGradient(0.0f,                     // centerX
                textBounds.height(), // centerY
                reflectionWidth, // radius
                gradients, // colors
        null, // stops
        Shader.TileMode.CLAMP); // tileMode

        // The sweep starts one radius left of the text so the highlight enters from outside it.
        float startOffset = -1.0f * reflectionWidth;
        // Longer text gets a longer duration, scaled by the screen width.
        float totalDuration = 3.0f;
        if (sMaxTextLength > 0) {
            // The travel is the text width plus two radii. With 200 px of text, an 80 px radius
            // and a 1920 px screen: 3 + 8 * 360 / 1920 = 4.5, so the step is 80.
            totalDuration = 3.0f + 8.0f * ((textWidth - (2.0f * startOffset)) / sMaxTextLength);
        }
        float animationStepSize = (textWidth - (2.0f * startOffset)) / totalDuration;
        // Releases any previous animation before replacing it.
        clearShimmerAnimation();
        mAnimation = Coast.coast(totalDuration, animationStepSize, startOffset);
        if (mStartAnimation) {
            // With the start flag off, the animation is built but no shader is set, so onDraw
            // never moves it.
            if (mShader != null) {
                getPaint().setShader(mShader);
            }
            if (mAnimation != null) {
                mAnimation.reset();
            }
            invalidate();
        }
        } catch (Throwable t) {
            // Errors are passed to UnhandledException instead of propagating out of setText.
            UnhandledException.onException(TAG, t);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mAnimation != null && getPaint().getShader() != null) {
            getPaint().getShader().getLocalMatrix(mTextMatrix);
            // Move the radial gradient along the x-axis
            mTextMatrix.setTranslate(mAnimation.update(), 0);
            getPaint().getShader().setLocalMatrix(mTextMatrix);
            // Resetting loops the sweep, and invalidate redraws every frame until the shader is
            // cleared.
            if (mAnimation.isComplete()) {
                mAnimation.reset();
            }
            invalidate();
        }
        super.onDraw(canvas);
    }

    private void clearShimmerAnimation() {
        if (mAnimation != null) {
            mAnimation.release();
            mAnimation = null;
        }
        // Removing the shader is what stops the redraw loop in onDraw.
        getPaint().setShader(null);
    }
}
