/*
 * Dispatches the push host's intents to four callbacks that a subclass implements. onHandleIntent
 * runs on IntentService's worker thread, one intent at a time, and chooses a callback by action
 * and extras.
 */
package com.bribevio.GCM;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

/**
 * Takes the push host's intents: REGISTRATION (a registration id, an unregistration or an error)
 * and RECEIVE (a push message), and hands each to the app's callbacks.
 */
public abstract class GCMBaseIntentService extends IntentService {

	private final String[] senderIds;

	/**
	 * The sender ids are kept only to register again when the host is unavailable.
	 */
	protected GCMBaseIntentService(String... senderIds) {
		super("GCMIntentService");
		this.senderIds = senderIds;
	}

	protected abstract void onRegistered(Context context, String registrationId);

	protected abstract void onUnregistered(Context context, String registrationId);

	protected abstract void onMessage(Context context, Intent intent);

	protected abstract void onError(Context context, String errorId);

	@Override
	protected void onHandleIntent(Intent intent) {
		Context context = getApplicationContext();
		if (GCMRegistrar.ACTION_REGISTRATION.equals(intent.getAction())) {
			String registrationId = intent.getStringExtra("registration_id");
			String unregistered = intent.getStringExtra("unregistered");
			String error = intent.getStringExtra("error");
			// Each REGISTRATION intent gets one callback, by precedence: a registration id wins
			// over unregistered, which wins over error. An intent with none of the three is
			// dropped.
			if (registrationId != null) {
				onRegistered(context, registrationId);
			} else if (unregistered != null) {
				onUnregistered(context, unregistered);
			} else if (error != null) {
				// the push host could not be reached: register again with the same sender ids
				if ("SERVICE_NOT_AVAILABLE".equals(error)) {
					GCMRegistrar.register(context, senderIds);
				}
				// onError still runs after the retry has been sent.
				onError(context, error);
			}
		} else if (GCMRegistrar.ACTION_RECEIVE.equals(intent.getAction())) {
			onMessage(context, intent);
		}
	}
}
