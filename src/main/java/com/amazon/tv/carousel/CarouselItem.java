package com.amazon.tv.carousel;

import android.view.View;

import com.amazon.tv.carousel.adapter.CarouselAdapter;
import com.amazon.tv.util.Releasable;

import java.util.Queue;

/**
 * This class contains all of the functionality and data
 * associated with one of the carousel Items.
 */
final class CarouselItem implements Releasable {
    /**
     * -1 means no view is attached; detachView puts it back to -1.
     */
    int mViewType = -1;
    View mView = null;

    final CarouselView<?> mCarousel;
    final CarouselAdapter mAdapter;

    // The start position of the View on the U axis.
    float mU0 = 0;
    // The end position of the View on the U axis.
    private float mU1 = 0;
    // The start position of the View on the V axis.
    float mV0 = 0;
    // The end position of the View on the V axis.
    float mV1 = 0;

    private final float mSelectedScale;
    private final float mUnselectedScale;

    /**
     * Current scale for the View.
     */
    float mScale = 1;

    /**
     * Relative origin on the U axis the View is scaled around.
     */
    private float mScaleOrigin = 0;

    // The current pivot of the View.
    float mPivotX = 0;
    // The current pivot of the View.
    float mPivotY = 0;
    // How selected or unselected this view is
    // (0 is unselected, 1 is selected)
    float mSelectAmount = 0;
    // Used to check whether we need to lay out the View or not.
    boolean mLayoutView = false;
    // If we have already measured the View and computedSize variables.
    boolean mComputedSizes = false;
    // Computed spacing between items.
    float mSpacing = 0;

    /**
     * The two scales are fixed for the life of the item and set the spacing computed in
     * createView.
     */
    public CarouselItem(CarouselView<?> carousel, CarouselAdapter adapter, float selectedScale, float unselectedScale) {
        mCarousel = carousel;
        mAdapter = adapter;

        mSelectedScale = selectedScale;
        mUnselectedScale = unselectedScale;
    }

    /**
     * Asks the adapter for a view only when none is attached. A view pulled from unusedViews that
     * the adapter does not return is put back in the queue. The view is measured when first set up
     * or when it requests layout, then set up again with the requested amounts.
     */
    public final View createView(int pos, Queue<View> unusedViews, boolean isSelected, float selectAmount, float scale) {

        if (mView == null) {
            View convertView = unusedViews == null ? null : unusedViews.poll();
            mView = mAdapter.getView(pos, convertView, mCarousel);
            mCarousel.setRtlLayoutDirection(mView);

            mViewType = mAdapter.getItemViewType(pos);

            if (convertView != null && mView != convertView) {
                // If the view is *not* being reused. Add it back to the queue.
                // XXX It might never be reused. At least we don't have an API
                //  to notify that a converted view was discarded
                unusedViews.add(convertView);
            }
            mLayoutView = true;
        }

        boolean justMeasured = false;
        // A layout request on the view forces the sizes and spacing to be recomputed.
        if (!mComputedSizes || mView.isLayoutRequested()) {
            mComputedSizes = true;

            // XXX Should we call the adapter setup with a selected amount of 1?
            mAdapter.onCarouselItemSetup(mCarousel, mView, pos, 0, 1);
            mCarousel.measureChild(mView);

            // Update the spacing variable to take scale changes into account.
            // This must be computed after the measureChild call so we get the
            // proper width and height of  the View.
            // XXX Check for padding/positioning differences between selected
            //   and unselected
            float selScaledWidth = getScaledSize(mSelectedScale);
            float unselScaledWidth = getScaledSize(mUnselectedScale);
            // Half the size gained when selected. With a measured U size of 100, U padding of 10
            // and scales 1.2 and 1.0: 1.2 * 90 = 108, 1.0 * 90 = 90, so spacing is 9.
            mSpacing = 0.5f * (selScaledWidth - unselScaledWidth);

            // The item was just set up with amount 0 and scale 1; if those are
            //   the requested values there is no need to set it up again.
            justMeasured = selectAmount == 0 && scale == 1;
        }

        // XXXX Save the select amount
        mSelectAmount = selectAmount;

        mView.setSelected(isSelected);
        mView.setActivated(mCarousel.isActivated());

        // Skipped when the measuring pass above already used amount 0 and scale 1, which avoids a
        // second setup and measure.
        if (!justMeasured) {
            mAdapter.onCarouselItemSetup(mCarousel, mView, pos, selectAmount, scale);
            mCarousel.measureChild(mView);
        }

        // If any of the dimension for the view are different than we should
        // make sure to measure the view again.
        mLayoutView |= Math.abs(getMeasuredUSize() - (mU1 - mU0)) > 1e-3f
                || Math.abs((mView != null
                    ? mCarousel.mHorizontal
                        ? mView.getMeasuredHeight()
                        : mView.getMeasuredWidth()
                    : 0) - (mV1 - mV0)) > 1e-3f;

        return mView;
    }

