/*
 * Tests the full-screen ad activity for the steps of an impression. open() registers an impression
 * with ImpressionManager and asks for a step's result, which starts the activity; next() builds
 * the next started activity, so steps and replays are reached as the app reaches them. Reports are
 * read from the AdService stub's log. Close stays hidden until a page loads or a video is
 * prepared.
 */
package ir.priraro.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Looper;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.webkit.WebView;
import android.widget.VideoView;

import ir.priraro.sdk.stubs.AdService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MagnetInterstitialActivityTest {

	private Application app;

	@Before
	public void storeArt() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// The logo, close and shadow art are read from this directory; one test empties it to show
		// the fallbacks.
		AdService.storeArt(StorageHelper.getDirectory(app));
	}

	/**
	 * The true flag gives the dark theme, as the video test's background shows; page(false) gives
	 * the light one.
	 */
	private static DisplayStep video() {
		return new DisplayStep(MagnetFormats.Video, StepEvents.OnView, new DisplayStep.DisplayInfo(new DisplayStep.Size(320, 480)),
				MagnetOrientation.Portrait, true, "https://ads.example/spot.mp4");
	}

	private static DisplayStep page(boolean dark) {
		return new DisplayStep(MagnetFormats.Html, StepEvents.OnLoad, new DisplayStep.DisplayInfo(new DisplayStep.Size(200, 150)),
				MagnetOrientation.Landscape, dark, "<html><body>Install now</body></html>");
	}

	private MagnetInterstitialActivity open(ImpressionDetail impression, String stepKey) {
		ImpressionManager.INSTANCE.addImpression(impression);
		// Step keys are indexes as strings: "0" is the first step, and the next one is started as
		// "1".
		ImpressionManager.INSTANCE.sendStepResult(null, null, impression, stepKey, app);
		return next();
	}

	private MagnetInterstitialActivity next() {
		Intent intent = shadowOf(app).getNextStartedActivity();
		return Robolectric.buildActivity(MagnetInterstitialActivity.class, intent).setup().get();
	}

	private static String reports() {
		String logged = "";
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(AdService.TAG)) {
			logged += item.msg + ";";
		}
		return logged;
	}

	private static void loadPage(MagnetInterstitialActivity activity) {
		WebView webView = (WebView) activity.contentView;
		// Robolectric's WebView loads nothing, so the page's finish callback is called by hand.
		shadowOf(webView).getWebViewClient().onPageFinished(webView, "about:blank");
	}

	@Test
	public void videoStepShowsItsContentWithCloseLocked() {
		MagnetInterstitialActivity activity = open(new ImpressionDetail("imp", video()), "0");

		assertTrue(activity.contentView instanceof VideoView);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
		assertEquals(Color.parseColor(Theme.DARK_BACKGROUND), ((ColorDrawable) activity.rootLayout.getBackground()).getColor());
		assertEquals(View.VISIBLE, activity.logoView.getVisibility());
		assertEquals(activity.rootLayout, activity.loadingView.getParent());
		assertEquals(View.INVISIBLE, activity.closeButton.getVisibility());
		// While close is hidden, neither the button nor the back key finishes the activity.
		activity.closeButton.performClick();
		activity.onBackPressed();
		assertFalse(activity.isFinishing());
	}

	@Test
	public void withoutArtTheLogoIsHiddenAndCloseIsDrawn() {
		for (File art : StorageHelper.getDirectory(app).listFiles()) {
			art.delete();
		}

		MagnetInterstitialActivity activity = open(new ImpressionDetail("imp", page(true)), "0");

		assertEquals(View.GONE, activity.logoView.getVisibility());
		// With no art, the close button falls back to the text X and the logo is hidden.
		assertEquals("X", activity.closeButton.getText().toString());
	}

	@Test
	public void loadedPageIsReportedUnlocksCloseAndCloses() {
		MagnetInterstitialActivity activity = open(new ImpressionDetail("imp", page(true)), "0");
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());

		loadPage(activity);

		AdStep step = ImpressionManager.INSTANCE.getImpression("imp").getStep("0");
		assertTrue(step.isCompleted());
		assertTrue(step.getShownAt() > 0);
		assertEquals(View.VISIBLE, activity.closeButton.getVisibility());
		activity.closeButton.performClick();
		assertTrue(activity.isFinishing());
		assertEquals("impression imp step 0 Html shown at " + step.getShownAt() + ";", reports());
		// With a single step, closing starts no further activity.
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void videoCompletionReportsTheStepAndOpensTheNext() {
		MagnetInterstitialActivity activity = open(new ImpressionDetail("imp", video(), page(false)), "0");

		shadowOf((VideoView) activity.contentView).getOnCompletionListener().onCompletion(null);

		assertTrue(activity.isFinishing());
		assertTrue(reports().startsWith("impression imp step 0 Video shown at "));
		// Completion sends exactly one report before the next step starts.
		assertEquals(1, reports().split(";").length);
		assertEquals("1", shadowOf(app).getNextStartedActivity().getStringExtra("EXTRA_ADSTEP_KEY"));
	}

	@Test
	public void closingAVideoBeforeItEndsReportsItToTheRewardAd() {
		MagnetInterstitialActivity activity = open(new ImpressionDetail("imp", video()), "0");
		VideoView videoView = (VideoView) activity.contentView;
		// Preparing the video unlocks close before the video ends. Back then stops it and reports
		// a reward ad closed early as the first report.
		shadowOf(videoView).getOnPreparedListener().onPrepared(null);
		assertEquals(View.VISIBLE, activity.closeButton.getVisibility());

		activity.onBackPressed();

		assertTrue(activity.isFinishing());
		assertEquals(ShadowVideoView.STOP, shadowOf(videoView).getCurrentVideoState());
		assertTrue(reports().startsWith("reward ad error 1: User closes the reward ad;"));
	}

	@Test
	public void pageAfterAVideoReplaysTheCompletedVideo() {
		MagnetInterstitialActivity video = open(new ImpressionDetail("imp", video(), page(false)), "0");
		shadowOf((VideoView) video.contentView).getOnCompletionListener().onCompletion(null);
		MagnetInterstitialActivity page = next();
		// The page is light but not the first step, so it gets no shadowed container.
		assertNull(page.adContainer);

		page.replayButton.performClick();

		assertTrue(page.isFinishing());
		MagnetInterstitialActivity replay = next();
		// The replay reopens step 0, which is already completed, so close shows at once and no
		// replay is offered.
		assertEquals("0", replay.stepKey);
		assertNull(replay.replayButton);
		assertEquals(View.VISIBLE, replay.closeButton.getVisibility());
	}

	@Test
	public void lightPageFirstSitsInTheShadowedContainer() {
		MagnetInterstitialActivity activity = open(new ImpressionDetail("imp", page(false)), "0");

		assertEquals(Color.parseColor(Theme.LIGHT_BACKGROUND), ((ColorDrawable) activity.rootLayout.getBackground()).getColor());
		assertEquals(activity.adContainer, activity.contentView.getParent());
		assertEquals(activity.adContainer, activity.closeButton.getParent());
		assertTrue(activity.adContainer.getBackground() instanceof NinePatchDrawable);
		BitmapUtils.Divs divs = BitmapUtils.findDivs(BitmapUtils.decodeFile(
				new File(StorageHelper.getDirectory(app), "shadow.9.png")));
		assertArrayEquals(new int[] { 4, 8 }, divs.xDivs);
		assertArrayEquals(new int[] { 4, 8 }, divs.yDivs);
		// The chunk is a 32-byte header plus 4 bytes per int: 2 x divs, 2 y divs and 9 colors, one
		// per cell of the 3 by 3 grid the divs cut. That gives 32 + 52 = 84 bytes.
		assertEquals(32 + 4 * (2 + 2 + 9), BitmapUtils.createChunk(divs.xDivs, divs.yDivs).capacity());
	}

	@Test
	public void tapDuringAVideoShowsTheLogoForThreeSeconds() {
		MagnetInterstitialActivity activity = open(new ImpressionDetail("imp", video()), "0");

		activity.rootLayout.performClick();

		// A tap fades the logo in to full alpha; three seconds later a new animation fades it back
		// to 0.2.
		assertEquals(1.0f, alphaAtEnd(activity.logoView.getAnimation()), 0.001f);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(0.2f, alphaAtEnd(activity.logoView.getAnimation()), 0.001f);
	}

	/**
	 * Starting at 0 and sampling one millisecond past the duration gives the final alpha, whenever
	 * the animation really started.
	 */
	private static float alphaAtEnd(Animation animation) {
		Transformation transformation = new Transformation();
		animation.setStartTime(0);
		animation.getTransformation(animation.getDuration() + 1, transformation);
		return transformation.getAlpha();
	}
}
