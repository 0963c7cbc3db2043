/*
 * Reads and writes cached subscription purchases in the SQLite tables built by PS_SubSQLHelper. It
 * keeps an in-memory map of the current user's rows, keyed by publication guid. Every create,
 * delete or removeAll reloads that map through notifyChange, so getSubscriptions always reflects
 * the last write made through this class. Each public database method first calls open, which
 * reopens the database after a close.
 */
package com.sollario.subscriptionsdk.sql;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.sollario.subscriptionsdk.models.PS_SubscriptionPurchase;

public class PS_SubsDataSource {

	  // Database fields
	  private SQLiteDatabase database;
	  private PS_SubSQLHelper dbHelper;
	  /**
	   * Cached map of the current user's rows; it is null until the first getSubscriptions call or
	   * write.
	   */
	  private IndexedHashMap<String, PS_SubscriptionPurchase> subscriptions;
	  private String mCurrentUser;
	  private String[] allColumnsSingleEdition = { PS_SubSQLHelper.COLUMN_ID, PS_SubSQLHelper.COLUMN_PRODUCT_ID, PS_SubSQLHelper.COLUMN_EDITION_GUID, PS_SubSQLHelper.COLUMN_PUB_GUID, PS_SubSQLHelper.COLUMN_USER_ID, PS_SubSQLHelper.COLUMN_NAME};
	  private String[] allColumnsSubscription = { PS_SubSQLHelper.COLUMN_ID, PS_SubSQLHelper.COLUMN_PRODUCT_ID, PS_SubSQLHelper.COLUMN_GOOGLE_TOKEN, PS_SubSQLHelper.COLUMN_PUB_GUID,PS_SubSQLHelper.COLUMN_NAME, PS_SubSQLHelper.COLUMN_USER_ID, PS_SubSQLHelper.COLUMN_EXPIRY};

	  public PS_SubsDataSource(Context context, String currentUser) {
	    dbHelper = new PS_SubSQLHelper(context);
		mCurrentUser = currentUser;
	  }

	  /**
	   * Asks the helper for a writable database only when none is held or the held one has been
	   * closed.
	   */
	  public void open() throws SQLException {
		  if (database == null)
		  {
			  database = dbHelper.getWritableDatabase();
		  }
		  else if (!database.isOpen())
		  {
			  database = dbHelper.getWritableDatabase();
		  }
	  }

	  /**
	   * Closes the helper's database; a later open call fetches a new writable one.
	   */
	  public void destroy() {
	    dbHelper.close();
	  }

	  public PS_SubscriptionPurchase createSubscription(PS_SubscriptionPurchase sub) {
		  return createSubscription(sub.product_id, sub.google_token, sub.publication_guid, sub.publication_name, sub.user_id, sub.expiry);
	  }
	  
	  public PS_SubscriptionPurchase createSubscription(String product_id, String google_token, String pub_guid, String pub_name, String user_id, String expiry) {
	    open();
	    ContentValues values = new ContentValues();
	    values.put(PS_SubSQLHelper.COLUMN_PRODUCT_ID, product_id);
	    values.put(PS_SubSQLHelper.COLUMN_GOOGLE_TOKEN, google_token);
	    values.put(PS_SubSQLHelper.COLUMN_PUB_GUID, pub_guid);
	    values.put(PS_SubSQLHelper.COLUMN_NAME, pub_name);
	    values.put(PS_SubSQLHelper.COLUMN_USER_ID, user_id);
	    values.put(PS_SubSQLHelper.COLUMN_EXPIRY, expiry);
	    
	    long insertId = database.insert(PS_SubSQLHelper.TABLE_SUBSCRIPTIONS, null, values);
	    // Reads the inserted row back by its new id, so the returned object carries the
	    // database-assigned id.
	    Cursor cursor = database.query(PS_SubSQLHelper.TABLE_SUBSCRIPTIONS, allColumnsSubscription, PS_SubSQLHelper.COLUMN_ID + " = " + insertId, null, null, null, null);
	    cursor.moveToFirst();
	    PS_SubscriptionPurchase newSubscription = cursorToSubscription(cursor);
	    cursor.close();
	    notifyChange();
	    return newSubscription;
	  }
	
	/**
	 * Loads the map lazily on the first call and returns the same instance afterwards until a
	 * write replaces it.
	 */
	public IndexedHashMap<String, PS_SubscriptionPurchase> getSubscriptions() {
		if (subscriptions == null) {
			subscriptions = getAllSubscriptionsMap();
		}
		return subscriptions;
	}

