package kr.co.renviren.toi;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.util.UUID;

/**
 * Toi APP UartService
 * Bluetooth LE link to the lantern over the Nordic UART Service: frames are written to RX, the
 * lantern notifies on TX. Every change of the link is broadcast through LocalBroadcastManager.
 */
public class UartService extends Service {
	public final static String TAG = "UartService";

	public final static UUID RX_SERVICE_UUID = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
	public final static UUID RX_CHAR_UUID = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
	public final static UUID TX_CHAR_UUID = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
	public final static UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	// The connected lantern and its saved row, shared by Scan, Main and Setting
	public static String device_address, device_name;
	public static int red_color, green_color, blue_color, white_value, alert_flag, timer_flag, timer_time;
	public static boolean disconnectedByUser = false;

	/**
	 * BluetoothProfile's 0 disconnected, 1 connecting and 2 connected, then 3 ready (TX
	 * notifications on, RX can be written).
	 */
	int mConnectionState = BluetoothProfile.STATE_DISCONNECTED;

	private BluetoothAdapter mBluetoothAdapter = null;
	private BluetoothGatt mBluetoothGatt = null;

	private final IBinder mBinder = new LocalBinder();

	public class LocalBinder extends Binder {
		UartService getService() {
			return UartService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	/**
	 * Takes the Bluetooth adapter; false where the phone has none.
	 */
	public boolean initialize() {
		BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		if(manager != null) {
			mBluetoothAdapter = manager.getAdapter();
		}
		return mBluetoothAdapter != null;
	}

	/**
	 * Connects over GATT to the lantern at address and keeps the address in device_address. The
	 * link to the same lantern is reused, as after a drop.
	 */
	public boolean connect(String address) {
		Log.e(TAG, "connect : address=" + address);
		if(mBluetoothAdapter == null || address == null) {
			return false;
		}
		device_address = address;
		mConnectionState = BluetoothProfile.STATE_CONNECTING;

		if(mBluetoothGatt != null && address.equals(mBluetoothGatt.getDevice().getAddress())) {
			return mBluetoothGatt.connect();
		}
		close();
		mBluetoothGatt = mBluetoothAdapter.getRemoteDevice(address).connectGatt(this, false, mGattCallback);
		return true;
	}

	public void disconnect() {
		if(mBluetoothGatt != null) {
			mBluetoothGatt.disconnect();
		}
	}

	public void close() {
		if(mBluetoothGatt != null) {
			mBluetoothGatt.close();
			mBluetoothGatt = null;
		}
	}

	/**
	 * Writes one frame to the lantern's RX characteristic; dropped while no UART has been found.
	 */
	public void writeRXCharacteristic(byte[] value) {
		BluetoothGattService service = mBluetoothGatt == null ? null : mBluetoothGatt.getService(RX_SERVICE_UUID);
		BluetoothGattCharacteristic rxChar = service == null ? null : service.getCharacteristic(RX_CHAR_UUID);
		if(rxChar == null) {
			Log.e(TAG, "writeRXCharacteristic : no RX characteristic");
			return;
		}
		rxChar.setValue(value);
		mBluetoothGatt.writeCharacteristic(rxChar);
	}

	private void broadcastUpdate(String action) {
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action));
	}

	/**
	 * Turns on TX notifications; the link is ready once the lantern has taken the descriptor.
	 */
	private void enableTXNotification(BluetoothGatt gatt) {
		BluetoothGattService service = gatt.getService(RX_SERVICE_UUID);
		BluetoothGattCharacteristic txChar = service == null ? null : service.getCharacteristic(TX_CHAR_UUID);
		BluetoothGattDescriptor descriptor = txChar == null ? null : txChar.getDescriptor(CCCD);
		if(descriptor == null || service.getCharacteristic(RX_CHAR_UUID) == null
				|| !gatt.setCharacteristicNotification(txChar, true)) {
			broadcastUpdate("kr.co.renviren.toi.DEVICE_DOES_NOT_SUPPORT_UART");
			return;
		}
		descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
		gatt.writeDescriptor(descriptor);
	}

	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			if(newState == BluetoothProfile.STATE_CONNECTED) {
				mConnectionState = BluetoothProfile.STATE_CONNECTED;
				broadcastUpdate("kr.co.renviren.toi.ACTION_GATT_CONNECTED");
				gatt.discoverServices();
			}
			else if(newState == BluetoothProfile.STATE_DISCONNECTED) {
				mConnectionState = BluetoothProfile.STATE_DISCONNECTED;
				broadcastUpdate("kr.co.renviren.toi.ACTION_GATT_DISCONNECTED");
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			if(status == BluetoothGatt.GATT_SUCCESS) {
				broadcastUpdate("kr.co.renviren.toi.ACTION_GATT_SERVICES_DISCOVERED");
				enableTXNotification(gatt);
			}
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			if(status == BluetoothGatt.GATT_SUCCESS && CCCD.equals(descriptor.getUuid())) {
				mConnectionState = 3;
				broadcastUpdate("kr.co.renviren.toi.ACTION_GATT_STATE_READY");
			}
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			if(TX_CHAR_UUID.equals(characteristic.getUuid())) {
				Intent intent = new Intent("kr.co.renviren.toi.ACTION_DATA_AVAILABLE");
				intent.putExtra("kr.co.renviren.toi.EXTRA_DATA", characteristic.getValue());
				LocalBroadcastManager.getInstance(UartService.this).sendBroadcast(intent);
			}
		}
	};
}
