// Stand-in for the Amazon in-app purchasing SDK (com.amazon.inapp.purchasing): no store here.
// One observer; every answer comes on the main thread. The user is USER_ID. Purchases fail unless a
// test's own call to allowPurchaseForTests let one go through; purchase updates (and so a restore)
// hold only the receipts of those purchases.
package com.amazon.inapp.purchasing;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class PurchasingManager {

	public static final String USER_ID = "stub-amazon-user";

	private static PurchasingObserver observer;
	private static final Map<String, String> allowedPurchases = new LinkedHashMap<String, String>();
	private static final ArrayList<Receipt> receipts = new ArrayList<Receipt>();

	/** For tests only: the next purchase of sku goes through with this purchase token. */
	public static synchronized void allowPurchaseForTests(String sku, String purchaseToken) {
		allowedPurchases.put(sku, purchaseToken);
	}

	/** For tests only: forgets allowed and made purchases. */
	public static synchronized void resetForTests() {
		allowedPurchases.clear();
		receipts.clear();
	}

	public static void registerObserver(final PurchasingObserver purchasingObserver) {
		observer = purchasingObserver;
		post(new Runnable() {
			public void run() {
				// Always reports not sandbox here; the SDK passes true when running in sandbox
				// mode.
				purchasingObserver.onSdkAvailable(false);
			}
		});
	}

	public static void initiateGetUserIdRequest() {
		post(new Runnable() {
			public void run() {
				observer.onGetUserIdResponse(new GetUserIdResponse(GetUserIdResponse.GetUserIdRequestStatus.SUCCESSFUL, USER_ID));
			}
		});
	}

	public static void initiatePurchaseUpdatesRequest(Offset offset) {
		final Set<Receipt> updates = new HashSet<Receipt>();
		final int end;
		synchronized (PurchasingManager.class) {
			end = receipts.size();
			for (int i = offset.index; i < end; i++) updates.add(receipts.get(i));
		}
		post(new Runnable() {
			public void run() {
				// No SKU is ever revoked here; the SDK lists the user's revoked SKUs.
				observer.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(USER_ID,
						PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus.SUCCESSFUL, updates, new HashSet<String>(), new Offset(end)));
			}
		});
	}

	public static void initiateItemDataRequest(Set<String> skus) {
		final Map<String, Item> items = new LinkedHashMap<String, Item>();
		for (String sku : skus) items.put(sku, new Item(sku));
		post(new Runnable() {
			public void run() {
				observer.onItemDataResponse(new ItemDataResponse(ItemDataResponse.ItemDataRequestStatus.SUCCESSFUL, items));
			}
		});
	}

	public static void initiatePurchaseRequest(String sku) {
		Receipt receipt = null;
		synchronized (PurchasingManager.class) {
			String token = allowedPurchases.remove(sku);
			if (token != null) {
				receipt = new Receipt(sku, Item.ItemType.SUBSCRIPTION, token, new SubscriptionPeriod(new Date(), null));
				receipts.add(receipt);
			}
		}
		final PurchaseResponse response = receipt != null
				? new PurchaseResponse(USER_ID, PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL, receipt)
				: new PurchaseResponse(USER_ID, PurchaseResponse.PurchaseRequestStatus.FAILED, null);
		post(new Runnable() {
			public void run() {
				observer.onPurchaseResponse(response);
			}
		});
	}

	private static void post(Runnable r) {
		new Handler(Looper.getMainLooper()).post(r);
	}
}
