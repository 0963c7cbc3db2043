/*
 * Tests verifyProducts on rows stored for user "u1". The listener runs once, either right away
 * when there are no rows or no network, or after every stored token has an answer. Rows the server
 * refuses are deleted, an app-wide product grants every key, and destroy keeps the manager silent
 * with nothing granted.
 */
package com.sollario.subscriptionsdk.managers.standard;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;

import com.sollario.subscriptionsdk.PS_SubscriptionManager;
import com.sollario.subscriptionsdk.sql.PS_SubsDataSource;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import stubs.host.Host;
import stubs.server.StubServer;

@RunWith(stubs.host.HostRunner.class)
public class PS_IAPSubManagerTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final PS_SubsDataSource ds = new PS_SubsDataSource(app, "u1");
	/**
	 * Counts listener calls. JUnit makes a new test instance for each test, so every test starts
	 * at zero.
	 */
	private final int[] calls = new int[1];

	@After
	public void tearDown() {
		StubServer.reset();
	}

	private PS_IAPSubManager verify() {
		PS_IAPSubManager m = new PS_IAPSubManager(ds, app, PS_SubscriptionManager.GOOGLE);
		m.verifyProducts(() -> calls[0]++, "u1");
		return m;
	}

	@Test
	public void semaphoreWaitsForEveryVerification() {
		verify();
		// With no rows, the listener runs inside the verifyProducts call itself.
		assertEquals("nothing stored: at once", 1, calls[0]);

		calls[0] = 0;
		ds.createSubscription("morningpost.monthly", "tok-ok", "a", "", "u1", "");
		ds.createSubscription("morningpost.monthly", "tok-bad", "b", "", "u1", "");
		ds.createSubscription("morningpost.monthly", "tok-bad2", "c", "", "u1", "");
		StubServer.registerPurchase("morningpost.monthly", "tok-ok");
		PS_IAPSubManager m = verify();
		// Three rows but only "tok-ok" is registered, so the listener must wait for all three
		// answers and not run during the call.
		assertEquals("waits for the answers", 0, calls[0]);
		assertTrue(Host.runUntil(() -> calls[0] > 0, 20000));
		// An extra 300 ms would catch a second listener call.
		Host.runFor(300);
		assertEquals("once", 1, calls[0]);
		assertTrue(m.containsKey("morningpost"));
		assertFalse(m.containsKey("eveningnews"));
		// The two unregistered tokens are gone when read back through a new data source.
		assertEquals("refused rows deleted", 1, new PS_SubsDataSource(app, "u1").getSubscriptions().size());
	}

	@Test
	public void appSubscriptionGrantsEveryTitle() {
		// "alltitles.annual" grants any key, including the made-up "any-title".
		ds.createSubscription("alltitles.annual", "tok-all", "x", "", "u1", "");
		StubServer.registerPurchase("alltitles.annual", "tok-all");
		PS_IAPSubManager m = verify();
		assertTrue(Host.runUntil(() -> calls[0] == 1, 20000));
		assertTrue(m.containsKey("morningpost"));
		assertTrue(m.containsKey("any-title"));
	}

	@Test
	public void noNetworkAnswersAtOnceWithoutVerifying() {
		ds.createSubscription("morningpost.monthly", "tok-ok", "a", "", "u1", "");
		StubServer.registerPurchase("morningpost.monthly", "tok-ok");
		// A null active network makes verifyProducts answer at once and skip the server.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		PS_IAPSubManager m = verify();
		assertEquals(1, calls[0]);
		Host.runFor(300);
		assertTrue(m.isEmpty());
		assertEquals("row kept", 1, ds.getSubscriptions().size());
	}

	@Test
	public void destroyedManagerStaysSilent() {
		ds.createSubscription("morningpost.monthly", "tok-ok", "a", "", "u1", "");
		StubServer.registerPurchase("morningpost.monthly", "tok-ok");
		PS_IAPSubManager m = verify();
		m.destroy();
		// 1500 ms gives the server answers time to arrive after destroy.
		Host.runFor(1500);
		assertEquals(0, calls[0]);
		assertTrue(m.isEmpty());
	}
}
