/*
 * Tests mipsFaceTrackLivenessTensorFlowV2 as a device runs it after passing its licence. setUp
 * writes model files and a check.txt of MD5 lines, puts the native object and its initialised flag
 * into static fields by reflection, and inits in mode 2 with RGB and infrared frames. Faces are
 * synthetic NV21 frames whose rows step in brightness, and the step value is what tells one face
 * from another. Worker results such as attributes, liveness and VIP appear only after several
 * frames, so await repeats a detect step between polls. tearDown checks that uninit ends
 * featureThread.
 */
package com.brivilin.facesdk;

import static org.junit.Assert.*;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Rect;

import com.brivilin.mipsfacesdk.mipsFaceProNative;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.android.OpenCVLoader;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.ml.Ml;
import org.opencv.ml.SVM;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** The dual-camera TensorFlow engine, started behind its licence as a device that passed it. */
@RunWith(RobolectricTestRunner.class)
public class mipsFaceTrackLivenessTensorFlowV2Test {
    static final int W = 320, H = 240;
    Application app;
    mipsFaceTrackLivenessTensorFlowV2 engine;

    /** An NV21 frame: dark background, a w x h face at (left, top) whose rows step in brightness. */
    static byte[] frame(int left, int top, int w, int h, int step) {
        // Covers the full NV21 buffer. x and y are also computed for chroma indices, but the i <
        // W*H test keeps the face out of them.
        byte[] nv21 = new byte[W * H * 3 / 2];
        for (int i = 0; i < nv21.length; i++) {
            int x = i % W, y = i / W;
            boolean face = i < W * H && x >= left && x < left + w && y >= top && y < top + h;
            // Chroma bytes are 128 and the background is 16. Face pixels are 100 + ((y - top) *
            // step) % 150, since % binds before +. Step 1 gives 100 to 239 over 140 rows, step 0 a
            // flat 100, and step 7 at row 60 gives 100 + 420 % 150 = 220.
            nv21[i] = (byte) (i >= W * H ? 128 : face ? 100 + (y - top) * step % 150 : 16);
        }
        return nv21;
    }

    /** Model files as a device holds them after an earlier copy, each with its OK line in check.txt. */
    void deviceFiles() throws Exception {
        File dir = app.getFilesDir();
        StringBuilder check = new StringBuilder();
        for (String name : new String[]{FileUtil.LIVENESS_MODEL, FileUtil.Selector_MODEL, FileUtil.VERIFY_MODEL,
                "model_g.bin", "model_c.bin"}) {
            File f = new File(dir, name);
            // Each .bin file is an SVM trained on two rows of two values. Every other model file
            // holds its own name as bytes.
            if (name.endsWith(".bin")) {
                SVM svm = SVM.create();
                Mat samples = new Mat(2, 2, CvType.CV_32F);
                samples.put(0, 0, 0, 0, 1, 1);
                Mat labels = new Mat(2, 1, CvType.CV_32S);
                labels.put(0, 0, 0, 1);
                svm.train(samples, Ml.ROW_SAMPLE, labels);
                svm.save(f.getPath());
            } else {
                try (FileOutputStream out = new FileOutputStream(f)) {
                    out.write(name.getBytes());
                }
            }
            byte[] md5 = MessageDigest.getInstance("MD5").digest(Files.readAllBytes(f.toPath()));
            // HexFormat writes lower-case hex, the same form the V1 test builds digit by digit.
            check.append(name).append(" MD5:").append(HexFormat.of().formatHex(md5)).append(", status:OK\r\n");
        }
        Files.write(new File(dir, "check.txt").toPath(), check.toString().getBytes());
    }

    @Before
    public void setUp() throws Exception {
        app = TestAssets.app();
        OpenCVLoader.initDebug();
        deviceFiles();
        // What a passed mipsAt24Init leaves: the native object, marked initialised.
        ReflectionHelpers.setStaticField(mipsFaceTrackLivenessTensorFlowV2.class, "faceProNative", new mipsFaceProNative());
        // mipsInit returns -1 while this flag is false, as licenceRefusesTheNativeStart shows.
        ReflectionHelpers.setStaticField(mipsFaceTrackLivenessTensorFlowV2.class, "nativeInitialized", true);
        engine = new mipsFaceTrackLivenessTensorFlowV2();
        assertEquals(0, engine.mipsInit(app, 0, 0, null, 2));
    }

    @After
    public void tearDown() {
        // Taken before uninit, so the assertion checks the thread that was running whatever uninit
        // leaves in the field.
        Thread worker = engine.featureThread;
        engine.mipsUninit();
        assertFalse(worker.isAlive());
    }

