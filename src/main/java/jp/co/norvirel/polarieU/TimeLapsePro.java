/*
 * An Android activity that edits, stores, uploads and runs a time-lapse program of up to five
 * blocks on a tracking device reached over Wi-Fi, for one channel or two (M and S). Each block's
 * settings live in parallel [channel][block] arrays. These are loaded from SharedPreferences at
 * creation, changed through a child editor activity and saved one block at a time. A 20 ms timer,
 * started in onResume and cancelled in onPause, does all periodic work on the UI thread: it
 * reveals the controls after a short countdown, steps the connectState retry machine and refreshes
 * the clock. It also polls the shared WifiCommandClient, whose replies pollWifiResponse
 * dispatches. A run is started by sending the block count, and each echoed reply then triggers the
 * next upload until the start command goes out. drawChart must run before drawTimeMarker, because
 * it produces chartBitmap, minAngle, maxAngle and totalTime.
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
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.norvirel.polarie_u.R;

/**
 * Receives option-list selections through onItemSelected, which showOptionList registers with
 * setListener before each list is shown.
 */
public class TimeLapsePro extends Activity implements ObjectListAdapter.OnItemSelectListener {
    // 1秒あたりの回転角[度]
    private static final double DEGREES_PER_SECOND = 0.004166666666666667;
    /**
     * Degrees turned per second at speed factor 1, used by every angle formula in drawChart,
     * accumulateAngle and drawDial. For example, one hour at speed 1 gives 3600 × 0.0041779 ≈
     * 15.04 degrees.
     */
    private static final double SIDEREAL_DEGREES_PER_SECOND = 0.004177916666666667;

    /**
     * Row index into labels: 0 Japanese, 1 English, 2 German. The locale test in onCreate sets it
     * first, but the "ixEnglish" intent extra (default 1) then overwrites it, while englishMode
     * keeps the locale result.
     */
    public int languageIndex = 0;
    /**
     * Once true, the send-count reset in onTimerTick cannot fire again. startConnectedSession
     * clears it for the next session.
     */
    private boolean wifiStarted = false;
    private float brightness;
    private boolean englishMode;
    private boolean tablet;  // Tablet true, Phone  false
    /**
     * Created in onResume and cancelled in onPause, so ticks stop while the activity is not in
     * front. A new Timer is needed each time because a cancelled Timer cannot be rescheduled.
     */
    private Timer refreshTimer;
    /**
     * Taken from the intent. It picks the orange accent palette over the white one in applyTheme,
     * makeLabelBitmap, drawProgressLine and the button backgrounds.
     */
    private boolean nightView;   // ナイトビュー
    /**
     * Feeds only the option list: the adapter's darkMode and the list background colour.
     */
    private boolean nightMode = false;
    /**
     * Starts at -1 so the first tick always rewrites dateText. After that, the text is rebuilt
     * only when the minute value changes.
     */
    private int lastMinute = -1;

    private Bitmap titleBitmap;
    private ImageView titleView;
    private TextView menuText;
    private ImageView logoView;  // ロゴ
    private TextView dateText;
    private Button connectButton;
    private Button playButton;
    private Button lastBlockButton;
    private TextView blockText;
    private ImageView progressLine;
    private ImageView chartView;  // チャート
    /**
     * The two dial views, index 0 for M and 1 for S. They share screen space with chartView, and
     * toggleChart swaps between the line chart and the dials.
     */
    private ImageView[] chartViews = new ImageView[2];  // チャート
    private ImageButton nightVisionButton;
    private Button simultaneousButton;
    private Button switchButton;
    private Button copyButton;
    private ImageButton settingsButton;  // Settingボタン
    private ImageView dividerTop;
    private ImageView dividerBottom;
    private TextView[][] tableCells;
    /**
     * Block number the device reports as running for each channel, 1-based as received in
     * parseStatus.
     */
    private int blockNumbers[] = new int[2];  // Block# 1-5
    private Button[] editButtons;  // EDIT# 1-5
    private ListView optionList;
    private ImageButton optionOverlay;
    private ObjectListAdapter optionAdapter;
    private ProgressBar progressBar;

    private int sideMargin;
    private float scale = 1.0f;  // density
    private float density;

    /**
     * Tick countdown before the main controls appear. onCreate sets it to 20, so at 20 ms per tick
     * they show after about 400 ms.
     */
    private int countdownTicks = 0;  // countdown ticks
    private int highlightColor;
    private int textColor;
    private int accentColor = Color.argb(255, 200, 100, 0);
    /**
     * Upload stage per channel, as used by sendBlockCommand and parseBlockData: 1 means the block
     * count is still to be sent, 2 means blocks are being sent one per echo, and 0 means the
     * upload is finished and the run was started.
     */
    private int blockRunning[] = new int[2];  // 0-not working 1-start 2-next
    /**
     * Changed only while connection.busy is true. It then just flips the play button face between
     * ▶ and ■ without sending anything.
     */
    private int playState = 0;  // 0-無効 1-待機 2-実行
    /**
     * First index into every block array and the channel whose values the table shows: 0 for M, 1
     * for S.
     */
    private int activeChannel = 0;  // 0-M 1-S
    /**
     * Intervals are the gap between frames, without the exposure unless exposureIncluded is true.
     * The angle formulas apply speeds1 during the interval and speeds2 during the exposure.
     */
    private float[][] intervals = new float[2][5];
    private float[][] exposures = new float[2][5];
    /**
     * Shots per block, stored as float. It is derived on receive as total time divided by the
     * frame period.
     */
    private float[][] shutterCounts = new float[2][5];
    private float[][] speeds1 = new float[2][5];
    private float[][] speeds2 = new float[2][5];
    /**
     * Block length in seconds, shown by formatTime and used as the denominator of the progress
     * line.
     */
    private float[][] totalTimes = new float[2][5];
    /**
     * Marks a block whose interval speed ramps shot by shot toward the next block's speeds1. Only
     * blocks 1 to 4 can ramp, since block 5 has no successor.
     */
    private boolean[][] smoothFlags = new boolean[2][5];
    /**
     * Run state per channel, 0 stopped or 1 running. It is set by the play buttons and overwritten
     * by each status reply.
     */
    private int[] runStates = new int[2];  // 0-stop, 1-run
    /**
     * Whole seconds elapsed in the current block, from the status reply. The fractional part is
     * used only for the text.
     */
    private int[] blockSeconds = new int[2];
    /**
     * Counts poll calls while a channel runs with its upload finished. pollWifiResponse sends a
     * status query each time it passes 25.
     */
    private int[] pollCounters = new int[2];
    /**
     * Number of blocks uploaded and charted, 1 to 5, persisted as "LastExeBlock". Every loop over
     * blocks stops at this count.
     */
    private int blockCount;
    /**
     * Reset to false by loadPreferences. While false, the device field for the interval carries
     * interval plus exposure: the sum is sent and the exposure is subtracted again on receive.
     */
    private boolean exposureIncluded = false;

    // About Wi-Fi
    private boolean wifiConnected = false;
    /**
     * Connection retry state read each tick. 200 waits for the device version after
     * prepareConnection, 201 waits before calling it again, 1 is the failed state, 2 is set by
     * onPause from 1 so onResume retries, and 0 enables response polling.
     */
    int connectState;
    /**
     * Tick countdown for the current connectState. For example, 100 ticks at 20 ms is about 2
     * seconds.
     */
    int connectRetries;
    /**
     * Shared command client. Its flags (state, versionKnown, busy, channelMode, writeError) are
     * read and written both here and by the client itself.
     */
    private WifiCommandClient connection = WifiCommandClient.getInstance();

    // Graph
    private float minAngle, maxAngle;

    // list
    private int[] highlightedRows = new int[2];
    /**
     * Which list showOptionList built: 0 lists speeds, 1 lists the last block. applyBlockCount
     * acts only for 1.
     */
    private int listMode;
    /**
     * Rows are chosen by languageIndex. Column 0 is the title, 1 the back text, and 2 and 3 the
     * list headings for listMode 0 and 1, used as labels[languageIndex][listMode+2].
     */
    private String[][] labels = {
            {"タイムラプス設定", "戻る", "追尾速度", "最終実行ブロック"},
            {"TimeLapse Settings", "Go back", "追尾速度", "最終実行ブロック"},
            {"TimeLapse Settings", "Go back", "追尾速度", "最終実行ブロック"}};
    /**
     * Speed choices. nearestSpeedIndex maps a device speed to the closest entry, and the speed
     * list shows them with a star at speedIndex.
     */
    private float[] speedValues = {0.1f, 0.2f, 0.3f, 0.5f, 0.75f, 1.0f, 1.5f, 2.0f,
            3.0f, 4.0f, 5.0f, 7.5f, 10.0f, 15.0f, 20.0f};

    // Device Size
    private int matchParent = ViewGroup.LayoutParams.MATCH_PARENT;
    private int wrapContent = ViewGroup.LayoutParams.WRAP_CONTENT;
    /**
     * Placeholder size until onCreate measures the display. onWindowFocusChanged then replaces
     * both values with the real, possibly narrowed, column size.
     */
    private int displayWidth = 480;
    private int displayHeight = 320;

    // SharedPreference
    private int speedIndex;    // speedValuesの選択位置
    /**
     * LED and speed values are kept only to pass between the caller, the settings dialog and the
     * back result. LED values are also updated from $SYLED replies.
     */
    private int ledBrightness; // LEDの明るさ
    private int ledOnTime;     // LEDの点灯時間
    private float customSpeed;
    private float autoGuider;

