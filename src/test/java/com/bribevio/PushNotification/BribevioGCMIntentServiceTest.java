/*
 * Drives the push intent service through Device.register and Device.deliver, then checks what
 * reaches the local push/users server and what is handed to the app. Toseeyarapi holds
 * "appId##day" on its first line and "##registrationId" on a second. A registration compares the
 * stored day with today() to decide whether the install, the day's view and a stored report are
 * sent. A message is checked through three results: the stored push id, the pview request, and the
 * extras given to the data receiver service.
 */
package com.bribevio.PushNotification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import com.bribevio.Device;
import com.bribevio.LibraryTest;
import com.bribevio.toseeyardatareceiver;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.Map;

public class BribevioGCMIntentServiceTest extends LibraryTest {

	private static final String REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";

	@Test
	public void registrationOnANewDaySendsInstallStoresTheIdAndSendsWhatWaits() throws Exception {
		// Day 0 differs from today(), so this registration counts as a new day. TYsaverun marks a
		// view still to send, and the last '#' field of TYReportSettings, crash, is the stored
		// report's message.
		write("Toseeyarapi", "app-1##0");
		write("TYsaverun", "0");
		write("TYReportSettings", "app-1#35#robolectric#imei#2026-12-15 10:00:00#crash");

		Device.register("reg-9");

		Map<String, String> install = served("install", 1);
		assertEquals(APP_ID, install.get("app_id"));
		assertEquals("reg-9", install.get("gcm_id"));
		// The day is rewritten to today, and the id is added as a second line.
		assertEquals("app-1##" + today() + "\n##reg-9", read("Toseeyarapi"));
		assertEquals(APP_ID, served("view", 1).get("app_id"));
		assertEquals("crash", served("report", 1).get("msg").trim());
		// The two files are removed once their sends are done, so their removal is awaited rather
		// than checked once.
		Device.await(() -> !file("TYsaverun").exists() && !file("TYReportSettings").exists());
	}

	@Test
	public void registrationOnTheSameDayOnlyAppendsTheId() throws Exception {
		write("Toseeyarapi", "app-1##" + today());

		Device.register("reg-9");

		assertEquals("app-1##" + today() + "\n##reg-9", read("Toseeyarapi"));
		// Emptiness is checked after settle(), so a request still on its way is not mistaken for
		// none.
		settle();
		assertTrue(service.requests("install").isEmpty());
		assertTrue(service.requests("view").isEmpty());
	}

	@Test
	public void messageKeepsThePushIdReportsTheViewAndHandsTheDataToTheApp() throws Exception {
		write("Toseeyarapi", "app-1##15\n##reg-9");

		Device.deliver(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("push_id", "p-7")
				.putExtra("id6", "66").putExtra("data0", "hello").putExtra("pid", "3").putExtra("link", "https://acme.example/app.apk"));

		assertEquals("p-7", read("pushid"));
		assertEquals("p-7", served("pview", 1).get("push_id"));
		Intent data = null;
		// All started services are drained, skipping other services and any receiver start that
		// has no extras.
		for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
			if (started.getComponent().getClassName().equals(toseeyardatareceiver.class.getName()) && started.getExtras() != null) {
				data = started;
			}
		}
		assertEquals("66", data.getStringExtra(TYDataExtras.GetIdByIndex[6]));
		assertEquals("hello", data.getStringExtra(TYDataExtras.GetDataByIndex[0]));
		assertEquals("3", data.getStringExtra(TYDataExtras.PAGES));
		assertEquals("https://acme.example/app.apk", data.getStringExtra(TYNewVersionExtras.LINK));
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	@Test
	public void unregistrationAndErrorsAreLoggedAndAnUnreachableHostIsAskedAgain() throws Exception {
		Device.deliver(new Intent(REGISTRATION).putExtra("unregistered", "reg-9"));
		Device.deliver(new Intent(REGISTRATION).putExtra("error", "SERVICE_NOT_AVAILABLE"));

		String logged = "";
		// Each message under this tag is joined with ';', so the expected string fixes both texts
		// and their order.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Service::push.example")) {
			logged += item.msg + ";";
		}
		assertEquals("onUnregistered: registrationId=reg-9;onError: errorId=SERVICE_NOT_AVAILABLE;", logged);
		// SERVICE_NOT_AVAILABLE makes the service start a new REGISTER intent carrying the sender
		// id.
		Intent register = shadowOf(app).getNextStartedService();
		assertEquals("com.google.android.c2dm.intent.REGISTER", register.getAction());
		assertEquals("YOUR_GCM_SENDER_ID", register.getStringExtra("sender"));
	}

	@Test
	public void aPushToAnAppWithoutTheDataReceiverIsDropped() throws Exception {
		write("Toseeyarapi", "app-1##15\n##reg-9");
		// The service is built directly, so that onMessage can be given a context whose package
		// name alone differs from the app's.
		BribevioGCMIntentService push = Robolectric.buildService(BribevioGCMIntentService.class).create().get();
		Context other = new ContextWrapper(app) {
			@Override
			public String getPackageName() {
				return "com.other";
			}
		};

		push.onMessage(other, new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("push_id", "p-7"));

		assertNull(shadowOf(app).getNextStartedService());
	}
}
