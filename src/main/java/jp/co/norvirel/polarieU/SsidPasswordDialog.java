/*
 * Runs a full-screen form for setting a device's WiFi SSID, password and channel, talking to it
 * through the shared WifiCommandClient. Pressing the settings button validates the fields and
 * sends "$WFSID=..."; handleResponse answers that reply by sending "$WFPWD=...", and the password
 * or channel reply recolors its field and stores the values in SharedPreferences. A Timer started
 * in onResume fires every 20 ms and posts pollWifiState to the UI thread. That step either drives
 * the connect-and-retry state machine held in connectState and connectWait or, once connected,
 * reads replies. A command sent before the link is up waits in pendingCommand until onConnected
 * enqueues it.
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
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Timer;
import java.util.TimerTask;

import jp.co.norvirel.polarie_u.R;

/**
 * SsidPasswordDialog - WiFi SSID/password/channel configuration dialog
 *
 * Provides UI for setting device WiFi credentials.
 */
public class SsidPasswordDialog extends Activity implements ObjectListAdapter.OnItemSelectListener {

    private ImageView titleView;
    private boolean nightView;
    private TextView closeText;
    private Timer timer;
    private TextView channelValueText;
    private ListView listView;
    private ImageButton listOverlay;
    /**
     * Records which list showListPanel built; only 0, the channel list, is accepted by
     * showListPanel and acted on by applyChannel.
     */
    private int listMode;
    private ObjectListAdapter listAdapter;
    private Button settingsButton;
    private ProgressBar progressBar;
    private Button channelButton;
    private EditText ssidEdit;
    private EditText passwordEdit;
    private String ssid;
    private String password;
    private TextView infoText;

    /**
     * Obtained through getInstance. Its wifiChannel, targetSsid and devicePassword fields seed the
     * form, and saveSettings stores those same fields.
     */
    public WifiCommandClient wifiClient = WifiCommandClient.getInstance();

