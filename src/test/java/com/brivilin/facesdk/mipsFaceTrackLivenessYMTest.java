/*
 * Robolectric tests for the mipsFaceTrackLivenessYM engine, driven by synthetic NV21 frames and
 * bitmaps from EngineFrames in which a face is a box given as {x, y, width, height, grey level}.
 * Before each test the tracker library is put in its post-licence state, the engine is initialised
 * and its face DB is emptied; after each test the engine is uninitialised. Frames go in through
 * mipsDetectOneFrame, and results come back through the detected-face slots. Attribute, liveness
 * and VIP results are set later by a worker, so those tests poll with await.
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
import android.graphics.Bitmap;
import android.graphics.Rect;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import mobile.ReadFace.FaceAnalyze;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class mipsFaceTrackLivenessYMTest {
    static final int W = 320, H = 240;
    /** Person A (luma 200) and person B (luma 120), each one face 110 x 120. */
    static final int[] A = {100, 60, 110, 120, 200}, B = {100, 60, 110, 120, 120};
    /** Bitmap grey levels that give those lumas. */
    static final int[] A_BITMAP = {100, 60, 110, 120, 214}, B_BITMAP = {100, 60, 110, 120, 121};
    /**
     * Robolectric's application context, passed to init and to every face-DB call.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private final mipsFaceTrackLivenessYM ym = new mipsFaceTrackLivenessYM();

    @Before
    public void startBehindTheLicence() {
        // the state a passed licence start leaves in the tracker library
        ReflectionHelpers.setField(FaceAnalyze.getInstance(), "initResult", 0);
        // mipsInit returns 0 only once the licence state above is set: licenceStartIsRefused
        // releases it and gets -13. The third argument is the rotation, as
        // initRefusesAnOddRotation shows by passing 45.
        assertEquals(0, ym.mipsInit(context, 2, 0, null, 1));
        // Emptying the DB here makes counts start from zero, which faceDbAddDeleteAndCount relies
        // on.
        ym.deleteAllFaceFrDB(context);
    }

    @After
    public void stop() {
        // uninitStopsTracking has already uninitialised the engine when this runs, so a second
        // call has to be tolerated.
        ym.mipsUninit();
    }

    /**
     * The path names no file, so the enrolled face comes from sourceBitmapFace. The helper returns
     * addOneFaceToDB's code, which is 0 on success in these tests.
     */
    private int add(int idx, int[] box) {
        mipsFaceVipDB vip = new mipsFaceVipDB("/no/such/file.jpg", idx);
        vip.idxInFaceDB = idx;
        vip.sourceBitmapFace = bitmap(W, H, box);
        return ym.addOneFaceToDB(context, vip);
    }

    /**
     * Returns the in-use slot of the detected faces, or null when nothing is tracked, as after the
     * blank frame below.
     */
    private mipsFaceInfoTrack tracked() {
        return EngineFrames.tracked(ym.mipsGetFaceInfoDetected());
    }

    @Test
    public void licenceStartIsRefused() {
        FaceAnalyze.getInstance().release();
        assertEquals(-13, mipsFaceTrackLivenessYM.mipsAt24Init(context));
        assertEquals(-13, new mipsFaceTrackLivenessYM().mipsInit(context, 2, 0, null, 1));
    }

    @Test
    public void initRefusesAnOddRotation() {
        assertEquals(-3, new mipsFaceTrackLivenessYM().mipsInit(context, 2, 45, null, 1));
    }

    @Test
    public void tracksAFaceAndReadsItsSlot() {
        // Box A at (100, 60), sized 110 x 120, gives the rect (100, 60)-(210, 180).
        assertEquals(1, ym.mipsDetectOneFrame(nv21(W, H, A), W, H, nv21(W, H), 1, 0, 0));
        assertEquals(1, ym.mipsGetFaceCnt());
        assertEquals(new Rect(100, 60, 210, 180), tracked().faceRect);
        // A blank frame also returns 1, so the return value is not the face count; the slot is
        // freed instead.
        assertEquals(1, ym.mipsDetectOneFrame(nv21(W, H), W, H, nv21(W, H), 1, 0, 0));
        assertNull(tracked());
    }

    @Test
    public void workerFindsAttributesAndLiveness() throws InterruptedException {
        ym.mipsDetectOneFrame(nv21(W, H, A), W, H, nv21(W, H, A), 1, 0, 0);
        mipsFaceInfoTrack face = tracked();
        // The fourth argument is the IR frame. Here it holds the same face, so liveness comes out
        // 1, while the blank IR frame in the next test gives 0.
        assertTrue(await(() -> face.flgSetAttr == 1 && face.flgSetLiveness == 1));
        assertEquals(1, face.flgLiveness);
        assertEquals(0, face.isMale);
    }

    @Test
    public void irFrameWithoutTheFaceIsNotLive() throws InterruptedException {
        ym.mipsDetectOneFrame(nv21(W, H, A), W, H, nv21(W, H), 1, 0, 0);
        mipsFaceInfoTrack face = tracked();
        assertTrue(await(() -> face.flgSetLiveness == 1));
        assertEquals(0, face.flgLiveness);
    }

    @Test
    public void workerMatchesATrackedVip() throws InterruptedException {
        // The face is enrolled before VIP verification is enabled and before the frame arrives, so
        // the worker can match the tracked face to index 7.
        assertEquals(0, add(7, A_BITMAP));
        ym.mipsEnableVipFaceVerify();
        ym.mipsDetectOneFrame(nv21(W, H, A), W, H, nv21(W, H), 1, 0, 0);
        mipsFaceInfoTrack face = tracked();
        assertTrue(await(() -> face.flgSetVIP == 1));
        assertEquals(7, face.FaceIdxDB);
    }

    @Test
    public void featuresFromFrameAndBitmapVerifyOneToOne() {
        mipsFaceFeature frame = ym.mipsGetFeature(nv21(W, H, A), W, H);
        assertEquals(new Rect(100, 60, 210, 180), frame.mfaceRect);
        // The same person read from a bitmap scores about 1 against the frame feature, and the
        // other person about 0, within 0.05. A null feature gives exactly -1.
        assertEquals(1f, ym.mipsVerifyID(frame, ym.mipsGetFeature(bitmap(W, H, A_BITMAP))), 0.05f);
        assertEquals(0f, ym.mipsVerifyID(frame, ym.mipsGetFeature(bitmap(W, H, B_BITMAP))), 0.05f);
        assertEquals(-1f, ym.mipsVerifyID(null, frame), 0);
    }

    @Test
    public void faceDbAddDeleteAndCount() {
        assertEquals(0, add(7, A_BITMAP));
        assertEquals(0, add(8, B_BITMAP));
        assertEquals(2, ym.mipsGetDbFaceCnt());
        // Deletion reports 1 on success, unlike the 0 from adding, and -1 for an index that is no
        // longer in the DB.
        assertEquals(1, ym.deleteOneFaceFrDB(context, 7));
        assertEquals(1, ym.mipsGetDbFaceCnt());
        assertEquals(-1, ym.deleteOneFaceFrDB(context, 7));
        assertEquals(1, ym.deleteAllFaceFrDB(context));
        assertEquals(0, ym.mipsGetDbFaceCnt());
    }

    @Test
    public void enrolsAnImageFileWithoutExtension() throws Exception {
        // The file name has no extension, so enrolment cannot rely on one to read the PNG.
        File file = new File(context.getFilesDir(), "vip7");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap(W, H, A_BITMAP).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        mipsFaceVipDB vip = new mipsFaceVipDB(file.getPath(), 7);
        vip.idxInFaceDB = 7;
        assertEquals(0, ym.addOneFaceToDB(context, vip));
        assertEquals(1, ym.mipsGetDbFaceCnt());
    }

    @Test
    public void searchesTheFaceDb() {
        add(7, A_BITMAP);
        add(8, B_BITMAP);
        // The B frame finds index 8; a frame with no face gives -2.
        assertEquals(8, ym.mipsVerifyInFaceDB(nv21(W, H, B), W, H));
        assertEquals(-2, ym.mipsVerifyInFaceDB(nv21(W, H), W, H));
    }

    @Test
    public void top5PersonsFromBitmap() {
        add(7, A_BITMAP);
        add(8, B_BITMAP);
        List<mipsFaceCandidate> top = ym.mipsGetTop5PersonsFromBitmap(bitmap(W, H, B_BITMAP));
        // Only two faces are enrolled, so the top-five list holds two, best first: B at about 1,
        // then A at about 0.
        assertEquals(2, top.size());
        assertEquals(1f, top.get(0).confidence, 0.05f);
        assertEquals(0f, top.get(1).confidence, 0.05f);
    }

    @Test
    public void cropsTheFaceBox() {
        Rect box = new Rect(300, 200, 400, 300);
        // The box overhangs the 320 x 240 frame, and crop_face clips the caller's Rect in place to
        // the frame edge. An inverted box (left 50 past right 40) yields null.
        assertNotNull(ym.crop_face(nv21(W, H, A), box, W, H));
        assertEquals(new Rect(300, 200, 320, 240), box);
        assertNull(ym.crop_face(nv21(W, H, A), new Rect(50, 50, 40, 60), W, H));
    }

    @Test
    public void yawAngleSettingAdmitsTurnedFaces() {
        // a face darker on its left half reads as turned by about 35 degrees
        byte[] turned = nv21(W, H, new int[]{100, 60, 55, 120, 100}, new int[]{155, 60, 55, 120, 200});
        ym.mipsDetectOneFrame(turned, W, H, nv21(W, H), 1, 0, 0);
        // At the default yaw limit the turned face is not tracked; raising the limit to 40 admits
        // it.
        assertNull(tracked());
        ym.mipsSetYawAngle(40);
        ym.mipsDetectOneFrame(turned, W, H, nv21(W, H), 1, 0, 0);
        assertNotNull(tracked());
    }

    @Test
    public void uninitStopsTracking() {
        ym.mipsUninit();
        // After mipsUninit the engine refuses frames with -1.
        assertEquals(-1, ym.mipsDetectOneFrame(nv21(W, H, A), W, H, nv21(W, H), 1, 0, 0));
    }
}
