/*
 * Exposes the backup database through a content provider: each call resolves its URI to a table,
 * asks the shared helper for a database, checks the calling package, records counter metrics
 * through two reporters, and only then reads or writes. Client packages may insert only into the
 * setting table. Those inserts are checked against setting ownership and filtered against earlier
 * backups by EasyUpgradeContentProviderUtils. Every other table, and all queries, updates and
 * deletes, are limited to the hard-coded Easy Upgrade package. onCreate must have set the three
 * collaborator fields before any other call, since no other method null-checks them. Failures come
 * back as null, zero or negative codes, except that a foreign package touching a restricted table
 * gets UnsupportedOperationException.
 */
package com.amazon.tv.easyupgrade.backup;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;

import com.amazon.tv.easyupgrade.EUTag;
import com.amazon.tv.easyupgrade.Utils;
import com.amazon.tv.easyupgrade.data.db.BaseTable;
import com.amazon.tv.easyupgrade.data.db.EasyUpgradeDbHelper;
import com.amazon.tv.easyupgrade.data.db.EasyUpgradeTables;
import com.amazon.tv.easyupgrade.metrics.IMetricsReporter;
import com.amazon.tv.easyupgrade.metrics.MetricInfo;
import com.amazon.tv.easyupgrade.metrics.MetricsReporter;
import com.amazon.tv.easyupgrade.metrics.MinervaMetricFactory;
import com.amazon.tv.oobe.metricsclient.IMetricsClient;
import com.amazon.tv.oobe.metricsclient.Metric;

import java.util.ArrayList;

/**
 * The exposed interface used to backup Settings to Easy Upgrade service
 */
public class EasyUpgradeContentProvider extends ContentProvider {
    /**
     * Built by Utils.getSafeTag from the full class name and the BACKUP tag group; it is also the
     * first argument of every mMetricsReporter counter in this class.
     */
    private static final String TAG = Utils.getSafeTag(EasyUpgradeContentProvider.class.getName(), EUTag.BACKUP);

    /**
     * Supplies both the database and the mapping from match ids to BaseTable objects; set once in
     * onCreate through getInstance.
     */
    private EasyUpgradeDbHelper mEasyUpgradeDbHelper;

    /**
     * Two metric sinks are fed side by side: this one takes TAG plus a counter name string, often
     * with the table name or calling package appended.
     */
    private IMetricsReporter mMetricsReporter;

    /**
     * Records Metric objects taken from MetricInfo, sometimes with extra pivots such as TableName
     * or CallingPackage added before recording.
     */
    private IMetricsClient mMetricsClient;

    @Override
    public boolean onCreate() {
        mMetricsReporter = MetricsReporter.getInstance(getContext());
        mMetricsClient = MinervaMetricFactory.getMetricClient(getContext());
        mEasyUpgradeDbHelper = EasyUpgradeDbHelper.getInstance(getContext());
        // Always reports a successful load; database trouble shows up later, when a call asks the
        // helper for a database and gets null.
        return true;
    }

    @Override
    public String getType(Uri uri) {
        // No MIME types are offered, so resolving the type of any URI throws.
        throw new UnsupportedOperationException("getType is not supported.");
    }

