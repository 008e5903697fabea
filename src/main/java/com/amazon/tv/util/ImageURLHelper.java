package com.amazon.tv.util;

/**
 * Offers utility functions for acting upon image urls.
 */
public final class ImageURLHelper {

    @SuppressWarnings("unused")
    private static final String TAG = "ImageURLHelper";

    private static ImageURLHelper sInstance;

    private static int sDefaultMaxWidth;
    private static int sDefaultMaxHeight;
    private static String sDefaultDimensionInstruction;
    private static String sDefaultDimensionInstructionWithTransparency;

    static {
        // The largest size getDimensionInstruction accepts, so the width is bounded only by the
        // height.
        sDefaultMaxWidth = 2048;
        sDefaultMaxHeight = 2048;
        sDefaultDimensionInstruction = getDimensionInstruction(sDefaultMaxWidth, sDefaultMaxHeight, false);
        sDefaultDimensionInstructionWithTransparency = getDimensionInstruction(sDefaultMaxWidth, sDefaultMaxHeight, true);
    }

    private ImageURLHelper() {}

    /**
     * insert an image crop audience processing query into a given url, where width is inferred from height
     *
     * @param url    image url to transform
     * @param height height to restrict to
     * @return a version of the given url that retrieves a cropped, resized version of the `url`-ed image
     */
    public static String insertDimensionsForHeight(String url, int height) {
        // Width is always the default maximum; only the height comes from the caller.
        int width = ImageURLHelper.sDefaultMaxWidth;
        // A substring test: ".png" anywhere in the URL marks it as PNG, not only as the extension.
        boolean isPNG = url.contains(".png");
        String newURL = url;

        // Note that the prefix must go first. Format - _FMGIF_SX38_CR0,0,38,38_UX20_UY12_
        // Note last "_".
        if (isPNG && !url.contains("_FM")) {
            newURL = insertProcessingInstruction(url, "FMPNG_");
        }

        String dimensionInstruction;
        // At the default size, the prebuilt instruction strings are reused instead of building new
        // ones.
        if (width == sDefaultMaxWidth && height == sDefaultMaxHeight) {
            dimensionInstruction = isPNG ? sDefaultDimensionInstructionWithTransparency : sDefaultDimensionInstruction;
        } else {
            dimensionInstruction = ImageURLHelper.getDimensionInstruction(width, height, isPNG);
        }

        return insertProcessingInstruction(newURL, dimensionInstruction);
    }

    /**
     * insert an image processing instruction into a given url
     *
     * @param url               image url to transform
     * @param processingInstruc processing instruction to insert into url
     * @return a version of the given url that retrieves a cropped, resized version of the `url`-ed image
     */
    public static String insertProcessingInstruction(String url, String processingInstruc) {
        // Without "://", indexOf gives -1, so the slash search starts at index 2.
        int protocolEndIndex = url.indexOf("://");
        int previousSlashIndex = url.indexOf('/', protocolEndIndex + 3);
        int amazonDotComIndex = url.indexOf("amazon.com");
        int imdbDotComIndex = url.indexOf("imdb.com");

        // Rewrites only when amazon.com or imdb.com appears before the first path slash, that is,
        // in the host. Other URLs are returned unchanged.
        if ((amazonDotComIndex >= 0 && amazonDotComIndex < previousSlashIndex) ||
                imdbDotComIndex >= 0 && imdbDotComIndex < previousSlashIndex) {
            int lastSlashIndex = url.lastIndexOf('/');
            int finalDotIndex = url.lastIndexOf(".");
            // The last dot must fall in the file name, after the last slash; otherwise there is no
            // extension and the URL is not changed.
            if (finalDotIndex > lastSlashIndex) {
                // Example: abc.jpg with SX100_UY50_ becomes abc._SX100_UY50_.jpg. abc._FMPNG_.png
                // becomes abc._FMPNG_SX100_SY50_.png. The +2 covers "._".
                StringBuilder builder = new StringBuilder(url.length() + processingInstruc.length() + 2);
                builder.append(url, 0, finalDotIndex);
                if (!url.contains("._")) {
                    builder.append("._");
                }
                if (builder.charAt(builder.length() - 1) != '_') {
                    builder.append('_');
                }
                builder.append(processingInstruc);
                builder.append(url, finalDotIndex, url.length());
                return builder.toString();
            }
        }

        return url;
    }

    /**
     * generate a dimension processing query
     *
     * @param width  target width
     * @param height target height
     * @return a processing instruction to achieve desired image dimensions
     */
    public static String getDimensionInstruction(int width, int height, boolean isPNG) {
        // Sizes outside 0 to 2048 inclusive throw instead of returning a URL.
        if (width > 2048 || width < 0 || height > 2048 || height < 0) {
            throw new RuntimeException("Invalid image dimensions supplied for url.");
        }
        // Don't bother checking for previous instructions here.

        String widthStr = Integer.toString(width);
        String heightStr = Integer.toString(height);

        // Height uses SY for PNG and UY otherwise. Width 300, height 200 as PNG gives
        // SX300_SY200_.
        String typeStr = "UY";
        if (isPNG) {
            typeStr = "SY";
        }

        // Capacity is the exact result length: SX, width, underscore, type, height, underscore.
        return new StringBuilder(2 + widthStr.length()
                + 1 + typeStr.length()
                + heightStr.length()
                + 1)
                .append("SX").append(widthStr).append("_").append(typeStr).append(heightStr).append("_")
                .toString();
    }

}
