/*
 * Base class for the database tables. Each subclass supplies its table name, content URI and log
 * tag, creates its schema in onCreate, and may override the public insert methods to choose a
 * conflict algorithm. The public insertRow and bulkInsert check their arguments, then delegate to
 * package-private versions that run the SQLite inserts. Those versions log failures instead of
 * throwing and turn row ids into content URIs through buildRowUri. query reads the same table.
 */
package com.amazon.tv.easyupgrade.data.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

import lombok.NonNull;

public abstract class BaseTable {

  @NonNull
  public final String tableName;
  @NonNull
  private final Uri tableContentUri;
  @NonNull
  private final String tag;

  public BaseTable(@NonNull String tableName, @NonNull Uri contentUri, @NonNull String tag) {
    if (tableName == null) {
      throw new NullPointerException("tableName");
    }
    if (contentUri == null) {
      throw new NullPointerException("tableContentUri");
    }
    if (tag == null) {
      throw new NullPointerException("tag");
    }
    this.tableName = tableName;
    this.tableContentUri = contentUri;
    this.tag = tag;
  }

  @NonNull
  public final Uri buildRowUri(long rowId) {
    // Appends the row id as the last path segment. For example, id 5 gives the content URI
    // followed by /5, and a negative id is appended unchanged.
    return Uri.withAppendedPath(tableContentUri, String.valueOf(rowId));
  }

  /**
   * The helper calls this once per table when the database file is first created, and
   * implementations run their CREATE TABLE here.
   */
  abstract void onCreate(@NonNull SQLiteDatabase db);

  abstract void onUpgrade(@NonNull SQLiteDatabase db);

  abstract void onDowngrade(@NonNull SQLiteDatabase db);

  public Uri insertRow(
      final String packageName, @NonNull SQLiteDatabase db, @NonNull ContentValues contentValues) {
    if (db == null) {
      throw new NullPointerException("db");
    }
    if (contentValues == null) {
      throw new NullPointerException("contentValues");
    }
    return insertRow(db, contentValues, SQLiteDatabase.CONFLICT_NONE);
  }

  final Uri insertRow(
      @NonNull SQLiteDatabase db,
      @NonNull ContentValues contentValues,
      int conflictAlgorithm) {
    if (db == null) {
      throw new NullPointerException("db");
    }
    if (contentValues == null) {
      throw new NullPointerException("contentValues");
    }

    // insertWithOnConflict returns -1 on failure. A caught exception leaves row at -1, so both
    // kinds of failure give a null result.
    long row = -1;
    try {
      row = db.insertWithOnConflict(tableName, null, contentValues, conflictAlgorithm);
    } catch (Exception e) {
      Log.wtf(tag, "Exception occurred while inserting row into table: " + tableName, e);
    }
    return row == -1 ? null : buildRowUri(row);
  }

  public int bulkInsert(
      final String packageName, @NonNull SQLiteDatabase db, @NonNull
      ContentValues[] contentValues) {
    if (db == null) {
      throw new NullPointerException("db");
    }
    if (contentValues == null) {
      throw new NullPointerException("contentValues");
    }
    return bulkInsert(db, contentValues, SQLiteDatabase.CONFLICT_NONE);
  }

  /**
   * Runs every insert in one transaction so the batch commits together. A row that fails, by
   * returning -1 or by throwing, is logged and skipped while the other rows still commit. For
   * example, three values with one rejected return 2.
   */
  final int bulkInsert(@NonNull SQLiteDatabase db, @NonNull ContentValues[] contentValues,
      int conflictAlgorithm) {
    if (db == null) {
      throw new NullPointerException("db");
    }
    if (contentValues == null) {
      throw new NullPointerException("contentValues");
    }

    int numberOfRowsInserted = 0;
    try {
      // A non-exclusive begin lets readers keep working under the write-ahead logging that the
      // helper turns on.
      db.beginTransactionNonExclusive();
      for (ContentValues value : contentValues) {
        try {
          long row = db.insertWithOnConflict(tableName, null, value, conflictAlgorithm);
          if (row != -1) {
            numberOfRowsInserted++;
          }
        } catch (Exception e) {
          Log.wtf(tag, "Exception occurred while inserting into table: " + tableName, e);
        }
      }
      db.setTransactionSuccessful();
    } catch (Exception e) {
      Log.wtf(tag, "Exception occurred while bulk insert.", e);
      // The transaction is not marked successful, so nothing is kept.
      return 0;
    } finally {
      db.endTransaction();
    }
    return numberOfRowsInserted;
  }

  /**
   * Returns a cursor over this table with no GROUP BY or HAVING; the caller owns the cursor and
   * must close it.
   */
  public final Cursor query(
      @NonNull SQLiteDatabase db,
      String[] projection,
      String selection,
      String[] selectionArgs,
      String sortOrder) {
    if (db == null) {
      throw new NullPointerException("db");
    }
    return db
        .query(tableName, projection, selection, selectionArgs, null, null, sortOrder);
  }
}
