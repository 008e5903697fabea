/*
 * Opens the easyupgrade.db database at version 1 and owns one instance of each table class, stored
 * at the index of its enum ordinal. The SQLiteOpenHelper callbacks pass through to every table, so
 * onCreate builds all three schemas, and upgrades and downgrades reach each table in turn.
 * getTable maps a URI match id to its table. getWritableDatabase returns the database, or null if
 * it cannot be opened.
 */
package com.amazon.tv.easyupgrade.data.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.amazon.tv.easyupgrade.EUTag;
import com.amazon.tv.easyupgrade.Utils;

import lombok.NonNull;

/**
 * Manages all the {@link BaseTable} in EasyUpgrade database.
 */
public final class EasyUpgradeDbHelper extends SQLiteOpenHelper {

  /**
   * volatile lets the double-checked lock in getInstance publish a fully built helper to other
   * threads.
   */
  private static volatile EasyUpgradeDbHelper sInstance;

  private static final String TAG = Utils.getSafeTag(EasyUpgradeDbHelper.class.getSimpleName(), EUTag.BACKUP);
  // All settings provided across dataproviders and registered are stored in SETTINGS_TABLE.
  // CLIENT_INFO_TABLE holds list of all clients registered to EUSDK.
  // SETTING_INFO_TABLE holds settings names and their dimension types
  private final BaseTable[] mTables;

  private EasyUpgradeDbHelper(@NonNull Context context) {
    super(context, "easyupgrade.db", null, 1);
    if (context == null) {
      throw new NullPointerException("context");
    }
    // Each slot's index is the enum ordinal, which is the same number the URI matcher returns, so
    // getTable can index the array directly.
    mTables = new BaseTable[EasyUpgradeTables.getTableCount()];
    mTables[EasyUpgradeTables.SETTINGS_TABLE.ordinal()] = new SettingsTable();
    mTables[EasyUpgradeTables.CLIENT_INFO_TABLE.ordinal()] = new ClientInfoTable();
    mTables[EasyUpgradeTables.SETTING_INFO_TABLE.ordinal()] = new SettingInfoTable();
  }

  /**
   * The first caller's context builds the single instance; later calls return that instance and
   * ignore their context.
   */
  public static EasyUpgradeDbHelper getInstance(@NonNull Context context) {
    if (context == null) {
      throw new NullPointerException("context");
    }
    if (sInstance == null) {
      synchronized (EasyUpgradeDbHelper.class) {
        if (sInstance == null) {
          sInstance = new EasyUpgradeDbHelper(context);
        }
      }
    }
    return sInstance;
  }

  @Override
  public final void onCreate(@NonNull SQLiteDatabase db) {
    if (db == null) {
      throw new NullPointerException("db");
    }
    Log.i(TAG, "onCreate");
    for (BaseTable table : mTables) {
      table.onCreate(db);
    }
  }

  @Override
  public final void onConfigure(@NonNull SQLiteDatabase db) {
    if (db == null) {
      throw new NullPointerException("db");
    }
    // onConfigure runs before onCreate and onUpgrade, so write-ahead logging is on from the
    // connection's first use.
    db.enableWriteAheadLogging();
  }

  @Override
  public final void onUpgrade(@NonNull SQLiteDatabase db, int oldVersion, int newVersion) {
    if (db == null) {
      throw new NullPointerException("db");
    }
    Log.i(TAG, "onUpgrade");
    for (BaseTable table : mTables) {
      table.onUpgrade(db);
    }
  }

  @Override
  public final void onDowngrade(@NonNull SQLiteDatabase db, int oldVersion, int newVersion) {
    if (db == null) {
      throw new NullPointerException("db");
    }
    Log.i(TAG, "onDowngrade");
    for (BaseTable table : mTables) {
      table.onDowngrade(db);
    }
  }

  public final BaseTable getTable(int matchId) {
    EasyUpgradeTables tableEnum = EasyUpgradeTables.getTableEnum(matchId);
    // A match id that has no enum constant, such as the matcher's NO_MATCH of -1, gives null.
    return tableEnum != null ? mTables[tableEnum.ordinal()] : null;
  }

  /**
   * Returns null instead of throwing when the database cannot be opened, so callers must check the
   * result.
   */
  @Override
  public final SQLiteDatabase getWritableDatabase() {
    SQLiteDatabase db = null;
    try {
      db = super.getWritableDatabase();
    } catch (SQLiteException e) {
      Log.e(TAG, "Exception occurred while getting writable database.", e);
    }
    return db;
  }
}
