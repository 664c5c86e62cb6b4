/*
 * Wraps the featureInfo table with insert, delete, query, count and update operations built on
 * FaceSearchDBHelper. getInstance creates one instance per process. Every method opens the
 * database through the helper and closes the helper before it returns normally, so each call
 * reopens the database. Reads rebuild FeatureInfoItem objects from rows, some by column name and
 * some by column position; positional reads depend on the column order set when the table is
 * created. The id column is not unique, so lookups by user ID treat anything other than exactly
 * one row as no result.
 */
package com.brivilin.facesdk;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * 数据库操作类
 *
 */
public class FaceSearchDBManager {

	/**
	 * Shared by all callers; the first getInstance call fixes its context and database path.
	 */
	private static FaceSearchDBManager instance = null;
	private FaceSearchDBHelper dbHelper = null;
	/**
	 * Passing 2 makes the helper run onUpgrade on databases stored at a lower version, which adds
	 * the priority, similarity set, name and time columns.
	 */
	private int version = 2;

	/**
	 * Later calls return the existing instance and ignore their arguments. The class lock ensures
	 * creation happens once, even when first calls arrive concurrently.
	 */
	public static FaceSearchDBManager getInstance(Context context, String dbFilePath) {
		synchronized(FaceSearchDBManager.class) {
			if(instance == null) {
				instance = new FaceSearchDBManager(context, dbFilePath);
			}
		}
		return instance;
	}

	private FaceSearchDBManager(Context context, String dbFilePath) {
		dbHelper = new FaceSearchDBHelper(context, dbFilePath, null, version);
	}

	//批量添加特征值
	public boolean insertMultiFeatureInfos(List<FeatureInfoItem> featureItems) {
		boolean result = false;
		long rowid = 0;
		int featureUserID;
		byte[] feature = null;
		String bindSQL = "INSERT INTO " +
				FaceSearchDBHelper.FEATUREINFO_TABLE_NAME + 
				"(" + FaceSearchDBHelper.USER_ID 
				+ "," + FaceSearchDBHelper.FEATURE_DATA
				+ ") VALUES(?,?);";
		// All rows share one transaction, so an exception on any row rolls back the whole batch.
		// endTransaction and the helper close run in the finally block either way.
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.beginTransaction();
		try {
		// One compiled statement is rebound and re-executed for each row instead of being
		// recompiled per item.
		SQLiteStatement stat = db.compileStatement(bindSQL);
		for(int i = 0; i < featureItems.size(); i++) {
			//获取ID
			featureUserID = featureItems.get(i).getFeatureUserID();
			//获取特征字节流
			feature= featureItems.get(i).getFeature();
			stat.bindLong(1, featureUserID);
			stat.bindBlob(2, feature);
			rowid = stat.executeInsert();
		}
		// Only the last row's insert ID is checked. An empty list leaves rowid at 0, so the method
		// returns true.
		if(rowid != -1) {
			result = true;
		}
		db.setTransactionSuccessful();
		} finally {
		db.endTransaction();

		dbHelper.close();
		}
		return result;
	}


	//add 添加人脸
	public boolean insertFeatureInfos(FeatureInfoItem featureItems) {
		boolean result = false;
		long rowid = 0;

		int featureUserID;
		byte[] feature = null;
		int mPriority;
		String mSimilary = null;
		String mName = null;
		String mTime = null;
		
		// Beyond user ID and feature bytes, this insert also writes the priority, similarity set,
		// name and time columns. The two-column inserts leave those columns NULL, or at the
		// upgrade default.
		String bindSQL = "INSERT INTO " +
				FaceSearchDBHelper.FEATUREINFO_TABLE_NAME + 
				"(" + FaceSearchDBHelper.USER_ID 
				+ "," + FaceSearchDBHelper.FEATURE_DATA
				+ "," + FaceSearchDBHelper.PRIORITY
				+ "," + FaceSearchDBHelper.SET
				+ "," + FaceSearchDBHelper.NAME
				+ "," + FaceSearchDBHelper.TIME
				+ ") VALUES(?,?,?,?,?,?);";
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.beginTransaction();
		try {
		SQLiteStatement stat = db.compileStatement(bindSQL);
			//获取ID
			featureUserID = featureItems.getFeatureUserID();
			//获取特征字节流
			feature= featureItems.getFeature();
			mPriority = featureItems.getmFeaturePriority();
			mSimilary = featureItems.getmFeatureSimilaritySet();
			mName = featureItems.getmFeatureName();
			mTime = featureItems.getmFeatureTime();
			stat.bindLong(1, featureUserID);
			stat.bindBlob(2, feature);
			stat.bindLong(3, mPriority);
			// bindString does not accept null, so the item's similarity set, name and time must
			// all be set first. Otherwise the call throws and the transaction rolls back.
			stat.bindString(4, mSimilary);
			stat.bindString(5, mName);
			stat.bindString(6, mTime);
			rowid = stat.executeInsert();
		if(rowid != -1) {
			result = true;
		}
		db.setTransactionSuccessful();
		} finally {
		db.endTransaction();

		dbHelper.close();
		}
		return result;
	}


