package com.amazon.tv.carousel.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Looper;
import android.util.Log;
import android.view.ViewParent;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.widget.Adapter;

import com.amazon.android.graphics.drawable.DirectTextureDrawable;
import com.amazon.sics.IFileIdentifier;
import com.amazon.tv.animation.Animation;
import com.amazon.tv.animation.Arrive;
import com.amazon.tv.carousel.CarouselView;
import com.amazon.tv.carousel.CoverItemProvider;
import com.amazon.tv.carousel.ItemListListener;
import com.amazon.tv.carousel.MissingImageFactory;
import com.amazon.tv.carousel.OnCategoryChangeListener;
import com.amazon.tv.carousel.PagingView;
import com.amazon.tv.carousel.RegionOfInterest;
import com.amazon.tv.carousel.RegionOfInterestListener;
import com.amazon.tv.carousel.adapter.CarouselAdapter1D;
import com.amazon.tv.carousel.adapter.CarouselAdapter1DMode;
import com.amazon.tv.carousel.decorations.BannerDecoration;
import com.amazon.tv.carousel.decorations.ShadowDecoration;
import com.amazon.tv.carousel.decorations.ViewDecoration;
import com.amazon.tv.carousel.decorations.ViewDecorator;
import com.amazon.tv.concurrent.AsyncTaskManager;
import com.amazon.tv.concurrent.TaskType;
import com.amazon.tv.sics.ImageManager;
import com.amazon.tv.sics.SICSCachingPolicy;
import com.amazon.tv.uilibrary.R;
import com.amazon.tv.util.Releasable;
import com.amazon.tv.util.SicsObserver;
import com.amazon.tv.util.Utils;
import com.amazon.tv.view.DimmingColorFilter;
import com.amazon.tv.view.FocusedShimmerGradient;
import com.amazon.tv.view.FocusedShimmerView;
import com.amazon.tv.view.ViewLTR;

import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

/**
 * Cover view that draws a single item, a stack or a collage, together with its decorations and shadows.
 */
@SuppressLint("ViewConstructor")
public class DecoratedCoverView extends ViewLTR implements PagingView, Releasable {

    private static final String TAG = "DecoratedCoverView";

    private static ShadowDecoration sDummyShadowDecoration;

    protected CoverItemProvider<?> mItem;

    private SICSCachingPolicy mSics;

    private ImageManager mImageManager;

    private ArrayList<ImageData> mImageData;

    private ArrayList<ImageData> mMissingImageBackgroundImageData;

    /**
     * A view can either display an item or a stack
     */
    protected CarouselAdapter1D<?> mStackAdapter;

    /**
     * Surface size (from measure)
     */
    private Rect mCoverBounds;

    /**
     * Holds a temporary rect (to prevent allocations in draw)
     */
    private Rect mCachedCoverBounds;

    /**
     * The size of the stack to be displayed
     */
    private int mStackSize;

    private int mAdapterIndex;

    /**
     * all images in the stack should have the same size and scaling
     */
    protected ScaleType mScaleType;

    /**
     * Background drawable for the shadow under the stack
     */
    private static NinePatchDrawable sStackShadowDrawable;

    /**
     * Image url params for this cover view.
     */
    private ImageManager.UrlParams mImageUrlParams;

    /**
     * Stack shadow width
     */
    private static float sShadowWidth;

    /**
     * Extra spacing between stacked images, scaled by the selected amount
     */
    private int mRevealedSpacing;

    /**
     * Spacing between stacked images when not selected
     */
    private int mCollapsedSpacing;

    /**
     * Background drawn behind images that are scaled down
     */
    private static Future<Drawable> sAppIconBackgroundFuture;

    private static float sAppIconReductionAmount = .9f;

    /**
     * Use an observer to register the current data set. the listener helps to update the current stack data accordingly.
     */
    private StackDataSetObserver mDataSetObserver;

    private MissingImageFactory mMissingImageFactory;

    private ViewDecorator mDecorator;

    private DimmingColorFilter mDimmingColorFilter;

    private Resources mResources;

    /**
     * Maximum number of images in the stack
     */
    private int mMaxImages;

    private boolean mFadeInAnimPending;

    private boolean mRequestFadeIn;

    private Animation mFadeInAnimation;

    /**
     * Cover padding
     */
    private static Rect sViewPadding = new Rect();

    /**
     * Used to indicate that we should delay playing the focused animation the next time our size is reported. This could happen if the image hasn't been loaded.
     */
    private boolean mDelayFocusAnimation;

    /**
     * Selection flag for the focus box.
     */
    private boolean mSelected;

    private RegionOfInterest mRegionOfInterest;

    private static Method sFullyTransparent22Method;

    /**
     * For missing image we show banner decoration unless current carousel is already showing one - in that case we simply change its title.
     */
    private BannerDecoration mMissingImageDecoration;

    /**
     * Shadow decoration for 2D lists. This is drawn after the cover and its other decorations.
     */
    private ShadowDecoration mShadowDecoration;

    private boolean mIsReleased;

    /**
     * Holds temporary drawable bounds (to prevent allocations in draw and measure)
     */
    private Rect mTempDrawableBounds;

    private static float sDefaultOtherCoverWidth;

    private float mDefaultCoverWidth;

    private static boolean sNonHwAcceleratedRenderingLogged;

    protected DecoratedCoverView() {
        super(null);
    }

    @Override
    protected boolean verifyDrawable(final Drawable who) {
        // Any non-null drawable counts as this view's own. The stacked image drawables are not the
        // view's background or foreground, so without this their invalidation callbacks would not
        // redraw the view.
        return super.verifyDrawable(who) || who != null;
    }

    /**
     * Look up DirectTextureDrawable.fullyTransparent22 by reflection, as it may not be available.
     */
    static {
        try {
            // The method is looked up once per process. When it is null,
            // checkIfDrawableHasTransparentPixel falls back to locking the texture buffer.
            sFullyTransparent22Method = DirectTextureDrawable.class.getDeclaredMethod("fullyTransparent22");
        } catch (Exception e) {
            sFullyTransparent22Method = null;
            Log.d(TAG, "DirectTextureDrawable.fullyTransparent22 fast path unavailable");
        }
    }

    @Override
    public final void release() {
        // Set first so that any invalidate, layout or carousel update raised while observers are
        // torn down becomes a no-op. Only slots below mStackSize are deregistered here, because
        // updateImage already stops the others.
        mIsReleased = true;
        for (int i = 0; i < mStackSize; ++i) {
            mImageData.get(i).sicsObserver.deregisterImageObservation();
            mMissingImageBackgroundImageData.get(i).sicsObserver.deregisterImageObservation();
        }
        if (mFadeInAnimation != null) {
            mFadeInAnimation.release();
            mFadeInAnimation = null;
        }
    }

