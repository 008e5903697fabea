/*
 * Positions, scales and scrolls the items of a CarouselView along one axis, called u, while
 * keeping a selected index, a scroll cursor and optional scroll, scale and bump animations. Calls
 * such as setSelection, longScroll, endLongScroll and snapScroll only update that state. drawItems
 * then advances the animations, places the selected item at the selection cursor and walks outward
 * in both directions, giving each neighbour an interpolated spacing and scale. Views that leave
 * the placed region go into per-view-type recycle queues, and views inside it get their layout,
 * translation, pivot and scale. Region listeners hear about changes, and an accessibility delegate
 * on placed views reports item positions and turns clicks into D-pad center key presses.
 */
package com.amazon.tv.carousel;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.view.accessibility.AccessibilityNodeInfo;

import com.amazon.tv.animation.AccelerateAndCoast;
import com.amazon.tv.animation.Animation;
import com.amazon.tv.animation.Arrive;
import com.amazon.tv.animation.Decelerate;
import com.amazon.tv.carousel.adapter.CarouselAdapter;
import com.amazon.tv.carousel.view.DecoratedCoverView;
import com.amazon.tv.uilibrary.R;
import com.amazon.tv.util.InvalidationHelper;
import com.amazon.tv.util.Releasable;
import com.amazon.tv.util.Utils;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

/**
 * Implements Releasable: release frees the scroll, scale and bump animations and the items in the
 * current region of interest. Most fields are package-private and are read or written directly by
 * the nested accessibility delegate through its scroller reference.
 */
class CarouselScroller implements Releasable {

    private static final String TAG = "CarouselScroller";
    // Tolerance used when checking whether the scroll cursor has passed the selection target.
    private final float SCROLL_TOLERANCE = 0.001f;
    /**
     * The view being driven; it supplies the context, adapter, focus and entered state, child
     * padding and child view management.
     */
    final CarouselView<?> mCarousel;
    /**
     * Viewport extents along the scrolling axis (u) and the cross axis (v). drawItems keeps
     * walking neighbours while the cursor lies strictly between mU0 and mU1, and placeItem gives
     * every item mV0..mV1 as its cross-axis extent.
     */
    int mU0 = 0, mU1 = 0, mV0 = 0, mV1 = 0;
    /**
     * One CarouselItem per adapter entry, rebuilt in onAdapterChanged, so an index here is an
     * adapter position.
     */
    final List<CarouselItem> mItems = new ArrayList<>();
    /**
     * Optional; when present it supplies the offset for a left-aligned selected item instead of
     * the half-size difference, and its animation state counts toward isAnimating.
     */
    CarouselView.AlignmentAdjuster mAlignmentAdjuster;
    /**
     * Half-open range [first, second) of item indices that had views placed in the last published
     * drawItems pass; listeners are told before first and second are overwritten.
     */
    final RegionOfInterest mRegionOfInterest = new RegionOfInterest();

    // Item selection state.
    int mSelectedIndex = 0;
    /**
     * Cursor value at which the selected item rests; resetScroll copies it into both the scroll
     * cursor and the selection cursor.
     */
    int mSelectionTarget = 0;
    /**
     * Border index that placeItem uses for the selected item: -1 puts its end at the selection
     * cursor, 0 its center and 1 its start.
     */
    int mSelectionAlign = 0;
    /**
     * Where the selected item is placed this frame; it moves with each animation step and snaps
     * back to mSelectionTarget when the scroll resets.
     */
    float mSelectionCursor = 0.0f;
    /**
     * Scale origin along u that scaleView receives for the selected item only; neighbours get 1 or
     * 0 from mScaleOrigin.
     */
    float mSelectionScaleOrigin = 0.0f;
    /**
     * Fractional selection position, mScrollIndex plus the signed progress of the current step;
     * updateFlexOffset reads it to blend end pull-ins when there are exactly three items.
     */
    float mSelectionFloat = 0.0f;

    /**
     * Result of the last focus query in updateScale: the carousel is entered, focused unless that
     * check is ignored, and has window focus unless that check is ignored.
     */
    private boolean mIsFocused = false;

    // Scrolling state.
    Animation mScrollAnim = null;
    /**
     * Cursor for the item currently being scrolled past; drawItems compares it with
     * mSelectionTarget to decide when mScrollIndex steps to the next item.
     */
    float mScrollCursor = 0.0f;
    /**
     * Index of the item the scroll cursor belongs to; resetScroll sets it to mSelectedIndex.
     */
    private int mScrollIndex = 0;
    /**
     * Sign of the last non-zero animation step: -1, 0 or 1, and 0 after resetScroll.
     */
    private int mScrollDirection = 0;
    /**
     * Last value returned by mScrollAnim.update(); drawItems subtracts the change between
     * successive values from both cursors.
     */
    float mScrollPosition = 0.0f;
    /**
     * Offset of the scroll cursor from the target at the start of the current step; it divides the
     * remaining offset to give progress, and a value of 0 means no progress is computed.
     */
    private float mScrollDistance = 0.0f;
    /**
     * Set only on a drawItems pass that steps onto a new item and cleared at the end of every
     * pass, so updateFlexOffset can begin interpolations only on those frames.
     */
    private boolean mScrollStarted = false;
    /**
     * True from longScroll until drawItems sees the scroll animation complete; while it is set,
     * each item the scroll passes becomes the selection.
     */
    boolean mLongScrolling = false;

    // Flex alignment.
    private boolean mFlexInterp = false;
    /**
     * Endpoints of the flex offset interpolation; startFlexInterp sets them, and drawItems swaps
     * them when the scroll direction reverses.
     */
    private float mFlexInterpStart = 0.0f;
    private float mFlexInterpEnd = 0.0f;
    /**
     * Pull-in shift applied to every placed item this frame together with the bump offset; it is 0
     * unless the alignment is FLEX.
     */
    private float mFlexOffset = 0.0f;

    /**
     * Two-entry arrays indexed by carouselBorderIndex, which is 0 while walking backward and 1
     * while walking forward. They hold the selected item's start and end edges, inset by its
     * spacing, and the scale origins given to neighbours, 1 backward and 0 forward.
     */
    private final float[] mStartCursor = new float[2];
    private final float[] mScaleOrigin = new float[2];

    // Scrolling boundaries.
    int mFirstItemBoundaryIndex = 0;

    // Scaling.
    private boolean mScaleSelection = false;
    /**
     * One-shot flag: when true, the next updateScale applies a focus change without animating, and
     * updateScale clears the flag on every call.
     */
    private boolean mSkipScaleAnim = false;
    /**
     * Animates the selected-item scale between the unselected and selected values after a focus
     * change, and is released once it completes.
     */
    private Animation mScaleAnim = null;

    /**
     * While running, its value is added to the u offset of every placed item; drawItems releases
     * it once it completes.
     */
    Animation mBumpAnim = null;

    /**
     * Recycle queues of detached views, one per adapter view type, indexed by type; the array is
     * reallocated when the adapter class changes.
     */
    private ArrayDeque<View>[] mUnusedViews;
    private Class mAdapterClassForUnusedViews;

