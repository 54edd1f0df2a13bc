/*
 * Main menu screen for a Wi-Fi controlled device. It restores settings from SharedPreferences and
 * the shared WifiCommandClient, then builds themed menu buttons that open the time-lapse, star
 * scene, pairing, SSID/password, firmware, settings and night-light screens with
 * startActivityForResult. onActivityResult copies returned values back into the fields and saves
 * them. While the screen is resumed, a 20 ms timer drives pollConnection on the UI thread: either
 * a connect/retry state machine, or reading device replies such as the custom speed echo. A mode
 * recorded less than 12 hours ago is reopened at startup, and switching to a different one needs
 * confirmation.
 */
package jp.co.norvirel.polarieU;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.FontMetrics;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.norvirel.polarie_u.R;

public class PolarieU extends Activity {
	/**
	 * A new window is built on each showValuePopup call; the close listener reads this field to
	 * check isShowing and to dismiss it.
	 */
	private PopupWindow popupWindow;
	private TextView infoText;
	private NumberPicker tensPicker;
	private NumberPicker unitsPicker;
	private NumberPicker tenthsPicker;
	private Button clearButton;
	private Button closeButton;
	/**
	 * Index 0 to 2 into the popup's title, unit, range and default arrays; the close listener acts
	 * only on index 1.
	 */
	private int selectedItem;
	/**
	 * Recycled by createTitleBitmap before a replacement is drawn.
	 */
	private Bitmap titleBitmap;
	private ImageView titleImage;
	/**
	 * Set to yellow by applyTheme; applyCustomSpeedCommand paints the custom speed button with it
	 * once the device echoes the value.
	 */
	private int highlightColor;
	private int textColor;
	/**
	 * Window brightness fraction; applyBrightness raises anything below 0.2 to 0.2 and writes that
	 * back here, so the clamped value is what gets saved.
	 */
	private float brightness;
	private boolean nikonMode;
	private int ledOnTime;
	private int ledBrightness;
	/**
	 * Shown on customSpeedButton and sent as "$CSSPD=<value>"; the popup clamps it to 0.0 to 10.0.
	 */
	private float customSpeed;
	private float autoGuider;
	private boolean nightViewColor;
	/**
	 * Created in onResume and cancelled in onPause; a cancelled java.util.Timer cannot schedule
	 * again, so each resume needs a new instance.
	 */
	private Timer pollTimer;
	private Button easyButton;
	private Button starSceneButton;
	private Button customSpeedButton;
	private Button pairingButton;
	private Button firmwareButton;
	private Button displayColorButton;
	private ImageButton nightLightButton;
	private ImageButton settingsButton;
	private ImageButton timelapseProButton;
	private ProgressBar progressBar;
	/**
	 * 12 * 3600 = 43200 seconds, i.e. 12 hours. A lastStatus younger than this counts as still
	 * running for startMode and the startup reopen.
	 */
	private final int modeChangeLimit = 12 * 3600;
	private Button ssidButton;
	/**
	 * Held in a field because the Yes listener of startMode's dialog runs after startMode has
	 * returned. Values 1 to 3 index strDlg as pendingMode - 1.
	 */
	private int pendingMode;
	/**
	 * Shared client object; credentials, firmware version, last mode and its time, and connection
	 * flags are read from and written to it here.
	 */
	private WifiCommandClient device = WifiCommandClient.getInstance();
	private PointF progressPosition = new PointF(0.0f,0.0f);
	/**
	 * Number of 20 ms poll ticks left in the current wait, e.g. 100 ticks is about 2 s and 50 is
	 * about 1 s.
	 */
	int connectRetries;
	/**
	 * 0 means idle (replies are processed), 200 waits for the device version, 201 waits before
	 * reconnecting, 1 is set after a failed reconnect.
	 */
	int connectState;
	private boolean portrait = false;
	private boolean tablet = false;
	private boolean compactLayout = false;
	/**
	 * 0 for Japanese, 2 German, 3 Italian, 4 French, 5 Spanish, 1 for any other locale; passed to
	 * sub-screens as "ixEnglish".
	 */
	public int language = 0;
	private float density = 1.0f;
    /**
     * Both defaults are replaced by the display size in pixels in onCreate before any bitmap is
     * built.
     */
    private int dispWidth = 480 ;
    private int dispHeight = 320 ;
    private int accentColor = Color.rgb( 200, 100, 0 ) ;

	/**
	 * Reads one reply and accepts it only if splitting on '=' gives exactly two parts with
	 * "$CSSPD" first. For "$CSSPD=4.5", customSpeed becomes 4.5, the button shows the label, ":
	 * 4.5 " and the unit in highlightColor, and the progress bar is hidden. A null reply or any
	 * other key is ignored; a value Float.valueOf cannot parse shows an error toast.
	 */
	private void applyCustomSpeedCommand() {
		String value = device.pollResponse();
		if( value != null ) {
		    try {
		    	String[] splited = value.split("=");
		    	if( splited.length == 2 && splited[0].equals("$CSSPD") ) {
		    		customSpeed = Float.valueOf(splited[1]);
			        String strSpeed = getResources().getString(R.string.button_dialog_custom_speed) + ": " + String.format("%1$.1f ", customSpeed)+
					         getResources().getString(R.string.unit_bai);
			        customSpeedButton.setTextColor(highlightColor);
			        customSpeedButton.setText(strSpeed);
			        progressBar.setVisibility(View.INVISIBLE);
		    	}
		    }
		    catch (Exception e)
		    {
		    	Toast.makeText(this, R.string.fifi_command_error, Toast.LENGTH_LONG).show();
		    }
		}
	}

