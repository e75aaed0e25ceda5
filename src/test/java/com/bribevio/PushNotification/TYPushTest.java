/*
 * Checks that TYPush.ExecuteClick and TYData.getDatas send pclick and data requests built from the
 * stored files. It also checks that they send nothing when the settings, or their registration
 * line, are missing.
 */
package com.bribevio.PushNotification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bribevio.LibraryTest;

import org.junit.Test;

import java.util.Map;

public class TYPushTest extends LibraryTest {

	@Test
	public void clickReportsTheStoredPushId() throws Exception {
		write("Toseeyarapi", "app-1##15\n##reg-9");
		// pushid holds the id of the last push received, which is what the click reports.
		write("pushid", "p-7");

		TYPush.ExecuteClick(ba);

		Map<String, String> click = served("pclick", 1);
		assertEquals(APP_ID, click.get("app_id"));
		assertEquals("p-7", click.get("push_id"));
	}

	@Test
	public void getDatasAsksForTheUsersPage() throws Exception {
		write("Toseeyarapi", "app-1##15\n##reg-9");
		TYData data = new TYData();
		data.Initialize(ba, APP_ID);

		data.getDatas(4, 2);

		Map<String, String> request = served("data", 1);
		// gcm_id is taken from the second line of Toseeyarapi.
		assertEquals("reg-9", request.get("gcm_id"));
		assertEquals("4", request.get("user_id"));
		assertEquals("2", request.get("pid"));
	}

	@Test
	public void withoutTheSettingsNoClickOrPageIsAskedFor() throws Exception {
		TYPush.ExecuteClick(ba);
		// This settings file has no registration line, so getDatas has no gcm id to send.
		write("Toseeyarapi", "app-1##15");
		TYData data = new TYData();
		data.Initialize(ba, APP_ID);

		data.getDatas(4, 2);

		settle();
		assertTrue(service.requests("pclick").isEmpty());
		assertTrue(service.requests("data").isEmpty());
	}
}
