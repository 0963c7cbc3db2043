/*
 * Exercises the subscription prompt and the Google purchase box it opens, against the stub server
 * and the billing controller's test switches. open launches the tabs, waits until billing state is
 * known and calls accessDenied for an edition, which leaves the prompt on top; it also fills the
 * app field that sm reads, so sm needs open to have run first. Two static helpers are shared with
 * the Amazon test: alert reads the message of the latest showing alert, and granted asks the
 * manager for permission and reports whether the grant callback ran. A purchase counts only when
 * the store allows it and the stub server has registered the same product and token.
 */
package com.sollario.android.reader.framework.activities.tabs.subs.dialogs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.sollario.android.reader.framework.R;
import com.sollario.android.reader.framework.core.PS_Application;
import com.sollario.subscriptionsdk.PS_Misc;
import com.sollario.subscriptionsdk.PS_SubscriptionManager;

import net.robotmedia.billing.BillingController;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.host.Host;
import stubs.server.StubServer;

@RunWith(stubs.host.HostRunner.class)
public class PS_SubscriptionDialogTest {

	private TabActivity tabs;
	private PS_Application app;

	/** Opens the subscription prompt the way a refused edition does. */
	private PS_SubscriptionDialog open() {
		tabs = Host.launchToTabs();
		app = (PS_Application) tabs.getApplication();
		// The edition is refused only after billing state is known, so the prompt opens with the
		// store ready.
		assertTrue("billing ready", Host.runUntil(() -> sm() != null && sm().isBillingAvailable() != null, 20000));
		app.accessDenied(tabs, "morningpost", "mp-20261212");
		Host.step();
		return (PS_SubscriptionDialog) Host.top();
	}

	private PS_SubscriptionManager sm() {
		return app.getSubscriptionManager();
	}

