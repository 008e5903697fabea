/*
 * Wraps an image cache behind a single shared instance, so UI code can ask for images and be told
 * when they refresh or are evicted. loadImage records each requested identifier in a 100-entry LRU
 * cache, then either queues the request (cache not ready, or a resource image still being copied)
 * or stores the target state and priority on the image and applies them in a cache transaction.
 * When the LRU drops an unpinned entry, its eviction hook moves an Available image back to
 * Downloaded through the same setImageRequest then transactImageFromRequest sequence. Per-image
 * observers and download timing live in ImageDataTable, which prunes itself periodically on
 * writes.
 */
package com.amazon.tv.sics;

import android.util.Log;
import android.util.LruCache;

import com.amazon.sics.IFileIdentifier;
import com.amazon.sics.ISicsCache;
import com.amazon.sics.ISicsImage;
import com.amazon.sics.SicsException;
import com.amazon.sics.SicsImageState;
import com.amazon.sics.SicsOperationProgress;
import com.amazon.tv.util.BiKey;
import com.amazon.tv.util.ImageURLHelper;
import com.amazon.tv.util.ResourceImageLoader;
import com.amazon.tv.util.ServiceRequestPriority;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Wrapper for SICS ISicsCache, ISicsImage.
 *
 * Keeps a soft cache of loaded images, per-image application data
 * and a singleton for easy access.
 */
public class ImageManager
{
	static final String TAG = "ImageManager";

	public static final String BANNER_PROCESSING_INSTRUCTION = ImageURLHelper.getDimensionInstruction(1930, 200, false);

	public static final String TALL_BANNER_PROCESSING_INSTRUCTION = ImageURLHelper.getDimensionInstruction(2048, 380, false);

	public static final String PERSON_PRESENTER_PROCESSING_INSTRUCTION = ImageURLHelper.getDimensionInstruction(219, 351, false);

	/**
	 * 30000 ms, compared against millisecond timestamps taken from System.nanoTime() / 1000000.
	 */
	private final static int DOWNLOAD_METRIC_CUTOFF_MS = (int)TimeUnit.SECONDS.toMillis(30); // 30s

	/**
	 * Images kept Available before the least recently used one is released.
	 */
	private final static int MAX_LOADED_IMAGES = 100;

	/**
	 * Requests made before SICS is ready, and requests waiting for a
	 * resource image to be copied.
	 */
	Map<IFileIdentifier, ImageLoadParams> mPendingRequests = new HashMap<IFileIdentifier, ImageLoadParams>();
	/**
	 * Keyed by the plain filename, and filled only while the resource image loader reports that
	 * file as REGISTERED.
	 */
	Map<String, ImageLoadParams> mPendingResourceImages = new HashMap<String, ImageLoadParams>();

	public ResourceImageLoader mResourceImageLoader;
	private ResourceImageLoader.Callback mResourceImageCallback;

	/**
	 * Latest desired state and priority for a queued request; a repeat request overwrites both
	 * fields in place rather than adding a second entry.
	 */
	private static final class ImageLoadParams {
		ImageLoadParams(SicsImageState desiredState, ServiceRequestPriority priority) {
			this.desiredState = desiredState;
			this.priority = priority;
		}
		public SicsImageState desiredState;
		public ServiceRequestPriority priority;
	}

	/**
	 * Current height of a carousel region.
	 */
	public int mCarouselHeight;

	PinnedImageList mPinnedImages = new PinnedImageList();

	private LoadedImageLruCache mLruCache = new LoadedImageLruCache();

	public ISicsCache mSicsCache;

	boolean mSicsReady;

	/**
	 * Read as the base priority: HIGH requests use its value and MEDIUM requests use one less.
	 */
	private AtomicLong 		mCurrentPriority = new AtomicLong();

	/**
	 * Maps the download filename of an image to its IFileIdentifier.
	 */
	private Map<String, IFileIdentifier> mPathToIdMap = new HashMap<String, IFileIdentifier>();

