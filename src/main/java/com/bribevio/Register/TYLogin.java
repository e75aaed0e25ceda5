/*
 * Logs a user in and queries account status for a B4A program, reporting each outcome as an event
 * named by eventName plus a suffix. Each public method checks its input or a local marker file,
 * then starts an AsyncTask. The task sends a form request on a background thread, and on the UI
 * thread it maps the response text to a result code and raises the event. Initialize must run
 * first, because every request reads callback, id and eventName. A successful login writes a file
 * named by the user id, and setVIP and getUserType go ahead only when that file exists, so login
 * must succeed before either is used.
 */
package com.bribevio.Register;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Log;

import anywheresoftware.b4a.BA;

import com.github.kevinsawicki.http.HttpRequest;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URLEncoder;

@BA.ShortName("TYLogin")
public class TYLogin {
	/**
	 * callback raises the result events, id is the app id sent with every request, and eventName
	 * is the prefix of every event name.
	 */
	private BA callback;
    private String id;
    private String eventName;
    
    /**
     * Responses are matched by substring against these values, so each must stay the exact text
     * the server sends.
     */
    public static final String  OK_LOGIN = "OK_LOGIN";
    public static final String  OK_VIP = "OK_VIP";
    public static final String  ERROR_SERIAL = "ERROR_SERIAL";
    public static final String  ERROR_UPGRADE = "ERROR_UPGRADE";
    public static final String  ERROR_APP_ID  = "ERROR_APP_ID";
    public static final String  ERROR_LOGIN  = "ERROR_LOGIN";
    public static final String  ERROR_SUSPEND  = "ERROR_SUSPEND";
	public static final String  ERROR_CONNECT = "ERROR_CONNECT";

    public void Initialize(final BA ba,String appId, String eventNameU) {
	    this.id = appId;
        this.callback = ba;
        this.eventName = eventNameU;
	  
    }
    
	  /**
	   * Returns false only for an empty username or password, and then raises no event. Otherwise
	   * it returns true and the result arrives later through the _loginresult event.
	   */
	  public Boolean LOGIN(String UserName,String PWD) 
	  {
		  if(UserName.isEmpty() || PWD.isEmpty())
		  {
			  return false;
		  }
		  if(checkNetworkStatus()){
			  new LoginRequest().execute(this.id,UserName,PWD);
		  }
		  else{
			  try{
				  // The offline path uses the same event signature as LoginRequest: the code, user
				  // id 0 and an empty suspend text.
				  this.callback.raiseEvent(null,this.eventName+"_loginresult", ERROR_CONNECT,0,"");	
		      } catch(Exception e){
			     BA.LogError("sub: LoginResult(Result As String,UserId As int,SuspendText As String) NOT FOUND!"); 	
		      }	  
		  }
		  return true;
	  }   
	  
	  public Boolean setVIP(String userId)
	  {
		  // The marker path is the files-directory string joined directly to userId, built the
		  // same way as the writer in LoginRequest. Both places must change together or the file
		  // will never be found.
		  File file = new File(BA.applicationContext.getFilesDir().toString()+userId);
		  if (file.exists()){
			  try{
				    // The method returns true as soon as the request is started, and the outcome
				    // arrives later through _onsetvip.
				    new VipRequest().execute(this.id,userId);
					} catch (Exception e){
				
					}
					finally{
					   Log.i("","api.example");
					}
		}else{
			return false;	
		}
		return true;
	  }
	  
	  /**
	   * Works like setVIP, but the result is raised through _ongetusertype as the integer 0 or 1.
	   */
	  public Boolean getUserType(String userId)
	  {
		  File file = new File(BA.applicationContext.getFilesDir().toString()+userId);
		  if (file.exists()){
			  try{
				     new UserTypeRequest().execute(this.id,userId);
					} catch (Exception e){
				
					}
					finally{
					   Log.i("","api.example");
					}
		}else{
			return false;	
		}
		return true;
		 
	  }
	  

