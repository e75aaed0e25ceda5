/*
 * Handles push-service callbacks for a B4A app. On registration it reports an install when the
 * stored day of month differs from today's, appends the registration id to the settings file, and
 * sends any pending view report and error report. On each incoming message it reports the push id,
 * relays the message extras to the app's data-receiver service and briefly wakes the screen. State
 * lives in small files whose names are appended to the files-directory path: Toseeyarapi holds
 * "##"-separated fields, TYsaverun and TYReportSettings mark pending reports, and pushid keeps the
 * last push id. Network calls run in AsyncTask subclasses; some of their onPostExecute methods
 * delete the marker files, and readFile and toAsciiDigits support parsing the stored text.
 */
package com.bribevio.PushNotification;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import anywheresoftware.b4a.BA;

import com.bribevio.GCM.GCMBaseIntentService;
import com.github.kevinsawicki.http.HttpRequest;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

public class BribevioGCMIntentService extends GCMBaseIntentService {
	/**
	 * Passed to the base class in the constructor as the sender id to register with.
	 */
	private static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
	private static final String TAG = "Service::push.example";
	/**
	 * Last text read from Toseeyarapi in onRegistered; every later use in that method re-reads the
	 * file first.
	 */
	private String settings;
	/**
	 * Today's date split on "/", so index 0 is the day, 1 the month and 2 the year.
	 */
	private String[] dateParts;

	public BribevioGCMIntentService() {
		super(SENDER_ID);
	}