    /**
     * Connection state read by pollWifiState. 0 lets replies be processed, 200 waits for the
     * device version, and 201 waits before retrying. 1 marks a failed attempt, and 2 marks a
     * failed attempt paused by onPause.
     */
    int connectState;
    /**
     * Tick countdown for the current connectState; each timer tick is 20 ms, so 100 ticks are
     * about 2 s and 50 about 1 s.
     */
    int connectWait;
    private Bitmap titleBitmap; // Title bar bitmap (recycled)
    /**
     * Top-left target for the progress bar, set by positionProgress and read by animateProgressIn.
     */
    private PointF progressOrigin = new PointF(0.0f, 0.0f);
    /**
     * Holds at most one command queued before a connection exists; the empty string means none is
     * waiting.
     */
    private String pendingCommand = "";
    /**
     * Orientation at launch, read before onCreate forces portrait; it selects the panel width
     * ratio.
     */
    private boolean portrait = false;
    private boolean tablet = false;
    private boolean compact = false;
    public int language = 0;
    private float scale = 1.0f;
    private Boolean defaultFlag = false;
    private int displayWidth = 480;
    private int displayHeight = 320;
    private int accentColor = Color.rgb(200, 100, 0);
    /**
     * Channel numbers offered in the list; list row i + 2 shows channels[i], so row 2 is channel
     * 1.
     */
    private int[] channels = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11};

    /**
     * Sets RESULT_OK and returns true. Used as close action.
     */
    private boolean setOkResult() {
        // Returns true unconditionally, so the close handler's finish call runs every time after
        // the result is set.
        setResult(RESULT_OK, new Intent());
        return true;
    }

    /**
     * Shows the Android WiFi settings dialog to guide user to connect to device AP.
     */
    private void showWifiSettingsDialog() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.settings_wifi_title)
                .setMessage(R.string.settings_wifi_ap_polarieu)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override // android.content.DialogInterface.OnClickListener
                    public void onClick(DialogInterface dialog, int which) {
                        // Opens the system WiFi settings screen so the user can join the device's
                        // access point. The failed state 1 set before this dialog is turned into a
                        // retry by onPause and onResume when the user comes back.
                        Intent wifiSettingsIntent = new Intent();
                        wifiSettingsIntent.setAction("android.settings.WIFI_SETTINGS");
                        SsidPasswordDialog.this.startActivity(wifiSettingsIntent);
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    /**
     * Sends a WiFi command to the device. If already connected, enqueues directly.
     * If not connected, starts connecting when WiFi is enabled, otherwise shows an alert.
     */
    private void sendWifiCommand(String command) {
        // A command arriving while the client is busy is dropped without notice, not queued.
        if (wifiClient.busy) {
            return;
        }
        // versionKnown is what pollWifiState treats as a live link, so the command can go straight
        // into the client's queue.
        if (wifiClient.versionKnown) {
            wifiClient.enqueueCommand(command);
            return;
        }
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager.isWifiEnabled()) {
            // Only one pending command is kept; a second call before the link comes up replaces
            // the first.
            this.pendingCommand = command;
            wifiClient.prepareConnection(wifiManager);
            // State 200 with a wait of 100 gives the link about 2 s of 20 ms ticks before the
            // retry path in pollWifiState starts.
            connectState = 200;
            connectWait = 100;
            // Reveals the progress bar at the spot positionProgress computed; both button handlers
            // call that just before sending.
            animateProgressIn();
            return;
        }
        // WiFi is off, so no connection is tried and the command is discarded after this alert.
        new AlertDialog.Builder(this)
                .setTitle(getResources().getString(R.string.alertDialog_title))
                .setMessage(getResources().getString(R.string.settings_wifi_ap_polarieu3))
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {}
                })
                .create().show();
    }

    /**
     * Configures an EditText that moves the cursor to the end on focus.
     */
    private void setupEditText(EditText editText, float textSizePx, String text) {
        // TextView.setTextSize(float) reads the value in scaled pixels.
        editText.setTextSize(textSizePx);
        // White is used for day view.
        editText.setTextColor(this.nightView ? this.accentColor : Color.WHITE);
        editText.setText(text);
        editText.setBackgroundResource(this.nightView ? R.drawable.dialog_stateful2 : R.drawable.dialog_stateful2w);
        editText.setClickable(true);
        // Moving the cursor to the end on focus makes typing append to the prefilled value.
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override // android.view.View.OnFocusChangeListener
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    EditText et = (EditText) v;
                    et.setSelection(et.getText().length());
                }
            }
        });
    }

    /**
     * Computes the progress bar position centered over the given button and hides the progress bar.
     */
    private void positionProgress(Button targetButton) {
        // Centers the bar over the button with integer division. A button at left 100 and width
        // 200 with a bar width of 40 gives x = 100 + 80 = 180.
        this.progressOrigin.x = targetButton.getLeft() + ((targetButton.getWidth() - this.progressBar.getWidth()) / 2);
        this.progressOrigin.y = targetButton.getTop() + ((targetButton.getHeight() - this.progressBar.getHeight()) / 2);
        // The bar stays hidden until animateProgressIn finishes moving it.
        this.progressBar.setVisibility(View.INVISIBLE);
    }

    /**
     * Applies the selected WiFi channel.
     */
    private void applyChannel(int position) {
        // Mode 0 is the channel list; any other mode leaves the channel unchanged.
        if (this.listMode == 0) {
            // The selected channel is kept in wifiClient.wifiChannel. The channel button, the
            // $WFCHN reply check and saveSettings all read it from there.
            this.wifiClient.wifiChannel = this.channels[position];
            this.channelValueText.setText(this.wifiClient.wifiChannel + " ch");
        }
    }

    /**
     * Creates and sets a 1-pixel tall separator bitmap on the given ImageView.
     */
    private void setSeparator(ImageView view, float width) {
        // The width is truncated to whole pixels, so a panel width of 1026.6 gives a 1026 x 1
        // line.
        Bitmap separatorBitmap = Bitmap.createBitmap((int) width, 1, Bitmap.Config.ARGB_8888);
        separatorBitmap.eraseColor(this.nightView ? this.accentColor : Color.WHITE);
        view.setImageBitmap(separatorBitmap);
    }

    /**
     * Configures a TextView with text size, color, text, selector background, and optional click.
     */
    private void setupTextView(TextView textView, float textSizePx, String text, boolean clickable) {
        textView.setTextSize(textSizePx);
        textView.setTextColor(this.nightView ? this.accentColor : Color.WHITE);
        textView.setText(text);
        textView.setBackgroundResource(R.drawable.dialog_stateful);
        // The flag only turns clicking on; passing false never clears an earlier clickable state.
        if (clickable) {
            textView.setClickable(true);
        }
    }

    /**
     * Shows the channel selection list panel with slide-in animation.
     */
    private void showListPanel(int mode) {
        // listMode is recorded for applyChannel, which acts only when it is 0.
        this.listMode = mode;
        // The one-element array means mode must be 0; any other value throws
        // ArrayIndexOutOfBoundsException.
        int count = new int[]{this.channels.length}[mode];
        // Two fixed rows, a heading and a cancel entry, come before the channel rows, which is why
        // onItemSelected subtracts 2.
        String[] items = new String[2 + count];
        items[0] = getResources().getString(R.string.ssid_wifi_chset);
        items[1] = getResources().getString(R.string.action_cancel);
        for (int i = 0; i < count; i++) {
            if (mode == 0) {
                // The star marks the channel currently held in wifiClient.wifiChannel; the other
                // rows get spaces in its place.
                String prefix = (this.wifiClient.wifiChannel == this.channels[i])
                    ? "\u2606 "
                    : "     ";
                items[i + 2] = prefix + this.channels[i];
            }
        }

        this.listAdapter = new ObjectListAdapter(this, items, null, getResources());
        ObjectListAdapter adapter = this.listAdapter;
        adapter.darkMode = false;
        adapter.largeText = this.tablet;
        adapter.selectedPosition = -1;
        adapter.setListener(this);
        this.listView.setAdapter(this.listAdapter);
        this.listView.setAdapter(this.listAdapter);
        this.listView.setBackgroundColor(Color.argb(255, 0, 20, 40));
        // The list width cancels out, so the slide starts at displayWidth. With displayWidth 480
        // and a list 200 wide, it moves from 480 to 280 over 500 ms while the overlay fades in to
        // 0.8.
        float targetTranslateX = this.listView.getWidth() + (this.displayWidth - this.listView.getWidth());
        float targetX = this.displayWidth - this.listView.getWidth();
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(ObjectAnimator.ofFloat(this.listView, "translationX", targetTranslateX, targetX), ObjectAnimator.ofFloat(this.listOverlay, "alpha", 0.0f, 0.8f));
        animatorSet.setDuration(500L);
        animatorSet.start();
        // start() has already applied the offscreen starting translation, so the list becomes
        // visible outside the screen and slides in.
        this.listView.setVisibility(View.VISIBLE);
        this.listOverlay.setVisibility(View.VISIBLE);
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override // android.animation.AnimatorListenerAdapter, android.animation.Animator.AnimatorListener
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
            }
        });
    }

    /**
     * Runs on each timer tick: when idle, processes device responses;
     * otherwise drives the connection state machine
     * (200 = connecting, 201 = waiting before retrying).
     */
    private void pollWifiState() {
        // The Timer thread calls this, so the work is posted to the UI thread, where views and the
        // connection fields are touched.
        runOnUiThread(new Runnable() {
            @Override // java.lang.Runnable
            public void run() {
                // Runs on every tick, whatever the connection state.
                SsidPasswordDialog.this.wifiClient.tickVersionQuery();
                // Any positive state means a connection is in progress or has failed. Replies are
                // read only while the state is 0 or less, as at start or after onConnected.
                if (SsidPasswordDialog.this.connectState > 0) {
                    if (SsidPasswordDialog.this.connectState <= 0) {
                        return;
                    }
                    WifiManager wifiManager = (WifiManager) SsidPasswordDialog.this.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                    if (SsidPasswordDialog.this.connectState == 200) {
                        // A known device version counts as connected.
                        if (SsidPasswordDialog.this.wifiClient.versionKnown) {
                            Log.d("Moon", "updateStarChart: 200");
                            SsidPasswordDialog.this.onConnected();
                            return;
                        }
                        // Counts down the 100-tick window; nothing further happens until it
                        // reaches 0 or less.
                        SsidPasswordDialog.this.connectWait--;
                        if (SsidPasswordDialog.this.connectWait <= 0) {
                            // At exactly 0 the saved network is tried once. If enableSavedNetwork
                            // returns false, the state stays 200 and the next tick drops the wait
                            // to -1, reaching the failure branch unless the version became known
                            // first.
                            if (SsidPasswordDialog.this.connectWait == 0) {
                                Toast.makeText(SsidPasswordDialog.this, R.string.ten_connect_wait, Toast.LENGTH_SHORT).show();
                                if (!SsidPasswordDialog.this.wifiClient.enableSavedNetwork(SsidPasswordDialog.this)) {
                                    return;
                                }
                                Log.d("Moon", "connectAccessPoint() True");
                                SsidPasswordDialog.this.connectState = 201;
                                SsidPasswordDialog.this.connectWait = 50;
                                return;
                            }
                            // In the failure branch, state 1 matches neither 200 nor 201, so ticks
                            // skip both the connection steps and reply handling. This lasts until
                            // onPause makes the state 2 and onResume turns that into a 201 retry.
                            Toast.makeText(SsidPasswordDialog.this, R.string.ten_connect_error7, Toast.LENGTH_SHORT).show();
                            Log.d("Moon", "connectAccessPoint() False");
                            SsidPasswordDialog.this.connectState = 1;
                            SsidPasswordDialog.this.connectWait = 500;
                            SsidPasswordDialog.this.showWifiSettingsDialog();
                            return;
                        }
                        return;
                    }
                    // State 201 waits 50 ticks, about 1 s, then restarts the connection attempt
                    // with a fresh 100-tick window.
                    if (SsidPasswordDialog.this.connectState == 201) {
                        SsidPasswordDialog.this.connectWait--;
                        if (SsidPasswordDialog.this.connectWait <= 0) {
                            Log.d("Moon", "setConnect2()");
                            SsidPasswordDialog.this.wifiClient.prepareConnection(wifiManager);
                            SsidPasswordDialog.this.connectState = 200;
                            SsidPasswordDialog.this.connectWait = 100;
                            return;
                        }
                        return;
                    }
                    return;
                }
                // Reached only when connectState is 0 or less. processResponse runs before
                // handleResponse polls, and handleResponse takes at most one reply per tick.
                SsidPasswordDialog.this.wifiClient.processResponse();
                SsidPasswordDialog.this.handleResponse();
            }
        });
    }

    /**
     * Polls the response queue and handles SSID/password/channel responses.
     */
    private void handleResponse() {
        // null means no reply is waiting this tick.
        String response = this.wifiClient.pollResponse();
        if (response == null) {
            return;
        }

        // A reply splits at its first '=' into one key and one value, so the value may hold '='.
        // An empty value ("$WFSID=") is ignored.
        String[] parts = response.split("=", 2);
        if (parts.length != 2 || parts[1].isEmpty()) {
            return;
        }

        if (parts[0].equals("$WFSID")) {
            // The color shows whether the device echoed what was sent: a match gives rgb(200, 200,
            // 0) and a mismatch rgb(200, 0, 0). The field then shows the device's value either
            // way.
            int colorValue = this.ssid.equals(parts[1]) ? 200 : 0;
            this.ssidEdit.setTextColor(Color.rgb(200, colorValue, 0));
            this.ssidEdit.setText(parts[1]);
            // The SSID reply triggers the password command, so the password is sent only after the
            // device has answered the SSID.
            sendWifiCommand("$WFPWD=" + this.password);
        } else if (parts[0].equals("$WFPWD")) {
            int colorValue = this.password.equals(parts[1]) ? 200 : 0;
            this.passwordEdit.setTextColor(Color.rgb(200, colorValue, 0));
            this.passwordEdit.setText(parts[1]);
            this.progressBar.setVisibility(View.INVISIBLE);
            // The password reply ends the settings sequence, so the progress bar is hidden and the
            // values are stored.
            saveSettings();
        } else if (parts[0].equals("$WFCHN")) {
            // A value that is not a whole number makes Integer.parseInt throw
            // NumberFormatException, which is not caught here.
            int colorValue = Integer.parseInt(parts[1]) == this.wifiClient.wifiChannel ? 200 : 0;
            this.channelValueText.setTextColor(Color.rgb(200, colorValue, 0));
            this.channelValueText.setText(parts[1]);
            this.progressBar.setVisibility(View.INVISIBLE);
            saveSettings();
        }
    }

    /**
     * Validates SSID and password input fields.
     * @return true if both are valid (SSID 4-32 chars, password 8-64 chars)
     */
    private boolean validateInput() {
        // Both fields are trimmed first, so surrounding spaces neither count toward the limits nor
        // reach the device.
        String inputSsid = this.ssidEdit.getText().toString().trim();
        String inputPassword = this.passwordEdit.getText().toString().trim();
        boolean valid = true;

        // The bounds are inclusive: a 4-character SSID such as "abcd" passes and "abc" fails.
        if (inputSsid.length() < 4 || inputSsid.length() > 32) {
            Toast.makeText(this, R.string.ssid_error, Toast.LENGTH_SHORT).show();
            valid = false;
        }
        // Both checks run on every call, so one press can show two toasts.
        if (inputPassword.length() < 8 || inputPassword.length() > 64) {
            Toast.makeText(this, R.string.password_error, Toast.LENGTH_SHORT).show();
            valid = false;
        }

        // The fields that commands are built from change only when both inputs pass; a failure
        // keeps the earlier values.
        if (valid) {
            this.ssid = inputSsid;
            this.password = inputPassword;
        }
        return valid;
    }

    /**
     * Saves current SSID, password, and channel to SharedPreferences.
     */
    private void saveSettings() {
        // commit writes synchronously on the calling thread; its boolean result is not checked.
        SharedPreferences.Editor editor = getSharedPreferences("TimeLapsePro", MODE_PRIVATE).edit();
        // The stored values are read from wifiClient fields; of these, wifiChannel is the one
        // applyChannel updates.
        editor.putString("SSID", this.wifiClient.targetSsid);
        editor.putString("Password", this.wifiClient.devicePassword);
        editor.putInt("WiFiChanel", this.wifiClient.wifiChannel);
        editor.commit();
    }

    /**
     * Called when WiFi connection to the device is established.
     * Resets connection state and sends any pending command.
     */
    private void onConnected() {
        this.wifiClient.state = 2;
        // Clearing connectState lets later ticks read replies instead of running the connection
        // steps.
        this.connectState = 0;
        this.connectWait = 0;
        // The pending command is sent once and cleared, so a later connection does not send it
        // again.
        if (!this.pendingCommand.equals("")) {
            this.wifiClient.enqueueCommand(this.pendingCommand);
            this.pendingCommand = "";
        }
    }

    /**
     * Hides the channel list panel with slide-out animation.
     */
    private void hideListPanel() {
        // Slides the list from displayWidth minus its width to displayWidth, fully off the right
        // edge. For a 480 display and a list 200 wide, that is 280 to 480.
        float endTranslateX = this.displayWidth - this.listView.getWidth();
        float hiddenX = this.displayWidth - this.listView.getWidth();
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(ObjectAnimator.ofFloat(this.listView, "translationX", endTranslateX, hiddenX + this.listView.getWidth()), ObjectAnimator.ofFloat(this.listOverlay, "alpha", 0.8f, 0.0f));
        animatorSet.setDuration(500L);
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override // android.animation.AnimatorListenerAdapter, android.animation.Animator.AnimatorListener
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // The views are hidden only after the slide, so the list stays visible while it
                // moves out.
                SsidPasswordDialog.this.listView.setVisibility(View.INVISIBLE);
                SsidPasswordDialog.this.listOverlay.setVisibility(View.INVISIBLE);
            }
        });
        animatorSet.start();
    }

    /**
     * Creates a black ARGB_8888 bitmap of the given size.
     */
    private Bitmap createBlackBitmap(int width, int height) {
        Bitmap blackBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        blackBitmap.eraseColor(Color.argb(255, 0, 0, 0));
        return blackBitmap;
    }

    /**
     * Creates the panel content bitmap (dark blue background).
     */
    private Bitmap createPanelBitmap(float panelWidth, int panelHeight) {
        Bitmap panelBitmap = Bitmap.createBitmap((int) panelWidth, panelHeight, Bitmap.Config.ARGB_8888);
        panelBitmap.eraseColor(Color.argb(255, 30, 45, 60));
        return panelBitmap;
    }

    /**
     * Creates the title bar bitmap with the dialog title text.
     */
    private Bitmap createTitleBitmap(int screenWidth) {
        // Recycles the previous title bitmap before drawing a new one; a recycled bitmap can no
        // longer be drawn, so only the new one may be shown.
        if (this.titleBitmap != null) {
            this.titleBitmap.recycle();
        }
        // The size is 16 or 20 scaled by density, so a phone at density 2.0 gets 32 px.
        float titleTextSize = (this.tablet ? 20.0f : 16.0f) * this.scale;
        Paint paint = new Paint();
        paint.setTextSize(titleTextSize);
        Paint.FontMetrics fm = paint.getFontMetrics();
        int textHeight = (int) (Math.abs(fm.ascent) + fm.descent);
        // The bitmap is twice the text height, and the baseline centers the text vertically.
        // Ascent -30 and descent 8 give text height 38, bitmap height 76 and baseline 19 + 30 =
        // 49.
        int bitmapHeight = (int) (textHeight * 2.0f);
        String title = getResources().getString(R.string.ssid_title);
        // The left margin is a quarter of the title's measured width.
        float startX = 0.0f + (paint.measureText(title) / 4.0f);
        float startY = (((bitmapHeight - textHeight) / 2.0f) + Math.abs(fm.ascent)) - 0.0f;
        Bitmap bitmap = Bitmap.createBitmap(screenWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        bitmap.eraseColor(this.nightView ? Color.argb(255, 50, 25, 0) : Color.argb(255, 0, 50, 80));
        paint.setColor(this.nightView ? this.accentColor : Color.WHITE);
        paint.setAntiAlias(true);
        canvas.drawText(title, startX, startY, paint);
        paint.setColor(this.nightView ? this.accentColor : Color.WHITE);
        paint.setStrokeWidth(2.0f);
        // A 2 px line along the bottom row separates the title from the form.
        canvas.drawLine(0.0f, bitmapHeight - 1, screenWidth, bitmapHeight - 1, paint);
        this.titleBitmap = bitmap;
        return bitmap;
    }

    /**
     * Moves the progress bar to the position computed over the button, then shows it.
     */
    private void animateProgressIn() {
        AnimatorSet animatorSet = new AnimatorSet();
        // translationX and translationY start from the view's layout left and top and end at
        // progressOrigin.
        animatorSet.playTogether(ObjectAnimator.ofFloat(this.progressBar, "translationX", this.progressBar.getLeft(), this.progressOrigin.x), ObjectAnimator.ofFloat(this.progressBar, "translationY", this.progressBar.getTop(), this.progressOrigin.y));
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override // android.animation.AnimatorListenerAdapter, android.animation.Animator.AnimatorListener
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                SsidPasswordDialog.this.progressBar.setVisibility(View.VISIBLE);
            }
        });
        // A 10 ms duration makes the move near instant; the bar becomes visible only in
        // onAnimationEnd.
        animatorSet.setDuration(10L).start();
    }

    @Override // jp.co.norvirel.polarieU.ObjectListAdapter.OnItemSelectListener
    public void onItemSelected(int position) {
        // Rows 0 and 1 are the heading and cancel entries. Row 2 and later map to
        // channels[position - 2], so row 5 picks channel 4.
        if (position > 1) {
            applyChannel(position - 2);
        }
        hideListPanel();
        // The adapter is dropped because showListPanel builds a new one each time.
        this.listAdapter = null;
    }

    @Override // android.app.Activity
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features are requested before setContentView, as Android requires.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Orientation is read before portrait is forced, so it reflects how the activity was
        // launched.
        this.portrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        Intent intent = getIntent();
        // Night view is the default when the extra is missing; it picks the accent color instead
        // of white throughout the form.
        this.nightView = intent.getBooleanExtra("NightViewColor", true);
        this.displayWidth = intent.getIntExtra("DispWidth", this.displayWidth);
        this.displayHeight = intent.getIntExtra("DispHeight", this.displayHeight);
        // A missing ixEnglish extra gives 1.
        this.language = intent.getIntExtra("ixEnglish", 1);
        this.tablet = intent.getBooleanExtra("Tablet", false);
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int screenW = size.x;
        int screenH = size.y;
        setContentView(this.tablet ? R.layout.ssid_password_dialog_tablet : R.layout.ssid_password_dialog);
        this.scale = getResources().getDisplayMetrics().density;
        this.wifiClient.closing = false;
        this.wifiClient.wifiRequested = true;
        this.wifiClient.autoConnect = false;

        this.wifiClient.isConnected();

        // Tablets get 22 and phones 18, or 16 when compact. A phone with language above 0 uses 16.
        float gridSize = this.tablet ? 22.0f : 18.0f;
        if (this.compact) {
            gridSize = 16.0f;
        }
        float fontSize = (this.tablet || this.language <= 0) ? gridSize : 16.0f;

        this.titleView = (ImageView) findViewById(R.id.imageView1);
        this.titleBitmap = createTitleBitmap(screenW);
        this.titleView.setImageBitmap(this.titleBitmap);

        ImageView blackView = (ImageView) findViewById(R.id.imageView2);
        blackView.setImageBitmap(createBlackBitmap(screenW, screenH));

        // The panel takes 0.95 of the screen width on phones and 0.9 on tablets in portrait, and
        // 0.7 otherwise. A 1080 px phone in portrait gets 1026 px, also used for the separators.
        float panelWidthRatio = this.tablet ? 0.9f : 0.95f;
        if (!this.portrait) {
            panelWidthRatio = 0.7f;
        }
        ImageView imageLayout = (ImageView) findViewById(R.id.imageLayout);
        float panelWidth = panelWidthRatio * screenW;
        imageLayout.setImageBitmap(createPanelBitmap(panelWidth, screenH));
        imageLayout.setVisibility(View.INVISIBLE);

        this.closeText = (TextView) findViewById(R.id.textView10);
        setupTextView(this.closeText, fontSize, getResources().getString(R.string.action_close), true);
        this.closeText.setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public void onClick(View v) {
                WifiManager wm = (WifiManager) SsidPasswordDialog.this.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                // The client's connection is reset only when the phone is currently on the
                // device's network.
                if (SsidPasswordDialog.this.wifiClient.isOnTargetNetwork(wm)) {
                    SsidPasswordDialog.this.wifiClient.resetConnection(wm);
                }
                if (SsidPasswordDialog.this.setOkResult()) {
                    SsidPasswordDialog.this.finish();
                }
            }
        });

        // The form starts from the client's stored SSID and password, which validateInput replaces
        // on a valid press.
        this.ssid = this.wifiClient.targetSsid;
        this.password = this.wifiClient.devicePassword;

        ((ImageButton) findViewById(R.id.imageButton2)).setVisibility(View.INVISIBLE);

        TextView ssidLabel = (TextView) findViewById(R.id.textView2t);
        setupTextView(ssidLabel, fontSize, getResources().getString(R.string.ssid_ssid), true);

        this.ssidEdit = (EditText) findViewById(R.id.editView2n);
        setupEditText(this.ssidEdit, fontSize, this.ssid);

        ((ImageButton) findViewById(R.id.imageButton3)).setVisibility(View.INVISIBLE);

        TextView passwordLabel = (TextView) findViewById(R.id.textView3t);
        setupTextView(passwordLabel, fontSize, getResources().getString(R.string.ssid_password), true);

        this.passwordEdit = (EditText) findViewById(R.id.editView3n);
        setupEditText(this.passwordEdit, fontSize, this.password);

        this.progressBar = (ProgressBar) findViewById(R.id.progressBar);
        this.progressBar.setVisibility(View.INVISIBLE);

        this.settingsButton = (Button) findViewById(R.id.imageButton4);
        this.settingsButton.setBackgroundResource(this.nightView ? R.drawable.rectangle_selector : R.drawable.rectangle_w_selector);
        this.settingsButton.setTextColor(this.nightView ? this.accentColor : Color.WHITE);
        this.settingsButton.setText(getResources().getString(R.string.ssid_setting));
        this.settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public void onClick(View v) {
                // Ignored while the client is busy, matching the check in sendWifiCommand.
                if (SsidPasswordDialog.this.wifiClient.busy) {
                    return;
                }
                if (SsidPasswordDialog.this.validateInput()) {
                    // The progress bar is placed over this button before sending, since
                    // sendWifiCommand may reveal it at that spot.
                    SsidPasswordDialog.this.positionProgress(SsidPasswordDialog.this.settingsButton);
                    // Only the SSID is sent here; the password follows from handleResponse when
                    // the SSID reply arrives.
                    SsidPasswordDialog.this.sendWifiCommand("$WFSID=" + SsidPasswordDialog.this.ssid);
                }
            }
        });

        setSeparator((ImageView) findViewById(R.id.imageSepalater1), panelWidth);

        ImageButton imageButton5 = (ImageButton) findViewById(R.id.imageButton5);
        imageButton5.setImageDrawable(this.nightView
            ? getResources().getDrawable(R.drawable.arrow_192)
            : getResources().getDrawable(R.drawable.arrow_192w));
        // The arrow, the channel label and the channel value all open the same channel list.
        imageButton5.setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public void onClick(View v) {
                SsidPasswordDialog.this.showListPanel(0);
            }
        });

        TextView channelLabel = (TextView) findViewById(R.id.textView5t);
        setupTextView(channelLabel, fontSize, getResources().getString(R.string.ssid_wifi_chset), true);
        channelLabel.setTextColor(this.nightView ? this.accentColor : Color.WHITE);
        channelLabel.setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public void onClick(View v) {
                SsidPasswordDialog.this.showListPanel(0);
            }
        });

        this.channelValueText = (TextView) findViewById(R.id.textView5n);
        setupTextView(this.channelValueText, fontSize, this.wifiClient.wifiChannel + " ch", true);
        this.channelValueText.setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public void onClick(View v) {
                SsidPasswordDialog.this.showListPanel(0);
            }
        });

        this.channelButton = (Button) findViewById(R.id.button6);
        this.channelButton.setBackgroundResource(this.nightView ? R.drawable.rectangle_selector : R.drawable.rectangle_w_selector);
        this.channelButton.setTextColor(this.nightView ? this.accentColor : Color.WHITE);
        this.channelButton.setText(getResources().getString(R.string.ssid_wifi_ch));
        this.channelButton.setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public void onClick(View v) {
                // The channel command uses whatever channel applyChannel last stored, with no
                // validation step.
                SsidPasswordDialog.this.positionProgress(SsidPasswordDialog.this.channelButton);
                SsidPasswordDialog.this.sendWifiCommand("$WFCHN=" + SsidPasswordDialog.this.wifiClient.wifiChannel);
            }
        });

        setSeparator((ImageView) findViewById(R.id.imageSepalater2), panelWidth);

        this.infoText = (TextView) findViewById(R.id.textView6);
        this.infoText.setTextColor(this.nightView ? this.accentColor : Color.WHITE);
        // The info text is drawn at 80% of the form's font size.
        this.infoText.setTextSize(fontSize * 0.8f);
        this.infoText.setText(getResources().getString(R.string.ssid_info1) + '\n' + getResources().getString(R.string.ssid_info2));

        this.listView = (ListView) findViewById(R.id.listView1Date);
        this.listView.setVisibility(View.INVISIBLE);

        this.listOverlay = (ImageButton) findViewById(R.id.imageButton1obj);
        // The overlay dims the form behind the list, and a tap on it closes the list without
        // changing the channel.
        this.listOverlay.setBackgroundColor(Color.argb(100, 0, 0, 0));
        this.listOverlay.setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public void onClick(View v) {
                SsidPasswordDialog.this.hideListPanel();
            }
        });
        this.listOverlay.setVisibility(View.INVISIBLE);
    }

    @Override // android.app.Activity
    protected void onPause() {
        super.onPause();
        // Stops the 20 ms polling while paused. A cancelled Timer cannot be rescheduled, so
        // onResume builds a new one.
        this.timer.cancel();
        // A failed attempt (1) becomes 2 so that onResume knows to retry.
        if (this.connectState == 1) {
            this.connectState = 2;
        }
    }

    @Override // android.app.Activity
    protected void onResume() {
        super.onResume();
        this.timer = new Timer("StarChartUpdate");
        TimerTask tt = new TimerTask() {
            @Override // java.util.TimerTask
            public void run() {
                SsidPasswordDialog.this.pollWifiState();
            }
        };
        // The first tick comes after 20 ms, then one every 20 ms at a fixed rate; each tick only
        // posts work to the UI thread.
        this.timer.scheduleAtFixedRate(tt, 20L, 20L);
        // Returning from a failed attempt waits 50 ticks, about 1 s, then retries through state
        // 201.
        if (this.connectState == 2) {
            this.connectState = 201;
            this.connectWait = 50;
        }
    }

    @Override // android.app.Activity, android.view.Window.Callback
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        ImageView imageView1 = (ImageView) findViewById(R.id.imageView1);
        RelativeLayout relativeLayout = (RelativeLayout) findViewById(R.id.relativeLayout1);
        // Runs on every focus change, gained or lost. Layout sizes are known here, unlike in
        // onCreate, so the black backdrop is rebuilt at the layout size minus the title bar
        // height.
        int panelWidth = relativeLayout.getWidth();
        int panelHeight = relativeLayout.getHeight() - imageView1.getHeight();
        ((ImageView) findViewById(R.id.imageView2)).setImageBitmap(createBlackBitmap(panelWidth, panelHeight));
    }
}