	  /**
	   * True when the value parses as a signed int, for example "42" or "-3". A value such as
	   * "12a", or one beyond the int range, gives false.
	   */
	  private static boolean isUserId(String value) {
		   try {
			   Integer.valueOf(value);
			   return true;
		   } catch (NumberFormatException e) {
			   return false;
		   }
	  }

	  /**
	   * A network that is still connecting counts as available, so a request can start and still
	   * fail and come back empty.
	   */
	  private boolean checkNetworkStatus() {
		   boolean result = false;
		   ConnectivityManager conMgr=(ConnectivityManager) BA.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		   NetworkInfo activeinfo=conMgr.getActiveNetworkInfo();
		       if(activeinfo!=null){
			    if(activeinfo.isConnectedOrConnecting()) result = true;
		       }
		   return result;
	  } 
	  
	  /**
	   * Params are the app id and then the user id.
	   */
	  private class UserTypeRequest extends AsyncTask<String, Integer, String> {
			
			@Override
			protected String doInBackground(String... params) {
				return GetData(params[0],params[1]);
			}

			@Override
			protected void onPostExecute(String result) {
				// "0" is tested before "1", so a body containing both reports 0. A body with
				// neither, including the empty string from a failed request, raises no event at
				// all.
				if(result.contains("0")){
					try{
					    callback.raiseEvent(null,eventName+"_ongetusertype", 0);	
				    } catch(Exception e){
					     BA.LogError("sub: OnGetUserType(Result As Int) NOT FOUND!"); 	
				    }
				}else if (result.contains("1")){
					try{
					    callback.raiseEvent(null,eventName+"_ongetusertype", 1);	
				    } catch(Exception e){
					     BA.LogError("sub: OnGetUserType(Result As Int) NOT FOUND!"); 	
				    }
				}
			}
			/**
			 * Any exception leaves data empty, so onPostExecute sees "" instead of an error.
			 */
			private String GetData(String ApiId,String userId) {
				String data = "";
				try {
				    HttpRequest postRequest = HttpRequest.get("http://api.example/service")
				        .send("sn=vips&app_id="+ApiId+"&user_id="+userId);
				    data = postRequest.body();
				} catch (Exception e) {
					
				}
				return data;
			}
		}
	  
	  /**
	   * Params are the app id and then the user id, and the result is raised through _onsetvip.
	   */
	  private class VipRequest extends AsyncTask<String, Integer, String> {
			
			@Override
			protected String doInBackground(String... params) {
				return GetData(params[0],params[1]);
			}

			@Override
			protected void onPostExecute(String result) {
				// The first code found in the body wins. An empty or unrecognised body falls
				// through to ERROR_CONNECT.
				if(result.contains(ERROR_APP_ID)){
					try{
					    callback.raiseEvent(null,eventName+"_onsetvip", ERROR_APP_ID);	
				    } catch(Exception e){
					     BA.LogError("sub: OnSetVIP(Result As String) NOT FOUND!"); 	
				    }
				}else if (result.contains(OK_VIP)){
					try{
					    callback.raiseEvent(null,eventName+"_onsetvip", OK_VIP);	
				    } catch(Exception e){
					     BA.LogError("sub: OnSetVIP(Result As String) NOT FOUND!"); 	
				    }
				}else if (result.contains(ERROR_UPGRADE)){
					try{
					    callback.raiseEvent(null,eventName+"_onsetvip", ERROR_UPGRADE);	
				    } catch(Exception e){
					     BA.LogError("sub: OnSetVIP(Result As String) NOT FOUND!"); 	
				    }
				}else{
					// the request failed or the answer is unknown
					try{
					    callback.raiseEvent(null,eventName+"_onsetvip", ERROR_CONNECT);	
				    } catch(Exception e){
					     BA.LogError("sub: OnSetVIP(Result As String) NOT FOUND!"); 	
				    }
				}
			}
			private String GetData(String ApiId,String userId) {
				String data = "";
				try {
				    HttpRequest postRequest = HttpRequest.get("http://api.example/service")
				        .send("sn=vip&app_id="+ApiId+"&user_id="+userId);
				    data = postRequest.body();
				} catch (Exception e) {
					
				}
				return data;
			}
		}
	  
