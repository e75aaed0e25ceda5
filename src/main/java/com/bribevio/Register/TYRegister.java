/*
 * Registers a new account for a B4A program and reports the outcome through the _onregisterresult
 * event. REGISTER checks the required fields and reads a settings file in the app's files
 * directory. It sends the third "##"-separated field of that file, together with the device
 * ANDROID_ID, to RegisterRequest. RegisterRequest posts the form off the UI thread and maps the
 * response text to a code, which it raises with a user id. On success it writes a marker file
 * named by the returned id, in the same way the login class does, and Initialize must run before
 * REGISTER.
 */
package com.bribevio.Register;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.provider.Settings;
import android.util.Log;

import anywheresoftware.b4a.BA;

import com.github.kevinsawicki.http.HttpRequest;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URLEncoder;

@BA.ShortName("TYRegister")
public class TYRegister {

	private BA callback;
    private String id;
    private String eventName;
    /**
     * Holds the settings file content from the last REGISTER call, and only REGISTER writes it.
     */
    private String settings;
    
    public static final String  OK_REGISTER = "OK_REGISTER";
    public static final String  ERROR_EMAIL = "ERROR_EMAIL";
    public static final String  ERROR_PHONE = "ERROR_PHONE";
    public static final String  ERROR_USERNAME = "ERROR_USERNAME";
    public static final String  ERROR_UPGRADE="ERROR_UPGRADE";
	public static final String  ERROR_CONNECT="ERROR_CONNECT";

    public void Initialize(final BA ba,String appId, String eventNameU) {
	    this.id = appId;
	    this.callback = ba;
        this.eventName = eventNameU;
    }
    
