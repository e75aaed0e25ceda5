/*
 * Sends the system's connectivity broadcast to the app and checks which services the install
 * listener starts. The data receiver and toseeyarhelper are started either way, and a push
 * registration only when the network is connected. Each test idles the main looper so the receiver
 * has run before the started services are read in order.
 */
package com.bribevio.installs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.bribevio.LibraryTest;
import com.bribevio.toseeyardatareceiver;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

public class TYInstallListenerTest extends LibraryTest {

	// the system's broadcast, whose network info reads like "state: CONNECTED/CONNECTED"
	private Intent connectivityChange(NetworkInfo.State state, NetworkInfo.DetailedState detailedState) {
		NetworkInfo info = ShadowNetworkInfo.newInstance(detailedState, ConnectivityManager.TYPE_WIFI, 0, true, state);
		// Both states are set directly, so the info holds exactly the values given, whatever
		// newInstance leaves in them.
		ReflectionHelpers.setField(info, "mState", state);
		ReflectionHelpers.setField(info, "mDetailedState", detailedState);
		return new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, info);
	}

	@Test
	public void connectedNetworkStartsTheAppsServicesAndRegisters() {
		app.sendBroadcast(connectivityChange(NetworkInfo.State.CONNECTED, NetworkInfo.DetailedState.CONNECTED));
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(toseeyardatareceiver.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		Intent helper = shadowOf(app).getNextStartedService();
		assertEquals(toseeyarhelper.class.getName(), helper.getComponent().getClassName());
		assertEquals("com.google.android.c2dm.intent.REGISTER", shadowOf(app).getNextStartedService().getAction());

		// the helper service registers too once it is started
		Robolectric.buildService(toseeyarhelper.class, helper).create();
		assertEquals("com.google.android.c2dm.intent.REGISTER", shadowOf(app).getNextStartedService().getAction());
	}

	@Test
	public void disconnectedNetworkOnlyStartsTheServices() {
		app.sendBroadcast(connectivityChange(NetworkInfo.State.DISCONNECTED, NetworkInfo.DetailedState.DISCONNECTED));
		shadowOf(Looper.getMainLooper()).idle();

		// The first start, the data receiver in the connected case, is skipped.
		shadowOf(app).getNextStartedService();
		assertEquals(toseeyarhelper.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		// No REGISTER follows a disconnected network.
		assertNull(shadowOf(app).getNextStartedService());
	}
}