	/**
	 * Only flips the flag and repaints; the new value is stored on the next savePreferences call.
	 */
	private void toggleNightView() {
		nightViewColor = !nightViewColor;
		applyTheme();
	}
	/**
	 * Compares the stored device version with the version read from the app assets. When the
	 * stored one is lower, including -1 for unknown, it shows a dialog whose OK opens the firmware
	 * update screen and returns false at once, without waiting for the user. onCreate uses false
	 * to skip reopening the last mode.
	 */
	private boolean checkFirmwareVersion() {
		boolean ok = true;
		UpdateFirmeware fw = new UpdateFirmeware();
		float latestVersion = fw.getFirmwareVersion(getResources().getAssets());
		
		if( device.versionNumber < latestVersion ) {
			 new AlertDialog.Builder(this)
			         .setTitle(R.string.alertDialog_title)
				     .setMessage(getResources().getString(R.string.conform_version_check))
				     .setPositiveButton(getResources().getString(R.string.action_ok), 
			    		 new DialogInterface.OnClickListener() {
			             @Override
			             public void onClick(DialogInterface dialog, int which) {
			            	 openFirmwareUpdate();
			             }
			           })
				     .show();
			ok = false;
		}
		return ok;
	}
	/**
	 * Every key here must match the one written by savePreferences, with the same type, or the
	 * default is returned instead.
	 */
	private void loadPreferences() {
		SharedPreferences settings = getSharedPreferences("PolarieU", Context.MODE_PRIVATE);
		brightness = settings.getFloat("Brightness", 0.6f);
		nikonMode = settings.getBoolean("Nikon", true);
		// Replaces the stored value, so each launch starts with this flag false; savePreferences
		// still writes whatever the field holds.
		nikonMode = false;
		ledOnTime = settings.getInt("OnTime", 0);
		ledBrightness = settings.getInt("LedBrightness", 15);
		customSpeed = settings.getFloat("CustomSpeed", 4.0f);
		autoGuider = settings.getFloat("AutoGuider", 1.0f);
		nightViewColor = settings.getBoolean("NightViewColor", false);
		device.targetSsid = settings.getString("SSID", null);
		device.devicePassword = settings.getString("Password", null);
		// The keys read here must stay identical to those written in savePreferences. "WiFiChanel"
		// holds wifiChannel.
		device.wifiChannel = settings.getInt("WiFiChanel", 5);
		device.versionString = settings.getString("PolarieVersion","0.00");
		// The default "0.00" and any unparsable string both map to -1, which is below any
		// non-negative asset version, so checkFirmwareVersion prompts for an update.
		try {
			if( device.versionString.equals("0.00")) {
				device.versionNumber = -1;
			}
			else {
				device.versionNumber = Float.valueOf(device.versionString);
			}
		}
		catch (Exception e)
		{
			device.versionNumber = -1;
		}
		device.lastStatus = settings.getInt("FunctionState", 0);
		// Created only when absent, so a Calendar already on the client is reused and only has its
		// time overwritten.
		if( device.lastStatusTime == null ) {
			device.lastStatusTime = Calendar.getInstance();
		}
		// Minute precision, so seconds are lost on save. When the key is missing, the default is
		// the current time, which makes a stored mode look fresh.
		SimpleDateFormat fmt = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.ENGLISH);
		String dt = settings.getString("StrTmFunction",fmt.format(device.lastStatusTime.getTime()));
		try {
		   Date date = new Date(fmt.parse(dt).getTime());
		   device.lastStatusTime.setTime(date);
		}
		catch (Exception e) {
			// A fixed time long in the past, which makes the 12-hour checks treat the stored mode
			// as expired.
			device.lastStatusTime.set(2010, 0, 1, 00, 00);
		}
		device.bracketMode = settings.getBoolean("FunctionStateBracket",false);
		// Applies the loaded brightness to the window right away and clamps it to at least 0.2.
		applyBrightness();
	}
	/**
	 * commit() writes synchronously, so the values are on disk before onStop or onActivityResult
	 * continues.
	 */
	private void savePreferences() {
		SharedPreferences settings = getSharedPreferences("PolarieU", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		
		editor.putFloat("Brightness", brightness);
		editor.putBoolean("Nikon", nikonMode);
		editor.putInt("OnTime", ledOnTime);
		editor.putInt("LedBrightness", ledBrightness);
		editor.putFloat("CustomSpeed", customSpeed);
		editor.putFloat("AutoGuider", autoGuider);
		editor.putBoolean("NightViewColor", nightViewColor);
		editor.putString("SSID", device.targetSsid);
		editor.putString("Password", device.devicePassword);
		editor.putInt("WiFiChanel", device.wifiChannel);
		editor.putString("PolarieVersion", device.versionString);
		editor.putInt("FunctionState", device.lastStatus);
		SimpleDateFormat fmt = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.ENGLISH);
		editor.putString("StrTmFunction", fmt.format(device.lastStatusTime.getTime()));
		editor.putBoolean("FunctionStateBracket", device.bracketMode);
		editor.commit();
	}
	/**
	 * INVISIBLE rather than GONE, so the two image buttons keep their layout space while the
	 * window lacks focus.
	 */
	private void setControlsVisible(boolean visible) {
		// コントロールの表示を決定します。
		final int visibility = visible ? View.VISIBLE : View.INVISIBLE;

		nightLightButton.setVisibility(visibility);
		settingsButton.setVisibility(visibility);
	    }
	/**
	 * The diagonal is computed in inches from pixels divided by densityDpi. For example, 1280x800
	 * at 160 dpi gives 8 x 5, and sqrt(64 + 25) is about 9.43. The method returns true for a LARGE
	 * or bigger layout with a diagonal over 6.5 inches. It also returns true for an XLARGE layout
	 * at one of the listed densities. Every other case returns false.
	 */
	private boolean isLargeScreen() {
		// 画面サイズの取得
		Display disp = this.getWindowManager().getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		disp.getMetrics(metrics);

		// 画面サイズを取得
		float width = (float) metrics.widthPixels / metrics.densityDpi;
		float height = (float) metrics.heightPixels / metrics.densityDpi;
		float screenSize = (float) Math.sqrt(width * width + height * height);

		// 解像度を取得
		Context context = this.getApplicationContext();

		boolean isLarge = (context.getResources().getConfiguration().screenLayout &
				Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
		boolean isXLarge = (context.getResources().getConfiguration().screenLayout &
				Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE;
		boolean isDensity160 =
				(context.getResources().getDisplayMetrics().densityDpi
						== DisplayMetrics.DENSITY_MEDIUM);
		boolean isDensity213 =
				(context.getResources().getDisplayMetrics().densityDpi
						== DisplayMetrics.DENSITY_TV);		boolean isDensity240 =
				(context.getResources().getDisplayMetrics().densityDpi
						== DisplayMetrics.DENSITY_HIGH);
		boolean isDensity320 =
				(context.getResources().getDisplayMetrics().densityDpi
						== DisplayMetrics.DENSITY_XHIGH);

		// ７型以上、かつタブレットデバイスならtrue
		if (isLarge && screenSize > 6.5f) {
			return true;
		} else if (isXLarge) {
			if( isDensity160 || isDensity240 || isDensity160 || isDensity213 || isDensity320)
			{
				return true;
			}
		} else {
			return false;
		}
		return false;
	}
	private Bitmap createBlackBitmap( int width, int height )
	{
		// Opaque black, filling the whole area.
		Bitmap image = Bitmap.createBitmap( width, height, Config.ARGB_8888);
		image.eraseColor( Color.argb(0xff, 0, 0, 0));
		return image;
	}
	private Bitmap createBackgroundBitmap( float width, int height )
	{
		// The float width is truncated, e.g. 1026.0 becomes 1026 pixels.
		Bitmap image = Bitmap.createBitmap( (int)width, height, Config.ARGB_8888);
		image.eraseColor( Color.argb(0xff, 30, 45, 60));
		return image;
	}
	/**
	 * Draws the app name on a tinted strip twice the text height, with a 2 px line along the
	 * bottom in the text colour. For ascent -20 and descent 5, textHeight is 25, imgHeight is 50
	 * and the baseline is (50 - 25) / 2 + 20 = 32.5, which centres the text vertically. The
	 * previous bitmap is recycled first, so callers must set the returned one on the ImageView
	 * straight away.
	 */
	private Bitmap createTitleBitmap( int width )
	{
		
		if( titleBitmap != null )
		{
			titleBitmap.recycle();
		}
		float fontSize     = 20.0f;
	    if( !tablet)
	    {
	    	fontSize = 16.0f;
	    }
		// Scaled by density, which onCreate must set before the first call; for example, 16 at
		// density 2.0 gives 32 px.
		fontSize *= density;
		Paint paint = new Paint();
		paint.setTextSize(fontSize);
		
		FontMetrics metrics = paint.getFontMetrics();
		int textHeight = (int) (Math.abs(metrics.ascent) + metrics.descent);
		int imgHeight = (int)(textHeight * 2.0f);

	    String strTitle = getResources().getString(R.string.app_name);
		float fX = paint.measureText( strTitle );
		float fY = (( imgHeight - textHeight ) / 2.0f) + Math.abs(metrics.ascent);

		Bitmap image = Bitmap.createBitmap( width, imgHeight, Config.ARGB_8888);
	    Canvas canvas = new Canvas(image);
		if( nightViewColor ) {
			image.eraseColor( Color.argb(0xff, 50, 25, 0));
		}
		else {
			image.eraseColor( Color.argb(0xff, 0, 50, 80));
		}
		int color = nightViewColor ? accentColor : Color.WHITE;
		paint.setColor(color);
		paint.setAntiAlias(true);
		canvas.drawText(strTitle, fX, fY, paint);
		paint.setColor(color);
		paint.setStrokeWidth(2.0f);
		canvas.drawLine( 0.0f, imgHeight-1, width, imgHeight-1, paint);
		
		titleBitmap = image;
	    return image;
	}

	/**
	 * OK opens the system Wi-Fi settings screen; Cancel only closes the dialog.
	 */
	private void showWifiSettingsDialog() {
		new AlertDialog.Builder(this)
		    .setTitle(R.string.settings_wifi_title)
			.setMessage(R.string.settings_wifi_ap_polarieu)
			// はいボタンを追加する。
			.setPositiveButton(getResources().getString(R.string.action_ok), 
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent();
						intent.setAction(Settings.ACTION_WIFI_SETTINGS);
						PolarieU.this.startActivity(intent);
					}
				})
            .setNegativeButton("Cancel",null)		
			// ダイアログを表示する。
			.show();
	}
	/**
	 * Commands are dropped silently while busy is set. Once the device version is known, the
	 * command is queued. Otherwise, with Wi-Fi off, only an alert is shown; with Wi-Fi on,
	 * connection setup starts and pollConnection waits up to 100 ticks in state 200. That path
	 * does not queue the command: pollConnection sends the custom speed after the version arrives.
	 */
	private void sendCommand(String command)
	{
		if( device.busy )
		{
			return;
		}
		if( device.versionKnown ) {
			device.enqueueCommand(command);
		}
		else {
			WifiManager manager = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			if (!manager.isWifiEnabled()) {
				 new AlertDialog.Builder(this) 
			      .setTitle(getResources().getString(R.string.alertDialog_title))
			      .setMessage(getResources().getString(R.string.settings_wifi_ap_polarieu3)) 
			      .setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialogInterface, int i) {
				        }
					} )
					.create().show();
			} else {
				device.prepareConnection( manager );
				connectState = 200;
				connectRetries = 100;
			}
		}
	}
	/**
	 * Run at the end of onCreate and by toggleNightView. It replaces the accent text colour set on
	 * the buttons earlier, rebuilds the title strip at full display width and picks the selector
	 * drawables for the current night view flag.
	 */
	private void applyTheme()
	{
		highlightColor = Color.YELLOW;
		textColor      = nightViewColor ? accentColor : Color.WHITE;
		titleBitmap = createTitleBitmap( dispWidth );
		titleImage.setImageBitmap(titleBitmap);
		easyButton.setTextColor( textColor );
		easyButton.setBackground(nightViewColor?
				getResources().getDrawable(R.drawable.rectangle_selector):
				getResources().getDrawable(R.drawable.rectangle_w_selector)
				);
		starSceneButton.setTextColor( textColor );
		starSceneButton.setBackground(nightViewColor?
				getResources().getDrawable(R.drawable.rectangle_selector):
				getResources().getDrawable(R.drawable.rectangle_w_selector)
				);
		customSpeedButton.setTextColor( textColor );
		customSpeedButton.setBackground(nightViewColor?
				getResources().getDrawable(R.drawable.rectangle_selector):
				getResources().getDrawable(R.drawable.rectangle_w_selector)
				);
		displayColorButton.setTextColor( textColor );
		displayColorButton.setBackground(nightViewColor?
				getResources().getDrawable(R.drawable.rectangle_selector):
				getResources().getDrawable(R.drawable.rectangle_w_selector)
				);
		pairingButton.setTextColor( textColor );
		pairingButton.setBackground(nightViewColor?
				getResources().getDrawable(R.drawable.rectangle_selector):
				getResources().getDrawable(R.drawable.rectangle_w_selector)
				);
		ssidButton.setTextColor( textColor );
		ssidButton.setBackground(nightViewColor?
				getResources().getDrawable(R.drawable.rectangle_selector):
				getResources().getDrawable(R.drawable.rectangle_w_selector)
				);
		firmwareButton.setTextColor( textColor );
		firmwareButton.setBackground(nightViewColor?
				getResources().getDrawable(R.drawable.rectangle_selector):
				getResources().getDrawable(R.drawable.rectangle_w_selector)
				);
	}
	/**
	 * Re-applied after focus changes, popups and returning results, so the navigation and status
	 * bars stay hidden.
	 */
	private void hideSystemUi(){
	    View decor = getWindow().getDecorView(); 
	    decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE | 
	            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | 
	            View.SYSTEM_UI_FLAG_FULLSCREEN); 
	}
	/**
	 * Centres the bar over the button with integer division: a button at left 100 and width 300
	 * with a 50 px bar gives x = 100 + 125 = 225. The bar stays hidden here;
	 * applyCustomSpeedCommand hides it again when the echo arrives.
	 */
	private void positionProgressBar( Button parentButton )
	{
		progressPosition.x = parentButton.getLeft() + (parentButton.getWidth() - progressBar.getWidth()) / 2;
		progressPosition.y = parentButton.getTop() + (parentButton.getHeight() - progressBar.getHeight()) / 2;
		progressBar.setVisibility(View.INVISIBLE);
	}
	private void applyBrightness()
	{
		WindowManager.LayoutParams lp = this.getWindow().getAttributes();
		// Floor of 0.2, e.g. a stored 0.1 becomes 0.2 and is written back to the field.
		if( brightness < 0.2f ) {
			brightness = 0.2f;
		}
		lp.screenBrightness = brightness;
		this.getWindow().setAttributes(lp);
	}
	/**
	 * Request code 1005; a successful result resets the connection in onActivityResult.
	 */
	private void openSsidPasswordDialog()
	{
		Intent intent = new Intent( this, SsidPasswordDialog.class);
		try
		{
			intent.putExtra("NightViewColor", nightViewColor);
			intent.putExtra("DispWidth", dispWidth);
			intent.putExtra("DispHeight", dispHeight);
			intent.putExtra("ixEnglish", language);
			intent.putExtra("Tablet", tablet);
			startActivityForResult(intent,1005);
		}
		catch (Exception e)
		{
			Toast.makeText(this, R.string.screen_changes_error, Toast.LENGTH_LONG).show();
		}
	}
	/**
	 * Modes are 1 easy time-lapse, 2 pro time-lapse and 3 star scene. A mode is opened directly
	 * when nothing is recorded, when the recorded mode is the same one, or when it is 12 hours old
	 * or more. Otherwise the user must confirm. For example, with lastStatus 1 set two hours ago
	 * and newMode 3, 7200 < 43200, so the dialog names the easy and star scene modes.
	 */
	private void startMode( final int newMode ) {
		boolean startApproved = true;
		String[] strDlg = new String[3];
		if( device.lastStatus > 0 && device.lastStatus != newMode ) {
			pendingMode = newMode;
			strDlg[0] = getResources().getString(R.string.menu_timelapse_easy);
			strDlg[1] = getResources().getString(R.string.menu_timelapse_pro);
			strDlg[2] = getResources().getString(R.string.menu_star_scene);
			Calendar now = Calendar.getInstance();
			long diff = now.getTimeInMillis() - device.lastStatusTime.getTimeInMillis();
			// Milliseconds divided by 1000, then truncated to an int.
			int elapsedSeconds = (int)(diff / 1000);
			if( elapsedSeconds < modeChangeLimit ) {
				// Indexing with lastStatus - 1 and pendingMode - 1 requires both to be 1 to 3.
				String strMode = getResources().getString(R.string.conform_Change_mode1)+strDlg[device.lastStatus-1]+
				                 getResources().getString(R.string.conform_Change_mode2)+strDlg[pendingMode - 1]+
				                 getResources().getString(R.string.conform_Change_mode3);
				AlertDialog.Builder alertDlgBldr = new AlertDialog.Builder(this);
				alertDlgBldr.setTitle(R.string.alertDialog_title);
				alertDlgBldr.setMessage( strMode );
				alertDlgBldr.setPositiveButton(getResources().getString(R.string.action_yes), 
				    new DialogInterface.OnClickListener() {
				        @Override
				        public void onClick(DialogInterface dialog, int which) {
				        	switch( pendingMode ) {
				        	case 1:
				        		openTimeLapseEasy();
				        		break;
				        	case 2:
				        		openTimeLapsePro();
				        		break;
				        	case 3:
				        		startStarSceneMode();
				        		break;
				        	}
				        }
				    });
				alertDlgBldr.setNegativeButton(getResources().getString(R.string.action_no), null);
					alertDlgBldr.show();
				// Stops the direct open below; the dialog's Yes button opens the mode instead.
				startApproved = false;
			}
	}
		if( startApproved ) {
			switch( newMode )
			{
	    	case 1:
	    		openTimeLapseEasy();
	    		break;
	    	case 2:
	    		openTimeLapsePro();
	    		break;
	    	case 3:
	    		startStarSceneMode();
	    		break;
			}
		}
	}
	/**
	 * Shows three single-digit pickers (tens, units, tenths) for the value at index item, together
	 * with its title, range and unit. The close button turns the digits back into a number. Only
	 * index 1, custom speed, is stored and sent.
	 */
	private void showValuePopup(int item, View view)
	{
		selectedItem          = item;
		popupWindow = new PopupWindow(this);
		popupWindow.setAnimationStyle(R.style.popup_window_animation_side); 
		// レイアウトファイルをViewオブジェクトとして取得（Inflate）
		View popupView = getLayoutInflater().inflate(R.layout.popup_numpicker, null);
		float fontSize     = 18.0f;
	    if( tablet)
	    {
	    	fontSize = 22.0f;
	    }
		int color = nightViewColor ? accentColor : Color.WHITE;
		// ポップアップウィンドウに表示するテキスト類設定
		infoText = (TextView)popupView.findViewById(R.id.text_view);
		infoText.setTextColor(color); 
		infoText.setTextSize(fontSize);
		int[] resTitle = new int[3];
		resTitle[0] = R.string.button_dialog_led_autooff;
		resTitle[1] = R.string.button_dialog_custom_speed;
		resTitle[2] = R.string.button_dialog_autoguider;
		int[] resText = new int[3];
		resText[0] = R.string.unit_sec;
		resText[1] = R.string.unit_bai;
		resText[2] = R.string.unit_bai;
		String[] resRange = new String[3];
		resRange[0] = " 1.0 \u301c 99.9";
		resRange[1] = " 0.0 \u301c 10.0";
		resRange[2] = " 0.1 \u301c 1.0";
		infoText.setText(getString(resTitle[selectedItem]) + "\n" +
		                         resRange[selectedItem] + " " +
				                 getString(resText[selectedItem]));

		tensPicker = (NumberPicker)popupView.findViewById(R.id.numPicker1);
		unitsPicker = (NumberPicker)popupView.findViewById(R.id.numPicker2);
		tenthsPicker = (NumberPicker)popupView.findViewById(R.id.numPicker3);

		float[] defValue = new float[3];
		defValue[0] = ledOnTime;
		defValue[1] = customSpeed;
		defValue[2] = autoGuider;
		// "%04.1f" must give exactly two digits, a separator and one digit, so 4.5 becomes "04.5".
		// The substrings at 0, 1 and 3 then read 0, 4 and 5. Values of 100 or more do not fit this
		// layout.
		String value = String.format("%04.1f", defValue[selectedItem]);

		tensPicker.setMaxValue(9);
		tensPicker.setMinValue(0);
		// Decoding "0x" plus a single character 0 to 9 gives the same digit as decimal.
		tensPicker.setValue(Integer.decode("0x"+value.substring(0, 1)));
		unitsPicker.setMaxValue(9);
		unitsPicker.setMinValue(0);
		unitsPicker.setValue(Integer.decode("0x"+value.substring(1, 2)));
		tenthsPicker.setMaxValue(9);
		tenthsPicker.setMinValue(0);
		tenthsPicker.setValue(Integer.decode("0x"+value.substring(3, 4)));
		Drawable drawable = nightViewColor?
				getResources().getDrawable(R.drawable.rectangle_selector):
				getResources().getDrawable(R.drawable.rectangle_w_selector);
		clearButton = (Button)popupView.findViewById(R.id.clear_button);
		clearButton.setBackground(drawable);
		clearButton.setTextSize(fontSize);
		clearButton.setTextColor(color); 
		// Sets all three pickers to zero, giving 00.0.
		clearButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				tensPicker.setValue(0);
				unitsPicker.setValue(0);
				tenthsPicker.setValue(0);
			}
		});
		closeButton = (Button)popupView.findViewById(R.id.close_button);
		closeButton.setBackground(drawable);
		closeButton.setTextSize(fontSize);
		closeButton.setTextColor(color); 
		
		closeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (popupWindow.isShowing() ) {
					String[] strings = new String[3];
					strings[0] = String.valueOf(tensPicker.getValue());
					strings[1] = String.valueOf(unitsPicker.getValue());
					strings[2] = String.valueOf(tenthsPicker.getValue());
					// The digits are joined with a literal '.', so the parse does not depend on
					// locale. For example, 1, 2 and 3 give "12.3" and 12.3.
					float value = Float.parseFloat( String.format("%s%s.%s", strings[0], strings[1], strings[2]));
					switch( selectedItem ) {
					case 1:
						customSpeed = value;
		                if( customSpeed < 0.0f) {
		                	customSpeed = 0.0f;
							Toast.makeText(PolarieU.this, R.string.error_custom, Toast.LENGTH_SHORT).show();
		                }
		                // The pickers allow up to 99.9, so, for example, 12.0 is cut to 10.0 with
		                // a toast.
		                if( customSpeed > 10.0f) {
		                	customSpeed = 10.0f;
							Toast.makeText(PolarieU.this, R.string.error_custom, Toast.LENGTH_SHORT).show();
		                }
		                String strSpeed = getResources().getString(R.string.button_dialog_custom_speed) + ": " + String.format("%1$.1f ", customSpeed)+
						                  getResources().getString(R.string.unit_bai);
		                customSpeedButton.setText(strSpeed);
		            	positionProgressBar(customSpeedButton);
						// Goes through sendCommand, which may start a connection instead of
						// sending this command right away.
						sendCommand("$CSSPD="+customSpeed);
						break;
					}
				    // Dismissed for every item, even ones the switch does not store.
				    popupWindow.dismiss();
				}
			}
		});
		popupWindow.setContentView(popupView);

		// 背景を設定
		drawable = nightViewColor?
				getResources().getDrawable(R.drawable.popup_background):
				getResources().getDrawable(R.drawable.popup_background_w);
		popupWindow.setBackgroundDrawable(drawable);
		// 背景外をクリックした場合にPopupWindowを閉じる設定
		popupWindow.setOutsideTouchable(true);
		popupWindow.setFocusable(true);
		DisplayMetrics dm = getResources().getDisplayMetrics();
		// 300 dp in pixels, e.g. 600 px at density 2.0.
		float w = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 300, dm);
		popupWindow.setWindowLayoutMode( (int)(w), LayoutParams.WRAP_CONTENT);
		popupWindow.setWidth((int)w);
		popupWindow.setHeight(LayoutParams.WRAP_CONTENT);
		popupWindow.showAtLocation(view, Gravity.CENTER, 0, 0);
		hideSystemUi();
	}
	/**
	 * Request code 1000; on OK, onActivityResult checks firmware or marks the client busy.
	 */
	private void openConnectDialog()
	{
		Intent intent = new Intent( this, ConnectDiaog.class);
		try
		{
			intent.putExtra("DispWidth", dispWidth);
			intent.putExtra("DispHeight", dispHeight);
			intent.putExtra("ixEnglish", language);
			intent.putExtra("Tablet", tablet);
			startActivityForResult(intent,1000);
		}
		catch (Exception e)
		{
			Toast.makeText(this, R.string.screen_changes_error, Toast.LENGTH_LONG).show();
		}
	}
	/**
	 * bracketMode chooses which star scene screen opens. Each screen sets the flag again so the
	 * next start returns to the same one, and it is saved as "FunctionStateBracket".
	 */
	private void startStarSceneMode()
	{
		if( device.bracketMode )
		{
			openStarSceneBracket();
		}
		else
		{
			openStarSceneView();
		}
	}
	/**
	 * Request code 1001, shared with openStarSceneView; its result can switch to the other screen
	 * through "ChangeMode".
	 */
	private void openStarSceneBracket()
	{
		device.bracketMode = true;
		Intent intent = new Intent( this, StarSceneBracket.class);
		try
		{
			intent.putExtra("Nikon", nikonMode);
			intent.putExtra("LedBrightness", ledBrightness);
			intent.putExtra("LedOnTime", ledOnTime);
			intent.putExtra("CustomSpeed", customSpeed);
			intent.putExtra("AutoGuider", autoGuider);
			intent.putExtra("NightViewColor", nightViewColor);
			intent.putExtra("Brightness", brightness);
			intent.putExtra("DispWidth", dispWidth);
			intent.putExtra("DispHeight", dispHeight);
			intent.putExtra("ixEnglish", language);
			intent.putExtra("Tablet", tablet);
			startActivityForResult(intent,1001);
		}
		catch (Exception e)
		{
			Toast.makeText(this, R.string.screen_changes_error, Toast.LENGTH_LONG).show();
		}
	}
	/**
	 * Clearing the flag makes startStarSceneMode open this screen next time.
	 */
	private void openStarSceneView()
	{
		device.bracketMode = false;
		Intent intent = new Intent( this, StarSceneView.class);
		try
		{
			intent.putExtra("Nikon", nikonMode);
			intent.putExtra("LedBrightness", ledBrightness);
			intent.putExtra("LedOnTime", ledOnTime);
			intent.putExtra("CustomSpeed", customSpeed);
			intent.putExtra("AutoGuider", autoGuider);
			intent.putExtra("NightViewColor", nightViewColor);
			intent.putExtra("Brightness", brightness);
			intent.putExtra("DispWidth", dispWidth);
			intent.putExtra("DispHeight", dispHeight);
			intent.putExtra("ixEnglish", language);
			intent.putExtra("Tablet", tablet);
			startActivityForResult(intent,1001);
		}
		catch (Exception e)
		{
			Toast.makeText(this, R.string.screen_changes_error, Toast.LENGTH_LONG).show();
		}
	}
	/**
	 * Request code 1002; its result is handled together with 1007.
	 */
	private void openTimeLapseEasy(){
		Intent intent = new Intent( this, TimeLapseEasy.class);
		try
		{
			intent.putExtra("Nikon", nikonMode);
			intent.putExtra("LedBrightness", ledBrightness);
			intent.putExtra("LedOnTime", ledOnTime);
			intent.putExtra("CustomSpeed", customSpeed);
			intent.putExtra("AutoGuider", autoGuider);
			intent.putExtra("NightViewColor", nightViewColor);
			intent.putExtra("Brightness", brightness);
			intent.putExtra("DispWidth", dispWidth);
			intent.putExtra("DispHeight", dispHeight);
			intent.putExtra("ixEnglish", language);
			intent.putExtra("Tablet", tablet);
			startActivityForResult(intent,1002);
		}
		catch (Exception e)
		{
			Toast.makeText(this, R.string.screen_changes_error, Toast.LENGTH_LONG).show();
		}
	}
	/**
	 * Request code 1007; unlike the other mode screens, no display size extras are passed.
	 */
	private void openTimeLapsePro(){
		Intent intent = new Intent( this, TimeLapsePro.class);
		try
		{
			intent.putExtra("Nikon", nikonMode);
			intent.putExtra("LedBrightness", ledBrightness);
			intent.putExtra("LedOnTime", ledOnTime);
			intent.putExtra("CustomSpeed", customSpeed);
			intent.putExtra("AutoGuider", autoGuider);
			intent.putExtra("NightViewColor", nightViewColor);
			intent.putExtra("Brightness", brightness);
			intent.putExtra("ixEnglish", language);
			intent.putExtra("Tablet", tablet);
			startActivityForResult(intent,1007);
		}
		catch (Exception e)
		{
			Toast.makeText(this, R.string.screen_changes_error, Toast.LENGTH_LONG).show();
		}
	}
	/**
	 * Request code 1006; a successful result resets the connection like 1005.
	 */
	private void openFirmwareUpdate(){
		Intent intent = new Intent( this, UpdateFirmeware.class);
		try
		{
			intent.putExtra("NightViewColor", nightViewColor);
			intent.putExtra("DispWidth", dispWidth);
			intent.putExtra("DispHeight", dispHeight);
			intent.putExtra("ixEnglish", language);
			intent.putExtra("Tablet", tablet);
			startActivityForResult(intent,1006);
		}
		catch (Exception e)
		{
			Toast.makeText(this, R.string.screen_changes_error, Toast.LENGTH_LONG).show();
		}
	}
	/**
	 * Runs on the timer thread every 20 ms and posts its work to the UI thread because it touches
	 * views and toasts. Each tick advances the version query. Then it runs the connect state
	 * machine if connectState is above 0; otherwise it reads replies, but only when no write error
	 * is recorded. State 1 matches neither branch, so ticks do nothing further while it holds.
	 */
	private void pollConnection(){
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				device.tickVersionQuery();
				if (connectState > 0) {

					if (connectState > 0) {
						//Launch next step of procedure
						WifiManager manager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
						if (connectState == 200) {
							// Connected: marks the client state 2, leaves the state machine and
							// pushes the current custom speed to the device.
							if (device.versionKnown) {
								Log.d("Moon", "updateStarChart: 200");
								device.state = 2;
								connectState = 0;
								connectRetries = 0;
								sendCommand("$CSSPD="+customSpeed);
							} else {
								// Counts down 100 ticks. At exactly 0 it tries the saved network,
								// and on success waits 50 ticks in state 201. If that attempt
								// fails, the next tick goes below 0, which shows the error, sets
								// state 1 and opens the Wi-Fi settings dialog.
								connectRetries--;
								if( connectRetries > 0 )
								{
								}
								else if( connectRetries == 0 )
								{
									Toast.makeText(PolarieU.this, R.string.ten_connect_wait, Toast.LENGTH_SHORT).show();
									if( device.enableSavedNetwork(PolarieU.this))
									{
										Log.d("Moon", "connectAccessPoint() True");
										connectState = 201;
										connectRetries = 50;
									}
								}
								else
								{
									Toast.makeText(PolarieU.this, R.string.ten_connect_error7, Toast.LENGTH_SHORT).show();
									Log.d("Moon", "connectAccessPoint() False");
									connectState = 1;
									connectRetries = 500;
									showWifiSettingsDialog();
								}
							}
						} else if (connectState == 201) {
							// After 50 ticks, restarts connection setup and returns to state 200
							// with a fresh 100-tick wait.
							connectRetries--;
							if (connectRetries > 0) {
							} else {
								Log.d("Moon", "setConnect2()");
								device.prepareConnection(manager);
								connectState = 200;
								connectRetries = 100;

							}
						}
					}
				}
				else
				{
					if( device.writeError == 0 ) {
						device.processResponse();
						applyCustomSpeedCommand();
					}
				}
			}
		});
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		boolean checkConnect = false;
		if( resultCode == RESULT_OK )
		{
			switch( requestCode )
			{
			case 1000:
				// Without stored credentials the client is marked busy, and from then on
				// sendCommand drops commands and the reset below is skipped.
				if( device.targetSsid != null && device.devicePassword != null ) {
					checkFirmwareVersion();
				}
				else
				{
					if( !device.busy ) {
						device.busy = true;
						Toast.makeText(this, R.string.ten_connect_error6, Toast.LENGTH_SHORT).show();
					}
				}
				break;
			case 1001:
				ledBrightness = data.getIntExtra("LedBrightness", ledBrightness);
				ledOnTime = data.getIntExtra("LedOnTime", ledOnTime);
				customSpeed = data.getFloatExtra("CustomSpeed", customSpeed);
				autoGuider = data.getFloatExtra("AutoGuider", autoGuider);
				brightness = data.getFloatExtra("Brightness", brightness);
				// "ChangeMode" 1 opens the plain star scene, 2 the bracket screen, and any other
				// value returns to this menu.
				int brCode = data.getIntExtra("ChangeMode", 0);
				applyBrightness();
				if( brCode == 1 )
				{
					openStarSceneView();
				}
				else if( brCode == 2 )
				{
					openStarSceneBracket();
				}
				break;
			case 1002:
			case 1007:
				ledBrightness = data.getIntExtra("LedBrightness", ledBrightness);
				ledOnTime = data.getIntExtra("LedOnTime", ledOnTime);
				customSpeed = data.getFloatExtra("CustomSpeed", customSpeed);
				autoGuider = data.getFloatExtra("AutoGuider", autoGuider);
				brightness = data.getFloatExtra("Brightness", brightness);
				applyBrightness();
				break;
			case 1003:
				// Missing extras fall back to fixed defaults, not to the current values; note that
				// AutoGuider uses 0.1 here, while loadPreferences uses 1.0.
				ledBrightness = data.getIntExtra("LedBrightness", 15);
				ledOnTime = data.getIntExtra("LedOnTime", 0);
				customSpeed = data.getFloatExtra("CustomSpeed", 4.0f);
				autoGuider = data.getFloatExtra("AutoGuider", 0.1f);
				break;
			case 1004:
				brightness = data.getFloatExtra("Brightness", brightness);
				applyBrightness();
				break;
			case 1005: //SSID & Password
			case 1006: //Firmware update
				checkConnect = true;
				break;
			}
			savePreferences();
		}

		if( checkConnect && !device.busy ) {
			// reset connection
			WifiManager manager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			if (device.state == 2) {
				if (manager.isWifiEnabled()) {
					device.resetConnection(manager);
				}
				// Set to 0 even when Wi-Fi is off and no reset call is made.
				device.state = 0;
			}
		}
		hideSystemUi();
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		language = 1;
		Locale locale = Locale.getDefault();
		if( locale.equals(Locale.JAPAN ))
			language = 0;
		if( locale.equals(Locale.GERMANY ))
			language = 2;

		// Only the assignments from here on decide language, because the Locale comparisons above
		// are overwritten; the first part of the locale string selects the index.
		language = 1;
		String[] loc = locale.toString().split("_");
		if( loc[0].equals("ja") )
		{
			language = 0;
		}
		else if( loc[0].equals("de") )
		{
			language = 2;
		}
		else if( loc[0].equals("it") )
		{
			language = 3;
		}
		else if( loc[0].equals("fr") )
		{
			language = 4;
		}
		else if( loc[0].equals("es") )
		{
			language = 5;
		}
		// Window features must be requested before setContentView, which is called further down.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	    getWindow().setFlags(
	            WindowManager.LayoutParams.FLAG_FULLSCREEN,
	            WindowManager.LayoutParams.FLAG_FULLSCREEN
	    );
		hideSystemUi();
	    tablet = isLargeScreen();
        // Read before the orientation is locked, so it reflects how the device was held at launch.
        portrait = getResources().getConfiguration().orientation==Configuration.ORIENTATION_PORTRAIT;
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	
		Display disp = this.getWindowManager().getDefaultDisplay();
        android.graphics.Point size = new android.graphics.Point();
        disp.getSize(size);
        dispWidth = size.x ;
        dispHeight = size.y ;
    	setContentView(tablet ? R.layout.polarie_u_tablet : R.layout.polarie_u);
        density = getResources().getDisplayMetrics().density;
		loadPreferences();
        device.closing = false;
        device.wifiRequested  = true;
        device.autoConnect = false;

    	String strText;
    	// The base size is 18, 16 for the compact layout or 22 on tablets, then times 0.9 for any
    	// non-Japanese language; for example, a German tablet gets 22 * 0.9 = 19.8.
    	float fontSize     = 18.0f;
    	if( compactLayout)
    	{ fontSize = 16.0f; }
    	else
    	{
    		if( tablet )
    		{ fontSize = 22.0f; }
    	}
    	if( language > 0) {
    		fontSize *= 0.9f;
    	}
		accentColor = Color.rgb( 200, 100, 0 ) ;
    	titleImage = (ImageView)findViewById(R.id.imageView1);
        titleBitmap = createTitleBitmap( dispWidth );
		titleImage.setImageBitmap(titleBitmap);
		
		ImageView blackImage = (ImageView)findViewById(R.id.imageView2);
		blackImage.setImageBitmap( createBlackBitmap( dispWidth , dispHeight ) );

		float screenRatio;
	    if( portrait )
	    { screenRatio = tablet ? 0.9f : 0.95f; }
	    else
	    { screenRatio = 0.7f; }
		ImageView backImage = (ImageView)findViewById(R.id.imageLayout);
		// A portrait phone uses 95% of the width, e.g. 1080 * 0.95 = 1026 px; a landscape screen
		// uses 70%.
		backImage.setImageBitmap( createBackgroundBitmap( dispWidth * screenRatio , dispHeight ) );
		backImage.setVisibility(View.INVISIBLE);
		
		easyButton = (Button)findViewById(R.id.imageButton1);
    	easyButton.setTextColor( accentColor );
		easyButton.setTextSize(fontSize);
		easyButton.setText(getResources().getString(R.string.menu_timelapse_easy));
		easyButton.setOnClickListener(new OnClickListener() {
				@Override
			public void onClick(View v) {
					startMode( 1 );
			}});
		
		starSceneButton = (Button)findViewById(R.id.imageButton_sv);
    	starSceneButton.setTextColor( accentColor );
		starSceneButton.setTextSize(fontSize);
		starSceneButton.setText(getResources().getString(R.string.menu_star_scene));
		starSceneButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startMode(3);
			}});
		progressBar = (ProgressBar)findViewById(R.id.progressBar);
		progressBar.setVisibility(View.INVISIBLE);

		customSpeedButton = (Button)findViewById(R.id.imageButton2);
    	customSpeedButton.setTextColor( accentColor );
	    // German gets a further 0.8 factor, e.g. 19.8 becomes 15.84.
	    customSpeedButton.setTextSize(fontSize*(language==2?0.8f:1.0f));
		strText = getResources().getString(R.string.button_dialog_custom_speed) + ": " + String.format("%1$.1f ", customSpeed)+
				  getResources().getString(R.string.unit_bai);
		customSpeedButton.setText(strText);
		customSpeedButton.setOnClickListener(new OnClickListener() {
				@Override
			public void onClick(View v) {
					// Custom speed cannot be changed while a mode is recorded on the client.
					if( device.lastStatus > 0 )
					{
						Toast.makeText(PolarieU.this, R.string.error_change_customspeed, Toast.LENGTH_LONG).show();
					}
					else
					{
						positionProgressBar(customSpeedButton);
						showValuePopup(1, v);
					}
				}});
		
    	displayColorButton = (Button)findViewById(R.id.imageButton9);
    	displayColorButton.setTextColor( accentColor );
	    displayColorButton.setTextSize(fontSize*0.7f);
		displayColorButton.setText(getResources().getString(R.string.menu_display_colar));
	    displayColorButton.setOnClickListener(new View.OnClickListener() {
  		@Override
  		public void onClick(View v) {
				toggleNightView();
							
			}});
    	pairingButton = (Button)findViewById(R.id.imageButton5);
    	pairingButton.setTextColor( accentColor );
		pairingButton.setTextSize(fontSize*0.7f);
		pairingButton.setText(getResources().getString(R.string.menu_polarieu_pearing));
		pairingButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				openConnectDialog();
			}});

		ssidButton = (Button)findViewById(R.id.imageButton3);
    	ssidButton.setTextColor( accentColor );
		ssidButton.setTextSize(fontSize*0.7f);
		ssidButton.setText(getResources().getString(R.string.menu_ssid_password));
		ssidButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
					openSsidPasswordDialog();
				}});

		firmwareButton = (Button)findViewById(R.id.imageButton4);
		firmwareButton.setTextColor( accentColor );
		firmwareButton.setTextSize(fontSize*0.7f);
		firmwareButton.setText(getResources().getString(R.string.menu_firmeware));
		firmwareButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openFirmwareUpdate();
				}});

		nightLightButton = (ImageButton)findViewById(R.id.imageButton6);
		nightLightButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent( PolarieU.this, NightVisionLight.class);
				try
				{
					startActivityForResult(intent,1004);
				}
				catch (Exception e)
				{
					Toast.makeText(PolarieU.this, R.string.screen_changes_error, Toast.LENGTH_LONG).show();
				}
		    }});
		
		timelapseProButton = (ImageButton)findViewById(R.id.imageButton7);
		timelapseProButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startMode(2);
		    }});
		// Hidden, but mode 2 can still be opened through startMode's dialog or the startup reopen.
		timelapseProButton.setVisibility(View.INVISIBLE);
		
		settingsButton = (ImageButton)findViewById(R.id.imageButton8);
		settingsButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent( PolarieU.this, SettingsDialog.class);
				try
				{
					intent.putExtra("LedBrightness", ledBrightness);
					intent.putExtra("LedOnTime", ledOnTime);
					intent.putExtra("CustomSpeed", customSpeed);
					intent.putExtra("AutoGuider", autoGuider);
					intent.putExtra("NightViewColor", nightViewColor);
					intent.putExtra("Brightness", brightness);
					intent.putExtra("ixEnglish", language);
					intent.putExtra("Tablet", tablet);
					// Request code 1003; its result overwrites the LED, speed and guider values.
					startActivityForResult(intent,1003);
				}
				catch (Exception e)
				{
					Toast.makeText(PolarieU.this, R.string.screen_changes_error, Toast.LENGTH_LONG).show();
				}
		    }});

		// With stored credentials, a recorded mode under 12 hours old is reopened, but only if the
		// firmware check passes; with no recorded mode, only the version check runs. Without
		// credentials, the pairing screen opens first.
		if( device.targetSsid != null && device.devicePassword != null )
		{
		   if( device.lastStatus > 0)
		   {
			   if( checkFirmwareVersion()) {
				   Calendar now = Calendar.getInstance();
				   long diff = now.getTimeInMillis() - device.lastStatusTime.getTimeInMillis();
			       int elapsedSeconds = (int) (diff / 1000);
			       if( elapsedSeconds < modeChangeLimit ) {
				       switch( device.lastStatus ) {
				       case 1:
					     openTimeLapseEasy();
					     break;
				       case 2:
					     openTimeLapsePro();
					     break;
				       case 3:
					     startStarSceneMode();
					     break;
				       }
			       }
			   }
		   }
		   else {
			   checkFirmwareVersion();
		   }
		}
		else
		{
			openConnectDialog();
		}
        applyTheme();

	}
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	@Override
	protected void onPause() {
		super.onPause();
		// Stops polling while the screen is paused, so no UI work is posted in the background.
		pollTimer.cancel();
	}
	@Override
	protected void onResume() {
		super.onResume();
		pollTimer = new Timer("StarChartUpdate");
		// Fixed-rate ticks with a 20 ms delay and period; each tick posts one runnable to the UI
		// thread.
		pollTimer.scheduleAtFixedRate(new TimerTask() { public void run() { pollConnection(); } }, 20 ,20);
		// State 2 is turned into the 50-tick reconnect wait.
		if( connectState == 2 ) {
			connectState = 201;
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
		// Saves on every stop, so values changed in this screen are kept even without a sub-screen
		// result.
		savePreferences();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		setControlsVisible(hasFocus);

		hideSystemUi();

		// オリジナル処理
		ImageView image = (ImageView)findViewById(R.id.imageView1);
		RelativeLayout layout = (RelativeLayout)findViewById(R.id.relativeLayout1);
		int width = layout.getWidth() ;
		int height = layout.getHeight() - image.getHeight() ;

		ImageView blackImage = (ImageView)findViewById(R.id.imageView2);
		blackImage.setImageBitmap( createBlackBitmap( width , height ) );
	}
}
