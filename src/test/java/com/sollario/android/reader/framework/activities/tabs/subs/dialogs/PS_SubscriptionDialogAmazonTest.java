/*
 * Runs the subscription prompt against a build whose application reports isAmazon true, so
 * purchases go through PurchasingManager instead of the Google billing controller. The test first
 * buys without store permission and expects the purchase-failed toast with the prompt still open.
 * It then allows the product in PurchasingManager and registers it on the stub server, after which
 * the prompt finishes, the publication is granted and no Google purchase box is on top. tearDown
 * finishes the tabs and resets the stub server and PurchasingManager.
 */
package com.sollario.android.reader.framework.activities.tabs.subs.dialogs;

import static org.junit.Assert.*;

import android.app.TabActivity;

import com.amazon.inapp.purchasing.PurchasingManager;
import com.sollario.android.reader.framework.R;
import com.sollario.android.reader.framework.core.PS_Application;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import stubs.host.Host;
import stubs.server.StubServer;

@RunWith(stubs.host.HostRunner.class)
@Config(application = PS_SubscriptionDialogAmazonTest.AmazonBuild.class)
public class PS_SubscriptionDialogAmazonTest {

	/** The app built with ps_operating_system "amazon". */
	public static class AmazonBuild extends PS_Application {
		/**
		 * Overriding isAmazon is the only difference from PS_Application.
		 */
		@Override
		public boolean isAmazon() { return true; }
	}

	private TabActivity tabs;

	@After
	public void tearDown() {
		if (tabs != null) tabs.finish();
		Host.step();
		StubServer.reset();
		PurchasingManager.resetForTests();
	}

	@Test
	public void amazonPurchaseFromThePrompt() {
		tabs = Host.launchToTabs();
		PS_Application app = (PS_Application) tabs.getApplication();
		// The manager may not exist yet right after launch, so both its presence and a known
		// billing state are awaited.
		assertTrue(Host.runUntil(() -> app.getSubscriptionManager() != null && app.getSubscriptionManager().isBillingAvailable() != null, 20000));
		// Opens the prompt the same way a refused edition does.
		app.accessDenied(tabs, "morningpost", "mp-20261212");
		Host.step();
		PS_SubscriptionDialog d = (PS_SubscriptionDialog) Host.top();
		d.purchase(null);
		// The failure arrives as a toast here, not as an alert.
		assertTrue(Host.runUntil(() -> app.getString(R.string.str_purchase_failed).equals(ShadowToast.getTextOfLatestToast()), 20000));
		assertFalse(d.isFinishing());
		PurchasingManager.allowPurchaseForTests("morningpost.amazon.monthly", "tok-amz");
		StubServer.registerPurchase("morningpost.amazon.monthly", "tok-amz");
		d.purchase(null);
		assertTrue("bought", Host.runUntil(() -> d.isFinishing(), 20000));
		assertTrue(PS_SubscriptionDialogTest.granted(app.getSubscriptionManager(), "morningpost"));
		assertFalse(Host.top() instanceof PS_GooglePurchaseDialog);
	}
}
