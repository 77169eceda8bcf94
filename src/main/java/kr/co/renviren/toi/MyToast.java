/*
 * Shows a toast whose body is the mytoast layout: showToast inflates it, writes the message into
 * its txt_msg text view, then show centres the toast vertically, sets the duration and displays
 * it.
 */
package kr.co.renviren.toi;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

@SuppressLint("Instantiatable")
public class MyToast extends Toast {

	/**
	 * Kept from the constructor so each showToast call can fetch the layout inflater.
	 */
	Context mContext;
	public MyToast(Context context) {
		super(context);
		mContext = context;
	}
    
	public void showToast(String cMsg, int duration)
	{
		LayoutInflater inflater =(LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.mytoast, null);
		TextView text = (TextView)layout.findViewById(R.id.txt_msg);
		text.setText(cMsg);
		show(this, layout, duration);
	}
	
	private void show(Toast toast, View view, int duration)
	{
		toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
		toast.setDuration(duration);
		toast.setView(view);
		toast.show();  
	}

}
