/*
 * Tests Scan, the first screen: listing saved lanterns, checking Bluetooth at start, adding and
 * deleting lanterns, connecting to one and quitting. Rows are saved before Scan opens, since Scan
 * lists them when it starts. Connecting runs through the same shadow lantern as MainTest, so the
 * frames Scan sends once the link is ready are read from frames, and the activity Scan starts next
 * from Scan's shadow. The reconnect test relies on UartService.disconnectedByUser, which
 * LanternTest resets before each test.
 */
package kr.co.renviren.toi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanResult;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowLooper;

public class ScanTest extends LanternTest {
	ActivityController<Scan> controller;
	Scan scan;

	void open() {
		// setup() runs Scan through to resumed; create() below stops after onCreate.
		controller = Robolectric.buildActivity(Scan.class).setup();
		scan = controller.get();
		idle();
	}

	/** Android starts no screen that finished while it was being created. */
	void create() {
		// Only onCreate runs, so a Scan that finishes there is checked without start and resume.
		controller = Robolectric.buildActivity(Scan.class).create();
		scan = controller.get();
		idle();
	}

	ListView list() {
		return (ListView) scan.findViewById(R.id.lanternlist);
	}

	String nameAt(int position) {
		ListView list = list();
		// Builds the row view from the list's adapter, so any position can be read, not only
		// laid-out children.
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.txt_name)).getText().toString();
	}

	void tapRow(int position) {
		ListView list = list();
		// performItemClick runs Scan's item-click listener as a tap on that row would.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getItemIdAtPosition(position));
	}

	/** A saved lantern, tapped in the list. */
	BluetoothDevice tapSavedLantern(boolean uart) {
		save(ADDRESS, "Toi", 255, 255, 255, 255);
		open();
		BluetoothDevice device = lantern(ADDRESS, uart);
		tapRow(0);
		return device;
	}

	void advertise(BluetoothDevice device) {
		// Adds the device as an LE scan result with RSSI -50; the add test advertises before
		// pressing add.
		shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, null, -50, 0));
	}

	@Test
	public void startListsSavedLanternsAndBindsTheService() {
		save(ADDRESS, "Toi", 255, 255, 255, 255);
		save("C0:FF:EE:00:00:02", "Tent", 255, 255, 255, 255);
		// Location is denied, so Scan must ask for it at start, which the permission check below
		// reads.
		shadowOf(app).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
		open();

		assertEquals(2, list().getCount());
		assertEquals("Toi", nameAt(0));
		assertEquals("Tent", nameAt(1));
		assertEquals(UartService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		// The same instance LanternTest registered as the bound service.
		assertTrue(Scan.mUartService == service);
		assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION,
				shadowOf(scan).getLastRequestedPermission().requestedPermissions[0]);
		assertFalse(scan.isFinishing());
	}

	@Test
	public void startClosesWithoutBluetoothLeOrAdapter() {
		// Each case builds a new Scan: the first lacks the LE feature, the second any adapter.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
		create();
		assertTrue(scan.isFinishing());

		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		create();
		assertTrue(scan.isFinishing());
	}

	@Test
	public void bluetoothOffAsksToTurnItOnAndRefusalCloses() {
		shadowOf(adapter).setEnabled(false);
		open();

		// Scan asks through startActivityForResult; answering RESULT_CANCELED below is the user's
		// refusal.
		Intent ask = shadowOf(scan).getNextStartedActivityForResult().intent;
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.getAction());
		assertFalse(scan.isFinishing());
		shadowOf(scan).receiveResult(ask, Activity.RESULT_CANCELED, null);
		assertTrue(scan.isFinishing());
	}

	@Test
	public void addStoresEachNewSmartLanternOnce() {
		save(ADDRESS, "Toi", 255, 255, 255, 255);
		open();
		// ADDRESS is already saved, so of the three results only the second lantern is new; the
		// third has a name other than the product's.
		advertise(lantern(ADDRESS, true));
		advertise(lantern("C0:FF:EE:00:00:02", true));
		BluetoothDevice other = adapter.getRemoteDevice("C0:FF:EE:00:00:03");
		shadowOf(other).setName("Headset");
		advertise(other);

		scan.findViewById(R.id.btn_add).performClick();

		assertEquals(2, list().getCount());
		// The new lantern is listed second as Toi and stored with 255 for each colour and white
		// and timer_time 1; the headset gets no row.
		assertEquals("Toi", nameAt(1));
		assertEquals("255,255,255,255,1", saved("C0:FF:EE:00:00:02", "red_color || ',' || green_color || ',' || blue_color || ',' || white_value || ',' || timer_time"));
		assertNull(saved("C0:FF:EE:00:00:03", "device_name"));
	}

	@Test
	public void addScansForTwoSecondsAndASecondPressStops() {
		open();
		View add = scan.findViewById(R.id.btn_add);
		add.performClick();
		// One active scan after the first press; two seconds later Scan has stopped it by itself.
		assertEquals(1, shadowOf(adapter.getBluetoothLeScanner()).getActiveScans().size());
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		assertEquals(0, shadowOf(adapter.getBluetoothLeScanner()).getActiveScans().size());

		// Press to start, press again to stop, leaving no scan running.
		add.performClick();
		add.performClick();
		assertEquals(0, shadowOf(adapter.getBluetoothLeScanner()).getActiveScans().size());
	}

	@Test
	public void deleteRemovesTheLantern() {
		save(ADDRESS, "Toi", 255, 255, 255, 255);
		save("C0:FF:EE:00:00:02", "Tent", 255, 255, 255, 255);
		open();
		ListView list = list();
		// getChildAt works because setup() laid out the list; row 0 is the first lantern saved.
		list.getChildAt(0).findViewById(R.id.btn_delete).performClick();

		assertEquals(1, list().getCount());
		assertEquals("Tent", nameAt(0));
		assertNull(saved(ADDRESS, "device_name"));
	}

	@Test
	public void connectClearsTheModesAndOpensMain() {
		BluetoothDevice device = tapSavedLantern(true);
		assertEquals(View.VISIBLE, scan.findViewById(R.id.img_loading).getVisibility());

		link(device, BluetoothProfile.STATE_CONNECTED);

		// Ready state 3 after connect, discovery and the descriptor write.
		assertEquals(3, service.mConnectionState);
		assertEquals(ADDRESS, UartService.device_address);
		// Before Main opens, Scan ends all three modes, then sends a0 with ff ff ff and 00, each
		// three times.
		assertEquals(times3("02a7010000000003", "02a6010000000003", "02a5010000000003", "02a0ffffff000003"), frames);
		assertEquals(Main.class.getName(), shadowOf(scan).getNextStartedActivity().getComponent().getClassName());
		assertEquals(View.INVISIBLE, scan.findViewById(R.id.img_loading).getVisibility());
	}

	@Test
	public void connectNotReadyInFiveSecondsStopsTheAnimation() {
		tapSavedLantern(true);
		// Five seconds pass with the link never up: the animation stops and nothing is opened.
		ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);

		assertEquals(View.INVISIBLE, scan.findViewById(R.id.img_loading).getVisibility());
		assertNull(shadowOf(scan).getNextStartedActivity());
	}

	@Test
	public void lanternWithoutUartIsDisconnected() {
		// Without the UART service Scan is expected to close its GATT link and stay.
		BluetoothDevice device = tapSavedLantern(false);
		link(device, BluetoothProfile.STATE_CONNECTED);

		assertTrue(shadowOf(shadowOf(device).getBluetoothGatts().get(0)).isClosed());
		assertNull(shadowOf(scan).getNextStartedActivity());
	}

	@Test
	public void droppedLinkIsConnectedAgainUnlessTheUserLeft() {
		BluetoothDevice device = tapSavedLantern(true);
		link(device, BluetoothProfile.STATE_CONNECTED);

		// A drop the user did not cause is followed by a new connection, so the state is back at 3
		// once the looper has run.
		link(device, BluetoothProfile.STATE_DISCONNECTED);
		idle();
		assertEquals(3, service.mConnectionState);

		// With the flag set the same drop leaves the state at 0.
		UartService.disconnectedByUser = true;
		link(device, BluetoothProfile.STATE_DISCONNECTED);
		idle();
		assertEquals(0, service.mConnectionState);
	}

	@Test
	public void quitAsksAndYesClosesAndStopsTheService() {
		BluetoothDevice device = tapSavedLantern(true);
		link(device, BluetoothProfile.STATE_CONNECTED);

		// Back asks before quitting; the positive button confirms.
		scan.onBackPressed();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("App Quit", shadowOf(dialog).getTitle().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(scan.isFinishing());

		// Destroying the finished Scan disconnects the link, stops UartService and clears
		// Scan.mUartService.
		controller.pause().stop().destroy();
		assertFalse(shadowOf(shadowOf(device).getBluetoothGatts().get(0)).isConnected());
		assertTrue(shadowOf(service).isStoppedBySelf());
		assertNull(Scan.mUartService);
	}
}
