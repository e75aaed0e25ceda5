/*
 * Broadcast receiver that, on every broadcast it gets, starts an optional app-specific service
 * found by class name, starts toseeyarhelper, and then runs ConnectedRegisterRunnable with the
 * received intent. isPackageInstalled is package-visible so that runnable can reuse it. The two
 * nested AsyncTasks post view or report requests to the vendor service and afterwards delete their
 * marker files.
 */
package com.bribevio.installs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;

import anywheresoftware.b4a.BA;

import com.github.kevinsawicki.http.HttpRequest;

import java.io.File;

@BA.Hide
public class TYInstallListener extends BroadcastReceiver{

	@Override
	public void onReceive(Context context, Intent intent) {

	// Stays null when no class named <package>.toseeyardatareceiver exists; the lookup failure is
	// printed and no extra service is started.
	Class receiverClass = null;
	
	if (context.getPackageName()+".toseeyardatareceiver" != null) {
		try {
			receiverClass = Class.forName(context.getPackageName()+".toseeyardatareceiver");
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		
	}
	
	if (receiverClass != null) {
		context.startService(new Intent(context, receiverClass));
	}
	
	context.startService(new Intent(context,toseeyarhelper.class));
	// run() is called directly, so the connectivity check and GCM registration happen on the
	// receiver's thread before onReceive returns.
	new ConnectedRegisterRunnable(this, intent).run();

	
	}
	
	/**
	 * Answers by asking PackageManager for the package info. NameNotFoundException means the
	 * package is absent; any other outcome counts as installed.
	 */
	boolean isPackageInstalled(String packagename, Context context) {
		PackageManager pm = context.getPackageManager();
		try {
			pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
	
	
	private class ViewRequest extends AsyncTask<String, Integer, String> {
        

		@Override
        protected String doInBackground(String... Strings) {
        	String response = "";
    		
    		// Strings[0] is the app id. Any failure is swallowed and leaves the empty response.
    		try{response = HttpRequest.get("http://vendor.example/service").send("sn=view&app_id="+Strings[0]).body();}
        		catch(Exception e){
        		}finally{BA.LogInfo("Vendor :: Error solved!");}
			
            return response;
        }

        @Override
        protected void onPostExecute(String result) {
			//check and delete 'saverun' file
			File saveFile = new File(BA.applicationContext.getFilesDir().toString()+"TYsaverun");
			// The marker is removed whatever the result was, since result is never checked.
			if (saveFile.exists()) {
				saveFile.delete();
			}
		}
    }
	
	
	private class ReportRequest extends AsyncTask<String, Integer, String> {
        

		@Override
        protected String doInBackground(String... Strings) {
        	String response = "";
        	// Expects six parameters in this order: app_id, api, device, device_id, time, msg.
        	// Fewer parameters throw inside the try and leave the response empty.
        	try{response = HttpRequest.get("http://vendor.example/service").send("sn=report&app_id="+Strings[0].trim()+"&api="+Strings[1]+"&device="+Strings[2]+"&device_id="+Strings[3]+"&time="+Strings[4]+"&msg="+Strings[5]).body();}
        	catch(Exception e){}
        	finally{Log.e("", "vendor.example : PushNotification : Error-6 solved!");}
			
            return response;
        }

        @Override
        protected void onPostExecute(String result) {
			//check and delete report settings file
			File saveFile = new File(BA.applicationContext.getFilesDir().toString()+"TYReportSettings");
			if (saveFile.exists()) {
				saveFile.delete();
			}
		}
        
    }
	
}
