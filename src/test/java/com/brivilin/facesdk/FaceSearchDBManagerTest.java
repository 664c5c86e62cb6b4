package com.brivilin.facesdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class FaceSearchDBManagerTest {

    @Test
    public void insertQueryDeleteAndBulkDelete() {
        ReflectionHelpers.setStaticField(FaceSearchDBManager.class, "instance", null);
        FaceSearchDBManager db = FaceSearchDBManager.getInstance(RuntimeEnvironment.getApplication(), "faces.db");
        for (int id = 1; id <= 4; id++) {
            assertTrue(db.insertFeatureInfos2(new FeatureInfoItem2(new byte[]{(byte) id}, id, 1, "[]", "n" + id, "t")));
        }
        assertEquals("n2", db.getUserNameByUserId(2));
        assertArrayEquals(new byte[]{3}, db.getFeatureByUserId(3));
        assertTrue(db.removeFeatureInfo(1));
        assertFalse(db.removeFeatureInfo(1));
        assertTrue(db.bulkDelete("2, 4"));
        assertEquals(1, db.getDbFaceCnt());
        assertEquals(3, db.getAllFeatureInfos2().get(0).getFeatureUserID());
        db.removeAllFeatureInfo();
        assertEquals(0, db.getDbFaceCnt2());
    }
}
