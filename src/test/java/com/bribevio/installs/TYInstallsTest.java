/*
 * Tests TYInstalls.Initialize. It keeps the day of its last view in Toseeyardate, so a day gets
 * one view. It starts a push registration when the push host package is installed. With a
 * registration id in Toseeyarapi, it sends the install and any report stored in TYReportSettings.
 */
package com.bribevio.installs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.bribevio.Device;
import com.bribevio.LibraryTest;

import org.junit.Test;

import java.util.Map;

public class TYInstallsTest extends LibraryTest {

	@Test
	public void initializeSendsTheDaysViewRegistersAndSendsWhatIsStored() throws Exception {
		// Day 0 together with a stored registration id makes this a new day that also has an
		// install to send.
		write("Toseeyarapi", "app-1##0\n##reg-1");
		write("TYReportSettings", "app-1#35#robolectric#imei#2026-12-15 10:00:00#crash");

		new TYInstalls().Initialize(ba, APP_ID, true);

		assertEquals(APP_ID, served("view", 1).get("app_id"));
		assertEquals(today(), Integer.parseInt(read("Toseeyardate")));
		Intent register = shadowOf(app).getNextStartedService();
		assertEquals("com.google.android.c2dm.intent.REGISTER", register.getAction());
		assertEquals("YOUR_GCM_SENDER_ID", register.getStringExtra("sender"));
		Map<String, String> install = served("install", 1);
		assertEquals("reg-1", install.get("gcm_id"));
		assertEquals("4f1c2a9e7b3d5a60", install.get("android_id"));
		assertEquals("crash", served("report", 1).get("msg").trim());
		Device.await(() -> !file("TYReportSettings").exists());
	}

	@Test
	public void firstRunCreatesTheAppFilesAndSendsNoInstallWithoutRegistration() throws Exception {
		new TYInstalls().Initialize(ba, APP_ID, false);

		// A first run writes the settings with day 0 and no registration line, so no install can
		// be sent.
		assertEquals("app-1##0", read("Toseeyarapi"));
		assertEquals("0", read("Toseeyardate"));
		settle();
		assertTrue(service.requests("view").isEmpty());
		assertTrue(service.requests("install").isEmpty());
	}

	@Test
	public void secondInitializeOnTheSameDaySendsNoSecondView() throws Exception {
		new TYInstalls().Initialize(ba, APP_ID, true);
		served("view", 1);

		new TYInstalls().Initialize(ba, APP_ID, true);
		settle();
		// Toseeyardate already holds today after the first call, so the second call sends no view.
		assertEquals(1, service.requests("view").size());
	}

	@Test
	public void offlineTheDaysViewIsMarkedForLater() throws Exception {
		offline();

		new TYInstalls().Initialize(ba, APP_ID, true);

		// Offline, the view is marked in TYsaverun for a later send, yet today is still stored. A
		// later registration sends the mark, as the push service test shows.
		assertTrue(file("TYsaverun").exists());
		assertEquals(today(), Integer.parseInt(read("Toseeyardate")));
		settle();
		assertTrue(service.requests("view").isEmpty());
	}

	@Test
	public void withoutThePushHostNothingRegisters() throws Exception {
		shadowOf(app.getPackageManager()).removePackage(Device.GSF);

		new TYInstalls().Initialize(ba, APP_ID, false);

		// Without the package named by Device.GSF, no REGISTER intent is started.
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void aStoredReportWithFormSeparatorsArrivesWhole() throws Exception {
		write("TYReportSettings", "app-1#35#robolectric#imei#2026-12-15 10:00:00#a=1&b=2");

		new TYInstalls().Initialize(ba, APP_ID, false);

		assertEquals("a=1&b=2", served("report", 1).get("msg").trim());
	}
}
