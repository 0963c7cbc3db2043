/*
 * Groups the callback interfaces shared by the billing managers and the subscription manager.
 * Readiness, purchase, revoke, restore, access and product-lookup results each arrive through one
 * of these.
 */
package com.sollario.subscriptionsdk;

import com.sollario.subscriptionsdk.models.PS_SubscriptionProduct;

import java.util.ArrayList;

public class PS_Misc {	
	public interface SubscriptionsVerifiedListener
	{
		void onSubscriptionsVerified();
	}
	
	public interface PurchaseListener
	{
		void onPurchaseSuccess();
		void onPurchaseFail();
	}
	
	public interface SubsObserver
	{
		void onSubsUpdated();
	}
	
	public interface ReadyListener
	{
		void onReady();
	}
	
	public interface TransactionRestoreListener
	{
		void onTransactionsRestored();
	}

	public interface ItemPurchaseListener
	{
		/**
		 * Passes the user, item and purchase token, which PS_SubscriptionManager stores locally
		 * and sends for server verification.
		 */
		public void onItemPurchased(String user_id, String item_id, String purchase_token);
		public void onItemRevoked(String user_id, String item_id, String purchase_token);
		public void onPurchaseFailed();
	}

	public interface BillingReadyListener
	{
		/**
		 * The user id reported here becomes the current user for the local subscription store.
		 */
		public void onBillingReady(String user_id);
		public void onBillingNotSupported();
	}
	
	public interface GetProductListener
	{
		public void onSuccess(String product_id);
		public void onFail();
	}

	public interface GetProductsListener
	{
		public void onSuccess(ArrayList<PS_SubscriptionProduct> products);
		public void onFail();
	}

	public interface GetAccessListener
	{
		public void onAccessGranted();
		public void onAccessDenied();
	}
}
