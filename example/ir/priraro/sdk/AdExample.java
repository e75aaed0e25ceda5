/*
 * Walks one ad impression from load to close. It registers an impression with a video step "0" and
 * an HTML step "1", hands the art folder to AdService.storeArt, and opens step "0". Each open
 * builds the activity that the previous action started, so every call to open needs one to be
 * pending; the video's completion, the page's load and the taps drive the next screen. At the end
 * it prints whether the last close started another activity, then the reports logged under
 * AdService.TAG.
 */
package ir.priraro.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.VideoView;

import ir.priraro.sdk.stubs.AdService;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

/**
 * Plays the ad service's part (one impression of a video step and an HTML step, and its art), then
 * the renderer's and the user's: the video plays to its end, the page loads, the user taps replay,
 * then close. Prints each step's screen and the reports the ad service's stand-in logged.
 */
public final class AdExample {

	private AdExample() {
	}

	public static void run(Application app) throws Exception {
		System.out.println("== an ad impression: a video step, then an HTML step");
		ImpressionDetail impression = new ImpressionDetail("imp-1",
				new DisplayStep(MagnetFormats.Video, StepEvents.OnView, new DisplayStep.DisplayInfo(new DisplayStep.Size(320, 480)),
						MagnetOrientation.Portrait, true, "https://ads.example/spot.mp4"),
				new DisplayStep(MagnetFormats.Html, StepEvents.OnLoad, new DisplayStep.DisplayInfo(new DisplayStep.Size(300, 250)),
						MagnetOrientation.Portrait, false, "<html><body><h1>Install now</h1></body></html>"));
		ImpressionManager.INSTANCE.addImpression(impression);
		// The art goes into the same folder the SDK reads, as given by StorageHelper.
		AdService.storeArt(StorageHelper.getDirectory(app));
		ImpressionManager.INSTANCE.sendStepResult(null, null, impression, "0", app);

		MagnetInterstitialActivity video = open(app);
		System.out.println("renderer: the video plays to its end");
		// Fires the completion listener directly with a null player; VideoAdView's listener
		// ignores its argument.
		shadowOf((VideoView) video.contentView).getOnCompletionListener().onCompletion(null);

		MagnetInterstitialActivity page = open(app);
		System.out.println("renderer: the page finishes loading");
		WebView webView = (WebView) page.contentView;
		// HtmlAdView's client ignores the URL passed here; on finishing it only reports load, view
		// and unlock.
		shadowOf(webView).getWebViewClient().onPageFinished(webView, "about:blank");
		show(page);
		System.out.println("user: taps replay");
		page.replayButton.performClick();

		MagnetInterstitialActivity replay = open(app);
		System.out.println("user: taps close");
		replay.closeButton.performClick();
		page = open(app);
		System.out.println("user: taps close");
		page.closeButton.performClick();
		// isFinishing shows whether close finished the activity; a null next activity means no
		// further step opened.
		System.out.println("finished: " + page.isFinishing() + ", next step opened: " + (shadowOf(app).getNextStartedActivity() != null));

		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(AdService.TAG)) {
			System.out.println("ad service: " + item.msg);
		}
	}

	private static MagnetInterstitialActivity open(Application app) {
		Intent intent = shadowOf(app).getNextStartedActivity();
		// setup() takes the activity through create, start and resume, so its views exist when
		// show reads them.
		MagnetInterstitialActivity activity = Robolectric.buildActivity(MagnetInterstitialActivity.class, intent).setup().get();
		System.out.println("step " + activity.stepKey + " (" + activity.format + ") opens");
		show(activity);
		return activity;
	}

	private static void show(MagnetInterstitialActivity activity) {
		System.out.println("screen: content " + activity.contentView.getClass().getSimpleName()
				+ ", close " + (activity.closeButton.getVisibility() == View.VISIBLE ? "shown" : "hidden")
				+ ", logo " + (activity.logoView.getVisibility() == View.VISIBLE ? "shown" : "absent")
				+ ", replay " + (activity.replayButton != null ? "shown" : "absent")
				+ ", shadow container " + (activity.adContainer != null));
	}
}
