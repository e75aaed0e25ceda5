/*
 * Unbound service whose only work is to request GCM registration when it is created, provided
 * com.google.android.gsf is installed. TYInstallListener starts it on each broadcast it receives.
 */
package com.bribevio.installs;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.IBinder;

import anywheresoftware.b4a.BA;

import com.bribevio.GCM.GCMRegistrar;

public class toseeyarhelper extends Service{

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null refuses binding, so the service is reached only through startService.
		return null;
	}
	
	@Override
	public void onCreate() {
		// Registration runs before super.onCreate(), on the main thread where Android calls
		// onCreate.
		reg();
		super.onCreate();
	}
	
	private void reg(){
		//Start Google Code
		if(isPackageInstalled("com.google.android.gsf", BA.applicationContext)){
			// Unlike the other callers, this skips checkDevice and checkManifest and calls
			// register directly.
			GCMRegistrar.register(BA.applicationContext, "YOUR_GCM_SENDER_ID");
		}else{
			BA.Log("Vendor(Error) Package 'com.google.android.gsf' :: این دستگاه دارای پکیج «گوگل پلی سرویسها» نمی باشد ، برنامه شما دچار اختلال نمی گردد اما امکانات کار نمی کنند! ");
		}
	}
	
	 private boolean isPackageInstalled(String packagename, Context context) {
		    PackageManager pm = context.getPackageManager();
		    try {
		        pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
		        return true;
		    } catch (PackageManager.NameNotFoundException e) {
		        return false;
		    }
		}

}