	  /**
	   * Reads rows of every user without caching them. Keys are publication guids, so when two
	   * users hold the same guid, the row read later replaces the earlier one in the map.
	   */
	  public IndexedHashMap<String, PS_SubscriptionPurchase> getAllSubscriptionsMapAnyUser() {
		  open();
		  IndexedHashMap<String, PS_SubscriptionPurchase> subs = new IndexedHashMap<String, PS_SubscriptionPurchase>();

		  Cursor cursor = database.query(PS_SubSQLHelper.TABLE_SUBSCRIPTIONS, allColumnsSubscription, PS_SubSQLHelper.COLUMN_ID + " > 0 ", null, null, null, null);
		    cursor.moveToFirst();
		    while (!cursor.isAfterLast()) {
		    	PS_SubscriptionPurchase sub = cursorToSubscription(cursor);
		    	subs.put(sub.publication_guid, sub);
		      cursor.moveToNext();
		    }
		    // make sure to close the cursor
		    cursor.close();
		    return subs;
	  }
	  
	  private IndexedHashMap<String, PS_SubscriptionPurchase> getAllSubscriptionsMap() {
		  open();
		  IndexedHashMap<String, PS_SubscriptionPurchase> subs = new IndexedHashMap<String, PS_SubscriptionPurchase>();

		  // Only the current user's rows are read; String.valueOf turns a null user into the text
		  // "null" rather than passing null.
		  Cursor cursor = database.query(PS_SubSQLHelper.TABLE_SUBSCRIPTIONS, allColumnsSubscription, PS_SubSQLHelper.COLUMN_USER_ID + " = ?", new String[]{ String.valueOf(mCurrentUser) }, null, null, null);
		    cursor.moveToFirst();
		    while (!cursor.isAfterLast()) {
		    	PS_SubscriptionPurchase sub = cursorToSubscription(cursor);
		    	subs.put(sub.publication_guid, sub);
		      cursor.moveToNext();
		    }
		    // make sure to close the cursor
		    cursor.close();
		    return subs;
	  }
	  
	  public void deleteSubscriptionByToken(String google_token) {
		  notifyChange();
		    open();
		    String strFilter = PS_SubSQLHelper.COLUMN_GOOGLE_TOKEN + " = ?";
		    database.delete(PS_SubSQLHelper.TABLE_SUBSCRIPTIONS, strFilter, new String[]{ String.valueOf(google_token) });
		    notifyChange();
	  }
	  
	  /**
	   * Deletes every row for the given publication guid, for any user.
	   */
	  public void deleteSubscription(String guid) {
	    open();
	    String strFilter = PS_SubSQLHelper.COLUMN_PUB_GUID + " = ?";
	    database.delete(PS_SubSQLHelper.TABLE_SUBSCRIPTIONS, strFilter, new String[]{ String.valueOf(guid) });
	    notifyChange();
	  }
	  
	  public void deleteSubscription(long sub_id) {
	   	open();
	   	String strFilter = PS_SubSQLHelper.COLUMN_ID + " = '" + sub_id + "'";
	   	database.delete(PS_SubSQLHelper.TABLE_SUBSCRIPTIONS, strFilter, null);
	   	notifyChange();
	 }
	  
	  private void notifyChange() {
		this.subscriptions = getAllSubscriptionsMap();
	}
	  
	  /**
	   * The column indices follow the order of allColumnsSubscription. The method returns null
	   * when the cursor has no rows, for example when the read-back query in createSubscription
	   * finds nothing.
	   */
	  private PS_SubscriptionPurchase cursorToSubscription(Cursor cursor) {
		  
		  PS_SubscriptionPurchase sub = null;
		  if (cursor.getCount() > 0) {
			  sub = new PS_SubscriptionPurchase();
			  sub.id = cursor.getLong(0);
			  sub.product_id = cursor.getString(1);
			  sub.google_token = cursor.getString(2);
			  sub.publication_guid = cursor.getString(3);
			  sub.publication_name = cursor.getString(4);
			  sub.user_id = cursor.getString(5);
			  sub.expiry = cursor.getString(6);
		  }
		  return sub;
	  }

	/**
	 * Drops and rebuilds both tables, then reloads the cached map, which is now empty.
	 */
	public void removeAll() {
		open();
		dbHelper.removeAll(database);
		notifyChange();
	}
}
