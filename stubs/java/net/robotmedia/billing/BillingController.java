// Stand-in for the Google Play in-app billing library (net.robotmedia.billing): no store here.
// Billing and subscriptions are reported supported; purchases fail (RESULT_USER_CANCELED) unless a
// test's own call to allowPurchaseForTests let one go through, and restore reports only those.
package net.robotmedia.billing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import net.robotmedia.billing.helper.AbstractBillingObserver;
import net.robotmedia.billing.model.Transaction;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class BillingController {

	private static final ArrayList<AbstractBillingObserver> observers = new ArrayList<AbstractBillingObserver>();
	private static final Map<String, String> allowedPurchases = new LinkedHashMap<String, String>();
	private static final Map<String, String> madePurchases = new LinkedHashMap<String, String>();

	/** For tests only: the next purchase of itemId goes through with this purchase token. */
	public static synchronized void allowPurchaseForTests(String itemId, String purchaseToken) {
		allowedPurchases.put(itemId, purchaseToken);
	}

	/** For tests only: forgets allowed and made purchases. */
	public static synchronized void resetForTests() {
		allowedPurchases.clear();
		madePurchases.clear();
	}

	public static synchronized void registerObserver(AbstractBillingObserver observer) {
		observers.add(observer);
	}

	public static synchronized void unregisterObserver(AbstractBillingObserver observer) {
		observers.remove(observer);
	}

	public static void checkBillingSupported(Context context) {
		post(new Runnable() {
			public void run() {
				for (AbstractBillingObserver o : observers()) o.onBillingChecked(true);
			}
		});
	}

	public static void checkSubscriptionSupported(Context context) {
		post(new Runnable() {
			public void run() {
				for (AbstractBillingObserver o : observers()) o.onSubscriptionChecked(true);
			}
		});
	}

	public static void requestSubscription(Context context, String itemId) {
		// Handled exactly like a one-time purchase in this stub, whereas the library sends it to
		// Google Play as a subscription purchase.
		requestPurchase(context, itemId);
	}

	/**
	 * The context is ignored and no purchase screen is shown, whereas the library starts Google
	 * Play's purchase flow with it.
	 */
	public static void requestPurchase(Context context, final String itemId) {
		final String token;
		synchronized (BillingController.class) {
			token = allowedPurchases.remove(itemId);
			if (token != null) madePurchases.put(itemId, token);
		}
		post(new Runnable() {
			public void run() {
				if (token == null) {
					for (AbstractBillingObserver o : observers()) o.onRequestPurchaseResponse(itemId, BillingRequest.ResponseCode.RESULT_USER_CANCELED);
					return;
				}
				for (AbstractBillingObserver o : observers()) {
					o.onRequestPurchaseResponse(itemId, BillingRequest.ResponseCode.RESULT_OK);
					// The order id is built from the token here, whereas the library reports the
					// id Google Play gave the purchase.
					o.onPurchaseStateChanged(itemId, Transaction.PurchaseState.PURCHASED, token, "order-" + token);
				}
			}
		});
	}

	public static void restoreTransactions(Context context) {
		final Map<String, String> purchases;
		synchronized (BillingController.class) {
			purchases = new LinkedHashMap<String, String>(madePurchases);
		}
		post(new Runnable() {
			public void run() {
				for (AbstractBillingObserver o : observers()) {
					for (Map.Entry<String, String> p : purchases.entrySet()) {
						o.onPurchaseStateChanged(p.getKey(), Transaction.PurchaseState.PURCHASED, p.getValue(), "order-" + p.getValue());
					}
					o.onTransactionsRestored();
				}
			}
		});
	}

	private static void post(Runnable r) {
		new Handler(Looper.getMainLooper()).post(r);
	}

	private static synchronized ArrayList<AbstractBillingObserver> observers() {
		return new ArrayList<AbstractBillingObserver>(observers);
	}
}
