/*
 * Prints a push's fields from the intent the library hands it. Every extra is read by the
 * library's constant names, not by literal keys.
 */
package com.bribevio;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.bribevio.PushNotification.TYDataExtras;
import com.bribevio.PushNotification.TYNewVersionExtras;

// the app's own service that the library hands each push's data to; it reads them by the library's names
public class toseeyardatareceiver extends Service {

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Only intents carrying the PAGES extra are printed; any other start is passed over
		// silently.
		if (intent.hasExtra(TYDataExtras.PAGES)) {
			System.out.println("app: push data: " + TYDataExtras.ID + "=" + intent.getStringExtra(TYDataExtras.ID)
					+ " id6=" + intent.getStringExtra(TYDataExtras.GetIdByIndex[6])
					+ " data0=" + intent.getStringExtra(TYDataExtras.GetDataByIndex[0])
					+ " " + TYDataExtras.PAGES + "=" + intent.getStringExtra(TYDataExtras.PAGES)
					+ " " + TYNewVersionExtras.STATUS + "=" + intent.getStringExtra(TYNewVersionExtras.STATUS)
					+ " " + TYNewVersionExtras.LINK + "=" + intent.getStringExtra(TYNewVersionExtras.LINK));
		}
		// Not sticky: the system does not restart this service with a null intent after killing
		// it.
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
