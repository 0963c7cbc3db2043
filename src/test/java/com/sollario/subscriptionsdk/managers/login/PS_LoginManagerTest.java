/*
 * Feeds JSON strings straight to loginResult and checks which callback runs, together with the
 * grants and credits left afterwards. A failing or malformed result, a logout, or destroy clears
 * the earlier state, and once destroyed the manager fails even a valid result.
 */
package com.sollario.subscriptionsdk.managers.login;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(stubs.host.HostRunner.class)
public class PS_LoginManagerTest {

	private final PS_LoginManager lm = new PS_LoginManager();
	private String outcome;

	/**
	 * outcome is reset first, so a call that runs neither callback leaves null instead of the
	 * previous answer.
	 */
	private void result(String json) {
		outcome = null;
		lm.loginResult("u", "p", json, new PS_LoginManager.LoginListener() {
			public void success() { outcome = "ok"; }
			public void failure() { outcome = "fail"; }
		});
	}

	@Test
	public void loginResultParsing() {
		lm.initialise(RuntimeEnvironment.getApplication());
		// An endDate of the string "null" grants only the redeemed credits, not the publication.
		// The empty credit object {} is skipped without failing the login.
		result("{\"status\":200,\"subscriptions\":[{\"publicationGUID\":\"morningpost\",\"endDate\":\"2027-12-12\",\"redeemedCredits\":[]},"
				+ "{\"publicationGUID\":\"eveningnews\",\"endDate\":\"null\",\"redeemedCredits\":[{\"editionGUID\":\"en-20261212\"},{}]}]}");
		assertEquals("ok", outcome);
		assertTrue(lm.containsKey("morningpost"));
		assertFalse("no end date: credits only", lm.containsKey("eveningnews"));
		assertTrue(lm.containsCredit("en-20261212"));
		assertFalse(lm.containsCredit("en-20261211"));
		assertTrue(lm.isLoggedIn());
		assertEquals("p", lm.getLogin().password);

		// Status 401 fails even though a subscription is listed, and it also clears what the
		// earlier success granted.
		result("{\"status\":401,\"subscriptions\":[{\"publicationGUID\":\"x\",\"endDate\":\"2027-01-01\"}]}");
		assertEquals("fail", outcome);
		assertTrue("earlier grants dropped", lm.isEmpty());
		assertFalse("and credits", lm.containsCredit("en-20261212"));
		result("not json");
		assertEquals("fail", outcome);
		// A missing status fails, while status 200 with no subscriptions array succeeds.
		result("{\"subscriptions\":[]}");
		assertEquals("no status", "fail", outcome);
		result("{\"status\":200}");
		assertEquals("ok", outcome);

		result("{\"status\":200,\"subscriptions\":[{\"publicationGUID\":\"eveningnews\",\"endDate\":\"null\",\"redeemedCredits\":[{\"editionGUID\":\"en-20261212\"}]}]}");
		// The credit from this fresh success is cleared by logout.
		lm.logout();
		assertFalse(lm.isLoggedIn());
		assertFalse("logout drops credits", lm.containsCredit("en-20261212"));
		lm.destroy();
		result("{\"status\":200}");
		assertEquals("destroyed", "fail", outcome);
	}
}