    /**
     * Flag to enable or disable the 2D-list shadows
     */
    public void setUse2dListShadows(final boolean useShadow) {
        mShadowDecoration.mUse2dListShadows = useShadow;
    }

    public void setScaleType(final ScaleType scaleType) {
        if (scaleType != mScaleType) {
            mScaleType = scaleType;
            updateAllImageTransforms();
            requestCarouselUpdate();
        }
    }

    public void setDefaultCoverWidth(final float width) {
        mDefaultCoverWidth = width;
        requestCarouselUpdate();
    }

    public enum ScaleType {
        FIT_XY, CENTER_CROP
    }

    public ScaleType getScaleType() {
        return mScaleType;
    }

    /**
     * Sets an image drawable to a stack index.
     *
     * @param drawable
     *            Drawable to use
     * @param stackIndex
     *            Position of the cover to set the drawable
     * @param isMissingImageBackground
     *            True if about to set the background image for a missing image
     */
    public final void setImageDrawable(final Drawable drawable, final int stackIndex, final boolean isMissingImageBackground) {
        ImageData imageData;
        if (isMissingImageBackground) {
            imageData = mMissingImageBackgroundImageData.get(stackIndex);
        } else {
            imageData = mImageData.get(stackIndex);
        }
        // Clearing a slot that is already empty changes nothing, so no redraw or layout is
        // requested.
        if (drawable == null && imageData.drawable == null) {
            return;
        }
        final Drawable oldDrawable = imageData.drawable;

        // track only the state of the front most item
        boolean needRequestLayout = false;
        // onDraw sets mRequestFadeIn on every frame in which the front image is still empty. So
        // the first front drawable to arrive after that starts a fade-in, and the fade itself
        // begins on the next draw.
        if (drawable != null && stackIndex == 0 && mRequestFadeIn) {
            needRequestLayout = true;
            mRequestFadeIn = false;
            mFadeInAnimPending = true;
        } else if (drawable != oldDrawable) {
            needRequestLayout = true;
        }

        imageData.drawable = drawable;

        final CoverItemProvider<?> item = getCoverItemProvider(stackIndex);
        if (item != null && item.scaleSemiTransparentImageDown()) {
            imageData.scaleDownImage = checkIfDrawableHasTransparentPixel(drawable);
        } else {
            imageData.scaleDownImage = false;
        }
        // Don't need to update the transform for the missing image background since that's just drawn using the bounds
        if (!isMissingImageBackground) {
            updateImageTransform(imageData, stackIndex);
        }
        if (imageData.drawable != null) {
            // Get the color filter modified by the fade in alpha and set it on the drawable
            final ColorFilter newColorFilter = mDimmingColorFilter.getColorFilter(getFadeInAlpha());
            imageData.drawable.setColorFilter(newColorFilter);
        }

        // A new drawable can change the front image's aspect ratio, which onMeasure uses for size.
        // So a layout is requested; otherwise a redraw is enough.
        if (needRequestLayout) {
            requestCarouselUpdate();
        } else {
            invalidate();
        }
        if (!mIsReleased) {
            final ViewParent parent = getParent();
            if (parent instanceof CarouselView) {
                ((CarouselView) parent).invalidate();
            }
        }
    }

    /**
     * Check if the drawable contains a fully transparent pixel. This information is used to determine whether to scale down an app drawable in addition to applying
     * the standard background color BG
     *
     * @param drawable
     *            the drawable to check
     * @return true if the drawable contains a fully transparent pixel and false otherwise. Drawables without alpha are not inspected.
     */
    private static boolean checkIfDrawableHasTransparentPixel(final Drawable drawable) {
        boolean scaleDownImage = false;
        if (drawable != null) {
            if (drawable instanceof DirectTextureDrawable) {
                final DirectTextureDrawable directDrawable = (DirectTextureDrawable) drawable;

                // first try the fast method
                boolean fastCheckSuccess = false;
                // Fast path: its result is used whenever the reflective call succeeds, even for
                // drawables without alpha.
                if (sFullyTransparent22Method != null) {
                    try {
                        scaleDownImage = (Boolean) sFullyTransparent22Method.invoke(directDrawable);
                        fastCheckSuccess = true;
                    } catch (Exception e) {
                        Log.e(TAG, "Error invoking DirectTextureDrawable.fullyTransparent22", e);
                    }
                }

                // Reached only when the fast path is missing or threw. Opaque textures are never
                // inspected.
                if (!fastCheckSuccess && directDrawable.hasAlpha()) {
                    // we have to lock the bitmap buffer and get at underlying memory
                    final int format = directDrawable.getTexture().getPixelFormat();
                    final int bytesPerPixel = directDrawable.getPixelStride();
                    final int bytesPerRow = directDrawable.getByteStride();
                    final ByteBuffer bytes = directDrawable.lockBuffer();
                    int pixel = -1; // Pick a opaque pixel by default.

                    try {
                        // Only handle this one interesting format now.
                        if (format == PixelFormat.RGBA_8888) {
                            // Peek at a pixel in the third row and check its alpha value.
                            final int y = 2;
                            final int x = 2;
                            pixel = bytes.getInt(y * bytesPerRow + x * bytesPerPixel);
                        }
                    } finally {
                        // The buffer is unlocked before the pixel is judged; every lock here is
                        // paired with this unlock, also when the read throws.
                        directDrawable.unlockBuffer();
                    }
                    scaleDownImage = isPixelFullyTransparent(pixel, format);
                }
            } else if (drawable instanceof BitmapDrawable) {
                final Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
                if (bitmap.hasAlpha()) {
                    // -1 has every bit set, so its alpha reads as 0xff and the image counts as
                    // opaque. Bitmaps smaller than 3x3 keep this default.
                    int pixel = -1; // Pick a opaque pixel by default.

                    // Pick a pixel at position (2, 2) and peek at the alpha value.
                    final int y = 2;
                    final int x = 2;
                    if (bitmap.getHeight() > y && bitmap.getWidth() > x) {
                        // getPixel answers ARGB; rotating it puts the alpha in the lowest byte, as
                        // in the RGBA_8888 buffer read above.
                        pixel = Integer.rotateLeft(bitmap.getPixel(x, y), 8);
                    }

                    scaleDownImage = isPixelFullyTransparent(pixel, PixelFormat.RGBA_8888);
                }
            }
        }
        return scaleDownImage;
    }

