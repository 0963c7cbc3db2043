/*
 * Abstract base for store billing back ends. Subclasses implement the purchase and restore calls
 * and call onProductsReady once products are loaded. requestProductVerify either runs its listener
 * at once or holds it until then. The base keeps the activity, the two listeners passed in and the
 * current user id for subclasses to fill.
 */
package com.sollario.subscriptionsdk;

import android.app.Activity;

public abstract class PS_BillingManager {
	protected Activity mContext;
	protected String mCurrentUser;
	protected PS_Misc.BillingReadyListener mBillingReadyListener;
	protected PS_Misc.ItemPurchaseListener mItemPurchaseListener;
	private boolean mReady = false;
	private PS_Misc.ReadyListener mReadyListener;
	
	public PS_BillingManager(Activity context, PS_Misc.BillingReadyListener billingReadyListener, PS_Misc.ItemPurchaseListener itemPurchaseListener)
	{
		mContext = context;
		mBillingReadyListener = billingReadyListener;
		mItemPurchaseListener = itemPurchaseListener;
	}
	
	public abstract void onTransactionsRestored();
	public abstract void requestSubscriptionPurchase(String item_id);
	public abstract void requestEditionPurchase(String edition_id);
	public abstract void restoreTransactions(PS_Misc.TransactionRestoreListener tr);
	
	public void requestProductVerify(PS_Misc.ReadyListener readyListener)
	{
		if(mReady)
		{
			readyListener.onReady();
		}
		else
		{
			// Only one pending listener is held, so a second call before readiness replaces the
			// first.
			mReadyListener = readyListener;
		}
	}
	
	protected void onProductsReady()
	{
		mReady = true;
		if(mReadyListener != null)
		{
			mReadyListener.onReady();
			mReadyListener = null;
		}
	}
	
	protected void destroy()
	{
		mContext = null;
		mBillingReadyListener = null;
		mItemPurchaseListener = null;
	}
	
	public String getCurrentUser()
	{
		return mCurrentUser;
	}
}
