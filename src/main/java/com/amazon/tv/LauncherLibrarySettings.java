/*
 * Provides one shared settings object plus static feature queries for the launcher library. Two of
 * the queries check the device performance class reported by DeviceInfo. The deprecated queries
 * return a fixed true on every device.
 */
package com.amazon.tv;

import android.util.ArrayMap;

import com.amazon.tv.config.DeviceInfo;
import com.amazon.tv.util.SettingsBase;

public class LauncherLibrarySettings extends SettingsBase {
    private static final String TAG = "LauncherLibrarySettings";

    /**
     * Created eagerly when the class loads, so getInstance never returns null.
     */
    private static final LauncherLibrarySettings sInstance = new LauncherLibrarySettings();
    private final ArrayMap<String, Integer> mDefaultAnimIntegers = new ArrayMap<String, Integer>(16);
    private final ArrayMap<String, Float> mDefaultAnimFloats = new ArrayMap<String, Float>();
    private final ArrayMap<String, Float> mDefaultAnimPixels = new ArrayMap<String, Float>(8);
    private final ArrayMap<String, Float> mDefaultAnimFontPixels = new ArrayMap<String, Float>();

    public static LauncherLibrarySettings getInstance() {
        return sInstance;
    }

    public static boolean getDrawSelectedShadowDecorations1D() {
        return DeviceInfo.getInstance().isLowPerformance()
                ? true : true;
    }

    /**
     * Shadow decorations are turned off on devices that report low performance and kept on
     * everywhere else.
     */
    public static boolean getDrawShadowDecorations() {
        return DeviceInfo.getInstance().isLowPerformance() ? false : true;
    }

    @Deprecated
    public static boolean getLoadLeftToRight() {
        return true;
    }

    @Deprecated
    public static boolean getNavLeftBehaviorIsBack() {
        return true;
    }

    @Deprecated
    public static boolean getShowShimmerAnimation() {
        return true;
    }

    @Deprecated
    public static boolean isUpButtonGoingBackIn1d() {
        return true;
    }
}
