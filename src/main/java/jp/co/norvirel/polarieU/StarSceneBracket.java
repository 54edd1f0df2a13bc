/*
 * Lets the user set an interval, three exposure times, a shot count and a tracking rate and
 * hemisphere for a three-stage bracketed timelapse run on a device reached over Wi-Fi through the
 * shared WifiCommandClient. onResume starts a 20 ms timer that calls pollState on the UI thread.
 * pollState drives the connect sequence (connectStep 200/201), resets after send or write
 * failures, and passes each controller response to parseStatus. parseStatus updates stepState, the
 * progress labels and any settings the device reports back. The play button queues $TLCNF=3, three
 * $TLBL lines and $TLACT=5 in that order; stopping queues $TLACT=4. Settings persist in the
 * "StarSceneBracket" preferences, and finishWithResult hands values back to the calling activity.
 */
package jp.co.norvirel.polarieU;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.FontMetrics;
import android.graphics.Point;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.norvirel.polarieU.WifiCommandClient.Command;
import jp.co.norvirel.polarie_u.R;

/**
 * Implements the picker listener so each ValuePickerPopup opened by showSettingPopup reports back
 * to onValueSelected, which uses dialogMode to pick the field to change.
 */
public class StarSceneBracket extends Activity implements ValuePickerPopup.OnValueSelectedListener {
	private Timer updateTimer;
    private Bitmap titleBitmap;
    private ImageView titleView;
	private int textColor;
	private int highlightColor;

	private Button nsButton;
	private Button trackingButton;
	private PopupWindow settingsPopup;
	private Button intervalButton;
	private Button[] exposureButtons = new Button[3];
    private Button numberButton;
    private Button connectButton;
    private Button playButton;
    private Button normalButton;
    private ImageButton nightVisionButton;
    private ImageButton settingsButton;
    private TextView intervalLabel;
    private TextView[] exposureLabels = new TextView[3];
    private TextView numberLabel;
    private TextView rotateLabel;
	private ProgressBar progressBar;
	private TextView timeLabel;
	private TextView shotsLabel;
	private TextView totalTimeLabel;
	private TextView closeButtonLabel;
	/**
	 * Set true on each status reply and when a capture starts, and cleared each time a new status
	 * query is queued.
	 */
	private boolean running;
	/**
	 * Timelapse step: 0 idle, 1 just after a start was queued, 4 stopped, 5 running (per the play
	 * button's own comments). While it is 1 or more, parseStatus re-queries status every 26 ticks.
	 */
	private int stepState;
	/**
	 * One-based number of the bracket the device reports as current; updateTimeDisplay reads
	 * exposures[stepCount - 1].
	 */
	private int stepCount;
	private float intervalTime;
	/**
	 * Seconds elapsed within the current bracket, taken from the third field of a status reply.
	 */
	private float extraTime;
	private int shotCount;
	/**
	 * Run length in seconds over all three brackets; rewritten by updateTotalTime and by device
	 * bracket replies.
	 */
	private float totalTime;
	/**
	 * Exposure seconds per bracket; index 0..2 matches the device's $TLBL1..$TLBL3 commands.
	 */
	private float[] exposures = new float[3];
	/**
	 * Which value the open picker edits: 0 interval, 1 exposure, 2 delay, 3 rate, 4 shot count, 5
	 * speed preset, 6 hemisphere.
	 */
	private int dialogMode;
	/**
	 * Index into exposures for exposure pickers; set from the popup type minus 10.
	 */
	private int selectedExposure;
	/**
	 * Counts 20 ms timer ticks between status queries and is reset to 0 whenever a new query is
	 * sent or the run state changes.
	 */
	private int stepTicks;
	private float delayStart;
	private float customSpeed;
	/**
	 * Set when a capture starts or a reconnect occurs so that the next status reply decides how
	 * the play button looks.
	 */
	private boolean pendingRefresh;
	private float brightness;
	/**
	 * Signed rate multiplier: non-negative shows "N" on nsButton and negative shows "S", so the
	 * sign carries the hemisphere.
	 */
	private float trackingRate;
	/**
	 * Index shared by modeLabels and modeValues; loadSettings reads modeValues[polarieSet]
	 * directly, so a stored value outside 0..4 throws.
	 */
	private int polarieSet;
	private int ledOnTime;
	private int ledBrightness;
	private float autoGuider;
	private boolean nightViewColor;
	/**
	 * Connect sequence step: 0 idle, 200 waiting for the device version, 201 waiting before
	 * preparing the connection again, 1 after a failed network switch, 2 that failure paused by
	 * onPause.
	 */
	int connectStep;
	/**
	 * Countdown in timer ticks for the current connectStep; at 20 ms per tick, 100 is about 2 s
	 * and 50 about 1 s.
	 */
	int connectTicks;
	/**
	 * 0 means off; pollState sets it to 1 on a failure and then counts it up each tick, calling
	 * toggleConnect once it passes 50 (about 1 s).
	 */
	private int reconnectTimer = 0;
	/**
	 * Holds the value of the last $TLCNF reply.
	 */
	private int confirmMode = 1;
	/**
	 * Play-button state used only while controller.busy: 0 hidden, 1 showing the play symbol, 2
	 * showing the stop symbol.
	 */
	private int playState = 0;
	/**
	 * Shared singleton, so its flags (state, versionKnown, lastStatus and so on) carry over
	 * between activities.
	 */
	private WifiCommandClient controller = WifiCommandClient.getInstance();
	private boolean nikonMode = false;
	private boolean portrait = false;
	private boolean tablet = false;
	private boolean smallScreen = false;
	public int language = 0;
	private float density = 1.0f;
	private boolean connectHighlighted = false;
	private boolean connectFailed = false;
	/**
	 * Compared against the current portrait flag in finishWithResult, so with FALSE the returned
	 * Rotate extra is true exactly when the screen is portrait.
	 */
	private Boolean rotated = Boolean.FALSE;
	/**
	 * Defaults only; onCreate replaces them with the display size before any bitmap is built.
	 */
	private int screenWidth = 480, screenHeight = 320;
	/**
	 * Text and line colour used whenever nightViewColor is set.
	 */
	private int nightColor = Color.rgb(200, 100, 0);

	/**
	 * Labels for trackingButton, in the same order as modeValues so one polarieSet index selects
	 * both.
	 */
	private String[] modeLabels = new String[] {"1/2", "\u2606", "\u2600", "\uD83C\uDF19", "2/3" };
	/**
	 * Rate multipliers chosen by polarieSet; the default index 1 gives 1.0027.
	 */
	private float[] modeValues = new float[] {
		0.50135f,
		1.0027f,
		1.0f,
		0.966f,
		0.6666667f };				// rate

