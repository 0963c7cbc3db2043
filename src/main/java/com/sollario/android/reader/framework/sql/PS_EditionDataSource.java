/*
 * Stores the reader's downloaded editions and saved pages in SQLite through the helper's two
 * tables, and turns their rows into model objects. Every public method calls open() first, so
 * callers need no setup, and a database closed by destroy() is reopened on the next call. Reads
 * use the fixed column arrays, and cursorToEdition and cursorToPage read those columns by
 * position, so the arrays and the index-based readers must change together. List reads sort by the
 * autoincrement id. Single reads match on guid and take the first row.
 */
package com.sollario.android.reader.framework.sql;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.sollario.android.reader.framework.sql.models.PS_EditionModel;
import com.sollario.android.reader.framework.sql.models.PS_PageModel;
import com.sollario.subscriptionsdk.sql.IndexedHashMap;

import java.util.ArrayList;

/**
 * Wraps tbleditions (downloaded and downloading editions) and tblpages (saved pages). Rows are
 * read in the order they were added.
 */
public class PS_EditionDataSource {

	  // Database fields
	  private SQLiteDatabase database;
	  /**
	   * Building the helper creates no file; the database is created or opened on the first
	   * getWritableDatabase() call in open().
	   */
	  private PS_EditionSQLHelper dbHelper;
	  /**
	   * Order must match the indexes read in cursorToEdition and cursorToPage.
	   */
	  private String[] allColumnsEdition = { PS_EditionSQLHelper.COLUMN_GUID, PS_EditionSQLHelper.COLUMN_PUB_GUID, PS_EditionSQLHelper.COLUMN_NAME, PS_EditionSQLHelper.COLUMN_PAGE_COUNT, PS_EditionSQLHelper.COLUMN_DOWNLOAD_STATE, PS_EditionSQLHelper.COLUMN_DOWNLOAD_PROGRESS, PS_EditionSQLHelper.COLUMN_LAST_MODIFIED };
	  private String[] allColumnsPage = { PS_EditionSQLHelper.COLUMN_GUID, PS_EditionSQLHelper.COLUMN_EDITION_GUID, PS_EditionSQLHelper.COLUMN_PUB_GUID, PS_EditionSQLHelper.COLUMN_PAGE, PS_EditionSQLHelper.COLUMN_NAME };

	  public PS_EditionDataSource(Context context) {
	    dbHelper = new PS_EditionSQLHelper(context);
	  }

	  public void open() throws SQLException {
		  // Reopens after destroy() has closed the helper, because the closed handle reports
		  // isOpen() false; otherwise the existing handle is reused.
		  if (database == null || !database.isOpen())
		  {
			  database = dbHelper.getWritableDatabase();
		  }
	  }

	  public void destroy() {
	    // Closing the helper closes the shared database handle, but the object stays usable
	    // because every later call goes through open() again.
	    dbHelper.close();
	  }

	  /**
	   * Adds an edition as queued (state 0) with its progress unknown (-1).
	   */
	  public void createEdition(String guid, String pubGuid, String name, int pageCount) {
	    open();
	    ContentValues values = new ContentValues();
	    values.put(PS_EditionSQLHelper.COLUMN_GUID, guid);
	    values.put(PS_EditionSQLHelper.COLUMN_PUB_GUID, pubGuid);
	    values.put(PS_EditionSQLHelper.COLUMN_NAME, name);
	    values.put(PS_EditionSQLHelper.COLUMN_PAGE_COUNT, pageCount);
	    values.put(PS_EditionSQLHelper.COLUMN_DOWNLOAD_STATE, 0);
	    values.put(PS_EditionSQLHelper.COLUMN_DOWNLOAD_PROGRESS, -1);
	    // last_modified is left out, so it stays null until updateEdition writes one. guid has no
	    // unique constraint, so calling this twice with the same guid adds a second row. A null
	    // guid, publication guid or name breaks a not null column; insert then returns -1 and
	    // nothing is stored.
	    database.insert(PS_EditionSQLHelper.TABLE_EDITIONS, null, values);
	  }

	  /**
	   * Writes the edition's state, progress and Last-Modified to its row.
	   */
	  public void updateEdition(PS_EditionModel edition) {
	    open();
	    ContentValues values = new ContentValues();
	    values.put(PS_EditionSQLHelper.COLUMN_DOWNLOAD_STATE, edition.download_state);
	    values.put(PS_EditionSQLHelper.COLUMN_DOWNLOAD_PROGRESS, edition.downloadProgress);
	    values.put(PS_EditionSQLHelper.COLUMN_LAST_MODIFIED, edition.lastModified);
	    // Name, publication and page count are not touched. A guid with no row updates nothing and
	    // reports no error.
	    database.update(PS_EditionSQLHelper.TABLE_EDITIONS, values, PS_EditionSQLHelper.COLUMN_GUID + " = ?", new String[]{ edition.guid });
	  }

	  public void deleteEdition(String guid) {
	    open();
	    database.delete(PS_EditionSQLHelper.TABLE_EDITIONS, PS_EditionSQLHelper.COLUMN_GUID + " = ?", new String[]{ guid });
	  }

