/*
 * Lists the three tables with their SQL names. It maps content URIs under one authority to a
 * table, using each constant's ordinal as the match code.
 */
package com.amazon.tv.easyupgrade.data.db;

import android.content.UriMatcher;
import android.net.Uri;

import lombok.NonNull;

/**
 * Enumerations of all the tables and provides {@link android.content.UriMatcher} functionality.
 */
public enum EasyUpgradeTables {
  SETTINGS_TABLE("setting"),
  CLIENT_INFO_TABLE("client_info"),
  SETTING_INFO_TABLE("setting_info");

  /**
   * Cached once, since values() returns a new array on every call.
   */
  private static final EasyUpgradeTables[] TABLES = EasyUpgradeTables.values();

  final String tableName;

  EasyUpgradeTables(String tableName) {
    this.tableName = tableName;
  }

  private static final UriMatcher URI_MATCHER;

  static {
    URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    // The match codes are ordinals, so a result from getMatchId can go straight into getTableEnum.
    URI_MATCHER.addURI("com.amazon.tv.easyupgrade", "setting", SETTINGS_TABLE.ordinal());
    URI_MATCHER.addURI("com.amazon.tv.easyupgrade", "setting_info", SETTING_INFO_TABLE.ordinal());
    URI_MATCHER.addURI("com.amazon.tv.easyupgrade", "client_info", CLIENT_INFO_TABLE.ordinal());
  }

  static int getTableCount() {
    return TABLES.length;
  }

  public static int getMatchId(@NonNull Uri uri) {
    if (uri == null) {
      throw new NullPointerException("uri");
    }
    return URI_MATCHER.match(uri);
  }
  /**
   * Returns null for any value outside 0 to count minus 1, including -1 for an unmatched URI.
   */
  public static EasyUpgradeTables getTableEnum(int tableEnumOrdinal) {
    if (tableEnumOrdinal >= 0 && tableEnumOrdinal < TABLES.length) {
      return TABLES[tableEnumOrdinal];
    }
    return null;
  }
}
