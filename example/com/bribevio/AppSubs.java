/*
 * Records each library callback under the sub name it was raised as. Every public method passes
 * its name and arguments to raised, which prints them and appends them to events, so tests can
 * wait on the list's size and compare its entries.
 */
package com.bribevio;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

// the B4A app's subs for the library's events: each prints and keeps its event
public class AppSubs {

	public final List<String> events = new ArrayList<String>();

	private void raised(String sub, Object... params) {
		// Arrays.toString formats the arguments, so register_onregisterresult("OK", 5) is kept as
		// "register_onregisterresult[OK, 5]".
		String event = sub + Arrays.toString(params);
		System.out.println("app: event " + event);
		events.add(event);
	}

	public void login_loginresult(String result, int userId, String suspendText) {
		raised("login_loginresult", result, userId, suspendText);
	}

	public void login_onsetvip(String result) {
		raised("login_onsetvip", result);
	}

	public void login_ongetusertype(int type) {
		raised("login_ongetusertype", type);
	}

	public void register_onregisterresult(String result, int userId) {
		raised("register_onregisterresult", result, userId);
	}

	public void contact_onmessagesent(String result) {
		raised("contact_onmessagesent", result);
	}
}