	//add 添加人脸
	public boolean insertFeatureInfos(FeatureInfoItem featureItems, int i) {
		boolean result = false;
		long rowid = 0;

		int featureUserID;
		byte[] feature = null;
		// Writes only the user ID and feature bytes, like the batch insert, so every other column
		// gets its table default.
		String bindSQL = "INSERT INTO " +
				FaceSearchDBHelper.FEATUREINFO_TABLE_NAME + 
				"(" + FaceSearchDBHelper.USER_ID 
				+ "," + FaceSearchDBHelper.FEATURE_DATA
				+ ") VALUES(?,?);";
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.beginTransaction();
		try {
		SQLiteStatement stat = db.compileStatement(bindSQL);
			//获取ID
			featureUserID = featureItems.getFeatureUserID();
			//获取特征字节流
			feature= featureItems.getFeature();
			stat.bindLong(1, featureUserID);
			stat.bindBlob(2, feature);
			rowid = stat.executeInsert();
		if(rowid != -1) {
			result = true;
		}
		db.setTransactionSuccessful();
		} finally {
		db.endTransaction();

		dbHelper.close();
		}
		return result;
	}

	
	//删除人脸
	public boolean removeFeatureInfo(Integer userID) {
		boolean result = false;
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		if(db != null) {
			// Deletes every row with this user ID, because id is not unique. Returns true when at
			// least one row was removed.
			String whereClause = "id = ?";
			int rows = db.delete(FaceSearchDBHelper.FEATUREINFO_TABLE_NAME, 
					whereClause, new String[] {userID.toString()});
			if(rows != 0) {
				result = true;
			}
		}
		dbHelper.close();
		return result;
	}
	
	//删除所有人脸
	public void removeAllFeatureInfo() {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		if(db != null) {
			// A null where clause removes all rows. Clearing the table this way does not reset the
			// AUTOINCREMENT sequence, so new feature_index values continue from the old maximum.
			db.delete(FaceSearchDBHelper.FEATUREINFO_TABLE_NAME, null, null);
		}
		dbHelper.close();
	}

	
	//获得所有特征
	public List<FeatureInfoItem> getAllFeatureInfos() {
		List<FeatureInfoItem> resultList = null;
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		if(db != null) {
			Cursor cursor = db.query(
					FaceSearchDBHelper.FEATUREINFO_TABLE_NAME, 
					null, 
					null, 
					null, 
					null, 
					null, 
					null);
			if(cursor == null) {
				return null;
			}
			resultList = new ArrayList<FeatureInfoItem>();
			while(cursor.moveToNext()) {
				FeatureInfoItem item;

				int featureIndex = cursor.getInt(cursor.getColumnIndex(FaceSearchDBHelper.FEATURE_INDEX));
				int userID = cursor.getInt(cursor.getColumnIndex(FaceSearchDBHelper.USER_ID));
				byte[] feature = cursor.getBlob(cursor.getColumnIndex(FaceSearchDBHelper.FEATURE_DATA));

				// This constructor also builds the StFaceFeature, which is the only difference
				// from getAllFeatureInfosLiveness below.
				item = new FeatureInfoItem(featureIndex,userID,feature);
				resultList.add(item);
			}
			cursor.close();
		}
		dbHelper.close();
		return resultList;
	}

	public List<FeatureInfoItem> getAllFeatureInfosLiveness() {
		List<FeatureInfoItem> resultList = null;
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		if(db != null) {
			Cursor cursor = db.query(
					FaceSearchDBHelper.FEATUREINFO_TABLE_NAME,
					null,
					null,
					null,
					null,
					null,
					null);
			if(cursor == null) {
				return null;
			}
			resultList = new ArrayList<FeatureInfoItem>();
			while(cursor.moveToNext()) {
				FeatureInfoItem item;

				int featureIndex = cursor.getInt(cursor.getColumnIndex(FaceSearchDBHelper.FEATURE_INDEX));
				int userID = cursor.getInt(cursor.getColumnIndex(FaceSearchDBHelper.USER_ID));
				byte[] feature = cursor.getBlob(cursor.getColumnIndex(FaceSearchDBHelper.FEATURE_DATA));

				// Items carry the bytes, row index and user ID, but no StFaceFeature.
				item = new FeatureInfoItem(feature,featureIndex,userID);
				resultList.add(item);
			}
			cursor.close();
		}
		dbHelper.close();
		return resultList;
	}
	
