/*
 * Tests a face API under Robolectric on small 64 by 48 images: detection from bitmaps and raw
 * bytes, tracking ids across frames, serialising features, comparing them, ranking them in a
 * search, attributes, clustering, dewatermarking and licence refusal. Failures surface as
 * StFaceException, and the code helper turns each one into its result code so the tests can assert
 * the code. Most feature tests build their StFaceVerify with a null path and take features through
 * the feature helper, which detects the face first.
 */
package com.sensetime.faceapi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StFaceApiTest {
    /**
     * The colours are opaque ARGB: white background, red and green faces.
     */
    private static final int WHITE = 0xFFFFFFFF, RED = 0xFFC00000, GREEN = 0xFF00A000;

    /** A 64x48 white image with filled rectangles {left, top, right, bottom, colour}. */
    private static Bitmap image(int[]... rects) {
        // Rectangles are drawn in order, so later ones cover earlier ones. Bounds are half-open,
        // so {10, 8, 30, 40} fills x 10 to 29 and y 8 to 39.
        Bitmap b = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        b.eraseColor(WHITE);
        for (int[] r : rects) {
            for (int y = r[1]; y < r[3]; y++) {
                for (int x = r[0]; x < r[2]; x++) {
                    b.setPixel(x, y, r[4]);
                }
            }
        }
        return b;
    }

    /**
     * The string looks like "StRect(10, 8, 30, 40)".
     */
    private static String box(StFace face) {
        return face.getFaceRect().toString();
    }

    /**
     * Runs the call and returns the result code of the StFaceException it throws; if nothing is
     * thrown, the test fails.
     */
    private static int code(ThrowingRunnable call) {
        try {
            call.run();
        } catch (StFaceException e) {
            return e.getResultCode();
        }
        fail("no StFaceException");
        // fail throws an AssertionError, so this return is there only because Java requires one.
        return 0;
    }

    private interface ThrowingRunnable {
        void run() throws StFaceException;
    }

    private static StFaceFeature feature(StFaceVerify verify, Bitmap image) throws StFaceException {
        StFace face = new StFaceDetector(null, 0).detect(image, 0)[0];
        // Features come from BGRA bytes with a stride of 256, which is 64 pixels times 4 bytes.
        return verify.getFeature(StUtils.getBGRAImageByte(image), StImageFormat.ST_PIX_FMT_BGRA8888, 64, 48, 256, face);
    }

    @Test
    public void detectFindsTheDrawnFaceInABitmapAndInBytes() throws StFaceException {
        // With the 21-point alignment flag, each face carries 21 landmarks.
        StFaceDetector detector = new StFaceDetector(null, StFaceConfig.ST_DETECT_ENABLE_ALIGN_21);
        Bitmap image = image(new int[] {10, 8, 30, 40, RED});
        StFace[] fromBitmap = detector.detect(image, 0);
        // The NV21 buffer is 64*48*3/2 = 4608 bytes, all 0 except a luma block of 200 at x 40 to
        // 59 and y 20 to 35, so the face box is StRect(40, 20, 60, 36).
        byte[] nv21 = new byte[64 * 48 * 3 / 2];
        for (int y = 20; y < 36; y++) {
            for (int x = 40; x < 60; x++) {
                nv21[y * 64 + x] = (byte) 200;
            }
        }
        StFace[] fromBytes = detector.detect(nv21, StImageFormat.ST_PIX_FMT_NV21, 64, 48, 64, 0);

        assertEquals(1, fromBitmap.length);
        assertEquals("StRect(10, 8, 30, 40)", box(fromBitmap[0]));
        assertEquals(21, fromBitmap[0].getPointsArray().length);
        assertEquals("StRect(40, 20, 60, 36)", box(fromBytes[0]));
        // A null bitmap gives result code -1.
        assertEquals(-1, code(() -> detector.detect(null, 0)));
    }

    @Test
    public void trackKeepsTheIdOfAFaceThatMovedAndGivesANewFaceANewId() throws StFaceException {
        StFaceTrack track = new StFaceTrack(null, 0);
        // The red face moves slightly and a green face appears in the second frame.
        StFace[] first = track.track(image(new int[] {4, 4, 20, 24, RED}), 0);
        StFace[] second = track.track(image(new int[] {8, 6, 24, 26, RED}, new int[] {40, 10, 60, 40, GREEN}), 0);

        assertEquals(2, second.length);
        assertEquals("StRect(40, 10, 60, 40)", box(second[0]));
        // The new green face comes first, second[1] keeps the red face's id, and the green face
        // gets a different id.
        assertEquals(first[0].getId(), second[1].getId());
        assertNotEquals(first[0].getId(), second[0].getId());
        // setMaxFaceLimit returns 1 here, and tracking the same two faces then gives only one.
        assertEquals(1, track.setMaxFaceLimit(1));
        assertEquals(1, track.track(image(new int[] {8, 6, 24, 26, RED}, new int[] {40, 10, 60, 40, GREEN}), 0).length);
        // After release, tracking throws INVALID_HANDLE.
        track.release();
        assertEquals(StResult.INVALID_HANDLE, code(() -> track.track(image(), 0)));
    }

    @Test
    public void featureSurvivesSerialisationAndARecycledFeatureCannotBeSerialised() throws StFaceException {
        StFaceVerify verify = new StFaceVerify((String) null);
        StFaceFeature feature = feature(verify, image(new int[] {10, 8, 30, 40, RED}));
        // A feature rebuilt from its bytes keeps the same bytes and compares at exactly 1.
        StFaceFeature copy = new StFaceFeature(feature.getByteFeature());

        assertArrayEquals(feature.getByteFeature(), copy.getByteFeature());
        assertEquals(1f, verify.compareFeature(feature, copy), 0f);
        // Once recycled, the feature cannot give its bytes and throws INVALID_ARGUMENT.
        feature.recycle();
        assertEquals(StResult.INVALID_ARGUMENT, code(feature::getByteFeature));
    }

    @Test
    public void compareScoresTheSameFaceOneAndAnotherFaceLower() throws StFaceException {
        StFaceVerify verify = new StFaceVerify((String) null);
        Bitmap red = image(new int[] {10, 8, 30, 40, RED});
        // Features taken from the Bitmap and from BGRA bytes of the same image score 1 within
        // 1e-6.
        StFaceFeature fromBitmap = verify.getFeature(red, new StFaceDetector(null, 0).detect(red, 0)[0]);

        assertEquals(1f, verify.compareFeature(fromBitmap, feature(verify, red)), 1e-6f);
        // A green face of the same shape scores under 0.7, and a 3-byte feature is rejected with
        // INVALID_ARGUMENT.
        assertTrue(verify.compareFeature(fromBitmap, feature(verify, image(new int[] {10, 8, 30, 40, GREEN}))) < 0.7f);
        assertEquals(StResult.INVALID_ARGUMENT,
                code(() -> verify.compareFeature(fromBitmap, new StFaceFeature(new byte[] {1, 2, 3}))));
    }

    @Test
    public void searchRanksTheListByLikenessWithOneBasedIndexes() throws StFaceException {
        StFaceVerify verify = new StFaceVerify((String) null);
        // The list holds green, dark red and a larger red box, and the query is list[2] itself.
        StFaceFeature[] list = {feature(verify, image(new int[] {10, 8, 30, 40, GREEN})),
                feature(verify, image(new int[] {10, 8, 30, 40, 0xFF800000})),
                feature(verify, image(new int[] {2, 2, 40, 30, RED}))};
        int[] indexes = new int[2];
        float[] scores = new float[2];

        // Up to 5 results are asked for, but the arrays hold two and two are returned.
        int count = new StFaceSearch(verify).searchFaceFromList(list, list[2], 5, indexes, scores);

        assertEquals(2, count);
        // Indexes are one-based: the query matches itself at index 3 with score 1, and dark red at
        // index 2 comes next.
        assertArrayEquals(new int[] {3, 2}, indexes);
        assertEquals(1f, scores[0], 1e-6f);
        assertTrue(scores[1] < 1f);
        // Constructing a search with a null verifier throws code -1.
        assertEquals(-1, code(() -> new StFaceSearch((StFaceVerify) null)));
    }

    @Test
    public void attributesFollowTheFacePixels() throws StFaceException {
        StFaceAttribute attribute = new StFaceAttribute(null);
        // Both images share a skin-coloured face; one has a dark band at rows 16 to 23, the other
        // a bright band at rows 28 to 35.
        int[] skin = {10, 8, 30, 40, 0xFF907060};
        Bitmap darkEyes = image(skin, new int[] {10, 16, 30, 24, 0xFF101010});
        Bitmap brightMouth = image(skin, new int[] {10, 28, 30, 36, 0xFFF0F0F0});
        // The face is built directly with the box (10, 8, 30, 40), so no detector runs.
        StFace face = new StFace(new StRect(10, 8, 30, 40), null, 1, 0, 0, 0, 8, 0);

        StAttributeResult glasses = attribute.attribute(darkEyes, face);
        // The byte overload reads the same BGRA bytes with a stride of 256.
        StAttributeResult smile = attribute.attribute(StUtils.getBGRAImageByte(brightMouth), 4, 64, 48, 256, face);

        // The dark band raises the glasses score, and the bright band raises the smile and happy
        // scores.
        assertTrue(glasses.getEyeGlassScore() > smile.getEyeGlassScore());
        assertTrue(smile.getSmileScore() > glasses.getSmileScore());
        assertTrue(smile.getHappyScore() > glasses.getHappyScore());
        // A null image gives code -1.
        assertEquals(-1, code(() -> attribute.attribute(null, face)));
    }

    @Test
    public void clusterGroupsAlikeFaces() throws StFaceException {
        StFaceVerify verify = new StFaceVerify((String) null);
        // The faces are red, green, and red again at another place.
        StFaceFeature[] faces = {feature(verify, image(new int[] {10, 8, 30, 40, RED})),
                feature(verify, image(new int[] {10, 8, 30, 40, GREEN})),
                feature(verify, image(new int[] {30, 4, 50, 36, RED}))};
        StFaceCluster cluster = new StFaceCluster(null);
        int[] ids = new int[3];

        cluster.cluster(faces, ids);

        // Both red faces share cluster 0 despite their different positions, and green gets 1.
        assertArrayEquals(new int[] {0, 1, 0}, ids);
        // An id array shorter than the list is rejected with INVALID_ARGUMENT.
        assertEquals(StResult.INVALID_ARGUMENT, code(() -> cluster.cluster(faces, new int[2])));
    }

    @Test
    public void dewatermarkReplacesBrightPixelsWithTheBackground() throws StFaceException {
        // The image is an 8 by 4 grey frame of 32 bytes with three values set; 230 needs a byte
        // cast because it is above 127.
        byte[] gray = new byte[8 * 4];
        gray[0] = 20;
        gray[5] = (byte) 230;
        gray[6] = 100;
        StFaceDewatermark dewatermark = new StFaceDewatermark(null);

        byte[] out = dewatermark.dewatermark(gray, StImageFormat.ST_PIX_FMT_GRAY8, 8, 4, 8, 150);

        // With 150 as the last argument, 230 at index 5 becomes 20, the value at index 0, and 100
        // at index 6, under 150, is left as it is.
        assertEquals(20, out[5]);
        assertEquals(100, out[6]);
        // A null frame gives code -1.
        assertEquals(-1, code(() -> dewatermark.dewatermark(null, 0, 8, 4, 8, 150)));
    }

    @Test
    public void dewatermarkReportsAFrameItCannotRead() throws StFaceException {
        StFaceDewatermark dewatermark = new StFaceDewatermark(null);

        // The same 32-byte buffer declared as BGR888 is rejected with INVALID_ARGUMENT.
        assertEquals(StResult.INVALID_ARGUMENT,
                code(() -> dewatermark.dewatermark(new byte[8 * 4], StImageFormat.ST_PIX_FMT_BGR888, 8, 4, 8, 150)));
    }

    @Test
    public void licenceIsRefused() {
        // All three licence calls refuse: initLicense and activate return LICENSE_REFUSED, and
        // getActivationCode throws it.
        assertEquals(StResult.LICENSE_REFUSED, StFaceLicense.initLicense("licence"));
        assertEquals(StResult.LICENSE_REFUSED, StFaceLicense.activate("code"));
        assertEquals(StResult.LICENSE_REFUSED, code(() -> StFaceLicense.getActivationCode("licence")));
    }
}
