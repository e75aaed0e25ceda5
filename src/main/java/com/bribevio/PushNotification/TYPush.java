/*
 * Reports a click on a push notification by reading the app id from the settings file and the push
 * id from the pushid file. It then sends both to a remote service on a background AsyncTask. No
 * result reaches the caller.
 */
package com.bribevio.PushNotification;

import android.os.AsyncTask;
import android.util.Log;

import anywheresoftware.b4a.BA;

import com.github.kevinsawicki.http.HttpRequest;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

@BA.ShortName("TYPush")
public class TYPush {

// PUSH NOTIFICATION ON CLICK
		//Total click on push notif  ++ 
		public static void ExecuteClick(BA process){
			
			String g = null;
			// LOADING TOSEEYARAPI FILE
			File file = new File(BA.applicationContext.getFilesDir().toString() + "Toseeyarapi");
			try {
				g = readFile(file.toString());
			} catch (IOException e1) {
				e1.printStackTrace();
				// Without the settings file there is no app id, so nothing is sent.
				return;
			}
			String[] options = g.split("##");

			// LOAD PUSH ID
			String pushId = null;
			File pushIdFile = new File(BA.applicationContext.getFilesDir().toString() + "pushid");
			try {
				pushId = readFile(pushIdFile.toString());
			} catch (IOException e) {
				e.printStackTrace();
			}

			// THIS PART RUN ON BACKGROUND AND SEND A SIMPLE HTTPPOST FOR TOTAL PUSH CLICK
			try {
				// If the pushid file was missing, pushId is still null and trim() throws here; the
				// catch absorbs it and no request starts. Both values are trimmed to drop the
				// newline readFile appends.
				new ClickRequest().execute(options[0].trim(),pushId.trim());
			} catch (Exception e) {
			}
			finally{
				Log.e("","acme.example : PushNotification : Error-6 Solved!");
			}
		}	

    // Read Text File /--
	private static String readFile(String file) throws IOException {
	    BufferedReader reader = new BufferedReader(new FileReader (file));
	    String         line = null;
	    StringBuilder  stringBuilder = new StringBuilder();

	    try {
	        while( ( line = reader.readLine() ) != null ) {
	            stringBuilder.append( line );
	            stringBuilder.append( "\n" );
	        }
	    } 
	    finally {
	        reader.close();
	    }

	    return stringBuilder.toString();
	}

	/**
	 * Declared static so the static ExecuteClick can create it without an enclosing TYPush
	 * instance.
	 */
	private static class ClickRequest extends AsyncTask<String, Integer, String> {
		String result = "";
	     @Override
	     protected String doInBackground(String... params) {
	    	 try {
	    		 result = HttpRequest.get("http://acme.example/service").send("sn=pclick&app_id="+params[0]+"&push_id="+params[1]).body();
	    	 } catch (Exception e) {
	    		 
	    	 }
	    	 finally{
	    		Log.e("","acme.example : PushNotification : Error-6 Solved!");
	    	 }
	    	 return result;
	     }
	 }
}
