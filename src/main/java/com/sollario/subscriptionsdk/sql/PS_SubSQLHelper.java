/*
 * Creates and manages the local SQLite file that holds the subscriptions table and the
 * single-editions table. onCreate builds both tables, and onUpgrade and removeAll drop both and
 * build them again, so any stored rows are lost. PS_SubsDataSource reads the columns by position,
 * so the column order in SUBSCRIPTIONS_DATABASE_CREATE must stay in step with its column array and
 * with cursorToSubscription.
 */
package com.sollario.subscriptionsdk.sql;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class PS_SubSQLHelper extends SQLiteOpenHelper {

	  public static final String TABLE_SUBSCRIPTIONS = "tblsubscriptions";
	  public static final String COLUMN_ID = "id";
	  public static final String COLUMN_PRODUCT_ID = "product_id";
	  public static final String COLUMN_GOOGLE_TOKEN = "google_token";
	  public static final String COLUMN_NAME = "name";
	  public static final String COLUMN_PUB_GUID = "pub_guid";
	  public static final String COLUMN_EXPIRY = "expiry";
	  public static final String COLUMN_USER_ID = "user_id";
	  
	  public static final String TABLE_SINGLE_EDITIONS = "tblsingleeditions";
	  public static final String COLUMN_EDITION_GUID = "edition_guid";

	  private static final String DATABASE_NAME = "sollario_subscriptions.db";
	  private static final int DATABASE_VERSION = 1;
	  
	  /**
	   * Every column except id is not null, so an insert with a null field fails in the insert
	   * call instead of storing a partial row.
	   */
	  private static final String SUBSCRIPTIONS_DATABASE_CREATE = 
			  "create table " + TABLE_SUBSCRIPTIONS + "( " + COLUMN_ID 
		        + " integer primary key autoincrement, " 
		        + COLUMN_PRODUCT_ID + " text not null, " 
		        + COLUMN_GOOGLE_TOKEN + " text not null, " 
		        + COLUMN_PUB_GUID + " text not null, " 
		        + COLUMN_NAME  + " text not null, " 
		        + COLUMN_USER_ID + " text not null, " 
		        + COLUMN_EXPIRY  + " text not null);";
	  
	  private static final String SINGLE_EDITIONS_DATABASE_CREATE = 
			  "create table " + TABLE_SINGLE_EDITIONS + "( " + COLUMN_ID 
		        + " integer primary key autoincrement, " 
		        + COLUMN_PRODUCT_ID + " text not null, " 
		        + COLUMN_EDITION_GUID + " text not null, " 
		        + COLUMN_PUB_GUID + " text not null, " 
		        + COLUMN_USER_ID + " text not null, " 
		        + COLUMN_NAME  + " text not null);";
	  
	  
	  public PS_SubSQLHelper(Context context) {
	    super(context, DATABASE_NAME, null, DATABASE_VERSION);
	  }

	  @Override
	  public void onCreate(SQLiteDatabase database) {
	    database.execSQL(SUBSCRIPTIONS_DATABASE_CREATE);
	    database.execSQL(SINGLE_EDITIONS_DATABASE_CREATE);
	  }

	  @Override
	  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		  // Any version change throws away all cached purchases rather than migrating them; the
		  // next verification rebuilds the cache from the server.
		  db.execSQL("DROP TABLE IF EXISTS " + TABLE_SUBSCRIPTIONS);
		  db.execSQL("DROP TABLE IF EXISTS " + TABLE_SINGLE_EDITIONS);
		  onCreate(db);
	  }

	/**
	 * Does the same as onUpgrade, but on demand, so the caller can wipe both tables without a
	 * version change.
	 */
	public void removeAll(SQLiteDatabase database) {
		database.execSQL("DROP TABLE IF EXISTS " + TABLE_SUBSCRIPTIONS);
		database.execSQL("DROP TABLE IF EXISTS " + TABLE_SINGLE_EDITIONS);
		onCreate(database);
	} 
}
