/*
 * Connects the robotmedia BillingController to the SDK's billing-ready and purchase listeners. The
 * constructor first picks a user name, using the first device account or a fallback constant. It
 * then registers an anonymous observer that forwards every callback to a private handler here, and
 * starts the billing and subscription support checks. Readiness is reported only once the
 * subscription check succeeds. restoreTransactions holds one listener until the restore callback
 * arrives and then drops it. destroy unregisters the observer.
 */
package com.sollario.subscriptionsdk.google;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;

import com.sollario.subscriptionsdk.PS_BillingManager;
import com.sollario.subscriptionsdk.PS_Misc;
import com.sollario.subscriptionsdk.TXLogger;

import net.robotmedia.billing.BillingController;
import net.robotmedia.billing.BillingRequest;
import net.robotmedia.billing.helper.AbstractBillingObserver;
import net.robotmedia.billing.model.Transaction;

public class PS_GoogleBillingManager extends PS_BillingManager {

	private static String TAG = "PS_GoogleBillingManager";
	
	/**
	 * Fallback user id, used when no device account is found or the account lookup throws.
	 */
	private static final String DEFAULT_USER = "GOOGLE_PLAY_DEFAULT_USER";
	
	private PS_Misc.TransactionRestoreListener mTransactionRestoreListener;
		
	private AbstractBillingObserver mGoogleBillingObserver;

	public PS_GoogleBillingManager(Activity context, PS_Misc.BillingReadyListener billingReadyListener, PS_Misc.ItemPurchaseListener itemPurchaseListener){
		super(context,billingReadyListener, itemPurchaseListener);
		
		// Set before the lookup so that an empty account list or an exception still leaves a
		// non-null user for onBillingReady and onItemPurchased.
		mCurrentUser = DEFAULT_USER;

		// Any exception from the account lookup is swallowed, and construction goes on with the
		// default user.
		try
		{
			AccountManager manager = (AccountManager) context.getSystemService(Context.ACCOUNT_SERVICE);
			Account[] list = manager.getAccounts();
			if(list != null && list.length > 0)
				mCurrentUser = list[0].name;
		}
		catch(Exception ex)
		{}

		// Each override only forwards to the same-named private method on the enclosing manager,
		// so all handling logic stays in this class.
		mGoogleBillingObserver = new AbstractBillingObserver(mContext) {
			@Override
			public void onBillingChecked(boolean supported) {
				PS_GoogleBillingManager.this.onBillingChecked(supported);
			}

			@Override
			public void onPurchaseStateChanged(String itemId, Transaction.PurchaseState response,
											   String purchase_token, String order_id) {
				PS_GoogleBillingManager.this.onPurchaseStateChanged(itemId, response, purchase_token, order_id);
			}

			@Override
			public void onRequestPurchaseResponse(String itemId, BillingRequest.ResponseCode response) {
				PS_GoogleBillingManager.this.onRequestPurchaseResponse(itemId, response);
			}

			@Override
			public void onSubscriptionChecked(boolean supported) {
				PS_GoogleBillingManager.this.onSubscriptionChecked(supported);
			}

			@Override
			public void onTransactionsRestored() {
				PS_GoogleBillingManager.this.onTransactionsRestored();
			}

			@Override
			public void onRemoteException() {
				PS_GoogleBillingManager.this.onRemoteException();
			}
		};
	    // The observer is registered before the two checks are started, so their results have a
	    // receiver.
	    BillingController.registerObserver(mGoogleBillingObserver);
	    BillingController.checkBillingSupported(mContext);
	    BillingController.checkSubscriptionSupported(mContext);
	}

	/**
	 * Only an unsupported result is acted on here; readiness is reported from
	 * onSubscriptionChecked.
	 */
	private void onBillingChecked(boolean supported) {
		TXLogger.recordActivity(mContext,"onBillingChecked, supported="+supported);
		if(mBillingReadyListener != null) {
			if(!supported){
				mBillingReadyListener.onBillingNotSupported();
			}
		}		
	}

    private void onRemoteException() {
        if(mItemPurchaseListener != null){
            mItemPurchaseListener.onPurchaseFailed();
        }
    }

	private void onPurchaseStateChanged(String itemId, Transaction.PurchaseState response, String purchase_token, String order_id) {
		TXLogger.recordActivity(mContext,"ItemID: "+itemId+", Response: "+response.toString()+", Token: "+purchase_token+", Order ID: "+order_id);

		if(mItemPurchaseListener != null){
			// EXPIRED and REFUNDED are passed on as purchases together with the token, CANCELLED
			// becomes a failure, and any other state is ignored.
			if (response == Transaction.PurchaseState.PURCHASED || response == Transaction.PurchaseState.EXPIRED || response == Transaction.PurchaseState.REFUNDED) {
                mItemPurchaseListener.onItemPurchased(mCurrentUser, itemId, purchase_token);
			} else if(response == Transaction.PurchaseState.CANCELLED) {
				if(mItemPurchaseListener != null){
					mItemPurchaseListener.onPurchaseFailed();
				}
			}
		}
	}

	private void onRequestPurchaseResponse(String itemId, BillingRequest.ResponseCode response) {
		TXLogger.recordActivity(mContext,"onRequestPurchaseResponse, itemID: "+itemId+", ResponseCode:" +response.toString());
		// Every response code other than RESULT_OK is reported as a failed purchase; success is
		// left to onPurchaseStateChanged.
		if(response != BillingRequest.ResponseCode.RESULT_OK){
			if(mItemPurchaseListener != null){
				mItemPurchaseListener.onPurchaseFailed();
			}
		}
	}

	private void onSubscriptionChecked(boolean supported) {
		TXLogger.recordActivity(mContext,"onSubscriptionChecked, supported="+supported);
		if(mBillingReadyListener != null) {
			if(supported){
				// Readiness carries the resolved user name, and only then does the base class's
				// onProductsReady run.
				mBillingReadyListener.onBillingReady(mCurrentUser);
				onProductsReady();
			} else {
				mBillingReadyListener.onBillingNotSupported();
			}
		}		
	}
	
	@Override
	public void restoreTransactions(PS_Misc.TransactionRestoreListener transactionRestoreListener) {
		TXLogger.recordActivity(mContext,"restoreTransactions");
		// Replaces any listener from an earlier request that has not yet completed.
		mTransactionRestoreListener = transactionRestoreListener;
		BillingController.restoreTransactions(mContext);
	}

	@Override
	public void onTransactionsRestored() {
		TXLogger.recordActivity(mContext,"onTransactionsRestored");
		if(mTransactionRestoreListener != null){
			mTransactionRestoreListener.onTransactionsRestored();			
		}
		// Cleared after one notification, so a later restore callback with no new request notifies
		// nobody.
		mTransactionRestoreListener = null;
	}

	@Override
	public void destroy(){
		mTransactionRestoreListener = null;
		// Unregistering stops BillingController from delivering further callbacks to this manager.
		BillingController.unregisterObserver(mGoogleBillingObserver);
		mGoogleBillingObserver = null;
	}

    @Override
    public void requestSubscriptionPurchase(String sku) {
		TXLogger.recordActivity(mContext,"requestSubscriptionPurchase: "+sku);
		BillingController.requestSubscription(mContext, sku);
    }

    @Override
    public void requestEditionPurchase(String sku) {
        BillingController.requestPurchase(mContext, sku);
    }
}
