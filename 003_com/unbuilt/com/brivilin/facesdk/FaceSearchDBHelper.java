/*
 * Creates the SQLite schema for stored face features: one table keyed by an autoincrement index,
 * holding a user id and a non-null feature blob. Only FEATURE_INDEX, USER_ID and FEATURE_DATA
 * become columns; the other column-name constants are not part of the table. onUpgrade is empty,
 * so raising the version keeps the existing schema and rows.
 */
package com.brivilin.facesdk;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class FaceSearchDBHelper extends SQLiteOpenHelper {

    public static final String FEATUREINFO_TABLE_NAME = "featureInfo";
    public static final String FEATURE_INDEX = "feature_index";
    public static final String USER_ID = "id";
    public static final String IMAGE_PATH = "image_path";
    public static final String THUMBNAIL_PATH = "thumbnail_path";
    public static final String FEATURE_DATA = "feature_data";
    public static final String FACE_RECT = "face_rect";

    public FaceSearchDBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);

    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + FEATUREINFO_TABLE_NAME + " ( " +
                FEATURE_INDEX + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                USER_ID + " INTEGER, " +
                FEATURE_DATA + " BLOB NOT NULL)");

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int arg1, int arg2) {

    }

}
