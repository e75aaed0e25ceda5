/*
 * Validates a contact message, reads the stored settings file for a gcm id, and sends the message
 * to a remote service on a background AsyncTask. The outcome reaches the host app as one of the
 * result-code constants through the event eventName + "_onmessagesent". That event fires at once
 * when there is no network, or later from ContactRequest.onPostExecute. Initialize must run before
 * sendMESSAGE, since it sets the app id and the event target.
 */
package com.bribevio.Contact;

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
import java.net.URLEncoder;

@BA.Version(1.05f)
@BA.ShortName("TYContact")
@BA.Author("acme.example")
public class TYContact {

	private String id;
	private BA eventBA;
	private String eventName;
	
	/**
	 * These codes are matched as substrings of the server reply and passed unchanged as the event
	 * argument.
	 */
	public static final String OK_CONTACT = "OK_CONTACT";
	public static final String ERROR_APP_ID = "ERROR_APP_ID";
	public static final String ERROR_UPGRADE = "ERROR_UPGRADE";
	public static final String ERROR_CONNECT = "ERROR_CONNECT"; // NETWORK UNAVAILABLE
	
	public void Initialize(final BA eventBA,String app_id,String eventName){
		this.id          = app_id;
		this.eventBA     = eventBA;
		// Trimmed and lowercased once, so every raised event name is built as this prefix plus
		// "_onmessagesent".
		this.eventName   = eventName.trim().toLowerCase();
	}
	
	/**
	 * Returns false when any field is empty, the text is 5000 characters or longer, or the
	 * settings lack a third field. Otherwise it returns true, even when no network is found,
	 * because that case is reported only through the ERROR_CONNECT event. Null arguments throw on
	 * isEmpty.
	 */
	public Boolean sendMESSAGE(String fullname, String email, String text){
		
		String[] options = null;
		Boolean result = true;
		
		if(fullname.isEmpty() || email.isEmpty() || text.isEmpty() || text.length() >= 5000){
			result = false;
		}
		else{
			File file = new File(BA.applicationContext.getFilesDir().toString() + "Toseeyarapi");
			if (file.exists()) {
				try {
					// readFile ends every line with a newline, so a file holding "a##b##c" splits
					// into "a", "b" and "c\n"; the third field is trimmed before use.
					options = readFile(file.toString()).split("##");
				} catch (NumberFormatException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			
			if(checkNetworkStatus()){
				// without the stored settings there is no gcm id to send
				if(options == null || options.length < 3){
					result = false;
				}
				else{
					// Parameters go in the order app id, gcm id, name, email, text, which is the
					// index order doInBackground reads.
					new ContactRequest().execute(id,options[2].trim(),fullname,email,text);
				}
			}
			else{
				try{eventBA.raiseEvent(null, eventName + "_onmessagesent",ERROR_CONNECT);}catch(Exception e){BA.LogError("sub: OnMessageSent(Result As String) NOT FOUND!");}
			}
		}
		return result;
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
	
//	HTTP REQUEST /----
	
	private class ContactRequest extends AsyncTask<String, Integer, String> {
		String result = "";
	     @Override
	     protected String doInBackground(String... params) {
	    	 try {
	    		 // user-entered values are form-encoded so they cannot inject extra parameters
	    		 result = HttpRequest.get("https://acme.example/service").send("sn=contact&app_id="+params[0]+"&gcm_id="+params[1]+"&fullname="+URLEncoder.encode(params[2], "UTF-8")+"&email="+URLEncoder.encode(params[3], "UTF-8")+"&text="+URLEncoder.encode(params[4], "UTF-8")).body();
	    	 } catch (Exception e) {
	    		 
	    	 }
	    	 finally{
	    		 BA.LogInfo("Acme :: Error solved...");
	    	 }
			return result; 
	     }

	 @Override
	 protected void onPostExecute(String result) {
	        BA.LogError(result);

	        // Checks run in this order, so a reply containing both OK_CONTACT and an error code
	        // counts as success; an empty result from a failed request falls through to
	        // ERROR_CONNECT.
	        if(result.contains(OK_CONTACT)){
	        	try{eventBA.raiseEvent(null, eventName + "_onmessagesent",OK_CONTACT);}catch(Exception e){BA.LogError("sub: OnMessageSent(Result As String) NOT FOUND!");}
	        }
	        else if(result.contains(ERROR_APP_ID)){
	        	try{eventBA.raiseEvent(null, eventName + "_onmessagesent",ERROR_APP_ID);}catch(Exception e){BA.LogError("sub: OnMessageSent(Result As String) NOT FOUND!");}
	        }
	        else if(result.contains(ERROR_UPGRADE)){
	        	try{eventBA.raiseEvent(null, eventName + "_onmessagesent",ERROR_UPGRADE);}catch(Exception e){BA.LogError("sub: OnMessageSent(Result As String) NOT FOUND!");}
	        }
	        else{
	        	// the request failed or the answer is unknown
	        	try{eventBA.raiseEvent(null, eventName + "_onmessagesent",ERROR_CONNECT);}catch(Exception e){BA.LogError("sub: OnMessageSent(Result As String) NOT FOUND!");}
	        }
	 }
	}
}
