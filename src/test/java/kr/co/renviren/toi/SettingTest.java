/*
 * Exercises the Setting screen under Robolectric against the lantern row and connection that the
 * inherited helpers set up. Each test first calls open, which fills UartService's static fields
 * and then builds the activity. It then drives checkboxes, fields and buttons, and checks both the
 * values stored for the address and the frames list of what was sent. Battery checking, closing
 * and MyToast's layout are checked last.
 */
package kr.co.renviren.toi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

public class SettingTest extends LanternTest {
	Setting setting;

	/** Setting opened from Main, which has read the lantern's row into UartService. */
	void open(int timerFlag, int timerTime, int alertFlag, String name) {
		save(ADDRESS, name, 255, 255, 255, 255);
		connected(ADDRESS);
		// The activity is built only after these are set, and the first test shows its controls
		// take these values during setup.
		UartService.timer_flag = timerFlag;
		UartService.timer_time = timerTime;
		UartService.alert_flag = alertFlag;
		UartService.device_name = name;
		setting = Robolectric.buildActivity(Setting.class).setup().get();
		idle();
	}

	View view(int id) {
		return setting.findViewById(id);
	}

	String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	void setMinutes(String minutes) {
		((EditText) view(R.id.edt_min)).setText(minutes);
		view(R.id.btn_offtimer_set).performClick();
	}

	@Test
	public void openShowsTimerAlertAndNameAndSendsNothing() {
		open(1, 7, 1, "Camp");

		assertTrue(((CheckBox) view(R.id.chk_offtimer)).isChecked());
		assertEquals("7", text(R.id.edt_min));
		assertTrue(((CheckBox) view(R.id.chk_alert)).isChecked());
		assertEquals("Camp", text(R.id.edt_name));
		assertTrue(frames.isEmpty());
	}

	@Test
	public void offTimerIsStoredAndSent() {
		open(0, 7, 0, "Toi");
		((CheckBox) view(R.id.chk_offtimer)).setChecked(true);
		assertEquals("1", saved(ADDRESS, "timer_flag"));
		((CheckBox) view(R.id.chk_offtimer)).setChecked(false);
		assertEquals("0", saved(ADDRESS, "timer_flag"));

		assertEquals(Arrays.asList("02a2070000000003", "02a2000000000003"), frames);
	}

	@Test
	public void minutesEmptyZeroOrTooLongBecomeOneAndAreSentWhileOn() {
		open(1, 7, 0, "Toi");
		// Empty, zero and an eleven-digit value all fall back to 1, while 45 is kept as typed.
		setMinutes("");
		assertEquals("1", text(R.id.edt_min));
		setMinutes("0");
		assertEquals("1", saved(ADDRESS, "timer_time"));
		setMinutes("45");
		assertEquals("45", saved(ADDRESS, "timer_time"));
		setMinutes("99999999999");
		assertEquals("1", text(R.id.edt_min));

		// Each of the four calls sends one frame while the timer is on, and the three that fell
		// back to 1 are identical.
		assertEquals(Arrays.asList("02a2010000000003", "02a2010000000003", "02a22d0000000003", "02a2010000000003"), frames);
	}

	@Test
	public void minutesAreOnlyStoredWhileTheTimerIsOff() {
		open(0, 7, 0, "Toi");
		setMinutes("30");

		assertEquals("30", saved(ADDRESS, "timer_time"));
		// With the timer off, the minutes are saved but nothing is sent.
		assertTrue(frames.isEmpty());
	}

	@Test
	public void alertIsStored() {
		open(0, 7, 0, "Toi");
		((CheckBox) view(R.id.chk_alert)).setChecked(true);

		assertEquals("1", saved(ADDRESS, "alert_flag"));
		// The alert setting is stored but never sent.
		assertTrue(frames.isEmpty());
	}

	@Test
	public void nameIsStoredTrimmedAndScanListsIt() {
		open(0, 7, 0, "Toi");
		((EditText) view(R.id.edt_name)).setText("  Tent  ");
		view(R.id.btn_name_set).performClick();
		assertEquals("Tent", saved(ADDRESS, "device_name"));

		// A fresh Scan screen lists the saved name, so the trimmed value reaches the stored row it
		// reads.
		Scan scan = Robolectric.buildActivity(Scan.class).setup().get();
		ListView list = (ListView) scan.findViewById(R.id.lanternlist);
		assertEquals("Tent", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.txt_name)).getText().toString());
	}

	@Test
	public void batteryCheckSendsA1AndCountsDownWhileLeavingIsBlocked() {
		open(0, 7, 0, "Toi");
		view(R.id.btn_battery_check).performClick();
		idle();
		// One click sends the same frame three times.
		assertEquals(Arrays.asList("02a1000000000003", "02a1000000000003", "02a1000000000003"), frames);

		// The countdown runs from 5 to 1, one step per second of main-looper time, and while it
		// runs both back and the title-bar left button are ignored.
		for(int count = 5; count >= 1; count--) {
			assertEquals(String.valueOf(count), text(R.id.txt_battery_check_time));
			setting.onBackPressed();
			view(R.id.btn_titlebar_left).performClick();
			assertFalse(setting.isFinishing());
			ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		}
		// After the last second the countdown text is cleared and the left button is shown again,
		// so back closes the screen.
		assertEquals("", text(R.id.txt_battery_check_time));
		assertEquals(View.VISIBLE, view(R.id.btn_titlebar_left).getVisibility());
		setting.onBackPressed();
		assertTrue(setting.isFinishing());
	}

	@Test
	public void backOrTitleLeftCloses() {
		open(0, 7, 0, "Toi");
		view(R.id.btn_titlebar_left).performClick();
		assertTrue(setting.isFinishing());

		// This second activity is built without calling open, so it reuses whatever UartService
		// state the first one left.
		setting = Robolectric.buildActivity(Setting.class).setup().get();
		setting.onBackPressed();
		assertTrue(setting.isFinishing());
	}

	@Test
	public void myToastShowsItsMessageCentred() {
		// MyToast needs only the application, so no Setting screen is involved.
		new MyToast(app).showToast("Saved", Toast.LENGTH_SHORT);

		Toast toast = ShadowToast.getLatestToast();
		assertEquals("Saved", ((TextView) toast.getView().findViewById(R.id.txt_msg)).getText().toString());
		assertEquals(Gravity.CENTER_VERTICAL, toast.getGravity());
	}
}