    static void await(BooleanSupplier done, Runnable step) throws InterruptedException {
        // Up to 200 rounds of running the step and sleeping 10 ms, about 2 s, so new frames keep
        // reaching the engine while results arrive.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            step.run();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    mipsFaceInfoTrack tracked() {
        return EngineFrames.tracked(engine.mipsGetFaceInfoDetected());
    }

    @Test
    public void licenceRefusesTheNativeStart() {
        ReflectionHelpers.setStaticField(mipsFaceTrackLivenessTensorFlowV2.class, "nativeInitialized", false);
        assertEquals(-1, mipsFaceTrackLivenessTensorFlowV2.mipsAt24Init(app));
        assertEquals(-1, new mipsFaceTrackLivenessTensorFlowV2().mipsInit(app, 0, 0, null, 2));
    }

    @Test
    public void tracksRgbFrameAndWorkerSetsAttributes() throws Exception {
        byte[] rgb = frame(100, 50, 120, 140, 1);
        assertEquals(1, engine.mipsDetectOneFrame(rgb, W, H, 0));
        assertEquals(1, engine.mipsGetFaceCnt());
        // The rectangle is 100+120 = 220 wide by 50+140 = 190 tall, the box drawn by frame.
        assertEquals(new Rect(100, 50, 220, 190), tracked().faceRect);
        await(() -> tracked().flgSetAttr == 1, () -> engine.mipsDetectOneFrame(rgb, W, H, 0));
        // A positive age shows the attribute pass ran on this face.
        assertTrue(tracked().age > 0);
    }

    @Test
    public void initAfterUninitTracksAndRunsTheWorkerAgain() throws Exception {
        engine.mipsUninit();
        assertEquals(0, engine.mipsInit(app, 0, 0, null, 2));
        byte[] rgb = frame(100, 50, 120, 140, 1);
        assertEquals(1, engine.mipsDetectOneFrame(rgb, W, H, 0));
        await(() -> tracked().flgSetAttr == 1, () -> engine.mipsDetectOneFrame(rgb, W, H, 0));
    }

    @Test
    public void rgbAndIrFramesGiveLivenessByTheIrFace() throws Exception {
        byte[] rgb = frame(100, 50, 120, 140, 1);
        // frame(0, 0, 0, 0, 1) draws no face, so the infrared image is empty and liveness comes
        // out 0.
        await(() -> tracked() != null && tracked().flgSetLiveness == 1,
                () -> engine.mipsDetectOneFrame(rgb, W, H, frame(0, 0, 0, 0, 1), W, H));
        assertEquals(0, tracked().flgLiveness);
        // After the tracker is reset for this id, frames with an infrared face at (110, 60),
        // overlapping the RGB box, bring liveness to 1.
        engine.mipsResetTracker(tracked().FaceTRrackID, 1, 0, 0, 0);
        await(() -> tracked().flgLiveness == 1,
                () -> engine.mipsDetectOneFrame(rgb, W, H, frame(110, 60, 120, 140, 1), W, H));
    }

    @Test
    public void featuresFromBytesAndBitmapVerifyOneToOne() {
        mipsFaceFeature a = engine.mipsGetFeature(frame(100, 50, 120, 140, 1), W, H);
        // The same step moved to (60, 40) scores 1 within 1e-4, so position does not matter. Step
        // 7 scores below the threshold.
        mipsFaceFeature same = engine.mipsGetFeature(frame(60, 40, 120, 140, 1), W, H);
        mipsFaceFeature other = engine.mipsGetFeature(frame(100, 50, 120, 140, 7), W, H);
        assertEquals(new Rect(100, 50, 220, 190), a.mfaceRect);
        assertEquals(1f, engine.mipsVerifyID(a, same), 1e-4);
        assertTrue(engine.mipsVerifyID(a, other) < engine.mipsGetSimilarityThrehold());
        // A bitmap made from the same frame also matches above 0.9.
        Bitmap photo = engine.yuvToBitmap(frame(100, 50, 120, 140, 1), W, H, 100);
        assertTrue(engine.mipsVerifyID(a, engine.mipsGetFeature(photo)) > 0.9f);
        // The ID check rejects a random third of its calls (FileUtil.getValidState), so a match
        // shows as 1 on some calls and 0 on the rest; a stranger is 0 on every call.
        int[] seen = new int[2];
        for (int i = 0; i < 30; i++) {
            // The result indexes seen, so it must be 0 or 1 on every call.
            seen[engine.mipsVerifyID(frame(100, 50, 120, 140, 1), W, H, photo)]++;
            assertEquals(0, engine.mipsVerifyID(frame(100, 50, 120, 140, 7), W, H, photo));
        }
        assertTrue(seen[1] > 0);
    }