    // Style.
    float mSpacing = 20.0f;
    float mSelectedItemSpacing = mSpacing; // Optional spacing only applied to the selected item.
    /**
     * When true, neighbours advance by their current scaled size and the selected item's edges are
     * not inset by its spacing; otherwise neighbours advance by their unselected size.
     */
    boolean mConstantSpacing = false;
    /**
     * Neighbours are created without a recycle queue and detached views are not queued; the
     * selected item still receives a queue.
     */
    boolean mNoRecycle = false;
    boolean mIgnoreWindowFocusForScale = false;
    boolean mIgnoreFocusForScale = false;
    float mSelectedItemScale = 1.0f;
    /**
     * Holds one of the SelectionAlignment constants, which decides where an item's cursor target
     * lies and whether flex pull-in runs.
     */
    int mSelectionAlignment = SelectionAlignment.LEFT;
    float mSelectionOffset = 0.0f;
    /**
     * Durations are multiplied by mAnimationScale, while mLongScrollSpeed is divided by it.
     */
    float mTapScrollDuration = 0.25f;
    float mLongScrollSpeed = 700.0f;
    float mLongScrollTransitionDuration = 1.2f;
    /**
     * System animator duration scale, read only on non-user builds and 1 otherwise.
     */
    float mAnimationScale = 1.0f;
    /**
     * Content padding at the list's start and end in FLEX alignment, blended between the
     * unselected and selected values by how selected the first or last item is.
     */
    float mUnselectedFlexPaddingStart = 0.0f;
    float mUnselectedFlexPaddingEnd = 0.0f;
    float mSelectedFlexPaddingStart = 0.0f;
    float mSelectedFlexPaddingEnd = 0.0f;
    /**
     * Default comes from a resource in the constructor and can be overridden by a style attribute.
     */
    float mUnselectedItemScale;
    /**
     * Cross-axis scale origin passed to every scaleView call.
     */
    float mVScaleOrigin = 0.5f;
    /**
     * Suppresses the half-growth offset that otherwise shifts a left-aligned selected item.
     */
    boolean mKeepLeftAligned = false;
    /**
     * Holds one of the BumpAtStart constants, parsed from a string attribute in the constructor.
     */
    int mBumpAtStart = BumpAtStart.OFF;
    boolean mBumpAtEnd = true;

    /**
     * Constant fading-edge strengths per side; they stay -1 when the attribute is absent.
     */
    float mLeftFadingEdgeConstantStrength = -1;
    float mRightFadingEdgeConstantStrength = -1;
    float mTopFadingEdgeConstantStrength = -1;
    float mBottomFadingEdgeConstantStrength = -1;

    // Hook that disables any drawing while an external animation is in progress.
    boolean mExternalAnimation = false;

    // Accessibility delegate attached to the item views.
    private ScrollerAccessibilityDelegate mAccessibilityDelegate;

    // Related to the DEBUG draw functions.
    private final List<Object> mDebugLines = new LinkedList<>();
    private static final CarouselView.Orientation DEBUG_DRAW_ORIENTATION = CarouselView.Orientation.HORIZONTAL;

    /**
     * Integer constants 1 to 3. The style attribute is zero-based, and the constructor maps it
     * through values().
     */
    public static final class SelectionAlignment {
        public static final int LEFT = 1;
        public static final int CENTER = 2;
        public static final int FLEX = 3;
        private static final int[] VALUES = {LEFT, CENTER, FLEX};

        protected SelectionAlignment() {
        }

        /**
         * Returns a copy, so callers cannot change the shared table.
         */
        public static int[] values() {
            return VALUES.clone();
        }
    }

    public static final class BumpAtStart {
        public static final int ON = 1;
        public static final int OFF = 2;
        public static final int CHECK_LEFT_GOES_BACK = 3;
        private static final int[] VALUES = {ON, OFF, CHECK_LEFT_GOES_BACK};

        protected BumpAtStart() {
        }
    }

    /**
     * Reads style attributes, falling back to the current field values. mSelectedItemSpacing
     * defaults to the already resolved mSpacing rather than the initial 20.
     */
    public CarouselScroller(final CarouselView<?> carousel, final TypedArray attrs) {
        mCarousel = carousel;

        mSpacing = attrs.getDimension(R.styleable.CarouselView_spacing, mSpacing);
        mSelectedItemSpacing = attrs.getDimension(R.styleable.CarouselView_selected_item_spacing, mSpacing);
        mConstantSpacing = attrs.getBoolean(R.styleable.CarouselView_constant_spacing, mConstantSpacing);
        mNoRecycle = attrs.getBoolean(R.styleable.CarouselView_no_recycle, mNoRecycle);
        mIgnoreWindowFocusForScale = attrs.getBoolean(R.styleable.CarouselView_ignore_focus_scale, mIgnoreWindowFocusForScale);
        mIgnoreFocusForScale = attrs.getBoolean(R.styleable.CarouselView_ignore_carousel_focus_scale, mIgnoreFocusForScale);
        mSelectedItemScale = attrs.getFloat(R.styleable.CarouselView_selected_item_scale, mSelectedItemScale);
        // On non-user builds the global animator duration scale applies: a setting of 2 makes the
        // tap scroll 0.5 long and halves the long-scroll speed to 350.
        if (!Utils.isUserBuild()) {
            mAnimationScale = Settings.Global.getFloat(carousel.getContext().getContentResolver(), Settings.Global.ANIMATOR_DURATION_SCALE, mAnimationScale);
        }

        TypedValue value = new TypedValue();
        // The unselected scale default is a string resource resolved to a float value, then used
        // as the attribute fallback.
        carousel.getResources().getValue(R.string.carousel_unselected_item_scale, value, true);
        mUnselectedItemScale = attrs.getFloat(R.styleable.CarouselView_unselected_item_scale, value.getFloat());
        mTapScrollDuration = attrs.getFloat(R.styleable.CarouselView_tap_scroll_duration, mTapScrollDuration);
        mLongScrollSpeed = attrs.getFloat(R.styleable.CarouselView_long_scroll_speed, mLongScrollSpeed);
        mLongScrollTransitionDuration = attrs.getFloat(R.styleable.CarouselView_long_scroll_transition_duration, mLongScrollTransitionDuration);
        mUnselectedFlexPaddingStart = attrs.getDimension(R.styleable.CarouselView_flex_padding_start_unselected, mUnselectedFlexPaddingStart);
        mUnselectedFlexPaddingEnd = attrs.getDimension(R.styleable.CarouselView_flex_padding_end_unselected, mUnselectedFlexPaddingEnd);
        mSelectedFlexPaddingStart = attrs.getDimension(R.styleable.CarouselView_flex_padding_start_selected, mSelectedFlexPaddingStart);
        mSelectedFlexPaddingEnd = attrs.getDimension(R.styleable.CarouselView_flex_padding_end_selected, mSelectedFlexPaddingEnd);
        mVScaleOrigin = attrs.getFloat(R.styleable.CarouselView_v_scale_origin, mVScaleOrigin);

        // The attribute is zero-based while the constants start at 1, so the default LEFT - 1 = 0
        // maps back to LEFT, and 2 maps to FLEX. The value must be 0, 1 or 2 because it indexes
        // the three-entry table.
        final int selectionAlignment = attrs.getInteger(R.styleable.CarouselView_selection_alignment, mSelectionAlignment - 1);
        mSelectionAlignment = SelectionAlignment.values()[selectionAlignment];
        mSelectionOffset = attrs.getDimension(R.styleable.CarouselView_selection_offset, mSelectionOffset);
        mKeepLeftAligned = attrs.getBoolean(R.styleable.CarouselView_keep_left_aligned, mKeepLeftAligned);
        mBumpAtEnd = attrs.getBoolean(R.styleable.CarouselView_enable_bump_at_end, mBumpAtEnd);

        // Accepts three spellings. An absent attribute keeps OFF, and an unknown string logs a
        // warning and falls back to OFF.
        final String bumpAtStartVal = attrs.getString(R.styleable.CarouselView_enable_bump_at_start);
        if (bumpAtStartVal != null) {
            if (bumpAtStartVal.equals("true")) {
                mBumpAtStart = BumpAtStart.ON;
            } else if (bumpAtStartVal.equals("check_left_goes_back")){
                mBumpAtStart = BumpAtStart.CHECK_LEFT_GOES_BACK;
            } else if (bumpAtStartVal.equals("false")){
                mBumpAtStart = BumpAtStart.OFF;
            } else {
                Log.w(TAG, "Unknown enable_bump_at_start carousel attribute value: " + bumpAtStartVal +
                ". Acceptable values are true, false, and check_left_goes_back");
                mBumpAtStart = BumpAtStart.OFF;
            }
        }

        mLeftFadingEdgeConstantStrength = attrs.getFloat(R.styleable.CarouselView_left_fading_edge_constant_strength,
                mLeftFadingEdgeConstantStrength);
        mRightFadingEdgeConstantStrength = attrs.getFloat(R.styleable.CarouselView_right_fading_edge_constant_strength,
                mRightFadingEdgeConstantStrength);
        mTopFadingEdgeConstantStrength = attrs.getFloat(R.styleable.CarouselView_top_fading_edge_constant_strength,
                mTopFadingEdgeConstantStrength);
        mBottomFadingEdgeConstantStrength = attrs.getFloat(R.styleable.CarouselView_bottom_fading_edge_constant_strength,
                mBottomFadingEdgeConstantStrength);


        mAccessibilityDelegate = new ScrollerAccessibilityDelegate(this);
    }