	private static ImageManager	sGlobalImageManager;

	public enum UrlParams
	{
		NONE(0),
		FOR_CAROUSEL(1),
		FOR_CAROUSEL_SCALED(2),
		FOR_CAROUSEL_COLLAGE(3),
		FOR_CAROUSEL_PERSON(4),
		FOR_BACKGROUND(5),
		FOR_BANNER(6),
		FOR_TALL_BANNER(7);

		private final int id;
		UrlParams(int id)
		{
			this.id = id;
		}
	}

	public ImageIdCache mImageIdCache;

	public ImageDataTable mImageData = new ImageDataTable();

	/**
	 * Application-side data kept per image.
	 */
	public static final class ImageData
	{
		/**
		 * Observers notified when the image is refreshed or evicted.
		 */
		public Set<ImageManagerObserver> observers = Collections.newSetFromMap(new WeakHashMap<ImageManagerObserver, Boolean>());

		/**
		 * Shared counter that hands each new ImageData the next id in creation order, starting at
		 * 0.
		 */
		private static int sNumImageData;
		public final int imageId;
		/**
		 * -1 means no download is being timed; otherwise it holds a millisecond timestamp.
		 */
		public long downloadStartTime;
		{
			imageId = sNumImageData++;
			downloadStartTime = -1L;
		}
	}

	/**
	 * Table of ImageData. Every 25th write resets download start times older
	 * than the metric cutoff and drops entries without observers or a pending download.
	 */
	public final class ImageDataTable {

		/**
		 * Counts put calls; on the 25th it resets to 0 and the sweep runs, so a sweep happens once
		 * every 25 writes.
		 */
		private int mWriteCount;

		private Map<IFileIdentifier, ImageData> mMap = new HashMap<IFileIdentifier, ImageData>();

		public final void put(IFileIdentifier fileIdentifier, ImageData imageData) {
			mWriteCount++;
			if(mWriteCount == 25) {
				mWriteCount = 0;

				Iterator<Map.Entry<IFileIdentifier, ImageData>> it = mMap.entrySet().iterator();
				long currentTime = System.nanoTime() / 1000000L;
				while(it.hasNext()) {
					Map.Entry<IFileIdentifier, ImageData> pair = it.next();
					IFileIdentifier entryFileIdentifier = pair.getKey();
					ImageData entryImageData = pair.getValue();

					boolean downloadedTooLongAgo = entryImageData.downloadStartTime >= 0 && currentTime - entryImageData.downloadStartTime > DOWNLOAD_METRIC_CUTOFF_MS;
					if (downloadedTooLongAgo) {
						ImageData existingImageData = mImageData.get(entryFileIdentifier);
						if(existingImageData != null) {
							existingImageData.downloadStartTime = -1L;
						}
					}
					// This reads entryImageData after the reset above. When mImageData is this table,
					// a stale entry with no observers is dropped in the same pass.
					boolean noObserversAndDownloaded = entryImageData.observers.isEmpty() && entryImageData.downloadStartTime < 0;
					if (noObserversAndDownloaded) {
						it.remove();
					}
				}
			}
			// The new entry is stored after the sweep, so a freshly added entry is never removed
			// in the same call.
			mMap.put(fileIdentifier, imageData);
		}

		public final ImageData get(IFileIdentifier fileIdentifier) {
			return mMap.get(fileIdentifier);
		}
	}

	/**
	 * Holds fields only; within ImageManager they are declared but not read or written.
	 */
	public final class ImageIdCache {
		public LruCache<BiKey<String, UrlParams>, IFileIdentifier> mCache;
		public BiKey<String, UrlParams> mTmpKey;
	}

	/**
	 * Images that are pinned and must not be released.
	 */
	private final class PinnedImageList {

		private final class PinnedData {
			public IFileIdentifier id;
			public int refCount;

