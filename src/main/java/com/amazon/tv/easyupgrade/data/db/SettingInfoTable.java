/*
 * Keeps one row per setting name, holding its dimensions and owners text. Batch inserts replace
 * rows that have the same name, and single inserts keep the base class behavior of no conflict
 * handling. Upgrade and downgrade leave the schema unchanged.
 */
package com.amazon.tv.easyupgrade.data.db;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.amazon.tv.easyupgrade.EUTag;
import com.amazon.tv.easyupgrade.Utils;
import com.amazon.tv.easyupgradelib.contract.EasyUpgradeContract;

import lombok.NonNull;

/**
 * Holds the list of unique settings (with names and dimensions) registered across all clients of EasyUpgrade SDK.
 */
final class SettingInfoTable extends BaseTable {

  private static final String TAG = Utils.getSafeTag(SettingInfoTable.class.getSimpleName(), EUTag.BACKUP);

  /**
   * name is the key; dimensions may be null, but owners may not.
   */
  private static final String CREATE_TABLE = "CREATE TABLE "
      + EasyUpgradeTables.SETTING_INFO_TABLE.tableName + "("
      + "name TEXT PRIMARY KEY NOT NULL,"
      + "dimensions TEXT,"
      + "owners TEXT NOT NULL" + ")";

  SettingInfoTable() {
    super(
        EasyUpgradeTables.SETTING_INFO_TABLE.tableName,
        EasyUpgradeContract.SettingInfoEntry.CONTENT_URI,
        TAG);
  }

  @Override
  final void onCreate(@NonNull SQLiteDatabase db) {
    if (db == null) {
      throw new NullPointerException("db");
    }
    db.execSQL(CREATE_TABLE);
  }

  /**
   * With REPLACE, a batch row whose name already exists deletes the old row and inserts the new
   * one. The stored dimensions and owners therefore come entirely from the latest write and are
   * not merged with earlier values.
   */
  @Override
  public final int bulkInsert(
      final String packageName, @NonNull SQLiteDatabase db, @NonNull ContentValues[] contentValues) {
    if (db == null) {
      throw new NullPointerException("db");
    }
    if (contentValues == null) {
      throw new NullPointerException("contentValues");
    }

    return super.bulkInsert(db, contentValues, SQLiteDatabase.CONFLICT_REPLACE);
  }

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
