/*
 * Drives the main menu (PolarieU) and the star-scene screens against a DeviceStandIn. It checks
 * the command lines the device receives, its stored blocks and mode, and what the screens show and
 * save. menu() seeds SharedPreferences with a paired device and a timed mode record before
 * starting the menu. open() clicks a menu button and builds the screen it started, and returnTo()
 * hands a closing screen's result back to the menu to see what it opens next. pick() sets a
 * popup's wheels, joinDevice() connects, and after() and waitForRunStatus() inspect the order of
 * the received lines.
 */
package jp.co.norvirel.polarieU;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import device.DeviceStandIn;
import jp.co.norvirel.polarie_u.R;

@RunWith(RobolectricTestRunner.class)
public class StarSceneTest {

	/** Star scene: popups set the block, rate and N/S send the speed, play starts and stops, bracket switches. */
	@Test
	public void starSceneRun() throws Exception {
		DeviceStandIn device = TestSupport.startDevice("1.11");
		// Mode 0, no bracket, recorded just now, so the menu opens nothing by itself.
		ActivityController<PolarieU> menu = menu(0, false, 0);
		ActivityController<? extends Activity> screen = open(menu, R.id.imageButton_sv, StarSceneView.class);
		Activity scene = screen.get();
		ImageView graph = scene.findViewById(R.id.imageGraph);
		// Black before the popups; the colour checked after them shows the picks redrew the graph.
		assertEquals(Color.BLACK, pixel(graph, 575, 140));
		pick(scene, R.id.imageButton0, 0, 0, 3);
		pick(scene, R.id.imageButton1, 0, 0, 7);
		// This popup has four wheels, the two above three each.
		pick(scene, R.id.imageButton4, 0, 0, 2, 0);
		assertEquals(Color.rgb(120, 160, 80), pixel(graph, 575, 140));

		joinDevice(scene, device);
		// Connecting sends these three lines; containsAll ignores their order.
		assertTrue(device.received.containsAll(List.of("$TLACT=0", "$TLSTA?", "$SYLED?")));
		pick(scene, R.id.imageButton_tr, 0);
		pick(scene, R.id.imageButton_ns, 1);
		// The expected order is: the positive speed, $TLACT=4, the negative speed after the N/S
		// switch, then $TLACT=4 again. This waits for the last of them.
		assertTrue(TestSupport.waitFor(() -> after(device, "$SPEED=-0.50135").contains("$TLACT=4"), 20000));
		List<String> rate = after(device, "$SPEED=0.50135");
		// indexOf finds the first $TLACT=4 after the positive speed, which must come before the
		// negative speed.
		assertTrue(rate.indexOf("$TLACT=4") < rate.indexOf("$SPEED=-0.50135"));

		Button play = scene.findViewById(R.id.imageButton6);
		play.performClick();
		waitForRunStatus(device);
		// Repeated part of the expected block, which has 15 comma-separated fields: 200.0, then
		// three, three times three, then two.
		String t = "-0.50135,0.0,10.0,";
		assertEquals("200.0,-0.50135,0.0,7.0," + t + t + t + "0.0,7.0", device.blocksM[0]);
		// Among the lines after $TLCNF=1, the block upload must come before the start command.
		assertTrue(after(device, "$TLCNF=1").indexOf("$TLBL1=" + device.blocksM[0]) < after(device, "$TLCNF=1").indexOf("$TLACT=5"));
		assertEquals(5, device.mode);
		// The seconds vary with timing, so only the shape of the time is matched.
		assertTrue(text(scene, R.id.textView11).matches("Time:  0:00:\\d\\d\\.\\d"));
		assertTrue(text(scene, R.id.textView12).endsWith("/20"));
		SharedPreferences saved = scene.getSharedPreferences("PolarieU", Context.MODE_PRIVATE);
		// Playing saves mode 3 with the bracket flag off.
		assertEquals(3, saved.getInt("FunctionState", 0));
		assertFalse(saved.getBoolean("FunctionStateBracket", true));

		// A second press stops the run, and the device returns to mode 4.
		play.performClick();
		assertTrue(TestSupport.waitFor(() -> device.mode == 4, 20000));
		scene.findViewById(R.id.imageButton9).performClick();
		// imageButton9 switches to the bracketed screen: the result carries ChangeMode 2, and the
		// menu then starts StarSceneBracket.
		assertEquals(StarSceneBracket.class.getName(), returnTo(menu, scene, 2).getComponent().getClassName());
		screen.pause();
	}

