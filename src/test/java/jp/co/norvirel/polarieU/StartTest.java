package jp.co.norvirel.polarieU;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	/** A first start, with no saved device, goes from the splash to the menu and on to pairing. */
	@Test
	public void firstStartOpensPairing() throws Exception {
		TestSupport.startDevice("1.11");
		List<Class<?>> shown = new ArrayList<>();
		for (Activity screen : StartExample.launch()) {
			shown.add(screen.getClass());
		}
		assertEquals(List.of(SplashActivity.class, PolarieU.class, ConnectDiaog.class), shown);
	}
}
