/*
 * Runs an Android screen for planning and starting an interval time-lapse on a WiFi-connected
 * device. The screen edits an interval, an exposure, two tracking speeds and a shot count, and
 * shows the derived total time, total angle, a timeline bar and an angle dial. An edit goes from a
 * button to showParamPopup, then through the ValuePickerPopup callback onValueSelected, which
 * re-runs recalcAngle, applyStartSettings, drawTimeline and updateTotals. onResume starts a 20 ms
 * Timer and onPause cancels it; each tick runs onTimerTick on the UI thread, which drives the
 * connection state machine and feeds device replies to parseCameraReply. All link state lives on
 * the WifiCommandClient instance, and settings persist in SharedPreferences.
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
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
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

/**
 * Most parameter fields are arrays of two slots. Slot 0 holds the values being edited on screen.
 * Slot 1 holds the values last sent to the device or read back from it.
 */
public class TimeLapseEasy extends Activity implements ValuePickerPopup.OnValueSelectedListener {

	private final boolean isDebug = false;
	/**
	 * The timer is created in each onResume and cancelled in onPause. Its task fires every 20 ms,
	 * so every tick count in this class is in units of about 20 ms.
	 */
	private Timer timer;
	/**
	 * Link state such as state, versionKnown, busy, writeError and lastStatus is read and written
	 * directly on this object, so it is shared with any other code that uses
	 * WifiCommandClient.getInstance().
	 */
	private WifiCommandClient connection = WifiCommandClient.getInstance();
    private Bitmap titleBitmap;

    private ImageView titleView;
    private TextView clockText;
    private Button connectButton;
	/**
	 * Records whether connectButton currently shows the connected colour, so refreshConnectColor
	 * only sets the text colour when the link state changes.
	 */
	private boolean highlighted = false;
	/**
	 * The value is 0 when no connect attempt is running. It is 200 while waiting for the device
	 * version after prepareConnection, and 201 during the pause before another prepareConnection.
	 * It is 1 after enableSavedNetwork has failed, and 2 when onPause interrupted phase 1.
	 */
	int connectPhase;
	/**
	 * Counts timer ticks down for connectPhase. For example, 100 ticks at 20 ms is about 2 s, and
	 * 50 ticks is about 1 s.
	 */
	int connectTimer;
	private int highlightColor;
	private int textColor;
	private int configMode = 1;
	/**
	 * Set after onTimerTick has declared a link failure. It stops the sendCount check from firing
	 * again until startRecording clears it.
	 */
	private boolean connectFailed = false;
	/**
	 * Becomes 1 on a link failure. Each tick then increments it, and when it passes 50 (about 1 s)
	 * toggleConnect is retried and the counter goes back to 0.
	 */
	private int reconnectCounter = 0;

	/**
	 * The device run state taken from status replies or set by the play button. A value of 1 means
	 * shooting is running, which makes parseCameraReply poll for status.
	 */
	private int phase;
	/**
	 * Counts parseCameraReply calls while phase is 1. A status query is sent after every 26 calls.
	 */
	private int phaseCounter;
	private int cameraState;
	/**
	 * Only used while connection.busy is set. In that case the connect and play buttons cycle this
	 * value instead of talking to the device.
	 */
	private int playState = 0;
	/**
	 * Seconds reported by the device in its status reply. updateStatusText splits it into a clock
	 * display or a shot count.
	 */
	private float elapsedSeconds;

	private float [] intervalTimes = new float [2];
	private float [] exposureTimes = new float [2];
	private float [] speed1 = new float [2];
	private float [] speed2 = new float [2];
	/**
	 * Only slot 0 is set, once in onCreate, from the sign of the loaded speed1[0]. onValueSelected
	 * case 2 uses it to give the picked speed its sign.
	 */
	private boolean [] reversed= new boolean [2];
	private float [] totalTimes = new float [2];
	private int [] shotCounts = new int [2];
	private float [] totalAngles = new float [2];
	private ImageView angleView;
	/**
	 * When true, recalcAngle treats totalAngle as the target and derives speed1[0], and possibly
	 * intervalTimes[0], from it.
	 */
	private boolean camAngleEnabled;
	private float totalAngle;

    private boolean startTimeEnabled;
    private boolean endTimeEnabled;
    private boolean startTime2Enabled;
	/**
	 * startTime and endTime are HHMM integers. For example, 2130 gives 21 hours (2130/100) and 30
	 * minutes (2130%100), which is 76800 s of the day. startTime2 and endTime2 hold seconds of the
	 * day.
	 */
	private int startTime;
	private int endTime;
	private int startTime2;
	private int endTime2;
	/**
	 * Set when the requested start or end time has already passed. While it is set, updateEndTime
	 * ignores endTime2, and computeStartOffset shows an error toast.
	 */
	private boolean startTimeError;
	private boolean invalidTime;
	/**
	 * The delay in seconds from pressing play to the scheduled start, as returned by
	 * computeStartOffset. updateStatusText counts down from it.
	 */
	private int tmDelay;
	private ProgressBar progressBar;

	private ImageButton lightButton;
	private boolean movieEnabled;
	private int movieLength;
	private int movieFps;
    private boolean clockwise;
    private int selectedParam;

    private Button intervalButton;
    private Button exposureButton;
    private Button trackingButton;
    private Button numberButton;
    private Button speedButton;

    private Button rotateButton;
    private Button playButton;
    private Button settingsButton;

    private boolean tablet;
    private boolean portrait;
    private boolean nightViewColor;
    private float brightness;

    private TextView closeLabel;
    private TextView intervalLabel;
    private TextView exposureLabel;
    private TextView numberLabel;
    private TextView timeLabel;
    private TextView countLabel;
    private TextView totalTimeLabel;
    private TextView totalAngleLabel;
    private TextView endTimeLabel;
    private ImageButton settingsImageButton;
    private ImageView graphView;
    private boolean smallLayout;
    /**
     * The value is 0 when the default locale equals Locale.JAPAN and 1 otherwise. A non-zero value
     * enlarges the timeline text and shrinks the button text in onCreate.
     */
    public int localeIndex = 0;
    private float density = 1;
    /**
     * buildResultIntent compares the current orientation against this value to fill the Rotate
     * extra.
     */
    private Boolean rotateDefault = false;
    private int screenWidth = 480;
    private int screenHeight = 320;
    private boolean resumeAfterReconnect;
    private boolean nikonMode;
	private int ledBrightness;
	private int ledOnTime;
    private int lastSecond;
    private boolean needsRefresh;
    private float customSpeed;
    private float autoGuider;
    private int accentColor = Color.rgb(200, 100, 0);

    private int[] shotStepChoices = new int[] { 5,10,15,20,25,30,35,40,50,60,80,100,120,150,200,250,300,400,500,800,1000,1500,2000 };
    private PopupWindow popupWindow;

