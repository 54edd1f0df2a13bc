package jp.co.norvirel.polarieU;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import device.DeviceStandIn;

/**
 * The host's part of the tests: the device's stand-in, the phone joined to its network, a fresh
 * WifiCommandClient, and waiting while the screens' timers run.
 */
final class TestSupport {

	private TestSupport() {
	}

	/** Starts a stand-in, points the app's address setting at it and joins its network. */
	static DeviceStandIn startDevice(String version) throws Exception {
		DeviceStandIn device = DeviceStandIn.start(version);
		System.setProperty("device.host", "127.0.0.1");
		System.setProperty("device.port", String.valueOf(device.port()));
		joinNetwork(device.ssid);
		freshClient();
		return device;
	}

	static void joinNetwork(String ssid) {
		WifiManager wifiManager = (WifiManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
		shadowOf(wifiInfo).setSSID(ssid);
		shadowOf(wifiManager).setConnectionInfo(wifiInfo);
	}

	/** The client is a singleton whose state outlives a test: each test starts with a new one. */
	static void freshClient() throws Exception {
		Field instance = WifiCommandClient.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		WifiCommandClient.protocolLevel = 0;
	}

	/** Runs the main looper in real time until the condition holds; false after the bound. */
	static boolean waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return true;
			}
			Thread.sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();
		return condition.getAsBoolean();
	}
}
