/*
 * Exercises FaceSearchDBManager on Robolectric databases. One test runs inserts, lookups, single
 * and bulk deletes and counts. The other checks that inserts which throw leave the manager usable.
 * Each test first clears the static instance, because getInstance otherwise keeps its first
 * database name.
 */
package com.brivilin.facesdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class FaceSearchDBManagerTest {

    @Test
    public void insertQueryDeleteAndBulkDelete() {
        ReflectionHelpers.setStaticField(FaceSearchDBManager.class, "instance", null);
        FaceSearchDBManager db = FaceSearchDBManager.getInstance(RuntimeEnvironment.getApplication(), "faces.db");
        for (int id = 1; id <= 4; id++) {
            // The feature byte and the user id both equal id, and the name is n plus id, so each
            // lookup below can be matched to its row.
            assertTrue(db.insertFeatureInfos2(new FeatureInfoItem2(new byte[]{(byte) id}, id, 1, "[]", "n" + id, "t")));
        }
        assertEquals("n2", db.getUserNameByUserId(2));
        assertArrayEquals(new byte[]{3}, db.getFeatureByUserId(3));
        assertTrue(db.removeFeatureInfo(1));
        assertFalse(db.removeFeatureInfo(1));
        // The ids go in as one comma-separated string; with 1, 2 and 4 gone, only user 3 is left.
        assertTrue(db.bulkDelete("2, 4"));
        assertEquals(1, db.getDbFaceCnt());
        assertEquals(3, db.getAllFeatureInfos2().get(0).getFeatureUserID());
        db.removeAllFeatureInfo();
        assertEquals(0, db.getDbFaceCnt2());
    }

    @Test
    public void anInsertThatThrowsEndsItsTransaction() {
        ReflectionHelpers.setStaticField(FaceSearchDBManager.class, "instance", null);
        FaceSearchDBManager db = FaceSearchDBManager.getInstance(RuntimeEnvironment.getApplication(), "failing.db");
        try {
            // Binding the second item's null feature throws before setTransactionSuccessful is
            // reached, so endTransaction in the finally block rolls back the first row as well.
            db.insertMultiFeatureInfos(Arrays.asList(new FeatureInfoItem(1, new byte[]{1}), new FeatureInfoItem(2, null)));
            fail();
        } catch (IllegalArgumentException expected) {
        }
        try {
            db.insertFeatureInfos(new FeatureInfoItem(new byte[]{3}, 3, 1, "[]", null, "t"));
            fail();
        } catch (IllegalArgumentException expected) {
        }
        assertTrue(db.insertFeatureInfos2(new FeatureInfoItem2(new byte[]{4}, 4, 1, "[]", "n4", "t")));
        // A count of 1 shows that neither failed call left a row behind.
        assertEquals(1, db.getDbFaceCnt());
        assertEquals(4, db.getAllFeatureInfos2().get(0).getFeatureUserID());
    }
}