	/** Bracketed star scene: reopens as recorded, play sends three blocks, status counts them, normal switches. */
	@Test
	public void bracketRun() throws Exception {
		DeviceStandIn device = TestSupport.startDevice("1.11");
		// With the bracket flag recorded true, open() below expects the star-scene button to start
		// StarSceneBracket.
		ActivityController<PolarieU> menu = menu(0, true, 0);
		ActivityController<? extends Activity> screen = open(menu, R.id.imageButton_sv, StarSceneBracket.class);
		Activity scene = screen.get();
		joinDevice(scene, device);

		scene.findViewById(R.id.imageButton6).performClick();
		waitForRunStatus(device);
		assertEquals(3, device.blockCountM);
		// Each of the three blocks is checked by its first field and its fourth (index 3): 1500
		// with 10, 2500 with 20, 4500 with 40.
		for (int k = 0; k < 3; k++) {
			assertTrue(device.blocksM[k].startsWith(new String[] {"1500.0,", "2500.0,", "4500.0,"}[k]));
			assertEquals(new String[] {"10.0", "20.0", "40.0"}[k], device.blocksM[k].split(",")[3]);
		}
		// The third block is uploaded before the start command.
		assertTrue(device.received.indexOf("$TLBL3=" + device.blocksM[2]) < device.received.indexOf("$TLACT=5"));
		// Moving the device's start 1600 s back makes the run look 26 min 40 s old, so the time
		// must read 0:26: and the count 104 of 300.
		device.startedAt -= 1600 * 1000L;
		assertTrue(TestSupport.waitFor(() -> text(scene, R.id.textView12).endsWith(" 104/300"), 20000));
		assertTrue(text(scene, R.id.textView11).startsWith("Time:  0:26:"));
		assertTrue(scene.getSharedPreferences("PolarieU", Context.MODE_PRIVATE).getBoolean("FunctionStateBracket", false));

		scene.findViewById(R.id.imageButton9).performClick();
		// Switching back to the normal screen carries ChangeMode 1.
		assertEquals(StarSceneView.class.getName(), returnTo(menu, scene, 1).getComponent().getClassName());
		screen.pause();
	}