    /*
     * Settings may be inserted by any onboarded client that owns the setting; all other tables
     * may only be written by Easy Upgrade itself.
     */
    @Override
    public Uri insert(Uri uri, ContentValues cv) {
        // An unknown URI ends the call with null before any permission check, so it never reaches
        // the ownership logic below.
        BaseTable baseTable = getTableForUri(uri);
        if (baseTable == null) {
            // getTableForUri performs logging
            return null;
        }
        SQLiteDatabase db = mEasyUpgradeDbHelper.getWritableDatabase();
        // A null database is treated as a SQLite failure: it is counted under both reporters and
        // the insert returns null, the same value as an unknown URI.
        if (db == null) {
            mMetricsReporter.logCounterMetric(TAG, "sqlite_exception_during_writable_db");
            mMetricsClient.recordCounter(MetricInfo.SQLITE_EXCEPTION_METRIC.getMetric("_during_writable_db"));
            return null;
        }
        // Read once and compared by validateSetting against the setting's owners list.
        String callingPackage = getCallingPackage();
        switch (baseTable.tableName) {
            case "setting":
                // validateSetting looks the name up in the setting info table and requires the
                // caller to be listed as an owner, the dimension type to be allowed and the name
                // and value to fit the length limits.
                boolean validSetting = EasyUpgradeContentProviderUtils.validateSetting(db, mEasyUpgradeDbHelper, cv, callingPackage);
                if (!validSetting) {
                    // Onboarding is checked only after validation fails, to choose which error to
                    // report: a package absent from the client info table gets -5, an onboarded
                    // package that failed the per-setting checks gets -2. bulkInsert returns the
                    // same two codes.
                    if (!EasyUpgradeContentProviderUtils.isClientOnboarded(db, mEasyUpgradeDbHelper, callingPackage)) {
                        Log.e(TAG, "Client info not found : " + callingPackage);
                        mMetricsReporter.logCounterMetric(TAG, "backup_failed_config_not_found");
                        mMetricsClient.recordCounter(MetricInfo.BACKUP_FAILED_CONFIG_NOT_FOUND_METRIC.getMetric());
                        // The error goes back as a row URI built from the negative code instead of
                        // a real row id, so callers must inspect the id rather than test for null.
                        return baseTable.buildRowUri(-5);
                    }
                    Log.e(TAG, "Unauthorized access to modify setting : " + cv.getAsString("name"));
                    mMetricsReporter.logCounterMetric(TAG, "backup_unauthorized_setting");
                    mMetricsClient.recordCounter(MetricInfo.BACKUP_UNAUTHORIZED_SETTING_METRIC.getMetric());
                    return baseTable.buildRowUri(-2);
                }
                break;
            default:
                // Non-setting tables accept rows only from the hard-coded package; any other
                // caller is counted and gets an exception instead of an error code.
                if (!"com.amazon.tv.easyupgrade".equals(callingPackage)) {
                    mMetricsReporter.logCounterMetric(TAG, "client_access_unauthorized_table");
                    mMetricsClient.recordCounter(MetricInfo.CLIENT_ACCESS_UNAUTHORIZED_TABLE_METRIC.getMetric());
                    throw new UnsupportedOperationException("Insert not supported for the requested URI: " + uri);
                }
        }
        // Reached only by a validated setting or by the privileged package; a null result from
        // insertRow is counted per table name and handed back to the caller as null.
        Uri insertedUri = baseTable.insertRow(getCallingPackage(), db, cv);
        if (insertedUri == null) {
            Log.e(TAG, "Failed to insert requested URI: " + uri);
            mMetricsReporter.logCounterMetric(TAG, "db_insert_failed_" + baseTable.tableName);
            Metric metric = MetricInfo.DB_INSERT_FAILED_METRIC.getMetric();
            metric.addAdditionalPivots("TableName", baseTable.tableName);
            mMetricsClient.recordCounter(metric);
        }
        return insertedUri;
    }

