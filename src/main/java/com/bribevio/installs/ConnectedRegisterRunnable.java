/*
 * Handles a connectivity broadcast for TYInstallListener. When the intent's networkInfo extra
 * reads as fully connected, it registers the device with GCM if the com.google.android.gsf package
 * is installed, and otherwise only logs.
 */
package com.bribevio.installs;

import android.content.Intent;

import anywheresoftware.b4a.BA;

import com.bribevio.GCM.GCMRegistrar;

class ConnectedRegisterRunnable  implements  Runnable {
    private final TYInstallListener listener;
    private final Intent intent;


    ConnectedRegisterRunnable(TYInstallListener listener, Intent intent){
        this.listener = listener;
        this.intent=intent;
    }
    @Override
    public void run() {
        // The intent must carry extras. A missing networkInfo entry becomes the text "null"
        // through String.valueOf and fails the check below.
        String state= String.valueOf(intent.getExtras().get("networkInfo"));
        // Only the connected/connected detailed state passes, so connecting, disconnected or
        // suspended networks do nothing.
        if (state.contains("CONNECTED/CONNECTED")) {
            if (listener.isPackageInstalled("com.google.android.gsf", BA.applicationContext)) {
				GCMRegistrar.checkDevice(BA.applicationContext);
				GCMRegistrar.checkManifest(BA.applicationContext);
				GCMRegistrar.register(BA.applicationContext, "YOUR_GCM_SENDER_ID");
			} else {
				BA.Log  ("Vendor(Error) Package 'com.google.android.gsf' :: این دستگاه دارای پکیج «گوگل پلی سرویسها» نمی باشد ، برنامه شما دچار اختلال نمی گردد اما امکانات کار نمی کنند! ");
			}
        }
    }
}