	  /**
	   * Keyed by edition guid, in the order the editions were added.
	   */
	  public IndexedHashMap<String, PS_EditionModel> getEditions() {
		  open();
		  IndexedHashMap<String, PS_EditionModel> editions = new IndexedHashMap<String, PS_EditionModel>();
		  // Ordering by the autoincrement id is what makes the map follow the order in which rows
		  // were added.
		  Cursor cursor = database.query(PS_EditionSQLHelper.TABLE_EDITIONS, allColumnsEdition, null, null, null, null, PS_EditionSQLHelper.COLUMN_ID);
		  // On an empty table moveToFirst() fails and isAfterLast() is already true, so the loop
		  // does not run and an empty map is returned.
		  cursor.moveToFirst();
		  while (!cursor.isAfterLast()) {
			  PS_EditionModel edition = cursorToEdition(cursor);
			  editions.put(edition.guid, edition);
			  cursor.moveToNext();
		  }
		  cursor.close();
		  return editions;
	  }

	  /**
	   * Null when the edition has no row.
	   */
	  public PS_EditionModel getEdition(String guid) {
		  open();
		  PS_EditionModel edition = null;
		  // No ordering is given, so if several rows share the guid, only the first row SQLite
		  // yields is read.
		  Cursor cursor = database.query(PS_EditionSQLHelper.TABLE_EDITIONS, allColumnsEdition, PS_EditionSQLHelper.COLUMN_GUID + " = ?", new String[]{ guid }, null, null, null);
		  if (cursor.moveToFirst()) {
			  edition = cursorToEdition(cursor);
		  }
		  cursor.close();
		  return edition;
	  }

	  public void createPage(String guid, String eguid, String pubGuid, int page, String name) {
	    open();
	    ContentValues values = new ContentValues();
	    values.put(PS_EditionSQLHelper.COLUMN_GUID, guid);
	    values.put(PS_EditionSQLHelper.COLUMN_EDITION_GUID, eguid);
	    values.put(PS_EditionSQLHelper.COLUMN_PUB_GUID, pubGuid);
	    values.put(PS_EditionSQLHelper.COLUMN_PAGE, page);
	    values.put(PS_EditionSQLHelper.COLUMN_NAME, name);
	    // As with editions, page guids are not unique, and a null in any not null column leaves
	    // the row uninserted.
	    database.insert(PS_EditionSQLHelper.TABLE_PAGES, null, values);
	  }

	  public void deletePage(String guid) {
	    open();
	    database.delete(PS_EditionSQLHelper.TABLE_PAGES, PS_EditionSQLHelper.COLUMN_GUID + " = ?", new String[]{ guid });
	  }

	  public ArrayList<PS_PageModel> getAllPages() {
		  open();
		  ArrayList<PS_PageModel> pages = new ArrayList<PS_PageModel>();
		  // Rows come back in id order, which is the order pages were saved; an empty table gives
		  // an empty list.
		  Cursor cursor = database.query(PS_EditionSQLHelper.TABLE_PAGES, allColumnsPage, null, null, null, null, PS_EditionSQLHelper.COLUMN_ID);
		  cursor.moveToFirst();
		  while (!cursor.isAfterLast()) {
			  pages.add(cursorToPage(cursor));
			  cursor.moveToNext();
		  }
		  cursor.close();
		  return pages;
	  }

	  /**
	   * Null when the page has no row.
	   */
	  public PS_PageModel getPage(String guid) {
		  open();
		  PS_PageModel page = null;
		  Cursor cursor = database.query(PS_EditionSQLHelper.TABLE_PAGES, allColumnsPage, PS_EditionSQLHelper.COLUMN_GUID + " = ?", new String[]{ guid }, null, null, null);
		  if (cursor.moveToFirst()) {
			  page = cursorToPage(cursor);
		  }
		  cursor.close();
		  return page;
	  }

	  private PS_EditionModel cursorToEdition(Cursor cursor) {
		  PS_EditionModel edition = new PS_EditionModel();
		  // Indexes 0 to 6 follow allColumnsEdition: guid, publication guid, name, page count,
		  // state, progress, last modified.
		  edition.guid = cursor.getString(0);
		  edition.pubGuid = cursor.getString(1);
		  edition.name = cursor.getString(2);
		  edition.pageCount = cursor.getInt(3);
		  edition.download_state = cursor.getInt(4);
		  edition.downloadProgress = cursor.getInt(5);
		  // last_modified may be null in the table, and getString then returns null.
		  edition.lastModified = cursor.getString(6);
		  return edition;
	  }

	  private PS_PageModel cursorToPage(Cursor cursor) {
		  PS_PageModel page = new PS_PageModel();
		  // Indexes 0 to 4 follow allColumnsPage.
		  page.guid = cursor.getString(0);
		  page.eguid = cursor.getString(1);
		  page.pubGuid = cursor.getString(2);
		  page.page = cursor.getInt(3);
		  page.name = cursor.getString(4);
		  return page;
	  }
}
