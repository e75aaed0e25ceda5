/*
 * Entry point exposed to B4A as TYInstalls. Initialize seeds a token file and a last-day file in
 * the app files directory and sends a daily app-view ping when the day of month changes. It also
 * registers with GCM, sends install statistics once the token file holds more than two ##-fields,
 * and uploads a pending report file. The fields dayText, todayDay and savedDay carry the day
 * comparison between these steps. Network sends go through nested AsyncTasks that post to the
 * vendor service.
 */
package com.bribevio.installs;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import anywheresoftware.b4a.BA;

import com.bribevio.GCM.GCMRegistrar;
import com.github.kevinsawicki.http.HttpRequest;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;

@BA.ShortName("TYInstalls")
public class TYInstalls{
	
	/**
	 * TokenCode becomes the first ##-field of the token file. EnabledAppViews toggles the whole
	 * daily view step.
	 */
	public void Initialize(BA ba,String TokenCode, Boolean EnabledAppViews){
		
		// run() is invoked directly on this Thread object, so the whole body executes on the
		// thread that called Initialize.
		new Thread(new Runnable(){

			@Override
			public void run() {
				
					//Create API   (File Dir)
					FileWriter filewriter = null;
					String Path = BA.applicationContext.getFilesDir().toString();
					File Toseeyarapi = new File(Path+"Toseeyarapi");
					
					//Check Api File Exists
					if(!(Toseeyarapi.exists())){
						// Written only when the file is missing, as TokenCode##0. Later calls keep
						// the existing content even if TokenCode changes.
						try {filewriter = new FileWriter(Toseeyarapi);filewriter.write(TokenCode+"##0");filewriter.close();} catch (IOException e) {e.printStackTrace();}
					}
					
					

					File Toseeyardate = new File(Path+"Toseeyardate");
					//Check Date File Exists
					if(!(Toseeyardate.exists())){
						// A saved day of 0 never equals a real day of month, so the first run with
						// views enabled counts as a new day.
						try {filewriter = new FileWriter(Toseeyardate);filewriter.write("0");filewriter.close();} catch (IOException e) {e.printStackTrace();}
					}
					
					
					
					
					//Check app view status
					if(EnabledAppViews==true){
					//Declare Variables
					String ClientData = null;
					// Element 0 is the two-digit day of month. Only that element is used, so the
					// check compares days within a month.
					String DateClient[] = getDate(System.currentTimeMillis(),"dd/MM/yyyy").split("/");
					
					//Check Saved Data
					if(Toseeyardate.exists()){
		        		// readFile appends a newline after every line, which is why the saved text
		        		// is trimmed below.
		        		try {ClientData = readFile(Toseeyardate.toString());} catch(NumberFormatException e) {e.printStackTrace();} catch(IOException e) {e.printStackTrace();}
		        		
		        		//Convert To English letters numbers
		        		dayText = toAsciiDigits(DateClient[0]).trim();
		        		String savedDayText = toAsciiDigits(ClientData).trim();
		        		
		        		//Convert To Int
		        		todayDay = Integer.valueOf(dayText);
		        		// Integer.valueOf throws NumberFormatException on content that is not
		        		// digits. This try does not cover it, so it propagates out of run.
		        		savedDay = Integer.valueOf(savedDayText);
		        		
		        		
		        		
		        	}
					

					
					
					//First Check Internet Connection
						if(checkNetworkStatus()){
							
							//check now Day Data
							if(todayDay != savedDay){
								//meen ruz gozashte  :: Now Send To View
								//check and delete 'saverun' file
								File savedFile = new File(Path+"TYsaverun");
								// TYsaverun marks a new day whose view could not be sent offline.
								// It is removed now that a view goes out.
								if (savedFile.exists()) {
									savedFile.delete();
								}

								
								// execute() only queues the request. Network errors are swallowed
								// inside doInBackground, not by this catch.
								try{
									//send app view to the server
									new ViewRequest().execute(TokenCode);
								}
								catch(Exception e){}
								finally{Log.e("", "vendor.example : PushNotification : Error-6 Solved!");}
								
								// The new day is saved right after queuing, so a failed view
								// request is not retried on the same day.
								try{filewriter = new FileWriter(Toseeyardate);filewriter.write(dayText);filewriter.close();} catch (IOException e) {e.printStackTrace();}
								
							}
							
						}else{
							// Offline on a new day: TYsaverun is written with 0 and the day file
							// is still updated, so the marker is the only record of the missed
							// view.
							if(todayDay != savedDay){
								//File Save Rode ghabli SEEN NASHODE
								File saveFile = new File(Path+"TYsaverun");
								
									//create and write 'saverun' zero
									try {filewriter = new FileWriter(saveFile);filewriter.write("0");filewriter.close();} catch (IOException e) {e.printStackTrace();}
								
								try{filewriter = new FileWriter(Toseeyardate);filewriter.write(dayText);filewriter.close();} catch (IOException e) {e.printStackTrace();}
								
							}
							
						}
						

					
					}

					//Start Google Code
					if(isPackageInstalled("com.google.android.gsf", BA.applicationContext)){
						GCMRegistrar.checkDevice(BA.applicationContext);
						GCMRegistrar.checkManifest(BA.applicationContext);
						GCMRegistrar.register(BA.applicationContext, "YOUR_GCM_SENDER_ID");
					}else{
						BA.LogInfo("Vendor(Error) Package 'com.google.android.gsf' :: این دستگاه دارای پکیج «گوگل پلی سرویسها» نمی باشد ، برنامه شما دچار اختلال نمی گردد اما امکانات کار نمی کنند! ");
					}
					
					
					//Send Intall Statistic
					File settingsFile = new File(Path+"Toseeyarapi");
					if(settingsFile.exists()){
						try {

							String ApiAppData = readFile(settingsFile.toString());
							String[] MyAppIdData = ApiAppData.split("##");
							// The initial content TokenCode##0 splits into two fields, so nothing
							// is sent until a third field exists. Field 0 goes out as app_id and
							// field 2 as gcm_id.
							if(MyAppIdData.length>2){

								//Send Statistic For Install!
								
									 int android_api_level = Build.VERSION.SDK_INT;
									 String device = Build.BRAND;
									 String android_id = Settings.Secure.getString(BA.applicationContext.getContentResolver(),
											 Settings.Secure.ANDROID_ID); 
									 String imeiSIM = "";
									 try{
									 TelephonyManager tmanager = (TelephonyManager) BA.applicationContext.getSystemService(Context.TELEPHONY_SERVICE);
								     // getDeviceId can throw without the phone-state permission.
								     // The catch then leaves imeiSIM empty and logs a hint.
								     imeiSIM = tmanager.getDeviceId();
								     BA.LogInfo("شماره سریال دستگاه: "+imeiSIM);
									 }
									 catch(Exception e){BA.LogInfo("شماره سریال دستگاه دریافت نشد! آیا این دسترسی را اضافه کرده اید؟  |  android.permission.READ_PHONE_STATE");}


									
									if(checkNetworkStatus()){
										// Argument order must match InstallRequest's query order:
										// app id, gcm id, api level, brand, device id, android id.
										try{new InstallRequest().execute(MyAppIdData[0].trim(),MyAppIdData[2].trim(),String.valueOf(android_api_level),device,imeiSIM,android_id);}
										catch(Exception e){}
										finally{Log.e("", "vendor.example : PushNotification : Error-6 Solved!");}
									}

							}
						} catch (IOException e) {e.printStackTrace();}
						
					}
					
					
					//Get report from PUSH
					if(checkNetworkStatus()){
						File savedFile = new File(Path+"TYReportSettings");
						if(savedFile.exists()){
							String report = "";
							try {
								report = readFile(savedFile.toString());
							} catch (IOException e) {e.printStackTrace();}
							// The limit of six keeps any # inside the last field as part of msg.
							// Fewer than six fields, including an empty report after a read
							// failure, makes Parts throw, and the catch ends run.
							String[] Parts = report.split("#", 6);
							
							try{new ReportRequest().execute(Parts[0],Parts[1],Parts[2],Parts[3],Parts[4],Parts[5]);}
							catch(Exception e){return;}
							finally{Log.i("", "vendor.example");}
							
						}
					}
			}
			
		}).run();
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
	
	//Check Network Function
	private boolean checkNetworkStatus(){
		boolean available = false;
		ConnectivityManager x = (ConnectivityManager) BA.applicationContext .getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = x.getActiveNetworkInfo();
		// Connecting counts as available, so a network that is still coming up passes this check.
		if (netInfo != null && netInfo.isConnectedOrConnecting()) {available = true;}
		return available;
	}
	
	/**
	 * Returns every line followed by \n, including the last one, so callers trim or split the
	 * result.
	 */
	private String readFile( String file ) throws IOException {
	    BufferedReader reader = new BufferedReader( new FileReader (file));
	    try {
	        StringBuilder stringBuilder = new StringBuilder();
	        String line = reader.readLine();
	        while(line!=null){ stringBuilder.append(line); stringBuilder.append("\n"); line = reader.readLine(); } return stringBuilder.toString();
	    } finally {
	        reader.close();
	    }
	}
	
	
	private class ViewRequest extends AsyncTask<String, Integer, String> {
		
        protected String doInBackground(String... Strings) {
        	String response = "";
    		
    		try{response = HttpRequest.get("http://vendor.example/service").send("sn=view&app_id="+Strings[0]).body();}
        	catch(Exception e){}
        	finally{BA.LogInfo("Vendor :: Error Solved...");}
			
            return response;
        }

        @Override
        protected void onPostExecute(String result) {}
        
    }
	

	private class InstallRequest extends AsyncTask<String, Integer, String> {
        /**
         * Expects six parameters. Only the last one is trimmed; the others are sent as given.
         */
        protected String doInBackground(String... Strings) {
        	String response = "";
        	try{response = HttpRequest.get("https://vendor.example/service").send("sn=install&app_id="+Strings[0]+"&gcm_id="+Strings[1]+"&api="+Strings[2]+"&device="+Strings[3]+"&device_id="+Strings[4]+"&android_id="+Strings[5].trim()).body();}
        	catch(Exception e){}
        	finally{Log.e("", "vendor.example : PushNotification : Error-6 Solved!");}
			
            return response;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
		}
        
    }
	
	private class ReportRequest extends AsyncTask<String, Integer, String> {
        

		@Override
        protected String doInBackground(String... Strings) {
        	String response = "";
        	try{
        		// Each value is URL-encoded as UTF-8. Encoding or network failure lands in the
        		// catch.
        		response = HttpRequest.get("https://vendor.example/service").send("sn=report&app_id="+URLEncoder.encode(Strings[0].trim(), "UTF-8")+"&api="+URLEncoder.encode(Strings[1], "UTF-8")+"&device="+URLEncoder.encode(Strings[2], "UTF-8")+"&device_id="+URLEncoder.encode(Strings[3], "UTF-8")+"&time="+URLEncoder.encode(Strings[4], "UTF-8")+"&msg="+URLEncoder.encode(Strings[5], "UTF-8")).body();
        	}
        	catch(Exception e){
        		// Null rather than the empty default, so that onPostExecute can tell a failure
        		// from an empty reply.
        		response = null;
        	}finally{Log.e("", "vendor.example : PushNotification : Error-6 Solved!");}
			
            return response;
        }

        @Override
        protected void onPostExecute(String result) {
			//once sent, delete report settings file; a failed send keeps it for the next Initialize
			File saveFile = new File(BA.applicationContext.getFilesDir().toString()+"TYReportSettings");
			if (result != null && saveFile.exists()) {
				saveFile.delete();
			}
		}
    } 
	
	 private static String getDate(long milliSeconds, String dateFormat){
	      // Formats in the default time zone and locale, so the digits may be non-ASCII depending
	      // on locale. That is why Initialize runs toAsciiDigits before parsing.
	      SimpleDateFormat formatter = new SimpleDateFormat(dateFormat);
	      Calendar calendar = Calendar.getInstance();
	      calendar.setTimeInMillis(milliSeconds);
	      return formatter.format(calendar.getTime());
	 }
	 
	 /**
	  * Shared across Initialize's view step: dayText is what gets written to the day file, while
	  * todayDay and savedDay drive the comparison. All start as null or 0.
	  */
	 private String dayText;
		private int todayDay;
		private int savedDay;
	 
	 //Convert Persian digits to ASCII digits
	 private String toAsciiDigits(String text){
			// replaceAll treats each digit as a literal pattern. Characters other than these ten
			// pass through unchanged.
			return text
			.replaceAll("۰","0")
			.replaceAll("۱","1")
			.replaceAll("۲","2")
			.replaceAll("۳","3")
			.replaceAll("۴","4")
			.replaceAll("۵","5")
			.replaceAll("۶","6")
			.replaceAll("۷","7")
			.replaceAll("۸","8")
			.replaceAll("۹","9");
		}
	 
	 
}
