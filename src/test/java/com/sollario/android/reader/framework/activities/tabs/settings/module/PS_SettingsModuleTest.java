/*
 * Drives the settings tab on the test host through four cases: the storage row measuring and
 * clearing the cache, the feedback button building an e-mail with and without an uploaded log,
 * three buttons opening web-page dialogs, and the subscription link appearing once a purchase
 * exists. Each test reaches the tab through openSettings, which stores the tab host in the tabs
 * field so tearDown can finish it. tearDown then resets the stub server and the billing controller
 * so no purchase or flag carries into the next test. Sent intents are found by last, which scans
 * Host.started from the newest entry backwards.
 */
package com.sollario.android.reader.framework.activities.tabs.settings.module;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.sollario.android.reader.framework.R;
import com.sollario.android.reader.framework.activities.tabs.PS_TabHostActivity;
import com.sollario.android.reader.framework.activities.tabs.settings.PS_SettingsTab;
import com.sollario.android.reader.framework.core.PS_Application;
import com.sollario.subscriptionsdk.TXLogger;

import net.robotmedia.billing.BillingController;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.host.Host;
import stubs.server.StubServer;

@RunWith(stubs.host.HostRunner.class)
public class PS_SettingsModuleTest {

	/**
	 * Set by openSettings and left null in a test that never opens the tabs, which is why tearDown
	 * checks it before finishing.
	 */
	private TabActivity tabs;

	private PS_SettingsTab openSettings() {
		// Single-publication mode is set before launch, so the stub server already answers in that
		// mode when the tabs load.
		StubServer.setSinglePublication(true);
		tabs = Host.launchToTabs();
		// Switching by tag and then stepping lets the settings activity be created before the
		// local activity manager is asked for it; the cast assumes that activity is a
		// PS_SettingsTab.
		tabs.getTabHost().setCurrentTabByTag(PS_TabHostActivity.SETTINGS_TAB);
		Host.step();
		return (PS_SettingsTab) tabs.getLocalActivityManager().getActivity(PS_TabHostActivity.SETTINGS_TAB);
	}

	@After
	public void tearDown() {
		if (tabs != null) tabs.finish();
		Host.step();
		// Reset after every test, so a registered purchase or the single-publication flag set in
		// one test is gone in the next.
		StubServer.reset();
		BillingController.resetForTests();
	}

