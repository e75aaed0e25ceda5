/*
 * Talks to the device's push host. checkDevice and checkManifest fail fast when the host, or the
 * app's services that take its intents, are missing. register sends the host a REGISTER intent,
 * whose answer reaches the app's GCMBaseIntentService as REGISTRATION.
 */
package com.bribevio.GCM;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.TextUtils;

/**
 * Registers the app with the device's push host, the Google Services Framework, which answers
 * with a REGISTRATION intent to the app's GCMBaseIntentService.
 */
public final class GCMRegistrar {

	static final String GSF_PACKAGE = "com.google.android.gsf";
	static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

	private GCMRegistrar() {
	}

	// throws UnsupportedOperationException when the device has no push host
	public static void checkDevice(Context context) {
		try {
			context.getPackageManager().getPackageInfo(GSF_PACKAGE, 0);
		} catch (PackageManager.NameNotFoundException e) {
			throw new UnsupportedOperationException("Device does not have package " + GSF_PACKAGE);
		}
	}

	// throws IllegalStateException when no service of the app takes the push host's intents
	public static void checkManifest(Context context) {
		// REGISTRATION is checked first, so when both services are missing the message names it.
		for (String action : new String[] { ACTION_REGISTRATION, ACTION_RECEIVE }) {
			// setPackage keeps the query to this app's own services.
			Intent intent = new Intent(action).setPackage(context.getPackageName());
			if (context.getPackageManager().queryIntentServices(intent, 0).isEmpty()) {
				throw new IllegalStateException("No service of " + context.getPackageName() + " declared for " + action);
			}
		}
	}

	public static void register(Context context, String... senderIds) {
		Intent intent = new Intent("com.google.android.c2dm.intent.REGISTER");
		intent.setPackage(GSF_PACKAGE);
		// A PendingIntent created by this app, so its creator package is this app's;
		// FLAG_IMMUTABLE keeps it from being filled in.
		intent.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
		// Sender ids go as one comma-separated string; for example, ("1", "2") becomes "1,2".
		intent.putExtra("sender", TextUtils.join(",", senderIds));
		context.startService(intent);
	}
}
