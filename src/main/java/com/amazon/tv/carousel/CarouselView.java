package com.amazon.tv.carousel;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Debug;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.AdapterView;

import com.amazon.tv.LauncherLibrarySettings;
import com.amazon.tv.animation.Animation;
import com.amazon.tv.animation.Arrive;
import com.amazon.tv.carousel.adapter.CarouselAdapter;
import com.amazon.tv.carousel.view.DecoratedCoverView;
import com.amazon.tv.uilibrary.R;
import com.amazon.tv.util.FramerateTest;
import com.amazon.tv.util.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.Stack;

/**
 * A CarouselView presents a list of children in a row (or a column, if vertical), with the
 * selected item drawn on top of its neighbours.
 *
 * @param <AdapterType> - The type of Adapter for this carousel. 
 */
public abstract class CarouselView<AdapterType extends CarouselAdapter> extends AdapterView<AdapterType>
        implements View.OnLongClickListener, PagingView {

    private static final String TAG = CarouselView.class.getSimpleName();
    
    /* UI Variables */
    private boolean isCustomKeyCodePressed = false;
    boolean mHorizontal = true;
    private boolean mIsShown = false;
    public boolean mIsEntered = false;
    
    /* Child Management */
    private final DataSetObserver mDataSetObserver = new CarouselDataSetObserver();
    private Rect mChildPadding = new Rect();
    /**
     * Set by requestUpdate and cleared by onDraw, so at most one invalidate is pending.
     */
    private boolean mUpdateRequested = false;
    private boolean mListChanged = false;
    private boolean mUpdateItemsWhenCarouselViewIsShown = false;

    /* Listener management */
    private final Set<ItemListListener> mItemListListeners = new HashSet<ItemListListener>();

    /* Nested Instances */
    private final Stack<NestedState> mAdapterStack = new Stack<NestedState>();
    private static final String SAVE_STACK = TAG + "_STACK";
    private static final String SAVE_TITLE_STACK = TAG + "_TITLE_STACK";
    private final Stack<String> mTitleStack = new Stack<String>();
    
    /* Scroll Mgmt */
    final SparseArray<Long> mKeyDown = new SparseArray<Long>();
    /**
     * Set when a key down has already acted, so a following media key up is swallowed. Center and
     * enter key ups clear it.
     */
    boolean mClickConsumed = false;

    private int mFrameRateTestDirection = 1;
    private final FramerateTest mFramerateTest = new FramerateTest();
    private static final int DEFAULT_METHOD_TRACE = FramerateTest.MethodTrace.NONE;
    private boolean mRepeatFrameRateTest = false;
    private boolean mFrameRateTestSlow = false;
    
    /* Aesthetics */
    private float mContentSize = -1.0f;
    private float mLongScrollThreshold = 0.75f;
    
    /* State */
    final CarouselScroller mScroller;
    private boolean mKeepViews = true;
    private boolean mIsFocused = false;

    private boolean mChildrenVisibleToAccessibility = true;

    private static Boolean sIsDeviceRooted;

    public CarouselView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.CarouselView);

        // View specific
        mContentSize =
                typedArray.getDimension(R.styleable.CarouselView_content_size, mContentSize);
        mLongScrollThreshold = typedArray.getFloat(
                R.styleable.CarouselView_long_scroll_threshold, mLongScrollThreshold);
        // The attribute is an index into Orientation.values(), so only 0 (horizontal) and 1
        // (vertical) are valid; any other value throws. The default is the ordinal of the current
        // mHorizontal.
        Orientation orientation = Orientation.values()[typedArray.getInteger(
                R.styleable.CarouselView_orientation, ( mHorizontal ? Orientation.HORIZONTAL : Orientation.VERTICAL).ordinal())];
        setOrientation(orientation);

        // Scroller 
        mScroller = new CarouselScroller(this,typedArray);

        // The scroller reads its own attributes from typedArray, so it must be built before the
        // array is recycled.
        typedArray.recycle();

        setOnLongClickListener(this);
        // ViewGroups skip onDraw unless this flag is cleared, and onDraw drives item layout and
        // animation. Child drawing order must be enabled for getChildDrawingOrder to be consulted.
        setWillNotDraw(false);
        setChildrenDrawingOrderEnabled(true);

        Animation.init();
    }

    /**
     * Sets whether existing views are kept when a new adapter is set.
     * @param b
     */
    public void setKeepViews(boolean b) {
        mKeepViews = b;
    }

    /**
     * Do not distinguish between focused and unfocused items.
     */
    public void setIgnoreFocusForScale(boolean b) {
        mScroller.mIgnoreFocusForScale = b;
    }

    /**************************************************
     * Invalidates the view so that the items are laid out on the next draw.
     */
    public final void requestUpdate() {
        // Several requests before the next draw produce one invalidate, and onDraw clears the
        // flag. Nothing is requested while the carousel is not shown; isShown() here reports
        // mIsShown.
        if (isShown() && !mUpdateRequested) {
            invalidate();
            mUpdateRequested = true;
        }
    }

    /**
     * Notifies the Carousel that the adapter's contents have changed and that the
     * CoverViews themselves should be updated.
     */
    private void notifyListChanged() {
        mListChanged = true;

        // Notify all onscreen coverviews
        final CarouselScroller scroller = mScroller;
        final RegionOfInterest rangeOfInterest = scroller.mRegionOfInterest;
        final int n = scroller.mItems.size();

        // The region is clamped to the current item count before it indexes mItems. Example: with
        // 5 items, a region of 7..9 becomes 4..5. With no items, both ends become 0 and the loop
        // does nothing.
        rangeOfInterest.first = Math.max(0, Math.min(rangeOfInterest.first, n - 1));
        rangeOfInterest.second = Math.max(0, Math.min(rangeOfInterest.second, n));

        for (int i = rangeOfInterest.first; i < rangeOfInterest.second; i++) {
            final CarouselItem item = scroller.mItems.get(i);
            if (item.mView != null) {
                item.mAdapter.onCarouselItemUpdate(item.mCarousel, item.mView, i);
                // Reset flag to re-calculate sizes
                item.mComputedSizes = false;
              }
        }
    }

    /**************************************************
     * SelectionOffset is the location where the selections are located
     * along the carousel.
     */
    public void setSelectionOffset(float newOffset) {
        mScroller.mSelectionOffset = newOffset;
    }

    public float getSelectionOffset() {
        return mScroller.mSelectionOffset;
    }

    /**************************************************
     *
     * @return threshold after which a continuous scroll is considered to be
     *         'long'.
     */
    public float getLongScrollThreshold() {
        return mLongScrollThreshold;
    }

    public float getSpacing() {
        return mScroller.mSpacing;
    }

    /**
     * The u-axis runs along the scrolling direction and the v-axis across it. The specs are
     * swapped for a vertical carousel and swapped back when the dimension is set. Layout direction
     * is forced to left-to-right on every measure, matching getLayoutDirection.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // The carousel is always laid out left-to-right.
        setLayoutDirection(View.LAYOUT_DIRECTION_LTR);

        final int specU;
        final int specV;
        if (mHorizontal) {
            specU = widthMeasureSpec;
            specV = heightMeasureSpec;
        } else {
            specU = heightMeasureSpec;
            specV = widthMeasureSpec;
        }
        
        final int modeV = MeasureSpec.getMode(specV);
        final int sizeU = MeasureSpec.getSize(specU);
        int sizeV = MeasureSpec.getSize(specV);
        
        // A negative content size means none was configured. The first measured cross-axis size
        // becomes the content size and is kept from then on.
        if (mContentSize < 0) {
            mContentSize = (float)sizeV;
        }
        
        /**
         * If the measure spec for the v-axis is not exact, the size is derived
         * from the content size and the child padding.
         */
        if (modeV != MeasureSpec.EXACTLY) {
            // Example: content size 200 and child padding of 10 + 10 give 220. This is raised to
            // the suggested minimum if smaller, then capped at 180 under an AT_MOST spec of 180.
            sizeV = (int) mContentSize + getPaddingV(mChildPadding);
            if (mHorizontal) {
                sizeV = Math.max(sizeV, getSuggestedMinimumHeight());
            } else {
                sizeV = Math.max(sizeV, getSuggestedMinimumWidth());
            }
            
            if (modeV == MeasureSpec.AT_MOST) {
                // Do not exceed the 'at most' size.
                sizeV = Math.min(sizeV, MeasureSpec.getSize(specV));
            }
        }
        
        if (mHorizontal) {
            setMeasuredDimension(sizeU, sizeV);
        } else {
            setMeasuredDimension(sizeV, sizeU);
        }
    }
    
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // The bounds are converted to local coordinates inside the padding. Example: left 100,
        // right 1100 and horizontal padding of 20 on each side give a u range of 20..980.
        CarouselScroller scroller = mScroller;
        
        /* Store the bounds of the carousel */
        right = right - left - getPaddingRight();
        bottom = bottom - top - getPaddingBottom();
        left = getPaddingLeft();
        top = getPaddingTop();
        
        scroller.mU0 = (scroller.mCarousel.mHorizontal ? left : top);
        scroller.mU1 = (scroller.mCarousel.mHorizontal ? right  : bottom);

        scroller.mV0 = (scroller.mCarousel.mHorizontal ? top : left);
        scroller.mV1 = (!scroller.mCarousel.mHorizontal ? right : bottom);
        
        // Calculate adjusted target.
        final int oldSelectionTarget = scroller.mSelectionTarget;
        // START measures the offset from the leading padding edge. END is handled exactly like
        // CENTER and measures from the middle. Example: with no padding, a 1000 px horizontal
        // carousel and offset 0, CENTER gives a target of 500.
        scroller.mSelectionTarget = scroller.mU0;
        switch (scroller.mSelectionAlignment) {
        case START:
            // Selection offset is from the left/top origin.
            scroller.mSelectionTarget = (int) (scroller.mU0 + scroller.mSelectionOffset);
            scroller.mSelectionScaleOrigin = 0.0f;
            scroller.mSelectionAlign = 1;
            break;
        case END:
        case CENTER:
            // Selection offset is from the center origin.
            scroller.mSelectionTarget = (int) (scroller.mU0 + (scroller.mU1 - scroller.mU0) / 2 + scroller.mSelectionOffset);
            scroller.mSelectionScaleOrigin = 0.5f;
            scroller.mSelectionAlign = 0;
            break;
        }
        
        // Offset current cursor by change in offset.
        scroller.mSelectionCursor += scroller.mSelectionTarget - oldSelectionTarget;
        // Example: a target moving from 0 to 500 shifts both cursors by +500, so items keep their
        // place relative to the selection.
        scroller.mScrollCursor += scroller.mSelectionTarget - oldSelectionTarget;
        requestUpdate();
    }

    @Override
    public void setEnabled(boolean b) {
        // Disabling drops recorded key presses, so keys held at that moment are not treated as
        // held later.
        if (!b) {
            mKeyDown.clear();
        }
        super.setEnabled(b);
    }

    public float getLeftFadingEdgeConstantStrength() { return mScroller.mLeftFadingEdgeConstantStrength; }
    public void setLeftFadingEdgeConstantStrength(float strength) { 
        mScroller.mLeftFadingEdgeConstantStrength = strength; 
    }

    public float getRightFadingEdgeConstantStrength() { return mScroller.mRightFadingEdgeConstantStrength; }
    public void setRightFadingEdgeConstantStrength(float strength) { 
        mScroller.mRightFadingEdgeConstantStrength = strength;
    }

    public float getTopFadingEdgeConstantStrength() { return mScroller.mTopFadingEdgeConstantStrength; }
    public void setTopFadingEdgeConstantStrength(float strength) { 
        mScroller.mTopFadingEdgeConstantStrength = strength; 
    }

    public float getBottomFadingEdgeConstantStrength() { return mScroller.mBottomFadingEdgeConstantStrength; }
    public void setBottomFadingEdgeConstantStrength(float strength) { 
        mScroller.mBottomFadingEdgeConstantStrength = strength;
    }

    /**************************************************
     * Strength of top fading edge required by an item in the view. Strength is constant if set
     * but otherwise changes based on number of items on each end.
     */
    @Override
    protected float getTopFadingEdgeStrength() {
        // A negative constant strength means the strength is derived. Across the scroll axis the
        // edge is always at full strength. Along it, the strength grows by a third per visible
        // item between the edge and the selection. Example: two items before the selection give
        // 0.67, and three or more give 1.
        if (mScroller.mTopFadingEdgeConstantStrength >= 0) {
            return mScroller.mTopFadingEdgeConstantStrength;
        } else if (mHorizontal) {
            return 1.0f;
        } else {
            return Math.min(1.0f,(getSelectedItemPosition() - getFirstVisiblePosition()) / 3.0f);
        }
    }

    /**************************************************
     * Strength of bottom fading edge required by an item in the view. Strength is constant if set
     * but otherwise changes based on number of items on each end.
     */
    @Override
    protected float getBottomFadingEdgeStrength() {
        if (mScroller.mBottomFadingEdgeConstantStrength >= 0) {
            return mScroller.mBottomFadingEdgeConstantStrength;
        } else if (mHorizontal) {
            return 1.0f;
        } else {
            return Math.min(1.0f,(getLastVisiblePosition() - getSelectedItemPosition()) / 3.0f);
        }
    }

    /**************************************************
     * Strength of left fading edge required by an item in the view. Strength is constant if set
     * but otherwise changes based on number of items on each end.
     */
    @Override
    protected float getLeftFadingEdgeStrength() {
        if (mScroller.mLeftFadingEdgeConstantStrength >= 0) {
            return mScroller.mLeftFadingEdgeConstantStrength;
        } else if (!mHorizontal) {
            return 1.0f;
        } else {
            return Math.min(1.0f,(getSelectedItemPosition() - getFirstVisiblePosition() ) / 3.0f);
        }
    }

    /**************************************************
     * Strength of right fading edge required by an item in the view. Strength is constant if set
     * but otherwise changes based on number of items on each end.
     */
    @Override
    protected float getRightFadingEdgeStrength() {
        if (mScroller.mRightFadingEdgeConstantStrength >= 0) {
            return mScroller.mRightFadingEdgeConstantStrength;
        } else if (!mHorizontal) {
            return 1.0f;
        } else {
            return Math.min(1.0f,(getLastVisiblePosition() - getSelectedItemPosition() ) / 3.0f);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        
        // Update the list if it's changed.
        if (mListChanged) {
            // Listeners hear about list changes on the next draw, so several changes before one
            // draw produce a single callback.
            for (final ItemListListener listener : mItemListListeners) {
                listener.onItemListChanged();
            }
            mListChanged = false;
        }
        
        // If we're still animating, make sure the next frame comes soon.
        if (mUpdateRequested || mScroller.isAnimating()) {
            // Invalidating from inside onDraw keeps frames coming until the scroller stops
            // animating and no update is pending. Item layout happens only in drawItems.
            mUpdateRequested = false;
            mScroller.drawItems();
            invalidate();
        }
        
        if (allowScrollTest() && mFramerateTest.mIsStarted) {
            // Record the time of this frame for the running framerate test.
            final FramerateTest test = mFramerateTest;
            if (test.mIsStarted) {
                // With vsync timing, the first frame after the start only sets the start time.
                // Work done before the first draw is therefore not counted as a frame.
                if (test.mUseVsyncTime && test.mStartTime == 0.0) {
                    test.mStartTime = test.currentTime();
                    test.mCurrentTime = test.mStartTime;
                } else {
                    if (test.mMethodTrace == FramerateTest.MethodTrace.FRAME) {
                        Debug.stopMethodTracing();
                    }
                    final int frameTime = (int) ((test.currentTime() - test.mCurrentTime) * 1000.0);
                    final String logcat = test.mEnableLogcatMonitor && test.mLogcatMonitor != null
                            ? test.mLogcatMonitor.resetFrame() : "";
                    test.mFrames.add(test.new FrameData(frameTime,
                            test.currentTime() - test.mStartTime, logcat));
                    // Keeps the mLongFramesToTrack longest frames. While the heap is not full
                    // every frame goes in; after that, a longer frame replaces the shortest.
                    // Example with 3 tracked frames {12, 20, 30}: a 25 ms frame evicts 12.
                    if (test.mLongestFrames.size() < test.mLongFramesToTrack) {
                        test.mLongestFrames.add(frameTime);
                    } else if (frameTime > test.mLongestFrames.peek().intValue()) {
                        test.mLongestFrames.poll();
                        test.mLongestFrames.add(frameTime);
                    }
                    if (frameTime > test.mSlowFrameThreshold) {
                        Log.i("FramerateTest",
                                "DROPPED FRAME (" + String.valueOf(test.mFrames.size() - 1) + ") " + frameTime + " ms");
                        test.mNumberOfSlowFrames++;
                    }
                    if (test.mMethodTrace == FramerateTest.MethodTrace.FRAME) {
                        Debug.startMethodTracing("FramerateTest_" + String.format("%d_%04d",
                                Integer.valueOf(FramerateTest.sReportCounter),
                                Integer.valueOf(test.mFrames.size())));
                    }
                    test.mCurrentTime = test.currentTime();
                }
            }
            if (isFrameTestDone()) {
                mFramerateTest.report();
                if (mRepeatFrameRateTest) {
                    // Looping runs reverse direction on every pass.
                    mFrameRateTestDirection *= -1;
                    startStopFrameTest(mFrameRateTestSlow, true);
                } else if (!mFrameRateTestSlow) {
                    mScroller.endLongScroll();
                }
            }
        }
        CarouselScroller.drawDebug();
        super.onDraw(canvas);
    }

    @Override
    protected int getChildDrawingOrder(int childCount, int index) {
        // Children before the selected one are drawn in index order, children after it in reverse
        // order, and the selected child is drawn last so it sits on top. Example with childCount 5
        // and the selected child at index 2: draw slots 0..4 map to children 0, 1, 4, 3, 2. If the
        // selection has no view among the children, the default order is used.
        int selection = Math.round(mScroller.mSelectionFloat);
        View selected = mScroller.getViewByIndex(selection);
        if (selected != null ) {
            int positionIndex = indexOfChild(selected);
            if (positionIndex >= 0 && positionIndex < childCount) {
                if (index < positionIndex) {
                    return index;
                }
                if (index < childCount - 1) {
                    return childCount - 1 - (index - positionIndex);
                }
                return positionIndex;
            }
        }
        return super.getChildDrawingOrder(childCount,index);
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        // Held-key state is dropped on any focus change, because the matching key ups may go to
        // another view. On gaining focus mClickConsumed is set, so a media key up that follows is
        // swallowed by onKeyUp.
        mKeyDown.clear();
        if (gainFocus) {
            mClickConsumed = true;
        }
        mScroller.endLongScroll();

        final View selectedView = getSelectedView();
        if (selectedView instanceof DecoratedCoverView) {
            ((DecoratedCoverView) selectedView).playFocusedAnimation();
        }

        requestUpdate();
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        onFocusOrEnterChanged();
    }

    /**
     * Only the transition into focus (window focus and mIsEntered both true) reselects the current
     * index. Because the index is unchanged, setSelection then notifies the adapter, and the focus
     * animation is replayed.
     */
    final void onFocusOrEnterChanged() {
        final boolean windowAndViewFocus = hasWindowFocus() && mIsEntered;
        sendAccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED);
        if (!mIsFocused && windowAndViewFocus) {
            setSelection(mScroller.mSelectedIndex);

            final View selectedView = getSelectedView();
            if (selectedView instanceof DecoratedCoverView) {
                ((DecoratedCoverView) selectedView).playFocusedAnimation();
            }
        }

        mIsFocused = windowAndViewFocus;

        mScroller.endLongScroll();
        requestUpdate();
    }

    /*
     * @see android.widget.AdapterView#generateDefaultLayoutParams()
     */
    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /*
     * @see android.widget.AdapterView#setAdapter(android.widget.Adapter)
     */
    @Override
    public void setAdapter(CarouselAdapter adapter) {
        final AdapterType oldAdapter = getAdapter();

        // Re-setting the same adapter leaves the adapter stack and observer registration alone and
        // only refreshes the items.
        if (oldAdapter == adapter) {
            /**
             * Even if we use the same adapter, it's contents may have changed as
             * well as the way they're supposed to be shown.
             */
            notifyListChanged();
            requestUpdate();
            return;
        }

        // Layout is requested only when the carousel switches between having no items (null or
        // empty adapter) and having some. Other adapter swaps rely on requestUpdate in
        // setAdapterInternal.
        if ((((oldAdapter == null) || oldAdapter.isEmpty()) && 
                ((adapter != null) && !adapter.isEmpty())) ||
            ((((oldAdapter != null) && !oldAdapter.isEmpty()) && 
                ((adapter == null) || adapter.isEmpty())))) {
            requestLayout();
        }

        // Setting an adapter from outside discards every nested level. The stack restarts with one
        // entry that holds the selection position from before the switch.
        mAdapterStack.clear();
        mAdapterStack.push(new NestedState(adapter, getSelectedItemPosition()));
        setAdapterInternal(oldAdapter, adapter, mKeepViews, 0);
    }

    /*_____________________________________________________________________________
     * 
     * Public API
     */
    
    @SuppressWarnings("unchecked")
    @Override
    public AdapterType getAdapter() {
        if (mAdapterStack.isEmpty()) {
            return null;
        }

        return (AdapterType) mAdapterStack.peek().adapter;
    }

    /*
     * @see android.widget.AdapterView#getSelectedItemPosition()
     */
    @Override
    public int getSelectedItemPosition() {
       return mScroller.mSelectedIndex;
    }

    @Override
    public View getSelectedView() {
        return mScroller.getSelectedView();
    }

    /*
     * @see android.widget.AdapterView#setSelection(int)
     * 
     * Moves the selection without animation. Selecting the already selected
     * index notifies the adapter of the selection.
     */
    @Override
    public void setSelection(int index) {
        // A new index jumps without animation and does not notify the adapter. Re-selecting the
        // current index notifies the adapter and records the index in the top stack entry, but
        // only when an adapter is set and the carousel is shown.
        if (index != mScroller.mSelectedIndex) {
            // Do not animate. Selection change is between positions and not
            // scrolling as implied by animation.
            mScroller.setSelection(index);
            mScroller.snapScroll();
        } else {
            mClickConsumed = true;
            // Notify the adapter of the selection.
            final CarouselAdapter adapter = getAdapter();
            if (adapter != null && isShown()) {
                final View selectedView = getSelectedView();
                // A non-null adapter comes from the stack top, so the stack is not empty here.
                mAdapterStack.peek().selectedItem = index;
                adapter.onCarouselItemSelected(this, selectedView, index);
            }
        }
    }

    @Override
    public int getCount() {
        return (getAdapter() == null) ? 0 : getAdapter().getCount();
    }

    @Override
    public int getFirstVisiblePosition() {
        return mScroller.mRegionOfInterest.first;
    }

    @Override
    public int getLastVisiblePosition() {
        // The region's second bound is exclusive. An empty region gives a last position one less
        // than the first.
        return mScroller.mRegionOfInterest.second - 1;
    }

    /*******************************************************************************/
    // View sizing and layout helpers

    /**
     * @return Child padding.
     */
    Rect getChildPadding() {
        return mChildPadding;
    }

    /**************************************************
     * @return Padding along the u-axis.
     */
    final int getPaddingU(Rect rect) {
        return mHorizontal ? rect.left + rect.right : rect.top
                + rect.bottom;
    }
    
    /**************************************************
     * @return Padding along the v-axis.
     */
    private int getPaddingV(Rect rect) {
        return mHorizontal ? rect.top + rect.bottom : rect.left
                + rect.right;
    }

    /**************************************************
     * Ensures that the child view has layout params and returns them.
     */
    final ViewGroup.LayoutParams setChildLayoutParams(View v) {
        ViewGroup.LayoutParams layoutParams = v.getLayoutParams();
        if (layoutParams == null) {
            layoutParams = generateDefaultLayoutParams();
            v.setLayoutParams(layoutParams);
        }
        return layoutParams;
    }

    /**************************************************
     * Measure the child view, including the child padding.
     */
    final void measureChild(View childView) {
        final ViewGroup.LayoutParams layoutParams = setChildLayoutParams(childView);

        // The u-axis size comes from the layout params. Wrap content leaves it unspecified, match
        // parent uses the carousel's width, and a fixed size has the child padding along u added.
        final int size = mHorizontal ? layoutParams.width : layoutParams.height;
        final int widthSpec;
        final int heightSpec;

        /**
         * The size along the u-axis is either unspecified (wrap content), the
         * width of the carousel (match parent) or the given size plus padding.
         */
        switch (size) {
        case ViewGroup.LayoutParams.WRAP_CONTENT:
            widthSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            break;
        case ViewGroup.LayoutParams.MATCH_PARENT:
            widthSpec = MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY);
            break;
        default:
            widthSpec = MeasureSpec.makeMeasureSpec(size + getPaddingU(mChildPadding), 
                    MeasureSpec.EXACTLY);
            break;
        }
        // The cross axis is always exact: the content size, truncated to int, plus child padding.
        // Example: 200 + 10 + 10 = 220.
        heightSpec = MeasureSpec.makeMeasureSpec((int) mContentSize + getPaddingV(mChildPadding),
                MeasureSpec.EXACTLY);

        // The specs are built in u/v terms and swapped back to width/height for a vertical
        // carousel.
        childView.measure(mHorizontal ? widthSpec : heightSpec, mHorizontal ? heightSpec : widthSpec);
    }

    final void addViewInLayout(View image) {
        addViewInLayout(image, -1, image.getLayoutParams());
    }
  
    /*******************************************************************************/
    // Getters and setters
    
    /**
     * Allows us to parameterize the Orientation for the view (horizontal or
     * vertical layout).
     */
    public static enum Orientation {
        HORIZONTAL,
        VERTICAL
    }

    /**
     * @return The orientation of the view.
     */
    public Orientation getOrientation() {
        return mHorizontal ? Orientation.HORIZONTAL : Orientation.VERTICAL;
    }

    /**
     * Sets the orientation of the view.
     * 
     * @param orientation
     */
    public void setOrientation(Orientation orientation) {
        mHorizontal = (orientation == Orientation.HORIZONTAL);
    }

    /**************************************************
     * Sets the content size of each item.
     */
    public void setContentSize(int size) {
        if (size != mContentSize) {
            mContentSize = size;
            requestUpdate();
        }
    }

    public float getContentSize() {
        return mContentSize;
    }

    public void setSpacing(float newSpacing) {
        if (newSpacing != mScroller.mSpacing) {
            mScroller.mSpacing = newSpacing;
            requestUpdate();
        }
    }

    public void setSelectedFlexPaddingStart(float newFlex) {
        if (newFlex != mScroller.mSelectedFlexPaddingStart) {
            mScroller.mSelectedFlexPaddingStart = newFlex;
            requestUpdate();
        }
    }

    public float getSelectedFlexPaddingStart() {
        return mScroller.mSelectedFlexPaddingStart;
    }

    public void setUnselectedFlexPaddingStart(float newFlex) {
        if (newFlex != mScroller.mUnselectedFlexPaddingStart) {
            mScroller.mUnselectedFlexPaddingStart = newFlex;
            requestUpdate();
        }
    }

    public float getUnselectedFlexPaddingStart() {
        return mScroller.mUnselectedFlexPaddingStart;
    }

    public void setSelectedFlexPaddingEnd(float newFlex) {
        if (newFlex != mScroller.mSelectedFlexPaddingEnd) {
            mScroller.mSelectedFlexPaddingEnd = newFlex;
            requestUpdate();
        }
    }

    public float getSelectedFlexPaddingEnd() {
        return mScroller.mSelectedFlexPaddingEnd;
    }

    public void setUnselectedFlexPaddingEnd(float newFlex) {
        if (newFlex != mScroller.mUnselectedFlexPaddingEnd) {
            mScroller.mUnselectedFlexPaddingEnd = newFlex;
            requestUpdate();
        }
    }

    public float getUnselectedFlexPaddingEnd() {
        return mScroller.mUnselectedFlexPaddingEnd;
    }

    /**
     * Enable/disable scrolling bump at the end of the carousel.
     */
    public void setBumpAtEnd(boolean state) {
        mScroller.mBumpAtEnd = state;
    }

    public boolean getBumpAtEnd() {
        return mScroller.mBumpAtEnd;
    }

    public void setUnselectedItemScale(float scale) {
        if (scale != mScroller.mUnselectedItemScale) {
            mScroller.mUnselectedItemScale = scale;
            requestUpdate();
        }
    }

    public void setSelectedItemScale(float scale) {
        if (scale != mScroller.mSelectedItemScale) {
            mScroller.mSelectedItemScale = scale;
            requestUpdate();
        }
    }

    public float getUnselectedItemScale() {
        return mScroller.mUnselectedItemScale;
    }
    
    public void setIgnoreWindowFocusForScale(boolean value) {
        mScroller.mIgnoreWindowFocusForScale = value;
    }

    public void setKeepLeftAligned(boolean value) {
        if (value != mScroller.mKeepLeftAligned) {
            mScroller.mKeepLeftAligned = value;
            requestUpdate();
        }
    }

    /**************************************************
     * Specify an object that will track the alignment offset of the carousel, allowing for the
     * offset to change over time.
     * See {@link #setSelectionOffset}.
     */
    public void setAlignmentAdjuster(AlignmentAdjuster adjuster) {
        mScroller.mAlignmentAdjuster = adjuster;
    }

    /**************************************************
     * @return Any adjuster allowing for the alignment offset to change over time.  Will return
     * null if none is set.
     */
    public AlignmentAdjuster getAlignmentAdjuster() {
        return mScroller.mAlignmentAdjuster;
    }

    public interface AlignmentAdjuster {
        /**************************************************
         * @return Whether the alignment adjuster is currently animating and has new values to
         * reflect that.
         */
        boolean isAnimating();

        /**************************************************
         * @return The current value of the adjustment.
         */
        float getAdjustedOffset();
    }

    /**************************************************
     * Get whether the selection is animated externally.
     */
    public boolean getExternalAnimation() {
        return mScroller.mExternalAnimation;
    }

    /**************************************************
     * Enable/disable external animation of the selection.
     */
    public void setExternalAnimation(boolean state) {
        mScroller.mExternalAnimation = state;
    }

    /**************************************************
     * Scroll by one position. Bumps at the ends of the list when enabled.
     */
    public final boolean tapScroll(int direction) {
        final CarouselScroller scroller = mScroller;
        boolean scrolled = true;

        if (!scroller.mItems.isEmpty()) {
            final int newIndex = scroller.mSelectedIndex + direction;
            // A move must land between mFirstItemBoundaryIndex and the last item. Anything outside
            // that range becomes an end bump or no scroll at all.
            if (newIndex >= scroller.mFirstItemBoundaryIndex && newIndex <= scroller.mItems.size() - 1) {
                scroller.setSelection(newIndex);
                scroller.mSelectionCursor = scroller.getCursorTarget(scroller.mItems.get(scroller.mSelectedIndex));
                final float distance = scroller.mSelectionCursor - scroller.mSelectionTarget;
                // The scroll animation runs from 0 to the distance between the new item's cursor
                // target and the selection target.
                scroller.mScrollAnim = Arrive.transition(scroller.getTapScrollDuration(), 0.0f, distance,
                        scroller.mScrollAnim);
                scroller.mScrollPosition = scroller.mScrollAnim.update();

                final View selectedView = scroller.getSelectedView();
                if (selectedView instanceof DecoratedCoverView) {
                    ((DecoratedCoverView) selectedView).stopFocusedAnimation();
                }
                if (scroller.mCarousel.getAdapter() != null) {
                    scroller.mCarousel.getAdapter().onCarouselTapScrollStart(scroller.mCarousel, selectedView);
                }
            } else {
                boolean bumpAtStart;
                // Only BumpAtStart.ON enables the bump at the start.
                if (scroller.mBumpAtStart != CarouselScroller.BumpAtStart.ON) {
                    if (scroller.mBumpAtStart == CarouselScroller.BumpAtStart.CHECK_LEFT_GOES_BACK) {
                        LauncherLibrarySettings.getInstance();
                        LauncherLibrarySettings.getNavLeftBehaviorIsBack();
                    }
                    bumpAtStart = false;
                } else {
                    bumpAtStart = true;
                }

                if (newIndex > scroller.mItems.size() - 1 && scroller.mBumpAtEnd && scroller.mBumpAnim == null) {
                    // The bump starts at a speed that would cover half the selected item's scaled
                    // size in one tap duration. Example: a 300 px item and a duration of 200 give
                    // 0.75 per unit of duration. It is negative at the end and positive at the
                    // start. A bump that is already running blocks a new one.
                    final float velocity = scroller.mItems.get(scroller.mSelectedIndex).getScaledSize() * 0.5f
                            / scroller.getTapScrollDuration();
                    scroller.mBumpAnim = Arrive.transition(scroller.getTapScrollDuration(), 0.0f, 0.0f, -velocity,
                            scroller.mBumpAnim);
                } else if (newIndex < scroller.mFirstItemBoundaryIndex && bumpAtStart && scroller.mBumpAnim == null) {
                    final float velocity = scroller.mItems.get(scroller.mSelectedIndex).getScaledSize() * 0.5f
                            / scroller.getTapScrollDuration();
                    scroller.mBumpAnim = Arrive.transition(scroller.getTapScrollDuration(), 0.0f, 0.0f, velocity,
                            scroller.mBumpAnim);
                } else {
                    scrolled = false;
                }
            }
        } else {
            scrolled = false;
        }

        // Only an actual move or bump requests a redraw and plays the click sound. The return
        // value tells key handling whether the key was used.
        if(scrolled) {
            requestUpdate();
            playSoundEffect(SoundEffectConstants.CLICK);
        }

        return scrolled;
    }

    /**************************************************
     * Sets the index of the first item on the adapter that should actually
     * be displayed. See CarouselScroller.mFirstItemBoundaryIndex for details.
     */
    public void setFirstItemBoundaryIndex(int index) {
        mScroller.mFirstItemBoundaryIndex = index;
    }

    public int getFirstItemBoundaryIndex() {
        return mScroller.mFirstItemBoundaryIndex;
    }

    /*
     * Private methods
     */

    /**************************************************
     * Unbinds this carousel from the old adapter and binds it to the new one,
     * taking the child padding from the adapter.
     */
    private void setAdapterInternal(
            CarouselAdapter oldAdapter,
            CarouselAdapter newAdapter,
            boolean keepViews,
            int newSelectionPosition) {

        if (oldAdapter != null) {
            oldAdapter.unregisterDataSetObserver(mDataSetObserver);

            // remove and add report whether membership changed, so the adapter's removed and added
            // callbacks fire once per carousel even when it is rebound.
            if (oldAdapter.mCarouselList.remove(this)) {
                oldAdapter.onCarouselViewRemoved(this);
            }
        }

        // Reset the child padding rectangle until we determine that we can actually display
        // something.
        mChildPadding.setEmpty();
        
        // A null new adapter leaves the child padding empty.
        if (newAdapter != null) {
            if (newAdapter.mCarouselList.add(this)) {
                newAdapter.onCarouselViewAdded(this);
            }
            
            newAdapter.registerDataSetObserver(mDataSetObserver);
            
            // Take the child padding from the adapter.
            mChildPadding = new Rect(CarouselAdapter.getViewPadding());
            // The carousel keeps its own Rect copy of the adapter's padding. onShow fires only
            // when the adapter actually changes while the carousel is shown.
            if (oldAdapter != newAdapter && mIsShown) {
                // Trigger the CarouselAdapter's onShow() event.
                CarouselAdapter.onShow();
            }
        }
        
        notifyListChanged();
        mScroller.setAdapter(newAdapter, keepViews, newSelectionPosition);
        requestUpdate();
    }
    
    /*_____________________________________________________________________________
     * 
     * KeyListener
     */
    protected int getForwardKeyCode() {
        return mHorizontal ? KeyEvent.KEYCODE_DPAD_RIGHT : KeyEvent.KEYCODE_DPAD_DOWN;
    }
    
    protected int getBackwardKeyCode() {
        return mHorizontal ? KeyEvent.KEYCODE_DPAD_LEFT : KeyEvent.KEYCODE_DPAD_UP;
    }

    private boolean isForwardKey(int keyCode) {
        return keyCode == getForwardKeyCode(); 
    }

    private boolean isBackwardKey(int keyCode) {
        return keyCode == getBackwardKeyCode();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (isEnabled()) {
            // Only the first press stores its time, and repeats keep it, so the stored time marks
            // when the hold began. A repeat with no stored time, because the map was cleared on a
            // focus or enable change, stores the repeat's own time instead.
            if (event.getRepeatCount() == 0 || mKeyDown.get(event.getKeyCode()) == null) {
                mKeyDown.put(event.getKeyCode(), event.getEventTime());
            }

            // Allow the current adapter to consume the key down event. Some
            // adapters may steal a key down event in certain modes.
            if (getSelectedView() != null && getAdapter() != null && getAdapter().onCarouselKeyDown(this, getSelectedView(), getSelectedItemPosition(),
                    keyCode, event)) {
                // When the adapter consumes the key, center/enter and media keys mark the click as
                // consumed, and media keys also start long-press tracking. Any other consumed key
                // returns without touching mClickConsumed.
                switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_CENTER:
                case KeyEvent.KEYCODE_ENTER:
                    break;
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                case KeyEvent.KEYCODE_MEDIA_STOP:
                case KeyEvent.KEYCODE_MEDIA_NEXT:
                case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                case KeyEvent.KEYCODE_MEDIA_REWIND:
                case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                case KeyEvent.KEYCODE_MUTE:
                    // Track media keys for long presses.
                    event.startTracking();
                    break;
                default:
                    return true;
                }
                // Mark the click as consumed so that later when onKeyUp() is called
                // it doesn't get processed as a click.
                mClickConsumed = true;
                return true;
            }

            switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                // Clicks fire only on the first press, not on repeats; the key is reported as used
                // either way.
                if (event.getRepeatCount() == 0 && getSelectedView() != null) {
                    final AdapterType adapter = getAdapter();
                    final View selectedView = getSelectedView();
                    final int position = getSelectedItemPosition();
                    adapter.onCarouselItemClicked(this, selectedView, position);
                    // Fire item click event.
                    final AdapterView.OnItemClickListener onItemClickListener = getOnItemClickListener();
                    if(onItemClickListener != null) {
                        onItemClickListener.onItemClick(this, selectedView, position,
                                adapter.getItemId(position));
                    }
                    // Ends long scrolling when an item is selected by tap.
                    mScroller.endLongScroll();
                    // Mark the click as consumed so that later when onKeyUp() is called for center
                    // key code, it doesn't get processed as a click.
                    mClickConsumed = true;
                }
                return true;
                
            case KeyEvent.KEYCODE_DPAD_UP:
                LauncherLibrarySettings.getInstance();
                LauncherLibrarySettings.isUpButtonGoingBackIn1d();
                // Up pops a nested adapter when there is one; otherwise it falls through to the
                // scrolling cases below.
                if (handleStackPop(event)) {
                    return true;
                }
                // Otherwise scroll like the other direction keys.

            // Normal Scroll
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_DPAD_DOWN:
                // See if user should scroll
                final boolean scroll = isEnabled() && (isForwardKey( keyCode ) || isBackwardKey( keyCode ));
                
                boolean scrolled = false;

                // For a vertical carousel left and right, and for a horizontal one up and down,
                // are not scroll keys, so they go to the superclass.
                if (scroll) {
                    final boolean back = isKeyPressed( getBackwardKeyCode() );
                    final boolean forward = isKeyPressed( getForwardKeyCode() );
                    // Exactly one of the two direction keys must be held. Holding both or neither
                    // ends any long scroll instead.
                    if (back ^ forward) {
                        // A valid scroll is taking place in a single direction.
                        final int direction = forward ? 1 : -1;
                        if (event.getRepeatCount() == 0) {
                            scrolled = tapScroll( direction );
                        } else {
                            if (!mScroller.mLongScrolling) {
                                // The held key may start a long scroll.
                                final float duration =
                                        (mKeyDown.get(event.getKeyCode()) == null)
                                    ? 0
                                    : (event.getEventTime() - mKeyDown.get(event.getKeyCode())) / 1000.0f;
                                // Key event times are in milliseconds, and the difference is
                                // divided by 1000 to compare it in seconds. With the default
                                // threshold of 0.75, a key held longer than 750 ms starts a long
                                // scroll. A missing press time gives 0, which does not pass the
                                // default threshold.
                                if (duration > mLongScrollThreshold) {
                                    if (mScroller.longScroll(direction)) {
                                        requestUpdate();
                                    }
                                }
                            }
                            // Repeats report the key as used even when no long scroll starts, so
                            // the superclass never sees held scroll keys.
                            scrolled = true;
                        }
                    } else {
                        // Both or neither direction keys are held.
                        // Clear any events currently scrolling.
                        mScroller.endLongScroll();
                        scrolled = true;
                    }
                }
                if(scrolled) {
                    return true;
                }
                break;

            // These keys drive the framerate test with arguments (slow, loop). Slow runs
            // tap-scroll with a delay; the others long-scroll.
            case KeyEvent.KEYCODE_R:
                startStopFrameTest( false, true );
                return true;
                
            case KeyEvent.KEYCODE_S:
                startStopFrameTest( true, false );
                return true;

            case KeyEvent.KEYCODE_T:
                startStopFrameTest( true, true );
                return true;

            case KeyEvent.KEYCODE_F:
                startStopFrameTest( false, false );
                return true;

            // This key code also sets the flag that allowScrollTest requires on user builds.
            case 555:
                isCustomKeyCodePressed = true;
                startStopFrameTest(false, true);
                return true;

            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            case KeyEvent.KEYCODE_MEDIA_STOP:
            case KeyEvent.KEYCODE_MEDIA_NEXT:
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
            case KeyEvent.KEYCODE_MEDIA_REWIND:
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
            case KeyEvent.KEYCODE_MUTE:
                // Pass the key on; it hasn't been consumed yet.
                if (event.getRepeatCount() == 0) {
                    mClickConsumed = false;
                }
            // Media keys fall through into this default after clearing mClickConsumed on the first
            // press, so they also reach the superclass.
            default:
                return super.onKeyDown(keyCode, event);

            // Switch cases match by label, so back and escape land here even though they follow
            // the default case. They pop a nested adapter if there is one; otherwise they go to
            // the superclass.
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_ESCAPE:
                if (handleStackPop(event)) {
                    return true;
                }
                break;
            }
        }

        return super.onKeyDown(keyCode, event);
    }
    
    private boolean handleStackPop(KeyEvent event) {
        // The bottom state is never popped, and only the first press of a held key pops. Holding
        // back therefore unwinds a single level.
        final boolean consumed = (mAdapterStack.size() > 1) && (event.getRepeatCount() == 0);
        if (consumed) {
            final NestedState oldState = mAdapterStack.pop();
            final NestedState newState = mAdapterStack.isEmpty() ? null : mAdapterStack.peek();
            final int selectItem = newState != null ? newState.selectedItem : 0;

            // After the pop, getAdapter() returns the new top. The popped adapter is unbound and
            // the one below it is rebound with its saved selection, keeping existing views. The
            // stack held at least two entries, so newState is not null here and 0 is only a
            // fallback.
            setAdapterInternal(oldState.adapter, getAdapter(), true,
                    selectItem);
        }
        return consumed;
    }

    /**
     * @param slow whether or not to tap with delay during scrolling test
     * @param loop whether or not to enable looping during scrolling test
     */
    private void startStopFrameTest( boolean slow, boolean loop ) {
        // Nothing happens unless allowScrollTest permits it. A trigger while a run is active
        // reports that run instead of starting another.
        if (!allowScrollTest())
            return;
        if (mFramerateTest.mIsStarted) {
            mFramerateTest.report();
            if (!mFrameRateTestSlow)
                mScroller.endLongScroll();
        } else {
            mRepeatFrameRateTest = loop;
            mFrameRateTestSlow = slow;
            if (slow) {
                // Slow runs tap once every 760 ms. The runnable stops reposting once the run is no
                // longer started, a tap does not scroll, or the end of the list is reached.
                final int tapDelay = 760; // milliseconds
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (mFramerateTest.mIsStarted) {
                            if (tapScroll( mFrameRateTestDirection )
                                && !isFrameTestDone()) {
                                postDelayed(this, tapDelay);
                            }
                        }
                    }
                }, tapDelay);
            } else {
                mScroller.longScroll(mFrameRateTestDirection);
            }

            // Start a new framerate test run.
            final FramerateTest test = mFramerateTest;
            final int methodTrace = DEFAULT_METHOD_TRACE;
            if (!test.mIsStarted) {
                FramerateTest.sReportCounter++;
                test.mIsStarted = true;
                test.mMethodTrace = methodTrace;
                test.mEnableLogcatMonitor = false;
                test.mView = this;
                test.mNumberOfSlowFrames = 0;
                test.mUseVsyncTime = true;
                // PriorityQueue is a min-heap, so peek() gives the shortest of the tracked frames.
                test.mLongestFrames = new PriorityQueue<>(test.mLongFramesToTrack);
                test.mFrames = new ArrayList<>();
                if (test.mEnableLogcatMonitor) {
                    test.mLogcatMonitor = test.new LogcatMonitor();
                    try {
                        test.mLogcatMonitor.start();
                        Thread.sleep(1000L);
                        test.mLogcatMonitor.resetFrame();
                    } catch (Exception e) {
                        Log.e("FramerateTest", "Failed to start logcat monitor: " + e.getMessage());
                    }
                }
                switch (test.mMethodTrace) {
                    case FramerateTest.MethodTrace.SINGLE:
                        Debug.startMethodTracing("FramerateTest" + FramerateTest.sReportCounter, 104857600);
                        break;
                    case FramerateTest.MethodTrace.FRAME:
                        test.mUseVsyncTime = false;
                        Debug.startMethodTracing("FramerateTest_" + FramerateTest.sReportCounter + "_0000");
                        break;
                    default:
                        break;
                }
                test.mStartTime = test.currentTime();
                test.mCurrentTime = test.mStartTime;
            }
            requestUpdate();
        }
    }
    
    /**
     * A slow run ends when the selection reaches the first or last item in its direction. A fast
     * run ends when the scroller stops animating.
     */
    private boolean isFrameTestDone() {
        if (mFrameRateTestSlow) {
            if (mFrameRateTestDirection < 0) {
                return mScroller.mSelectedIndex <= 0;
            } else {
                return mScroller.mSelectedIndex >= (getCount() - 1);
            }
        } else {
            return !mScroller.isAnimating();
        }
    }
    
    @Override
    public boolean onKeyUp( int keyCode, KeyEvent event ) {
        if (isEnabled()) {
            // The press time is removed first, so isKeyPressed below sees only the other keys
            // still held.
            mKeyDown.delete(event.getKeyCode());

            // Center and enter key ups are always consumed here and reset the click state.
            if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER ||
                    keyCode == KeyEvent.KEYCODE_ENTER) {
                mClickConsumed = false;
                super.onKeyUp(keyCode, event);
                return true;
            }

            // Swallow the menu button.
            if (keyCode == KeyEvent.KEYCODE_MENU ) {
                return true;
            }
                
            switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
                boolean scroll = isEnabled() &&
                        (isForwardKey( keyCode ) || isBackwardKey( keyCode ));
                boolean scrolled = false;
                if(scroll) {
                    // So we still *could* legitimately drive scroll
                    boolean back = isKeyPressed( getBackwardKeyCode() );
                    boolean forward = isKeyPressed( getForwardKeyCode() );
                    // If releasing this key leaves the opposite direction key held, the carousel
                    // taps one step toward the held key. With nothing held, any long scroll ends.
                    if (back || forward) {
                        scrolled = tapScroll( forward ? 1 : -1 );
                    } else {
                        mScroller.endLongScroll();
                        scrolled = true;
                    }
                }
                if (scrolled)
                    return true;
                break;
            }

            // A media key up is swallowed if its key down was consumed.
            switch (keyCode) {
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            case KeyEvent.KEYCODE_MEDIA_STOP:
            case KeyEvent.KEYCODE_MEDIA_NEXT:
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
            case KeyEvent.KEYCODE_MEDIA_REWIND:
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
            case KeyEvent.KEYCODE_MUTE:
                // A media key up is swallowed once after its down was consumed; otherwise it goes
                // to the superclass.
                if (mClickConsumed) {
                    mClickConsumed = false;
                    return true;
                }
            default:
                // nothing to do here
            }
        }
        return super.onKeyUp( keyCode, event );
    }
    
    @Override
    public boolean onLongClick(View v) {
        if (getAdapter() == null ) {
            return false;
        }
        boolean consumed = 
                getAdapter().onCarouselItemLongClicked(this, getSelectedView(), getSelectedItemPosition());
        if (consumed) {
            mClickConsumed = true;
        }
        return consumed;
    }
    
    /**
     * 
     * @param keyCode - KeyEvent#KEYCODE_*
     * @return TRUE if the key is currently *down*.
     */
    private boolean isKeyPressed( int keyCode ) {
        return (mKeyDown.get(keyCode) != null);
    }
    
    /*_____________________________________________________________________________
     * 
     * Range of interest Management 
     */

    @Override
    public final void removeRegionOfInterestListener(RegionOfInterestListener listener) {
        mScroller.mRegionOfInterest.listeners.remove(listener);
    }
    
    @Override
    public RegionOfInterest getRegionOfInterest() {
        return mScroller.mRegionOfInterest;
    }
    
    @Override
    public final void removeItemListListener(ItemListListener listener) {
        if (!mItemListListeners.remove(listener)) {
            Log.w(TAG, "Attempt to remove listener that wasn't present", new Exception());
        }
    }
    
    /**
     * @return The selected item of each nested adapter state, from the top of the
     * stack to the bottom.
     */
    @SuppressWarnings("unchecked")
    public int[] getStackSaveState() {
        // Popping a clone leaves the real stack intact and yields top-first order. Example:
        // selections 3 (bottom) and 7 (top) give [7, 3].
        Stack<NestedState> tempStack = (Stack<NestedState>)mAdapterStack.clone();
        int[] states = new int[mAdapterStack.size()];
        int count = 0;
        while (tempStack.size() != 0) {
            states[count] = tempStack.pop().selectedItem;
            count++;
        }
        return states;
    }
    
    /**
     * @return whether this CarouselView is shown to user
     */
    @Override
    public boolean isShown() {
        return mIsShown;
    }

    /**
     * Tracks whether this view and all its ancestors are visible; an update asked for while the
     * carousel was hidden is made once it shows.
     */
    @Override
    public void onVisibilityAggregated(boolean isVisible) {
        super.onVisibilityAggregated(isVisible);
        mIsShown = isVisible;
        requestUpdate();
    }
    
    /**
     * Every view in the subtree is forced to left-to-right, matching the carousel itself.
     */
    void setRtlLayoutDirection(View view) {
        view.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;

            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                setRtlLayoutDirection(viewGroup.getChildAt(i));
            }
        }
    }

    private boolean allowScrollTest() {
        // Don't allow scroll test on a user build UNLESS the user pressed the custom key code
        // AND the device is rooted.
        if (Utils.isUserBuild()) {
            if (!isCustomKeyCodePressed) {
                return false;
            }
            // The su file check runs once per process and is cached in sIsDeviceRooted; null means
            // not yet checked.
            if (null == sIsDeviceRooted) {
                sIsDeviceRooted = new File("system/xbin/su").exists();
            }
            return sIsDeviceRooted;
        }
        return true;
    }

    /**
     * This class defines attributes to be associated with stack states.
     */
    private final class NestedState {
        /**
         * Ctor that assigns member variable to parameters
         * @param aAdapter - Installed Adapter
         * @param aSelectedItem - Selected Item in Adapter
         */
        public NestedState(CarouselAdapter aAdapter, int aSelectedItem) {
            adapter = aAdapter;
            selectedItem = aSelectedItem;
        }
        
        /**
         * The Adapter associated with the stack state.
         */
        public CarouselAdapter adapter;
        
        /**
         * The position of the item within the adapter.
         */
        public int selectedItem;
    }

    /**
     * Provides observing on adapter's data set changes and handling them by updating the view and
     * scroller.
     */
    private final class CarouselDataSetObserver extends DataSetObserver {

        @Override
        public final void onChanged() {
            // Changes and invalidations are handled the same way: a redraw is scheduled and the
            // scroller rebuilds its items from the current adapter.
            requestUpdate();
            mScroller.onAdapterChanged(getAdapter(), true, true);
        }
        
        @Override
        public final void onInvalidated() {
            onChanged();
        }
    }

    @Override
    public void onInitializeAccessibilityEvent(AccessibilityEvent event) {
        super.onInitializeAccessibilityEvent(event);
        event.setClassName(getClass().getName());
    }

    @Override
    public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
        super.onInitializeAccessibilityNodeInfo(info);
        info.setClassName(getClass().getName());

        // The collection is reported as 1 row by n columns when horizontal and n rows by 1 column
        // when vertical. An unset adapter counts as 0 items.
        final int numberOfItems =
                (getAdapter() != null) ? getAdapter().getCount() : 0;

        // Report as a single row or a single column, depending on the orientation.
        info.setCollectionInfo(AccessibilityNodeInfo.CollectionInfo.obtain(
                (mHorizontal ? 1 : numberOfItems), (mHorizontal ? numberOfItems : 1), false));
    }

    @Override
    public void addChildrenForAccessibility(ArrayList<View> views) {
        if (!mChildrenVisibleToAccessibility) {
            return;
        }

        // Add children based on region of interest since their
        // order should represent the order on the screen, unlike
        // the ordering in the adapter.
        final RegionOfInterest regionOfInterest = getRegionOfInterest();

        // The region bounds index mItems directly, and items without a view are skipped.
        for (int i = regionOfInterest.first; i < regionOfInterest.second; i++) {
            final CarouselItem carouselItem = mScroller.mItems.get(i);
            if (carouselItem.mView != null) {
                views.add(carouselItem.mView);
            }
        }
    }

    @SuppressLint("Override")
    @Override
    public boolean canResolveLayoutDirection() {
        return true;
    }

    // The carousel is always laid out left-to-right.
    @Override
    public int getLayoutDirection() {
        return View.LAYOUT_DIRECTION_LTR;
    }
}
