/*
 * Static helpers for log checks, byte clamping, build type, bounded waits on futures, and mapping
 * a cover item's image URL to a file identifier. The identifier path first checks the provider's
 * own cached id, then the image manager's shared id cache keyed by URL and request type. Only on a
 * miss does it build an identifier. Resource and local paths are used as they are. Remote URLs are
 * rewritten for the requested size or processing and paired with a hashed file path in the
 * download cache directory. The result is then stored back in the shared cache.
 */
package com.amazon.tv.util;

import android.os.Build;
import android.util.Log;

import com.amazon.sics.FileIdentifiers;
import com.amazon.sics.IFileIdentifier;
import com.amazon.tv.UnhandledException;
import com.amazon.tv.carousel.CoverItemProvider;
import com.amazon.tv.sics.ImageManager;

import java.io.File;
import java.nio.charset.Charset;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.regex.Pattern;

import org.apache.commons.codec.Charsets;
import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;

public class Utils {
    private static final String TAG = Utils.class.getSimpleName();

    private static final Pattern ANY_BUT_DIGITS = Pattern.compile("[^\\d]+");

    private static final String[] sTypeToString = new String[]{"NULL", "INTEGER", "FLOAT", "STRING", "BLOB"};

    /**
     * Log.isLoggable throws for tags over 23 characters on older Android releases, so longer tags
     * are cut to their first 23 before asking whether the debug level (3) is enabled; a null tag
     * throws here.
     */
    public static boolean isSafeLoggable(String tag) {
        if (tag.length() < 23) {
            return Log.isLoggable(tag, 3);
        }
        return Log.isLoggable(tag.substring(0, 23), 3);
    }

    /**
     * Limits a value to the byte range 0..255: -5 gives 0, 300 gives 255, and 128 comes back
     * unchanged.
     */
    public static int clamp(int i) {
        if (i < 0) {
            return 0;
        }
        return i > 255 ? 255 : i;
    }

