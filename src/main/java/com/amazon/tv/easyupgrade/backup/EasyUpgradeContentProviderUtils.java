/*
 * Holds the static checks behind the provider's setting inserts. getValidSettings and
 * validateSetting read each setting's owners and dimensions from the setting info table and pass
 * them, with the caller's package, to isValidSetting, which applies the ownership, dimension and
 * length rules. isClientOnboarded only tests whether the package has a client info row, and the
 * provider uses it to explain a rejection. getSettingsWithoutPriorBackup compares valid settings
 * with rows already in the settings table and keeps those not stored identically. The query
 * methods close their cursors before returning normally, turn lookup failures into null or false,
 * and throw NullPointerException naming any null argument.
 */
package com.amazon.tv.easyupgrade.backup;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import com.amazon.tv.easyupgrade.EUTag;
import com.amazon.tv.easyupgrade.Utils;
import com.amazon.tv.easyupgrade.data.db.BaseTable;
import com.amazon.tv.easyupgrade.data.db.EasyUpgradeDbHelper;
import com.amazon.tv.easyupgrade.data.db.EasyUpgradeTables;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import lombok.NonNull;

final class EasyUpgradeContentProviderUtils {

    private static final String TAG = Utils.getSafeTag(EasyUpgradeContentProviderUtils.class.getSimpleName(), EUTag.BACKUP);

    /**
     * Throwing here keeps this all-static class from being instantiated, even through reflection.
     */
    private EasyUpgradeContentProviderUtils() {
        throw new AssertionError("Should not initialize this class");
    }

    static ContentValues[] getValidSettings(@NonNull SQLiteDatabase db,
                                            @NonNull EasyUpgradeDbHelper dbHelper,
                                            @NonNull ContentValues[] settings,
                                            @NonNull String callingPackage) {
        if (db == null) {
            throw new NullPointerException("db");
        }
        if (dbHelper == null) {
            throw new NullPointerException("dbHelper");
        }
        if (settings == null) {
            throw new NullPointerException("settings");
        }
        if (callingPackage == null) {
            throw new NullPointerException("callingPackage");
        }

        BaseTable baseTable = dbHelper.getTable(EasyUpgradeTables.SETTING_INFO_TABLE.ordinal());
        if (baseTable == null) {
            Log.wtf(TAG, "SettingInfo table not found. This should not happen!");
            return null;
        }

        // Entries are grouped by name, so several entries for one setting, such as one per
        // dimension type, are each checked against that name's info row.
        Map<String, List<ContentValues>> incomingSettingsMap = new HashMap<>();
        // The set keeps each distinct name once, so it appears only once among the query
        // arguments.
        Set<String> settingNames = new HashSet<>();

        for (ContentValues contentValue : settings) {
            String settingName = contentValue.getAsString("name");
            settingNames.add(settingName);
            List<ContentValues> contentValueList = incomingSettingsMap.get(settingName);
            if (contentValueList == null) {
                contentValueList = new ArrayList<>();
            }
            contentValueList.add(contentValue);
            incomingSettingsMap.put(settingName, contentValueList);
        }

        String[] projectionColumns = new String[] {
                "name",
                "owners",
                "dimensions"
        };

        String[] dbSettingNames = new String[settingNames.size()];
        settingNames.toArray(dbSettingNames);
        // One placeholder per distinct name: two names give name in (?,?), with the names bound as
        // arguments instead of being pasted into the SQL.
        String selection = "name in ("
                + TextUtils.join(",", Collections.nCopies(dbSettingNames.length, "?"))
                + ")";
        Cursor cursor = baseTable.query(db, projectionColumns, selection, dbSettingNames, null);

        if (cursor == null) {
            Log.wtf(TAG, "Cursor is null. This should not happen!");
            return null;
        }

        List<ContentValues> validSettings = new ArrayList<>();

        // The result is built in cursor order, so it is grouped by setting name and does not keep
        // the input order; an entry whose name has no info row is dropped, since no cursor row
        // reaches it.
        while (cursor.moveToNext()) {
            String settingName = cursor.getString(cursor.getColumnIndex("name"));
            List<ContentValues> incomingSettingsList = incomingSettingsMap.get(settingName);
            if (incomingSettingsList != null && incomingSettingsList.size() > 0) {
                String owners = cursor.getString(cursor.getColumnIndex("owners"));
                String dimensions = cursor.getString(cursor.getColumnIndex("dimensions"));

                for (ContentValues incomingSetting : incomingSettingsList) {

                    String settingValue = incomingSetting.getAsString("value");
                    String dimensionType = incomingSetting.getAsString("dimension_type");

                    // Each entry is judged on its own value and dimension type, so one bad entry
                    // does not reject other entries with the same name.
                    if (EasyUpgradeContentProviderUtils.isValidSetting(callingPackage, settingName, settingValue, dimensionType, dimensions, owners)) {
                        validSettings.add(incomingSetting);
                    }
                }
            }
        }

        cursor.close();

        // Returns an empty array, not null, when nothing passes; the provider reports that as -5
        // or -2.
        return validSettings.toArray(new ContentValues[0]);
    }