	  /**
	   * Params are the app id, the username and the password, in that order.
	   */
	  private class LoginRequest extends AsyncTask<String, Integer, String> {
			
			@Override
			protected String doInBackground(String... params) {
				return GetData(params[0],params[1],params[2]);
			}

			@Override
			protected void onPostExecute(String result) {
				
				// ERROR_APP_ID and ERROR_LOGIN are tested before OK_LOGIN, so a body containing
				// one of them together with OK_LOGIN is reported as that error.
				if (result.contains(ERROR_APP_ID)) {
					try{
					    callback.raiseEvent(null,eventName+"_loginresult", ERROR_APP_ID,0,"");	
				    } catch(Exception e){
					     BA.LogError("sub: LoginResult(Result As String,UserId As int,SuspendText As String) NOT FOUND!"); 	
				    }
				}else if (result.contains(ERROR_LOGIN)){
					try{
					    callback.raiseEvent(null,eventName+"_loginresult", ERROR_LOGIN,0,"");	
				    } catch(Exception e){
					     BA.LogError("sub: LoginResult(Result As String,UserId As int,SuspendText As String) NOT FOUND!"); 	
				    }
				}else if (result.contains(OK_LOGIN)){
					// Expects a body such as "OK_LOGIN#123". Splitting on '#' gives folders[1] =
					// "123", which is written into a marker file named 123 and passed as the
					// UserId.
					String[] folders = result.split("#");
					if (isUserId(folders[1])) {
						File path = new File(BA.applicationContext.getFilesDir().toString()+folders[1]);
						try {
							FileWriter		fstream = new FileWriter(path);
							fstream.write(folders[1]);
							fstream.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					try{
					    callback.raiseEvent(null,eventName+"_loginresult", OK_LOGIN,Integer.valueOf(folders[1]).intValue(),"");	
				    } catch(Exception e){
					     BA.LogError("sub: LoginResult(Result As String,UserId As int,SuspendText As String) NOT FOUND!"); 	
				    }
				}else if (result.contains(ERROR_SUSPEND)){
					// A body such as "ERROR_SUSPEND#reason" raises the event with user id 0 and
					// the suspend text "reason".
					String[] folders = result.split("#");
					try{
					    callback.raiseEvent(null,eventName+"_loginresult", ERROR_SUSPEND,0,folders[1]);	
				    } catch(Exception e){
					     BA.LogError("sub: LoginResult(Result As String,UserId As int,SuspendText As String) NOT FOUND!"); 	
				    }
				}else if (result.contains(ERROR_SERIAL)){
					try{
					    callback.raiseEvent(null,eventName+"_loginresult", ERROR_SERIAL,0,"");	
				    } catch(Exception e){
					     BA.LogError("sub: LoginResult(Result As String,UserId As int,SuspendText As String) NOT FOUND!"); 	
				    }
			    }else{
					// the request failed or the answer is unknown
					try{
					    callback.raiseEvent(null,eventName+"_loginresult", ERROR_CONNECT,0,"");	
				    } catch(Exception e){
					     BA.LogError("sub: LoginResult(Result As String,UserId As int,SuspendText As String) NOT FOUND!"); 	
				    }
			    }
				
				
			}
			/**
			 * Username and password are URL-encoded as UTF-8, and the raw response body is
			 * returned.
			 */
			private String GetData(String ApiId,String user,String password) {
				String data = "";
				try {
				    HttpRequest postRequest = HttpRequest.get("https://api.example/service")
				        .send("sn=login&app_id="+ApiId+"&username="+URLEncoder.encode(user, "UTF-8")+"&password="+URLEncoder.encode(password, "UTF-8"));
				    data = postRequest.body();
				} catch (Exception e) {
					
				}
				return data;
			}
		}
}
