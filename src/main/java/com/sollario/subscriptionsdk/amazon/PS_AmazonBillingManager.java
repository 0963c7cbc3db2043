/*
 * Drives Amazon in-app subscription billing through one observer registered with
 * PurchasingManager, whose callbacks form a chain: SDK available, then a user id request, then
 * paged purchase-update requests that start from an offset stored per user. Each subscription
 * receipt is reported to the purchase listener as purchased or revoked. Once the last page
 * arrives, onProductsReady and any restore listener are called. A purchase goes through an item
 * data request first, then a purchase request, and a successful subscription purchase triggers
 * another purchase-update request. The offset lives under the key "offset" in a preferences file
 * named by the user id.
 */
package com.sollario.subscriptionsdk.amazon;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.amazon.inapp.purchasing.GetUserIdResponse;
import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.ItemDataResponse;
import com.amazon.inapp.purchasing.Offset;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.PurchasingObserver;
import com.amazon.inapp.purchasing.Receipt;
import com.amazon.inapp.purchasing.SubscriptionPeriod;
import com.sollario.subscriptionsdk.PS_BillingManager;
import com.sollario.subscriptionsdk.PS_Misc;
import com.sollario.subscriptionsdk.PS_SubscriptionManager;
import com.sollario.subscriptionsdk.TXLogger;

import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This class controls the in app billing service for Amazon Market
 */
public class PS_AmazonBillingManager extends PS_BillingManager {

	/**
	 * Log tag used only by onPurchaseResponse.
	 */
	private static final String TAG = "amazon";
	/**
	 * Preferences key holding the serialized Offset of the last purchase-updates page saved for a
	 * user.
	 */
	private static final String OFFSET = "offset";
	/**
	 * Set by restoreTransactions and cleared by destroy; it is notified when a purchase-updates
	 * sequence ends or the user id request fails.
	 */
	private PS_Misc.TransactionRestoreListener mTransactionRestoreListener;