			/**
			 * Equality depends on id alone, so two entries with different refCount values still
			 * compare equal.
			 */
			@Override
			public final boolean equals(Object obj) {
				if (this == obj) {
					return true;
				}
				if (obj == null) {
					return false;
				}
				if (getClass() != obj.getClass()) {
					return false;
				}
				PinnedData other = (PinnedData) obj;
				if (this.id == null) {
					if (other.id != null) {
						return false;
					}
				} else if (!this.id.equals(other.id)) {
					return false;
				}
				return true;
			}

			@Override
			public final String toString() {
				return this.refCount + " references to " + this.id;
			}
		}

		private ArrayDeque<PinnedData> mPinnedData = new ArrayDeque<PinnedData>();

		/**
		 * Linear scan comparing each stored id with equals; returns false when the deque is empty.
		 */
		public final boolean isPinned(IFileIdentifier id) {
			PinnedData data = null;
			for(PinnedData data2 : mPinnedData) {
				if (data2.id.equals(id)) {
					data = data2;
					break;
				}
			}

			return data != null;
		}
	}

	/**
	 * Every entry counts as size 1, so the 101st distinct identifier evicts the least recently
	 * used one.
	 */
	private final class LoadedImageLruCache extends LruCache<IFileIdentifier, Boolean>
	{
		protected LoadedImageLruCache() {
			super(MAX_LOADED_IMAGES);
		}

		@Override
		protected final void entryRemoved(boolean evicted, IFileIdentifier key, Boolean oldValue, Boolean newValue) {

			// LruCache also calls this when put replaces an existing value; only a null newValue
			// (eviction or removal) leads to a release.
			if (newValue == null) {
				boolean isPinned = mPinnedImages.isPinned(key);
				if (!isPinned) {
					// Release the image: drop pending requests or move it back to Downloaded
					if (key == null || mPinnedImages.isPinned(key)) {
						return;
					}
					// Before the cache is ready the image only exists as a queued request, so
					// dropping that request is the whole release.
					if (!mSicsReady) {
						mPendingRequests.remove(key);
						return;
					}
					ISicsImage sicsImage = getSicsImage(key);
					// getSicsImage has logged the cache's failure; there is no image to release.
					if (sicsImage == null) {
						return;
					}
					String filename = sicsImage.getFileIdentifier().getFilename();
					// An image still waiting on a resource copy has only its pending entry
					// dropped, so the copy's later callback finds no request for it.
					if (mPendingResourceImages.containsKey(filename)) {
						mPendingResourceImages.remove(filename);
						return;
					}
					if (sicsImage.getImageState(SicsOperationProgress.Current) == SicsImageState.Available) {
						// Priority 0 is given to the downgrade; setImageRequest must run before
						// transactImageFromRequest, which reads this request back from the image.
						setImageRequest(sicsImage, SicsImageState.Downloaded, 0L);
						transactImageFromRequest(sicsImage, "ImageManager.releaseImage");
					}
				}
			}
		}
	}

	/**
	 * The first call creates the shared manager.
	 */
	public static synchronized ImageManager getInstance() {
		// Synchronized, so concurrent first calls create only one manager.
		if (sGlobalImageManager == null) {
			sGlobalImageManager = new ImageManager();
		}
		return sGlobalImageManager;
	}

	private final class ImageRequest
	{
		/**
		 * Requested image state.
		 */
		final SicsImageState	mState;

		/**
		 * Image Priority.
		 */
		final long				mPriority;

		/**
		 * Starts at 0 and is not changed by any code here.
		 */
		private int mRetryCount = 0;

		public ImageRequest(long priority, SicsImageState imgState) {
			super();
			mPriority = priority;
			mState = imgState;
		}

	}

	public static boolean isLocalPath(final String path){
		// Treats any path starting with "/" as local; these images are skipped when recording
		// download start times.
		return path.startsWith("/");
	}

	final void setImageRequest(ISicsImage image, SicsImageState imgState, long priority) {
		ImageRequest request = new ImageRequest(priority, imgState);
		// Stores the request on the image itself; transactImageFromRequest later casts the user
		// object back to ImageRequest.
		image.setUserObject(request);
	}