    /**
     * Determines whether a given pixel is fully transparent, given a pixel and its format.
     *
     * @param pixel
     *            the pixel value
     * @param format
     *            the bitmap format associated with the bitmap that contains the pixel
     * @return true if it is fully transparent and false otherwise
     */
    private static boolean isPixelFullyTransparent(final int pixel, final int format) {
        // Only handle this one interesting format now.
        if ((format != PixelFormat.RGBA_8888)) {
            // Any other format is reported as not transparent, so such images are never scaled
            // down.
            return false;
        }
        // The alpha is taken from the lowest byte; for -1 this is 0xff.
        final int alpha = pixel & 0x000000ff;
        return alpha == 0;
    }

    private boolean isStack() {
        return mItem != null && mItem.isStack();
    }

    private boolean isCollage() {
        return mItem != null && mItem.isCollage();
    }

    @Override
    public Adapter getAdapter() {
        return mStackAdapter;
    }

    public CoverItemProvider<?> getItem() {
        return mItem;
    }

    /**
     * Updates the number of images to show: 1 for a single item, up to the maximum number of images for a stack or collage, 0 without an item.
     */
    public final void updateItemCount() {
        if (isStack() || isCollage()) {
            // At most mMaxImages are shown; for example, 5 adapter items with a maximum of 3 give
            // 3. A stack or collage without an adapter shows nothing.
            mStackSize = mStackAdapter != null ? Math.min(mStackAdapter.getCount(), mMaxImages) : 0;
        } else {
            mStackSize = mItem != null ? 1 : 0;
        }
    }

    /**
     * Starts observing and loading the images of the current item.
     */
    public final void updateImage() {
        // Loading a new image re-enables invalidation and layout after a release.
        mIsReleased = false;
        removeMissingImageDecorations();

        if (isStack()) {
            mSics.update();
        }

        for (int i = 0; i < mStackSize; ++i) {
            CoverItemProvider<?> item = getCoverItemProvider(i);

            IFileIdentifier identifier = item != null ? Utils.getFileIdentifier(item, mImageUrlParams) : null;
            if (item == null || identifier == null) {
                // The current cover has no image to display: remove it form SICS, and make sure it's hidden.
                mImageData.get(i).sicsObserver.deregisterImageObservation();
                mMissingImageBackgroundImageData.get(i).sicsObserver.deregisterImageObservation();

                if (item != null) {
                    setMissingImage(item, mImageData.get(i));
                }
            } else if (item.showMissingImage()) {
                setMissingImage(item, mImageData.get(i));
                // Observe background for missing images
                mMissingImageBackgroundImageData.get(i).sicsObserver.observeImageState(identifier);
            } else {
                mMissingImageBackgroundImageData.get(i).sicsObserver.deregisterImageObservation();
                mImageData.get(i).sicsObserver.observeImageState(identifier);
                // isImageLoaded checks every slot, so a load is requested for as long as any slot
                // is still empty.
                if (!isImageLoaded()) {
                    mImageManager.loadImage(identifier);
                }
            }
        }

        // Stop observing the slots that are not in use.
        for (int i = mStackSize; i < mMaxImages; ++i) {
            mImageData.get(i).sicsObserver.deregisterImageObservation();
            mMissingImageBackgroundImageData.get(i).sicsObserver.deregisterImageObservation();
        }

        requestCarouselUpdate();
    }

    private void updateAllImageTransforms() {
        for (int i = 0; i < mImageData.size(); i++) {
            updateImageTransform(mImageData.get(i), i);
        }
    }

    private void updateImageTransform(final ImageData imageData, final int stackIndex) {
        final Drawable drawable = imageData.drawable;
        if (drawable == null) {
            imageData.imageTransform = null;
            return;
        }
        // Negative indexes are clamped to the front slot.
        getDrawableBounds(Math.max(0, stackIndex), drawable, mTempDrawableBounds);
        final int drawableWidth = drawable.getIntrinsicWidth();
        final int drawableHeight = drawable.getIntrinsicHeight();
        final int targetWidth = mTempDrawableBounds.right - mTempDrawableBounds.left;
        final int targetHeight = mTempDrawableBounds.bottom - mTempDrawableBounds.top;

        Rect bounds = imageData.drawableBounds;
        if (bounds == null) {
            bounds = new Rect();
            imageData.drawableBounds = bounds;
        }
        if (mScaleType == ScaleType.FIT_XY) {
            // Simply draw in the space available w/o transforming
            bounds.set(mTempDrawableBounds);
            imageData.imageTransform = null;
        } else {
            // For CENTER_CROP use a transform that shifts and scales the source frame
            bounds.set(0, 0, drawableWidth, drawableHeight);

            Matrix matrix = imageData.imageTransform;
            if (matrix == null) {
                matrix = new Matrix();
            } else {
                matrix.reset();
            }
            if (mScaleType == ScaleType.CENTER_CROP) {
                float left = mTempDrawableBounds.left;
                float top = mTempDrawableBounds.top;

                final float scale;
                // Compares the aspect ratios without division. For example, a 400x200 image in a
                // 100x100 target has the wider ratio, so scale = 100/200 = 0.5; the scaled width
                // is 200, and left moves by (100 - 200) * 0.5 = -50.
                if (drawableWidth * targetHeight > targetWidth * drawableHeight) {
                    // Crop the source left and right edges equally to center the image horizontally
                    scale = targetHeight / (float) drawableHeight;
                    left += (targetWidth - drawableWidth * scale) * 0.5f;
                } else {
                    // Crop the source top and bottom edges equally to center the image vertically
                    scale = targetWidth / (float) drawableWidth;
                    top += (targetHeight - drawableHeight * scale) * 0.5f;
                }

                // The drawable keeps its intrinsic bounds, and this matrix maps them onto the
                // target. The matrix object is reused between calls.
                matrix.setScale(scale, scale);
                // Translate by whole pixels
                matrix.postTranslate((int) (left + 0.5f), (int) (top + 0.5f));
            }
            imageData.imageTransform = matrix;
        }
    }

