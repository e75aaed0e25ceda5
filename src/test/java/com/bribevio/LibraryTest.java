/*
 * Base for the library's tests. Before each test it sets up the device, starts the service for
 * APP_ID and makes a fresh BA over new AppSubs; after each test it stops the service. Helpers
 * write and read the files the library uses, change the network, make requests fail, and wait for
 * served requests or raised events.
 */
package com.bribevio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import anywheresoftware.b4a.BA;

import com.bribevio.stubs.PushUsersService;
import com.github.kevinsawicki.http.HttpRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.Map;

// a B4A app on a device with the push host, against the service's stand-in
@RunWith(RobolectricTestRunner.class)
public abstract class LibraryTest {

	protected static final String APP_ID = "app-1";

	protected Application app;
	protected PushUsersService service;
	protected AppSubs subs;
	protected BA ba;

	@Before
	public void startService() throws IOException {
		app = Device.setUp();
		service = PushUsersService.start(APP_ID);
		subs = new AppSubs();
		ba = new BA(subs);
	}

	@After
	public void stopService() {
		service.stop();
	}

	protected File file(String name) {
		return new File(app.getFilesDir().toString() + name);
	}

	protected void write(String name, String content) throws IOException {
		// Overwrites: a FileWriter without append truncates the file.
		FileWriter writer = new FileWriter(file(name));
		writer.write(content);
		writer.close();
	}

	protected String read(String name) throws IOException {
		return new String(Files.readAllBytes(file(name).toPath()), "UTF-8");
	}

	protected static int today() {
		// The day of the month, 1 to 31, in the default time zone.
		return Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
	}

	protected void offline() {
		// With no active network, connectivity checks see the device as offline.
		network(null);
	}

	protected void network(NetworkInfo info) {
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
	}

	// sends the library's requests to a port where nothing listens, so that each one fails
	protected void unreachable() {
		// The factory is set statically on HttpRequest and ignores the URL that was asked for.
		HttpRequest.setConnectionFactory(new HttpRequest.ConnectionFactory() {
			@Override
			public HttpURLConnection create(URL url) throws IOException {
				return (HttpURLConnection) new URL("http://127.0.0.1:1/service").openConnection();
			}

			@Override
			public HttpURLConnection create(URL url, Proxy proxy) throws IOException {
				// Requests through a proxy are routed the same way.
				return create(url);
			}
		});
	}

	// waits until the service has answered count requests of the operation and returns the last
	protected Map<String, String> served(final String sn, final int count) throws InterruptedException {
		Device.await(() -> service.requests(sn).size() >= count);
		// count must be at least 1; served("contact", 1) returns the first contact request.
		return service.requests(sn).get(count - 1);
	}

	// waits for the app's subs to have got count events and returns the last
	protected String raised(final int count) throws InterruptedException {
		Device.await(() -> subs.events.size() >= count);
		// Counts are over all events of the test; for example, raised(2) waits for a second event
		// of any sub.
		return subs.events.get(count - 1);
	}

	// lets queued work finish, so that what was not sent would have been
	protected void settle() throws InterruptedException {
		// The sleep gives background threads time to post; the await then idles the main looper
		// once, since its condition already holds.
		Thread.sleep(300);
		Device.await(() -> true);
	}
}
