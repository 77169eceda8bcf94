/*
 * Drives one connected lantern: buttons, a colour picker, a white-level seek bar and two
 * hold-to-repeat brightness buttons turn user input into 8-byte frames written through
 * Scan.mUartService. Every frame is built in the shared sendBuffer, where callers fill bytes 1 to
 * 5 with a command and its payload, and sendData adds the fixed bytes. The lamp's colour and white
 * level live in the red_color, green_color, blue_color and white_value fields, seeded from the
 * tb_lantern row for UartService.device_address and written back when the user leaves. Before a
 * new command goes out, clearButton switches off other active modes with their own frames. The
 * brightness timers run on their own threads, so their view updates go through runOnUiThread.
 */
package kr.co.renviren.toi;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts as click listener for the mode, preset and title-bar buttons and as touch listener for the
 * two brightness buttons; onCheckedChanged is empty.
 */
public class Main extends Activity implements RadioGroup.OnCheckedChangeListener, View.OnClickListener, View.OnTouchListener {
    public final static String TAG = "Main";
	/**
	 * Local broadcast action that ColorPickerReceiver reacts to by reading the current colour out
	 * of colorPicker.
	 */
	public static final String COLORPICKER_MOVE_TO_MAIN = "kr.co.renviren.toi.COLORPICKER_MOVE_TO_MAIN";
	
	// Database
	SQLiteDatabase mDB;
	/**
	 * Opened in onCreate through openDB and closed in onDestroy; getData and writeData both need
	 * mDB open.
	 */
	ProductDBHelper mHelper;

	private ColorPicker colorPicker=null;
	
	// Layout View
	TextView mTxt_RGBData, mTxt_WData;
	Button mBtn_Left, mBtn_Right;
	Button mBtn_Psyche, mBtn_Mood, mBtn_SOS, mBtn_Insect, mBtn_Power;
	Button mBtn_Battery, mBtn_Color1, mBtn_Color2, mBtn_Color3, mBtn_Color4;
	Button mBtn_Titlebar_Left, mBtn_Titlebar_Right;
	ImageView mImg_WellView, mImg_White;
	SeekBar mSb_WData; 
	int sb_min = 0, sb_step = 1;

	/**
	 * Each side owns one Timer and its task; start_lefttimer and start_righttimer cancel the old
	 * pair first, so at most one repeating task per side is alive.
	 */
	Timer LeftTimer = null;
	TimerTask LeftTimer_Task = null;
	Timer RightTimer = null;
	TimerTask RightTimer_Task = null;
	
	/**
	 * Current lamp colour, each channel 0 to 255 and sent as one byte; white_value also mirrors
	 * the seek bar, whose max is 255.
	 */
	int red_color = 255, green_color = 255, blue_color = 255, white_value = 0;
	/**
	 * Toggle flags mirroring the selected state of the matching buttons; clearButton and
	 * clearAllButton reset the mode flags.
	 */
	boolean isPsycheOn = false, isMoodOn = false, isSOSOn = false, isInsectOn = false, isPowerOn = false, isWhiteOn = false;
	/**
	 * The HSV value used by changeBrightness, kept between about rgb_bright_min plus 0.02 and
	 * rgb_bright_max; it is reset to 1.0 whenever a new colour is picked.
	 */
	float rgb_bright_min = 0, rgb_bright_max = 1.0f, rgb_bright_val = 1.0f;

    /**
     * Frame layout: byte 0 STX, byte 1 command (0xA0 colour, 0xA5 SOS, 0xA6 mood, 0xA7 psyche),
     * bytes 2 to 5 payload, byte 6 zero, byte 7 ETX. It is shared by the UI thread and both timer
     * threads, and each sender overwrites bytes 1 to 5 before calling sendData.
     */
    byte[] sendBuffer = new byte[8];

	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.e(TAG, "onCreate()");
        
