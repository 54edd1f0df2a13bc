/*
 * Exercises the easy time-lapse screen, its options screen, the camera-angle screen and the pro
 * block editor against a DeviceStandIn. Robolectric supplies sensors, a camera, permissions and
 * toasts. Tests set values through popups with pick() and follow result-returning screens with
 * started() and receiveResult. They then check the blocks the device stored, its mode, the lines
 * it received, and the texts and result extras shown. feed() turns a compass heading into
 * accelerometer and magnetic readings for the angle screen. One test changes the default time zone
 * and restores it in a finally block, since that zone is shared by every later test.
 */
package jp.co.norvirel.polarieU;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.util.Calendar;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import device.DeviceStandIn;
import jp.co.norvirel.polarie_u.R;

@RunWith(RobolectricTestRunner.class)
public class TimeLapseEasyTest {

	/**
	 * Easy mode: the menu's easy button opens it (1002); the popups and direction set block 1,
	 * which play sends after connect; the status shows while it runs, state 0 ends the run, stop
	 * sends $TLACT=0, and Close returns the device's LED values.
	 */
	@Test
	public void easyRun() throws Exception {
		DeviceStandIn device = TestSupport.startDevice("1.11");
		// LED values set on the device before the screen opens; they are expected back in Close's
		// result.
		device.ledBrightness = 7;
		device.ledOffSeconds = 30;
		ActivityController<PolarieU> menu = Robolectric.buildActivity(PolarieU.class).setup();
		menu.get().findViewById(R.id.imageButton1).performClick();
		// 1002 is the easy screen's request code.
		IntentForResult started = started(menu.get(), TimeLapseEasy.class, 1002);
		menu.pause();
		ActivityController<TimeLapseEasy> easy = Robolectric.buildActivity(TimeLapseEasy.class, started.intent).setup();
		TimeLapseEasy screen = easy.get();
		pick(screen, R.id.imageButton0, 0, 0, 2);
		pick(screen, R.id.imageButton1, 0, 0, 1);
		pick(screen, R.id.imageButton2, 0, 2, 5);
		pick(screen, R.id.imageButton3, 0, 0, 5);
		// The shot popup takes four wheels, the others three.
		pick(screen, R.id.imageButton4, 0, 0, 0, 2);
		screen.findViewById(R.id.imageButton9).performClick();
		// This 6 s total reappears as the first field, 6.0, of the block sent on play.
		assertEquals("Total time: 0:00:06 ", text(screen, R.id.textView14));

		screen.findViewById(R.id.imageButton5).performClick();
		// Connect is complete once $TLCNF=1 arrives.
		assertTrue(TestSupport.waitFor(() -> device.received.contains("$TLCNF=1"), 20000));
		// The last four lines, in this order, are the connect exchange.
		assertEquals(List.of("$TLACT=0", "$TLSTA?", "$SYLED?", "$TLCNF=1"),
				device.received.subList(device.received.size() - 4, device.received.size()));
		View play = screen.findViewById(R.id.imageButton6);
		// Play is shown once connect has finished.
		assertEquals(View.VISIBLE, play.getVisibility());
		play.performClick();
		assertTrue(TestSupport.waitFor(() -> device.mode == 1, 20000));
		// Like the star blocks, this one has 15 comma-separated fields.
		assertEquals("6.0,-0.5,0.0,1.0,-2.5,0.0,3.0,-2.5,0.0,3.0,-2.5,0.0,3.0,0.0,1.0", device.blocksM[0]);
		assertEquals(1, functionState());
		// Both texts are polled together; the shot and time ranges allow for the moment the status
		// happens to be read.
		assertTrue(TestSupport.waitFor(() -> text(screen, R.id.textView12).matches("Shots:  [12]/2")
				&& text(screen, R.id.textView11).matches("Time:  0:00:0[0-5]\\.\\d"), 20000));
		// ▶ on the play button marks the run ended by state 0; FunctionState must then be 0 again.
		assertTrue(TestSupport.waitFor(() -> text(screen, R.id.imageButton6).equals("▶"), 20000));
		assertEquals(0, functionState());
		play.performClick();
		assertTrue(TestSupport.waitFor(() -> device.mode == 1, 20000));
		play.performClick();
		// A press while running stops it and brings the device to mode 0.
		assertTrue(TestSupport.waitFor(() -> device.mode == 0, 20000));

		screen.findViewById(R.id.textView10).performClick();
		Intent result = shadowOf(screen).getResultIntent();
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		assertEquals(List.of(7, 30), List.of(result.getIntExtra("LedBrightness", 0), result.getIntExtra("LedOnTime", 0)));
		// The defaults differ, -1 and 0, so the check fails if either side lacks CustomSpeed; the
		// delta 0 asks for an exact match.
		assertEquals(started.intent.getFloatExtra("CustomSpeed", -1), result.getFloatExtra("CustomSpeed", 0), 0);
		easy.pause();
		device.close();
	}

