/*
 * Tests TYReportErrorsLog.Report in three cases. Enabled, it sends the message at once. Offline,
 * it stores the message in TYReportSettings for the next TYInstalls.Initialize to send and delete.
 * Disabled, it does neither.
 */
package com.bribevio.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.bribevio.Device;
import com.bribevio.LibraryTest;
import com.bribevio.installs.TYInstalls;

import org.junit.Test;

import java.util.Map;

public class TYReportErrorsLogTest extends LibraryTest {

	@Test
	public void enabledReportIsSent() throws Exception {
		TYReportErrorsLog log = new TYReportErrorsLog();
		log.Initialize(ba, APP_ID, true);

		log.Report("NullPointerException & more");

		Map<String, String> report = served("report", 1);
		assertEquals(APP_ID, report.get("app_id"));
		// The '&' arrives whole, so the field is form-encoded on the way.
		assertEquals("NullPointerException & more", report.get("msg"));
	}

	@Test
	public void offlineReportIsStoredAndSentByTheNextInitialize() throws Exception {
		TYReportErrorsLog log = new TYReportErrorsLog();
		log.Initialize(ba, APP_ID, true);
		// The connected network is saved before going offline, so it can be restored before the
		// next Initialize.
		NetworkInfo connected = ((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		offline();
		log.Report("crash");
		assertTrue(file("TYReportSettings").exists());
		network(connected);

		new TYInstalls().Initialize(ba, APP_ID, false);

		assertEquals("crash", served("report", 1).get("msg").trim());
		Device.await(() -> !file("TYReportSettings").exists());
	}

	@Test
	public void disabledReportIsNeitherSentNorStored() throws Exception {
		TYReportErrorsLog log = new TYReportErrorsLog();
		log.Initialize(ba, APP_ID, false);

		log.Report("crash");

		settle();
		// Checked after settle(), so a late request would still show up.
		assertTrue(service.requests("report").isEmpty());
		assertFalse(file("TYReportSettings").exists());
	}
}
