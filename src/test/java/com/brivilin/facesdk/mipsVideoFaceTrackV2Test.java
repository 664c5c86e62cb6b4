/*
 * Runs the second face-tracking engine through the same behaviours as the first, started past its
 * licence step by calling the private startEngines with the app Context. Face entries also live in
 * the static FaceSearch store, which is cleared before each test. In this engine addOneFaceToDB
 * takes an explicit id, licence checks go through the static mipsFaceSdkCheck, and the background
 * worker is addToDbThread. Some tests hold the engine's attrLock to stall that worker in the
 * middle of a batch. Further tests cover the VIP refresh for id 0 and shutting the worker down
 * with mipsUninit.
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

import com.sensetime.mid.faceapi.FaceSearch;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.locks.Lock;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class mipsVideoFaceTrackV2Test {
    static final int W = 320, H = 240;
    /**
     * A and B share the box 100,60 sized 110 by 120, which gives Rect(100, 60, 210, 180), and
     * differ only in the last value.
     */
    static final int[] A = {100, 60, 110, 120, 200}, B = {100, 60, 110, 120, 90};
    private final Context context = RuntimeEnvironment.getApplication();
    private final mipsVideoFaceTrackV2 v2 = new mipsVideoFaceTrackV2();

    @Before
    public void startBehindTheLicence() {
        // mipsInit builds the engines this way once its licence checks have passed
        assertEquals(0, (int) ReflectionHelpers.callInstanceMethod(v2, "startEngines",
                ClassParameter.from(Context.class, context)));
        // FaceSearch.deleteAll is a static call, so the store outlives each engine; clearing it
        // keeps entries from earlier tests out of every search.
        FaceSearch.deleteAll();
    }

    private mipsFaceInfoTrack tracked() {
        return EngineFrames.tracked(v2.mipsGetFaceInfoDetected());
    }

    @Test
    public void licenceIsRefused() throws Exception {
        // With license.lic holding "licence", the check that takes only the Context returns null
        // and the signed variant returns -1.
        Files.write(new File(context.getFilesDir(), "license.lic").toPath(), "licence".getBytes());
        assertNull(mipsVideoFaceTrackV2.mipsFaceSdkCheck(context));
        assertEquals(-1, mipsVideoFaceTrackV2.mipsFaceSdkCheck(context, "signed"));
        File lic = new File(context.getFilesDir(), "mipsAi.lic");
        Files.write(lic.toPath(), "device".getBytes());
        // A mipsAi.lic holding "device" makes mipsInit on a new engine fail with -7.
        assertEquals(-7, new mipsVideoFaceTrackV2().mipsInit(context, lic.getPath()));
    }

    @Test
    public void tracksAFaceAndReadsItsSlot() {
        assertEquals(1, v2.mipsDetectOneFrame(nv21(W, H, A), W, H));
        assertEquals(1, v2.mipsGetFaceCnt());
        assertEquals(new Rect(100, 60, 210, 180), tracked().faceRect);
        v2.mipsDetectOneFrame(nv21(W, H), W, H);
        assertNull(tracked());
    }

    @Test
    public void tracksAFaceInPortrait() {
        v2.mipsSetTrackPortrait();
        assertEquals(1, v2.mipsDetectOneFrame(nv21(W, H, A), W, H));
        assertEquals(new Rect(100, 60, 210, 180), tracked().faceRect);
    }

    @Test
    public void workerSetsAttributesAndMatchesVip() throws InterruptedException {
        // Here the second argument is the id and the call returns 0 on success, so FaceIdxDB 1
        // later comes from the id given to A.
        assertEquals(0, v2.addOneFaceToDB(v2.mipsGetFeature(bitmap(W, H, B)).mfaceFeature, 0));
        assertEquals(0, v2.addOneFaceToDB(v2.mipsGetFeature(bitmap(W, H, A)).mfaceFeature, 1));
        v2.mipsEnableVipFaceVerify();
        // Matching is switched on before the test waits for addToDbThread to block, so the next
        // frame reaches a worker that is already waiting.
        assertTrue(EngineFrames.awaitWorkerWaiting(v2, "addToDbThread"));
        v2.mipsDetectOneFrame(nv21(W, H, A), W, H);
        mipsFaceInfoTrack face = tracked();
        // The attribute and VIP flags are set off the calling thread, so they are polled.
        assertTrue(await(() -> face.flgSetAttr == 1 && face.flgSetVIP == 1));
        assertEquals(57, face.age);
        assertEquals(1, face.FaceIdxDB);

        // a larger frame arrives while the worker handles a batch: the batch is read at its own size
        v2.mipsDetectOneFrame(nv21(W, H), W, H);
        // The empty frame clears the track and the worker goes idle again before the stalled round
        // starts.
        assertTrue(EngineFrames.awaitWorkerWaiting(v2, "addToDbThread"));
        // While the test holds attrLock the worker cannot finish its batch. The test waits for
        // cacheDisabled to read 1, sends a 640 by 480 frame, then releases the lock and expects
        // the stalled batch still to match entry 1.
        Lock attrLock = ReflectionHelpers.getField(v2, "attrLock");
        attrLock.lock();
        v2.mipsDetectOneFrame(nv21(W, H, A), W, H);
        assertTrue(await(() -> v2.cacheDisabled == 1));
        v2.mipsDetectOneFrame(nv21(2 * W, 2 * H, A), 2 * W, 2 * H);
        attrLock.unlock();
        mipsFaceInfoTrack again = tracked();
        assertTrue(await(() -> again.flgSetVIP == 1));
        assertEquals(1, again.FaceIdxDB);
    }

    @Test
    public void vipRefreshLeavesAFaceMatchedToUserZeroAlone() throws InterruptedException {
        // A is enrolled under id 0 so the test can show that a match to id 0 counts as matched.
        assertEquals(0, v2.addOneFaceToDB(v2.mipsGetFeature(bitmap(W, H, A)).mfaceFeature, 0));
        v2.mipsEnableVipFaceVerify();
        v2.mipsEnableRefreshFaceVIP();
        // With refresh on, frames of A keep arriving until the face is matched to id 0 and its
        // attributes are set.
        assertTrue(await(() -> {
            v2.mipsDetectOneFrame(nv21(W, H, A), W, H);
            return tracked().flgSetVIP == 1 && tracked().FaceIdxDB == 0 && tracked().flgSetAttr == 1;
        }));
        // matched and attributed: a still face reports no change
        assertTrue(await(() -> v2.mipsDetectOneFrame(nv21(W, H, A), W, H) == 0));
    }

    @Test
    public void uninitEndsTheWorker() throws InterruptedException {
        // The thread is fetched before mipsUninit so it can still be checked afterwards; it must
        // have ended within one second.
        Thread worker = ReflectionHelpers.getField(v2, "addToDbThread");
        assertTrue(EngineFrames.awaitWorkerWaiting(v2, "addToDbThread"));
        v2.mipsUninit();
        worker.join(1000);
        assertFalse(worker.isAlive());
    }

    @Test
    public void featuresFromFrameAndBitmapVerifyOneToOne() {
        mipsFaceFeature frame = v2.mipsGetFeature(nv21(W, H, A), W, H);
        assertEquals(new Rect(100, 60, 210, 180), frame.mfaceRect);
        // With 1 as the extra argument the result holds no feature array.
        assertNull(v2.mipsGetFeature(nv21(W, H, A), W, H, 1).mfaceFeature);
        // Two bitmaps of A score about 1 (within 0.01).
        assertEquals(1f, v2.mipsVerifyID(v2.mipsGetFeature(bitmap(W, H, A)), v2.mipsGetFeature(bitmap(W, H, A))), 0.01f);
        // A from a frame against A from a bitmap only has to reach 0.7, and A against B's frame
        // stays under it.
        assertTrue(v2.mipsVerifyID(frame, v2.mipsGetFeature(bitmap(W, H, A))) >= 0.7f);
        assertTrue(v2.mipsVerifyID(frame, v2.mipsGetFeature(nv21(W, H, B), W, H)) < 0.7f);
    }

    @Test
    public void faceDbAddSearchDeleteSaveAndLoad() {
        File db = new File(context.getFilesDir(), "v2.db");
        // A is stored under id 0 and B under id 1, so the search for B returns 1.
        v2.addOneFaceToDB(v2.mipsGetFeature(bitmap(W, H, A)).mfaceFeature, 0);
        v2.addOneFaceToDB(v2.mipsGetFeature(bitmap(W, H, B)).mfaceFeature, 1);
        assertEquals(1, v2.mipsVerifyInFaceDB(nv21(W, H, B), W, H));
        assertEquals(0, v2.saveFaceDB(db.getPath()));
        assertEquals(0, v2.deleteOneFaceFrDB(1));
        // After B is deleted the search returns -3. Reloading the file saved before the delete
        // returns 1 and restores B.
        assertEquals(-3, v2.mipsVerifyInFaceDB(nv21(W, H, B), W, H));
        assertEquals(1, v2.initFaceDB(db.getPath(), null));
        assertEquals(1, v2.mipsVerifyInFaceDB(v2.mipsGetFeature(nv21(W, H, B), W, H)));
    }

    @Test
    public void imageAttributesOfEachFace() {
        List<mipsFaceInfoTrack> faces = v2.mipsImageAttribute(bitmap(W, H, A));
        assertEquals(1, faces.size());
        // A is reported older than B, and a bitmap with no face gives null.
        assertTrue(faces.get(0).age > v2.mipsImageAttribute(bitmap(W, H, B)).get(0).age);
        assertNull(v2.mipsImageAttribute(bitmap(W, H)));
    }

    @Test
    public void cropsTheFaceBox() {
        assertNotNull(v2.crop_face(nv21(W, H, A), new Rect(100, 60, 210, 180), W, H));
    }

    @Test
    public void faceWidthSettingDropsNarrowFaces() {
        // A is 110 wide, so a threshold of 120 drops it from tracking and from bitmap feature
        // extraction.
        v2.mipsSetFaceWidthThrehold(120);
        v2.mipsDetectOneFrame(nv21(W, H, A), W, H);
        assertNull(tracked());
        assertNull(v2.mipsGetFeature(bitmap(W, H, A)));
    }
}
