/*
 * Drives Main through Robolectric on a lantern already linked by the LanternTest helpers, checking
 * each control against the frames written to the lantern's RX and against the views. A frame is
 * eight bytes as hex starting 02 and ending 03; with open(10, 20, 30, 40) the colour frame is 02
 * a0 0a 14 1e 28 00 03, the saved red, green, blue and white in hex. Most buttons are expected to
 * send each frame three times in a row, while opening and the white bar send one. Hold tests sleep
 * on the real clock while idling the looper, so their frame counts are checked only as lower
 * bounds.
 */
package kr.co.renviren.toi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

public class MainTest extends LanternTest {
	ActivityController<Main> controller;
	Main main;

	/** Main opened by Scan for a saved lantern whose link is ready. */
	void open(int red, int green, int blue, int white) {
		// The saved row is what Main shows on open, so it is written before the link and the
		// activity.
		save(ADDRESS, "Toi", red, green, blue, white);
		connected(ADDRESS);
		// setup() runs create, start and resume; idle() then lets Main's first write reach frames.
		controller = Robolectric.buildActivity(Main.class).setup();
		main = controller.get();
		idle();
	}

	View view(int id) {
		return main.findViewById(id);
	}

	ColorPicker wheel() {
		return (ColorPicker) view(R.id.colorPicker);
	}

	void click(int id) {
		view(id).performClick();
		idle();
	}

	@Test
	public void openShowsTheSavedColourAndWhite() {
		open(10, 20, 30, 40);

		assertEquals(Color.rgb(10, 20, 30), wheel().getColor());
		assertEquals(40, ((SeekBar) view(R.id.sb_wdata)).getProgress());
		// One frame only: 0a 14 1e 28 are 10, 20, 30, 40, so opening sends the saved colour and
		// white once.
		assertEquals(Arrays.asList("02a00a141e280003"), frames);
		assertTrue(view(R.id.btn_onoff).isSelected());
	}

	@Test
	public void returnFromSettingKeepsTheChosenColour() {
		open(10, 20, 30, 40);
		// btn_color3 is the green preset; the lifecycle round trip then leaves Main and comes
		// back, as opening Setting would.
		click(R.id.btn_color3);
		controller.pause().stop().restart().start().resume();
		idle();

		assertEquals(Color.GREEN, wheel().getColor());
	}