	//通过用户的id获得特征
	public FeatureInfoItem getFeatureInfoByUserId(Integer userID) {
		FeatureInfoItem itemResult = new FeatureInfoItem();
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		if(db != null) {
			Cursor cursor = db.query(FaceSearchDBHelper.FEATUREINFO_TABLE_NAME,
					null, 
					"id = ?", 
					new String[] {userID.toString()}, 
					null, 
					null, 
					null);
			if(cursor == null) {
				return null;
			}
			// Zero matching rows and duplicate rows for the ID both produce null.
			if(cursor.getCount() == 1) {
				cursor.moveToFirst();

				// Reads by position, relying on onCreate's order: 2 feature_data, 3 priority, 4
				// similarity_set, 5 name. The item's user ID, index and time stay at their
				// defaults.
				itemResult.setFeature(cursor.getBlob(2));
				itemResult.setmFeaturePriority(cursor.getInt(3));
				itemResult.setmFeatureSimilaritySet(cursor.getString(4));
				itemResult.setmFeatureName(cursor.getString(5));
			} else {
				itemResult = null;
			}
			cursor.close();
		}
		dbHelper.close();
		return itemResult;
	}


	public String getUserNameByUserId(Integer userID) {
		String itemResult = null;
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		if(db != null) {
			Cursor cursor = db.query(FaceSearchDBHelper.FEATUREINFO_TABLE_NAME,
					null,
					"id = ?",
					new String[] {userID.toString()},
					null,
					null,
					null);
			if(cursor == null) {
				return null;
			}
			if(cursor.getCount() == 1) {
				cursor.moveToFirst();
				// Position 5 is the name column in onCreate's order. Zero or several matching rows
				// leave the result null.
				itemResult = cursor.getString(5);
				Log.e("facedebug","FaceSearchDBManager getUserNameByUserId 111:"+itemResult);
			}
			Log.e("facedebug","FaceSearchDBManager getUserNameByUserId 222: "+ itemResult + ",cursor count:" +  cursor.getCount());
			cursor.close();
		}
		dbHelper.close();
		return itemResult;
	}

	//更新相似集合信息
	public int updateSimilaritySetInfo(Integer userID, String similartySet) {
		int rows = -1;
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		if(db != null) {
			ContentValues contentValues = new ContentValues();
			// Updates every row with this user ID. Returns the number of rows changed, 0 when none
			// match, or -1 if no database was obtained.
			contentValues.put(FaceSearchDBHelper.SET, similartySet);
			String whereClause = "id = ?";
			rows = db.update(FaceSearchDBHelper.FEATUREINFO_TABLE_NAME,
					contentValues, whereClause, new String[] {userID.toString()});

		}
		dbHelper.close();
		return rows;
	}


	public List<FeatureInfoItem> getAllFeatureInfosLivenessByType(Integer type) {
		List<FeatureInfoItem> resultList = null;
		int cnt = 0;
		
		String timeDebug = null;
		String timeLast = null;
		
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		if(db != null) {
			// The priority is bound as text, and SQLite converts it against the integer-affinity
			// column, so "1" matches a stored 1. Rows whose priority is NULL never match.
			Cursor cursor = db.query(
					FaceSearchDBHelper.FEATUREINFO_TABLE_NAME,
					null,
					FaceSearchDBHelper.PRIORITY + " = ?",//选定特定行
					new String[]{type.toString()},
					null,
					null,
					null);
			if(cursor == null) {
				return null;
			}
			resultList = new ArrayList<FeatureInfoItem>();
			while(cursor.moveToNext()) {
				FeatureInfoItem item;

				int featureIndex = cursor.getInt(cursor.getColumnIndex(FaceSearchDBHelper.FEATURE_INDEX));
				int userID = cursor.getInt(cursor.getColumnIndex(FaceSearchDBHelper.USER_ID));
				byte[] feature = cursor.getBlob(cursor.getColumnIndex(FaceSearchDBHelper.FEATURE_DATA));	
				
				// By the end of the loop, timeLast holds the last row's time and timeDebug the
				// first row's; both are used only in the log line below.
				timeLast = cursor.getString(cursor.getColumnIndex(FaceSearchDBHelper.TIME));

				
				String simiary = cursor.getString(cursor.getColumnIndex(FaceSearchDBHelper.SET));
				int prioty = cursor.getInt(cursor.getColumnIndex(FaceSearchDBHelper.PRIORITY));
				String name = cursor.getString(cursor.getColumnIndex(FaceSearchDBHelper.NAME));
				// The six-argument constructor leaves featureIndex at 0 and mstFeature null.
				item = new FeatureInfoItem(feature,userID,prioty,simiary,name,timeLast);
				resultList.add(item);
				cnt++;

				if(cnt==1){
					timeDebug=timeLast;
				}
				
			}
			cursor.close();
		}

		Log.i("facedebug", "getAllFeatureInfosLivenessByType:" + type + ",count:" +cnt + ",timedebug:" + timeDebug + ",time last:" + timeLast);
		
		
		dbHelper.close();
		return resultList;
	}

