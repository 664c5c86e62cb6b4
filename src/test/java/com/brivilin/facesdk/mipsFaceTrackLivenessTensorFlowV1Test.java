/*
 * Tests mipsFaceTrackLivenessTensorFlowV1 built directly and started from the files dir, which
 * init fills the way a device holds it: each model file plus a check.txt line giving its MD5 and
 * an OK status. The liveness mode passed to mipsInit (0, 1 or 2) selects the tests' path, and mode
 * 2 also writes two trained OpenCV SVM files. Detection runs on the calling thread, but liveness,
 * VIP search and ID features come from workerThread, so tests poll face flags with await. Face DB
 * tests clear the FaceSearchDBManager singleton before opening their own file.
 */
package com.brivilin.facesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.android.OpenCVLoader;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.ml.Ml;
import org.opencv.ml.SVM;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The engine behind its licence: constructed directly and started with the files a device holds. */
@RunWith(RobolectricTestRunner.class)
public class mipsFaceTrackLivenessTensorFlowV1Test {
    private static final int W = 320, H = 240;
    /**
     * A 120x120 face that frame() draws in luminance. The tracked rectangle is expected to equal
     * it exactly.
     */
    private static final Rect FACE = new Rect(100, 60, 220, 180);
    private final Context ctx = RuntimeEnvironment.getApplication();
    private final mipsFaceTrackLivenessTensorFlowV1 engine = new mipsFaceTrackLivenessTensorFlowV1();

    @After
    public void uninit() {
        engine.mipsUninit();
    }

