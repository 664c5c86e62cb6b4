/*
 * Creates and upgrades the SQLite database that holds face feature records in a single featureInfo
 * table. onCreate builds the full schema for a new database. onUpgrade adds only the columns it
 * finds missing, using columnExists to probe the live table, so running it on a table that is
 * already current changes nothing. The column-name constants are shared with the manager class,
 * which builds its SQL from them.
 */
package com.brivilin.facesdk;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class FaceSearchDBHelper extends SQLiteOpenHelper {
	//基本属性
	
	//特征表的名称
	public static final String FEATUREINFO_TABLE_NAME = "featureInfo";
	//特征表的属性	
	public static final String FEATURE_INDEX = "feature_index";
	public static final String USER_ID = "id";
	public static final String IMAGE_PATH = "image_path";
	public static final String THUMBNAIL_PATH = "thumbnail_path";
	public static final String FEATURE_DATA = "feature_data";
	public static final String FACE_RECT = "face_rect";

	public static final String PRIORITY = "priority";
	public static final String SET = "similarity_set";
	public static final String TIME = "time";
	public static final String NAME = "name";


	/**
	 * Selects zero rows so the cursor carries the table's column names without reading any data.
	 * Any exception, such as a missing table, is logged and reported as false.
	 */
	private boolean columnExists(SQLiteDatabase db, String table, String column){
		boolean returnVal = false;
		Cursor cursor = null;
		try {
			String sql = "SELECT * FROM " + table + " LIMIT 0";
			cursor = db.rawQuery(sql, null);
			returnVal = (cursor != null && cursor.getColumnIndex(column) != -1);
		}catch(Exception e) {
			Log.e("FaceSearchDBHelper", "check Column Exist..." + e.getMessage());
		}finally {
			// Runs on both the success and exception paths, so the probe cursor is always
			// released.
			if (null != cursor && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return returnVal;
	}

	public FaceSearchDBHelper(Context context, String name, CursorFactory factory, int version) {
		super(context, name, factory, version);
	}


	@Override
	public void onCreate(SQLiteDatabase db) {
		//特征表
		String sqlCreateCameraInfoTable =
				"CREATE TABLE "  + FEATUREINFO_TABLE_NAME
				+ " ( "
				+ FEATURE_INDEX + " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ USER_ID + " INTEGER, "
				+ FEATURE_DATA + " BLOB NOT NULL,"
				+ PRIORITY + " INTEGER, "
				+ SET + " STRING,"
				+ NAME + " STRING,"
				+ TIME
				+ ");";
		// The declaration order fixes the column positions that positional reads rely on:
		// feature_index 0, id 1, feature_data 2, priority 3, similarity_set 4, name 5, time 6.
		// Priority has no default here, so rows inserted without it hold NULL.
		db.execSQL(sqlCreateCameraInfoTable);
		
	};

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		long cur_time = System.currentTimeMillis();
		// The version numbers are not consulted. Each column is added only when absent, so any
		// upgrade ends with the same four added columns.
		if (!columnExists(db, "featureInfo", "priority")) {
		  // After an upgrade, existing rows and rows later inserted without a priority get 1 from
		  // this default, unlike a freshly created table.
		  db.execSQL("ALTER TABLE featureInfo ADD priority INTERGER  DEFAULT 1");
		}
		if (!columnExists(db, "featureInfo", "similarity_set")) {
		  db.execSQL("ALTER TABLE featureInfo ADD similarity_set STRING ");
		}

		if (!columnExists(db, "featureInfo", "name")) {
		  db.execSQL("ALTER TABLE featureInfo ADD name STRING ");
		}

		if (!columnExists(db, "featureInfo", "time")) {
		  db.execSQL("ALTER TABLE featureInfo ADD time STRING ");
		}
	}

}