    /**
     * Single-entry form of getValidSettings: true only if the info table has a row for the name
     * and isValidSetting accepts it; a missing table, null cursor or missing row all give false.
     */
    static boolean validateSetting(@NonNull SQLiteDatabase db,
                                   @NonNull EasyUpgradeDbHelper dbHelper,
                                   @NonNull ContentValues cv,
                                   @NonNull String callingPackage) {
        if (db == null) {
            throw new NullPointerException("db");
        }
        if (dbHelper == null) {
            throw new NullPointerException("dbHelper");
        }
        if (cv == null) {
            throw new NullPointerException("cv");
        }
        if (callingPackage == null) {
            throw new NullPointerException("callingPackage");
        }
        String name = cv.getAsString("name");
        String value = cv.getAsString("value");
        String dimType = cv.getAsString("dimension_type");
        String[] projection = new String[]{
                "owners",
                "dimensions"
        };
        String[] selectionArgs = new String[]{name};

        BaseTable baseTable = dbHelper.getTable(EasyUpgradeTables.SETTING_INFO_TABLE.ordinal());
        if (baseTable == null) {
            Log.wtf(TAG, "SettingInfo table not found. This should not happen!");
            return false;
        }

        Cursor cursor = baseTable.query(db, projection, "name = ?", selectionArgs, null);

        // Only the first matching row is used, and both columns are read before the cursor is
        // closed.
        if (cursor != null && cursor.moveToFirst()) {
            String owners = cursor.getString(cursor.getColumnIndex("owners"));
            String dimensions = cursor.getString(cursor.getColumnIndex("dimensions"));
            cursor.close();
            return EasyUpgradeContentProviderUtils.isValidSetting(callingPackage, name, value, dimType, dimensions, owners);
        } else {
            if (cursor != null) {
                cursor.close();
            }
            Log.e(TAG, "No record found for the given setting");
            return false;
        }
    }

