/*
 * Runs YMFaceTrack on synthetic frames under Robolectric: NV21 frames from EngineFrames with {x,
 * y, width, height, value} boxes, and ARGB bitmaps from the local helper. The tests expect
 * tracking, detection, enrolment, identification, features, quality, attributes, liveness and
 * cropping to follow from those boxes, with rectangles from getRect read as x, y, width and
 * height. Calls that take a face index, such as getFaceFeature(0) or addPerson(0), refer to the
 * faces of the trackMulti call made just before, so the order of calls inside each test matters.
 * Before every test the FaceAnalyze singleton is put into its started state by reflection.
 */
package mobile.ReadFace;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.brivilin.facesdk.EngineFrames;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class YMFaceTrackTest {
    /**
     * JUnit creates a new test instance per method, so each test gets its own YMFaceTrack.
     */
    private final YMFaceTrack track = new YMFaceTrack();

    /** Dark bitmap with filled boxes {x, y, width, height, colour}. */
    static Bitmap bitmap(int w, int h, int[]... boxes) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        // Every pixel outside the boxes is rgb(20, 20, 20).
        b.eraseColor(Color.rgb(20, 20, 20));
        for (int[] box : boxes) {
            int[] px = new int[box[2] * box[3]];
            Arrays.fill(px, box[4]);
            // box[4] is a full ARGB colour, unlike the single value in EngineFrames boxes; with
            // stride box[2] the filled array covers exactly width times height pixels at (x, y).
            b.setPixels(px, 0, box[2], box[0], box[1], box[2], box[3]);
        }
        return b;
    }

    @Before
    public void startedTracker() {
        // the state a successful licence start leaves
        ReflectionHelpers.setField(FaceAnalyze.getInstance(), "initResult", 0);
    }

    @Test
    public void initTrackIsRefusedAndLeavesTheTrackerOff() {
        // Release undoes the started state set before the test, so init with these credentials is
        // expected to fail with -13 and tracking afterwards to give null.
        FaceAnalyze.getInstance().release();
        assertEquals(-13, track.initTrack(RuntimeEnvironment.getApplication(), 0, 640, "key", "secret"));
        assertNull(track.trackMulti(EngineFrames.nv21(64, 48, new int[]{8, 8, 20, 20, 200}), 64, 48));
    }

    @Test
    public void trackMultiKeepsTrackIdsWhileFacesMove() {
        List<YMFace> first = track.trackMulti(EngineFrames.nv21(160, 120, new int[]{10, 10, 40, 50, 200}, new int[]{100, 20, 30, 30, 90}), 160, 120);
        assertEquals(2, first.size());
        // Rectangles come back as {x, y, width, height}; the 40 by 50 box is first.
        assertArrayEquals(new float[]{10, 10, 40, 50}, first.get(0).getRect(), 0);
        List<YMFace> next = track.trackMulti(EngineFrames.nv21(160, 120, new int[]{14, 12, 40, 50, 200}, new int[]{60, 80, 20, 20, 90}), 160, 120);
        // A face that moves by 4 and 2 pixels keeps its id; the second face left and a new one
        // appeared elsewhere, which must get the old second id plus one.
        assertEquals(first.get(0).getTrackId(), next.get(0).getTrackId());
        assertEquals(first.get(1).getTrackId() + 1, next.get(1).getTrackId());
    }

    @Test
    public void trackOneGivesTheLargestFace() {
        YMFace face = track.track(EngineFrames.nv21(100, 80, new int[]{5, 5, 10, 10, 200}, new int[]{40, 20, 30, 40, 200}), 100, 80);
        // Of a 10 by 10 and a 30 by 40 face, track returns only the larger, with head pose all
        // zero; a frame without boxes gives null.
        assertArrayEquals(new float[]{40, 20, 30, 40}, face.getRect(), 0);
        assertArrayEquals(new float[]{0, 0, 0}, face.getHeadpose(), 0);
        assertNull(track.track(EngineFrames.nv21(100, 80), 100, 80));
    }

    @Test
    public void trackABitmapThenAByteBufferKeepsTheTrackId() {
        YMFace face = track.track(bitmap(100, 80, new int[]{5, 5, 10, 10, Color.WHITE}, new int[]{40, 20, 30, 40, Color.WHITE}));
        assertArrayEquals(new float[]{40, 20, 30, 40}, face.getRect(), 0);
        // The same face, moved by 4 and 2 pixels and passed as an NV21 ByteBuffer, must keep the
        // id it got from the bitmap call, so both paths work on the same tracks.
        List<YMFace> next = track.trackByteBuffer(ByteBuffer.wrap(EngineFrames.nv21(100, 80, new int[]{44, 22, 30, 40, 200})), 100, 80, YMFaceTrack.OB_BYTEFUFFER_IR);
        assertArrayEquals(new float[]{44, 22, 30, 40}, next.get(0).getRect(), 0);
        assertEquals(face.getTrackId(), next.get(0).getTrackId());
        assertNull(track.track(bitmap(100, 80)));
    }

    @Test
    public void detectFindsEveryFaceOfABitmap() {
        List<YMFace> faces = track.detectMultiBitmap(bitmap(120, 90, new int[]{10, 20, 30, 40, Color.WHITE}, new int[]{70, 10, 40, 50, Color.GRAY}));
        assertEquals(2, faces.size());
        // The larger grey 40 by 50 face is listed before the white 30 by 40 one, although it was
        // drawn second.
        assertArrayEquals(new float[]{70, 10, 40, 50}, faces.get(0).getRect(), 0);
        assertArrayEquals(new float[]{10, 20, 30, 40}, faces.get(1).getRect(), 0);
    }

    @Test
    public void albumAddsIdentifiesUpdatesAndDeletesPersons() {
        track.resetAlbum();
        track.setRecognitionConfidence(75);
        track.trackMulti(EngineFrames.nv21(100, 100, new int[]{20, 20, 50, 50, 235}), 100, 100);
        // addPerson(0) enrols face 0 of the frame just tracked, the value-235 box, and returns the
        // new person id.
        int white = track.addPerson(0);
        float[] gray = track.getFaceFeatureFromBitmap(bitmap(80, 80, new int[]{10, 10, 40, 40, Color.GRAY}));
        assertEquals(white, track.identifyPerson(track.getFaceFeatureFromBitmap(bitmap(80, 80, new int[]{5, 5, 30, 30, Color.WHITE}))));
        // A grey face does not match the white person and gets -111 instead of an id.
        assertEquals(-111, track.identifyPerson(gray));
        // Adding the grey feature to that person gives it two faces, after which the grey face is
        // identified as it.
        assertEquals(white, track.updatePerson(white, gray));
        assertEquals(2, track.getFaceCountByPersonId(white));
        assertEquals(white, track.identifyPerson(gray));
        // The float[] overload enrols a person from a feature directly; once the first person is
        // deleted, the grey feature's nearest match is this second one.
        int other = track.addPerson(gray);
        assertEquals(2, track.getAlbumSize());
        assertEquals(0, track.deletePerson(white));
        assertEquals(-1, track.deletePerson(white));
        assertEquals(other, track.findSimilarPerson(gray).get(0).getPerson_id());
    }

    @Test
    public void personsHaveNamesIdsAndAScoreAgainstAFace() {
        track.trackMulti(EngineFrames.nv21(100, 100, new int[]{20, 20, 50, 50, 235}, new int[]{75, 10, 20, 20, 90}), 100, 100);
        // Faces 0 and 1 of this frame, the value-235 box and the value-90 box, are enrolled as two
        // persons.
        int white = track.addPerson(0), gray = track.addPerson(1);
        assertEquals(0, track.setPersonName(white, "Ann"));
        // gray + 1 is not an enrolled id, so naming it fails with -1.
        assertEquals(-1, track.setPersonName(gray + 1, "Bob"));
        assertEquals("Ann", track.getPersonName(white));
        assertEquals(Arrays.asList(white, gray), track.getEnrolledPersonIds());
        // Against face 0, its own person scores 100 and the other person 0.
        assertEquals(100, track.identifyPersonByPersonId(white, 0), 0.01);
        assertEquals(0, track.identifyPersonByPersonId(gray, 0), 0.01);
        track.deletePerson(white);
        // Deleting a person also removes its name and its id from the enrolled list.
        assertNull(track.getPersonName(white));
        assertEquals(Arrays.asList(gray), track.getEnrolledPersonIds());
    }

    @Test
    public void videoEnrolmentAddsOnePersonWithEveryFaceFound() {
        // Each frame with a face returns true and is kept for the pending person; a frame without
        // one returns false and adds nothing.
        assertTrue(track.registerFromVideo(EngineFrames.nv21(80, 80, new int[]{10, 10, 40, 40, 235}), 80, 80));
        assertFalse(track.registerFromVideo(EngineFrames.nv21(80, 80), 80, 80));
        assertTrue(track.registerFromVideo(EngineFrames.nv21(80, 80, new int[]{20, 20, 50, 50, 235}), 80, 80));
        // Ending makes one person from the two kept faces; a second end with nothing pending gives
        // -1.
        int person = track.registerFromVideoEnd();
        assertEquals(2, track.getFaceCountByPersonId(person));
        assertEquals(person, track.identifyPerson(track.getFaceFeatureFromBitmap(bitmap(60, 60, new int[]{5, 5, 30, 30, Color.WHITE}))));
        assertEquals(-1, track.registerFromVideoEnd());
    }

    @Test
    public void featureAndQualityOfAGivenRect() {
        byte[] nv21 = EngineFrames.nv21(160, 120, new int[]{30, 20, 60, 80, 235}, new int[]{30, 40, 60, 10, 100});
        track.trackMulti(nv21, 160, 120);
        // This rect is given as left, top, right, bottom, so it spans the 60 by 80 box at (30,
        // 20); the two further values are passed as they stand.
        float[] rect = {30, 20, 90, 100, 45, 50};
        assertArrayEquals(track.getFaceFeature(0), track.getFaceFeatureByRect(nv21, 160, 120, rect), 0);
        // A bitmap drawn with the same layout must give a feature that compares at 100 with the
        // tracked one.
        assertEquals(100, track.compareFaceFeature(track.getFaceFeature(0), track.getFaceFeatureFromBitmapNss(bitmap(160, 120, new int[]{30, 20, 60, 80, Color.WHITE}, new int[]{30, 40, 60, 10, Color.rgb(98, 98, 98)}), rect)));
        byte[] rgb = new byte[160 * 120 * 3];
        // Fills columns 30 to 89 of rows 20 to 99 with 255: for row y the bytes run from (y * 160
        // + 30) * 3 up to, not including, (y * 160 + 90) * 3.
        for (int y = 20; y < 100; y++) Arrays.fill(rgb, (y * 160 + 30) * 3, (y * 160 + 90) * 3, (byte) 255);
        // The full box scores 7, an 8 by 8 corner of it 1, and a rect starting at x 200, outside
        // the 160-wide image, -1.
        assertEquals(7, track.getFaceQualityByRect(rgb, 160, 120, rect));
        assertEquals(1, track.getFaceQualityByRect(rgb, 160, 120, new float[]{30, 20, 38, 28}));
        assertEquals(-1, track.getFaceQualityByRect(rgb, 160, 120, new float[]{200, 20, 260, 100}));
    }

    @Test
    public void featuresOfOneFaceMatchBetweenFrameAndCardPhoto() {
        track.trackMulti(EngineFrames.nv21(160, 120, new int[]{30, 20, 60, 80, 235}, new int[]{30, 40, 60, 10, 100}), 160, 120);
        float[] live = track.getFaceFeature(0);
        int dark = Color.rgb(98, 98, 98);
        float[] card = track.getFaceFeatureFromBitmap(bitmap(60, 60, new int[]{10, 10, 30, 40, Color.WHITE}, new int[]{10, 20, 30, 5, dark}));
        float[] plain = track.getFaceFeatureFromBitmap(bitmap(60, 60, new int[]{10, 10, 30, 40, Color.WHITE}));
        // A feature holds 512 floats.
        assertEquals(512, live.length);
        // The card photo keeps the dark band of the live frame and matches at 100; the plain photo
        // lacks the band and scores under 75 with the two-argument compareFaceFeatureMix, but 100
        // when 64 is passed as third argument.
        assertEquals(100, track.compareFaceFeatureCard(live, card), 0.01);
        assertEquals(100, track.compareFaceFeature(live, card));
        assertTrue(track.compareFaceFeatureMix(live, plain) < 75);
        assertEquals(100, track.compareFaceFeatureMix(live, plain, 64), 0.01);
    }

    @Test
    public void attributesComeFromTheFacePixels() {
        // The box of value 235 has a dark band of value 60 across rows 36 to 51.
        List<YMFace> faces = track.trackMulti(EngineFrames.nv21(100, 100, new int[]{20, 20, 40, 64, 235}, new int[]{20, 36, 40, 16, 60}), 100, 100);
        // getFaceAttribute returns 0 and fills in the YMFace objects of the list passed to it,
        // which the following assertions read.
        assertEquals(0, track.getFaceAttribute(0, faces));
        YMFace face = faces.get(0);
        assertEquals(0, face.getGender());
        assertTrue(face.isHasGlass());
        assertTrue(face.isSmile());
        assertFalse(face.isMouthOpen());
        assertFalse(face.isEyeClose());
        assertEquals(face.getAge(), track.getAge(0));
    }

    @Test
    public void expressionAndFaceValuesComeFromItsBands() {
        // face 0: dark eye band and bright mouth band; face 1: bright eye band and dark mouth band
        track.trackMulti(EngineFrames.nv21(160, 100, new int[]{10, 10, 40, 64, 150}, new int[]{10, 26, 40, 16, 60}, new int[]{10, 58, 40, 16, 170},
                new int[]{100, 10, 32, 64, 150}, new int[]{100, 26, 32, 16, 235}, new int[]{100, 58, 32, 16, 120}), 160, 100);
        // Each value flips between the two faces as their bands do; getGlassValue and isEyeOpen
        // give ints, isMouthOpen a boolean and getEmotion seven scores.
        assertEquals(1, track.getGlassValue(0));
        assertEquals(0, track.getGlassValue(1));
        assertEquals(1, track.isEyeOpen(0));
        assertEquals(0, track.isEyeOpen(1));
        assertFalse(track.isMouthOpen(0));
        assertTrue(track.isMouthOpen(1));
        assertEquals(74, track.getHappyScore(0));
        assertArrayEquals(new float[]{0, .86f, .14f, 0, 0, 0, 0}, track.getEmotion(1), .01f);
        assertEquals(83, track.getFaceBeautyScore(0));
        assertArrayEquals(new int[]{0, 0, 1, 0, 1, 0}, track.getFacialActions(0));
        assertArrayEquals(new int[]{1, 1, 0, 0, 1, 0}, track.getFacialActions(1));
    }

    @Test
    public void qualityFollowsSizeAndContrast() {
        track.trackMulti(EngineFrames.nv21(160, 100, new int[]{10, 10, 80, 80, 235}, new int[]{120, 10, 8, 8, 50}), 160, 100);
        // An 80 by 80 bright face scores 10, an 8 by 8 dark one 1, and index 2 is past the two
        // tracked faces, so it gives -1.
        assertEquals(10, track.getFaceQuality(0));
        assertEquals(1, track.getFaceQuality(1));
        assertEquals(-1, track.getFaceQuality(2));
    }

    @Test
    public void livenessNeedsAFilledFaceAndInfraredIsLessStrict() {
        // A 40 by 40 box of value 200 with a 16 by 16 dark hole at its centre, from (30, 30) to
        // (46, 46).
        byte[] ring = EngineFrames.nv21(100, 100, new int[]{20, 20, 40, 40, 200}, new int[]{30, 30, 16, 16, 16});
        List<YMFace> faces = track.trackMulti(ring, 100, 100);
        // The ring gives a first value of 0 from the visible-light check but 1 from the infrared
        // check.
        assertArrayEquals(new int[]{0, 84, 0, 0}, track.livenessDetect(0));
        assertEquals(1, track.livenessDetectInfrared(0)[0]);
        // The frame check with the tracked rect passes on the ring and fails on an empty frame.
        assertEquals(1, track.livenessDetectFrame(ring, 100, 100, faces.get(0).getRect()));
        assertEquals(0, track.livenessDetectFrame(EngineFrames.nv21(100, 100), 100, 100, faces.get(0).getRect()));
    }

    @Test
    public void obLivenessNeedsTheShareOfAFilledFace() {
        ByteBuffer ring = ByteBuffer.wrap(EngineFrames.nv21(100, 100, new int[]{20, 20, 40, 40, 200}, new int[]{30, 30, 16, 16, 16}));
        // The box has 40 * 40 = 1600 pixels and the hole 16 * 16 = 256, so 1344, or 84 percent,
        // are filled: between the thresholds 80 and 90 that decide the first two results.
        assertFalse(track.ObIsLiveness(ring, 100, 100, 90));
        assertTrue(track.ObIsLiveness(ring, 100, 100, 80));
        // The 40 by 10 strip {20, 20, 40, 10} ends at row 30, where the hole starts, so it is
        // filled throughout and passes at 90.
        assertTrue(track.ObIsLiveness(ring, 100, 100, 90, new float[]{20, 20, 40, 10}));
        // An empty frame is refused even at threshold 0.
        assertFalse(track.ObIsLiveness(ByteBuffer.wrap(EngineFrames.nv21(100, 100)), 100, 100, 0));
    }

    @Test
    public void cropFaceSavesTheFaceBoxInGrayOrColour() throws Exception {
        byte[] nv21 = EngineFrames.nv21(64, 48, new int[]{8, 4, 20, 10, 200});
        File gray = File.createTempFile("face", ".pgm"), colour = File.createTempFile("face", ".ppm");
        // cropFace takes the rect as {x, y, width, height}; without a mode it writes grey, with
        // CROP_MODE_COLOR colour.
        track.cropFace(nv21, 64, 48, new float[]{8, 4, 20, 10}, gray.getPath());
        track.cropFace(nv21, 64, 48, new float[]{8, 4, 20, 10}, colour.getPath(), YMFaceTrack.CROP_MODE_COLOR);
        byte[] g = Files.readAllBytes(gray.toPath()), c = Files.readAllBytes(colour.toPath());
        // The 13-byte header names P5 or P6, the size 20 by 10 and maximum 255; then come 20 * 10
        // = 200 grey bytes or, for P6, 600 bytes at 3 per pixel, and the first grey byte is the
        // box value 200.
        assertEquals("P5\n20 10\n255\n", new String(g, 0, 13));
        assertEquals(13 + 200, g.length);
        assertEquals((byte) 200, g[13]);
        assertEquals("P6\n20 10\n255\n", new String(c, 0, 13));
        assertEquals(13 + 600, c.length);
    }

    @Test
    public void cropByTrackIdSavesTheFaceAndTheFrame() throws Exception {
        int id = track.trackMulti(EngineFrames.nv21(64, 48, new int[]{8, 4, 20, 10, 200}), 64, 48).get(0).getTrackId();
        File face = File.createTempFile("face", ".pgm"), large = File.createTempFile("face", ".pgm"), bg = File.createTempFile("frame", ".pgm");
        // The last argument 2 doubles the saved crop to 40 by 20; an id that was not tracked gives
        // false.
        assertTrue(track.nativeCropFaceByTrackId(face.getPath(), id, 1));
        assertTrue(track.nativeCropFaceByTrackId(large.getPath(), id, 2));
        assertFalse(track.nativeCropFaceByTrackId(face.getPath(), id + 1, 1));
        // The background call returns the face rect and writes the whole 64 by 48 frame, 3072 grey
        // bytes after the header.
        assertArrayEquals(new float[]{8, 4, 20, 10}, track.nativeCropFaceBackgroundRectByTrackId(face.getPath(), bg.getPath(), id, 1), 0);
        byte[] f = Files.readAllBytes(face.toPath()), l = Files.readAllBytes(large.toPath()), b = Files.readAllBytes(bg.toPath());
        assertEquals("P5\n20 10\n255\n", new String(f, 0, 13));
        assertEquals(13 + 200, f.length);
        assertEquals((byte) 200, f[13]);
        assertEquals("P5\n40 20\n255\n", new String(l, 0, 13));
        assertEquals("P5\n64 48\n255\n", new String(b, 0, 13));
        assertEquals(13 + 64 * 48, b.length);
    }
}
