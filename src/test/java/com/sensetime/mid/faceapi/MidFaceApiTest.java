/*
 * Runs the face SDK wrappers on synthetic pictures under Robolectric and checks each result
 * against what those pixels imply: a bright square at BOX in an 80 by 60 bitmap, and NV21 frames
 * built from {x, y, width, height, value} boxes. Detection supplies the FaceInfo that the feature,
 * attribute, pose, quality and drawing calls take next, so most tests run detect first and pass
 * its first face on. FaceSearch is reached only through static calls, and its entries carry from
 * insert through save, delete and load within one test.
 */
package com.sensetime.mid.faceapi;

import static com.cv.faceapi.FaceImages.bitmap;
import static com.cv.faceapi.FaceImages.nv21;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;

import com.brivilin.facesdk.EngineFrames;
import com.sensetime.mid.faceapi.model.ColorConvertType;
import com.sensetime.mid.faceapi.model.FaceAttrInfo;
import com.sensetime.mid.faceapi.model.FaceInfo;
import com.sensetime.mid.faceapi.model.FaceOrientation;
import com.sensetime.mid.faceapi.model.FacePose;
import com.sensetime.mid.faceapi.model.MidPixelFormat;
import com.cv.faceapi.utils.TestSensors;
import com.sensetime.mid.faceapi.util.AccelerometerManager;
import com.sensetime.mid.faceapi.util.ColorConvertUtil;
import com.sensetime.mid.faceapi.util.FaceDrawUtil;
import com.sensetime.mid.faceapi.util.FaceQualityUtil;
import com.sensetime.mid.faceapi.util.FaceUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MidFaceApiTest {
    /**
     * A 40 by 40 square from (20, 10) to (60, 50); detection and tracking on the shared image are
     * expected to return exactly this rectangle.
     */
    private static final Rect BOX = new Rect(20, 10, 60, 50);
    /**
     * JUnit makes a fresh test instance per method, so each test gets its own bitmap with the
     * square drawn at value 200.
     */
    private final Bitmap image = bitmap(80, 60, BOX, 200);

    @Test
    public void licenceIsRefused() {
        // Neither initLicense overload may return 0 for these strings, and activateLicense must
        // return null.
        assertNotEquals(0, FaceSDKHelper.initLicense("licence"));
        assertNotEquals(0, FaceSDKHelper.initLicense("licence", "code"));
        assertNull(FaceSDKHelper.activateLicense("url"));
    }

    @Test
    public void detectFindsTheFaceBox() {
        FaceInfo[] faces = new FaceDetect().detect(image);
        assertEquals(1, faces.length);
        assertEquals(BOX, faces[0].faceRect);
        // An all-dark bitmap with an empty box yields an empty array, not null.
        assertEquals(0, new FaceDetect().detect(bitmap(80, 60, new Rect(), 0)).length);
    }

    @Test
    public void trackKeepsTheIdWhileTheFaceStays() {
        FaceTrack track = new FaceTrack();
        // A limit of 0 does not cap the count here: the two-face test below also sets 0 and still
        // gets both faces.
        track.setFaceLimit(0);
        int id = track(track, BOX).id;
        // Moving the box by 2 pixels keeps the id; a 10 by 10 box in another corner gets a new
        // one, and after reset the same small box is given an id unlike the one it had before.
        assertEquals(id, track(track, new Rect(22, 12, 62, 52)).id);
        int small = track(track, new Rect(65, 45, 75, 55)).id;
        assertNotEquals(id, small);
        track.reset();
        assertNotEquals(small, track(track, new Rect(65, 45, 75, 55)).id);
    }

    /**
     * Builds an 80 by 60 NV21 frame from {x, y, width, height, value} boxes and tracks it with
     * stride 80 and orientation UP; unlike the Rect overload it asserts nothing.
     */
    private static FaceInfo[] track(FaceTrack track, int[]... boxes) {
        return track.track(EngineFrames.nv21(80, 60, boxes), MidPixelFormat.NV21, 80, 60, 80, FaceOrientation.UP);
    }

    @Test
    public void trackGivesEachOfTwoFacesItsOwnBoxAndId() {
        FaceTrack track = new FaceTrack();
        track.setFaceLimit(0);
        FaceInfo[] faces = track(track, new int[]{5, 5, 20, 20, 200}, new int[]{50, 30, 25, 25, 120});
        assertEquals(2, faces.length);
        // The boxes come back in the opposite order to how they were listed, the 25 by 25 box
        // first; {50, 30, 25, 25} becomes Rect(50, 30, 75, 55) because width and height are added
        // to x and y.
        assertEquals(new Rect(50, 30, 75, 55), faces[0].faceRect);
        assertEquals(new Rect(5, 5, 25, 25), faces[1].faceRect);
        assertNotEquals(faces[0].id, faces[1].id);
    }

    @Test
    public void trackSettingsLimitThresholdAndDetectInterval() {
        FaceTrack track = new FaceTrack();
        // hole is a dark 15 by 15 square inside b: b spans 50 to 75 by 30 to 55, hole 55 to 70 by
        // 35 to 50.
        int[] a = {5, 5, 20, 20, 200}, b = {50, 30, 25, 25, 200}, hole = {55, 35, 15, 15, 16};
        track.setFaceLimit(1);
        assertEquals(1, track(track, a, b).length);
        track.setFaceLimit(2);
        track.setTrackThreshold(0.9f);
        // With the hole painted into b and the threshold at 0.9, only one face remains even though
        // the limit now allows two.
        assertEquals(1, track(track, a, b, hole).length);
        track.setTrackThreshold(0);
        track.setFaceTrackInterval(2);
        // The reset clears earlier tracks so the interval count starts again: with interval 2 the
        // first frame finds a, the second still reports one face although b is present, and b is
        // only reported on the third call.
        track.reset();
        assertEquals(1, track(track, a).length);
        assertEquals(1, track(track, a, b).length);
        assertEquals(2, track(track, a, b).length);
    }

    /**
     * Tracks a single box of value 200 and asserts that the first face returned has exactly that
     * box before handing it back.
     */
    private static FaceInfo track(FaceTrack track, Rect box) {
        FaceInfo[] faces = track.track(nv21(80, 60, box, 200), MidPixelFormat.NV21, 80, 60, 80, FaceOrientation.UP);
        assertEquals(box, faces[0].faceRect);
        return faces[0];
    }

    @Test
    public void featuresOfOneFaceMatchBetterThanOfAnother() {
        FaceVerify verify = new FaceVerify();
        byte[] same = feature(verify, bitmap(90, 70, new Rect(5, 5, 45, 45), 200));
        // The same square at another place in a 90 by 70 image must give similarity 1 within 1e-6,
        // so the feature may not depend on position or image size, while a square of value 100
        // must score below 0.9.
        assertEquals(1, verify.compareFeature(feature(verify, image), same), 1e-6);
        assertTrue(verify.getModelVersionFromFeature(same) > 0);
        assertTrue(verify.compareFeature(feature(verify, image), feature(verify, bitmap(80, 60, BOX, 100))) < 0.9);
    }

    private static byte[] feature(FaceVerify verify, Bitmap bitmap) {
        // Takes the first detected face; an image without one ends in an
        // ArrayIndexOutOfBoundsException.
        return verify.getFeature(bitmap, new FaceDetect().detect(bitmap)[0]);
    }

    @Test
    public void searchFindsTheInsertedFeatureAfterDeleteSaveAndLoad() throws Exception {
        FaceVerify verify = new FaceVerify();
        byte[] face = feature(verify, image), other = feature(verify, bitmap(80, 60, BOX, 100));
        // Insert returns 0 on success; ids 7 and 9 hold the features of the value-200 and
        // value-100 squares.
        assertEquals(0, FaceSearch.insert(7, face));
        FaceSearch.insert(9, other);
        assertEquals(7, FaceSearch.search(verify, face).userID);
        File file = File.createTempFile("features", ".db");
        assertEquals(0, FaceSearch.save(file.getPath()));
        // The first delete succeeds and the second must fail, after which the nearest entry for
        // face is 9, the only one left.
        assertEquals(0, FaceSearch.delete(7));
        assertNotEquals(0, FaceSearch.delete(7));
        assertEquals(9, FaceSearch.search(verify, face).userID);
        // Loading the file saved before the delete brings 7 back, so its exact feature scores 1
        // again; a path that does not exist gives a negative code.
        assertEquals(0, FaceSearch.load(file.getPath()));
        assertEquals(1, FaceSearch.search(verify, face).score, 1e-6);
        assertTrue(FaceSearch.load(file.getPath() + ".missing") < 0);
    }

    @Test
    public void attributesOfABitmapAreThoseOfItsPixels() {
        FaceInfo face = new FaceDetect().detect(image)[0];
        FaceAttrInfo fromBitmap = new FaceAttribute().attribute(image, face);
        byte[] bgr = ColorConvertUtil.getBGRDataFromBitmap(image);
        // Stride 240 is 80 pixels times 3 bytes of BGR888, so the byte path sees the same pixels
        // the bitmap path reads.
        FaceAttrInfo fromBytes = new FaceAttribute().attribute(bgr, MidPixelFormat.BGR888, 80, 60, 240, face);
        assertArrayEquals(fromBytes.getAttribute(), fromBitmap.getAttribute());
        assertTrue(fromBitmap.getAge() > 0);
    }

    @Test
    public void detectAndAttributesSeeTheColoursOfABitmap() {
        // grey 65 on grey 16; with red and blue taken for each other the face would be 28 grey levels off its background
        Bitmap colour = bitmap(80, 60, new Rect(), 0);
        Paint red = new Paint();
        red.setColor(Color.rgb(150, 30, 30));
        new Canvas(colour).drawRect(BOX, red);
        // The face must be found on a red square over a black background, not only on grey ones.
        FaceInfo face = new FaceDetect().detect(colour)[0];
        assertEquals(BOX, face.faceRect);
        assertArrayEquals(new FaceAttribute().attribute(bitmap(80, 60, BOX, 65), face).getAttribute(),
                new FaceAttribute().attribute(colour, face).getAttribute());
    }

    @Test
    public void poseQualityAndOrientationComeFromTheLandmarks() {
        FaceInfo face = new FaceDetect().detect(image)[0];
        FacePose pose = new FacePoseDetect().detect(face);
        assertEquals(0, pose.roll, 1e-3);
        byte[] bgr = ColorConvertUtil.getBGRDataFromBitmap(image);
        // Quality must rise above 0.5 for the square and drop to 0 for a flat dark image under the
        // same pose, so it depends on the pixels and not on the pose alone.
        assertTrue(FaceQualityUtil.getQuality(bgr, MidPixelFormat.BGR888, 80, 60, 240, pose) > 0.5);
        byte[] flat = ColorConvertUtil.getBGRDataFromBitmap(bitmap(80, 60, new Rect(), 0));
        assertEquals(0, FaceQualityUtil.getQuality(flat, MidPixelFormat.BGR888, 80, 60, 240, pose), 1e-3);
        assertEquals(FaceOrientation.UP, FaceUtil.getFaceOrientation(face));
        // Swapping x and y of each landmark mirrors the face across the diagonal, which must read
        // as LEFT and as roll 90 with pitch and yaw 0; the points of this local FaceInfo are
        // changed in place.
        for (PointF p : face.facePoints) p.set(p.y, p.x);
        assertEquals(FaceOrientation.LEFT, FaceUtil.getFaceOrientation(face));
        FacePose turned = new FacePoseDetect().detect(face);
        assertEquals(90, turned.roll, 1e-3);
        assertEquals(0, turned.pitch, 1e-3);
        assertEquals(0, turned.yaw, 1e-3);
    }

    @Test
    public void aReleasedDetectorIsRefused() {
        FaceDetect detect = new FaceDetect();
        detect.release();
        // A released detector must throw on the next detect rather than return results.
        assertThrows(RuntimeException.class, () -> detect.detect(image));
    }

    @Test
    public void colourConversionCropAndFlip() {
        // 80 * 60 * 3 / 2 = 7200 bytes: a full 4800-byte Y plane plus 2400 bytes of interleaved
        // chroma for NV21.
        byte[] bgr = ColorConvertUtil.getBGRDataFromBitmap(image), yuv = new byte[80 * 60 * 3 / 2], back = new byte[bgr.length];
        ColorConvertUtil.convertColorSpace(bgr, 80, 60, yuv, ColorConvertType.BGR2NV21);
        ColorConvertUtil.convertColorSpace(yuv, 80, 60, back, ColorConvertType.NV212BGR);
        // BGR to NV21 and back may differ by at most 2 per byte.
        for (int i = 0; i < bgr.length; i++) assertEquals(bgr[i] & 0xff, back[i] & 0xff, 2);
        byte[] crop = new byte[10 * 5 * 3];
        // A 10 by 5 crop with its top-left at (15, 8): its first pixel is source (15, 8) and its
        // last, row 4 column 9, is source (24, 12), hence (12 * 80 + 24) * 3.
        ColorConvertUtil.cropBGRData(bgr, 80, 60, 10, 5, 15, 8, crop);
        assertEquals(bgr[(8 * 80 + 15) * 3], crop[0]);
        assertEquals(bgr[(12 * 80 + 24) * 3], crop[crop.length - 3]);
        // With 0 the image is mirrored left to right: column 20, the left edge of BOX on row 10,
        // lands in column 79 - 20 = 59, and the next assertion rules out an off-by-one with column
        // 19, which lies outside the square.
        byte[] flipped = ColorConvertUtil.rotateImage(bgr, MidPixelFormat.BGR888, 80, 60, 0);
        assertEquals(bgr[(10 * 80 + 20) * 3], flipped[(10 * 80 + 59) * 3]);
        assertNotEquals(bgr[(10 * 80 + 19) * 3], flipped[(10 * 80 + 59) * 3]);
    }

    @Test
    public void drawFacesDrawsTheBox() {
        Bitmap canvasBitmap = Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        paint.setColor(Color.RED);
        FaceDrawUtil.drawFaces(new Canvas(canvasBitmap), new FaceDetect().detect(image), paint);
        // A pixel just inside the top-left corner must be red, and one just outside must still be
        // 0, the transparent colour of a new ARGB_8888 bitmap.
        assertEquals(Color.RED, canvasBitmap.getPixel(BOX.left + 1, BOX.top + 1));
        assertEquals(0, canvasBitmap.getPixel(BOX.left - 1, BOX.top - 1));
    }

    @Test
    public void accelerometerGivesTheOrientation() {
        TestSensors sensors = new TestSensors();
        AccelerometerManager.start(RuntimeEnvironment.getApplication());
        sensors.tilt(1, 9.8f);
        // The same sensor reading must give LEFT with false and RIGHT with true, and a degree of
        // 90.
        assertEquals(FaceOrientation.LEFT, AccelerometerManager.getFaceOrientation(false));
        assertEquals(FaceOrientation.RIGHT, AccelerometerManager.getFaceOrientation(true));
        assertEquals(90, AccelerometerManager.getDegree());
    }
}
