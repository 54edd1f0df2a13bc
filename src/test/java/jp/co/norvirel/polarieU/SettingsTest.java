package jp.co.norvirel.polarieU;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.NumberPicker;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import device.DeviceStandIn;
import jp.co.norvirel.polarie_u.R;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	private static final String ASSETS = "file:///android_asset/";
	private final Locale locale = Locale.getDefault();
	private DeviceStandIn device;

	@After
	public void tearDown() {
		Locale.setDefault(locale);
		if (device != null) {
			device.close();
		}
	}

	/**
	 * Device settings from PolarieU (1003): LED +, speed and guider popups reach the device after
	 * the queries of its values (guider as $SYAGS at level 2), the replies update the buttons,
	 * Wi-Fi sleep drops the link, and Close returns all of them to PolarieU, which saves them.
	 */
	@Test
	public void settingsReachDeviceAndComeBack() throws Exception {
		device = TestSupport.startDevice("1.11");
		ActivityController<PolarieU> menuCtl = Robolectric.buildActivity(PolarieU.class).setup();
		PolarieU menu = menuCtl.get();
		IntentForResult started = open(menu, R.id.imageButton8);
		assertEquals(1003, started.requestCode);
		menuCtl.pause();
		ActivityController<SettingsDialog> ctl = Robolectric.buildActivity(SettingsDialog.class, started.intent).setup();
		SettingsDialog settings = ctl.get();
		click(settings.findViewById(R.id.imageButton2));
		awaitReply("$SYLED=16,0");
		List<String> lines = new ArrayList<>(device.received);
		lines.removeIf(line -> line.startsWith("$VERSI"));
		assertEquals(List.of("$SYLED?", "$CSSPD?", "$SYAGS?", "$SYLED=16,0"), lines);
		assertTrue(label(settings, R.id.imageButton5).contains(" 0.5 "));
		pick(settings, R.id.imageButton5, 0, 7, 5);
		awaitReply("$CSSPD=7.5");
		pick(settings, R.id.imageButton6, 0, 0, 8);
		awaitReply("$SYAGS=0.8");

		settings.findViewById(R.id.imageButton7).performClick();
		click(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
		assertTrue(TestSupport.waitFor(() -> !WifiCommandClient.getInstance().isConnected(), 20000));
		assertEquals("$WFSLP=1", device.received.get(device.received.size() - 1));

		Intent result = close(ctl);
		assertEquals(16, result.getIntExtra("LedBrightness", -1));
		assertEquals(0, result.getIntExtra("LedOnTime", -1));
		assertEquals(7.5f, result.getFloatExtra("CustomSpeed", -1), 0);
		assertEquals(0.8f, result.getFloatExtra("AutoGuider", -1), 0);
		assertTrue(result.getBooleanExtra("WiFiSleep", false));
		shadowOf(menu).receiveResult(started.intent, Activity.RESULT_OK, result);
		SharedPreferences saved = menu.getSharedPreferences("PolarieU", Context.MODE_PRIVATE);
		assertEquals(16, saved.getInt("LedBrightness", -1));
		assertEquals(7.5f, saved.getFloat("CustomSpeed", -1), 0);
		assertEquals(0.8f, saved.getFloat("AutoGuider", -1), 0);
	}

	/**
	 * Out-of-range popup values are clamped with each field's toast and shown clamped: off-time
	 * 999 s to 600, custom speed 99.9 to 10.0, guider 0.0 to 0.1.
	 */
	@Test
	public void outOfRangeValuesAreClamped() throws Exception {
		device = TestSupport.startDevice("1.11");
		ActivityController<SettingsDialog> ctl = Robolectric.buildActivity(SettingsDialog.class).setup();
		assertEquals(text(R.string.error_ledoff), pick(ctl.get(), R.id.imageButton4, 9, 9, 9));
		assertTrue(label(ctl.get(), R.id.imageButton4).contains(" 600 "));
		assertEquals(text(R.string.error_custom), pick(ctl.get(), R.id.imageButton5, 9, 9, 9));
		assertTrue(label(ctl.get(), R.id.imageButton5).contains(" 10.0 "));
		assertEquals(text(R.string.error_autoguider), pick(ctl.get(), R.id.imageButton6, 0, 0, 0));
		assertTrue(label(ctl.get(), R.id.imageButton6).contains(" 0.1 "));
		ctl.pause();
	}

	/**
	 * Help opens the shipped asset page for the phone's language (help_de for German) under the
	 * caller's title, and the pairing screen's help opens help_connect; a failed load shows the
	 * error page, and the menu's close item goes back a page, then closes the screen.
	 */
	@Test
	public void helpOpensLanguagePage() throws Exception {
		device = TestSupport.startDevice("1.11");
		Locale.setDefault(Locale.GERMANY);
		SettingsDialog settings = Robolectric.buildActivity(SettingsDialog.class).setup().pause().get();
		settings.findViewById(R.id.imageButton8).performClick();
		SbglWebView page = Robolectric.buildActivity(SbglWebView.class, shadowOf(settings).getNextStartedActivity()).setup().get();
		assertEquals(text(R.string.action_title_help), page.getTitle().toString());
		WebView web = page.findViewById(R.id.webview);
		assertEquals(ASSETS + "help_de.html", loaded(page, web));

		ConnectDiaog pairing = Robolectric.buildActivity(ConnectDiaog.class).setup().pause().get();
		pairing.findViewById(R.id.imageButton1).performClick();
		SbglWebView connectHelp = Robolectric.buildActivity(SbglWebView.class, shadowOf(pairing).getNextStartedActivity()).setup().get();
		assertEquals(ASSETS + "help_connect.html", loaded(connectHelp, connectHelp.findViewById(R.id.webview)));

		shadowOf(web).getWebViewClient().onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "offline", ASSETS + "help_de.html");
		assertEquals(ASSETS + "internet_connection_error_en.html", loaded(page, web));
		shadowOf(web).pushEntryToHistory(ASSETS + "help_de.html");
		shadowOf(web).pushEntryToHistory(ASSETS + "internet_connection_error_en.html");
		shadowOf(page).clickMenuItem(R.id.action_close);
		assertEquals(1, shadowOf(web).getGoBackInvocations());
		assertFalse(page.isFinishing());
		shadowOf(page).clickMenuItem(R.id.action_close);
		assertTrue(page.isFinishing());
	}

	/**
	 * Night light from PolarieU (1004): a 100 px upward drag from level 0.5 fills the screen with
	 * red at 0.75 and sets the window brightness, the colour button gives the other colour, and
	 * Back returns Brightness, which PolarieU applies to its window.
	 */
	@Test
	public void dragSetsLightLevel() throws Exception {
		device = TestSupport.startDevice("1.11");
		ActivityController<PolarieU> menuCtl = Robolectric.buildActivity(PolarieU.class).setup();
		PolarieU menu = menuCtl.get();
		IntentForResult started = open(menu, R.id.imageButton6);
		assertEquals(1004, started.requestCode);
		menuCtl.pause();
		ActivityController<NightVisionLight> ctl = Robolectric.buildActivity(NightVisionLight.class, started.intent).setup();
		NightVisionLight light = ctl.get();
		touch(light, MotionEvent.ACTION_DOWN, 300);
		touch(light, MotionEvent.ACTION_MOVE, 200);
		touch(light, MotionEvent.ACTION_UP, 200);
		assertEquals(Color.rgb(191, 0, 0), screenColour(light));
		assertEquals(0.75f, light.getWindow().getAttributes().screenBrightness, 0);
		light.findViewById(R.id.imageButton1).performClick();
		assertEquals(Color.rgb(191, 151, 110), screenColour(light));

		light.findViewById(R.id.imageButton2).performClick();
		ctl.pause();
		assertEquals(Activity.RESULT_OK, shadowOf(light).getResultCode());
		Intent result = shadowOf(light).getResultIntent();
		assertEquals(0.75f, result.getFloatExtra("Brightness", -1), 0);
		shadowOf(menu).receiveResult(started.intent, Activity.RESULT_OK, result);
		assertEquals(0.75f, menu.getWindow().getAttributes().screenBrightness, 0);
	}

	/** A page's location prompt is answered no: no page gets the phone's location unasked. */
	@Test
	public void helpPageGrantsNoLocation() {
		SbglWebView page = Robolectric.buildActivity(SbglWebView.class, help()).setup().get();
		WebView web = page.findViewById(R.id.webview);
		boolean[] allowed = {true};
		shadowOf(web).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://www.maker.example",
				(origin, allow, retain) -> allowed[0] = allow);
		assertFalse(allowed[0]);
	}

	/**
	 * The loading dialog goes when the load ends, also after a redirect started a second load, and
	 * when the page closes while it loads.
	 */
	@Test
	public void loadingDialogGoesAway() {
		ActivityController<SbglWebView> ctl = Robolectric.buildActivity(SbglWebView.class, help()).setup();
		WebView web = ctl.get().findViewById(R.id.webview);
		WebViewClient client = shadowOf(web).getWebViewClient();
		client.onPageStarted(web, ASSETS + "help_en.html", null);
		client.onPageStarted(web, ASSETS + "help_de.html", null);
		client.onPageFinished(web, ASSETS + "help_de.html");
		client.onPageStarted(web, ASSETS + "help_en.html", null);
		ctl.pause().stop().destroy();
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			assertFalse(dialog.isShowing());
		}
	}

	/** A tap without a drag keeps the saved light level, here 0.8. */
	@Test
	public void tapKeepsLightLevel() {
		SharedPreferences saved = RuntimeEnvironment.getApplication().getSharedPreferences("NightVisionLight", Context.MODE_PRIVATE);
		saved.edit().putFloat("Brightness", 0.8f).commit();
		NightVisionLight light = Robolectric.buildActivity(NightVisionLight.class).setup().get();
		touch(light, MotionEvent.ACTION_DOWN, 300);
		touch(light, MotionEvent.ACTION_UP, 300);
		assertEquals(0.8f, saved.getFloat("Brightness", -1), 0);
	}

	/** Once the night light pauses, none of its clock timers' threads runs on. */
	@Test
	public void pausedLightLeavesNoClockThread() throws Exception {
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		Robolectric.buildActivity(NightVisionLight.class).setup().pause();
		assertTrue(TestSupport.waitFor(() -> Thread.getAllStackTraces().keySet().stream()
				.noneMatch(thread -> !before.contains(thread) && thread.getName().equals("StarChartUpdate")), 2000));
	}

	private static Intent help() {
		return new Intent().putExtra("URL", ASSETS + "help_en.html");
	}

	private static IntentForResult open(Activity caller, int buttonId) {
		shadowOf(caller).clearNextStartedActivities();
		caller.findViewById(buttonId).performClick();
		return shadowOf(caller).getNextStartedActivityForResult();
	}

	/** Waits until the device got the line and the screen has read its reply. */
	private void awaitReply(String line) throws InterruptedException {
		WifiCommandClient client = WifiCommandClient.getInstance();
		assertTrue(line, TestSupport.waitFor(() -> device.received.contains(line)
				&& client.readIndex == client.writeIndex, 20000));
	}

	/** Opens a value popup by its button, sets its three digits and closes it; the latest toast. */
	private static String pick(Activity screen, int buttonId, int... digits) {
		screen.findViewById(buttonId).performClick();
		View view = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		int[] pickers = {R.id.numPicker1, R.id.numPicker2, R.id.numPicker3};
		for (int i = 0; i < pickers.length; i++) {
			((NumberPicker) view.findViewById(pickers[i])).setValue(digits[i]);
		}
		click(view.findViewById(R.id.close_button));
		return ShadowToast.getTextOfLatestToast();
	}

	private static String label(Activity screen, int buttonId) {
		return ((Button) screen.findViewById(buttonId)).getText().toString();
	}

	/** Runs the ticks queued meanwhile first, so a command the click sends meets no backlog. */
	private static void click(View view) {
		shadowOf(Looper.getMainLooper()).idle();
		view.performClick();
	}

	private static Intent close(ActivityController<SettingsDialog> ctl) {
		SettingsDialog settings = ctl.get();
		settings.findViewById(R.id.textView10).performClick();
		ctl.pause();
		assertTrue(settings.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
		return shadowOf(settings).getResultIntent();
	}

	/** The loaded URL, checked to be a page shipped in the assets. */
	private static String loaded(Activity page, WebView web) throws Exception {
		String url = shadowOf(web).getLastLoadedUrl();
		page.getAssets().open(url.substring(ASSETS.length())).close();
		return url;
	}

	private static void touch(Activity screen, int action, float y) {
		long now = SystemClock.uptimeMillis();
		screen.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 100, y, 0));
	}

	private static int screenColour(Activity screen) {
		ImageView view = screen.findViewById(R.id.imageView1);
		return ((BitmapDrawable) view.getDrawable()).getBitmap().getPixel(0, 0);
	}

	private static String text(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}
}
