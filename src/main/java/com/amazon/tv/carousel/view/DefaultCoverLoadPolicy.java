/*
 * Shared policy instance whose answer comes from LauncherLibrarySettings.
 */
package com.amazon.tv.carousel.view;

import com.amazon.tv.LauncherLibrarySettings;

public final class DefaultCoverLoadPolicy implements CoverLoadPolicy {
    private static DefaultCoverLoadPolicy sInstance = new DefaultCoverLoadPolicy();

    public static DefaultCoverLoadPolicy getInstance() {
        return sInstance;
    }

    @Override
    public final boolean getLoadLeftToRight() {
        LauncherLibrarySettings.getInstance();
        // Read on every call and not cached, so each call sees the current setting.
        return LauncherLibrarySettings.getLoadLeftToRight();
    }
}
