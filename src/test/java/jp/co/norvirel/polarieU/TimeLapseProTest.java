package jp.co.norvirel.polarieU;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import device.DeviceStandIn;
import jp.co.norvirel.polarie_u.R;

@RunWith(RobolectricTestRunner.class)
public class TimeLapseProTest {

	/** The bound of each wait: the machine is loaded and a slow reply is sent again. */
	private static final long WAIT = 60000;

	/**
	 * Pro run on channel M (a level-0 device, no second channel): block 1 edited, Last Block 2,
	 * play; the device gets the count, the blocks as edited, then the start; the status shows; the
	 * shots read back from the echo; Go back returns the values.
	 */
	@Test
	public void proRunSendsEditedBlocksAndShowsStatus() throws Exception {
		DeviceStandIn device = TestSupport.startDevice("1.03");
		ActivityController<TimeLapsePro> controller = launch(1);
		TimeLapsePro pro = controller.get();
		connect(pro, device);
		click(pro, "Edit 1");
		Intent edit = shadowOf(pro).getNextStartedActivityForResult().intent;
		TimeLapseDialog dialog = Robolectric.buildActivity(TimeLapseDialog.class, edit).setup().get();
		pick(dialog, R.id.imageButton4, 0, 0, 3, 0);
		pick(dialog, R.id.imageButton0, 0, 2, 0);
		dialog.findViewById(R.id.textView10).performClick();
		shadowOf(pro).receiveResult(edit, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
		assertTrue(text(pro, "0:10:30") != null);
		click(pro, "Last Block");
		ListView list = (ListView) find(pro.getWindow().getDecorView(), ListView.class);
		list.getAdapter().getView(3, null, list).performClick();
		click(pro, "▶");
		assertTrue(TestSupport.waitFor(() -> device.received.contains("$TLACT=1") && text(pro, "Block:1 ") != null
				&& !text(pro, "Block:1 ").getText().toString().endsWith("00.0"), WAIT));
		assertEquals(2, device.blockCountM);
		assertEquals("630.0,1.0000,1.0,21.0,0.0000", device.blocksM[0]);
		// Block 1 goes out once for each count echoed, unless the client sent a command again
		// because its reply was taken before it was seen.
		List<String> received = List.copyOf(device.received);
		assertTrue(received.toString(), Collections.frequency(received, "$TLCNF=2")
				== Collections.frequency(received, "$TLBL1=" + device.blocksM[0])
				|| WifiCommandClient.getInstance().sendCount > 0);
		assertTrue(device.received.indexOf("$TLACT=1") > device.received.indexOf("$TLBL2=" + device.blocksM[1]));
		assertEquals(2, pro.getSharedPreferences("PolarieU", Context.MODE_PRIVATE).getInt("FunctionState", 0));
		click(pro, "Edit 1");
		assertEquals(30f, shadowOf(pro).getNextStartedActivityForResult().intent.getFloatExtra("NumberShut", 0), 0.01f);
		click(pro, "Go back");
		assertEquals(Activity.RESULT_OK, shadowOf(pro).getResultCode());
		assertEquals(10, shadowOf(pro).getResultIntent().getIntExtra("LedBrightness", 0));
		assertEquals(2.0f, shadowOf(pro).getResultIntent().getFloatExtra("CustomSpeed", 0), 0);
		controller.pause();
		device.close();
	}

	/**
	 * Block editor: shots and exposure set, direction turned, then the speed set; Close returns the
	 * block with its new total and the speeds kept in the direction the button shows.
	 */
	@Test
	public void editedBlockComesBackWithItsTotal() {
		Intent edit = new Intent().putExtra("EditNo", 2).putExtra("IntervalTime", 10f).putExtra("Exposure", 1f)
				.putExtra("NumberShut", 60f).putExtra("Speed1", 1f).putExtra("Speed2", 0.5f).putExtra("TotalTime", 660f);
		TimeLapseDialog dialog = Robolectric.buildActivity(TimeLapseDialog.class, edit).setup().get();
		pick(dialog, R.id.imageButton4, 0, 0, 2, 0);
		pick(dialog, R.id.imageButton1, 0, 0, 2);
		Button rotate = dialog.findViewById(R.id.imageButton9);
		rotate.performClick();
		pick(dialog, R.id.imageButton2, 0, 2, 0);
		assertEquals(dialog.getString(R.string.rotate_ccw), rotate.getText().toString());
		dialog.findViewById(R.id.textView10).performClick();
		Intent block = shadowOf(dialog).getResultIntent();
		assertEquals(Activity.RESULT_OK, shadowOf(dialog).getResultCode());
		assertEquals(240f, block.getFloatExtra("TotalTime", 0), 0.01f);
		assertEquals(-2f, block.getFloatExtra("Speed1", 0), 0.01f);
		assertEquals(-0.5f, block.getFloatExtra("Speed2", 0), 0.01f);
	}

	/** Two-channel start: $SYCAS=1 answered, both channels' count and blocks, then &TLACT=1. */
	@Test
	public void twoChannelStartSendsBothChannelsThenStartsBoth() throws Exception {
		DeviceStandIn device = TestSupport.startDevice("1.11");
		ActivityController<TimeLapsePro> controller = launch(1);
		TimeLapsePro pro = controller.get();
		connect(pro, device);
		assertTrue(text(pro, "Copy M→S") != null);
		click(pro, "▶");
		assertTrue(TestSupport.waitFor(() -> device.received.contains("&TLACT=1"), WAIT));
		assertEquals(1, device.blockCountM);
		assertEquals(1, device.blockCountS);
		assertEquals(15, device.blocksM[0].split(",").length);
		assertEquals(15, device.blocksS[0].split(",").length);
		int start = device.received.indexOf("&TLACT=1");
		assertTrue(start > device.received.indexOf("$TLBL1=" + device.blocksM[0]));
		assertTrue(start > device.received.indexOf("!TLBL1=" + device.blocksS[0]));
		assertEquals(1, device.mode);
		assertEquals(1, device.modeS);
		controller.pause();
		device.close();
	}

	/** Settings get the screen's language as "ixEnglish", the int SettingsDialog reads. */
	@Test
	public void settingsGetTheLanguage() throws Exception {
		TestSupport.freshClient();
		ActivityController<TimeLapsePro> controller = launch(0);
		TimeLapsePro pro = controller.get();
		assertTrue(TestSupport.waitFor(() -> text(pro, "接続") != null, WAIT));
		ViewGroup root = (ViewGroup) text(pro, "戻る").getParent();
		View settings = null;
		for (int i = 0; i < root.getChildCount(); i++) {
			View child = root.getChildAt(i);
			if (child instanceof ImageButton && child.getVisibility() == View.VISIBLE) {
				settings = child;
			}
		}
		settings.performClick();
		Intent intent = shadowOf(pro).getNextStartedActivityForResult().intent;
		assertEquals(SettingsDialog.class.getName(), intent.getComponent().getClassName());
		assertEquals(0, intent.getIntExtra("ixEnglish", -1));
		controller.pause();
	}

	/** Starts the screen as PolarieU.openTimeLapsePro does. */
	private static ActivityController<TimeLapsePro> launch(int language) {
		Intent intent = new Intent().putExtra("LedBrightness", 5).putExtra("LedOnTime", 30)
				.putExtra("CustomSpeed", 2.0f).putExtra("AutoGuider", 0.5f).putExtra("NightViewColor", false)
				.putExtra("Brightness", 1.0f).putExtra("ixEnglish", language).putExtra("Tablet", false);
		return Robolectric.buildActivity(TimeLapsePro.class, intent).setup();
	}

	/** Taps Connect once shown, then waits until the session's commands are all answered. */
	private static void connect(TimeLapsePro pro, DeviceStandIn device) throws Exception {
		assertTrue(TestSupport.waitFor(() -> text(pro, "接続") != null, WAIT));
		click(pro, "接続");
		WifiCommandClient client = WifiCommandClient.getInstance();
		assertTrue(TestSupport.waitFor(() -> device.received.contains("$SYLED?")
				&& client.readIndex == client.writeIndex, WAIT));
	}

	/** Opens a value popup from its button, sets its digit pickers and closes it. */
	private static void pick(Activity screen, int button, int... digits) {
		screen.findViewById(button).performClick();
		View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		int[] pickers = {R.id.numPicker1, R.id.numPicker2, R.id.numPicker3, R.id.numPicker4};
		for (int i = 0; i < digits.length; i++) {
			((NumberPicker) popup.findViewById(pickers[i])).setValue(digits[i]);
		}
		popup.findViewById(R.id.close_button).performClick();
	}

	private static void click(Activity screen, String prefix) {
		text(screen, prefix).performClick();
	}

	/** The first text view whose text starts with prefix, or null. */
	private static TextView text(Activity screen, String prefix) {
		return (TextView) find(screen.getWindow().getDecorView(), prefix);
	}

	/** Depth first: a TextView whose text starts with key (a String), or a view of class key. */
	private static View find(View view, Object key) {
		if (view.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (key instanceof Class ? ((Class<?>) key).isInstance(view)
				: view instanceof TextView && ((TextView) view).getText().toString().startsWith((String) key)) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), key);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
