/*
 * Builds a step's content view by its format and gives it a listener slot. HtmlAdView reports from
 * its WebViewClient and VideoAdView from its media player listeners, and both stop on close.
 * Events that fire before setAdStateListener is called are dropped, since each callback checks for
 * a listener.
 */
package ir.priraro.sdk;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.VideoView;

// makes the content view of a step
public final class AdViewFactory {

	private AdViewFactory() {
	}

	public static View create(AttributeSet attrs, ImpressionDetail impression, String stepKey, Context context) {
		// The key must name a DisplayStep of the impression: getStep gives null for an unknown
		// key, and any other AdStep subclass fails the cast.
		DisplayStep step = (DisplayStep) impression.getStep(stepKey);
		switch (step.getFormat()) {
			case Html:
				return new HtmlAdView(context, attrs, step.getContent());
			case Video:
				return new VideoAdView(context, attrs, Uri.parse(step.getContent()));
		}
		return null;
	}

	// the page counts as loaded, seen and unlocked once it has finished loading
	static class HtmlAdView extends WebView implements ClosableAdView {

		private AdStateListener listener;

		HtmlAdView(Context context, AttributeSet attrs, String page) {
			super(context, attrs);
			setWebViewClient(new WebViewClient() {
				@Override
				public void onPageFinished(WebView view, String url) {
					if (listener != null) {
						// Always in the order load, view, unlock, and all at once when the page
						// finishes.
						listener.onLoad();
						listener.onView();
						listener.onUnLock();
					}
				}
			});
			loadDataWithBaseURL(null, page, "text/html", "UTF-8", null);
		}

		@Override
		public void close() {
			stopLoading();
		}

		@Override
		public void setAdStateListener(AdStateListener listener) {
			this.listener = listener;
		}
	}

	// loaded and unlocked once prepared, where it starts playing; seen once played to the end
	static class VideoAdView extends VideoView implements ClosableAdView {

		private AdStateListener listener;

		VideoAdView(Context context, AttributeSet attrs, Uri uri) {
			super(context, attrs);
			setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer player) {
					// Playback starts as soon as the video is prepared, before load and unlock are
					// reported; view waits for completion.
					start();
					if (listener != null) {
						listener.onLoad();
						listener.onUnLock();
					}
				}
			});
			setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer player) {
					if (listener != null) {
						listener.onView();
					}
				}
			});
			// Set last, after both listeners are in place.
			setVideoURI(uri);
		}

		@Override
		public void close() {
			stopPlayback();
		}

		@Override
		public void setAdStateListener(AdStateListener listener) {
			this.listener = listener;
		}
	}
}