	@Test
	public void storageSizeAndClear() throws Exception {
		PS_SettingsTab tab = openSettings();
		File f = new File(tab.getCacheDir(), "x/blob");
		f.getParentFile().mkdirs();
		// 3 << 20 is 3 × 1,048,576 = 3,145,728 bytes, which the storage description is expected to
		// show as (3MB).
		try (FileOutputStream out = new FileOutputStream(f)) { out.write(new byte[3 << 20]); }
		// The size is recalculated by hand because the file was written after the tab opened.
		tab.updateCacheSize();
		TextView desc = tab.findViewById(R.id.settings_storage_button_desc);
		assertTrue(desc.getText().toString(), desc.getText().toString().endsWith("(3MB)"));

		tab.findViewById(R.id.settings_storage_button).performClick();
		// The storage button asks for confirmation first; only the positive button clears, and the
		// step after it lets the clear finish before the file, the (0B) text and the toast are
		// checked.
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.step();
		assertFalse("cache cleared", f.exists());
		assertTrue(desc.getText().toString().endsWith("(0B)"));
		assertEquals(tab.getString(R.string.str_application_data_cleared), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void feedbackWithAndWithoutLog() {
		PS_SettingsTab tab = openSettings();
		PS_Application app = (PS_Application) tab.getApplication();
		String email = app.getAppSettingsManager().getAppSettings().ContactDeveloperEmail;
		// Deleting the log file first selects the no-log path: the mail goes out at once,
		// addressed to the configured contact address, with no Diagnostic section.
		TXLogger.getFile(tab).delete();
		tab.findViewById(R.id.settings_feedback_button).performClick();
		Intent send = last(Intent.ACTION_SEND);
		assertNotNull("e-mail without log", send);
		assertArrayEquals(new String[] { email }, send.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertFalse(send.getStringExtra(Intent.EXTRA_TEXT).contains("Diagnostic"));

		// Cleared so the later calls to last cannot return the first mail.
		Host.started.clear();
		// Writing a marker makes a log exist, which sends the click down the upload path; the mail
		// only appears after the upload, hence the polling.
		TXLogger.recordActivity(tab, "feedback-marker");
		tab.findViewById(R.id.settings_feedback_button).performClick();
		assertTrue("e-mail after upload", Host.runUntil(() -> last(Intent.ACTION_SEND) != null, 20000));
		String text = last(Intent.ACTION_SEND).getStringExtra(Intent.EXTRA_TEXT);
		// The report id in the mail equals the number of reports the stub server holds, so with n
		// uploads the newest must carry the marker and the text must name id n and the report
		// address ending in n.txt.
		int n = StubServer.uploadedReports().size();
		assertTrue("log uploaded", StubServer.uploadedReports().get(n - 1).contains("feedback-marker"));
		assertTrue(text, text.contains("Diagnostic Report ID: " + n));
		assertTrue(text, text.contains("https://mobileapi.newsreader.example/reports/" + n + ".txt"));
	}

	@Test
	public void webPageDialogs() {
		PS_SettingsTab tab = openSettings();
		PS_Application app = (PS_Application) tab.getApplication();
		// The two arrays are paired by index: each button must load the URL from the matching
		// settings field, and its exit button must close the dialog before the next button is
		// tried.
		int[] buttons = { R.id.settings_terms_button, R.id.settings_privacy_button, R.id.settings_faq_button };
		String[] urls = { app.getAppSettingsManager().getAppSettings().aboutlocation,
				app.getAppSettingsManager().getAppSettings().privacylocation,
				app.getAppSettingsManager().getAppSettings().faqlocation };
		for (int i = 0; i < 3; i++) {
			tab.findViewById(buttons[i]).performClick();
			WebView web = ShadowDialog.getLatestDialog().findViewById(R.id.ps_webview);
			assertEquals(urls[i], shadowOf(web).getLastLoadedUrl());
			ShadowDialog.getLatestDialog().findViewById(R.id.webviewexit).performClick();
			assertFalse(ShadowDialog.getLatestDialog().isShowing());
		}
	}

	@Test
	public void subscriptionLinkShownOnlyWithSubscription() {
		PS_SettingsTab tab = openSettings();
		PS_Application app = (PS_Application) tab.getApplication();
		assertEquals(View.GONE, tab.findViewById(R.id.settings_subs_button).getVisibility());
		BillingController.allowPurchaseForTests("morningpost.monthly", "tok-settings");
		StubServer.registerPurchase("morningpost.monthly", "tok-settings");
		// Billing availability reads null until the billing setup has answered, so the purchase is
		// only requested once it is known.
		assertTrue(Host.runUntil(() -> app.getSubscriptionManager().isBillingAvailable() != null, 20000));
		app.getSubscriptionManager().requestSubscriptionPurchase("morningpost.monthly", null);
		// The purchase succeeds only because the store allows the product and the stub server has
		// registered the same product and token.
		assertTrue("bought", Host.runUntil(() -> app.getSubscriptionManager().doesAppUseSubscription(), 20000));
		// The check uses a module built after the purchase rather than the tab's existing view.
		PS_SettingsModule module = new PS_SettingsModule(tab, app);
		View link = module.findViewById(R.id.settings_subs_button);
		assertEquals(View.VISIBLE, link.getVisibility());
		link.performClick();
		// The link opens the store page for this app's own package name.
		assertEquals("market://details?id=" + app.getPackageName(), last(Intent.ACTION_VIEW).getDataString());
	}

	/**
	 * Steps first so intents fired by the last click are recorded, then returns the newest started
	 * intent with the given action, or null if none matches.
	 */
	private static Intent last(String action) {
		Host.step();
		for (int i = Host.started.size() - 1; i >= 0; i--)
			if (action.equals(Host.started.get(i).getAction())) return Host.started.get(i);
		return null;
	}
}