	/**
	 * Options (1003, its button hidden): toggles, popups and an angle come back on Close, and
	 * the movie sets the shot count, the fixed angle the speed, the start time a wait block first.
	 */
	@Test
	public void optionsComeBack() throws Exception {
		DeviceStandIn device = TestSupport.startDevice("1.11");
		// Built without the menu's intent.
		ActivityController<TimeLapseEasy> easy = Robolectric.buildActivity(TimeLapseEasy.class).setup();
		TimeLapseEasy screen = easy.get();
		// imageButton10 opens the options screen for request 1003.
		screen.findViewById(R.id.imageButton10).performClick();
		IntentForResult started = started(screen, TimeLapseAddFunc.class, 1003);
		TimeLapseAddFunc options = Robolectric.buildActivity(TimeLapseAddFunc.class, started.intent).setup().get();
		options.findViewById(R.id.imageButton2a).performClick();
		options.findViewById(R.id.imageButton2b).performClick();
		// The angle screen is not run: its result, Ready with a 20° angle, is handed straight to
		// the options screen.
		shadowOf(options).receiveResult(started(options, CameraAngleView.class, 1001).intent, Activity.RESULT_OK,
				new Intent().putExtra("Ready", true).putExtra("TotalAngle", 20f));
		options.findViewById(R.id.imageButton4a).performClick();
		options.findViewById(R.id.imageButton3a).performClick();
		// The toggle now reads OFF.
		assertEquals("OFF", text(options, R.id.imageButton4a));
		Calendar start = Calendar.getInstance();
		start.add(Calendar.MINUTE, 2);
		int hour = start.get(Calendar.HOUR_OF_DAY);
		int minute = start.get(Calendar.MINUTE);
		// Start time two minutes ahead, as four digits; Calendar carries any hour or day
		// roll-over, so 23:59 gives wheels 0,0,0,1.
		pick(options, R.id.imageButton3b, hour / 10, hour % 10, minute / 10, minute % 10);
		options.findViewById(R.id.imageButton5a).performClick();
		pick(options, R.id.imageButton5b, 0, 0, 5);
		pick(options, R.id.imageButton5c, 1);
		options.findViewById(R.id.textView10).performClick();
		// The options' result goes to the easy screen, which updates its buttons from it.
		shadowOf(screen).receiveResult(started.intent, shadowOf(options).getResultCode(), shadowOf(options).getResultIntent());
		// The movie settings give 120 shots, and the fixed 20° angle gives speed 4.0 x.
		assertEquals("120 shots", text(screen, R.id.imageButton4));
		assertEquals("Speed 4.0 x", text(screen, R.id.imageButton2));

		screen.findViewById(R.id.imageButton5).performClick();
		// With a start time set, connect ends with $TLCNF=2 instead of 1.
		assertTrue(TestSupport.waitFor(() -> device.received.contains("$TLCNF=2"), 20000));
		View play = screen.findViewById(R.id.imageButton6);
		play.performClick();
		assertTrue(TestSupport.waitFor(() -> device.mode == 1, 20000));
		String[] wait = device.blocksM[0].split(",");
		// The wait block has 15 fields like any other; its first field is the seconds to the
		// start. A minute-precision start two minutes ahead keeps that above 0 and at most 120.
		assertTrue(wait.length == 15 && Float.parseFloat(wait[0]) > 0 && Float.parseFloat(wait[0]) <= 120);
		assertTrue(device.blocksM[1].startsWith("1320.0,0.0,0.0,1.0,3.989"));
		// Two blocks: the wait, then the run.
		assertEquals(2, device.blockCountM);
		// Before the start the status counts down instead of showing shots.
		assertTrue(TestSupport.waitFor(() -> text(screen, R.id.textView12).matches("Starts in: +\\d+sec"), 20000));
		easy.pause();
		device.close();
	}

