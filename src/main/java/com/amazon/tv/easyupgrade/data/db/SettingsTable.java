/*
 * Stores setting values keyed by name, dimension type and dimension key, together with version,
 * sync_pending and modified time columns. Single and batch writes both use REPLACE, so writing an
 * existing key replaces the whole row, and both log the calling package. insertRow reports its
 * outcome through the row URI it returns and never returns null.
 */
package com.amazon.tv.easyupgrade.data.db;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

import com.amazon.tv.easyupgrade.EUTag;
import com.amazon.tv.easyupgrade.Utils;
import com.amazon.tv.easyupgradelib.contract.EasyUpgradeContract;

import lombok.NonNull;

/**
 * Holds the list of settings registered across all clients of EasyUpgrade SDK.
 */
final class SettingsTable extends BaseTable {

  private static final String TAG = Utils.getSafeTag(SettingsTable.class.getSimpleName(), EUTag.BACKUP);

  /**
   * Rows written without dimension columns take the declared default type and key. sync_pending
   * starts at 1 and modified_time at the current Unix time in seconds, unless the caller supplies
   * them.
   */
  private static final String CREATE_TABLE = "CREATE TABLE "
      + EasyUpgradeTables.SETTINGS_TABLE.tableName
      + "("
      + "name TEXT NOT NULL,"
      + "value TEXT,"
      + "version TEXT NOT NULL,"
      + "dimension_type TEXT NOT NULL DEFAULT \"default\","
      + "dimension_key TEXT NOT NULL DEFAULT \"default\","
      + "sync_pending INTEGER NOT NULL DEFAULT 1,"
      + "modified_time INTEGER NOT NULL DEFAULT (strftime('%s','now')),"
      // Settings names are uniquely identified by their names, dimension_types and dimension_keys.
      + "PRIMARY KEY(" + "name,"
      + "dimension_type,"
      + "dimension_key" + ")" + ")";

  SettingsTable() {
    super(
        EasyUpgradeTables.SETTINGS_TABLE.tableName,
        EasyUpgradeContract.SettingEntry.CONTENT_URI,
        TAG);
  }

  @Override
  final void onCreate(@NonNull SQLiteDatabase db) {
    if (db == null) {
      throw new NullPointerException("db");
    }
    db.execSQL(CREATE_TABLE);
  }

  @Override
  public final Uri insertRow(
      final String packageName, @NonNull SQLiteDatabase db, @NonNull ContentValues contentValues) {
    if (db == null) {
      throw new NullPointerException("db");
    }
    if (contentValues == null) {
      throw new NullPointerException("contentValues");
    }

    Log.i(TAG, "Package: " + packageName + " settingName: " + contentValues.getAsString("name"));
    // REPLACE deletes the conflicting row before inserting, so any column missing from
    // contentValues goes back to its default. For example, an update that carries only name, value
    // and version sets sync_pending back to 1 and modified_time to now.
    if (super.insertRow(db, contentValues, SQLiteDatabase.CONFLICT_REPLACE) != null) {
      // The check skips building the debug message when DEBUG logging is off for this tag.
      if (Log.isLoggable(TAG, Log.DEBUG)) {
        Log.d(TAG, "settingName =  " + contentValues.getAsString("name") +
            ", settingValue = " + contentValues.getAsString("value") +
            " updated successfully");
      }
      // The returned URI ends in 0 on success and -1 on failure, not in the new row id, so callers
      // read the outcome from that last segment.
      return buildRowUri(0);
    }
    return buildRowUri(-1);
  }

  /**
   * Unlike the other tables, this method rejects a null packageName before anything is logged or
   * written.
   */
  @Override
  public final int bulkInsert(
      @NonNull final String packageName, @NonNull SQLiteDatabase db, @NonNull ContentValues[] contentValues) {
    if (packageName == null) {
      throw new NullPointerException("packageName");
    }
    if (db == null) {
      throw new NullPointerException("db");
    }
    if (contentValues == null) {
      throw new NullPointerException("contentValues");
    }

    Log.i(TAG, "bulkInsert settings from package: " + packageName);
    return super.bulkInsert(db, contentValues, SQLiteDatabase.CONFLICT_REPLACE);
  }

  /**
   * Upgrade and downgrade leave the schema unchanged.
   */
  @Override
  final void onUpgrade(@NonNull SQLiteDatabase db) {
    if (db == null) {
      throw new NullPointerException("db");
    }
  }

  @Override
  final void onDowngrade(@NonNull SQLiteDatabase db) {
    if (db == null) {
      throw new NullPointerException("db");
    }
  }
}