	//获取指定优先级的用户数目
	public int getUserCountByType(Integer type) {
		List<FeatureInfoItem> resultList = null;
		// Counts matching rows by stepping through the cursor. A null cursor returns -1, which is
		// distinct from a result of 0 matches.
		int cnt = 0;
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		if(db != null) {
			Cursor cursor = db.query(
				FaceSearchDBHelper.FEATUREINFO_TABLE_NAME,
				null,
				FaceSearchDBHelper.PRIORITY + " = ?",//选定特定行
				new String[]{type.toString()},
				null,
				null,
				null);
			if(cursor == null) {
				return -1;
			}
			resultList = new ArrayList<FeatureInfoItem>();
			while(cursor.moveToNext()) {
				cnt++;
			}
			cursor.close();
		}
		dbHelper.close();
		return cnt;
	}
	
	public byte[] getFeatureByUserId(Integer userID) {
		byte[] mByteFeature = null;
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		if(db != null) {
			Cursor cursor = db.query(FaceSearchDBHelper.FEATUREINFO_TABLE_NAME, 
					null, 
					"id = ?", 
					new String[] {userID.toString()}, 
					null, 
					null, 
					null);
			if(cursor == null) {
				return null;
			}
			// Uses the same single-row rule and column position 2 as getFeatureInfoByUserId.
			if(cursor.getCount() == 1) {
				cursor.moveToFirst();
				mByteFeature = cursor.getBlob(2);
			} else {
				mByteFeature = null;
			}
			cursor.close();
		}
		dbHelper.close();
		return mByteFeature;
	}

	public int updateFeaturePriorityAndTimeInfo(Integer userID,int type,String time) {
		int rows = -1;
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		if(db != null) {
			ContentValues contentValues = new ContentValues();
			// Applies to every row with this user ID. Returns the number of rows changed, or -1 if
			// no database was obtained.
			contentValues.put(FaceSearchDBHelper.PRIORITY, type);
			contentValues.put(FaceSearchDBHelper.TIME, time);

			String whereClause = "id = ?";
			rows = db.update(FaceSearchDBHelper.FEATUREINFO_TABLE_NAME,
					contentValues, whereClause, new String[] {userID.toString()});
			
		}
		dbHelper.close();
		return rows;
	}

	public int getDbFaceCnt() {

		// Counts by stepping through every row with all columns selected. getDbFaceCnt2 gets the
		// same number from a single COUNT query.
		int cnt = 0;

		SQLiteDatabase db = dbHelper.getWritableDatabase();
		if(db != null) {
			Cursor cursor = db.query(
					FaceSearchDBHelper.FEATUREINFO_TABLE_NAME,
					null,
					null,
					null,
					null,
					null,
					null);
			if(cursor == null) {
				return 0;
			}
			while(cursor.moveToNext()) {
				cnt++;
			}
			cursor.close();
		}

		dbHelper.close();
		return cnt;
	}
	 
	 public long getDbFaceCnt2(){
		 long cnt = 0;
		 SQLiteDatabase db = dbHelper.getWritableDatabase();
		 if(db != null) {
			// queryNumEntries runs a COUNT(*) on the table; cnt stays 0 if no database was
			// obtained.
			cnt = DatabaseUtils.queryNumEntries(db, FaceSearchDBHelper.FEATUREINFO_TABLE_NAME);
		 }

		 dbHelper.close();
		 return cnt;
	 }
}