    /**
     * Inserts settings into the settings table.
     *
     * @param uri The content URI for the settings table
     * @param cvs Array of settings to be backed up
     * @return number of settings backed up into the settings table, including already backed up settings,
     *         or a negative error code
     */
    @Override
    public int bulkInsert(Uri uri, ContentValues[] cvs) {
        BaseTable baseTable = getTableForUri(uri);
        // An unknown URI and a missing database both return 0, the same value an empty batch would
        // produce.
        if (baseTable == null) {
            // getTableForUri performs logging
            return 0;
        }
        SQLiteDatabase db = mEasyUpgradeDbHelper.getWritableDatabase();
        if (db == null) {
            mMetricsReporter.logCounterMetric(TAG, "sqlite_exception_during_writable_db");
            mMetricsClient.recordCounter(MetricInfo.SQLITE_EXCEPTION_METRIC.getMetric("_during_writable_db"));
            return 0;
        }
        String callingPackage = getCallingPackage();
        // Stays 0 for non-setting tables, so for them the result is just the count the table
        // inserted.
        int numberAlreadyBackedUpSettings = 0;
        // For non-setting tables the incoming array goes to the insert unfiltered.
        ContentValues[] filteredCvs = cvs;
        switch (baseTable.tableName) {
            case "setting":
                // Entries the caller may not write are dropped here, so a partly invalid batch
                // goes on with only its valid entries; only a null or empty result stops the call.
                // A null result, from a missing setting info table or cursor, is therefore
                // reported as -5 or -2 too.
                ContentValues[] validSettings = EasyUpgradeContentProviderUtils.getValidSettings(db, mEasyUpgradeDbHelper, cvs, callingPackage);
                if (validSettings == null || validSettings.length == 0) {
                    if (!EasyUpgradeContentProviderUtils.isClientOnboarded(db, mEasyUpgradeDbHelper, callingPackage)) {
                        Log.e(TAG, "Client info not found : " + callingPackage);
                        mMetricsReporter.logCounterMetric(TAG, "backup_failed_config_not_found");
                        mMetricsClient.recordCounter(MetricInfo.BACKUP_FAILED_CONFIG_NOT_FOUND_METRIC.getMetric());
                        return -5;
                    }
                    Log.e(TAG, "Unauthorized access to modify settings from package: " + callingPackage);
                    mMetricsReporter.logCounterMetric(TAG, "backup_unauthorized_setting");
                    mMetricsClient.recordCounter(MetricInfo.BACKUP_UNAUTHORIZED_SETTING_METRIC.getMetric());
                    return -2;
                }
                // Counted after validation, so the final total is measured against valid entries
                // rather than cvs.length.
                int cvsLength = validSettings.length;

                // Removes entries whose value, version and dimension are already stored, so
                // repeating an earlier backup does not write the rows again.
                filteredCvs = EasyUpgradeContentProviderUtils.getSettingsWithoutPriorBackup(db, mEasyUpgradeDbHelper, validSettings);
                // Null means the settings table or its cursor was unavailable; the call returns 0
                // without inserting anything.
                if (filteredCvs == null) {
                    Log.wtf(TAG, "Filtering already backed up settings failed");
                    mMetricsReporter.logCounterMetric(TAG, "filter_backed_up_settings_failed");
                    mMetricsClient.recordCounter(MetricInfo.FILTER_BACKED_UP_SETTINGS_FAILED_METRIC.getMetric());
                    return 0;
                }

                // Example: 5 settings passed, 4 valid, 1 already stored with the same value and
                // version: cvsLength is 4, filteredCvs.length is 3, so this is 1.
                numberAlreadyBackedUpSettings = cvsLength - filteredCvs.length;
                // The backfill counters and the persisted backfillSuccessCount are raised once per
                // call that gets past filtering, before the insert runs and whatever its outcome.
                mMetricsReporter.logCounterMetric(TAG, "backfill_success_" + getCallingPackage());
                Metric backfillSuccessMetric = MetricInfo.BACKFILL_SUCCESS_METRIC.getMetric();
                backfillSuccessMetric.addAdditionalPivots("CallingPackage", getCallingPackage());
                mMetricsClient.recordCounter(backfillSuccessMetric);
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
                // Read, add one and write back with apply; keeping it in the default shared
                // preferences makes the count outlive the process.
                int backfillSuccessCount = sharedPreferences.getInt("backfillSuccessCount", 0);
                sharedPreferences.edit().putInt("backfillSuccessCount", backfillSuccessCount + 1).apply();
                break;
            default:
                if (!"com.amazon.tv.easyupgrade".equals(callingPackage)) {
                    mMetricsReporter.logCounterMetric(TAG, "client_access_unauthorized_table");
                    throw new UnsupportedOperationException("Bulk insert not supported for the requested URI: " + uri);
                }
        }
        mMetricsReporter.logCounterMetric(TAG, "bulk_backup_" + getCallingPackage());
        Metric bulkInsertMetric = MetricInfo.BULK_BACKUP_METRIC.getMetric();
        bulkInsertMetric.addAdditionalPivots("CallingPackage", getCallingPackage());
        mMetricsClient.recordCounter(bulkInsertMetric);
        // Returns how many rows the table wrote; any count other than filteredCvs.length is
        // recorded as a failed bulk insert, but the partial count is still used in the result.
        int numberSettingsInserted = baseTable.bulkInsert(getCallingPackage(), db, filteredCvs);
        if (numberSettingsInserted != filteredCvs.length) {
            mMetricsReporter.logCounterMetric(TAG, "db_bulk_insert_failed_" + baseTable.tableName);
            Metric metric = MetricInfo.DB_BULK_INSERT_FAILED_METRIC.getMetric();
            metric.addAdditionalPivots("TableName", baseTable.tableName);
            mMetricsClient.recordCounter(metric);
        } else {
            mMetricsReporter.logCounterMetric(TAG, "db_bulk_insert_success_" + baseTable.tableName);
            Metric metric = MetricInfo.DB_BULK_INSERT_SUCCESS_METRIC.getMetric();
            metric.addAdditionalPivots("TableName", baseTable.tableName);
            mMetricsClient.recordCounter(metric);
        }

        /*
         * The client is told that all settings succeeded only if every setting was backed up,
         * including the ones that were already backed up before (which were filtered in this
         * call), so the already backed up settings are added to the inserted count.
         */
        int totalNumberOfSettings = numberAlreadyBackedUpSettings + numberSettingsInserted;
        Log.i(TAG, "Number of settings passed : " + cvs.length + ". "
                + "Number of settings filtered for backup : " + filteredCvs.length + ". "
                + "Number of settings backed up : " + numberSettingsInserted);
        // Continuing the example, if all 3 filtered rows are written the caller gets 1 + 3 = 4,
        // the number of valid settings; a result below the number sent shows that some entries
        // were rejected or failed.
        return totalNumberOfSettings;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // The package check comes before URI resolution, so a foreign caller gets the exception
        // even for an unknown URI.
        if (!"com.amazon.tv.easyupgrade".equals(getCallingPackage())) {
            throw new UnsupportedOperationException("Query not supported for the requested URI: " + uri);
        }
        BaseTable baseTable = getTableForUri(uri);
        if (baseTable == null) {
            // getTableForUri performs logging
            return null;
        }
        // A readable database is enough for a query; the returned cursor comes straight from the
        // table and, per the provider contract, is closed by the caller.
        SQLiteDatabase db = mEasyUpgradeDbHelper.getReadableDatabase();
        if (db == null) {
            mMetricsReporter.logCounterMetric(TAG, "sqlite_exception_during_readable_db");
            mMetricsClient.recordCounter(MetricInfo.SQLITE_EXCEPTION_METRIC.getMetric("_during_readable_db"));
            return null;
        }
        return baseTable.query(db, projection, selection, selectionArgs, sortOrder);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        if (!"com.amazon.tv.easyupgrade".equals(getCallingPackage())) {
            throw new UnsupportedOperationException("Update not supported for the requested URI: " + uri);
        }
        BaseTable baseTable = getTableForUri(uri);
        if (baseTable == null) {
            // getTableForUri performs logging
            return 0;
        }
        SQLiteDatabase db = mEasyUpgradeDbHelper.getWritableDatabase();
        if (db == null) {
            mMetricsReporter.logCounterMetric(TAG, "sqlite_exception_during_writable_db");
            mMetricsClient.recordCounter(MetricInfo.SQLITE_EXCEPTION_METRIC.getMetric("_during_writable_db"));
            return 0;
        }
        // The URI only picks the table and adds no row filter, so the caller's selection alone
        // limits which rows change.
        return db.update(baseTable.tableName, values, selection, selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        if (!"com.amazon.tv.easyupgrade".equals(getCallingPackage())) {
            throw new UnsupportedOperationException("Delete not supported for the requested URI: " + uri);
        }
        BaseTable baseTable = getTableForUri(uri);
        if (baseTable == null) {
            // getTableForUri performs logging
            return 0;
        }
        SQLiteDatabase db = mEasyUpgradeDbHelper.getWritableDatabase();
        if (db == null) {
            return 0;
        }
        // As with update, only the selection limits the rows; SQLiteDatabase.delete with a null
        // selection removes every row of the table.
        return db.delete(baseTable.tableName, selection, selectionArgs);
    }

    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations) throws OperationApplicationException {
        SQLiteDatabase db = mEasyUpgradeDbHelper.getWritableDatabase();
        // With no database no operation runs, and an empty result array is returned.
        if (db == null) {
            return new ContentProviderResult[]{};
        }
        // super.applyBatch dispatches each operation back into this provider's insert, update and
        // delete. When these write through this same database, the transaction makes them commit
        // together, and if any operation throws, setTransactionSuccessful is skipped so
        // endTransaction rolls all of them back.
        db.beginTransaction();
        try {
            ContentProviderResult[] results = super.applyBatch(operations);
            db.setTransactionSuccessful();
            return results;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * The internal function to retrieve the appropriate {@link BaseTable} from the given {@link Uri}.
     *
     * @param uri The given URI
     * @return the table in the database or null if not found.
     */
    private BaseTable getTableForUri(Uri uri) {
        // getMatchId returns -1 for a URI no table recognises; any other value is an id the
        // helper's getTable understands.
        int matchId = EasyUpgradeTables.getMatchId(uri);
        if (matchId == -1) {
            mMetricsReporter.logCounterMetric(TAG, "backup_unsupported_uri");
            mMetricsClient.recordCounter(MetricInfo.UNSUPPORTED_URI_METRIC.getMetric());
            // Only the last path segment is logged, not the whole URI.
            Log.e(TAG, "Unsupported Uri; uri=" + uri.getLastPathSegment());
            return null;
        }
        BaseTable baseTable = mEasyUpgradeDbHelper.getTable(matchId);
        // A recognised id with no table behind it is reported with Log.wtf as an internal
        // inconsistency, yet still answered with null like an unknown URI.
        if (baseTable == null) {
            Log.wtf(TAG, "Failed to find associated table for matchId: " + matchId);
            return null;
        }
        return baseTable;
    }
}
