/*
 * Runs a timelapse shooting screen for a device driven over Wi‑Fi through the shared
 * WifiCommandClient, letting the user edit interval, exposure, shot count, tracking preset and N/S
 * direction and then start or stop a run. Edits go through a ValuePickerPopup whose result comes
 * back in onValueSelected, which clamps the value, redraws the timing graph and recomputes the
 * total time. onResume starts a 20 ms Timer that calls pollDevice, which on the UI thread drives a
 * connect state machine, recovers from write errors and, when connected, hands replies to
 * parseStatus. Commands are built as "key=value" strings; replies are split on "=" and dispatched
 * by key. Settings persist in the "StarSceneView" preferences and go back to the caller through
 * finishWithResult.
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
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.norvirel.polarieU.WifiCommandClient.Command;
import jp.co.norvirel.polarie_u.R;

public class StarSceneView extends Activity implements ValuePickerPopup.OnValueSelectedListener
{
	/**
	 * Obtained once from getInstance; this activity reads and writes its public fields (state,
	 * versionKnown, busy, writeError, lastStatus and others) directly, so those fields are shared
	 * state rather than a private copy.
	 */
	private WifiCommandClient wifiLink = WifiCommandClient.getInstance();
	
	/**
	 * Current header image; createHeaderBitmap recycles the previous one before making a new one,
	 * so nothing may keep drawing an old reference.
	 */
	private Bitmap headerBitmap=null;
	private TextView textView3, textView2, 
		timeText, numberText, totalTimeText;
	private ImageView imageView, graphImage;
	private ImageButton lightButton, settingsButton;
	private Button intervalButton, exposureButton, bracketButton, numberButton, connectButton;
	private Button trackingButton, playButton, nsButton;

	
	/**
	 * Index of the setting being edited, set by showEditDialog and read by onValueSelected; it
	 * also indexes the parallel arrays in showEditDialog (0 interval, 1 exposure, 2 delay, 3
	 * tracking, 4 shots, 5 preset, 6 N/S).
	 */
	private int selectedItem;
	private TextView closeText, rotateText, textView1;
	private ProgressBar progressBar;
	private PopupWindow popup;

	/**
	 * Parallel arrays indexed by polarieSet: the preset picker returns an index into both, so they
	 * must keep the same length and order.
	 */
	private String trackingLabels[] = {"1/2", "\u2606", "\u2600", "\uD83C\uDF19", "2/3"};
	private float trackingValues[] = {0.50135F, 1.0027F, 1.0F, 0.966F, 0.6666667F};

	/**
	 * Placeholder sizes that onCreate replaces with the real display size before any bitmap is
	 * built.
	 */
	private int screenWidth=480, screenHeight=320;
	/**
	 * Times are seconds. The sign of tracking carries the direction: nsButton shows "N" when
	 * tracking >= 0 and "S" otherwise.
	 */
	private float delayStart, intervalTime, exposureTime, tracking, totalTime;
	private int polarieSet, shotCount;
	private int ledOnTime, ledBrightness;
	private float customSpeed, autoGuider, screenBrightness;
	/**
	 * Filled from the third and second fields of a status reply.
	 */
	private float elapsedSeconds;
	private int shotIndex;
	
	/**
	 * modeState holds the run mode from status replies or set locally: 5 is treated as running
	 * (settings locked), 0 and 4 as stopped, 1 as just started; any value >= 1 turns on periodic
	 * status queries in parseStatus.
	 */
	private int tickCounter, modeState;
	
	private boolean statusReceived;
	/**
	 * Counts down pollDevice ticks inside the connect state machine (100 ticks at 20 ms is about 2
	 * s).
	 */
	int retryCounter;
	/**
	 * Connect state: 0 connected path where replies are parsed, 200 waiting for the version after
	 * prepareConnection, 201 waiting before a retry, 1 gave up after the saved network failed, 2
	 * gave up while paused.
	 */
	int connectState;
	/**
	 * Remembers the last highlight applied so updateConnectHighlight changes the button color only
	 * on a transition.
	 */
	private boolean connectHighlighted = false;
	
	/**
	 * Last value received in a $TLCNF reply.
	 */
	private int configState = 1;
	/**
	 * Set when the next status reply should decide the play button state; parseStatus consumes it
	 * once.
	 */
	private boolean needsUpdate = false;
	/**
	 * After a forced disconnect, connectFailed stops a second reset on sendCount alone and
	 * failTicks counts toward an automatic reconnect.
	 */
	private boolean connectFailed = false;
	private int failTicks = 0;
	/**
	 * Used only while wifiLink.busy: 0 hidden, 1 start label, 2 stop label; toggling it sends no
	 * command.
	 */
	private int playPhase = 0;
	
	private boolean portrait, tablet;
	/**
	 * When true the device's cycle value is the interval itself; when false the cycle is interval
	 * + exposure. parseShotSettings, sendShotCommand, drawGraph and updateTimeLabels all branch on
	 * it.
	 */
	private boolean nikonMode = false;
	private boolean nightViewColor;
	private boolean compactLayout = false;
	/**
	 * 0 for Locale.JAPAN, 1 for any other locale; used to pick text sizes.
	 */
	public int localeCode = 0;
	
	private float density = 1;
	/**
	 * Compared with the current orientation in finishWithResult to build the "Rotate" extra.
	 */
	private Boolean rotated = Boolean.FALSE;
	/**
	 * Created in onResume and cancelled in onPause, so polling only runs while the activity is
	 * resumed.
	 */
	private Timer updateTimer;
    
    private int textColor;
    private int highlightColor;
	private int nightColor = Color.rgb(200, 100, 0);
    
	/**
	 * Takes at most one reply per call from pollResponse, splits it into key and value and updates
	 * the matching fields. Any exception while parsing numbers shows a toast; fields assigned
	 * before the failure keep their new values. The status-query pacing at the end runs whether or
	 * not a reply arrived.
	 */
	private void parseStatus() {
		String msg = wifiLink.pollResponse();
		String[] kvPair;
		
		if (msg != null) {
			try {
				// A value containing another "=" yields more than two parts and the reply is
				// ignored.
				kvPair = msg.split("=");
				if (kvPair.length == 2) {
					// Status reply "mode,shot,elapsed", e.g. "5,12,183.4", gives modeState 5,
					// shotIndex 12 and elapsedSeconds 183.4. This key is matched with
					// getCommandAt(1) while the other branches use getProtocolCommand().
					if (kvPair[0].equals(Command.$TLSTA.getCommandAt(1))) {
						String[] fields = kvPair[1].split(",");
						if (fields.length == 3) {
							modeState = Integer.valueOf(fields[0]);
							statusReceived = true;
							shotIndex = Integer.valueOf(fields[1]);
							elapsedSeconds = Float.valueOf(fields[2]);
							
							updateTimeLabels();
							if (modeState == 0 || modeState == 4)
								playButton.setText("\u25B6");

							// First status after connecting: if the device is already running,
							// show the running label; otherwise a version of at least 1.11 is put
							// into mode 4 with the current tracking speed, and an older one gets
							// the version dialog and a hidden play button.
							if (needsUpdate) {
								if (modeState == 5) {
									tickCounter = 0;
									playButton.setText("\u25A0");
								} else {
									if (wifiLink.versionNumber >= 1.11F) {
										modeState = 4;
										tickCounter = 0;
										sendTrackingSpeed();
										playButton.setText("\u25B6");
									} else {
										showVersionDialog();
										playButton.setVisibility(View.INVISIBLE);
									}
								}
								needsUpdate = false;
							}
						}
						
					} else if (kvPair[0].equals(Command.$TLACT.getProtocolCommand())) {
						if (kvPair[1].equals("NG")) {
							showVersionDialog();
						}
					} else if (kvPair[0].equals(Command.$TLCNF.getProtocolCommand())) {
						configState = Integer.valueOf(kvPair[1]);
					} else if (kvPair[0].equals(Command.$TLBL.getProtocolCommand() + "1")) {
						parseShotSettings(kvPair[1]);
					} else if (kvPair[0].equals(Command.$SYLED.getProtocolCommand())) {
						String[] fields = kvPair[1].split(",");
						if (fields.length == 2) {
							ledBrightness = Integer.valueOf(fields[0]);
							ledOnTime = Integer.valueOf(fields[1]);
							progressBar.setVisibility(View.INVISIBLE);
						}
					} else if (kvPair[0].equals(Command.$CSSPD.getProtocolCommand())) {
						customSpeed = Float.valueOf(kvPair[1]);
					}
				}
			} catch (Exception e) {
				Toast.makeText(this, R.string.fifi_command_error, Toast.LENGTH_LONG).show();
			}
		}
		// While a run is active, every 26th call sends a new status query; at one call per 20 ms
		// tick that is about 0.5 s, as long as pollDevice reaches parseStatus on each tick.
		if (modeState >= 1) {
			tickCounter +=1;
			if (tickCounter > 25) {
				tickCounter = 0;
				wifiLink.enqueueCommand(Command.$TLSTA.getProtocolCommand() + "?");
				statusReceived = false;
			}
		}
		
	}

	/**
	 * Reads the settings saved by savePrefs; the key strings must match there exactly. The default
	 * total time comes from the other defaults: (5 + 10) × 100 = 1500 s. A stored PolarieSet must
	 * lie in 0..4 because it indexes trackingValues, and tracking starts positive from that
	 * preset.
	 */
	private void loadPrefs() {
	    SharedPreferences prefs = getSharedPreferences("StarSceneView", Context.MODE_PRIVATE);

	    intervalTime = prefs.getFloat("IntervalTime", 5);
	    exposureTime = prefs.getFloat("Exposure", 10);
	    
	    shotCount = prefs.getInt("NumberShut", 100);
	    totalTime = prefs.getFloat("TotalTime", (intervalTime + exposureTime) * shotCount);
	    delayStart = prefs.getFloat("DealyStart", 30);
	    polarieSet = prefs.getInt("PolarieSet", 1);
	    tracking = trackingValues[polarieSet];
	    delayStart = 0.3F;
	    
		// screenBrightness is still 0 when onCreate calls this, so it is raised to the 0.2 floor,
		// and that becomes the default for the "Brightness" extra.
		applyBrightness();
	}
	
	/**
	 * commit() writes synchronously. Called from onStop, finishWithResult, the start of a run and
	 * onActivityResult.
	 */
	private void savePrefs() {
		SharedPreferences.Editor editor = getSharedPreferences("StarSceneView", Context.MODE_PRIVATE).edit();
		editor.putFloat("IntervalTime", intervalTime);
		editor.putFloat("Exposure", exposureTime);
		editor.putFloat("TotalTime", totalTime);
		editor.putInt("NumberShut", shotCount);
		editor.putFloat("DealyStart", delayStart);
		editor.putInt("PolarieSet", polarieSet);
		editor.commit();
		
	}
	
	/**
	 * Puts the screen into the connected state. It records function state 3, sets wifiLink.state
	 * to 2 (which makes the next connect click disconnect), sets connectState 0 so pollDevice
	 * parses replies, sets needsUpdate so the first status reply decides the play button, and
	 * queues status and LED queries.
	 */
	private void startSequence() {
		// The reset action is sent only when state 3 is not already recorded, so repeated calls do
		// not send it again.
		if (wifiLink.lastStatus != 3) {
			wifiLink.enqueueCommand(Command.$TLACT.getCommandAt(1) + "=0");
		}

		setFunctionState(3);
		wifiLink.state = 2;
		
		connectState = 0;
		retryCounter = 0;
		statusReceived = true;
		needsUpdate = true;
		wifiLink.enqueueCommand(Command.$TLSTA.getCommandAt(1) + "?");
		wifiLink.enqueueCommand(Command.$SYLED.getCommandAt(1) + "?");
		playButton.setVisibility(View.VISIBLE);
		progressBar.setVisibility(View.INVISIBLE);
		numberText.setTextColor(nightViewColor ? nightColor : Color.WHITE);
		connectFailed = false;
	}
	
	/**
	 * Stores the state, clears bracketMode and stamps the time on the shared client, then mirrors
	 * all of it plus the version string into the "PolarieU" preferences. The time is formatted
	 * with Locale.ENGLISH so the stored digits do not depend on the device locale.
	 */
	private void setFunctionState(int state) {
		wifiLink.lastStatus = state;
		wifiLink.bracketMode = false;
		wifiLink.lastStatusTime = Calendar.getInstance();
		
		SharedPreferences sharedPreferences = getSharedPreferences("PolarieU", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		DateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.ENGLISH);
		editor.putString("StrTmFunction",df.format(wifiLink.lastStatusTime.getTime()));
		editor.putInt("FunctionState", wifiLink.lastStatus);
		editor.putBoolean("FunctionStateBracket", wifiLink.bracketMode);
		editor.putString("PolarieVersion", wifiLink.versionString);
		editor.commit();
	}
	
	/**
	 * Called with the window focus flag, so these two buttons disappear while a dialog or other
	 * window has focus.
	 */
	private void setControlsVisible(boolean show) {
		int visibility = show ? View.VISIBLE : View.INVISIBLE;
		lightButton.setVisibility(visibility);
		settingsButton.setVisibility(visibility);
	}
	
	/**
	 * Estimates the diagonal in inches from pixels and dpi: 1200×1920 at 240 dpi gives 5 × 8 in, a
	 * diagonal of about 9.43 in. A large-or-bigger size bucket with a diagonal over 6.5 in counts
	 * as a tablet; otherwise an xlarge bucket counts only at the listed densities.
	 */
	private boolean isLargeScreen() {
		WindowManager windowManager = getWindowManager();
	    Display display = windowManager.getDefaultDisplay();
	    DisplayMetrics displayMetrics = new DisplayMetrics();
	    display.getMetrics(displayMetrics);

	    float x = (float) displayMetrics.widthPixels / displayMetrics.densityDpi;
	    float y = (float) displayMetrics.heightPixels / displayMetrics.densityDpi;
	    float screenSize = (float) Math.sqrt(x * x + y * y);
	    
		Context context = this.getApplicationContext();
	    // ">= LARGE" includes XLARGE, so an xlarge screen over 6.5 in returns true before its
	    // density is checked.
	    boolean largeDevice = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE)
	    		&& screenSize > 6.5F;
	    boolean xlargeDevice = (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE;
	    if (largeDevice) {
	    	return true;
	    } else if (xlargeDevice) {
	    	int dpi = context.getResources().getDisplayMetrics().densityDpi;
	        boolean largeDpi = dpi == DisplayMetrics.DENSITY_MEDIUM || dpi == DisplayMetrics.DENSITY_HIGH
	                || dpi ==  DisplayMetrics.DENSITY_MEDIUM || dpi ==  DisplayMetrics.DENSITY_TV
	                || dpi ==  DisplayMetrics.DENSITY_XHIGH;
	        return largeDpi;
	    }
	    return false;
	}

	/**
	 * Opaque black fill used as the screen backdrop.
	 */
	private Bitmap createBlackBitmap(int width, int height) {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.argb(0xff, 0, 0, 0));
        return bitmap;
	}
	
	/**
	 * The width is truncated, e.g. 1080 × 0.95 = 1026.
	 */
	private Bitmap createBackdropBitmap(float frameWidth, int height) {
		int width = (int) frameWidth;
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.argb(0xff, 0x1e, 0x2d, 0x3c));
        return bitmap;
	}

	/**
	 * The bitmap is twice the text height, and the label starts at x = height and is centered
	 * vertically. With a text height of 37 px the bitmap is 74 px tall and the label begins at x =
	 * 74. A rule in the text color is drawn on the last pixel row.
	 */
	private Bitmap createHeaderBitmap(int width) {
	
		// The old bitmap is recycled here, so every caller re-sets the ImageView with the returned
		// one straight away.
		if (headerBitmap != null) headerBitmap.recycle();
		float pointSize = tablet? 20.0F : 16.0F;
		pointSize *= density;
		
		Paint paint = new Paint();
		paint.setTextSize(pointSize);

		Paint.FontMetrics metrics = paint.getFontMetrics();
		int textHeight = (int) (Math.abs(metrics.ascent) + metrics.descent);
		int height = (int) (textHeight * 2.0F);

		String label = getResources().getString(R.string.menu_star_normal);
		float textWidth = paint.measureText(label);
		float baseX = height;
		float baseY = (height - textHeight) / 2.0F + Math.abs(metrics.ascent);

		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		bitmap.eraseColor(this.nightViewColor ? Color.argb(0xff, 50, 25, 0) : Color.argb(0xff, 0, 50, 80));
		
		int textColor = this.nightViewColor ? nightColor : Color.WHITE;
		paint.setColor(textColor);
		paint.setAntiAlias(true);

		canvas.drawText(label, baseX, baseY, paint);
		paint.setColor(textColor);
		paint.setStrokeWidth(2.0F);
		float bottomY = height - 1;
		canvas.drawLine(0.0F, bottomY, width, bottomY, paint);
		
		headerBitmap = bitmap;
		return bitmap;
	}
	
	/**
	 * Saves the settings and returns them in a RESULT_OK Intent; ChangeMode tells the caller which
	 * button ended the screen (0 close, 2 bracket). It always returns true, so callers finish
	 * right after.
	 */
	private boolean finishWithResult(int changeMode) {
		boolean isPortrait;
	    int orientation = getResources().getConfiguration().orientation; // Activityの向き取得
	 
	    isPortrait = (Configuration.ORIENTATION_PORTRAIT == orientation);
	    Intent intent = new Intent();
	    
		savePrefs();
		intent.putExtra("Nikon", nikonMode);
		intent.putExtra("LedBrightness", ledBrightness);
		intent.putExtra("LedOnTime", ledOnTime);
		intent.putExtra("CustomSpeed", customSpeed);
		intent.putExtra("AutoGuider", autoGuider);
		intent.putExtra("Brightness", screenBrightness);
		// True when the current portrait state differs from rotated.
		intent.putExtra("Rotate", isPortrait != rotated.booleanValue());
		intent.putExtra("ChangeMode", changeMode);
		setResult(RESULT_OK, intent);
		
		return true;
	}
	
	/**
	 * The field layout depends on protocolLevel and mirrors sendShotCommand: 5 fields at level 0,
	 * 13 at level 1, 15 at higher levels. With a different field count expos stays 0, so no
	 * setting is applied.
	 */
	private void parseShotSettings(String msg) {
		String[] fields = msg.split(",");
		
		float time = 0.0F, interval = 1.0F, expos = 0.0F, tracking = 0.0F;
		switch (WifiCommandClient.protocolLevel) {
		case 1:
			if (fields.length == 13) {
				time = Float.valueOf(fields[0]);
				Float.valueOf(fields[1]);
				expos = Float.valueOf(fields[2]);
				tracking = Float.valueOf(fields[3]);
				// The interval is the device cycle minus the reply's own exposure. A cycle of 15
				// with an exposure of 10 gives 5.
				if (!nikonMode)
					interval = Float.valueOf(fields[4]) - expos;
				else
					interval = Float.valueOf(fields[4]);
			}
			break;
		// At level 0 field 3 is the cycle and field 4 the tracking value.
		case 0:
			if (fields.length == 5) {
				time = Float.valueOf(fields[0]); // Total Exp
				Float.valueOf(fields[1]);
				expos = Float.valueOf(fields[2]); // Exp Time
				if (!nikonMode) 
					interval = Float.valueOf(fields[3]) - expos;
				else
					interval = Float.valueOf(fields[3]);
				tracking = Float.valueOf(fields[4]);
			}
			break;
		default:
			// At higher levels exposure is field 3, tracking field 4 and the cycle field 6;
			// sendShotCommand writes 0.0 into fields 2 and 5.
			if (fields.length == 15) {
				time = Float.valueOf(fields[0]); // Total Exp
				Float.valueOf(fields[1]);
				expos = Float.valueOf(fields[3]); // Exp Time
				tracking = Float.valueOf(fields[4]);
				if (!nikonMode) 
					interval = Float.valueOf(fields[6]) - expos;
				else
					interval = Float.valueOf(fields[6]);
				
			}
			break;
		}
		modeState = 5;
		// Values are applied only when a positive exposure was parsed; the two buttons turn the
		// highlight color to mark values taken from the device.
		if (expos > 0.0F) {
			totalTime = time;
			this.tracking = tracking;
			this.intervalTime = interval;
			this.exposureTime = expos;
			// "%.0f" rounds to whole seconds, e.g. 2.6 shows as 3.
			intervalButton.setText(getString(R.string.button_name_time) + String.format(" %1$.0f ",
					intervalTime) + getString(R.string.unit_sec));
			exposureButton.setText(getString(R.string.button_name_time) + String.format(" %1$.0f ",
					exposureTime) + getString(R.string.unit_sec));
			intervalButton.setTextColor(highlightColor);
			exposureButton.setTextColor(highlightColor);
		}
	}
	
    /**
     * OK opens the system Wi‑Fi settings; Cancel just closes the dialog.
     */
    private void showWifiSettingsDialog()
    {
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	AlertDialog alertDialog = builder.setTitle(R.string.settings_wifi_title)
    			.setMessage(R.string.settings_wifi_ap_polarieu)
    			.setPositiveButton(getResources().getString(R.string.action_ok),
   				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent();
						intent.setAction(android.provider.Settings.ACTION_WIFI_SETTINGS);
						startActivity(intent);
					}})
				.setNegativeButton("Cancel", null)  
				.show();
    	
    }

	
	// n番状態の撮影設定値を送る
	private void sendShotCommand(int shotRank) {
		// Builds "<prefix><rank>=..." for the current protocol level. At level 0, outside Nikon
		// mode, with total 1500, tracking 1.0027, exposure 10 and interval 5, the value part is
		// "1500.0,1.0027,10.0,15.0,1.0027".
		String command = "";
		String shot;
		float signedTracking = Math.abs(tracking); // ここでSやNの向きに対応する正負に
		if (!(tracking > 0))
			signedTracking = -signedTracking;
		switch (WifiCommandClient.protocolLevel) {
		case 0: // 1行5要素
			command = Command.$TLBL.getProtocolCommand() + shotRank + "=";
			command += totalTime + "," + tracking + "," + exposureTime;
			if (nikonMode) {
				command += "," + intervalTime;
			} else {
				command += "," + (intervalTime + exposureTime);
			}
			command += "," + signedTracking;
			break;
		// Total, signed tracking and exposure, then four (tracking, cycle) pairs, then 0.0 and
		// exposure: 3 + 8 + 2 = 13 fields, the count parseShotSettings expects.
		case 1: // 1行13要素
			command = Command.$TLBL.getProtocolCommand() + shotRank + "=";
			command += totalTime + "," + signedTracking + ",";
			command += exposureTime;
			if (nikonMode) {
				shot = "," + tracking + "," + intervalTime;
			} else {
				shot = "," + tracking + "," + (intervalTime + exposureTime);
			}
			command += shot + shot + shot + shot;
			command += ",0.0,";
			command += exposureTime;
			break;
		// Total, signed tracking, 0.0 and exposure, then three (tracking, 0.0, cycle) triples,
		// then 0.0 and exposure: 4 + 9 + 2 = 15 fields.
		default: // 1行15要素
			command = Command.$TLBL.getProtocolCommand() + shotRank + "=";
			command += totalTime + ",";
			command += signedTracking + ",";
			command += "0.0,";
			command += exposureTime;
			if (nikonMode) {
				shot = "," + tracking + "," + 0.0F + "," + intervalTime;
			} else {
				shot = "," + tracking + "," + 0.0F + "," + (intervalTime + exposureTime);
			}
			command += shot + shot + shot;
			command += ",0.0,";
			command += exposureTime;
			break;
		}
		wifiLink.enqueueCommand(command);
	}

    /**
     * Rebuilds the header for the current color mode and restyles each button and label. Every
     * view field must already be assigned, which is why onCreate calls it only after finding them
     * all.
     */
    private void applyColors() {
    	this.highlightColor = Color.YELLOW;
    	this.textColor = this.nightViewColor ? this.nightColor : Color.WHITE;
		// createHeaderBitmap recycles the old header, so the ImageView must get the new one at
		// once.
		headerBitmap = createHeaderBitmap(this.screenWidth);
		imageView.setImageBitmap(headerBitmap);
		
		closeText.setTextColor(textColor);
		nsButton.setTextColor(textColor);
		nsButton.setBackground(nightViewColor ? getResources().getDrawable(R.drawable.rectangle_selector)
				: getResources().getDrawable(R.drawable.rectangle_w_selector));
		trackingButton.setTextColor(textColor);
		trackingButton.setBackground(nightViewColor ? getResources().getDrawable(R.drawable.rectangle_selector)
				: getResources().getDrawable(R.drawable.rectangle_w_selector));
		intervalButton.setTextColor(textColor);
		intervalButton.setBackground(nightViewColor ? getResources().getDrawable(R.drawable.rectangle_selector)
				: getResources().getDrawable(R.drawable.rectangle_w_selector));
		exposureButton.setTextColor(textColor);
		exposureButton.setBackground(nightViewColor ? getResources().getDrawable(R.drawable.rectangle_selector)
				: getResources().getDrawable(R.drawable.rectangle_w_selector));
		numberButton.setTextColor(textColor);
		numberButton.setBackground(nightViewColor ? getResources().getDrawable(R.drawable.rectangle_selector)
				: getResources().getDrawable(R.drawable.rectangle_w_selector));
		connectButton.setTextColor(textColor);
		connectButton.setBackground(nightViewColor ? getResources().getDrawable(R.drawable.rectangle_selector)
				: getResources().getDrawable(R.drawable.rectangle_w_selector));
		playButton.setTextColor(textColor);
		playButton.setBackground(nightViewColor ? getResources().getDrawable(R.drawable.rectangle_selector)
				: getResources().getDrawable(R.drawable.rectangle_w_selector));
		bracketButton.setTextColor(textColor);
		bracketButton.setBackground(nightViewColor ? getResources().getDrawable(R.drawable.rectangle_selector)
				: getResources().getDrawable(R.drawable.rectangle_w_selector));

		rotateText.setTextColor(textColor);
		
		textView1.setTextColor(textColor);
		textView2.setTextColor(textColor);
		textView3.setTextColor(textColor);
		timeText.setTextColor(textColor);
		numberText.setTextColor(textColor);
		totalTimeText.setTextColor(textColor);
		
	}

	// 接続ステート変更ハイライト
	private void updateConnectHighlight() {
		if (wifiLink.isConnected()) {
			if (!connectHighlighted) {
				connectButton.setTextColor(Color.rgb(200, 200, 0));
				connectHighlighted = true;
			}
		} else { 
			if (connectHighlighted) {
				connectButton.setTextColor(nightViewColor ? nightColor : Color.WHITE);
				connectHighlighted = false;
			}
		}
	}
    
    /**
     * Reapplied after activity results and focus changes as well as in onCreate.
     */
    private void hideSystemUi() {
    	View decorView = getWindow().getDecorView();
    	int uiOptions = 
        		  View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
        		| View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
        		| View.SYSTEM_UI_FLAG_IMMERSIVE;
    	
    	decorView.setSystemUiVisibility(uiOptions);
    }

	/**
	 * Draws on a fixed 840×225 canvas that the ImageView scales. The top row holds the time
	 * labels, the middle row the exposure bar from x 0, and the bottom row the interval bar. The
	 * exposure bar's width is exposure ÷ cycle × 840: with exposure 10 and interval 5 outside
	 * Nikon mode that is 10/15 × 840 = 560, and the interval bar is 280 px wide at x 560.
	 */
	private void drawGraph(ImageView image) {
		float exposurePortion, intervalPortion;
		if (nikonMode)
		{
			exposurePortion = exposureTime;
			intervalPortion = intervalTime;
		} else {
			exposurePortion = exposureTime;
			intervalPortion = intervalTime + exposurePortion;
		}

		int exposureWidth = (int) (exposurePortion / intervalPortion * 840);
		// Bitmap.createBitmap rejects a width of 0, so both bar widths are held at a minimum of 1.
		if (exposureWidth <= 0)
			exposureWidth = 1;
		int intervalWidth;
		int widthPixels = 840;
		int heightPixels = 75;
		float textSize = this.localeCode > 0 ? 50.0F : 38.0F;
		
		Bitmap bitmap = Bitmap.createBitmap(exposureWidth, heightPixels, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.rgb(120, 160, 80));
		Canvas canvas = new Canvas(bitmap);
		
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setTextSize(textSize);
		paint.setColor(Color.rgb(0, 0, 0));
		canvas.drawText(getResources().getString(R.string.button_name_expos),20 , 50, paint);

		// In Nikon mode the interval bar spans the full width starting at x 0.
		intervalWidth = nikonMode ? widthPixels : widthPixels - exposureWidth;
		if (intervalWidth <= 0)
			intervalWidth = 1;
		int intervalX = nikonMode? 0 : exposureWidth;
		Bitmap intervalBitmap = Bitmap.createBitmap(intervalWidth, heightPixels, Bitmap.Config.ARGB_8888);
		intervalBitmap.eraseColor(Color.rgb(200, 120, 20));
		canvas = new Canvas(intervalBitmap);
		
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setTextSize(textSize);
		paint.setColor(Color.rgb(0, 0, 0));
		int textWidth = (int) paint.measureText(getResources().getString(R.string.text_name_intvltime));
		// When the interval bar is too narrow for its label plus 30 px of margin, the label is
		// right-aligned 10 px before the bar's end instead of starting at x 20.
		if (!nikonMode && intervalWidth <= textWidth + 20 + 10)
			canvas.drawText(getResources().getString(R.string.text_name_intvltime), intervalWidth - textWidth - 10, 50, paint);
		else
			canvas.drawText(getResources().getString(R.string.text_name_intvltime), 20, 50, paint);

		
		heightPixels = 225;
		Bitmap graphBitmap = Bitmap.createBitmap(840, heightPixels, Bitmap.Config.ARGB_8888);
		graphBitmap.eraseColor(Color.rgb(0, 0, 0));
		canvas = new Canvas(graphBitmap);
		
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.FILL_AND_STROKE);
		paint.setColor(Color.rgb(200, 120, 80));   // border color
		// Borders run at the left edge and exposure boundary (top row) and at the right edge (top
		// two rows).
		canvas.drawLine(0, 0, 0, 75, paint);
		canvas.drawLine(839, 0, 839, 150, paint);
		canvas.drawLine(exposureWidth, 0, exposureWidth, 75, paint);

		paint.setTextSize(50.0F);
		int zeroWidth = (int) paint.measureText("0");
		String labelExposure = String.format("%1$.1fs", exposureTime);
    
		int exposureLabelWidth = (int) paint.measureText(labelExposure);
		String labelStart = String.format("%1$.1fs", nikonMode? intervalTime : (intervalTime + exposureTime));
    
		int cycleLabelWidth = (int) paint.measureText(labelStart);

		// "0" is drawn only if it fits before the exposure boundary.
		if (zeroWidth + 20 < exposureWidth)
			canvas.drawText("0", 10, 50, paint);
		// The exposure label is drawn only when the boundary lies left of the cycle label at the
		// right edge. A boundary in the left half gets the label 10 px to its right; otherwise the
		// label ends 10 px before it, e.g. at 560 the label ends at x 550.
		if (840 - cycleLabelWidth - 10 > exposureWidth) {
			if (exposureWidth < 420) {
				exposureWidth += 10;
			} else {
				exposureWidth -= 10 + exposureLabelWidth;
			}
			canvas.drawText(labelExposure, exposureWidth, 50, paint);
		}
		canvas.drawText(labelStart.substring(0, labelStart.length()), 840 - cycleLabelWidth - 10, 50, paint);

		int top = 75;
		int bottom = 150;
		// In each row a colored caption is drawn first and the bar bitmap, which carries its own
		// black caption, is painted over it, so the colored caption shows only where the bar does
		// not cover it.
		for (int i = 0; i < 2; ++i)
		{
			paint.setTextSize(textSize);
			if (i == 0) {
				paint.setColor(Color.rgb(120, 160, 80)); // text color
				canvas.drawText(getResources().getString(R.string.button_name_expos), 20, top + 50, paint);
			} else {
				paint.setColor(Color.rgb(200, 120, 20)); // text color
				canvas.drawText(getResources().getString(R.string.text_name_intvltime), 840 - textWidth - 10, 200, paint);
			}
			if (i == 0) {
				canvas.drawBitmap(bitmap, 0, top, paint);
			} else {
				canvas.drawBitmap(intervalBitmap, intervalX, bottom, paint);
			}
			top += 75;
		}
		
		image.setImageBitmap(graphBitmap);
	}
	
	/**
	 * Animates translationX/Y from the progress bar's own left/top to values that center it on the
	 * button. With a 5 ms duration this is almost a jump, and the bar becomes visible only when
	 * the animation ends.
	 */
	private void animateToButton(Button button) {
		float startX = progressBar.getLeft();
		float startY = progressBar.getTop();
		float endX = button.getLeft() + (button.getWidth() - progressBar.getWidth()) / 2;
		float endY = button.getTop() + (button.getHeight() - progressBar.getHeight()) / 2;
		
		AnimatorSet animatorSet = new AnimatorSet();
		ObjectAnimator move1 = ObjectAnimator.ofFloat(progressBar, "translationX", startX, endX);
		ObjectAnimator move2 = ObjectAnimator.ofFloat(progressBar, "translationY", startY, endY);
		animatorSet.playTogether(move1, move2);
		animatorSet.addListener(
			new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					super.onAnimationEnd(animation);
					progressBar.setVisibility(View.VISIBLE);
				} });
		animatorSet.setDuration(5).start();
	}
	

	/**
	 * The 0.2 floor is written back into screenBrightness, so the clamped value is also what
	 * finishWithResult and the settings intent pass on.
	 */
	private void applyBrightness() {
	    WindowManager.LayoutParams layout = getWindow().getAttributes();
	    if (screenBrightness < 0.2F)
	    	screenBrightness = 0.2F;
	    layout.screenBrightness = screenBrightness;
	    getWindow().setAttributes(layout);
	}

	/**
	 * Truncates to whole seconds and overwrites totalTime, which sendShotCommand sends. (10 + 5) ×
	 * 100 = 1500 s shows as 0:25:00.
	 */
	private void updateTotalTime() {
		int seconds = (int) ((exposureTime + intervalTime) * shotCount);
    	totalTime = seconds;
    	
		int hour = seconds / 3600;
		int min = (seconds - hour * 3600) / 60;
		int sec = (seconds - hour * 3600) - min * 60;
		totalTimeText.setText(
				getString(R.string.text_name_totaltime) + String.format(": %1$d:%2$02d:%3$02d ",
				hour, min, sec));
	}
    
	/**
	 * Placeholder text shown while no status is available, e.g. after a disconnect.
	 */
	private void resetStatusLabels() {
		timeText.setText(getResources().getString(R.string.text_name_time) + ": -:--:--.-");
		numberText.setText(getResources().getString(R.string.button_name_number) +
				": --" + getResources().getString(R.string.unit_number));
		numberText.setTextColor(nightViewColor ? nightColor : Color.WHITE);
		
	}
	
	/**
	 * Applies the shared size, night-mode color, label and stateful background to a text view, and
	 * makes it clickable on request.
	 */
	private void styleTextView(TextView textView, float fontSize, String label, boolean clickable) {
		textView.setTextSize(fontSize);
		textView.setTextColor(nightViewColor ? nightColor : Color.WHITE);
		textView.setText(label);
		textView.setBackgroundResource(R.drawable.dialog_stateful);
		if (clickable)
			textView.setClickable(true);
	}

	/**
	 * Records function state 0 before the dialog appears; OK only closes the dialog.
	 */
	private void showVersionDialog() {
		setFunctionState(0);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.alertDialog_title);
		builder.setMessage(getResources().getString(R.string.conform_version_check));
		builder.setPositiveButton("OK", 
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					} });
		builder.show();
	}

	/**
	 * Acts only in modes 4 and 5. Elapsed 3725.4 s gives hour 1, min 2 and sec 3725.4 − 120 − 3600
	 * = 5.4, shown as "1:02:05.4".
	 */
	private void updateTimeLabels() {
		if (modeState == 5 || modeState == 4) {
			int seconds = (int) elapsedSeconds;
			
			int hour = seconds / 3600;
			seconds -= (hour * 3600);
			int min = seconds / 60;
			float sec = elapsedSeconds - (min * 60.0F) - (hour * 3600.0F);
			timeText.setText(getResources().getString(R.string.text_name_time) +
					":" + String.format("  %1$d:%2$02d:%3$04.1f",
							hour, min, sec));
			
			// Shot number: with cycle 15 and exposure 10, elapsed 37 gives 37/15 = 2 with
			// remainder 7 ≤ 10, so 2; elapsed 41 has remainder 11 > 10, so 3.
			float shotPortion = nikonMode? intervalTime : (intervalTime + exposureTime);
			int shotNumber = (int) (elapsedSeconds / shotPortion);
			if (elapsedSeconds - shotNumber * shotPortion > exposureTime) {
				++shotNumber;
			}
			numberText.setText(getResources().getString(R.string.button_name_number) +
					":" + String.format("  %1$d/%2$d", shotNumber, shotCount));
			updateTotalTime();
		}
	}

	/**
	 * Refuses edits while running (mode 5). The five arrays are parallel and indexed by item 0..6,
	 * so a new item needs an entry in each of them and a case in onValueSelected. Items 5 and 6
	 * show only their label and no clear control.
	 */
	private void showEditDialog(int item, View anchor) {
		if (modeState == 5) {
			Toast.makeText(this, R.string.error_change_settings, Toast.LENGTH_SHORT).show();
			return;
		}
		selectedItem = item;
		boolean showClear = true;
		
		ValuePickerPopup picker = new ValuePickerPopup();
		LayoutInflater inflater = getLayoutInflater();
		Resources resources = getResources();
		this.popup = new PopupWindow(this);
		
		int labels[] = {
				R.string.text_name_intvl, R.string.button_name_expos, R.string.text_name_delay,
				R.string.text_name_tracking2, R.string.button_name_number,
				R.string.text_name_speed, R.string.button_name_polarie_ns,
				};

		int units[] = {
				R.string.unit_sec, R.string.unit_sec, R.string.unit_sec,
				R.string.unit_bai, R.string.unit_number,
				R.string.unit_non, R.string.unit_non, };
	
		String rangeStr[] = {
				" 1 \u301c 999", " 1 \u301c 999", " 1 \u301c 999",
				" 0.0 \u301c 10.0", "1 \u301c 9999",
				"", ""};

		int pickerTypes[] = {
				2, 2, 2,
				1, 3,
				10, 11,
				};

		// Item 3 starts from the magnitude of tracking because the direction is chosen separately
		// through item 6.
		float startValues[] = {
				intervalTime, exposureTime, delayStart,
				Math.abs(tracking), shotCount, 
				polarieSet, tracking
				};
		
		String message = (selectedItem == 5 || selectedItem == 6) ? getString(labels[selectedItem]) :
				getString(labels[selectedItem]) + "\n" + rangeStr[selectedItem] + " " +
				getString(units[selectedItem]);
		showClear = (selectedItem == 5 || selectedItem == 6) ? false : true;
		picker.setValueListener(this);
		picker.nightViewColor = nightViewColor;
		picker.configure(this.popup, message, startValues[selectedItem], showClear);
		picker.show(pickerTypes[selectedItem], anchor, inflater, resources);
	}
	
	/**
	 * Has three paths. While the client is busy it only toggles the play button locally. In state
	 * 2 (set by startSequence) it disconnects. Otherwise it either enters the connected state
	 * directly when the version is known or starts the connect state machine.
	 */
	private void onConnectClicked() {

		if (wifiLink.busy) {
			if (playPhase > 0) {
				playButton.setVisibility(View.INVISIBLE);
				playPhase = 0;
			} else {
				playButton.setVisibility(View.VISIBLE);
				playButton.setText("\u25B6");
				playPhase = 1;
				needsUpdate = true;
			}
		} else {
			WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			if (wifiLink.state == 2) {
				if (wifiManager.isWifiEnabled()) {
					wifiLink.resetConnection(wifiManager);
				}
				wifiLink.versionKnown = false;
				wifiLink.state = 0;
				modeState = 0;
				playButton.setVisibility(View.INVISIBLE);
				resetStatusLabels();
			} else {
				if (wifiLink.versionKnown) {
					startSequence();
				} else {
					// With Wi‑Fi off no connection attempt is made; only an information dialog
					// appears.
					if (!wifiManager.isWifiEnabled()) {
						AlertDialog alertDialog = new AlertDialog.Builder(this)
								.setTitle(getResources().getString(R.string.alertDialog_title))
								.setMessage(getResources().getString(R.string.settings_wifi_ap_polarieu3))
								.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) { }
								}).create();
						alertDialog.show();
					} else {
						wifiLink.prepareConnection(wifiManager);
						// Enters the state machine in pollDevice: wait up to 100 ticks for the
						// version reply.
						connectState = 200;
						retryCounter = 100;
						animateToButton(connectButton);
					}
				}
			}
		}
	}
	
	
	/**
	 * Sends the speed with its sign and then mode 4, but only once the device version is known.
	 */
	private void sendTrackingSpeed() {
		if (wifiLink.versionKnown) {
			wifiLink.enqueueCommand(Command.$SPEED.getCommandAt(1) + "=" + tracking);
			wifiLink.enqueueCommand(Command.$TLACT.getCommandAt(1) + "=4");
		}
	}
	

    /**
     * Called on the Timer thread every 20 ms; all work is posted with runOnUiThread so views and
     * fields are touched only on the UI thread. Each tick runs: version tick, failure check,
     * failure countdown, connect state machine, highlight, then error recovery or reply parsing.
     */
    private void pollDevice() {
    	
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				wifiLink.tickVersionQuery();
				// Five or more unanswered sends (before a failure is recorded) or any write error
				// forces a full reset, a red error message and the start of the reconnect
				// countdown.
				if ((!connectFailed && wifiLink.sendCount >= 5)
						|| wifiLink.writeError > 0) {
					WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
					wifiLink.resetConnection(wifiManager);
					wifiLink.reset();
					wifiLink.state = 0;
					modeState = 0;
					playButton.setVisibility(View.INVISIBLE);
					resetStatusLabels();

					connectButton.setTextColor(Color.RED);
					numberText.setText(R.string.ten_connect_error5);
					numberText.setTextColor(Color.RED);
					connectFailed = true;
					failTicks = 1;
				}

				// failTicks runs from 1 past 50, about 1 s at 20 ms per tick, then calls
				// onConnectClicked once, which with state 0 tries to connect again.
				if (failTicks > 0) {
					if (++failTicks > 50) {
						onConnectClicked();
						failTicks = 0;
					}
				}
				
				if (connectState > 0) {
					WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
					if (connectState == 200) {
						if (wifiLink.versionKnown) {
							Log.d("Moon","updateStarChart: 200");
							startSequence();
						} else {
							// The switch acts only when the count reaches exactly 0; later
							// negative values do nothing until the state changes. A saved network
							// that enables leads to 201 with a 50-tick wait; one that fails leads
							// to state 1 and the Wi‑Fi settings dialog.
							if (--retryCounter <= 0) {
								switch (retryCounter) { // Final action is take at this count.
								case 0:
									if (wifiLink.enableSavedNetwork(StarSceneView.this)) {
										Toast.makeText(StarSceneView.this, R.string.ten_connect_wait, Toast.LENGTH_SHORT).show();
										Log.d("Moon", "connectAccessPoint() True");
										connectState = 201;
										retryCounter = 50;
									} else {
										Toast.makeText(StarSceneView.this, R.string.ten_connect_error7, Toast.LENGTH_SHORT).show();
										Log.d("Moon", "connectAccessPoint() False");
										// Nothing in this loop leaves state 1. onPause turns it
										// into 2 and onResume into 201, so coming back from the
										// Wi‑Fi settings resumes retrying.
										connectState = 1;
										retryCounter = 500;
										showWifiSettingsDialog();
									}
									break;
								}
							}
						}
					} else if (connectState == 201) {
						// After about 1 s in 201, prepares the connection again and goes back to
						// waiting in 200.
						if (--retryCounter <= 0) { // Final action is take at this count.
							Log.d("Moon","setConnect2()");
							wifiLink.prepareConnection(wifiManager);
							connectState = 200;
							retryCounter = 100;		// 2秒後にやっとvalidかが分かる
						}
					}
				}
				
				// connectの状態変化を見て、ボタンに色変え
				updateConnectHighlight();
				
				// Only in the connected state. Write error 1 while state is 2 runs one recovery
				// pass and then sets error 2 so the pass is not repeated; any other nonzero error
				// skips reply parsing for this tick.
				if (connectState == 0) {
					if (wifiLink.writeError > 0) {
						if (wifiLink.state == 2
								&& wifiLink.writeError == 0x01) {
							String message;
							WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
							if (wifiLink.isConnected()) {
								wifiLink.checkConnection(wifiManager);
								// reconnect code
								message = "--------------- Reconnect attempt!";
							} else {
								message = "--------------- Reconnect failure!";
							}
							Log.d("Moon", message);
							wifiLink.reset();
							statusReceived = true;
							retryCounter = 50;
							needsUpdate = true;
							wifiLink.writeError = 0x02;
						}
					} else {
						// Normal path: the client processes incoming data, then parseStatus reads
						// one reply.
						wifiLink.processResponse();
						parseStatus();
					}
				}
			}});
}

	
	/**
	 * Clamps each value to the range shown in its picker message, with a toast when clamped:
	 * interval and exposure 1..999 (0.5 becomes 1), shots 1..9999, tracking 0..10. The preset case
	 * keeps the current sign and the N/S case takes 0 as N and anything else as S, and both send
	 * the new speed at once. Every case ends by redrawing the graph and the total time.
	 */
	@Override
	public void onValueSelected(float value) {
		switch (selectedItem) {
		case 0:		// interval
			intervalTime = value;
			if (intervalTime < 1) {
				intervalTime = 1;
				Toast.makeText(this, R.string.error_intvl, Toast.LENGTH_SHORT).show();
			}
			if (intervalTime > 999) {
				intervalTime = 999;
				Toast.makeText(this, R.string.error_intvl, Toast.LENGTH_SHORT).show();
			}
			intervalButton.setText(getString(R.string.button_name_time) + String.format(" %1$.0f ",
					intervalTime) + getString(R.string.unit_sec));
			break;
		case 1:		// exposure
			exposureTime = value;
			if (exposureTime < 1) {
				exposureTime = 1;
				Toast.makeText(this, R.string.error_expos, Toast.LENGTH_SHORT).show();
			}
			
			if (exposureTime > 999) {
				exposureTime = 999;
				Toast.makeText(this, R.string.error_expos, Toast.LENGTH_SHORT).show();
			}
			exposureButton.setText(getString(R.string.button_name_time) + String.format(" %1$.0f ",
					exposureTime) + getString(R.string.unit_sec));
			break;
		case 3:		// tracking
			tracking = value;
			if (tracking < 0) {
				tracking = 0.0F;
				Toast.makeText(this, R.string.error_track, Toast.LENGTH_SHORT).show();
			}
			if (tracking > 10) {
				tracking = 10.0F;
				Toast.makeText(this, R.string.error_track, Toast.LENGTH_SHORT).show();
			}
			if (tracking < 0.0F) {
				tracking = -Math.abs(tracking);
			}
			break;
		case 4:		// number of shots
			shotCount = (int) value;
			if (shotCount < 1) {
				shotCount = 1;
				Toast.makeText(this, R.string.error_number, Toast.LENGTH_SHORT).show();
			}
			if (shotCount > 9999) {
				shotCount = 9999;
				Toast.makeText(this, R.string.error_number, Toast.LENGTH_SHORT).show();
			}
			numberButton.setText(String.format("%1$d ", shotCount) +
					getString(R.string.unit_number));
			break;
		case 5:		// tracking preset
			polarieSet = (int) value;
			tracking = tracking >= 0.0F ? trackingValues[polarieSet] : -trackingValues[polarieSet];
			trackingButton.setText(trackingLabels[polarieSet]);
			sendTrackingSpeed();
			break;
		case 6:		// N/S
			tracking = (int) value == 0 ? trackingValues[polarieSet] : -trackingValues[polarieSet];
			nsButton.setText(tracking >= 0.0F ? "N" : "S");
			sendTrackingSpeed();
			break;
		}
		drawGraph(graphImage);
		updateTotalTime();

	}
	
	
	/**
	 * 1001 comes from the light screen with a brightness, 1002 from the settings screen. Settings
	 * re-enter the connected state if the version is known. Preferences are saved for any OK
	 * result, and immersive mode is restored for every result.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (resultCode) {
		case RESULT_OK:
			switch (requestCode) {
			case 1001:				// 画面の明るさ
				screenBrightness = data.getFloatExtra("Brightness", 1.0F);
				applyBrightness();
				break;
			case 1002:				// 設定
				ledBrightness = data.getIntExtra("LedBrightness", 15);
				ledOnTime = data.getIntExtra("LedOnTime", 0);
				customSpeed = data.getFloatExtra("CustomSpeed", 4.0F);
				autoGuider = data.getFloatExtra("AutoGuider", this.autoGuider);

				boolean wifiSleep = data.getBooleanExtra("WiFiSleep", false);
				
				drawGraph(graphImage);
				
				if (wifiLink.versionKnown) {
					startSequence();
				} else {
					if (wifiSleep && wifiLink.state == 0) {
						modeState = 0;
						playButton.setVisibility(View.INVISIBLE);
					}
				}
				break;
			}
			savePrefs();
			break;
		}
		hideSystemUi();
	}

	
	/**
	 * Order matters: window features come before setContentView, loadPrefs comes before the intent
	 * extras so extras override stored values, and applyColors and startSequence run only after
	 * every view is found.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		localeCode = 1;
		Locale currentLocale = Locale.getDefault();
		if (currentLocale.equals(Locale.JAPAN)) localeCode = 0;

		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		hideSystemUi();
		this.tablet = isLargeScreen();
		this.portrait = (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);
		// The screen is locked to portrait after recording the orientation it was created in.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		screenWidth = size.x;
		screenHeight = size.y;
		setContentView(tablet? R.layout.starscene_view_tablet: R.layout.starscene_view);
		density = getResources().getDisplayMetrics().density;
		
		loadPrefs();
		wifiLink.channelMode = 0;
		WifiCommandClient.channelM = true;
		
		// 起動したインテントから値をセット
		Intent intent = getIntent();
		// Each extra defaults to the value already loaded, so a missing extra keeps it;
		// NightViewColor defaults to true.
		ledOnTime = intent.getIntExtra("LedOnTime", ledOnTime);
		ledBrightness = intent.getIntExtra("LedBrightness", ledBrightness);
		customSpeed = intent.getFloatExtra("CustomSpeed", customSpeed);
		autoGuider = intent.getFloatExtra("AutoGuider", autoGuider);
		nightViewColor = intent.getBooleanExtra("NightViewColor", true);
		screenBrightness = intent.getFloatExtra("Brightness", screenBrightness);
		
		
		applyBrightness();		

		wifiLink.closing = false;
		wifiLink.wifiRequested = true;
		wifiLink.autoConnect = false;
		WifiCommandClient.channelM = true;
		

		// Base text size is 22 on tablets and 18 on phones, 16 in the compact layout, and ×0.8
		// outside Japan, e.g. 14.4 on an English phone.
		float textSize = tablet? 22.0F : 18.0F;
		textSize = compactLayout ? 16.0F : textSize;
		textSize *= localeCode > 0 ? 0.8F : 1.0F;
		int labelColor = Color.rgb(200, 100, 0);
		
		imageView = (ImageView) findViewById(R.id.imageView1);
		headerBitmap = createHeaderBitmap(screenWidth);
		imageView.setImageBitmap(headerBitmap);

		ImageView backdropView = (ImageView) findViewById(R.id.imageView2);
		backdropView.setImageBitmap(createBlackBitmap(screenWidth, screenHeight));
		
		// Width fraction of the hidden backdrop: 0.95 portrait phone, 0.90 portrait tablet, 0.70
		// otherwise.
		float weightSum = portrait ? (tablet? 0.90F : 0.95F) : 0.70F;
		ImageView layoutView = (ImageView) findViewById(R.id.imageLayout);
		layoutView.setImageBitmap(createBackdropBitmap(screenWidth * weightSum, screenHeight));
		layoutView.setVisibility(View.INVISIBLE);
		
		closeText = (TextView) findViewById(R.id.textView10);
		styleTextView(closeText, textSize, 
				getResources().getString(R.string.action_close), true);
		closeText.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (finishWithResult(0))
					finish();
			}});
		rotateText = (TextView) findViewById(R.id.textView_rtr);
		rotateText.setTextColor(labelColor);
		rotateText.setTextSize(localeCode == 0 ? textSize * 1.2F : textSize * 1.1F);
		rotateText.setGravity(Gravity.CENTER_VERTICAL);
		rotateText.setText(getString(R.string.text_name_rotate));
		
		nsButton = (Button) findViewById(R.id.imageButton_ns);
		nsButton.setTextColor(nightViewColor ? nightColor : Color.WHITE);
		nsButton.setTextSize(textSize);
		// tracking is positive right after loadPrefs, so this starts as "N" unless it was changed
		// before.
		nsButton.setText(this.tracking >= 0.0F ? "N" : "S");
		nsButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View anchor) {
				showEditDialog(6, anchor); }});

		trackingButton = (Button) findViewById(R.id.imageButton_tr);
		trackingButton.setTextColor(nightViewColor ? nightColor : Color.WHITE);
		trackingButton.setTextSize(textSize);
		trackingButton.setText(trackingLabels[polarieSet]);
		trackingButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View anchor) {
				showEditDialog(5, anchor);
			}});
		
		textView2 = (TextView) findViewById(R.id.textView2);
		textView2.setTextColor(labelColor);
		textView2.setTextSize(1.2F * textSize);
		textView2.setText(getString(R.string.text_name_expos));
		
		exposureButton = (Button) findViewById(R.id.imageButton1);
		exposureButton.setTextColor(nightViewColor ? nightColor : Color.WHITE);
		exposureButton.setTextSize(textSize);
		exposureButton.setText(getString(R.string.button_name_time) + String.format(" %1$.0f ",
				exposureTime) + getString(R.string.unit_sec));
		exposureButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View anchor) {
					showEditDialog(1, anchor);
				}});
		textView1 = (TextView) findViewById(R.id.textView1);
		textView1.setTextColor(labelColor);
		textView1.setTextSize(1.2F * textSize);
		textView1.setText(getString(R.string.text_name_intvl));
		
		intervalButton = (Button) findViewById(R.id.imageButton0);
		intervalButton.setTextColor(nightViewColor ? nightColor : Color.WHITE);
		intervalButton.setTextSize(textSize);
		intervalButton.setText(getString(R.string.button_name_time) + String.format(" %1$.0f ",
				intervalTime) + getString(R.string.unit_sec));
		intervalButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View anchor) {
					showEditDialog(0, anchor);
				}});
		

		textView3 = (TextView) findViewById(R.id.textView3);
		textView3.setTextColor(labelColor);
		textView3.setTextSize(1.2F * textSize);
		textView3.setText(getString(R.string.text_name_number));
		
		numberButton = (Button) findViewById(R.id.imageButton4);
		numberButton.setTextColor(nightViewColor ? nightColor : Color.WHITE);
		numberButton.setTextSize(textSize);
		numberButton.setText(String.format("%1$d ", shotCount) +
				getString(R.string.unit_number));
		
		numberButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View anchor) {
					showEditDialog(4, anchor);
				}});
		
		graphImage = (ImageView) findViewById(R.id.imageGraph);
		drawGraph(graphImage);
		
		connectButton = (Button) findViewById(R.id.imageButton5);
		connectButton.setTextColor(nightViewColor ? nightColor : Color.WHITE);
		connectButton.setTextSize(textSize);
		connectButton.setText(R.string.button_name_connect);
		connectButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onConnectClicked();
			} });
		
		playButton = (Button) findViewById(R.id.imageButton6);
		playButton.setTextColor(nightViewColor ? nightColor : Color.WHITE);
		playButton.setTextSize(1.8F * textSize);
		playButton.setText("\u25B6");
		// While busy only the label toggles. Otherwise a running device (mode 5) is sent mode 4 to
		// stop; a stopped one, if connected, gets config 1, slot 1 shot settings and action 5, in
		// that order, and the settings are saved.
		playButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (wifiLink.busy) {
					if (playPhase == 2) {
						playButton.setText("\u25B6");
						playPhase = 1;
					} else {
						playButton.setText("\u25A0");
						playPhase = 2;
					}
				} else {
					if (modeState == 5) {
						modeState = 4;
						tickCounter = 0;
						wifiLink.enqueueCommand(Command.$TLACT.getCommandAt(1) + "=4");
						playButton.setText("\u25B6");
					} else {
						modeState = 5;
						updateTotalTime();

						if (wifiLink.isConnected()) {
							modeState = 1;
							tickCounter = 0;
							
							wifiLink.enqueueCommand(Command.$TLCNF.getCommandAt(1) + "=1");
							sendShotCommand(1);
							wifiLink.enqueueCommand(Command.$TLACT.getCommandAt(1) + "=5");
							
							playButton.setText("\u25A0");
							savePrefs();
						}
					}
				}
			}});
		// Hidden until startSequence or a connect click shows it.
		playButton.setVisibility(View.INVISIBLE);
		
		float fontSize = textSize * (tablet ? 1.0F : 0.8F);
		
		// 状態表示
		timeText = (TextView) findViewById(R.id.textView11);
		timeText.setTextColor(labelColor);
		timeText.setTextSize(fontSize);
		timeText.setText(getResources().getString(R.string.text_name_time));

		numberText = (TextView) findViewById(R.id.textView12);
		numberText.setTextColor(labelColor);
		numberText.setTextSize(fontSize);
		numberText.setText(getResources().getString(R.string.button_name_number));
		
		totalTimeText = (TextView) findViewById(R.id.textView13);
		totalTimeText.setTextColor(labelColor);
		totalTimeText.setTextSize(fontSize);
		totalTimeText.setText(getResources().getString(R.string.text_name_totaltime));
		
		
		// Result comes back to onActivityResult as request 1001.
		lightButton = (ImageButton) findViewById(R.id.imageButton7);
		lightButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(StarSceneView.this, NightVisionLight.class);
				try {
					startActivityForResult(intent, 1001);
				} catch (Exception e) {
					Toast.makeText(StarSceneView.this, R.string.screen_changes_error, Toast.LENGTH_LONG).show();
				}
			}});
		
		// ブラケット
		bracketButton = (Button) findViewById(R.id.imageButton9);
		bracketButton.setTextColor(nightViewColor ? nightColor : Color.WHITE);
		bracketButton.setTextSize(fontSize);
		bracketButton.setText(getString(R.string.button_name_cahngebracket));
		
		bracketButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (finishWithResult(2))
					finish();
			}});
		
		// Passes the current values so the settings screen can edit them; the edited values return
		// as request 1002.
		settingsButton = (ImageButton) findViewById(R.id.imageButton8);
		settingsButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(StarSceneView.this, SettingsDialog.class);
				try {
					intent.putExtra("LedBrightness", ledBrightness);
					intent.putExtra("LedOnTime", ledOnTime);
					intent.putExtra("CustomSpeed", customSpeed);
					intent.putExtra("AutoGuider", autoGuider);
					intent.putExtra("NightViewColor", nightViewColor);
					intent.putExtra("Brightness", screenBrightness);
					intent.putExtra("Tablet", tablet);
					startActivityForResult(intent, 1002);
				} catch (Exception e) {
					Toast.makeText(StarSceneView.this, R.string.screen_changes_error, Toast.LENGTH_LONG).show();
				}
			}});
		
		updateTotalTime();
	
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		progressBar.setVisibility(View.INVISIBLE);
		resetStatusLabels();
		applyColors();
		
		// When an earlier connection already learned the device version, the screen goes straight
		// into the connected state.
		if (wifiLink.versionKnown)
			startSequence();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
    @Override
	protected void onPause() {
		super.onPause();
		// Stops polling; a connect attempt that gave up (state 1) is marked 2 so onResume retries
		// it.
		updateTimer.cancel();
		if (connectState == 1)
			connectState = 2;
	}
	
    @Override
	protected void onResume() {
		super.onResume();

		// A cancelled Timer cannot schedule again, so each resume creates a new one; the first run
		// is after 20 ms, then every 20 ms.
		updateTimer = new Timer("StarChartUpdate");
		updateTimer.scheduleAtFixedRate(
				new TimerTask() {
					public void run() {
						pollDevice();
					}
				}, 20, 20);
		
		if (connectState == 2) {
			connectState = 201;
			retryCounter = 50;
		}
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
		// Settings are saved whenever the activity leaves the screen.
		savePrefs();
	}
	
	/**
	 * Once layout sizes are known, the backdrop is resized to the layout area minus the header
	 * height.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		
		setControlsVisible(hasFocus);
		hideSystemUi();
		
		// Activityの表示領域を計算
		ImageView headerView = (ImageView) findViewById(R.id.imageView1);
		RelativeLayout relativeLayout = (RelativeLayout) findViewById(R.id.relativeLayout1);

		int spaceWidth = relativeLayout.getWidth();
		int spaceHeight = relativeLayout.getHeight() - headerView.getHeight();

		Bitmap bitmap = createBlackBitmap(spaceWidth, spaceHeight);
		ImageView backdropView = (ImageView) findViewById(R.id.imageView2);
		backdropView.setImageBitmap(bitmap);
	}

}
