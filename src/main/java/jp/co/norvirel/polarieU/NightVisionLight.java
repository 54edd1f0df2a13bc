/*
 * Turns the screen into a red light, or a red-dominant tint in the second colour mode, whose level
 * the user sets by dragging vertically. createDimBitmap paints the full-screen fill and sets the
 * window backlight from the same level, so every redraw also changes the backlight. The level and
 * colour mode are loaded from SharedPreferences in onCreate and saved on finger release and in
 * onPause. The back button returns the committed level as the "Brightness" result. A one-second
 * timer refreshes a date/time label, and updateIcons swaps between two icon sets when the level
 * crosses 0.5.
 */
package jp.co.norvirel.polarieU;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.norvirel.polarie_u.R;

public class NightVisionLight extends Activity {

	private ImageView screenView;
	private TextView clockText;
	private ImageButton colorButton;
	private ImageButton backButton;
	private ImageView logoView;
	private ImageView brightnessIcon;
	private WindowManager.LayoutParams windowParams;

	/**
	 * Read from the "Shokai" key, which defaults to true; every save writes false.
	 */
	private boolean showIntro;
	/**
	 * True while the set of icons for low levels is shown.
	 */
	private boolean dimmed;
	private boolean largeScreen;
	/**
	 * Anchor of the current drag; moved when the level is clamped so the finger position keeps
	 * matching the limit.
	 */
	private int touchStartY;
	private int touchLastY;
	private final int tintLevelMax = 4;
	private final int tintLevelMin = 3;
	private int screenWidth = 480;
	private int screenHeight = 320;
	private float brightness = 0.5f;
	private float pendingBrightness = 0.5f;

	private GestureDetector gestureDetector = null;
	private Timer clockTimer;
	/**
	 * 0 gives a pure red fill and 1 adds green and blue scaled from the red value.
	 */
	int redColorIndex;