    /**
     * Returns null when the provider is null or has no non-empty image URL; otherwise later calls
     * with the same URL and type get the identifier cached by the first call.
     */
    public static IFileIdentifier getFileIdentifier(CoverItemProvider<?> coverItemProvider, ImageManager.UrlParams type) {
        IFileIdentifier cachedFileId = coverItemProvider != null ? coverItemProvider.getCachedFileId() : null;
        if (cachedFileId != null) {
            return cachedFileId;
        }
        String imageUrl;
        if (coverItemProvider == null) {
            imageUrl = null;
        } else {
            imageUrl = coverItemProvider.getImageUrl();
        }
        String string = (imageUrl == null || imageUrl.isEmpty()) ? null : imageUrl;
        if (string == null) {
            return null;
        }
        ImageManager.ImageIdCache imageIdCache = ImageManager.getInstance().mImageIdCache;
        if (string == null || string.isEmpty()) {
            return null;
        }
        // The lookup fills the shared temporary key instead of allocating one; the entry stored at
        // the end uses a new BiKey, so this mutable key never becomes a map key.
        BiKey<String, ImageManager.UrlParams> biKey = imageIdCache.mTmpKey;
        biKey.mKey1 = string;
        biKey.mKey2 = type;
        biKey.mHashCode = -1;
        IFileIdentifier identifier = imageIdCache.mCache.get(imageIdCache.mTmpKey);
        if (identifier != null) {
            return identifier;
        }
        ImageManager imageManager = imageIdCache.mManager;
        String processedUrl = null;
        // Bundled resource images keep their path unchanged and get an identifier with 0L as the
        // second argument.
        if (string.startsWith(imageManager.mResourceImageLoader.mResourceImageDir)) {
            processedUrl = string;
            identifier = FileIdentifiers.valueOf(processedUrl, 0L);
        } else if (ImageManager.isLocalPath(string)) {
            processedUrl = string;
            identifier = FileIdentifiers.valueOf(processedUrl);
            if (identifier == null) {
                identifier = FileIdentifiers.valueOf(processedUrl, 0L);
            }
        } else {
            // Remote URLs are rewritten per request type; the collage case asks for half the
            // carousel height, so a carousel height of 300 requests 150, and unlisted types keep
            // the URL as it is.
            switch (type) {
                case FOR_CAROUSEL:
                    processedUrl = ImageURLHelper.insertDimensionsForHeight(string, imageManager.mCarouselHeight);
                    break;
                case FOR_CAROUSEL_COLLAGE:
                    processedUrl = ImageURLHelper.insertDimensionsForHeight(string, imageManager.mCarouselHeight / 2);
                    break;
                case FOR_CAROUSEL_SCALED:
                    processedUrl = ImageURLHelper.insertDimensionsForHeight(string, imageManager.mCarouselHeight);
                    break;
                case FOR_CAROUSEL_PERSON:
                    processedUrl = ImageURLHelper.insertProcessingInstruction(string, ImageManager.PERSON_PRESENTER_PROCESSING_INSTRUCTION);
                    break;
                case FOR_BACKGROUND:
                    processedUrl = ImageURLHelper.insertProcessingInstruction(string, "UX1600_UY1100_CR0,0,1600,900_SR960,540_");
                    break;
                case FOR_BANNER:
                    processedUrl = ImageURLHelper.insertProcessingInstruction(string, ImageManager.BANNER_PROCESSING_INSTRUCTION);
                    break;
                case FOR_TALL_BANNER:
                    processedUrl = ImageURLHelper.insertProcessingInstruction(string, ImageManager.TALL_BANNER_PROCESSING_INSTRUCTION);
                    break;
                default:
                    processedUrl = string;
                    break;
            }
            // The download path is the cache directory, a separator, the 32-character MD5 hex of
            // the rewritten URL, then its extension.
            File dlCacheDir = imageManager.mSicsCache.getConfig().getDlCacheDir();
            String safeParent = dlCacheDir.getPath();

            // Cache file name is the MD5 hex of the URL plus its short extension, if any
            byte[] bytes = null;
            Charset charset = Charsets.UTF_8;
            final byte[] bytes2;
            if (processedUrl != null) {
                bytes2 = processedUrl.getBytes(charset);
            } else {
                bytes2 = bytes;
            }
            String hash = String.valueOf(Hex.encodeHex(DigestUtils.getDigest("MD5").digest(bytes2)));

            int fileNameSlash = processedUrl.lastIndexOf('/');
            int fileExtDot = processedUrl.lastIndexOf('.');
            int extLen = 5;

            String ext;
            if (fileExtDot == -1 || fileNameSlash == -1 || fileNameSlash >= fileExtDot) {
                ext = "";
            } else {
                ext = processedUrl.substring(fileExtDot, Math.min(processedUrl.length() - fileExtDot, extLen) + fileExtDot);
            }

            // The builder is presized for the parent, the separator, the 32 hex characters and the
            // extension.
            identifier = FileIdentifiers.valueOf(processedUrl, new StringBuilder(safeParent.length() + File.separator.length() + 32 + ext.length()).append(safeParent).append(File.separator).append(hash).append(ext).toString(), 0L);
        }
        imageIdCache.mCache.put(new BiKey<String, ImageManager.UrlParams>(string, type), identifier);
        return identifier;
    }

    /**
     * True only when Build.TYPE is exactly "user", so userdebug and eng builds return false.
     */
    public static boolean isUserBuild() {
        return Build.TYPE.equals("user");
    }

    /**
     * Waits at most 5000 ms for the result; an interrupt, a failed task or a timeout is reported
     * through UnhandledException and yields null, which callers cannot tell apart from a task that
     * returned null.
     */
    public static Object getFromFuture(Future<?> future) {
        Object result = null;
        try {
            result = future.get(5000, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            UnhandledException.onException(TAG, e);
            result = null;
        } catch (ExecutionException e) {
            UnhandledException.onException(TAG, e);
            result = null;
        } catch (TimeoutException e) {
            UnhandledException.onException(TAG, e);
            result = null;
        }
        return result;
    }
}
