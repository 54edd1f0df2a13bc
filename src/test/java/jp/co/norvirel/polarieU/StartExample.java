package jp.co.norvirel.polarieU;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The app's start, with Robolectric as its host: the device's stand-in on this machine, the phone
 * joined to its network, then the launcher activity and each screen it opens, printed in turn.
 * Run it with: mvn -B test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

	@Test
	public void start() throws Exception {
		TestSupport.startDevice(System.getProperty("device.version", "1.11"));
		for (Activity screen : launch()) {
			System.out.println("== " + screen.getClass().getSimpleName());
			print(screen.getWindow().getDecorView());
		}
	}

	/** Starts the launcher activity and follows each screen that the one before opens. */
	static List<Activity> launch() throws Exception {
		List<Activity> screens = new ArrayList<>();
		ActivityController<? extends Activity> screen = Robolectric.buildActivity(SplashActivity.class).setup();
		while (screen != null) {
			screens.add(screen.get());
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			Intent next = shadowOf(screen.get()).getNextStartedActivity();
			if (next != null) {
				// The screen that opens another leaves the foreground.
				screen.pause();
			}
			screen = next == null ? null : Robolectric.buildActivity(
					Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup();
		}
		return screens;
	}

	private static void print(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText().toString().replace("\n", "\n  "));
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
