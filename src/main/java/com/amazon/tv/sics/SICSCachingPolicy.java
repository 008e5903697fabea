/*
 * Keeps the images of a paging view's visible range loaded through ImageManager. Region and
 * item-list changes both lead to the private update, which pads the range by the buffer size on
 * each side, clamps it to the adapter, and passes it to rangeLoad. rangeLoad requests the image of
 * each item in the range, grouped in one cache transaction when the cache is ready. release
 * detaches this policy from the paging view's listener lists.
 */
package com.amazon.tv.sics;

import android.util.Log;
import android.widget.Adapter;

import com.amazon.sics.IFileIdentifier;
import com.amazon.sics.SicsException;
import com.amazon.tv.carousel.CoverItemProvider;
import com.amazon.tv.carousel.ItemListListener;
import com.amazon.tv.carousel.PagingView;
import com.amazon.tv.carousel.RegionOfInterest;
import com.amazon.tv.carousel.RegionOfInterestListener;
import com.amazon.tv.util.Releasable;
import com.amazon.tv.util.Utils;

public final class SICSCachingPolicy implements ItemListListener, RegionOfInterestListener, Releasable {

	private boolean mEnabled;
	/**
	 * Selects which image URL variant Utils.getFileIdentifier builds for each item.
	 */
	public ImageManager.UrlParams mImageParams;
	private ImageManager mImageManager;
	private int mBufferImages;
	private PagingView mPagingView;

	/**
	 * Loads through the image manager the images of the paging view's region of interest and
	 * bufferImages more on each side.
	 */
	public SICSCachingPolicy(PagingView pagingView, ImageManager imageManager, int bufferImages) {
		mPagingView = pagingView;
		mImageManager = imageManager;
		mBufferImages = bufferImages;
		mEnabled = true;
	}

	@Override
	public final void release() {
		mPagingView.removeRegionOfInterestListener(this);
		mPagingView.removeItemListListener(this);
	}

	@Override
	public final void onRegionOfInterestChanged(int firstAdapterIndex, int visibleRegionSize) {
		update(firstAdapterIndex, visibleRegionSize);
	}

	@Override
	public final void onItemListChanged() {
		update();
	}

	/**
	 * Explicit update call. Updates based on the current region of interest.
	 */
	public final void update() {
		RegionOfInterest roi = mPagingView.getRegionOfInterest();
		update(roi.first, roi.second);
	}

	/**
	 * Loads the images of the region of interest, extended by the buffer size on both sides.
	 * @param firstAdapterIndex
	 * @param visibleRegionSize
	 */
	private void update(int firstAdapterIndex, int visibleRegionSize) {
		if(!mEnabled) {
			return;
		}
		Adapter adapter = mPagingView.getAdapter();
		if(adapter == null) {
			return;
		}
		int adapterCount = adapter.getCount();
		int start = 0;
		int end = 0;
		// An empty region loads nothing
		if(firstAdapterIndex != visibleRegionSize) {
			int preloadImagesIdxStart = firstAdapterIndex - mBufferImages;
			int preloadImagesIdxEnd = visibleRegionSize + mBufferImages;

			start = Math.max(0, preloadImagesIdxStart);
			end = Math.min(adapterCount, preloadImagesIdxEnd);
		}
		rangeLoad(start, end);
	}

	private void rangeLoad(int start, int end) {
		Adapter itemProvider = mPagingView.getAdapter();
		if(itemProvider != null && !itemProvider.isEmpty()) {
			int itemProviderItemCount = itemProvider.getCount();

			// A start past the end wraps around: start 8, end 2, count 10 gives end 12, loading
			// indices 8, 9, 0 and 1.
			if(start > end) {
				end += itemProviderItemCount;
			}
			ImageManager imgMgr = mImageManager;

			if (imgMgr.mSicsReady) {
				try {
					// Groups the loop's requests into one transaction; a failure here is only
					// logged and the images are still requested.
					imgMgr.mSicsCache.startTransaction("SICSCachingPolicy.loadImages()");
				} catch (SicsException ex) {
					Log.w(ImageManager.TAG, "Sics exception in ImageManager.startTransaction", ex);
				}
			}

			for(int i = start; i < end; ++i) {
				int idx = i;
				// Maps wrapped or negative indices back into 0 to count minus 1.
				idx %= itemProviderItemCount;
				if(idx < 0) {
					idx += itemProviderItemCount;
				}
				CoverItemProvider ip = (CoverItemProvider)itemProvider.getItem(idx);
				if(ip != null) {
					// Items are cast to CoverItemProvider, so the adapter must supply only that
					// type; null items are skipped.
					IFileIdentifier fileIdentifier = Utils.getFileIdentifier(ip, mImageParams);
					mImageManager.loadImage(fileIdentifier);
				}

			}
			if (imgMgr.mSicsReady) {
				try {
					imgMgr.mSicsCache.commitTransaction();
				} catch (SicsException ex) {
					Log.w(ImageManager.TAG, "Sics exception in ImageManager.commitTransaction", ex);
				}
			}
		}

	}
}