	// Handles one response line from the controller and periodically polls the timelapse status
	private void parseStatus() {
		// Returns one queued response or null, so each tick handles at most one line; a reply must
		// split into exactly a key and a value around "=".
		String a_response = controller.pollResponse();
		if (a_response != null) {
			try {
				String[] parts = a_response.split("=");
				if (parts.length == 2) {
					// Status replies are compared with getCommandAt(1) rather than
					// getProtocolCommand() and carry "step,bracket,seconds". For example
					// "5,2,250.0" gives stepState 5, stepCount 2 and extraTime 250.
					if (parts[0].equals( Command.$TLSTA.getCommandAt(1) )) {
						String[] subparts = parts[1].split(",");
						if (subparts.length == 3) {
							stepState = Integer.valueOf(subparts[0]);
							running = true;

							stepCount = Integer.valueOf(subparts[1]);
							extraTime = Float.valueOf(subparts[2]);
							updateTimeDisplay();

							// States 0 and 4 mean nothing is running, so the button offers play.
							if (stepState == 0 || stepState == 4)
								playButton.setText("\u25B6");			// Play
						    // The first status after a start or reconnect settles the button. A
						    // running device (5) gets the stop symbol. Otherwise firmware at 1.11
						    // or later is put into state 4 and sent the current speed. Older
						    // firmware gets the mismatch dialog and the play button is hidden.
						    if (pendingRefresh) {
								if (stepState == 5) {
									stepTicks = 0;
									playButton.setText("\u25A0");			// Stop
								} else if (controller.versionNumber >= 1.11f) {
									stepState = 4;
									stepTicks = 0;
									sendSpeedCommand();
									playButton.setText("\u25B6");			// Play
								} else {
									showVersionMismatch();
									playButton.setVisibility(View.INVISIBLE);
								}
								pendingRefresh = false;
						    }
						}
					} else if (parts[0].equals( Command.$TLACT.getProtocolCommand() )) {
						// An "NG" answer to the activity command is treated as firmware that lacks
						// this function.
						if (parts[1].equals("NG")) {
							showVersionMismatch();
						}
					} else if (parts[0].equals( Command.$TLCNF.getProtocolCommand() )) {
						confirmMode = Integer.valueOf(parts[1]);
					} else if (parts[0].equals( Command.$TLBL.getProtocolCommand() + "1" )) {
						// Each $TLBL1..$TLBL3 reply carries one bracket's settings and is written
						// into the matching exposures slot.
						applyExposureLine(parts[1], 0);
					} else if (parts[0].equals( Command.$TLBL.getProtocolCommand() + "2" )) {
						applyExposureLine(parts[1], 1);
					} else if (parts[0].equals( Command.$TLBL.getProtocolCommand() + "3" )) {
						applyExposureLine(parts[1], 2);
					} else if (parts[0].equals( Command.$SYLED.getProtocolCommand() )) {
						String[] subparts = parts[1].split(",");
						if (subparts.length == 2) {
							// The LED reply "brightness,onTime" is the last query queued by
							// startCapture, so the connect spinner is hidden once it arrives.
							ledBrightness = Integer.valueOf(subparts[0]);
							ledOnTime = Integer.valueOf(subparts[1]);
							progressBar.setVisibility(View.INVISIBLE);
						}
					} else if (parts[0].equals( Command.$CSSPD.getProtocolCommand() )) {
						customSpeed = Float.valueOf(parts[1]);
					}
				}
			} catch (Exception e) {
				// Any parse failure, such as a non-numeric field, lands here; fields assigned
				// before the failure keep their new values.
				Toast.makeText(this, R.string.fifi_command_error, Toast.LENGTH_LONG).show();
			}
		}

		if (stepState >= 1) {
			// The counter is incremented before the test, so the query goes out on the 26th tick,
			// about every 520 ms at the 20 ms timer rate.
			if (++stepTicks > 25) {
				stepTicks = 0;
				controller.enqueueCommand(Command.$TLSTA.getProtocolCommand() + "?");
				running = false;
			}
		}
	}

    private void loadSettings() {
		SharedPreferences preferences = getSharedPreferences("StarSceneBracket", MODE_PRIVATE);
		// First-run defaults give 100 shots with interval 5 and exposures 10, 20 and 40, so the
		// default total is 1500 + 2500 + 4500 = 8500 s.
		intervalTime = preferences.getFloat("IntervalTime", 5.0f);
		exposures[0] = preferences.getFloat("Exposure1", 10.0f);
		exposures[1] = preferences.getFloat("Exposure2", 20.0f);
		exposures[2] = preferences.getFloat("Exposure3", 40.0f);
		shotCount = preferences.getInt("NumberShut", 100);
		totalTime = preferences.getFloat("TotalTime",
				shotCount * (intervalTime + exposures[0]) +
				shotCount * (intervalTime + exposures[1]) +
				shotCount * (intervalTime + exposures[2]));
		// The key is spelled "DealyStart" in both loadSettings and saveSettings, and the two must
		// match.
		delayStart = preferences.getFloat("DealyStart", 30.0f);
		polarieSet = preferences.getInt("PolarieSet", 1);
		// The loaded rate is always positive, so the screen starts in the "N" hemisphere whatever
		// was used last time.
		trackingRate = modeValues[polarieSet];
		delayStart = 0.3f;
		// brightness still holds its field default of 0 at this point, so applyBrightness raises
		// it to 0.2; onCreate later uses that as the fallback for the Brightness extra.
		applyBrightness();
    }

    private void saveSettings() {
		// Writes the same preference file that loadSettings reads. Only the preset index is
		// stored, not the rate's sign.
		Editor editor = getSharedPreferences("StarSceneBracket", MODE_PRIVATE).edit();
		editor.putFloat("IntervalTime", intervalTime);
		editor.putFloat("Exposure1", exposures[0]);
		editor.putFloat("Exposure2", exposures[1]);
		editor.putFloat("Exposure3", exposures[2]);
		editor.putFloat("TotalTime", totalTime);
		editor.putInt("NumberShut", shotCount);
		editor.putFloat("DealyStart", delayStart);
		editor.putInt("PolarieSet", polarieSet);
		// commit writes synchronously, so values are on disk before the activity finishes.
		editor.commit();
    }

	private void startCapture() {
		// Unless the last recorded function state is already 3, the device is first told to go to
		// activity 0.
		if (controller.lastStatus != 3)
			controller.enqueueCommand( Command.$TLACT.getCommandAt(1) + "=0");
		saveFunctionState(3);
		// State 2 marks the link as connected, which is what makes the next connect-button press
		// disconnect.
		controller.state = 2;
		// Clearing connectStep ends the connect sequence, so pollState moves on to processing
		// responses each tick.
		connectStep = 0;
		connectTicks = 0;
		running = true;
		pendingRefresh = true;
		// These two queries produce the replies that parseStatus uses to settle the play button
		// and to hide the spinner.
		controller.enqueueCommand( Command.$TLSTA.getCommandAt(1) + "?");
		controller.enqueueCommand( Command.$SYLED.getCommandAt(1) + "?");
		playButton.setVisibility(View.VISIBLE);
		progressBar.setVisibility(View.INVISIBLE);
		shotsLabel.setTextColor(nightViewColor ? nightColor : Color.WHITE);
		connectFailed = false;
	}