	/**
	 * Camera angle (1001 from the options): camera permission, the back camera's preview
	 * through CameraHelper, the heading from the sensors, and the angle swept between two OKs.
	 */
	@Test
	public void sweptAngleComesBack() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		Sensor acc = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		Sensor mag = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
		shadowOf(sensors).addSensor(acc);
		shadowOf(sensors).addSensor(mag);
		CameraCharacteristics back = ShadowCameraCharacteristics.newCameraCharacteristics();
		shadowOf(back).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
		// Camera "0" faces back, which the preview is expected to open.
		shadowOf((CameraManager) app.getSystemService(Context.CAMERA_SERVICE)).addCamera("0", back);
		TimeLapseAddFunc options = Robolectric.buildActivity(TimeLapseAddFunc.class).setup().get();
		options.findViewById(R.id.imageButton2a).performClick();
		options.findViewById(R.id.imageButton2b).performClick();
		IntentForResult started = started(options, CameraAngleView.class, 1001);
		CameraAngleView screen = Robolectric.buildActivity(CameraAngleView.class, started.intent).setup().get();
		// Setup already asked for the camera permission.
		assertEquals(Manifest.permission.CAMERA, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
		// Robolectric shows no permission prompt, so the grant is recorded and the callback is
		// called directly.
		screen.onRequestPermissionsResult(1001, new String[] {Manifest.permission.CAMERA},
				new int[] {PackageManager.PERMISSION_GRANTED});
		// Robolectric draws no TextureView, so the test hands it the surface a renderer would.
		AutoFitTextureView preview = screen.findViewById(R.id.TextureView);
		// Robolectric draws no TextureView, so a surface is made by hand for the listener.
		SurfaceTexture texture = new SurfaceTexture(false);
		preview.setSurfaceTexture(texture);
		preview.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, 480, 640);
		// Idling runs the camera work that the surface's arrival starts.
		shadowOf(Looper.getMainLooper()).idle();
		// A non-null session inside m_Camera shows the preview session was created.
		assertNotNull(ReflectionHelpers.getField(ReflectionHelpers.getField(screen, "m_Camera"), "m_Session"));