    /**
     * Removes the view, releases it, queues it for reuse and notifies the adapter, in that order.
     * Positions and select amount are cleared even when no view is attached.
     */
    public final void detachView(Queue<View> detachedViews) {
        if (mView != null) {
            mCarousel.removeViewInLayout(mView);
            release();

            if (detachedViews != null) {
                detachedViews.add(mView);
            }
            mAdapter.onCarouselItemViewDetached(mCarousel, mView);
            mView = null;
            mViewType = -1;
        }

        positionView(0, 0, 0, 0);
        mSelectAmount = 0;
    }

    @Override
    public final void release() {
        // Only views that are Releasable are forwarded the call.
        if (mView != null && Releasable.class.isAssignableFrom(mView.getClass())) {
            ((Releasable) mView).release();
        }
    }

    public final void positionView(float u0, float u1, float v0, float v1) {
        mU0 = u0;
        mU1 = u1;
        mV0 = v0;
        mV1 = v1;
    }

    /**
     * Moves the item along U only; the V span stays the same.
     */
    public final void shiftView(float position) {
        mU0 += position;
        mU1 += position;
    }

    /**
     * Needs an attached, measured view. alignment is a fraction along U and perpAlignment a
     * fraction across it, for example width 200 and alignment 0.5 give pivot 100.
     */
    public final void scaleView(float scale, float alignment, float perpAlignment) {
        mScale = scale;
        mScaleOrigin = alignment;
        final int width = mView.getMeasuredWidth();
        final int height = mView.getMeasuredHeight();
        if (mCarousel.mHorizontal) {
            mPivotX = width * mScaleOrigin;
            mPivotY = perpAlignment * height;
        } else {
            mPivotX = perpAlignment * width;
            mPivotY = height * mScaleOrigin;
        }
    }

    /**
     * 0 when no view is attached.
     */
    public final int getMeasuredUSize() {
        return mView != null ? (mCarousel.mHorizontal ? mView.getMeasuredWidth() : mView.getMeasuredHeight()) : 0;
    }

    public final float getScaledSize(float scale) {
        float paddingSize = mCarousel.getPaddingU(mCarousel.getChildPadding());

        // Padding is scaled along with the view before it is subtracted.
        return scale * getMeasuredUSize() - scale * paddingSize;
    }

    public final float getScaledSize() {
        return getScaledSize(mScale);
    }

    /**
     * @return The start position of control
     */
    public final float getU0() {
        // Start after scaling about mScaleOrigin. With U 0..100, origin 0.5 and scale 0.8: 0 + 100
        // * 0.5 * 0.2 = 10, plus the scaled start padding.
        return mU0 + (mU1 - mU0) * mScaleOrigin * (1 - mScale) + getPadding0();
    }

    /**
     * @return The end position of control
     */
    public final float getU1() {
        // Same example gives 100 - 100 * 0.5 * 0.2 = 90, minus the scaled end padding.
        return mU1 - (mU1 - mU0) * (1 - mScaleOrigin) * (1 - mScale) - getPadding1();
    }

    /**
     * @return The center position of control
     */
    public final float getCenter() {
        final float start = getU0();
        return start + (getU1() - start) * 0.5f;
    }

    /**
     * @return The padding at the start position on U axis
     */
    public final float getPadding0() {
        final int newPadding;
        if (mCarousel.mHorizontal) {
            newPadding = mCarousel.getChildPadding().left;
        } else {
            newPadding = mCarousel.getChildPadding().top;
        }
        // Padding shrinks and grows with the view's scale.
        return newPadding * mScale;
    }

    /**
     * @return The padding at the end position on U axis
     */
    public final float getPadding1() {
        final int newPadding;
        if (mCarousel.mHorizontal) {
            newPadding = mCarousel.getChildPadding().right;
        } else {
            newPadding = mCarousel.getChildPadding().bottom;
        }
        return newPadding * mScale;
    }
}