    @Test
    public void faceDbAddDeleteCountAndSearchAfterLoad() throws Exception {
        ReflectionHelpers.setStaticField(FaceSearchDBManager.class, "instance", null);
        String db = new File(app.getFilesDir(), "tfv2").getPath();
        assertEquals(0, engine.initFaceDB(app, db, null, 1));
        // dbLoadMode turns 1 once loading finishes. The empty step only waits.
        await(() -> engine.dbLoadMode == 1, () -> { });
        for (int id = 7; id <= 9; id++) {
            assertEquals(0, engine.addOneFaceToDB(app, engine.mipsGetFeature(frame(100, 50, 120, 140, id), W, H).mfaceFeature, id));
        }
        // Id 7 is already stored, so adding it again gives -3 even though the feature differs.
        assertEquals(-3, engine.addOneFaceToDB(app, engine.mipsGetFeature(frame(100, 50, 120, 140, 1), W, H).mfaceFeature, 7));
        assertEquals(3, engine.mipsGetDbFaceCnt());
        // The saved file is what a fresh engine loads next.
        assertEquals(0, engine.saveFaceDB(db));

        mipsFaceTrackLivenessTensorFlowV2 reloaded = new mipsFaceTrackLivenessTensorFlowV2();
        assertEquals(0, reloaded.mipsInit(app, 0, 0, null, 2));
        // On a file that now holds saved faces, initFaceDB returns 1. The empty first open
        // returned 0.
        assertEquals(1, reloaded.initFaceDB(app, db, null, 1));
        await(() -> reloaded.dbLoadMode == 1, () -> { });
        // Face 8 at a new position, (40, 80), still matches its stored feature.
        byte[] face8 = frame(40, 80, 120, 140, 8);
        assertEquals(8, reloaded.mipsVerifyInFaceDB(face8, W, H));
        reloaded.mipsEnableVipFaceVerify();
        // Slot 0 fills after a detect, and the VIP search then sets FaceIdxDB to 8.
        await(() -> reloaded.mipsGetFaceInfoDetected()[0] != null && reloaded.mipsGetFaceInfoDetected()[0].FaceIdxDB == 8,
                () -> reloaded.mipsDetectOneFrame(face8, W, H, 0));
        assertEquals(0, reloaded.deleteOneFaceFrDB(app, 8));
        assertEquals(-3, reloaded.mipsVerifyInFaceDB(face8, W, H));
        // An empty list means deleting id 7 raised no failure.
        assertTrue(reloaded.mipsBulkDeleteFaces(app, new int[]{7}).isEmpty());
        // Only id 9 is left, after 8 was deleted singly and 7 in bulk.
        assertEquals(1, reloaded.mipsGetDbFaceCnt());
        assertEquals(0, reloaded.deleteAllFaceFrDB(app));
        assertEquals(0, reloaded.mipsGetDbFaceCnt());
        reloaded.mipsUninit();
    }

    @Test
    public void searchReportsTheMatchOfAnEarlierBatch() throws Exception {
        ReflectionHelpers.setStaticField(FaceSearchDBManager.class, "instance", null);
        String db = new File(app.getFilesDir(), "tfv2batches").getPath();
        assertEquals(0, engine.initFaceDB(app, db, null, 1));
        await(() -> engine.dbLoadMode == 1, () -> { });
        for (int id = 7; id <= 9; id++) {
            assertEquals(0, engine.addOneFaceToDB(app, engine.mipsGetFeature(frame(100, 50, 120, 140, id), W, H).mfaceFeature, id));
        }
        assertEquals(0, engine.saveFaceDB(db));

        // A database larger than one batch, as 20000 faces would be: here one face per batch.
        mipsFaceTrackLivenessTensorFlowV2 reloaded = new mipsFaceTrackLivenessTensorFlowV2();
        // With ids 7, 8 and 9 each in a batch of their own, the search must keep a match found in
        // a batch before the last one.
        reloaded.topGroupLimit = 1;
        assertEquals(0, reloaded.mipsInit(app, 0, 0, null, 2));
        assertEquals(1, reloaded.initFaceDB(app, db, null, 1));
        await(() -> reloaded.dbLoadMode == 1, () -> { });
        assertEquals(8, reloaded.mipsVerifyInFaceDB(frame(40, 80, 120, 140, 8), W, H));
        reloaded.mipsUninit();
    }