    /**
     * @param stackIndex
     *            index in the stack (if single stack is center)
     * @param drawable
     *            The drawable that will be positioned in the bounds (if not a stack it will overlap adjacent items by up to the difference between the bounds width and
     *            the intrinsic width of the drawable - note that stacks are a special case)
     * @param outBounds
     *            Populated with bounds for the container to the drawable. Must not be null.
     */
    private void getDrawableBounds(final int stackIndex, final Drawable drawable, final Rect outBounds) {
        if (isCollage()) {
            // 2x2 grid in index order: 0 top-left, 1 top-right, 2 bottom-left, 3 bottom-right. For
            // a 200x300 cover, cells are 100x150, so index 3 starts at (left + 100, top + 150).
            final int collageCellWidth = mCoverBounds.width() / 2;
            final int collageCellHeight = mCoverBounds.height() / 2;
            // Lay the images out in a 2x2 grid
            final int left = mCoverBounds.left + stackIndex % 2 * collageCellWidth;
            final int top = mCoverBounds.top + stackIndex / 2 * collageCellHeight;
            outBounds.set(left, top, left + collageCellWidth, top + collageCellHeight);
        } else {
            final float dimmedAmount = getSelectedAmount();
            // Each step is the collapsed spacing plus the revealed spacing scaled by the selected
            // amount. With 10 and 20 at amount 0.5 a step is 20 px, so in a 3-image stack index 0
            // ends 40 px before the cover's right edge.
            final int pxShowing = mCollapsedSpacing + (int) (mRevealedSpacing * dimmedAmount);
            final int index = stackIndex;
            final int left = mCoverBounds.left + index * pxShowing;
            final int pxFromRight = (mStackSize - 1 - stackIndex) * (mCollapsedSpacing + (int) (dimmedAmount * mRevealedSpacing));
            final int right = mCoverBounds.right - pxFromRight;

            // Images behind the front one have a width based on their own aspect ratio and the cover height.
            if (drawable != null && stackIndex > 0) {
                // Back images are right-aligned at their own stack position, with a width derived
                // from their aspect ratio at the full cover height.
                final float ratio = (float) drawable.getIntrinsicWidth() / drawable.getIntrinsicHeight();
                final int width = (int) Math.ceil(ratio * mCoverBounds.height());
                outBounds.set(right - width, mCoverBounds.top, right, mCoverBounds.bottom);
            } else {
                outBounds.set(left, mCoverBounds.top, right, mCoverBounds.bottom);
            }
        }
    }

    /**
     * @return The amount of dimming that should be applied to the current object.
     */
    public float getDimmedAmount() {
        return mDimmingColorFilter.mDimAmount;
    }

    public void setMode(final CarouselAdapter1DMode mode) {
        switch (mode) {
        case ONE_D:
            setUse2dListShadows(false);
            break;
        case TWO_D:
            setUse2dListShadows(true);
            break;
        default:
            break;
        }
    }

    public float getSelectedAmount() {
        return mShadowDecoration.mSelectedAmount;
    }

    public void set2DSelectAmount(final float amount) {
        mShadowDecoration.getSelectedAlpha();
        mShadowDecoration.mSelectedAmount = amount;
        mShadowDecoration.getSelectedAlpha();
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        int targetWidth = MeasureSpec.getSize(widthMeasureSpec) - sViewPadding.left - sViewPadding.right;
        int targetHeight = MeasureSpec.getSize(heightMeasureSpec) - sViewPadding.bottom - sViewPadding.top;

        // Find the ratio of the front-most image
        final Drawable drawable = mStackSize == 0 ? null : mImageData.get(0).drawable;
        // -1 marks an unknown ratio. The !(ratio > 0) checks below also catch NaN and non-positive
        // results from missing intrinsic sizes.
        float ratio = -1;
        if (drawable != null) {
            ratio = (float) drawable.getIntrinsicWidth() / drawable.getIntrinsicHeight();
        }

        if (widthMode != MeasureSpec.EXACTLY || heightMode != MeasureSpec.EXACTLY) {
            // measure ourselves, trying to maintain the requested size relative to our aspect ratio
            if (widthMode != MeasureSpec.UNSPECIFIED) {
                // With no image, the fallback makes the height equal to mDefaultCoverWidth. For
                // example, a width of 300 with a default of 200 gives ratio 1.5 and a height of
                // 200.
                if (!(ratio > 0)) {
                    ratio = targetWidth / mDefaultCoverWidth;
                }
                targetHeight = (int) Math.ceil(targetWidth / ratio);
            } else if (heightMode != MeasureSpec.UNSPECIFIED) {
                if (!(ratio > 0)) {
                    ratio = mDefaultCoverWidth / targetHeight;
                }
                targetWidth = (int) Math.ceil(targetHeight * ratio);
            } else {
                // With no constraints at all, the view uses the image's intrinsic size, or a
                // square of the default cover width.
                targetWidth = drawable == null ? (int) mDefaultCoverWidth : drawable.getIntrinsicWidth();
                targetHeight = drawable == null ? (int) mDefaultCoverWidth : drawable.getIntrinsicHeight();
            }
        }

        // On the carousel stack, deal with width is increased by the number of images in the stack but for a collage, don't.
        if (drawable != null && !isCollage()) {
            // The width is increased by the number of images in the stack
            targetWidth += Math.max(0, mStackSize - 1) * (mCollapsedSpacing + getSelectedAmount() * mRevealedSpacing);
        }

        // Set the cover bounds
        mCoverBounds.top = sViewPadding.top;
        // The right edge includes the stack widening added above. For example, 3 images with
        // spacing 10 + 1.0 * 20 add 60 px; a collage is never widened.
        mCoverBounds.left = sViewPadding.left;
        mCoverBounds.bottom = sViewPadding.top + targetHeight;
        mCoverBounds.right = sViewPadding.left + targetWidth;

        final int measuredWidth = targetWidth + sViewPadding.left + sViewPadding.right;
        final int measuredHeight = targetHeight + sViewPadding.bottom + sViewPadding.top;

        // Compared before setMeasuredDimension, so a size change can replay the focus shimmer.
        final boolean testResult = measuredWidth != getMeasuredWidth() || measuredHeight != getMeasuredHeight();
        setMeasuredDimension(measuredWidth, measuredHeight);

        // Update transform on images
        updateAllImageTransforms();

        invalidate();

        // Note: we will need to play the focused animation if either delayed (because the image was not loaded), or
        // because this is a layout pass that changed the size
        final boolean playFocusedAnimation = mDelayFocusAnimation || testResult;
        // This is the only place the deferred flag is cleared before the shimmer is played;
        // playFocusedAnimation keeps deferring while the flag is set.
        if (playFocusedAnimation && isImageLoaded()) {
            mDelayFocusAnimation = false;
            playFocusedAnimation();
        }
    }

    public Rect getCoverBounds() {
        return mCoverBounds;
    }

    private int getFadeInAlpha() {
        // Without an animation the alpha is fully opaque; otherwise the animation value is scaled
        // to 0..255.
        return mFadeInAnimation == null ? 255 : (int) (mFadeInAnimation.update() * 255);
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);

        final CoverLoadPolicy loadPolicy = getLoadPolicy();
        boolean continueAnimating;
        // A finished fade is dropped first, so every alpha read in this frame is 255.
        if (mFadeInAnimation != null && mFadeInAnimation.isComplete()) {
            mFadeInAnimation.release();
            mFadeInAnimation = null;
        }
        continueAnimating = mFadeInAnimation != null;

        mCachedCoverBounds.set(mCoverBounds);

        boolean drawn = false;

