/*
 * An empty service for the library to start; onBind returns null, so it cannot be bound.
 */
package com.bribevio;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

// the B4A app's starter service, which the library starts before it hands a push on
public class starter extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
