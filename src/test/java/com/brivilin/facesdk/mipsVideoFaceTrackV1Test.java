/*
 * Runs the first face-tracking engine under Robolectric, with a fresh engine for every test that
 * is started past its licence step through reflection. Frames and bitmaps come from the
 * EngineFrames helpers. A and B share one face box and differ only in their last value, and every
 * test treats them as two different people. The tests cover tracking, the background worker that
 * fills attributes and VIP matches, one-to-one verification, the face database round trip, image
 * attributes, cropping and the face-width threshold.
 */
package com.brivilin.facesdk;

import static com.brivilin.facesdk.EngineFrames.await;
import static com.brivilin.facesdk.EngineFrames.bitmap;
import static com.brivilin.facesdk.EngineFrames.nv21;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Rect;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class mipsVideoFaceTrackV1Test {
    /**
     * Every frame and bitmap is W by H (320 by 240) unless a test scales both sides.
     */
    static final int W = 320, H = 240;
    /**
     * Each spec reads as left, top, width and height plus a fifth value: 100 + 110 = 210 and 60 +
     * 120 = 180, which is why every test expects Rect(100, 60, 210, 180).
     */
    static final int[] A = {100, 60, 110, 120, 200}, B = {100, 60, 110, 120, 90};
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * JUnit builds a new test instance for each test method, so each test gets its own engine and
     * an empty face database.
     */
    private final mipsVideoFaceTrackV1 v1 = new mipsVideoFaceTrackV1();

    /**
     * The private startEngines is called with the app's files directory and must return 0, so no
     * test depends on a licence file being present.
     */
    @Before
    public void startBehindTheLicence() {
        // mipsInit builds the engines this way once its licence checks have passed
        assertEquals(0, (int) ReflectionHelpers.callInstanceMethod(v1, "startEngines",
                ClassParameter.from(String.class, context.getFilesDir().getPath())));
    }

    /**
     * Reads the tracked face slot from the detected-face info; it is null when nothing is tracked,
     * which the empty-frame checks rely on.
     */
    private mipsFaceInfoTrack tracked() {
        return EngineFrames.tracked(v1.mipsGetFaceInfoDetected());
    }

    @Test
    public void licenceIsRefused() throws Exception {
        // A licence file holding only "device" must be refused with -1 by mipsInit on a second
        // engine, and by the private verifyLicense given the same text.
        File lic = new File(context.getFilesDir(), "license.lic");
        Files.write(lic.toPath(), "device".getBytes());
        assertEquals(-1, new mipsVideoFaceTrackV1().mipsInit(context, lic.getPath()));
        assertEquals(-1, (int) ReflectionHelpers.callInstanceMethod(v1, "verifyLicense", ClassParameter.from(String.class, "device")));
    }

    @Test
    public void tracksAFaceAndReadsItsSlot() {
        // mipsDetectOneFrame returns the number of faces found, here 1.
        assertEquals(1, v1.mipsDetectOneFrame(nv21(W, H, A), W, H));
        assertEquals(1, v1.mipsGetFaceCnt());
        assertEquals(new Rect(100, 60, 210, 180), tracked().faceRect);
        // A frame built with no face spec clears the tracked slot.
        v1.mipsDetectOneFrame(nv21(W, H), W, H);
        assertNull(tracked());
    }

    @Test
    public void tracksAFaceInPortrait() {
        // In portrait mode the reported box is still the same Rect(100, 60, 210, 180).
        v1.mipsSetTrackPortrait();
        assertEquals(1, v1.mipsDetectOneFrame(nv21(W, H, A), W, H));
        assertEquals(new Rect(100, 60, 210, 180), tracked().faceRect);
    }

    @Test
    public void workerSetsAttributesAndMatchesVip() throws InterruptedException {
        // addOneFaceToDB returns the new entry's index, so B gets 0 and A gets 1, and A's later
        // match must report FaceIdxDB 1.
        assertEquals(0, v1.addOneFaceToDB(v1.mipsGetFeature(bitmap(W, H, B)).mfaceFeature));
        assertEquals(1, v1.addOneFaceToDB(v1.mipsGetFeature(bitmap(W, H, A)).mfaceFeature));
        // Matching is switched on before the test waits for collectThread to block, so the next
        // frame reaches a worker that is already waiting.
        v1.mipsEnableVipFaceVerify();
        assertTrue(EngineFrames.awaitWorkerWaiting(v1, "collectThread"));
        v1.mipsDetectOneFrame(nv21(W, H, A), W, H);
        mipsFaceInfoTrack face = tracked();
        // The worker fills attributes and the VIP match off the calling thread, so the flags are
        // polled with await rather than read at once.
        assertTrue(await(() -> face.flgSetAttr == 1 && face.flgSetVIP == 1));
        assertEquals(57, face.age);
        assertEquals(1, face.FaceIdxDB);

        // the camera goes to a larger frame and back: each batch is read at its own frame's size
        for (int scale : new int[]{2, 1}) {
            // An empty frame drops the tracked face first, so A comes back as a new track that the
            // worker has to match again.
            v1.mipsDetectOneFrame(nv21(W, H), W, H);
            assertTrue(EngineFrames.awaitWorkerWaiting(v1, "collectThread"));
            // With scale 2 the frame is 640 by 480, then 320 by 240 again; both rounds must still
            // match entry 1.
            v1.mipsDetectOneFrame(nv21(scale * W, scale * H, A), scale * W, scale * H);
            mipsFaceInfoTrack again = tracked();
            assertTrue(await(() -> again.flgSetVIP == 1));
            assertEquals(1, again.FaceIdxDB);
        }
    }

    @Test
    public void featuresFromFrameAndBitmapVerifyOneToOne() {
        // A feature taken from an NV21 frame also carries the detected face box.
        mipsFaceFeature frame = v1.mipsGetFeature(nv21(W, H, A), W, H);
        assertEquals(new Rect(100, 60, 210, 180), frame.mfaceRect);
        // With 1 as the extra argument the result holds no feature array.
        assertNull(v1.mipsGetFeature(nv21(W, H, A), W, H, 1).mfaceFeature);
        // The frame and the bitmap of A score about 1 (within 0.01), while A against B stays under
        // 0.7.
        assertEquals(1f, v1.mipsVerifyID(frame, v1.mipsGetFeature(bitmap(W, H, A))), 0.01f);
        assertTrue(v1.mipsVerifyID(frame, v1.mipsGetFeature(bitmap(W, H, B))) < 0.7f);
        // The frame-against-bitmap overload returns 1 for the same face and 0 for a different one.
        assertEquals(1, v1.mipsVerifyID(nv21(W, H, A), W, H, bitmap(W, H, A)));
        assertEquals(0, v1.mipsVerifyID(nv21(W, H, A), W, H, bitmap(W, H, B)));
    }

    @Test
    public void faceDbAddSearchDeleteSaveAndLoad() {
        File db = new File(context.getFilesDir(), "v1.db");
        v1.addOneFaceToDB(v1.mipsGetFeature(bitmap(W, H, A)).mfaceFeature);
        v1.addOneFaceToDB(v1.mipsGetFeature(bitmap(W, H, B)).mfaceFeature);
        // The search returns the index of the best entry, 1 for B, before the file is saved with
        // both entries.
        assertEquals(1, v1.mipsVerifyInFaceDB(nv21(W, H, B), W, H));
        assertEquals(0, v1.saveFaceDB(db.getPath()));
        assertEquals(0, v1.deleteOneFaceFrDB(1));
        // Once entry 1 is deleted, the same search returns -3.
        assertEquals(-3, v1.mipsVerifyInFaceDB(nv21(W, H, B), W, H));
        // Reloading the file saved before the delete returns 1 and brings B back, found here
        // through the feature overload.
        assertEquals(1, v1.initFaceDB(db.getPath(), null));
        assertEquals(1, v1.mipsVerifyInFaceDB(v1.mipsGetFeature(nv21(W, H, B), W, H)));
    }

    @Test
    public void imageAttributesOfEachFace() {
        // One entry is returned per face, and a bitmap with no face gives null rather than an
        // empty list.
        List<mipsFaceInfoTrack> faces = v1.mipsImageAttribute(bitmap(W, H, A));
        assertEquals(1, faces.size());
        assertEquals(57, faces.get(0).age);
        assertNull(v1.mipsImageAttribute(bitmap(W, H)));
    }

    @Test
    public void cropsTheFaceBox() {
        assertNotNull(v1.crop_face(nv21(W, H, A), new Rect(100, 60, 210, 180), W, H));
    }

    @Test
    public void faceWidthSettingDropsNarrowFaces() {
        // A is 110 wide, so a threshold of 120 drops it from tracking and makes feature extraction
        // from a bitmap return null.
        v1.mipsSetFaceWidthThrehold(120);
        v1.mipsDetectOneFrame(nv21(W, H, A), W, H);
        assertNull(tracked());
        assertNull(v1.mipsGetFeature(bitmap(W, H, A)));
    }
}
