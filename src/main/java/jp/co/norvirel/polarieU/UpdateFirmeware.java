/*
 * Reads a firmware text asset into a FirmwareImage, connects to the device through the shared
 * WifiCommandClient, and pushes the image to it block by block. A 20 ms Timer, started in onResume
 * and cancelled in onPause, calls pollWifi, which posts its work to the UI thread, so every state
 * change below happens on that one thread. pollWifi first drives connectState until the client
 * reports a known version. It then counts retryCount down and hands every later tick to
 * stepUpdate. stepUpdate is a polled state machine: it queries the version, sends 128-byte blocks
 * and then 2 KB blocks, waits for a matching $SYUPD echo after each one, and ends with a
 * completion check, showing the result in the log text and the progress bar.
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
import android.content.res.AssetManager;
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
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.norvirel.polarie_u.R;
import firmware.FirmwareImage;

public class UpdateFirmeware extends Activity {
	private final String	firmwareFileName = "polarieu_firme.mot";		//ファームウェアファイル名

	/**
	 * Singleton client, so the flags and state written here stay on it after this screen closes.
	 */
	private WifiCommandClient	device = WifiCommandClient.getInstance();
	private FirmwareImage		firmwareImage = new FirmwareImage();
	/**
	 * Block number from a $SYUPD echo that did not match sentBlockNumber.
	 */
	private String				echoedBlockNumber;
	/**
	 * Four uppercase hex digits built by sendBlock; steps 4 and 6 accept a reply only when its
	 * text after '=' equals this string exactly.
	 */
	private String				sentBlockNumber;
	private String				polarieVersion;

	/**
	 * stepUpdate state: 1 to 7 are active, 20 to 25 are outcomes, and 30 is finished. Values 0, 25
	 * and 30 reach branches that do nothing, so the machine stays parked there.
	 */
	private int					updateStep = 0;
	/**
	 * Poll ticks left before a reply counts as missing; at 20 ms per tick, 250 is 5 s and 150 is 3
	 * s.
	 */
	private int					timeoutTicks;
	/**
	 * Attempts left for the current request. It is reset to 2 and pre-decremented on failure, so
	 * each request gets one resend: 2→1 resends, 1→0 fails.
	 */
	private int					retries;
	/**
	 * Counts only the 2 KB blocks in the image and sets the progress bar maximum; 128-byte blocks
	 * do not move the bar.
	 */
	private int					totalBlocks;
	private int					doneBlocks;
	private int					byteAddress;	//128byteモードのアドレス or 2kbyteモードのブロック番号
	/**
	 * Slice of the current 2 KB block, counted from 15 down to 0.
	 */
	private int					subIndex;
	
	private Timer	pollTimer;
	/**
	 * 200 waits for the version after prepareConnection, 201 is a delay before reconnecting, 1
	 * means failed with the dialog shown, and 2 means failed while paused. At 0 or below, ticks go
	 * to the update countdown.
	 */
	int connectState;
	/**
	 * Reused tick counter: it is the wait budget in states 200 and 201; with connectState 0 it is
	 * the delay before step 1, and -1 marks that step 1 has already started.
	 */
	int retryCount;

	private float				density = 1.0f;			//画面密度による拡大率

	private Boolean				rotated = Boolean.FALSE;
	private Bitmap		titleBmp;
	private Button				updateButton;

	private ProgressBar			horizontalProgress;		//横型

	private TextView			logView;
	private TextView			closeButtonText;
	private ImageView			titleImage;

	private String				statusString =	"";
	private boolean				applyFlag =		false;
	private int					applyWhat =		-1;

	private int					defaultColor = Color.rgb(200, 100, 0);

	private boolean				nightViewColor;
	private int					dispWidth = 480;
	private int					dispHeight = 320;
	private boolean				tabletVersion = false;
	private boolean				unSized = false;

	//多言語
	public int					nowLang = 0;private String[][]	labels = {{"ファームウェアアップデート", "戻る", "POLARIE U Update"},
															{"Update Firmeware", "Go back", "POLARIE U Update"},
															};

	//起動時に縦画面だったか
	private boolean				portraitAtStart = false;


	/**
	 * Applies night or white text and the stateful background; passing false for clickable leaves
	 * the clickable state unchanged.
	 */
	private void setButton(TextView button, float textSize, String string, boolean clickable) {
		button.setTextSize(textSize);
		button.setTextColor(nightViewColor ? defaultColor : Color.WHITE);
		button.setText(string);
		button.setBackgroundResource(R.drawable.dialog_stateful);
		if (clickable) { button.setClickable(true); }
	}

	//ファームウェアファイルを読み込んで接続を開始する
	private void startUpdate() {
		String	txt;
		// null means the asset could not be opened or read. An empty file falls through with no
		// message, and load must return 0 before any connection is tried.
		txt = readAssetText(firmwareFileName);
		if (txt != null) {
			if (!txt.equals("")) {
				if (firmwareImage.load(txt) == 0) {
					startConnection();
				} else {
					Toast.makeText(UpdateFirmeware.this, R.string.firme_file_error, Toast.LENGTH_SHORT).show();
				}
			}
		} else {
			Toast.makeText(UpdateFirmeware.this, R.string.firme_file_notfounf_error, Toast.LENGTH_SHORT).show();
			logView.append("Please download the firmeware file first" + "\n");
		}
	}

	/**
	 * Each call is one 20 ms tick from the timer thread; the work is posted to the UI thread
	 * because it touches views and Toasts.
	 */
	private void pollWifi() {
		runOnUiThread(
				new Runnable() {
					@Override
					public void run() {
						device.tickVersionQuery();

						//ファームウェアアップデート為の接続
						if (connectState > 0) {
							if (connectState > 0) {
								WifiManager	wifi;
								wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
								// In state 200, retryCount starts at 100, which gives about 2 s
								// for the version to become known.
								if (connectState == 200) {
									if (device.versionKnown) {
										Log.d("Moon", "updateStarChart: 200");
										// Resets the client to state 2; retryCount 2 makes the
										// countdown branch below start step 1 two ticks later.
										device.reset();
										device.state = 2;

										connectState = 0;
										retryCount = 2;
									} else {
										//時間切れ
										retryCount--;
										if (retryCount > 0) {
										} else if (retryCount == 0) {
											Toast.makeText(UpdateFirmeware.this, R.string.ten_connect_wait, Toast.LENGTH_SHORT).show();

											if (device.enableSavedNetwork(UpdateFirmeware.this)) {
												//接続待ちのためのディレイ
												Log.d("Moon", "connectAccessPoint() True");
												// Waits 50 ticks, about 1 s, for the saved network
												// to come up before prepareConnection is tried
												// again.
												connectState = 201;
												retryCount = 50;
											} else {
												return;
											}
										} else {
											Toast.makeText(UpdateFirmeware.this, R.string.ten_connect_error7, Toast.LENGTH_SHORT).show();
											Log.d("Moon", "connectAccessPoint() False");
											// Neither branch handles state 1, so it stays parked
											// until onPause and onResume turn it into 201 after
											// the user returns from the settings screen.
											connectState = 1;
											retryCount = 500;
											showWifiDialog(true);
										}
									}
								} else if (connectState == 201) {
									retryCount--;
									if (retryCount <= 0) {
										Log.d("Moon", "setConnect2()");
										device.prepareConnection(wifi);
										connectState = 200;
										retryCount = 100;
									}
								}
							}
						} else {
							// Setting retryCount to -1 stops this block from firing again, while
							// stepUpdate still runs on every tick.
							if (retryCount > 0) { 
								retryCount--;
								if (retryCount == 0) {
									updateStep = 1;
									retries = 2;
									retryCount = -1;

									animatedProgress.setVisibility(View.INVISIBLE);	//その後はアニメーションの必要なし
								}
							}
							stepUpdate();
						}
					}
				}
		);
	}

	//アップデートの状態遷移
	//20:完了 21:応答なし 22:応答不一致 23:送信エラー 24:完了確認エラー 25:アップデート不要 30:終了
	private void stepUpdate() {
		List<String>	parts = null;

		// Each call does one small unit of work. Waiting steps poll pollResponse once and count
		// timeoutTicks down only when nothing has arrived.
		switch (updateStep) {
		case 1:
			//$VERSI?で状態取得
			updateStep = 2;
			timeoutTicks = 250;
			device.sendCommand("$VERSI?");

			break;
		case 2:
			//応答を取得
			String	txt = device.pollResponse();
			float		fver;
			if (txt != null) {
				// A reply such as $VERSI=1.05 splits into two parts. A reply of any other shape is
				// ignored without using up the timeout.
				parts = Arrays.asList(txt.split("="));

				//POLARIE Uバージョン取得
				if((parts.size() == 2) && parts.get(0).equals("$VERSI")) {
					polarieVersion = parts.get(1);

					//128バイトブロックの送信へ
					byteAddress = 0x803F;
					updateStep = 3;
					retries = 2;

					Log.d("Moon", "128B Block..." );
					logView.setText("");
					logView.append(getResources().getString(R.string.text_name_polarieu_ver) + polarieVersion + "\n");
					logView.append(getResources().getString(R.string.text_name_apli_ver) + firmwareImage.versionText + "\n");

					//ファームウェアバージョン
					fver = -1.0f;
					// A non-numeric version leaves fver at -1, so the device is treated as older
					// unless the image version is -1 or below.
					try { fver = Float.valueOf(polarieVersion); } catch (Exception e2) {}

					//比較
					if (fver >= firmwareImage.versionNumber) {
						//アップデートしない
						logView.append(getResources().getString(R.string.text_name_notupdate) + "\n");
						updateStep = 25;
					} else {
						//アップデートする
						logView.append(getResources().getString(R.string.text_name_update) + "\n");

						//アップデートカウント
						totalBlocks = 0;
						for (int i = 511; i >= 0; i--) if (firmwareImage.hasBlock(true, i)) {
							totalBlocks++;
						}
					}
					doneBlocks = 0;

					//プログレスバー設定
					horizontalProgress.setMax(totalBlocks);
					horizontalProgress.setProgress(doneBlocks);
				}
			} else if (--timeoutTicks <= 0) {
				if (--retries > 0) {
					updateStep = 1;
					break;
				}
				updateStep = 21;
			}
			break;

		case 3:	//128バイトブロック
			// Empty loop that skips missing blocks downward. It stops on a present block or at
			// 0x7FFF, and 0x7FFF sends control to the 2 KB phase.
			while (!firmwareImage.hasBlock(false, byteAddress) && (--byteAddress >= 0x8000)) {
			}
			if (byteAddress >= 0x8000) {
				Log.d("Moon", "128B:" + String.format("0x%06x", byteAddress));
				// sendBlock returns -1 if building or sending throws; otherwise step 4 waits for
				// the echo with a fresh 5 s budget.
				if (sendBlock(false, byteAddress, 0) >= 0) {
					updateStep = 4;
					timeoutTicks = 250;
				} else {
					//送信エラー
					updateStep = 23;
				}
				break;
			} else {
				//2kバイトブロックへ
				byteAddress = 511;
				subIndex = 15;
				updateStep = 5;

				Log.d("Moon", "2kB Block..." );
				break;
			}
		case 4:
			//128バイトブロックの応答
			txt = device.pollResponse();
			boolean	updateChk;
			if (txt != null) {
				parts = Arrays.asList(txt.split("="));
				updateChk = (parts.size() == 2) && parts.get(0).equals("$SYUPD");

				if ( updateChk ) {
					//送信したブロック番号と比較
					updateChk = sentBlockNumber.equals(parts.get(1));

					if ( updateChk ) {
						retries = 2;

						// Moves to the next lower address, and step 3's skip loop resumes from
						// there; going below 0x8000 starts the 2 KB phase at block 511, slice 15.
						if (--byteAddress < 0x8000) {
							//2kバイトブロックへ
							byteAddress = 511;
							subIndex = 15;
							updateStep = 5;

							Log.d("Moon", "2kB Block..." );
							break;
						}
						updateStep = 3;
					} else {
						//不一致
						echoedBlockNumber = parts.get(1);
					}
				}
				if (!updateChk) {
					//再送
					if (--retries > 0) {
						updateStep = 3;
						break;
					}
					updateStep = 22;
				} 
			} else if (--timeoutTicks <= 0) {
				if (--retries > 0) {
					updateStep = 3;
					break;
				}
				updateStep = 21;
			}
			break;
			
		case 5:	//2kバイトブロック
			// Same skip pattern for blocks 511 down to 0. Reaching -1 here, because the remaining
			// blocks are absent, goes straight to step 20 without the step 7 check.
			while (!firmwareImage.hasBlock(true, byteAddress) && (--byteAddress >= 0)) {
			}
			if (byteAddress >= 0) {
				Log.d("Moon", "2kB:" + byteAddress + " - " + String.format("%01X", subIndex));

				if (sendBlock(true, byteAddress, subIndex) >= 0) {
					updateStep = 6;
					timeoutTicks = 250;
				} else {
					//送信エラー
					updateStep = 23;
				}
			} else {
				//全ブロック送信済み
				updateStep = 20;
			}
			break;
		case 6:
			//2kByteブロックの応答
			txt = device.pollResponse();
			if (txt != null) {
				parts = Arrays.asList(txt.split("="));
				updateChk = (parts.size() == 2) && parts.get(0).equals("$SYUPD");

				if ( updateChk ) {
					//送信したブロック番号と比較
					updateChk = sentBlockNumber.equals(parts.get(1));

					if ( updateChk ) {
						updateStep = 5;
						retries = 2;

						// When slice 0 is acknowledged, the block is done. Finishing block 0 adds
						// no progress; step 20 fills the bar to totalBlocks instead.
						if (subIndex <= 0) {
							if (--byteAddress >= 0) {
								subIndex = 15;
								doneBlocks++;
								horizontalProgress.setProgress(doneBlocks);
							} else {
								//最後まで送信した
								updateStep = 7;

								//完了を確認する(3sec)
								timeoutTicks = 150;
							}
						} else {
							subIndex--;
						}
					} else {
						//不一致
						echoedBlockNumber = parts.get(1);
					}
				}
				if (!updateChk) {
					//再送
					if (--retries > 0) {
						updateStep = 5;
						break;
					}
					updateStep = 22;
				} 
			} else if (--timeoutTicks <= 0) {
				if (--retries > 0) {
					updateStep = 5;
					break;
				}
				updateStep = 21;
			}
			break;
		case 7:	//完了
			// Only $SYUPD=1111 counts as success, and any other $SYUPD value goes to 24. Replies
			// of other shapes are ignored and do not shorten the wait.
			txt = device.pollResponse();
			if (txt != null) {
				parts = Arrays.asList(txt.split("="));
				if((parts.size() == 2) && parts.get(0).equals("$SYUPD")) {
					//フォーマットは正しい
					if (parts.get(1).equals("1111")) {
						updateStep = 20;
					} else {
						//間違い
						updateStep = 24;
					}
				} else {
					//回答に無い
					break;
				}
			} else if (--timeoutTicks <= 0) {
				//回答が無い
				updateStep = 21;
				break;
			}
			break;

		// Records the image version on the client and in preferences, so the new version outlasts
		// this screen.
		case 20:
			logView.setText("");		//クリアする
			logView.append(getResources().getString(R.string.text_name_endupdate) + "\n");

			updateStep = 30;
			horizontalProgress.setProgress(totalBlocks);		//ステップで記録したトータルブロック数を表示

			device.versionString = firmwareImage.versionText;
			saveVersion();
			break;

		case 21:
			// Steps 21 to 24 write the same error line; the step number shows the cause only until
			// it becomes 30.
			logView.append(getResources().getString(R.string.text_name_errupdate) + "\n");
			updateStep = 30;
			break;
		case 22:
			logView.append(getResources().getString(R.string.text_name_errupdate) + "\n");
			updateStep = 30;
			break;
		case 23:
			logView.append(getResources().getString(R.string.text_name_errupdate) + "\n");
			updateStep = 30;
			break;
		case 24:
			logView.append(getResources().getString(R.string.text_name_errupdate) + "\n");
			updateStep = 30;
			break;
		// updateStep stays at 25, so later ticks keep landing here and do nothing.
		case 25:
			//アップデートしない
			break;
		default:
			break;
		}
	}



	private void saveVersion () {
		//アップデート後のバージョンを保存する
		SharedPreferences settings = this.getSharedPreferences("PolarieU", MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("PolarieVersion", device.versionString);
		// commit writes synchronously on the UI thread.
		editor.commit();
	}

	//黒で塗りつぶしたビットマップ
	private Bitmap createBlackBitmap(int w, int h) {
		Bitmap			wk = 		Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);

		wk.eraseColor(Color.argb(255, 0, 0, 0));

		return wk;
	}

	//パネル背景のビットマップ
	private Bitmap createPanelBitmap(float w, int h) {
		Bitmap	wk = Bitmap.createBitmap((int)w, h, Bitmap.Config.ARGB_8888);

		wk.eraseColor(Color.argb(255, 30, 45, 60));

		return wk;
	}

	private Bitmap createTitleBitmap(int w) {

		// Recycles the previous title bitmap before a new one replaces it.
		if (titleBmp != null) { titleBmp.recycle(); }

		//フォントサイズ・色
		float			s;
		s =  tabletVersion ? 20 : 16;

		Paint pt;
		Canvas			cnv;

		s *= density;

		pt = new Paint();
		pt.setTextSize(s);

		Paint.FontMetrics metrics;
		float		fv;
		int				fi;
		int				y;

		metrics = pt.getFontMetrics();
		fv = Math.abs(metrics.ascent) + metrics.descent;
		fi = (int)fv;

		String	str;
		str = getResources().getString(R.string.menu_firmeware);
		// The left margin is a quarter of the text width.
		float	left = pt.measureText(str) / 4.0f;

		y = (int)(fi * 2.0);

		// The height is twice the text height, and the baseline centres the text. With ascent -30
		// and descent 8, fi is 38, y is 76 and upper is 19 + 30 = 49.
		float	upper = (y - fi) / 2.0f + Math.abs(metrics.ascent);

		Bitmap	wk = Bitmap.createBitmap(w, y, Bitmap.Config.ARGB_8888);
		cnv = new Canvas(wk);

		//背景カラー
		wk.eraseColor(nightViewColor ? Color.argb(255, 50, 25, 0) : Color.argb(255, 0, 50, 80));

		//文字カラー
		int clr = nightViewColor ? defaultColor : Color.WHITE;

		pt.setColor(clr);
		pt.setAntiAlias(true);
		
		cnv.drawText(str, left, upper, pt);

		pt.setColor(clr);
		pt.setStrokeWidth(2);

		// The 2-pixel stroke on the bottom row underlines the header.
		cnv.drawLine(0, y - 1, w, y - 1, pt);

		titleBmp = wk;

		return wk;
	}

	//グルグルのアニメーション
	private ProgressBar animatedProgress;
	private PointF buttonPos = new PointF(0f, 0f);

	private final void animateProgressBar() {

		// Animates the spinner by translation to buttonPos, set by moveProgressBar, over 10 ms;
		// the spinner is shown only in onAnimationEnd.
		ObjectAnimator anim1 = ObjectAnimator.ofFloat(animatedProgress, "translationX", animatedProgress.getLeft(), buttonPos.x);
		ObjectAnimator anim2 = ObjectAnimator.ofFloat(animatedProgress, "translationY", animatedProgress.getTop(), buttonPos.y);
		AnimatorSet set = new AnimatorSet();
		set.playTogether(anim1, anim2);
		AnimatorListenerAdapter listenerAdapter = new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				super.onAnimationEnd(animation);
				animatedProgress.setVisibility(View.VISIBLE);
			}
		};

		set.setDuration(10);
		set.addListener(listenerAdapter);
		set.start();
	}

	private boolean unloadScreen() {
		boolean		portrait;

		portrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;

		Intent	result = new Intent();
		// Rotate is true when the current portrait state differs from rotated; with rotated at
		// FALSE, that means the screen is portrait now.
		result.putExtra("Rotate", portrait != rotated);
		
		setResult(RESULT_OK, result);

		return true;
	}

	private int sendBlock(boolean extended, int idx, int sub) {
		int	agg;
		int	v;
		int n;
		int absIndex;
		StringBuilder sb;
		
		try {
			// The frame is $SYUPD=NNNN, then a comma, 256 hex digits, a comma and a 2-digit sum:
			// 7+4+1+256+1+2 = 271 characters, which is the initial capacity.
			sb = new StringBuilder(271);
			sb.append("$SYUPD=");
			
			absIndex = idx & 0xffff;
			if (extended) {
				// In 2 KB mode, the block number is shifted left 4 bits and the slice goes in the
				// low digit: idx 511, sub 15 gives 0x1FF0 | 0xF = 1FFF. In 128-byte mode, 0x803F
				// is sent as is.
				absIndex = ((absIndex << 4) & 0x0000fff0) | (sub & 0x0000000f);
			}
			sentBlockNumber = String.format("%04X", absIndex);
			
			sb.append(sentBlockNumber + ",");
			// The sum starts from both bytes of the block number and adds all 128 data bytes,
			// keeping the low 8 bits; for 0x803F it starts at 0x80 + 0x3F = 0xBF.
			agg = ((absIndex >> 8) & 0x000000ff) + (absIndex & 0x000000ff);
			// Slice 15 reads bytes 0 to 127 and slice 0 reads 1920 to 2047, so counting sub down
			// walks the 2 KB block upward.
			n = extended ? ((15 - sub) * 128) : 0;
			for (int i = 0; i < 128; i++) {
				v = firmwareImage.readByte(extended, idx, n + i);

				sb.append(String.format("%02X", v));
				agg += v;
			}
			sb.append("," + String.format("%02X", (agg & 0x000000ff)));
			device.sendCommand(sb.toString());
		} catch (Exception e) {
			return -1;
		}
		return 0;
	}

	/**
	 * OK opens the system Wi-Fi settings; openAP only chooses the message text, and Cancel just
	 * closes.
	 */
	private void showWifiDialog( boolean openAP ) {
		new AlertDialog.Builder(UpdateFirmeware.this)
		.setTitle(R.string.settings_wifi_title)
		.setMessage(openAP ? R.string.settings_wifi_ap_polarieu : R.string.settings_wifi_ap_internet)
		.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent();
				intent.setAction(android.provider.Settings.ACTION_WIFI_SETTINGS);
				startActivity(intent);
			}
		})
		.setNegativeButton("Cancel", null)
		.show()
		;
	}


	private void startConnection() {
		WifiManager wifi;

		// While the client is busy, a press of the update button does nothing.
		if (device.busy)	{
			return;
		}

		// If the version is already known, the connection step is skipped and the same reset as
		// the state 200 success path is done.
		if (device.versionKnown) {
			device.reset();
			device.state = 2;
			connectState = 0;
			retryCount = 2;
			animatedProgress.setVisibility(View.INVISIBLE);
		}
		else {
			wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

			boolean wifiEnabled = wifi.isWifiEnabled();

			// With Wi-Fi off, only a message appears and the update does not start until the
			// button is pressed again.
			if (!wifiEnabled ) {
				new AlertDialog.Builder(UpdateFirmeware.this)
				.setTitle(getResources().getString(R.string.alertDialog_title))
				.setMessage(getResources().getString(R.string.settings_wifi_ap_polarieu3))
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				})
				.create()
				.show();
			} else {
				device.prepareConnection(wifi);

				// 100 ticks is about 2 s for the version to become known before state 200 starts
				// its fallback.
				connectState = 200;
				retryCount = 100;

				animateProgressBar();
			}
		}
	}


	private void moveProgressBar(Button button) {
		// Centres the spinner over the button. The spinner stays hidden until animateProgressBar finishes.
		buttonPos.x = button.getLeft() + (button.getWidth() - animatedProgress.getWidth()) / 2;
		buttonPos.y = button.getTop() + (button.getHeight() - animatedProgress.getHeight()) / 2;
		animatedProgress.setVisibility(View.INVISIBLE);	// インジケータをボタンに重ねる
	}

	//区切り線
	private void setSeparatorBar(ImageView iv, float w) {
		Bitmap	bmp;

		bmp = Bitmap.createBitmap((int)w, 1, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(nightViewColor ? defaultColor : Color.WHITE);
		iv.setImageBitmap(bmp);
	}


	/**
	 * Returns 0 when the asset is missing, empty or fails to load; the parsed image stays in this
	 * instance's firmwareImage.
	 */
	public float getFirmwareVersion(AssetManager assets) {
		String	txt;
		float	version = 0f;

		txt = readAssetTextWith(firmwareFileName, assets);
		if (txt != null) {
			if (!txt.equals("")) {
				if (firmwareImage.load(txt) == 0) {
					version = firmwareImage.versionNumber;
				}
			}
		}
		return version;
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);

		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// Read before portrait is forced, so it reflects the orientation the screen arrived in.
		portraitAtStart = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		Intent intent = this.getIntent();
		nightViewColor = intent.getBooleanExtra("NightViewColor", true);
		dispWidth = intent.getIntExtra("DispWidth", dispWidth);
		dispHeight = intent.getIntExtra("DispHeight", dispHeight);
		tabletVersion = intent.getBooleanExtra("Tablet", false);

		//画面サイズの取得
		Display disp = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		disp.getSize(size);

		int screenWidth = size.x;
		int screenHeight = size.y;

		//レイアウトファイルの選択
		setContentView(tabletVersion ? R.layout.update_firmeware_tablet : R.layout.update_firmeware);

		//画面密度
		density = getResources().getDisplayMetrics().density;

		device.closing = false;
		device.wifiRequested = true;
		device.autoConnect = false;

		//画面サイズに依存
		float	fsize = tabletVersion ? 28 : 18;

		fsize = unSized ? 16 : fsize;

		titleImage = (ImageView)findViewById(R.id.imageView1);
		titleBmp = createTitleBitmap(screenWidth);
		titleImage.setImageBitmap(titleBmp);

		ImageView buttonImage = (ImageView)findViewById(R.id.imageView2);
		buttonImage.setImageBitmap(createBlackBitmap(screenWidth, screenHeight));

		//レイアウトワク
		ImageView imageLayout = (ImageView)findViewById(R.id.imageLayout);
		float w =	screenWidth;
		float	ratioWH = (tabletVersion) ? 0.90f : 0.95f;

		float	ratioManual = 0.7f;

		//遷移してきたとき縦か横を識別
		ratioWH = portraitAtStart ? ratioWH : ratioManual;

		imageLayout.setImageBitmap(createPanelBitmap(w * ratioWH, screenHeight));
		imageLayout.setVisibility(View.INVISIBLE);

		closeButtonText = (TextView)findViewById(R.id.textView10);
		setButton(closeButtonText, fsize, getResources().getString(R.string.action_close), true);

		closeButtonText.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (unloadScreen()) {
					finish();
				}
			}
		});

		updateButton = (Button)findViewById(R.id.imageButton1);
		updateButton.setBackgroundResource(nightViewColor ? R.drawable.rectangle_selector : R.drawable.rectangle_w_selector);

		updateButton.setTextColor(nightViewColor ? defaultColor : Color.WHITE);
		updateButton.setTextSize(fsize);

		updateButton.setText(getResources().getString(R.string.button_dialog_update));
		updateButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The spinner is placed over the button before the update starts, so
				// animateProgressBar can show it there.
				moveProgressBar(updateButton);
				startUpdate();
			}
		});

		horizontalProgress = (ProgressBar)findViewById(R.id.progressbar);

		buttonImage = (ImageView)findViewById(R.id.imageSepalater1);
		setSeparatorBar(buttonImage, w * ratioWH);

		logView = (TextView)findViewById(R.id.textView20);
		setButton(logView, fsize, "", false);

		animatedProgress = (ProgressBar) findViewById(R.id.progressBar);
		animatedProgress.setVisibility(View.INVISIBLE);

		//起動時に説明を表示する
		logView.append(getResources().getString(R.string.text_name_ready_update) + "\n");
		logView.append(getResources().getString(R.string.text_name_update_button) + "\n");
	}

	@Override
	protected void onPause() {
		super.onPause();
		// A cancelled Timer cannot be rescheduled, so onResume builds a new one each time.
		pollTimer.cancel();

		// State 1 becoming 2 marks a connection failure while the user is away, for example in the
		// Wi-Fi settings.
		if (connectState == 1)
		{
			connectState = 2;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		pollTimer = new Timer("StarChartUpdate");
		// Fixed rate of 20 ms with the first run after 20 ms; every tick count above is measured
		// in these periods.
		pollTimer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				pollWifi();
			}
		}, 20, 20);

		if (connectState == 2)
		{
			// Back from the settings screen, reconnect after 50 ticks, about 1 s.
			connectState = 201;
			retryCount = 50;
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

		// The client connection is reset only while Wi-Fi is on.
		if (wifi.isWifiEnabled()) {
			device.resetConnection(wifi);
		}
	}

	@Override
	public void onWindowFocusChanged (boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		ImageView	titleView = (ImageView)findViewById(R.id.imageView1);
		RelativeLayout	lay = (RelativeLayout)findViewById(R.id.relativeLayout1);
		int		layoutW = lay.getWidth();
		int		layoutH = lay.getHeight();
		layoutH -= titleView.getHeight();

		ImageView blackImage = (ImageView)findViewById(R.id.imageView2);
		// Layout sizes are known only after layout, so the black fill is rebuilt here at the
		// layout size minus the title height, with a new bitmap on each focus change.
		blackImage.setImageBitmap(createBlackBitmap(layoutW, layoutH));
	}


	//assetsからテキストファイル読み出し
	public String readAssetText(String s) {
		AssetManager assets;
		InputStream inputStream;
		StringBuilder txt = new StringBuilder();
		String str;

		assets = this.getResources().getAssets();
		try {
			inputStream = assets.open(s);
			BufferedReader bufferReader = new BufferedReader(new InputStreamReader(inputStream) );
			// Each line gets '\n', including the last; an empty asset gives "" and a failure to
			// open or read gives null.
			while((str = bufferReader.readLine()) != null) {
				txt.append(str + "\n");
			}
			bufferReader.close();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		return new String(txt);
	}

	/**
	 * Same reading as readAssetText but with a caller-supplied AssetManager instead of this
	 * activity's resources.
	 */
	public String readAssetTextWith(String s, AssetManager assets) {
		InputStream inputStream;
		StringBuilder txt = new StringBuilder();
		String str;

		try {
			inputStream = assets.open(s);
			BufferedReader bufferReader = new BufferedReader(new InputStreamReader(inputStream) );
			while((str = bufferReader.readLine()) != null) {
				txt.append(str + "\n");
			}
			bufferReader.close();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		return new String(txt);
	}
}