        mRequestFadeIn = mImageData.get(0).drawable == null;

        final ColorFilter imageColorFilter = mDecorator.mColorFilter;
        // Filters are compared by reference. Decorations and images are given the new filter only
        // when the instance differs.
        final ColorFilter newColorFilter = mDimmingColorFilter.getColorFilter(getFadeInAlpha());

        if (imageColorFilter != newColorFilter) {
            // Apply the new color filter to all decorations
            final int decorationCount = mDecorator.mDecorations.size();
            for (int decorationIndex = 0; decorationIndex < decorationCount; decorationIndex++) {
                mDecorator.mDecorations.get(decorationIndex).setColorFilter(newColorFilter);
            }
            mDecorator.mColorFilter = newColorFilter;

            // Background drawables get the filter too, since they are drawn with the same dimming.
            for (int imgIndex = mStackSize - 1; imgIndex >= 0; --imgIndex) {
                ImageData imageData = mImageData.get(imgIndex);
                Drawable curDrawable = imageData.drawable;
                if (curDrawable != null) {
                    curDrawable.setColorFilter(newColorFilter);
                }

                imageData = mMissingImageBackgroundImageData.get(imgIndex);
                curDrawable = imageData.drawable;
                if (curDrawable != null) {
                    curDrawable.setColorFilter(newColorFilter);
                }
            }
        }

        if (mStackSize > 0 && mImageData.get(0).drawable != null) {
            drawn = true;
            if (mAdapterIndex >= 0) {
                loadPolicy.getLoadLeftToRight();
            }

            // The fade is timed from the first frame that draws the front image, not from when the
            // drawable arrived.
            if (mFadeInAnimPending) {
                mFadeInAnimPending = false;
                mFadeInAnimation = Arrive.transition(0.3f, 0.0f, 1.0f, mFadeInAnimation);
            }

            // Draw from the back of the stack to the front
            for (int imgIndex = mStackSize - 1; imgIndex >= 0; --imgIndex) {
                // Iteration runs from the back to the front, so the front image (index 0) is
                // painted last and on top.
                final ImageData imageData = mImageData.get(imgIndex);
                final Drawable curDrawable = imageData.drawable;
                if (curDrawable != null) {
                    final CoverItemProvider<?> item = getCoverItemProvider(imgIndex);
                    getDrawableBounds(imgIndex, curDrawable, mTempDrawableBounds);
                    // Start where the previous image ends so that images in a stack don't overlap.
                    if (imgIndex != 0 && !isCollage()) {
                        // Bounds of the image in front of this one; a null value happens before
                        // its transform is computed.
                        final Rect prevBounds = mImageData.get(imgIndex - 1).drawableBounds;
                        if (prevBounds != null) {
                            mTempDrawableBounds.left = prevBounds.right;
                        }
                    }

                    // Clips and the image matrix are undone by the restore after the drawable is
                    // drawn.
                    canvas.save();
                    canvas.clipRect(mCoverBounds); // Mask out the drawing outside of the cover bounds
                    // clipping out regions where an image shouldn't be drawn
                    canvas.clipRect(mTempDrawableBounds);

                    Rect bounds = imageData.drawableBounds;
                    final boolean shouldShowMissingImageBg = item != null && item.showMissingImage();

                    // When there is no image for an item, draw the background behind the missing image
                    if (shouldShowMissingImageBg) {
                        final Drawable missingImageBackgroundDrawable = mMissingImageBackgroundImageData.get(imgIndex).drawable;
                        if (missingImageBackgroundDrawable != null) {
                            // Erase the area being drawn into with a solid color
                            canvas.drawColor(mResources.getColor(R.color.tv_cover_missing_image_bg));
                            // The background is centered in the image bounds at its intrinsic
                            // size, with coordinates clamped at 0.
                            final int centeredLeft = Math.max(0, bounds.left + (bounds.width() / 2 - missingImageBackgroundDrawable.getIntrinsicWidth() / 2));
                            final int centeredTop = Math.max(0, bounds.top + (bounds.height() / 2 - missingImageBackgroundDrawable.getIntrinsicHeight() / 2));
                            missingImageBackgroundDrawable.setBounds(centeredLeft, centeredTop, centeredLeft + missingImageBackgroundDrawable.getIntrinsicWidth(),
                                    centeredTop + missingImageBackgroundDrawable.getIntrinsicHeight());
                            missingImageBackgroundDrawable.draw(canvas);
                        }
                    }

                    final Matrix imageTransform = imageData.imageTransform;
                    if (!isCollage() && imageTransform != null) {
                        canvas.concat(imageTransform);
                    }
                    if (shouldShowMissingImageBg) {
                        // Missing-image art uses a fixed alpha and does not follow the fade-in, so
                        // it never keeps the redraw loop running.
                        curDrawable.setAlpha(230);
                    } else {
                        final int alpha = getFadeInAlpha();
                        // Any partial alpha keeps frames coming until the fade completes.
                        if (alpha != 0xff) {
                            continueAnimating = true;
                        }
                        curDrawable.setAlpha(alpha);
                    }

                    final Context context = getContext();

                    // The background is loaded once per process on a background executor. The
                    // static field is not synchronized, which is why it may only be started from
                    // the main thread.
                    if (sAppIconBackgroundFuture == null) {
                        // All loader access is done on UI thread - verify that is the case
                        if (Looper.getMainLooper() != Looper.myLooper()) {
                            throw new RuntimeException("Preloading must be triggered from the main thread to prevent race conditions.");
                        }

                        final Resources resources = context.getResources();
                        sAppIconBackgroundFuture = AsyncTaskManager.getExecutor(TaskType.SHORT_LIVED).submit(new Callable<Drawable>() {
                            @Override
                            public Drawable call() {
                                return resources.getDrawable(R.drawable.tv_grid_cover_app_background, null);
                            }
                        });
                        FocusedShimmerView.getInstance(context);
                    }

                    final Drawable appIconBackgroundDrawable = (Drawable) Utils.getFromFuture(sAppIconBackgroundFuture);

                    // When the background could not be obtained, images are drawn at full size
                    // even if they were flagged for scaling down.
                    final boolean scaleDownDrawable = imageData.scaleDownImage && appIconBackgroundDrawable != null;

                    if (scaleDownDrawable) {

                        final ColorFilter newColor = mDimmingColorFilter.getColorFilter(getFadeInAlpha());
                        appIconBackgroundDrawable.setColorFilter(newColor);

                        // Draw the background for the app icon
                        appIconBackgroundDrawable.setBounds(bounds);
                        appIconBackgroundDrawable.draw(canvas);

                        // Reduce the bounds for drawing the app icon
                        final int newWidth = (int) (bounds.width() * sAppIconReductionAmount);
                        // Scaled to 90% and offset by 5% on each axis, so the image sits centered.
                        // For example, 200x100 bounds become 180x90 at offset (10, 5).
                        final int newHeight = (int) (bounds.height() * sAppIconReductionAmount);

                        int newTop = bounds.top;
                        final float fivePctTop = 0.05f;
                        newTop += (int) (bounds.height() * fivePctTop);

                        int newLeft = bounds.left;
                        final float fivePctLeft = 0.05f;
                        newLeft += (int) (bounds.width() * fivePctLeft);

                        curDrawable.setBounds(newLeft, newTop, newLeft + newWidth, newTop + newHeight);

                    } else {
                        // Draw the image at its full bounds
                        curDrawable.setBounds(bounds);
                    }

                    // Logged at most once per process, however many covers draw.
                    if (!sNonHwAcceleratedRenderingLogged) {
                        if (!canvas.isHardwareAccelerated()) {
                            // Check if we are drawing to a hardware accelerated canvas
                            Log.wtf(TAG, "DecoratedCoverView drawing to a non-hardware accelerated canvas. UI performance may be severely degraded.");
                            sNonHwAcceleratedRenderingLogged = true;
                        }
                    }

                    curDrawable.draw(canvas);
                    canvas.restore();

                    // Draw a shadow over everything but the last in the stack
                    // No shadow under a collage.
                    if (!isCollage() && imgIndex != mStackSize - 1) {
                        // The shadow strip starts 1 px inside the image's right edge. The backmost
                        // image never gets one.
                        sStackShadowDrawable.setBounds(mTempDrawableBounds.right - 1, mTempDrawableBounds.top, mTempDrawableBounds.right - 1 + (int) sShadowWidth,
                                mTempDrawableBounds.bottom);
                        sStackShadowDrawable.draw(canvas);
                    }
                }
            }
            mDecorator.drawDecorations(canvas, mCachedCoverBounds);
            // Keep redrawing while the decorations are invalidated
            if (mDecorator.mInvalidated) {
                // Cleared before the next frame, which is requested through continueAnimating.
                mDecorator.mInvalidated = false;
                continueAnimating = true;
            }

        }