    /**
     * Clamps the index into [0, size - 1]; with five items 9 becomes 4 and -3 becomes 0, and an
     * empty list gives 0. The adapter is told about the outgoing item while mSelectedIndex still
     * names it, and only when the index actually changes.
     */
    public final void setSelection(final int index) {

        int newIndex = Math.min(mItems.size() - 1, index);
        newIndex = Math.max(0, newIndex);
        if(mSelectedIndex != newIndex && mCarousel.getAdapter() != null) {
            mCarousel.getAdapter().onCarouselItemUnSelected(mCarousel,getViewByIndex(mSelectedIndex), mSelectedIndex);
        }

        // When an accessibility service is on, the old view gets a content-change event before the
        // index changes, and the new view and the carousel get events afterward.
        AccessibilityManager am = (AccessibilityManager) mCarousel.getContext().getSystemService(Context.ACCESSIBILITY_SERVICE);
        boolean accV2Enabled = am != null && am.isEnabled();

        if(accV2Enabled){
            // If accessibility is enabled send an accessibility event to the old view.
            View oldSel = getSelectedView();
            if(oldSel != null) {
                oldSel.sendAccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED);
            }
        }
        mSelectedIndex = newIndex;
        // Forwarded to the view on every call, even when the index is unchanged.
        mCarousel.setSelection(mSelectedIndex);

