/*
 * Checks the network name, password and channel screen (SsidPasswordDialog) against a
 * DeviceStandIn that TestSupport starts, points the app at and joins. Each test fills the fields
 * and presses send, then polls the main looper until a field turns yellow. It then reads what the
 * device holds and what SharedPreferences saved. One test follows the full round trip from the
 * PolarieU menu, through the dialog's result and back into the menu's preferences; the others
 * cover '=' in values, a disabled list row and a too-short password.
 */
package jp.co.norvirel.polarieU;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import device.DeviceStandIn;
import jp.co.norvirel.polarie_u.R;

@RunWith(RobolectricTestRunner.class)
public class SsidPasswordTest {

	/**
	 * Text colour the tests wait for on the name, password and channel fields after each send;
	 * polling for it lets a test go on as soon as the screen updates instead of sleeping a fixed
	 * time.
	 */
	private static final int YELLOW = Color.rgb(200, 200, 0);

	/**
	 * Network name and password: from PolarieU's SSID/password button, a new name and password,
	 * then a channel picked from the list, reach the device; Close hands RESULT_OK back and
	 * PolarieU saves them.
	 */
	@Test
	public void newNamePasswordAndChannelReachDeviceAndPreferences() throws Exception {
		DeviceStandIn device = TestSupport.startDevice("1.11");
		// Saving the device's own ssid and password as the paired device lets the menu start
		// already paired to it.
		SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("PolarieU", Context.MODE_PRIVATE);
		prefs.edit().putString("SSID", device.ssid).putString("Password", device.password)
				.putString("PolarieVersion", "1.11").commit();
		ActivityController<PolarieU> main = Robolectric.buildActivity(PolarieU.class).setup();
		main.get().findViewById(R.id.imageButton3).performClick();
		// The intent the menu started for a result is kept: it builds the dialog here, and later
		// it tells receiveResult which request is being answered.
		Intent intent = shadowOf(main.get()).getNextStartedActivityForResult().intent;
		// The menu leaves the foreground while the dialog is shown, as it would on a phone.
		main.pause().stop();

		ActivityController<SsidPasswordDialog> screen = Robolectric.buildActivity(SsidPasswordDialog.class, intent).setup();
		SsidPasswordDialog dialog = screen.get();
		EditText name = dialog.findViewById(R.id.editView2n);
		EditText password = dialog.findViewById(R.id.editView3n);
		assertEquals("MOUNT-0001", name.getText().toString());
		assertEquals("12345678", password.getText().toString());
		// The spaces around the name test trimming: the device must end up with MOUNT-0002 without
		// them.
		name.setText(" MOUNT-0002 ");
		password.setText("abcdefgh9");
		dialog.findViewById(R.id.imageButton4).performClick();
		// Waits up to 20 s of real time; the name's colour is checked only once the password has
		// turned yellow.
		assertTrue(TestSupport.waitFor(() -> password.getCurrentTextColor() == YELLOW, 20000));
		assertEquals(YELLOW, name.getCurrentTextColor());

		dialog.findViewById(R.id.imageButton5).performClick();
		ListView list = dialog.findViewById(R.id.listView1Date);
		// Adapter row 4 is clicked as a user would; the device is then expected to get channel 3.
		list.getAdapter().getView(2 + 2, null, list).performClick();
		// button6 confirms the row picked above; the channel field turning yellow marks the end of
		// its send.
		dialog.findViewById(R.id.button6).performClick();
		TextView channel = dialog.findViewById(R.id.textView5n);
		assertTrue(TestSupport.waitFor(() -> channel.getCurrentTextColor() == YELLOW, 20000));
		assertEquals("MOUNT-0002", device.ssid);
		assertEquals("abcdefgh9", device.password);
		assertEquals(3, device.channel);

		// Close sets the result; the screen is then paused as it would be while finishing.
		dialog.findViewById(R.id.textView10).performClick();
		screen.pause();
		assertEquals(Activity.RESULT_OK, shadowOf(dialog).getResultCode());
		// Hands the dialog's result to the menu as Android would; this is the moment the menu
		// writes the new values to its preferences.
		shadowOf(main.get()).receiveResult(intent, Activity.RESULT_OK, shadowOf(dialog).getResultIntent());
		assertEquals("MOUNT-0002", prefs.getString("SSID", null));
		assertEquals("abcdefgh9", prefs.getString("Password", null));
		assertEquals(3, prefs.getInt("WiFiChanel", 0));
		// After saving, the shared client is expected to no longer mark its version as known.
		assertFalse(WifiCommandClient.getInstance().versionKnown);
	}

	/** A name and a password holding '=' come back from the device and are saved. */
	@Test
	public void valuesHoldingEqualsSignComeBack() throws Exception {
		TestSupport.startDevice("1.11");
		// Built with no intent, so the screen starts without the menu's extras.
		ActivityController<SsidPasswordDialog> screen = Robolectric.buildActivity(SsidPasswordDialog.class).setup();
		SsidPasswordDialog dialog = screen.get();
		EditText password = dialog.findViewById(R.id.editView3n);
		((EditText) dialog.findViewById(R.id.editView2n)).setText("MOUNT=0002");
		password.setText("abcd=efgh");
		dialog.findViewById(R.id.imageButton4).performClick();
		assertTrue(TestSupport.waitFor(() -> password.getCurrentTextColor() == YELLOW, 20000));
		// These saved values are read from the TimeLapsePro preference file, not PolarieU.
		SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("TimeLapsePro", Context.MODE_PRIVATE);
		assertEquals("MOUNT=0002", prefs.getString("SSID", null));
		assertEquals("abcd=efgh", prefs.getString("Password", null));
		screen.pause();
	}

	/** A channel list with a disabled row draws that row grey. */
	@Test
	public void disabledRowIsGrey() {
		SsidPasswordDialog dialog = Robolectric.buildActivity(SsidPasswordDialog.class).setup().get();
		// The flags run parallel to the labels, so only "2" at index 2 is disabled.
		ObjectListAdapter adapter = new ObjectListAdapter(dialog, new String[] {"Channel", "1", "2"},
				new boolean[] {true, true, false}, dialog.getResources());
		// getView with a null parent and no view to reuse inflates a fresh row; the enabled row is
		// white.
		assertEquals(Color.WHITE, ((TextView) adapter.getView(1, null, null).findViewById(R.id.textView)).getCurrentTextColor());
		assertEquals(Color.GRAY, ((TextView) adapter.getView(2, null, null).findViewById(R.id.textView)).getCurrentTextColor());
	}

	/** The input rule: a 7-character password (after trimming) gives its toast and sends nothing. */
	@Test
	public void shortPasswordSendsNothing() throws Exception {
		DeviceStandIn device = TestSupport.startDevice("1.11");
		ActivityController<SsidPasswordDialog> screen = Robolectric.buildActivity(SsidPasswordDialog.class).setup();
		SsidPasswordDialog dialog = screen.get();
		((EditText) dialog.findViewById(R.id.editView2n)).setText("MOUNT-0002");
		((EditText) dialog.findViewById(R.id.editView3n)).setText(" 1234567 ");
		dialog.findViewById(R.id.imageButton4).performClick();
		// The toast is already there right after the click, with no looper run.
		assertEquals(dialog.getString(R.string.password_error), ShadowToast.getTextOfLatestToast());
		// Waits 3 s for any line to reach the device; false means nothing was sent.
		assertFalse(TestSupport.waitFor(() -> !device.received.isEmpty(), 3000));
		screen.pause();
	}
}
