/*
 * Tests the subscription manager end to end against the stub server and the stubbed billing
 * libraries. Each test puts grants in one or more sources, initialises the manager, and then asks
 * it for permissions through requestPermission. The helpers turn listener callbacks into
 * one-element arrays that lambdas can write to, and Host.runUntil steps the main looper until a
 * flag flips or 20 s pass. tearDown destroys the manager and resets the server and both billing
 * stubs, so no registration or allowed purchase carries over into the next test.
 */
package com.sollario.subscriptionsdk;

import static org.junit.Assert.*;

import android.app.Activity;

import com.amazon.inapp.purchasing.PurchasingManager;
import com.sollario.android.reader.framework.core.PS_Application;
import com.sollario.subscriptionsdk.sql.PS_SubsDataSource;

import net.robotmedia.billing.BillingController;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import stubs.host.Host;
import stubs.server.StubServer;

@RunWith(stubs.host.HostRunner.class)
public class PS_SubscriptionManagerTest {

	static final String USER = "reader.user@example.com";
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
	private final PS_Application app = (PS_Application) activity.getApplication();
	private PS_SubscriptionManager sm;

	@After
	public void tearDown() {
		if (sm != null) sm.destroy();
		StubServer.reset();
		BillingController.resetForTests();
		PurchasingManager.resetForTests();
	}

	private void initialize(PS_SubscriptionManager m) {
		// A one-element array, because a lambda may only capture effectively final locals; the
		// assertion fails if initialize's callback has not run within 20 s.
		boolean[] done = new boolean[1];
		m.initialize(() -> done[0] = true);
		assertTrue("initialised", Host.runUntil(() -> done[0], 20000));
	}

	/**
	 * The flag is read as soon as requestPermission returns, so only a grant delivered
	 * synchronously counts; a listener called later reads as denied.
	 */
	static boolean granted(PS_SubscriptionManager sm, String pguid, String eguid) {
		boolean[] granted = new boolean[1];
		sm.requestPermission(pguid, eguid, new PS_Misc.GetAccessListener() {
			public void onAccessGranted() { granted[0] = true; }
			public void onAccessDenied() { }
		});
		return granted[0];
	}

	/**
	 * result[0] becomes 1 on success and -1 on failure, and otherwise keeps its value, so callers
	 * wait for the value they expect.
	 */
	static PS_Misc.PurchaseListener listener(int[] result) {
		return new PS_Misc.PurchaseListener() {
			public void onPurchaseSuccess() { result[0] = 1; }
			public void onPurchaseFail() { result[0] = -1; }
		};
	}

	@Test
	public void initialiseChainGrantsFromEachSource() {
		// Four sources are set up: a legacy record for this package with a null device, a stored
		// purchase row that the server confirms, an account, and saved login preferences that mark
		// those credentials as logged in.
		StubServer.registerLegacy(app.getPackageName(), null, "EveningNews");
		new PS_SubsDataSource(app, USER).createSubscription("morningpost.monthly", "tok-stored", "mp", "", USER, "");
		StubServer.registerPurchase("morningpost.monthly", "tok-stored");
		StubServer.registerAccount("reader@example.com", "secret", "weekly-guide");
		app.getSharedPreferences("login_prefs_file", 0).edit().putBoolean("loggedin", true)
				.putString("username", "reader@example.com").putString("password", "secret").commit();
		app.initializePayments(activity);
		sm = app.getSubscriptionManager();
		initialize(sm);
		// The keys are registered as "EveningNews" and "morningpost.monthly" and asked for as
		// "eveningnews" and "MorningPost", so the grants must match without regard to case.
		assertTrue("legacy", granted(sm, "eveningnews", "en-20261212"));
		assertTrue("stored purchase", granted(sm, "MorningPost", "mp-20261212"));
		assertTrue("login", granted(sm, "weekly-guide", "wg-1"));
		assertFalse(granted(sm, "other", "o-1"));
		assertTrue(sm.doesAppUseSubscription());
	}

	@Test
	public void googlePurchaseVerifiedAndStored() {
		app.initializePayments(activity);
		sm = app.getSubscriptionManager();
		initialize(sm);
		int[] result = new int[1];
		int[] updates = new int[1];
		sm.addObserver(() -> updates[0]++);
		// The first request fails because the billing stub has not allowed the product yet; the
		// second succeeds only after both the billing stub and the server accept "tok-google".
		sm.requestSubscriptionPurchase("morningpost.monthly", listener(result));
		assertTrue(Host.runUntil(() -> result[0] == -1, 20000));
		BillingController.allowPurchaseForTests("morningpost.monthly", "tok-google");
		StubServer.registerPurchase("morningpost.monthly", "tok-google");
		sm.requestSubscriptionPurchase("morningpost.monthly", listener(result));
		assertTrue(Host.runUntil(() -> result[0] == 1, 20000));
		// Two purchase requests but only one observer call: the failed request does not notify
		// observers.
		assertEquals(1, updates[0]);
		assertTrue(granted(sm, "morningpost", "mp-1"));
		assertFalse(granted(sm, "eveningnews", "en-1"));
		// The purchase is stored under "morningpost", not under the full product id
		// "morningpost.monthly".
		assertEquals("tok-google", new PS_SubsDataSource(app, USER).getSubscriptions().get("morningpost").google_token);
		assertTrue(sm.hasUnverifiedSubscription());
	}

	/** Amazon, as the app creates it when ps_operating_system names Amazon. */
	private PS_SubscriptionManager amazon() {
		// Each call builds and initialises a new manager, so the test destroys the previous one
		// before calling again.
		PS_SubscriptionManager m = new PS_SubscriptionManager(activity, PS_SubscriptionManager.AMAZON, app.getPackageName(),
				app.getResources().getBoolean(com.sollario.android.reader.framework.R.bool.ps_skip_legacy), null, null);
		initialize(m);
		return m;
	}

	@Test
	public void amazonPurchaseAndRestore() {
		sm = amazon();
		int[] result = new int[1];
		sm.requestSubscriptionPurchase("morningpost.amazon.monthly", listener(result));
		assertTrue("fails by default", Host.runUntil(() -> result[0] == -1, 20000));
		PurchasingManager.allowPurchaseForTests("morningpost.amazon.monthly", "tok-amazon");
		StubServer.registerPurchase("morningpost.amazon.monthly", "tok-amazon");
		sm.requestSubscriptionPurchase("morningpost.amazon.monthly", listener(result));
		assertTrue(Host.runUntil(() -> result[0] == 1, 20000));
		assertTrue(granted(sm, "morningpost", "mp-1"));
		sm.destroy();
		// a new install: no stored purchase, the store's offset is kept
		new PS_SubsDataSource(app, PurchasingManager.USER_ID).removeAll();
		sm = amazon();
		assertFalse(granted(sm, "morningpost", "mp-1"));
		boolean[] restored = new boolean[1];
		sm.restoreTransactions(() -> restored[0] = true);
		// Restore finishing is not enough on its own: the condition also rechecks the grant on
		// every step until 20 s pass.
		assertTrue("restored", Host.runUntil(() -> restored[0] && granted(sm, "morningpost", "mp-1"), 20000));
	}
}
