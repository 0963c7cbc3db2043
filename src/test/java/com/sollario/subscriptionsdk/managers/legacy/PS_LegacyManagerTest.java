/*
 * Tests that the legacy check grants a publication only for a server record that matches this
 * package and device. Records for another device or another bundle grant nothing, a matching
 * record grants one lower-cased key, and a stopped server grants nothing while the listener is
 * still called.
 */
package com.sollario.subscriptionsdk.managers.legacy;

import static org.junit.Assert.*;

import android.app.Application;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import stubs.host.Host;
import stubs.server.StubServer;

@RunWith(stubs.host.HostRunner.class)
public class PS_LegacyManagerTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@After
	public void tearDown() {
		StubServer.reset();
	}

	private PS_LegacyManager check() {
		PS_LegacyManager m = new PS_LegacyManager(app, app.getPackageName());
		boolean[] called = new boolean[1];
		m.doLegacyCheck(() -> called[0] = true);
		// Registrations build up in the stub server until tearDown resets it, so later checks
		// still see the earlier records that don't match.
		assertTrue("listener always called", Host.runUntil(() -> called[0], 20000));
		return m;
	}

	@Test
	public void grantsOnlyWhatTheApiVerified() {
		assertTrue("nothing registered", check().isEmpty());
		StubServer.registerLegacy(app.getPackageName(), "another-device", "morningpost");
		assertTrue("other device", check().isEmpty());
		StubServer.registerLegacy("other.bundle", null, "morningpost");
		assertTrue("other app", check().isEmpty());
		StubServer.registerLegacy(app.getPackageName(), null, "MorningPost");
		PS_LegacyManager m = check();
		assertEquals(1, m.size());
		assertTrue("lower-cased key", m.containsKey("morningpost"));
		// The finally block restarts the server, because HostRunner starts it only once for the
		// whole run.
		StubServer.stop();
		try {
			assertTrue("server down", check().isEmpty());
		} finally {
			StubServer.start();
		}
	}
}
