/*
 * Sends a user id and a pid, together with the app id and gcm id from the stored settings file, to
 * a remote service on a background AsyncTask. getDatas does nothing when no network is active, or
 * when the settings file is missing or has fewer than three "##"-separated fields. It reports no
 * result to the caller.
 */
package com.bribevio.PushNotification;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import anywheresoftware.b4a.BA;

import com.github.kevinsawicki.http.HttpRequest;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

@BA.ShortName("TYData")
public class TYData {
	
	private String token;
	private BA eventBA;
	
	public void Initialize(final BA eventBA,String id){
		this.eventBA       = eventBA;
		this.token = id;
	}
	
	public void getDatas(int user_id,int pid){
		
		if(checkNetworkStatus()){
			String[] options = null;
			// LOADING toseeyarapi FILE
			File file = new File(BA.applicationContext.getFilesDir().toString() + "Toseeyarapi");
			if (file.exists()) {
				try {
					options = readFile(file.toString()).split("##");
				} catch (NumberFormatException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			// options[0] is the app id and options[2] the gcm id; the gcm id is trimmed because
			// readFile appends a newline to the last line.
			if(options != null && options.length > 2){
			// The ints are sent as decimal text, so user_id 42 becomes "42".
			new DataRequest().execute(options[0],options[2].trim(),String.valueOf(user_id),String.valueOf(pid));
			}
		}
	}
	
	// Check for good/bad network 
	private boolean checkNetworkStatus()
	{
		boolean state = false;
		ConnectivityManager Cmanager = (ConnectivityManager) BA.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo Ninfo = Cmanager.getActiveNetworkInfo();
		
		if(Ninfo != null)
		{
			if(Ninfo.isConnectedOrConnecting())
			{
				state = true;
			}
		}		
		return state;
	}
    // Read Text File /--
	private String readFile(String file) throws IOException {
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
	
	// HTTP REQUEST TO SERVER
	private class DataRequest extends AsyncTask<String, Integer, String> {
		String result = "";
	     @Override
	     protected String doInBackground(String... params) {
	    	 try {
	    		 // Exceptions are swallowed, so a failed request returns an empty string.
	    		 result = HttpRequest.get("http://acme.example/service").send("sn=data&app_id="+params[0]+"&gcm_id="+params[1]+"&user_id="+params[2]+"&pid="+params[3]).body();
	    	 } catch (Exception e) {
	    		 
	    	 }
			return result; 
	     }
	     
	 @Override
	 protected void onPostExecute(String result) {
	        
	 }
	}
}
