/*
 * Coordinates subscription access for one activity. The constructor picks the Google or Amazon
 * billing manager and wraps the caller's billing listener, so that billing readiness creates the
 * data source, login, legacy and in-app managers for the reported user. initialize then runs the
 * legacy, in-app and login checks one after another, and each callback re-enters initialize until
 * all flags are set. Purchases reported by the billing manager are stored, verified through
 * API_Helper, granted and broadcast to observers. A count of outstanding requests decides when a
 * restore finishes. destroy sets a flag that stops later callbacks and releases each manager.
 */
package com.sollario.subscriptionsdk;

import android.app.Activity;

import com.sollario.subscriptionsdk.amazon.PS_AmazonBillingManager;
import com.sollario.subscriptionsdk.api.API_Helper;
import com.sollario.subscriptionsdk.google.PS_GoogleBillingManager;
import com.sollario.subscriptionsdk.managers.legacy.PS_LegacyManager;
import com.sollario.subscriptionsdk.managers.login.PS_LoginManager;
import com.sollario.subscriptionsdk.managers.standard.PS_IAPSubManager;
import com.sollario.subscriptionsdk.models.PS_EditionPurchase;
import com.sollario.subscriptionsdk.models.PS_SubscriptionPurchase;
import com.sollario.subscriptionsdk.sql.IndexedHashMap;
import com.sollario.subscriptionsdk.sql.PS_SubsDataSource;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class PS_SubscriptionManager{
    public static boolean SANDBOX = false;
    public static final int GOOGLE = 0;
    public static final int AMAZON = 1;
	private String mBundleID;
	private Activity mContext;
	private PS_SubsDataSource mDataSource;
	private PS_BillingManager mBillingManager;
	private PS_LoginManager mLoginManager;
	private PS_IAPSubManager mIAPSubManager;
	private LinkedHashMap<String, PS_EditionPurchase> mSingleEditions = new LinkedHashMap<String, PS_EditionPurchase>();
	private String mCurrentUser;
	/**
	 * mOutstandingRequests counts purchase verifications still awaiting a reply; a pending restore
	 * completes only when it is zero or below.
	 */
	private int mPlatform, mOutstandingRequests = 0;
	/**
	 * Each flag marks one finished stage of initialize, and a set flag makes initialize skip that
	 * stage on re-entry.
	 */
	private boolean mLegacyCheck = false, mSubcheck = false,  mLoginCheck = false;
	private PS_Misc.SubscriptionsVerifiedListener mSubscriptionsVerifiedListener;
	private PS_Misc.PurchaseListener mCurrentPurchaseListener;
	private PS_Misc.TransactionRestoreListener mTransactionRestoreListener;
	/**
	 * Null until the billing manager answers, then true or false, so callers of isBillingAvailable
	 * must handle null.
	 */
	private Boolean mBillingAvailable;
	private PS_LegacyManager mLegacyManager;
	private static String TAG = "PS_SubscriptionManager";
	private boolean mSkipLegacy = false;
	
	/**
	 * Default login manager class, replaced in the constructor when a class is given. It is
	 * instantiated reflectively, so it needs an accessible no-argument constructor.
	 */
	protected Class mLoginManagerClass = PS_LoginManager.class;
			
	public PS_LoginManager getLoginManager() {
		return mLoginManager;
	}

	public PS_SubscriptionManager(final Activity context, int platform, String bundleID, boolean skipLegacy, Class loginManagerClass, final PS_Misc.BillingReadyListener billingReadyListener)
	{
		mSkipLegacy = skipLegacy;
		mContext = context;
		mPlatform = platform;
		mBundleID = bundleID;
		
		// Wraps the caller's listener so the managers exist before the caller hears the billing
		// result.
		PS_Misc.BillingReadyListener thisBillingReaderListener = new PS_Misc.BillingReadyListener(){

			@Override
			public void onBillingReady(String user_id) {
				mBillingAvailable = true;
				onBillingIntialized(user_id);
				if(billingReadyListener != null) billingReadyListener.onBillingReady(user_id);
			}

			@Override
			public void onBillingNotSupported() {
				mBillingAvailable = false;
				// Without billing support the managers are still built, using an empty user id.
				onBillingIntialized("");
				if(billingReadyListener != null) billingReadyListener.onBillingNotSupported();
			}
			
		};
		
		if(loginManagerClass != null) mLoginManagerClass = loginManagerClass;

		// A platform other than GOOGLE or AMAZON leaves mBillingManager null, and purchase and
		// restore requests then do nothing.
		switch(mPlatform)
		{
			case GOOGLE:
				// mItemPurchaseListener is declared further down, but as a field initializer it is
				// already set when the constructor body runs.
				mBillingManager =  new PS_GoogleBillingManager(context, thisBillingReaderListener, mItemPurchaseListener);
			break;
			case AMAZON:
				mBillingManager =  new PS_AmazonBillingManager(context, thisBillingReaderListener, mItemPurchaseListener);
			break;
		}
	}
	
	public Boolean isBillingAvailable()
	{
		return mBillingAvailable;
	}
	
	private void onBillingIntialized(String user_id)
	{
		mCurrentUser = user_id;
		mDataSource = new PS_SubsDataSource(mContext, mCurrentUser);
		
		// If the class cannot be instantiated, the error is printed and mLoginManager stays null,
		// while the legacy and in-app managers are still built.
		try {
			mLoginManager = (PS_LoginManager) mLoginManagerClass.newInstance();
			mLoginManager.initialise(mContext);
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		mLegacyManager = new PS_LegacyManager(mContext, mBundleID);
		
		mIAPSubManager = new PS_IAPSubManager(mDataSource, mContext, mPlatform);
	}

	private PS_Misc.ItemPurchaseListener mItemPurchaseListener = new PS_Misc.ItemPurchaseListener() {
		@Override
		public void onItemPurchased(final String user_id, final String product_id, final String purchase_token) {
			if(!isDestroyed)
			{
				//Make sure the current user is set
				if(mCurrentUser == null) mCurrentUser = mBillingManager.getCurrentUser();
				
				// The purchase is saved with empty fields before the request, so a record exists
				// while verification is pending.
				if(mDataSource != null) mDataSource.createSubscription(product_id, purchase_token, "", "", user_id, "");
				
				// Incremented before each request and decremented in its reply. Example: two
				// purchases give 2, and only the second reply, bringing it to 0, ends a pending
				// restore.
				mOutstandingRequests++;
				
				API_Helper.verifySubscription(product_id, user_id, purchase_token, mPlatform, mContext, new API_Helper.VerifySubscriptionListener() {
					@Override
					public void onVerified(final PS_SubscriptionPurchase subscription) {
						if(!isDestroyed)
						{
							if(subscription != null)
							{
								if(mDataSource != null)
								{
									// Replaces the row found by the verified Google token with the
									// full verified record.
									mDataSource.deleteSubscriptionByToken(subscription.google_token);
									mDataSource.createSubscription(subscription);
								}
								
								/*
								 * Only grant the subscription when it belongs to the current user
								 */
								if(mCurrentUser.equals(user_id)) mIAPSubManager.put(subscription.publication_guid, subscription);
								notifyObservers();
								if(mCurrentPurchaseListener != null) mCurrentPurchaseListener.onPurchaseSuccess();
							}
							else
							{
								// A failed verification removes the record that was saved before
								// the request.
								if(mDataSource != null) mDataSource.deleteSubscriptionByToken(purchase_token);
								if(mCurrentPurchaseListener != null) mCurrentPurchaseListener.onPurchaseFail();
							}
							mOutstandingRequests--;
							if(mTransactionRestoreListener != null && mOutstandingRequests <= 0)
							{
								mTransactionRestoreListener.onTransactionsRestored();
								mTransactionRestoreListener = null;
							}
						}
					}
					
				});		
			}
		}

		@Override
		public void onItemRevoked(String user_id, String item_id, String token) {
			// A revocation without a token leaves the store untouched, and the in-memory grant is
			// not changed here.
			if(token != null)
			{
				if(mDataSource != null) mDataSource.deleteSubscriptionByToken(token);
			}
		}

		@Override
		public void onPurchaseFailed() {
			if(mCurrentPurchaseListener != null) mCurrentPurchaseListener.onPurchaseFail();
		}
		
	};
	
	/**
	 * Stores the final listener and waits for the billing manager to report its products ready
	 * before starting the check chain.
	 */
	public void initialize(final PS_Misc.SubscriptionsVerifiedListener subscriptionsVerifiedListener)
	{
		mSubscriptionsVerifiedListener = subscriptionsVerifiedListener;
		mBillingManager.requestProductVerify(new PS_Misc.ReadyListener()
		{
			@Override
			public void onReady() {
				initialize();
			}
		});
	}
	
	/**
	 * Each call runs the first unfinished stage, and that stage's callback sets its flag and calls
	 * back in. With skipLegacy false, the stages run legacy, then in-app verify, then login, and
	 * the listener fires on the fourth call.
	 */
	public void initialize()
	{
		if(!isDestroyed)
		{
			// Re-read on every pass, so each stage uses the billing manager's latest value.
			mCurrentUser = mBillingManager.getCurrentUser();
			
			if(!mLegacyCheck && !mSkipLegacy)
			{
				mLegacyManager.doLegacyCheck(new PS_Misc.SubscriptionsVerifiedListener(){
					@Override
					public void onSubscriptionsVerified() {
						mLegacyCheck = true;
						initialize();
					}
				});
			}
			else if(!mSubcheck)
			{
				mIAPSubManager.verifyProducts(new PS_Misc.SubscriptionsVerifiedListener(){
					@Override
					public void onSubscriptionsVerified() {
						mSubcheck = true;
						initialize();
					}
				}, mCurrentUser);
			}	
			else if(!mLoginCheck)
			{
				mLoginManager.doLoginCheck(new PS_Misc.SubscriptionsVerifiedListener(){
					@Override
					public void onSubscriptionsVerified() {
						mLoginCheck = true;
						initialize();
					}
				});
			}			
			else
			{
				// Also fires on any later call, since all three flags stay set.
				mSubscriptionsVerifiedListener.onSubscriptionsVerified();
			}
		}
	}
	
	public boolean doesAppUseSubscription()
	{
		// False until billing initialises, because the in-app manager is created there.
		return (mIAPSubManager != null && !mIAPSubManager.isEmpty());
	}
	
	public void requestSubscriptionPurchase(String itemId, PS_Misc.PurchaseListener purchaseListener)
	{
		if(mBillingManager != null) 
		{
			// Only one purchase listener is kept, so a new request redirects the callbacks of any
			// earlier one.
			mCurrentPurchaseListener = purchaseListener;
			mBillingManager.requestSubscriptionPurchase(itemId);
		}
	}
	
	public void clearPurchaseListener()
	{
		mCurrentPurchaseListener = null;
	}
	
	public void restoreTransactions(PS_Misc.TransactionRestoreListener transactionRestoreListener)
	{
		if(mBillingManager != null) 
		{
			mTransactionRestoreListener = transactionRestoreListener;
			mBillingManager.restoreTransactions(new PS_Misc.TransactionRestoreListener(){

				@Override
				public void onTransactionsRestored() {
					if(!isDestroyed)
					{
						switch(mPlatform)
						{
							case GOOGLE:
								// On Google, the restore ends here only if no verification is
								// pending; otherwise the reply that brings the count to zero ends
								// it.
								if(mOutstandingRequests <= 0 && mTransactionRestoreListener != null)
								{
									mTransactionRestoreListener.onTransactionsRestored();
									mTransactionRestoreListener = null;
								}
							break;
								
							case AMAZON:
								// On Amazon, the restore ends at once and marks the in-app check
								// done, so initialize skips that stage.
								mSubcheck = true;
								if(mTransactionRestoreListener != null)
								{
									mTransactionRestoreListener.onTransactionsRestored();
									mTransactionRestoreListener = null;
								}
							break;
						}
					}
				}
			});
		}
	}
		
	/**
	 * Checks sources in this order and grants on the first match: legacy, in-app and login by
	 * lower-cased publication id, then login credit and single editions by the unchanged edition
	 * id.
	 */
	public void requestPermission(String publicationGuid, String editionGuid, PS_Misc.GetAccessListener getAccessListener)
	{
		publicationGuid = publicationGuid.toLowerCase();
		if(mLegacyManager.containsKey(publicationGuid))
		{
			getAccessListener.onAccessGranted();
		}
		else if(mIAPSubManager.containsKey(publicationGuid))
		{
			getAccessListener.onAccessGranted();
		}
		else if(mLoginManager.containsKey(publicationGuid))
		{
			getAccessListener.onAccessGranted();
		}
		else if(mLoginManager.containsCredit(editionGuid))
		{
			getAccessListener.onAccessGranted();
		}
		else if(mSingleEditions.containsKey(editionGuid))
		{
			getAccessListener.onAccessGranted();
		}
		else
		{
			getAccessListener.onAccessDenied();
		}
	}
	
	public boolean isEditionPurchased(String edition_guid)
	{
		// Checks editions only; publication-level subscriptions are not consulted.
		return (mLoginManager.containsCredit(edition_guid) || mSingleEditions.containsKey(edition_guid));
	}

	/**
	 * The class has no removal, so an added observer stays registered for the life of this object.
	 */
	private ArrayList<PS_Misc.SubsObserver> mObservers = new ArrayList<PS_Misc.SubsObserver>();
	
	public void addObserver(PS_Misc.SubsObserver observer)
	{
		mObservers.add(observer);
	}
	
	private void notifyObservers()
	{
		for (PS_Misc.SubsObserver observer : mObservers) observer.onSubsUpdated();
	}
	
	public void simulatePuchase(String item_id, String purchase_token)
	{
		// Verifies the token under the fixed user "testuser" and grants on success, without
		// storing the record or checking the current user or the destroyed flag.
		API_Helper.verifySubscription(item_id, "testuser", purchase_token, mPlatform, mContext, new API_Helper.VerifySubscriptionListener() {
			@Override
			public void onVerified(PS_SubscriptionPurchase subscription) {
				if(subscription != null)
				{
					mIAPSubManager.put(subscription.publication_guid, subscription);
					notifyObservers();
				}
			}
		});
	}
	
	public void getAmazonProduct(PS_Misc.GetProductListener listener)
	{
		// Both product lookups pass the bundle id to API_Helper, which reports through the given
		// listener.
		API_Helper.getAmazonProduct(mBundleID, mContext, listener);
	}
	
	public void getGoogleProducts(PS_Misc.GetProductsListener listener)
	{
		API_Helper.getGoogleProducts(mBundleID, mContext, listener);
	}
	
	private boolean isDestroyed = false;
	
	public void destroy()
	{
		// Set first, so that later verification, restore and initialize callbacks return early.
		isDestroyed = true;
		mContext = null;
		
		// Each manager is destroyed before its reference is cleared. The null checks cover
		// managers that billing never got to create.
		if(mBillingManager != null) mBillingManager.destroy();
		mBillingManager = null;
		
		if(mDataSource != null) mDataSource.destroy();
		mDataSource = null;
		
		if(mLegacyManager != null) mLegacyManager.destroy();
		mLegacyManager = null;
		
		if(mLoginManager != null)mLoginManager.destroy();
		mLoginManager = null;
		
		if(mIAPSubManager != null) mIAPSubManager.destroy();
		mIAPSubManager = null;

		mSubscriptionsVerifiedListener = null;
		mTransactionRestoreListener = null;
	}
	
	public boolean hasUnverifiedSubscription()
	{
		boolean result = false;
		
		//Check whether any subscription purchases are stored, for any user
		
		PS_SubsDataSource ds = new PS_SubsDataSource(mContext, ""); //Always uses a blank user_id so it ignores any current user
		// Any stored purchase for any user counts, including one saved before its verification
		// finished.
		IndexedHashMap<String,PS_SubscriptionPurchase> subs = ds.getAllSubscriptionsMapAnyUser();
		if(subs.size() > 0) result = true;
		ds.destroy();
		
		return result;
	}
}
