/*
 * Creates the local SQLite database with one tb_lantern table, whose rows hold a device address
 * and name, red, green, blue and white values, alert and timer flags and a timer time.
 */
package kr.co.renviren.toi;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class ProductDBHelper extends SQLiteOpenHelper
{
	public ProductDBHelper(Context context)
	{
		super(context, "renviren_toi.db", null, 1);
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE tb_lantern (_id INTEGER PRIMARY KEY AUTOINCREMENT, device_address TEXT(17), device_name TEXT(40), red_color INTEGER, green_color INTEGER, blue_color INTEGER, white_value INTEGER, alert_flag INTEGER, timer_flag INTEGER, timer_time INTEGER)");
	}
	

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Upgrading drops the table, so every stored row is lost before onCreate rebuilds it
		// empty.
		db.execSQL("DROP TABLE IF EXISTS tb_lantern");
		onCreate(db);
	}
	

}
