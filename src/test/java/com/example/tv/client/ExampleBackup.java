/*
 * Builds setting rows as ContentValues and hands them to the settings provider in one bulkInsert.
 * A client calls setting() once per value, then passes all the rows to backUp() together.
 */
package com.example.tv.client;

import android.content.ContentResolver;
import android.content.ContentValues;

import com.amazon.tv.easyupgradelib.contract.EasyUpgradeContract;

/**
 * Example of a client app backing its settings up through Easy Upgrade's backup API. A client may
 * write only the settings that the configuration lets it own.
 */
public final class ExampleBackup {

    private ExampleBackup() {
    }

    /** A setting's default value; put "dimension_type" and "dimension_key" for another dimension. */
    public static ContentValues setting(String name, String value, String version) {
        // Only name, value and version are set, so the row carries no dimension columns unless the
        // caller adds them.
        ContentValues setting = new ContentValues();
        setting.put("name", name);
        setting.put("value", value);
        setting.put("version", version);
        return setting;
    }

    /**
     * @return the number of settings backed up, those backed up before included; -5 when this
     *         package is not onboarded, -2 when it may write none of them
     */
    public static int backUp(ContentResolver resolver, ContentValues... settings) {
        // The provider's answer is either a count or a negative code, so callers must check the
        // sign before treating it as a number of settings.
        return resolver.bulkInsert(EasyUpgradeContract.SettingEntry.CONTENT_URI, settings);
    }
}