    /**
     * Reads every block of both channels. Each key is the field name followed by the channel digit
     * and the block digit, so channel 0, block index 3 is "Exposure03". Defaults are a 10 s
     * interval, 1 s exposure, 60 shots, speeds 1 and 0, 60 s total and no smoothing.
     */
    private void loadPreferences() {
        SharedPreferences prefs = getSharedPreferences("TimeLapsePro", Context.MODE_PRIVATE);
        exposureIncluded = false;
        // Defaults to one block when nothing has been stored yet.
        blockCount = prefs.getInt("LastExeBlock", 1);
        for (int ixChannel=0; ixChannel<2; ixChannel++) {
            for (int i=0; i<5; i++) {
                intervals[ixChannel][i] = prefs.getFloat("IntervalTime" + ixChannel + i, 10);
                exposures[ixChannel][i] = prefs.getFloat("Exposure" + ixChannel + i, 1);
                shutterCounts[ixChannel][i] = prefs.getFloat("NumberShut" + ixChannel + i, 60);
                speeds1[ixChannel][i] = prefs.getFloat("Speed1" + ixChannel + i, 1);
                speeds2[ixChannel][i] = prefs.getFloat("Speed2" + ixChannel + i, 0);
                totalTimes[ixChannel][i] = prefs.getFloat("TotalTime" + ixChannel + i, 60);
                smoothFlags[ixChannel][i] = prefs.getBoolean("Smooth" + ixChannel + i, false);
            }
        }
    }
    /**
     * Always writes blockCount. With ixBlock -1 that is all it writes; otherwise it also writes
     * that one block for both channels, using the same key pattern as loadPreferences.
     */
    private void savePreferences(int ixBlock) {
        SharedPreferences prefs = getSharedPreferences("TimeLapsePro", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("LastExeBlock", blockCount);
        if (ixBlock >= 0) {
            for (int ixChannel=0; ixChannel<2; ixChannel++) {
                editor.putFloat("IntervalTime" + ixChannel + ixBlock, intervals[ixChannel][ixBlock]);
                editor.putFloat("Exposure" + ixChannel + ixBlock, exposures[ixChannel][ixBlock]);
                editor.putFloat("NumberShut" + ixChannel + ixBlock, shutterCounts[ixChannel][ixBlock]);
                editor.putFloat("Speed1" + ixChannel + ixBlock, speeds1[ixChannel][ixBlock]);
                editor.putFloat("Speed2" + ixChannel + ixBlock, speeds2[ixChannel][ixBlock]);
                editor.putFloat("TotalTime" + ixChannel + ixBlock, totalTimes[ixChannel][ixBlock]);
                editor.putBoolean("Smooth" + ixChannel + ixBlock, smoothFlags[ixChannel][ixBlock]);
            }
        }
        // commit writes synchronously, so the values are on disk before onStop or the next
        // activity reads them.
        editor.commit();
    }

    /**
     * Builds the whole screen in code on one RelativeLayout. Most views start invisible and are
     * positioned later in onWindowFocusChanged. Preferences must be loaded before the table and
     * charts are built, because both read the block arrays.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The locale picks the starting language. languageIndex is overwritten later from the
        // intent, so only englishMode keeps this result, and it is passed on to the block editor.
        languageIndex = 1;  // English
        englishMode = true;
        Locale locale = Locale.getDefault();  // Get Locale
        if (locale.equals(Locale.JAPAN)){
            englishMode = false;
            languageIndex = 0;  // Japanese
        } else if (locale.equals(Locale.GERMANY)){
            englishMode = true;
            languageIndex = 2;  // German
        }
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // requestWindowFeature must come before setContentView, otherwise Android throws when the
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        hideSystemUi();

        // Get Device size
        tablet = isTablet();  // Tablet
        // Portrait is forced because the layout in onWindowFocusChanged assumes a tall column.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Root layout
        RelativeLayout rootLayout = new RelativeLayout(this);
        // Black full-screen root; every other view is added to it with absolute margins.
        rootLayout.setLayoutParams(new RelativeLayout.LayoutParams(matchParent, matchParent));
        rootLayout.setBackgroundColor(Color.rgb(0, 0, 0));
        setContentView(rootLayout);
        // Get display size
        Display display = getWindowManager().getDefaultDisplay();
        // The first size estimate, excluding system bars. It is used only until focus arrives and
        // getRealDisplaySize takes over.
        Point disp = new Point();
        display.getSize(disp);
        displayWidth = disp.x;
        displayHeight = disp.y;
        // density scales the logo's dp size; scale holds the same value and sizes the title text.
        density = getResources().getDisplayMetrics().density;

        // Load Preferences
        loadPreferences();

        // Get Intent
        Intent intent = getIntent();
        // Each extra falls back to the field's current value, which at this point is the Java
        // default (0, 0f or false).
        ledOnTime = intent.getIntExtra("LedOnTime", ledOnTime);
        ledBrightness = intent.getIntExtra("LedBrightness", ledBrightness);  // LED輝度
        customSpeed = intent.getFloatExtra("CustomSpeed", customSpeed);
        autoGuider = intent.getFloatExtra("AutoGuider", autoGuider);
        nightView = intent.getBooleanExtra("NightViewColor", nightView);  // ナイトビュー色
        brightness = intent.getFloatExtra("Brightness", brightness);  // ナイトビューの明るさ
        // Overrides the locale-based choice; without the extra, English (1) is used.
        languageIndex = intent.getIntExtra("ixEnglish", 1);

        // 初期化
        connection.closing = false;
        // The client is told a Wi-Fi link is wanted and not to auto-connect, so the connect button
        // drives connection attempts.
        connection.wifiRequested = true;
        connection.autoConnect = false;
        // -1 means no row is highlighted, which highlightRow relies on to skip restoring a
        // previous row.
        highlightedRows[0] = -1;
        highlightedRows[1] = -1;

        // View作成
        scale = getResources().getDisplayMetrics().density;
        // Tablets get larger text. The table cells, buttons and labels all derive from this size,
        // some scaled by 0.8 or 1.5.
        float textSize = 16;
        if (tablet) {
            textSize = 26;
        }

        // Add label image view
        titleView = new ImageView(this);
        // Title bitmap as wide as the measured display; it is rebuilt whenever the width, palette
        // or channel suffix changes.
        titleBitmap = makeLabelBitmap(displayWidth);
        titleView.setImageBitmap(titleBitmap);
        rootLayout.addView(titleView);

        menuText = new TextView(this);
        // The back label. Clicking it returns the current LED, speed, guider and brightness values
        // to the caller.
        styleButton(menuText, textSize, labels[languageIndex][1], true);
        menuText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("LedBrightness", ledBrightness);  // LED輝度
                intent.putExtra("LedOnTime", ledOnTime);   // LED点灯時間
                intent.putExtra("CustomSpeed", customSpeed);  // 指定速度
                intent.putExtra("AutoGuider", autoGuider);
                intent.putExtra("Brightness", brightness);  // ナイトビューの明るさ
                // setResult must be called before finish() so the caller's onActivityResult sees
                // RESULT_OK with these extras.
                setResult(Activity.RESULT_OK, intent);  // finish()を呼ぶ前に呼び出す
                finish();
            }
        });
        rootLayout.addView(menuText);

        logoView = new ImageView(this);
        // Logo size is 80 × 20 dp. The same params object is shared by the chart views below as
        // their size until focus layout replaces it.
        int lgw = (int) (80*density);
        int lgh = (int) (density*20);
        RelativeLayout.LayoutParams lgp = new RelativeLayout.LayoutParams(lgw, lgh);
        // Right-aligned with a 10 px margin, 20 px from the top.
        lgp.setMargins(displayWidth - lgw - 10, 20, 0, 0);
        logoView.setLayoutParams(lgp);
        logoView.setImageDrawable(getResources().getDrawable(R.drawable.norvirel_logo100x25));
        rootLayout.addView(logoView);

        dateText = new TextView(this);
        dateText.setTextColor(accentColor);
        float dateTextSize = 24;
        if (tablet) {
            dateTextSize = 30;
        }
        dateText.setTextSize(dateTextSize);
        // The date text shows month/day and 24-hour time. onTimerTick refreshes it whenever the
        // minute changes.
        SimpleDateFormat sdfLog = new SimpleDateFormat("MM/dd HH:mm", Locale.ENGLISH);
        Calendar calendar = Calendar.getInstance();
        dateText.setText(sdfLog.format(calendar.getTime()));
        rootLayout.addView(dateText);
        // Hidden until countdownTicks runs out, like most controls here.
        dateText.setVisibility(View.INVISIBLE);

        connectButton = new Button(this);
        connectButton.setBackground(getResources().getDrawable(R.drawable.round_button_selector));
        connectButton.setTextColor(accentColor);
        connectButton.setText("接続");
        connectButton.setTextSize(textSize);
        // Connect button logic, in priority order. While busy, it only toggles the play button.
        // When connected (state 2), it disconnects. When the version is already known, it starts a
        // session. With Wi-Fi off, it shows a dialog. Otherwise it starts a connection attempt and
        // leaves the waiting to onTimerTick.
        connectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While the client is busy, no command is sent. The click only shows or hides the
                // play button and moves playState between 0 and 1.
                if (connection.busy) {
                    if (playState > 0) {
                        playButton.setVisibility(View.INVISIBLE);
                        playState = 0;
                    } else {
                        playButton.setVisibility(View.VISIBLE);
                        playButton.setText("▶");
                        playState = 1;
                    }
                    return;
                }
                WifiManager wifiManager = (WifiManager) getApplicationContext().
                        getSystemService(Context.WIFI_SERVICE);
                // Disconnect path. Clearing versionKnown forces the version to be fetched again,
                // and the play button hides because no run can be started.
                if (connection.state == 2) {  // Wi-Fi接続済み。切断する
                    if (wifiManager.isWifiEnabled()) {
                        connection.resetConnection(wifiManager);
                    }
                    // Without this reset, the next click would take the versionKnown branch and
                    // skip the reconnect.
                    connection.versionKnown = false;  // 再取得させる
                    connection.state = 0;
                    runStates[activeChannel] = 0;
                    playButton.setVisibility(View.INVISIBLE);
                    clearBlockText();
                } else if (connection.versionKnown) {
                    // The version is already known, so the link works and the session commands can
                    // be queued at once.
                    startConnectedSession();
                } else if (! wifiManager.isWifiEnabled()) {
                    AlertDialog.Builder dialog = new AlertDialog.Builder(TimeLapsePro.this);
                    dialog.setTitle("Wi-Fiの状態");
                    dialog.setMessage("Wi-FiがONに成っていません。システムの設定でONにしてください");
                    dialog.setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) { }
                            });
                    dialog.create().show();
                } else {  // 接続設定後、接続が確認できるまで待つ
                    // Starts the connection, then waits in state 200 for up to 100 ticks (about 2
                    // s) before onTimerTick falls back to enableSavedNetwork.
                    connection.prepareConnection(wifiManager);  // 接続設定する
                    connectState = 200;
                    connectRetries = 100;
                    animateProgress(connectButton);
                }
            }
        });
        rootLayout.addView(connectButton);
        connectButton.setVisibility(View.INVISIBLE);

        playButton = new Button(this);
        playButton.setBackground(getResources().getDrawable(R.drawable.round_button_selector));
        playButton.setTextColor(accentColor);
        playButton.setText("▶");
        playButton.setTextSize(textSize*1.5f);
        // Single-channel play. It starts or stops channel 0 depending on its run state, or shows
        // an error toast when no version is known.
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The single play button always drives channel 0 (M) and resets channelM to match
                // it.
                activeChannel = 0;
                // Forcing channelM true keeps the title suffix and the M/S switch in step with
                // activeChannel 0.
                WifiCommandClient.channelM = true;
                // While busy, only the button face toggles between ▶ and ■; no command is queued.
                if (connection.busy) {
                    if (playState == 2) {
                        playButton.setText("▶");
                        playState = 1;
                    } else {
                        playButton.setText("■");
                        playState = 2;
                    }
                    return;
                }
                // A known version means the device answered, so commands can be queued.
                if (connection.versionKnown) {
                    // Start order: record the running state and send the block count. Its echo
                    // sends block 1, then the echoes in parseBlockData upload the rest and send
                    // the start command.
                    if (runStates[activeChannel] == 0) {
                        // Function state 2 is stored as the last status. startConnectedSession
                        // checks it and skips its stop command while it is 2.
                        setFunctionState(2);
                        runStates[activeChannel] = 1;
                        playButton.setText("■");
                        pollCounters[activeChannel] = 0;
                        blockRunning[activeChannel] = 1;
                        connection.reset();
                        sendBlockCommand(0, activeChannel);
                        highlightRow(1, 0);
                    } else if (runStates[activeChannel] == 1) {
                        // Stop path. It sends $TLACT=0, restores ▶ and clears the row highlight;
                        // polling stops because runStates is 0.
                        setFunctionState(0);
                        pollCounters[activeChannel] = 0;
                        runStates[activeChannel] = 0;
                        playButton.setText("▶");
                        // Uses the protocol-specific form of the command, unlike the explicit
                        // channel forms used by the two-channel buttons.
                        connection.enqueueCommand(WifiCommandClient.Command.$TLACT.getProtocolCommand() + "=0");
                        highlightRow(-1, 0);
                    }
                } else {
                    Toast.makeText(TimeLapsePro.this, R.string.ten_connect_error2,
                            Toast.LENGTH_SHORT).show();
                }
            }
        });
        rootLayout.addView(playButton);
        playButton.setVisibility(View.INVISIBLE);

        lastBlockButton = new Button(this);
        lastBlockButton.setBackground(getResources().getDrawable(R.drawable.round_button_selector));
        lastBlockButton.setTextColor(accentColor);
        // Secondary buttons use 80% of the main text size.
        float smallTextSize = 0.8f * textSize;
        lastBlockButton.setTextSize(smallTextSize);
        lastBlockButton.setText(String.format("Last Block: %1$d", blockCount));
        // Opens the list of block counts 1–5. The choice comes back through onItemSelected and
        // applyBlockCount.
        lastBlockButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showOptionList(1);  // 最終実行ブロックを選択する
            }
        });
        rootLayout.addView(lastBlockButton);
        lastBlockButton.setVisibility(View.INVISIBLE);

        blockText = new TextView(this);
        blockText.setTextColor(accentColor);
        blockText.setTextSize(textSize);
        blockText.setText("");
        rootLayout.addView(blockText);
        blockText.setVisibility(View.INVISIBLE);

        // 進捗状況用のプログレスバー
        progressLine = new ImageView(this);
        // The progress line's bitmap is drawn by drawProgressLine once its layout width is known.
        rootLayout.addView(progressLine);
        progressLine.setVisibility(View.INVISIBLE);

        chartView = new ImageView(this);
        // Tapping the line chart or either dial swaps the two chart forms through toggleChart.
        chartView.setLayoutParams(lgp);  // 大きさを共有する
        chartView.setScaleType(ImageView.ScaleType.FIT_XY);
        chartView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleChart();
            }
        });
        rootLayout.addView(chartView);
        // drawChart fills chartBitmap, which must exist before the view can show it and before
        // drawTimeMarker draws on it.
        drawChart();
        chartView.setImageBitmap(chartBitmap);

        chartViews[0] = new ImageView(this);
        chartViews[0].setLayoutParams(lgp);  // 大きさを共有する
        chartViews[0].setScaleType(ImageView.ScaleType.FIT_XY);
        chartViews[0].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleChart();
            }
        });
        rootLayout.addView(chartViews[0]);
        // Each dial is drawn once here and redrawn after edits, copies and block-count changes.
        drawDial(chartViews[0], 0);
        chartViews[0].setVisibility(View.INVISIBLE);

        chartViews[1] = new ImageView(this);
        chartViews[1].setLayoutParams(lgp);  // 大きさを共有する
        chartViews[1].setScaleType(ImageView.ScaleType.FIT_XY);
        chartViews[1].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleChart();
            }
        });
        rootLayout.addView(chartViews[1]);
        drawDial(chartViews[1], 1);
        chartViews[1].setVisibility(View.INVISIBLE);

        nightVisionButton = new ImageButton(this);
        nightVisionButton.setBackgroundColor(Color.argb(0, 0, 0, 0));
        nightVisionButton.setImageResource(R.drawable.nightvision2_256);
        nightVisionButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
        nightVisionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openNightVision();
            }
        });
        rootLayout.addView(nightVisionButton);
        nightVisionButton.setVisibility(View.INVISIBLE);

        switchButton = new Button(this);
        switchButton.setBackground(getResources().getDrawable(R.drawable.round_button_selector));
        switchButton.setTextColor(accentColor);
        switchButton.setTextSize(smallTextSize);
        switchButton.setText("M/S切替");
        // Swaps which channel's values the table shows and rebuilds the title with the matching
        // suffix.
        switchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // channelM true means channel 0 (M) is shown, and false means channel 1 (S).
                // makeLabelBitmap uses the same flag for the " - M" or " - S" suffix.
                WifiCommandClient.channelM = ! WifiCommandClient.channelM;   // 表示channelを交替する
                // newChannel is the inverse of the shown channel, so XOR with 1 gives 0 when
                // channelM is true (M) and 1 when it is false (S).
                int newChannel = WifiCommandClient.channelM ? 1 : 0;
                activeChannel = newChannel ^ 1;
                // Rows are repainted in textColor, not highlightColor, because the values shown
                // have not been echoed by the device for this view.
                for (int i=0; i<5; i++) {
                    tableCells[i+1][1].setText(formatTime(totalTimes[activeChannel][i]));
                    tableCells[i+1][2].setText(String.format("%1$.1f", exposures[activeChannel][i]));
                    tableCells[i+1][3].setText(String.format("%1$.0f", intervals[activeChannel][i]));
                    tableCells[i+1][4].setText(String.format("%1$.1f(%2$.1f)",
                            speeds1[activeChannel][i], speeds2[activeChannel][i]));
                    for (int j=1; j<5; j++) tableCells[i+1][j].setTextColor(textColor);
                }
                // makeLabelBitmap also assigns titleBitmap itself, so this assignment repeats that
                // result.
                titleBitmap = makeLabelBitmap(displayWidth);
                titleView.setImageBitmap(titleBitmap);
            }
        });
        rootLayout.addView(switchButton);
        // Shown from the start only if the client already reports two-channel mode; later, the
        // $SYCAS reply sets visibility.
        switchButton.setVisibility(connection.channelMode >= 1 ? View.VISIBLE : View.INVISIBLE);

        copyButton = new Button(this);
        copyButton.setBackground(getResources().getDrawable(R.drawable.round_button_selector));
        copyButton.setTextColor(accentColor);
        copyButton.setTextSize(smallTextSize);
        copyButton.setText("Copy M→S");
        copyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Copies every block from M to S and saves each one. speeds1 for S is set to 0
                // rather than copied, and smoothFlags are not copied.
                for (int i=0; i<5; i++) {
                    intervals[1][i] = intervals[0][i];
                    exposures[1][i] = exposures[0][i];
                    shutterCounts[1][i] = shutterCounts[0][i];
                    speeds1[1][i] = 0;
                    speeds2[1][i] = speeds2[0][i];
                    totalTimes[1][i] = totalTimes[0][i];
                    savePreferences(i);
                }
                // The table is refreshed only when S is the channel on screen; otherwise it keeps
                // showing M, which did not change.
                if (activeChannel == 1) {
                    for (int i=0; i<5; i++) {
                        tableCells[i+1][1].setText(formatTime(totalTimes[activeChannel][i]));
                        tableCells[i+1][2].setText(String.format("%1$.1f", exposures[activeChannel][i]));
                        tableCells[i+1][3].setText(String.format("%1$.0f", intervals[activeChannel][i]));
                        tableCells[i+1][4].setText(String.format("%1$.1f(%2$.1f)",
                                speeds1[activeChannel][i], speeds2[activeChannel][i]));
                        for (int j=1; j<5; j++) tableCells[i+1][j].setTextColor(textColor);
                    }
                }
                // The line chart and the M dial are redrawn; the S dial only in two-channel mode,
                // where it can be shown.
                drawChart();
                chartView.setImageBitmap(chartBitmap);
                drawDial(chartViews[0], 0);
                if (connection.channelMode == 1) {
                    drawDial(chartViews[1], 1);
                }
            }
        });
        rootLayout.addView(copyButton);
        copyButton.setVisibility(connection.channelMode >= 1 ? View.VISIBLE : View.INVISIBLE);

        simultaneousButton = new Button(this);
        simultaneousButton.setBackground(getResources().getDrawable(R.drawable.round_button_selector));
        simultaneousButton.setTextColor(accentColor);
        simultaneousButton.setTextSize(smallTextSize);
        simultaneousButton.setText("同時 ▶");
        // Simultaneous start or stop for both channels in two-channel mode.
        simultaneousButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same busy handling as the play button: only the play button's face toggles.
                if (connection.busy) {
                    if (playState == 2) {
                        playButton.setText("▶");
                        playState = 1;
                    } else {
                        playButton.setText("■");
                        playState = 2;
                    }
                    return;
                }
                if (connection.versionKnown) {
                    // Starts both channels. Each gets its own block-count command through
                    // sendBlockCommand, and parseBlockData sends the single start command only
                    // after both uploads finish.
                    if (runStates[0] == 0) {
                        setFunctionState(2);
                        connection.reset();
                        runStates[0] = 1;
                        pollCounters[0] = 0;
                        blockRunning[0] = 1;
                        sendBlockCommand(0, 0);
                        // S uses the same stage values as M, so both uploads run in parallel, each
                        // driven by its own echoes.
                        runStates[1] = 1;
                        pollCounters[1] = 0;
                        blockRunning[1] = 1;
                        sendBlockCommand(0, 1);
                        highlightRow(1, 0);
                        simultaneousButton.setText("■");
                    } else if (runStates[activeChannel] == 1) {
                        // Stop path. It tests only activeChannel's run state but stops both
                        // channels with their explicit channel command forms.
                        setFunctionState(0);
                        pollCounters[0] = 0;
                        runStates[0] = 0;
                        // getCommandAt(1) and getCommandAt(2) are the M and S forms of the
                        // command, as ixChannel+1 is in sendBlockCommand.
                        connection.enqueueCommand(WifiCommandClient.Command.$TLACT.getCommandAt(1) + "=0");
                        pollCounters[1] = 0;
                        runStates[1] = 0;
                        connection.enqueueCommand(WifiCommandClient.Command.$TLACT.getCommandAt(2) + "=0");
                        highlightRow(-1, 0);
                        simultaneousButton.setText("▶");
                    }
                } else {
                    Toast.makeText(TimeLapsePro.this, R.string.ten_connect_error2,
                            Toast.LENGTH_SHORT).show();
                }
            }
        });
        rootLayout.addView(simultaneousButton);
        // Like the switch and copy buttons, shown only when the client is in two-channel mode.
        simultaneousButton.setVisibility(connection.channelMode >= 1 ? View.VISIBLE : View.INVISIBLE);

        settingsButton = new ImageButton(this);
        settingsButton.setBackgroundColor(Color.argb(0, 0, 0, 0));
        settingsButton.setImageResource(R.drawable.settings_256);
        settingsButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSettings();
            }
        });
        rootLayout.addView(settingsButton);
        settingsButton.setVisibility(View.INVISIBLE);

        // A 1-pixel divider strip, shown by both dividers.
        Bitmap dividerBitmap = Bitmap.createBitmap(displayWidth, 1, Bitmap.Config.ARGB_8888);
        // Both divider strips share this bitmap. applyTheme replaces it with one in the current
        // palette.
        dividerBitmap.eraseColor(accentColor);
        dividerTop = new ImageView(this);
        dividerTop.setImageBitmap(dividerBitmap);
        rootLayout.addView(dividerTop);
        dividerTop.setVisibility(View.INVISIBLE);
        dividerBottom = new ImageView(this);
        dividerBottom.setImageBitmap(dividerBitmap);
        rootLayout.addView(dividerBottom);
        dividerBottom.setVisibility(View.INVISIBLE);

        // 表
        String[] headers = {"No.", "Time", "Exp.", "Interval", "Tracking"};
        // Six rows by five columns. Row 0 holds the headers and rows 1–5 the blocks; columns are
        // number, total time, exposure, interval and tracking speeds "speed1(speed2)".
        tableCells = new TextView[6][5];
        editButtons = new Button[5];
        Resources res = getResources();
        // The values come from activeChannel, which is 0 at creation, so the table starts on M.
        for (int i=0; i<6; i++) {
            for (int j=0; j<5; j++) {
                tableCells[i][j] = new TextView(this);
                tableCells[i][j].setTextColor(accentColor);
                tableCells[i][j].setTextSize(textSize);
                // Header cells use the smaller text size. Column 0 of block rows holds the 1-based
                // block number, which highlightRow recolours.
                if (i == 0) {
                    tableCells[i][j].setTextSize(smallTextSize);
                    tableCells[i][j].setText(headers[j]);
                    tableCells[i][j].setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                } else if (j == 0) {
                    tableCells[i][j].setText(""+i);
                    tableCells[i][j].setGravity(Gravity.CENTER);
                } else {
                    if (j == 1) {
                        tableCells[i][j].setText(formatTime(totalTimes[activeChannel][i-1]));
                    } else if (j == 2) {
                        tableCells[i][j].setText(String.format("%1$.1f", exposures[activeChannel][i - 1]));
                    } else if (j == 3) {
                        tableCells[i][j].setText(String.format("%1$.0f", intervals[activeChannel][i - 1]));
                    } else if (j == 4) {
                        tableCells[i][j].setText(String.format("%1$.1f(%2$.1f)",
                                speeds1[activeChannel][i-1], speeds2[activeChannel][i-1]));
                    }
                    tableCells[i][j].setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                }
                rootLayout.addView(tableCells[i][j]);
                tableCells[i][j].setVisibility(View.INVISIBLE);
            }
            if (i>0) {
                // One edit button per block row. Its tag holds the 1-based block number that
                // openBlockEditor receives.
                editButtons[i-1] = new Button(this);
                editButtons[i-1].setBackground(getResources().getDrawable(R.drawable.round_button_selector));
                editButtons[i-1].setTextColor(accentColor);
                editButtons[i-1].setTextSize(smallTextSize);
                editButtons[i-1].setText("Edit " + i);
                // Boxed as an Integer, so the click handler casts the tag back with (Integer).
                editButtons[i-1].setTag(i);
                editButtons[i-1].setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openBlockEditor((Integer) v.getTag());
                    }
                });
                rootLayout.addView(editButtons[i-1]);
                editButtons[i-1].setVisibility(View.INVISIBLE);
            }
        }

        // リストビュー
        optionList = new ListView(this);
        // The option list takes half the width and full height. showOptionList slides it in from
        // the right.
        lgp = new RelativeLayout.LayoutParams(displayWidth /2, displayHeight);
        lgp.setMargins(0, 0, 0, 0);
        optionList.setLayoutParams(lgp);
        rootLayout.addView(optionList);
        optionList.setVisibility(View.INVISIBLE);
        // Raised above the other views so the sliding list draws over the table.
        optionList.setTranslationZ(2.0f);
        optionList.setElevation(5.0f);

        // リストビュー以外の部分をカバーします
        optionOverlay = new ImageButton(this);
        // A transparent layer covering the other half of the screen. Tapping it closes the list
        // without a choice.
        optionOverlay.setBackgroundColor(Color.argb(0, 0, 0, 0));
        optionOverlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideOptionList();
            }
        });
        rootLayout.addView(optionOverlay);
        optionOverlay.setVisibility(View.INVISIBLE);

        // プログレスサークル
        progressBar = new ProgressBar(this);
        // Used only by animateProgress, which moves it over the connect button while a connection
        // is attempted.
        progressBar.setVisibility(View.INVISIBLE);

        // Starts the reveal countdown that onTimerTick decrements.
        countdownTicks = 20;  // Waiting

        // applyTheme needs every view created above, since it recolours them all.
        applyTheme();
        applyBrightness();
        // If a previous screen already reached the device, the session is restarted at once
        // instead of waiting for a connect click.
        if (connection.versionKnown) {
            startConnectedSession();
        }
    }

    /**
     * Only defers to the superclass; preferences are saved in onStop.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the tick loop. onResume builds a new Timer.
        refreshTimer.cancel();
        // A failed connection (state 1) becomes state 2 here, so returning to the screen, for
        // example from Wi-Fi settings, triggers a retry.
        if (connectState == 1) {
            connectState = 2;
        }
    }

    /* 画面に戻った時に実行される */
    @Override
    protected void onResume() {
        super.onResume();
        // Runs onTimerTick every 20 ms after a 20 ms delay; that method posts its work to the UI
        // thread.
        refreshTimer = new Timer("StarChartUpdate");
        refreshTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() { onTimerTick();}
        }, 20, 20);  // 20ms毎に繰り返す
        // A retry after returning from the background: 50 ticks (about 1 s) in state 201, then
        // prepareConnection.
        if (connectState == 2) {
            connectState=201;
            connectRetries = 50;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Saves only blockCount. Block values were already saved when each edit or copy happened.
        savePreferences(-1);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Lays out every view with absolute margins inside a centred column. It runs on each focus
        // change, so sizes stay current after returning from child activities.
        super.onWindowFocusChanged(hasFocus);
        // Immersive mode is set again because the system bars can come back while the window is
        // unfocused.
        hideSystemUi();
        // getRealDisplaySize includes the system bar areas, so the layout covers the whole
        // physical screen.
        Point realSize = getRealDisplaySize();
        displayWidth = realSize.x;
        displayHeight = realSize.y;
        // Horizontal shift that centres the narrowed column. It is added to almost every left
        // margin below.
        int offsetX;
        // 横長の画面では幅を高さの6/11にして中央に寄せる
        if ((float) realSize.x / realSize.y > 0.54545456f) {
            // 0.54545456 is 6/11. Screens wider than that ratio get a column 6/11 of the height.
            // For example, 1080 × 1920 gives 0.5625, so displayWidth = 1920 × 6 / 11 = 1047 and
            // offsetX = (1080 − 1047) / 2 = 16.
            displayWidth = realSize.y * 6 / 11;
            offsetX = (realSize.x - displayWidth) / 2;
        } else {
            offsetX = 0;
        }
        // The division is done in integers first. With width 1047: 1047/4 = 261, × 0.8 = 208; gap
        // = (1047 − 4 × 208) / 4 = 53.
        int buttonWidth = (int) (displayWidth / 4 * 0.8);
        int gap = (displayWidth - buttonWidth * 4) / 4;
        // The title is rebuilt at the final width, and its height sets where the rows below start.
        titleBitmap = makeLabelBitmap(displayWidth);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(displayWidth, titleBitmap.getHeight());
        params.setMargins(offsetX, 0, 0, 0);
        titleView.setLayoutParams(params);

        // The date text sits just under the title; its box is three buttons wide and half a button
        // tall.
        int top = titleBitmap.getHeight() + gap / 8;
        int halfHeight = buttonWidth / 2;
        params = new RelativeLayout.LayoutParams(buttonWidth * 3, halfHeight);
        int halfGap = gap / 2;
        int left = halfGap + offsetX;
        params.setMargins(left, top, 0, 0);
        dateText.setLayoutParams(params);

        int logoTop = top + 20;
        // The logo and back text keep their current measured sizes and are only moved,
        // right-aligned within the column.
        params = new RelativeLayout.LayoutParams(logoView.getWidth(), logoView.getHeight());
        params.setMargins(displayWidth - logoView.getWidth() - 10 + offsetX, logoTop, 0, 0);
        logoView.setLayoutParams(params);

        params = new RelativeLayout.LayoutParams(menuText.getWidth(), menuText.getHeight());
        params.setMargins(displayWidth - menuText.getWidth() - halfGap + offsetX, halfGap, 0, 0);
        menuText.setLayoutParams(params);

        // Button row under the logo. The connect button goes right, play left, and the last-block
        // button in the second column.
        int row = logoTop + (logoView.getHeight() + halfGap);
        float fButtonWidth = buttonWidth;
        // Buttons are 80% as tall as they are wide.
        int buttonHeight = (int) (0.8f * fButtonWidth);
        params = new RelativeLayout.LayoutParams(buttonWidth, buttonHeight);
        params.setMargins(displayWidth - buttonWidth - halfGap + offsetX, row, 0, 0);
        connectButton.setLayoutParams(params);

        params = new RelativeLayout.LayoutParams(buttonWidth, buttonHeight);
        params.setMargins(left, row, 0, 0);
        playButton.setLayoutParams(params);

        // Wide buttons are 1.5 button widths.
        float wideWidth = fButtonWidth * 1.5f;
        int wideButtonWidth = (int) wideWidth;
        params = new RelativeLayout.LayoutParams(wideButtonWidth, halfHeight);
        int secondColumn = buttonWidth + gap + offsetX;
        params.setMargins(secondColumn, row, 0, 0);
        lastBlockButton.setLayoutParams(params);

        float fButtonHeight = buttonHeight;
        // The block status text sits below the last-block button, in the same column.
        int blockTop = row + ((int) (0.6f * fButtonHeight) + gap / 3);
        params = new RelativeLayout.LayoutParams((int) (fButtonWidth * 2.0f), halfHeight);
        params.setMargins(secondColumn, blockTop, 0, 0);
        blockText.setLayoutParams(params);

        // The 3 px progress line spans the column minus one gap on each side.
        int lineTop = (int) (fButtonHeight * 0.2f) + gap + blockTop;
        params = new RelativeLayout.LayoutParams(displayWidth - gap * 2, 3);
        params.setMargins((int) (gap * 1.2f) + offsetX, lineTop, 0, 0);
        progressLine.setLayoutParams(params);
        // The line is drawn empty until a status reply gives a fraction.
        drawProgressLine(0);

        // The icon buttons at the bottom corners are 85% of the button width.
        int iconSize = (int) (fButtonWidth * 0.85f);
        params = new RelativeLayout.LayoutParams(iconSize, iconSize);
        params.setMargins(left, displayHeight - iconSize - halfGap, 0, 0);
        nightVisionButton.setLayoutParams(params);

        // The M/S switch is centred at the bottom.
        params = new RelativeLayout.LayoutParams(wideButtonWidth, halfHeight);
        params.setMargins((int) ((displayWidth - wideWidth) / 2.0f) + offsetX, displayHeight - halfHeight - gap, 0, 0);
        switchButton.setLayoutParams(params);

        params = new RelativeLayout.LayoutParams(iconSize, iconSize);
        params.setMargins(displayWidth - iconSize - halfGap + offsetX, displayHeight - iconSize - halfGap, 0, 0);
        settingsButton.setLayoutParams(params);

        // 表の配置
        int cellUnit = (int) (displayWidth / 6 * 0.9f);
        // cellUnit is the base column width, with the division done in integers first. For 1047:
        // 1047/6 = 174, × 0.9 = 156; cellHeight = 104 and cellGap = 26.
        float fCellUnit = cellUnit;
        int cellHeight = (int) (fCellUnit / 1.5f);
        int cellGap = (int) (cellHeight / 4.0f);
        int rowTop = lineTop + cellGap;
        // Column widths in cellUnit: number 0.5, time 1.2, exposure 0.7, interval 0.8, tracking
        // 1.5, with half a gap between columns.
        float[] columnRatios = {0.5f, 1.2f, 0.7f, 0.8f, 1.5f};
        for (int i = 0; i < 6; i++) {
            int cellLeft = cellGap;
            for (int j = 0; j < 5; j++) {
                int cellWidth = (int) (fCellUnit * columnRatios[j]);
                params = new RelativeLayout.LayoutParams(cellWidth, cellHeight);
                params.setMargins(cellLeft + offsetX, rowTop, 0, 0);
                tableCells[i][j].setLayoutParams(params);
                cellLeft += cellWidth + cellGap / 2;
            }
            // Edit buttons are right-aligned on block rows, lifted by a fifth of a gap to line up
            // with the text.
            if (i > 0) {
                int halfCellGap = cellGap / 2;
                int editWidth = cellUnit + halfCellGap;
                params = new RelativeLayout.LayoutParams(editWidth, halfCellGap + cellHeight);
                params.setMargins(displayWidth - editWidth - cellGap + offsetX, rowTop - cellGap / 5, 0, 0);
                editButtons[i - 1].setLayoutParams(params);
            }
            rowTop += cellHeight + cellGap;
            // The top divider goes between the header row and block 1.
            if (i == 0) {
                params = new RelativeLayout.LayoutParams(displayWidth - cellGap * 2, 1);
                params.setMargins((int) (cellGap * 1.2f) + offsetX, rowTop - cellGap, 0, 0);
                dividerTop.setLayoutParams(params);
            }
        }
        // The bottom divider closes the table. The charts and the copy/simultaneous buttons go
        // below it.
        int doubleCellGap = cellGap * 2;
        params = new RelativeLayout.LayoutParams(displayWidth - doubleCellGap, 1);
        params.setMargins(cellGap + offsetX, rowTop - cellGap / 4, 0, 0);
        dividerBottom.setLayoutParams(params);

        // The line chart box is 3/5 × 1/3 of the width. FIT_XY stretches the 1126 × 512 bitmap
        // into it.
        params = new RelativeLayout.LayoutParams(displayWidth * 3 / 5, displayWidth / 3);
        int chartTop = cellGap + rowTop;
        params.setMargins(left, chartTop, 0, 0);
        chartView.setLayoutParams(params);

        // The dials are square, 0.9 of a third of the width, side by side; the S dial starts one
        // dial width to the right.
        int dialSize = (int) (displayWidth / 3 * 0.9f);
        params = new RelativeLayout.LayoutParams(dialSize, dialSize);
        params.setMargins(left, chartTop, 0, 0);
        chartViews[0].setLayoutParams(params);

        params = new RelativeLayout.LayoutParams(dialSize, dialSize);
        params.setMargins(dialSize + halfGap + offsetX, chartTop, 0, 0);
        chartViews[1].setLayoutParams(params);

        // The copy button is right-aligned level with the chart top; the simultaneous button goes
        // below it.
        params = new RelativeLayout.LayoutParams(wideButtonWidth, halfHeight);
        float rightSpace = displayWidth - wideWidth;
        float fHalfGap = halfGap;
        params.setMargins((int) (rightSpace - fHalfGap) + offsetX, chartTop, 0, 0);
        copyButton.setLayoutParams(params);

        params = new RelativeLayout.LayoutParams(wideButtonWidth, halfHeight);
        params.setMargins((int) (displayWidth - wideWidth - fHalfGap) + offsetX, rowTop + halfHeight + doubleCellGap, 0, 0);
        simultaneousButton.setLayoutParams(params);

        // The list and the overlay split the width between them, matching the slide positions in
        // showOptionList.
        params = new RelativeLayout.LayoutParams(displayWidth / 2, displayHeight);
        params.setMargins(0, 0, 0, 0);
        optionList.setLayoutParams(params);

        params = new RelativeLayout.LayoutParams(displayWidth - displayWidth / 2, displayHeight);
        params.setMargins(0, 0, 0, 0);
        optionOverlay.setLayoutParams(params);
    }

