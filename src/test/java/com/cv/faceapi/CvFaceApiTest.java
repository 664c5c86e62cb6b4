/*
 * Tests a face API built from CvFaceDetector, CvFaceVerify and their helpers under Robolectric, on
 * synthetic images from FaceImages. Features taken from detected faces are compared, and they are
 * added, searched, deleted, saved and reloaded in the verifier's database. Other tests check
 * CvGroup's text form, box drawing with CvUtils.drawFaces, a quarter-turn mapping with
 * CvRotateUtils, and the direction that AccelerometerManager reports from TestSensors readings.
 */
package com.cv.faceapi;

import static com.cv.faceapi.FaceImages.bitmap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;

import com.cv.faceapi.utils.AccelerometerManager;
import com.cv.faceapi.utils.CvRotateUtils;
import com.cv.faceapi.utils.CvUtils;
import com.cv.faceapi.utils.TestSensors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class CvFaceApiTest {
    /**
     * BOX is 40 by 40 at (20, 10). image and other share it and differ only in grey level, 200
     * against 100.
     */
    private static final Rect BOX = new Rect(20, 10, 60, 50);
    private final Bitmap image = bitmap(80, 60, BOX, 200), other = bitmap(80, 60, BOX, 100);
    private final CvFaceDetector detector = new CvFaceDetector(0x100);

    /**
     * Takes the feature of the first detected face; an image where nothing is detected fails on
     * the [0] index.
     */
    private byte[] feature(CvFaceVerify verify, Bitmap bitmap) {
        return verify.getFeature(bitmap, detector.detect(bitmap)[0]);
    }

    @Test
    public void verifyComparesAndSearchesItsDb() throws Exception {
        CvFaceVerify verify = new CvFaceVerify("verify.model");
        byte[] face = feature(verify, image);
        // The same image scores 1 within 1e-6, and the other grey level scores under 0.9.
        assertEquals(1, verify.compareFeature(face, feature(verify, image)), 1e-6);
        assertTrue(verify.compareFeature(face, feature(verify, other)) < 0.9);
        verify.createVerifyDbHandle();
        // addFaceDb returns the new entry's index: 0 for other, then 1 for face.
        assertEquals(0, verify.addFaceDb(feature(verify, other)));
        assertEquals(1, verify.addFaceDb(face));
        int[] ids = new int[1];
        float[] scores = new float[1];
        // The search fills ids and scores with up to one result and returns the count, 1, with
        // entry 1 best.
        assertEquals(1, verify.serchFaceDb(face, ids, scores, 1));
        assertEquals(1, ids[0]);
        File file = File.createTempFile("faces", ".db");
        verify.cv_verify_save_db(file.getPath());
        // After entry 1 is deleted, the best hit is entry 0. Reloading the file saved beforehand
        // returns 0 and restores entry 1.
        assertEquals(0, verify.cv_delete_from_db(1));
        verify.serchFaceDb(face, ids, scores, 1);
        assertEquals(0, ids[0]);
        assertEquals(0, verify.cv_verify_load_db(file.getPath()));
        verify.serchFaceDb(face, ids, scores, 1);
        assertEquals(1, ids[0]);
        // A missing file makes the load return a negative code.
        assertTrue(verify.cv_verify_load_db(file.getPath() + ".missing") < 0);
    }

    @Test
    public void groupListsItsIndexes() {
        CvGroup group = new CvGroup();
        group.mCount = 2;
        group.mIdxs = new int[]{3, 5, 8};
        // Only the first mCount indexes are printed, so 8 is left out, and every index is followed
        // by a space.
        assertEquals("mCount : 2 mIdxs 3 5 ", group.toString());
    }

    @Test
    public void drawFacesDrawsEachFacesBox() {
        Bitmap twoFaces = bitmap(80, 60, BOX, 200), canvasBitmap = Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        paint.setColor(Color.GRAY);
        // A second grey square at (65, 45) to (75, 55) is drawn so that two faces are detected.
        new Canvas(twoFaces).drawRect(new Rect(65, 45, 75, 55), paint);
        paint.setColor(Color.RED);
        CvUtils.drawFaces(new Canvas(canvasBitmap), detector.detect(twoFaces), paint);
        // Pixels just inside BOX and at (70, 50) inside the second square turn red.
        assertEquals(Color.RED, canvasBitmap.getPixel(BOX.left + 1, BOX.top + 1));
        assertEquals(Color.RED, canvasBitmap.getPixel(70, 50));
        // Pixels just outside BOX and at (62, 52) between the squares stay 0, the untouched
        // transparent value.
        assertEquals(0, canvasBitmap.getPixel(BOX.left - 1, BOX.top - 1));
        assertEquals(0, canvasBitmap.getPixel(62, 52));
    }

    @Test
    public void rotateMapsBoxAndLandmarksAQuarterTurn() {
        CvFace face = detector.detect(bitmap(640, 480, new Rect(10, 20, 110, 220), 200))[0];
        face.setFacePoints(0, new PointF(100, 50));
        // On a 640 by 480 frame, the turn maps (x, y) to (480 - y, x). The box (10, 20, 110, 220)
        // becomes (260, 10, 460, 110), and the point (100, 50) becomes (430, 100).
        CvRotateUtils.rotateCvFaces(new CvFace[]{face}, 640, 480, false);
        assertEquals(new Rect(260, 10, 460, 110), face.getFaceRect());
        assertEquals(new PointF(430, 100), face.getFacePoints()[0]);
    }

    @Test
    public void accelerometerGivesTheDirection() {
        TestSensors sensors = new TestSensors();
        AccelerometerManager.start(RuntimeEnvironment.getApplication());
        // A reading of x = -9.8 and y = 1 gives direction 2 and 180 degrees, and a later reading
        // of (1, 2) leaves the direction at 2.
        sensors.tilt(-9.8f, 1);
        assertEquals(2, AccelerometerManager.getDir(false));
        assertEquals(180, AccelerometerManager.getDegree());
        sensors.tilt(1, 2);
        assertEquals(2, AccelerometerManager.getDir(false));
    }

    @Test
    public void accelerometerDirectionIsUnknownBeforeAReading() {
        // Clearing the static instance removes any reading from earlier tests, and the finally
        // block clears it again for the tests that follow.
        ReflectionHelpers.setStaticField(AccelerometerManager.class, "instance", null);
        try {
            // With no instance, the degree is -90.
            assertEquals(-90, AccelerometerManager.getDegree());
            new TestSensors();
            AccelerometerManager.start(RuntimeEnvironment.getApplication());
            // The direction is -1 when the sensor exists but no event has been sent yet.
            assertEquals(-1, AccelerometerManager.getDir(true));
        } finally {
            ReflectionHelpers.setStaticField(AccelerometerManager.class, "instance", null);
        }
    }
}