	@Test
	public void wheelTouchSendsThePickedColour() {
		open(255, 255, 255, 255);
		ColorPicker wheel = wheel();
		long now = SystemClock.uptimeMillis();
		// the right rim of the wheel is pure red
		wheel.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, wheel.getWidth(), wheel.getHeight() / 2f, 0));
		idle();

		// At x = width the touch lies at angle 0 and distance width/2, at least the radius min(w,
		// h)/2, so the wheel gives hue 0 and saturation 1: pure red.
		assertEquals(Color.RED, wheel.getColor());
		// Only the latest frame is compared with the picked colour.
		assertEquals("02a0ff0000000003", frames.get(frames.size() - 1));
		// The picked colour also reaches the preview view and the RGB label.
		assertEquals(Color.RED, ((ColorDrawable) view(R.id.img_wellview).getBackground()).getColor());
		assertEquals("R: 255 G: 0 B: 0", ((TextView) view(R.id.txt_rgbdata)).getText().toString());
	}

	@Test
	public void presetColoursSendAndMoveTheWheel() {
		open(255, 255, 255, 255);
		// buttons, colours and sent line up by index: preset i should send sent[i] three times and
		// move the wheel to colours[i].
		int[] buttons = { R.id.btn_color1, R.id.btn_color2, R.id.btn_color3, R.id.btn_color4 };
		int[] colours = { Color.RED, Color.YELLOW, Color.GREEN, Color.BLUE };
		String[] sent = { "02a0ff0000000003", "02a0ffff00000003", "02a000ff00000003", "02a00000ff000003" };
		for(int i = 0; i < 4; i++) {
			frames.clear();
			click(buttons[i]);
			assertEquals(times3(sent[i]), frames);
			assertEquals(colours[i], wheel().getColor());
		}
	}

	@Test
	public void powerSendsOffThenTheColour() {
		open(10, 20, 30, 40);
		// Cleared so only the power frames count, not the opening one.
		frames.clear();
		click(R.id.btn_onoff);
		// Off sends a0 with all values zero; turning on again resends the saved colour and white,
		// not full white.
		assertEquals(times3("02a0000000000003"), frames);
		assertFalse(view(R.id.btn_onoff).isSelected());

		frames.clear();
		click(R.id.btn_onoff);
		assertEquals(times3("02a00a141e280003"), frames);
		assertTrue(view(R.id.btn_onoff).isSelected());
	}

	@Test
	public void modesToggleAndStartingOneEndsTheOthers() {
		open(255, 255, 255, 255);
		frames.clear();
		click(R.id.btn_psyche);
		assertEquals(times3("02a7000000000003"), frames);
		assertTrue(view(R.id.btn_psyche).isSelected());

		frames.clear();
		click(R.id.btn_mood);
		// Starting psyche sent a7 with 00; starting mood first sends a7 with 01 to end psyche,
		// then a6 with 00.
		assertEquals(times3("02a7010000000003", "02a6000000000003"), frames);
		assertFalse(view(R.id.btn_psyche).isSelected());
		assertTrue(view(R.id.btn_mood).isSelected());

		frames.clear();
		click(R.id.btn_sos);
		// A second click ends SOS again, so the last frame carries a5 with 01 and no mode is left
		// selected.
		click(R.id.btn_sos);
		assertEquals("02a5010000000003", frames.get(frames.size() - 1));
		assertFalse(view(R.id.btn_sos).isSelected());
		assertFalse(view(R.id.btn_mood).isSelected());
	}

	@Test
	public void insectSendsItsColourAndOffResendsTheColour() {
		open(10, 20, 30, 40);
		frames.clear();
		click(R.id.btn_insect);
		// A fixed colour with white 0, not the saved one.
		assertEquals(times3("02a0db3a00000003"), frames);

		frames.clear();
		click(R.id.btn_insect);
		// Turning insect off restores the saved 10, 20, 30, 40.
		assertEquals(times3("02a00a141e280003"), frames);
		assertFalse(view(R.id.btn_insect).isSelected());
	}

	void hold(int id, long millis) throws InterruptedException {
		View button = view(id);
		long now = SystemClock.uptimeMillis();
		button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
		// Sleeps 10 ms and idles until millis of wall time have passed, so work Main schedules
		// while the button is down gets to run before ACTION_UP.
		for(long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
			Thread.sleep(10);
			idle();
		}
		button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
		idle();
	}

	/** The red of each A0 frame written since mark, checking green and blue stay 0. */
	int[] reds(int mark) {
		List<String> sent = since(mark);
		int[] reds = new int[sent.size()];
		for(int i = 0; i < reds.length; i++) {
			// Characters 0 to 3 must be 02a0 and 6 to 9 zero green and blue; 4 and 5 give red, so
			// 02a0ff... gives 255.
			assertEquals("02a0", sent.get(i).substring(0, 4));
			assertEquals("0000", sent.get(i).substring(6, 10));
			reds[i] = Integer.parseInt(sent.get(i).substring(4, 6), 16);
		}
		return reds;
	}

	@Test
	public void holdingLeftDimsAndRightBrightens() throws Exception {
		open(255, 0, 0, 0);
		frames.clear();
		hold(R.id.btn_left, 300);
		int[] down = reds(0);
		// More than three frames in 300 ms of holding, each dimmer than the one before.
		assertTrue(down.length > 3);
		for(int i = 1; i < down.length; i++) {
			assertTrue(down[i] < down[i - 1]);
		}
		// The wheel follows the last red sent, so the screen and the lantern agree.
		assertEquals(Color.rgb(down[down.length - 1], 0, 0), wheel().getColor());
		// After release the count must stop growing: sizes 50 ms and 150 ms after ACTION_UP are
		// equal.
		Thread.sleep(50);
		int released = frames.size();
		Thread.sleep(100);
		assertEquals(released, frames.size());

		// frames is not cleared, so released marks where the brightening frames start.
		hold(R.id.btn_right, 200);
		int[] up = reds(released);
		assertTrue(up.length > 3);
		assertTrue(up[up.length - 1] > down[down.length - 1]);
	}

	@Test
	public void holdingEndsARunningModeFirst() throws Exception {
		open(255, 0, 0, 0);
		click(R.id.btn_mood);
		// drawn once in software, as a phone without the GPU does: a view touched off the UI thread then throws
		ReflectionHelpers.setField(ReflectionHelpers.getField(view(R.id.btn_mood), "mAttachInfo"), "mHardwareAccelerated", false);
		main.getWindow().getDecorView().draw(new Canvas(Bitmap.createBitmap(500, 1000, Bitmap.Config.ARGB_8888)));
		frames.clear();
		hold(R.id.btn_left, 500);

		// With mood running, holding first ends it: the first three frames carry a6 with 01, and
		// A0 frames follow from index 3.
		assertEquals(times3("02a6010000000003"), frames.subList(0, 3));
		assertTrue(reds(3).length > 0);
		assertFalse(view(R.id.btn_mood).isSelected());
	}

	@Test
	public void whiteBarSendsTheWhiteLevel() {
		open(10, 20, 30, 40);
		frames.clear();
		((SeekBar) view(R.id.sb_wdata)).setProgress(200);

		// One frame, white byte c8 = 200, colour bytes unchanged.
		assertEquals(Arrays.asList("02a00a141ec80003"), frames);
	}

	@Test
	public void leaveSavesDisconnectsAndCloses() {
		open(255, 255, 255, 255);
		// Blue preset then white 7 give 0,0,255,7, which leaving must store.
		click(R.id.btn_color4);
		((SeekBar) view(R.id.sb_wdata)).setProgress(7);
		click(R.id.btn_titlebar_left);
		// Advances the clock 300 ms so delayed work after the click runs before the checks.
		ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);

		assertEquals("0,0,255,7", saved(ADDRESS, "red_color || ',' || green_color || ',' || blue_color || ',' || white_value"));
		// Leaving clears the address and marks the drop as the user's, so ScanTest's reconnect
		// does not follow.
		assertNull(UartService.device_address);
		assertTrue(UartService.disconnectedByUser);
		assertTrue(main.isFinishing());
	}

	@Test
	public void settingsEndsTheModesAndOpensSetting() {
		open(255, 255, 255, 255);
		click(R.id.btn_sos);
		frames.clear();
		click(R.id.btn_titlebar_right);

		// Opening settings sends the end frame of all three modes, a7, a6 and a5 with 01, each
		// three times, though only SOS was running.
		assertEquals(times3("02a7010000000003", "02a6010000000003", "02a5010000000003"), frames);
		assertFalse(view(R.id.btn_sos).isSelected());
		assertEquals(Setting.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}
}
