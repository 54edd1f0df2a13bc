package jp.co.norvirel.polarieU;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import device.DeviceStandIn;
import jp.co.norvirel.polarie_u.R;

/** Pairing with the device, and the main menu's custom speed, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PairingTest {

	private DeviceStandIn device;

	@After
	public void stopDevice() {
		device.close();
	}

	private static SharedPreferences preferences() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("PolarieU", Context.MODE_PRIVATE);
	}

	/** Next leads to Wi-Fi settings and back; the device's name, password and channel get saved. */
	@Test
	public void pairingSavesTheDevicesNetwork() throws Exception {
		device = TestSupport.startDevice("1.11");
		ActivityController<PolarieU> menuController = Robolectric.buildActivity(PolarieU.class).setup();
		PolarieU menu = menuController.get();
		Intent pairing = shadowOf(menu).getNextStartedActivityForResult().intent;
		menuController.pause();
		ActivityController<ConnectDiaog> controller = Robolectric.buildActivity(ConnectDiaog.class, pairing).setup();
		ConnectDiaog dialog = controller.get();
		dialog.findViewById(R.id.button10).performClick();
		dialog.findViewById(R.id.button10n).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("android.settings.WIFI_SETTINGS", shadowOf(dialog).getNextStartedActivity().getAction());
		controller.pause().resume();

		Button next = dialog.findViewById(R.id.button10);
		// The last page shows on the channel's reply; the user reads it while the others come in.
		assertTrue(TestSupport.waitFor(() -> next.getText().equals(dialog.getString(R.string.connect_case3_4))
				&& WifiCommandClient.getInstance().devicePassword != null, 60000));
		next.performClick();
		assertTrue(dialog.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(dialog).getResultCode());
		shadowOf(menu).receiveResult(pairing, Activity.RESULT_OK, shadowOf(dialog).getResultIntent());
		menuController.resume();

		assertEquals(device.ssid, preferences().getString("SSID", null));
		assertEquals(device.password, preferences().getString("Password", null));
		assertEquals(device.channel, preferences().getInt("WiFiChanel", 0));
		assertEquals("1.11", preferences().getString("PolarieVersion", null));
		// The device is as new as the bundled image, so the version check asks nothing.
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	private PolarieU pairedMenu(int runningMode) {
		preferences().edit().putString("SSID", device.ssid).putString("Password", device.password)
				.putString("PolarieVersion", device.version).putInt("FunctionState", runningMode).commit();
		return Robolectric.buildActivity(PolarieU.class).setup().get();
	}

	/** Opens the custom-speed popup from its button, picks the three digits and closes it. */
	private static void pickSpeed(Button speed, int tens, int units, int tenths) {
		speed.performClick();
		View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		((NumberPicker) popup.findViewById(R.id.numPicker1)).setValue(tens);
		((NumberPicker) popup.findViewById(R.id.numPicker2)).setValue(units);
		((NumberPicker) popup.findViewById(R.id.numPicker3)).setValue(tenths);
		popup.findViewById(R.id.close_button).performClick();
	}

	/** The popup's value goes to the device as $CSSPD, and the device's reply shows on the button. */
	@Test
	public void customSpeedReachesTheDeviceAndComesBack() throws Exception {
		device = TestSupport.startDevice("1.11");
		PolarieU menu = pairedMenu(0);
		Button speed = menu.findViewById(R.id.imageButton2);
		pickSpeed(speed, 0, 2, 5);

		assertTrue(TestSupport.waitFor(() -> speed.getCurrentTextColor() == Color.YELLOW, 60000));
		assertEquals(2.5f, device.customSpeed, 0.001f);
		assertTrue(speed.getText().toString().contains("2.5"));
		assertTrue(device.received.contains("$CSSPD=2.5"));
	}

	/** A link that the device closes is dropped: the client no longer reports it connected. */
	@Test
	public void closedLinkIsDropped() throws Exception {
		device = TestSupport.startDevice("1.11");
		Button speed = pairedMenu(0).findViewById(R.id.imageButton2);
		pickSpeed(speed, 0, 2, 5);
		assertTrue(TestSupport.waitFor(() -> speed.getCurrentTextColor() == Color.YELLOW, 60000));
		WifiCommandClient client = WifiCommandClient.getInstance();
		device.close();
		assertTrue(TestSupport.waitFor(() -> !client.isConnected(), 10000));
	}

	/** Above 10.0 the speed is clamped with a toast; while a mode runs the button only warns. */
	@Test
	public void customSpeedIsClampedAndRefusedWhileAModeRuns() throws Exception {
		device = TestSupport.startDevice("1.11");
		PolarieU menu = pairedMenu(0);
		pickSpeed(menu.findViewById(R.id.imageButton2), 1, 2, 0);
		assertEquals(menu.getString(R.string.error_custom), ShadowToast.getTextOfLatestToast());
		assertTrue(TestSupport.waitFor(() -> device.received.contains("$CSSPD=10.0"), 60000));

		PolarieU running = pairedMenu(1);
		Button refused = running.findViewById(R.id.imageButton2);
		PopupWindow before = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		refused.performClick();
		assertEquals(running.getString(R.string.error_change_customspeed), ShadowToast.getTextOfLatestToast());
		assertTrue(before == shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());
	}

	/** Clear in the one-picker N/S popup, opened on S, sets it to N. */
	@Test
	public void clearResetsTheChoicePicker() throws Exception {
		device = TestSupport.startDevice("1.11");
		PolarieU menu = pairedMenu(0);
		ValuePickerPopup picker = new ValuePickerPopup();
		picker.configure(new PopupWindow(menu), "N/S", -1, true);
		picker.show(11, menu.findViewById(R.id.imageButton2), menu.getLayoutInflater(), menu.getResources());
		View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		popup.findViewById(R.id.clear_button).performClick();
		assertEquals(0, ((NumberPicker) popup.findViewById(R.id.numPicker1)).getValue());
	}
}