	/**
	 * Called when the activity is first created.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.largeScreen = isLargeScreen();

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		hideSystemUi();

		setContentView(R.layout.night_vision_light);

		WindowManager wm = getWindowManager();
		Display disp = wm.getDefaultDisplay();
		Point size = new Point();

		// getSize may leave out system bar areas; onWindowFocusChanged later replaces this with
		// the real display size.
		disp.getSize(size);
		this.screenWidth = size.x;
		this.screenHeight = size.y;

		this.screenView = (ImageView) findViewById(R.id.imageView1);
		this.clockText = (TextView) findViewById(R.id.textView1);
		this.clockText.setTextColor(Color.argb(120, 200, 0, 0));
		this.clockText.setTextSize(30);

		String dateTimeFormat = "MM/dd HH:mm";

		SimpleDateFormat sdf = new SimpleDateFormat(dateTimeFormat, Locale.ENGLISH);
		String fmt = sdf.format(Calendar.getInstance().getTime());
		this.clockText.setText(fmt);

		this.logoView = (ImageView) findViewById(R.id.imageView2);
		this.logoView.setImageAlpha(100);

		this.brightnessIcon = (ImageView) findViewById(R.id.imageView3);
		this.brightnessIcon.setImageAlpha(70);

		this.windowParams = getWindow().getAttributes();

		// Must run before createDimBitmap below, which reads brightness and redColorIndex and
		// writes windowParams, fetched just above.
		loadPrefs();

		this.colorButton = (ImageButton) findViewById(R.id.imageButton1);
		this.colorButton.setAlpha(0.5f);
		this.colorButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				NightVisionLight.this.cycleRedColor();
			}
		});

		this.backButton = (ImageButton) findViewById(R.id.imageButton2);
		this.backButton.setAlpha(0.5f);
		this.backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				NightVisionLight.this.returnBrightnessResult();
			}
		});

		Bitmap bitmap = createDimBitmap(brightness);
		screenView.setImageBitmap(bitmap);
		// Starts deliberately inverted so the first updateIcons call always applies a set. A level
		// of 0.7 gives true and the call switches to the first set; 0.3 gives false and the call
		// switches to the second. At exactly 0.5 neither branch runs and the layout's icons stay.
		this.dimmed = brightness > 0.5f;
		updateIcons(brightness);

		clockTimer = new Timer("StarChartUpdate");
		TimerTask timerTask = new TimerTask() {
			@Override
			public void run() {
				NightVisionLight.this.updateClock();
			}
		};
		clockTimer.scheduleAtFixedRate(timerTask, 1000, 1000);
	}

	private Point getRealScreenSize() {
		WindowManager windowManager = getWindowManager();
		Display display = windowManager.getDefaultDisplay();
		Point result = new Point(0, 0);
		display.getRealSize(result);
		return result;
	}

	private void returnBrightnessResult() {
		Intent result = new Intent();
		result.putExtra("Brightness", this.brightness);
		setResult(RESULT_OK, result);
		finish();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Redraws at the full physical size, so the fill also covers the area behind the hidden
		// system bars.
		Point screenSize = getRealScreenSize();
		this.screenWidth = screenSize.x;
		this.screenHeight = screenSize.y;
		Bitmap bitmap = createDimBitmap(this.brightness);
		this.screenView.setImageBitmap(bitmap);
	}

	@Override
	protected void onPause() {
		super.onPause();
		savePrefs();
		// Stops the clock while hidden; onResume builds a replacement timer.
		clockTimer.cancel();

	}

	@Override
	protected void onResume() {
		super.onResume();

		// A cancelled Timer cannot be rescheduled, so a new one is made on every resume. The old
		// one is cancelled first, as the one from onCreate still runs.
		clockTimer.cancel();
		clockTimer = new Timer("StarChartUpdate");
		TimerTask timerTask = new TimerTask() {
			@Override
			public void run() {
				NightVisionLight.this.updateClock();
			}
		};
		clockTimer.scheduleAtFixedRate(timerTask, 1000, 1000);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			this.touchStartY = (int) event.getY();
			this.pendingBrightness = this.brightness;
		} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
			this.touchLastY = (int) event.getY();
			int deltaY = this.touchLastY - this.touchStartY;
			// 400 px of travel covers the whole 0..1 range, and dragging up raises the level. For
			// example, from 0.5 a 100 px move up gives deltaY -100, delta 0.25 and a pending level
			// of 0.75.
			float delta = -deltaY / 400.0f;
			this.pendingBrightness = this.brightness + delta;
			// Clamping also moves the anchor so reversing responds at once. From 0.5, a 300 px
			// move up clamps to 1.0 and puts the anchor 200 px below the finger; moving back down
			// 40 px then gives 0.9.
			if (this.pendingBrightness < 0.0f) {
				this.pendingBrightness = 0.0f;
				delta = (0.0f - this.brightness) * -400.0f;
				this.touchStartY = (int) (this.touchLastY - delta);
			}
			if (this.pendingBrightness > 1.0f) {
				this.pendingBrightness = 1.0f;
				delta = (1.0f - this.brightness) * -400.0f;
				this.touchStartY = (int) (this.touchLastY - delta);
			}
			Bitmap bitmap = createDimBitmap(this.pendingBrightness);
			this.screenView.setImageBitmap(bitmap);
			updateIcons(this.pendingBrightness);
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			// The level is committed and saved only on release; moves just preview the pending
			// level.
			this.brightness = this.pendingBrightness;
			savePrefs();
		}
		return false;
	}

	private void savePrefs() {
		SharedPreferences prefs = getSharedPreferences("NightVisionLight", MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putFloat("Brightness", this.brightness);
		editor.putInt("RedColor", this.redColorIndex);
		editor.putBoolean("Shokai", false);
		// commit writes synchronously.
		editor.commit();
	}

	private void loadPrefs() {
		SharedPreferences prefs = getSharedPreferences("NightVisionLight", MODE_PRIVATE);
		// First-run defaults are level 0.5, colour mode 0 and the intro flag set.
		this.brightness = prefs.getFloat("Brightness", 0.5f);
		this.redColorIndex = prefs.getInt("RedColor", 0);
		this.showIntro = prefs.getBoolean("Shokai", true);
	}

	private void updateClock() {
		// The timer runs on its own thread, so the label update is posted to the UI thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				String dateTimeFormat = "MM/dd HH:mm";
				SimpleDateFormat sdf = new SimpleDateFormat(dateTimeFormat, Locale.ENGLISH);
				String fmt = sdf.format(Calendar.getInstance().getTime());
				NightVisionLight.this.clockText.setText(fmt);
			}
		});
	}

	private void cycleRedColor() {
		// The two colour modes alternate 0, 1, 0; the screen is redrawn at the committed level.
		this.redColorIndex++;
		if (this.redColorIndex >= 2) {
			this.redColorIndex = 0;
		}
		Bitmap bitmap = createDimBitmap(this.brightness);
		this.screenView.setImageBitmap(bitmap);
		updateIcons(this.brightness);
	}

	private Bitmap createDimBitmap(float level) {
		Bitmap bitmap = Bitmap.createBitmap(this.screenWidth, this.screenHeight,
				Bitmap.Config.ARGB_8888);

		// At level 0.5, scaled is 127.5, so red is 127; in mode 1, green is 100 and blue is 73.
		float scaled = 255.0f * level;
		int red = (int) scaled;
		int green = 0;
		int blue = 0;
		if (this.redColorIndex != 0) {
			green = (int) (scaled * 0.79f);
			blue = (int) (scaled * 0.58f);
		}

		bitmap.eraseColor(Color.argb(255, red, green, blue));
		Canvas canvas = new Canvas(bitmap);

		float brightnessLevel = level;
		// The backlight never goes below 0.1, while the fill can go fully black; level 0 gives a
		// black fill at backlight 0.1.
		if (brightnessLevel < 0.1f) {
			brightnessLevel = 0.1f;
		}
		this.windowParams.screenBrightness = brightnessLevel;
		getWindow().setAttributes(this.windowParams);
		return bitmap;
	}

	private boolean isLargeScreen() {
		WindowManager wm = getWindowManager();
		Display disp = wm.getDefaultDisplay();

		DisplayMetrics metrics = new DisplayMetrics();
		disp.getMetrics(metrics);

		float density = metrics.densityDpi;
		// The diagonal is derived from pixels and dpi. For example, 1200x1920 at 320 dpi is 3.75
		// by 6 inches, about 7.1 inches diagonal, which is large when the size class is at least
		// LARGE.
		float widthInches = metrics.widthPixels / density;
		float heightInches = metrics.heightPixels / density;
		float diagonalInches = (float) Math.sqrt(widthInches * widthInches + heightInches * heightInches);

		Context context = getApplicationContext();
		int screenSize = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;

		if (screenSize >= Configuration.SCREENLAYOUT_SIZE_LARGE && diagonalInches > 6.5f) {
			return true;
		}
		screenSize = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		// Otherwise only the XLARGE size class at one of the listed densities counts as large.
		if (screenSize == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
			int densityDpi = context.getResources().getDisplayMetrics().densityDpi;
			return densityDpi == DisplayMetrics.DENSITY_MEDIUM
					|| densityDpi == DisplayMetrics.DENSITY_HIGH
					|| densityDpi == DisplayMetrics.DENSITY_MEDIUM
					|| densityDpi == DisplayMetrics.DENSITY_TV
					|| densityDpi == DisplayMetrics.DENSITY_XHIGH;
		}
		return false;
	}

	private void hideSystemUi() {
		int flags = View.SYSTEM_UI_FLAG_IMMERSIVE
				| View.SYSTEM_UI_FLAG_FULLSCREEN
				| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
		getWindow().getDecorView().setSystemUiVisibility(flags);
	}

	private void updateIcons(float level) {
		// The icons change only when the level crosses 0.5 in the direction opposite the current
		// set.
		if (this.dimmed && level > 0.5f) {
			this.logoView.setImageResource(R.drawable.norvirel_logo100x25_0a);
			this.brightnessIcon.setImageResource(R.drawable.brightness0b);
			this.clockText.setTextColor(Color.argb(120, 100, 0, 0));
			this.colorButton.setImageResource(R.drawable.color_rd_256);
			this.colorButton.setAlpha(0.5f);
			this.backButton.setImageResource(R.drawable.goback_0);
			this.backButton.setAlpha(0.5f);
			this.dimmed = false;
		} else if (!this.dimmed && level < 0.5f) {
			this.logoView.setImageResource(R.drawable.norvirel_logo100x25_1a);
			this.brightnessIcon.setImageResource(R.drawable.brightness1b);
			this.clockText.setTextColor(Color.argb(120, 200, 0, 0));
			this.colorButton.setImageResource(R.drawable.color_rl_256);
			this.colorButton.setAlpha(0.5f);
			this.backButton.setImageResource(R.drawable.goback_1);
			this.backButton.setAlpha(0.5f);
			this.dimmed = true;
		}
	}
}
