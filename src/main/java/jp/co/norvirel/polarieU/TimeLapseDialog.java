/*
 * Edits the settings of one time-lapse block: interval, exposure, shot count, two tracking speeds,
 * smooth mode and rotation direction. The values come from the launching Intent's extras in
 * onCreate. Each value button calls showEditPopup, which records the field in editIndex and opens
 * a ValuePickerPopup; the picker calls back onValueSelected, which clamps the value, relabels the
 * button and redraws the timeline graph and the angle dial. The speed signs hold the rotation
 * direction and are shared by the rotate toggle, the picker callback and the angle math. Closing
 * writes every value back through returnResult before finish.
 */
package jp.co.norvirel.polarieU;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

import jp.co.norvirel.polarie_u.R;

/**
 * Implements the picker's listener so the popup hands the chosen number straight back to
 * onValueSelected, which reads editIndex to know which field it belongs to.
 */
public class TimeLapseDialog extends Activity implements
		ValuePickerPopup.OnValueSelectedListener {

	/**
	 * Read from the "EditNo" extra (default 1) and returned unchanged; the value 5 forces smooth
	 * off and hides the smooth controls.
	 */
	private int editNo = 0;
	private boolean portrait = false;
	private boolean largeScreen = false;
	private boolean compact = false;
	private boolean darkTheme = false;
	/**
	 * Set to 1 unless the default locale equals Locale.JAPAN; drawTimelineGraph uses it to choose
	 * 50 or 38 px label text.
	 */
	public int englishUi = 0;
	private float density = 1;
	/**
	 * Never reassigned in this class, so returnResult reports Rotate as true only when the
	 * activity is in portrait.
	 */
	private Boolean basePortrait = Boolean.FALSE;
	private Boolean notJapanese = basePortrait;
	/**
	 * Defaults until onCreate replaces both with the default display's size in pixels.
	 */
	private int screenWidth = 480;
	private int screenHeight = 320;

	/**
	 * Seconds between shots, kept within 1 to 999 when edited.
	 */
	private float intervalTime;
	private float exposure;
	/**
	 * Held as a float but truncated to a whole number from 1 to 9999 whenever the picker sets it.
	 */
	private float shotCount;
	/**
	 * Tracking multiplier used during the interval; the magnitude is at most 10 and a negative
	 * sign means counterclockwise. speed2 is the multiplier used during the exposure and follows
	 * the same sign.
	 */
	private float speed1;
	private float speed2;
	private boolean smooth;
	/**
	 * Rebuilt from the other fields in returnResult; the value read from the Intent is not used
	 * for drawing.
	 */
	private float totalTime;
	/**
	 * Degrees turned over the whole block; its sign picks the dial's arrow image and the direction
	 * of the red arc.
	 */
	private float totalAngle;
	/**
	 * Speed the smooth ramp reaches on the last shot; read only from the "SpeedNext" extra.
	 */
	private float speedNext;
	/**
	 * Window brightness from 0 to 1; applyBrightness raises anything below 0.2 to 0.2, including
	 * the 0 used when the extra is missing.
	 */
	private float brightness;

	/**
	 * Not assigned in this class, so it stays false and the graph treats one cycle as interval
	 * plus exposure.
	 */
	private boolean intervalOnly;
	/**
	 * True when the rotate button shows counterclockwise; onValueSelected uses it to give a newly
	 * picked speed1 its sign.
	 */
	private boolean rotateCcw;
	private int textColor;
	private int highlightColor;
	private int accentColor = Color.rgb(200, 100, 0);

	/**
	 * Header bitmap; createLabelBitmap recycles the previous one, so no view may keep showing it
	 * after a new one is built.
	 */
	private Bitmap currentBitmap;
	private PopupWindow popup;
	/**
	 * 0 interval, 1 exposure, 2 speed1, 3 speed2, 4 shot count; must be set before the picker
	 * returns a value.
	 */
	private int editIndex;
	private ImageView headerImage;
	private TextView closeText;
	private Button intervalButton;
	private Button exposureButton;
	private Button shotsButton;
	private Button speed1Button;
	private Button speed2Button;
	private Button smoothButton;
	private Button rotateButton;
	private TextView intervalLabel;
	private TextView exposureLabel;
	private TextView shotsLabel;
	private TextView smoothLabel;
	private TextView totalAngleText;
	private ImageView graphImage;
	private ImageView angleImage;

	private int[] presetValues = { 5, 10, 15, 20, 25, 30, 35, 40, 50, 60, 80,
			100, 120, 150, 200, 250, 300, 400, 500, 800, 1000, 1500, 2000 };

	/**
	 * Takes the physical diagonal as sqrt(w² + h²), with each side in inches as pixels /
	 * densityDpi. For example, 1600x2560 px at 320 dpi is 5 x 8 in, about 9.4 in, so a large
	 * layout counts as a tablet. An xlarge layout also qualifies at any of the listed densities.
	 */
	private boolean isTabletLayout() {
		Display display = getWindowManager().getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		float widthInches = metrics.widthPixels / (float) metrics.densityDpi;
		float heightInches = metrics.heightPixels / (float) metrics.densityDpi;
		float diagonalInches = (float) Math.sqrt((widthInches * widthInches)
				+ (heightInches * heightInches));
		Context ctx = getApplicationContext();
		// The mask keeps only the size bits, and >= lets xlarge pass here as well as large.
		boolean largeLayout = (ctx.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
		if (largeLayout && diagonalInches > 6.5)
			return true;
		boolean xlargeLayout = (ctx.getResources()
				.getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE;
		if (xlargeLayout) {
			DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
			int densityDpi = dm.densityDpi;
			if (densityDpi == DisplayMetrics.DENSITY_MEDIUM
					|| densityDpi == DisplayMetrics.DENSITY_HIGH
					|| densityDpi == DisplayMetrics.DENSITY_MEDIUM
					|| densityDpi == DisplayMetrics.DENSITY_TV
					|| densityDpi == DisplayMetrics.DENSITY_XHIGH)
				return true;
		}
		return false;
	}

	/**
	 * Opaque black fill; onWindowFocusChanged rebuilds it at the measured size of the area below
	 * the header.
	 */
	private Bitmap createBlackBitmap(int width, int height) {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.argb(255, 0, 0, 0));
		return bitmap;
	}

	private Bitmap createBackgroundBitmap(float width, int height) {
		Bitmap bitmap = Bitmap.createBitmap((int) width, height,
				Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.argb(255, 30, 45, 60));
		return bitmap;
	}

	/**
	 * Draws the title at a quarter of its own width from the left edge, in a strip twice the
	 * text's height. The baseline is placed at the ascent plus half the spare height so the text
	 * sits centred: with ascent -30 and descent 8, textHeight is 38, the strip is 76 and yPos is
	 * 30 + 19 = 49.
	 */
	private Bitmap createLabelBitmap(int width) {
		Bitmap oldBitmap = currentBitmap;
		if (oldBitmap != null) {
			oldBitmap.recycle();
		}
		float textSize = largeScreen ? 20.0f : 16.0f;
		float scaledTextSize = density * textSize;
		Paint paint = new Paint();
		paint.setTextSize(scaledTextSize);
		Paint.FontMetrics fontMetrics = paint.getFontMetrics();
		int textHeight = (int) (Math.abs(fontMetrics.ascent) + fontMetrics.descent);
		int bitmapHeight = (int) (textHeight * 2.0f);
		String title = "" + getResources().getString(R.string.menu_timelapse_easy);
		float xPos = paint.measureText(title) / 4.0f;
		float yPos = Math.abs(fontMetrics.ascent) + (bitmapHeight - textHeight) / 2.0f;
		Bitmap bitmap = Bitmap.createBitmap(width, bitmapHeight, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		bitmap.eraseColor(darkTheme ? Color.argb(255, 50, 25, 0)
				: Color.argb(255, 0, 50, 80));
		paint.setColor(darkTheme ? accentColor : Color.WHITE);
		paint.setAntiAlias(true);
		canvas.drawText(title, xPos, yPos, paint);
		paint.setColor(darkTheme ? accentColor : Color.WHITE);
		paint.setStrokeWidth(2.0f);
		// Two-pixel rule along the bottom row separates the header from the content below it.
		canvas.drawLine(0.0f, bitmapHeight - 1, width, bitmapHeight - 1, paint);
		currentBitmap = bitmap;
		return bitmap;
	}

	/**
	 * Always returns true, so the close handler always finishes after the result is set.
	 */
	private boolean returnResult() {
		boolean portrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
		Intent result = new Intent();
		result.putExtra("EditNo", this.editNo);
		result.putExtra("IntervalTime", this.intervalTime);
		result.putExtra("Exposure", this.exposure);
		result.putExtra("NumberShut", this.shotCount);
		result.putExtra("Speed1", this.speed1);
		result.putExtra("Speed2", this.speed2);
		// The block's total follows the shots and the cycle (interval + exposure) as set here.
		this.totalTime = this.shotCount * (this.intervalTime + this.exposure);
		result.putExtra("TotalTime", this.totalTime);
		result.putExtra("Smooth", this.smooth);
		result.putExtra("Rotate", portrait != basePortrait.booleanValue());
		setResult(RESULT_OK, result);
		return true;
	}

	/**
	 * Renders a 512 px dial: a grey disc with a red arc that starts at 270°, which is 12 o'clock
	 * because canvas angles run clockwise from the +x axis. The arc sweeps totalAngle degrees,
	 * clockwise when positive. A direction arrow is drawn in the centre.
	 */
	private void drawAngleDial(ImageView imageView) {
		Bitmap bitmap = Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.argb(0, 0, 0, 0));
		Canvas canvas = new Canvas(bitmap);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(Color.rgb(80, 80, 80));
		paint.setStrokeWidth(1);
		paint.setStyle(Paint.Style.FILL_AND_STROKE);
		canvas.drawCircle(256, 256, 256, paint);
		// Inset by about half the 15 px stroke so the thick arc is not clipped at the bitmap edge.
		RectF arcRect = new RectF(7, 7, 505, 505);
		paint.setColor(Color.RED);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(15);
		canvas.drawArc(arcRect, 270.0f, this.totalAngle, false, paint);
		paint.setStrokeWidth(1);
		// 72 ticks every 5°; even ticks run 170 to 240 px from the centre and odd ticks 200 to
		// 240, so every 10° gets a longer mark.
		for (int i = 0; i < 72; i++) {
			int offset = (i & 1) == 0 ? 70 : 40;
			int innerRadius = (i & 1) == 0 ? 170 : 200;
			float x1 = (float) (innerRadius * Math.cos(Math.toRadians(i * 5
					* 1.0)));
			float y1 = (float) (innerRadius * Math.sin(Math.toRadians(i * 5
					* 1.0)));
			float x2 = (float) ((innerRadius + offset) * Math.cos(Math
					.toRadians(i * 5 * 1.0)));
			float y2 = (float) ((innerRadius + offset) * Math.sin(Math
					.toRadians(i * 5 * 1.0)));
			// Tick 54 lies at 54 × 5 = 270°, the arc's start at the top, and is coloured red to
			// mark it.
			if (i == 54) {
				paint.setColor(Color.RED);
			} else {
				paint.setColor(Color.WHITE);
			}
			canvas.drawLine(256 + x1, 256 + y1, 256 + x2, 256 + y2, paint);
		}
		// With a zero angle neither image is decoded, so the dial shows no arrow; otherwise the
		// arrow is scaled into the central 256 px square from 128 to 384.
		Bitmap arrowBitmap = null;
		if (this.totalAngle > 0.0f) {
			arrowBitmap = BitmapFactory.decodeResource(getResources(),
					R.drawable.dir_cw_256);
		} else if (this.totalAngle < 0.0f) {
			arrowBitmap = BitmapFactory.decodeResource(getResources(),
					R.drawable.dir_ccw_256);
		}
		if (arrowBitmap != null) {
			Rect src = new Rect(0, 0, arrowBitmap.getWidth(),
					arrowBitmap.getHeight());
			Rect dst = new Rect(128, 128, 384, 384);
			canvas.drawBitmap(arrowBitmap, src, dst, paint);
		}
		imageView.setImageBitmap(bitmap);
	}

	/**
	 * Rebuilds the header for the current width and recolours the text and selector backgrounds;
	 * every view it touches must already be assigned, which is why onCreate calls it last. Each
	 * button gets its own drawable fetched separately.
	 */
	private void applyThemeColors() {
		this.highlightColor = Color.YELLOW;
		this.textColor = darkTheme ? accentColor : Color.WHITE;
		Bitmap bitmap = createLabelBitmap(this.screenWidth);
		this.currentBitmap = bitmap;
		this.headerImage.setImageBitmap(bitmap);
		this.closeText.setTextColor(this.textColor);
		this.intervalButton.setTextColor(this.textColor);
		Drawable bg = darkTheme
				? getResources().getDrawable(R.drawable.rectangle_selector)
				: getResources().getDrawable(R.drawable.rectangle_w_selector);
		this.intervalButton.setBackground(bg);
		this.exposureButton.setTextColor(this.textColor);
		bg = darkTheme
				? getResources().getDrawable(R.drawable.rectangle_selector)
				: getResources().getDrawable(R.drawable.rectangle_w_selector);
		this.exposureButton.setBackground(bg);
		this.speed1Button.setTextColor(this.textColor);
		bg = darkTheme
				? getResources().getDrawable(R.drawable.rectangle_selector)
				: getResources().getDrawable(R.drawable.rectangle_w_selector);
		this.speed1Button.setBackground(bg);
		this.speed2Button.setTextColor(this.textColor);
		bg = darkTheme
				? getResources().getDrawable(R.drawable.rectangle_selector)
				: getResources().getDrawable(R.drawable.rectangle_w_selector);
		this.speed2Button.setBackground(bg);
		this.shotsButton.setTextColor(this.textColor);
		bg = darkTheme
				? getResources().getDrawable(R.drawable.rectangle_selector)
				: getResources().getDrawable(R.drawable.rectangle_w_selector);
		this.shotsButton.setBackground(bg);
		this.rotateButton.setTextColor(this.textColor);
		bg = darkTheme
				? getResources().getDrawable(R.drawable.rectangle_selector)
				: getResources().getDrawable(R.drawable.rectangle_w_selector);
		this.rotateButton.setBackground(bg);
		this.smoothButton.setTextColor(this.textColor);
		bg = darkTheme
				? getResources().getDrawable(R.drawable.rectangle_selector)
				: getResources().getDrawable(R.drawable.rectangle_w_selector);
		this.smoothButton.setBackground(bg);
		this.intervalLabel.setTextColor(this.textColor);
		this.exposureLabel.setTextColor(this.textColor);
		this.shotsLabel.setTextColor(this.textColor);
		this.smoothLabel.setTextColor(this.textColor);
		this.totalAngleText.setTextColor(this.textColor);
	}

	/**
	 * IMMERSIVE keeps the bars hidden until the user swipes them in; the call is repeated on every
	 * focus change because the bars can come back.
	 */
	private void hideSystemUi() {
		getWindow().getDecorView().setSystemUiVisibility(
				View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
						| View.SYSTEM_UI_FLAG_FULLSCREEN
						| View.SYSTEM_UI_FLAG_IMMERSIVE);
	}

	/**
	 * Builds an 840 x 225 px strip of three 75 px rows: a scale with 0, the exposure time and the
	 * cycle total; the exposure bar from x 0; then the interval bar starting where exposure ends.
	 * The exposure width is exposure / cycle × 840, at least 1 px. With interval 10 and exposure 1
	 * this is 1/11 × 840 = 76 px, and the interval bar is 764 px starting at x 76.
	 */
	private void drawTimelineGraph(ImageView imageView) {
		float totalDuration = (this.intervalOnly) ? this.intervalTime
				: this.intervalTime + this.exposure;
		int exposureWidthPx = Math.max(1, (int) (this.exposure / totalDuration * 840.0f));
		float textSize = (this.englishUi > 0) ? 50.0f : 38.0f;
		Bitmap exposureBar = Bitmap
				.createBitmap(exposureWidthPx, 75, Bitmap.Config.ARGB_8888);
		exposureBar.eraseColor(Color.rgb(120, 160, 80));
		Canvas exposureCanvas = new Canvas(exposureBar);
		Paint textPaint = new Paint();
		textPaint.setAntiAlias(true);
		textPaint.setTextSize(textSize);
		textPaint.setColor(Color.rgb(0, 0, 0));
		String exposureLabel = getResources().getString(
				R.string.button_name_expos);
		exposureCanvas.drawText(exposureLabel, 20.0f, 50, textPaint);
		int intervalWidthPx = this.intervalOnly ? 840 : (840 - exposureWidthPx);
		int xOffset = this.intervalOnly ? 0 : exposureWidthPx;
		Bitmap intervalBar = Bitmap.createBitmap(intervalWidthPx, 75,
				Bitmap.Config.ARGB_8888);
		intervalBar.eraseColor(Color.rgb(200, 120, 20));
		Canvas intervalCanvas = new Canvas(intervalBar);
		textPaint.setAntiAlias(true);
		textPaint.setTextSize(textSize);
		textPaint.setColor(Color.rgb(0, 0, 0));
		String intervalLabel = getResources().getString(
				R.string.text_name_intvltime);
		int labelWidth = (int) textPaint.measureText(intervalLabel);
		int textX = 20;
		// When the interval bar is no wider than its label plus 30 px, the label is moved so it
		// ends 10 px before the bar's right end.
		if (!this.intervalOnly && intervalWidthPx <= labelWidth + 10 + 20) {
			textX = (intervalWidthPx - labelWidth - 10);
		}
		intervalCanvas.drawText(intervalLabel, textX, 50, textPaint);
		Bitmap combined = Bitmap.createBitmap(840, 225, Bitmap.Config.ARGB_8888);
		combined.eraseColor(Color.rgb(0, 0, 0));
		Canvas canvas = new Canvas(combined);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.FILL_AND_STROKE);
		paint.setColor(Color.rgb(200, 120, 80));
		// Marker lines at x 0, at the exposure boundary, and at x 839; the last is 150 px tall so
		// it reaches down through the exposure row.
		canvas.drawLine(0.0f, 0.0f, 0.0f, 75, paint);
		canvas.drawLine(839.0f, 0.0f, 839.0f, 150, paint);
		canvas.drawLine(exposureWidthPx, 0.0f, exposureWidthPx, 75, paint);
		paint.setTextSize(50.0f);
		int zeroWidth = (int) paint.measureText("0");
		String exposureStr = String.format("%1$.1fs", this.exposure);
		int exposureTextWidth = (int) paint.measureText(exposureStr);
		String totalStr = String.format("%1$.1fs",
				this.intervalOnly ? this.intervalTime : (this.intervalTime + this.exposure));
		int totalTextWidth = (int) paint.measureText(totalStr);
		int zeroX = zeroWidth + 10;
		// The "0" is drawn only if it fits left of the exposure boundary with 10 px to spare.
		if (zeroX + 10 < exposureWidthPx) {
			canvas.drawText("0", 10.0f, 50, paint);
		}
		int totalX = 840 - totalTextWidth - 10;
		// The exposure time is drawn only if the boundary lies left of the total label. In the
		// left half it goes 10 px right of the boundary (76 → x 86), otherwise it ends 10 px left
		// of it.
		if (exposureWidthPx < totalX) {
			int exposureLabelX = (exposureWidthPx < 420) ? (exposureWidthPx + 10)
					: (exposureWidthPx - exposureTextWidth - 10);
			canvas.drawText(exposureStr, exposureLabelX, 50, paint);
		}
		canvas.drawText(totalStr, totalX, 50, paint);
		// Each row's coloured label is painted first and its bar bitmap after, so the bar covers
		// the label wherever the two overlap.
		for (int row = 0; row < 2; row++) {
			int yOffset = row * 75 + 75;
			paint.setTextSize(textSize);
			String rowLabel;
			if (row == 0) {
				paint.setColor(Color.rgb(120, 160, 80));
				rowLabel = getResources().getString(R.string.button_name_expos);
				canvas.drawText(rowLabel, 20, yOffset + 50, paint);
			} else {
				paint.setColor(Color.rgb(200, 120, 20));
				rowLabel = getResources().getString(R.string.text_name_intvltime);
				canvas.drawText(rowLabel, 840 - (int) paint.measureText(rowLabel)
						- 10, 200, paint);
			}
			if (row == 0) {
				canvas.drawBitmap(exposureBar, 0.0f, 75, paint);
			} else {
				canvas.drawBitmap(intervalBar, xOffset, 150, paint);
			}
		}
		imageView.setImageBitmap(combined);
	}

	/**
	 * Writes the raised value back to the field, so brightness is at least 0.2 after this runs.
	 */
	private void applyBrightness() {
		WindowManager.LayoutParams params = getWindow().getAttributes();
		if (this.brightness < 0.2f) {
			this.brightness = 0.2f;
		}
		params.screenBrightness = this.brightness;
		getWindow().setAttributes(params);
	}

	// 0.004166666666666667 = 360 / 86400 degrees per second at 1x speed
	private void updateTotalAngle() {
		// Smooth mode ramps the interval speed linearly, adding step each shot so the last shot
		// reaches speedNext, while the exposure uses a constant speed2. With speed1 1, speedNext
		// 2, 4 shots, interval 10, exposure 1 and speed2 1, the speeds are 1.25, 1.5, 1.75 and
		// 2.0, and the total is 0.2708 + 0.0167 = 0.2875°.
		if (this.smooth) {
			this.totalAngle = 0.0f;
			float step = (this.speedNext - this.speed1) / this.shotCount;
			for (int i = 1; i <= this.shotCount; i++) {
				double interval = (this.intervalTime * 0.004166666666666667)
						* (this.speed1 + (i * step));
				double exposure = (this.exposure * 0.004166666666666667)
						* this.speed2;
				this.totalAngle = (float) (this.totalAngle + (interval + exposure));
			}
		} else {
			// Without smoothing every shot turns the same amount: with the defaults of interval
			// 10, exposure 1, both speeds 1 and 60 shots, this gives (0.04167 + 0.00417) × 60 =
			// 2.75°.
			this.totalAngle = (float) ((this.intervalTime * 0.004166666666666667)
					* this.speed1 + (this.exposure * 0.004166666666666667)
					* this.speed2) * this.shotCount;
		}
		// The dial and the text read the new angle, so both must be refreshed after it changes.
		drawAngleDial(this.angleImage);
		this.totalAngleText.setText(getString(R.string.text_name_totalangle)
				+ String.format(": %1$.1f", this.totalAngle)
				+ getString(R.string.unit_angle));
	}

	/**
	 * Applies the shared text style with the stateful dialog background; clickable is only ever
	 * turned on here, never off.
	 */
	private void styleTextView(TextView view, float textSize, String text,
			boolean clickable) {
		view.setTextSize(textSize);
		view.setTextColor(this.darkTheme ? this.accentColor : Color.WHITE);
		view.setText(text);
		view.setBackgroundResource(R.drawable.dialog_stateful);
		if (clickable) {
			view.setClickable(true);
		}
	}

	/**
	 * Buttons pass an id from 0 to 4, which indexes the parallel labels, units, ranges,
	 * pickerModes and currentValues arrays and is kept in editIndex for the callback. A new
	 * PopupWindow is created on every call and stored in popup.
	 */
	private void showEditPopup(int id, View anchor) {
		this.editIndex = id;
		ValuePickerPopup picker = new ValuePickerPopup();
		LayoutInflater inflater = getLayoutInflater();
		Resources resources = getResources();
		this.popup = new PopupWindow(this);
		int[] labels = { R.string.text_name_intvl, R.string.button_name_expos,
				R.string.text_name_tracking, R.string.text_name_tracking2,
				R.string.button_name_number };
		int[] units = { R.string.unit_sec, R.string.unit_sec,
				R.string.unit_bai, R.string.unit_bai, R.string.unit_number };
		String[] ranges = { " 1 \u301c 999", " 1 \u301c 999", " 0.0 \u301c 10.0",
				" 0.0 \u301c 10.0", "1 \u301c 9999" };
		int[] pickerModes = { 2, 2, 1, 1, 3, 10, 11 };
		// Speeds are offered as magnitudes because their sign holds the direction, which only the
		// rotate button and rotateCcw control.
		float[] currentValues = { this.intervalTime, this.exposure,
				Math.abs(this.speed1), Math.abs(this.speed2), this.shotCount };
		String promptText;
		if (this.editIndex == 5 || this.editIndex == 6) {
			promptText = getString(labels[this.editIndex]);
		} else {
			promptText = getString(labels[this.editIndex]) + "\n"
					+ ranges[this.editIndex] + " "
					+ getString(units[this.editIndex]);
		}
		boolean showClear = (this.editIndex != 5) && (this.editIndex != 6);
		picker.setValueListener(this);
		picker.nightViewColor = this.darkTheme;
		picker.configure(this.popup, promptText, currentValues[this.editIndex],
				showClear);
		picker.show(pickerModes[this.editIndex], anchor, inflater, resources);
	}

	/**
	 * Clamps the picked value to its field's range, showing a toast when it had to, then relabels
	 * that button and redraws the graph and the total angle. An editIndex outside 0 to 4 changes
	 * nothing but still redraws.
	 */
	@Override
	public void onValueSelected(float value) {
		switch (this.editIndex) {
		case 0:
			this.intervalTime = value;
			// A value below 1, including 0, becomes 1 before the upper bound is checked.
			if (value < 1.0f) {
				this.intervalTime = 1.0f;
				Toast.makeText(this, R.string.error_intvl, Toast.LENGTH_SHORT).show();
			}
			if (this.intervalTime > 999.0f) {
				this.intervalTime = 999.0f;
				Toast.makeText(this, R.string.error_intvl, Toast.LENGTH_SHORT).show();
			}
			this.intervalButton.setText(getString(R.string.button_name_time)
					+ String.format(" %1$.0f ", this.intervalTime)
					+ getString(R.string.unit_sec));
			break;
		case 1:
			this.exposure = value;
			if (value < 1.0f) {
				this.exposure = 1.0f;
				Toast.makeText(this, R.string.error_expos, Toast.LENGTH_SHORT).show();
			}
			if (this.exposure > 999.0f) {
				this.exposure = 999.0f;
				Toast.makeText(this, R.string.error_expos, Toast.LENGTH_SHORT).show();
			}
			this.exposureButton.setText(getString(R.string.button_name_time)
					+ String.format(" %1$.0f ", this.exposure)
					+ getString(R.string.unit_sec));
			break;
		case 2:
			this.speed1 = value;
			if (value < 0.0f) {
				this.speed1 = 0.0f;
				Toast.makeText(this, R.string.error_track, Toast.LENGTH_SHORT).show();
			}
			if (this.speed1 > 10.0f) {
				this.speed1 = 10.0f;
				Toast.makeText(this, R.string.error_track, Toast.LENGTH_SHORT).show();
			}
			// The sign comes from rotateCcw, the direction the rotate button shows. speed2 is
			// forced to the same direction.
			if (this.rotateCcw) {
				this.speed1 = -this.speed1;
				this.speed2 = -Math.abs(this.speed2);
			} else {
				this.speed2 = Math.abs(this.speed2);
			}
			this.speed1Button.setText(getString(R.string.button_name_tracking)
					+ String.format(" %1$.1f ", Math.abs(this.speed1))
					+ getString(R.string.unit_bai));
			break;
		case 3:
			this.speed2 = value;
			if (value < 0.0f) {
				this.speed2 = 0.0f;
				Toast.makeText(this, R.string.error_track, Toast.LENGTH_SHORT).show();
			}
			if (this.speed2 > 10.0f) {
				this.speed2 = 10.0f;
				Toast.makeText(this, R.string.error_track, Toast.LENGTH_SHORT).show();
			}
			// speed2 takes speed1's sign, so a pick of 3 while speed1 is -1 stores -3.
			if (this.speed1 < 0.0f) {
				this.speed2 = -Math.abs(this.speed2);
			}
			this.speed2Button.setText(getString(R.string.button_name_tracking)
					+ String.format(" %1$.1f ", Math.abs(this.speed2))
					+ getString(R.string.unit_bai));
			break;
		case 4:
			// The picked value is truncated before clamping, so 12.7 becomes 12 and 0.5 becomes 0,
			// which is then raised to 1.
			this.shotCount = (int) value;
			if (this.shotCount < 1.0f) {
				this.shotCount = 1.0f;
				Toast.makeText(this, R.string.error_number, Toast.LENGTH_SHORT).show();
			}
			if (this.shotCount > 9999.0f) {
				this.shotCount = 9999.0f;
				Toast.makeText(this, R.string.error_number, Toast.LENGTH_SHORT).show();
			}
			this.shotsButton.setText(String.format("%1$d ", (int) this.shotCount)
					+ getString(R.string.unit_number));
			break;
		}
		drawTimelineGraph(graphImage);
		updateTotalAngle();
	}

	/**
	 * Order matters here: window features are requested before setContentView, the display size is
	 * read before any bitmap is built, and the extras are loaded before the buttons are labelled.
	 * updateTotalAngle and applyThemeColors run last because they need every view field assigned.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.englishUi = 1;
		this.notJapanese = true;
		if (Locale.getDefault().equals(Locale.JAPAN)) {
			this.notJapanese = false;
			this.englishUi = 0;
		}
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		hideSystemUi();
		this.largeScreen = isTabletLayout();
		// Orientation is read before the activity is locked to portrait, so portrait reflects the
		// orientation it started in.
		this.portrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		Point screenSize = new Point();
		getWindowManager().getDefaultDisplay().getSize(screenSize);
		this.screenWidth = screenSize.x;
		this.screenHeight = screenSize.y;
		setContentView(R.layout.timelapse_dialog);
		this.density = getResources().getDisplayMetrics().density;
		Intent intent = getIntent();
		this.editNo = intent.getIntExtra("EditNo", 1);
		this.intervalTime = intent.getFloatExtra("IntervalTime", 10.0f);
		this.exposure = intent.getFloatExtra("Exposure", 1.0f);
		this.shotCount = intent.getFloatExtra("NumberShut", 60.0f);
		this.speed1 = intent.getFloatExtra("Speed1", 1.0f);
		this.speed2 = intent.getFloatExtra("Speed2", 1.0f);
		this.totalTime = intent.getFloatExtra("TotalTime", 60.0f);
		this.smooth = intent.getBooleanExtra("Smooth", false);
		this.speedNext = intent.getFloatExtra("SpeedNext", 1.0f);
		// The current field value, 0 at this point, is the default, so a missing extra ends up at
		// the 0.2 floor.
		this.brightness = intent.getFloatExtra("Brightness", this.brightness);
		if (this.editNo == 5) {
			this.smooth = false;
		}
		// The direction shown at start comes from the sign of the incoming speed1; zero counts as
		// clockwise.
		this.rotateCcw = this.speed1 < 0.0f;
		applyBrightness();
		float baseTextSize = this.largeScreen ? 22.0f : 18.0f;
		if (this.compact) {
			baseTextSize = 16.0f;
		}
		int accent = Color.rgb(200, 100, 0);
		this.headerImage = (ImageView) findViewById(R.id.imageView1);
		this.currentBitmap = createLabelBitmap(this.screenWidth);
		this.headerImage.setImageBitmap(this.currentBitmap);
		ImageView blackImage = (ImageView) findViewById(R.id.imageView2);
		blackImage.setImageBitmap(createBlackBitmap(this.screenWidth,
				this.screenHeight));
		// Backdrop width is a share of the screen width: in portrait on a small screen, 480 × 0.95
		// = 456 px.
		float bgWidthRatio = this.portrait ? (this.largeScreen ? 0.9f : 0.95f)
				: 0.7f;
		float bgWidth = this.screenWidth * bgWidthRatio;
		ImageView bgLayout = (ImageView) findViewById(R.id.imageLayout);
		bgLayout.setImageBitmap(createBackgroundBitmap(bgWidth,
				this.screenHeight));
		bgLayout.setVisibility(View.INVISIBLE);
		this.closeText = (TextView) findViewById(R.id.textView10);
		styleTextView(this.closeText, baseTextSize, getResources().getString(
				R.string.action_close), true);
		this.closeText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The result must be set before finish so that it reaches the launching activity.
				if (returnResult()) {
					finish();
				}
			}
		});
		this.exposureLabel = (TextView) findViewById(R.id.textView2);
		this.exposureLabel.setTextColor(accent);
		this.exposureLabel.setTextSize(1.2f * baseTextSize);
		this.exposureLabel.setText(getString(R.string.text_name_expos));
		this.exposureButton = (Button) findViewById(R.id.imageButton1);
		this.exposureButton.setTextColor(darkTheme ? accentColor : Color.WHITE);
		this.exposureButton.setTextSize(baseTextSize);
		this.exposureButton.setText(getString(R.string.button_name_time)
				+ String.format(" %1$.0f ", this.exposure)
				+ getString(R.string.unit_sec));
		this.exposureButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showEditPopup(1, v);
			}
		});
		this.speed2Button = (Button) findViewById(R.id.imageButton3);
		this.speed2Button.setTextColor(darkTheme ? accentColor : Color.WHITE);
		this.speed2Button.setTextSize(baseTextSize);
		this.speed2Button.setText(getString(R.string.button_name_tracking)
				+ String.format(" %1$.1f ", Math.abs(this.speed2))
				+ getString(R.string.unit_bai));
		this.speed2Button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showEditPopup(3, v);
			}
		});
		this.intervalLabel = (TextView) findViewById(R.id.textView1);
		this.intervalLabel.setTextColor(accent);
		this.intervalLabel.setTextSize(1.2f * baseTextSize);
		this.intervalLabel.setText(getString(R.string.text_name_intvl));
		this.intervalButton = (Button) findViewById(R.id.imageButton0);
		this.intervalButton.setTextColor(darkTheme ? accentColor : Color.WHITE);
		this.intervalButton.setTextSize(baseTextSize);
		this.intervalButton.setText(getString(R.string.button_name_time)
				+ String.format(" %1$.0f ", this.intervalTime)
				+ getString(R.string.unit_sec));
		this.intervalButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showEditPopup(0, v);
			}
		});
		this.speed1Button = (Button) findViewById(R.id.imageButton2);
		this.speed1Button.setTextColor(darkTheme ? accentColor : Color.WHITE);
		this.speed1Button.setTextSize(baseTextSize);
		this.speed1Button.setText(getString(R.string.button_name_tracking)
				+ String.format(" %1$.1f ", Math.abs(this.speed1))
				+ getString(R.string.unit_bai));
		this.speed1Button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showEditPopup(2, v);
			}
		});
		this.shotsLabel = (TextView) findViewById(R.id.textView3);
		this.shotsLabel.setTextColor(accent);
		this.shotsLabel.setTextSize(1.2f * baseTextSize);
		this.shotsLabel.setText(getString(R.string.text_name_number));
		this.shotsButton = (Button) findViewById(R.id.imageButton4);
		this.shotsButton.setTextColor(darkTheme ? accentColor : Color.WHITE);
		this.shotsButton.setTextSize(baseTextSize);
		this.shotsButton.setText(String.format("%1$d ", (int) this.shotCount)
				+ getString(R.string.unit_number));
		this.shotsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showEditPopup(4, v);
			}
		});
		this.smoothLabel = (TextView) findViewById(R.id.textView11);
		this.smoothLabel.setTextColor(accent);
		this.smoothLabel.setTextSize(1.0f * baseTextSize);
		this.smoothLabel.setText(getString(R.string.text_name_smooth));
		this.smoothButton = (Button) findViewById(R.id.imageButton11);
		this.smoothButton.setTextColor(darkTheme ? accentColor : Color.WHITE);
		this.smoothButton.setTextSize(baseTextSize);
		this.smoothButton.setText(getString(this.smooth ? R.string.action_on
				: R.string.action_off));
		this.smoothButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				smooth = !smooth;
				smoothButton
						.setText(getString(smooth ? R.string.action_on
								: R.string.action_off));
				updateTotalAngle();
			}
		});
		// Block 5 runs without smoothing, so its toggle is hidden as well as forced off above.
		if (this.editNo == 5) {
			this.smoothLabel.setVisibility(View.INVISIBLE);
			this.smoothButton.setVisibility(View.INVISIBLE);
		}
		this.graphImage = (ImageView) findViewById(R.id.imageGraph);
		drawTimelineGraph(graphImage);
		this.angleImage = (ImageView) findViewById(R.id.imageAngle);
		drawAngleDial(angleImage);
		this.rotateButton = (Button) findViewById(R.id.imageButton9);
		this.rotateButton.setTextColor(darkTheme ? accentColor : Color.WHITE);
		this.rotateButton.setTextSize(baseTextSize);
		this.rotateButton
				.setText(this.speed1 >= 0.0f ? getResources().getString(
						R.string.rotate_cw) : getResources().getString(
						R.string.rotate_ccw));
		this.rotateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Both speeds flip together, which keeps their signs in step; a speed1 of 0 counts
				// as clockwise and switches to counterclockwise.
				if (speed1 >= 0.0f) {
					rotateCcw = true;
					speed1 = -Math.abs(speed1);
					speed2 = -Math.abs(speed2);
					rotateButton.setText(getResources().getString(
							R.string.rotate_ccw));
				} else {
					rotateCcw = false;
					speed1 = Math.abs(speed1);
					speed2 = Math.abs(speed2);
					rotateButton.setText(getResources().getString(
							R.string.rotate_cw));
				}
				updateTotalAngle();
			}
		});
		// Stays hidden until animateRotateButton has moved it over the dial, so it never appears
		// at its layout position.
		this.rotateButton.setVisibility(View.INVISIBLE);
		this.totalAngleText = (TextView) findViewById(R.id.textView14);
		this.totalAngleText.setTextColor(accent);
		this.totalAngleText.setTextSize(0.8f * baseTextSize);
		this.totalAngleText.setText(getResources().getString(
				R.string.text_name_totalangle));
		updateTotalAngle();
		applyThemeColors();
	}

	/**
	 * These lifecycle overrides only delegate to the superclass.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * Runs on every focus gain and loss, after layout, so view sizes are real here. The black
	 * overlay is rebuilt to the root's width and its height minus the header's.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		hideSystemUi();
		ImageView headerImage = (ImageView) findViewById(R.id.imageView1);
		RelativeLayout root = (RelativeLayout) findViewById(R.id.relativeLayout1);
		int width = root.getWidth();
		int height = root.getHeight() - headerImage.getHeight();
		ImageView overlay = (ImageView) findViewById(R.id.imageView2);
		overlay.setImageBitmap(createBlackBitmap(width, height));
		animateRotateButton();
	}

	/**
	 * Over 10 ms, moves the rotate button from its layout position so that it is centred
	 * horizontally on the dial and sits at about 60% of the dial's height (height / 1.67), then
	 * shows it. With a 600 px dial and a 200 x 100 button, translationX is 300 - 100 = 200 and
	 * translationY is 359 - 50 ≈ 309.
	 */
	void animateRotateButton() {
		AnimatorSet animatorSet = new AnimatorSet();
		ObjectAnimator xAnim = ObjectAnimator.ofFloat(rotateButton,
				"translationX", 0, angleImage.getWidth() / 2
						- rotateButton.getWidth() / 2);
		ObjectAnimator yAnim = ObjectAnimator.ofFloat(rotateButton,
				"translationY", 0, angleImage.getHeight() / 1.67f
						- rotateButton.getHeight() / 2);
		animatorSet.playTogether(xAnim, yAnim);
		animatorSet.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				super.onAnimationEnd(animation);
				rotateButton.setVisibility(View.VISIBLE);
			}
		});
		animatorSet.setDuration(10).start();
	}
}