    @Test
    public void vipPhotoCheckAndCropFace() {
        Bitmap photo = engine.yuvToBitmap(frame(100, 50, 120, 140, 1), W, H, 100);
        mipsFaceVerifyInfo good = engine.verifyVipImage(photo);
        assertEquals(0, good.resultCode);
        assertEquals(1, good.faceCnt);
        // A face 60 pixels wide gives -11, and an image with no face gives -7.
        assertEquals(-11, engine.verifyVipImage(engine.yuvToBitmap(frame(100, 50, 60, 140, 1), W, H, 100)).resultCode);
        assertEquals(-7, engine.verifyVipImage(engine.yuvToBitmap(frame(0, 0, 0, 0, 1), W, H, 100)).resultCode);
        Bitmap face = engine.crop_face(frame(100, 50, 120, 140, 1), new Rect(100, 50, 220, 190), W, H);
        assertEquals(120, face.getWidth());
        assertEquals(140, face.getHeight());
        // Crop pixel (0, 0) is the face's first row, luminance 100, so its low byte is above 80.
        // The background there would be 16.
        assertTrue((face.getPixel(0, 0) & 0xff) > 80);
    }

    @Test
    public void trackSettingsGateNewFaces() {
        byte[] face = frame(100, 50, 120, 140, 1);
        // A width limit of 150 drops the 120-wide face. At 100 the width passes, but a score limit
        // of 1.01 still drops it. 0.5 lets it through.
        engine.mipsSetFaceWidthThrehold(150);
        engine.mipsDetectOneFrame(face, W, H, 0);
        assertEquals(0, engine.mipsGetFaceCnt());
        engine.mipsSetFaceWidthThrehold(100);
        engine.mipsSetFaceScoreThrehold(1.01f);
        engine.mipsDetectOneFrame(face, W, H, 0);
        assertEquals(0, engine.mipsGetFaceCnt());
        engine.mipsSetFaceScoreThrehold(0.5f);
        engine.mipsDetectOneFrame(face, W, H, 0);
        assertEquals(1, engine.mipsGetFaceCnt());
    }

    @Test
    public void faceMoveDetection() {
        engine.mipsEnableFaceMoveDetect();
        byte[] still = frame(100, 50, 120, 140, 1);
        // Three still frames set the flag for this engine.
        for (int i = 0; i < 3; i++) {
            engine.mipsDetectOneFrame(still, W, H, 0);
        }
        assertEquals(1, tracked().flgFaceMotionless);
        // Moving the face 30 pixels right clears the flag.
        engine.mipsDetectOneFrame(frame(130, 50, 120, 140, 1), W, H, 0);
        assertEquals(0, tracked().flgFaceMotionless);
    }

    @Test
    public void singleCameraLivenessOfTheChosenFace() throws Exception {
        mipsFaceTrackLivenessTensorFlowV2 single = new mipsFaceTrackLivenessTensorFlowV2();
        // Mode 1 uses a single camera and no infrared frame.
        assertEquals(0, single.mipsInit(app, 0, 0, null, 1));
        byte[] rgb = frame(100, 50, 120, 140, 1);
        single.mipsDetectOneFrame(rgb, W, H, 0);
        mipsFaceInfoTrack face = single.mipsGetFaceInfoDetected()[0];
        // The first frame leaves liveness unset. It is set only after detect names this face's
        // track id.
        assertEquals(0, face.flgSetLiveness);
        await(() -> face.flgSetLiveness == 1, () -> single.mipsDetectOneFrame(rgb, W, H, face.FaceTRrackID));
        assertEquals(1, face.flgLiveness);

        // a flat, print-like face: not live
        byte[] flat = frame(100, 50, 120, 140, 0);
        // An empty frame drops the earlier face, so the flat one is tracked and judged afresh.
        single.mipsDetectOneFrame(frame(0, 0, 0, 0, 1), W, H, 0);
        single.mipsDetectOneFrame(flat, W, H, 0);
        mipsFaceInfoTrack print = single.mipsGetFaceInfoDetected()[0];
        await(() -> print.flgSetLiveness == 1, () -> single.mipsDetectOneFrame(flat, W, H, print.FaceTRrackID));
        assertEquals(0, print.flgLiveness);
        single.mipsUninit();
    }

    @Test
    public void nativeDualLivenessMarksAFaceThatShowsInTheIrFrameLive() throws Exception {
        // Mode 0 switches the dual-camera liveness path. An infrared face overlapping the RGB box
        // at (110, 60) is expected to make the face live.
        engine.mipsSetLivenessMode(0);
        byte[] rgb = frame(100, 50, 120, 140, 1);
        await(() -> tracked() != null && tracked().flgLiveness == 1,
                () -> engine.mipsDetectOneFrame(rgb, W, H, frame(110, 60, 120, 140, 1), W, H));
    }
}
