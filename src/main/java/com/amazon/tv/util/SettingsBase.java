/*
 * Empty abstract base holding only a no-argument constructor and tag.
 */
package com.amazon.tv.util;

public abstract class SettingsBase {

    @SuppressWarnings("unused")
    private static final String TAG = "SettingsBase";

    public SettingsBase() {
    }
}
