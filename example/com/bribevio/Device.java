/*
 * Plays the device for the example and the tests: gives it an ANDROID_ID and the Google Services
 * Framework's package, and plays that framework (the push host, not rebuilt here): it answers the
 * app's REGISTER request with a REGISTRATION intent and delivers pushes as RECEIVE intents, each to
 * the service that the app's manifest declares for it.
 */
package com.bribevio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.provider.Settings;

import anywheresoftware.b4a.BA;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.function.BooleanSupplier;

public final class Device {

	/**
	 * Matches the package that GCMRegistrar.checkDevice looks up, so installing it in setUp lets
	 * that check pass.
	 */
	public static final String GSF = "com.google.android.gsf";

	private Device() {
	}

	public static Application setUp() {
		Application app = RuntimeEnvironment.getApplication();
		// Library code that reads BA.applicationContext gets the Robolectric application, so setUp
		// must run before any library call.
		BA.applicationContext = app;
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "4f1c2a9e7b3d5a60");
		PackageInfo gsf = new PackageInfo();
		gsf.packageName = GSF;
		// A bare package info is enough for a getPackageInfo lookup of this package to succeed.
		shadowOf(app.getPackageManager()).installPackage(gsf);
		return app;
	}

	// the push host's answer to a REGISTER request
	public static void register(String registrationId) throws Exception {
		deliver(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", registrationId));
	}

	// hands the intent to the app's service declared for its action and waits until it is handled
	public static void deliver(Intent intent) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		intent.setPackage(app.getPackageName());
		// resolveService gives null when no service of the app takes the action, and that throws a
		// NullPointerException here.
		String name = app.getPackageManager().resolveService(intent, 0).serviceInfo.name;
		// Robolectric does not run services by itself, so the declared class is built, created and
		// sent the intent as start id 1.
		final ServiceController<? extends Service> service = Robolectric.buildService(
				Class.forName(name).asSubclass(Service.class), intent).create().startCommand(0, 1);
		// A service built on IntentService stops itself once its queue is empty, so stopping marks
		// the intent as handled.
		await(() -> shadowOf(service.get()).isStoppedBySelf());
		service.destroy();
	}

	// runs the main looper until done holds, for 10 s at most
	public static void await(BooleanSupplier done) throws InterruptedException {
		// Ten seconds from now. Past that point the wait fails the test instead of hanging.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			// The looper is idled before the check, so even await(() -> true) runs the main
			// looper's pending work once.
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			Thread.sleep(20);
		}
	}
}
