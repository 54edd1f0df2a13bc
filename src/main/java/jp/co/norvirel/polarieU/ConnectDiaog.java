/*
 * Walks the user through joining the polarie U's Wi-Fi access point as a full-screen, step-by-step
 * page, then reads the device's SSID, password and channel through the shared WifiCommandClient.
 * advanceConnectStep acts as a small state machine on connectStep. Next presses show each
 * instruction page in turn, and step 2 opens the system Wi-Fi settings and arms waitCount and
 * retryCount. A 20 ms timer, started in onResume and cancelled in onPause, runs pollWifiStatus on
 * the UI thread. That method uses the two counters to retry the connection, send the three queries
 * and hand replies to applyWifiReply, which moves the page to step 3 when the channel arrives.
 */
package jp.co.norvirel.polarieU;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Timer;
import java.util.TimerTask;

import jp.co.norvirel.polarie_u.R;

@SuppressWarnings("deprecation")
public class ConnectDiaog extends Activity {
	/**
	 * One process-wide instance; every flag and reply field this activity reads or writes lives on
	 * it.
	 */
	private WifiCommandClient wifi = WifiCommandClient.getInstance();
	/**
	 * Read before the orientation is forced to portrait, so it records the orientation the
	 * activity started in; it only selects the panel width scale.
	 */
	private boolean landscape = false; // 向き

	private boolean tablet = false;
	private boolean compact = false;

	/**
	 * When above zero at the end of onCreate, the help icon is hidden; it starts at 0.
	 */
	public int helpOpened = 0;
	private float density = 1;
	/**
	 * Compared with the current portrait state in buildRotateResult to decide the "Rotate" result.
	 */
	private Boolean rotateDefault = false;
	/**
	 * Taken from the "Brightness" extra; when the extra is missing the field keeps its default of
	 * 0.
	 */
	private float mBrightness;

	/**
	 * Fallback size when the intent carries no DispWidth/DispHeight extras; it sizes every
	 * generated bitmap.
	 */
	private int dispWidth = 480;
	private int dispHeight = 320;

	private int accentColor = Color.argb(255, 200, 100, 0);

	private ImageView titleImage;
	private Bitmap titleBitmap;
	private ImageView statusIcon;
	private TextView messageText;
	private Button nextButton;
	private Button nextButtonAlt;
	private Button closeButton;
	private Button notConnectButton;
	private TextView closeText;
	private TextView onceText;

	/**
	 * A cancelled Timer cannot be restarted, so onResume builds a new one each time.
	 */
	private Timer updateTimer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getWindow().requestFeature(Window.FEATURE_NO_TITLE);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		hideSystemUi();

		landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		Intent intent = getIntent();
		mBrightness = intent.getFloatExtra("Brightness", mBrightness);
		dispWidth = intent.getIntExtra("DispWidth", dispWidth);
		dispHeight = intent.getIntExtra("DispHeight", dispHeight);
		tablet = intent.getBooleanExtra("Tablet", false);

		int layoutId = R.layout.connect_dialog;
		if (tablet) {
			layoutId = R.layout.connect_dialog_tablet;
		}
		setContentView(layoutId);

		DisplayMetrics metrics = getResources().getDisplayMetrics();
		density = metrics.density;

		wifi.closing = false;
		wifi.wifiRequested = true;
		wifi.autoConnect = true;

		// Text size is 22 on tablets and 18 otherwise, dropping to 16 when compact is set.
		float textSize = tablet ? 22 : 18;
		if (compact) {
			textSize = 16;
		}

		int accentColor = Color.rgb(200, 100, 0);

		titleImage = (ImageView) findViewById(R.id.imageView1);
		titleBitmap = createTitleBitmap(dispWidth);
		titleImage.setImageBitmap(titleBitmap);

		ImageView blkImageView = (ImageView) findViewById(R.id.imageView2);
		Bitmap blkBitmap = createBlackBitmap(dispWidth, dispHeight);
		blkImageView.setImageBitmap(blkBitmap);

		// Landscape tablets use 0.9, landscape phones 0.95 and portrait 0.7; for example, a 480 px
		// width in portrait gives a 336 px wide panel.
		float sizeScale = landscape ? (tablet ? 0.9f : 0.95f) : 0.7f;
		ImageView statusImageView = (ImageView) findViewById(R.id.imageLayout);
		Bitmap statusBitmap = createPanelBitmap(dispWidth * sizeScale, dispHeight);
		statusImageView.setImageBitmap(statusBitmap);
		statusImageView.setVisibility(View.INVISIBLE);

