/*
 * Keeps a view's image in step with one image tracked by an ImageManager. observeImageState adds
 * this object to the manager's per-image observer set, the manager's callbacks trigger a refresh,
 * and each refresh calls showImage or hideImage depending on whether the image is fully available.
 * mLastShownImage prevents showing the same image twice on repeated refreshes.
 */
package com.amazon.tv.util;

import com.amazon.sics.IFileIdentifier;
import com.amazon.sics.ISicsImage;
import com.amazon.sics.SicsImageState;
import com.amazon.sics.SicsOperationProgress;
import com.amazon.tv.sics.ImageManager;
import com.amazon.tv.sics.ImageManagerObserver;

/**
 * An observer that can show and hide a given image as states change.
 * It registers for state changes to the given image.
 */
public abstract class SicsObserver implements ImageManagerObserver {

    @SuppressWarnings("unused")
    private final String TAG = SicsObserver.class.getSimpleName();

    protected final ImageManager mImageManager;

    /**
     * Null means nothing is observed; at most one image is observed at a time.
     */
    private IFileIdentifier mObservingImage;
    /**
     * Set only after showImage returns true, so a failed show is retried on the next refresh.
     */
    private IFileIdentifier mLastShownImage;

    public SicsObserver(ImageManager imageManager) {
        mImageManager = imageManager;
    }

    public final ISicsImage getObservingImage() {
        return mImageManager.getSicsImage(mObservingImage);
    }

    public final void observeImageState(IFileIdentifier imageId) {
        // Re-observing the same id skips re-registration but still refreshes the display.
        if (!sameImageId(mObservingImage, imageId)) {
            if (mObservingImage != null) {
                deregisterImageObservation();
            }
            mObservingImage = imageId;
            if (mObservingImage != null) {
                // The entry is created on demand, so observing an image the manager has not seen
                // yet still registers this observer.
                ImageManager.ImageData data = mImageManager.mImageData.get(mObservingImage);
                if (data == null) {
                    data = new ImageManager.ImageData();
                    mImageManager.mImageData.put(mObservingImage, data);
                }
                data.observers.add(this);
            }
        }
        refreshImageDisplay(true);
    }

    public final void deregisterImageObservation() {
        if (mObservingImage != null) {
            ImageManager.ImageData data = mImageManager.mImageData.get(mObservingImage);
            if (data != null) {
                data.observers.remove(this);
            }
            mObservingImage = null;
        }
        refreshImageDisplay(true);
    }

    @Override
    public final void onImageEvicted() {
        // Eviction always hides the image and clears mLastShownImage, so a later refresh shows it
        // again.
        refreshImageDisplay(false);
    }

    @Override
    public final void refreshImageDisplay() {
        refreshImageDisplay(true);
    }

    private void refreshImageDisplay(boolean replaceWithDefault) {
        boolean shouldShowImage = false;
        if (replaceWithDefault) {
            IFileIdentifier observingImage = mObservingImage;
            ISicsImage sicsImage = mImageManager.getSicsImage(observingImage);
            // All three progress states must be Available and the image valid; any other state, or
            // no image, hides it.
            shouldShowImage = sicsImage != null &&
                    sicsImage.getImageState(SicsOperationProgress.Current) == SicsImageState.Available &&
                    sicsImage.getImageState(SicsOperationProgress.Pending) == SicsImageState.Available &&
                    sicsImage.getImageState(SicsOperationProgress.Request) == SicsImageState.Available &&
                    sicsImage.isValid();
        }
        if (shouldShowImage) {
            if (!sameImageId(mLastShownImage, mObservingImage)) {
                mLastShownImage = null;
                if (showImage()) {
                    mLastShownImage = mObservingImage;
                }
            }
        } else {
            hideImage();
            mLastShownImage = null;
        }
    }

    public abstract boolean showImage();
    public abstract void hideImage();

    /**
     * Two nulls count as the same id, so moving from no image to no image is not a change.
     */
    private static boolean sameImageId(IFileIdentifier imageId1, IFileIdentifier imageId2) {
        return imageId1 == imageId2 || (imageId1 != null && imageId1.equals(imageId2));
    }

}
