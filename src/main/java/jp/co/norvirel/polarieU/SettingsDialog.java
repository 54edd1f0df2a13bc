/*
 * Shows a full-screen settings screen for a Wi-Fi linked device, where the user changes the LED
 * brightness, the LED auto-off time, the custom speed and the autoguider value, or opens the help
 * and privacy pages. Values come from shared preferences first, and intent extras then override
 * them. Each change is clamped, shown on its button and sent as a protocol command through the
 * shared WifiCommandClient. A timer started in onResume calls pollConnection every 20 ms; each
 * tick either advances the connect stages or reads replies for parseStatus to apply. Close runs
 * buildResult, which hands the final values and a rotation flag back to the caller.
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
import android.graphics.PointF;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.norvirel.polarie_u.R;

public class SettingsDialog extends Activity
		implements ValuePickerPopup.OnValueSelectedListener {
	/**
	 * Shared client from getInstance; this screen reads its busy, versionKnown and writeError
	 * fields, sets its state and queues commands on it.
	 */
	public WifiCommandClient controller = WifiCommandClient.getInstance();

	private Button mSwitchButton;
	/**
	 * Connect stage read by pollConnection: 0 hands each tick to reply processing, 200 waits for
	 * the version, 201 counts down before reconnecting, 1 marks a failed attempt and 2 is that
	 * failure while paused.
	 */
	int connectState;
	/**
	 * Tick countdown for the current stage; at the 20 ms timer period, 100 ticks is about 2
	 * seconds and 50 about 1 second.
	 */
	int connectRetries;
	/**
	 * Any value above 0 scales fonts to 80%, and 2 scales the custom-speed label by 80% again;
	 * e.g. a phone's 18 becomes 14.4, then 11.52 for that label.
	 */
	public int language = 0;
	private int screenWidth = 480;
	private int screenHeight = 320;

	private Timer updateTimer;
	/**
	 * Landing point for the progress bar, set by centerProgressOn from the pressed button and used
	 * as the end value by animateProgressBack.
	 */
	private PointF progressTarget = new PointF(0.0f, 0.0f);
	/**
	 * Starts true, so a command sent once the version is known also queues the status queries
	 * first; requestStatusUpdate leaves it false.
	 */
	private boolean firstCommand = true;
	/**
	 * Command held while the link is being set up; empty means none, and a second command sent
	 * before the link is ready replaces the first.
	 */
	private String pendingCommand = "";
	private PopupWindow popupWindow;

	private boolean portrait = false;
	private Boolean startPortrait = false;
	/**
	 * Set only when a Wi-Fi sleep reply arrives while Wi-Fi is on, and returned to the caller as
	 * "WiFiSleep".
	 */
	private Boolean wifiSleepFlag = false;
	private float density = 1.0f;
	private boolean tablet = false;
	private boolean compact = false;
	/**
	 * Which value the open picker edits, 0 auto-off time, 1 custom speed, 2 autoguider;
	 * showEditPopup and onValueSelected both index by it.
	 */
	private int editIndex;

	/**
	 * While true, parsed replies update labels without the accent colour; requestStatusUpdate sets
	 * it and parsing an autoguider reply clears it.
	 */
	private boolean suppressUpdate;
	private boolean stateFlag = false;
	private float autoGuider;
	private ImageView titleBarView;
	private ProgressBar progressBar;
	private TextView closeText;
	private float customSpeed;
	private int ledBrightness;
	private int ledOnTime;
	private Button ledUpButton;
	private Button ledDownButton;
	private Button ledOffTimeButton;
	private Button customSpeedButton;
	private Button autoGuiderButton;
	private Button wifiSleepButton;
	TextView titleText;
	TextView versionText;

	private Button helpButton;
	private Button privacyButton;
	private boolean nightView;
	private int textColor;
	private Bitmap titleBitmap;
	/**
	 * Screen brightness for this window, raised to at least 0.2 by applyBrightness and stored by
	 * savePreferences.
	 */
	private float brightness;
	private int accentColor;
	private int orangeColor = Color.rgb(200, 100, 0);

	private int pollCount = 0;
	/**
	 * Two text lines shown in titleText and versionText.
	 */
	private String[] versionLines = {"POLARIE U  Ver.1.2.4",
			"copyright 2022 Example Co.,Ltd."};

	/**
	 * Loads saved values, lets extras override them, sizes fonts and bitmaps to the display, wires
	 * each control and then applies the colour scheme. Fonts start at 22 on tablets or 18 on
	 * phones.
	 */
	protected void onCreate(Bundle state) {
		Display display;
		super.onCreate(state);
		// FEATURE_NO_TITLE must be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		// The orientation read below happens before portrait is forced.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		portrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
		// Kept as the start orientation for "Rotate".
		startPortrait = portrait;
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		// Preferences load first so that each extra read below falls back to the saved value when
		// the caller passes none.
		loadPreferences();
		controller.closing = false;
		controller.wifiRequested = true;
		controller.autoConnect = false;
		Intent intent = getIntent();
		ledOnTime = intent.getIntExtra("LedOnTime", ledOnTime);
		ledBrightness = intent.getIntExtra("LedBrightness", ledBrightness);
		customSpeed = intent.getFloatExtra("CustomSpeed", customSpeed);
		autoGuider = intent.getFloatExtra("AutoGuider", autoGuider);
		// Night view defaults to on, tablet to off and language to 1 when the caller passes
		// nothing.
		nightView = intent.getBooleanExtra("NightViewColor", true);
		brightness = intent.getFloatExtra("Brightness", brightness);
		tablet = intent.getBooleanExtra("Tablet", false);
		language = intent.getIntExtra("ixEnglish", 1);
		// Runs after the extra is read, so a passed brightness below 0.2 is raised before it
		// reaches the window.
		applyBrightness();
		display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		// The display size in pixels sizes the title, background and panel bitmaps until
		// onWindowFocusChanged rebuilds the background.
		display.getSize(size);
		screenWidth = size.x;
		screenHeight = size.y;

		setContentView(tablet ? R.layout.settings_dialog_tablet :
				R.layout.settings_dialog);
		density = getResources().getDisplayMetrics().density;
		float fontSize = tablet ? 22.0f : 18.0f;
		if (compact) {
			fontSize = 16.0f;
		}
		if (language > 0) {
			fontSize *= 0.8f;
		}

		titleBarView = findViewById(R.id.imageView1);
		titleBitmap = drawTitleBitmap(screenWidth);
		titleBarView.setImageBitmap(titleBitmap);
		ImageView backgroundView = findViewById(R.id.imageView2);
		backgroundView.setImageBitmap(createBlackBitmap(screenWidth, screenHeight));
		// Panel width factor is 95% on phones and 90% on tablets in portrait, 70% in landscape;
		// e.g. a 1080 px wide phone in portrait gets a 1026 px panel.
		float layoutScale = portrait ? (tablet ? 0.9f : 0.95f) : 0.7f;
		ImageView layoutView = findViewById(R.id.imageLayout);
		layoutView.setImageBitmap(createBackgroundBitmap(screenWidth * layoutScale, screenHeight));
		layoutView.setVisibility(View.INVISIBLE);
		closeText = findViewById(R.id.textView10);
		styleTextView(closeText, fontSize,
				getResources().getString(R.string.action_close), true);
		// buildResult sets the result intent before finish, so the caller receives the values.
		closeText.setOnClickListener(view -> {
			if (SettingsDialog.this.buildResult()) {
				SettingsDialog.this.finish();
			}
		});
		ledUpButton = (Button) findViewById(R.id.imageButton2);
		ledUpButton.setTextColor(orangeColor);
		ledUpButton.setTextSize(fontSize);
		ledUpButton.setText(R.string.button_dialog_led_up);
		// Each press raises brightness by one, up to 20, and sends brightness and auto-off time
		// together in one $SYLED command, e.g. "=16,30" after the command name.
		ledUpButton.setOnClickListener(view -> {
			SettingsDialog.this.centerProgressOn(SettingsDialog.this.ledUpButton);
			SettingsDialog.this.ledBrightness += 1;
			if (SettingsDialog.this.ledBrightness > 20) {
				SettingsDialog.this.ledBrightness = 20;
			}
			SettingsDialog.this.sendCommand(WifiCommandClient.Command.$SYLED.getProtocolCommand() + "=" + String.valueOf(SettingsDialog.this.ledBrightness) + "," + String.valueOf(SettingsDialog.this.ledOnTime));
		});
		ledDownButton = (Button) findViewById(R.id.imageButton3);
		ledDownButton.setTextColor(orangeColor);
		ledDownButton.setTextSize(fontSize);
		ledDownButton.setText(R.string.button_dialog_led_down);
		// Lowers brightness by one, never below 1, and sends the same two-value $SYLED command as
		// the up button.
		ledDownButton.setOnClickListener(view -> {
			SettingsDialog.this.centerProgressOn(SettingsDialog.this.ledDownButton);
			SettingsDialog.this.ledBrightness -= 1;
			if (SettingsDialog.this.ledBrightness < 1) {
				SettingsDialog.this.ledBrightness = 1;
			}
			SettingsDialog.this.sendCommand(WifiCommandClient.Command.$SYLED.getProtocolCommand() + "=" + String.valueOf(SettingsDialog.this.ledBrightness) + "," + String.valueOf(SettingsDialog.this.ledOnTime));
		});
		ledOffTimeButton = (Button) findViewById(R.id.imageButton4);
		ledOffTimeButton.setTextColor(orangeColor);
		ledOffTimeButton.setTextSize(fontSize);
		// The label uses the default locale's number format; e.g. 30 seconds shows as the title,
		// ":    30 " and the seconds unit.
		String ledLabel = getResources().getString(R.string.button_dialog_led_autooff) + ": " + String.format("   %1$d ", this.ledOnTime) + getResources().getString(R.string.unit_sec);
		ledOffTimeButton.setText(ledLabel);
		ledOffTimeButton.setOnClickListener(view -> {
			showEditPopup(0, view);
		});
		customSpeedButton = (Button) findViewById(R.id.imageButton5);
		customSpeedButton.setTextColor(orangeColor);
		customSpeedButton.setTextSize((this.language != 2 ? 1.0f : 0.8f) * fontSize);
		String customLabel = getResources().getString(R.string.button_dialog_custom_speed) + ": " + String.format("%1$.1f ", this.customSpeed) + getResources().getString(R.string.unit_bai);
		customSpeedButton.setText(customLabel);
		customSpeedButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				SettingsDialog.this.showEditPopup(1, view);
			}
		});
		autoGuiderButton = (Button) findViewById(R.id.imageButton6);
		autoGuiderButton.setTextColor(orangeColor);
		autoGuiderButton.setTextSize(fontSize);
		String guiderLabel = getResources().getString(R.string.button_dialog_autoguider) + ": " + String.format("   %1$.1f ", this.autoGuider) + getResources().getString(R.string.unit_bai);
		autoGuiderButton.setText(guiderLabel);
		autoGuiderButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				SettingsDialog.this.showEditPopup(2, view);
			}
		});
		titleText = findViewById(R.id.textView70);
		styleTextView(titleText, fontSize * 1.3f, versionLines[0], false);
		versionText = findViewById(R.id.textView71);
		styleTextView(versionText, fontSize, versionLines[1], false);
		helpButton = findViewById(R.id.imageButton8);
		helpButton.setTextColor(nightView ? orangeColor : Color.WHITE);
		helpButton.setTextSize(fontSize);
		helpButton.setText(getResources().getString(R.string.action_title_help));
		helpButton.setOnClickListener(view -> {
			// The help page is chosen from the language part of the default locale, e.g. "fr_FR"
			// splits to "fr"; Japanese keeps the first page, and languages not listed get the
			// English page.
			Intent helpIntent = new Intent(SettingsDialog.this, SbglWebView.class);
			try {
				String[] parts = Locale.getDefault().toString().split("_");
				String url = "file:///android_asset/help_jp.html";
				if (!parts[0].equals("ja")) {
					if (parts[0].equals("de")) {
						url = "file:///android_asset/help_de.html";
					} else if (parts[0].equals("it")) {
						url = "file:///android_asset/help_it.html";
					} else if (parts[0].equals("fr")) {
						url = "file:///android_asset/help_fr.html";
					} else if (parts[0].equals("es")) {
						url = "file:///android_asset/help_sp.html";
					} else {
						url = "file:///android_asset/help_en.html";
					}
				}
				helpIntent.putExtra("URL", url);
				helpIntent.putExtra("Title", SettingsDialog.this.getResources().getString(R.string.action_title_help));
				SettingsDialog.this.startActivity(helpIntent);
			} catch (Exception e) {
				Toast.makeText(SettingsDialog.this, R.string.screen_changes_error, Toast.LENGTH_LONG).show();
			}
		});
		privacyButton = findViewById(R.id.imageButton8a);
		privacyButton.setTextColor(nightView ? orangeColor : Color.WHITE);
		privacyButton.setTextSize(fontSize);
		privacyButton.setText(getResources().getString(R.string.action_title_privacy));
		privacyButton.setOnClickListener(view -> {
			// Opens the privacy page in the same viewer activity, with a toast on failure.
			Intent privacyIntent = new Intent(SettingsDialog.this, SbglWebView.class);
			try {
				String url = "https://www.maker.example/privacy_policy_3/";
				privacyIntent.putExtra("URL", url);
				privacyIntent.putExtra("Title", SettingsDialog.this.getResources().getString(R.string.action_title_privacy));
				SettingsDialog.this.startActivity(privacyIntent);
			} catch (Exception e) {
				Toast.makeText(SettingsDialog.this, R.string.screen_changes_error, Toast.LENGTH_LONG).show();
			}
		});
		mSwitchButton = findViewById(R.id.imageButton9);
		mSwitchButton.setTextColor(nightView ? orangeColor : Color.WHITE);
		mSwitchButton.setTextSize(fontSize);
		mSwitchButton.setText("M/S切替");
		mSwitchButton.setOnClickListener(view -> {
			// no action
		});
		mSwitchButton.setVisibility(View.INVISIBLE);
		wifiSleepButton = findViewById(R.id.imageButton7);
		wifiSleepButton.setTextColor(orangeColor);
		wifiSleepButton.setTextSize(fontSize * 0.7f);
		wifiSleepButton.setText(getResources().getString(R.string.button_dialog_wifi_sleep));
		// The sleep command is sent only after the user confirms in confirmWifiSleep.
		wifiSleepButton.setOnClickListener(view -> confirmWifiSleep());
		wifiSleepButton.setVisibility(View.INVISIBLE);
		progressBar = findViewById(R.id.progressBar);
		progressBar.setVisibility(View.INVISIBLE);
		// Replaces the orange text colours set above with the night or day scheme.
		updateColors();
		Log.d("Moon", "SettingsDialog Start!");
	}

	/**
	 * Stops polling and saves values; a failed connection (stage 1) becomes stage 2 so onResume
	 * retries it.
	 */
	protected void onPause() {
		super.onPause();
		updateTimer.cancel();
		savePreferences();

		if (connectState == 1) {
			connectState = 2;
		}
	}

	protected void onResume() {
		super.onResume();
		// A new Timer is made on each resume because onPause cancels the old one, and a cancelled
		// Timer cannot schedule again; 0x14 gives a 20 ms delay and period.
		updateTimer = new Timer("StarChartUpdate");
		updateTimer.scheduleAtFixedRate(new TimerTask() {
			public void run() {
				SettingsDialog.this.pollConnection();
			}
		}, 0x14, 0x14);
		// Coming back after a failed connect restarts stage 201 with 50 ticks, about one second,
		// before prepareConnection runs again.
		if (connectState == 2) {
			connectState = 201;
			connectRetries = 50;
		}
	}

	/**
	 * Layout sizes are known here, so the black background is rebuilt at layout height minus the
	 * title bar, e.g. 1920 minus 96 gives 1824; immersive flags are also set again on each focus
	 * change.
	 */
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		hideSystemUi();
		ImageView titleView = findViewById(R.id.imageView1);
		RelativeLayout rlayout = findViewById(R.id.relativeLayout1);
		int w = rlayout.getWidth();
		int h2 = rlayout.getHeight() - titleView.getHeight();
		ImageView backgroundView = findViewById(R.id.imageView2);
		backgroundView.setImageBitmap(createBlackBitmap(w, h2));
	}

	/**
	 * Clamps the picked value to the range shown in its prompt, toasts when clamping, refreshes
	 * the label and sends the matching command; e.g. 700 for auto-off stores 600 and sends
	 * brightness and 600.
	 */
	@Override
	public void onValueSelected(float val) {
		switch (this.editIndex) {
			case 0:
				// The cast drops the fraction toward zero, so 12.7 becomes 12 before the range
				// check.
				this.ledOnTime = (int) val;
				if (this.ledOnTime < 0) {
					this.ledOnTime = 0;
					Toast.makeText(this, R.string.error_ledoff, Toast.LENGTH_SHORT).show();
				}
				if (this.ledOnTime > 600) {
					this.ledOnTime = 600;
					Toast.makeText(this, R.string.error_ledoff, Toast.LENGTH_SHORT).show();
				}
				String str = getResources().getString(R.string.button_dialog_led_autooff) + ": " + String.format("   %1$d ", this.ledOnTime) + getResources().getString(R.string.unit_sec);
				ledOffTimeButton.setText(str);
				centerProgressOn(ledOffTimeButton);
				sendCommand(WifiCommandClient.Command.$SYLED.getProtocolCommand() + "=" + String.valueOf(this.ledBrightness) + "," + String.valueOf(this.ledOnTime));
				break;
			case 1:
				this.customSpeed = val;
				if (this.customSpeed < 0.0f) {
					this.customSpeed = 0.0f;
					Toast.makeText(this, R.string.error_custom, Toast.LENGTH_SHORT).show();
				}
				if (this.customSpeed > 10.0f) {
					this.customSpeed = 10.0f;
					Toast.makeText(this, R.string.error_custom, Toast.LENGTH_SHORT).show();
				}
				String customLabel = getResources().getString(R.string.button_dialog_custom_speed) + ": " + String.format("%1$.1f ", this.customSpeed) + getResources().getString(R.string.unit_bai);
				customSpeedButton.setText(customLabel);
				centerProgressOn(customSpeedButton);
				// String.valueOf writes the float with a decimal point, so 4 is sent as "4.0".
				sendCommand(WifiCommandClient.Command.$CSSPD.getProtocolCommand() + "=" + String.valueOf(this.customSpeed));
				break;
			case 2:
				this.autoGuider = val;
				if (this.autoGuider < 0.1f) {
					this.autoGuider = 0.1f;
					Toast.makeText(this, R.string.error_autoguider, Toast.LENGTH_SHORT).show();
				}
				if (this.autoGuider > 1.0f) {
					this.autoGuider = 1.0f;
					Toast.makeText(this, R.string.error_autoguider, Toast.LENGTH_SHORT).show();
				}
				String guiderLabel = getResources().getString(R.string.button_dialog_autoguider) + ": " + String.format("   %1$.1f ", this.autoGuider) + getResources().getString(R.string.unit_bai);
				autoGuiderButton.setText(guiderLabel);
				centerProgressOn(autoGuiderButton);
				// The autoguider command carries one value, e.g. "=0.5".
				sendCommand(WifiCommandClient.Command.$SYAGR.getProtocolCommand() + "=" + String.valueOf(this.autoGuider));
				break;
		}
	}

	/**
	 * Always returns true, so Close always finishes.
	 */
	private boolean buildResult() {
		// Rotate is true when the orientation now differs from the one read before portrait was
		// locked; a screen opened in landscape and now portrait reports true.
		boolean portraitNow = this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
		boolean rotated = portraitNow != this.startPortrait;
		Intent intent = new Intent();
		intent.putExtra("LedBrightness", this.ledBrightness);
		intent.putExtra("LedOnTime", this.ledOnTime);
		intent.putExtra("CustomSpeed", this.customSpeed);
		intent.putExtra("AutoGuider", this.autoGuider);
		intent.putExtra("WiFiSleep", this.wifiSleepFlag);
		intent.putExtra("Rotate", rotated);
		this.setResult(RESULT_OK, intent);
		return true;
	}

	/**
	 * OK opens the system Wi-Fi settings screen; Cancel only closes the dialog.
	 */
	private void showWifiSettingsDialog() {
		new AlertDialog.Builder(this).setTitle(R.string.settings_wifi_title).setMessage(R.string.settings_wifi_ap_polarieu).setPositiveButton(getResources().getString(R.string.action_ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				Intent intent = new Intent();
				intent.setAction("android.settings.WIFI_SETTINGS");
				SettingsDialog.this.startActivity(intent);
			}
		}).setNegativeButton("Cancel", null).show();
	}

	/**
	 * Drops the command while the client is busy. With the version known it is queued at once,
	 * after the status queries if firstCommand is set. Otherwise Wi-Fi must be on; the command
	 * waits in pendingCommand and stage 200 starts with 100 ticks.
	 */
	private void sendCommand(final String command) {
		if (controller.busy) {
			return;
		}
		if (controller.versionKnown) {
			if (firstCommand) {
				Log.d("Moon", "sendCommand: 3");
				requestStatusUpdate();
			}
			controller.enqueueCommand(command);
			return;
		}
		WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		// With Wi-Fi off the command is discarded after the alert; nothing is queued or held.
		if (!wifiManager.isWifiEnabled()) {
			new AlertDialog.Builder(this)
					.setTitle(this.getResources().getString(R.string.alertDialog_title))
					.setMessage(this.getResources().getString(R.string.settings_wifi_ap_polarieu3))
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface di, int i) {
						}
					})
					.create()
					.show();
			return;
		}
		this.pendingCommand = command;
		controller.prepareConnection(wifiManager);
		connectState = 200;
		connectRetries = 100;
		// Only this connect path moves and shows the progress bar; commands sent over a ready link
		// leave it hidden.
		animateProgressBack();
	}

	/**
	 * Centres the bar on the button in parent coordinates with integer division; e.g. left 100,
	 * button width 300, bar width 60 gives x = 100 + 120 = 220. The bar stays hidden until
	 * animateProgressBack ends.
	 */
	private void centerProgressOn(Button targetButton) {
		this.progressTarget.x = targetButton.getLeft() + (targetButton.getWidth() - this.progressBar.getWidth()) / 2;
		this.progressTarget.y = targetButton.getTop() + (targetButton.getHeight() - this.progressBar.getHeight()) / 2;
		this.progressBar.setVisibility(View.INVISIBLE);
	}

	/**
	 * Redraws the title bitmap and sets each text and button to orange with the dark selector in
	 * night view, or white with the _w selector in day view; yellow is kept for parseStatus
	 * highlights.
	 */
	private void updateColors() {
		accentColor = Color.YELLOW;
		textColor = nightView ? orangeColor : Color.WHITE;
		titleBitmap = drawTitleBitmap(screenWidth);
		titleBarView.setImageBitmap(titleBitmap);
		closeText.setTextColor(textColor);
		ledUpButton.setTextColor(textColor);
		ledUpButton.setBackground(nightView ? getResources().getDrawable(R.drawable.rectangle_selector) : getResources().getDrawable(R.drawable.rectangle_w_selector));
		ledDownButton.setTextColor(textColor);
		ledDownButton.setBackground(nightView ? getResources().getDrawable(R.drawable.rectangle_selector) : getResources().getDrawable(R.drawable.rectangle_w_selector));
		ledOffTimeButton.setTextColor(textColor);
		ledOffTimeButton.setBackground(nightView ? getResources().getDrawable(R.drawable.rectangle_selector) : getResources().getDrawable(R.drawable.rectangle_w_selector));
		customSpeedButton.setTextColor(textColor);
		customSpeedButton.setBackground(nightView ? getResources().getDrawable(R.drawable.rectangle_selector) : getResources().getDrawable(R.drawable.rectangle_w_selector));
		titleText.setTextColor(textColor);
		versionText.setTextColor(textColor);
		autoGuiderButton.setTextColor(textColor);
		autoGuiderButton.setBackground(nightView ? getResources().getDrawable(R.drawable.rectangle_selector) : getResources().getDrawable(R.drawable.rectangle_w_selector));
		privacyButton.setTextColor(textColor);
		privacyButton.setBackground(nightView ? getResources().getDrawable(R.drawable.rectangle_selector) : getResources().getDrawable(R.drawable.rectangle_w_selector));
		helpButton.setTextColor(textColor);
		helpButton.setBackground(nightView ? getResources().getDrawable(R.drawable.rectangle_selector) : getResources().getDrawable(R.drawable.rectangle_w_selector));

		mSwitchButton.setTextColor(textColor);
		mSwitchButton.setBackground(nightView ? getResources().getDrawable(R.drawable.rectangle_selector) : getResources().getDrawable(R.drawable.rectangle_w_selector));

		wifiSleepButton.setTextColor(textColor);
		wifiSleepButton.setBackground(nightView ? getResources().getDrawable(R.drawable.rectangle_selector) : getResources().getDrawable(R.drawable.rectangle_w_selector));
	}

	/**
	 * IMMERSIVE keeps the bars hidden until the user swipes them in.
	 */
	private void hideSystemUi() {
		this.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE);
	}

	/**
	 * After OK, sends the Wi-Fi sleep command with value 1; its reply is handled in parseStatus.
	 */
	private void confirmWifiSleep() {
		new AlertDialog.Builder(this)
				.setTitle(R.string.conform_wifi_title)
				.setMessage(R.string.conform_wifi_sleep)
				.setPositiveButton(this.getResources().getString(R.string.action_ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						SettingsDialog.this.sendCommand(WifiCommandClient.Command.$WFSLP.getProtocolCommand() + "=1");
					}
				}).setNegativeButton("Cancel", null).show();
	}

	/**
	 * Raises brightness to a 0.2 floor before it becomes the window's screenBrightness, so the
	 * saved value also has that floor.
	 */
	private void applyBrightness() {
		WindowManager.LayoutParams params = this.getWindow().getAttributes();
		if (this.brightness < 0.2f) {
			this.brightness = 0.2f;
		}
		params.screenBrightness = this.brightness;
		this.getWindow().setAttributes(params);
	}

	/**
	 * Shared styling for the close, title and version texts; only the close text is made
	 * clickable.
	 */
	private void styleTextView(TextView text_view, float sz, String text_str, boolean clickable) {
		text_view.setTextSize(sz);
		text_view.setTextColor(orangeColor);
		text_view.setText(text_str);
		text_view.setBackgroundResource(R.drawable.dialog_stateful);
		if (clickable) {
			text_view.setClickable(true);
		}
	}

	/**
	 * Builds the picker prompt from parallel arrays indexed by editIndex, which must be 0 to 2;
	 * e.g. index 1 gives the custom speed title, a newline, the 0.0 to 10.0 range and the unit.
	 */
	private void showEditPopup(int index, View view) {
		this.editIndex = index;
		ValuePickerPopup picker = new ValuePickerPopup();
		LayoutInflater inflater = this.getLayoutInflater();
		Resources res = this.getResources();
		// A new popup is made each time; the picker reports back through onValueSelected.
		this.popupWindow = new PopupWindow(this);
		int[] titleIds = {
				R.string.button_dialog_led_autooff,
				R.string.button_dialog_custom_speed,
				R.string.button_dialog_autoguider
		};
		int[] unitIds = {R.string.unit_sec, R.string.unit_bai, R.string.unit_bai};
		String[] rangeLabels = {" 0 〜 600", " 0.0 〜 10.0", " 0.1 〜 1.0"};
		int[] modes = {2, 1, 0};
		float[] values = {
				this.ledOnTime,
				this.customSpeed,
				this.autoGuider
		};
		String prompt = this.getString(titleIds[this.editIndex]);
		prompt = prompt + "\n" + rangeLabels[this.editIndex];
		prompt = prompt + " " + this.getString(unitIds[this.editIndex]);
		picker.setValueListener(this);
		picker.nightViewColor = this.nightView;
		picker.configure(this.popupWindow, prompt, values[this.editIndex], true);
		picker.show(modes[this.editIndex], view, inflater, res);
	}

	/**
	 * The timer runs off the UI thread, so each tick is posted to it before views or stage fields
	 * are touched. Each tick advances the version query, then either drives the connect stages or,
	 * at stage 0 with no write error, processes replies and parses one.
	 */
	private void pollConnection() {
		this.runOnUiThread(new Runnable() {
			public void run() {
				controller.tickVersionQuery();
				if (connectState > 0) {
					if (connectState > 0) {
						WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
						// Once the version is known, the status queries go out and the stage drops
						// to 0; until then the 100-tick countdown runs.
						if (connectState == 200) {
							if (controller.versionKnown) {
								Log.d("Moon", "updateStarChart: 200");
								SettingsDialog.this.requestStatusUpdate();
							} else {
								connectRetries -= 1;
								if (connectRetries > 0) {
									return;
								}
								// The count reaches exactly 0 first, taking the enable branch; if
								// enabling fails, the stage stays 200 and the next tick reaches
								// -1, which lands here, sets stage 1 and offers Wi-Fi settings.
								if (connectRetries != 0) {
									Toast.makeText(SettingsDialog.this, R.string.ten_connect_error7, Toast.LENGTH_SHORT).show();
									Log.d("Moon", "connectAccessPoint() False");
									connectState = 1;
									connectRetries = 500;
									SettingsDialog.this.showWifiSettingsDialog();
								} else {
									Toast.makeText(SettingsDialog.this, R.string.ten_connect_wait, Toast.LENGTH_SHORT).show();
									// Success waits 50 ticks in stage 201 before preparing the
									// connection again.
									if (SettingsDialog.this.controller.enableSavedNetwork(SettingsDialog.this)) {
										Log.d("Moon", "connectAccessPoint() True");
										connectState = 201;
										connectRetries = 50;
									}
								}
							}
						} else if (connectState == 201) {
							connectRetries -= 1;
							if (connectRetries > 0) return;

							Log.d("Moon", "setConnect2()");
							controller.prepareConnection(wifi);
							connectState = 200;
							connectRetries = 100;
						}
					}
				} else if (controller.writeError == 0) {
					controller.processResponse();
					SettingsDialog.this.parseStatus();
				}
			}
		});
	}

	/**
	 * Takes a reply from pollResponse and applies it only when splitting on "=" gives exactly two
	 * parts; e.g. an LED reply with "15,30" sets brightness 15 and auto-off 30. A bad number is
	 * caught and shown as a toast.
	 */
	private void parseStatus() {
		String res = controller.pollResponse();
		if (res != null) {
			try {
				String[] sections = res.split("=");
				if (sections.length == 2) {
					// Any well-formed reply hides the progress bar, even one this screen does not
					// apply.
					progressBar.setVisibility(View.INVISIBLE);
					String[] values;
					if (sections[0].equals(WifiCommandClient.Command.$SYLED.getProtocolCommand())) {
						// 明るさ、LED消灯時間
						values = sections[1].split(",");
						if (values.length == 2) {
							ledBrightness = Integer.valueOf(values[0]).intValue();
							ledOnTime = Integer.valueOf(values[1]).intValue();
							String s = getResources().getString(R.string.button_dialog_led_autooff) + ": " + String.format("   %1$d ", ledOnTime) + getResources().getString(R.string.unit_sec);
							ledOffTimeButton.setText(s);
							if (!suppressUpdate) {
								ledOffTimeButton.setTextColor(accentColor);

							}
							return;
						}
					} else if (sections[0].equals(WifiCommandClient.Command.$CSSPD.getProtocolCommand())) {
						// カスタムスピード
						customSpeed = Float.valueOf(sections[1]);
						String s = getResources().getString(R.string.button_dialog_custom_speed) + ": " + String.format("%1$.1f ", customSpeed) + getResources().getString(R.string.unit_bai);
						customSpeedButton.setText(s);
						if (!suppressUpdate) {
							customSpeedButton.setTextColor(accentColor);
						}
					} else if (sections[0].equals(WifiCommandClient.Command.$SYAGR.getProtocolCommand())) {
						// オートガイダー調整値
						autoGuider = Float.valueOf(sections[1]);
						String s = getResources().getString(R.string.button_dialog_autoguider) + ": " + String.format("   %1$.1f ", autoGuider) + getResources().getString(R.string.unit_bai);
						autoGuiderButton.setText(s);
						if (!suppressUpdate) {
							autoGuiderButton.setTextColor(accentColor);
						}
						// Clearing here lets later replies highlight the changed button in the
						// accent colour.
						suppressUpdate = false;
					} else if (sections[0].equals(WifiCommandClient.Command.$WFSLP.getProtocolCommand())) {
						// WiFiスリープ
						WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
						// The link is reset and the flag set only while Wi-Fi is still on; the
						// client state goes to 0 either way.
						if (wifiManager.isWifiEnabled()) {
							controller.resetConnection(wifiManager);
							wifiSleepFlag = true;
						}
						controller.state = 0;
					}
				}
			} catch (Exception e) {
				Toast.makeText(this, R.string.fifi_command_error, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Defaults are brightness 0.6, LED brightness 15, auto-off 0 and custom speed 4.0; the
	 * autoguider value is not stored and comes only from the intent.
	 */
	private void loadPreferences() {
		SharedPreferences preferences = getSharedPreferences("TimeLapsePro", MODE_PRIVATE);
		this.brightness = preferences.getFloat("Brightness", 0.6f);
		this.ledBrightness = preferences.getInt("LedBrightness", 0xf);
		this.ledOnTime = preferences.getInt("OnTime", 0);
		this.customSpeed = preferences.getFloat("CustomSpeed", 4.0f);
	}

	/**
	 * commit writes synchronously, so the values are stored before onPause returns.
	 */
	private void savePreferences() {
		SharedPreferences.Editor editor = getSharedPreferences("TimeLapsePro", MODE_PRIVATE).edit();
		editor.putFloat("Brightness", this.brightness);
		editor.putInt("LedBrightness", this.ledBrightness);
		editor.putInt("OnTime", this.ledOnTime);
		editor.putFloat("CustomSpeed", this.customSpeed);
		editor.commit();
	}

	/**
	 * Marks the link ready (stage 0, no retries) and queues the three "?" queries for LED, custom
	 * speed and autoguider, then any pending command after them.
	 */
	private void requestStatusUpdate() {
		controller.state = 2;
		connectState = 0;
		connectRetries = 0;
		firstCommand = true;
		suppressUpdate = true;
		controller.enqueueCommand(
				WifiCommandClient.Command.$SYLED.getProtocolCommand() + "?");
		controller.enqueueCommand(
				WifiCommandClient.Command.$CSSPD.getProtocolCommand() + "?");
		controller.enqueueCommand(
				WifiCommandClient.Command.$SYAGR.getProtocolCommand() + "?");
		if (!pendingCommand.equals("")) {
			controller.enqueueCommand(pendingCommand);
			pendingCommand = "";
		}
		firstCommand = false;
		mSwitchButton.setVisibility(View.INVISIBLE);
	}

	private Bitmap createBlackBitmap(int width, int height) {
		Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		int color = Color.argb(0xff, 0, 0, 0);
		result.eraseColor(color);
		return result;
	}

	/**
	 * The float width is truncated to whole pixels, e.g. 1026.0 becomes 1026.
	 */
	private Bitmap createBackgroundBitmap(float width, int height) {
		Bitmap result = Bitmap.createBitmap((int) width, height, Bitmap.Config.ARGB_8888);
		int color = Color.argb(0xff, 30, 45, 60);
		result.eraseColor(color);
		return result;
	}

	/**
	 * Recycles the previous title bitmap first, so each caller must put the returned bitmap on the
	 * view right away. Height is twice the text height and the baseline is centred; e.g. ascent 40
	 * and descent 10 give height 100 and baseline 65.
	 */
	private Bitmap drawTitleBitmap(int width) {
		Bitmap b;

		if (titleBitmap != null) {
			titleBitmap.recycle();
		}
		float fontSz = tablet ? 20.0f : 16.0f;
		fontSz *= density;
		Paint fontPaint = new Paint();
		fontPaint.setTextSize(fontSz);
		Paint.FontMetrics metrics = fontPaint.getFontMetrics();
		int textHeight = (int) (metrics.descent + Math.abs(metrics.ascent));
		int textBlockHeight = (int) (textHeight * 2.0f);
		String captionText = this.getResources().getString(R.string.action_settings);
		// The measured caption width serves as the x start, so the caption begins one
		// caption-width from the left edge.
		float textStart = fontPaint.measureText(captionText);
		float textPos = Math.abs(metrics.ascent) + (textBlockHeight - textHeight) / 2.0f;
		b = Bitmap.createBitmap(width, textBlockHeight, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(b);
		if (this.nightView) b.eraseColor(Color.argb(0xff, 50, 25, 0));
		else b.eraseColor(Color.argb(0xff, 0, 50, 80));
		int textColor = nightView ? orangeColor : Color.WHITE;
		fontPaint.setColor(textColor);
		fontPaint.setAntiAlias(true);
		canvas.drawText(captionText, textStart, textPos, fontPaint);
		fontPaint.setColor(textColor);
		fontPaint.setStrokeWidth(2.0f);
		// The rule sits on the bottom pixel row, at height minus one.
		canvas.drawLine(0.0f, textBlockHeight - 1, width, textBlockHeight - 1, fontPaint);

		titleBitmap = b;

		return b;
	}

	/**
	 * Animates the bar's translation from its layout left and top to progressTarget over 10 ms,
	 * then makes it visible.
	 */
	private void animateProgressBack() {
		AnimatorSet animSet = new AnimatorSet();
		Animator progAnim1 = ObjectAnimator.ofFloat(this.progressBar, "translationX", this.progressBar.getLeft(), this.progressTarget.x);
		Animator progAnim2 = ObjectAnimator.ofFloat(this.progressBar, "translationY", this.progressBar.getTop(), this.progressTarget.y);
		animSet.playTogether(progAnim1, progAnim2);
		animSet.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				super.onAnimationEnd(animation);
				SettingsDialog.this.progressBar.setVisibility(View.VISIBLE);
			}
		});
		animSet.setDuration(10).start();
	}
}
