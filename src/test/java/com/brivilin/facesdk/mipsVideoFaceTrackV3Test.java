/*
 * Adds tests for the third engine to the ones inherited from mipsVideoFaceTrackEngineTest, using
 * the inherited engine, ctx, W, H, frame and tracked helpers. The engine is built through mipsInit
 * without a licence, and its background worker is watched through notifyThread, attrLock and
 * stopLatch. The tests cover the licence probe, shutdown, face cropping, matching without an
 * attribute model, a larger frame arriving during a batch, and the settings that decide which
 * faces are taken and matched.
 */
package com.brivilin.facesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Rect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

/** Begins behind the licence: the engine is built directly, as the facade does after mipsAt24Init returned 4. */
@RunWith(RobolectricTestRunner.class)
public class mipsVideoFaceTrackV3Test extends mipsVideoFaceTrackEngineTest {

    @Override
    mipsVideoFaceTrackBase newEngine() {
        mipsVideoFaceTrackV3 v3 = new mipsVideoFaceTrackV3();
        // mipsInit must return 0 for (ctx, W, 0, null, 0).
        assertEquals(0, v3.mipsInit(ctx, W, 0, null, 0));
        return v3;
    }

    @Test
    public void licenceProbeRefusesWithoutLicence() {
        // With no licence present the static probe returns -1.
        assertEquals(-1, mipsVideoFaceTrackV3.mipsAt24Init(ctx));
    }

    @Test
    public void uninitEndsTheWorker() throws Exception {
        engine.mipsUninit();
        // stopLatch must count down within one second of mipsUninit, which shows the worker has
        // finished.
        assertTrue(((mipsVideoFaceTrackV3) engine).stopLatch.await(1, TimeUnit.SECONDS));
    }

    @Test
    public void cropsTheFaceFromTheFrameAndAroundTheIdFeature() {
        // A crop of Rect(20, 30, 140, 150) is 120 by 120. Only the low byte of each pixel is
        // compared, which sits above 200 at (10, 10) and below 100 at (40, 10).
        Bitmap face = engine.crop_face(frame(20, 30, false), new Rect(20, 30, 140, 150), W, H);
        assertEquals(120, face.getWidth());
        assertEquals(120, face.getHeight());
        assertTrue((face.getPixel(10, 10) & 0xFF) > 200); // the bright square at the face's top-left
        assertTrue((face.getPixel(40, 10) & 0xFF) < 100);
        // With ID cropping on and a border of 40, the face bitmap in the feature comes out 160
        // wide. Detection runs once with these settings before the feature is taken.
        engine.mipsEnableIDFeatureCropFace();
        engine.mipsSetIDProCropFaceBorderwidth(40);
        engine.mipsDetectOneFrame(frame(100, 60, false), W, H, 1);
        assertEquals(160, engine.mipsGetFeature(frame(100, 60, false), W, H).mBitmapFace.getWidth());
    }

    @Test
    public void withoutAnAttributeModelTheWorkerStillMatchesAndEnds() throws Exception {
        mipsVideoFaceTrackV3 v3 = (mipsVideoFaceTrackV3) engine;
        v3.attributer = null; // the attribute model failed to load at init (only logged)
        // The face is enrolled from one position under id 7 and must still match as 7 when it
        // shows up at (100, 60).
        engine.addOneFaceToDB(ctx, engine.mipsGetFeature(frame(10, 10, false), W, H).mfaceFeature, 7);
        engine.mipsEnableVipFaceVerify();
        assertTrue(EngineFrames.await(() -> {
            engine.mipsDetectOneFrame(frame(100, 60, false), W, H, 1);
            return tracked(engine.mipsGetFaceInfoDetected()).FaceIdxDB == 7;
        }));
        // Without the attribute model, mipsImageAttribute returns an empty list, not null.
        assertTrue(engine.mipsImageAttribute(frame(100, 60, false), W, H).isEmpty());
        engine.mipsUninit();
        // The worker must still end within one second of uninit.
        assertTrue(v3.stopLatch.await(1, TimeUnit.SECONDS));
    }

