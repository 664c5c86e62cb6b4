/*
 * Builds a version-1 featureInfo table by hand, then opens it through FaceSearchDBHelper at
 * version 2 so the upgrade runs. Its columns are then compared with those of a database the helper
 * creates fresh.
 */
package com.brivilin.facesdk;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FaceSearchDBHelperTest {

    private static String columns(SQLiteDatabase db) {
        // LIMIT 0 fetches no rows but still reports every column name in table order.
        Cursor c = db.rawQuery("SELECT * FROM featureInfo LIMIT 0", null);
        String names = String.join(",", c.getColumnNames());
        c.close();
        return names;
    }

    @Test
    public void upgradeFromVersionOneAddsTheMissingColumnsInCreateOrder() {
        Context context = RuntimeEnvironment.getApplication();
        SQLiteDatabase old = context.openOrCreateDatabase("old.db", 0, null);
        old.execSQL("CREATE TABLE featureInfo (feature_index INTEGER PRIMARY KEY AUTOINCREMENT, id INTEGER, feature_data BLOB NOT NULL)");
        old.setVersion(1);
        old.close();

        SQLiteDatabase upgraded = new FaceSearchDBHelper(context, "old.db", null, 2).getWritableDatabase();
        SQLiteDatabase fresh = new FaceSearchDBHelper(context, "new.db", null, 2).getWritableDatabase();

        assertEquals("feature_index,id,feature_data,priority,similarity_set,name,time", columns(fresh));
        // Comparing the joined names checks order too, so the added columns must follow the three
        // version-1 columns in create order.
        assertEquals(columns(fresh), columns(upgraded));
    }
}
