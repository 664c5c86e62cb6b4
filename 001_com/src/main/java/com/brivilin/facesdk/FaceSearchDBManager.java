/*
 * Stores face feature records in a featureInfo table, each keyed by an integer id with a
 * feature_data blob. The wider inserts also fill the priority, similarity_set, name and time
 * columns. A single shared instance, created on the first getInstance call, owns a
 * FaceSearchDBHelper. Methods open a writable database through that helper, run one insert, query,
 * update or delete, and close the helper when done. Inserts use compiled statements inside a
 * transaction, and queries turn cursor rows into FeatureInfoItem or FeatureInfoItem2 objects, a
 * name, a blob or a count. Deletes work by a single id, by a comma-separated id list or on the
 * whole table.
 */
package com.brivilin.facesdk;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class FaceSearchDBManager {
	/**
	 * Holds the one manager; later getInstance calls return it and ignore their context and dbName
	 * arguments.
	 */
	private static FaceSearchDBManager instance = null;
	private FaceSearchDBHelper dbHelper  = null;

	/**
	 * Schema version handed to FaceSearchDBHelper when the helper is built.
	 */
	private int dbVersion = 2;

	public static FaceSearchDBManager getInstance(Context context,String dbName) {
		// Locking on the class object keeps two threads from each building an instance on the
		// first call.
		synchronized (FaceSearchDBManager.class) {
			if (instance == null) {
				instance = new FaceSearchDBManager(context,dbName);
			}
		}
		return instance;
	}
	private FaceSearchDBManager(Context context,String dbName) {
		dbHelper = new FaceSearchDBHelper(context, dbName, null,dbVersion);
	}

	/**
	 * Binds the id and feature blob of each item into one reused statement, all inside a single
	 * transaction.
	 */
	public boolean insertMultiFeatureInfos(List<FeatureInfoItem> featuresList) {
		boolean result = false;
		String sql = "INSERT INTO featureInfo(id,feature_data) VALUES(?,?);";
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// If any insert throws, setTransactionSuccessful is skipped, and endTransaction in the
		// finally block rolls back every row of this batch.
		db.beginTransaction();
		SQLiteStatement sqLiteStatement = null;
		try {
		sqLiteStatement = db.compileStatement(sql);
		long rowId=0;
		for (int i = 0; i < featuresList.size(); i++) {
			sqLiteStatement.bindLong(1,featuresList.get(i).getFeatureUserID());
			sqLiteStatement.bindBlob(2,featuresList.get(i).getFeature());
			rowId=sqLiteStatement.executeInsert();
		}
		// Only the last row ID from executeInsert is tested; an empty list leaves rowId at 0, so
		// the method returns true without inserting anything.
		if ( rowId != -1 )
			result = true;
		db.setTransactionSuccessful();
		} finally {
		// The statement is closed before the transaction ends; the null check covers a throw from
		// compileStatement.
		if (sqLiteStatement != null)
			sqLiteStatement.close();
		db.endTransaction();
		dbHelper.close();
		}
		return result;
	}


	/**
	 * Writes all six columns in one row; bindString throws IllegalArgumentException if any of the
	 * three text values is null.
	 */
	public boolean insertFeatureInfos(FeatureInfoItem featureInfoItem) {
		boolean result = false;
		String sql = "INSERT INTO featureInfo(id,feature_data,priority,similarity_set,name,time) VALUES(?,?,?,?,?,?);";
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.beginTransaction(); // 手动设置开始事务
		try {
		SQLiteStatement sqLiteStatement = db.compileStatement(sql);
		long rowId=0;
		sqLiteStatement.bindLong(1,featureInfoItem.getFeatureUserID());
		sqLiteStatement.bindBlob(2,featureInfoItem.getFeature());
		sqLiteStatement.bindLong(3,featureInfoItem.getmFeaturePriority());
		sqLiteStatement.bindString(4,featureInfoItem.getmFeatureSimilaritySet());
		sqLiteStatement.bindString(5,featureInfoItem.getmFeatureName());
		sqLiteStatement.bindString(6,featureInfoItem.getmFeatureTime());
		rowId=sqLiteStatement.executeInsert();
		if ( rowId != -1 )
			result = true;
		db.setTransactionSuccessful();
		} finally {
		db.endTransaction();
		dbHelper.close();
		}
		return result;
	}

	/**
	 * Same six-column insert as insertFeatureInfos, with the values read from a FeatureInfoItem2.
	 */
	public boolean insertFeatureInfos2(FeatureInfoItem2 featureInfoItem) {
		boolean result = false;
		String sql = "INSERT INTO featureInfo(id,feature_data,priority,similarity_set,name,time) VALUES(?,?,?,?,?,?);";
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.beginTransaction(); // 手动设置开始事务
		try {
		SQLiteStatement sqLiteStatement = db.compileStatement(sql);
		long rowId=0;
		sqLiteStatement.bindLong(1,featureInfoItem.getFeatureUserID());
		sqLiteStatement.bindBlob(2,featureInfoItem.getFeature());
		sqLiteStatement.bindLong(3,featureInfoItem.getmFeaturePriority());
		sqLiteStatement.bindString(4,featureInfoItem.getmFeatureSimilaritySet());
		sqLiteStatement.bindString(5,featureInfoItem.getmFeatureName());
		sqLiteStatement.bindString(6,featureInfoItem.getmFeatureTime());
		rowId=sqLiteStatement.executeInsert();
		if ( rowId != -1 )
			result = true;
		db.setTransactionSuccessful();
		} finally {
		db.endTransaction();
		dbHelper.close();
		}
		return result;
	}

	/**
	 * This overload writes only id and feature_data, so the other columns are left out of the
	 * statement.
	 */
	public boolean insertFeatureInfos(FeatureInfoItem featureInfoItem,int unused) {
		boolean result = false;
		String sql = "INSERT INTO featureInfo(id,feature_data) VALUES(?,?);";
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.beginTransaction(); //手动设置开始事务
		try {
		SQLiteStatement sqLiteStatement = db.compileStatement(sql);
		long rowId=0;
		sqLiteStatement.bindLong(1,featureInfoItem.getFeatureUserID());
		sqLiteStatement.bindBlob(2,featureInfoItem.getFeature());
		rowId=sqLiteStatement.executeInsert();
		if ( rowId != -1 )
			result = true;
		db.setTransactionSuccessful();
		} finally {
		db.endTransaction();
		dbHelper.close();
		}
		return result;
	}

	/**
	 * Two-column insert like the overload above, with the values read from a FeatureInfoItem2.
	 */
	public boolean insertFeatureInfos2(FeatureInfoItem2 featureInfoItem,int unused) {
		boolean result = false;
		String sql = "INSERT INTO featureInfo(id,feature_data) VALUES(?,?);";
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.beginTransaction(); //手动设置开始事务
		try {
		SQLiteStatement sqLiteStatement = db.compileStatement(sql);
		long rowId=0;
		sqLiteStatement.bindLong(1,featureInfoItem.getFeatureUserID());
		sqLiteStatement.bindBlob(2,featureInfoItem.getFeature());
		rowId=sqLiteStatement.executeInsert();
		if ( rowId != -1 )
			result = true;
		db.setTransactionSuccessful();
		} finally {
		db.endTransaction();
		dbHelper.close();
		}
		return result;
	}

	/**
	 * Returns true when at least one row with this id was deleted; id must be non-null because
	 * toString is called on it.
	 */
	public boolean removeFeatureInfo(Integer id){
		boolean result = false;
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		if (db != null){
			int removeCount = db.delete("featureInfo",
					"id = ?",
					new String[] { id.toString() });
			if (0 != removeCount) {
				result = true;
			}
		}
		dbHelper.close();
		return result;
	}
	/**
	 * A null where clause deletes every row of featureInfo.
	 */
	public void removeAllFeatureInfo(){
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		if (db != null) {
			db.delete("featureInfo", null, null);
		}
		dbHelper.close();
	}
	/**
	 * Reads columns by name, so the result does not depend on column order; the list is empty, not
	 * null, when the table has no rows.
	 */
	public List<FeatureInfoItem> getAllFeatureInfos(){
		List<FeatureInfoItem> featureList = null;
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		if (db != null) {
			Cursor cursor = db.query("featureInfo", null, null, null, null, null, null);
			if (cursor == null){
				return null;
			}
			FeatureInfoItem featureInfoItem = null;
			featureList = new ArrayList<FeatureInfoItem>();
			while (cursor.moveToNext()) {
				int index = cursor.getInt(cursor.getColumnIndex("feature_index"));
				int userID = cursor.getInt(cursor.getColumnIndex("id"));
				byte[] data = cursor.getBlob(cursor.getColumnIndex("feature_data"));
				// This constructor takes index, user id and data in that order, while
				// getAllFeatureInfosLiveness calls the one that takes data first.
				featureInfoItem = new FeatureInfoItem(index,userID,data);
				featureList.add(featureInfoItem);
			}
			cursor.close();
		}
		dbHelper.close();
		return featureList;
	}

	public List<FeatureInfoItem2> getAllFeatureInfos2(){
		List<FeatureInfoItem2> featureList = null;
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		if (db != null) {
			Cursor cursor = db.query("featureInfo", null, null, null, null, null, null);
			if (cursor == null){
				return null;
			}
			FeatureInfoItem2 featureInfoItem = null;
			featureList = new ArrayList<FeatureInfoItem2>();
			while (cursor.moveToNext()) {
				int index = cursor.getInt(cursor.getColumnIndex("feature_index"));
				int userID = cursor.getInt(cursor.getColumnIndex("id"));
				byte[] data = cursor.getBlob(cursor.getColumnIndex("feature_data"));
				featureInfoItem = new FeatureInfoItem2(index,userID,data);
				featureList.add(featureInfoItem);
			}
			cursor.close();
		}
		dbHelper.close();
		return featureList;
	}

	/**
	 * Same full-table read as getAllFeatureInfos, but each item is built with the (data, index,
	 * userID) constructor.
	 */
	public List<FeatureInfoItem> getAllFeatureInfosLiveness(){
		List<FeatureInfoItem> featureList = null;
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		if (db != null) {
			Cursor cursor = db.query("featureInfo", null, null, null, null, null, null);
			if (cursor == null){
				return null;
			}
			FeatureInfoItem featureInfoItem = null;
			featureList = new ArrayList<FeatureInfoItem>();
			while (cursor.moveToNext()) {
				int index = cursor.getInt(cursor.getColumnIndex("feature_index"));
				int userID = cursor.getInt(cursor.getColumnIndex("id"));
				byte[] data = cursor.getBlob(cursor.getColumnIndex("feature_data"));
				featureInfoItem = new FeatureInfoItem(data,index,userID);
				featureList.add(featureInfoItem);
			}
			cursor.close();
		}
		dbHelper.close();
		return featureList;
	}
	
	/**
	 * Fills the item by column position (2 blob, 3 priority, 4 similarity set, 5 name) and sets no
	 * id, index or time; any result other than exactly one row yields null.
	 */
	public FeatureInfoItem getFeatureInfoByUserId(Integer userid){
		FeatureInfoItem featureInfo = new FeatureInfoItem();
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		if (db != null) {
			Cursor cursor = db.query("featureInfo",
					null, "id = ?", new String[] { userid.toString() }, null, null, null);
			if (cursor == null)
				return null;

			if (cursor.getCount() == 1 ){
				cursor.moveToFirst();
				featureInfo.setFeature(cursor.getBlob(2));
				featureInfo.setmFeaturePriority(cursor.getInt(3));
				featureInfo.setmFeatureSimilaritySet(cursor.getString(4));
				featureInfo.setmFeatureName(cursor.getString(5));
			}else
				featureInfo = null;
			cursor.close();
		}
		dbHelper.close();
		return featureInfo;
	}

	/**
	 * Reads the name from column position 5; it stays null when no row or more than one row has
	 * this id, and both log lines are written at error level.
	 */
	public String getUserNameByUserId(Integer userid){
		String userName = null;
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		if (db != null) {
			Cursor cursor = db.query("featureInfo",
					null, "id = ?", new String[] { userid.toString() }, null, null, null);
			if (cursor == null)
				return null;

			if (cursor.getCount() == 1 ){
				cursor.moveToFirst();
				userName = cursor.getString(5);
				Log.e("facedebug", "FaceSearchDBManager getUserNameByUserId 111:"+userName);
			}
			Log.e("facedebug", "FaceSearchDBManager getUserNameByUserId 222: "+userName +",cursor count:"+cursor.getCount());
			cursor.close();
		}
		dbHelper.close();
		return userName;
	}

	/**
	 * Returns the number of rows changed, 0 when no row has this id, or -1 only when no database
	 * was obtained.
	 */
	public int updateSimilaritySetInfo(Integer userid, String similarityInfo){
		int updateCount = -1;
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		if (db != null) {
			ContentValues values = new ContentValues();
			values.put("similarity_set", similarityInfo);
			updateCount = db.update("featureInfo", values,
					"id = ?", new String[]{userid.toString()});
		}
		dbHelper.close();

		return updateCount;
	}
	/**
	 * Collects the rows with the given priority and builds each item from all six columns read by
	 * name.
	 */
	public List<FeatureInfoItem> getAllFeatureInfosLivenessByType(Integer priority){
		List<FeatureInfoItem> featureList = null;
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// The counter and the first and last time strings feed only the log line below; first and
		// last follow the cursor's order, because the query sets no ORDER BY.
		int cntControlDebug =0;
		String fistTimeDebug=null ;
		String lastTimeDebug=null;

		if (db != null) {
			Cursor cursor = db.query("featureInfo", null, "priority = ?", new String[] { priority.toString() }, null, null, null);
			if (cursor == null){
				return null;
			}
			FeatureInfoItem featureInfoItem = null;
			featureList = new ArrayList<FeatureInfoItem>();
			while (cursor.moveToNext()) {
				int index = cursor.getInt(cursor.getColumnIndex("feature_index"));
				int userID = cursor.getInt(cursor.getColumnIndex("id"));
				byte[] data = cursor.getBlob(cursor.getColumnIndex("feature_data"));
				String timeFeature = cursor.getString(cursor.getColumnIndex("time"));
				String similarityStr = cursor.getString(cursor.getColumnIndex("similarity_set"));
				int priorityFace = cursor.getInt(cursor.getColumnIndex("priority"));
				String faceName = cursor.getString(cursor.getColumnIndex("name"));
				featureInfoItem = new FeatureInfoItem(data,userID,priorityFace,similarityStr,faceName,timeFeature);
				featureList.add(featureInfoItem);
				cntControlDebug++;
				if(cntControlDebug==1){
					fistTimeDebug = timeFeature;
				}
				lastTimeDebug = timeFeature;
			}
			cursor.close();
		}
		Log.i("facedebug","getAllFeatureInfosLivenessByType:"+ priority + ",count:"+cntControlDebug+",timedebug:"+fistTimeDebug+",time last:"+lastTimeDebug);
		dbHelper.close();
		return featureList;
	}
	/**
	 * Counts matching rows by stepping through the cursor, and returns -1 if the query gives no
	 * cursor.
	 */
	public int getUserCountByType(Integer priority){
		List<FeatureInfoItem> featureList = null;
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		int count = 0;
		if (db != null) {
			Cursor cursor = db.query("featureInfo", null, "priority = ?", new String[] { priority.toString() }, null, null, null);
			if (cursor == null){
				return -1;
			}
			featureList = new ArrayList<FeatureInfoItem>();
			while (cursor.moveToNext()) {
				count++;
			}
			cursor.close();
		}
		dbHelper.close();
		return count;
	}
	/**
	 * Returns the blob at column position 2 when exactly one row matches, and null otherwise.
	 */
	public byte[] getFeatureByUserId(Integer userid){
		byte[] feature = null;
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		if (db != null) {
			Cursor cursor = db.query("featureInfo",
					null, "id = ?", new String[] { userid.toString() }, null, null, null);
			if (cursor == null)
				return null;

			if (cursor.getCount() == 1 ){
				cursor.moveToFirst();
				feature = cursor.getBlob(2);
			}else
				feature = null;
			cursor.close();
		}
		dbHelper.close();

		return feature;
	}
	/**
	 * Sets priority and time together on each row with this id; the return value follows the same
	 * rules as updateSimilaritySetInfo.
	 */
	public int updateFeaturePriorityAndTimeInfo(Integer userid, int priority, String time){
		int updateCount = -1;
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		if (db != null) {
			ContentValues values = new ContentValues();
			values.put("priority", priority);
			values.put("time", time);
			updateCount = db.update("featureInfo", values,
					"id = ?", new String[]{userid.toString()});
		}
		dbHelper.close();

		return updateCount;
	}

	/**
	 * Counts rows by walking the whole cursor, while getDbFaceCnt2 gets the same number from a
	 * COUNT query without loading rows.
	 */
	public int getDbFaceCnt(){
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		int cntInt =0;
		if (db != null) {
			Cursor cursor = db.query("featureInfo", null, null, null, null, null, null);
			if (cursor == null){
				return 0;
			}
			while (cursor.moveToNext()) {
				cntInt++;
			}
			cursor.close();
		}

		dbHelper.close();
		return cntInt;
	}
	public long getDbFaceCnt2(){
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		long count=0;
		if (db != null) {
			// queryNumEntries runs SELECT COUNT(*) on the table.
			count = DatabaseUtils.queryNumEntries(db, "featureInfo");
		}
		dbHelper.close();
		return count;
	}
	//批量删除
	public boolean  bulkDelete(String delDbStrKeyID) {
		// Takes ids as one comma-separated string and deletes them with a single statement. For
		// example, "3, 7,9" splits and trims to 3, 7 and 9, giving delete from featureInfo where
		// id in (?,?,?) with those three values bound, so no id text is spliced into the SQL.
		SQLiteDatabase db;
		boolean result=false;
		db = dbHelper.getWritableDatabase();
		if (db != null) {
			String[] delIds = delDbStrKeyID.split(",");
			StringBuilder placeholders = new StringBuilder();
			for (int i = 0; i < delIds.length; i++) {
				delIds[i] = delIds[i].trim();
				placeholders.append(i == 0 ? "?" : ",?");
			}
			String delSql = "delete from featureInfo where id  in ("+placeholders+")" ;
			Log.d("facedebug", "SQL : "+delSql+" ids: "+delDbStrKeyID);
			try{
				// An SQLException closes the helper and returns false; otherwise the method
				// returns true even when no id matched.
				db.execSQL(delSql, delIds);
			}catch(SQLException e){
				dbHelper.close();
				return false;
			}
			dbHelper.close();
			return true;
		}
		// Reached only when getWritableDatabase gave null.
		return result;
	}
	
}