	final void transactImageFromRequest(ISicsImage image, String methodName) {
		try {
			mSicsCache.startTransaction(methodName);
			IFileIdentifier fileIdentifier = image.getFileIdentifier();

			// Throws ClassCastException if setImageRequest was not called on this image first.
			ImageRequest request = (ImageRequest)image.getUserObject();
			image.requestPriority(request.mPriority);
			image.requestImageState(request.mState);

			// Observers are notified only after the commit, so they react to the state that was
			// actually requested.
			mSicsCache.commitTransaction();
			switch(request.mState) {
				case Available: {

					refreshImageDisplay(fileIdentifier);
					break;
				}
				case NotLoaded:
				case Downloaded: {
					ImageData imageData = mImageData.get(fileIdentifier);
					getSicsImage(fileIdentifier);

					if(imageData != null && imageData.observers.isEmpty() == false) {
						// Iterates a copy, so observers that change the weak set while handling
						// onImageEvicted do not break the loop.
						ArrayList<ImageManagerObserver> observersAry = new ArrayList<ImageManagerObserver>( imageData.observers);
						Iterator<ImageManagerObserver> it = observersAry.iterator();
						while (it.hasNext()) {
							ImageManagerObserver imageManagerObserver = (ImageManagerObserver) it.next();
							 imageManagerObserver.onImageEvicted();
						}
					}

					break;
				}
				default:
					break;
			}
		} catch (SicsException ex) {
			// A failed start, request or commit is only logged, and observers are not notified.
			Log.w(TAG, "Sics exception in transactImageFromRequest", ex);
		}
	}

	private void refreshImageDisplay(IFileIdentifier fileIdentifier) {
		ImageData imageData = mImageData.get(fileIdentifier);

		if(imageData != null) {
			for (ImageManagerObserver imageManagerObserver : imageData.observers) {
				imageManagerObserver.refreshImageDisplay();
			}
		}
	}

