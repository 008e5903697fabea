package com.amazon.tv.easyupgradelib.contract;

import android.net.Uri;

/**
 * Contract for communicating with the EasyUpgrade content provider.
 */
public final class EasyUpgradeContract {

    /**
     * The client_info table.
     */
    public static abstract class ClientInfoEntry {

        /**
         * The URI of the client_info table.
         */
        public static final Uri CONTENT_URI = Uri.parse("content://com.amazon.tv.easyupgrade/client_info");
    }

    /**
     * The setting_info table.
     */
    public static abstract class SettingInfoEntry {

        /**
         * The URI of the setting_info table.
         */
        public static final Uri CONTENT_URI = Uri.parse("content://com.amazon.tv.easyupgrade/setting_info");
    }

    /**
     * The setting table.
     */
    public static abstract class SettingEntry {

        /**
         * The URI of the setting table.
         */
        public static final Uri CONTENT_URI = Uri.parse("content://com.amazon.tv.easyupgrade/setting");
    }
}