    @Test
    public void aLargerFrameDuringABatchLeavesTheBatchItsOwnCopy() throws Exception {
        mipsVideoFaceTrackV3 v3 = (mipsVideoFaceTrackV3) engine;
        engine.addOneFaceToDB(ctx, engine.mipsGetFeature(frame(10, 10, false), W, H).mfaceFeature, 7);
        engine.mipsEnableVipFaceVerify();
        // larger is an NV21 frame of 2W by 2H. The loop copies each luma row of face to the top
        // left at stride 2W; for example, row 1 starts at byte 640. Bytes from 4*W*H onward are
        // the chroma, set to 128, and the rest of the luma stays 0.
        byte[] face = frame(100, 60, false), larger = new byte[4 * W * H * 3 / 2];
        for (int y = 0; y < H; y++) {
            System.arraycopy(face, y * W, larger, y * 2 * W, W);
        }
        Arrays.fill(larger, 4 * W * H, larger.length, (byte) 128);
        // The test waits for notifyThread to be idle so the next frame starts a fresh batch.
        assertTrue(EngineFrames.awaitWorkerWaiting(v3, "notifyThread"));
        v3.attrLock.lock(); // the worker stops at the batch's first face
        engine.mipsDetectOneFrame(face, W, H, 1);
        // Waiting until a thread is queued on the lock proves the worker is inside the batch
        // before the larger frame arrives.
        assertTrue(EngineFrames.await(((ReentrantLock) v3.attrLock)::hasQueuedThreads));
        engine.mipsDetectOneFrame(larger, 2 * W, 2 * H, 1);
        v3.attrLock.unlock();
        // After the lock is released, the stalled batch must still set the VIP flag and match id
        // 7.
        assertTrue(EngineFrames.await(() -> tracked(engine.mipsGetFaceInfoDetected()).flgSetVIP == 1));
        assertEquals(7, tracked(engine.mipsGetFaceInfoDetected()).FaceIdxDB);
    }

    @Test
    public void settingsGateWhichFacesAreTakenAndMatched() {
        // A width threshold of 130 drops the face at (20, 30), giving a count of 0 and a null
        // feature; 90 lets faces through again.
        engine.mipsSetFaceWidthThrehold(130);
        engine.mipsDetectOneFrame(frame(20, 30, false), W, H, 1);
        assertEquals(0, engine.mipsGetFaceCnt());
        assertNull(engine.mipsGetFeature(frame(20, 30, false), W, H));
        engine.mipsSetFaceWidthThrehold(90);

        byte[] two = frame(10, 10, false), second = frame(180, 100, false);
        // Each luma pixel of second whose value is not 20 is copied onto two, so one frame holds
        // the faces at (10, 10) and at (180, 100).
        for (int p = 0; p < W * H; p++) {
            two[p] = second[p] != 20 ? second[p] : two[p];
        }
        // With the track limit at 1, only one of the two faces is counted.
        engine.mipsSetMaxFaceTrackCnt(1);
        engine.mipsDetectOneFrame(two, W, H, 1);
        assertEquals(1, engine.mipsGetFaceCnt());

        // A face with its top-right quarter gone: its mass sits left of centre, turned by about 7 degrees.
        byte[] turned = frame(100, 60, false);
        // Rows 60 to 119, columns 160 to 219 are filled with 20, a 60 by 60 block.
        for (int j = 60; j < 120; j++) {
            Arrays.fill(turned, j * W + 160, j * W + 220, (byte) 20);
        }
        // The face passes the default settings, and a yaw limit of 5 drops it.
        assertEquals(1, engine.mipsImageAttribute(turned, W, H).size());
        engine.mipsSetYawAngle(5);
        assertEquals(0, engine.mipsImageAttribute(turned, W, H).size());

        // At a similarity threshold of 0.2, these two images verify as a match and return 1.
        engine.mipsSetSimilarityThrehold(0.2f);
        assertEquals(1, engine.mipsVerifyID(frame(100, 60, true), W, H, bitmap(frame(20, 30, false))));
    }
}
