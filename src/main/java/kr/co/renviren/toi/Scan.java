/*
 * Scans for Bluetooth LE devices advertising PRODUCT_NAME, saves each new address in the
 * tb_lantern SQLite table and lists the stored rows; tapping a row asks the bound UartService to
 * connect. onCreate opens the database, starts and binds UartService and registers a local
 * broadcast receiver, and onResume rebuilds the list from the table. The add button toggles a
 * timed scan whose callback inserts matches through addLantern. When the service broadcasts
 * ACTION_GATT_STATE_READY, the receiver cancels pending timers, sends reset packets and opens
 * Main. The row arrays filled by the adapter's bindView are indexed by list position in
 * onItemClick and deleteLantern.
 */
package kr.co.renviren.toi;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.StrictMode;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * Toi APP Scan class
 * Scan Toi BLE devices and list them on ListView
 * When a device is clicked, UartService.connect() is called to connect and move to Main when connected
 */
public class Scan extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {
	public final static String TAG = "Scan";

	/**
	 * Scan length in milliseconds: startScan posts stopScan after this delay, so one press of the
	 * add button scans for at most 2 seconds unless pressed again.
	 */
	private final static long SCAN_PERIOD = 2000;
	/**
	 * Delay in milliseconds after a row tap before the loading animation is hidden if the service
	 * has not reached state 3.
	 */
	private final static long CONNECT_PERIOD = 5000;

	private BluetoothManager mBluetoothManager = null;
	private BluetoothAdapter mBluetoothAdapter = null;
	private BluetoothLeScanner mBluetoothScanner = null;
	private Handler mScanHandler = null;
	private Handler mConnectHandler = null;
	/**
	 * True between startScan and stopScan; onClick reads it to decide whether the add button
	 * starts or stops a scan.
	 */
	private boolean mScanning;

	MyCustomAdapter mMyAdapter = null;

	Button mBtn_Titlebar_Left, mBtn_Titlebar_Right;
	Button mBtn_Add;

	ListView mLv_Lantern;
	Cursor mCursor;
	/**
	 * Both arrays are sized to the row count by updatelist and filled one entry per row as
	 * bindView runs, so an entry stays null until its row has been bound.
	 */
	private String[] mDevice_Name, mDevice_Address;

	ImageView mImg_Loading;
	/**
	 * isLoading guards mAni_Loading, which exists only once startLoading has run; isAdding makes
	 * processResult ignore further matches until addLantern has finished.
	 */
	Boolean isLoading = false;
	Boolean isAdding = false;
	AnimationDrawable mAni_Loading;

	SQLiteDatabase mDB;
	ProductDBHelper mHelper;

	// Constants
	public final static String PRODUCT_NAME = "Smart_Lantern";

	// Variable for Lantern Control
	byte[] sendBuffer = new byte[8];

	private static final int REQUEST_ENABLE_BT = 2;
	/**
	 * Static so other activities can reach the same service; it is set when the bind completes and
	 * cleared on disconnect and in onDestroy.
	 */
	public static UartService mUartService = null;

	/**
	 * Missing entries are requested under request code 100, which onRequestPermissionsResult
	 * checks.
	 */
	String permissions[] = { Manifest.permission.ACCESS_COARSE_LOCATION };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.e(TAG, "onCreate");

		// requestWindowFeature must run before setContentView, and the custom title layout can
		// only be set after it.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.scan);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.window_title);

		// log policy violations
		setStrictMode();

		// check permission
		checkPermissions();

		// open database
		openDB();
		createDB();

		initService();