		// 30 pairs of readings at heading 40; the display then reads 40.0 °.
		feed(sensors, acc, mag, 40, 30);
		assertEquals("40.0 °", text(screen, R.id.textView2));
		// First OK: the sweep starts from 40°.
		screen.findViewById(R.id.Button1).performClick();
		feed(sensors, acc, mag, 40, 15);
		// Turning to 70 shows 30.0 °, the angle swept since the first OK: 70 − 40 = 30.
		feed(sensors, acc, mag, 70, 40);
		assertEquals("30.0 °", text(screen, R.id.textView2));
		screen.findViewById(R.id.Button1).performClick();
		// Readings after the second OK leave the result at 30°, as the options text checks below.
		feed(sensors, acc, mag, 90, 40);
		screen.findViewById(R.id.textView10).performClick();
		Intent result = shadowOf(screen).getResultIntent();
		assertTrue(result.getBooleanExtra("Ready", false));
		shadowOf(options).receiveResult(started.intent, shadowOf(screen).getResultCode(), result);
		assertEquals("Angle 30.0 °", text(options, R.id.imageButton2b));
	}

	/**
	 * The shot count is kept to 1..9999 with the error toast, and the totals follow. The popup's
	 * wheels give 0 but stop at 9999, so the larger count goes to its listener.
	 */
	@Test
	public void shotCountClamped() throws Exception {
		// Only a new client: no device is started for this test.
		TestSupport.freshClient();
		TimeLapseEasy screen = Robolectric.buildActivity(TimeLapseEasy.class).setup().get();
		// All-zero wheels give 0 shots, which is raised to 1 with the error toast.
		pick(screen, R.id.imageButton4, 0, 0, 0, 0);
		assertEquals("1 shots", text(screen, R.id.imageButton4));
		assertEquals("Shots must be 1 to 9999.", ShadowToast.getTextOfLatestToast());
		// Cleared so the check below must see a new toast.
		ShadowToast.reset();
		screen.findViewById(R.id.imageButton4).performClick();
		// The listener gets 12000 directly, since the wheels cannot reach it.
		screen.onValueSelected(12000);
		assertEquals("9999 shots", text(screen, R.id.imageButton4));
		// 30:33:09 is 108000 + 1980 + 9 = 109989 s, which is 9999 × 11 s.
		assertEquals("Total time: 30:33:09 ", text(screen, R.id.textView14));
		assertEquals("Shots must be 1 to 9999.", ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Camera angle with the camera refused: a resume does not ask again, and Close reports the
	 * screen not turned from the portrait it started in.
	 */
	@Test
	public void refusedCameraIsNotAskedAgain() {
		ActivityController<CameraAngleView> angle = Robolectric.buildActivity(CameraAngleView.class).setup();
		CameraAngleView screen = angle.get();
		// The request made during setup is kept to compare against after the resume.
		Object asked = shadowOf(screen).getLastRequestedPermission();
		screen.onRequestPermissionsResult(1001, new String[] {Manifest.permission.CAMERA},
				new int[] {PackageManager.PERMISSION_DENIED});
		// Pausing and resuming runs the screen's resume step again.
		angle.pause().resume();
		// The very same request object means no new request was made.
		assertSame(asked, shadowOf(screen).getLastRequestedPermission());
		screen.findViewById(R.id.textView10).performClick();
		// The default true makes a missing Rotate extra fail too.
		assertFalse(shadowOf(screen).getResultIntent().getBooleanExtra("Rotate", true));
	}

	/**
	 * A 1 s exposure in an 840 s interval keeps a sliver of exposure bar, in the easy screen and
	 * in the pro block editor, and the totals follow.
	 */
	@Test
	public void longIntervalKeepsTheExposureBar() throws Exception {
		TestSupport.freshClient();
		TimeLapseEasy screen = Robolectric.buildActivity(TimeLapseEasy.class).setup().get();
		// Wheels 8, 4, 0 give the 840 s interval.
		pick(screen, R.id.imageButton0, 8, 4, 0);
		// 14:01:00 is 14 × 3600 + 60 = 50460 s, the same total the block editor must return below.
		assertEquals("Total time: 14:01:00 ", text(screen, R.id.textView14));
		TimeLapseDialog dialog = Robolectric.buildActivity(TimeLapseDialog.class).setup().get();
		pick(dialog, R.id.imageButton0, 8, 4, 0);
		dialog.findViewById(R.id.textView10).performClick();
		// The editor's TotalTime must match exactly, delta 0.
		assertEquals(50460f, shadowOf(dialog).getResultIntent().getFloatExtra("TotalTime", 0), 0);
	}

	/**
	 * End time 21:00 with the start-time field 0, played at 19:00 (the zone is set so that the
	 * clock reads 19:00): the 660 s run waits about 6540 s, not a day more.
	 */
	@Test
	public void eveningEndTimeWaitsUntilTheStart() throws Exception {
		TimeZone zone = TimeZone.getDefault();
		long day = 86400000L;
		// The offset that makes the local clock read 19:00 now, reduced modulo a day into 0 to 24
		// h.
		long offset = Math.floorMod(19 * 3600000L - System.currentTimeMillis(), day);
		// Recentred to −12 h to +12 h so it fits a zone offset: 20 h gives (20 + 12) mod 24 − 12 =
		// −4 h.
		TimeZone.setDefault(new SimpleTimeZone((int) ((offset + day / 2) % day - day / 2), "Evening"));
		try {
			DeviceStandIn device = TestSupport.startDevice("1.11");
			ActivityController<TimeLapseEasy> easy = Robolectric.buildActivity(TimeLapseEasy.class).setup();
			TimeLapseEasy screen = easy.get();
			screen.findViewById(R.id.imageButton10).performClick();
			shadowOf(screen).receiveResult(started(screen, TimeLapseAddFunc.class, 1003).intent, Activity.RESULT_OK,
					new Intent().putExtra("bEndTime", true).putExtra("nEndTime", 2100));
			screen.findViewById(R.id.imageButton5).performClick();
			assertTrue(TestSupport.waitFor(() -> device.received.contains("$TLCNF=2"), 20000));
			screen.findViewById(R.id.imageButton6).performClick();
			assertTrue(TestSupport.waitFor(() -> device.mode == 1, 20000));
			float wait = Float.parseFloat(device.blocksM[0].split(",")[0]);
			// From 19:00 to 21:00 is 7200 s, less the 660 s run gives 6540 s, less the seconds
			// passed since the zone was set; 6000 allows for those, while a start a day late would
			// exceed 6540.
			assertTrue(wait + " s", wait > 6000 && wait <= 6540);
			easy.pause();
			device.close();
		} finally {
			// The default zone is process-wide, so it is put back even if an assertion fails.
			TimeZone.setDefault(zone);
		}
	}

	/** Opens a value button's popup, turns its wheels to the given values and closes it. */
	private static void pick(Activity screen, int button, int... wheels) {
		screen.findViewById(button).performClick();
		// Idles so that the popup the click shows is in place before it is looked up.
		shadowOf(Looper.getMainLooper()).idle();
		View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		int[] ids = {R.id.numPicker1, R.id.numPicker2, R.id.numPicker3, R.id.numPicker4};
		for (int i = 0; i < wheels.length; i++) {
			((NumberPicker) popup.findViewById(ids[i])).setValue(wheels[i]);
		}
		popup.findViewById(R.id.close_button).performClick();
	}

	/** The activity the screen started for the request, skipping others it started before. */
	private static IntentForResult started(Activity screen, Class<?> target, int request) {
		IntentForResult next;
		do {
			next = shadowOf(screen).getNextStartedActivityForResult();
		} while (!next.intent.getComponent().getClassName().equals(target.getName()));
		assertEquals(request, next.requestCode);
		return next;
	}

	/** Feeds readings of a phone held upright, its back camera on the heading (degrees east of north). */
	private static void feed(SensorManager sensors, Sensor acc, Sensor mag, double heading, int times) {
		// Upright: gravity reads along +y. The field's horizontal part, 20, points along −z, the
		// back camera's side, at heading 0. As the heading grows to 90 it turns toward −x, and the
		// −40 on y is its vertical part.
		double h = Math.toRadians(heading);
		for (int i = 0; i < times; i++) {
			shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(acc, new float[] {0, 9.8f, 0}).build());
			shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(mag,
					new float[] {(float) (-20 * Math.sin(h)), -40, (float) (-20 * Math.cos(h))}).build());
		}
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private static int functionState() {
		// The -1 default tells a missing value apart from a saved 0.
		return RuntimeEnvironment.getApplication().getSharedPreferences("PolarieU", Context.MODE_PRIVATE)
				.getInt("FunctionState", -1);
	}
}