	/**
	 * Requests the image to be made Available with high priority.
	 */
	public final void loadImage(IFileIdentifier fileIdentifier) {
		// Both values are fixed here, so every call requests Available at HIGH priority and the
		// other branches below that test them are decided by these constants.
		final SicsImageState imageState = SicsImageState.Available;
		final ServiceRequestPriority priority = ServiceRequestPriority.HIGH;
		if (fileIdentifier != null) {

			if (imageState == SicsImageState.Available) {
				// put returns the previous value; non-null means the identifier was already
				// tracked, so only a refresh is sent, and the entry becomes most recently used.
				Boolean prevVal = mLruCache.put(fileIdentifier, Boolean.TRUE);
				boolean alreadyInCache = prevVal != null;
				if(alreadyInCache) {
					refreshImageDisplay(fileIdentifier);// Nothing more to do
					return;
				}
			}
			if(imageState == SicsImageState.Available || imageState == SicsImageState.Downloaded) {
				String filename = fileIdentifier.getDlFilename();
				// Maps the download filename back to its identifier for both Available and
				// Downloaded requests.
				mPathToIdMap.put(filename, fileIdentifier);
			}

			// Until the cache is ready the request is only remembered, keeping one entry per
			// identifier with the latest state and priority.
			if(!mSicsReady) {
				ImageLoadParams params = mPendingRequests.get(fileIdentifier);
				if(params == null) {
					mPendingRequests.put(fileIdentifier, new ImageLoadParams(imageState, priority));
				}
				else {
					params.desiredState = imageState;
					params.priority = priority;
				}
				return;
			}

			ISicsImage sicsImage = getSicsImage(fileIdentifier);
			String filename = fileIdentifier.getFilename();
			// UNREGISTERED and READY both mean the image can be requested directly; REGISTERED
			// means the resource copy has to finish first.
			int resState = mResourceImageLoader.getImageState(filename);
			boolean resourceNeverRegistered = resState == ResourceImageLoader.State.UNREGISTERED;
			boolean resourceAlreadyReady = resState == ResourceImageLoader.State.READY;
			boolean needsNewSicsImage = resourceNeverRegistered || resourceAlreadyReady;
			if (needsNewSicsImage) {
				// getSicsImage has logged the cache's failure; there is no image to request.
				if (sicsImage == null) {
					return;
				}
				// Get Image data if it exists:
				ImageData imageData = mImageData.get(fileIdentifier);

				// Record when the download of a remote image starts
				if (sicsImage.getImageState(SicsOperationProgress.Current) == SicsImageState.NotLoaded
						&& (imageState == SicsImageState.Downloaded || imageState == SicsImageState.Available)
						&& !isLocalPath(filename)
						&& priority == ServiceRequestPriority.HIGH
						&& (imageData == null || imageData.downloadStartTime < 0)) {

					imageData = mImageData.get(fileIdentifier);
					if (imageData == null) {
						imageData = new ImageData();
						mImageData.put(fileIdentifier, imageData);
					}

					// Timing starts only for a remote, NotLoaded image requested at HIGH priority
					// that has no timing already running.
					imageData.downloadStartTime = System.nanoTime() / 1000000L;
				}
				long priorityVal = 0;
				switch (priority) {
					case HIGH:
						priorityVal = mCurrentPriority.get();
						break;
					case MEDIUM:
						priorityVal = mCurrentPriority.get() - 1;//Ensure it loads after high priority requests
						break;
					default:
						break;
				}
				// Example: with mCurrentPriority at 7, HIGH gives 7, MEDIUM gives 6 and any other
				// priority gives 0.
				setImageRequest(sicsImage, imageState, priorityVal);
				transactImageFromRequest(sicsImage, "ImageManager.requestImage");

			} else {
				boolean loadingImgNeedToDownloadResourceImg = resState == ResourceImageLoader.State.REGISTERED;
				if(loadingImgNeedToDownloadResourceImg) {
					ImageLoadParams params = mPendingResourceImages.get(filename);
					if(params == null) {
						mPendingResourceImages.put(filename, new ImageLoadParams(imageState, priority));
					}
					else {
						params.desiredState = imageState;
						params.priority = priority;
						// A second request for the same file only updates the queued parameters;
						// the copy is started once, by the first request.
						return;
					}
					// Queue the callback and start copying the resource image if not already requested
					int loadState = mResourceImageLoader.getImageState(filename);
					if (loadState == ResourceImageLoader.State.UNREGISTERED) {
						throw new RuntimeException("Bad request to ResourceImageLoader.load()");
					}
					if (loadState == ResourceImageLoader.State.REGISTERED) {
						// Adds this manager's callback to the loader's per-file set; only when no
						// set exists yet is a copy task created and started on the loader's
						// executor.
						Set<ResourceImageLoader.Callback> callbacks = mResourceImageLoader.mRequests.get(filename);
						if (callbacks != null) {
							callbacks.add(mResourceImageCallback);
						} else {
							callbacks = new HashSet<ResourceImageLoader.Callback>();
							callbacks.add(mResourceImageCallback);
							mResourceImageLoader.mRequests.put(filename, callbacks);
							mResourceImageLoader.new CopyResourceImageTask(filename,
									mResourceImageLoader.mRegisteredImages.get(filename).resourceId)
									.executeOnExecutor(mResourceImageLoader.mExecutor, new Void[0]);
						}
					}
				}
			}
		}
	}

	/**
	 * Returns null for a null identifier, before the cache is ready, or when the cache throws;
	 * callers must handle null.
	 */
	public final ISicsImage getSicsImage(IFileIdentifier fileIdentifier) {

		if (fileIdentifier != null && mSicsReady) {
			try {
				return mSicsCache.get(fileIdentifier);
			} catch (SicsException ex) {
				Log.w(TAG, "Sics exception in ImageManager.getSicsImage", ex);
				return null;
			}
		} else {
			return null;
		}
	}

}
