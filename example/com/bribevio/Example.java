/*
 * Drives the library end to end in one test. After the device is set up and the service started,
 * each step makes a library call and then blocks until the service has answered it (served) or the
 * app's subs have got its event (raised). The service and subs are fields so those helpers can
 * poll them. The counts passed to raised are cumulative over the whole run. The service is stopped
 * in finally even when a step times out, and the ad walk-through runs after that.
 */
package com.bribevio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import anywheresoftware.b4a.BA;

import com.bribevio.Contact.TYContact;
import com.bribevio.PushNotification.TYData;
import com.bribevio.PushNotification.TYPush;
import com.bribevio.Register.TYLogin;
import com.bribevio.Register.TYRegister;
import com.bribevio.installs.TYInstalls;
import com.bribevio.report.TYReportErrorsLog;
import com.bribevio.stubs.PushUsersService;

import ir.priraro.sdk.AdExample;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

/**
 * Plays a B4A app that uses the library, on a device that Robolectric and Device play, against the
 * push/users service's stand-in; then shows an ad impression step by step. Each event the app's
 * subs get and each request the service answers is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

	static final String APP_ID = "app-1";

	private PushUsersService service;
	private AppSubs subs;

	@Test
	public void run() throws Exception {
		Application app = Device.setUp();
		service = PushUsersService.start(APP_ID);
		subs = new AppSubs();
		BA ba = new BA(subs);
		try {
			System.out.println("== TYInstalls.Initialize");
			new TYInstalls().Initialize(ba, APP_ID, true);
			served("view", 1);
			// The first service start recorded after Initialize; its action and sender extra are
			// printed.
			Intent register = shadowOf(app).getNextStartedService();
			System.out.println("device: " + register.getAction() + " sender=" + register.getStringExtra("sender"));

			System.out.println("== the push host registers the app");
			Device.register("reg-42");
			served("install", 1);

			System.out.println("== a push arrives");
			Device.deliver(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("push_id", "p-7")
					.putExtra("type", "data").putExtra("id", "12").putExtra("id6", "66")
					.putExtra("data0", "hello").putExtra("pid", "3").putExtra("status", "new").putExtra("link", "https://acme.example/app.apk"));
			served("pview", 1);
			// Drains Robolectric's queue of started services. Only intents for
			// toseeyardatareceiver are run by hand, by calling onStartCommand; any others, such as
			// starter, are dropped.
			for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
				if (started.getComponent() != null && started.getComponent().getClassName().equals(toseeyardatareceiver.class.getName())) {
					new toseeyardatareceiver().onStartCommand(started, 0, 1);
				}
			}

			System.out.println("== TYPush.ExecuteClick");
			TYPush.ExecuteClick(ba);
			served("pclick", 1);

			System.out.println("== TYRegister.REGISTER");
			TYRegister register1 = new TYRegister();
			register1.Initialize(ba, APP_ID, "register");
			register1.REGISTER("Sara Ahmadi", "sara", "sara@mail.example", "0912000111", "secret", "a", "b", "c");
			// Events are counted over the whole run: register is the first, LOGIN the second, and
			// so on up to sendMESSAGE at 5.
			raised(1);

			System.out.println("== TYLogin.LOGIN, setVIP, getUserType");
			TYLogin login = new TYLogin();
			login.Initialize(ba, APP_ID, "login");
			login.LOGIN("sara", "secret");
			raised(2);
			login.setVIP("1");
			raised(3);
			login.getUserType("1");
			raised(4);

			System.out.println("== TYContact.sendMESSAGE");
			TYContact contact = new TYContact();
			contact.Initialize(ba, APP_ID, "contact");
			contact.sendMESSAGE("Sara Ahmadi", "sara@mail.example", "Hello & thanks");
			raised(5);

			System.out.println("== TYData.getDatas");
			TYData data = new TYData();
			data.Initialize(ba, APP_ID);
			data.getDatas(1, 3);
			served("data", 1);

			System.out.println("== TYReportErrorsLog.Report");
			TYReportErrorsLog report = new TYReportErrorsLog();
			report.Initialize(ba, APP_ID, true);
			report.Report("NullPointerException in Main");
			served("report", 1);

			System.out.println("== what the service kept");
			// Prints each operation's kept requests, taking the operations in this order.
			for (String sn : new String[] { "view", "install", "pview", "pclick", "register", "login", "vip", "vips", "contact", "data", "report" }) {
				for (Map<String, String> request : service.requests(sn)) {
					System.out.println("service: " + request);
				}
			}
		} finally {
			service.stop();
		}
		AdExample.run(app);
	}

	// waits until the service has answered count requests of the operation, and prints the last
	private void served(final String sn, final int count) throws InterruptedException {
		// count must be at least 1, because the request is read at index count - 1; for example,
		// served("view", 1) prints requests("view").get(0).
		Device.await(() -> service.requests(sn).size() >= count);
		System.out.println("service answered: " + service.requests(sn).get(count - 1));
	}

	/**
	 * Waits only, because AppSubs already prints the event itself.
	 */
	private void raised(final int count) throws InterruptedException {
		Device.await(() -> subs.events.size() >= count);
	}
}
