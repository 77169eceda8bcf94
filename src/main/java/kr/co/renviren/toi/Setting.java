/*
 * Provides a settings screen for the connected device. The screen edits the sleep timer on/off
 * state, the timer minutes, an alert flag and the device name, and can start a battery check. Each
 * change is written into static fields of UartService and saved to the tb_lantern row whose
 * device_address matches UartService.device_address. Sleep-timer changes and the battery check are
 * also sent to the device as an 8-byte frame through Scan.mUartService. The checkbox listeners use
 * isFirst to stay silent while onResume seeds the controls. A running battery check blocks leaving
 * the screen until its countdown finishes.
 */
package kr.co.renviren.toi;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class Setting extends Activity implements OnClickListener {
    private static final String TAG = "Setting";

    RelativeLayout mRl_Setting;
    EditText mEdt_Min, mEdt_Name;
    TextView mTxt_Battery_Check_Time;
    Button mBtn_Titlebar_Left, mBtn_Titlebar_Right, mBtn_OffTimer_Set, mBtn_Name_Set, mBtn_Battery_Check, mBtn_Alert_Set;
    CheckBox mChk_OffTimer, mChk_Alert;
    InputMethodManager imm;

    ProductDBHelper mHelper;
    SQLiteDatabase mDB;

    /**
     * Shared outgoing frame. Callers set byte 1 (command) and byte 2 (value), and sendData fills
     * the fixed bytes around them, so the array is reused by every send.
     */
    byte[] setBuffer = new byte[8];
    /**
     * True from onCreate until the end of the first onResume. While it is true, the checkbox
     * listeners skip the DB and device writes, so updateUI's initial setChecked calls do not echo
     * stored values back.
     */
    boolean isFirst = true;

    CountDownTimer CheckTimer = null;
    /**
     * Zero when no battery check is running. Otherwise it holds the countdown value shown on
     * screen, and a nonzero value blocks back, the left title button and a new check.
     */
    int battery_check_time = 0;

    /**
     * Registered for five actions, but every branch is empty, so received broadcasts currently
     * change nothing on this screen.
     */
    private final BroadcastReceiver UARTStatusChangeReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action.equals("kr.co.renviren.toi.ACTION_GATT_CONNECTED")) {

            }

            if (action.equals("kr.co.renviren.toi.ACTION_GATT_DISCONNECTED")) {

            }

            if (action.equals("kr.co.renviren.toi.ACTION_GATT_SERVICES_DISCOVERED")) {

            }

            if (action.equals("kr.co.renviren.toi.ACTION_DATA_AVAILABLE")) {

            }

            if (action.equals("kr.co.renviren.toi.DEVICE_DOES_NOT_SUPPORT_UART")) {

            }

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.e(TAG, "onCreate()");

        // Android requires the custom-title feature to be requested before setContentView, and the
        // title layout to be set after it.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.setting);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.window_title);

        isFirst = true;
        // Sets up imm here, which the background click listener and the set buttons rely on.
        initActivity();

        mRl_Setting = (RelativeLayout)findViewById(R.id.rl_setting);
        mRl_Setting.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // Hides the keyboard when the background is tapped. mEdt_Min is assigned later in
                // onCreate, but before any click can be delivered.
                imm.hideSoftInputFromWindow(mEdt_Min.getWindowToken(), 0);
            }
        });

        mBtn_Titlebar_Left = (Button)findViewById(R.id.btn_titlebar_left);
        mBtn_Titlebar_Left.setOnClickListener(this);

        mBtn_Titlebar_Right = (Button)findViewById(R.id.btn_titlebar_right);
        mBtn_Titlebar_Right.setOnClickListener(this);
        mBtn_Titlebar_Right.setText("OPTION");
        mBtn_Titlebar_Right.setVisibility(View.INVISIBLE);

        final float scale = getResources().getDisplayMetrics().density;

        mChk_OffTimer = (CheckBox)findViewById(R.id.chk_offtimer); // sleep_mode
        // Mirrors the checkbox into UartService.timer_flag as 1 or 0. Only after the first
        // onResume is the change saved and sent to the device.
        mChk_OffTimer.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                switch (buttonView.getId()) {
                    case R.id.chk_offtimer:
                        if (isChecked) {
                            UartService.timer_flag = 1;
                        } else {
                            UartService.timer_flag = 0;
                        }
                        if(isFirst == false) writeInfo_Sleep();
                        break;
                    default:
                        break;
                }
            }
        });

        mChk_Alert = (CheckBox)findViewById(R.id.chk_alert); // alert_flag
        // Mirrors the checkbox into UartService.alert_flag as 1 or 0. writeInfo_Alert only saves
        // the flag and sends no frame.
        mChk_Alert.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                switch (buttonView.getId()) {
                    case R.id.chk_alert:
                        if (isChecked) {
                            UartService.alert_flag = 1;
                        } else {
                            UartService.alert_flag = 0;
                        }
                        if(isFirst == false) writeInfo_Alert();
                        break;
                    default:
                        break;
                }

            }
        });



        mEdt_Min = (EditText)findViewById(R.id.edt_min);
        mEdt_Name = (EditText)findViewById(R.id.edt_name);

        mBtn_OffTimer_Set = (Button)findViewById(R.id.btn_offtimer_set);
        mBtn_OffTimer_Set.setOnClickListener(this);

        mBtn_Name_Set = (Button)findViewById(R.id.btn_name_set);
        mBtn_Name_Set.setOnClickListener(this);

        mBtn_Battery_Check = (Button)findViewById(R.id.btn_battery_check);
        mBtn_Battery_Check.setOnClickListener(this);

        mTxt_Battery_Check_Time = (TextView)findViewById(R.id.txt_battery_check_time);
        mTxt_Battery_Check_Time.setText("");

        // The database stays open until onDestroy. It is first used only after a user change, when
        // isFirst is already false.
        openDB();
    }

    private void openDB(){
        mHelper = new ProductDBHelper(this);
        mDB = mHelper.getReadableDatabase();
    }
    private void closeDB(){
        // The database is closed before its helper, and each is null-checked in case onCreate did
        // not reach openDB.
        if(mDB != null) mDB.close();
        if(mHelper != null) mHelper.close();
    }


    private void initActivity(){
        LocalBroadcastManager.getInstance(this).registerReceiver(UARTStatusChangeReceiver, makeGattUpdateIntentFilter());
        imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    /**
     * Matches exactly the five actions the receiver compares against.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {

        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("kr.co.renviren.toi.ACTION_GATT_CONNECTED");
        intentFilter.addAction("kr.co.renviren.toi.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("kr.co.renviren.toi.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("kr.co.renviren.toi.ACTION_DATA_AVAILABLE");
        intentFilter.addAction("kr.co.renviren.toi.DEVICE_DOES_NOT_SUPPORT_UART");

        return intentFilter;
    }

    public void onResume() {
        Log.e(TAG,"onResume()");
        super.onResume();
        // updateUI must run before isFirst is cleared, or the seeded checkbox states would trigger
        // writes.
        updateUI();
        isFirst = false;
    }

    public void onPause() {
        Log.e(TAG,"onPause()");
        super.onPause();

    }

    public void onStop() {
        super.onStop();
    }

    public void onDestroy() {
        Log.e(TAG,"onDestory()");
        // The DB is closed and a running battery check stopped before unregistering. A failed
        // unregister is only logged, so super.onDestroy still runs.
        closeDB();
        stopCheckTimer();
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(UARTStatusChangeReceiver);
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back is ignored while a battery check counts down.
        if(battery_check_time == 0) finish();
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_offtimer_set:
                String min = mEdt_Min.getText().toString();
                // An empty field, 0, or a number too long for an int becomes 1, so the timer is
                // never sent as zero minutes.
                if(min.equals("")) { min = "1"; }
                else {
                    try { if(Integer.parseInt(min) == 0) min = "1"; }
                    catch (NumberFormatException e) { min = "1"; }
                }
                // For example, "0" becomes "1" here and timer_time becomes 1. Input such as "007"
                // parses to 7 but is shown unchanged.
                mEdt_Min.setText(min);
                // Cannot throw here, because min was either validated above or replaced with "1".
                UartService.timer_time = Integer.parseInt(min);
                imm.hideSoftInputFromWindow(mEdt_Min.getWindowToken(), 0);
                mEdt_Min.clearFocus();
                writeInfo_Timer();
                break;
            case R.id.btn_name_set:
                // The trimmed name is stored and saved even when it is empty.
                String device_name = mEdt_Name.getText().toString().trim();
                imm.hideSoftInputFromWindow(mEdt_Name.getWindowToken(), 0);
                mEdt_Name.clearFocus();
                UartService.device_name = device_name;
                writeInfo_Name();
                break;
            case R.id.btn_battery_check:
                // Starts the countdown and sends the same frame three times in a row. While a
                // check runs, further presses do nothing.
                if(battery_check_time == 0) {
                    startCheckTimer();
                    setBuffer[1] = (byte) 0xA1;
                    setBuffer[2] = (byte)0x00;
                    for(int i = 0;i < 3;i++) {
                        sendData();
                    }
                }
                break;
            case R.id.btn_titlebar_left:
                if(battery_check_time == 0) finish();
                break;
            default:
                break;
        }
    }

    private void updateUI() {
        Log.e(TAG,"updateUI() called");

        // Any nonzero flag shows as checked. Afterwards, the listener fires only if the checked
        // state actually changes.
        if(UartService.timer_flag == 0) {
            mChk_OffTimer.setChecked(false);
        } else {
            mChk_OffTimer.setChecked(true);
        }

        // Replaces any unsaved text in the minutes field with the stored value.
        mEdt_Min.setText(Integer.toString(UartService.timer_time));

        if(UartService.alert_flag == 0) {
            mChk_Alert.setChecked(false);
        } else {
            mChk_Alert.setChecked(true);
        }

        mEdt_Name.setText(UartService.device_name);
    }

    private void writeInfo_Sleep() {
        Log.e(TAG,"writeInfo_Sleep() called");

        // The flag is concatenated into the SQL as an integer, while the address is bound as a
        // parameter. If no row matches, the update changes nothing.
        mDB.execSQL("UPDATE tb_lantern SET "
                + " timer_flag = " + UartService.timer_flag
                + " WHERE device_address = ?", new Object[]{ UartService.device_address });


        // Off sends a value of 0, and on sends the minutes. The (byte) cast keeps only the low 8
        // bits, so 300 minutes (0x12C) goes out as 0x2C, which is 44.
        if (UartService.timer_flag == 0) { // is Off
            setBuffer[1] = (byte) 0xA2;
            setBuffer[2] = 0x00;
        } else if (UartService.timer_flag == 1) { // is On
            setBuffer[1] = (byte) 0xA2;
            setBuffer[2] = (byte)UartService.timer_time;
        }
        Log.e(TAG,"timer_flag=" + UartService.timer_flag);
        sendData();
    }

    private void writeInfo_Timer() {
        Log.e(TAG,"writeInfo_Timer() called");

        mDB.execSQL("UPDATE tb_lantern SET "
                + " timer_time = " + UartService.timer_time
                + " WHERE device_address = ?", new Object[]{ UartService.device_address });

        Log.e(TAG,"timer_time=" + UartService.timer_time);

        // While the timer is off, the minutes are only saved. They reach the device when the sleep
        // checkbox is turned on, through writeInfo_Sleep.
        if (UartService.timer_flag == 1) { // is On
            setBuffer[1] = (byte) 0xA2;
            setBuffer[2] = (byte)UartService.timer_time;
            sendData();
        }
    }

    private void writeInfo_Alert() {
        Log.e(TAG,"writeInfo_Alert() called");

        mDB.execSQL("UPDATE tb_lantern SET "
                + " alert_flag = " + UartService.alert_flag
                + " WHERE device_address = ?", new Object[]{ UartService.device_address });

        Log.e(TAG,"alert_flag=" + UartService.alert_flag);
    }

    private void writeInfo_Name() {
        Log.e(TAG,"writeInfo_Name() called");

        // Both the name and the address are bound as parameters, so quotes in the name cannot
        // break the statement.
        mDB.execSQL("UPDATE tb_lantern SET "
                + " device_name = ? "
                + " WHERE device_address = ?", new Object[]{ UartService.device_name, UartService.device_address });

        Log.e(TAG,"device_name=" + UartService.device_name);
    }

    /**
     * Wraps the caller's bytes 1 and 2 with 0x02 at the start, zeros at bytes 3 to 6 and 0x03 at
     * the end. If Scan.mUartService is null, the frame is dropped without notice.
     */
    private void sendData(){
        setBuffer[0] = (byte) 0x02;
        setBuffer[3] = (byte) 0x00;
        setBuffer[4] = (byte) 0x00;
        setBuffer[5] = (byte) 0x00;
        setBuffer[6] = (byte) 0x00;
        setBuffer[7] = (byte) 0x03;
        Log.e(TAG,"sendData() called : setBuffer=" + Convert.byteArrayToHex(setBuffer));

        if (Scan.mUartService != null) {
            Scan.mUartService.writeRXCharacteristic(setBuffer);
        }
    }

    public void startCheckTimer() {
        Log.e(TAG, "CheckTimer started.");
        // Starts at 6, and each tick lowers it by one before showing it. onFinish resets it to 0,
        // which unblocks navigation.
        battery_check_time = 6;
        // Hides the left title button so the screen cannot be closed from there during the check.
        mBtn_Titlebar_Left.setVisibility(View.INVISIBLE);

        // Runs for 5000 ms with ticks every 1000 ms, on the main thread, so its callbacks can
        // update the views directly.
        CheckTimer = new CountDownTimer(5000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                Log.e(TAG, "CheckTimer ticked.");
                battery_check_time--;
                mTxt_Battery_Check_Time.setText(""+battery_check_time);
            }
            @Override
            public void onFinish() {
                Log.e(TAG, "CheckTimer finished.");
                battery_check_time = 0;
                mTxt_Battery_Check_Time.setText("");
                mBtn_Titlebar_Left.setVisibility(View.VISIBLE);
            }
        };
        CheckTimer.start();
    }

    public void stopCheckTimer() {
        Log.e(TAG, "CheckTimer stopped.");
        // Safe to call with no timer started. It leaves battery_check_time unchanged, which
        // matters only because it is called while the activity is being destroyed.
        if(CheckTimer != null) {
            CheckTimer.cancel();
            CheckTimer = null;
        }
    }
}