        // Draw the shadow last
        if (drawn) {
            // Must be drawn after everything else, calculate the new alpha for this image
            final int alpha = getFadeInAlpha();

            // Decorations and the shadow receive a copy of the bounds, so mCoverBounds is not
            // altered; the copy is refreshed after drawing.
            mShadowDecoration.mAlpha = alpha;
            mShadowDecoration.draw(canvas, mCachedCoverBounds);
            mCachedCoverBounds.set(mCoverBounds);
        }

        if (FocusedShimmerGradient.isEnabled() && isSelected() && hasWindowFocus() && getParent() != null
                && ((CarouselView) getParent()).hasFocus() && ((CarouselView) getParent()).mIsEntered && (getDimmedAmount() == 0)
                && (getSelectedAmount() == 1f)) {

            final FocusedShimmerView shimmerView = FocusedShimmerView.getInstance(getContext());

            // The shimmer waits until every image is loaded and any fade-in has finished.
            if (shimmerView != null && isImageLoaded() && drawn && (mFadeInAnimation == null || mFadeInAnimation.isComplete())) {
                // make sure the view is attached to the sender view
                if (shimmerView.getParentView() != this) {
                    playFocusedAnimation();
                }
                shimmerView.draw(canvas);
                // Requests the next frame so the shimmer keeps moving while these conditions hold.
                this.postInvalidateOnAnimation();
            }
        }