	private void saveFunctionState(int a_state) {
		// Records the active function in the shared controller and in the "PolarieU" preferences;
		// called with 3 when a capture starts and 0 on a version mismatch.
		controller.lastStatus = a_state;
		controller.bracketMode = true;
		controller.lastStatusTime = Calendar.getInstance();
		Editor editor = getSharedPreferences("PolarieU", MODE_PRIVATE).edit();
		// Locale.ENGLISH keeps the stored timestamp in ASCII digits whatever the device locale is.
		editor.putString("StrTmFunction", new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.ENGLISH).format(controller.lastStatusTime.getTime()));
		editor.putInt("FunctionState", controller.lastStatus);
		editor.putBoolean("FunctionStateBracket", controller.bracketMode);
		editor.putString("PolarieVersion", controller.versionString);
		editor.commit();
	}

	private void setControlsVisible(boolean a_visible) {
        // Follows window focus, so these two buttons hide while a dialog or popup has focus.
        int visibility = a_visible ? View.VISIBLE : View.INVISIBLE;
        nightVisionButton.setVisibility(visibility);
        settingsButton.setVisibility(visibility);
	}

	private boolean isLargeScreen() {
		Display display = getWindowManager().getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		// Pixels divided by densityDpi give inches; a 1280x800 screen at 160 dpi is 8 by 5 in, a
		// diagonal of about 9.4 in.
		float width = (float) metrics.widthPixels / metrics.densityDpi;
		float height = (float) metrics.heightPixels / metrics.densityDpi;
		float diagonalInches = (float) Math.sqrt(width * width + height * height);

		Context context = getApplicationContext();
		// A large or bigger size class counts as a tablet only when the diagonal also exceeds 6.5
		// in.
		boolean largeScreen = (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE && diagonalInches > 6.5;
        boolean xlarge = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                		== Configuration.SCREENLAYOUT_SIZE_XLARGE);
        // An xlarge screen that fails the diagonal test still counts as a tablet when its density
        // is one of the listed buckets.
        if(!largeScreen && xlarge) {
        	int dpi = context.getResources().getDisplayMetrics().densityDpi;
        	largeScreen = ((dpi == DisplayMetrics.DENSITY_MEDIUM) || (dpi == DisplayMetrics.DENSITY_HIGH) || (dpi == DisplayMetrics.DENSITY_MEDIUM)
        			|| (dpi == DisplayMetrics.DENSITY_TV) || (dpi == DisplayMetrics.DENSITY_XHIGH));
        }

        return largeScreen;
	}

	private Bitmap createBlackBitmap(int width, int height) {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		// Opaque black, used to cover the area below the title bar.
		bitmap.eraseColor(Color.argb(0xFF, 0, 0, 0));
		return bitmap;
	}

	private Bitmap createBackgroundBitmap(float width, int height) {
		// The float width is truncated to whole pixels.
		Bitmap bitmap = Bitmap.createBitmap((int)width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.argb(0xFF, 30, 45, 60));
		return bitmap;
	}

	private Bitmap createTitleBitmap(int width) {
		// The previous title bitmap is recycled, so every caller must put the returned bitmap into
		// titleView straight away.
		if (titleBitmap != null)
			titleBitmap.recycle();

		Locale locale = Locale.getDefault();
		// 16 units (14 under the Italian locale, 20 on tablets), scaled by display density.
		float fontSize = locale.equals(Locale.ITALY) ? 14.0f : 16.0f;
		if (tablet)
			fontSize = 20.0f;
		fontSize *= density;

        // Setup theme colors and paints, compute sizes
        Paint paint = new Paint();
        paint.setTextSize(fontSize);
        FontMetrics metrics = paint.getFontMetrics();
		// The bar is twice the text height and the baseline centres the text. With ascent -15 and
		// descent 4, the text is 19, the bar 38 and the baseline 9.5 + 15 = 24.5.
		int textHeight = (int)(Math.abs(metrics.ascent) + metrics.descent);
        int barHeight = (int)(textHeight * 2.0f);
        String title = getResources().getString(R.string.menu_star_bracket);
        float textWidth = paint.measureText(title);
        float baseline = (barHeight - textHeight)/2.0f + Math.abs(metrics.ascent);

		Bitmap bitmap = Bitmap.createBitmap(width, barHeight, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		// The background colour follows night view mode; the text starts barHeight pixels from the
		// left edge.
		bitmap.eraseColor(nightViewColor ? Color.argb(0xFF, 50, 25, 0) : Color.argb(0xFF, 0, 50, 80));
		int color = nightViewColor ? nightColor : Color.WHITE;
		paint.setColor(color);
		paint.setAntiAlias(true);
        canvas.drawText(title, barHeight, baseline, paint);
		paint.setColor(color);
        paint.setStrokeWidth(2.0f);
        // A 2-px rule along the bottom edge of the bar.
        canvas.drawLine(0, barHeight-1, width, barHeight-1, paint);

        titleBitmap = bitmap;
		return bitmap;
	}

	private boolean finishWithResult(int changeMode) {
		// Saves settings first so that the values persist even though the caller only receives the
		// extras below.
		saveSettings();
		boolean rotate = (getResources().getConfiguration().orientation
				== Configuration.ORIENTATION_PORTRAIT) != rotated;
		Intent intent = new Intent();
		intent.putExtra("Nikon", nikonMode);
		intent.putExtra("LedBrightness", ledBrightness);
		intent.putExtra("LedOnTime", ledOnTime);
		intent.putExtra("CustomSpeed", customSpeed);
		intent.putExtra("AutoGuider", autoGuider);
		intent.putExtra("Brightness", brightness);
		intent.putExtra("Rotate", rotate);
		// ChangeMode 0 comes from the close label and 1 from the normal-mode button; the method
		// always returns true and the caller then calls finish.
		intent.putExtra("ChangeMode", changeMode);
		setResult(RESULT_OK, intent);
		return true;
	}

	private void applyExposureLine(String line, int index) {
	    String[] fields = line.split(",");
	    float totalTime, speed, exposure, interval, signedRate;
	    // The reply layout depends on the protocol level. Level 1 has 13 fields with the period at
	    // index 4, other non-zero levels have 15 fields with exposure at 3 and period at 6, and
	    // level 0 has 5 fields. These mirror what sendExposureCommand builds.
	    if (WifiCommandClient.protocolLevel == 1) {
		    if (fields.length == 13) {
		        totalTime = Float.valueOf(fields[0]).floatValue();
		        signedRate = Float.valueOf(fields[1]).floatValue();
		        exposure = Float.valueOf(fields[2]).floatValue();
		        speed = Float.valueOf(fields[3]).floatValue();
		        // In nikonMode the period field is the interval itself; otherwise it is interval
		        // plus exposure, so a period of 25 with exposure 20 gives interval 5.
		        if (!nikonMode) { interval = Float.valueOf(fields[4]).floatValue() - exposure; }
		        else { interval = Float.valueOf(fields[4]).floatValue(); }
		    }
		    else {
		        // A wrong field count leaves exposure at 0, so the update below is skipped.
		        speed = exposure = interval = 0.0f;
		        signedRate = totalTime = 1.0f;
		    }
	    }
	    else if (WifiCommandClient.protocolLevel != 0) {
		    if (fields.length == 15) {
		        totalTime = Float.valueOf(fields[0]).floatValue();
		        signedRate = Float.valueOf(fields[1]).floatValue();
		        exposure = Float.valueOf(fields[3]).floatValue();
		        speed = Float.valueOf(fields[4]).floatValue();
		        if (!nikonMode) { interval = Float.valueOf(fields[6]).floatValue() - exposure; }
		        else { interval = Float.valueOf(fields[6]).floatValue(); }
		    }
		    else {
		        speed = exposure = interval = 0.0f;
		        signedRate = totalTime = 1.0f;
		    }
	    }
	    else {
	        if (fields.length == 5) {
	            totalTime = Float.valueOf(fields[0]).floatValue();
	            signedRate = Float.valueOf(fields[1]).floatValue();
	            exposure = Float.valueOf(fields[2]).floatValue();
	            if (nikonMode) { interval = Float.valueOf(fields[3]).floatValue(); }
	            else { interval = Float.valueOf(fields[3]).floatValue() - exposure; }
	            speed = Float.valueOf(fields[4]).floatValue();
	        }
	        else {
		        speed = exposure = interval = 0.0f;
		        signedRate = totalTime = 1.0f;
	        }
	    }
	    // Any bracket reply, even one with the wrong field count, marks the timelapse as running.
	    stepState = 5;
	    if (exposure > 0.0f) {
	        // The local totalTime shadows the field, hence the this. qualifier. The interval is
	        // shared by all brackets, so the last reply received sets it.
	        this.totalTime = totalTime;
	        trackingRate = speed;
	        intervalTime = interval;
	        exposures[index] = exposure;
	        intervalButton.setText(getString(R.string.button_name_time)
	    			+ String.format(" %1$.0f ", intervalTime) + getString(R.string.unit_sec));
	        exposureButtons[index].setText(getString(R.string.button_name_time)
	    			+ String.format(" %1$.0f ", exposures[index]) + getString(R.string.unit_sec));
	        // Yellow shows that a value came from the device rather than from the user.
	        intervalButton.setTextColor(highlightColor);
	        exposureButtons[index].setTextColor(highlightColor);
	    }
	}

	private void showWifiSettingsDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.settings_wifi_title)
	           .setMessage(R.string.settings_wifi_ap_polarieu)
		       .setPositiveButton(getResources().getString(R.string.action_ok),
			           		// OKボタンがクリックされたときの処理
			           		new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface a_dialogInterface, int a_idx) {
									// OK opens the system Wi-Fi settings screen; Cancel only
									// closes the dialog.
									Intent i = new Intent();
									i.setAction(android.provider.Settings.ACTION_WIFI_SETTINGS);
									startActivity(i);
								}
							})
		       .setNegativeButton("Cancel", null)
		       .show();
    }

	private void sendExposureCommand(int number) {
		// number is 1..3. shutTime covers this one bracket: (10 + 5) * 100 = 1500 s with the
		// defaults.
		float shutTime = (exposures[number - 1] + intervalTime) * shotCount;
		String line;

		if (WifiCommandClient.protocolLevel == 0) {
			// safeTrate has the magnitude of trackingRate and is negative whenever the rate is not
			// greater than zero.
			float safeTrate = Math.abs(trackingRate);
			if  (!(trackingRate > 0.0f))
				safeTrate = -safeTrate;
	    	// Level 0 sends total, rate, exposure, period and signed rate, where the total is the
	    	// whole three-bracket run rather than shutTime.
	    	line = Command.$TLBL.getProtocolCommand() + number + "="
	    		+ totalTime + "," + trackingRate + "," + exposures[number - 1];
			// The period is the bare interval in nikonMode and interval plus exposure otherwise,
			// matching the subtraction in applyExposureLine.
			if (nikonMode)
		    	line += "," + intervalTime + "," + safeTrate;
			else
		    	line += "," + (intervalTime + exposures[number - 1]) + "," + safeTrate;
    	}
		else if (WifiCommandClient.protocolLevel == 1) {
	    	// Level 1: duration, signed rate and exposure, then four rate/period pairs, then 0.0
	    	// and the exposure again, 13 fields in all.
	    	line = Command.$TLBL.getProtocolCommand() + number + "=" + shutTime;
			float absRate = Math.abs(trackingRate);
	    	line += "," + (!(trackingRate > 0.0f) ? -absRate : absRate)
	    			+ "," + exposures[number - 1];
			if (nikonMode)
		    	line += "," + trackingRate + "," + intervalTime
		    			+ "," + trackingRate + "," + intervalTime
		    			+ "," + trackingRate + "," + intervalTime
		    			+ "," + trackingRate + "," + intervalTime
		    			+ "," + "0.0" + "," + exposures[number - 1];
			else
		    	line += "," + trackingRate + "," + (intervalTime + exposures[number - 1])
		    			+ "," + trackingRate + "," + (intervalTime + exposures[number - 1])
		    			+ "," + trackingRate + "," + (intervalTime + exposures[number - 1])
		    			+ "," + trackingRate + "," + (intervalTime + exposures[number - 1])
		    			+ "," + "0.0" + "," + exposures[number - 1];
		}
		else {
	    	// Higher levels: duration, signed rate, 0.0 and exposure, then three rate/0.0/period
	    	// triples, then 0.0 and the exposure, 15 fields in all.
	    	line = Command.$TLBL.getProtocolCommand() + number + "=" + shutTime;
			float absRate = Math.abs(trackingRate);
	    	line += "," + (!(trackingRate > 0.0f) ? -absRate : absRate)
	    			+ "," + "0.0" + "," + exposures[number - 1];
			if (nikonMode)
		    	line += "," + trackingRate + "," + "0.0" + "," + intervalTime
		    			+ "," + trackingRate + "," + "0.0" + "," + intervalTime
		    			+ "," + trackingRate + "," + "0.0" + "," + intervalTime
		    			+ "," + "0.0" + "," + exposures[number - 1];
			else
		    	line += "," + trackingRate + "," + "0.0" + "," + (intervalTime + exposures[number - 1])
		    			+ "," + trackingRate + "," + "0.0" + "," + (intervalTime + exposures[number - 1])
		    			+ "," + trackingRate + "," + "0.0" + "," + (intervalTime + exposures[number - 1])
		    			+ "," + "0.0" + "," + exposures[number - 1];
		}
		// Only queues the line; the controller sends it later.
		controller.enqueueCommand(line);
	}

	private void updateColors() {
		// Yellow marks values reported by the device; other text follows night view mode.
		highlightColor = Color.YELLOW;
		textColor = nightViewColor ? nightColor : Color.WHITE;
        // Rebuilds the title bar so its colours match the current mode.
        titleView.setImageBitmap(titleBitmap = createTitleBitmap(screenWidth));

	    closeButtonLabel.setTextColor(textColor);

	    nsButton.setTextColor(textColor);
	    // Each button gets the selector drawable for the current mode along with its text colour.
	    nsButton.setBackground(nightViewColor ? getResources().getDrawable(R.drawable.rectangle_selector) : getResources().getDrawable(R.drawable.rectangle_w_selector));

	    trackingButton.setTextColor(textColor);
	    trackingButton.setBackground(nightViewColor ? getResources().getDrawable(R.drawable.rectangle_selector) : getResources().getDrawable(R.drawable.rectangle_w_selector));

	    intervalButton.setTextColor(textColor);
	    intervalButton.setBackground(nightViewColor ? getResources().getDrawable(R.drawable.rectangle_selector) : getResources().getDrawable(R.drawable.rectangle_w_selector));

	    exposureButtons[0].setTextColor(textColor);
	    exposureButtons[0].setBackground(nightViewColor ? getResources().getDrawable(R.drawable.rectangle_selector) : getResources().getDrawable(R.drawable.rectangle_w_selector));

	    exposureButtons[1].setTextColor(textColor);
	    exposureButtons[1].setBackground(nightViewColor ? getResources().getDrawable(R.drawable.rectangle_selector) : getResources().getDrawable(R.drawable.rectangle_w_selector));

	    exposureButtons[2].setTextColor(textColor);
	    exposureButtons[2].setBackground(nightViewColor ? getResources().getDrawable(R.drawable.rectangle_selector) : getResources().getDrawable(R.drawable.rectangle_w_selector));

	    numberButton.setTextColor(textColor);
	    numberButton.setBackground(nightViewColor ? getResources().getDrawable(R.drawable.rectangle_selector) : getResources().getDrawable(R.drawable.rectangle_w_selector));

	    connectButton.setTextColor(textColor);
	    connectButton.setBackground(nightViewColor ? getResources().getDrawable(R.drawable.rectangle_selector) : getResources().getDrawable(R.drawable.rectangle_w_selector));

	    playButton.setTextColor(textColor);
	    playButton.setBackground(nightViewColor ? getResources().getDrawable(R.drawable.rectangle_selector) : getResources().getDrawable(R.drawable.rectangle_w_selector));

	    normalButton.setTextColor(textColor);
	    normalButton.setBackground(nightViewColor ? getResources().getDrawable(R.drawable.rectangle_selector) : getResources().getDrawable(R.drawable.rectangle_w_selector));

	    // These labels were first coloured with layoutNameColor in onCreate; this call replaces
	    // that colour with textColor.
	    rotateLabel.setTextColor(textColor);
	    intervalLabel.setTextColor(textColor);
	    exposureLabels[0].setTextColor(textColor);
	    exposureLabels[1].setTextColor(textColor);
	    exposureLabels[2].setTextColor(textColor);
	    numberLabel.setTextColor(textColor);
	    timeLabel.setTextColor(textColor);
	    shotsLabel.setTextColor(textColor);
	    totalTimeLabel.setTextColor(textColor);
	}

	private void updateConnectHighlight() {
        // The colour changes only on a transition, tracked by connectHighlighted. Because of this
        // the red error colour set in pollState stays until a connection succeeds.
        if (controller.isConnected()) {
        	if (connectHighlighted == false) {
	            connectButton.setTextColor(Color.rgb(200, 200, 0));
	            connectHighlighted = true;
        	}
        }
        else {
        	if (connectHighlighted == true) {
	            connectButton.setTextColor(nightViewColor ? nightColor : Color.WHITE);
	            connectHighlighted = false;
        	}
        }
	}

	private void hideSystemUi() {
		View rootLayout = getWindow().getDecorView();
	    // Immersive full-screen flags; reapplied after focus changes and activity results.
	    rootLayout.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
	}

	private void animateToButton(Button button) {
	    // Centres the progress bar over the button using integer division: a 120-px button with a
	    // 40-px bar gives an offset of 40.
	    float destX = button.getLeft() + (button.getWidth() - progressBar.getWidth()) / 2;
	    float destY = button.getTop() + (button.getHeight() - progressBar.getHeight()) / 2;

	    AnimatorSet animatorSet = new AnimatorSet();
	    animatorSet.playTogether(ObjectAnimator.ofFloat(progressBar, "translationX", progressBar.getLeft(), destX),
	                            ObjectAnimator.ofFloat(progressBar, "translationY", progressBar.getTop(), destY));
	    animatorSet.addListener(new AnimatorListenerAdapter() {
	        @Override
	        public void onAnimationEnd(Animator a_animation) {
	            super.onAnimationEnd(a_animation);
	            progressBar.setVisibility(View.VISIBLE);
	        }
	    });
	    // Lasts 5 ms; the spinner becomes visible only when the animation ends.
	    animatorSet.setDuration(5).start();
	}

	private void applyBrightness() {
		LayoutParams params = getWindow().getAttributes();
		// Window brightness never goes below 0.2, and the clamped value is written back so that it
		// is also the value saved and returned.
		if (brightness < 0.2f) {
			brightness = 0.2f;
		}
		params.screenBrightness = brightness;
		getWindow().setAttributes(params);
	}

	private void updateTotalTime() {
        // Each bracket is truncated to whole seconds separately. With the defaults that is 1500 +
        // 2500 + 4500 = 8500 s, shown as 2:21:40.
        int totalSeconds = (int)((exposures[0] + intervalTime) * shotCount)
        		+ (int)((exposures[1] + intervalTime) * shotCount)
        		+ (int)((exposures[2] + intervalTime) * shotCount);
        // Also refreshes totalTime, which level 0 bracket commands send.
        totalTime = totalSeconds;
        int hours = totalSeconds / 3600;
        totalSeconds -= hours * 3600;
        int minutes = totalSeconds / 60;
        totalTimeLabel.setText(getString(R.string.text_name_totaltime)
    			+ String.format(": %1$d:%2$02d:%3$02d ", hours, minutes, totalSeconds-minutes*60));
	}

	private void resetInfoLabels() {
		// Placeholder text shown after a disconnect or a connection failure.
		timeLabel.setText(getResources().getString(R.string.text_name_time) + ": -:--:--.-");
		shotsLabel.setText(getResources().getString(R.string.button_name_number) + ": --"
				+ getResources().getString(R.string.unit_number));
		shotsLabel.setTextColor(nightViewColor ? nightColor : Color.WHITE);
	}

	private void styleTextView(TextView tv, float size, String text, boolean clickable) {
	    tv.setTextSize(size);
	    tv.setTextColor(nightViewColor ? nightColor : Color.WHITE);
	    tv.setText(text);
	    tv.setBackgroundResource(R.drawable.dialog_stateful);
	    // Only ever turns clickability on; it never turns it off.
	    if (clickable)
	    	tv.setClickable(true);
	}

	private void showVersionMismatch() {
		// Clears the saved function state before telling the user; OK only closes the dialog.
		saveFunctionState(0);
	    AlertDialog.Builder alertDlgBuilder = new AlertDialog.Builder(StarSceneBracket.this);
	    alertDlgBuilder.setTitle(R.string.alertDialog_title);
	    alertDlgBuilder.setMessage(getResources().getString(R.string.conform_version_check));
	    // positive button
	    alertDlgBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
	         public void onClick(DialogInterface dialog, int which) {}
	    });
	    alertDlgBuilder.show();
	}

	private void updateTimeDisplay()
	{
		// Runs only when the device reports stopped (4) or running (5).
		if (stepState == 5 || stepState == 4) {
			int i;
			float elapsedTime = 0.0f;
			int totalShots = 0;
			// Brackets before the current one count at full length. With 100 shots, interval 5 and
			// exposures 10/20/40, stepCount 2 adds 1500 s and 100 shots.
			for (i = 1; i < stepCount; i++) {
				elapsedTime += shotCount * (exposures[i - 1] + intervalTime);
				totalShots += shotCount;
			}
			// The current bracket adds extraTime and the whole frames it covers. In the example,
			// 250 s adds 250 / 25 = 10 frames, giving 110/300 at 0:29:10.0. A stepCount of 4
			// counts all three brackets as done and ignores extraTime.
			if (stepCount <= 3) {
				elapsedTime += extraTime;
				totalShots += (int)(extraTime / (exposures[stepCount - 1] + intervalTime));
			}
			int v = (int)elapsedTime;
			int h = v / 3600;
			v -= h * 3600;
			int m = v / 60;
			// Seconds are printed with one decimal and zero-padded to four characters, so 5.3
			// becomes "05.3".
			timeLabel.setText(getResources().getString(R.string.text_name_time) + ":" + String.format("  %1$d:%2$02d:%3$04.1f", h, m, elapsedTime - m * 60.0f - h * 3600.0f));
			shotsLabel.setText(getResources().getString(R.string.button_name_number) + ":" + String.format("  %1$d/%2$d", totalShots, shotCount*3));
			updateTotalTime();
		}
	}

	private void showSettingPopup(int type, View anchor) {
		// Settings are locked while the device reports a running timelapse.
		if (stepState == 5) {
			Toast.makeText(this, R.string.error_change_settings, Toast.LENGTH_SHORT).show();
			return;
		}
		dialogMode = type;
		// Exposure buttons pass 10 plus their index; that becomes selectedExposure and the shared
		// exposure mode 1.
		if (type >= 10) {
			selectedExposure = type - 10;
			dialogMode = 1;
		}

	    ValuePickerPopup picker = new ValuePickerPopup();
		LayoutInflater layoutInflater = getLayoutInflater();
		Resources resources = getResources();
        this.settingsPopup = new PopupWindow(this);
		// The title, unit, range, picker-type and default arrays below are all indexed by
		// dialogMode 0..6 and must stay in the same order.
		int[] dialogTitleStrResID = {
	        R.string.text_name_intvl,		// インターバル
	        R.string.button_name_expos,		// 露光
	        R.string.text_name_delay,		// Dealy start
	        R.string.text_name_tracking2,	// 速度
	        R.string.button_name_number,	// 枚数
	        R.string.text_name_speed,		// polarie speed
	        R.string.button_name_polarie_ns	// polarie N/S
		};
		int[] dialogUnitStrResID = {
	        R.string.unit_sec,				// インターバル 秒
	        R.string.unit_sec,				// 露光 秒
	        R.string.unit_sec,				// Dealy start 秒
	        R.string.unit_bai,				// 速度 倍
	        R.string.unit_number,			// 枚数 枚
	        R.string.unit_non,
	        R.string.unit_non
		};
		String[] rangeText = { " 1 \u301C 999", " 1 \u301C 999", " 1 \u301C 999", " 0.0 \u301C 10.0", "1 \u301C 9999", "", "" };
		int[] pickerType = { 2, 2, 2, 1, 3, 10, 11 };
		// The exposure default reads exposures[selectedExposure] even for other modes; the preset
		// picker starts at polarieSet and the hemisphere picker at the signed rate.
		float[] defaultvalue = { intervalTime, exposures[selectedExposure], delayStart, Math.abs(trackingRate), shotCount, polarieSet, trackingRate };
		String Title = "";
		// The speed and N/S pickers (5 and 6) get no range line and no Clear button.
		if(dialogMode != 5 && dialogMode != 6)
			Title = getString(dialogTitleStrResID[dialogMode]) + "\n" + rangeText[dialogMode] + " " + getString(dialogUnitStrResID[dialogMode]);
		else
			Title = getString(dialogTitleStrResID[dialogMode]);

	    boolean showClear = false;
		if(dialogMode != 5 && dialogMode != 6)
			showClear = true;

		picker.setValueListener(this);
		picker.nightViewColor = nightViewColor;
		// The popup window is kept in settingsPopup; the picker reports back through
		// onValueSelected.
		picker.configure(this.settingsPopup, Title, defaultvalue[dialogMode], showClear);
	    picker.show(pickerType[dialogMode], anchor, layoutInflater, resources);
	}


	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
        setControlsVisible(hasFocus);
        hideSystemUi();

        // Fill imageView2 with black below imageView1
        ImageView aboveView = (ImageView)findViewById(R.id.imageView1);
        RelativeLayout rootLayout  = (RelativeLayout)findViewById(R.id.relativeLayout1);
        // Uses measured view sizes, which are available once the window has focus; the black area
        // covers everything below the title bar.
        int bmWidth = rootLayout.getWidth();
        int bmHeight = rootLayout.getHeight() - aboveView.getHeight();
        ImageView imageView2 = (ImageView)findViewById(R.id.imageView2);
        imageView2.setImageBitmap(createBlackBitmap(bmWidth, bmHeight));
    }


	// Connects to or disconnects from the controller over Wi-Fi
	private void toggleConnect() {
        // While the controller is busy the button only shows or hides play locally and arms
        // pendingRefresh; no connection change is made.
        if (controller.busy == true) {
	        if (playState > 0) {
	            playButton.setVisibility(View.INVISIBLE);
	            playState = 0;
	        }
	        else {
	            playButton.setVisibility(View.VISIBLE);
	            playButton.setText("\u25B6");
	            playState = 1;
	            pendingRefresh = true;
	        }
        } else {
			WifiManager wifiManager = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        	// State 2 is connected, so this branch disconnects: the connection is reset if Wi-Fi
        	// is on, the version is forgotten and the run state and labels are cleared.
        	if (controller.state == 2) {
	            if (true == wifiManager.isWifiEnabled()) {
	            	controller.resetConnection(wifiManager);
	            }
	            controller.versionKnown = false;
	            controller.state = 0;
				stepState = 0;
	            playButton.setVisibility(View.INVISIBLE);
	            resetInfoLabels();
        	}
			else if (controller.versionKnown) {
				// The version is already known, so capture can start without a new connection.
				startCapture();
        	}
			else if (true != wifiManager.isWifiEnabled()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getResources().getString(R.string.alertDialog_title));
                builder.setMessage(getResources().getString(R.string.settings_wifi_ap_polarieu3));
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                builder.create().show();
			} else {
	            // Starts the connect sequence: pollState waits up to 100 ticks (about 2 s) for the
	            // version before trying the saved network.
	            controller.prepareConnection(wifiManager);
	            connectStep = 200;
	            connectTicks = 100;
	            animateToButton(connectButton);
        	}
        }
	}

	private void sendSpeedCommand() {
		// Nothing is sent until the device version is known. The rate goes first, then activity 4.
		if (controller.versionKnown) {
			controller.enqueueCommand(Command.$SPEED.getCommandAt(1) + "=" + trackingRate);
			controller.enqueueCommand(Command.$TLACT.getCommandAt(1) + "=4");
		}
	}

	// Runs on every timer tick: watches the connection and processes controller responses
	private void pollState() {
	  // The Timer runs on its own thread, so all work is posted to the UI thread, where the views
	  // and fields are touched.
	  runOnUiThread(new Runnable() {
		@Override
	    public void run() {
	    	controller.tickVersionQuery();
	    	// Five or more sends without success (before any failure has been flagged) or any
	    	// write error causes a full reset. The red error text then stays until reconnectTimer
	    	// triggers toggleConnect.
	    	if ((connectFailed == false && controller.sendCount >= 5) || controller.writeError > 0) {
                WifiManager wifiManager = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                controller.resetConnection(wifiManager);
				controller.reset();
            	controller.state = 0;
				stepState = 0;
	            playButton.setVisibility(View.INVISIBLE);
	            resetInfoLabels();
                connectButton.setTextColor(Color.RED);
                shotsLabel.setText(R.string.ten_connect_error5);
                shotsLabel.setTextColor(Color.RED);
                connectFailed = true;
                reconnectTimer = 1;
	    	}
	    	if (reconnectTimer > 0) {
                // The timer passes 50 after about 1 s; with state now 0, toggleConnect starts a
                // fresh connect sequence.
                if (++reconnectTimer > 50) {
                	toggleConnect();
                	reconnectTimer = 0;
                }
	    	}
	    	if (connectStep > 0) {
	            WifiManager wifiManager = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
	    		if (connectStep == 200) {
	    			// Step 200: as soon as the version is known, startCapture runs and ends the
	    			// sequence.
	    			if (controller.versionKnown) {
		    			Log.d("Moon", "updateStarChart: 200");
	    				startCapture();
	    			}
	    			else if (--connectTicks <= 0) {
	    				// Only the tick that reaches exactly 0 acts; later negative counts do
	    				// nothing.
	    				if (connectTicks == 0) {
		                    // Success waits 50 ticks in step 201. Failure parks the sequence in
		                    // step 1 and opens the Wi-Fi settings dialog. If the user leaves for
		                    // settings, onPause turns 1 into 2 and onResume turns 2 into 201.
		                    if (controller.enableSavedNetwork(StarSceneBracket.this)) {
		    					Toast.makeText(StarSceneBracket.this, R.string.ten_connect_wait, Toast.LENGTH_SHORT).show();
	                            Log.d("Moon", "connectAccessPoint() True");
		    					connectStep = 201;
		    					connectTicks = 50;
		                    } else {
		    					Toast.makeText(StarSceneBracket.this, R.string.ten_connect_error7, Toast.LENGTH_SHORT).show();
		    					Log.d("Moon", "connectAccessPoint() False");
		                        connectStep = 1;
		                        connectTicks = 500;
		                        showWifiSettingsDialog();
		                    }
				        }
		    		}
	        	}
	    		else if (connectStep == 201) {
	    	    	// After about 1 s, connection preparation is retried and the 2 s version wait
	    	    	// in step 200 begins again.
	    	    	if (--connectTicks <= 0) {
	                    Log.d("Moon", "setConnect2()");
	                    controller.prepareConnection(wifiManager);
	                    connectStep = 200;
	                    connectTicks = 100;
	    	    	}
	    		}
	    	}
	    	// Runs every tick so the connect button colour tracks the link.
	    	updateConnectHighlight();
            if (connectStep == 0) {
    	    	if (controller.writeError > 0) {
    	    		// Runs only when no connect sequence is active. On the first write error while
    	    		// connected, the controller is reset and a status refresh is armed; setting
    	    		// writeError to 2 keeps this branch from repeating.
    	    		if (controller.state == 2 && controller.writeError == 1) {
                        WifiManager wifiManager = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                        String message = "--------------- Reconnect failure!";
    	    			if (controller.isConnected() == true) {
                    		controller.checkConnection(wifiManager);
                    		message = "--------------- Reconnect attempt!";
                    	}
                    	Log.d("Moon", message);
    	        		controller.reset();
    	        		running = true;
    	    			connectTicks = 50;
    					pendingRefresh = true;
        	    		controller.writeError = 2;
    	    		}
    	    	}
    	    	else {
                    // Normal path: the controller processes pending I/O, then parseStatus handles
                    // one response.
                    controller.processResponse();
                    parseStatus();
                }
	    	}
	    }
	  });
	}


	  @Override
	  public void onValueSelected(float value) {
		  switch (dialogMode) {
		  case 0:	// インターバル
			  // Interval is clamped to 1..999 s, with a toast when clamped.
			  intervalTime = value;

			  if( intervalTime < 1 ) {
				  intervalTime = 1;
				  Toast.makeText(this, R.string.error_intvl, Toast.LENGTH_SHORT).show();
			  }
			  if( intervalTime > 999 ) {
				  intervalTime = 999;
				  Toast.makeText(this, R.string.error_intvl, Toast.LENGTH_SHORT).show();
			  }
			  intervalButton.setText(getString(R.string.button_name_time) + String.format(" %1$.0f ", intervalTime) + getString(R.string.unit_sec));
			  break;
		  case 1:	// 露光
			  // Exposure for the bracket chosen in showSettingPopup, clamped to 1..999 s.
			  exposures[selectedExposure] = value;

			  if( exposures[selectedExposure] < 1.0f ) {
				  exposures[selectedExposure] = 1.0f;
				  Toast.makeText(this, R.string.error_expos, Toast.LENGTH_SHORT).show();
			  }
			  if( exposures[selectedExposure] > 999 ) {
				  exposures[selectedExposure] = 999;
				  Toast.makeText(this, R.string.error_expos, Toast.LENGTH_SHORT).show();
			  }
			  exposureButtons[selectedExposure].setText(getString(R.string.button_name_time) + String.format(" %1$.0f ", exposures[selectedExposure]) + getString(R.string.unit_sec));
			  break;
		  case 3:	// 速度
			  // Rate is clamped to 0..10.
			  trackingRate = value;

			  if( trackingRate < 0.0f ) {
				  trackingRate = 0.0f;
				  Toast.makeText(this, R.string.error_track, Toast.LENGTH_SHORT).show();
			  }
			  if( trackingRate > 10 ) {
				  trackingRate = 10;
				  Toast.makeText(this, R.string.error_track, Toast.LENGTH_SHORT).show();
			  }
			  if( trackingRate < 0 )
				  trackingRate = -Math.abs(trackingRate);
			  break;
		  case 4:	// 枚数
			  // Shot count is truncated to an integer and clamped to 1..9999.
			  shotCount = (int)value;

			  if( shotCount < 1 ) {
				  shotCount = 1;
				  Toast.makeText(this, R.string.error_number, Toast.LENGTH_SHORT).show();
			  }
			  if( shotCount > 9999 ) {
				  shotCount = 9999;
				  Toast.makeText(this, R.string.error_number, Toast.LENGTH_SHORT).show();
			  }
			  // language 0 puts unit_each before the count; other languages put it after.
			  numberButton.setText((language == 0) ? getString(R.string.unit_each)+String.format(" %1$d ", shotCount)+getString(R.string.unit_number) : String.format(" %1$d ", shotCount)+getString(R.string.unit_each));
			  break;
		  case 5:	// Polarie Speed
			  polarieSet = (int)value;
			  // A new preset keeps the current hemisphere: in "S" with preset 2, the rate becomes
			  // -1.0. The change goes to the device immediately when its version is known.
			  trackingRate = (trackingRate >= 0.0f) ? modeValues[polarieSet] : -modeValues[polarieSet];
		      trackingButton.setText(modeLabels[polarieSet]);
		      sendSpeedCommand();
			  break;
		  case 6:	// Polarie N/S
			  // Picker value 0 selects "N" with a positive rate; any other value selects "S" with
			  // a negative one.
			  trackingRate = ((int)value==0) ? modeValues[polarieSet] : -modeValues[polarieSet];
			  nsButton.setText((trackingRate >= 0.0f) ? "N" : "S");
			  sendSpeedCommand();
			  break;
		  }
		  // Runs for every mode, including the delay mode, which has no case of its own.
		  updateTotalTime();
	  }


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (resultCode == RESULT_OK) {
			// 1002 is the SettingsDialog request and 1001 the NightVisionLight request, both
			// started from onCreate's buttons.
			if (requestCode == 1002) {
                ledBrightness = intent.getIntExtra("LedBrightness", 15);
                ledOnTime = intent.getIntExtra("LedOnTime", 0);
                customSpeed = intent.getFloatExtra("CustomSpeed", 4.0f);
                autoGuider = intent.getFloatExtra("AutoGuider", autoGuider);
                boolean wifiSleep = intent.getBooleanExtra("WiFiSleep", false);
                // With a known version, startCapture re-queues the status and LED queries.
                // Otherwise, if Wi-Fi sleep was chosen while disconnected, the play button is
                // hidden.
                if (controller.versionKnown)
                	startCapture();
                else if (wifiSleep && controller.state == 0) {
					stepState = 0;
					playButton.setVisibility(View.INVISIBLE);
                }
			} else if (requestCode == 1001) {
                brightness = intent.getFloatExtra("Brightness", 1.0f);
                applyBrightness();
			}
			// Saved for either request, as long as the result was OK.
			saveSettings();
		}
        // Runs whatever the result, because returning from another activity can leave the system
        // bars showing.
        hideSystemUi();
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // 0 for the Japanese locale and 1 otherwise; the ixEnglish extra below can override it.
        language = 1;
        if (Locale.getDefault().equals(Locale.JAPAN)) {
            language = 0;		// 0:japan 1:other
        }