	@Override
	protected void onRegistered(Context context, String registrationId) {
		BA.LogInfo("registrationId: " + registrationId);
		// The name is appended straight onto the files-directory path, and every method builds the
		// path the same way, so all of them reach the same file.
		File settingsFile = new File(context.getFilesDir().toString() + "Toseeyarapi");
		if (settingsFile.exists()) {
			String[] split = null;
			try {
				settings = readFile(settingsFile.toString());
				// Field 0 is the app id sent with every report and field 1 the day of month of the
				// last install report; any further "##" fields hold registration ids appended
				// below.
				split = settings.split("##");
				// The date is "dd/MM/yyyy", so dateParts[0] is the two-digit day of month.
				dateParts = getDate(System.currentTimeMillis(), "dd/MM/yyyy").split("/");
			} catch (NumberFormatException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// compare today's day of month with the one stored after the last install report
			String dayText = toAsciiDigits(dateParts[0]).trim();
			String savedDayText = toAsciiDigits(split[1].trim()).trim();
			// Leading zeros parse, so "08" gives 8.
			int todayDay = Integer.valueOf(dayText);
			int savedDay = Integer.valueOf(savedDayText);
			// Only the day of month is compared: a saved 8 and today's 9 trigger the report, while
			// a saved 8 and today's 8 skip it whatever the month.
			if (todayDay != savedDay) {
				int apiVer = android.os.Build.VERSION.SDK_INT;
				String manufacturer = android.os.Build.BRAND;
				String osID = Settings.Secure.getString(
						BA.applicationContext.getContentResolver(), Settings.Secure.ANDROID_ID);
				// Stays empty when the telephony lookup below throws, and the install report then
				// sends an empty device_id.
				String serial = "";
				try {
					// getDeviceId needs READ_PHONE_STATE; a SecurityException or any other failure
					// lands in the catch, which logs a hint naming that permission.
					TelephonyManager tManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
					serial = tManager.getDeviceId();
					BA.LogInfo("شماره سریال دستگاه: " + serial);
				}
				catch (Exception ex) {
					BA.LogInfo("شماره سریال دستگاه دریافت نشد! آیا این دسترسی را اضافه کرده اید؟  |  android.permission.READ_PHONE_STATE");
				}
				try {
					// The argument order must match InstallRequest's params: app id, registration
					// id, API level, brand, device id, Android id.
					new InstallRequest().execute(
									split[0].trim(), registrationId.trim(),
									String.valueOf(apiVer), manufacturer,
									serial, osID);
				} catch (Exception ex) {
				} finally {
					Log.e("", "push.example : PushNotification : Error-6 Solved!");
				}
				try {
					// Rewrites the file with only the app id and today's day, e.g. "abc##9",
					// dropping any registration ids appended earlier; the new id is appended again
					// just below.
					FileWriter writer = new FileWriter(settingsFile);
					writer.write(split[0] + "##" + todayDay);
					writer.close();
					settings = readFile(settingsFile.toString());
				} catch (IOException e) {
					e.printStackTrace();
				}

			}
		}
		//save key
		Log.i(TAG, "onRegistered: registrationId=" + registrationId);

		if (settingsFile.exists()) {
			try {
				// Re-read so the append starts from the file's current content, whichever branch
				// ran above.
				settings = readFile(settingsFile.toString());

				// When the day was unchanged the file was not rewritten, so each registration adds
				// one more "##" field after the previous ones; this class only reads fields 0 and
				// 1 back.
				FileWriter writer = new FileWriter(settingsFile);
				// settings still ends in the newline added by readFile, so the day field becomes
				// "8\n" and later readers trim it.
				writer.write(settings + "##" + registrationId);
				writer.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// The presence of TYsaverun requests a single "view" report. ViewRequest deletes the file when
		// the request finishes.
		File saveRunFile = new File(BA.applicationContext.getFilesDir().toString() + "TYsaverun");
		if (saveRunFile.exists()) {
			File apiFile = new File(BA.applicationContext.getFilesDir().toString() + "Toseeyarapi");
			if (apiFile.exists()) {
				String apiData = "";
				try {
					apiData = readFile(apiFile.toString());
				} catch (IOException e) {
					e.printStackTrace();
				}
				// On a failed read apiData stays empty and split[0] is "", so the view report goes
				// out with an empty app id.
				String[] split = apiData.split("##");
				try {
					new ViewRequest().execute(split[0]);
				} catch (Exception ex) {
				} finally {
					Log.i("", "push.example");
				}
			}
		}

		////////to sent log error////
		File reportFile = new File(BA.applicationContext.getFilesDir().toString() + "TYReportSettings");
		String report = "";
		if (reportFile.exists()) {
			try {
				report = readFile(reportFile.toString());
			} catch (IOException e) {
				e.printStackTrace();
			}

			// Fields are app id, API level, device, device id, time and message; the limit of 6
			// keeps any "#" inside the message, along with readFile's trailing newline. Fewer than
			// six fields makes the indexing below throw, the catch swallows it, and the file
			// stays.
			String[] split = report.split("#", 6);
			try {
				new ReportRequest().execute(split[0], split[1], split[2], split[3], split[4], split[5]);
			} catch (Exception ex) {
			} finally {
				Log.i("", "push.example");
			}
		}
	}


	@Override
	protected void onUnregistered(Context context, String registrationId) {
		Log.i(TAG, "onUnregistered: registrationId=" + registrationId);
	}

	@Override
	protected void onMessage(Context context, Intent data) {
		Class<?> serviceM = null;
		if (context.getPackageName() + ".toseeyardatareceiver" != null) {
			try {
				// Looked up by name in the app's package; if it is absent the method returns below
				// and the message is dropped.
				serviceM = Class.forName(context.getPackageName() + ".toseeyardatareceiver");
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
		}
		// an app without the data receiver service gets no push data
		if (serviceM == null) {
			return;
		}

		/////////stop service/////
		Intent serviceToBeStopped = new Intent(this, serviceM);
		// From here the receiver is stopped, the starter is started if it exists, and the receiver
		// is started and stopped twice more, so it is stopped again before it is started with the
		// message extras further down.
		context.stopService(serviceToBeStopped);
		Class<?> service = null;
		if (context.getPackageName() + ".starter" != null) {
			try {
				service = Class.forName(context.getPackageName() + ".starter");
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
		}

		// The starter class is optional; a missing one only prints the stack trace.
		if (service != null) {
			Intent startedService1 = new Intent(this, service);
			context.startService(startedService1);
		}


		Intent startedService = new Intent(this, serviceM);
		context.startService(startedService);

		Intent serviceToBeStoppe = new Intent(this, serviceM);
		context.stopService(serviceToBeStoppe);

		Intent startedService1 = new Intent(this, serviceM);
		context.startService(startedService1);

		Intent serviceToBeStoppez = new Intent(this, serviceM);
		context.stopService(serviceToBeStoppez);
		BA.LogInfo("push.example :: Data Received!");
		BA.LogInfo("Data Type: " + data.getStringExtra("type"));
		File settingsFile = new File(context.getFilesDir().toString() + "Toseeyarapi");
		String settings = "";
		try {
			// If the read fails, settings stays empty, and split[0], the app id for the push-view
			// report, becomes "".
			settings = readFile(settingsFile.toString());
		} catch (IOException e) {
			e.printStackTrace();
		}

		String[] split = settings.split("##");
		// Each extra is read with getStringExtra, so a key absent from the message gives null, and
		// that null is forwarded as is.
		String type = data.getStringExtra("type");
		String f1 = data.getStringExtra("f1");
		String f2 = data.getStringExtra("f2");
		String f3 = data.getStringExtra("f3");
		String f4 = data.getStringExtra("f4");
		String f5 = data.getStringExtra("f5");
		String f6 = data.getStringExtra("f6");
		String text = data.getStringExtra("text");
		String push_id = data.getStringExtra("push_id");
		String status = data.getStringExtra("status");
		String id0 = data.getStringExtra("id0");
		String id1 = data.getStringExtra("id1");
		String id2 = data.getStringExtra("id2");
		String id3 = data.getStringExtra("id3");
		String id4 = data.getStringExtra("id4");
		String id5 = data.getStringExtra("id5");
		String id6 = data.getStringExtra("id6");
		String id7 = data.getStringExtra("id7");
		String id8 = data.getStringExtra("id8");
		String id9 = data.getStringExtra("id9");
		String id = data.getStringExtra("id");
		String data0 = data.getStringExtra("data0");
		String data1 = data.getStringExtra("data1");
		String data2 = data.getStringExtra("data2");
		String data3 = data.getStringExtra("data3");
		String data4 = data.getStringExtra("data4");
		String data5 = data.getStringExtra("data5");
		String data6 = data.getStringExtra("data6");
		String data7 = data.getStringExtra("data7");
		String data8 = data.getStringExtra("data8");
		String data9 = data.getStringExtra("data9");
		String dataValue = data.getStringExtra("data");
		String link = data.getStringExtra("link");
		String parentId = data.getStringExtra("pid");

		if (push_id != null) {
			// Overwritten with the latest push id on every message that carries one; messages
			// without push_id leave it untouched and send no push-view report.
			File pushIdFile = new File(context.getFilesDir().toString() + "pushid");
			try {
				FileWriter writer = new FileWriter(pushIdFile);
				writer.write(push_id);
				writer.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				new PushViewRequest().execute(
								split[0].trim(), push_id.trim());
			} catch (Exception ex) {
			} finally {
				Log.e("", "push.example : PushNotification : Error-6 Solved!");
			}
		}


		Class<?> dataService = null;
		if (context.getPackageName() + ".toseeyardatareceiver" != null) {
			try {
				// Same name as serviceM, so this resolves to the class already found, and the
				// early return above means it exists here.
				dataService = Class.forName(context.getPackageName() + ".toseeyardatareceiver");
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
		}


		Intent startedService2 = new Intent(this, dataService);

		startedService2.putExtra("f1", f1);
		startedService2.putExtra("f2", f2);
		startedService2.putExtra("f3", f3);
		startedService2.putExtra("f4", f4);
		startedService2.putExtra("f5", f5);
		startedService2.putExtra("f6", f6);
		startedService2.putExtra("link", link);
		startedService2.putExtra("data0", data0);
		startedService2.putExtra("data1", data1);
		startedService2.putExtra("data2", data2);
		startedService2.putExtra("data3", data3);
		startedService2.putExtra("data4", data4);
		startedService2.putExtra("data5", data5);
		startedService2.putExtra("data6", data6);
		startedService2.putExtra("data7", data7);
		startedService2.putExtra("data8", data8);
		startedService2.putExtra("data9", data9);
		startedService2.putExtra("id0", id0);
		startedService2.putExtra("id1", id1);
		startedService2.putExtra("id2", id2);
		startedService2.putExtra("id3", id3);
		startedService2.putExtra("id4", id4);
		startedService2.putExtra("id5", id5);
		startedService2.putExtra("id6", id6);
		startedService2.putExtra("id7", id7);
		startedService2.putExtra("id8", id8);
		startedService2.putExtra("id9", id9);
		startedService2.putExtra("id", id);
		startedService2.putExtra("data", dataValue);
		startedService2.putExtra("status", status);
		startedService2.putExtra("type", type);
		// The "pid" extra is forwarded under the key "pages", so the receiver must read "pages".
		startedService2.putExtra("pages", parentId);
		startedService2.putExtra("text", text);

		// Called on this service rather than on context; every other extra keeps the key it
		// arrived with.
		startService(startedService2);


		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		// FULL_WAKE_LOCK with ACQUIRE_CAUSES_WAKEUP turns the screen on rather than only keeping
		// the CPU awake.
		final PowerManager.WakeLock mWakelock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "GCM_PUSH");
		mWakelock.acquire();


		Timer myTimer = new Timer();
		// The lock is released after 5000 ms on the Timer's own thread, after this method has
		// returned.
		myTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				mWakelock.release();
			}
		}, 5000);
	}


	@Override
	protected void onError(Context context, String error) {
		Log.e(TAG, "onError: errorId=" + error);
	}


	/**
	 * Sends a view report; onPostExecute ignores the response and only uses the callback to clear
	 * the TYsaverun marker.
	 */
	private class ViewRequest extends AsyncTask<String, Integer, String> {
		@Override
		protected String doInBackground(String... params) {
			String data = "";
			try {
				// The query-style string is written by send as the request body rather than
				// appended to the URL; exceptions are swallowed, so data stays "" on failure.
				data = HttpRequest.get("https://push.example/service")
						.send("sn=view&app_id=" + params[0]).body();
			} catch (Exception ex) {
			} finally {
				BA.LogInfo("PushService :: Error solved!");
			}
			return data;
		}

		@Override
		protected void onPostExecute(String result)
		{
			// Runs even when the request failed, so one TYsaverun file leads to one view attempt.
			File saveRunFile = new File(BA.applicationContext.getFilesDir().toString() + "TYsaverun");
			if (saveRunFile.exists()) {
				saveRunFile.delete();
			}
		}
	}

	/**
	 * Reports that push params[1] reached the app with id params[0]; the values are concatenated
	 * without URL encoding, and the result is not used.
	 */
	private class PushViewRequest extends AsyncTask<String, Integer, String> {
		@Override
		protected String doInBackground(String... params) {
			String data = "";
			try {
				data = HttpRequest.get("https://push.example/service")
						.send("sn=pview&app_id=" + params[0] + "&push_id=" + params[1]).body();
			} catch (Exception ex) {
			} finally {
				Log.e("", "push.example : PushNotification : Error-6 Solved!");
			}
			return data;
		}

		@Override
		protected void onPostExecute(String result)
		{
			super.onPostExecute(result);
		}
	}


	/**
	 * Expects six params in the order app id, registration id, API level, brand, device id,
	 * Android id; only the last is trimmed here, the caller trims the first two, and none are
	 * URL-encoded.
	 */
	private class InstallRequest extends AsyncTask<String, Integer, String> {
		@Override
		protected String doInBackground(String... params) {
			String data = "";
			try {
				data = HttpRequest.get("https://push.example/service")
						.send("sn=install&app_id=" + params[0] + "&gcm_id=" + params[1] + "&api=" +
								params[2] + "&device=" + params[3] + "&device_id=" + params[4] + "&android_id=" + params[5].trim()).body();
			} catch (Exception ex) {
			} finally {
				Log.e("", "push.example : PushNotification : Error-6 Solved!");
			}
			return data;
		}

		@Override
		protected void onPostExecute(String result)
		{
			super.onPostExecute(result);
		}
	}


	/**
	 * The formatter uses the default locale, which can produce non-ASCII digits. toAsciiDigits normalises
	 * them before they are parsed as integers.
	 */
	private static String getDate(long milliSeconds, String dateFormat) {
		// Create a DateFormatter object for displaying date in specified format.
		SimpleDateFormat formatter = new SimpleDateFormat(dateFormat);

		// Create a calendar object that will convert the date and time value in milliseconds to date.
		Calendar calendar = Calendar.getInstance();
		// Calendar.getInstance uses the default time zone, so the formatted day is the local day.
		calendar.setTimeInMillis(milliSeconds);
		return formatter.format(calendar.getTime());


	}

	private class ReportRequest extends AsyncTask<String, Integer, String> {
		@Override
		protected String doInBackground(String... params) {
			String data = "";
			try {
				// Each value is URL-encoded as UTF-8, so free text in the time and message fields
				// keeps its characters; only the app id is trimmed.
				data = HttpRequest.get("https://push.example/service")
						.send("sn=report&app_id=" + URLEncoder.encode(params[0].trim(), "UTF-8") + "&api=" +
								URLEncoder.encode(params[1], "UTF-8") + "&device=" + URLEncoder.encode(params[2], "UTF-8") + "&device_id=" + URLEncoder.encode(params[3], "UTF-8") +
								"&time=" + URLEncoder.encode(params[4], "UTF-8") + "&msg=" + URLEncoder.encode(params[5], "UTF-8")).body();
			} catch (Exception ex) {
				// null, unlike the empty string the other requests return, tells onPostExecute
				// that the send failed.
				data = null;
			} finally {
				Log.e("", "push.example : PushNotification : Error-6 solved!");
			}
			return data;
		}

		@Override
		protected void onPostExecute(String result)
		{
			// The report file is removed once sent; a failed send keeps it for the next attempt.
			File reportFile = new File(BA.applicationContext.getFilesDir().toString() + "TYReportSettings");
			if (result != null && reportFile.exists()) {
				reportFile.delete();
			}
		}
	}


	/**
	 * Replaces each Persian digit ۰ to ۹ with its ASCII counterpart and leaves other characters
	 * alone, e.g. "۰۸" becomes "08"; these characters hold no regex metacharacters, so replaceAll
	 * acts as a plain replace.
	 */
	private String toAsciiDigits(String TypeNum) {
		TypeNum = TypeNum.replaceAll("۰", "0");
		TypeNum = TypeNum.replaceAll("۱", "1");
		TypeNum = TypeNum.replaceAll("۲", "2");
		TypeNum = TypeNum.replaceAll("۳", "3");
		TypeNum = TypeNum.replaceAll("۴", "4");
		TypeNum = TypeNum.replaceAll("۵", "5");
		TypeNum = TypeNum.replaceAll("۶", "6");
		TypeNum = TypeNum.replaceAll("۷", "7");
		TypeNum = TypeNum.replaceAll("۸", "8");
		TypeNum = TypeNum.replaceAll("۹", "9");
		return TypeNum;
	}

	/**
	 * Joins the file's lines with a newline after each one, including the last, so "abc##8" reads
	 * back as "abc##8\n" and an empty file gives "", which is why callers trim fields. A missing
	 * file throws from the FileReader constructor, and the reader is closed in finally even when
	 * reading throws.
	 */
	private String readFile(String pathname) throws IOException {

		BufferedReader reader = new BufferedReader(new FileReader(pathname));
		try {
			StringBuilder fileContents = new StringBuilder();
			String line = reader.readLine();
			while (line != null) {
				fileContents.append(line);
				fileContents.append("\n");
				line = reader.readLine();
			}
			return fileContents.toString();
		} finally {
			reader.close();
		}
	}
}
