/*
 * Base fixture for the Robolectric tests of Scan and Main: each test starts from a phone with
 * Bluetooth LE on, location permission granted and one UartService whose binder is what
 * bindService hands out. The helpers build state in order: save writes a tb_lantern row through
 * ProductDBHelper, lantern makes a shadow device whose GATT link offers a service and logs RX
 * writes, link raises or drops that link, and connected chains these into a ready link with an
 * empty frame log. Static fields on Scan, UartService and LocalBroadcastManager outlive a test, so
 * phone resets them first.
 */
package kr.co.renviren.toi;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.util.ReflectionHelpers;

/**
 * A phone with Bluetooth LE switched on and UartService bound as Android binds it. Robolectric's
 * Bluetooth shadows play the lantern; every frame written to its RX is kept in frames, as hex.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class LanternTest {
	/**
	 * Default lantern address; tests that need a second lantern use one with a different last
	 * byte.
	 */
	static final String ADDRESS = "C0:FF:EE:00:00:01";

	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Frames in the order the lantern received them; since() slices it by index, so a mark taken
	 * before frames.clear() no longer points at the same frame.
	 */
	final List<String> frames = new CopyOnWriteArrayList<>();
	BluetoothAdapter adapter;
	UartService service;

	@Before
	public void phone() {
		// On by default because ScanTest switches this feature off to see Scan close at start.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		shadowOf(adapter).setEnabled(true);
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
		// setupService runs onCreate on a real UartService; registering its binder below makes
		// bindService hand back this same instance, which ScanTest checks through
		// Scan.mUartService.
		service = Robolectric.setupService(UartService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, UartService.class), service.onBind(null));
		// static, so kept from the test before
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		// These statics persist between tests, so each test starts with no service, no address and
		// a link the user has not left.
		Scan.mUartService = null;
		UartService.device_address = null;
		UartService.disconnectedByUser = false;
	}

	/**
	 * Runs the tasks due now on the main looper, such as pending local broadcasts; tasks posted
	 * with a delay wait until a test advances the clock with ShadowLooper.idleMainLooper.
	 */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Saves a lantern as Scan's "+" does, with the given colour and white level. */
	void save(String address, String name, int red, int green, int blue, int white) {
		// Alert and timer are off and timer_time is 1, the same values ScanTest expects Scan's add
		// to store.
		ContentValues row = new ContentValues();
		row.put("device_address", address);
		row.put("device_name", name);
		row.put("red_color", red);
		row.put("green_color", green);
		row.put("blue_color", blue);
		row.put("white_value", white);
		row.put("alert_flag", 0);
		row.put("timer_flag", 0);
		row.put("timer_time", 1);
		ProductDBHelper helper = new ProductDBHelper(app);
		helper.getWritableDatabase().insert("tb_lantern", null, row);
		helper.close();
	}

	/** One column of the lantern's saved row. */
	String saved(String address, String column) {
		ProductDBHelper helper = new ProductDBHelper(app);
		// column is pasted into the SQL, so a caller can pass an expression such as red_color ||
		// ',' || green_color to read several columns as one comma-joined string; the address is
		// bound as a parameter.
		Cursor c = helper.getReadableDatabase().rawQuery("SELECT " + column + " FROM tb_lantern WHERE device_address = ?", new String[] { address });
		// null when no row has that address, which the delete and add tests use to show a row is
		// absent.
		String value = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		helper.close();
		return value;
	}

	/** A lantern that advertises as Smart_Lantern, with the Nordic UART or without it. */
	BluetoothDevice lantern(String address, boolean uart) {
		BluetoothDevice device = adapter.getRemoteDevice(address);
		// Named Scan.PRODUCT_NAME so Scan's add counts it; ScanTest's "Headset" device shows other
		// names are skipped.
		shadowOf(device).setName(Scan.PRODUCT_NAME);
		// Without uart only the service UUID changes, so UartService finds no RX service and
		// reports the lantern as lacking UART.
		BluetoothGattService gattService = new BluetoothGattService(uart ? UartService.RX_SERVICE_UUID
				: UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
		BluetoothGattCharacteristic tx = new BluetoothGattCharacteristic(UartService.TX_CHAR_UUID,
				BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
		// The CCCD descriptor lets enableTXNotification write it; the successful write then sets
		// mConnectionState to 3.
		tx.addDescriptor(new BluetoothGattDescriptor(UartService.CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
		gattService.addCharacteristic(tx);
		gattService.addCharacteristic(new BluetoothGattCharacteristic(UartService.RX_CHAR_UUID,
				BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE));
		// Runs when the app calls connectGatt, giving each new BluetoothGatt the lantern's service
		// and wrapping the app's callback.
		shadowOf(device).setGattConnectionInterceptor(gatt -> {
			ShadowBluetoothGatt link = shadowOf(gatt);
			link.addDiscoverableService(gattService);
			// Lets setCharacteristicNotification on TX succeed on this link.
			link.allowCharacteristicNotification(tx);
			BluetoothGattCallback appCallback = link.getGattCallback();
			// Connection, discovery and descriptor callbacks go on to the app's callback; each RX
			// write is appended to frames as hex.
			link.setGattCallback(new BluetoothGattCallback() {
				public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
					appCallback.onConnectionStateChange(g, status, newState);
				}
				public void onServicesDiscovered(BluetoothGatt g, int status) {
					appCallback.onServicesDiscovered(g, status);
				}
				public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
					appCallback.onDescriptorWrite(g, d, status);
				}
				public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
					frames.add(Convert.byteArrayToHex(c.getValue()));
				}
			});
		});
		return device;
	}

	/** The lantern's link comes up (or drops) on the lantern's side. */
	static void link(BluetoothDevice device, int state) {
		// After STATE_CONNECTED the app's callback starts discovery, and idle() runs what that
		// queues, so connected() finds the link at state 3.
		shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, state);
		idle();
	}

	/** The bound service connected to a lantern as Scan leaves it when Main opens. */
	void connected(String address) {
		// Needed first: connect returns false while the service has no adapter.
		service.initialize();
		// Puts the service where Scan keeps it after binding.
		Scan.mUartService = service;
		BluetoothDevice device = lantern(address, true);
		service.connect(address);
		link(device, BluetoothProfile.STATE_CONNECTED);
		// 3 is the ready state, reached only after the TX descriptor write succeeded.
		assertTrue(service.mConnectionState == 3);
		// Frames from setting up the link are dropped, so a test sees only what it causes.
		frames.clear();
	}

	/** Each frame sent three times, in turn. */
	static List<String> times3(String... each) {
		// Example: times3("a", "b") gives a, a, a, b, b, b, the order the writes are expected in.
		List<String> sent = new ArrayList<>();
		for(String frame : each) {
			sent.addAll(Arrays.asList(frame, frame, frame));
		}
		return sent;
	}

	/** The frames written since the mark, oldest first. */
	List<String> since(int mark) {
		// Copied, since a subList view of frames would not stay valid as later frames arrive.
		return new ArrayList<>(frames.subList(mark, frames.size()));
	}
}