	/** Message of the alert on screen, or null. */
	static String alert() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// The latest alert may already be dismissed, so an alert that is not showing counts as
		// none.
		return d != null && d.isShowing() ? String.valueOf(shadowOf(d).getMessage()) : null;
	}

	/**
	 * Reads the answer synchronously: true only if requestPermission calls onAccessGranted before
	 * returning, so a grant delivered later would read as false. The second argument is the fixed
	 * string x.
	 */
	static boolean granted(PS_SubscriptionManager sm, String pguid) {
		// One-element array because the anonymous listener can only write through a final local.
		boolean[] granted = new boolean[1];
		sm.requestPermission(pguid, "x", new PS_Misc.GetAccessListener() {
			public void onAccessGranted() { granted[0] = true; }
			public void onAccessDenied() { }
		});
		return granted[0];
	}

	@After
	public void tearDown() {
		if (tabs != null) tabs.finish();
		Host.step();
		StubServer.reset();
		BillingController.resetForTests();
	}

	@Test
	public void purchaseOpensGoogleBoxAndIssuesMailsDeveloper() {
		PS_SubscriptionDialog d = open();
		// issues builds a developer mail whose body must be plain text with a Device line and no
		// angle brackets, so no HTML markup.
		d.issues(null);
		Host.step();
		// The newest started intent is taken without matching the action, so the mail must be the
		// last thing started.
		Intent mail = Host.started.get(Host.started.size() - 1);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertArrayEquals(new String[] { app.getAppSettingsManager().getAppSettings().ContactDeveloperEmail },
				mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		String body = mail.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue("plain-text body: " + body, body.contains("\nDevice: ") && !body.contains("<"));
		d.findViewById(R.id.btn_purchase).performClick();
		Host.step();
		// Either finishing or destroyed is accepted, since the step may carry the prompt past
		// finish.
		assertTrue("prompt closed", d.isFinishing() || d.isDestroyed());
		assertTrue(Host.top() instanceof PS_GooglePurchaseDialog);
	}

	@Test
	public void restoreGrantsOnlyVerifiedPurchases() {
		PS_SubscriptionDialog d = open();
		String none = d.getString(R.string.str_no_subscription_found);
		d.restore(null);
		// With nothing bought, restore ends in the no-subscription alert.
		assertTrue(Host.runUntil(() -> none.equals(alert()), 20000));
		// bought at the store, but the API does not know it yet: the purchase fails
		boolean[] failed = new boolean[1];
		BillingController.allowPurchaseForTests("alltitles.annual", "tok-restore");
		sm().requestSubscriptionPurchase("alltitles.annual", new PS_Misc.PurchaseListener() {
			public void onPurchaseSuccess() { }
			public void onPurchaseFail() { failed[0] = true; }
		});
		assertTrue(Host.runUntil(() -> failed[0], 20000));
		// Dismisses the alert left by the failed purchase so alert() next reads the restore
		// result.
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		d.restore(null);
		assertTrue(Host.runUntil(() -> none.equals(alert()), 20000));
		// A store purchase the server cannot verify must not grant eveningnews, which the same
		// product does grant once verified.
		assertFalse("unverified restore", granted(sm(), "eveningnews"));
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		// Once the server knows the same product and token, restore succeeds and closes the
		// prompt.
		StubServer.registerPurchase("alltitles.annual", "tok-restore");
		d.restore(null);
		assertTrue("restored", Host.runUntil(() -> d.isFinishing(), 20000));
		assertTrue(granted(sm(), "eveningnews"));
	}

	@Test
	public void loginEmptyWrongAndRight() {
		PS_SubscriptionDialog d = open();
		EditText email = d.findViewById(R.id.ps_sollario_login_email);
		EditText pass = d.findViewById(R.id.ps_sollario_login_password);
		email.setText("reader@example.com");
		d.login(null);
		// An e-mail without a password is stopped at once with the incomplete-details alert, so
		// this check needs no polling.
		assertEquals(d.getString(R.string.str_incomplete_details_entered), alert());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		pass.setText("wrong");
		d.login(null);
		// A wrong password goes to the server, so its alert is polled for, and it must grant
		// nothing.
		assertTrue(Host.runUntil(() -> d.getString(R.string.str_please_reenter_details).equals(alert()), 20000));
		assertFalse(granted(sm(), "morningpost"));
		// The account is given only morningpost.
		StubServer.registerAccount("reader@example.com", "secret", "morningpost");
		pass.setText("secret");
		d.login(null);
		assertTrue("logged in", Host.runUntil(() -> d.isFinishing(), 20000));
		assertEquals(d.getString(R.string.str_login_successful), ShadowToast.getTextOfLatestToast());
		// Asked with different capitals, so titles are matched ignoring case, while eveningnews,
		// outside the account, stays refused.
		assertTrue(granted(sm(), "MorningPost"));
		assertFalse(granted(sm(), "eveningnews"));
		assertTrue(sm().getLoginManager().isLoggedIn());
	}

	@Test
	public void googleBoxShowsProductsAndBuysOnlyWhenAllowed() {
		open().purchase(null);
		Host.step();
		PS_GooglePurchaseDialog box = (PS_GooglePurchaseDialog) Host.top();
		// The product boxes appear only once the products have loaded, so their presence is
		// awaited before the buttons are read.
		assertTrue(Host.runUntil(() -> box.findViewById(R.id.ps_monthly_box) != null, 20000));
		Button monthly = box.findViewById(R.id.ps_monthly_box).findViewById(R.id.btn_purchase);
		Button annual = box.findViewById(R.id.ps_annual_box).findViewById(R.id.btn_purchase);
		assertEquals(View.VISIBLE, box.findViewById(R.id.ps_annual_box).getVisibility());
		// Each button shows its product's price and period.
		assertEquals("2.99 a month", monthly.getText().toString());
		assertEquals("29.99 a year", annual.getText().toString());
		monthly.performClick();
		// Without store permission the first click fails with an alert and the box stays open for
		// another try.
		assertTrue(Host.runUntil(() -> box.getString(R.string.str_purchase_failed).equals(alert()), 20000));
		assertFalse(box.isFinishing());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		BillingController.allowPurchaseForTests("morningpost.monthly", "tok-box");
		StubServer.registerPurchase("morningpost.monthly", "tok-box");
		monthly.performClick();
		assertTrue("bought", Host.runUntil(() -> box.isFinishing(), 20000));
		assertTrue(granted(sm(), "morningpost"));
		assertFalse(granted(sm(), "eveningnews"));
	}

	@Test
	public void googleBoxWithoutNetwork() {
		PS_SubscriptionDialog d = open();
		// Dropping the active network after the prompt is open makes the box show the no-network
		// alert and add no product boxes.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		d.purchase(null);
		Host.step();
		PS_GooglePurchaseDialog box = (PS_GooglePurchaseDialog) Host.top();
		assertEquals(box.getString(R.string.str_no_network_available), alert());
		assertNull("no products", box.findViewById(R.id.ps_monthly_box));
	}
}