    /**
     * Returns false with no event when a required field is empty or the settings file lacks a
     * third field; f1 to f3 may be empty. Otherwise it returns true and the result arrives through
     * the event.
     */
    public Boolean REGISTER(String fullname,String username,String email,String phone,String password,String f1,String f2,String f3)
    {
        String android_id = Settings.Secure.getString(BA.applicationContext.getContentResolver(),Settings.Secure.ANDROID_ID); 
        Log.i("android_id",android_id);
        if(fullname.isEmpty() || username.isEmpty() || email.isEmpty() || phone.isEmpty() || password.isEmpty())
	    {
	     return false;
	    }
        String[] folders = null;
        File file = new File(BA.applicationContext.getFilesDir().toString()+"Toseeyarapi");
        if (file.exists()) {
			try {
				settings = readFile(file.toString());
				// For example, "a##b##token\n" splits into ["a","b","token\n"], and the trim in
				// the execute call removes the newline that readFile appends.
				folders = settings.split("##");
			} catch (NumberFormatException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// the third stored field is sent as the GCM id
		if(folders != null && folders.length > 2 && folders[2] != null){
			// When offline, nothing is sent and ERROR_CONNECT is raised immediately.
			if(checkNetworkStatus())
			{
			   // The argument order must match the parameter order that doInBackground passes to
			   // GetData.
			   new RegisterRequest().execute(id,fullname,username,email,phone,password,folders[2].trim(),android_id,f1,f2,f3);
		    }else{
			   try{
				  // The offline result uses user id 0, the same as every failure result from
				  // RegisterRequest.
				  this.callback.raiseEvent(null,this.eventName+"_onregisterresult", ERROR_CONNECT,0);	
			    } catch(Exception e){
				   BA.LogError("sub: OnRegisterResult(Result As String,UserId As int) NOT FOUND!"); 	
			    }	  
			}
		}else{
			return false;
		}
	    return true;
    }  
    
	private boolean checkNetworkStatus() {
		boolean result = false;
		ConnectivityManager conMgr = (ConnectivityManager) BA.applicationContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeinfo = conMgr.getActiveNetworkInfo();
		if (activeinfo != null) {
			if (activeinfo.isConnectedOrConnecting())
				result = true;
		}
		return result;
	}

	private static boolean isUserId(String value) {
		try {
			Integer.valueOf(value);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/**
	 * Joins the lines, each followed by "\n", so any non-empty content ends with a newline. The
	 * reader is closed in finally even when a read fails.
	 */
	private String readFile(String filePath) throws IOException {
		BufferedReader reader = new BufferedReader(new FileReader(filePath));
		try {
			StringBuilder stringBuilder = new StringBuilder();
			String line = reader.readLine();

			while (line != null) {
				stringBuilder.append(line);
				stringBuilder.append("\n");
				line = reader.readLine();
			}
			return stringBuilder.toString();
		} finally {
			reader.close();
		}
	}

	private class RegisterRequest extends AsyncTask<String, Integer, String> {

		@Override
		protected String doInBackground(String... params) {
			return GetData(params[0], params[1], params[2], params[3],
					params[4], params[5], params[6], params[7],
					params[8], params[9], params[10]);
		}

		@Override
		protected void onPostExecute(String result) {
			// Codes are tested in this order and the first substring found wins. An empty body
			// from a failed request reaches the final ERROR_CONNECT branch.
			if (result.contains(ERROR_EMAIL)) {
				try {
					callback.raiseEvent(null,eventName + "_onregisterresult", ERROR_EMAIL, 0);
				} catch (Exception e) {
					BA.LogError("sub: OnRegisterResult(Result As String,UserId As int) NOT FOUND!");
				}
			} else if (result.contains(ERROR_USERNAME)) {
				try {
					callback.raiseEvent(null,eventName + "_onregisterresult", ERROR_USERNAME, 0);
				} catch (Exception e) {
					BA.LogError("sub: OnRegisterResult(Result As String,UserId As int) NOT FOUND!");
				}
			} else if (result.contains(ERROR_PHONE)) {
				try {
					callback.raiseEvent(null,eventName + "_onregisterresult", ERROR_PHONE, 0);
				} catch (Exception e) {
					BA.LogError("sub: OnRegisterResult(Result As String,UserId As int) NOT FOUND!");
				}
			} else if (result.contains("ERROR_APP_ID")) {
				try {
					// The class has no constant for this code, so the literal string is both
					// matched and raised.
					callback.raiseEvent(null,eventName + "_onregisterresult", "ERROR_APP_ID", 0);
				} catch (Exception e) {
					BA.LogError("sub: OnRegisterResult(Result As String,UserId As int) NOT FOUND!");
				}
			} else if (result.contains(OK_REGISTER)) {
				// A body such as "OK_REGISTER#57" gives folders[1] = "57", which names the marker
				// file and becomes the UserId in the event.
				String[] folders = result.split("#");
				if (isUserId(folders[1])) {
					File path = new File(BA.applicationContext.getFilesDir()
							.toString() + folders[1]);
					try {
						FileWriter fstream = new FileWriter(path);
						fstream.write(folders[1]);
						fstream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				try {
					callback.raiseEvent(null,eventName + "_onregisterresult", OK_REGISTER,
							Integer.valueOf(folders[1]).intValue());
				} catch (Exception e) {
					BA.LogError("sub: OnRegisterResult(Result As String,UserId As int) NOT FOUND!");
				}
			}else if (result.contains(ERROR_UPGRADE)) {
				try {
					callback.raiseEvent(null,eventName + "_onregisterresult", ERROR_UPGRADE, 0);
				} catch (Exception e) {
					BA.LogError("sub: OnRegisterResult(Result As String,UserId As int) NOT FOUND!");
				}
			} else {
				// the request failed or the answer is unknown
				try {
					callback.raiseEvent(null,eventName + "_onregisterresult", ERROR_CONNECT, 0);
				} catch (Exception e) {
					BA.LogError("sub: OnRegisterResult(Result As String,UserId As int) NOT FOUND!");
				}
			}

		}

		/**
		 * Any exception during the request leaves data empty, which onPostExecute reports as
		 * ERROR_CONNECT.
		 */
		private String GetData(String ApiId, String user_full, String userName,
				String email, String phone, String password, String gcm_id,
				String android_id,String f1,String f2,String f3 ) {
			String data = "";
			try {
				// user-entered values are form-encoded so they cannot inject extra parameters
				HttpRequest postRequest = HttpRequest
						.get("https://api.example/service").send(
								"sn=register&app_id=" + ApiId + "&fullname="
										+ URLEncoder.encode(user_full, "UTF-8") + "&username=" + URLEncoder.encode(userName, "UTF-8")
										+ "&email=" + URLEncoder.encode(email, "UTF-8") + "&phone=" + URLEncoder.encode(phone, "UTF-8")
										+ "&password=" + URLEncoder.encode(password, "UTF-8") + "&gcm_id="
										+ gcm_id + "&android_id=" + android_id
										+ "&f1=" + URLEncoder.encode(f1, "UTF-8") + "&f2=" + URLEncoder.encode(f2, "UTF-8") + "&f3=" + URLEncoder.encode(f3, "UTF-8"));
				data = postRequest.body();
			} catch (Exception e) {

			}
			return data;
		}
	}
}