	/**
	 * Constructor
	 * This sets up the billing manager
	 */
	public PS_AmazonBillingManager(Activity context, PS_Misc.BillingReadyListener billingReadyListener, PS_Misc.ItemPurchaseListener itemPurchaseListener) {
		super(context,billingReadyListener,itemPurchaseListener);
		// All Amazon responses arrive through this anonymous observer, so each request method
		// below only starts a request and its outcome is handled in one of these callbacks.
		PurchasingManager.registerObserver(new PurchasingObserver(context) {
			@Override
			public void onSdkAvailable(boolean isSandboxMode) {
				// Global flag that API_Helper reads to pick the stage URL instead of the
				// production URL.
				PS_SubscriptionManager.SANDBOX = isSandboxMode;
				PurchasingManager.initiateGetUserIdRequest();
			}

			@Override
			public void onGetUserIdResponse(GetUserIdResponse getUserIdResponse) {
				if (getUserIdResponse.getUserIdRequestStatus() == GetUserIdResponse.GetUserIdRequestStatus.SUCCESSFUL) {

					String userId = getUserIdResponse.getUserId();
					// Remembered for clearOffset and for the purchase-updates request that follows
					// a successful purchase.
					mCurrentUser = userId;

					if(mBillingReadyListener!=null) {
						mBillingReadyListener.onBillingReady(userId);
					}

					//retrieve purchase updates that have occurred while the application was offline
					Offset offset = getOffset(userId);
					// On a user's first run no offset is stored, so getOffset returns
					// Offset.BEGINNING and every past update is fetched.
					PurchasingManager.initiatePurchaseUpdatesRequest(offset);

				} else {
					if(mBillingReadyListener!=null) {
						mBillingReadyListener.onBillingNotSupported();
					}
					// Even when the user id cannot be obtained, the ready and restore callbacks
					// still fire, so anything waiting on them is released.
					onProductsReady();
					if(mTransactionRestoreListener!=null){
						mTransactionRestoreListener.onTransactionsRestored();
					}
				}
			}

			@Override
			public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse purchaseUpdatesResponse) {
				// Stays true unless another page is requested below, so completion is signalled
				// only once, on the final page.
				boolean finished = true;
				String thisPurchaseUser = purchaseUpdatesResponse.getUserId();
				TXLogger.recordActivity(mContext,"UserID: "+thisPurchaseUser);
				SharedPreferences.Editor editor = getSharedPreferences(thisPurchaseUser).edit();

				// Revoked SKUs are reported for every response status, with a null token because
				// there is no receipt.
				for(String sku : purchaseUpdatesResponse.getRevokedSkus()) {
					TXLogger.recordActivity(mContext,"Item Revoked: "+sku);
					mItemPurchaseListener.onItemRevoked(thisPurchaseUser,sku,null);
				}

				// Only SUCCESSFUL is handled; any other status leaves the stored offset unchanged
				// and falls through to the completion step.
				switch (purchaseUpdatesResponse.getPurchaseUpdatesRequestStatus()) {
					case SUCCESSFUL:
						List<Receipt> receipts = new LinkedList<Receipt>();
						for(Receipt receipt : purchaseUpdatesResponse.getReceipts()) {
							String sku = receipt.getSku();
							TXLogger.recordActivity(mContext,"Receipt: "+receipt.toString());
							TXLogger.recordActivity(mContext,"Type: "+receipt.getItemType());
							TXLogger.recordActivity(mContext,"SKU: "+sku);
							switch(receipt.getItemType()) {
								case SUBSCRIPTION:
									SubscriptionPeriod subscriptionPeriod = receipt.getSubscriptionPeriod();
									Date startDate = subscriptionPeriod.getStartDate();
									Date endDate = subscriptionPeriod.getEndDate(); // null if the subscription is ongoing; otherwise end of subscription period
									String receiptID = receipt.getPurchaseToken();
									receiptID = receiptID.replace("\n","");
									TXLogger.recordActivity(mContext,"endDate: "+endDate);
									TXLogger.recordActivity(mContext,"token: "+receiptID);

									// A null end date means the subscription is still running, so
									// it counts as purchased; a set end date means the period
									// ended, so it is reported as revoked with its token.
									if(endDate==null) {

										mItemPurchaseListener.onItemPurchased(thisPurchaseUser,sku,receiptID);
									} else {
										mItemPurchaseListener.onItemRevoked(thisPurchaseUser,sku,receiptID);
									}

									break;
								default:
									// Receipts that are not subscriptions are skipped without any
									// callback.
									continue;
							}
						}
						Offset newOffset = purchaseUpdatesResponse.getOffset();
						// Saved after each successful page so the next user id response resumes
						// from here; commit writes synchronously before the next page is
						// requested.
						editor.putString(OFFSET, newOffset.toString());
						editor.commit();

						if (purchaseUpdatesResponse.isMore()) {
							// The new offset continues the sequence, and this callback runs again
							// for the next page.
							PurchasingManager.initiatePurchaseUpdatesRequest(newOffset);
							finished = false;
						}
						break;
				}

				if(finished){
					onProductsReady();
					if(mTransactionRestoreListener!=null){
						mTransactionRestoreListener.onTransactionsRestored();
					}
				}
			}

			@Override
			public void onPurchaseResponse(PurchaseResponse purchaseResponse) {

				Log.i(TAG, "onPurchaseResponse");
				TXLogger.recordActivity(mContext,"onPurchaseResponse: "+purchaseResponse.toString());

				if(!purchaseResponse.getUserId().equals(mCurrentUser)) {
					//handle case where on boot the on status update is
					//being called for previous user
				}

				switch (purchaseResponse.getPurchaseRequestStatus()) {
					case SUCCESSFUL:
						Receipt receipt = purchaseResponse.getReceipt();
						switch(receipt.getItemType()) {
							case SUBSCRIPTION:

								// No purchase callback is made here; the new receipt is picked up
								// by the purchase-updates request and reported through
								// onPurchaseUpdatesResponse.
								Offset offset = getOffset(mCurrentUser);
								PurchasingManager.initiatePurchaseUpdatesRequest(offset);
								break;
						}

						break;
					// This case falls through with FAILED and INVALID_SKU, so all three report
					// onPurchaseFailed.
					case ALREADY_ENTITLED:
						//Entitlement for the requested item already exists for this
						//requested same item id
					case FAILED:
						//Due to some error Amazon could not process this purchase.
					case INVALID_SKU:
						//The store does not have any information on the requested item.
						if(mItemPurchaseListener!=null){
							mItemPurchaseListener.onPurchaseFailed();
						}
						break;
				}
			}

			@Override
			public void onItemDataResponse(ItemDataResponse itemDataResponse) {
				switch (itemDataResponse.getItemDataRequestStatus()) {

					// If any requested SKU is unavailable, the purchase is treated as failed and
					// no purchase request starts.
					case SUCCESSFUL_WITH_UNAVAILABLE_SKUS:
						if(mItemPurchaseListener!=null){
							mItemPurchaseListener.onPurchaseFailed();
						}
						break;
					case SUCCESSFUL:
						Map<String,Item> items = itemDataResponse.getItemData();

						// A purchase request starts for each returned item; with the single-SKU
						// set built by requestSubscriptionPurchase, that is one request.
						for(String key : items.keySet()) {
							Item i = items.get(key);
							PurchasingManager.initiatePurchaseRequest(i.getSku());
						}
						break;

					case FAILED:
						if(mItemPurchaseListener!=null){
							mItemPurchaseListener.onPurchaseFailed();
						}
						break;
				}
			}
		});
	}

	@Override
	public void restoreTransactions(PS_Misc.TransactionRestoreListener transactionRestoreListener){
		TXLogger.recordActivity(mContext,"Start Restore");
		// This listener is called later from an observer callback, not from this method.
		this.mTransactionRestoreListener = transactionRestoreListener;
		// Clearing the stored offset for mCurrentUser first makes the following updates start from
		// Offset.BEGINNING, so every subscription receipt is reported again.
		clearOffset();
		PurchasingManager.initiateGetUserIdRequest();
	}

	@Override
	public void onTransactionsRestored() {
		TXLogger.recordActivity(mContext,"Finish Restore");
	}

	@Override
	public void destroy(){
		// Only the restore listener is dropped, so later update responses no longer notify it.
		this.mTransactionRestoreListener = null;
	}

	/**
	 * Requests the item data for the given subscription; the purchase
	 * request is started once the item data response arrives.
	 *
	 * @param subscriptionId
	 */
	@Override
	public void requestSubscriptionPurchase(String subscriptionId) {

		TXLogger.recordActivity(mContext,"Request subscription purchase: "+subscriptionId);

		Set<String> productSkus = new HashSet<String>();
		productSkus.add(subscriptionId);
		// Only item data is requested here; onItemDataResponse starts the actual purchase.
		PurchasingManager.initiateItemDataRequest(productSkus);
	}

	@Override
	public void requestEditionPurchase(String editionProductID) {
		//TODO In-App-Editions
	}


	private Offset getOffset(String userId) {
		final SharedPreferences prefs =
				mContext.getApplicationContext().getSharedPreferences(userId, Context.MODE_PRIVATE);
		// Offset.BEGINNING in string form is the default, so a user with no saved offset starts
		// from the first update.
		final String offset = prefs.getString(OFFSET, Offset.BEGINNING.toString());

		return Offset.fromString(offset);
	}

	private void clearOffset(){
		final SharedPreferences prefs =
				mContext.getApplicationContext().getSharedPreferences(mCurrentUser, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.remove(OFFSET);
		editor.commit();
	}

	private SharedPreferences getSharedPreferences(String userId) {
		// Opens the same per-user preferences file that getOffset reads, and is used to write the
		// new offset.
		return mContext.getSharedPreferences(userId, Context.MODE_PRIVATE);
	}
}
