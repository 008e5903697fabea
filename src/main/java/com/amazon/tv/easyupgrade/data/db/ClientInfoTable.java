/*
 * Keeps one row per client package, keyed by package name, with an integer contract column. Batch
 * inserts replace existing rows, while single inserts use the base class default of no conflict
 * handling.
 */
package com.amazon.tv.easyupgrade.data.db;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.amazon.tv.easyupgrade.EUTag;
import com.amazon.tv.easyupgrade.Utils;
import com.amazon.tv.easyupgradelib.contract.EasyUpgradeContract;

import lombok.NonNull;

/**
 * Holds the list of clients registered to EasyUpgrade database.
 */
final class ClientInfoTable extends BaseTable {

  private static final String TAG = Utils.getSafeTag(ClientInfoTable.class.getSimpleName(), EUTag.BACKUP);

  /**
   * package_name is the primary key, so each package has at most one row.
   */
  private static final String CREATE_TABLE = "CREATE TABLE "
      + EasyUpgradeTables.CLIENT_INFO_TABLE.tableName + "("
      + "package_name TEXT PRIMARY KEY NOT NULL,"
      + "contract INTEGER NOT NULL" + ")";

  ClientInfoTable() {
    super(
        EasyUpgradeTables.CLIENT_INFO_TABLE.tableName,
        EasyUpgradeContract.ClientInfoEntry.CONTENT_URI,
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
   * Leaves the schema unchanged; only the argument is checked.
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

  /**
   * REPLACE makes a repeated package overwrite its old row instead of failing. For example, a
   * second batch for the same package_name leaves one row holding the newer contract.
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
}
