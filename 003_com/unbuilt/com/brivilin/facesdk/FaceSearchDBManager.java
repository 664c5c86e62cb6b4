/*
 * Stores and loads face feature records through FaceSearchDBHelper, as one instance per process.
 * Inserts bind the user id and feature bytes into a compiled INSERT inside a transaction, deletes
 * match on the id column, and loading turns every row back into a FeatureInfoItem. Each method
 * opens the writable database and closes the helper before it returns, so no connection is kept
 * between calls. The database name given on the first getInstance call decides which file is used,
 * and later calls ignore their arguments.
 */
package com.brivilin.facesdk;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.List;

public class FaceSearchDBManager{

	private FaceSearchDBHelper dbHelper = null;
	private static FaceSearchDBManager instance = null;
	private int dbVersion = 1;
	
	public static FaceSearchDBManager getInstance(Context context, String dbPath) {
		synchronized(FaceSearchDBManager.class) {
			// The lock ensures that concurrent first calls create just one instance.
			if (instance == null) {
				instance = new FaceSearchDBManager(context, dbPath);
			}
		}
		return instance;
	}
	
	private FaceSearchDBManager(Context context, String dbName) {
		dbHelper = new FaceSearchDBHelper(context, dbName, null, dbVersion);
	}

	public boolean insertMultiFeatureInfos(List<FeatureInfoItem> infos){
        boolean result = false;
        long rowId = 0;

        String sql = "INSERT INTO " + FaceSearchDBHelper.FEATUREINFO_TABLE_NAME + "(" +
                FaceSearchDBHelper.USER_ID + "," +
                FaceSearchDBHelper.FEATURE_DATA + ")" +
                " VALUES(?,?);";

        // insert mutil sql data
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();  //手动设置开始事务
        SQLiteStatement stat = null;
        // Marking success before endTransaction in finally commits all rows together; an exception
        // skips the mark and rolls every row back.
        try {
        stat = db.compileStatement(sql);
        
        // An empty list runs no insert and leaves rowId at 0, so the method returns true.
        for(int i=0; i<infos.size(); i++) {
            stat.bindLong(1, (Integer)infos.get(i).getFeatureUserID());
            stat.bindBlob(2, infos.get(i).getFeature());
            rowId = stat.executeInsert();
        }

        // Only the id from the last insert is checked; earlier rows do not affect the result.
        if (-1 != rowId) {
            result = true;
        } else {
            result = false;
        }

        //设置事务标志为成功，当结束事务时就会提交事务  
        db.setTransactionSuccessful();  
        } finally {
            if (stat != null) {
                stat.close();
            }
            //结束事务
            db.endTransaction();
            dbHelper.close();
        }
        
        return result;
    }

	public boolean insertFeatureInfos(FeatureInfoItem info) {

		boolean result = false;
		long rowId = 0;

		String sql = "INSERT INTO " + FaceSearchDBHelper.FEATUREINFO_TABLE_NAME
				+ "("
				+ FaceSearchDBHelper.USER_ID
				+ ","
				+ FaceSearchDBHelper.FEATURE_DATA + ")" + " VALUES(?,?);";

		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.beginTransaction(); // 手动设置开始事务
		SQLiteStatement stat = null;
		try {
		stat = db.compileStatement(sql);

		stat.bindLong(1, (Integer) info.getFeatureUserID());
		stat.bindBlob(2, info.getFeature());
		rowId = stat.executeInsert();

		if (-1 != rowId) {
			result = true;
		} else {
			result = false;
		}

		// 设置事务标志为成功，当结束事务时就会提交事务
		db.setTransactionSuccessful();
		} finally {
			if (stat != null) {
				stat.close();
			}
			// 结束事务
			db.endTransaction();
			dbHelper.close();
		}

		return result;
	}

    /**
     * Deletes every row with this user id, so a user stored with several features loses all of
     * them; returns true if at least one row was removed.
     */
    public boolean removeFeatureInfo(Integer userID) {
        boolean result = false;

        String table = FaceSearchDBHelper.FEATUREINFO_TABLE_NAME;
        String whereClause = "id = ?";
        String[] whereArgs = new String[] { userID.toString() };

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        if (db != null) {
            result = 0 != db.delete(table, whereClause, whereArgs);
        }
        
        dbHelper.close();

        return result;
    }

    /**
     * A null where-clause matches every row, emptying the table.
     */
    public void removeAllFeatureInfo() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        if (db != null) {
            db.delete(FaceSearchDBHelper.FEATUREINFO_TABLE_NAME, null, null);
        }
        
        dbHelper.close();
    }

	/**
	 * Returns null when no database or cursor is available, an empty list for an empty table, and
	 * otherwise one item per row carrying its index, user id and feature blob.
	 */
	public List<FeatureInfoItem> getAllFeatureInfos() {

		List<FeatureInfoItem> allFItemInfo = null;
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		if (db != null) {
			Cursor cursor = db.query(
					FaceSearchDBHelper.FEATUREINFO_TABLE_NAME, null, null,
					null, null, null, null);
			if (cursor == null) {
				return null;
			}
			allFItemInfo = new ArrayList<FeatureInfoItem>();

			while (cursor.moveToNext()) {
				int featureIndex = cursor.getInt(cursor
						.getColumnIndex(FaceSearchDBHelper.FEATURE_INDEX));
				int featureUserID = cursor.getInt(cursor
						.getColumnIndex(FaceSearchDBHelper.USER_ID));
				byte[] feature = null;
				feature = cursor.getBlob(cursor
						.getColumnIndex(FaceSearchDBHelper.FEATURE_DATA));
				FeatureInfoItem fItemInfo = new FeatureInfoItem(featureIndex, featureUserID, feature);

				allFItemInfo.add(fItemInfo);
			}
			cursor.close();
		}
		
		dbHelper.close();

		return allFItemInfo;
	}
}
