package com.amazon.tv.easyupgrade.metrics;

final class MetricsUtil {

    // Limit on length of any metric being reported
    private static final char[] CLEAN_METRIC_NAME = new char[64];

    // Cleans String before being reported as metric by only allowing @, A-Z, a-z, 0-9, -./:_
    static String cleanStringForMetricName(String str) {
        // The input is cut to 64 characters before filtering, so the result is at most 64 long.
        // For example, "Foo Bar#1" becomes "FooBar1". Empty input gives "", and null throws
        // NullPointerException.
        final int len = Math.min(str.length(), CLEAN_METRIC_NAME.length);

        // The buffer is shared by all callers, so filling and reading it must stay under one lock.
        synchronized(CLEAN_METRIC_NAME) {
            str.getChars(0, len, CLEAN_METRIC_NAME, 0);
            int count = 0;
            for (int i = 0; i < len; ++i) {
                final char c = CLEAN_METRIC_NAME[i];
                // Checking on all valid characters for a metric name
                final boolean isValidChar = (c >= '@' && c <= 'Z') || (c >= 'a' && c <= 'z')
                        || (c >= '0' && c <= '9') ||  // For digits in the metric name
                        (c >= '-' && c <= ':') ||   // Contains these - . / 0-9 :
                        c == '_';
                if (isValidChar) {
                    CLEAN_METRIC_NAME[count++] = c;
                }
            }
            return new String(CLEAN_METRIC_NAME, 0, count);
        }
    }
}
