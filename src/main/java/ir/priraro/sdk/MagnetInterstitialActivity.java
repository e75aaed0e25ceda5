/*
 * Shows one step of an ad impression full-screen. The impression and step are found through
 * ImpressionManager using the intent extras. onCreate locks the orientation and builds a themed
 * full-screen wrapper. It creates the content view through AdViewFactory and hooks the view's
 * load, view and unlock callbacks. Then it either places a sized, centered container (first HTML
 * step with a light theme) or lays the loading circle, content, close button and logo directly on
 * the wrapper. Closing stays locked until unlockClose; after that, the close button and Back
 * report an unfinished video and end the step. The view builders cache their views in fields, so
 * each view is built once.
 */
package ir.priraro.sdk;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;
import android.widget.ImageView;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class MagnetInterstitialActivity extends Activity {

	/**
	 * Set to this in onCreate and used as the Context by the builders and by the result calls.
	 */
	Context activity;
	View contentView;
	View rootLayout;
	/**
	 * While true, the close button is hidden and both its clicks and Back presses are ignored.
	 */
	boolean closeLocked = true;
	String impressionId;
	String stepKey;
	Button closeButton;
	Button replayButton;
	ImpressionDetail impression;
	ImageView logoView;
	MagnetFormats format;
	MagnetStepType stepType;
	FrameLayout adContainer;
	CircleView loadingView;
	/**
	 * True for three seconds after a tap on a video ad, so repeated taps don't restart the logo
	 * fade.
	 */
	boolean skipEnabled = false;

	/**
	 * Built once and cached, so later calls return the same button and ignore their arguments. The
	 * button starts invisible, is 32x31 dp, and when locked gets a 20-pixel top-left margin
	 * (setMargins takes pixels). onCreate passes true, while the centered container passes false
	 * and relies on its own padding.
	 */
	private Button createCloseButton(Context activity, boolean locked) {
		if (closeButton == null) {
			closeButton = new Button(activity);
			closeButton.setVisibility(View.INVISIBLE);
			LayoutParams params = new LayoutParams((int) (32 * activity.getResources()
					.getDisplayMetrics().density), (int) (31 * activity
					.getResources().getDisplayMetrics().density));
			params.gravity = Gravity.TOP | Gravity.LEFT;
			if (locked == true) {
				params.setMargins(20, 20, 0, 0);
			}
			closeButton.setLayoutParams(params);
			StateListDrawable states = new StateListDrawable();
			File closeImage = null;
			// If StorageHelper throws, closeImage stays null and the drawn fallback is used.
			try {
				closeImage = new File(
						StorageHelper.getDirectory(getApplicationContext())
								.toString() + File.separator + "close");
			} catch (Exception exception) {

			}
			// With no downloaded image, the fallback is a gray ring with a bold X; the pressed
			// state thickens the stroke from 5 to 8 pixels.
			if (closeImage == null || !closeImage.exists()) {
				GradientDrawable gradientDrawable = new GradientDrawable();
				gradientDrawable.setShape(GradientDrawable.OVAL);
				gradientDrawable.mutate();
				gradientDrawable.setStroke(5, Color.argb(255, 70, 70, 70));
				GradientDrawable gradientDrawable1 = new GradientDrawable();
				gradientDrawable1.setShape(GradientDrawable.OVAL);
				gradientDrawable1.mutate();
				gradientDrawable1.setStroke(8, Color.argb(255, 70, 70, 70));
				closeButton.setText("X");
				closeButton.setTypeface(null, Typeface.BOLD);
				closeButton.setTextColor(Color.argb(255, 70, 70, 70));
				states.addState(new int[] { android.R.attr.state_pressed },
						gradientDrawable1);
				states.addState(new int[] { android.R.attr.state_focused },
						gradientDrawable);
				states.addState(new int[] {}, gradientDrawable);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					closeButton.setBackground(states);
				} else {
					closeButton.setBackgroundDrawable(states);
				}
			} else {
				Drawable closeDrawable = Drawable.createFromPath(closeImage
						.toString());
				states.addState(new int[] { android.R.attr.state_pressed },
						closeDrawable);
				states.addState(new int[] { android.R.attr.state_focused },
						closeDrawable);
				states.addState(new int[] {}, closeDrawable);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					closeButton.setBackground(states);
				} else {
					closeButton.setBackgroundDrawable(states);
				}
			}
			closeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A click before unlockClose does nothing.
					if (!closeLocked) {
						reportUserClosed();
						finishAdStep();
					}

				}
			});
		}

		return closeButton;
	}

	/**
	 * Cached like the other builders. The size comes from the first step's dp size times the
	 * density. Example: 300 dp at density 2 gives 600 px; on a 720 px wide screen 600+51 fits, so
	 * the padding stays 51. On a 640 px screen the padding becomes 40 and the shadow is dropped.
	 * The height check uses the padding the width check may already have reduced.
	 */
	private FrameLayout createAdContainer(final Context activity,
			AdStep firstStep) {
		if (adContainer != null) {
			return adContainer;
		}
		adContainer = new FrameLayout(activity);
		int width = (int) (((DisplayStep) firstStep).getDisplayInfo().Size.Width
				* this.activity.getResources().getDisplayMetrics().density);
		int height = (int) (((DisplayStep) firstStep).getDisplayInfo().Size.Height
				* this.activity.getResources().getDisplayMetrics().density);

		DisplayMetrics displaymetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		// one padding for both sides; shrunk to fit the screen, which also drops the shadow
		int paddingContainer = 51;
		boolean draw9PatchShadow = true;
		if (width + paddingContainer > displaymetrics.widthPixels) {
			paddingContainer = (displaymetrics.widthPixels - width);
			draw9PatchShadow = false;
		}
		if (height + paddingContainer > displaymetrics.heightPixels) {
			paddingContainer = (displaymetrics.heightPixels - height);
			draw9PatchShadow = false;
		}
		LayoutParams params = new LayoutParams(width
				+ paddingContainer, height
				+ paddingContainer);
		params.gravity = Gravity.CENTER;
		adContainer.setLayoutParams(params);
		if (draw9PatchShadow) {
			try {
				String shadow9Patch = StorageHelper.getDirectory(
						getApplicationContext()).toString()
						+ File.separator + "shadow.9.png";
				Bitmap bitmap = BitmapUtils.decodeFile(new File(shadow9Patch));
				NinePatchDrawable ninePatchDrawable;
				if (bitmap == null) {
					ninePatchDrawable = null;
				} else {
					Resources resources = this.activity.getResources();
					// findDivs reads the stretch markers from the image, the crop below removes
					// the marker border, and createChunk builds the nine-patch chunk. Any
					// exception here is swallowed, and the container simply has no background.
					BitmapUtils.Divs divs = BitmapUtils.findDivs(bitmap);
					// drop the one-pixel nine-patch marker border
					Bitmap content = Bitmap.createBitmap(bitmap, 1, 1,
							bitmap.getWidth() - 2, bitmap.getHeight() - 2);
					ByteBuffer chunk = BitmapUtils.createChunk(divs.xDivs, divs.yDivs);
					ninePatchDrawable = new NinePatchDrawable(resources, content,
							chunk.array(), new Rect(), null);
				}
				if (ninePatchDrawable != null) {
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
						adContainer
								.setBackgroundDrawable(ninePatchDrawable);
					} else {
						adContainer.setBackground(ninePatchDrawable);
					}
				}
			} catch (Exception e) {
			}
		}
		// Half the padding is the inset on each side; the logo sits 8 px further in, using that
		// value for both its top and right margins.
		final int rightMargin = paddingContainer / 2;
		// The order of addView sets the stacking: loading circle at the bottom, then content, then
		// close button, with the logo on top.
		adContainer.addView(createLoadingView(activity));
		adContainer.addView(contentView);
		adContainer.addView(createCloseButton(this.activity, false));
		adContainer.addView(createLogoView(this.activity, rightMargin + 8));
		// Fades the container in over 500 ms; fillAfter keeps it opaque afterwards.
		AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
		alphaAnimation.setDuration(500);
		alphaAnimation.setFillAfter(true);
		adContainer.startAnimation(alphaAnimation);
		return adContainer;
	}

	/**
	 * Cached; the logo is removed from layout (GONE) when no logo file exists. For video, a
	 * zero-length animation with fillAfter holds it at 20% alpha, and the wrapper's tap handler
	 * brightens it temporarily.
	 */
	private ImageView createLogoView(Context activity, int margin) {
		if (logoView == null) {
			logoView = new ImageView(activity);
			logoView.setVisibility(View.VISIBLE);
			LayoutParams params = new LayoutParams((int) (32 * activity.getResources()
					.getDisplayMetrics().density), (int) (31 * activity
					.getResources().getDisplayMetrics().density));
			params.gravity = Gravity.TOP | Gravity.RIGHT;
			params.setMargins(0, margin, margin, 0);
			logoView.setLayoutParams(params);
			File logoImage = null;
			try {
				logoImage = new File(
						StorageHelper.getDirectory(getApplicationContext())
								.toString() + File.separator + "magnetLogo");
			} catch (Exception e) {

			}
			if (logoImage != null && logoImage.exists()) {
				Drawable logoDrawable = Drawable.createFromPath(logoImage
						.toString());
				logoView.setImageDrawable(logoDrawable);
			} else {
				logoView.setVisibility(View.GONE);
			}
			if (format.equals(MagnetFormats.Video)) {
				AlphaAnimation alphaAnimation = new AlphaAnimation(0.2f, 0.2f);
				alphaAnimation.setDuration(0);
				alphaAnimation.setFillAfter(true);
				logoView.startAnimation(alphaAnimation);
			}
		}

		return logoView;
	}

	/**
	 * Cached. After 500 ms the circle grows from scale 0 to 1 on both axes over 300 ms, on API
	 * levels above 10. The ready flag and redraw happen on every API level.
	 */
	private CircleView createLoadingView(Context activity) {
		if (loadingView == null) {
			loadingView = new CircleView(activity);
			LayoutParams circleParams = new LayoutParams(
					(int) (90 * this.activity.getResources()
							.getDisplayMetrics().density),
					(int) (90 * this.activity.getResources()
							.getDisplayMetrics().density));
			circleParams.gravity = Gravity.CENTER;
			loadingView.setLayoutParams(circleParams);
			// The Handler binds to the calling thread's looper, which is the main thread when
			// called from onCreate.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
						ObjectAnimator growX = ObjectAnimator.ofFloat(loadingView, "scaleX", 0f, 1f);
						ObjectAnimator growY = ObjectAnimator.ofFloat(loadingView, "scaleY", 0f, 1f);
						growX.setDuration(300);
						growX.setInterpolator(new LinearInterpolator());
						growY.setDuration(300);
						growY.setInterpolator(new LinearInterpolator());
						AnimatorSet growBounce = new AnimatorSet();
						growBounce.playTogether(growX, growY);
						growBounce.start();
					}
					loadingView.ready = true;
					loadingView.invalidate();
				}
			}, 500);
		}
		return loadingView;
	}

	/**
	 * Needs closeButton to exist already; both layout paths in onCreate create it before any call
	 * can arrive.
	 */
	void unlockClose() {
		closeLocked = false;
		closeButton.setVisibility(View.VISIBLE);
	}

	/**
	 * Placed just right of the close-button slot: left margin 32 dp plus 40 px, top 17 px. With no
	 * replay image, its state list has no drawables. A click flushes events, sends the previous
	 * step's result for HTML, and finishes, which relies on stepKey being numeric.
	 */
	private View createReplayButton(Context activity) {
		if (replayButton == null) {
			replayButton = new Button(activity);
			replayButton.setVisibility(View.VISIBLE);
			LayoutParams params = new LayoutParams((int) (32 * activity.getResources()
					.getDisplayMetrics().density), (int) (32 * activity
					.getResources().getDisplayMetrics().density));
			params.gravity = Gravity.TOP | Gravity.LEFT;
			params.setMargins((int) (32 * activity.getResources()
					.getDisplayMetrics().density) + (40), 17, 0, 0);
			replayButton.setLayoutParams(params);
			StateListDrawable states = new StateListDrawable();
			File replayImage = null;
			try {
				replayImage = new File(
						StorageHelper.getDirectory(getApplicationContext())
								.toString() + File.separator + "replay");
			} catch (Exception exception) {
			}
			if (replayImage != null && replayImage.exists()) {
				Drawable replayDrawable = Drawable.createFromPath(replayImage
						.toString());
				states.addState(new int[] { android.R.attr.state_pressed },
						replayDrawable);
				states.addState(new int[] { android.R.attr.state_focused },
						replayDrawable);
				states.addState(new int[] {}, replayDrawable);
			}
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				replayButton.setBackground(states);
			} else {
				replayButton.setBackgroundDrawable(states);
			}
			replayButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AdEventReporter.flush();
					if (format.equals(MagnetFormats.Html)) {
                        ImpressionManager.INSTANCE.sendStepResult(null, null,impression, String.valueOf(Integer.valueOf(stepKey) - 1),MagnetInterstitialActivity.this.activity);
					}
					finish();

				}
			});
		}
		return replayButton;
	}

	/**
	 * Shared exit for the close button, Back and a viewed video: it flushes reporter events and,
	 * for video only, sends the step's result before finishing.
	 */
	void finishAdStep() {
		AdEventReporter.flush();
		if (format.equals(MagnetFormats.Video)) {
            ImpressionManager.INSTANCE.sendVideoResult(impression, stepKey,activity);
		}
		finish();
	}

	/**
	 * Reports error code 1 only for a video step not yet completed, and only when a reward ad
	 * instance exists.
	 */
	private void reportUserClosed() {
		if (format.equals(MagnetFormats.Video)) {
			if (!impression.getStep(stepKey).isCompleted()) {
				List<Errors> arrayList = new ArrayList<Errors>();
				MagnetRewardAd rewardAd = MagnetRewardAd.getInstance();
				if (rewardAd != null) {
					arrayList.add(new Errors(1, "User closes the reward ad"));
					MagnetErrors magnetErrors = new MagnetErrors();
					magnetErrors.setErrors(arrayList);
					rewardAd.reportError(magnetErrors);
				}
			}
		}
	}

	@Override
	public void onBackPressed() {
		// Back is swallowed entirely while closing is locked.
		if (!this.closeLocked) {
			if (this.contentView instanceof ClosableAdView) {
				((ClosableAdView) this.contentView).close();
			}
			contentView = null;
			rootLayout = null;
			reportUserClosed();
			finishAdStep();
			// Called after the step's own finish, so the activity is finishing either way.
			super.onBackPressed();
		}
	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, which happens at the end of
        // onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        activity = this;
        impressionId = getIntent().getStringExtra("EXTRA_IMPRESSION_ID");
        // Assumes the impression exists and that the step under this key is a DisplayStep; the
        // casts and getStep calls below fail otherwise.
        impression = ImpressionManager.INSTANCE.getImpression(impressionId);
        stepKey = getIntent().getStringExtra("EXTRA_ADSTEP_KEY");
        stepType = impression.getStep(stepKey).getStepType();
        format = impression.getStep(stepKey).getFormat();

        MagnetOrientation orientation = ((DisplayStep) impression.getStep(stepKey)).getOrientation();
        WindowManager manager = (WindowManager) getSystemService(Activity.WINDOW_SERVICE);
        // The reverse variants keep the screen the way the device is already held: rotation 180
        // keeps reverse portrait, and rotation 270 keeps reverse landscape. Any other orientation
        // value leaves the requested orientation unchanged.
        int rotation = manager.getDefaultDisplay().getRotation();
        switch (orientation) {
            case Portrait:
                if(rotation== Surface.ROTATION_180){
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                }
                else
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;
            case Landscape:
                if(rotation==Surface.ROTATION_270){
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                }
                else
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                break;
        }

        FrameLayout closeButtonAndLogoWrapper = new FrameLayout(activity);
        closeButtonAndLogoWrapper.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        closeButtonAndLogoWrapper.removeAllViews();
        // The background color follows the step's theme flag.
        if (((DisplayStep) impression.getStep(stepKey)).isDarkTheme()) {
            closeButtonAndLogoWrapper.setBackgroundColor(Color.parseColor(Theme.DARK_BACKGROUND));
        } else {
            closeButtonAndLogoWrapper.setBackgroundColor(Color.parseColor(Theme.LIGHT_BACKGROUND));
        }
        // The factory may return null; that case is handled only after the listener is set, and
        // only a ClosableAdView gets the listener.
        contentView = AdViewFactory.create(null, impression, stepKey, activity);
        if (contentView instanceof ClosableAdView) {
            AdStateListener adStateListener = new AdStateListener() {
                @Override
                public void onView() {
                    // Records the shown time in seconds and reports the step when its configured
                    // event is OnView. Video steps are reported here whatever their configured
                    // event.
                    AdStep step = impression.getStep(stepKey);
                    if (step.getEvent().equals(StepEvents.OnView) || step.getFormat().equals(MagnetFormats.Video) && StepEvents.OnView.equals(StepEvents.OnView)) {
                        step.setShownAt(System.currentTimeMillis() / 1000);
                        ImpressionManager.INSTANCE.reportStep(impression, stepKey,getApplicationContext());
                    }
                    switch (StepEvents.OnView) {
                        case OnLoad:
                            break;
                        case OnView:
                            // A video step ends as soon as it reports being viewed, through
                            // finishAdStep.
                            if(step.getFormat().equals(MagnetFormats.Video)){
                                finishAdStep();
                            }
                            break;
                        case OnUnLock:
                            break;
                    }
                }

                @Override
                public void onLoad() {
                    AdStep step = impression.getStep(stepKey);
                    // Here only a step configured for OnLoad is reported.
                    if (step.getEvent().equals(StepEvents.OnLoad) || step.getFormat().equals(MagnetFormats.Video) && StepEvents.OnLoad.equals(StepEvents.OnView)) {
                        step.setShownAt(System.currentTimeMillis() / 1000);
                        ImpressionManager.INSTANCE.reportStep(impression, stepKey,getApplicationContext());
                    }
                    switch (StepEvents.OnLoad) {
                        case OnLoad:
                            break;
                        case OnView:
                            if(step.getFormat().equals(MagnetFormats.Video)){
                                finishAdStep();
                            }
                            break;
                        case OnUnLock:
                            break;
                    }
                }

                @Override
                public void onUnLock() {
                    // Reveals the close button first, then reports the step if it is configured
                    // for OnUnLock.
                    unlockClose();
                    AdStep step = impression.getStep(stepKey);
                    if (step.getEvent().equals(StepEvents.OnUnLock) || step.getFormat().equals(MagnetFormats.Video) && StepEvents.OnUnLock.equals(StepEvents.OnView)) {
                        step.setShownAt(System.currentTimeMillis() / 1000);
                        ImpressionManager.INSTANCE.reportStep(impression, stepKey,getApplicationContext());
                    }
                    switch (StepEvents.OnUnLock) {
                        case OnLoad:
                            break;
                        case OnView:
                            if(step.getFormat().equals(MagnetFormats.Video)){
                                finishAdStep();
                            }
                            break;
                        case OnUnLock:
                            break;
                    }
                }
            };
            ((ClosableAdView) contentView).setAdStateListener(adStateListener);
        }
        // Without a content view, the activity closes at once without showing anything.
        if (contentView == null) {
            finish();
            return;
        }
        // The container size always comes from step "0", whichever step is being shown.
        AdStep firstStep = impression.getStep("0");
        // Only the first HTML step with a light theme uses the padded, centered container. Every
        // other step places the views full-screen with a 20 px close and logo margin.
        if (format.equals(MagnetFormats.Html) && stepKey.equals("0") && !((DisplayStep) firstStep).isDarkTheme()) {
            closeButtonAndLogoWrapper.addView(createAdContainer(activity, firstStep));
        } else {
            closeButtonAndLogoWrapper.addView(createLoadingView(activity));
            closeButtonAndLogoWrapper.addView(contentView);
            closeButtonAndLogoWrapper.addView(createCloseButton(activity, true));
            closeButtonAndLogoWrapper.addView(createLogoView(activity, 20));
        }
        // A replay button appears on an HTML step that follows a video step, for example step "2"
        // when step "1" is a video.
        if (format.equals(MagnetFormats.Html) && !stepKey.equals("0") && impression.getStep(String.valueOf(Integer.valueOf(stepKey) - 1)).getFormat().equals(MagnetFormats.Video)) {
            closeButtonAndLogoWrapper.addView(createReplayButton(activity));
        }
        closeButtonAndLogoWrapper.setVisibility(View.VISIBLE);
        closeButtonAndLogoWrapper.setClickable(true);
        closeButtonAndLogoWrapper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping a video fades the logo from 20% to full over 200 ms, then back over one
                // second after three seconds.
                if (format.equals(MagnetFormats.Video)) {
                    if (!skipEnabled) {
                        AlphaAnimation alphaAnimation = new AlphaAnimation(0.2f, 1.0f);
                        alphaAnimation.setDuration(200);
                        alphaAnimation.setFillAfter(true);
                        logoView.startAnimation(alphaAnimation);
                        skipEnabled = true;
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.2f);
                                alphaAnimation.setDuration(1000);
                                alphaAnimation.setFillAfter(true);
                                logoView.startAnimation(alphaAnimation);
                                skipEnabled = false;
                            }
                        }, 3000);
                    }
                }
            }
        });
        rootLayout = closeButtonAndLogoWrapper;
        setContentView(rootLayout);
        // A step that is already completed gets its close button unlocked immediately.
        if (impression.getStep(stepKey).isCompleted()) {
            unlockClose();
        }
    }

	@Override
	protected void onDestroy() {
		// Closes a closable content view and drops the view references before the activity is torn
		// down.
		if (contentView instanceof ClosableAdView) {
			((ClosableAdView) contentView).close();
		}
		contentView = null;
		rootLayout = null;
		super.onDestroy();
	}

}