		// Use this check to determine whether BLE is supported on the device. Then you can selectively disable BLE-related features.
		if(!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)){
			// Devices without BLE support end the activity.
			finish();
		}

		mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		mBluetoothAdapter = mBluetoothManager.getAdapter();
		if(mBluetoothAdapter==null){
			finish();
			return;
		}

		// The scanner can be null while Bluetooth is off; startScan fetches it again.
		mBluetoothScanner = mBluetoothAdapter.getBluetoothLeScanner();

		if(!mBluetoothAdapter.isEnabled()){
			Log.e(TAG, "onCreate - BT not enabled yet");
			Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			// The user's answer arrives in onActivityResult, where anything but RESULT_OK finishes
			// the activity.
			startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
		}
		else{
			Log.e(TAG, "BT enabled");
		}

		mBtn_Titlebar_Left = (Button)findViewById(R.id.btn_titlebar_left);
		mBtn_Titlebar_Left.setOnClickListener(this);
		mBtn_Titlebar_Left.setVisibility(View.INVISIBLE);
		mBtn_Titlebar_Right = (Button)findViewById(R.id.btn_titlebar_right);
		mBtn_Titlebar_Right.setOnClickListener(this);
		mBtn_Titlebar_Right.setBackgroundResource(R.drawable.ic_manual);
		mBtn_Titlebar_Right.setEnabled(false);

		mLv_Lantern = (ListView)findViewById(R.id.lanternlist);
		mLv_Lantern.setDivider(new ColorDrawable(Color.TRANSPARENT));
		mLv_Lantern.setDividerHeight(3);
		mLv_Lantern.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
		mLv_Lantern.setOnItemClickListener(this);

		mBtn_Add = (Button)findViewById(R.id.btn_add);
		mBtn_Add.setOnClickListener(this);

		mImg_Loading = (ImageView)findViewById(R.id.img_loading);
	}

	private void setStrictMode() {
		StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
				.detectAll()
				.penaltyLog()
				.build());

		StrictMode.setVmPolicy(
				new StrictMode.VmPolicy.Builder()
						.detectAll()
						.penaltyLog()
						.build());
	}

	/**
	 * Returns true when every permission is already granted; otherwise it starts a request and
	 * returns false, and the answer arrives asynchronously.
	 */
	private boolean checkPermissions() {
		int result;
		List<String> listPermissionsNeeded = new ArrayList<>();
		for (String p:permissions) {
			result = ContextCompat.checkSelfPermission(this, p);
			if (result != PackageManager.PERMISSION_GRANTED) {
				listPermissionsNeeded.add(p);
			}
		}
		if (!listPermissionsNeeded.isEmpty()) {
			ActivityCompat.requestPermissions(this, listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]),100);
			return false;
		}
		return true;
	}

	@SuppressLint("Override")
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only the first result is read because the request holds a single permission; a grant is
		// only logged.
		if(requestCode == 100 && grantResults.length > 0) {
			if(grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				Log.e(TAG, "ACCESS_COARSE_LOCATION granted");
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode) {
		case REQUEST_ENABLE_BT:
			if (resultCode != Activity.RESULT_OK) {
				Log.d(TAG, "BT not enabled");
				finish();
			}
			break;
		default:
			Log.e(TAG, "wrong request code");
			break;
		}
	}

	/**
	 * 데이터베이스 오픈
	 */
	private void openDB() {
		mHelper = new ProductDBHelper(this);
		mDB = mHelper.getReadableDatabase();
	}

	private void createDB() {
	}

	/**
	 * 데이터베이스 닫기
	 */
	private void closeDB() {
		// Closes the cursor first, then the database, then the helper that opened it.
		if(mCursor!=null) {
			mCursor.close();
		}
		if(mDB!=null) {
			mDB.close();
		}
		if(mHelper!=null) {
			mHelper.close();
		}
	}

	/**
	 * The service is both started and bound, so it keeps running when unbound until onDestroy
	 * calls stopSelf; the receiver registered here is unregistered in onDestroy.
	 */
	private void initService() {
		Intent bindIntent = new Intent(this, UartService.class);
		startService(bindIntent);
		bindService(bindIntent, mUartServiceConnection, Context.BIND_AUTO_CREATE);
		LocalBroadcastManager.getInstance(this).registerReceiver(UARTStatusChangeReceiver, makeGattUpdateIntentFilter());
	}

	private ServiceConnection mUartServiceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder rawBinder) {
			// A failed initialize ends the activity, because no connection could be made.
			mUartService = ((UartService.LocalBinder) rawBinder).getService();
			Log.d(TAG, "onServiceConnected mUartService= " + mUartService);
			if (!mUartService.initialize()) {
				Log.e(TAG, "Unable to initialize Bluetooth");
				finish();
			}
		}
		public void onServiceDisconnected(ComponentName classname) {
			mUartService = null;
		}
	};

	private final BroadcastReceiver UARTStatusChangeReceiver = new BroadcastReceiver() {
		// Each action is tested on its own, so only the branch matching the received action runs.
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (action.equals("kr.co.renviren.toi.ACTION_GATT_CONNECTED")) {
				Log.e(TAG, "ACTION_GATT_CONNECTED");
			}

			if (action.equals("kr.co.renviren.toi.ACTION_GATT_DISCONNECTED")) {
				Log.e(TAG, "ACTION_GATT_DISCONNECTED");
				// A disconnect not requested by the user triggers an immediate reconnect to the
				// last address the service stored.
				if(!UartService.disconnectedByUser) {
					mUartService.connect(UartService.device_address);
				}
			}

			if (action.equals("kr.co.renviren.toi.ACTION_GATT_SERVICES_DISCOVERED")) {
				Log.e(TAG, "ACTION_GATT_SERVICES_DISCOVERED");
			}

			if (action.equals("kr.co.renviren.toi.ACTION_GATT_STATE_READY")) {
				Log.e(TAG, "ACTION_GATT_STATE_READY");

				// Removing both handlers' callbacks keeps the connect timeout and any pending scan
				// stop from firing after Main starts.
				stopLoading();

				if(mConnectHandler !=null) {
					mConnectHandler.removeCallbacksAndMessages(null);
				}
				if(mScanHandler !=null) {
					mScanHandler.removeCallbacksAndMessages(null);
				}
				// Reset so that later unexpected disconnects trigger the reconnect above.
				UartService.disconnectedByUser = false;

				// Runs on the main thread before Main opens: 4 packets, each sent 3 times with a
				// 100 ms sleep, delay the start by about 1.2 seconds.
				clearAllButton();

				startActivity(new Intent(Scan.this, Main.class));
			}

			if (action.equals("kr.co.renviren.toi.ACTION_DATA_AVAILABLE")) {
				Log.e(TAG, "ACTION_DATA_AVAILABLE");
			}

			if (action.equals("kr.co.renviren.toi.DEVICE_DOES_NOT_SUPPORT_UART")){
				Log.e(TAG, "DEVICE_DOES_NOT_SUPPORT_UART");
				mUartService.disconnect();
				mUartService.close();
			}
		}
	};

	/**
	 * Only the actions listed here reach UARTStatusChangeReceiver, so each must match the action
	 * strings the service broadcasts.
	 */
	private static IntentFilter makeGattUpdateIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("kr.co.renviren.toi.ACTION_GATT_CONNECTED");
		intentFilter.addAction("kr.co.renviren.toi.ACTION_GATT_DISCONNECTED");
		intentFilter.addAction("kr.co.renviren.toi.ACTION_GATT_SERVICES_DISCOVERED");
		intentFilter.addAction("kr.co.renviren.toi.ACTION_GATT_STATE_READY");
		intentFilter.addAction("kr.co.renviren.toi.ACTION_DATA_AVAILABLE");
		intentFilter.addAction("kr.co.renviren.toi.DEVICE_DOES_NOT_SUPPORT_UART");
		return intentFilter;
	}

	private ScanCallback mScanCallback = new ScanCallback(){
		@Override
		public void onScanResult(int callbackType, ScanResult result) {
			processResult(result);
		}

		@Override
		public void onBatchScanResults(List<ScanResult> results) {
			for(ScanResult result : results){
			}
		}

		@Override
		public void onScanFailed(int errorCode) {}

		// Devices that advertise no name are skipped; only an exact PRODUCT_NAME match is added,
		// and only when no add is already in progress.
		private void processResult(ScanResult result){
			BluetoothDevice device = result.getDevice();
			if(device.getName()!=null) {
				Log.e(TAG, "device address="+device.getAddress()+", device name="+device.getName());
				if(device.getName().equals(PRODUCT_NAME) && !isAdding) {
					isAdding = true;
					addLantern(device.getAddress());
				}
			}
		}
	};

	/**
	 * Start Scanning
	 */
	private void startScan() {
		// the scanner is unavailable until Bluetooth is turned on
		if(mBluetoothScanner == null) {
			mBluetoothScanner = mBluetoothAdapter.getBluetoothLeScanner();
			// Bluetooth is still off, so the scan does not start and mScanning stays false.
			if(mBluetoothScanner == null)
				return;
		}
		mScanning = true;
		mBluetoothScanner.startScan(mScanCallback);

		// A new handler is made for each scan; the posted runnable ends the scan after
		// SCAN_PERIOD.
		mScanHandler = new Handler();
		mScanHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				stopScan();
			}
		}, SCAN_PERIOD);
	}

	/**
	 * Stop Scanning
	 */
	private void stopScan() {
		// Clears the toggle state even when no scanner exists, so the next add press starts a
		// fresh scan.
		mScanning = false;
		if(mBluetoothScanner != null)
			mBluetoothScanner.stopScan(mScanCallback);

		if(mScanHandler != null)
			mScanHandler.removeMessages(0);

	}

	public void onStart() {
		super.onStart();
		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
	}

	public void onResume() {
		super.onResume();
		Log.e(TAG, "onResume");

		// Rebuilding the list on every resume shows rows added or deleted while the activity was
		// away.
		updatelist();
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.e(TAG, "onPause()");
		// Leaving the screen ends any scan in progress.
		stopScan();
	}

	public void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		Log.e(TAG, "onDestroy()");

		// Tear-down order: stop scanning, close the database, cancel timers, disconnect,
		// unregister the receiver, then unbind and stop the service.
		stopScan();
		closeDB();

		if(mConnectHandler !=null) {
			mConnectHandler.removeCallbacksAndMessages(null);
		}
		if(mScanHandler !=null) {
			mScanHandler.removeCallbacksAndMessages(null);
		}

		if(mBluetoothScanner!=null) {
			mBluetoothScanner.stopScan(mScanCallback);
		}

		if (mUartService != null) {
			mUartService.disconnect();
		}
		try {
			// Any exception from unregistering is logged and ignored so the rest of the tear-down
			// still runs.
			LocalBroadcastManager.getInstance(this).unregisterReceiver(UARTStatusChangeReceiver);
		} catch (Exception ignore) {
			Log.e(TAG, ignore.toString());
		}
		if(mUartService !=null) {
			// Unbinds before stopping the service and clearing the static reference.
			unbindService(mUartServiceConnection);
			mUartService.stopSelf();
			mUartService= null;
		}

		super.onDestroy();
	}

	/**
	 * 이전 버튼을 눌렀을 때 종료 다이얼로그 띄우기
	 */
	public void onBackPressed() {
		// Back asks for confirmation; only Yes finishes the activity, No just closes the dialog.
		new AlertDialog.Builder(this)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setTitle("App Quit")
			.setMessage("Are you sure you want to quit Toi ?")
			.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}})
			.setNegativeButton("No", null)
			.show();
	}

	/**
	 * Toast로 메시지 띄우기
	 * @param msg
	 */
	private void showMessage(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Button onClick callback
	 * @param v
	 * @category Callback for buttons
	 */
	public void onClick(View v) {
		// Only the add button is handled; clicks on the title buttons do nothing here.
		switch(v.getId()) {
			case R.id.btn_add:
				if(!mScanning) {
					startScan();
				}
				else {
					stopScan();
				}
				break;
		}
	}

	/**
	 * update listview lantern list by reading db
	 */
	private void updatelist() {
		// store db data to cursor, closing the one it replaces
		if(mCursor != null) {
			// The old cursor is released from activity management before closing so the activity
			// does not later act on a closed cursor.
			stopManagingCursor(mCursor);
			mCursor.close();
		}
		mCursor = null;
		// Column order matters: bindView reads the address from index 1 and the name from index 2.
		String sql="SELECT _id, device_address, device_name, alert_flag, timer_flag, timer_time FROM tb_lantern ";
		mCursor = mDB.rawQuery(sql, null);
		startManagingCursor(mCursor);
		int cnt = mCursor.getCount();
		// Fresh arrays each time so their length matches the new row count; bindView refills them.
		mDevice_Name = new String[cnt];
		mDevice_Address = new String[cnt];

		// set custom adapter
		mMyAdapter = new MyCustomAdapter(this, mCursor);
		mLv_Lantern.setAdapter(mMyAdapter);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		stopScan();
		// The address comes from the array bindView filled for this position.
		String address = mDevice_Address[position];

		// The result is not returned here; progress arrives as broadcasts handled by
		// UARTStatusChangeReceiver.
		mUartService.connect(address);

		startLoading();

		// stop the loading animation if the connection is not ready in time; an earlier tap's check is dropped
		if(mConnectHandler != null) {
			mConnectHandler.removeCallbacksAndMessages(null);
		}
		mConnectHandler = new Handler();
		mConnectHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// If mConnectionState is not 3 after CONNECT_PERIOD, only the animation is hidden;
				// nothing is retried or disconnected.
				if(mUartService.mConnectionState != 3) {
					stopLoading();
				}
			}
		}, CONNECT_PERIOD);
	}

	/**
	 * Start Loading
	 */
	private void startLoading() {
		// The flag is set at once, while runOnUiThread runs the view work immediately on the UI
		// thread or posts it from any other thread.
		isLoading = true;

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mImg_Loading.setVisibility(View.VISIBLE);
				mImg_Loading.setBackgroundResource(R.drawable.ani_loading);
				mAni_Loading = (AnimationDrawable) mImg_Loading.getBackground();
				mAni_Loading.start();
			}
		});
	}

	/**
	 * Stop Loading
	 */
	private void stopLoading() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(isLoading) {
					isLoading = false;
					// The animation is stopped only if one was started; the image is hidden either
					// way.
					mAni_Loading.stop();
				}
				mImg_Loading.setVisibility(View.INVISIBLE);
			}
		});
	}

	/**
	 * insert lantern info to db
	 * called when a new lantern is found after scanning
	 * @param address
	 */
	private void addLantern(String address) {
		// Looks up the address first so a device seen in several scan results is stored once; only
		// a real insert refreshes the list, and isAdding is cleared in both cases.
		Log.e(TAG, "addLantern called : address="+address);

		// Check device address
		String sql = "SELECT * FROM tb_lantern WHERE device_address = ?";
		Cursor exist = mDB.rawQuery(sql, new String[] { address });
		if(exist.getCount()>0) {
			Log.e(TAG, "exist");
			exist.close();
		}
		else {
			exist.close();
			// The null first value lets SQLite assign _id; the other columns get the fixed values
			// shown.
			sql = "INSERT INTO tb_lantern VALUES (null, ?, 'Toi', 255, 255, 255, 255, 0, 0, 1);";
			mDB.execSQL(sql, new Object[] { address });
			updatelist();
		}

		isAdding = false;
	}

	// 리스트뷰에서 해당 등불 삭제
	private void PopupDeleteLantern(int lanternid) {
		deleteLantern(lanternid);
	}

	// DB에서 등불 삭제 후 리스트 갱신
	private void deleteLantern(int lanternid) {
		// Deletes by address, looked up from the list position passed as lanternid, so every row
		// with that address is removed.
		String sql = "DELETE FROM tb_lantern WHERE device_address = ?";
		mDB.execSQL(sql, new Object[] { mDevice_Address[lanternid] });
		updatelist();
	}

	/**
	 * Sends four packets, each three times 100 ms apart; this sets bytes 1 to 5 and sendData fills
	 * bytes 0, 6 and 7.
	 */
	private void clearAllButton() {
		Log.e(TAG, "clearAllButton() called");
		// 패킷 보내기
		sendBuffer[1] = (byte) 0xA7;
		sendBuffer[2] = (byte) 0x01;
		sendBuffer[3] = (byte) 0x00;
		sendBuffer[4] = (byte) 0x00;
		sendBuffer[5] = (byte) 0x00;
		for (int i=0; i<3; i++) {
			sendData();
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		// 패킷 보내기
		sendBuffer[1] = (byte) 0xA6;
		sendBuffer[2] = (byte) 0x01;
		sendBuffer[3] = (byte) 0x00;
		sendBuffer[4] = (byte) 0x00;
		sendBuffer[5] = (byte) 0x00;
		for (int i=0; i<3; i++) {
			sendData();
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		// 패킷 보내기
		sendBuffer[1] = (byte) 0xA5;
		sendBuffer[2] = (byte) 0x01;
		sendBuffer[3] = (byte) 0x00;
		sendBuffer[4] = (byte) 0x00;
		sendBuffer[5] = (byte) 0x00;
		for (int i=0; i<3; i++) {
			sendData();
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		// 패킷 보내기
		sendBuffer[1] = (byte) 0xA0;
		sendBuffer[2] = (byte) 0xff;
		sendBuffer[3] = (byte) 0xff;
		sendBuffer[4] = (byte) 0xff;
		sendBuffer[5] = (byte) 0x00;
		for (int i=0; i<3; i++) {
			sendData();
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	private void sendData() {
		// Sets the fixed bytes and writes all 8 bytes; when no service is bound nothing is sent
		// and no error is raised.
		sendBuffer[0] = (byte) 0x02;
		sendBuffer[6] = (byte) 0x00;
		sendBuffer[7] = (byte) 0x03;

		if(mUartService!=null) {
			mUartService.writeRXCharacteristic(sendBuffer);
		}
	}

	/**
	 * Created with autoRequery false; newView inflates a row and bindView fills it and records its
	 * name and address at the cursor position.
	 */
	public class MyCustomAdapter extends CursorAdapter {

		public MyCustomAdapter(Context context, Cursor c) {
			super(context, c, false);
		}
		public void bindView(View v, Context context, Cursor c) {
			TextView txt;

			// set device name
			txt = (TextView)v.findViewById(R.id.txt_name);
			txt.setText(c.getString(2));
			mDevice_Name[c.getPosition()] = c.getString(2);

			// set device address
			txt = (TextView)v.findViewById(R.id.txt_address);
			txt.setText(c.getString(1));
			// INVISIBLE hides the address but keeps its space in the row layout.
			txt.setVisibility(View.INVISIBLE);
			mDevice_Address[c.getPosition()] = c.getString(1);

			// set delete button
			Button btn = (Button)v.findViewById(R.id.btn_delete);
			// The tag holds the row's position, which the click handler passes on as lanternid to
			// pick the address to delete.
			btn.setTag(c.getPosition());
			btn.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View clickedView) {
					int lanternid = (Integer)clickedView.getTag();

					Log.e(TAG, lanternid+"번 삭제  clicked");
					PopupDeleteLantern(lanternid);
				}
			});
		}

		public View newView(Context context, Cursor c, ViewGroup parent) {
			LayoutInflater inflater = LayoutInflater.from(context);
			View v = inflater.inflate(R.layout.lanternlist_detail, parent, false);

			return v;
		}
	}
}
