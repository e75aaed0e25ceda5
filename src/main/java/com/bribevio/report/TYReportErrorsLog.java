/*
 * Saves a caller-supplied token to a file on Initialize and later sends error reports tagged with
 * that token and with device details. Report gathers the SDK level, brand and model, the telephony
 * device id and a local timestamp, and reads the token back from the same file. When reporting is
 * enabled, it sends the report on a background thread if a network is available; otherwise it
 * writes the report to a second file. Initialize must run first, because `enabled` is only set
 * there and Report unboxes it.
 */
package com.bribevio.report;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import anywheresoftware.b4a.BA;

import com.github.kevinsawicki.http.HttpRequest;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/*
 * فلگ Enable/Disable
 * هر زمانی که خواستید ارسال گزارشات را موقتا متوقف کنید میتوانید از این فلگ استفاده کرده و گزارش را متوقف و بعدا ادامه دهید
 */

@BA.ShortName("TYReportErrorsLog")
public class TYReportErrorsLog
{
    /**
     * Boxed flag that stays null until Initialize, so calling Report first throws when
     * `if(enabled)` unboxes it.
     */
    private Boolean enabled;

    public void Initialize(BA ba , String token , Boolean enable_disable)
    {
        enabled = enable_disable;

        // Report rebuilds this exact path string to read the token, so both expressions must stay
        // identical.
        File file = new File(BA.applicationContext.getFilesDir().toString() + "TYTokenReport");

        try
        {
            // FileWriter truncates the file, so each Initialize replaces the previously stored
            // token.
            FileWriter writer = new FileWriter(file);
            writer.write(token);
            writer.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    public void Report(String Message)
    {
        int android_version;
        String android_device;
        String time;

        android_version = Build.VERSION.SDK_INT;

        android_device = Build.BRAND + " | " + Build.MODEL;

        // Stays empty if the service lookup or getDeviceId throws, for example without
        // READ_PHONE_STATE, and the report is still sent with it.
        String imei="";
        try
        {
            TelephonyManager telephonyManager = (TelephonyManager) BA.applicationContext.getSystemService(Context.TELEPHONY_SERVICE);
            imei = telephonyManager.getDeviceId();
            BA.Log("شماره سریال دستگاه: " + imei);
        }
        catch (Exception e)
        {
            BA.LogError("شماره سریال دستگاه دریافت نشد! آیا این دسترسی را اضافه کرده اید؟  |  android.permission.READ_PHONE_STATE");
        }

        long currentTime = System.currentTimeMillis();
        time = getDate(currentTime,"yyyy-MM-dd") + " " + getDate(currentTime,"HH:mm:ss");
        // The formatter uses the default locale, which can produce Extended Arabic-Indic digits;
        // these are rewritten to ASCII before sending or storing.
        time = toAsciiDigits(time);

        String token_library = "";
        File file = new File(BA.applicationContext.getFilesDir().toString() + "TYTokenReport");
        if(file.exists())
        {
            try
            {
                // readFile appends "\n" after every line, so the token ends with a newline;
                // ReportRequest trims it, but the offline file keeps it.
                token_library = readFile(file.toString());
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }


        // When disabled, nothing is sent or stored, although the device id and token lookups above
        // have already run.
        if(enabled)
        {
            if(checkNetworkStatus() == true)
            {
                try
                {
                    // execute returns at once; the request runs on a worker thread and its
                    // response is ignored.
                    new ReportRequest().execute(token_library, String.valueOf(android_version), android_device, imei,
                            time, Message);
                }
                catch (Exception e)
                {
                    return;
                }
                finally
                {
                    Log.i("", "reports.example");
                }
            }
            else
            {
                // Only one pending report is kept: the writer truncates, so each offline report
                // replaces the previous one, with fields joined by '#'.
                file = new File(BA.applicationContext.getFilesDir().toString() + "TYReportSettings");
                try
                {
                    FileWriter writer = new FileWriter(file);
                    writer.write(token_library + "#" + String.valueOf(android_version) + "#" + android_device +
                            "#" + imei + "#" + time + "#" + Message);
                    writer.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }


    }

    private boolean checkNetworkStatus()
    {
        ConnectivityManager connManager = (ConnectivityManager) BA.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = connManager.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when no network is active, which counts as offline.
        if (netInfo != null && netInfo.isConnectedOrConnecting())
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    private String readFile(String fileName) throws IOException {
        BufferedReader reader = new BufferedReader(new FileReader (fileName));
        // The finally block closes the reader even when readLine throws.
        try {
            StringBuilder stringBuilder = new StringBuilder();
            String line = reader.readLine();

            while (line != null)
            {
                stringBuilder.append(line).append("\n");
                line = reader.readLine();
            }
            return stringBuilder.toString();
        }
        finally
        {
            reader.close();
        }
    }

    private static String getDate(long milliSeconds, String dateFormat)
    {
        SimpleDateFormat formatter = new SimpleDateFormat(dateFormat);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(milliSeconds);
        return formatter.format(calendar.getTime());
    }


    private static String encodeParam(String value) throws UnsupportedEncodingException
    {
        // String.valueOf turns a null value into the text "null" before encoding, so a null device
        // id is sent as "null".
        return URLEncoder.encode(String.valueOf(value), "UTF-8");
    }


    /**
     * Replaces each Extended Arabic-Indic digit, U+06F0 through U+06F9, with its ASCII digit and
     * leaves all other characters unchanged.
     */
    private String toAsciiDigits(String adadFarsi){
        adadFarsi  = adadFarsi.replaceAll("۰", "0");
        adadFarsi  = adadFarsi.replaceAll("۱", "1");
        adadFarsi  = adadFarsi.replaceAll("۲", "2");
        adadFarsi  = adadFarsi.replaceAll("۳", "3");
        adadFarsi  = adadFarsi.replaceAll("۴", "4");
        adadFarsi  = adadFarsi.replaceAll("۵", "5");
        adadFarsi  = adadFarsi.replaceAll("۶", "6");
        adadFarsi  = adadFarsi.replaceAll("۷", "7");
        adadFarsi  = adadFarsi.replaceAll("۸", "8");
        adadFarsi  = adadFarsi.replaceAll("۹", "9");
        return adadFarsi;
    }


    /**
     * Expects six params in a fixed order: token, API level, device, device id, time and message.
     */
    private class ReportRequest extends AsyncTask<String, Integer, String>
    {


        @Override
        protected String doInBackground(String... params) {


            try {
                // The encoded parameters go in the request body through send, not in the URL. Any
                // exception yields an empty result instead of propagating.
                return HttpRequest.get("https://reports.example/service")
                        .send ("sn=report&app_id=" + encodeParam(params [0].trim()) + "&api=" + encodeParam(params [1]) + "&device=" + encodeParam(params [2]) + "&device_id=" + encodeParam(params [3]) + "&time=" + encodeParam(params [4]) + "&msg=" + encodeParam(params [5])).body ();

            } catch (Exception e) {
                return "";

            }finally {
                Log.e ("","reports.example : PushNotification : Error-6 Solved!");
            }
        }
        @Override

        protected void onPostExecute (String result) {


        }
    }

}