    /**
     * Called from onTimerTick when enableSavedNetwork fails. The positive button opens the system
     * WiFi settings screen. Because onPause then moves connectPhase from 1 to 2, returning to this
     * screen retries the connection.
     */
    private void showWifiDialog() {
        // WiFi設定管理画面に誘導するための設定
        new AlertDialog.Builder(this).setTitle(R.string.settings_wifi_title).setMessage(R.string.settings_wifi_ap_polarieu)
                .setPositiveButton(getResources().getString(R.string.action_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface aDialog, int aType) {
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_WIFI_SETTINGS);
                        startActivity(intent);
                    }
                })
                // Negativeで何もしない設定を記述するだけでキャンセルボタンが表示される
                .setNegativeButton(getResources().getString(R.string.action_cancel), null).show();
    }

    /**
     * Copies the edited values in slot 0 into slot 1 and sends slot 1. From then on slot 1 is what
     * the status display and parseSettingsLine use. Block 1 is an immediate start; block 2 is
     * the shooting block that follows a delayed start.
     */
    private void sendShotCommand(int block) {
        // Every shot parameter is copied before the signs are forced below. Because of that, slot
        // 1 always matches what this command carries.
        totalTimes[1] = totalTimes[0];
        intervalTimes[1] = intervalTimes[0];
        exposureTimes[1] = exposureTimes[0];
        speed1[1] = speed1[0];
        speed2[1] = speed2[0];
        shotCounts[1] = shotCounts[0];
        // The rotation direction is encoded only in the sign of the speeds. Whatever sign slot 0
        // had, clockwise decides the sign that is sent.
        if (clockwise) {
            speed1[1] = Math.abs(speed1[1]);
            speed2[1] = Math.abs(speed2[1]);
        }
        else {
            speed1[1] = -Math.abs(speed1[1]);
            speed2[1] = -Math.abs(speed2[1]);
        }
        String command;
        // The field layout depends on protocolLevel, and parseSettingsLine reads back the same
        // three layouts. The cycle field is the interval alone in nikonMode, and the interval plus
        // the exposure otherwise. For example, interval 10 and exposure 1 give a cycle of 11.0.
        if (WifiCommandClient.protocolLevel == 0)
        {
            // Level 0 sends five fields: total, speed1, exposure, cycle and speed2. For example,
            // with 60 shots it sends "1=660.0,1.0,1.0,11.0,0.0" after the command prefix.
            command = Command.$TLBL.getProtocolCommand() + block + "=" + totalTimes[1] + "," + speed1[1] + "," + exposureTimes[1];
            if (nikonMode) {
                command += "," + intervalTimes[1] + "," + speed2[1];
            }
            else {
                command += "," + (intervalTimes[1] + exposureTimes[1]) + "," + speed2[1];
            }
        }
        else if (WifiCommandClient.protocolLevel == 1)
        {
            // Level 1 sends thirteen fields: total, speed2 and exposure, then four identical
            // speed1 and cycle pairs, then 0.0 and the exposure again (3 + 8 + 2).
            // parseSettingsLine expects exactly 13 fields.
            command = Command.$TLBL.getProtocolCommand() + block + "=" + totalTimes[1] + "," + speed2[1] + "," + exposureTimes[1];
            if (nikonMode) {
                String chunk = "," + speed1[1] + "," + intervalTimes[1];
                command += chunk + chunk + chunk + chunk + ",0.0," + exposureTimes[1];
            }
            else {
                String chunk = "," + speed1[1] + "," + (intervalTimes[1] + exposureTimes[1]);
                command += chunk + chunk + chunk + chunk + ",0.0," + exposureTimes[1];
            }
        }
        else
        {
            // Level 2 and above sends fifteen fields: total, speed2, 0.0 and exposure, then three
            // speed1, 0.0 and cycle triples, then 0.0 and the exposure (4 + 9 + 2).
            // parseSettingsLine expects exactly 15 fields.
            command = Command.$TLBL.getProtocolCommand() + block + "=" + totalTimes[1] + "," + speed2[1] + ",0.0," + exposureTimes[1];
            if (nikonMode) {
                String chunk = "," + speed1[1] + "," + 0.0f + "," + intervalTimes[1];
                command += chunk + chunk + chunk + ",0.0," + exposureTimes[1];
            }
            else {
                String chunk = "," + speed1[1] + "," + 0.0f + "," + (intervalTimes[1] + exposureTimes[1]);
                command += chunk + chunk + chunk + ",0.0," + exposureTimes[1];
            }
        }
        connection.enqueueCommand(command);
    }

    /**
     * Fills block 1 with a waiting block whose first field is the delay in seconds and whose
     * speeds are all zero. The play handler enqueues it just before sendShotCommand(2), so block 1
     * waits and block 2 shoots. It always uses the fifteen-field layout. The two branches differ
     * only in the last field, which is 0.0 in nikonMode and 5.0 otherwise.
     */
    private void sendStartCommand(float delay) {
        String command = Command.$TLBL.getProtocolCommand() + "1=" + delay + "," + 0.0f + ",0.0,0.0";
        if (nikonMode) {
            String chunk = ",0.0,0.0," + 5.0f;
            command += chunk + chunk + chunk + ",0.0," + 0.0f;
        }
        else {
            String chunk = ",0.0,0.0," + 5.0f;
            command += chunk + chunk + chunk + ",0.0," + 5.0f;
        }

        connection.enqueueCommand(command);
    }

	/**
	 * Draws a 512-pixel dial on a transparent bitmap. It has a grey disc, a red arc for
	 * totalAngles[0] and 72 tick marks. Canvas angles are measured clockwise from three o'clock,
	 * so a start of 270 puts the arc's origin at the top. A positive angle therefore sweeps
	 * clockwise and a negative one sweeps counter-clockwise.
	 */
	private void drawAngleDial(ImageView view) {
		int dim = 512;
		Bitmap bitmap = Bitmap.createBitmap(dim, dim, Config.ARGB_8888);
		bitmap.eraseColor(Color.argb(0, 0, 0, 0));
		Canvas canvas = new Canvas(bitmap);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(Color.rgb(80, 80, 80));
		paint.setStrokeWidth(1);
		paint.setStyle(Style.FILL_AND_STROKE);
		canvas.drawCircle (dim/2, dim/2, dim/2, paint);

		// The 7-pixel inset keeps the 15-pixel arc stroke inside the bitmap edge.
		RectF rectF = new RectF(7, 7, dim-7, dim-7);
		paint.setColor(Color.RED);
		paint.setStyle(Style.STROKE);
		paint.setStrokeWidth(15);
		canvas.drawArc(rectF, 270, totalAngles[0], false, paint);

		paint.setStrokeWidth(1);
		// Draws one tick every 5 degrees. Even ticks start at radius 170 and are 70 long, and odd
		// ticks start at 200 and are 40 long, so every tick ends at radius 240.
		for (int i = 0; i < 72; i++) {
			int c = (i&1) == 0 ? 70 : 40;
			int r = (i&1) == 0 ? 170 : 200;
            float x0 = (float) (r * Math.cos(Math.toRadians(i * 5)));
            float y0 = (float) (r * Math.sin(Math.toRadians(i * 5)));
            float x1 = (float) ((r + c) * Math.cos(Math.toRadians(i * 5)));
            float y1 = (float) ((r + c)* Math.sin(Math.toRadians(i* 5)));
            // Tick 54 lies at 270 degrees, the top of the dial where the arc starts, so it is
            // drawn in red.
            if (i == 54) {
                paint.setColor(Color.RED);
            }
            else {
                paint.setColor(Color.WHITE);
            }
			canvas.drawLine(dim/2 + x0, dim/2 + y0, dim/2 + x1, dim/2 + y1, paint);
		}

        Bitmap directionBitmap = null;
        // The direction icon is drawn only for a non-zero angle. A zero angle leaves the centre
        // empty.
        if (totalAngles[0] > 0) {
            directionBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.dir_cw_256);
        }
        else if (totalAngles[0] < 0) {
            directionBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.dir_ccw_256);
        }
        if (directionBitmap != null) {
            // Scales the icon into the central 256-pixel square, from 128 to 384 on each axis.
            canvas.drawBitmap(directionBitmap, new Rect(0, 0, directionBitmap.getWidth(), directionBitmap.getHeight()),
                    new Rect(128, 128, 384, 384), paint);
        }
		view.setImageBitmap(bitmap);
	}

    /**
     * Called once at the end of onCreate, after every view field has been assigned. It re-renders
     * the title bar and sets one text colour and one background across all buttons and labels,
     * depending on nightViewColor.
     */
    private void applyColors() {
        highlightColor = Color.YELLOW;
        textColor = nightViewColor ? accentColor : Color.WHITE;

        titleBitmap = renderTitleBar(screenWidth);
        titleView.setImageBitmap(titleBitmap);

        closeLabel.setTextColor(textColor);
        connectButton.setTextColor(textColor);
        connectButton.setBackground(nightViewColor ? getResources().getDrawable(R.drawable.rectangle_selector) : getResources().getDrawable(R.drawable.rectangle_w_selector));
        intervalButton.setTextColor(textColor);
        intervalButton.setBackground(nightViewColor ? getResources().getDrawable(R.drawable.rectangle_selector) : getResources().getDrawable(R.drawable.rectangle_w_selector));
        exposureButton.setTextColor(textColor);
        exposureButton.setBackground(nightViewColor ? getResources().getDrawable(R.drawable.rectangle_selector) : getResources().getDrawable(R.drawable.rectangle_w_selector));
        speedButton.setTextColor(textColor);
        speedButton.setBackground(nightViewColor ? getResources().getDrawable(R.drawable.rectangle_selector) : getResources().getDrawable(R.drawable.rectangle_w_selector));
        trackingButton.setTextColor(textColor);
        trackingButton.setBackground(nightViewColor ? getResources().getDrawable(R.drawable.rectangle_selector) : getResources().getDrawable(R.drawable.rectangle_w_selector));
        numberButton.setTextColor(textColor);
        numberButton.setBackground(nightViewColor ? getResources().getDrawable(R.drawable.rectangle_selector) : getResources().getDrawable(R.drawable.rectangle_w_selector));
        playButton.setTextColor(textColor);
        playButton.setBackground(nightViewColor ? getResources().getDrawable(R.drawable.rectangle_selector) : getResources().getDrawable(R.drawable.rectangle_w_selector));
        rotateButton.setTextColor(textColor);
        rotateButton.setBackground(nightViewColor ? getResources().getDrawable(R.drawable.rectangle_selector) : getResources().getDrawable(R.drawable.rectangle_w_selector));
        settingsButton.setTextColor(textColor);
        settingsButton.setBackground(nightViewColor ? getResources().getDrawable(R.drawable.rectangle_selector) : getResources().getDrawable(R.drawable.rectangle_w_selector));
        clockText.setTextColor(textColor);
        intervalLabel.setTextColor(textColor);
        exposureLabel.setTextColor(textColor);
        numberLabel.setTextColor(textColor);
        timeLabel.setTextColor(textColor);
        countLabel.setTextColor(textColor);
        endTimeLabel.setTextColor(textColor);
        totalTimeLabel.setTextColor(textColor);
        totalAngleLabel.setTextColor(textColor);
    }

	/**
	 * Called on every tick, so it follows connection.isConnected(). The highlighted flag limits
	 * updates to the moments the state flips.
	 */
	private void refreshConnectColor() {
		if (!connection.isConnected()) {
			if (highlighted) {
                connectButton.setTextColor(nightViewColor ? accentColor : Color.WHITE);
				highlighted = false;
			}
		}
		else {
            if (!highlighted) {
                connectButton.setTextColor(Color.rgb(200, 200, 0));
                highlighted = true;
            }
		}
	}

    /**
     * The immersive flags can be cleared by the system. They are applied again after each
     * onActivityResult and each focus change.
     */
    private void hideSystemBars() {
        View decorView = getWindow().getDecorView();
        int uiOption = 0;
        uiOption |= View.SYSTEM_UI_FLAG_IMMERSIVE;
        uiOption |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        uiOption |= View.SYSTEM_UI_FLAG_FULLSCREEN;
        decorView.setSystemUiVisibility(uiOption);
    }

    /**
     * Builds an 840x225 bitmap with three 75-pixel rows. The first row holds the time labels (0,
     * the exposure and the cycle), the second holds the exposure bar, and the third holds the
     * interval bar. The bars are sized by the exposure's share of one cycle.
     */
    private void drawTimeline(ImageView view) {
        // In nikonMode the interval already covers the whole cycle, so it is the divisor.
        // Otherwise the cycle is the interval plus the exposure. For example, interval 10 and
        // exposure 1 give 1/11 ≈ 0.091.
        float exposureShare = nikonMode ? exposureTimes[0] / (intervalTimes[0]) : exposureTimes[0] / (intervalTimes[0] + exposureTimes[0]);
        int panelWidth = 840;
        // Continuing the example, 0.091 × 840 gives shutWidth 76 and intvlWidth 764. The minimum
        // of 1 keeps the width passed to createBitmap positive for tiny exposures.
        int shutWidth = Math.max(1, (int)(exposureShare * panelWidth));
        int intvlWidth = panelWidth - shutWidth;
        float size = localeIndex > 0 ? 50 : 38;
        Bitmap bitmapShut = Bitmap.createBitmap(shutWidth, 75, Config.ARGB_8888);
        bitmapShut.eraseColor(Color.rgb(120, 160, 80));
        Canvas canvasShut = new Canvas(bitmapShut);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setTextSize(size);
        paint.setColor(Color.rgb(0, 0, 0));
        canvasShut.drawText(getResources().getString(R.string.button_name_expos), 20, 50, paint);
        // The interval bar's width and its x offset on the final bitmap.
        int intervalBarWidth = nikonMode ? panelWidth : intvlWidth;
        // In nikonMode the interval bar spans the full panel from x = 0, because the interval
        // contains the exposure. Otherwise it starts where the exposure bar ends.
        int intervalBarLeft = nikonMode ? 0 : shutWidth;
        Bitmap bitmapIntvl = Bitmap.createBitmap(intervalBarWidth, 75, Config.ARGB_8888);
        bitmapIntvl.eraseColor(Color.rgb(200, 120, 20));
        Canvas canvasIntvl = new Canvas(bitmapIntvl);
        Paint paintIntvl = new Paint();
        paintIntvl.setAntiAlias(true);
        paintIntvl.setTextSize(size);
        paintIntvl.setColor(Color.rgb(0, 0, 0));
        int intervalTextWidth = (int) paintIntvl.measureText(getResources().getString(R.string.text_name_intvltime));
        // Outside nikonMode, a bar too narrow for the text plus 30 pixels of margin gets its label
        // right-aligned 10 pixels from the bar's end. Any other bar gets the label 20 pixels from
        // its left. In the example, 764 pixels is wide enough, so the label goes at 20.
        int intervalTextLeft = !nikonMode && intervalBarWidth <= intervalTextWidth + 10 + 20 ? intervalBarWidth - intervalTextWidth - 10 : 20;
        canvasIntvl.drawText(getResources().getString(R.string.text_name_intvltime), intervalTextLeft, 50, paintIntvl);
        Bitmap bitmap = Bitmap.createBitmap(840, 225, Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(0, 0, 0));
        Canvas canvas = new Canvas(bitmap);
        Paint paint2 = new Paint();
        paint2.setAntiAlias(true);
        paint2.setStyle(Style.FILL_AND_STROKE);
        paint2.setColor(Color.rgb(200, 120, 80));
        canvas.drawLine(0, 0, 0, 75, paint2);
        canvas.drawLine(panelWidth-1, 0, panelWidth-1, 150, paint2);
        canvas.drawLine((float)shutWidth, 0, (float)shutWidth, 75, paint2);
        paint2.setTextSize(50);
        int zeroWidth = (int) paint2.measureText("0");
        int exposureTextWidth = (int) paint2.measureText(String.format("%1$.1fs", exposureTimes[0]));
        String cycleText = String.format("%1$.1fs", nikonMode ? intervalTimes[0] : intervalTimes[0] + exposureTimes[0]);
        int cycleTextWidth = (int) paint2.measureText(cycleText);
        // The "0" label is drawn only when it fits inside the exposure bar with 10 pixels on each
        // side.
        if (zeroWidth + 10 + 10 < shutWidth) {
            canvas.drawText("0", 10, 50, paint2);
        }
        int cycleTextLeft = panelWidth - cycleTextWidth - 10;
        // The exposure value is skipped when the bar boundary reaches the cycle label. In the left
        // half of the panel (below 420) the value goes right of the boundary, and otherwise left
        // of it.
        if (shutWidth < cycleTextLeft) {
            int exposureTextLeft = shutWidth < 420 ? shutWidth + 10 : shutWidth - exposureTextWidth - 10;
            canvas.drawText(String.format("%1$.1fs", exposureTimes[0]), exposureTextLeft, 50, paint2);
        }
        canvas.drawText(cycleText, cycleTextLeft, 50, paint2);
        int top = 75;
        // Each row first draws its label in the bar colour on black, then draws the bar bitmap
        // over it. Where a bar is short, the part of the label past the bar's end stays visible,
        // and the black label inside the bitmap shows on the bar.
        for (int j = 0; j < 2; j++)
        {
            paint2.setTextSize(size);
            if (j == 0) {
                paint2.setColor(Color.rgb(120, 160, 80));
                canvas.drawText(getResources().getString(R.string.button_name_expos), 20, top + 50, paint2);
            }
            else
            {
                paint2.setColor(Color.rgb(200, 120, 20));
                canvas.drawText(getResources().getString(R.string.text_name_intvltime), panelWidth - intervalTextWidth - 10, 200, paint2);
            }
            if (j == 0) {
                canvas.drawBitmap(bitmapShut, 0, 75, paint2);
            }
            else {
                canvas.drawBitmap(bitmapIntvl, intervalBarLeft, 150, paint2);
            }
            top += 75;
        }
        view.setImageBitmap(bitmap);
    }

	/**
	 * Centres the progress spinner over the given button with a 5 ms translation and makes it
	 * visible when the animation ends. startRecording hides it again, as does an LED reply in
	 * parseCameraReply.
	 */
	private void animateProgressTo(Button button) {
		float left = button.getLeft() + (button.getWidth() -
				progressBar.getWidth()) / 2;
		float top = button.getTop() + (button.getHeight() -
				progressBar.getHeight()) / 2;
		AnimatorSet set = new AnimatorSet();
		set.playTogether(
				ObjectAnimator.ofFloat(progressBar, "translationX", progressBar.getLeft(), left),
				ObjectAnimator.ofFloat(progressBar, "translationY", progressBar.getTop(), top));
		set.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				super.onAnimationEnd(animation);
				progressBar.setVisibility(View.VISIBLE);
			}
		});
		set.setDuration(5).start();
	}

    private void applyBrightness() {
        WindowManager.LayoutParams params = getWindow().getAttributes();
        // Brightness is clamped to at least 0.2. The clamp is written back to the field, so the
        // clamped value is what savePrefs and buildResultIntent pass on.
        if (brightness < 0.2f) {
            brightness = 0.2f;
        }
        params.screenBrightness = brightness;
        getWindow().setAttributes(params);
    }

	/**
	 * Recomputes the slot-0 totals and their labels, and applies clockwise to the slot-0 speed
	 * signs first. Many handlers call it last, so a sign chosen elsewhere is overridden by
	 * clockwise here.
	 */
	private void updateTotals() {
        if (clockwise) {
            speed1[0] = Math.abs(speed1[0]);
            speed2[0] = Math.abs(speed2[0]);
        }
        else {
            speed1[0] = -Math.abs(speed1[0]);
            speed2[0] = -Math.abs(speed2[0]);
        }
        // 総撮影時間
        float duration = (exposureTimes[0] + intervalTimes[0]) * shotCounts[0];
		// The duration is split into clock parts. 660 s gives 11 minutes and 0 seconds, then 0
		// hours and 11 minutes, which displays as 0:11:00.
		int hour = (int) duration;
		int minute = hour/60;
		int second = hour-minute*60;
		hour = minute/60;
		minute = minute-hour*60;        
		// The cast drops fractions, so totalTimes holds whole seconds in a float.
		totalTimes[0] = (int) duration;
		totalTimeLabel.setText(
				getString(R.string.text_name_totaltime) + String.format(": %1$d:%2$02d:%3$02d ", hour, minute, second));
		
		// 総移動角度
        double angle = intervalTimes[0] * 0.004166666666666667 * speed1[0] + exposureTimes[0] * 0.004166666666666667 * speed2[0];
		totalAngles[0] = (float) angle * shotCounts[0];
		drawAngleDial(angleView);
		totalAngleLabel.setText(getString(R.string.text_name_totalangle) +				
	        	String.format(": %1$.1f ", totalAngles[0]) + 
	        	getString(R.string.unit_angle));
	}

    /**
     * Puts dash placeholders into the run-status labels. It is used on disconnect and on link
     * failure, and it restores the normal count colour that a failure turns red.
     */
    private void resetStatusLabels() {
        timeLabel.setText(getResources().getString(R.string.text_name_time) + ": " + "-:--:--.-");
        countLabel.setText(getResources().getString(R.string.button_name_number) + ": --" + getResources().getString(R.string.unit_number));
        countLabel.setTextColor(nightViewColor ? accentColor : Color.WHITE);
        endTimeLabel.setText(getResources().getString(R.string.text_name_time_end) + ":  "  + "-:--:--");
    }

    private void styleTextView(TextView view, float size, String label, boolean clickable) {
        view.setTextSize(size);
        view.setTextColor(nightViewColor ? accentColor : Color.WHITE);
        view.setText(label);
        view.setBackgroundResource(R.drawable.dialog_stateful);
        if (clickable) {
            view.setClickable(true);
        }
    }

    /**
     * With no schedule, with a negative endTime2, or with a start error, acceptAny chooses between
     * showing now plus the run length and showing dashes. The play handler passes true, and
     * applyStartSettings passes false. Otherwise the label shows endTime2.
     */
    private void updateEndTime(boolean acceptAny) {
        if (!startTimeEnabled && !endTimeEnabled || endTime2 < 0 || startTimeError) {
            // 開始時間未設定の場合の処理
            if (acceptAny) {
                // The first argument is ignored when the second is true, so this is simply the
                // current second of the day. For example, at 21:00:00 (75600) with a 660-second
                // run the label shows " 21:11:00".
                int seconds = secondsOfDay(0, true);
                int endSeconds = seconds + (int)((exposureTimes[0] + intervalTimes[0]) * shotCounts[0]);
                endTimeLabel.setText(getResources().getString(R.string.text_name_time_end) + ":  " + formatClock(endSeconds));
            }
            else {
                endTimeLabel.setText(getResources().getString(R.string.text_name_time_end) + ":  " + "-:--:--");
            }
        }
        else
        {
            endTimeLabel.setText(getResources().getString(R.string.text_name_time_end) + ":  " + formatClock(endTime2));
        }
        endTimeLabel.setTextColor(textColor);
    }

    /**
     * Fills timeLabel and countLabel from the device status, using the slot-1 values that were
     * actually sent.
     */
    private void updateStatusText () {
        int totalSeconds = (int)elapsedSeconds;
        // For example, 3725.5 s splits into 1 hour and 2 minutes with 5.5 s left, which displays
        // as 1:02:05.5.
        int hours = totalSeconds / 3600;
        int mins = (totalSeconds - hours * 3600) / 60;
        float secs = elapsedSeconds - mins * 60 - hours * 3600;
        // During a delayed start, meaning the camera is waiting or the run is stopped with a state
        // of 2 or more, the labels show the scheduled start and the seconds left before it
        // (tmDelay minus elapsed).
        if (startTime2Enabled && (cameraState == 1 || (phase == 0 && cameraState >= 2))) {
            timeLabel.setText(getResources().getString(R.string.text_name_time_start) + ":" +  formatClock(startTime2));
            countLabel.setText(getResources().getString(R.string.text_name_time_start2) + (phase == 0 ? ": --" : (": " + String.format("  %1$d", (int)(tmDelay - elapsedSeconds)))) + getResources().getString(R.string.unit_sec));
        }
        else
        {
            timeLabel.setText(getResources().getString(R.string.text_name_time) + ":" +  String.format("  %1$d:%2$02d:%3$04.1f", hours, mins, secs));
            float duration = nikonMode ? intervalTimes[1] : intervalTimes[1] + exposureTimes[1];
            // The shot number is the count of whole cycles plus one if the current cycle has
            // passed its exposure. For example, with a cycle of 11, an exposure of 1 and 25 s
            // elapsed, there are 2 whole cycles, and the 3 s remainder is above 1, so it shows 3.
            int shots = (int)(elapsedSeconds / duration);
            float seconds = elapsedSeconds - shots * duration;
            if (seconds > exposureTimes[1]) {
                shots++;
            }
            countLabel.setText(getResources().getString(R.string.button_name_number) + ":" + String.format("  %1$d/%2$d", shots, shotCounts[1]));
        }
    }

    /**
     * Opens the value picker for one parameter. The selectors 0 to 4 mean interval, exposure,
     * speed1, speed2 and shot count, and the same index picks the title, unit, range text, mode
     * and current value. selectedParam is stored so onValueSelected knows which field the picked
     * value belongs to.
     */
    private void showParamPopup(int paramSelector, View view) {
        selectedParam = paramSelector;
        ValuePickerPopup picker = new ValuePickerPopup();
        LayoutInflater inflater = getLayoutInflater();
        Resources res = getResources();
        popupWindow = new PopupWindow(this);
        int [] titleRes = new int [] { R.string.text_name_intvl, R.string.button_name_expos, R.string.text_name_tracking, R.string.text_name_tracking2, R.string.button_name_number};
        int [] unit = new int [] { R.string.unit_sec, R.string.unit_sec, R.string.unit_bai, R.string.unit_bai, R.string.unit_number};
        // The range text is shown in the title only. The actual limits are enforced by clamping in
        // onValueSelected.
        String [] minMax = new String [] { " 1 〜 999", " 1 〜 999", " 0.0 〜 10.0", " 0.0 〜 10.0", "1 〜 9999"};
        int [] modes = new int [] { 2, 2, 1, 1, 3, 10, 11};
        // Speeds are offered as magnitudes. onValueSelected restores the sign from reversed[0] or
        // from speed1[0].
        float[] values = new float[] { intervalTimes[0], exposureTimes[0], Math.abs(speed1[0]), Math.abs(speed2[0]), (float)shotCounts[0]};
        String title = selectedParam == 5 || selectedParam == 6 ?
                getString(titleRes[selectedParam]) :
                getString(titleRes[selectedParam]) + "\n" + minMax[selectedParam] + " " + getString(unit[selectedParam]);
        boolean showClear = selectedParam == 5 || selectedParam == 6 ? false : true;
        picker.setValueListener(this);
        picker.nightViewColor = nightViewColor;
        picker.configure(popupWindow, title, values[selectedParam], showClear);
        picker.show(modes[selectedParam], view, inflater, res);
    }

    /**
     * Checks the scheduled start or end time against the clock, and sets endTime2 or startTime2
     * and the labels. It clears startTimeError first, so every call re-evaluates the schedule.
     */
    private void applyStartSettings() {
        startTimeError = false;
        int duration = (int) ((exposureTimes[0] + intervalTimes[0]) * shotCounts[0]);
        if (startTimeEnabled) {
            // 開始時刻設定タイプの処理
            int ts = (startTime / 100) * 3600 + (startTime % 100) * 60;
            int now = secondsOfDay(ts, false);
            int up = ts + duration;
            if (up < now) {
                Toast.makeText(this, R.string.error_starttime_error, Toast.LENGTH_LONG).show();
                startTimeError = true;
            }
            else {
                startTime2Enabled = true;
            }
            endTime2 = up;
            updateEndTime(false);
            timeLabel.setText(getResources().getString(R.string.text_name_time_start)
                    + ":  "
                    + String.format("%1$d:%2$02d:%3$02d", startTime/100, startTime % 100, 0));
        }
        else {
            if (endTimeEnabled) {
                // 終了時刻設定タイプの処理
                int end = (endTime / 100) * 3600 + (endTime % 100) * 60;
                int now = secondsOfDay(end, false);
                // In end-time mode the start is the end minus the run length. For example, endTime
                // 2200 (79200) minus 660 gives 78540, and it is an error if that is before now.
                int up = (endTime / 100) * 60*60 + (endTime % 100) * 60 - duration;
                if (up < now) {
                    Toast.makeText(this, R.string.error_starttime_error, Toast.LENGTH_LONG).show();
                    startTimeError = true;
                }
                else {
                    startTime2Enabled = true;
                }
                startTime2 = up;
                timeLabel.setText(getResources().getString(R.string.text_name_time_start)
                        + ":  "
                        + formatClock(startTime2));
                endTime2 = (endTime / 100) * 3600 + (endTime % 100) * 60;
            }
            else
            {
                updateStartLabel();
            }
            updateEndTime(false);
        }
    }

    /**
     * Shows the planned start without checking it against the clock, as applyStartSettings does
     * when neither schedule mode is on.
     */
    private void updateStartLabel() {
        if (startTimeEnabled) {
            timeLabel.setText(getResources().getString(R.string.text_name_time_start)
                    + ":  "
                    + String.format("%1$d:%2$02d:%3$04.1f", startTime/100, startTime % 100, 0));
        }
        else if (endTimeEnabled) {
            if (startTime2Enabled) {
                timeLabel.setText(getResources().getString(R.string.text_name_time_start)
                        + ":  "
                        + formatClock(startTime2));
            }
            else {
                timeLabel.setText(getResources().getString(R.string.text_name_time_start) + ":  " + "-:--:--");
            }
        }
        else {
            timeLabel.setText(getResources().getString(R.string.text_name_time) + ":  " + "-:--:--");
        }
        endTimeLabel.setTextColor(textColor);
    }

    /**
     * Handles the connect button. While connection.busy is set it only toggles the play button. In
     * state 2 it tears the link down. If the version is known it starts directly. Otherwise it
     * starts the connect sequence that onTimerTick continues.
     */
    private void toggleConnect() {
        if (connection.busy) {
            if (playState > 0) {
                playButton.setVisibility(View.INVISIBLE);
                playState = 0;
            }
            else {
                playButton.setVisibility(View.VISIBLE);
                playButton.setText("▶");
                playState = 1;
            }
            return;
        }
        WifiManager manager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Disconnecting clears versionKnown, so the next press goes through the full connect
        // sequence again.
        if (connection.state == 2) {
            if (manager.isWifiEnabled()) {
                connection.resetConnection(manager);
            }
            connection.versionKnown = false;
            connection.state = 0;
            phase = 0;
            playButton.setVisibility(View.INVISIBLE);
            resetStatusLabels();
        }
        else
        {
            if (connection.versionKnown) {
                startRecording();
            }
            else {
                // WiFi接続機能有効の判定
                if (!manager.isWifiEnabled()) {
                    new AlertDialog.Builder(this)
                            .setTitle(getResources().getString(R.string.alertDialog_title))
                            .setMessage(getResources().getString(R.string.settings_wifi_ap_polarieu3))
                            .setPositiveButton(android.R.string.ok, new AlertDialog.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            }).create().show();
                }
                else {
                    connection.prepareConnection(manager);
                    // Hands over to onTimerTick, which waits up to 100 ticks (about 2 s) for the
                    // device version before trying the saved network.
                    connectPhase = 200;
                    connectTimer = 100;
                    animateProgressTo(connectButton);
                }
            }
        }
    }

    /**
     * Runs every 20 ms from the Timer thread and moves all work onto the UI thread, because it
     * touches views. The order matters: failure detection, the reconnect countdown, the connect
     * phases, then reply handling, which runs only when no connect attempt is active.
     */
    private void onTimerTick()
    {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Calendar myCalendar = Calendar.getInstance();
                int seconds = myCalendar.get(Calendar.SECOND);
                // The clock text is rebuilt only when the second changes, not on every 20 ms tick.
                if (lastSecond != seconds) {
                    DateFormat dateFormat = new SimpleDateFormat("H:mm:ss", Locale.ENGLISH);
                    clockText.setText(dateFormat.format(myCalendar.getTime()));
                    lastSecond = seconds;
                }
                connection.tickVersionQuery();
                // By operator precedence, this fires on five or more sends without a first
                // failure, or on any write error, even after an earlier failure.
                if (!connectFailed && connection.sendCount >= 5 || connection.writeError > 0)
                {
                    WifiManager manager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                    connection.resetConnection(manager);
                    connection.reset();
                    connection.state = 0;
                    phase = 0;
                    playButton.setVisibility(View.INVISIBLE);
                    resetStatusLabels();
                    connectButton.setTextColor(Color.RED);
                    countLabel.setText(R.string.ten_connect_error5);
                    countLabel.setTextColor(Color.RED);
                    connectFailed = true;
                    reconnectCounter = 1;
                }
                // Counts about 50 ticks (about 1 s) after a failure, then presses connect on the
                // user's behalf. Because connection.state was set to 0, toggleConnect takes the
                // connect path.
                if (reconnectCounter > 0 && ++reconnectCounter > 50)
                {
                    toggleConnect();
                    reconnectCounter = 0;
                }
                if (connectPhase > 0) {
                    WifiManager manager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                    if (connectPhase == 200) {
                        if (connection.versionKnown) {
                            Log.d("Moon", "updateStarChart: 200");
                            startRecording();
                        }
                        else {
                            // connectTimer keeps decrementing below zero. The equality check
                            // therefore calls enableSavedNetwork exactly once, when the count
                            // reaches 0.
                            if (--connectTimer <= 0) {
                                if (connectTimer == 0) {
                                    if (connection.enableSavedNetwork(TimeLapseEasy.this)) {
                                        // 接続要求があった場合
                                        Toast.makeText(TimeLapseEasy.this, R.string.ten_connect_wait, Toast.LENGTH_SHORT).show();
                                        Log.d("Moon", "connectAccessPoint() True");
                                        connectPhase = 201;
                                        connectTimer = 50;
                                    }
                                    else {
                                        Toast.makeText(TimeLapseEasy.this, R.string.ten_connect_error7, Toast.LENGTH_SHORT).show();
                                        // Phase 1 has no tick handling. It waits until onPause
                                        // turns it into 2 and onResume restarts the cycle at 201,
                                        // for example after the user returns from the WiFi
                                        // settings dialog.
                                        connectPhase = 1;
                                        connectTimer = 500;
                                        Log.d("Moon", "connectAccessPoint() False");
                                        showWifiDialog();
                                    }
                                }
                            }
                        }
                    }
                    else if (connectPhase == 201) {
                        // After the network request, waits 50 ticks (about 1 s), then calls
                        // prepareConnection again and goes back to waiting for the version.
                        if (--connectTimer <= 0) {
                            Log.d("Moon", "setConnect2()");
                            connection.prepareConnection(manager);
                            connectPhase = 200;
                            connectTimer = 100;
                        }
                    }
                }
                refreshConnectColor();
                if (connectPhase == 0) {
                    if (connection.writeError > 0) {
                        // A first write error while connected is handled once. Setting writeError
                        // to 2 keeps this branch from repeating, and resumeAfterReconnect lets the
                        // next status reply restore the stop label.
                        if ((connection.state == 2) && (connection.writeError == 1)) {
                            WifiManager manager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                            if (connection.isConnected()) {
                                connection.checkConnection(manager);
                                Log.d("Moon", "--------------- Reconnect attempt!");
                            }
                            else {
                                Log.d("Moon", "--------------- Reconnect failure!");
                            }
                            connection.reset();
                            connection.writeError = 2;
                            needsRefresh = true;
                            connectTimer = 50;
                            resumeAfterReconnect = true;
                        }
                    }
                    else
                    {
                        // With no write error, pending input is processed first, so that
                        // parseCameraReply can poll a finished reply.
                        connection.processResponse();
                        parseCameraReply();
                    }
                }
            }

        });
    }

    /**
     * Handles at most one device reply per tick. A reply has the form KEY=VALUE, and anything that
     * does not split into exactly two parts is ignored. Number parse errors are caught and shown
     * as a toast, and the state keeps whatever was assigned before the failing field.
     */
    private void parseCameraReply() {
        String str = connection.pollResponse();
        String [] fields;
        if (str != null) {
            try {
                fields = str.split("=");
                if (fields.length == 2) {
                    if (fields[0].equals(Command.$TLSTA.getCommandAt(1))) {
                        // The status reply carries three fields: phase, cameraState and elapsed
                        // seconds.
                        String [] detail = fields[1].split(",");
                        if (detail.length == 3) {
                            phase = Integer.valueOf(detail[0]);
                            needsRefresh = true;
                            cameraState = Integer.valueOf(detail[1]);
                            elapsedSeconds = Float.valueOf(detail[2]);
                            updateStatusText();
                            // A stopped device is recorded as function state 0, and the play
                            // button goes back to start.
                            if (phase == 0) {
                                saveFunctionState(0);
                                playButton.setText("▶");
                            }
                            // Only the first status after startRecording or a reconnect switches
                            // the button to stop for a running device. Later replies leave the
                            // label alone.
                            if (resumeAfterReconnect) {
                                if (phase == 1) {
                                    phaseCounter = 0;
                                    playButton.setText("■");
                                }
                                resumeAfterReconnect = false;
                            }
                        }
                    }
                    else if (fields[0].equals(Command.$TLCNF.getProtocolCommand())) {
                        configMode = Integer.valueOf(fields[1]);
                    }
                    else if (fields[0].equals(Command.$TLBL.getProtocolCommand() + "1")) {
                        // Block 1 is the shooting block only without a delayed start, and block 2
                        // only with one. Accepting just the matching key keeps the waiting block's
                        // zero speeds out of slot 1.
                        if (!startTime2Enabled) {
                            parseSettingsLine(fields[1]);
                        }
                    }
                    else if (fields[0].equals(Command.$TLBL.getProtocolCommand() + "2")) {
                        if (startTime2Enabled) {
                            parseSettingsLine(fields[1]);
                        }
                    }
                    else if (fields[0].equals(Command.$SYLED.getProtocolCommand())) {
                        String[] ledValues = fields[1].split(",");
                        if (ledValues.length == 2) {
                            ledBrightness = Integer.valueOf(ledValues[0]);
                            ledOnTime = Integer.valueOf(ledValues[1]);
                            // The LED settings reply comes after the queries that startRecording
                            // sends, so it hides the connect spinner.
                            progressBar.setVisibility(View.INVISIBLE);
                        }
                    }
                    else if (fields[0].equals(Command.$CSSPD.getProtocolCommand())) {
                        customSpeed = Float.valueOf(fields[1]);
                    }
                }
            }
            catch (Exception e)
            {
                Toast.makeText(this, R.string.fifi_command_error, Toast.LENGTH_LONG).show();
            }
        }
        // While running, every 26th call queues a status query. At one call per 20 ms tick that is
        // about every 0.5 s.
        if (phase == 1)
        {
            if (++phaseCounter > 25)
            {
                phaseCounter = 0;
                connection.enqueueCommand(Command.$TLSTA.getProtocolCommand() + "?");
                needsRefresh = false;
            }
        }
    }

    /**
     * In fixed-angle mode, solves speed1[0] so that the shots add up to totalAngle, with the sign
     * taken off during the arithmetic and put back afterwards. It returns false only when the
     * exposures alone already use up the per-shot angle. It then refreshes totals, the timeline
     * and the title in both modes.
     */
    private boolean recalcAngle() {
        boolean succeeded = true;
        if (camAngleEnabled) {
            boolean negative = totalAngle < 0;
            if (negative) {
                totalAngle = Math.abs(totalAngle);
            }
            double degreesPerSecond = 0.004177916666666667;
            // The angle left per shot for the interval is the target divided by the shots, minus
            // what the exposure turns. For example, 30 degrees over 60 shots with speed2 0 leaves
            // 0.5.
            float speed = (float) (totalAngle / shotCounts[0] - exposureTimes[0] * degreesPerSecond * Math.abs(speed2[0]));
            // The calculation continues after this error, so the caller restores totalAngle if
            // needed.
            if (speed <= 0) {
                Toast.makeText(this, R.string.error_camangle_too_short,
                        Toast.LENGTH_LONG).show();
                succeeded = false;
            }
            float save = speed1[0];
            // With interval 10, 0.5 / (10 × 0.0041779) ≈ 11.97, which is above the cap. speed1 is
            // then held at 10, and the interval is solved instead: 0.5 / (10 × 0.0041779) ≈ 11.97
            // s.
            speed1[0] = (float) (speed / (Math.abs(intervalTimes[0])*degreesPerSecond));
            if (speed1[0] > 10.0f) {
                speed1[0] = 10.0f;
                intervalTimes[0] = (float) (speed / (Math.abs(10.0f)*degreesPerSecond));
            }
            speed1[0] = Math.abs(speed1[0]);
            speed2[0] = Math.abs(speed2[0]);
            // clockwise is derived from the target's sign, so the updateTotals call that follows
            // keeps these signs.
            clockwise = true;
            if (negative) {
                totalAngle = -totalAngle;
                speed1[0] = -speed1[0];
                speed2[0] = -speed2[0];
                clockwise = false;
            }

            updateTotals();
            drawTimeline(graphView);

            titleBitmap = renderTitleBar(screenWidth);
            titleView.setImageBitmap(titleBitmap);

            invalidTime = false;
            int color = textColor;
            // An interval outside 1.5 to 999 s is shown as infinite in red, and speed1 goes back
            // to its value before the solve. The interval itself keeps the solved value.
            if (!(intervalTimes[0] <= 999 && intervalTimes[0] >= 1.5f)) {
                speed1[0] = save;
                intervalButton.setText(getString(R.string.button_name_time) + " ∞ "
                        + getString(R.string.unit_sec));
                invalidTime = true;
                color = Color.RED;
            }
            else {
                intervalButton.setText(getString(R.string.button_name_time) + String.format(" %1$.0f ", intervalTimes[0]) + getString(R.string.unit_sec));
                speedButton.setText(getString(R.string.button_name_tracking)
                        + String.format(" %1$.1f ", Math.abs(speed1[0]))
                        + getString(R.string.unit_bai));
                if (intervalTimes[0] <= 0) {
                    invalidTime = true;
                    color = Color.RED;
                }
            }
            intervalButton.setTextColor(color);

            Log.d("Moon", "Total:" + totalAngle + ", " + intervalTimes[0]);
            // In fixed-angle mode the direction comes from the sign of the angle, so the rotate
            // button is hidden.
            rotateButton.setVisibility(View.INVISIBLE);
        }
        else {
            updateTotals();
            drawTimeline(graphView);
            titleBitmap = renderTitleBar(screenWidth);
            titleView.setImageBitmap(titleBitmap);
            rotateButton.setVisibility(View.VISIBLE);
        }
        return succeeded;
    }

    /**
     * Returns the seconds from now until the scheduled start, or 0 if there is no schedule or it
     * has passed. A positive result makes the play handler send a waiting block first. It also
     * sets startTime2Enabled and, in start-time mode, startTime2.
     */
    private int computeStartOffset() {
        int value = 0;
        if (startTime2Enabled || startTimeEnabled) {
            // The day shift of now is judged against the target used below: in end-time mode that
            // is startTime2, not the start-time field.
            int stTime1 = startTimeEnabled ? (startTime / 100) * 3600 + (startTime % 100) * 60 : startTime2;
            int nTime = secondsOfDay(stTime1, false);
            int stTime2;
            if (startTimeEnabled) {
                // The HHMM value is converted to seconds through minutes. For example, 2130 gives
                // 21 × 60 + 30 = 1290 minutes, which is 77400 s… correction to the arithmetic:
                // 1290 × 60 = 77400 s, and at 21:10:00 (76200) the delay is 1200 s.
                stTime2 = (startTime / 100) * 60 + (startTime % 100);
                stTime2 *= 60;
                startTime2 = stTime2;
            }
            else {
                stTime2 = startTime2;
            }
            if (stTime2 > nTime) {
                startTime2Enabled = true;
                value = stTime2 - nTime;
            }
            else {
                startTimeError = true;
                startTime2Enabled = false;
            }
        }
        else
        {
            startTime2Enabled = false;
        }
        // The toast appears whenever startTimeError is set, including when applyStartSettings set
        // it earlier.
        if (startTimeError) {
            Toast.makeText(this, R.string.error_starttime_error2, Toast.LENGTH_LONG).show();
        }
        return value;
    }

    /**
     * Reads both slots under keys ending in 0 and 1, with defaults of interval 10, exposure 1,
     * speed1 1, speed2 0 and 60 shots. The schedule and fixed-angle flags are read but then forced
     * off, so each launch starts without them.
     */
    private void loadPrefs() {
        SharedPreferences pref = getSharedPreferences("TimeLapseEasy", Context.MODE_PRIVATE);
        for (int i = 0; i < 2; i++) {
            String n = String.format("%1$d", i);
            intervalTimes[i] = pref.getFloat("IntervalTime" + n, 10);
            exposureTimes[i] = pref.getFloat("Exposure" + n, 1);
            speed1[i] = pref.getFloat("Speed1" + n, 1);
            speed2[i] = pref.getFloat("Speed2" + n, 0);
            totalTimes[i] = pref.getFloat("TotalTime" + n, 60);
            totalAngles[i] = pref.getFloat("TotalAngle" + n, 0);
            shotCounts[i] = pref.getInt("NumberShut" + n, 60);
        }
        camAngleEnabled = pref.getBoolean("CamAngle", false);
        totalAngle = pref.getFloat("TotalAngle", totalAngle);

        startTimeEnabled = pref.getBoolean("bStartTime", false);
        startTime = pref.getInt("nStartTime", 0);
        endTimeEnabled = pref.getBoolean("bEndTime", false);
        endTime = pref.getInt("nEndTime", 0);
        movieEnabled = pref.getBoolean("bMovie", false);
        movieLength = pref.getInt("nMovieTime", 15);
        movieFps = pref.getInt("nMovieFps", 24);
        startTime2Enabled = pref.getBoolean("bStartTime2", false);
        tmDelay = pref.getInt("TmDelay", tmDelay);
        startTime2 = pref.getInt("StartTime2", startTime2);
        endTime2 = pref.getInt("EndTime2", endTime2);
        startTimeError = pref.getBoolean("StartTimeError", false);
        // bClockwiseTmp is written as true by savePrefs. Without it there is no saved direction,
        // so the direction is taken from the sign of speed1[0].
        boolean clockwiseSaved = pref.getBoolean("bClockwiseTmp", false);
        if (clockwiseSaved) {
            clockwise = pref.getBoolean("bClockwise", clockwise);
        }
        else
        {
            clockwise = speed1[0] >= 0;
        }

        camAngleEnabled = false;
        startTimeEnabled = false;
        endTimeEnabled = false;
        startTime2Enabled = false;
        startTimeError = false;
        // Uses the brightness field before onCreate reads the intent extra. onCreate calls
        // applyBrightness again afterwards.
        applyBrightness();
    }

    /**
     * Writes every field that loadPrefs reads. commit() writes synchronously before returning, so
     * the values are on disk before the activity can finish.
     */
    private void savePrefs() {
        SharedPreferences pref = getSharedPreferences("TimeLapseEasy", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = pref.edit();
        for (int i = 0; i < 2; i++) {
            String n = String.format("%1$d", i);
            ed.putFloat("IntervalTime" + n, intervalTimes[i]);
            ed.putFloat("Exposure" + n, exposureTimes[i]);
            ed.putFloat("Speed1" + n, speed1[i]);
            ed.putFloat("Speed2" + n, speed2[i]);
            ed.putFloat("TotalTime" + n, totalTimes[i]);
            ed.putFloat("TotalAngle" + n, totalAngles[i]);
            ed.putInt("NumberShut" + n, shotCounts[i]);
        }
        ed.putBoolean("CamAngle", camAngleEnabled);
        ed.putFloat("TotalAngle", totalAngle);
        ed.putBoolean("bStartTime", startTimeEnabled);
        ed.putBoolean("bEndTime", endTimeEnabled);
        ed.putInt("nStartTime", startTime);
        ed.putInt("nEndTime", endTime);
        ed.putBoolean("bMovie", movieEnabled);
        ed.putInt("nMovieTime", movieLength);
        ed.putInt("nMovieFps", movieFps);
        ed.putBoolean("bStartTime2", startTime2Enabled);
        ed.putBoolean("bClockwise", clockwise);
        ed.putBoolean("bClockwiseTmp", true);
        ed.putInt("TmDelay", tmDelay);
        ed.putInt("StartTime2", startTime2);
        ed.putInt("EndTime2", endTime2);
        ed.putBoolean("StartTimeError", startTimeError);
        ed.commit();
    }

    /**
     * Moves the rotate button from its laid-out place to the horizontal centre of the dial and
     * 1/1.67 of its height, in 10 ms, then shows it. It runs on every focus change, because view
     * sizes are only known after layout.
     */
    void animateRotateButton() {
        AnimatorSet set = new AnimatorSet();
        set.playTogether(
                ObjectAnimator.ofFloat(rotateButton, "translationX", 0, angleView.getWidth()/2 - rotateButton.getWidth()/2),
                ObjectAnimator.ofFloat(rotateButton, "translationY", 0, angleView.getHeight()/1.67f - rotateButton.getHeight()/2));
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                rotateButton.setVisibility(View.VISIBLE);
            }
        });
        set.setDuration(10).start();
    }

    /**
     * Finishes a connection once the device version is known. Unless function state 1 was
     * recorded, it stops any activity on the device first. It then marks the link as state 2 and
     * queues the status, LED and configuration commands that parseCameraReply later answers.
     */
    private void startRecording() {
        if (connection.lastStatus != 1) {
            connection.enqueueCommand(Command.$TLACT.getCommandAt(1) + "=0");
            saveFunctionState(0);
        }
        connection.state = 2;
        connectPhase = 0;
        connectTimer = 0;
        needsRefresh = true;
        resumeAfterReconnect = true;
        connection.enqueueCommand(Command.$TLSTA.getCommandAt(1) + "?");
        connection.enqueueCommand(Command.$SYLED.getCommandAt(1) + "?");
        // Configuration submode 2 is used when a delayed start is active, matching the block that
        // parseCameraReply accepts.
        String submode = startTime2Enabled ? "=2" : "=1";
        connection.enqueueCommand(Command.$TLCNF.getCommandAt(1) + submode);
        playButton.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.INVISIBLE);
        countLabel.setTextColor(nightViewColor ? accentColor : Color.WHITE);
        connectFailed = false;
    }

    /**
     * Records the run state on the link object and in the separate "PolarieU" preferences,
     * together with the time in yyyy/MM/dd HH:mm form and the version string.
     */
    private void saveFunctionState(int state) {
        connection.lastStatus = state;
        connection.lastStatusTime = Calendar.getInstance();
        SharedPreferences sp = getSharedPreferences("PolarieU", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sp.edit();
        ed.putString("StrTmFunction", new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.ENGLISH).format(connection.lastStatusTime.getTime()));
        ed.putInt("FunctionState", connection.lastStatus);
        ed.putString("PolarieVersion", connection.versionString);
        ed.commit();
    }

    private void setNavVisibility(boolean hasFocus) {
        int visibility = hasFocus ? View.VISIBLE : View.INVISIBLE;
        lightButton.setVisibility(visibility);
        settingsImageButton.setVisibility(visibility);
    }

    /**
     * Estimates the diagonal in inches from the pixel sizes divided by densityDpi. A large screen
     * layout above 6.5 inches, or an extra-large layout at one of the listed densities, counts as
     * a tablet, and that selects the tablet layout and larger fonts.
     */
    private boolean isTablet() {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);
        float inchX = (float) displayMetrics.widthPixels / displayMetrics.densityDpi;
        float inchY = (float) displayMetrics.heightPixels / displayMetrics.densityDpi;
        float size = (float) Math.sqrt(inchX * inchX + inchY * inchY);
        Context context = getApplicationContext();
        boolean result = false;
        boolean largeScreen = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE);
        if (largeScreen && size > 6.5f) {
            result = true;
        }
        else if ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
            Resources res = context.getResources();
            DisplayMetrics metrics = res.getDisplayMetrics();
            int dpi = metrics.densityDpi;
            if (dpi == DisplayMetrics.DENSITY_MEDIUM
                    || dpi == DisplayMetrics.DENSITY_HIGH
                    || dpi == DisplayMetrics.DENSITY_MEDIUM
                    || dpi == DisplayMetrics.DENSITY_TV
                    || dpi == DisplayMetrics.DENSITY_XHIGH) {
                result = true;
            }
        }
        return result;
    }

    private Bitmap createBlackBitmap(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Config.ARGB_8888);
        bitmap.eraseColor(Color.argb(255, 0, 0, 0));
        return bitmap;
    }

    private Bitmap createPreviewBitmap(float width, int height) {
        Bitmap bitmap = Bitmap.createBitmap((int)width, height, Config.ARGB_8888);
        bitmap.eraseColor(Color.argb(255, 30, 45, 60));
        return bitmap;
    }

    /**
     * The previous title bitmap is recycled, so callers must put the returned bitmap into titleView
     * straight away. The bar is twice the text height, and the text starts one bar height from the
     * left.
     */
    private Bitmap renderTitleBar(int width) {
        // Font size is 20 on tablets and 16 otherwise, scaled by display density. The bar height,
        // the margin, is twice the text height, and the baseline centres the text vertically in
        // it.
        if (titleBitmap != null) {
            titleBitmap.recycle();
        }
        float fontsize = tablet ? 20 : 16;
        fontsize *= density;
        Paint paint = new Paint();
        paint.setTextSize(fontsize);
        Paint.FontMetrics fontmetrics = paint.getFontMetrics();
        int titleHeight = (int)(Math.abs(fontmetrics.ascent) + fontmetrics.descent);
        int margin = (int)(titleHeight * 2.0f);
        // A fixed suffix is appended to the title when fixed-angle mode is on, which is why
        // recalcAngle re-renders the title.
        String angleSuffix = camAngleEnabled ? " 回転角固定":"";
        String title = getResources().getString(R.string.menu_timelapse_easy) + angleSuffix;
        float titleWidth = paint.measureText(title);
        float baseline = (margin - titleHeight) / 2.0f + Math.abs(fontmetrics.ascent);
        Bitmap bitmap = Bitmap.createBitmap(width, margin, Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        bitmap.eraseColor(nightViewColor ? Color.argb(255, 50, 25, 0) : Color.argb(255, 0, 50, 80));
        paint.setColor(nightViewColor ? accentColor : Color.WHITE);
        paint.setAntiAlias(true);
        canvas.drawText(title, margin, baseline, paint);
        paint.setColor(nightViewColor ? accentColor : Color.WHITE);
        paint.setStrokeWidth(2);
        canvas.drawLine(0, margin - 1, width, margin - 1, paint);
        titleBitmap = bitmap;
        return bitmap;
    }

    /**
     * Saves the preferences and returns the screen's settings to the calling activity. Rotate is
     * true when the current portrait state differs from rotateDefault. It always returns true, so
     * the close handler always finishes.
     */
    private boolean buildResultIntent() {
        savePrefs();
        boolean portrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        Intent intent = new Intent();
        intent.putExtra("Nikon", nikonMode);
        intent.putExtra("LedBrightness", ledBrightness);
        intent.putExtra("LedOnTime", ledOnTime);
        intent.putExtra("CustomSpeed", customSpeed);
        intent.putExtra("AutoGuider", autoGuider);
        intent.putExtra("Brightness", brightness);
        intent.putExtra("Rotate", portrait != rotateDefault);
        setResult(RESULT_OK, intent);
        return true;
    }

    /**
     * Reads a block reply back into slot 1, using the same layouts sendShotCommand writes. A field
     * count that does not match leaves slot 1 and phase unchanged. The cycle is turned back into
     * an interval by subtracting the exposure unless in nikonMode. For example, a level-0
     * "660.0,1.0,1.0,11.0,0.0" gives interval 10.
     */
    private void parseSettingsLine(String response) {
        String [] fields;
        fields = response.split(",");
        if (WifiCommandClient.protocolLevel == 0) {
            if (fields.length == 5) {
                totalTimes[1] = Float.valueOf(fields[0]);
                speed1[1] = Float.valueOf(fields[1]);
                exposureTimes[1] = Float.valueOf(fields[2]);
                intervalTimes[1] = nikonMode ? Float.valueOf(fields[3]) : Float.valueOf(fields[3]) - exposureTimes[1];
                speed2[1] = Float.valueOf(fields[4]);
                phase = 1;
            }
        }
        else if (WifiCommandClient.protocolLevel == 1) {
            if (fields.length == 13) {
                totalTimes[1] = Float.valueOf(fields[0]);
                speed2[1] = Float.valueOf(fields[1]);
                exposureTimes[1] = Float.valueOf(fields[2]);
                speed1[1] = Float.valueOf(fields[3]);
                intervalTimes[1] = nikonMode ? Float.valueOf(fields[4]) : Float.valueOf(fields[4]) - exposureTimes[1];
                phase = 1;
            }
        }
        else {
            if (fields.length == 15) {
                totalTimes[1] = Float.valueOf(fields[0]);
                speed2[1] = Float.valueOf(fields[1]);
                exposureTimes[1] = Float.valueOf(fields[3]);
                speed1[1] = Float.valueOf(fields[4]);
                intervalTimes[1] = nikonMode ? Float.valueOf(fields[6]) : Float.valueOf(fields[6]) - exposureTimes[1];
                phase = 1;
            }
        }
        // phase may already be 1 from earlier replies. In that case the configuration and the
        // start command ($TLACT=1) are queued again, and the buttons show the slot-1 values in the
        // highlight colour.
        if (phase == 1) {
            String submode = startTime2Enabled ? "=2" : "=1";
            connection.enqueueCommand(Command.$TLCNF.getCommandAt(1) + submode);
            connection.enqueueCommand(Command.$TLACT.getProtocolCommand() + "=1");
            intervalButton.setText(getString(R.string.button_name_time)
                    + String.format(" %1$.0f ", intervalTimes[1])
                    + getString(R.string.unit_sec));
            exposureButton.setText(getString(R.string.button_name_time)
                    + String.format(" %1$.0f ", exposureTimes[1])
                    + getString(R.string.unit_sec));
            speedButton.setText(getString(R.string.button_name_tracking)
                    + String.format(" %1$.1f ", Math.abs(speed1[1]))
                    + getString(R.string.unit_bai));
            trackingButton.setText(getString(R.string.button_name_tracking)
                    + String.format(" %1$.1f ", Math.abs(speed2[1]))
                    + getString(R.string.unit_bai));
            intervalButton.setTextColor(highlightColor);
            exposureButton.setTextColor(highlightColor);
            speedButton.setTextColor(highlightColor);
            trackingButton.setTextColor(highlightColor);
        }
    }
    /**
     * Stores the picked value into the slot-0 field selected in showParamPopup and clamps it with
     * a toast. It then re-derives everything that depends on it. The later updateTotals call
     * re-applies clockwise to the speed signs.
     */
    @Override
    public void onValueSelected(float value) {
        switch (selectedParam) {
            case 0: //intervalTimes[0]
                intervalTimes[0] = value;
                // Values below 1 s become 1, and values above 999 become 999. For example, 0.5 is
                // stored as 1.
                if (value < 1) {
                    intervalTimes[0] = 1;
                    Toast.makeText(this, R.string.error_intvl,
                            Toast.LENGTH_SHORT).show();
                }
                if (intervalTimes[0] > 999) {
                    intervalTimes[0] = 999;
                    Toast.makeText(this, R.string.error_intvl,
                            Toast.LENGTH_SHORT).show();
                }
                intervalButton.setText(getString(R.string.button_name_time)
                        + String.format(" %1$.0f ", intervalTimes[0])
                        + getString(R.string.unit_sec));
                break;
            case 1: //exposureTimes[0]
                exposureTimes[0] = value;
                if (value < 1) {
                    exposureTimes[0] = 1;
                    Toast.makeText(this, R.string.error_expos,
                            Toast.LENGTH_SHORT).show();
                }
                if (exposureTimes[0] > 999) {
                    exposureTimes[0] = 999;
                    Toast.makeText(this, R.string.error_expos,
                            Toast.LENGTH_SHORT).show();
                }
                exposureButton.setText(getString(R.string.button_name_time)
                        + String.format(" %1$.0f ", exposureTimes[0])
                        + getString(R.string.unit_sec));
                break;
            case 2: //speed1[0]
                speed1[0] = value;
                if (value < 0) {
                    speed1[0] = 0;
                    Toast.makeText(this, R.string.error_track,
                            Toast.LENGTH_SHORT).show();
                }
                if (speed1[0] > 10) {
                    speed1[0] = 10;
                    Toast.makeText(this, R.string.error_track,
                            Toast.LENGTH_SHORT).show();
                }
                // The picker returns a magnitude. reversed[0], fixed in onCreate, decides whether
                // speed1 is negative, and speed2 is given the same direction.
                if (reversed[0]) {
                    speed1[0] = -speed1[0];
                    speed2[0] = -Math.abs(speed2[0]);
                }
                else {
                    speed2[0] = Math.abs(speed2[0]);
                }
                speedButton.setText(getString(R.string.button_name_tracking)
                        + String.format(" %1$.1f ", Math.abs(speed1[0]))
                        + getString(R.string.unit_bai));
                break;
            case 3: //speed2[0]
                speed2[0] = value;
                if (value < 0) {
                    speed2[0] = 0;
                    Toast.makeText(this, R.string.error_track,
                            Toast.LENGTH_SHORT).show();
                }
                if (speed2[0] > 10) {
                    speed2[0] = 10;
                    Toast.makeText(this, R.string.error_track,
                            Toast.LENGTH_SHORT).show();
                }
                // speed2 follows the direction already carried by speed1.
                if (speed1[0] < 0) {
                    speed2[0] = -Math.abs(speed2[0]);
                }
                trackingButton.setText(getString(R.string.button_name_tracking)
                        + String.format(" %1$.1f ", Math.abs(speed2[0]))
                        + getString(R.string.unit_bai));
                break;
            case 4: //shotCounts[0]
                shotCounts[0] = (int)value;
                if (shotCounts[0] < 1) {
                    shotCounts[0] = 1;
                    Toast.makeText(this, R.string.error_number,
                            Toast.LENGTH_SHORT).show();
                }
                if (shotCounts[0] > 9999) {
                    shotCounts[0] = 9999;
                    Toast.makeText(this, R.string.error_number,
                            Toast.LENGTH_SHORT).show();
                }
                numberButton.setText(String.format("%1$d ", shotCounts[0])
                        + getString(R.string.unit_number));
                if (movieEnabled) {
                    // Integer division, so for example 300 shots at 24 fps give a 12 s movie.
                    movieLength = shotCounts[0] / movieFps;
                }
                break;
        }
        // recalcAngle may change speed1 and the interval in fixed-angle mode, so it runs before
        // the schedule check and the redraws that use those values.
        recalcAngle();
        applyStartSettings();
        drawTimeline(graphView);
        updateTotals();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only an OK result updates settings and saves them. The system bars are hidden again for
        // any result.
        if (resultCode == RESULT_OK) {
            if (requestCode == 1003) {
                // インターバル撮影オプション画面から閉じるを選択したときの処理
                float lastTotalAngle = totalAngle;
                camAngleEnabled = data.getBooleanExtra("CamAngle", false);
                // The returned angle is adopted only when fixed-angle mode is on. Otherwise the
                // old target is kept.
                float angle = data.getFloatExtra("TotalAngle", totalAngle);
                if (camAngleEnabled) {
                    totalAngle = angle;
                }
                startTimeEnabled = data.getBooleanExtra("bStartTime", false);
                startTime = data.getIntExtra("nStartTime", 0);
                endTimeEnabled = data.getBooleanExtra("bEndTime", false);
                endTime = data.getIntExtra("nEndTime", 0);
                movieEnabled = data.getBooleanExtra("bMovie", false);
                movieLength = data.getIntExtra("nMovieTime", 15);
                movieFps = data.getIntExtra("nMovieFps", 24);
                if (movieEnabled) {
                	// In movie mode the shot count follows length × fps. For example, 15 s at 24
                	// fps gives 360 shots.
                	shotCounts[0] = movieLength * movieFps;
                    numberButton.setText(String.format("%1$d ", shotCounts[0])
                            + getString(R.string.unit_number));
                }
                boolean success = recalcAngle();
                // On failure only the angle target is restored. The speeds recalcAngle changed
                // keep their new values.
                if (!success) {
                    totalAngle = lastTotalAngle;
                }
                if (!startTimeEnabled && !endTimeEnabled) {
                    startTime2Enabled = false;
                }
                applyStartSettings();
            }
            else if (requestCode == 1002) {
                // 設定画面から閉じるを選択したときの処理
                ledBrightness = data.getIntExtra("LedBrightness", 15);
                ledOnTime = data.getIntExtra("LedOnTime", 0);
                customSpeed = data.getFloatExtra("CustomSpeed", 4.0f);
                autoGuider = data.getFloatExtra("AutoGuider", autoGuider);
                boolean wifiSleep = data.getBooleanExtra("WiFiSleep", false);
                drawTimeline(graphView);
                // A known device version lets the link restart straight away with the new
                // settings.
                if (connection.versionKnown) {
                    startRecording();
                }
                else if (wifiSleep && connection.state == 0) {
                    phase = 0;
                    playButton.setVisibility(View.INVISIBLE);
                }
            }
            else if (requestCode == 1001) {
                brightness = data.getFloatExtra("Brightness", 1.0f);
                applyBrightness();
            }
            savePrefs();
        }
        hideSystemBars();
    }

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Any locale other than Japan sets localeIndex to 1, which scales text sizes elsewhere.
		localeIndex = Locale.getDefault().equals(Locale.JAPAN) ? 0 : 1;
        getWindow().requestFeature(Window.FEATURE_NO_TITLE );
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        hideSystemBars();
        tablet = isTablet();
        // The orientation is captured before the screen is forced to portrait.
        portrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        Display display = getWindowManager().getDefaultDisplay();
        Point point = new Point();
        display.getSize(point);
        screenWidth = point.x;
        screenHeight = point.y;
        int layout = tablet ? R.layout.timelapse_easy2_tablet : R.layout.timelapse_easy2;
        setContentView(layout);

        density = getResources().getDisplayMetrics().density;

		// Preferences are loaded before the intent extras below, so the extras override the saved
		// values and the defaults.
		loadPrefs();
		// These link fields are set on the WifiCommandClient instance for as long as this screen
		// is open.
		connection.screenMode = 0;

        WifiCommandClient.channelM = true;

        Intent intent = getIntent();
        ledOnTime = intent.getIntExtra("LedOnTime", ledOnTime);
        ledBrightness = intent.getIntExtra("LedBrightness", ledBrightness);
        customSpeed = intent.getFloatExtra("CustomSpeed", customSpeed);
        autoGuider = intent.getFloatExtra("AutoGuider", autoGuider);
        nightViewColor = intent.getBooleanExtra("NightViewColor", true);
        brightness = intent.getFloatExtra("Brightness", brightness);

		// The direction is taken once from the loaded speed1[0]. Later picker choices for speed1
		// use it.
		reversed[0] = speed1[0] < 0 ? true : false;
        applyBrightness();

        connection.closing = false;
		connection.wifiRequested = true;
		connection.autoConnect = false;
        WifiCommandClient.channelM = true;

        // Base text size is 22 on tablets and 18 otherwise, reduced by 20 % outside Japan. For
        // example, 18 becomes 14.4.
        float size = tablet ? 22 : 18;
        if (smallLayout) {
            size = 16;
        }
        if (localeIndex > 0) {
            size *= 0.8f;
        }

        titleView = (ImageView)findViewById(R.id.imageView1);
        titleBitmap = renderTitleBar(screenWidth);
        titleView.setImageBitmap(titleBitmap);

        Bitmap blackBitmap = createBlackBitmap(screenWidth, screenHeight);
        ((ImageView)findViewById(R.id.imageView2)).setImageBitmap(blackBitmap);

        // The preview bitmap covers 70 % of the width in landscape, and 90 % (tablet) or 95 % in
        // portrait, but it is hidden.
        float rate = 0.7f;
        if (portrait) {
            rate = tablet ? 0.90f : 0.95f;
        }
        ImageView imageLayout = (ImageView)findViewById(R.id.imageLayout);
        imageLayout.setImageBitmap(createPreviewBitmap(screenWidth * rate, screenHeight));
        imageLayout.setVisibility(View.INVISIBLE);

        closeLabel = (TextView)findViewById(R.id.textView10);
        styleTextView(closeLabel, size, getResources().getString(R.string.action_close), true);
        closeLabel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (buildResultIntent()) {
                    TimeLapseEasy.this.finish();
                }
            }
        });

        clockText = (TextView)findViewById(R.id.textViewClk);
        clockText.setTextColor(accentColor);
        clockText.setTextSize(size);
        clockText.setVisibility(View.INVISIBLE);

        exposureLabel = (TextView)findViewById(R.id.textView2);
        exposureLabel.setTextColor(accentColor);
        exposureLabel.setTextSize(size * 1.2f);
        exposureLabel.setText(getString(R.string.text_name_expos));

        exposureButton = (Button)findViewById(R.id.imageButton1);
        exposureButton.setTextColor(nightViewColor ? accentColor : Color.WHITE);
        exposureButton.setTextSize(size);
        exposureButton.setText(getString(R.string.button_name_time)
                + String.format(" %1$.0f ", exposureTimes[0])
                + getString(R.string.unit_sec));
        exposureButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showParamPopup(1, v);
            }
        });

        trackingButton = (Button)findViewById(R.id.imageButton3);
        trackingButton.setTextColor(nightViewColor ? accentColor : Color.WHITE);
        trackingButton.setTextSize(size);
        trackingButton.setText(getString(R.string.button_name_tracking)
                + String.format(" %1$.1f ", Math.abs(speed2[0]))
                + getString(R.string.unit_bai));
        trackingButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showParamPopup(3, v);
            }
        });

        intervalLabel = (TextView)findViewById(R.id.textView1);
        intervalLabel.setTextColor(accentColor);
        intervalLabel.setTextSize(size * 1.2f);
        intervalLabel.setText(getString(R.string.text_name_intvl));
        intervalButton = (Button)findViewById(R.id.imageButton0);
        intervalButton.setTextColor(nightViewColor ? accentColor : Color.WHITE);
        intervalButton.setTextSize(size);
        intervalButton.setText(getString(R.string.button_name_time)
                + String.format(" %1$.0f ", intervalTimes[0])
                + getString(R.string.unit_sec));
        intervalButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showParamPopup(0, v);
            }

        });
        speedButton = (Button)findViewById(R.id.imageButton2);
        speedButton.setTextColor(nightViewColor ? accentColor : Color.WHITE);
        speedButton.setTextSize(size);
        speedButton.setText(getString(R.string.button_name_tracking)
                + String.format(" %1$.1f ", Math.abs(speed1[0]))
                + getString(R.string.unit_bai));
        speedButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showParamPopup(2, v);
            }
        });

        numberLabel = (TextView) findViewById(R.id.textView3);
        numberLabel.setTextColor(accentColor);
        numberLabel.setTextSize(size * 1.2f);
        numberLabel.setText(getString(R.string.text_name_number));
        numberButton = (Button) findViewById(R.id.imageButton4);
        numberButton.setTextColor(nightViewColor ? accentColor : Color.WHITE);
        numberButton.setTextSize(size);
        numberButton.setText(String.format("%1$d ", shotCounts[0])
                + getString(R.string.unit_number));
        numberButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showParamPopup(4, v);
            }
        });

        graphView = (ImageView)findViewById(R.id.imageGraph);
        drawTimeline(graphView);

        angleView = (ImageView) findViewById(R.id.imageAngle);
        drawAngleDial(angleView);

		rotateButton = (Button)findViewById(R.id.imageButton9);
        rotateButton.setTextColor(nightViewColor ? accentColor : Color.WHITE);
		rotateButton.setTextSize(size);
		// The rotate label is chosen from the sign of speed1[0], which loadPrefs and the intent
		// have already settled.
		rotateButton.setText(speed1[0] >= 0 ?
                getResources().getString(R.string.rotate_cw) : getResources().getString(R.string.rotate_ccw));
		rotateButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flipping the direction only changes signs. updateTotals then redraws the dial,
                // whose arc direction follows the sign.
                clockwise = !clockwise;
                if (clockwise) {
                    speed1[0] = Math.abs(speed1[0]);
                    speed2[0] = Math.abs(speed2[0]);
                    rotateButton.setText(getResources().getString(R.string.rotate_cw));
                }
                else {
                    speed1[0] = -Math.abs(speed1[0]);
                    speed2[0] = -Math.abs(speed2[0]);
                    rotateButton.setText(getResources().getString(R.string.rotate_ccw));
                }
                updateTotals();
            }
        });
		rotateButton.setVisibility(View.INVISIBLE);

        connectButton = (Button)findViewById(R.id.imageButton5);
        connectButton.setTextColor(nightViewColor ? accentColor : Color.WHITE);
        connectButton.setTextSize(size);
        connectButton.setText(R.string.button_name_connect);
        connectButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleConnect();
            }
        });

        playButton = (Button)findViewById(R.id.imageButton6);
        playButton.setTextColor(nightViewColor ? accentColor : Color.WHITE);
        playButton.setTextSize(size * 1.8f);
        playButton.setText("▶");
        // While connection.busy is set, the button only toggles its label. Otherwise it stops a
        // running sequence, or starts one if connected.
        playButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (connection.busy) {
                    if (playState == 2) {
                        playButton.setText("▶");
                        playState = 1;
                    }
                    else {
                        playButton.setText("■");
                        playState = 2;
                    }
                    return;
                }
                // Stopping records function state 0 and queues $TLACT=0. The device's next status
                // reply confirms it.
                if (phase > 0) {
                    saveFunctionState(0);
                    phase = 0;
                    phaseCounter = 0;
                    connection.enqueueCommand(Command.$TLACT.getProtocolCommand() + "=0");
                    playButton.setText("▶");
                }
                else
                {
                    // updateTotals refreshes slot 0 and totalTimes[0], which sendShotCommand
                    // copies into slot 1.
                    updateTotals();
                    if (connection.isConnected()) {
                        saveFunctionState(1);
                        phase = 1;
                        phaseCounter = 0;
                        tmDelay = computeStartOffset();
                        updateEndTime(true);
                        // A delayed start queues a waiting block 1 followed by shooting block 2.
                        // An immediate start uses block 1 only, and startTime2Enabled tells
                        // parseCameraReply which block to accept.
                        if (tmDelay > 0) {
                            startTime2Enabled = true;
                            sendStartCommand(tmDelay);
                            sendShotCommand(2);
                        }
                        else {
                            startTime2Enabled = false;
                            sendShotCommand(1);
                        }
                        playButton.setText("■");
                        // Saving here keeps tmDelay and the schedule flags if the screen is closed
                        // during the run.
                        savePrefs();
                    }
                }
            }
        });
        playButton.setVisibility(View.INVISIBLE);

        float multiplier = tablet ? 1.0f : 0.8f;

        timeLabel = (TextView) findViewById(R.id.textView11);
        timeLabel.setTextColor(accentColor);
        timeLabel.setTextSize(size * multiplier);
        timeLabel.setText(getResources().getString(R.string.text_name_time));

        countLabel = (TextView) findViewById(R.id.textView12);
        countLabel.setTextColor(accentColor);
        countLabel.setTextSize(size * multiplier);
        countLabel.setText(getResources().getString(R.string.button_name_number));

        endTimeLabel = (TextView) findViewById(R.id.textView13);
        endTimeLabel.setTextColor(accentColor);
        endTimeLabel.setTextSize(size * multiplier);
        endTimeLabel.setText(getResources().getString(R.string.text_name_time_end));
        endTimeLabel.setVisibility(View.INVISIBLE);

        totalTimeLabel = (TextView) findViewById(R.id.textView14);
        totalTimeLabel.setTextColor(accentColor);
        totalTimeLabel.setTextSize(size * multiplier);
        totalTimeLabel.setText(getResources().getString(R.string.text_name_totaltime));

        totalAngleLabel = (TextView) findViewById(R.id.textView15);
        totalAngleLabel.setTextColor(accentColor);
        totalAngleLabel.setTextSize(size * multiplier);
        totalAngleLabel.setText(getResources().getString(R.string.text_name_totalangle));

        lightButton =(ImageButton) findViewById(R.id.imageButton7);
        lightButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(TimeLapseEasy.this, NightVisionLight.class);
                try {
                    startActivityForResult(intent, 1001);
                }
                catch (Exception e) {
                    Toast.makeText(TimeLapseEasy.this, R.string.screen_changes_error, Toast.LENGTH_LONG).show();
                }
            }

        });
        settingsButton = (Button) findViewById(R.id.imageButton10);
        settingsButton.setTextColor(nightViewColor ? accentColor : Color.WHITE);
        settingsButton.setTextSize(size * multiplier);
        settingsButton.setText(getString(R.string.button_name_timelapse_settings));
        settingsButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(TimeLapseEasy.this, TimeLapseAddFunc.class);
                try {
                    intent.putExtra("CamAngle", camAngleEnabled);
                    intent.putExtra("TotalAngle", totalAngle);
                    intent.putExtra("bStartTime", startTimeEnabled);
                    intent.putExtra("bEndTime", endTimeEnabled);
                    intent.putExtra("nStartTime", startTime);
                    intent.putExtra("nEndTime", endTime);
                    intent.putExtra("bMovie", movieEnabled);
                    intent.putExtra("nMovieTime", movieLength);
                    intent.putExtra("nMovieFps", movieFps);
                    intent.putExtra("NightViewColor", nightViewColor);
                    intent.putExtra("Brightness", brightness);
                    startActivityForResult(intent, 1003);
                }
                catch (Exception e)
                {
                    Toast.makeText(TimeLapseEasy.this, R.string.screen_changes_error, Toast.LENGTH_LONG).show();
                }
            }
        });
        settingsButton.setVisibility(View.INVISIBLE);

        settingsImageButton = (ImageButton) findViewById(R.id.imageButton8);
        settingsImageButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(TimeLapseEasy.this, SettingsDialog.class);
                try {
                    intent.putExtra("LedBrightness", ledBrightness);
                    intent.putExtra("LedOnTime", ledOnTime);
                    intent.putExtra("CustomSpeed", customSpeed);
                    intent.putExtra("AutoGuider", autoGuider);
                    intent.putExtra("NightViewColor", nightViewColor);
                    intent.putExtra("Brightness", brightness);
                    intent.putExtra("Tablet", tablet);
                    startActivityForResult(intent, 1002);
                }
                catch (Exception e)
                {
                    Toast.makeText(TimeLapseEasy.this, R.string.screen_changes_error, Toast.LENGTH_LONG).show();
                }
            }

        });

        // Runs after angleView and the total labels are assigned, because it draws into them.
        updateTotals();

        progressBar = (ProgressBar)findViewById(R.id.progressBar);
        progressBar.setVisibility(View.INVISIBLE);
        resetStatusLabels();
        applyColors();
        // If an earlier screen already knows the device version, the link is picked up without
        // pressing connect.
        if (connection.versionKnown) {
            startRecording();
        }
	}

	@Override
	public void onDestroy() {
        super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
        // A cancelled java.util.Timer cannot be reused, so onResume builds a new one.
        timer.cancel();
        // Phase 1 means the connect attempt failed and the settings dialog was offered. Marking it
        // 2 lets onResume start a fresh attempt.
        if (connectPhase == 1) {
            connectPhase = 2;
        }
	}

	@Override
	protected void onResume() {
		super.onResume();
        // Ticks start after 20 ms and repeat every 20 ms, at a fixed rate.
        timer = new Timer("StarChartUpdate");
        timer.scheduleAtFixedRate(
                new TimerTask() {
                    @Override
                    public void run() {
                        onTimerTick();
                    }
                }, 20, 20);
        // Resumes a connect attempt interrupted in phase 1 by waiting 50 ticks before
        // prepareConnection.
        if (connectPhase == 2)
        {
            connectPhase = 201;
            connectTimer = 50;
        }
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
		// Settings are saved whenever the screen leaves the foreground, not only through the close
		// button.
		savePrefs();
	}
	
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        setNavVisibility(hasFocus);
        hideSystemBars();

        // The layout sizes are read once the window has focus, because the views have been
        // measured by then. The black background is resized to the area below the title.
        ImageView titleView = (ImageView) findViewById(R.id.imageView1);
        RelativeLayout layout = (RelativeLayout) findViewById(R.id.relativeLayout1);
        int layoutWidth = layout.getWidth();
        int layoutHeight = layout.getHeight() - titleView.getHeight();
        Bitmap blackBitmap = createBlackBitmap(layoutWidth, layoutHeight);
        ((ImageView)findViewById(R.id.imageView2)).setImageBitmap(blackBitmap);

        animateRotateButton();
    }

    /**
     * Returns the current second of the day. The argument is used only to decide whether a target
     * is tomorrow. When a target at or before 06:00 (21600) is behind a time after 18:00 (64800),
     * one day is subtracted from now. For example, at 23:00 (82800) with a 02:00 target (7200), it
     * returns −3600, so the target counts as 3 hours ahead.
     */
    protected  int secondsOfDay(int seconds, boolean total) {
        Calendar myCalendar = Calendar.getInstance();
        int nowAsSeconds = myCalendar.get(Calendar.HOUR_OF_DAY)*3600 + myCalendar.get(Calendar.MINUTE)*60 + myCalendar.get(Calendar.SECOND);
        if (!total && seconds < nowAsSeconds && seconds <= 21600 && nowAsSeconds > 64800) {
            nowAsSeconds -= 86400;
        }
        return nowAsSeconds;
    }

    /**
     * Brings negative values or values past one day back into the day before formatting. For
     * example, −3600 gives 82800, shown as " 23:00:00", and 90000 gives 3600, shown as "
     * 01:00:00".
     */
    protected String formatClock(int seconds) {
        if (seconds < 0) seconds += 86400;
        if (seconds > 86400) seconds -= 86400;
        int hour = seconds;
        int minute = hour/60;
        int second = hour-minute*60;
        hour = minute/60;
        minute = minute-hour*60;
        return String.format(" %1$02d:%2$02d:%3$02d", hour, minute, second);
    }
}
