/*
 * Names the edition and page tables and their columns, and creates both tables in one SQLite file
 * when the platform first opens it. Each table has an autoincrement id, which PS_EditionDataSource
 * sorts by to keep insertion order, and a guid column with no unique constraint. last_modified is
 * the only column that may be null.
 */
package com.sollario.android.reader.framework.sql;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class PS_EditionSQLHelper extends SQLiteOpenHelper {

	  public static final String TABLE_EDITIONS = "tbleditions";
	  public static final String COLUMN_ID = "id";
	  public static final String COLUMN_GUID = "guid";
	  public static final String COLUMN_PUB_GUID = "pub_guid";
	  public static final String COLUMN_NAME = "name";
	  public static final String COLUMN_PAGE_COUNT = "page_count";
	  public static final String COLUMN_DOWNLOAD_STATE = "download_state";
	  public static final String COLUMN_DOWNLOAD_PROGRESS = "download_progress";
	  public static final String COLUMN_LAST_MODIFIED = "last_modified";

	  public static final String TABLE_PAGES = "tblpages";
	  public static final String COLUMN_EDITION_GUID = "edition_guid";
	  public static final String COLUMN_PAGE = "page";

	  private static final String DATABASE_NAME = "sollario_editions.db";
	  /**
	   * Raising this makes the platform call onUpgrade on the next open, which discards all stored
	   * rows.
	   */
	  private static final int DATABASE_VERSION = 1;

	  private static final String EDITIONS_DATABASE_CREATE =
			  "create table " + TABLE_EDITIONS + "( " + COLUMN_ID
		        + " integer primary key autoincrement, "
		        + COLUMN_GUID + " text not null, "
		        + COLUMN_PUB_GUID + " text not null, "
		        + COLUMN_NAME + " text not null, "
		        + COLUMN_PAGE_COUNT + " integer not null, "
		        + COLUMN_DOWNLOAD_STATE + " integer not null, "
		        + COLUMN_DOWNLOAD_PROGRESS + " integer not null, "
		        + COLUMN_LAST_MODIFIED + " text);";

	  private static final String PAGES_DATABASE_CREATE =
			  "create table " + TABLE_PAGES + "( " + COLUMN_ID
		        + " integer primary key autoincrement, "
		        + COLUMN_GUID + " text not null, "
		        + COLUMN_EDITION_GUID + " text not null, "
		        + COLUMN_PUB_GUID + " text not null, "
		        + COLUMN_PAGE + " integer not null, "
		        + COLUMN_NAME + " text not null);";

	  public PS_EditionSQLHelper(Context context) {
	    super(context, DATABASE_NAME, null, DATABASE_VERSION);
	  }

	  /**
	   * Runs only when the database file does not yet exist, and creates both tables in the same
	   * call.
	   */
	  @Override
	  public void onCreate(SQLiteDatabase database) {
	    database.execSQL(EDITIONS_DATABASE_CREATE);
	    database.execSQL(PAGES_DATABASE_CREATE);
	  }

	  /**
	   * Drops both tables and recreates them empty, so every downloaded and saved record is lost.
	   * onCreate is reused so the schema is defined in one place.
	   */
	  @Override
	  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		  db.execSQL("DROP TABLE IF EXISTS " + TABLE_EDITIONS);
		  db.execSQL("DROP TABLE IF EXISTS " + TABLE_PAGES);
		  onCreate(db);
	  }
}
