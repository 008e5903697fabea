/*
 * Stand-in for the platform's system property helper, which is not published. It reads the
 * device's system properties through android.os.SystemProperties.
 */
package com.amazon.tv.sysappsinternal;

import android.os.SystemProperties;

public final class SystemPropertyUtil {

    private SystemPropertyUtil() {
    }

    public static String getProperty(String key, String defaultValue) {
        String value = SystemProperties.get(key);
        return value == null || value.isEmpty() ? defaultValue : value;
    }

    public static boolean getBooleanProperty(String key, boolean defaultValue) {
        return SystemProperties.getBoolean(key, defaultValue);
    }

    public static int getIntProperty(String key, int defaultValue) {
        return SystemProperties.getInt(key, defaultValue);
    }

    public static long getLongProperty(String key, long defaultValue) {
        return SystemProperties.getLong(key, defaultValue);
    }
}