		closeText = (TextView) findViewById(R.id.textView6);
		styleButton(closeText, textSize, getResources().getString(R.string.action_close), true);
		closeText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// buildRotateResult always returns true, so Close always stores the Rotate result
				// and finishes.
				if (buildRotateResult()) {
					finish();
				}
			}
		});

		statusIcon = (ImageView) findViewById(R.id.imageView10);

		messageText = (TextView) findViewById(R.id.textView10);
		messageText.setTextColor(Color.argb(255, 255, 255, 255));
		messageText.setTextSize(textSize * 0.8f);
		messageText.setText("");

		nextButton = (Button) findViewById(R.id.button10);
		nextButton.setTextSize(textSize);
		nextButton.setText(getResources().getString(R.string.action_next));
		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				advanceConnectStep();
			}
		});
		nextButton.setVisibility(View.INVISIBLE);

		nextButtonAlt = (Button) findViewById(R.id.button10n);
		nextButtonAlt.setTextSize(textSize);
		nextButtonAlt.setText(getResources().getString(R.string.action_next));
		nextButtonAlt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				advanceConnectStep();
			}
		});
		nextButtonAlt.setVisibility(View.INVISIBLE);

		closeButton = (Button) findViewById(R.id.button10b);
		closeButton.setTextSize(textSize);
		closeButton.setText(getResources().getString(R.string.action_close));
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Resetting to 0 before advancing re-shows the first instruction page and leaves
				// connectStep at 1, so this button restarts the guide instead of leaving it.
				connectStep = 0;
				advanceConnectStep();
			}
		});
		closeButton.setVisibility(View.INVISIBLE);

		notConnectButton = (Button) findViewById(R.id.button11);
		notConnectButton.setTextSize(textSize);
		notConnectButton.setText(getResources().getString(R.string.connect_not_conncet));
		notConnectButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Marks the client busy before leaving without connecting; steps 2 and 10 clear
				// the flag again.
				wifi.busy = true;
				finish();
			}
		});

		onceText = (TextView) findViewById(R.id.textView11);
		onceText.setTextColor(Color.rgb(0, 40, 200));
		onceText.setTextSize(textSize * 0.8f);
		onceText.setText(getResources().getString(R.string.connect_onece));

		ImageButton helpIcon = (ImageButton) findViewById(R.id.imageButton1);
		helpIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the bundled help page in SbglWebView; if the activity cannot be started, a
				// toast is shown instead.
				Intent intent = new Intent(ConnectDiaog.this, SbglWebView.class);

				try {
					String url = "file:///android_asset/help_connect.html";
					intent.putExtra("URL", url);
					String title = getResources().getString(R.string.action_title_help);
					intent.putExtra("Title", title);
					startActivity(intent);
				} catch (Exception e) {
					Toast.makeText(ConnectDiaog.this, R.string.screen_changes_error, Toast.LENGTH_LONG).show();
				}
			}
		});
		if (helpOpened > 0) {
			helpIcon.setVisibility(View.INVISIBLE);
		}

		// Step 0 shows the first page and sets connectStep to 1, so the first Next press shows
		// page 1.
		this.connectStep = 0;
		advanceConnectStep();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		updateTimer.cancel();
		// waitCount 1 means step 2 is waiting while the user is in the Wi-Fi settings; turning it
		// into 2 records that the page was left, so onResume starts the connect phase.
		if (waitCount == 1) {
			waitCount = 2;
		}
		Log.d("Moon", "onPause");
	}

	@Override
	protected void onResume() {
		super.onResume();
		updateTimer = new Timer("StarChartUpdate");
		TimerTask timerTask = new TimerTask() {
			@Override
			public void run() {
				pollWifiStatus();
			}
		};
		// The task only posts pollWifiStatus to the UI thread, roughly 50 times a second after a
		// 20 ms delay.
		updateTimer.scheduleAtFixedRate(timerTask, 20, 20);

		// On return from settings, waitCount 100 enters the connect phase and retryCount 100 gives
		// about 100 ticks (about 2 s) before the first check.
		if (waitCount == 2) {
			waitCount = 100;
			retryCount = 100;
		}
		Log.d("Moon", "onResume");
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
	 * waitCount selects the phase: 1 or 2 while waiting on the user, 100 and up while connecting
	 * with retries, and 0 while exchanging commands. Running on the UI thread lets the method show
	 * dialogs and update views.
	 */
	private void pollWifiStatus() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Called on every tick, whatever the phase.
				wifi.tickVersionQuery();

				if (waitCount > 0) {
					WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

					if (waitCount >= 100) {
						// Each time retryCount drops below zero, the device version is checked. If
						// it is still unknown, waitCount rises by one and prepareConnection gets a
						// fresh 100-tick budget. Counting from 100, this retries at 101 through
						// 109; the tenth failure reaches 110 and shows the second Wi-Fi prompt
						// instead.
						if (--retryCount < 0) {
							if (wifi.versionKnown) {
								Log.d("Moon", "updateStarChart: 100");
								// Once the version is known, the client is reset and the three
								// queries are queued; waitCount 0 then switches the tick to reply
								// handling.
								wifi.state = 2;
								retryCount = 0;
								wifi.reset();
								wifi.sendCommand("$WFSID?");
								wifi.sendCommand("$WFPWD?");
								wifi.sendCommand("$WFCHN?");
								waitCount = 0; retryCount = 0;
								Log.d("Moon", "nConnectSequence:0");
							} else {
								waitCount++;
								if (waitCount >= 110) {
									// Dropping back to 1 means that a later trip to the settings
									// and back, via onPause and onResume, restarts the connect
									// phase.
									waitCount = 1;
									showWifiPromptTwo();
								} else {
									wifi.prepareConnection(wifiManager);
									retryCount = 100;
									Log.d("Moon", "updateStarChart: 100_rty");
								}
							}
						}
					}
				}

				if (waitCount == 0) {
					// While writeError is non-zero, replies are not processed. Only the first
					// error in state 2 triggers a reconnect, and writeError becomes 2 so it is not
					// handled again.
					if (wifi.writeError > 0) {
						if (wifi.state == 2 && wifi.writeError == 1) {
							WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
							String message;
							if (wifi.isConnected()) {
								wifi.startConnect(wifiManager);
								message = "--------------- Reconnect attempt!";
							} else {
								message = "--------------- Reconnect failure!";
							}
							Log.d("Moon", message);
							wifi.reset();
							retryCount = 50;
							wifi.writeError = 2;
						}
					} else {
						// One reply is consumed per tick, after the client has processed what it
						// received.
						wifi.processResponse();
						applyWifiReply();
					}
				}
			}
		});
	}
	int waitCount;
	int retryCount;

	/**
	 * Handles one "KEY=VALUE" reply per tick, split at the first '=', so a value may hold '='. An
	 * empty value is ignored. An unparsable $WFCHN value only shows a toast and leaves the page
	 * where it is.
	 */
	private void applyWifiReply() {
		String response = wifi.pollResponse();
		if (response != null) {
			try {
				String[] parts = response.split("=", 2);
				if (parts.length == 2 && !parts[1].isEmpty()) {
					if (parts[0].equals("$WFSID")) {
						wifi.targetSsid = parts[1];
					} else if (parts[0].equals("$WFPWD")) {
						wifi.devicePassword = parts[1];
					} else if (parts[0].equals("$WFCHN")) {
						// Only the channel reply moves the page on; the SSID and password are just
						// stored. A non-numeric channel throws here and ends in the catch.
						wifi.wifiChannel = Integer.parseInt(parts[1]);
						this.connectStep = 3;
						advanceConnectStep();
					}
				}
			} catch (Exception e) {
				Toast.makeText(this, R.string.fifi_command_error, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * The previous title bitmap is recycled before a new one is built. The height is twice the
	 * text height, the left margin is a quarter of the text width, and the baseline centres the
	 * text vertically. For example, with a 40 px text height the bitmap is 80 px tall and y is 20
	 * plus the ascent.
	 */
	private Bitmap createTitleBitmap(int width) {
		if (titleBitmap != null) {
			titleBitmap.recycle();
		}

		float fontPx = tablet ? 20 : 16;
		fontPx *= density;
		Paint textPaint = new Paint();
		textPaint.setTextSize(fontPx);
		Paint.FontMetrics metrics = textPaint.getFontMetrics();
		int textHeight = (int) (Math.abs(metrics.ascent) + metrics.descent);
		int bitmapHeight = (int) (textHeight * 2.0f);

		String title = getResources().getString(R.string.connect_polarieu);
		float textWidth = textPaint.measureText(title);
		float x = textWidth / 4.0f;
		float y = (bitmapHeight - textHeight) / 2.0f + Math.abs(metrics.ascent);

		Bitmap bitmap = Bitmap.createBitmap(width, bitmapHeight, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		bitmap.eraseColor(Color.argb(255, 0, 40, 80));
		textPaint.setColor(Color.WHITE);
		textPaint.setAntiAlias(true);
		canvas.drawText(title, x, y, textPaint);

		titleBitmap = bitmap;
		return bitmap;
	}

	private Bitmap createBlackBitmap(int width, int height) {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.argb(255, 0, 0, 0));
		return bitmap;
	}

	private Bitmap createPanelBitmap(float width, int height) {
		// The scaled width is truncated, so 456.9 gives a 456 px wide bitmap.
		Bitmap bitmap = Bitmap.createBitmap((int) width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.argb(255, 30, 45, 60));
		return bitmap;
	}

	private boolean buildRotateResult() {
		boolean reverse = false;
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			reverse = true;
		}
		// Rotate is true when the current portrait state differs from rotateDefault; with
		// rotateDefault false, that means exactly when the screen is portrait.
		boolean rotate = (reverse != rotateDefault);
		Intent result = new Intent();
		result.putExtra("Rotate", rotate);
		setResult(RESULT_OK, result);
		return true;
	}

	/**
	 * Shown on entering step 2. OK opens the system Wi-Fi settings and Cancel only dismisses the
	 * dialog.
	 */
	private void showWifiPromptOne() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.settings_wifi_title)
				.setMessage(R.string.settings_wifi_ap_polarieu)
				.setPositiveButton(getResources().getString(R.string.action_ok),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								Intent intent = new Intent();
								intent.setAction("android.settings.WIFI_SETTINGS");
								startActivity(intent);
							}
						})
				.setNegativeButton("Cancel", null)
				.show();
	}

	/**
	 * Same as the first prompt but with another message; shown after the connect retries run out.
	 */
	private void showWifiPromptTwo() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.settings_wifi_title)
				.setMessage(R.string.settings_wifi_ap_polarieu2)
				.setPositiveButton(getResources().getString(R.string.action_ok),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								Intent intent = new Intent();
								intent.setAction("android.settings.WIFI_SETTINGS");
								startActivity(intent);
							}
						})
				.setNegativeButton("Cancel", null)
				.show();
	}

	private void hideSystemUi() {
		int flags = View.SYSTEM_UI_FLAG_IMMERSIVE
				| View.SYSTEM_UI_FLAG_FULLSCREEN
				| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
		getWindow().getDecorView().setSystemUiVisibility(flags);
	}

	/**
	 * When active is false, clickability is left as the layout set it.
	 */
	private void styleButton(TextView button, float textSize, String label, boolean active) {
		button.setTextSize(textSize);
		button.setTextColor(Color.argb(255, 255, 255, 255));
		button.setText(label);
		button.setBackgroundResource(R.drawable.dialog_stateful);
		if (active) {
			button.setClickable(true);
		}
	}

	/**
	 * Next presses move it from 0 to 1 to 2. Step 2 does not advance itself, and only a channel
	 * reply sets 3; step 3 moves to 4, and step 4 finishes the activity.
	 */
	private int connectStep;

	private void advanceConnectStep() {
		switch (this.connectStep) {
			case 0:
				nextButton.setVisibility(View.VISIBLE);
				nextButtonAlt.setVisibility(View.INVISIBLE);
				closeButton.setVisibility(View.INVISIBLE);
				String case0 = getResources().getString(R.string.connect_case0_1)
						+ "\n" + getResources().getString(R.string.connect_case0_2)
						+ "\n" + getResources().getString(R.string.connect_case0_3)
						+ "\n\n" + getResources().getString(R.string.connect_case0_4)
						+ "\n" + getResources().getString(R.string.connect_case0_5);
				messageText.setText(case0);
				this.connectStep = 1;
				break;

			case 1:
				nextButton.setVisibility(View.INVISIBLE);
				nextButtonAlt.setVisibility(View.VISIBLE);
				closeButton.setVisibility(View.VISIBLE);
				String case1 = getResources().getString(R.string.connect_case1_1)
						+ "\n" + getResources().getString(R.string.connect_case1_2)
						+ "\n" + getResources().getString(R.string.connect_case1_3)
						+ "\n" + getResources().getString(R.string.connect_case1_4)
						+ "\n\n" + getResources().getString(R.string.connect_case1_5)
						+ "\n" + getResources().getString(R.string.connect_case1_6);
				messageText.setText(case1);
				this.connectStep = 2;
				break;

			case 2:
				nextButton.setVisibility(View.VISIBLE);
				nextButtonAlt.setVisibility(View.INVISIBLE);
				closeButton.setVisibility(View.INVISIBLE);
				wifi.busy = false;
				waitCount = 1;
				// Arms the wait phase that onPause and onResume turn into the connect phase.
				// Because connectStep stays at 2, pressing Next again reopens the prompt and
				// re-arms these counters.
				retryCount = 50;
				Log.d("Moon", "nConnectSequence:2s");
				String case2Line1 = getResources().getString(R.string.connect_case2_1) + "\n";
				messageText.setText(case2Line1);
				nextButton.setText(getResources().getString(R.string.connect_case2_2));
				showWifiPromptOne();
				break;

			case 3:
				String case3 = getResources().getString(R.string.connect_case3_1)
						+ "\n" + getResources().getString(R.string.connect_case3_2)
						+ "\n\n" + getResources().getString(R.string.connect_case3_3);
				messageText.setText(case3);
				nextButton.setText(getResources().getString(R.string.connect_case3_4));
				// Hides the decline option so that the only way forward is to finish.
				notConnectButton.setVisibility(View.INVISIBLE);
				this.connectStep = 4;
				break;

			case 4:
				// The return value is ignored, since it is always true.
				buildRotateResult();
				finish();
				break;

			case 10:
				wifi.busy = false;
				break;
		}
	}
}
