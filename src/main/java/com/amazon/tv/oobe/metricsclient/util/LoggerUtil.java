package com.amazon.tv.oobe.metricsclient.util;

/**
 * A utility class that makes logging tag creation easier, mostly due to the 23 limit on
 * the length of tag strings.
 */
public final class LoggerUtil {
    private static final String BASE_LOG_TAG = "OOBE.MC.";
    private static final int MAX_LOG_TAG_LENGTH = 23;

    /**
     * The prefix and the simple class name are joined and cut to 23 characters. For example, the
     * 8-character prefix plus the 23-character name ApkVersionPivotProvider gives 31, which is
     * trimmed to 23.
     */
    public static String getSafeTag(final Class tag) {
        final String baseTag = BASE_LOG_TAG + tag.getSimpleName();
        if (baseTag.length() > MAX_LOG_TAG_LENGTH) {
            return baseTag.substring(0, MAX_LOG_TAG_LENGTH);
        } else {
            return baseTag;
        }
    }
}