    /* タイマー毎の処理 */
    private void onTimerTick() {
        // The Timer thread must not touch views, so each tick's work is posted to the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Counts down only while positive, so the controls are revealed once, on the tick
                // that reaches 0.
                if (countdownTicks > 0) {
                    if (--countdownTicks == 0) {
                        logoView.setVisibility(View.VISIBLE);
                        dateText.setVisibility(View.VISIBLE);
                        connectButton.setVisibility(View.VISIBLE);
                        lastBlockButton.setVisibility(View.VISIBLE);
                        blockText.setVisibility(View.VISIBLE);
                        progressLine.setVisibility(View.VISIBLE);
                        nightVisionButton.setVisibility(View.VISIBLE);
                        settingsButton.setVisibility(View.VISIBLE);
                        setTableVisible(true );
                    }
                }

                // Called on every tick before any other connection check.
                connection.tickVersionQuery();

                // 送信回数が多いか、書き込みエラーが起きた
                if ((!wifiStarted && connection.sendCount >= 5) || connection.writeError > 0) {
                    // Too many sends since the session started (5 or more) or a write error resets
                    // the link. The play controls hide and the connect label turns red until the
                    // next session.
                    WifiManager wifiManager = (WifiManager) getApplicationContext().
                            getSystemService(Context.WIFI_SERVICE);
                    connection.resetConnection(wifiManager);
                    connection.reset();
                    connection.state = 0;
                    runStates[activeChannel] = 0;
                    playButton.setVisibility(View.INVISIBLE);
                    simultaneousButton.setVisibility(View.INVISIBLE);
                    clearBlockText();
                    connectButton.setTextColor(Color.RED);
                    // Blocks repeated resets from the send count until startConnectedSession
                    // clears the flag.
                    wifiStarted = true;
                }

                // Wi-Fi接続設定のタイマー処理
                if (connectState > 0) {
                    // The connection retry machine runs only while connectState is non-zero.
                    WifiManager wifiManager = (WifiManager) getApplicationContext().
                            getSystemService(Context.WIFI_SERVICE);
                    // State 200: success is a known version, which starts the session. Otherwise
                    // the countdown runs, and the fallback happens only when it reaches exactly 0.
                    if (connectState == 200) {  // 接続されるのを待つ
                        if (connection.versionKnown) {
                            Log.d("Moon", "updateStarChart: 200");
                            startConnectedSession();
                        } else if (--connectRetries <= 0) { // 接続されていない
                            // Below zero nothing happens, so the fallback runs once per countdown.
                            if (connectRetries == 0) {
                                // Success moves to state 201 with 50 ticks before trying
                                // prepareConnection again. Failure goes to state 1, which this
                                // method does not handle, and shows the Wi-Fi settings dialog.
                                if (connection.enableSavedNetwork(TimeLapsePro.this)) {
                                    Toast.makeText(TimeLapsePro.this, R.string.ten_connect_wait,
                                            Toast.LENGTH_SHORT).show();
                                    Log.d("Moon", "connectAccessPoint() True");
                                    connectState = 201;
                                    connectRetries = 50;
                                } else {  // 失敗した
                                    Toast.makeText(TimeLapsePro.this, R.string.ten_connect_error7,
                                            Toast.LENGTH_SHORT).show();
                                    Log.d("Moon", "connectAccessPoint() False");
                                    // State 1 stays idle here. Only onPause (1 → 2) and onResume
                                    // (2 → 201) move it on.
                                    connectState = 1;
                                    connectRetries = 500;
                                    showWifiSettingsDialog();
                                }
                            }
                        }
                    } else if (connectState == 201) {
                        // State 201 waits 50 ticks, then repeats prepareConnection with a fresh
                        // 100-tick wait in state 200.
                        if (--connectRetries <= 0) {
                            Log.d("Moon", "setConnect2()");
                            connection.prepareConnection(wifiManager);  // 接続設定する
                            connectState = 200;
                            connectRetries = 100;
                        }
                    }
                }

                // 日付表示を更新する
                Calendar calendar = Calendar.getInstance();
                // Comparing only the minute value is enough, because the label shows no seconds.
                int minutes = calendar.get(Calendar.MINUTE);
                if (lastMinute != minutes) {
                    SimpleDateFormat sdf = new SimpleDateFormat("MM/dd HH:mm", Locale.ENGLISH);
                    dateText.setText(sdf.format(calendar.getTime()));
                    lastMinute = minutes;
                }
                // Checked every tick; the colour changes only when the link state flips.
                updateConnectColor();

                // Poll Wi-Fi response
                if (connectState == 0) {
                    // Replies are read only when no retry is pending. A write error skips reading
                    // and, once per error, tries a reconnect.
                    if (connection.writeError > 0) {
                        // writeError 1 gets exactly one reconnect attempt. Setting it to 2
                        // afterwards stops this branch from repeating.
                        if (connection.state == 2 && connection.writeError == 1) {  // 1回だけ再接続する
                            WifiManager wifiManager = (WifiManager) getApplicationContext().
                                    getSystemService(Context.WIFI_SERVICE);
                            String m;
                            if (connection.isConnected()) {  // 接続されている
                                connection.checkConnection(wifiManager);
                                m = "--------------- Reconnect attempt!";
                            } else {
                                m = "--------------- Reconnect failure!";
                            }
                            Log.d("Moon", m);
                            // Queues are cleared before the reconnect, so no stale command is sent
                            // on the new link.
                            connection.reset();
                            connectRetries = 50;
                            connection.writeError = 2;
                        }
                    } else {
                        // processResponse runs first, then at most one reply is handled per tick.
                        connection.processResponse();
                        pollWifiResponse();
                    }
                }
            }
        });
    }

    // Receive response
    private void pollWifiResponse() {
        // Channel of a block reply, 0 for M and 1 for S; it stays -1 for other replies.
        int ixChannel;
        // Returns null when nothing is waiting; the run-state polling at the end still runs in
        // that case.
        String response = connection.pollResponse();
        if (response != null) {
            try {
                // Replies have the form "key=value". A reply with no "=" or with more than one is
                // ignored by the length test.
                String[] keyValue = response.split("=");  // Wi-Fiからの戻り値[0]Key [1]Value
                if (keyValue.length == 2) {
                    ixChannel = -1;  // [0]-M [1]-S
                    // Speed replies are accepted but not used.
                    if (keyValue[0].equals(WifiCommandClient.Command.$SPEED.getCommandAt(0))) {
                        // 速度の応答は使用しない
                    } else if (keyValue[0].equals(WifiCommandClient.Command.$CSSPD.getCommandAt(0))) {
                        // The custom speed is stored as the closest speedValues index. For
                        // example, 0.6 picks 0.5 (index 3).
                        speedIndex = nearestSpeedIndex(Float.valueOf(keyValue[1]));
                    } else if (keyValue[0].equals(WifiCommandClient.Command.$SYLED.getCommandAt(0))) {  // LED
                        // The value is "brightness,onTime"; any other field count is skipped.
                        String[] ledValues = keyValue[1].split(",");
                        if (ledValues.length == 2) {
                            ledBrightness = Integer.valueOf(ledValues[0]);
                            ledOnTime = Integer.valueOf(ledValues[1]);
                        }
                    } else if (keyValue[0].equals(WifiCommandClient.Command.$TLSTA.getCommandAt(0))) {  // 状態取得
                        // Status reply for M (form 0) or S (form 2); both go to parseStatus with
                        // the matching channel.
                        parseStatus(keyValue[1], 0);
                    } else if (keyValue[0].equals(WifiCommandClient.Command.$TLSTA.getCommandAt(2))) {  // 状態取得（第2系）
                        parseStatus(keyValue[1], 1);
                    } else if (keyValue[0].equals(WifiCommandClient.Command.$SYCAS.getCommandAt(1))) {
                        // The channel mode reply. Mode 1 shows the two-channel controls and hides
                        // the single play button, and the chart and title are rebuilt to match.
                        connection.channelMode = Integer.valueOf(keyValue[1]);
                        int visibility = connection.channelMode == 1 ? View.VISIBLE : View.INVISIBLE;
                        switchButton.setVisibility(visibility);
                        copyButton.setVisibility(visibility);
                        simultaneousButton.setVisibility(visibility);
                        playButton.setVisibility(connection.channelMode == 1 ? View.INVISIBLE : View.VISIBLE);
                        // The S dial shows only if the dials are currently on screen, that is,
                        // when the line chart is hidden.
                        chartViews[1].setVisibility(chartView.getVisibility()==View.INVISIBLE ? visibility : View.INVISIBLE);
                        drawChart();  // Mを再描画
                        chartView.setImageBitmap(chartBitmap);
                        titleBitmap = makeLabelBitmap(displayWidth);
                        titleView.setImageBitmap(titleBitmap);
                    } else if (keyValue[0].equals(WifiCommandClient.Command.$TLCNF.getCommandAt(1))) {
                        // Echo of M's block count. The count is taken from the device, marked
                        // yellow as confirmed, and block 1 goes out; blockRunning is already 2, so
                        // block data is sent.
                        blockCount = Integer.valueOf(keyValue[1]);
                        lastBlockButton.setTextColor(highlightColor);
                        lastBlockButton.setText(String.format("Last Block: %1$d", blockCount));
                        sendBlockCommand(0, 0);
                    } else if (keyValue[0].equals(WifiCommandClient.Command.$TLCNF.getCommandAt(2))) {
                        // The S echo sends S's block 1 in the same way.
                        sendBlockCommand(0, 1);
                    } else if (keyValue[0].contains(WifiCommandClient.Command.$TLBL.getCommandAt(1))) {  // ブロック設定
                        // Block replies are found with contains, since the key also carries the
                        // block number.
                        ixChannel = 0;  // [0]-M [1]-S
                    } else if (keyValue[0].contains(WifiCommandClient.Command.$TLBL.getCommandAt(2))) {  // ブロック設定
                        ixChannel = 1;  // [0]-M [1]-S
                    }
                    // Applies a block reply to the arrays. The block number is read from the key,
                    // starting 5 characters after where the channel's command text begins.
                    if (ixChannel >= 0) { // 受信データを設定欄に適用する
                        int blockNo;
                        if (ixChannel == 0) {
                            blockNo = Integer.parseInt(keyValue[0].substring(keyValue[0]
                                    .indexOf(WifiCommandClient.Command.$TLBL.getCommandAt(1)) + 5));
                        } else {
                            blockNo = Integer.parseInt(keyValue[0].substring(keyValue[0]
                                    .indexOf(WifiCommandClient.Command.$TLBL.getCommandAt(2)) + 5));
                        }
                        // parseBlockData also continues an upload in progress, so each echo
                        // triggers the next send.
                        parseBlockData(keyValue[1], blockNo, ixChannel);
                    }
                }
            } catch (Exception e) {
                // Any parse failure, such as a non-numeric field, shows a toast and drops that
                // reply only.
                Toast.makeText(TimeLapsePro.this, R.string.fifi_command_error,
                        Toast.LENGTH_LONG).show();
                Log.d("Moon", "------ Wi-Fi Error ------");
            }
        }
        // While a channel runs with its upload finished, a status query goes out on the 26th poll,
        // about every 0.5 s at one poll per 20 ms tick.
        if (runStates[activeChannel] == 1 && blockRunning[activeChannel] == 0) {
            if (++pollCounters[activeChannel] > 25) {
                pollCounters[activeChannel] = 0;
                connection.enqueueCommand(WifiCommandClient.Command.$TLSTA.getProtocolCommand() + "?");
            }
        }
    }

    // 状態（実行状態, ブロック, 経過秒）の表示
    private void parseStatus(String strValue, int ixChannel) {
        // The status value is "run,block,seconds"; other field counts are ignored.
        String cValue[] = strValue.split(",");
        if (cValue.length == 3) {
            runStates[ixChannel] = Integer.valueOf(cValue[0]);
            blockNumbers[ixChannel] = Integer.valueOf(cValue[1]);  // 現在実行中のブロック
            float fSeconds = Float.valueOf(cValue[2]);  // 経過時間（秒）
            blockSeconds[ixChannel] = (int) fSeconds;
            blockText.setTextColor(highlightColor);
            // The seconds are split into hours, minutes and the remaining fraction. For
            // "1,2,3725.5": hh = 1, mm = (3725 − 3600) / 60 = 2, and sec = 3725.5 − 120 − 3600 =
            // 5.5, which shows as "Block:2  1:02:05.5".
            int hh = blockSeconds[ixChannel] / 3600;
            int mm = (blockSeconds[ixChannel] - 3600 * hh) / 60;
            float sec = fSeconds - mm * 60.0f - hh * 3600.0f;
            // Only block numbers up to 5 update the text, the progress line and the row highlight.
            if (blockNumbers[ixChannel] <= 5) {
                blockText.setText(String.format("Block:%1$d  %2$d:%3$02d:%4$04.1f",
                        blockNumbers[ixChannel], hh, mm, sec));
                // The progress fraction is the elapsed time over that block's total. For example,
                // 30 s into a 120 s block gives a line a quarter full.
                drawProgressLine(fSeconds / totalTimes[ixChannel][blockNumbers[ixChannel] - 1]);
                highlightRow(blockNumbers[ixChannel], ixChannel);
            }
            // A stopped channel restores ▶ on whichever start button this mode uses and clears its
            // row highlight.
            if (runStates[ixChannel] == 0) {
                setFunctionState(0);
                if (connection.channelMode == 1) {
                    simultaneousButton.setText("▶");
                } else {
                    playButton.setText("▶");
                }
                highlightRow(-1, ixChannel);
            } else {
                // A running channel shows ■ on the start button of the current mode, even if the
                // run began elsewhere.
                if (connection.channelMode == 1) {
                    if (simultaneousButton.getText() != "■") {
                        simultaneousButton.setText("■");
                    }
                } else {
                    if (playButton.getText() != "■") {
                        playButton.setText("■");
                    }
                }
            }
            // The chart marker position is the sum of the finished blocks' totals plus the elapsed
            // seconds. For example, in block 3 with totals 60 and 120 and 30 s elapsed, the marker
            // is at 210 s.
            if (runStates[ixChannel] == 1) { // Start
                float fChart = 0;
                for (int i=0;i<blockNumbers[ixChannel]-1; i++) {
                    fChart += totalTimes[ixChannel][i];  // 前のブロックは完了している
                }
                fChart += blockSeconds[ixChannel];
                drawTimeMarker(chartView, fChart);
            }
        }
    }

    /**
     * Shown after a failed fallback connection. OK opens the system Wi-Fi settings; returning then
     * retries through onPause and onResume.
     */
    private void showWifiSettingsDialog() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.settings_wifi_title)
                .setMessage(R.string.settings_wifi_ap_polarieu)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Move to WiFi settings
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_WIFI_SETTINGS);
                        startActivity(intent);
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    /**
     * Sends one block of the time-lapse program for one channel (0 = M, 1 = S). The layout depends
     * on WifiCommandClient.protocolLevel and must match the field count that parseBlockData
     * expects back for the same level. Every number is formatted with Locale.ENGLISH so the
     * decimal separator is always '.', never ',' (as in German), which would clash with the ','
     * field separator. At the start of an upload it sends the block count alone instead.
     */
    private void sendBlockCommand(int ixBlock, int ixChannel) {
        // Time Lapseのブロックコマンドを生成する
        int ixCommand = ixChannel+1;
        // blockRunning runs 1 → 2 → 0. At 1 the block count ($TLCNF) has not been sent yet, so it
        // goes out alone, and its echo sends block 1. At 2 blocks are being sent one per echoed
        // reply. At 0 all blocks are sent and the run has been started.
        if (blockRunning[ixChannel] == 1) { // 開始時にブロック数を送る
            // Sends the block count with the channel's command form; the echo sends block 1.
            connection.enqueueCommand(WifiCommandClient.Command.$TLCNF.getCommandAt(ixCommand) + "=" + blockCount);
            // Moves straight to stage 2, so the echo's call to this method sends block data
            // instead of the count again.
            blockRunning[ixChannel] = 2;
            return;
        }
        // Level 0 sends five fields: total, speed1, exposure, interval (plus exposure unless
        // included) and speed2. It always uses command form 0, whatever the channel.
        if (WifiCommandClient.protocolLevel == 0) {
            StringBuilder command = new StringBuilder(50).append(WifiCommandClient.Command.$TLBL.getCommandAt(0))
                    .append(String.format(Locale.ENGLISH, "%1$d=%2$.1f", ixBlock+1, totalTimes[ixChannel][ixBlock]))
                    .append(String.format(Locale.ENGLISH, ",%1$.4f", speeds1[ixChannel][ixBlock]))
                    .append(String.format(Locale.ENGLISH, ",%1$.1f", exposures[ixChannel][ixBlock]))
                    .append(exposureIncluded ? String.format(Locale.ENGLISH, ",%1$.1f", intervals[ixChannel][ixBlock]) :
                            String.format(Locale.ENGLISH, ",%1$.1f", intervals[ixChannel][ixBlock] + exposures[ixChannel][ixBlock]))
                    .append(String.format(Locale.ENGLISH, ",%1$.4f", speeds2[ixChannel][ixBlock]));
            connection.enqueueCommand(command.toString());
        } else if (WifiCommandClient.protocolLevel == 1) {
            // Level 1 sends 13 fields: total, signed speed2, exposure, four copies of
            // "speed1,interval", then "0.0" and the exposure.
            String command = WifiCommandClient.Command.$TLBL.getCommandAt(ixCommand) +
                    String.format(Locale.ENGLISH, "%1$d=%2$.3f", ixBlock+1, totalTimes[ixChannel][ixBlock]);
            // speed2 is sent with speed1's sign. For example, speed1 −1.0 and speed2 0.5 give
            // −0.50; a speed1 of 0 also gives the negative form.
            command += String.format(Locale.ENGLISH, ",%1$.2f", speeds1[ixChannel][ixBlock] > 0 ?
                    Math.abs(speeds2[ixChannel][ixBlock]) : -Math.abs(speeds2[ixChannel][ixBlock]));
            command += String.format(Locale.ENGLISH, ",%1$.1f", exposures[ixChannel][ixBlock]);
            String blockPart = exposureIncluded ? String.format(Locale.ENGLISH, ",%1$.2f,%2$.1f", speeds1[ixChannel][ixBlock],
                    intervals[ixChannel][ixBlock]) :
                    String.format(Locale.ENGLISH, ",%1$.2f,%2$.1f", speeds1[ixChannel][ixBlock],
                            intervals[ixChannel][ixBlock] + exposures[ixChannel][ixBlock]);
            // The four repeats are what make the reply 13 fields long, the count parseBlockData
            // checks for level 1.
            command = command + blockPart + blockPart + blockPart + blockPart;
            command += String.format(Locale.ENGLISH, ",0.0,%1$.1f", exposures[ixChannel][ixBlock]);
            connection.enqueueCommand(command);
        } else {
            // Later levels send 15 fields: total, signed speed2, 0.0, exposure, three
            // "speed1,acceleration,interval" parts, then "0.0" and the exposure. parseBlockData
            // reads exposure, speed1 and interval from positions 3, 4 and 6.
            String command = WifiCommandClient.Command.$TLBL.getCommandAt(ixCommand) +
                    String.format(Locale.ENGLISH, "%1$d=%2$.3f", ixBlock+1, totalTimes[ixChannel][ixBlock]);
            command += String.format(Locale.ENGLISH, ",%1$.2f,0.0", speeds1[ixChannel][ixBlock] > 0 ?
                    Math.abs(speeds2[ixChannel][ixBlock]) : -Math.abs(speeds2[ixChannel][ixBlock]));
            command += String.format(Locale.ENGLISH, ",%1$.1f", exposures[ixChannel][ixBlock]);
            // Zero acceleration keeps the speed constant for blocks that are not smoothed and for
            // block 5.
            float acceleration = 0;  // 加速度
            if (ixBlock < 4 && smoothFlags[ixChannel][ixBlock]) {  // 次のブロックの速度へ滑らかに変化させる
                // The per-shot change needed to reach the next block's speed1. For example, 1.0 to
                // 2.0 over 60 shots gives 0.0167, sent with four decimals.
                acceleration = (speeds1[ixChannel][ixBlock+1] - speeds1[ixChannel][ixBlock]) / shutterCounts[ixChannel][ixBlock];
            }
            String blockPart = exposureIncluded ? String.format(Locale.ENGLISH, ",%1$.2f,%2$.4f,%3$.1f", speeds1[ixChannel][ixBlock],
                    acceleration, intervals[ixChannel][ixBlock]) :
                    String.format(Locale.ENGLISH, ",%1$.2f,%2$.4f,%3$.1f", speeds1[ixChannel][ixBlock],
                            acceleration, intervals[ixChannel][ixBlock] + exposures[ixChannel][ixBlock]);
            command = command + blockPart + blockPart + blockPart;
            command += String.format(Locale.ENGLISH, ",0.0,%1$.1f", exposures[ixChannel][ixBlock]);
            connection.enqueueCommand(command);
        }
    }

    // 受信コマンドの値設定
    private void parseBlockData(String strValue, int blockNo, int ixChannel) {
        // Stays false when the field count does not match the protocol level; then nothing is
        // applied and the upload chain stops.
        boolean success = false;
        // The block number from the reply is 1-based; the arrays are 0-based.
        int ixBlock = blockNo-1;
        String cValue[] = strValue.split(",");
        // Each level reads its fields at the positions sendBlockCommand wrote them.
        if (WifiCommandClient.protocolLevel == 0) {
            if (cValue.length == 5) {
                totalTimes[ixChannel][ixBlock] = Float.valueOf(cValue[0]);  // 全体時間
                speeds1[ixChannel][ixBlock] = Float.valueOf(cValue[1]);  // 追尾速度1
                exposures[ixChannel][ixBlock] = Float.valueOf(cValue[2]); // 露出時間
                // While exposures are not included, the device interval field holds interval plus
                // exposure, so the exposure is subtracted. For example, 10.0 with a 1.0 s exposure
                // stores 9.0.
                intervals[ixChannel][ixBlock] = exposureIncluded ? Float.valueOf(cValue[3]) :
                        Float.valueOf(cValue[3]) - exposures[ixChannel][ixBlock]; // 撮影間隔
                speeds2[ixChannel][ixBlock] = Float.valueOf(cValue[4]);  // 追尾速度2
                // The shot count is derived, not sent. For example, 600 s over a 1 s exposure plus
                // a 9 s interval gives 60 shots.
                shutterCounts[ixChannel][ixBlock] = exposureIncluded ? totalTimes[ixChannel][ixBlock]/intervals[ixChannel][ixBlock] :
                        totalTimes[ixChannel][ixBlock]/(exposures[ixChannel][ixBlock] + intervals[ixChannel][ixBlock]);
                success = true;
            }
        } else if (WifiCommandClient.protocolLevel == 1) {
            // Level 1 replies have 13 fields; only positions 0–4 are read.
            if (cValue.length == 13) {
                totalTimes[ixChannel][ixBlock] = Float.valueOf(cValue[0]);  // 全体時間
                speeds2[ixChannel][ixBlock] = Float.valueOf(cValue[1]);  // 追尾速度2
                exposures[ixChannel][ixBlock] = Float.valueOf(cValue[2]); // 露出時間
                speeds1[ixChannel][ixBlock] = Float.valueOf(cValue[3]);  // 追尾速度1
                intervals[ixChannel][ixBlock] = exposureIncluded ? Float.valueOf(cValue[4]) :
                        Float.valueOf(cValue[4]) - exposures[ixChannel][ixBlock]; // 撮影間隔
                shutterCounts[ixChannel][ixBlock] = exposureIncluded ? totalTimes[ixChannel][ixBlock]/intervals[ixChannel][ixBlock] :
                        totalTimes[ixChannel][ixBlock]/(exposures[ixChannel][ixBlock] + intervals[ixChannel][ixBlock]);
                success = true;
            }
        } else {
            // Later levels have 15 fields. Position 2 and the acceleration at position 5 are not
            // read back.
            if (cValue.length == 15) {
                totalTimes[ixChannel][ixBlock] = Float.valueOf(cValue[0]);  // 全体時間
                speeds2[ixChannel][ixBlock] = Float.valueOf(cValue[1]);  // 追尾速度2
                exposures[ixChannel][ixBlock] = Float.valueOf(cValue[3]); // 露出時間
                speeds1[ixChannel][ixBlock] = Float.valueOf(cValue[4]);  // 追尾速度1
                intervals[ixChannel][ixBlock] = exposureIncluded ? Float.valueOf(cValue[6]) :
                        Float.valueOf(cValue[6]) - exposures[ixChannel][ixBlock]; // 撮影間隔
                shutterCounts[ixChannel][ixBlock] = exposureIncluded ? totalTimes[ixChannel][ixBlock]/intervals[ixChannel][ixBlock] :
                        totalTimes[ixChannel][ixBlock]/(exposures[ixChannel][ixBlock] + intervals[ixChannel][ixBlock]);
                success = true;
            }
        }

        // Yellow (highlightColor) marks values confirmed by the device. The text is updated only
        // if the channel is the one on screen, but the colour is set either way.
        if (success) {
            // Yellow (highlightColor) marks values confirmed by the device. Local edits and channel
            // switches repaint the row in textColor until the device echoes it back.
            for (int j=1; j<5; j++) { tableCells[ixBlock+1][j].setTextColor(highlightColor); }
            if (activeChannel == ixChannel) {  // 表示中のチャンネルなら表を更新する
                tableCells[ixBlock+1][1].setText(formatTime(totalTimes[ixChannel][ixBlock]));
                tableCells[ixBlock+1][2].setText(String.format("%1$.1f", exposures[ixChannel][ixBlock]));
                tableCells[ixBlock+1][3].setText(String.format("%1$.0f", intervals[ixChannel][ixBlock]));
                tableCells[ixBlock + 1][4].setText(String.format("%1$.1f(%2$.1f)",
                        speeds1[ixChannel][ixBlock], speeds2[ixChannel][ixBlock]));
            }
            // Continues the upload only in stage 2. Echoes arriving outside an upload change the
            // values but send nothing.
            if (blockRunning[ixChannel] > 1) { // ブロック送信中
                // Sends the next block while blocks remain below blockCount. For example, with 3
                // blocks, the echo of block 2 sends block 3 and the echo of block 3 starts the
                // run.
                if (ixBlock+1 < blockCount) { // 次のブロックを送る
                    sendBlockCommand(ixBlock+1, ixChannel);
                } else {  // 最後のブロックの場合は開始する
                    // The channel is marked finished before the two-channel check, so the second
                    // channel to finish is the one that sends the start.
                    pollCounters[ixChannel] = 0;
                    blockRunning[ixChannel] = 0;
                    String command;
                    if (connection.channelMode == 1) {
                        // In two-channel mode the combined start waits until both channels have
                        // finished uploading.
                        if (blockRunning[0] != 0 || blockRunning[1] != 0) {
                            return;
                        }
                        // The combined start is a literal command string rather than a
                        // getCommandAt form.
                        command = "&TLACT=1";
                    } else {
                        command = WifiCommandClient.Command.$TLACT.getCommandAt(0) + "=1";
                    }
                    connection.enqueueCommand(command);
                }
            }
        }
    }

    /**
     * Formats seconds as H:mm:ss by loading them into a Calendar on a fixed day. For example,
     * 3725.9 s gives 1:02:05; 90000 s gives hour 25, which the lenient Calendar rolls to the next
     * day, so it shows 1:00:00.
     */
    private String formatTime(float secs) {
        int ss = (int) secs;
        int hh = ss / 3600;
        ss -= hh * 3600;
        int mm = ss / 60;
        ss -= mm * 60;
        Calendar calendar = Calendar.getInstance();
        // Only the time fields matter; the fixed date is never shown.
        calendar.set(2019, 2, 1, hh, mm, ss);
        SimpleDateFormat time_sdf = new SimpleDateFormat("H:mm:ss", Locale.ENGLISH);  // 24時間表記
        return time_sdf.format(calendar.getTime());
    }

    /**
     * The last chart drawn. chartView shows it, and drawTimeMarker copies it as the background for
     * the elapsed-time line.
     */
    private Bitmap chartBitmap;
    /**
     * Length of the charted program in seconds, from the frame periods times the shot counts. It
     * is the x-axis scale for drawChart and drawTimeMarker.
     */
    private float totalTime;
    /**
     * Draws the angle-over-time chart for one channel, or two channels when channelMode is
     * non-zero, into a 1126 × 512 bitmap (512 × 2.2). It stores the result in the chartBitmap
     * field. It also sets minAngle, maxAngle and totalTime, which drawTimeMarker relies on.
     */
    private Bitmap drawChart() {
        // Scratch angle of one block, as returned by accumulateAngle in the first pass.
        float blockAngle;
        int[] chartColor = { Color.RED, Color.rgb(255, 128, 0), Color.YELLOW,
                Color.GREEN, Color.BLUE};
        // A local array that shadows the field, so both channels can be summed before the field is
        // set.
        float[] totalTime = {0, 0};  // チャンネル別の合計時間
        float[][] ctAngles = new float[2][5];
        minAngle = 0;
        maxAngle = 0;
        // A second channel is charted whenever channelMode is non-zero.
        int channelCount = connection.channelMode != 0 ? 2 : 1;
        // First pass: adds up each channel's time and finds the angle range used to scale the y
        // axis. accumulateAngle widens the range shot by shot for smoothed blocks.
        for (int ixChannel = 0; ixChannel< channelCount; ixChannel++) {
            float angle = 0;
            for (int i=0; i<blockCount; i++) {
                // The total time comes from frame period × shots, not from totalTimes, so the x
                // axis follows the derived shot counts.
                totalTime[ixChannel] += (intervals[ixChannel][i] + exposures[ixChannel][i]) * shutterCounts[ixChannel][i];
                blockAngle = accumulateAngle(ixChannel, i, angle);
                angle += blockAngle;
                ctAngles[ixChannel][i] = angle;
                if (angle < minAngle) minAngle = angle;
                if (angle > maxAngle) maxAngle = angle;
            }
        }
        if (connection.channelMode == 0) {
            this.totalTime = totalTime[0];
        } else {
            // With two channels, the longer program sets the shared x axis.
            this.totalTime = totalTime[0] > totalTime[1] ? totalTime[0] : totalTime[1];
        }

        // The bitmap is 512 px high and 2.2 times as wide, so 1126 px.
        int chartBitmapWidth = (int)(512 * 2.2f);
        Bitmap bitmap = Bitmap.createBitmap(chartBitmapWidth, 512, Bitmap.Config.ARGB_8888);
        Canvas canvasChart = new Canvas(bitmap);
        Paint paint = new Paint();
        canvasChart.drawARGB(255, 80, 80, 80);
        paint.setColor(Color.argb(255, 200, 200, 200));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2);
        canvasChart.drawRect(1, 1, chartBitmapWidth-2, 512-2, paint);
        // The y of 0°. For example, minAngle −10 and maxAngle 30 give 512 − 10 × 512 / 40 = 384, a
        // quarter of the way up.
        float zeroLevel = 512 - Math.abs(minAngle) * 512 / (Math.abs(minAngle) + Math.abs(maxAngle));
        canvasChart.drawLine(0, zeroLevel, chartBitmapWidth, zeroLevel, paint);

        Point[][] points = new Point[2][5];
        float[][] slopes = new float[2][5];
        for (int ixChannel=0;ixChannel< channelCount;ixChannel++) {
            // Second pass: draws each channel from the zero line at time 0, one coloured line per
            // block in the red-to-blue order.
            float lastLevel = 512 - Math.abs(minAngle) * 512 / (Math.abs(minAngle) + Math.abs(maxAngle));
            float angle = 0;
            float lastX = 0;
            float lastY = lastLevel;
            float lastTime = 0;

            float angle_t;
            float angle_x;
            float angle_y;

            for (int i=0; i<blockCount; i++) {
                points[ixChannel][i] = new Point();

                // M is drawn 5 px thick and S 1 px, so the two channels can be told apart.
                float fWidth = ixChannel == 0 ? 5 : 1;
                paint.setStrokeWidth(fWidth);
                paint.setColor(chartColor[i]);
                paint.setStyle(Paint.Style.STROKE);
                // A smoothed block is drawn as one short segment per shot, each shot's interval
                // speed raised by one more step of the slope.
                if (i < 4 && smoothFlags[ixChannel][i]) {
                    slopes[ixChannel][i] = (speeds1[ixChannel][i + 1] - speeds1[ixChannel][i]) / shutterCounts[ixChannel][i];
                    float slope = slopes[ixChannel][i];
                    int step = 1;
                    // One step per shot, so the ramp reaches the next block's speed1 on the last
                    // shot.
                    while (step <= shutterCounts[ixChannel][i]) {
                        angle_t = (intervals[ixChannel][i] + exposures[ixChannel][i]) * step;
                        angle_x = chartBitmapWidth * (lastTime + angle_t) / this.totalTime;
                        // One shot's angle: the interval at the ramped speed1 plus the exposure at
                        // speed2, both times the degrees per second.
                        angle += (intervals[ixChannel][i]*SIDEREAL_DEGREES_PER_SECOND*(speeds1[ixChannel][i]+step*slope)
                                + exposures[ixChannel][i]*SIDEREAL_DEGREES_PER_SECOND*speeds2[ixChannel][i]);
                        // Converts the angle to y on the same scale as the zero line; larger
                        // angles are drawn higher.
                        angle_y = 512 - (Math.abs(minAngle) + angle) * 512 / (Math.abs(minAngle) + Math.abs(maxAngle));
                        Log.d("Moon","n:"+i+"t:"+lastTime+angle_t+" a:"+angle);
                        canvasChart.drawLine(lastX, lastY, angle_x, angle_y, paint);
                        lastX = angle_x;
                        lastY = angle_y;
                        step++;
                    }
                    ctAngles[ixChannel][i] = angle;
                    points[ixChannel][i].x = (int) lastX;
                    points[ixChannel][i].y = (int) lastY;
                    lastTime += (intervals[ixChannel][i] + exposures[ixChannel][i]) * shutterCounts[ixChannel][i];
                } else {
                    // A plain block is one straight segment from its start point to its end, since
                    // the speed is constant.
                    angle_t = (intervals[ixChannel][i] + exposures[ixChannel][i]) * shutterCounts[ixChannel][i];
                    angle_x = chartBitmapWidth * (lastTime + angle_t) / this.totalTime;

                    // The block's angle is (interval × speed1 + exposure × speed2) × degrees per
                    // second × shots.
                    angle += (intervals[ixChannel][i]*SIDEREAL_DEGREES_PER_SECOND*speeds1[ixChannel][i]
                            + SIDEREAL_DEGREES_PER_SECOND*exposures[ixChannel][i]*speeds2[ixChannel][i])*shutterCounts[ixChannel][i];
                    angle_y = 512 - (Math.abs(minAngle) + angle) * 512 / (Math.abs(minAngle) + Math.abs(maxAngle));
                    Log.d("Moon", "n:" + i + "t:" + (lastTime + angle_t) +
                            " a:" + angle);
                    canvasChart.drawLine(lastX, lastY, angle_x, angle_y, paint);

                    ctAngles[ixChannel][i] = angle;
                    lastTime += (intervals[ixChannel][i] + exposures[ixChannel][i]) * shutterCounts[ixChannel][i];

                    points[ixChannel][i].x = (int) angle_x;
                    points[ixChannel][i].y = (int) angle_y;
                    lastX = angle_x;
                    lastY = angle_y;
                }
            }
        }

        // 時間と角度のラベル
        paint.setStrokeWidth(1);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        paint.setTextSize(52);
        paint.setAntiAlias(true);
        // The total time as minutes:seconds. For example, 3725 s gives "62:05".
        String timeLabel = (String.format("%1$d:%2$02d",
                (int) this.totalTime / 60, (int) this.totalTime - 60 * ((int) this.totalTime / 60)));
        Rect rect = new Rect();
        paint.getTextBounds(timeLabel, 0, timeLabel.length(), rect);
        float txw = rect.width() + 10;  // Width
        float txh = rect.height() + 20;  // Height
        float tm = 10;  // top margin
        float lm = 10;  // Left margin
        // The time label goes just under the zero line at the right edge. The next test clamps it
        // so it never rises above the top.
        float tx = 512 - txh - 512 * Math.abs(minAngle) / (Math.abs(minAngle) + Math.abs(maxAngle)) + rect.height();
        if (tx+tm < rect.height() + 10) {  // Time Label
            tx  = rect.height() + 10;
        } else {
            tx = tx +  tm;
        }
        canvasChart.drawText(timeLabel, chartBitmapWidth - txw, tx, paint);
        Log.d("Moon", "mm:ss x:" + (chartBitmapWidth - rect.width() - 10) + " y:" + tx + " " + timeLabel);

        canvasChart.drawText("0°", lm, tx, paint);
        Log.d("Moon", "0° x:10 y:"+tx+" 0°");
        // The maximum-angle label is drawn at top left only when the chart rises above zero.
        if (maxAngle > 0.01f) {
            tx = rect.height() + tm;
            timeLabel =String.format("%1$.1f°", maxAngle);
            canvasChart.drawText(timeLabel, lm, tx, paint);  // left upper
            Log.d("Moon", "Max x:10 y:"+(tx)+" "+timeLabel);
        }

        // The minimum-angle label goes at the bottom left, 10 px above the edge.
        tx = 502;
        timeLabel = String.format("%1$.1f°", minAngle);
        paint.getTextBounds(timeLabel, 0, timeLabel.length(), rect);
        canvasChart.drawText(timeLabel, lm, tx, paint);  // left lower
        Log.d("Moon", "Min x:10 y:"+(tx)+" "+timeLabel);
        for (int ixChannel=0;ixChannel<channelCount;ixChannel++) {
            for (int i = 0; i < blockCount; i++) {
                timeLabel = String.format("%1$.1f°", ctAngles[ixChannel][i]);
                paint.getTextBounds(timeLabel, 0, timeLabel.length(), rect);
                // Each block's end-angle label moves left if it would overflow the right edge, and
                // below the point if it would overflow the top.
                txw = chartBitmapWidth < points[ixChannel][i].x + rect.width() + 10 ?
                        -(rect.width() + 10) : -rect.width() / 2;
                tx = 0 > points[ixChannel][i].y - (rect.height() + 10) ?
                        rect.height() + 10 : -10;
                // Skipped only for block 1 when the chart never rises above zero.
                if (maxAngle != 0 || i != 0) {
                    canvasChart.drawText(timeLabel, points[ixChannel][i].x + txw,
                            points[ixChannel][i].y + tx, paint);
                }
                Log.d("Moon", "No."+i+" x:" + (points[ixChannel][i].x + txw) + " y:"+(points[ixChannel][i].y + tx)+" "+timeLabel);
            }
        }
        chartBitmap = bitmap;
        return chartBitmap;
    }

    // ブロック毎の回転角を計算する。スムーズ指定時は1枚毎に速度を変える
    private float accumulateAngle(int ixChannel, int ixBlock, float angle) {
        // Returns the block's angle change. The angle argument is the running angle before the
        // block, used only to widen minAngle and maxAngle.
        float blockAngle = 0;
        // Only blocks 1–4 can ramp, since the ramp's target is the next block's speed1.
        if (smoothFlags[ixChannel][ixBlock] && ixBlock < 4) {
            // The per-shot change of speed1. For example, 1.0 to 2.0 over 60 shots gives about
            // 0.0167.
            float acceleration = (speeds1[ixChannel][ixBlock+1] - speeds1[ixChannel][ixBlock]) / shutterCounts[ixChannel][ixBlock];
            int ix = 1;
            // Adds one shot at a time and tracks the extremes after each, so a ramp that swings
            // past the end value still sets the range.
            while (ix <= shutterCounts[ixChannel][ixBlock]) {
                blockAngle += (intervals[ixChannel][ixBlock]*SIDEREAL_DEGREES_PER_SECOND*(speeds1[ixChannel][ixBlock]+ix*acceleration)
                        + exposures[ixChannel][ixBlock]*SIDEREAL_DEGREES_PER_SECOND*speeds2[ixChannel][ixBlock]);
                if (angle+blockAngle < minAngle) minAngle = angle + blockAngle;
                if (angle+blockAngle > maxAngle) maxAngle = angle + blockAngle;
                ix++;
            }
        } else {
            // A constant speed gives a closed form. For example, a 9 s interval and a 1 s
            // exposure, both at speed 1, over 60 shots gives 10 × 0.0041779 × 60 ≈ 2.51 degrees.
            blockAngle = (float) ((intervals[ixChannel][ixBlock]*SIDEREAL_DEGREES_PER_SECOND*speeds1[ixChannel][ixBlock]
                    + SIDEREAL_DEGREES_PER_SECOND*exposures[ixChannel][ixBlock]*speeds2[ixChannel][ixBlock])*shutterCounts[ixChannel][ixBlock]);
        }
        return blockAngle;
    }

    /**
     * Draws one channel's program as a dial into a new 512 × 512 bitmap: a grey disc, one coloured
     * arc per block, tick marks and a direction icon from block 1's sign. Smoothing is ignored;
     * each arc uses the constant-speed angle.
     */
    private void drawDial(ImageView targetView, int ixChannel) {
        int[] chartColor = { Color.RED, Color.rgb(255, 128, 0), Color.YELLOW,
                Color.GREEN, Color.BLUE};
        float[] ctAngles = new float[5];
        // Blocks past blockCount keep 0, so they draw no arc and add no sweep.
        for (int i=0; i<blockCount; i++) {
            ctAngles[i] = (float) ((intervals[ixChannel][i]*SIDEREAL_DEGREES_PER_SECOND*speeds1[ixChannel][i]
                    + SIDEREAL_DEGREES_PER_SECOND*exposures[ixChannel][i]*speeds2[ixChannel][i])*shutterCounts[ixChannel][i]);
        }

        // Transparent outside the disc, so the square view shows a round dial.
        Bitmap ownBitmap = Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888);
        ownBitmap.eraseColor(Color.argb(0, 0, 0, 0));  // Clear
        Canvas canvasChart = new Canvas(ownBitmap);
        Paint paint = new Paint();

        paint.setAntiAlias(true);
        paint.setColor(Color.rgb(80, 80, 80));
        paint.setStrokeWidth(1);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        // The disc fills the bitmap (radius 256). The arcs run 7 px inside its edge.
        canvasChart.drawCircle(256, 256, 256, paint);
        RectF rcf = new RectF(7, 7, 512 - 7, 512 - 7);
        // Canvas angles start at 3 o'clock and grow clockwise, so 270° is the top. Each block's
        // arc starts where the previous one ended.
        float st = 270f;
        for (int i=0;i<blockCount;i++) {
            paint.setColor(chartColor[i]);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(15);
            // The sweep is the block's angle in degrees. Positive values turn clockwise, negative
            // ones back.
            canvasChart.drawArc(rcf, st, ctAngles[i], false, paint);
            st += ctAngles[i];
        }

        paint.setStrokeWidth(1);
        // 5度毎に72本の目盛り。270度（真上）の目盛りは赤
        for (int i=0;i<72;i++) {
            // Even ticks are long (70 px from radius 170) and odd ticks short (40 px from radius
            // 200); both end at radius 240.
            int sp = (i&0x00000001) == 0 ? 70 : 40;
            float rr = (i&0x00000001) == 0 ? 170 : 200;
            float x1 = (float) (rr * Math.cos(Math.toRadians(5 * i)));
            float y1 = (float) (rr * Math.sin(Math.toRadians(5 * i)));
            float x2 = (float) ((rr + sp) * Math.cos(Math.toRadians(5 * i)));
            float y2 = (float) ((rr + sp) * Math.sin(Math.toRadians(5 * i)));
            // Tick 54 is at 5 × 54 = 270°, the top of the dial, and is drawn in red.
            if (i == 54) {
                paint.setColor(Color.RED);
            } else {
                paint.setColor(Color.WHITE);
            }
            canvasChart.drawLine(x1 + 256, y1 + 256, x2 + 256, y2 + 256, paint);
        }
        Bitmap tempBitmap = null;
        // Block 1's sign chooses the clockwise or counter-clockwise icon. A zero angle draws no
        // icon.
        if (ctAngles[0] > 0) {
            tempBitmap = BitmapFactory.decodeResource(getResources(),R.drawable.dir_cw_256);  // 256x256
        } else if (ctAngles[0] < 0) {
            tempBitmap = BitmapFactory.decodeResource(getResources(),R.drawable.dir_ccw_256);  // 256x256
        }
        if (tempBitmap != null) {
            Rect src = new Rect(0,0, tempBitmap.getWidth(), tempBitmap.getHeight());
            Rect dst = new Rect(128, 128, 384, 384);
            canvasChart.drawBitmap(tempBitmap, src, dst, paint);
        }
        targetView.setImageBitmap(ownBitmap);
    }

    // チャートに現在の経過時間の線を描く
    private void drawTimeMarker(ImageView targetView, float seconds) {
        // The marker bitmap has the same size as the chart, so the copy lines up with no scaling.
        float chartHeight = 512;
        int chartBitmapWidth = (int) (2.2f * chartHeight);
        Bitmap markerBitmap = Bitmap.createBitmap(chartBitmapWidth, 512, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(markerBitmap);
        Paint paint = new Paint();
        // Draws over a copy so chartBitmap stays clean and each status reply moves the line rather
        // than adding one.
        canvas.drawBitmap(chartBitmap, 0, 0, paint);
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2);
        // For example, 210 s of a 600 s program puts the line at 1126 × 0.35 ≈ 394 px.
        float x = chartBitmapWidth * seconds / totalTime;
        canvas.drawLine(x, 0, x, chartHeight, paint);
        targetView.setImageBitmap(markerBitmap);
    }

    /**
     * Shows either the line chart or the dials. The S dial appears only in two-channel mode.
     */
    private void toggleChart() {
        if (chartView.getVisibility() == View.VISIBLE) {
            chartView.setVisibility(View.INVISIBLE);
            chartViews[0].setVisibility(View.VISIBLE);
            chartViews[1].setVisibility(connection.channelMode == 1 ? View.VISIBLE : View.INVISIBLE);
        } else {
            chartView.setVisibility(View.VISIBLE);
            chartViews[0].setVisibility(View.INVISIBLE);
            chartViews[1].setVisibility(View.INVISIBLE);
        }
    }

    // Nearest value
    private int nearestSpeedIndex(float fValue) {
        // Starts at 100, so a value more than 100 away from every entry still returns index 0.
        float minDiff = 100;
        int ixMatch = 0;
        for (int i=0; i< speedValues.length; i++) {
            // The strict comparison keeps the first entry on a tie. For example, 0.6 compares 0.1
            // away from 0.5 and 0.15 away from 0.75, so it picks index 3.
            if (minDiff > Math.abs(speedValues[i] - fValue)) {
                minDiff = Math.abs(speedValues[i] - fValue);
                ixMatch = i;
            }
        }
        return ixMatch;
    }

    /**
     * Records the function state (0 stopped, 2 time-lapse running) and its time on the client and
     * in another preferences file, along with the device version.
     */
    private void setFunctionState(int state) {
        connection.lastStatus = state;
        connection.lastStatusTime = Calendar.getInstance();
        // Stored separately from the time-lapse block preferences.
        SharedPreferences prefs = getSharedPreferences("PolarieU", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        SimpleDateFormat sdfLog = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.ENGLISH);
        editor.putString("StrTmFunction", sdfLog.format(connection.lastStatusTime.getTime()));
        editor.putInt("FunctionState", connection.lastStatus);
        editor.putString("PolarieVersion", connection.versionString);
        editor.commit();
    }

    /**
     * Changes the connect label colour only when the link state flips: yellow when connected,
     * textColor otherwise.
     */
    private void updateConnectColor() {
        if (connection.isConnected()) {
            if (wifiConnected) return;
            connectButton.setTextColor(highlightColor);
            wifiConnected = true;
        } else {
            if (! wifiConnected) return;
            connectButton.setTextColor(textColor);
            wifiConnected = false;
        }
    }

    /**
     * Hides the status and navigation bars. IMMERSIVE lets a swipe bring them back, and
     * onWindowFocusChanged hides them again.
     */
    private void hideSystemUi() {
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE |
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    /* 画面サイズからタブレットかどうかを判定する */
    private boolean isTablet() {
        // Physical size comes from pixels over densityDpi. For example, 1600 × 2560 at 320 dpi is
        // 5 × 8 inches, a diagonal of about 9.4 inches.
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        float widthInch = (float) metrics.widthPixels / metrics.densityDpi;
        float heightInch = (float) metrics.heightPixels / metrics.densityDpi;
        float diagonalInch = (float) Math.sqrt(widthInch * widthInch + heightInch * heightInch);
        Context context = getApplicationContext();
        int screenSize = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        // A large screen class with a diagonal over 6.5 inches counts as a tablet.
        if (screenSize >= Configuration.SCREENLAYOUT_SIZE_LARGE && diagonalInch > 6.5f) {
            return true;
        }
        // Otherwise an xlarge screen counts only at one of the listed densities.
        if ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
            int densityDpi = context.getResources().getDisplayMetrics().densityDpi;
            return densityDpi == DisplayMetrics.DENSITY_DEFAULT || densityDpi == DisplayMetrics.DENSITY_HIGH
                    || densityDpi == DisplayMetrics.DENSITY_MEDIUM || densityDpi == DisplayMetrics.DENSITY_TV
                    || densityDpi == DisplayMetrics.DENSITY_XHIGH;
        }
        return false;
    }

    private Point getRealDisplaySize() {
        Display display = getWindowManager().getDefaultDisplay();
        Point point = new Point(0, 0);
        // getRealSize includes the areas under the system bars, unlike getSize used in onCreate.
        display.getRealSize(point);
        return point;
    }

    /**
     * Item 0 is the heading and item 1 is cancel, so only ids from 2 carry a choice, passed on as
     * id − 2.
     */
    @Override
    public void onItemSelected(int item_id) {
        if (item_id > 1) {
            applyBlockCount(item_id-2);
        }
        hideOptionList();
        optionAdapter = null;
    }

    /* 色を施す */
    private void applyTheme() {
        // Yellow is reserved for values confirmed by the device. Everything else uses
        // textColor, which is the orange accent in night view.
        highlightColor = Color.YELLOW;
        // Night view uses the orange accent for normal text; otherwise it is white.
        textColor = nightView ? accentColor : Color.WHITE;

        titleBitmap = makeLabelBitmap(displayWidth);
        titleView.setImageBitmap(titleBitmap);
        menuText.setTextColor(textColor);
        connectButton.setTextColor(textColor);
        connectButton.setBackground(nightView ? getResources().getDrawable(R.drawable.rectangle_selector) :
                getResources().getDrawable(R.drawable.rectangle_w_selector));
        playButton.setTextColor(textColor);
        playButton.setBackground(nightView ? getResources().getDrawable(R.drawable.rectangle_selector) :
                getResources().getDrawable(R.drawable.rectangle_w_selector));
        lastBlockButton.setTextColor(textColor);
        lastBlockButton.setBackground(nightView ? getResources().getDrawable(R.drawable.rectangle_selector) :
                getResources().getDrawable(R.drawable.rectangle_w_selector));
        switchButton.setTextColor(textColor);
        switchButton.setBackground(nightView ? getResources().getDrawable(R.drawable.rectangle_selector) :
                getResources().getDrawable(R.drawable.rectangle_w_selector));
        copyButton.setTextColor(textColor);
        copyButton.setBackground(nightView ? getResources().getDrawable(R.drawable.rectangle_selector) :
                getResources().getDrawable(R.drawable.rectangle_w_selector));
        simultaneousButton.setTextColor(textColor);
        simultaneousButton.setBackground(nightView ? getResources().getDrawable(R.drawable.rectangle_selector) :
                getResources().getDrawable(R.drawable.rectangle_w_selector));
        dateText.setTextColor(textColor);
        blockText.setTextColor(textColor);

        // The dividers get a fresh 1 px strip in the palette colour, replacing the one from
        // onCreate.
        Bitmap dividerBitmap = Bitmap.createBitmap(displayWidth, 1, Bitmap.Config.ARGB_8888);
        int dividerColor;
        if (nightView) {
            dividerColor = accentColor;
        } else {
            dividerColor = Color.WHITE;
        }
        dividerBitmap.eraseColor(dividerColor);
        dividerTop.setImageBitmap(dividerBitmap);
        dividerBottom.setImageBitmap(dividerBitmap);

        for (int i=0;i<6;i++) {
            for (int j=0; j<5; j++) {
                tableCells[i][j].setTextColor(textColor);
            }
            if (i>0) {
                editButtons[i-1].setTextColor(textColor);
                editButtons[i-1].setBackground(nightView ? getResources().getDrawable(R.drawable.rectangle_selector) :
                        getResources().getDrawable(R.drawable.rectangle_w_selector));
            }
        }
    }

    /* 画面の明るさを設定する */
    private void applyBrightness() {
        // Applies the stored brightness to this window only.
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // Clamped to at least 0.2 and kept in the field, so a 0 that was never set becomes 0.2.
        if (brightness < 0.2f) {
            brightness = 0.2f;
        }
        lp.screenBrightness = brightness;
        getWindow().setAttributes(lp);
    }

    /* Show list panel */
    private void showOptionList(int ixMode) {
        // Builds the list items for the mode. The layout is heading, cancel, then either the speed
        // values or the block counts 1–5.
        listMode = ixMode;
        String[] items = listMode == 0 ?
                new String[speedValues.length + 2] : new String[5 + 2];
        items[0] = labels[languageIndex][listMode+2]+"選択";
        items[1] = "キャンセル";
        if (listMode == 0) {  // 速度
            for (int i = 0; i< speedValues.length; i++) {
                // A star marks the current choice and other rows get spaces, keeping the values in
                // line.
                items[i+2] = (speedIndex == i ? "☆ " : "     ") + speedValues[i];
            }
        } else if (listMode == 1) {  // 最終実行ブロック
            for (int i = 0; i < 5; i++) {
                // blockCount is 1-based and the loop index 0-based, hence the −1.
                items[i+2] = (blockCount-1 == i ? "☆ " : "     ") + (i + 1);
            }
        }
        // A new adapter each time. onItemSelected drops it after a choice.
        optionAdapter = new ObjectListAdapter(this, items, getResources());
        optionAdapter.darkMode = nightMode;
        optionAdapter.largeText = tablet;
        optionAdapter.selectedPosition = -1;
        optionAdapter.setListener(this);
        optionList.setAdapter(optionAdapter);
        optionList.setAdapter(optionAdapter);
        optionList.setBackgroundColor(Color.argb(255, 0, 20, 40));
        optionList.setBackgroundColor(nightMode ? Color.argb(255, 5, 0, 0) : Color.argb(255, 0, 20, 40));
        // Sizes come from the list's current layout. The list slides from just past the right edge
        // to listLeft, the right half of the column.
        float listWidth = optionList.getWidth();
        float listLeft = displayWidth - listWidth;
        // Over 500 ms the slide-in runs together with the overlay fading to 0.8 alpha.
        AnimatorSet tl = new AnimatorSet();
        tl.playTogether(
                ObjectAnimator.ofFloat(optionList, "translationX", listWidth+listLeft, listLeft),
                ObjectAnimator.ofFloat(optionOverlay, "alpha", 0f, 0.8f));
        tl.setDuration(500L);
        tl.start();
        optionList.setVisibility(View.VISIBLE);
        optionOverlay.setVisibility(View.VISIBLE);
        tl.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
            }
        });
    }
    private void hideOptionList() {
        // The reverse of showOptionList's slide. The views are hidden only when the animation
        // ends, so the slide-out stays visible.
        float listWidth = optionList.getWidth();
        float listLeft = displayWidth - listWidth;
        AnimatorSet tl = new AnimatorSet();
        tl.playTogether(
                ObjectAnimator.ofFloat(optionList, "translationX", listLeft, listWidth+listLeft),
                ObjectAnimator.ofFloat(optionOverlay, "alpha", 0.8f, 0f));
        tl.setDuration(500L);
        // Hiding in the end callback keeps the overlay clickable until the list has left the
        // screen.
        tl.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                optionList.setVisibility(View.INVISIBLE);
                optionOverlay.setVisibility(View.INVISIBLE);
            }
        });
        tl.start();
    }
    /**
     * Applies a block-count choice (index 0–4) from the list, saves it, and redraws the chart and
     * dials.
     */
    private void applyBlockCount(int ixNumber) {  // 0-4
        // Only the last-block list changes blockCount. Speed choices are not handled here.
        if (listMode == 1) {
            lastBlockButton.setTextColor(textColor);
            // The button goes back to textColor because the new count is not yet confirmed by the
            // device.
            blockCount = ixNumber + 1;
            lastBlockButton.setText(String.format("Last Block: %1$d", blockCount));
            savePreferences(-1);
            drawChart();
            chartView.setImageBitmap(chartBitmap);
            drawDial(chartViews[0], 0);
            if (connection.channelMode == 1) {
                drawDial(chartViews[1], 1);
            }
        }
    }

    /**
     * Opens the block editor for the 1-based block number on the active channel. onActivityResult
     * reads the result under request code 1005.
     */
    private void openBlockEditor(int param) {
        Intent intent = new Intent(this, TimeLapseDialog.class);
        try {
            intent.putExtra("EditNo", param);
            intent.putExtra("IntervalTime", intervals[activeChannel][param - 1]);
            intent.putExtra("Exposure", exposures[activeChannel][param - 1]);
            intent.putExtra("NumberShut", shutterCounts[activeChannel][param - 1]);
            intent.putExtra("Speed1", speeds1[activeChannel][param - 1]);
            intent.putExtra("Speed2", speeds2[activeChannel][param - 1]);
            intent.putExtra("TotalTime", totalTimes[activeChannel][param - 1]);
            intent.putExtra("Smooth", smoothFlags[activeChannel][param - 1]);
            // SpeedNext is the next block's speed1, used as a smoothing target. Block 5 has no
            // next block, so block 4's speed1 is sent instead.
            int ixOtherRow = param < 5 ? param + 1 : param - 1;
            intent.putExtra("SpeedNext", speeds1[activeChannel][ixOtherRow - 1]);
            intent.putExtra("NightViewColor", nightView);  // ナイトビュー色
            intent.putExtra("Brightness", brightness);  // ナイトビューの明るさ
            intent.putExtra("DispWidth", displayWidth);
            intent.putExtra("DispHeight", displayHeight);
            intent.putExtra("EnglishMode", englishMode);  // 英語表示
            intent.putExtra("Tablet", tablet);  // タブレット対応
            // Failure to start the editor shows a toast instead of crashing.
            startActivityForResult(intent, 1005);
        } catch (Exception e) {
            Toast.makeText(TimeLapsePro.this, R.string.screen_changes_error, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Shared look for text buttons: accent colour, given size and text, and the stateful
     * background.
     */
    private void styleButton(TextView view, float textSize, String text, boolean clickable) {
        view.setTextSize(textSize);
        view.setTextColor(accentColor);
        view.setText(text);
        view.setBackgroundResource(R.drawable.dialog_stateful);
        if (clickable) {
            view.setClickable(true);
        }
    }

    /* タイトルラベル Create Label Canvas Pattern */
    private Bitmap makeLabelBitmap(int width) {
        // Title text is 16 units, 20 on tablets, scaled by density into pixels.
        float textSize = 16;
        if (tablet) {
            textSize = 20;
        }
        // scale is the display density, so on a 3.0 screen 16 units becomes 48 px.
        textSize *= scale;
        String strDesc;
        Paint paint = new Paint();
        paint.setTextSize(textSize);
        Paint.FontMetrics metrics = paint.getFontMetrics();
        // Text height is the ascent plus descent; the label is twice that, so the text sits in a
        // band with equal space above and below.
        int textHeight = (int) (Math.abs(metrics.ascent) + metrics.descent);
        int labelHeight = (int) (textHeight * 2.0f);
        // " - M" or " - S" follows channelM only in two-channel mode; otherwise there is no
        // suffix.
        strDesc = (connection.channelMode >= 1) ? (WifiCommandClient.channelM ? " - M" : " - S") : "";
        strDesc = labels[languageIndex][0]+strDesc;
        // The text starts a quarter of its own width from the left edge.
        float hw = paint.measureText(strDesc) / 4;  // 初期位置調整
        // The baseline sits half the spare height down plus the ascent, which centres the text
        // vertically.
        float ht = (labelHeight - textHeight) / 2.0f + Math.abs(metrics.ascent);
        Bitmap bitmap = Bitmap.createBitmap(width, labelHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        bitmap.eraseColor(nightView ? Color.argb(255, 50, 25, 0) : Color.argb(255, 0, 50, 80));
        int lineStrip = nightView ? accentColor : Color.WHITE;
        paint.setColor(lineStrip);
        paint.setAntiAlias(true);  // アンチエイリアス
        canvas.drawText(strDesc, hw, ht, paint);
        paint.setColor(lineStrip);
        paint.setStrokeWidth(2);
        canvas.drawLine(0, labelHeight - 1, width, labelHeight - 1, paint);
        titleBitmap = bitmap;
        return bitmap;
    }
    /**
     * Opens the night-vision brightness screen. Its result arrives under request code 1001 and is
     * applied with applyBrightness.
     */
    private void openNightVision() {  // ナイトビューの明るさを設定する
        Intent intentNV = new Intent(this, NightVisionLight.class);
        try {
            startActivityForResult(intentNV, 1001);  // 明るさを設定する
        } catch (Exception e) {
            Toast.makeText(this, R.string.screen_changes_error, Toast.LENGTH_LONG).show();
        }
    }
    /* SettingsDialogの開始 */
    private void openSettings() {
        // Passes the current LED, speed, guider, palette, brightness, language and tablet values
        // to the settings dialog. The result arrives under request code 1002.
        Intent settingsIntent = new Intent(this, SettingsDialog.class);
        try {
            settingsIntent.putExtra("LedBrightness", ledBrightness);  // LED輝度
            settingsIntent.putExtra("LedOnTime", ledOnTime);   // LED点灯時間
            settingsIntent.putExtra("CustomSpeed", customSpeed);  // 指定速度
            settingsIntent.putExtra("AutoGuider", autoGuider);
            settingsIntent.putExtra("NightViewColor", nightView);  // ナイトビュー色
            settingsIntent.putExtra("Brightness", brightness);  // ナイトビューの明るさ
            settingsIntent.putExtra("ixEnglish", languageIndex);  // 表示言語
            settingsIntent.putExtra("Tablet", tablet);  // タブレット対応
            startActivityForResult(settingsIntent, 1002);
        } catch (Exception e) {
            Toast.makeText(this, R.string.screen_changes_error, Toast.LENGTH_LONG).show();
        }
    }

    /* 子画面からの戻り値を処理する */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled child screens change nothing.
        if (resultCode != RESULT_OK) return;
        // The edited block is written back into the active channel. The extras' defaults match
        // loadPreferences except Speed2, which defaults to 1 here.
        if (requestCode == 1005) {  // Time-lapse block
            // EditNo is 1-based, as sent by openBlockEditor.
            int no = data.getIntExtra("EditNo", 1)-1;
            intervals[activeChannel][no] = data.getFloatExtra("IntervalTime", 10);
            exposures[activeChannel][no] = data.getFloatExtra("Exposure", 1);
            shutterCounts[activeChannel][no] = data.getFloatExtra("NumberShut", 60);
            speeds1[activeChannel][no] = data.getFloatExtra("Speed1", 1);
            speeds2[activeChannel][no] = data.getFloatExtra("Speed2", 1);
            totalTimes[activeChannel][no] = data.getFloatExtra("TotalTime", 60);
            smoothFlags[activeChannel][no] = data.getBooleanExtra("Smooth", false);
            tableCells[no+1][1].setText(formatTime(totalTimes[activeChannel][no]));
            tableCells[no+1][2].setText(String.format("%1$.1f", exposures[activeChannel][no]));
            tableCells[no+1][3].setText(String.format("%1$.0f", intervals[activeChannel][no]));
            tableCells[no+1][4].setText(String.format("%1$.1f(%2$.1f)",
                    speeds1[activeChannel][no], speeds2[activeChannel][no]));
            // Edited values are shown in textColor until the device echoes them back in yellow.
            for (int j=1; j<5; j++) tableCells[no+1][j].setTextColor(textColor);  // 1-4
            // Saves this block for both channels, then redraws the chart and dials with the new
            // values.
            savePreferences(no);
            drawChart();
            chartView.setImageBitmap(chartBitmap);
            drawDial(chartViews[0], 0);
            if (connection.channelMode == 1) {
                drawDial(chartViews[1], 1);
            }
        } else if (requestCode == 1002) {  // SettingsDialog
            // Settings values replace the fields. The LED and speed extras fall back to fixed
            // defaults, while autoGuider keeps its current value.
            ledBrightness = data.getIntExtra("LedBrightness", 15);  // LedBrightness
            ledOnTime = data.getIntExtra("LedOnTime", 0);   // LedOnTime
            customSpeed = data.getFloatExtra("CustomSpeed", 4.0f);  // CustomSpeed
            autoGuider = data.getFloatExtra("AutoGuider", autoGuider);
            boolean removedChecked = data.getBooleanExtra("WiFiSleep", false);
            // With a known device version, the session restarts so status and LED are queried
            // again.
            if (connection.versionKnown) {
                startConnectedSession();
            } else if (removedChecked && connection.state == 0) {
                // With the Wi-Fi sleep option and no connection, the run state is cleared and the
                // play button hidden.
                runStates[activeChannel] = 0;
                playButton.setVisibility(View.INVISIBLE);
            }
        } else if (requestCode == 1001) {
            // The brightness is applied and blockCount saved. The brightness itself is not part of
            // these preferences.
            brightness = data.getFloatExtra("Brightness", 1.0f);  // ナイトビューの明るさ
            applyBrightness();
            savePreferences(-1);
        }
    }

    /**
     * A time-lapse that is still running (last status 2) is not stopped on reconnect. Otherwise a
     * stop is sent first. channelMode is reset to 0, so the two-channel controls stay hidden
     * and the single play button shows until the $SYCAS reply sets it again.
     */
    private void startConnectedSession() {
        // Any other last status gets an M stop command and is recorded as stopped.
        if (connection.lastStatus != 2) {
            connection.enqueueCommand(WifiCommandClient.Command.$TLACT.getCommandAt(1) + "=0");
            setFunctionState(0);
        }
        // State 2 marks the link as connected, so the next connect click disconnects. connectState
        // 0 turns on response polling in onTimerTick.
        connection.state = 2;
        connectState = 0;
        connectRetries = 0;
        // Because channelMode was just reset, the visibility lines below always show the
        // single-channel layout.
        connection.channelMode = 0;
        // Protocol level 1 and above asks for two-channel mode; the reply sets channelMode and the
        // controls in pollWifiResponse.
        if (WifiCommandClient.protocolLevel >= 1) {
            connection.enqueueCommand(WifiCommandClient.Command.$SYCAS.getCommandAt(1) + "=1");
        }
        // Status and LED queries are queued after the mode request.
        connection.enqueueCommand(WifiCommandClient.Command.$TLSTA.getCommandAt(1) + "?");  // 状態取得
        connection.enqueueCommand(WifiCommandClient.Command.$SYLED.getCommandAt(1) + "?");  // LED
        wifiStarted = false;
        switchButton.setVisibility(connection.channelMode >= 1 ? View.VISIBLE : View.INVISIBLE);
        copyButton.setVisibility(connection.channelMode >= 1 ? View.VISIBLE : View.INVISIBLE);
        simultaneousButton.setVisibility(connection.channelMode >= 1 ? View.VISIBLE : View.INVISIBLE);
        playButton.setVisibility(connection.channelMode >= 1 ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * The placeholder shown after a disconnect or reset, until the next status reply.
     */
    private void clearBlockText() {
        blockText.setText("Block:- -:--:--");
    }

    /**
     * Shows or hides the table, its edit buttons, the dividers and the progress line together.
     */
    private void setTableVisible(boolean visible) {
        int visibility = visible ? View.VISIBLE : View.INVISIBLE;
        progressLine.setVisibility(visibility);
        for (int i=0;i<6;i++) {
            for (int j=0; j<5; j++) {
                tableCells[i][j].setVisibility(visibility);
            }
            if (i>0) {
                editButtons[i-1].setVisibility(visibility);
            }
        }
        dividerTop.setVisibility(visibility);
        dividerBottom.setVisibility(visibility);
    }

    // 実行中のブロック番号を強調表示する
    private void highlightRow(int rowNo, int ixChannel) {
        // Moves the per-channel highlight to rowNo, where −1 clears it. For example, going from
        // row 2 to row 3 colours row 3's number and restores row 2; calling again with row 3
        // changes nothing.
        if (rowNo >= 0 && highlightedRows[ixChannel] != rowNo) {
            tableCells[rowNo][0].setTextColor(highlightColor);
        } else if (rowNo < 0) {
            // Clearing restores the previously highlighted row, if there was one.
            if (highlightedRows[ixChannel] >= 0) {
                tableCells[highlightedRows[ixChannel]][0].setTextColor(textColor);
            }
        }
        // Any previous row other than the new one goes back to textColor.
        if (highlightedRows[ixChannel] >= 0 && highlightedRows[ixChannel] != rowNo) {
            tableCells[highlightedRows[ixChannel]][0].setTextColor(textColor);
        }
        // The new row is remembered so the next call can restore it.
        highlightedRows[ixChannel] = rowNo;
    }

    // ProgressBar
    private void drawProgressLine(float grade) {
        // The bitmap spans the column width; sideMargin reduces both the bitmap and the fill width
        // equally.
        Bitmap progressBitmap = Bitmap.createBitmap(displayWidth - (sideMargin * 2), 3, Bitmap.Config.ARGB_8888);
        progressBitmap.eraseColor(nightView ? Color.argb(255, 100, 50, 0) : Color.DKGRAY);
        Canvas cacheCanvas = new Canvas(progressBitmap);
        Paint cacheCanvasPaint = new Paint();
        cacheCanvasPaint.setColor(nightView ? Color.argb(255, 255, 255, 0) : Color.WHITE);
        cacheCanvasPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        // grade is the fraction to fill. For example, a 1047 px line at 0.35 fills 366 px; values
        // over 1 fill all of it, since the rectangle is clipped to the bitmap.
        int lengthNow = (int) ((displayWidth-(sideMargin * 2))*grade);
        cacheCanvas.drawRect(0, 0, lengthNow, 3, cacheCanvasPaint);
        progressLine.setImageBitmap(progressBitmap);
    }

    // プログレスサークルをボタンの中央へ移動して表示する
    private void animateProgress(Button targetArea) {
        // The centre point is the target's position plus half the difference in size between it
        // and the circle.
        float cx = targetArea.getLeft() + ((targetArea.getWidth() - progressBar.getWidth()) / 2);
        float cy = targetArea.getTop() + ((targetArea.getHeight() - progressBar.getHeight()) / 2);

        // Moves the circle from its current position onto the button in 5 ms, then makes it
        // visible when the move ends.
        AnimatorSet animXY = new AnimatorSet();
        animXY.playTogether(
            ObjectAnimator.ofFloat(progressBar, "translationX", progressBar.getLeft(), cx),
            ObjectAnimator.ofFloat(progressBar, "translationY", progressBar.getTop(), cy)
        );
        animXY.addListener( new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                progressBar.setVisibility( View.VISIBLE );
            }
        });
        // The very short duration makes the move effectively immediate while still firing the end
        // callback that shows the circle.
        animXY.setDuration( 5 );
        animXY.start();
    }
}