        // Title bar setting.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        // setContentView has to follow requestWindowFeature, which Android enforces; the custom
        // title layout is installed after the content is set.
        setContentView(R.layout.main);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.window_title);

		// Registers the UART status receiver before any views are looked up.
		initActivity();

		// colorPicker must be assigned before initColorPicker registers the receiver that reads
		// it; that receiver also checks it for null.
		colorPicker = (ColorPicker)findViewById(R.id.colorPicker);
		mTxt_RGBData = (TextView)findViewById(R.id.txt_rgbdata);
		mTxt_RGBData.setVisibility(View.INVISIBLE);
		initColorPicker();

        mBtn_Titlebar_Left = (Button)findViewById(R.id.btn_titlebar_left);
        mBtn_Titlebar_Left.setOnClickListener(this);

        mBtn_Titlebar_Right = (Button)findViewById(R.id.btn_titlebar_right);
        mBtn_Titlebar_Right.setOnClickListener(this);
        mBtn_Titlebar_Right.setBackgroundResource(R.drawable.btn_setting);
        
        mBtn_Psyche = (Button)findViewById(R.id.btn_psyche);
        mBtn_Psyche.setOnClickListener(this);
        mBtn_Mood = (Button)findViewById(R.id.btn_mood);
        mBtn_Mood.setOnClickListener(this);
        mBtn_Insect = (Button)findViewById(R.id.btn_insect);
        mBtn_Insect.setOnClickListener(this);
        mBtn_SOS = (Button)findViewById(R.id.btn_sos);
        mBtn_SOS.setOnClickListener(this);
        mBtn_Power = (Button)findViewById(R.id.btn_onoff);
        mBtn_Power.setOnClickListener(this);

        mImg_WellView = (ImageView)findViewById(R.id.img_wellview);
        mImg_White = (ImageView)findViewById(R.id.img_white);
		
        mBtn_Left = (Button)findViewById(R.id.btn_left);
        // Touch rather than click listeners: these buttons act for as long as they are held, see
        // onTouch.
        mBtn_Left.setOnTouchListener(this);
        mBtn_Right = (Button)findViewById(R.id.btn_right);
        mBtn_Right.setOnTouchListener(this);
        
        mBtn_Color1 = (Button)findViewById(R.id.btn_color1);
        mBtn_Color1.setOnClickListener(this);
        mBtn_Color2 = (Button)findViewById(R.id.btn_color2);
        mBtn_Color2.setOnClickListener(this);
        mBtn_Color3 = (Button)findViewById(R.id.btn_color3);
        mBtn_Color3.setOnClickListener(this);
        mBtn_Color4 = (Button)findViewById(R.id.btn_color4);
        mBtn_Color4.setOnClickListener(this);
        
        mSb_WData = (SeekBar)findViewById(R.id.sb_wdata); 
		mSb_WData.setProgressDrawable(getResources().getDrawable(R.drawable.myseekbar)); 
		mSb_WData.setThumb(getResources().getDrawable(R.drawable.sb_thumb));
		mSb_WData.setThumbOffset(0);
		// A range of 0 to 255 lets the progress go into the white byte unchanged.
		mSb_WData.setMax(255); 
		// The listener does not check fromUser, so every progress change, from a drag or from
		// setProgress in updateUI, runs changeWhiteValue and sends one frame.
		mSb_WData.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()  
        {  
	        public void onProgressChanged( 
		    SeekBar seekBar, int progress, boolean fromUser)  
		    {  
		        mTxt_WData.setText( Integer.toString(progress) );

				white_value = progress;
				
				changeWhiteValue();
		    }  
		      
		    public void onStartTrackingTouch( SeekBar seekBar ) 
		    {  
		    }  
		      
		    public void onStopTrackingTouch( SeekBar seekBar )
		    {  
		    }  
        });
  
        // The listener only uses mTxt_WData once progress changes, which first happens in updateUI
        // during onResume, after this lookup.
        mTxt_WData = (TextView)findViewById(R.id.txt_wdata);
		mTxt_WData.setText("W Data");
		mTxt_WData.setVisibility(View.INVISIBLE);
		
		// Must run before getData, which queries mDB.
		openDB();		

		// The lantern's saved colour and white level; a return from Setting keeps what was chosen.
		getData();
		// getData fills the static UartService fields; copying them here makes the stored row the
		// starting colour and white level.
		red_color = UartService.red_color;
		green_color = UartService.green_color;
		blue_color = UartService.blue_color;
		white_value = UartService.white_value;
    }

	private void openDB() {
		// Both helper and database are kept in fields so closeDB can release them in onDestroy.
		mHelper = new ProductDBHelper(this);
		mDB = mHelper.getReadableDatabase();
    }

	private void closeDB() {
		// The null checks let closeDB run even if openDB never completed.
		if(mDB != null) mDB.close();
		if(mHelper != null) mHelper.close();
    }

	private void initActivity() {
		// Registered with LocalBroadcastManager, so only broadcasts sent through the app's local
		// manager arrive; onDestroy unregisters it.
		LocalBroadcastManager.getInstance(this).registerReceiver(UARTStatusChangeReceiver, makeGattUpdateIntentFilter());
	}
	
    /**
     * Lists every action the UART receiver can get; an action left out here never reaches
     * onReceive even if a branch tests for it.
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
	
    private final BroadcastReceiver UARTStatusChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        	
            // Each action string matches at most one branch; the four link-state actions are only
            // logged, and the data and no-UART actions do nothing here.
            final String action = intent.getAction();
            if (action.equals("kr.co.renviren.toi.ACTION_GATT_CONNECTED")) {
                Log.e(TAG, "ACTION_GATT_CONNECTED");
            }
			if (action.equals("kr.co.renviren.toi.ACTION_GATT_DISCONNECTED")) {
                Log.e(TAG, "ACTION_GATT_DISCONNECTED");
            }
			if (action.equals("kr.co.renviren.toi.ACTION_GATT_SERVICES_DISCOVERED")) {
                Log.e(TAG, "ACTION_GATT_SERVICES_DISCOVERED");
            }
			if (action.equals("kr.co.renviren.toi.ACTION_GATT_STATE_READY")) {
                Log.e(TAG, "ACTION_GATT_STATE_READY");
            }
			 if (action.equals("kr.co.renviren.toi.ACTION_DATA_AVAILABLE")) {
			 
            }
			 if (action.equals("kr.co.renviren.toi.DEVICE_DOES_NOT_SUPPORT_UART")){
			    
			 }
        }
    };
    
	/**
	 * Called once from onCreate after colorPicker has been looked up.
	 */
	public void initColorPicker() {
		IntentFilter intentRXFilter = new IntentFilter();
		intentRXFilter.addAction(COLORPICKER_MOVE_TO_MAIN);
		
		LocalBroadcastManager.getInstance(this).registerReceiver(ColorPickerReceiver, intentRXFilter);
	}	

	/**
	 * On a picked colour: white goes to 0, clearButton drops the other modes, one colour frame is
	 * sent, the preview is repainted and power is shown on.
	 */
	private final BroadcastReceiver ColorPickerReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(COLORPICKER_MOVE_TO_MAIN)) {
				if (colorPicker != null) {
					// The colour is read on the receiver's thread and captured before the UI
					// runnable uses it.
					int color = colorPicker.getColor();

					runOnUiThread(new Runnable() {
						public void run() {
							// Color.red, green and blue take single bytes of the packed colour:
							// 0xFF3366CC gives red 51, green 102 and blue 204.
							red_color = Color.red(color);
							green_color = Color.green(color);
							blue_color = Color.blue(color);
							white_value = 0;
							
							String rgbString = "R: " + red_color + " G: " + green_color + " B: " + blue_color;
							mTxt_RGBData.setText(rgbString);
							
							// With "A0" the insect mode is left as is; only psyche, mood and SOS
							// are switched off.
							clearButton("A0");
							
							sendBuffer[1] = (byte) 0xA0;
							sendBuffer[2] = (byte) red_color;
							sendBuffer[3] = (byte) green_color;
							sendBuffer[4] = (byte) blue_color;
							sendBuffer[5] = (byte) white_value;
							
							sendData();

							mImg_WellView.setBackgroundColor(Color.rgb(red_color, green_color, blue_color));

							// The picked colour comes with white 0, so the white indicator is
							// shown off.
							mImg_White.setBackgroundResource(R.drawable.ic_lantern_off);							

							if(!isPowerOn) {
								isPowerOn = true;
								mBtn_Power.setSelected(true);
							}

							// The picked colour counts as full brightness, so the next brightness
							// press starts from 1.0.
							rgb_bright_val = 1.0f;
						}
					});
				}
			}
		}
	};
    
	/**
	 * Example: byte 0x05 gives "005", of which the last two chars "05" are kept; byte -1 (0xFF)
	 * gives "0ff" and returns "ff".
	 */
	public static String byteToHex(byte ba) {
		StringBuffer sb = new StringBuffer(2); // 16진수 값으로 변환했을 때 2자리를 넘지 않으므로 버퍼도 2자리면 된다. 
		String hexNumber = "0" + Integer.toHexString(0xff & ba);
		sb.append(hexNumber.substring(hexNumber.length() - 2)); // 뒤에서 2번째 자리를 가져온다.
		return sb.toString(); 
	}

	
    @Override
    public void onStart() {
        super.onStart();
    }    

    @Override
    public void onResume() {
        super.onResume();
        Log.e(TAG, "onResume()");

		// Every resume, including a return from Setting, reloads the row and re-applies colour and
		// white to the views.
		updateUI();
    }
    
    @Override
    protected void onPause() {
        Log.e(TAG, "onPause()");
        super.onPause();
    }    
    
    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.e(TAG, "onDestroy()");

		// The database is closed here, so the colour must already be saved; delayed_Finish calls
		// writeData before finish.
		closeDB();
		
        // Each unregister has its own try, so a failure on the first still lets the second run.
        try {
        	LocalBroadcastManager.getInstance(this).unregisterReceiver(UARTStatusChangeReceiver);
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        } 

        try {
        	LocalBroadcastManager.getInstance(this).unregisterReceiver(ColorPickerReceiver);
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        } 
    }

    @Override
    public void onBackPressed() {
		// Back saves, disconnects and closes just like the title-bar left button, instead of
		// finishing at once.
		delayed_Finish();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        
    }
    
    private void showMessage(String msg) {
    	Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onClick(View v) {
    	switch(v.getId()) {
			case R.id.btn_titlebar_left:
				delayed_Finish();
				break;   			
				
            case R.id.btn_titlebar_right:
				// Sends off frames for psyche, mood and SOS with 100 ms pauses, nine frames and
				// about 0.9 s of waiting, before Setting starts.
				clearAllButton();
				
            	Intent intent = new Intent(this, Setting.class);
            	startActivity(intent);
                break;    			

			case R.id.btn_color1:
				// Each preset sets pure channels and zeroes white, then colorButton sends them and
				// updates the views.
				red_color = 255; 
				green_color = 0;
				blue_color = 0;
				white_value = 0;

				colorButton();
				break;
				
			case R.id.btn_color2:
				red_color = 255; 
				green_color = 255;
				blue_color = 0;
				white_value = 0;			

				colorButton();
				break;
				
			case R.id.btn_color3:
				red_color = 0; 
				green_color = 255;
				blue_color = 0;
				white_value = 0;

				colorButton();
				break;
				
			case R.id.btn_color4:
				red_color = 0; 
				green_color = 0;
				blue_color = 255;
				white_value = 0;	

				colorButton();
				break;
				
			case R.id.btn_onoff:
				// Lamp ON/OFF
				if(isPowerOn) {
					isPowerOn = false;

					sendBuffer[1] = (byte) 0xA0;
					sendBuffer[2] = (byte) 0;
					sendBuffer[3] = (byte) 0;
					sendBuffer[4] = (byte) 0;
					sendBuffer[5] = (byte) 0;

					mBtn_Power.setSelected(false);

					// The white indicator is reset only on power off; turning power on does not
					// restore it.
					if(isWhiteOn) {
						isWhiteOn = false;
						
						mImg_White.setBackgroundResource(R.drawable.ic_lantern_off);
					}
					
				} else if(!isPowerOn) {
					isPowerOn = true;

					sendBuffer[1] = (byte) 0xA0;
					sendBuffer[2] = (byte) red_color;
					sendBuffer[3] = (byte) green_color;
					sendBuffer[4] = (byte) blue_color;
					sendBuffer[5] = (byte) white_value;

					mBtn_Power.setSelected(true);
				}

				// Each toggle frame is written three times back to back, without the pauses
				// clearButton uses.
				for(int i=0; i<3; i++) 
					sendData();
				
				break;   
					
			case R.id.btn_insect:
				// "A0" leaves isInsectOn untouched so the branch below still sees the current
				// state; psyche, mood and SOS are turned off.
				clearButton("A0");	
				
				// Insect Mode
				if(isInsectOn) {
					isInsectOn = false;
					
					sendBuffer[1] = (byte) 0xA0;
					sendBuffer[2] = (byte) red_color;
					sendBuffer[3] = (byte) green_color;
					sendBuffer[4] = (byte) blue_color;
					sendBuffer[5] = (byte) white_value;

					mBtn_Insect.setSelected(false);

					
				} else if(!isInsectOn) {
					// Insect mode is a fixed colour frame (219, 58, 0) with white 0; the colour
					// fields keep the user's colour for switching it off again.
					isInsectOn = true;

					sendBuffer[1] = (byte) 0xA0;
					sendBuffer[2] = (byte) 219;
					sendBuffer[3] = (byte) 58;
					sendBuffer[4] = (byte) 0;
					sendBuffer[5] = (byte) 0;

					mBtn_Insect.setSelected(true);
				}

				for(int i=0; i<3; i++)
					sendData();				
				
				break;   					
				
				
            case R.id.btn_psyche:
				// Passing "A7" keeps clearButton from turning psyche off before this toggle reads
				// isPsycheOn; mood, SOS and insect are cleared.
				clearButton("A7");	
				
            	// Psyche Lamp Mode
            	if(isPsycheOn) {
                	isPsycheOn = false;

                	sendBuffer[1] = (byte) 0xA7;
                	sendBuffer[2] = (byte) 0x01;
                	sendBuffer[3] = (byte) 0;
                	sendBuffer[4] = (byte) 0;
                	sendBuffer[5] = (byte) 0;
					
                	mBtn_Psyche.setSelected(false);
            		
            	} else if(!isPsycheOn) {
                	isPsycheOn = true;
                	
                	sendBuffer[1] = (byte) 0xA7;
                	sendBuffer[2] = (byte) 0;
                	sendBuffer[3] = (byte) 0;
                	sendBuffer[4] = (byte) 0;
                	sendBuffer[5] = (byte) 0;
                	
                	mBtn_Psyche.setSelected(true);
            	}

				for(int i=0; i<3; i++)
                	sendData();
                break;                
                
            case R.id.btn_mood:
				clearButton("A6");	
				
            	// Mood Lamp Mode
            	if(isMoodOn) {
            		isMoodOn = false;
				
                	sendBuffer[1] = (byte) 0xA6;
                	sendBuffer[2] = (byte) 0x01;
                	sendBuffer[3] = (byte) 0;
                	sendBuffer[4] = (byte) 0;
                	sendBuffer[5] = (byte) 0;
            		
                	mBtn_Mood.setSelected(false);
                	
            	} else if(!isMoodOn) {
            		isMoodOn = true;
                	
                	sendBuffer[1] = (byte) 0xA6;
                	sendBuffer[2] = (byte) 0;
                	sendBuffer[3] = (byte) 0;
                	sendBuffer[4] = (byte) 0;
                	sendBuffer[5] = (byte) 0;

                	mBtn_Mood.setSelected(true);
            	}

				for(int i=0; i<3; i++)
                	sendData();
                break;
                
            case R.id.btn_sos:
				clearButton("A5");	
				
            	// SOS Mode
            	if(isSOSOn) {
            		isSOSOn = false;
				
                	sendBuffer[1] = (byte) 0xA5;
                	sendBuffer[2] = (byte) 0x01;
                	sendBuffer[3] = (byte) 0;
                	sendBuffer[4] = (byte) 0;
                	sendBuffer[5] = (byte) 0;
            		
                	mBtn_SOS.setSelected(false);
                	
            	} else if(!isSOSOn) {
            		isSOSOn = true;
                	
                	sendBuffer[1] = (byte) 0xA5;
                	sendBuffer[2] = (byte) 0;
                	sendBuffer[3] = (byte) 0;
                	sendBuffer[4] = (byte) 0;
                	sendBuffer[5] = (byte) 0;
                	
                	mBtn_SOS.setSelected(true);
            	}	

				for(int i=0; i<3; i++)
                	sendData();
                
                break;
        }
    }
    
    @Override
	public boolean onTouch(View v, MotionEvent event) {
    	// Returns false so the button still gets its normal touch handling. The timer runs from
    	// ACTION_DOWN to ACTION_UP or ACTION_CANCEL.
    	switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                switch(v.getId()) {
                case R.id.btn_left:
            		start_lefttimer();
					break;
                case R.id.btn_right:
            		start_righttimer();
                	break;
                }
                
            	break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                switch(v.getId()) {
                case R.id.btn_left:
            		stop_lefttimer();
					break;
                case R.id.btn_right:
            		stop_righttimer();
                	break;
                }
                
            	break;
            case MotionEvent.ACTION_MOVE:
            	break;
    	}

    	return false;
	}
    
    /**
     * kind 0 lowers and kind 1 raises the value by 0.01 per call; at one call every 30 ms from the
     * timers, a hold moves it about 0.33 per second.
     */
    private void changeBrightness(int kind) {

    	if(kind == 0) { //Brightness Down
    		// Lowering stops once the value is at or below about 0.02, so from 1.0 it takes
    		// roughly 98 ticks, close to 3 s, to bottom out.
    		if( rgb_bright_val > rgb_bright_min+0.02 )
				rgb_bright_val -= 0.01f;
    	} else if(kind == 1) { // Brightness up
    		if( rgb_bright_val < rgb_bright_max )
				rgb_bright_val += 0.01f;
    	}


    	// Hue and saturation come from the fields the previous step already rescaled, so each step
    	// works on the current colour: (255,0,0) at 0.5 becomes about (128,0,0), and raising the
    	// value back to 1.0 rebuilds (255,0,0).
    	int new_rgb = rgb_to_hsv_to_rgb(red_color, green_color, blue_color, rgb_bright_val);
    	red_color = Color.red(new_rgb);
    	green_color = Color.green(new_rgb);
    	blue_color = Color.blue(new_rgb);

    	// Packed ARGB with alpha 0xFF, the same int Color.rgb would give.
    	int color = getIntFromColor(red_color,green_color,blue_color);

    	// Runs on the Timer's thread, and only the UI thread may touch the views.
    	runOnUiThread(new Runnable() {
    		public void run() {
    			mImg_WellView.setBackgroundColor(color);

    			colorPicker.setColor(color);
    		}
    	});
    }
    
    /**
     * Only the V component is replaced by br, which must lie in 0 to 1; hue and saturation of the
     * input colour are kept.
     */
    private int rgb_to_hsv_to_rgb(int r, int g, int b, float br) {
    	float[] hsv_value = new float[3];
      
    	Color.RGBToHSV(r, g, b, hsv_value);

      	hsv_value[2] = br; //new brightness
      
      	return Color.HSVToColor(hsv_value);
    }    

    private void start_lefttimer() {
		// Cancels any leftover timer so a repeated ACTION_DOWN cannot leave a second repeating
		// task running.
		stop_lefttimer();
		
		LeftTimer = new Timer();
		LeftTimer_Task = new TimerTask() {
		    public void run() {
		    	// Runs on the Timer thread: changeBrightness updates the fields and posts the view
		    	// changes, then one colour frame is sent.
		    	changeBrightness(0);
		    	
				// Timer callers pass "A0", so clearButton's insect branch, the only one that
				// touches a view directly, never runs on this thread.
				clearButton("A0");	

				sendBuffer[1] = (byte) 0xA0;
				sendBuffer[2] = (byte) red_color;
				sendBuffer[3] = (byte) green_color;
				sendBuffer[4] = (byte) blue_color;
				sendBuffer[5] = (byte) white_value;

				sendData();
		    }
		};
		
		// The first run is immediate, then one every 30 ms until stop_lefttimer.
		LeftTimer.schedule(LeftTimer_Task, 0, 30);    	
    }

    private void stop_lefttimer() {
		// Task and Timer are both cancelled; Timer.cancel ends the Timer's thread, and nulling
		// both lets the next start create fresh ones.
		if(LeftTimer_Task != null) {
			LeftTimer_Task.cancel();
			LeftTimer_Task = null;
		}
		
		if(LeftTimer != null) {
			LeftTimer.cancel();
			LeftTimer = null;
		}
    }

    /**
     * Same scheme as start_lefttimer with kind 1, raising brightness while the right button is
     * held.
     */
    private void start_righttimer() {
		stop_righttimer();
		
		RightTimer = new Timer();
		RightTimer_Task = new TimerTask() {
		    public void run() {
		    	changeBrightness(1);

				clearButton("A0");	

				sendBuffer[1] = (byte) 0xA0;
				sendBuffer[2] = (byte) red_color;
				sendBuffer[3] = (byte) green_color;
				sendBuffer[4] = (byte) blue_color;
				sendBuffer[5] = (byte) white_value;

				sendData();
		    }
		};
		
		RightTimer.schedule(RightTimer_Task, 0, 30);
    }
    
    private void stop_righttimer() {
		if(RightTimer_Task != null) {
			RightTimer_Task.cancel();
			RightTimer_Task = null;
		}
		
		if(RightTimer != null) {
			RightTimer.cancel();
			RightTimer = null;
		}    	
    }
    
    private void updateUI() {
    	
    	Log.e(TAG, "updateUI() called : device_address=" + UartService.device_address);

    	// Refreshes the UartService statics from the row; the colour shown below still comes from
    	// this activity's fields.
    	getData();

    	int color = getIntFromColor(red_color,green_color,blue_color);

		colorPicker.setColor(color);
		
    	// A changed progress fires the seek bar listener, which sends a white frame and shows the
    	// white indicator on.
    	mSb_WData.setProgress(white_value);         

		// Power is shown on at every resume, whatever its earlier state.
		isPowerOn = true;
		mBtn_Power.setSelected(true);
		
		// Runs after setProgress, so the white indicator ends up off even if the listener set it
		// on.
		mImg_White.setBackgroundResource(R.drawable.ic_lantern_off);
    }
    
    /**
     * Example: (255, 128, 0) gives 0xFF000000 | 0xFF0000 | 0x8000 | 0 = 0xFFFF8000; a value above
     * 255 keeps only its low 8 bits, so 256 becomes 0.
     */
    public int getIntFromColor(int Red, int Green, int Blue){
	    Red = (Red << 16) & 0x00FF0000; //Shift red 16-bits and mask out other stuff
	    Green = (Green << 8) & 0x0000FF00; //Shift Green 8-bits and mask out other stuff
	    Blue = Blue & 0x000000FF; //Mask out anything not blue.

	    return 0xFF000000 | Red | Green | Blue; //0xFF000000 for 100% Alpha. Bitwise OR everything together.
	}
	
	/**
	 * Only bytes 0, 6 and 7 are set here; bytes 1 to 5 stay as the caller wrote them. With no
	 * service the frame is not sent.
	 */
	private void sendData() {
		sendBuffer[0] = STX;
		sendBuffer[6] = 0;
		sendBuffer[7] = ETX;

		if(Scan.mUartService != null)
        	Scan.mUartService.writeRXCharacteristic(sendBuffer);
	}
    
    public void writeData() {
    	// The colour values are ints from the fields and go straight into the SQL text; only the
    	// address is bound. Every row for that address is updated, and none when no row matches.
    	mDB.execSQL("UPDATE tb_lantern SET "
				+ "red_color = " + red_color + ", "
				+ "green_color = " + green_color + ", "
				+ "blue_color = " + blue_color + ", "
				+ "white_value = " + white_value + " "
				+ "WHERE device_address = ?", new Object[] { UartService.device_address });
    }
    
    /**
     * Reads by column position, so it depends on tb_lantern's column order: 2 name, 3 to 6 colour
     * and white, 7 alert flag, 8 timer flag, 9 timer time. Only the first matching row is used.
     */
    public void getData() {
    	String sql = "SELECT * FROM tb_lantern WHERE device_address = ?";
    	Cursor cursor = mDB.rawQuery(sql, new String[] { UartService.device_address });
    	
    	cursor.moveToFirst();
    	
		UartService.device_name = cursor.getString(2);
		
		UartService.red_color = cursor.getInt(3);
		UartService.green_color = cursor.getInt(4);
		UartService.blue_color = cursor.getInt(5);
		UartService.white_value = cursor.getInt(6);
		
		UartService.alert_flag = cursor.getInt(7);
		UartService.timer_flag = cursor.getInt(8);
		UartService.timer_time = cursor.getInt(9);
		
		cursor.close();
    }	

    /**
     * Order matters: writeData needs device_address, which is then cleared, and disconnectedByUser
     * is set before disconnect and close run on Scan.mUartService.
     */
    private void delayed_Finish() {
		// Save while the device address is still known
		writeData();

		UartService.device_address = null;
    	UartService.disconnectedByUser = true;
		
		Scan.mUartService.disconnect();
		Scan.mUartService.close();
		
		// The Handler is created on the UI thread, so finish runs there 300 ms later and the
		// activity stays up during that delay.
		Handler mHandler = new Handler();
		mHandler.postDelayed(new Runnable() {
			public void run() {
				finish();
			}
		}, 300);    	
    }
	
    /**
     * Shared by the four preset buttons: sends the fields three times, syncs picker and preview,
     * and resets brightness to full because the preset becomes the new base colour.
     */
    private void colorButton() {
		clearButton("A0");
		
		sendBuffer[1] = (byte) 0xA0;
		sendBuffer[2] = (byte) red_color;
		sendBuffer[3] = (byte) green_color;
		sendBuffer[4] = (byte) blue_color;
		sendBuffer[5] = (byte) white_value;	

		for(int i=0; i<3; i++)
			sendData();

		int color = getIntFromColor(red_color, green_color, blue_color);

		colorPicker.setColor(color);

		mImg_WellView.setBackgroundColor(Color.rgb(red_color, green_color, blue_color));	

		// Presets set white to 0, so the white indicator is shown off.
		mImg_White.setBackgroundResource(R.drawable.ic_lantern_off);
		if(!isPowerOn) {
			isPowerOn = true;
			mBtn_Power.setSelected(true);
		}

		rgb_bright_val = 1.0f;
    }

    /**
     * Sends the current colour with the new white byte once per seek bar change; the colour fields
     * are left unchanged.
     */
    private void changeWhiteValue() {
		isWhiteOn = true;
		
		clearButton("A0");
		
		sendBuffer[1] = (byte) 0xA0;
		sendBuffer[2] = (byte) red_color;
		sendBuffer[3] = (byte) green_color;
		sendBuffer[4] = (byte) blue_color;
		sendBuffer[5] = (byte) white_value;	

		sendData();

		mImg_White.setBackgroundResource(R.drawable.ic_lantern_on);
		isWhiteOn = true;

		if(!isPowerOn) {
			isPowerOn = true;
			mBtn_Power.setSelected(true);
		}
    }     

    /**
     * Unlike clearButton, it sends off frames for psyche, mood and SOS even when they are not on,
     * three each with 100 ms pauses; insect mode and its button are not touched.
     */
    private void clearAllButton() {
		Log.e(TAG, "clearAllButton() called");
		
			isPsycheOn = false;

			sendBuffer[1] = (byte) 0xA7;
			sendBuffer[2] = (byte) 0x01;
			sendBuffer[3] = (byte) 0;
			sendBuffer[4] = (byte) 0;
			sendBuffer[5] = (byte) 0;	

			for(int i=0; i<3; i++) {
				sendData();
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			
			mBtn_Psyche.setSelected(false);
		
			isMoodOn = false;
			
			sendBuffer[1] = (byte) 0xA6;
			sendBuffer[2] = (byte) 0x01;
			sendBuffer[3] = (byte) 0;
			sendBuffer[4] = (byte) 0;
			sendBuffer[5] = (byte) 0;

			for(int i=0; i<3; i++) {
				sendData();
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			
			mBtn_Mood.setSelected(false);            		
		
			isSOSOn = false;

			sendBuffer[1] = (byte) 0xA5;
			sendBuffer[2] = (byte) 0x01;
			sendBuffer[3] = (byte) 0;
			sendBuffer[4] = (byte) 0;
			sendBuffer[5] = (byte) 0;

			for(int i=0; i<3; i++) {
				sendData();
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			
			mBtn_SOS.setSelected(false);				
    }     

    /**
     * kind names the command the caller is about to send, so that mode is spared: "A7" psyche,
     * "A6" mood, "A5" SOS, and "A0" spares insect mode, which also uses 0xA0.
     */
    private void clearButton(String kind) {
		Log.e(TAG, "clearButton() called : kind=" + kind);
		
		// Each off frame goes out three times with 100 ms sleeps, so clearing one mode holds the
		// calling thread for about 300 ms.
		if(isPsycheOn && !kind.equals("A7")) {
			isPsycheOn = false;

			sendBuffer[1] = (byte) 0xA7;
			sendBuffer[2] = (byte) 0x01;
			sendBuffer[3] = (byte) 0;
			sendBuffer[4] = (byte) 0;
			sendBuffer[5] = (byte) 0;	

			for(int i=0; i<3; i++) {
				sendData();
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			
			// The brightness timers call this on their own thread, and only the UI thread may touch views.
			runOnUiThread(new Runnable() {
				public void run() {
					mBtn_Psyche.setSelected(false);
				}
			});
		}
		
		if(isMoodOn && !kind.equals("A6")) {
			isMoodOn = false;
			
			sendBuffer[1] = (byte) 0xA6;
			sendBuffer[2] = (byte) 0x01;
			sendBuffer[3] = (byte) 0;
			sendBuffer[4] = (byte) 0;
			sendBuffer[5] = (byte) 0;

			for(int i=0; i<3; i++) {
				sendData();
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			
			runOnUiThread(new Runnable() {
				public void run() {
					mBtn_Mood.setSelected(false);
				}
			});
		}
		
		if(isSOSOn && !kind.equals("A5")) {
			isSOSOn = false;

			sendBuffer[1] = (byte) 0xA5;
			sendBuffer[2] = (byte) 0x01;
			sendBuffer[3] = (byte) 0;
			sendBuffer[4] = (byte) 0;
			sendBuffer[5] = (byte) 0;

			for(int i=0; i<3; i++) {
				sendData();
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			
			runOnUiThread(new Runnable() {
				public void run() {
					mBtn_SOS.setSelected(false);
				}
			});
		}

		// Switching insect off sends the stored colour back; mBtn_Insect is set directly because
		// only onClick, on the UI thread, passes a kind other than "A0".
		if(isInsectOn && !kind.equals("A0")) {
			isInsectOn = false;
			
			sendBuffer[1] = (byte) 0xA0;
			sendBuffer[2] = (byte) red_color;
			sendBuffer[3] = (byte) green_color;
			sendBuffer[4] = (byte) blue_color;
			sendBuffer[5] = (byte) white_value;

			for(int i=0; i<3; i++) {
				sendData();
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			mBtn_Insect.setSelected(false);
		}		
    }     
	
	/**
	 * Frame start and end markers that sendData writes into bytes 0 and 7.
	 */
	static final byte STX = 0x02;
	static final byte ETX = 0x03;
}
