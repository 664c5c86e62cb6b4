/*
 * Drives mipsFaceTrackGerLiveness through tracking, liveness, VIP search, 1:1 verification and a
 * face database, using synthetic frames and bitmaps from EngineFrames placed by five-value boxes.
 * Before each test, a FaceLibrary is put in the static field, the engines are started by
 * reflection and an in-memory face DB is opened, so every test begins initialised. After each test
 * the engine is uninitialised. Results from the trackThread worker are read in three steps: wait
 * until that thread is waiting, detect again naming the face's track id, then poll the face's
 * flags.
 */
package com.brivilin.facesdk;

import static com.brivilin.facesdk.EngineFrames.await;
import static com.brivilin.facesdk.EngineFrames.bitmap;
import static com.brivilin.facesdk.EngineFrames.nv21;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Rect;

import com.sensetime.senseid.facepro.jniwrapper.library.FaceLibrary;

import java.io.File;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class mipsFaceTrackGerLivenessTest {
    static final int W = 320, H = 240;
    /**
     * Each array is a box for EngineFrames, and only the last value differs between A and B. A's
     * first four values place a 110x120 face at (100, 60), which is why Rect(100, 60, 210, 180) is
     * expected: 100+110 and 60+120. Faces from A and B verify below 0.7 against each other.
     */
    static final int[] A = {100, 60, 110, 120, 200}, B = {100, 60, 110, 120, 90};
    private final Context context = RuntimeEnvironment.getApplication();
    private final mipsFaceTrackGerLiveness ger = new mipsFaceTrackGerLiveness();

    @Before
    public void startBehindTheLicence() {
        // the library object whose licence was added, then what mipsInit builds once the licences pass
        ReflectionHelpers.setStaticField(mipsFaceTrackGerLiveness.class, "faceLibrary", new FaceLibrary());
        // Reflection calls startEngines directly, skipping mipsInit. In this environment mipsInit
        // returns -7, as licencesAreRefused shows.
        assertEquals(0, (int) ReflectionHelpers.callInstanceMethod(ger, "startEngines", ClassParameter.from(Context.class, context)));
        // A null path with mode 0 opens the face DB that add and mipsVerifyInFaceDB use below.
        assertEquals(0, ger.initFaceDB(context, null, null, 0));
    }

    @After
    public void stop() {
        ger.mipsUninit();
    }

    private mipsFaceInfoTrack tracked() {
        return EngineFrames.tracked(ger.mipsGetFaceInfoDetected());
    }

    private int add(int idx, int[] box) {
        // Extracts the feature of a bitmap showing the box and stores it under idx. The return is
        // the DB's code, and 0 means stored.
        return ger.addOneFaceToDB(context, ger.mipsGetFeature(bitmap(W, H, box)).mfaceFeature, idx);
    }

    @Test
    public void licencesAreRefused() {
        // Without the library set in setUp, mipsInit fails with -7. The static probe and a direct
        // licence add also fail here.
        assertEquals(-7, new mipsFaceTrackGerLiveness().mipsInit(context, null));
        assertEquals(-5, mipsFaceTrackGerLiveness.mipsAt24Init(context));
        assertTrue(new FaceLibrary().addLicense("licence") < 0);
    }

    @Test
    public void tracksAFaceAndReadsItsSlot() {
        assertEquals(1, ger.mipsDetectOneFrame(nv21(W, H, A), W, H, -1));
        assertEquals(new Rect(100, 60, 210, 180), tracked().faceRect);
        // A frame with no box clears the tracked slot.
        ger.mipsDetectOneFrame(nv21(W, H), W, H, -1);
        assertNull(tracked());
    }

    @Test
    public void resetTrackDropsTheFacesOnTheNextFrame() {
        ger.mipsDetectOneFrame(nv21(W, H, A), W, H, -1);
        // Only the first frame after the reset shows no face. The frame after that tracks the face
        // again.
        ger.mipsResetTrack();
        ger.mipsDetectOneFrame(nv21(W, H, A), W, H, -1);
        assertNull(tracked());
        ger.mipsDetectOneFrame(nv21(W, H, A), W, H, -1);
        assertNotNull(tracked());
    }

    @Test
    public void workerSetsAttributesLivenessAndVip() throws InterruptedException {
        add(5, A);
        ger.mipsEnableVipFaceVerify();
        // The limit is set to 100, below the face's 110-pixel width.
        ger.mipsSetLivenessFaceWidthThrehold(100);
        ger.mipsDetectOneFrame(nv21(W, H, A), W, H, -1);
        int id = tracked().FaceTRrackID;
        // The second detect names this track id. It is issued only once the worker is waiting, the
        // same pattern the liveness helper uses.
        assertTrue(EngineFrames.awaitWorkerWaiting(ger, "trackThread"));
        ger.mipsDetectOneFrame(nv21(W, H, A), W, H, id);
        mipsFaceInfoTrack face = tracked();
        // face is the same object across frames, and the worker sets its flags later, so the test
        // polls rather than reads once.
        assertTrue(await(() -> face.flgSetAttr == 1 && face.flgSetLiveness == 1 && face.flgSetVIP == 1));
        // The VIP search found the entry stored under index 5.
        assertEquals(5, face.FaceIdxDB);
    }

    /** Liveness of the frame's face, chosen by its track id, once the worker has set it. */
    private int liveness(byte[] frame) throws InterruptedException {
        ger.mipsDetectOneFrame(frame, W, H, -1);
        assertTrue(EngineFrames.awaitWorkerWaiting(ger, "trackThread"));
        ger.mipsDetectOneFrame(frame, W, H, tracked().FaceTRrackID);
        mipsFaceInfoTrack face = tracked();
        assertTrue(await(() -> face.flgSetLiveness == 1));
        return face.flgLiveness;
    }

    @Test
    public void livenessMarksAFlatFaceNotLiveAndATexturedOneLive() throws InterruptedException {
        ger.mipsSetLivenessFaceWidthThrehold(100);
        assertEquals(0, liveness(nv21(W, H, A)));
        // A frame with no face drops the first track, so the textured face is tracked and judged
        // afresh.
        ger.mipsDetectOneFrame(nv21(W, H), W, H, -1);
        assertEquals(1, liveness(nv21(W, H, A, new int[]{120, 90, 70, 20, 40})));
    }

    @Test
    public void featuresFromFrameAndBitmapVerifyOneToOne() {
        mipsFaceFeature frame = ger.mipsGetFeature(nv21(W, H, A), W, H);
        assertEquals(new Rect(100, 60, 210, 180), frame.mfaceRect);
        assertTrue(ger.mipsVerifyID(frame, ger.mipsGetFeature(bitmap(W, H, A))) >= 0.9f);
        assertTrue(ger.mipsVerifyID(frame, ger.mipsGetFeature(nv21(W, H, B), W, H)) < 0.7f);
        // A null feature gives -1, not a similarity.
        assertEquals(-1f, ger.mipsVerifyID(null, frame), 0);
    }

    @Test
    public void faceDbAddSearchDeleteAndCount() {
        assertEquals(0, add(5, A));
        assertEquals(0, add(6, B));
        assertEquals(2, ger.mipsGetDbFaceCnt());
        // The 1:N search returns the index stored with the best match. Once index 6 is deleted,
        // the same search gives -3.
        assertEquals(6, ger.mipsVerifyInFaceDB(nv21(W, H, B), W, H));
        assertEquals(0, ger.deleteOneFaceFrDB(context, 6));
        assertEquals(-3, ger.mipsVerifyInFaceDB(nv21(W, H, B), W, H));
        assertEquals(0, ger.deleteAllFaceFrDB(context));
        assertEquals(0, ger.mipsGetDbFaceCnt());
    }

    @Test
    public void faceDbFileKeepsFeatures() {
        String file = new File(context.getFilesDir(), "ger.db").getPath();
        // Mode 1 with a file path keeps the DB in that file. Reopening it after one add still
        // counts one face and finds index 5.
        ger.initFaceDB(context, file, null, 1);
        // Clears anything an earlier run left in the file, so the count starts from zero.
        ger.deleteAllFaceFrDB(context);
        assertEquals(0, add(5, A));
        ger.initFaceDB(context, file, null, 1);
        assertEquals(1, ger.mipsGetDbFaceCnt());
        assertEquals(5, ger.mipsVerifyInFaceDB(nv21(W, H, A), W, H));
    }

    @Test
    public void imageAttributesOfEachFace() {
        List<mipsFaceInfoTrack> faces = ger.mipsImageAttribute(bitmap(W, H, A));
        assertEquals(1, faces.size());
        assertEquals(new Rect(100, 60, 210, 180), faces.get(0).faceRect);
    }

    @Test
    public void cropsTheFaceBox() {
        assertNotNull(ger.crop_face(nv21(W, H, A), new Rect(100, 60, 210, 180), W, H));
    }

    @Test
    public void faceWidthSettingDropsNarrowFaces() {
        // 120 is above the 110-pixel face width, so the face is not tracked.
        ger.mipsSetFaceWidthThrehold(120);
        ger.mipsDetectOneFrame(nv21(W, H, A), W, H, -1);
        assertNull(tracked());
    }

    @Test
    public void uninitStopsTracking() {
        ger.mipsUninit();
        assertEquals(-1, ger.mipsDetectOneFrame(nv21(W, H, A), W, H, -1));
    }

    private static int start(mipsFaceTrackGerLiveness engine, Context context) {
        return ReflectionHelpers.callInstanceMethod(engine, "startEngines", ClassParameter.from(Context.class, context));
    }

    /**
     * Each startEngines call replaces trackThread and ends the old worker, and mipsUninit ends the
     * current one. A start after uninit gives a worker that handles liveness again. An engine that
     * never opened a DB still uninitialises.
     */
    @Test
    public void eachInitRunsOneWorkerAndUninitStopsIt() throws InterruptedException {
        Thread first = ReflectionHelpers.getField(ger, "trackThread");
        assertTrue(EngineFrames.awaitWorkerWaiting(ger, "trackThread"));
        assertEquals(0, start(ger, context));
        assertFalse(first.isAlive());
        Thread second = ReflectionHelpers.getField(ger, "trackThread");
        assertTrue(EngineFrames.awaitWorkerWaiting(ger, "trackThread"));
        ger.mipsUninit();
        assertFalse(second.isAlive());

        // init after uninit: the new worker takes the queued work again
        assertEquals(0, start(ger, context));
        ger.mipsSetLivenessFaceWidthThrehold(100);
        assertEquals(0, liveness(nv21(W, H, A)));

        // an engine whose face DB was never opened shuts down as well
        mipsFaceTrackGerLiveness noDb = new mipsFaceTrackGerLiveness();
        assertEquals(0, start(noDb, context));
        noDb.mipsUninit();
    }
}