        if(accV2Enabled){
            // If accessibility is enabled send an accessibility event to the new view and
            // notify that the carousel selection changed.
            View newSel = getSelectedView();
            if(newSel != null) {
                newSel.sendAccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED);
            }
            mCarousel.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_SELECTED);
        }
    }

    public final View getSelectedView() {
        return getViewByIndex(mSelectedIndex);
    }

    /**
     * Returns null for an out-of-range index; otherwise returns the item's current view, which is
     * null when no view has been created for it.
     */
    public final View getViewByIndex(final int index) {
        View result = null;
        if (index >= 0 && index < mItems.size()) {
            final CarouselItem carouselItem = mItems.get(index);
            result = carouselItem.mView;
        }
        return result;
    }

    /**
     * Stores the selection first so that onAdapterChanged clamps and applies it; no change
     * notification is sent.
     */
    public final void setAdapter(final CarouselAdapter adapter, final boolean cacheViews, int selection) {
        mSelectedIndex = selection;
        onAdapterChanged(adapter, cacheViews, false);
    }

    /**
     * Rebuilds the items for a new or changed adapter. It detaches the views in the current
     * region, keeps the recycle queues only when cacheViews is true, creates one fresh
     * CarouselItem per adapter entry, reapplies the clamped selection and snaps without animation.
     * The adapter is notified only when notifyChange is set and it is not null.
     */
    public final void onAdapterChanged(final CarouselAdapter adapter, final boolean cacheViews, final boolean notifyChange) {
        // Must run before mItems.clear(), because the region indexes the old item list.
        for (int i = mRegionOfInterest.first; i < mRegionOfInterest.second; ++i) {
            CarouselItem item = mItems.get(i);
            item.detachView(getUnusedViewsForItem(item));
        }
        if (!cacheViews) {
            mUnusedViews = null;
            mAdapterClassForUnusedViews = null;
        }
        mItems.clear();
        mCarousel.removeAllViewsInLayout();
        // With the region emptied, any region a later drawItems computes for a non-empty list
        // differs from it and is published to listeners.
        mRegionOfInterest.first = 0;
        mRegionOfInterest.second = 0;

        if (adapter != null) {
            for (int i = 0, c = adapter.getCount(); i < c; ++i) {
                mItems.add(new CarouselItem(mCarousel, adapter, mSelectedItemScale, mUnselectedItemScale));
            }
        }

        setSelection(mSelectedIndex);
        snapScroll();
        if (notifyChange && adapter != null) {
            adapter.onCarouselItemsChanged(mCarousel);
        }
    }

    /**
     * Flex interpolation counts as animating even though it only advances while a scroll animation
     * exists.
     */
    public final boolean isAnimating() {
        return mScrollAnim != null || mScaleAnim!= null || mBumpAnim != null || mFlexInterp ||
                mAlignmentAdjuster != null && mAlignmentAdjuster.isAnimating();
    }

    /**
     * Aborts any scrolling in progress (eg. SnapScroll, LongScroll)
     */
    private void resetScroll() {
        // Releases the scroll animation first so isAnimating no longer sees it, then collapses the
        // scroll index onto the selection and both cursors onto the target.
        releaseScrollAnimation();
        mScrollIndex = mSelectedIndex;
        mScrollDirection = 0;
        mScrollCursor = mSelectionTarget;
        mSelectionCursor = mSelectionTarget;

        // A DecoratedCoverView selection plays its focused animation whenever a scroll settles or
        // is snapped.
        View v = getSelectedView();
        if(v instanceof DecoratedCoverView) {
            ((DecoratedCoverView) v).playFocusedAnimation();
        }
    }

    /**
     * Cursor value at which an item counts as aligned: its center for CENTER and FLEX, and its
     * start edge for LEFT or any other value.
     */
    final float getCursorTarget(final CarouselItem item) {
        switch (mSelectionAlignment) {
            case (SelectionAlignment.CENTER):
            case (SelectionAlignment.FLEX): {
                return item.getCenter();
            }
            case (SelectionAlignment.LEFT):
            default: {
                return item.getU0();
            }
        }
    }

    /**
     * Snap to the new selection without animating.
     */
    public final void snapScroll() {
        // Draws immediately so the snapped layout appears without waiting for a frame.
        resetScroll();
        drawItems();
    }

    /**
     * Returns false if the long scroll failed because you are at an extent.
     * @param relativeIndex index relative to the current selection to scroll to
     * @return true if the long scroll was successful, false otherwise
     */
    public final boolean longScroll(final int relativeIndex) {
        // cancel long scroll if target is out of bounds
        int index = mSelectedIndex + relativeIndex;
        // Refuses targets outside [mFirstItemBoundaryIndex, size - 1]; with ten items, selection 8
        // and relativeIndex 3, the target 11 is refused and nothing changes.
        if (index < mFirstItemBoundaryIndex || index > mItems.size() - 1) {
            return false;
        }

        // Velocity scales with the requested offset: a speed of 700, an animation scale of 1 and a
        // relativeIndex of -2 give -1400.
        final float velocity = mLongScrollSpeed / mAnimationScale;
        final float velocity2 = velocity * relativeIndex;

        // If a long scroll is already running, the adapter gets a tap-scroll-end callback for it
        // before the new one replaces it.
        if (mCarousel.getAdapter() != null && mScrollAnim != null) {
            if(mLongScrolling) {
                mCarousel.getAdapter().onCarouselTapScrollEnd(mCarousel, getSelectedView());
            }
        }
        releaseScrollAnimation();
        // After the release mScrollAnim is null here, so the new transition is built without a
        // previous animation.
        mScrollAnim = AccelerateAndCoast.transition(mLongScrollTransitionDuration * mAnimationScale, velocity2, mScrollAnim);
        // Seeds mScrollPosition with the first sample, so the next drawItems moves the cursors
        // only by the change from it.
        mScrollPosition = mScrollAnim.update();
        mLongScrolling = true;
        if (mCarousel.getAdapter() != null) {
            mCarousel.getAdapter().onCarouselLongScrollStart(mCarousel);
        }
        return true;
    }

    /**
     * Transitions from a long scroll into a tap scroll.
     */
    public final void endLongScroll() {
        // Remaining distance is the offset from the selection cursor to the target. A deceleration
        // over that distance is used when it fits within the tap duration; otherwise an Arrive of
        // tap-scroll length covers it. mLongScrolling stays true until drawItems sees the
        // animation complete.
        if (mLongScrolling) {
            final float scrollDistance = mSelectionCursor - mSelectionTarget;
            // Built from the running animation before it is released, so the deceleration starts
            // from the current motion.
            final Decelerate decelerate = Decelerate.transition(scrollDistance, mScrollAnim);
            releaseScrollAnimation();
            if (decelerate.mDuration <= getTapScrollDuration()) {
                mScrollAnim = decelerate;
            } else {
                mScrollAnim = Arrive.transition(getTapScrollDuration(), 0.0f, scrollDistance, mScrollAnim, mScrollAnim);
            }
            mScrollPosition = mScrollAnim.update();
        }
    }

    private void releaseScrollAnimation() {
        if (mScrollAnim != null) {
            mScrollAnim.release();
            mScrollAnim = null;
        }
    }

    /**
     * updateScale runs first, so a pending focus change is resolved; any scale animation it starts
     * is released just below.
     */
    @Override
    public final void release() {
        updateScale();
        releaseScrollAnimation();
        if (mScaleAnim != null) {
            mScaleAnim.release();
            mScaleAnim = null;
        }
        if (mBumpAnim != null) {
            mBumpAnim.release();
            mBumpAnim = null;
        }
        for (int i = mRegionOfInterest.first; i < mRegionOfInterest.second; ++i) {
            mItems.get(i).release();
        }
    }

    /**
     * For example, 0.25 with an animation scale of 1.5 gives 0.375.
     */
    public final float getTapScrollDuration() {
        return mTapScrollDuration * mAnimationScale;
    }

    /**
     * Turns a cursor and border index into item extents along u, using the measured size and the
     * item's paddings, with mV0..mV1 across. With a size of 200, paddings of 10 and a cursor of
     * 500, border -1 gives 310..510 and border 1 gives 490..690.
     */
    private void placeItem(final CarouselItem item, final float cursor0, final int borderIndex) {

        float u0 = 0.0f;
        float u1 = 0.0f;

        // Measure item.
        final int usize = item.getMeasuredUSize();

        switch (borderIndex) {
            case (-1): {

                // Place the right end of the item at the right hand border
                final float padding = item.getPadding1();
                u0 = cursor0 - usize + padding;
                u1 = cursor0 + padding;

                break;
            }
            case (0): {

                // Place the center of the item at the cursor
                final float halfUSize = 0.5f * (float) usize;
                u0 = cursor0 - halfUSize;
                u1 = cursor0 + halfUSize;

                break;
            }
            case (1): {

                // Place the left end of the item at the left hand border
                final float padding = item.getPadding0();
                u0 = cursor0 - padding;
                u1 = cursor0 + usize - padding;

                break;
            }
        }

        item.positionView(u0, u1, mV0, mV1);
    }

    /**
     * True when the cursor has overshot the target by more than the tolerance in the direction of
     * travel and another item exists that way. A negative direction raises the cursors, so it
     * needs the cursor above the target and the index above the first boundary; a positive
     * direction needs the opposite and an index below the last.
     */
    private boolean isScrollCursorPastSelectionTarget() {

        return mScrollDirection < 0
                && mScrollCursor > mSelectionTarget + SCROLL_TOLERANCE
                && mScrollIndex > mFirstItemBoundaryIndex
                || mScrollDirection > 0
                && mScrollCursor < mSelectionTarget - SCROLL_TOLERANCE
                && mScrollIndex < mItems.size() - 1;
    }

    /**
     * Recomputes focus and returns the scale the selected item should have this frame. On a focus
     * change while shown and not skipped, it starts an Arrive over the tap duration from the
     * current animated scale, or from the old resting scale, so a change in mid-animation
     * continues smoothly.
     */
    private float updateScale() {
        // Query if the focus state has changed.
        mIsFocused = mCarousel.mIsEntered &&
                (mIgnoreFocusForScale || mCarousel.isFocused()) &&
                (mIgnoreWindowFocusForScale || mCarousel.hasWindowFocus());
        if (mScaleSelection != mIsFocused) {

            // Check if we need to transition the scaling.
            if (mCarousel.isShown() && !mSkipScaleAnim) {
                // When gaining focus with unselected 1.0 and selected 1.2, the scale animates from
                // 1.0, or from wherever a running animation is, to 1.2.
                final float scaleOld = mIsFocused ? mUnselectedItemScale : mSelectedItemScale;
                final float scaleNew = mIsFocused ? mSelectedItemScale: mUnselectedItemScale;
                final float scaleCurrent = mScaleAnim != null ? mScaleAnim.update() : scaleOld;
                mScaleAnim = Arrive.transition(getTapScrollDuration(), scaleCurrent, scaleNew, mScaleAnim, mScaleAnim);
            }

            // Update state.
            mScaleSelection = mIsFocused;
        }
        mSkipScaleAnim = false;

        // Compute the scale for the selected item.
        float scale = mScaleSelection ? mSelectedItemScale : mUnselectedItemScale;
        // The animation's value overrides the resting scale until it completes, after which the
        // resting value applies.
        if (mScaleAnim != null) {
            scale = mScaleAnim.update();
            if (mScaleAnim.isComplete()) {
                mScaleAnim.release();
                mScaleAnim = null;
            }
        }
        return scale;
    }

    /**
     * Turns interpolation on and returns its first sample from updateFlexOffset, which ignores its
     * indices in this mode. Without a scroll animation it immediately returns flexInterpEnd and
     * switches interpolation off again.
     */
    private float startFlexInterp(final float flexInterpStart, final float flexInterpEnd) {
        mFlexInterp = true;
        mFlexInterpStart = flexInterpStart;
        mFlexInterpEnd = flexInterpEnd;
        return updateFlexOffset(0, 0);
    }

    /**
     * Start limit for content in FLEX mode: mU0 minus the carousel's child padding on that side
     * (left when horizontal, top otherwise), plus the blended flex padding. With mU0 0, padding
     * 20, flex paddings 10 and 40, and selectAmount 0.5, the limit is 0 - 20 + 25 = 5.
     */
    private float getFlexU0(final float selectAmount) {
        Rect childPadding = mCarousel.getChildPadding();
        final float paddingLeft = mCarousel.mHorizontal ? childPadding.left : childPadding.top;
        final float contentPaddingLeft = mUnselectedFlexPaddingStart * (1.0f - selectAmount)
                + mSelectedFlexPaddingStart * selectAmount;
        return mU0 - paddingLeft + contentPaddingLeft;
    }

    /**
     * Mirror of getFlexU0 for the end: mU1 plus the right or bottom child padding, minus the end
     * flex padding blended by selectAmount.
     */
    private float getFlexU1(final float selectAmount) {
        Rect childPadding = mCarousel.getChildPadding();
        final float paddingRight = mCarousel.mHorizontal ? childPadding.right : childPadding.bottom;
        final float contentPaddingRight = mUnselectedFlexPaddingEnd * (1.0f - selectAmount)
                + mSelectedFlexPaddingEnd * selectAmount;
        return mU1 + paddingRight - contentPaddingRight;
    }

    /**
     * Computes how far to shift every placed item in FLEX alignment so the list's visible ends
     * pull in to their padded limits. indexBegin and indexEnd bound the region just placed; an end
     * counts only when that item was reached and has a view. When a new scroll step would make the
     * shift jump, it starts an interpolation so the shift follows scroll progress instead.
     */
    private float updateFlexOffset(final int indexBegin, final int indexEnd) {

        if (mFlexInterp) {

            // Progress from 0 at the start of a step to 1 at the target: a cursor of 60, a target
            // of 0 and a distance of 120 give 1 - 0.5 = 0.5.
            float selectAmount = 1.0f - ((mScrollCursor - mSelectionTarget) / mScrollDistance);

            // Cancel interpolation if the animation is complete or has passed the selection target.
            if (mScrollAnim == null || selectAmount > 1.0f) {
                // Ends interpolation and settles on its end value once the scroll animation is
                // gone or the target is passed.
                mFlexInterp = false;
                return mFlexInterpEnd;
            }

            return mFlexInterpStart + selectAmount * (mFlexInterpEnd - mFlexInterpStart);
        }

        // Assumes a non-empty list; drawItems returns before reaching this when there are no
        // items.
        final CarouselItem firstItem = mItems.get(0);
        final CarouselItem lastItem = mItems.get(mItems.size() - 1);

        float u0Content = firstItem.getU0();
        final float u1Content = lastItem.getU1();
        // leftPadding means index 0 was placed this frame and has a view, so the list's start edge
        // is on screen; rightPadding means the same for the last item.
        final boolean leftPadding = indexBegin <= 0 && firstItem.mView != null;
        final boolean rightPadding = indexEnd >= mItems.size() && lastItem.mView != null;
        final float f0 = getFlexU0(leftPadding ? firstItem.mSelectAmount : 0.0f);
        final float f1 = getFlexU1(rightPadding ? lastItem.mSelectAmount : 0.0f);

        // Stays at Float.MAX_VALUE unless the first item lies inside its limit, so the Math.min
        // calls further down only take effect in that case.
        float pullInDistance = Float.MAX_VALUE;
        if (leftPadding) {
            if (u0Content > f0) {

                // The left edge is past its boundary.
                float u0MaxSelected = getFlexU0(1.0f);
                // Pulls in directly when no step started this frame, when the start will still be
                // past the fully selected limit after scrolling, or when the end will then reach
                // its own limit; otherwise it interpolates toward no shift.
                if (!mScrollStarted || u0Content - mScrollDistance >= u0MaxSelected
                        || rightPadding && u1Content - mScrollDistance <= f1) {
                    // Pull in the start of the content so it doesn't pull into the u1 content.
                    return f0 - u0Content;
                }

                // After we scroll, we check if we will land on the start and need to interp to avoid a pop.
                return startFlexInterp(f0 - u0Content, 0.0f);

            } else if (rightPadding && u1Content < f1 && firstItem.getU1() > f0) {

                // We see the end of the list while the list is too large and has pulled past the left edge.
                // This occurs when you scroll to the end and then back one index.
                // In this case we want to pull in the end of the first item and pull in the end of the last item
                // by the same number of pixels.
                int itemCount = mItems.size();
                // Blends the two pull-ins only when there are exactly three items, weighting by
                // the fractional selection: at 1.0 alpha is 0.5. Any other count uses the start
                // pull-in alone.
                float alpha = (itemCount != 3) ? 0.0f : mSelectionFloat/(itemCount-1);
                return (1.0f - alpha) * (f0 - u0Content) + (alpha) * (f1 - u1Content);

            } else {
                // With the start already inside its limit, this records how far it could still
                // move in.
                pullInDistance = -firstItem.getU0();

                // u0 of the left side needs to be tied to the scrolling. If we have not started scrolling
                // we simply stay at the current position
                if(mScrollStarted) {
                    // This allows the first item to pull past its u0 position.
                    float u0SelectedSelected = firstItem.getCenter() - 0.5f * firstItem.getScaledSize(mSelectedItemScale);
                    u0Content = u0SelectedSelected;
                    // The start limit uses full selected padding only when the selection sits on
                    // the first boundary index.
                    final float leftPad = (mSelectedIndex == mFirstItemBoundaryIndex) ? getFlexU0(1.0f) : f0;

                    // check if we are about to pass u0 so have to trigger the interp to turn off the pull in.
                    if (mScrollStarted && u0SelectedSelected - mScrollDistance > leftPad) {
                        return startFlexInterp(0.0f, leftPad - u0SelectedSelected + mScrollDistance);
                    }
                }

            }
        }

        // End handling mirrors the start but caps the pull-in by pullInDistance, so the start is
        // never pulled in past its own limit.
        if (rightPadding) {
            if (u1Content < f1) {

                // The right edge is past its boundary.
                final float u1MinSelected = getFlexU1(0.0f);
                final float extraPullInDistance = f1 - u1Content;
                final float pullInDistance1 = Math.min(pullInDistance, extraPullInDistance);
                if (!mScrollStarted || u1Content - mScrollDistance <= u1MinSelected
                        || leftPadding && u0Content - mScrollDistance >= f0) {
                    // Pull in the end of the content so it doesn't pull into the u0 content above.
                    return pullInDistance1;
                } else {
                    // After we scroll, we check if we will land on the end and need to interp to avoid a pop.
                    return startFlexInterp(pullInDistance1, 0.0f);
                }
            } else {

                // u1 of the right side needs to be dynamic when scrolling. If we are not scrolling, simply return 0;
                final float u1SelectedSelected = lastItem.getCenter() + 0.5f * lastItem.getScaledSize(mSelectedItemScale);
                // The end limit uses full selected padding only when the last item is selected.
                final float trailingPad = (mSelectedIndex == mItems.size() - 1) ? getFlexU1(1.0f) : f1;
                if (mScrollStarted && u1SelectedSelected - mScrollDistance < trailingPad) {
                    final float trailingPullInDistance = trailingPad - u1SelectedSelected + mScrollDistance;
                    // Interpolates toward the end pull-in needed once the step lands, capped by
                    // any start allowance.
                    return startFlexInterp(0.0f, Math.min(pullInDistance + trailingPullInDistance, trailingPullInDistance));
                }
            }
        }
        // No shift when neither end was placed, or when the visible ends rest within their limits
        // with no step starting.
        return 0.0f;
    }


    /**
     * Redraws the items according to the current scroll cursor and scale state.
     */
    public final void drawItems() {

        // Per-frame step. It advances the scroll animation and steps the scroll index past items,
        // updates the scale, places the selected item and then its neighbours outward. It applies
        // the flex and bump offsets, detaches views that left the region, sets layout,
        // translation, pivot and scale on views inside it, and publishes region changes.
        mDebugLines.clear();

        // Check for nothing to draw.
        if (mItems.size() == 0) {
            return;
        }

        // Don't draw while an external animation is in progress.
        if (mExternalAnimation) {
            return;
        }

        float u1CursorAnim = 0.0f;
        if (mScrollAnim != null) {
            // Update cursor position.
            final float nextPosition = mScrollAnim.update();
            // Both cursors move opposite to the animation position: a position change from 100 to
            // 130 lowers them by 30.
            final float distance = nextPosition - mScrollPosition;
            mScrollCursor -= distance;
            mSelectionCursor -= distance;
            mScrollPosition = nextPosition;

            // Update scroll direction.
            int direction = 0;
            boolean directionChange = false;
            // A zero step keeps the previous direction, so a frame with no motion does not count
            // as a reversal.
            if (distance != 0.0f) {
                direction = distance < 0 ? -1 : 1;
                directionChange = mScrollDirection != 0 && mScrollDirection != direction;
                mScrollDirection = direction;
            }

            // Check for end of scroll.
            if (mScrollAnim.isComplete()) {
                // On completion a long scroll reports its own end callback; otherwise the adapter
                // gets a tap-scroll end with the now-selected view.
                resetScroll();

                if(mLongScrolling) {
                    mLongScrolling = false;
                    if (mCarousel.getAdapter() != null) {
                        mCarousel.getAdapter().onCarouselLongScrollEnd(mCarousel);
                    }
                } else if (mCarousel.getAdapter() != null) {
                    mCarousel.getAdapter().onCarouselTapScrollEnd(mCarousel, getSelectedView());
                }

            } else if ((mLongScrolling || mScrollIndex != mSelectedIndex) && isScrollCursorPastSelectionTarget()) {
                // The cursor is re-based onto the next item's alignment point, carrying this
                // frame's step. This runs only during a long scroll, or before the scroll reaches
                // the selected item, and only once the cursor has overshot.
                mScrollIndex += mScrollDirection;
                mScrollCursor = getCursorTarget(mItems.get(mScrollIndex)) - distance;

                // Last item may not be enough to pass the selection target, so we need to stop at the last item
                if (isScrollCursorPastSelectionTarget() || (mItems.get(mScrollIndex).mView == null)) {
                    // Pins both cursors to the target and zeroes the distance, so this item shows
                    // no fractional progress.
                    mScrollCursor = mSelectionCursor = mSelectionTarget;
                    mScrollDistance = 0.0f;
                }

                // On a reversal the step distance keeps its magnitude but changes sign. Otherwise
                // the distance is remeasured, mScrollStarted marks the step for updateFlexOffset,
                // and any running flex interpolation is cancelled.
                if(directionChange) {
                    mScrollDistance *= -1.0f;

                    // Flip the start and end of the last flex interpolation.
                    final float temp = mFlexInterpEnd;
                    mFlexInterpEnd = mFlexInterpStart;
                    mFlexInterpStart = temp;

                } else {
                    mScrollDistance = mScrollCursor - mSelectionTarget;
                    mScrollStarted = true;
                    mFlexInterp = false;
                }

                // Choose the next item to scroll to.
                if (mLongScrolling) {
                    setSelection(mScrollIndex); //update mSelectedIndex
                    // Keeps the newly selected item at the scroll cursor's current position
                    // instead of jumping to the target.
                    mSelectionCursor = mScrollCursor;

                    // End long scroll if we have reached the end
                    if (mSelectedIndex == mFirstItemBoundaryIndex || mSelectedIndex == mItems.size() - 1) {
                        endLongScroll();
                    }
                }
            }

            // Signed offset from mScrollIndex back toward the item just left: it is -direction at
            // the start of a step and 0 at the target. Moving forward with target 0, step distance
            // 200 and cursor 50 gives (0 - 50) / 200 = -0.25, so mSelectionFloat is index - 0.25.
            if (mScrollDistance != 0.0f) {
                // Compute selection proximity.
                u1CursorAnim = mScrollDirection * (mSelectionTarget - mScrollCursor) / mScrollDistance;
            }
        }

        // Update scale animation.
        final float currentSelectionScale = updateScale();
        mSelectionFloat = mScrollIndex + u1CursorAnim;

        // Compute selection scale proximity.
        float selectionScaleProximity = mIsFocused ? 1.0f : 0.0f;
        // Fraction of the focus scale change in effect: unselected 1.0, selected 1.2 and current
        // 1.1 give 0.5. When both scales are equal it stays 1 when focused and 0 otherwise.
        if (mSelectedItemScale != mUnselectedItemScale) {
            selectionScaleProximity =
                    (currentSelectionScale - mUnselectedItemScale)/(mSelectedItemScale - mUnselectedItemScale);
        }

        // Setup transaction bounds
        int regionOfInterestFirst = mSelectedIndex;
        // The region starts as the selected item alone and is widened by each walk.
        int regionOfInterestLast = mSelectedIndex + 1;
        CarouselItem item;

        // Counted up here and down at the end; the region is published only when the count returns
        // to zero, so a pass that runs inside another one leaves publishing to the outer pass.
        mRegionOfInterest.mNumberOfTransactions++;

        // Place the selected item.
        item = mItems.get(mSelectedIndex);

        // Closeness of the selection to the scroll position, from 1 at zero distance to 0 at one
        // item away. A distance of 0.25 gives 0.75, which blends a current scale of 1.2 with 1.0
        // into 1.15; t re-expresses that as 0.15 / 0.2 = 0.75, or 1 when the scales match.
        final float selectDistance = Math.abs(mSelectedIndex - mScrollIndex - u1CursorAnim);
        final float selectInterpolation = 1.0f - Math.min(1.0f, selectDistance);
        final float scale = selectInterpolation *
                currentSelectionScale + (1.0f-selectInterpolation) * mUnselectedItemScale;
        final float t = mSelectedItemScale == mUnselectedItemScale ?
                1.0f : (scale - mUnselectedItemScale)/(mSelectedItemScale - mUnselectedItemScale);

        // Only the selected item is created with the carousel's entered state; neighbours always
        // get false.
        boolean isCarouselFocused = mCarousel.mIsEntered;

        item.createView(mSelectedIndex,
                getUnusedViewsForItemAt(mSelectedIndex),
                isCarouselFocused,
                t,
                selectionScaleProximity);

        item.scaleView(scale, mSelectionScaleOrigin, mVScaleOrigin);


        // Get Alignment offset for left aligned items
        float itemOffset = 0.0f;

        // A left-aligned selected item is shifted by half the gap between its fully selected and
        // current scaled size, for example 20 for 240 against 200. This applies while it is not
        // resting at the selected scale, unless an alignment adjuster supplies the offset.
        if (!mKeepLeftAligned &&
                mSelectionAlignment == SelectionAlignment.LEFT &&
                !mConstantSpacing &&
                (!mScaleSelection || (mScaleSelection && mScaleAnim != null))) {
            float itemDifference = item.getScaledSize(mSelectedItemScale) - item.getScaledSize();
            itemOffset = 0.5f * itemDifference;
            if (mAlignmentAdjuster != null) {
                itemOffset = mAlignmentAdjuster.getAdjustedOffset();
            }
        }
        placeItem(item, mSelectionCursor + itemOffset, mSelectionAlign);

        // Delegates are attached only while an accessibility service is enabled.
        boolean accV2Enabled = false;
        AccessibilityManager am = (AccessibilityManager) mCarousel.getContext().getSystemService(Context.ACCESSIBILITY_SERVICE);
        if (am != null) {
            accV2Enabled = am.isEnabled();
        }
        if (accV2Enabled && item.mView != null) {
                mAccessibilityDelegate.connectView(item.mView);
        }

        // Unless spacing is constant, the start and end edges are inset by t times the item's
        // spacing, and the neighbour walks begin from these edges.
        float offsetU0 = mConstantSpacing ? 0.0f : t*item.mSpacing;
        mStartCursor[0] = item.getU0()+offsetU0;
        mStartCursor[1] = item.getU1()-offsetU0;
        mScaleOrigin[0] = 1.0f;
        mScaleOrigin[1] = 0.0f;

        // Place the items on both sides of the selected item.

        final int pad = 1;
        // Neighbours are placed for at least one item beyond both the scroll and selected indices,
        // plus one more forward when vertical, clamped to the list and even when off screen.
        final int itemStartIndex = Math.max(0, Math.min(mScrollIndex, mSelectedIndex) - pad);
        final int itemEndIndex = Math.min(mItems.size() - 1,
                Math.max(mScrollIndex, mSelectedIndex) + pad + (mCarousel.mHorizontal ? 0 : 1));
        float measuredSize = mStartCursor[1]-mStartCursor[0];

        // In FLEX mode the walks continue until the placed items cover the viewport length;
        // otherwise this threshold is 0 and never extends a walk.
        float selectedItemViewport = (mSelectionAlignment == SelectionAlignment.FLEX)
                ? (mU1 - mU0) : 0.0f;

        // Walks backward (-1), then forward (+1). Backward items have their end placed at the
        // cursor and forward items their start, through placeItem's border index.
        for (int direction = -1; direction <= 1; direction += 2) {
            int carouselBorderIndex = Math.max(0, direction);
            final float leftBorder = mU0;
            final float rightBorder = mU1;
            float t1 = t * mSelectedItemSpacing + (1.0f-t) * mSpacing;
            float cursor = mStartCursor[carouselBorderIndex];
            int index = mSelectedIndex + direction;
            for (;
                 ((index >= itemStartIndex && index <= itemEndIndex) ||
                 (measuredSize < selectedItemViewport) ||
                 (cursor > leftBorder && cursor < rightBorder)) && index >= 0 && index < mItems.size();
                 index += direction) {

                item = mItems.get(index);

                final float u0Distance = Math.abs(index - mScrollIndex - u1CursorAnim);
                final float u0Interpolation = 1.0f - Math.min(1.0f, u0Distance);
                // The gap before each item is the larger of the previous item's spacing and this
                // item's own interpolated spacing. With spacing 20, selected spacing 40, a
                // previous t of 0.5 and this item at 0, the gap is max(30, 20) = 30.
                float t2 = u0Interpolation * mSelectedItemSpacing + (1.0f-u0Interpolation) * mSpacing;
                final float itemCursor = cursor + direction * Math.max(t1, t2);
                final float nextScale = u0Interpolation*currentSelectionScale + (1.0f-u0Interpolation) * mUnselectedItemScale;

                Queue<View> unusedViews = mNoRecycle ? null : getUnusedViewsForItemAt(index);
                item.createView(index, unusedViews, false, u0Interpolation, selectionScaleProximity);
                item.scaleView(nextScale, mScaleOrigin[carouselBorderIndex], mVScaleOrigin);

                // Place the item.
                final float advance;
                // With constant spacing an item advances the cursor by its current scaled size.
                // Otherwise it advances by its unselected size and is shifted back by half its
                // growth, so a growing neighbour expands around its center without pushing later
                // items.
                if (mConstantSpacing) {
                    placeItem(item, itemCursor, direction);
                    advance = direction * item.getScaledSize();
                } else {
                    float itemOffsetSize = 0.5f * direction * (item.getScaledSize()-item.getScaledSize(mUnselectedItemScale));
                    placeItem(item, itemCursor - itemOffsetSize, direction);
                    advance = direction * item.getScaledSize(mUnselectedItemScale);
                }
                cursor = itemCursor + advance;
                measuredSize += Math.abs(advance);

                if (accV2Enabled && item.mView != null) {
                        mAccessibilityDelegate.connectView(item.mView);

                }
                t1 = t2;
            }
            // The loop exits one step past the last placed index: backward, index + 1 is the first
            // placed item, and forward, index is the exclusive end.
            regionOfInterestFirst = Math.min(regionOfInterestFirst, index + 1);
            regionOfInterestLast = Math.max(regionOfInterestLast, index);
        }

        mFlexOffset = (mSelectionAlignment != SelectionAlignment.FLEX) ? 0.0f :
                updateFlexOffset(regionOfInterestFirst, regionOfInterestLast);
        // Bump animation.
        float bumpOffset = mFlexOffset;
        // The bump value adds to the flex offset for this frame only.
        if (mBumpAnim != null) {
            bumpOffset += mBumpAnim.update();
            if (mBumpAnim.isComplete()) {
                mBumpAnim.release();
                mBumpAnim = null;
            }
        }

        // Clear views that are no longer in view for performance optimization
        int upperBound = Math.min(mItems.size(), mRegionOfInterest.second);
        // Views of items in the previous region but outside the new one go back to their type's
        // recycle queue.
        for (int i = Math.max(0, mRegionOfInterest.first); i < upperBound; ++i) {
            if (i < regionOfInterestFirst || i >= regionOfInterestLast) {
                item = mItems.get(i);
                item.detachView(getUnusedViewsForItem(item));
            }
        }

        // Place the views if they lie within the viewing range. View properties will be invalidated individually
        // thus we only need to invalidate once after resetting
        InvalidationHelper.disableInvalidateViewProperty();
        try {
            // Views here get their layout, translation, pivot and scale with per-property
            // invalidation switched off, and it is re-enabled in finally even if a view call
            // throws.
            for (int i = regionOfInterestFirst; i < regionOfInterestLast; ++i) {

                item = mItems.get(i);
                // Check if the item is within the viewing range. Sets the view layout, translation, pivot and scale
                if ((item.getU1() > mU0) || (item.getU0() < mU1)) {
                    //Set the view at the layout position that we want to be at before calculating and setting the translation
                    item.shiftView(bumpOffset);

                    // Set the initial layout and/or position of the view
                    if (item.mView != null) {
                        // Layout runs only on the first placement or when requested, spanning the
                        // item's cross-axis range with the measured size along u.
                        if (item.mLayoutView || item.mView.isLayoutRequested()) {
                            if (item.mCarousel.mHorizontal) {
                                // Use the item's cross-axis extent rather than the measured height
                                item.mView.layout(0, (int) item.mV0, item.mView.getMeasuredWidth(), (int) item.mV1);
                            } else {
                                // Use the item's cross-axis extent rather than the measured width
                                item.mView.layout((int) item.mV0, 0, (int) item.mV1, item.mView.getMeasuredHeight());
                            }
                            item.mLayoutView = false;
                        }
                        // Position along u is applied as a translation, so scrolling needs no
                        // relayout.
                        if (item.mCarousel.mHorizontal) {
                            item.mView.setTranslationX(item.mU0);
                        } else {
                            item.mView.setTranslationY(item.mU0);
                        }
                        // Pivots and scale are written only when they differ, and the Y scale
                        // always follows the X scale.
                        if(item.mView.getPivotX() != item.mPivotX) {
                            item.mView.setPivotX(item.mPivotX);
                        }
                        if(item.mView.getPivotY() != item.mPivotY) {
                            item.mView.setPivotY(item.mPivotY);
                        }
                        if (item.mView.getScaleX() != item.mScale) {
                            item.mView.setScaleX(item.mScale);
                            item.mView.setScaleY(item.mScale);
                        }

                        // Re-add the view if it is no longer a child of the carousel.
                        if (item.mCarousel.indexOfChild(item.mView) < 0) {
                            item.mCarousel.setChildLayoutParams(item.mView);
                            item.mCarousel.addViewInLayout(item.mView);
                        }
                    }

                    // The bump and flex shift is undone after the view is updated, so item
                    // positions stay unshifted for the next frame's calculations.
                    item.shiftView(-bumpOffset);
                }
            }
        } finally {
            InvalidationHelper.enableInvalidateViewProperty();
        }

        // Listeners receive the new bounds before first and second are overwritten, so the old
        // region can still be read from mRegionOfInterest during the callback.
        if (mRegionOfInterest.mNumberOfTransactions > 0) {
            mRegionOfInterest.mNumberOfTransactions -= 1;
            if (mRegionOfInterest.mNumberOfTransactions == 0) {
                if((regionOfInterestFirst != mRegionOfInterest.first) ||
                   (regionOfInterestLast != mRegionOfInterest.second)) {
                    for (int i = 0, c = mRegionOfInterest.listeners.size(); i < c; ++i) {
                        mRegionOfInterest.listeners.get(i).onRegionOfInterestChanged(regionOfInterestFirst, regionOfInterestLast);
                    }

                    mRegionOfInterest.first = regionOfInterestFirst;
                    mRegionOfInterest.second = regionOfInterestLast;
                }
            }
        }
        // Cleared every pass, so only the pass that stepped onto a new item sees it set.
        mScrollStarted = false;
    }

    /**
     * Returns the recycle queue for the adapter's view type at index, creating it lazily; it is
     * null without an adapter or for type -1. The array is sized by getViewTypeCount, with at
     * least one slot, and is replaced, dropping queued views, when the adapter class differs from
     * the last one seen.
     */
    private Queue<View> getUnusedViewsForItemAt(final int index) {
        CarouselAdapter adapter = mCarousel.getAdapter();
        if (adapter == null) {
            return null;
        }
        int viewType = adapter.getItemViewType(index);
        if (viewType == -1) {
            return null;
        }
        int numUnusedViews = adapter.getViewTypeCount();
        Class adapterClass = adapter.getClass();

        if (mUnusedViews == null || !adapterClass.equals(mAdapterClassForUnusedViews)) {
            mUnusedViews = new ArrayDeque[numUnusedViews <= 0 ? 1 : numUnusedViews];
        }
        mAdapterClassForUnusedViews = adapterClass;
        if (mUnusedViews[viewType] == null) {
            mUnusedViews[viewType] = new ArrayDeque<>();
        }

        return mUnusedViews[viewType];
    }

    /**
     * Uses the type recorded on the item; null when recycling is disabled, the type is -1 or no
     * queues exist yet.
     */
    private Queue<View> getUnusedViewsForItem(CarouselItem item) {
        final int viewType = item.mViewType;
        if (!mNoRecycle && viewType != -1 && mUnusedViews != null) {
            return mUnusedViews[viewType];
        }
        return null;
    }

    public static void drawDebug() {
    }

    /**
     * Attached to placed item views while accessibility is enabled; it reports each item's index
     * as a collection item and maps select and click actions onto the carousel.
     */
    protected static final class ScrollerAccessibilityDelegate extends View.AccessibilityDelegate {

        private CarouselScroller mScroller;

        public ScrollerAccessibilityDelegate(final CarouselScroller scroller) {
            mScroller = scroller;
        }

        public final void connectView(final View view) {
            if (view == null) { return; }

            // Marks the view important for accessibility so services see it, and installs this
            // shared delegate.
            view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
            view.setAccessibilityDelegate(this);
        }

        @Override
        public final void onInitializeAccessibilityNodeInfo(final View host, final AccessibilityNodeInfo info) {
            super.onInitializeAccessibilityNodeInfo(host, info);
            // Finds the index in mItems. A horizontal carousel reports it as the column and a
            // vertical one as the row; a view not found gets no collection info but is still
            // marked clickable.
            final int index = getViewIndex(host);
            if (index != -1) {
                // Create accessibility node info
                int colIndex = 0;
                int rowIndex = 0;

                switch (mScroller.mCarousel.getOrientation()) {
                    case HORIZONTAL: {
                        colIndex = index;
                        break;
                    }
                    case VERTICAL: {
                        rowIndex = index;
                        break;
                    }
                }

                // Set the collection item info for the index
                AccessibilityNodeInfo.CollectionItemInfo cii = AccessibilityNodeInfo.CollectionItemInfo
                        .obtain(rowIndex, 1, colIndex, 1, false, false);
                info.setCollectionItemInfo(cii);

                // Mark this node as selected if it is the selected index
                info.setSelected(index == mScroller.mSelectedIndex);
            }

            info.setClickable(true);
        }

        /**
         * Linear search by identity over every item; returns -1 when the view belongs to no item.
         */
        private int getViewIndex(final View host) {
            int index = -1;
            final int numViews = mScroller.mItems.size();
            for (int i = 0; i < numViews; i++) {
                if (mScroller.mItems.get(i).mView == host) {
                    index = i;
                    break;
                }
            }

            return index;
        }

        /**
         * Selects through the carousel with the found index and always reports success.
         */
        private boolean selectMe(View view) {
            int index = getViewIndex(view);
            mScroller.mCarousel.setSelection(index);

            return true;
        }

        /**
         * Select moves the selection. Click works only when the context is an Activity: it selects
         * the item, enters the carousel if needed and sends DPAD_CENTER down, then up. Each event
         * goes to the carousel first and to the activity only if not consumed, and a click event
         * follows. Other actions fall through to the default handling.
         */
        @Override
        public final boolean performAccessibilityAction(final View host, final int action, final Bundle args) {
            boolean handled = false;

            // Select the item on a select action; simulate a center key press on a click action
            switch (action) {

                case (AccessibilityNodeInfo.ACTION_SELECT): {
                    selectMe(host);
                    handled = true;
                    break;
                }
                case (AccessibilityNodeInfo.ACTION_CLICK): {
                    Context ctx = mScroller.mCarousel.getContext();

                    if (ctx instanceof Activity) {
                        selectMe(host);
                        Activity a = (Activity) ctx;
                        KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER);

                        // Enter carousel if not already entered
                        if (!mScroller.mCarousel.mIsEntered) {
                            // Enters the carousel: it sets mIsEntered, notifies the adapter,
                            // clears mKeyDown and sets mClickConsumed before
                            // onFocusOrEnterChanged.
                            CarouselView carouselView = mScroller.mCarousel;
                            boolean isEntered = carouselView.mIsEntered;
                            carouselView.mIsEntered = true;

                            if (!isEntered && carouselView.getAdapter() != null) {
                                carouselView.getAdapter().onCarouselEnter(carouselView);
                            }

                            carouselView.mKeyDown.clear();
                            carouselView.mClickConsumed = true;
                            carouselView.onFocusOrEnterChanged();
                        }

                        // Dispatch key down event to carousel and parent activity
                        if (!mScroller.mCarousel.onKeyDown(event.getKeyCode(), event)) {
                            a.onKeyDown(event.getKeyCode(), event);
                        }

                        // Dispatch key up event to carousel and parent activity
                        event = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER);
                        // The key-up goes through the same carousel-then-activity order as the
                        // key-down.
                        if (!mScroller.mCarousel.onKeyUp(event.getKeyCode(), event)) {
                            a.onKeyUp(event.getKeyCode(), event);
                        }

                        // Announced only after both key events have been dispatched.
                        host.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_CLICKED);
                        handled = true;
                    }

                    break;
                }
            }

            return handled || super.performAccessibilityAction(host, action, args);
        }
    }


}
