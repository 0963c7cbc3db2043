/*
 * Verifies the subscriptions cached for the current user against the server and keeps the
 * confirmed ones in this map, keyed by publication guid. verifyProducts reads the cached rows from
 * PS_SubsDataSource, sends each to API_Helper.verifySubscription, and stores or deletes rows as
 * results come back. A small countdown Semaphore fires the caller's listener once every row has
 * been skipped or answered. After destroy, callbacks no longer touch the map, the data source or
 * the listener.
 */
package com.sollario.subscriptionsdk.managers.standard;

import android.content.Context;

import com.sollario.httputils.PS_HttpUtils;
import com.sollario.subscriptionsdk.PS_Misc;
import com.sollario.subscriptionsdk.api.API_Helper;
import com.sollario.subscriptionsdk.models.PS_SubscriptionPurchase;
import com.sollario.subscriptionsdk.sql.IndexedHashMap;
import com.sollario.subscriptionsdk.sql.PS_SubsDataSource;

import java.util.LinkedHashMap;

public class PS_IAPSubManager extends LinkedHashMap<String, PS_SubscriptionPurchase>
{
	private static final long serialVersionUID = 1L;
	private boolean isDestroyed = false;
	private PS_SubsDataSource mDataSource;
	private Context mContext;
	private int mPlatform;
	private static String APP_SUBSCRIPTION = "00000000-0000-0000-0000-000000000000";
		
	public PS_IAPSubManager(PS_SubsDataSource dataSource, Context context, int platform)
	{
		mDataSource = dataSource;
		mContext = context;
		mPlatform = platform;
	}
	
	/**
	 * While the map holds an entry under APP_SUBSCRIPTION, every key reports as contained;
	 * otherwise lookup falls back to the normal key check.
	 */
	@Override
	public boolean containsKey(Object key)
	{		
		if (super.containsKey(APP_SUBSCRIPTION))
			return true;
		else
			return super.containsKey(key);
	}

	/**
	 * Later callbacks check isDestroyed before they touch the cleared context and data source.
	 */
	public void destroy() {
		isDestroyed = true;
		mContext = null;
		mDataSource = null;
	}
	
	private interface SemaphoreListener
	{
		public void onFinished();
	}
	
	/**
	 * A countdown that is not thread-safe. The listener fires once the count reaches zero or
	 * below, and fires at once from the constructor if the starting count is already zero or
	 * below.
	 */
	private class Semaphore
	{
		private int count;
		private SemaphoreListener listener;
		
		public Semaphore(int count, SemaphoreListener listener)
		{
			this.count = count;
			this.listener = listener;
			if (count <= 0)
				listener.onFinished();
		}
		
		public void count()
		{
			count--;
			if (count <= 0 && listener != null)
				listener.onFinished();
		}
	}
	
	/**
	 * If there is no network, the listener is called straight away and the cached rows are left as
	 * they are.
	 */
	public void verifyProducts(final PS_Misc.SubscriptionsVerifiedListener subscriptionsVerifiedListener, final String currentUser) {
		if (!PS_HttpUtils.isNetworkAvailable(mContext))
		{
			if (!isDestroyed)
				subscriptionsVerifiedListener.onSubscriptionsVerified();
			return;	
		}
			
		final IndexedHashMap<String, PS_SubscriptionPurchase> unverifiedSubscriptions = mDataSource.getSubscriptions();
		// With 3 cached rows, one of which belongs to another user on platform 2, the count drops
		// from 3 to 2 in the loop. The two server replies then bring it to 0, which fires the
		// listener.
		int count = unverifiedSubscriptions.size();
		Semaphore semaphore = new Semaphore(count, new SemaphoreListener() {

			@Override
			public void onFinished() {
				if (!isDestroyed)
					subscriptionsVerifiedListener.onSubscriptionsVerified();
			}
		});
		for (int i=0; i < unverifiedSubscriptions.size(); i++) {
			final PS_SubscriptionPurchase unverifiedSubscription = unverifiedSubscriptions.getByIndex(i);
			
			
			/****
			 *  Subscriptions of another user are skipped,
			 *  unless the platform is 0, where every subscription is verified
			 */
			if (!unverifiedSubscription.user_id.equals(currentUser) && mPlatform != 0) {
				semaphore.count();
				continue;
			}
			
			
			// Each reply arrives through its own callback. The outer loop does not wait, so
			// replies can come back in any order.
			API_Helper.verifySubscription(unverifiedSubscription.product_id, unverifiedSubscription.user_id, unverifiedSubscription.google_token, mPlatform, mContext, new API_Helper.VerifySubscriptionListener() {

				@Override
				public void onVerified(PS_SubscriptionPurchase verifiedSubscription) {
					if (!isDestroyed)
					{
						if (verifiedSubscription != null) {
							put(verifiedSubscription.publication_guid, verifiedSubscription);
							// When the server returns a new token, the old row is removed through
							// the long-id overload and the verified purchase is inserted as a new
							// row.
							if (!verifiedSubscription.google_token.equals(unverifiedSubscription.google_token)){
								// Cache locally to allow usage
								mDataSource.deleteSubscription(unverifiedSubscription.id);
								mDataSource.createSubscription(verifiedSubscription);
							}
						} else {
							// Subscription no longer valid. Remove from cache
							mDataSource.deleteSubscription(unverifiedSubscription.id);
						}
						semaphore.count();
					}	
				}
			});
		}
	}
}
