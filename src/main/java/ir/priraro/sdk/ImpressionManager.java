/*
 * Holds loaded impressions in one enum instance and moves them through their steps. sendStepResult
 * opens the interstitial on a step, reportStep marks a step completed and queues its report, and
 * sendVideoResult reports a finished video once and then opens the next key.
 */
package ir.priraro.sdk;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public enum ImpressionManager {
	INSTANCE;

	private final Map<String, ImpressionDetail> impressions = new HashMap<String, ImpressionDetail>();

	// the SDK keeps each impression it loads until it is shown
	public void addImpression(ImpressionDetail impression) {
		// A second impression with the same id replaces the first.
		impressions.put(impression.getId(), impression);
	}

	public ImpressionDetail getImpression(String id) {
		return impressions.get(id);
	}

	// opens the interstitial on the step; result is the step's own outcome, which the activity
	// never has, and options go to startActivity
	public void sendStepResult(String result, Bundle options, ImpressionDetail impression, String stepKey, Context context) {
		Intent intent = new Intent(context, MagnetInterstitialActivity.class);
		// Needed when context is not an Activity, such as the Application the example passes.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("EXTRA_IMPRESSION_ID", impression.getId());
		intent.putExtra("EXTRA_ADSTEP_KEY", stepKey);
		context.startActivity(intent, options);
	}

	// the video step is over: it is completed and reported, and the next step, if any, opens
	public void sendVideoResult(ImpressionDetail impression, String stepKey, Context context) {
		// Checked first, so a step already reported is not queued or flushed again.
		if (!impression.getStep(stepKey).isCompleted()) {
			reportStep(impression, stepKey, context);
			AdEventReporter.flush();
		}
		// Keys are positions, so "0" leads to "1"; a non-numeric key throws NumberFormatException.
		String nextKey = String.valueOf(Integer.valueOf(stepKey) + 1);
		// After the last step nothing opens.
		if (impression.getStep(nextKey) != null) {
			sendStepResult(null, null, impression, nextKey, context);
		}
	}

	// the step is completed; its report goes out with the next flush
	public void reportStep(ImpressionDetail impression, String stepKey, Context context) {
		AdStep step = impression.getStep(stepKey);
		step.setCompleted(true);
		// Gives a line such as "impression imp-1 step 0 Video shown at 0" when shownAt was never
		// set.
		AdEventReporter.add("impression " + impression.getId() + " step " + stepKey + " "
				+ step.getFormat() + " shown at " + step.getShownAt());
	}
}