        if (continueAnimating) {
            invalidate();
        }
    }

    private CoverItemProvider<?> getCoverItemProvider(final int index) {
        if (isStack() || isCollage()) {
            // For a single item, every index returns the same item.
            return mStackAdapter != null ? (CoverItemProvider<?>) mStackAdapter.getItem(index) : null;
        } else {
            return mItem;
        }
    }

    /**
     * Loads and observes the missing image for the given image data and, for a single item with a title, shows the title in a banner decoration.
     *
     * @param item
     *            CoverItemProvider used to set up the missing image
     * @param imageData
     *            The Image Data holding info about the drawable
     */
    private void setMissingImage(final CoverItemProvider<?> item, final ImageData imageData) {

        // The placeholder is loaded and observed in the slot of the item that has no image.
        final IFileIdentifier fileIdentifier = mMissingImageFactory.getMissingImage();
        mImageManager.loadImage(fileIdentifier);
        imageData.sicsObserver.observeImageState(fileIdentifier);

        if (!isStack() && item != null && item.getTitle() != null) {
            createBannerDecoration();
            // Stays null when the decorator already had a banner, in which case no title is set
            // here.
            if (mMissingImageDecoration != null) {
                final BannerDecoration banner = mMissingImageDecoration;
                banner.mTitleText = item.getTitle();
                banner.mSubtitleText = null;
                banner.mShowIcon = false;
                banner.mUseDetailsLayout = false;
                banner.mButtonPaintAlpha = 255;
                banner.stopAnimatingIcon();
            }
        }
    }

    /**
     * This function is only called when there is a missing image for an item so no image to overlap with.
     */
    private void createBannerDecoration() {
        if (mMissingImageDecoration == null) {

            // if the current carousel already has a banner decoration, don't add extra.
            for (final ViewDecoration decoration : mDecorator.mDecorations) {
                // Only one banner may be shown, so an existing one is left in place and none is
                // added.
                if (decoration instanceof BannerDecoration) {
                    return;
                }
            }

            // no existing banner decorations, but we need one
            mMissingImageDecoration = BannerDecoration.acquire(getContext());
            final ViewDecoration decoration = mMissingImageDecoration;
            // Removing before adding keeps the banner in the list exactly once.
            if (mDecorator.mDecorations.contains(decoration)) {
                mDecorator.mDecorations.remove(decoration);
            }
            decoration.setColorFilter(mDecorator.mColorFilter);
            mDecorator.mDecorations.add(decoration);

        }
    }

    private void removeMissingImageDecorations() {
        if (mMissingImageDecoration != null) {
            mDecorator.mDecorations.remove(mMissingImageDecoration);
            mMissingImageDecoration.release();
            mMissingImageDecoration = null;
        }
    }

    @Override
    public boolean isSelected() {
        return mSelected;
    }

    @Override
    public void setSelected(final boolean selected) {
        final boolean wasSelected = mSelected;
        mSelected = selected;

        final AccessibilityManager accessibilityManager = (AccessibilityManager) getContext().getSystemService(Context.ACCESSIBILITY_SERVICE);
        // The event is sent only when the selection actually changed and accessibility is on.
        if (mSelected != wasSelected && accessibilityManager != null && accessibilityManager.isEnabled()) {
            sendAccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED);
        }

        // start/stop the focused animation
        if (!wasSelected && selected) {
            playFocusedAnimation();
        } else if (wasSelected && !selected) {
            stopFocusedAnimation();
        }
    }

    @Override
    public void onWindowFocusChanged(final boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);

        // Overriding this method to start/stop focused animations as appropriate
        if (hasWindowFocus && isSelected()) {
            playFocusedAnimation();
        } else {
            stopFocusedAnimation();
        }
    }

    public final void playFocusedAnimation() {
        if (!FocusedShimmerGradient.isEnabled()) {
            return;
        }

        final FocusedShimmerView shimmerView = FocusedShimmerView.getInstance(getContext());
        // The surface must be focused in order to animate the shimmer
        if (shimmerView == null || !isSelected() || !hasWindowFocus() || getParent() == null || !((CarouselView) getParent()).hasFocus()
                || !((CarouselView) getParent()).mIsEntered) {
            return;
        }

        // Make sure we don't start playing a shimmer if the image hasn't been loaded
        // We expect to get called again once it's loaded.
        if (!isImageLoaded() || mDelayFocusAnimation) {
            // Deferred until onMeasure sees all images loaded; while the flag is set, later calls
            // keep returning here.
            mDelayFocusAnimation = true;
            return;
        }

        // Lay the shimmer view out over the cover bounds
        final int left = mCoverBounds.left;
        final int top = mCoverBounds.top;
        final int right = mCoverBounds.right;
        final int bottom = mCoverBounds.bottom;
        // Layout is skipped when the shimmer already covers the cover bounds.
        if (shimmerView.getLeft() != left || shimmerView.getRight() != right || shimmerView.getTop() != top || shimmerView.getBottom() != bottom) {
            shimmerView.layout(left, top, right, bottom);
        }

        // Update the shimmer gradient
        final FocusedShimmerGradient shimmerGradient = FocusedShimmerGradient.getShimmerGradient();
        if (shimmerGradient != null) {
            shimmerView.mParentView = this;
            final float canvasPaddingLeft = shimmerView.getLeft();
            final float canvasPaddingTop = shimmerView.getTop();
            // Any running shimmer is cancelled before it is reconfigured for this view.
            shimmerGradient.mAnimations.cancel();
            if (FocusedShimmerGradient.IS_ENABLED) {
                shimmerGradient.mTheta = 45.0f;
                shimmerGradient.mAverageSpeed = 640.0f;
                shimmerGradient.mLeftCanvasPadding = canvasPaddingLeft;
                shimmerGradient.mTopCanvasPadding = canvasPaddingTop;
                if (shimmerGradient.mMaxAlpha != 32.0f) {
                    shimmerGradient.setupColorGaussian(32.0f);
                }
                // Recreate the gradient if the glow width or alpha changed
                if (shimmerGradient.mGlowWidth != 400.0f || shimmerGradient.mMaxAlpha != 32.0f) {
                    shimmerGradient.mGlowWidth = 400.0f;
                    shimmerGradient.mMaxAlpha = 32.0f;
                    shimmerGradient.mGradient = new LinearGradient(0.0f, 0.0f, shimmerGradient.mGlowWidth, 0.0f, shimmerGradient.mAlphaGaussian, null,
                            Shader.TileMode.CLAMP);
                }
                final float viewWidth = shimmerView.getWidth();
                final float viewHeight = shimmerView.getHeight();
                shimmerGradient.mAttachedView = shimmerView;
                // The fade starts at 22% of the shimmer view's width.
                shimmerGradient.mFadeStartPos = 0.22f * viewWidth;
                final double theta = (float) Math.toRadians(shimmerGradient.mTheta);
                shimmerGradient.mTopEdgeWidth = (float) (shimmerGradient.mGlowWidth / Math.cos(theta));
                final float travelDistance = viewWidth + viewHeight / (float) Math.tan(theta);
                // For example, a glow of 400 at 45 degrees gives a top edge of about 565.7. A
                // 300x200 view travels 300 + 200 = 500, so the duration is (565.7 + 500) / 640,
                // about 1.67 s; it is never less than 1 s.
                final float durationSec = Math.max((shimmerGradient.mTopEdgeWidth + travelDistance) / shimmerGradient.mAverageSpeed, 1.0f);
                shimmerGradient.mXTranslation = -shimmerGradient.mTopEdgeWidth;
                shimmerGradient.setupGradientMatrix();
                shimmerGradient.mTranslationAnimator.setFloatValues(-shimmerGradient.mTopEdgeWidth, travelDistance);
                shimmerGradient.mTranslationAnimator.setDuration((long) (durationSec * 1000.0f));
                shimmerGradient.mTranslationAnimator.setStartDelay(30L);
                shimmerGradient.mRightEdgeHeight = (float) (shimmerGradient.mGlowWidth / Math.sin(theta));
                if (FocusedShimmerGradient.IS_ENABLED) {
                    if (shimmerGradient.mAttachedView == null) {
                        throw new IllegalStateException("startAnimation() called with no view attached");
                    }
                    shimmerGradient.mXTranslation = -shimmerGradient.mTopEdgeWidth;
                    shimmerGradient.setupGradientMatrix();
                    shimmerGradient.mAnimations.start();
                    shimmerGradient.mAttachedView.postInvalidateOnAnimation();
                }
            }
            // The shader is replaced only when the paint lacks it or holds a different one.
            if (shimmerView.mPaint.getShader() == null || !shimmerGradient.mGradient.equals(shimmerView.mPaint.getShader())) {
                shimmerView.mPaint.setShader(shimmerGradient.mGradient);
            }
        }
    }

    /**
     * Stop the focused shimmer box animation
     */
    public final void stopFocusedAnimation() {
        if (!FocusedShimmerGradient.isEnabled()) {
            return;
        }

        final FocusedShimmerView shimmerView = FocusedShimmerView.getInstance(getContext());

        // Make sure the shimmer pretains to this cover view before stopping the animation, otherwise it has no effect.
        if (shimmerView != null && shimmerView.getParentView() == this) {
            final FocusedShimmerGradient shimmerGradient = FocusedShimmerGradient.getShimmerGradient();
            // Only the view that attached the shimmer may stop it, so one cover cannot cancel
            // another cover's shimmer.
            if (shimmerGradient != null && shimmerGradient.mAttachedView == shimmerView) {
                // only stop the focused shimmer gradient if we are the attached view
                shimmerGradient.mAnimations.cancel();
                shimmerGradient.mXTranslation = -shimmerGradient.mTopEdgeWidth;
                shimmerGradient.setupGradientMatrix();
                shimmerGradient.mAttachedView = null;
                shimmerView.mParentView = null;
            }
        }
    }

    /**
     * Returns whether this cover has all its images loaded and ready to be drawn.
     *
     * @return true only if all images for this cover are loaded, false otherwise.
     */
    private boolean isImageLoaded() {
        for (int i = 0; i < mStackSize; ++i) {
            if (mImageData.get(i).drawable == null) {
                return false;
            }
        }
        // An empty cover never counts as loaded.
        return mStackSize > 0;
    }

    /**
     * Inside a CarouselView, the carousel is asked to update, and this view is only marked for
     * layout without the request travelling up the tree. Outside one, a normal layout request is
     * made.
     */
    private void requestCarouselUpdate() {
        if (!mIsReleased) {
            final ViewParent parent = getParent();
            if (parent instanceof CarouselView) {
                ((CarouselView) parent).requestUpdate();
                forceLayout();
            } else {
                requestLayout();
            }
        }
    }

    @Override
    public void invalidate() {
        // After release, invalidation and layout requests are dropped until setItem or updateImage
        // clears mIsReleased.
        if (!mIsReleased) {
            super.invalidate();
        }
    }

    @Override
    public void requestLayout() {
        if (!mIsReleased) {
            super.requestLayout();
        }
    }

    @Override
    public RegionOfInterest getRegionOfInterest() {
        // The region of interest always covers the shown images, from 0 up to but not including
        // mStackSize.
        mRegionOfInterest.first = 0;
        mRegionOfInterest.second = mStackSize;

        return mRegionOfInterest;
    }

    private CoverLoadPolicy getLoadPolicy() {
        if (getParent() instanceof CoverLoadPolicy) {
            return (CoverLoadPolicy) getParent();
        }

        return DefaultCoverLoadPolicy.getInstance();
    }

    public void setItem(final CoverItemProvider<?> item) {
        mIsReleased = false;
        // The old adapter must stop notifying before its reference is dropped.
        if (mStackAdapter != null) {
            mStackAdapter.unregisterDataSetObserver(mDataSetObserver);
            mStackAdapter = null;
        }
        mItem = null;
        mAdapterIndex = -1;
        mStackSize = 0;
        mFadeInAnimPending = false;

        // Ensure that the banner decoration is not visible
        removeMissingImageDecorations();

        mItem = item;
        mAdapterIndex = -1;
        // A collage fills a 2x2 grid; stacks show at most 3 images.
        mMaxImages = isCollage() ? 4 : 3;

        // Slot lists only grow, so slots created for an earlier collage stay available. Each image
        // slot is paired with a background slot at the same index.
        for (int i = mImageData.size(); i < mMaxImages; ++i) {
            mImageData.add(new ImageData(new DCVSicsObserver(mImageManager, i, false)));
            mMissingImageBackgroundImageData.add(new ImageData(new DCVSicsObserver(mImageManager, i, true)));
        }

        // Must run before updateImage, which loops over mStackSize.
        updateItemCount();

        // Only the two carousel variants are swapped; any other params are kept as they are.
        if (mImageUrlParams == ImageManager.UrlParams.FOR_CAROUSEL && isCollage()) {
            mImageUrlParams = ImageManager.UrlParams.FOR_CAROUSEL_COLLAGE;
        } else if (mImageUrlParams == ImageManager.UrlParams.FOR_CAROUSEL_COLLAGE && !isCollage()) {
            mImageUrlParams = ImageManager.UrlParams.FOR_CAROUSEL;
        }
        mSics.mImageParams = mImageUrlParams;

        updateImage();
        setContentDescription(mItem != null ? mItem.getTitle() : null);
    }

    public ViewDecorator getDecorator() {
        // Force the missing images decorator to not show when accessing the set of decorators
        removeMissingImageDecorations();

        // Callers get the decorator without the missing-image banner.
        return mDecorator;
    }

    public static int getDefaultStackSize() {
        return 3;
    }

    /**
     * This class holds all per image data.
     */
    private static final class ImageData {
        /**
         * drawable to use
         */
        public Drawable drawable = null;

        /**
         * Sics callback class
         */
        public DCVSicsObserver sicsObserver;

        /**
         * Bounds of drawable
         */
        public Rect drawableBounds;

        /**
         * Matrix transformation (will be null if no transformation is required)
         */
        public Matrix imageTransform;

        /**
         * Whether to scale down the image (this would likely be an app icon or some such non-rectangular drawable)
         */
        public boolean scaleDownImage;

        public ImageData(final DCVSicsObserver sicsObserver) {
            this.sicsObserver = sicsObserver;
            drawableBounds = null;
            imageTransform = null;
            scaleDownImage = false;
        }
    }

    /**
     * This class override the show/hide image methods of {@link SicsObserver} to set the drawable at its index of this view's stack.
     */
    private final class DCVSicsObserver extends SicsObserver {

        private final int mStackIndex; // index of this object in the data array
        private final ArrayList<ImageData> mObserverImageDataList;
        private final boolean mIsMissingImageBackground;

        /**
         * create the SicsObserver
         */
        public DCVSicsObserver(final ImageManager imageManager, final int stackIndex, final boolean isMissingImageBackground) {
            // The target list is chosen here, so both image data lists must exist before any
            // observer is built. The index stays fixed for the life of the observer.
            super(imageManager);
            mStackIndex = stackIndex;
            mObserverImageDataList = isMissingImageBackground ? mMissingImageBackgroundImageData : mImageData;
            mIsMissingImageBackground = isMissingImageBackground;
        }

        @Override
        protected final boolean showImage() {
            final Drawable drawable = getObservingImage().getDrawable();
            if (drawable != null) {
                setImageDrawable(drawable, mStackIndex, mIsMissingImageBackground);
            }
            // Returns false while the observed image has no drawable yet. In that case the slot is
            // left unchanged.
            return drawable != null;
        }

        @Override
        protected final void hideImage() {
            setImageDrawable(null, mStackIndex, mIsMissingImageBackground);
        }
    }

    private final class StackDataSetObserver extends DataSetObserver {
        @Override
        public final void onChanged() {
            updateItemCount(); // Item count may have changed.
            updateImage();
        }

        @Override
        public final void onInvalidated() {
            // The item count is kept as it is; only the images are reloaded.
            updateImage();
        }
    }

    public OnCategoryChangeListener getOnCategoryChangeListener() {
        return null;
    }

    @Override
    public final void removeItemListListener(ItemListListener listener) {
        // do nothing
    }

    @Override
    public final void removeRegionOfInterestListener(RegionOfInterestListener listener) {
        // do nothing
    }

    public void setOnCategoryChangeListener(OnCategoryChangeListener listener) {
        // Ignore attempts to set a category change listener.
    }
}