	/** Main menu: another mode recorded in the last 12 hours asks first; the same mode opens at once. */
	@Test
	public void modeChangeAsksFirst() throws Exception {
		TestSupport.startDevice("1.11");
		// Mode 1 recorded just now: the menu resumes the easy time-lapse screen during setup, and
		// the first assertion consumes that start.
		ActivityController<PolarieU> menu = menu(1, false, 0);
		PolarieU main = menu.get();
		assertEquals(TimeLapseEasy.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		main.findViewById(R.id.imageButton_sv).performClick();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("The device is set to Time-lapse. Switch to Star scene?", shadowOf(dialog).getMessage().toString());
		// No screen starts while the question is open.
		assertNull(shadowOf(main).getNextStartedActivity());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The dialog's button handler runs through the main looper, so the looper is idled before
		// the started activity is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(StarSceneView.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		// The easy button matches the recorded mode: it opens at once and no new dialog appears,
		// so the latest dialog is still the earlier one.
		main.findViewById(R.id.imageButton1).performClick();
		assertEquals(TimeLapseEasy.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertEquals(dialog, ShadowAlertDialog.getLatestDialog());
		menu.pause();
	}

	/** Display colour: the title and every menu button switch to night colours and back; the choice is saved. */
	@Test
	public void displayColourSwitch() throws Exception {
		TestSupport.startDevice("1.11");
		ActivityController<PolarieU> menu = menu(0, false, 0);
		PolarieU main = menu.get();
		int[] buttons = {R.id.imageButton1, R.id.imageButton_sv, R.id.imageButton2, R.id.imageButton9,
				R.id.imageButton5, R.id.imageButton3, R.id.imageButton4};
		// Each pass clicks the colour button once: the first click turns night on, the second
		// turns it back to day.
		for (int night = 1; night >= 0; night--) {
			main.findViewById(R.id.imageButton9).performClick();
			int colour = night == 1 ? Color.rgb(200, 100, 0) : Color.WHITE;
			for (int id : buttons) {
				assertEquals(colour, ((Button) main.findViewById(id)).getCurrentTextColor());
			}
			// Checks one pixel of the title image for the matching background.
			assertEquals(night == 1 ? Color.rgb(50, 25, 0) : Color.rgb(0, 50, 80), pixel(main.findViewById(R.id.imageView1), 1, 1));
		}
		// A third click leaves night on; pausing and stopping the menu then leaves the choice
		// saved as true.
		main.findViewById(R.id.imageButton9).performClick();
		menu.pause().stop();
		assertTrue(main.getSharedPreferences("PolarieU", Context.MODE_PRIVATE).getBoolean("NightViewColor", false));
	}

	/** A start with saved device reopens a mode recorded in the last 12 hours, not an older one; Close returns. */
	@Test
	public void startResumesRecordedMode() throws Exception {
		TestSupport.startDevice("1.11");
		// Mode 3 with bracket, recorded now, so setup already starts a screen.
		ActivityController<PolarieU> menu = menu(3, true, 0);
		IntentForResult resumed = shadowOf(menu.get()).getNextStartedActivityForResult();
		assertEquals(StarSceneBracket.class.getName(), resumed.intent.getComponent().getClassName());
		assertEquals(1001, resumed.requestCode);
		ActivityController<StarSceneBracket> screen = Robolectric.buildActivity(StarSceneBracket.class, resumed.intent).setup();
		screen.get().findViewById(R.id.textView10).performClick();
		// Close returns ChangeMode 0, after which the menu opens nothing.
		assertNull(returnTo(menu, screen.pause().get(), 0));

		// The same record dated 13 hours back is too old, so nothing is resumed.
		menu = menu(3, true, 13 * 3600 * 1000L);
		assertNull(shadowOf(menu.get()).getNextStartedActivityForResult());
		menu.pause();
	}

	/** Saves a paired, up-to-date device and the given mode record, then starts the main menu. */
	private static ActivityController<PolarieU> menu(int mode, boolean bracket, long age) {
		RuntimeEnvironment.getApplication().getSharedPreferences("PolarieU", Context.MODE_PRIVATE).edit()
				.putString("SSID", "MOUNT-0001").putString("Password", "12345678").putString("PolarieVersion", "1.11")
				.putInt("FunctionState", mode).putBoolean("FunctionStateBracket", bracket)
				.putString("StrTmFunction", new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.ENGLISH)
						.format(new Date(System.currentTimeMillis() - age)))
				.commit();
		// setup() runs create, start and resume, during which the menu may already start a screen.
		return Robolectric.buildActivity(PolarieU.class).setup();
	}

	/** Clicks a menu button and starts the screen it opens for 1001; the menu pauses meanwhile. */
	private static ActivityController<? extends Activity> open(ActivityController<PolarieU> menu, int button,
			Class<? extends Activity> expected) {
		menu.get().findViewById(button).performClick();
		// 1001 is the request code every menu-started screen here must use.
		IntentForResult started = shadowOf(menu.get()).getNextStartedActivityForResult();
		assertEquals(expected.getName(), started.intent.getComponent().getClassName());
		assertEquals(1001, started.requestCode);
		// The menu leaves the foreground before the new screen is built, as on a phone.
		menu.pause().stop();
		return Robolectric.buildActivity(expected, started.intent).setup();
	}

	/** Presses Connect; waits for the LED query and for tracking to start. */
	private static void joinDevice(Activity scene, DeviceStandIn device) throws Exception {
		scene.findViewById(R.id.imageButton5).performClick();
		// Both must hold at once: the LED query sent and the device in mode 4.
		assertTrue(TestSupport.waitFor(() -> device.received.contains("$SYLED?") && device.mode == 4, 20000));
	}

	/** Opens the popup of a screen's button, sets its pickers and closes it. */
	private static void pick(Activity scene, int button, int... values) {
		scene.findViewById(button).performClick();
		// Takes the popup most recently shown anywhere in the app, so the click must be what
		// showed it.
		View content = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		// At most four values, set in order on these wheels; wheels beyond the values given keep
		// what they had.
		int[] pickers = {R.id.numPicker1, R.id.numPicker2, R.id.numPicker3, R.id.numPicker4};
		for (int i = 0; i < values.length; i++) {
			((NumberPicker) content.findViewById(pickers[i])).setValue(values[i]);
		}
		content.findViewById(R.id.close_button).performClick();
	}

	/** Waits for two status queries after the start, so the reply to the first shows. */
	private static void waitForRunStatus(DeviceStandIn device) throws Exception {
		// Only status queries after the first $TLACT=5 count, so queries sent before the start are
		// ignored.
		assertTrue(TestSupport.waitFor(() -> after(device, "$TLACT=5").stream().filter("$TLSTA?"::equals).count() >= 2, 20000));
	}

	/** The lines the device got after the first copy of the given one. */
	private static List<String> after(DeviceStandIn device, String line) {
		// A snapshot, so the index found and the sublist come from the same contents.
		List<String> got = List.copyOf(device.received);
		int from = got.indexOf(line);
		// An absent line gives an empty list; otherwise the list starts just after its first copy.
		return from < 0 ? List.of() : got.subList(from + 1, got.size());
	}

	/** Checks the screen's result, hands it to the menu, returns what the menu opens then. */
	private static Intent returnTo(ActivityController<PolarieU> menu, Activity scene, int changeMode) {
		assertTrue(scene.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(scene).getResultCode());
		Intent result = shadowOf(scene).getResultIntent();
		// The -1 default makes a missing ChangeMode fail against each expected value, 0, 1 or 2.
		assertEquals(changeMode, result.getIntExtra("ChangeMode", -1));
		// The screen's own intent identifies which request of the menu is being answered.
		shadowOf(menu.get()).receiveResult(scene.getIntent(), Activity.RESULT_OK, result);
		IntentForResult next = shadowOf(menu.get()).getNextStartedActivityForResult();
		// null when the menu starts nothing more.
		return next == null ? null : next.intent;
	}

	private static String text(Activity scene, int id) {
		return ((TextView) scene.findViewById(id)).getText().toString();
	}

	private static int pixel(View image, int x, int y) {
		// Reads from the image's bitmap, so the drawable must be a BitmapDrawable.
		return ((BitmapDrawable) ((ImageView) image).getDrawable()).getBitmap().getPixel(x, y);
	}
}