// setContentView の前に呼ぶ必要あり
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        hideSystemUi();

		tablet = isLargeScreen();
		// Taken before orientation is locked to portrait, so it reflects how the device was held
		// on entry.
		portrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		screenWidth = size.x;
		screenHeight = size.y;
		// The tablet flag picks the layout, and loadSettings then runs before any view shows its
		// values.
		setContentView(tablet ? R.layout.starscene_bracket_tablet : R.layout.starscene_bracket);
		density = getResources().getDisplayMetrics().density;
		loadSettings();
		// Shared client flags are set for this screen before any connection is attempted.
		controller.channelMode = 0;
		WifiCommandClient.channelM = true;

		Intent intent = getIntent();
        ledOnTime = intent.getIntExtra("LedOnTime", ledOnTime);
        ledBrightness = intent.getIntExtra("LedBrightness", ledBrightness);
        customSpeed = intent.getFloatExtra("CustomSpeed", customSpeed);
        autoGuider = intent.getFloatExtra("AutoGuider", autoGuider);
        language = intent.getIntExtra("ixEnglish", language);
        // Extras from the caller override the loaded values; night view mode is on unless the
        // caller says otherwise.
        nightViewColor = intent.getBooleanExtra("NightViewColor", true);
        brightness = intent.getFloatExtra("Brightness", brightness);
        applyBrightness();
		controller.closing = false;
		controller.wifiRequested = true;
		controller.autoConnect = false;
		WifiCommandClient.channelM = true;

        // Phones use 18 and tablets 22, scaled by 0.8 for non-Japanese text, so 18 becomes 14.4.
        float buttonTextSize = tablet ? 22 : 18;
        if (smallScreen)
        	buttonTextSize = 16;
        if (language > 0)
        	buttonTextSize *= 0.8f;

        int layoutNameColor = Color.rgb(200, 100, 0);

        titleView = (ImageView)findViewById(R.id.imageView1);
        titleView.setImageBitmap(titleBitmap = createTitleBitmap(screenWidth));

        ImageView backdropView = (ImageView)findViewById(R.id.imageView2);
        backdropView.setImageBitmap(createBlackBitmap(screenWidth, screenHeight));

        // The menu backdrop is 95% of the width on phones and 90% on tablets in portrait, and 70%
        // in landscape; it starts hidden.
        float layoutScaling = portrait ? (tablet ? 0.9f : 0.95f) : 0.7f;
        ImageView menuBackground = (ImageView)findViewById(R.id.imageLayout);
        menuBackground.setImageBitmap(createBackgroundBitmap(screenWidth * layoutScaling, screenHeight));
        menuBackground.setVisibility(View.INVISIBLE);

        closeButtonLabel = (TextView)findViewById(R.id.textView10);
    	styleTextView(closeButtonLabel, buttonTextSize, getResources().getString(R.string.action_close), true);
        closeButtonLabel.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            	// finishWithResult always returns true, so the activity then finishes with the
            	// result set.
            	if (finishWithResult(0))
            		finish();
            }
        });

	    // Rotate
        rotateLabel = (TextView)findViewById(R.id.textView_rtr);
	    rotateLabel.setTextColor(layoutNameColor);
	    rotateLabel.setTextSize(language == 0 ? buttonTextSize * 1.2f : buttonTextSize * 1.1f );
	    rotateLabel.setGravity(Gravity.CENTER_VERTICAL);
	    rotateLabel.setText(getString(R.string.text_name_rotate));

	    nsButton = (Button)findViewById(R.id.imageButton_ns);
	    nsButton.setTextColor(nightViewColor ? nightColor : Color.WHITE);
	    nsButton.setTextSize(buttonTextSize);
	    // The label follows the sign of trackingRate, which loadSettings made positive.
	    nsButton.setText((trackingRate >= 0.0f) ? "N" : "S");
	    nsButton.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				showSettingPopup(6, view);
			}
		});

	    trackingButton = (Button)findViewById(R.id.imageButton_tr);
	    trackingButton.setTextColor(nightViewColor ? nightColor : Color.WHITE);
	    trackingButton.setTextSize(buttonTextSize);
       	trackingButton.setText(modeLabels[polarieSet]);
    	trackingButton.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				showSettingPopup(5, view);
			}
		});

		// Setup for 露光
        exposureLabels[0] = (TextView)findViewById(R.id.textView2a);
        exposureLabels[0].setTextColor(layoutNameColor);
        exposureLabels[0].setTextSize(buttonTextSize*1.2f);
        exposureLabels[0].setText(getString(R.string.text_name_expos1));
        exposureButtons[0] = (Button)findViewById(R.id.imageButton1a);
        exposureButtons[0].setTextColor(nightViewColor ? nightColor : Color.WHITE);
        exposureButtons[0].setTextSize(buttonTextSize);
        exposureButtons[0].setText(getString(R.string.button_name_time) + String.format(" %1$.0f ", exposures[0]) + getString(R.string.unit_sec));
    	exposureButtons[0].setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				// Adding 10 tells showSettingPopup this is an exposure picker for index 0.
				showSettingPopup(10+0, view);
			}
		});
        exposureLabels[1] = (TextView)findViewById(R.id.textView2b);
        exposureLabels[1].setTextColor(layoutNameColor);
        exposureLabels[1].setTextSize(buttonTextSize*1.2f);
        exposureLabels[1].setText(getString(R.string.text_name_expos2));
        exposureButtons[1] = (Button)findViewById(R.id.imageButton1b);
        exposureButtons[1].setTextColor(nightViewColor ? nightColor : Color.WHITE);
        exposureButtons[1].setTextSize(buttonTextSize);
        exposureButtons[1].setText(getString(R.string.button_name_time) + String.format(" %1$.0f ", exposures[1]) + getString(R.string.unit_sec));
    	exposureButtons[1].setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				showSettingPopup(10+1, view);
			}
		});
        exposureLabels[2] = (TextView)findViewById(R.id.textView2c);
        exposureLabels[2].setTextColor(layoutNameColor);
        exposureLabels[2].setTextSize(buttonTextSize*1.2f);
        exposureLabels[2].setText(getString(R.string.text_name_expos3));
        exposureButtons[2] = (Button)findViewById(R.id.imageButton1c);
        exposureButtons[2].setTextColor(nightViewColor ? nightColor : Color.WHITE);
        exposureButtons[2].setTextSize(buttonTextSize);
        exposureButtons[2].setText(getString(R.string.button_name_time) + String.format(" %1$.0f ", exposures[2]) + getString(R.string.unit_sec));
    	exposureButtons[2].setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				showSettingPopup(10+2, view);
			}
		});

		// Setup for インターバル
        intervalLabel = (TextView)findViewById(R.id.textView1);
        intervalLabel.setTextColor(layoutNameColor);
        intervalLabel.setTextSize(buttonTextSize*1.2f);
        intervalLabel.setText(getString(R.string.text_name_intvl));
        intervalButton = (Button)findViewById(R.id.imageButton0);
        intervalButton.setTextColor(nightViewColor ? nightColor : Color.WHITE);
        intervalButton.setTextSize(buttonTextSize);
        intervalButton.setText(getString(R.string.button_name_time) + String.format(" %1$.0f ", intervalTime) + getString(R.string.unit_sec));
    	intervalButton.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				showSettingPopup(0, view);
			}});

		// Setup for TEXT_NUMBER_BREKETING
        numberLabel = (TextView)findViewById(R.id.textView3);
        numberLabel.setTextColor(layoutNameColor);
        numberLabel.setTextSize(language >= 5 ? buttonTextSize*1.1f : buttonTextSize*1.2f);
        numberLabel.setGravity(Gravity.CENTER_VERTICAL  );
        numberLabel.setText(getString(R.string.text_name_number_bracket));
        numberButton = (Button)findViewById(R.id.imageButton4);
        numberButton.setTextColor(nightViewColor ? nightColor : Color.WHITE);
        numberButton.setTextSize(buttonTextSize);
        numberButton.setText((language == 0) ? getString(R.string.unit_each)+String.format(" %1$d ", shotCount)+getString(R.string.unit_number) : String.format(" %1$d ", shotCount)+getString(R.string.unit_each));
    	numberButton.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				showSettingPopup(4, view);
			}});

        connectButton = (Button)findViewById(R.id.imageButton5);
        connectButton.setTextColor(nightViewColor ? nightColor : Color.WHITE);
        connectButton.setTextSize(buttonTextSize);
	    connectButton.setText(R.string.button_name_connect);
	    connectButton.setOnClickListener(new OnClickListener() {
	            public void onClick(View view) {
	            	toggleConnect();
		    }
	    });
        playButton = (Button)findViewById(R.id.imageButton6);
        playButton.setTextColor(nightViewColor ? nightColor : Color.WHITE);
        playButton.setTextSize(buttonTextSize*1.8f);
	    playButton.setText("\u25B6");		// Play/Stop
	    playButton.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
				// While the controller is busy, the button only flips its symbol and no command is
				// sent.
				if (controller.busy == true) {
                    if (playState == 2) {
                        playButton.setText("\u25B6");	// Play
                        playState = 1;
                    }
                    else {
                        playButton.setText("\u25A0");	// Pause
                        playState = 2;
                    }
		        	return;
		        }
				// Pressing during a run queues activity 4 to stop it, and polling continues with
				// stepState 4.
				if (stepState == 5) {		// Now Running, press to Stop
					stepState = 4;
	            	stepTicks = 0;
					controller.enqueueCommand( Command.$TLACT.getCommandAt(1) + "=4");
					playButton.setText("\u25B6");							// Play
				}
				else {
					// When connected, the device is set up and started in this order: confirm mode
					// 3, brackets 1 to 3, then activity 5. stepState 1 makes parseStatus poll
					// until the device reports its real state.
					stepState = 5;
	    			updateTotalTime();
	    			if (controller.isConnected() == true) {
						stepState = 1;
						stepTicks = 0;
						controller.enqueueCommand( Command.$TLCNF.getCommandAt(1) + "=3");
						sendExposureCommand(1);
						sendExposureCommand(2);
						sendExposureCommand(3);
						controller.enqueueCommand( Command.$TLACT.getCommandAt(1) + "=5");
						playButton.setText("\u25A0");						// Stop
						saveSettings();
					}
				}
            }
        });
        // Stays hidden until a connection is made.
        playButton.setVisibility(View.INVISIBLE);

        float textSize = buttonTextSize * (tablet ? 1.0f : 0.8f);
		timeLabel = (TextView)findViewById(R.id.textView11);
		timeLabel.setTextColor(layoutNameColor);
		timeLabel.setTextSize(textSize);
		timeLabel.setText(getResources().getString(R.string.text_name_time));

		shotsLabel = (TextView)findViewById(R.id.textView12);
		shotsLabel.setTextColor(layoutNameColor);
		shotsLabel.setTextSize(textSize);
		shotsLabel.setText(getResources().getString(R.string.button_name_number));

		totalTimeLabel = (TextView)findViewById(R.id.textView13);
		totalTimeLabel.setTextColor(layoutNameColor);
		totalTimeLabel.setTextSize(textSize);
		totalTimeLabel.setText(getResources().getString(R.string.text_name_totaltime));

        nightVisionButton = (ImageButton)findViewById(R.id.imageButton7);
        nightVisionButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(StarSceneBracket.this, NightVisionLight.class);
                try {
				    // The result arrives in onActivityResult with request 1001 and carries the new
				    // brightness.
				    startActivityForResult(intent, 1001);
				}
                catch (Exception e) {
                	Toast.makeText(StarSceneBracket.this, R.string.screen_changes_error, Toast.LENGTH_LONG).show();
				}
            }
        });

        normalButton = (Button)findViewById(R.id.imageButton9);
        normalButton.setTextColor(nightViewColor ? nightColor : Color.WHITE);
        normalButton.setTextSize(textSize);
        normalButton.setText(getString(R.string.button_name_cahngenormal));
    	normalButton.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				// ChangeMode 1 tells the caller to switch to the normal screen.
				if (finishWithResult(1))
					finish();
			}
		});
        settingsButton = (ImageButton)findViewById(R.id.imageButton8);
        settingsButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(StarSceneBracket.this, SettingsDialog.class);
                try {
	                intent.putExtra("LedBrightness", ledBrightness);
	                intent.putExtra("LedOnTime", ledOnTime);
	                intent.putExtra("CustomSpeed", customSpeed);
	                intent.putExtra("AutoGuider", autoGuider);
	                intent.putExtra("NightViewColor", nightViewColor);
	                intent.putExtra("Brightness", brightness);
	                intent.putExtra("Tablet", tablet);
				    // Current values go out as extras, and request 1002 brings the edited ones
				    // back.
				    startActivityForResult(intent, 1002);
				}
                catch (Exception e) {
                	Toast.makeText(StarSceneBracket.this, R.string.screen_changes_error, Toast.LENGTH_LONG).show();
				}
            }
        });
	    // totalTimeLabel is bound above, so the total can be shown now.
	    updateTotalTime();

        progressBar = (ProgressBar)findViewById(R.id.progressBar);
		progressBar.setVisibility(View.INVISIBLE);
		resetInfoLabels();

        // Needs every view bound, since it recolours all of them.
        updateColors();

		// If the shared controller already knows the device version, capture resumes without a new
		// connection.
		if (controller.versionKnown)
        	startCapture();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// A cancelled Timer cannot be restarted, so onResume creates a new one.
		updateTimer.cancel();
		// A failed connect parked in step 1 is marked as paused, so that onResume can retry it.
		if (connectStep == 1)
			connectStep = 2;
	}

    @Override
	protected void onResume() {
		super.onResume();
		updateTimer = new Timer("StarChartUpdate");
		// pollState runs every 20 ms at a fixed rate, first after 20 ms; all tick counts in this
		// class assume that period.
		updateTimer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				pollState();
			}},
			20,
			20);
		// Coming back from a paused failed connect resumes the sequence in step 201, with about 1
		// s before the connection is prepared again.
		if (connectStep == 2) {
		 connectStep = 201;
		 connectTicks = 50;
		}
	}

    @Override
	public void onStop() {
		super.onStop();
		// Settings are also saved whenever the activity leaves the screen.
		saveSettings();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

}
