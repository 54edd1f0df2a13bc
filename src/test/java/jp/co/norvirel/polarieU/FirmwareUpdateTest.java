package jp.co.norvirel.polarieU;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import device.DeviceStandIn;
import firmware.FirmwareImage;
import jp.co.norvirel.polarie_u.R;

@RunWith(RobolectricTestRunner.class)
public class FirmwareUpdateTest {

	/** Starts PolarieU with the stand-in saved as its device, at the given version. */
	private static ActivityController<PolarieU> startMenu(DeviceStandIn device, String version) {
		SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("PolarieU", Context.MODE_PRIVATE);
		prefs.edit().putString("SSID", device.ssid).putString("Password", device.password)
				.putString("PolarieVersion", version).commit();
		return Robolectric.buildActivity(PolarieU.class).setup();
	}

	/** Clicks the update button and waits for the log to show the given line. */
	private static ActivityController<UpdateFirmeware> update(Intent intent, int logLine) throws Exception {
		ActivityController<UpdateFirmeware> controller = Robolectric.buildActivity(UpdateFirmeware.class, intent).setup();
		UpdateFirmeware screen = controller.get();
		screen.findViewById(R.id.imageButton1).performClick();
		TextView log = screen.findViewById(R.id.textView20);
		String line = screen.getString(logLine);
		assertTrue(TestSupport.waitFor(() -> log.getText().toString().contains(line), 60000));
		return controller;
	}

	/**
	 * The start's version check and the update: an older saved version brings up the dialog, its OK
	 * opens the update, every present block goes out once, chunk by chunk with a good sum, the device
	 * completes it, and the image's version is saved.
	 */
	@Test
	public void olderDeviceIsUpdatedFromStartCheck() throws Exception {
		DeviceStandIn device = TestSupport.startDevice("1.05");
		ActivityController<PolarieU> main = startMenu(device, "1.05");
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent = shadowOf(main.get()).getNextStartedActivityForResult().intent;
		main.pause().stop();
		ActivityController<UpdateFirmeware> screen = update(intent, R.string.text_name_endupdate);
		screen.pause();

		List<String> expected = new ArrayList<>(List.of("803F", "8000"));
		for (int n = 0x1F; n >= 0; n--) {
			expected.add(String.format("%04X", n));
		}
		List<String> chunks = new ArrayList<>();
		for (String line : device.received) {
			if (line.startsWith("$SYUPD=")) {
				String[] f = line.substring(7).split(",");
				int sum = Integer.parseInt(f[0].substring(0, 2), 16) + Integer.parseInt(f[0].substring(2), 16);
				for (int i = 0; i < 256; i += 2) {
					sum += Integer.parseInt(f[1].substring(i, i + 2), 16);
				}
				assertEquals(line, sum & 0xFF, Integer.parseInt(f[2], 16));
				chunks.add(f[0]);
			}
		}
		assertEquals(expected, chunks);
		ProgressBar bar = screen.get().findViewById(R.id.progressbar);
		assertEquals(2, bar.getMax());
		assertEquals(2, bar.getProgress());
		assertEquals("1.11", RuntimeEnvironment.getApplication().getSharedPreferences("PolarieU", Context.MODE_PRIVATE)
				.getString("PolarieVersion", null));
	}

	/** An up-to-date device: no dialog at the start, and the firmware button's update sends no chunk. */
	@Test
	public void upToDateDeviceGetsNoChunk() throws Exception {
		DeviceStandIn device = TestSupport.startDevice("1.11");
		ActivityController<PolarieU> main = startMenu(device, "1.11");
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		main.get().findViewById(R.id.imageButton4).performClick();
		Intent intent = shadowOf(main.get()).getNextStartedActivityForResult().intent;
		main.pause().stop();
		update(intent, R.string.text_name_notupdate).pause();
		assertTrue(device.received.contains("$VERSI?"));
		for (String line : device.received) {
			assertFalse(line, line.startsWith("$SYUPD"));
		}
	}

	/**
	 * An unreachable device: the saved network is re-enabled once, and when the device still does
	 * not answer, the screen sends the user to the Wi-Fi settings.
	 */
	@Test
	public void unreachableDeviceEndsInWifiSettingsPrompt() throws Exception {
		DeviceStandIn device = TestSupport.startDevice("1.05");
		device.close();
		WifiConfiguration network = new WifiConfiguration();
		network.SSID = "\"" + device.ssid + "\"";
		((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).addNetwork(network);
		WifiCommandClient.getInstance().targetSsid = device.ssid;
		UpdateFirmeware screen = Robolectric.buildActivity(UpdateFirmeware.class).setup().get();
		screen.findViewById(R.id.imageButton1).performClick();
		assertTrue(TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 20000));
		assertEquals(screen.getString(R.string.ten_connect_error7), ShadowToast.getTextOfLatestToast());
	}

	/** FirmwareImage loads a record whose checksum is right and refuses it with one byte off. */
	@Test
	public void imageRefusesBadChecksum() {
		FirmwareImage image = new FirmwareImage();
		assertEquals(0, image.load("S0070000312E313137\nS1050010AABB85\n"));
		assertEquals(0xAA, image.readByte(true, 0, 0x10));
		assertNotEquals(0, image.load("S0070000312E313137\nS1050010AABB86\n"));
	}
}