    /** The models a device copied at its first start (files dir, recorded in check.txt), then mipsInit. */
    private int init(int livenessMode) throws Exception {
        File dir = ctx.getFilesDir();
        // Mode 2 needs the two SVM files, one with 256 inputs and one with 512. They are written
        // before the loop below hashes them, so their check.txt lines match what is on disk.
        if (livenessMode == 2) {
            TestAssets.app();
            OpenCVLoader.initDebug();
            svm(new File(dir, "model_g.bin"), 256);
            svm(new File(dir, "model_c.bin"), 512);
        }
        StringBuilder check = new StringBuilder();
        // A missing file gets its own name as content. That is enough for its MD5 line to agree
        // with the file.
        for (String name : new String[]{FileUtil.LIVENESS_MODEL, FileUtil.VERIFY_MODEL, "model_g.bin", "model_c.bin"}) {
            File f = new File(dir, name);
            if (!f.exists()) {
                Files.write(f.toPath(), name.getBytes());
            }
            // Lower-case hex, two digits per byte: byte 0x0a becomes "0a".
            StringBuilder md5 = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(Files.readAllBytes(f.toPath()))) {
                md5.append(String.format("%02x", b));
            }
            // Each line reads name, " MD5:", the hash, then ", status:OK" and CRLF.
            check.append(name).append(" MD5:").append(md5).append(", status:OK\r\n");
        }
        Files.write(new File(dir, "check.txt").toPath(), check.toString().getBytes());
        int ret = engine.mipsInit(ctx, W, 0, dir.getPath(), livenessMode);
        // Waits until the worker has started and parked, so each test begins with it idle.
        await(() -> engine.workerThread.getState() == Thread.State.WAITING);
        return ret;
    }

    private static void svm(File file, int cols) {
        // Two training rows, all zeros labelled 0 and all 255 labelled 1, train an SVM that tells
        // dark input vectors of cols values from bright ones.
        Mat samples = new Mat(2, cols, CvType.CV_32F);
        samples.put(0, 0, new float[cols]);
        float[] high = new float[cols];
        java.util.Arrays.fill(high, 255);
        samples.put(1, 0, high);
        Mat labels = new Mat(2, 1, CvType.CV_32S);
        labels.put(0, 0, 0, 1);
        SVM svm = SVM.create();
        svm.train(samples, Ml.ROW_SAMPLE, labels);
        svm.save(file.getPath());
    }

    /** An NV21 frame, black but for a face in FACE whose halves (left/right when across, else top/bottom) are 150 and 50. */
    private static byte[] frame(boolean across, int shift) {
        // NV21 size is W*H luminance bytes plus W*H/2 chroma bytes, 115200 for 320x240. Chroma is
        // filled with 128, so every pixel is grey and only luminance varies.
        byte[] f = new byte[W * H * 3 / 2];
        java.util.Arrays.fill(f, W * H, f.length, (byte) 128);
        for (int y = FACE.top; y < FACE.bottom; y++) {
            for (int x = FACE.left; x < FACE.right; x++) {
                // centerX of 100..220 is 160. shift moves the face right within its row: with
                // shift 40 the last column is 219+40 = 259, still inside 320.
                f[y * W + x + shift] = (byte) ((across ? x < FACE.centerX() : y < FACE.centerY()) ? 150 : 50);
            }
        }
        return f;
    }

    private static Bitmap bitmap(boolean across) {
        byte[] f = frame(across, 0);
        int[] pixels = new int[W * H];
        for (int i = 0; i < pixels.length; i++) {
            // The luminance byte is copied into R, G and B, so 150 becomes 0xff969696. Only the
            // first W*H bytes are read.
            pixels[i] = 0xff000000 | (f[i] & 0xff) * 0x010101;
        }
        return Bitmap.createBitmap(pixels, W, H, Bitmap.Config.ARGB_8888);
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 500 polls 10 ms apart, about 5 s. The final assert fails the test if the condition
        // never became true.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    private mipsFaceInfoTrack face() {
        // Slots can be null, so this returns the first filled one, or null if all are empty.
        for (mipsFaceInfoTrack f : engine.mipsGetFaceInfoDetected()) {
            if (f != null) {
                return f;
            }
        }
        return null;
    }

    private void openFaceDB() throws Exception {
        // Clearing the singleton makes initFaceDB open a manager on this test's file instead of
        // reusing one left by another test.
        ReflectionHelpers.setStaticField(FaceSearchDBManager.class, "instance", null);
        engine.initFaceDB(ctx, new File(ctx.getFilesDir(), "face.db").getPath(), null, 1);
        // Features load asynchronously, and featuresLoaded turns 1 when loading is done.
        await(() -> engine.featuresLoaded == 1);
    }

    @Test
    public void licenceProbeRefuses() {
        // In this environment the static licence probe returns -1.
        assertEquals(-1, mipsFaceTrackLivenessTensorFlowV1.mipsAt24Init(ctx));
    }

    @Test
    public void initStartsTheWorker() throws Exception {
        assertEquals(0, init(1));
        // The liveness state reports the mode given to mipsInit.
        assertEquals(1, engine.mipsGetFaceLivenessState());
        assertTrue(engine.workerThread.isAlive());
    }

    @Test
    public void initWithoutModelsFails() {
        // With nothing written to the files dir, init returns -16.
        assertEquals(-16, engine.mipsInit(ctx, W, 0, ctx.getFilesDir().getPath(), 1));
    }

    @Test
    public void tracksFacesInRgbFrame() throws Exception {
        init(0);
        // The return is the number of faces tracked in the frame.
        assertEquals(1, engine.mipsDetectOneFrame(frame(true, 0), W, H, -1));
        assertEquals(FACE, face().faceRect);
        assertEquals(1, engine.mipsGetFaceCnt());
        // An all-zero buffer has no face, so every slot is null and the count is 0.
        engine.mipsDetectOneFrame(new byte[W * H * 3 / 2], W, H, -1);
        assertNull(face());
        assertEquals(0, engine.mipsGetFaceCnt());
    }

    @Test
    public void singleLivenessThroughWorker() throws Exception {
        init(1);
        // liveness runs on the face whose tracker id the caller names
        engine.mipsDetectOneFrame(frame(true, 0), W, H, engine.mipsGetFeature(frame(true, 0), W, H, 1).ID);
        await(() -> face().flgSetLiveness == 1);
        assertEquals(1, face().flgLiveness);

        // a flat, print-like face: not live
        byte[] flat = EngineFrames.nv21(W, H, new int[]{FACE.left, FACE.top, FACE.width(), FACE.height(), 150});
        // An empty frame drops the earlier face. Waiting for the worker to go idle lets the flat
        // face get its own liveness result.
        engine.mipsDetectOneFrame(new byte[W * H * 3 / 2], W, H, -1);
        await(() -> engine.workerThread.getState() == Thread.State.WAITING);
        engine.mipsDetectOneFrame(flat, W, H, engine.mipsGetFeature(flat, W, H, 1).ID);
        await(() -> face() != null && face().flgSetLiveness == 1);
        assertEquals(0, face().flgLiveness);
    }

    @Test
    public void binocularLivenessThroughWorker() throws Exception {
        init(2);
        // The two-frame overload takes the RGB frame and its size, then the infrared frame and its
        // size.
        engine.mipsDetectOneFrame(frame(true, 0), W, H, frame(true, 0), W, H);
        assertEquals(FACE, face().faceRect);
        await(() -> face().flgSetLiveness == 1);
        assertEquals(1, face().flgLiveness);

        // no face in the infrared frame: not live
        engine.mipsDetectOneFrame(new byte[W * H * 3 / 2], W, H, new byte[W * H * 3 / 2], W, H);
        await(() -> engine.workerThread.getState() == Thread.State.WAITING);
        // Here the face is split top and bottom. With an empty infrared frame, its liveness is 0.
        engine.mipsDetectOneFrame(frame(false, 0), W, H, new byte[W * H * 3 / 2], W, H);
        await(() -> face() != null && face().flgSetLiveness == 1);
        assertEquals(0, face().flgLiveness);
    }

    @Test
    public void featureFromBytesAndBitmap() throws Exception {
        init(0);
        mipsFaceFeature fromBytes = engine.mipsGetFeature(frame(true, 0), W, H);
        // This call passes 0 as its last argument where the liveness tests pass 1. Both byte paths
        // are expected to match the bitmap feature above 0.99.
        mipsFaceFeature fromTrack = engine.mipsGetFeature(frame(true, 0), W, H, 0);
        mipsFaceFeature fromBitmap = engine.mipsGetFeature(bitmap(true));
        assertEquals(FACE, fromBitmap.mfaceRect);
        assertTrue(engine.mipsVerifyID(fromBytes, fromBitmap) > 0.99f);
        assertTrue(engine.mipsVerifyID(fromTrack, fromBitmap) > 0.99f);
        // A frame with no face gives a null feature.
        assertNull(engine.mipsGetFeature(new byte[W * H * 3 / 2], W, H));
    }

    @Test
    public void verifiesOneToOne() throws Exception {
        init(0);
        mipsFaceFeature a = engine.mipsGetFeature(frame(true, 0), W, H);
        mipsFaceFeature b = engine.mipsGetFeature(bitmap(false));
        // Faces split left/right and top/bottom score below the engine's own threshold.
        assertTrue(engine.mipsVerifyID(a, b) < engine.mipsGetSimilarityThrehold());
        assertEquals(-1.0f, engine.mipsVerifyID(a, null), 0);
        for (int i = 0; i < 5; i++) {
            // Frame against bitmap for two different faces returns 0 on every one of the five
            // tries.
            assertEquals(0, engine.mipsVerifyID(frame(true, 0), W, H, bitmap(false)));
        }
        // a match is refused now and then (FileUtil.getValidState); a caller asks again
        boolean matched = false;
        for (int i = 0; i < 30 && !matched; i++) {
            matched = engine.mipsVerifyID(frame(true, 0), W, H, bitmap(true)) == 1;
        }
        assertTrue(matched);
    }

    @Test
    public void faceDbAddDeleteCount() throws Exception {
        init(0);
        openFaceDB();
        // Id 7 is added from a raw feature, id 8 from a bitmap. Adding id 8 a second time gives
        // -3.
        assertEquals(0, engine.addOneFaceToDB(ctx, engine.mipsGetFeature(frame(true, 0), W, H).mfaceFeature, 7));
        assertEquals(0, engine.addOneFaceToDB(ctx, new mipsFaceVipDB(null, 8, bitmap(false))));
        assertEquals(-3, engine.addOneFaceToDB(ctx, new mipsFaceVipDB(null, 8, bitmap(false))));
        assertEquals(2, engine.mipsGetDbFaceCnt());
        assertEquals(0, engine.deleteOneFaceFrDB(ctx, 7));
        // Deleting id 7 a second time gives -1.
        assertEquals(-1, engine.deleteOneFaceFrDB(ctx, 7));
        assertEquals(1, engine.mipsGetDbFaceCnt());

        // Id 8 is deleted. The returned list has one entry, for 9, which was never in the DB.
        List<mipsDeleteResult> results = engine.mipsBulkDeleteFaces(ctx, new int[]{8, 9});
        assertEquals(1, results.size());
        assertEquals(9, results.get(0).userID);
        assertEquals(0, engine.mipsGetDbFaceCnt());

        engine.addOneFaceToDB(ctx, new mipsFaceVipDB(null, 8, bitmap(false)));
        assertEquals(0, engine.deleteAllFaceFrDB(ctx));
        assertEquals(0, engine.mipsGetDbFaceCnt());
    }

    @Test
    public void searchesOneToN() throws Exception {
        init(0);
        openFaceDB();
        engine.addOneFaceToDB(ctx, new mipsFaceVipDB(null, 7, bitmap(true)));
        engine.addOneFaceToDB(ctx, new mipsFaceVipDB(null, 8, bitmap(false)));
        assertEquals(7, engine.mipsVerifyInFaceDB(frame(true, 0), W, H));
        assertEquals(8, engine.mipsVerifyInFaceDB(engine.mipsGetFeature(frame(false, 0), W, H)));
        // -2 for a frame in which no face is found.
        assertEquals(-2, engine.mipsVerifyInFaceDB(new byte[W * H * 3 / 2], W, H));

        mipsFaceVerifyInfo info = engine.verifyVipImage(bitmap(true));
        assertEquals(0, info.resultCode);
        assertEquals(1, info.faceCnt);
        File none = new File(ctx.getFilesDir(), "none.png"), one = new File(ctx.getFilesDir(), "one.png");
        try (FileOutputStream out = new FileOutputStream(none)) {
            Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        try (FileOutputStream out = new FileOutputStream(one)) {
            bitmap(true).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The path overload takes the files and their count. For one blank PNG and one face PNG it
        // returns 1.
        assertEquals(1, engine.verifyVipImage(new String[]{none.getPath(), one.getPath()}, 2));
    }

    @Test
    public void searchesFacesKeptInMemory() throws Exception {
        init(0);
        // A null path with mode 0 keeps the DB in memory, and duplicates still give -3.
        engine.initFaceDB(ctx, null, null, 0);
        assertEquals(0, engine.addOneFaceToDB(ctx, new mipsFaceVipDB(null, 7, bitmap(true))));
        assertEquals(0, engine.addOneFaceToDB(ctx, engine.mipsGetFeature(frame(false, 0), W, H).mfaceFeature, 8));
        assertEquals(-3, engine.addOneFaceToDB(ctx, new mipsFaceVipDB(null, 8, bitmap(false))));
        assertEquals(2, engine.mipsGetDbFaceCnt());
        assertEquals(7, engine.mipsVerifyInFaceDB(frame(true, 0), W, H));
        assertEquals(8, engine.mipsVerifyInFaceDB(engine.mipsGetFeature(frame(false, 0), W, H)));
    }

    @Test
    public void searchesTrackedFacesInWorker() throws Exception {
        init(0);
        openFaceDB();
        engine.addOneFaceToDB(ctx, new mipsFaceVipDB(null, 7, bitmap(true)));
        engine.mipsEnableVipFaceVerify();
        engine.mipsEnableRefreshFaceVIP();
        engine.mipsDetectOneFrame(frame(true, 0), W, H, -1);
        await(() -> face().flgSetVIP == 1);
        assertEquals(7, face().FaceIdxDB);
    }

    @Test
    public void idFeatureOfLiveFaceInWorker() throws Exception {
        init(1);
        engine.mipsEnableIDFeature();
        engine.mipsDetectOneFrame(frame(true, 0), W, H, engine.mipsGetFeature(frame(true, 0), W, H, 1).ID);
        await(() -> face().flgSetIDPro == 1);
        assertNotNull(face().mfaceFeature.mfaceFeature);
    }

    @Test
    public void cropsFace() throws Exception {
        init(0);
        Bitmap crop = engine.crop_face(frame(true, 0), new Rect(FACE), W, H);
        assertEquals(FACE.width(), crop.getWidth());
        assertEquals(FACE.height(), crop.getHeight());
        // The crop matches the 120x120 box. Crop column 10 is frame x 110, left of 160, so
        // luminance 150. Column 110 is x 210, luminance 50. The low byte of the first is therefore
        // expected to exceed the second by more than 50.
        assertTrue((crop.getPixel(10, 60) & 0xff) > (crop.getPixel(110, 60) & 0xff) + 50);
    }

    @Test
    public void settingsGateTracking() throws Exception {
        init(0);
        // 121 drops the 120-wide face, while 120 keeps it, so a face exactly as wide as the limit
        // is tracked.
        engine.mipsSetFaceWidthThrehold(FACE.width() + 1);
        engine.mipsDetectOneFrame(frame(true, 0), W, H, -1);
        assertNull(face());
        engine.mipsSetFaceWidthThrehold(FACE.width());
        engine.mipsDetectOneFrame(frame(true, 0), W, H, -1);
        assertNotNull(face());
    }

    @Test
    public void faceMoveDetection() throws Exception {
        init(0);
        engine.mipsEnableFaceMoveDetect();
        // still for more than mipsGetFaceMoveDetectTimer() frames after the first
        for (int i = 0; i < 5; i++) {
            engine.mipsDetectOneFrame(frame(true, 0), W, H, -1);
        }
        assertEquals(1, face().flgFaceMotionless);
        // Moving the face 40 pixels right clears the flag.
        engine.mipsDetectOneFrame(frame(true, 40), W, H, -1);
        assertEquals(0, face().flgFaceMotionless);
    }

    @Test
    public void stillFaceTurnsMotionlessOnlyAfterTheTimerInEveryFramePath() throws Exception {
        // liveness mode, so that a known face is not skipped for having nothing left to do
        init(1);
        engine.mipsEnableFaceMoveDetect();
        byte[] f = frame(true, 0), none = new byte[W * H * 3 / 2];
        // Rounds 0, 1 and 2 use the single-frame, two-frame, and two-frame-with-track-id
        // overloads. Each round begins with an empty frame that drops the face.
        for (int path = 0; path < 3; path++) {
            engine.mipsDetectOneFrame(none, W, H, -1);
            // one still-frame count per frame: the fifth frame, not the third, makes it motionless
            for (int i = 0; i < 5; i++) {
                // The message "round/frame" names the failing step. Before the fifth frame the
                // face is absent or still moving.
                assertEquals(path + "/" + i, 0, face() == null ? 0 : face().flgFaceMotionless);
                if (path == 0) {
                    engine.mipsDetectOneFrame(f, W, H, -1);
                } else if (path == 1) {
                    engine.mipsDetectOneFrame(f, W, H, f, W, H);
                } else {
                    engine.mipsDetectOneFrame(f, W, H, f, W, H, -1);
                }
            }
            assertEquals(1, face().flgFaceMotionless);
        }
    }

    @Test
    public void enrolsAnImageFileWithoutExtension() throws Exception {
        init(0);
        openFaceDB();
        File file = new File(ctx.getFilesDir(), "face7");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap(true).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // A file path without an extension is still read and enrolled as an image.
        assertEquals(0, engine.addOneFaceToDB(ctx, new mipsFaceVipDB(file.getPath(), 7)));
        assertEquals(7, engine.mipsVerifyInFaceDB(frame(true, 0), W, H));
    }

    @Test
    public void uninitStopsTheWorker() throws Exception {
        init(1);
        Thread worker = engine.workerThread;
        engine.mipsUninit();
        assertFalse(worker.isAlive());
        // After uninit the latch is released, so no thread stays blocked waiting on it.
        assertEquals(0, engine.initLatch.getCount());
    }

    @Test
    public void initAfterUninitRunsTheWorkerAgain() throws Exception {
        // after an init that failed before starting the worker, and after one that started it
        assertEquals(-16, engine.mipsInit(ctx, W, 0, ctx.getFilesDir().getPath(), 1));
        engine.mipsUninit();
        // This is the second init after an uninit. The last init must start a fresh worker that
        // still produces a liveness result.
        init(1);
        engine.mipsUninit();
        assertEquals(0, init(1));
        assertTrue(engine.workerThread.isAlive());
        engine.mipsDetectOneFrame(frame(true, 0), W, H, engine.mipsGetFeature(frame(true, 0), W, H, 1).ID);
        await(() -> face().flgSetLiveness == 1);
        assertEquals(1, face().flgLiveness);
    }
}