    /**
     * Pure check with no database access. Both lists are comma-separated and matched by exact
     * element with no trimming: owners "com.a,com.b" authorizes "com.b", but "com.a, com.b" does
     * not, because its second element is " com.b".
     */
    private static boolean isValidSetting(@NonNull String callingPackage,
                                          @NonNull String name,
                                          String value,
                                          String dimensionType,
                                          String dimensions,
                                          String owners) {

        if (callingPackage == null) {
            throw new NullPointerException("callingPackage");
        }
        if (name == null) {
            throw new NullPointerException("settingName");
        }
        // A null dimension type passes whatever the row allows; a non-null one must be an element
        // of the dimensions list, so a null dimensions column rejects it.
        boolean dimensionSupported = dimensionType == null || (dimensions != null
                && Arrays.asList(dimensions.split(",")).contains(dimensionType));
        // A null owners column authorizes no package.
        boolean isClientAuthorizedToThisSetting = owners != null
                && Arrays.asList(owners.split(",")).contains(callingPackage);
        // Setting names may be at most 192 characters and values at most 384 characters
        boolean isSettingLengthValid = name.length() <= 192
                && (value == null || value.length() <= 384);
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "setting: " + name + " dimensionSupported: " + dimensionSupported
                    + " clientAuthorized: " + isClientAuthorizedToThisSetting
                    + " isValidLength: " + isSettingLengthValid);
        }
        // All three rules must hold. The limits are inclusive: a 192-character name and a
        // 384-character value pass, 193 and 385 fail, and a null value always passes the length
        // test.
        return dimensionSupported && isClientAuthorizedToThisSetting && isSettingLengthValid;
    }

    /**
     * Answers only whether the package has a row in the client info table, not which settings it
     * owns; a missing table or null cursor counts as not onboarded.
     */
    static boolean isClientOnboarded(@NonNull SQLiteDatabase db,
                                     @NonNull EasyUpgradeDbHelper dbHelper,
                                     @NonNull String callingPackage) {

        if (db == null) {
            throw new NullPointerException("db");
        }
        if (dbHelper == null) {
            throw new NullPointerException("dbHelper");
        }
        if (callingPackage == null) {
            throw new NullPointerException("callingPackage");
        }
        String[] projection = new String[]{"package_name"};
        String[] selectionArgs = new String[]{callingPackage};

        BaseTable baseTable = dbHelper.getTable(EasyUpgradeTables.CLIENT_INFO_TABLE.ordinal());
        if (baseTable == null) {
            Log.wtf(TAG, "clientInfo table not found. This should not happen!");
            return false;
        }

        Cursor cursor = baseTable.query(db, projection, "package_name = ?", selectionArgs, null);

        // A successful moveToFirst means at least one matching row exists; no column is read.
        if (cursor != null && cursor.moveToFirst()) {
            cursor.close();
            return true;
        } else {
            if (cursor != null) {
                cursor.close();
            }
            Log.e(TAG, "Client : " + callingPackage + " is not onboarded to EasyUpgrade");
            return false;
        }
    }

    /*
     * Returns the incoming settings that have not already been backed up with the same value,
     * version and dimension, or null if the settings table could not be queried.
     */
    static ContentValues[] getSettingsWithoutPriorBackup(@NonNull SQLiteDatabase db, @NonNull EasyUpgradeDbHelper dbHelper, @NonNull ContentValues[] incomingSettings) {
        // Checks nothing about ownership or length; the provider calls it only with entries
        // already returned by getValidSettings.
        if (db == null) {
            throw new NullPointerException("db");
        }
        if (dbHelper == null) {
            throw new NullPointerException("dbHelper");
        }
        if (incomingSettings == null) {
            throw new NullPointerException("settings");
        }

        BaseTable baseTable = dbHelper.getTable(EasyUpgradeTables.SETTINGS_TABLE.ordinal());
        if (baseTable == null) {
            Log.wtf(TAG, "SettingInfo table not found. This should not happen!");
            return null;
        }

        Set<String> incomingSettingNames = new HashSet<>();

        for (ContentValues contentValue : incomingSettings) {
            String settingName = contentValue.getAsString("name");
            incomingSettingNames.add(settingName);
        }

        String[] incomingSettingNamesArray = new String[incomingSettingNames.size()];
        incomingSettingNames.toArray(incomingSettingNamesArray);

        String selection = "name in ("
                + TextUtils.join(",", Collections.nCopies(incomingSettingNamesArray.length, "?"))
                + ")";

        String[] projection = new String[] {"name",
                "value",
                "version",
                "dimension_type",
                "dimension_key",
                "sync_pending"
        };

        // Every stored row for every incoming name is fetched in one query; a name can have
        // several stored rows, which are collected per name below.
        Cursor cursor = baseTable.query(db, projection, selection, incomingSettingNamesArray, null);

        if (cursor == null) {
            Log.wtf(TAG, "Cursor is null. This should not happen!");
            return null;
        }

        Map<String, List<ContentValues>> settingsMap = new HashMap<>();
        List<ContentValues> settingsToBeBackedUp = new ArrayList<>();

        while (cursor.moveToNext()) {
            String settingName = cursor.getString(cursor.getColumnIndex("name"));
            // Each stored row is copied out before the cursor is closed, so the comparison below
            // runs without an open cursor.
            ContentValues dbSettingContentValue = new ContentValues();
            dbSettingContentValue.put("name", settingName);
            dbSettingContentValue.put("value", cursor.getString(cursor.getColumnIndex("value")));
            dbSettingContentValue.put("version", cursor.getString(cursor.getColumnIndex("version")));
            dbSettingContentValue.put("dimension_type", cursor.getString(cursor.getColumnIndex("dimension_type")));
            dbSettingContentValue.put("dimension_key", cursor.getString(cursor.getColumnIndex("dimension_key")));

            List<ContentValues> dbSettingList = settingsMap.get(settingName);

            if (dbSettingList == null) {
                dbSettingList = new ArrayList<>();
            }

            dbSettingList.add(dbSettingContentValue);
            settingsMap.put(settingName, dbSettingList);
        }

        cursor.close();

        // An incoming entry is kept unless some stored row for its name matches it; an entry whose
        // name has no stored row is always kept.
        for (ContentValues incomingSetting : incomingSettings) {

            String settingName = incomingSetting.getAsString("name");
            List<ContentValues> dbSettingList = settingsMap.get(settingName);

            if (dbSettingList != null) {
                boolean shouldBackupSetting = true;
                String incomingSettingValue = incomingSetting.getAsString("value");
                String incomingSettingVersion = incomingSetting.getAsString("version");
                String incomingSettingDimensionType = incomingSetting.getAsString("dimension_type");
                String incomingSettingDimensionKey = incomingSetting.getAsString("dimension_key");

                for (ContentValues dbSetting : dbSettingList) {

                    String dbSettingValue = dbSetting.getAsString("value");
                    String dbVersion = dbSetting.getAsString("version");
                    String dbSettingDimensionType = dbSetting.getAsString("dimension_type");
                    String dbSettingDimensionKey = dbSetting.getAsString("dimension_key");

                    // The default case is an incoming entry with neither dimension type nor key,
                    // against a stored row whose type and key are both "default"; only then do
                    // value and version alone decide.
                    boolean defaultSetting = (incomingSettingDimensionType == null && dbSettingDimensionType.equals("default"))
                            && (incomingSettingDimensionKey == null && dbSettingDimensionKey.equals("default"));

                    // Values are compared null-safely, so a null incoming value matches a null
                    // stored value.
                    boolean valueMatched = Objects.equals(dbSettingValue, incomingSettingValue);
                    boolean versionMatched = dbVersion.equals(incomingSettingVersion);

                    if (defaultSetting) {
                        if (valueMatched && versionMatched) {
                            shouldBackupSetting = false;
                            break;
                        }
                    } else {
                        // Outside the default case all four fields must match. Example: a stored
                        // row with value "1", version "2", type "t" and key "k" causes an
                        // identical incoming entry to be skipped, while the same entry with value
                        // "0" is kept. An incoming entry with a null type never matches a
                        // non-default stored row, so it is kept.
                        boolean dimensionTypeMatched = dbSettingDimensionType.equals(incomingSettingDimensionType);
                        boolean dimensionKeyMatched = dbSettingDimensionKey.equals(incomingSettingDimensionKey);

                        if (valueMatched && versionMatched && dimensionTypeMatched && dimensionKeyMatched) {
                            shouldBackupSetting = false;
                            break;
                        }
                    }
                }

                if (shouldBackupSetting) {
                    settingsToBeBackedUp.add(incomingSetting);
                }

                if (Log.isLoggable(TAG, Log.DEBUG)) {
                    Log.d(TAG, "SettingName : " + settingName
                            + " settingValue : " + incomingSettingValue
                            + " shouldBackupSetting : " + shouldBackupSetting);
                }
            } else {
                settingsToBeBackedUp.add(incomingSetting);
            }
        }

        // Output keeps the input order, and duplicates in the input stay duplicated, since each
        // incoming entry is judged only against stored rows, never against other incoming entries.
        return settingsToBeBackedUp.toArray(new ContentValues[0]);
    }
}
