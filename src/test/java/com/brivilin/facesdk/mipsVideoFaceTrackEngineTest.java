/*
 * Shared tests for the V3 and V4 tracking engines: a concrete subclass supplies newEngine, and
 * every test here runs against that engine. setUp clears the FaceSearchDBManager singleton, builds
 * the engine and opens an in-memory face DB; tearDown uninitialises it. Faces are 120-pixel
 * checkerboards drawn into grey NV21 frames by frame, turned into ARGB bitmaps by bitmap and
 * written to PNG files by png, so one pattern can reach the engine as bytes, as a bitmap or as a
 * file path. Worker results such as attributes and VIP matches arrive asynchronously, so those
 * tests keep feeding frames until the flags appear.
 */
package com.brivilin.facesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;

/**
 * The jobs V3 and V4 share. Each begins behind the licence: a subclass builds its engine directly and calls
 * its 5-argument mipsInit, as the facade does after the engine's mipsAt24Init passed; the app then sets up
 * an in-memory face DB.
 */
public abstract class mipsVideoFaceTrackEngineTest {
    static final int W = 320, H = 240;
    final Context ctx = RuntimeEnvironment.getApplication();
    mipsVideoFaceTrackBase engine;

    /** A new engine after its mipsInit returned 0. */
    abstract mipsVideoFaceTrackBase newEngine() throws Exception;

    /** Grey NV21 frame: background 20 and a 120x120 face at (x, y) of 30-px squares, 250/60 (swapped for the other person). */
    static byte[] frame(int x, int y, boolean other) {
        // NV21 holds a W*H luma plane followed by W*H/2 bytes of interleaved chroma. 128 is
        // neutral chroma, so the frame is grey.
        byte[] f = new byte[W * H * 3 / 2];
        Arrays.fill(f, 0, W * H, (byte) 20);
        Arrays.fill(f, W * H, f.length, (byte) 128);
        // There is no bounds check: x + 120 must not exceed W, and y + 120 must not exceed H. For
        // example, frame(150, 90) reaches 270 and 210.
        for (int j = 0; j < 120; j++) {
            for (int i = 0; i < 120; i++) {
                // The parity of (i/30 + j/30) picks the level, counted from the face's own corner,
                // so the pattern is the same wherever the face sits. Pixel (35, 0) lies in square
                // (1, 0), which is odd, so it is 60 for one person and 250 for the other.
                f[(y + j) * W + x + i] = (byte) (((i / 30 + j / 30) % 2 == 0) != other ? 250 : 60);
            }
        }
        return f;
    }

    static Bitmap bitmap(byte[] frame) {
        Bitmap b = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
        // Only the luma plane is read. p % W is the column and p / W the row, and the grey value
        // fills red, green and blue under opaque alpha.
        for (int p = 0; p < W * H; p++) {
            int g = frame[p] & 255;
            b.setPixel(p % W, p / W, 0xFF000000 | g << 16 | g << 8 | g);
        }
        return b;
    }

    /**
     * Returns the first slot in use, skipping null entries, or null if no face is tracked.
     */
    static mipsFaceInfoTrack tracked(mipsFaceInfoTrack[] faces) {
        for (mipsFaceInfoTrack f : faces) {
            if (f != null && f.flgInUse == 1) {
                return f;
            }
        }
        return null;
    }

    /**
     * Writes the image under the app files directory and returns the path, for the enrolment and
     * check calls that take a path.
     */
    String png(String name, byte[] frame) throws Exception {
        String path = new File(ctx.getFilesDir(), name).getPath();
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap(frame).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return path;
    }

    @Before
    public void setUp() throws Exception {
        // Dropping the singleton keeps DB content from an earlier test out of this one.
        ReflectionHelpers.setStaticField(FaceSearchDBManager.class, "instance", null);
        engine = newEngine();
        // A null path with 0 as the last argument opens the in-memory DB and returns 0.
        assertEquals(0, engine.initFaceDB(ctx, null, null, 0));
    }

    @After
    public void tearDown() {
        engine.mipsUninit();
    }

    @Test
    public void tracksTheFaceInFrameCoordinatesForEveryOrientation() {
        // Whatever the orientation, the face is expected back in frame coordinates, (20, 30)-(140,
        // 150).
        Runnable[] orientations = {engine::mipsSetTrackLandscape, engine::mipsSetTrackReverseLandscape,
                engine::mipsSetTrackPortrait, engine::mipsSetTrackReversePortrait};
        for (Runnable setOrientation : orientations) {
            setOrientation.run();
            engine.mipsDetectOneFrame(frame(20, 30, false), W, H, 1);
            assertEquals(1, engine.mipsGetFaceCnt());
            assertEquals(new Rect(20, 30, 140, 150), tracked(engine.mipsGetFaceInfoDetected()).faceRect);
        }
        engine.mipsUninit();
        // tearDown uninitialises again after this, so a repeat call must not fail.
        assertEquals(-1, engine.mipsDetectOneFrame(frame(20, 30, false), W, H, 1));
    }

    @Test
    public void featuresFromBytesAndBitmapVerifyOneToOne() {
        mipsFaceFeature a = engine.mipsGetFeature(frame(100, 60, false), W, H);
        mipsFaceFeature fromTracker = engine.mipsGetFeature(frame(100, 60, false), W, H, 0);
        // The bitmap face sits at (20, 30) rather than (100, 60), so the match shows that features
        // do not depend on position.
        mipsFaceFeature fromBitmap = engine.mipsGetFeature(bitmap(frame(20, 30, false)));
        mipsFaceFeature b = engine.mipsGetFeature(frame(100, 60, true), W, H);
        assertEquals(new Rect(20, 30, 140, 150), fromBitmap.mfaceRect);
        assertTrue(engine.mipsVerifyID(a, fromBitmap) > 0.99f);
        assertTrue(engine.mipsVerifyID(a, fromTracker) > 0.99f);
        assertTrue(engine.mipsVerifyID(a, b) < 0.7f);
        // This overload compares frame bytes with a bitmap and returns 1 for the same person and 0
        // for the other.
        assertEquals(1, engine.mipsVerifyID(frame(100, 60, false), W, H, bitmap(frame(20, 30, false))));
        assertEquals(0, engine.mipsVerifyID(frame(100, 60, true), W, H, bitmap(frame(20, 30, false))));
    }

    @Test
    public void faceDbAddSearchDeleteAndReload() throws Exception {
        String db = new File(ctx.getFilesDir(), "faces.db").getPath();
        // With a file path and 1 as the last argument, the DB is tied to that file; a fresh file
        // returns 0 here.
        assertEquals(0, engine.initFaceDB(ctx, db, null, 1));
        // Index 7 is added from raw feature data and index 8 from a PNG path, covering both
        // enrolment routes.
        assertEquals(0, engine.addOneFaceToDB(ctx, engine.mipsGetFeature(frame(10, 10, false), W, H).mfaceFeature, 7));
        assertEquals(0, engine.addOneFaceToDB(ctx, new mipsFaceVipDB(png("vip8.png", frame(10, 10, true)), 8)));
        assertEquals(2, engine.mipsGetDbFaceCnt());
        assertEquals(7, engine.mipsVerifyInFaceDB(frame(150, 90, false), W, H));
        assertEquals(0, engine.saveFaceDB(db));

        mipsVideoFaceTrackBase reloaded = newEngine();
        // After saveFaceDB, a fresh engine opening the same file returns 1 rather than 0, and it
        // finds index 8 from a face at a new position.
        assertEquals(1, reloaded.initFaceDB(ctx, db, null, 1));
        assertEquals(8, reloaded.mipsVerifyInFaceDB(reloaded.mipsGetFeature(frame(150, 90, true), W, H)));
        assertEquals(0, reloaded.deleteOneFaceFrDB(ctx, 8));
        // With index 8 deleted, the other person's face finds no match and gets -3. Deletions here
        // return 0, unlike the YM engine.
        assertEquals(-3, reloaded.mipsVerifyInFaceDB(frame(150, 90, true), W, H));
        assertEquals(0, reloaded.deleteAllFaceFrDB(ctx));
        assertEquals(0, reloaded.mipsGetDbFaceCnt());
        // deleteAllFaceFrDB also empties the manager behind that file, not just the engine's
        // count.
        assertEquals(0, FaceSearchDBManager.getInstance(ctx, db).getDbFaceCnt());
        reloaded.mipsUninit();
    }

    @Test
    public void vipImageCheckPicksTheImageWithAFace() throws Exception {
        // The blank image is all zero bytes; the expected 1 is the position of the face image in
        // the array.
        String[] paths = {png("blank.png", new byte[W * H * 3 / 2]), png("face.png", frame(100, 60, false))};
        assertEquals(1, engine.verifyVipImage(paths, 2));
    }

    @Test
    public void imageAttributesOfEachFace() {
        List<mipsFaceInfoTrack> faces = engine.mipsImageAttribute(frame(100, 60, false), W, H);
        assertEquals(1, faces.size());
        assertEquals(new Rect(100, 60, 220, 180), faces.get(0).faceRect);
        assertTrue(faces.get(0).age > 0);
        assertEquals(1, engine.mipsImageAttribute(bitmap(frame(100, 60, false))).size());
    }

    @Test
    public void workerAddsAttributesFeatureAndTheDbMatchToTheTrackedFace() throws Exception {
        engine.addOneFaceToDB(ctx, engine.mipsGetFeature(frame(10, 10, false), W, H).mfaceFeature, 7);
        engine.mipsEnableVipFaceVerify();
        mipsFaceInfoTrack face = null;
        // Feeds up to 100 frames 30 ms apart, roughly 3 s, stopping once both the VIP match and
        // the attributes are set.
        for (int i = 0; i < 100 && (face == null || face.flgSetVIP != 1 || face.flgSetAttr != 1); i++) {
            engine.mipsDetectOneFrame(frame(100, 60, false), W, H, 1);
            face = tracked(engine.mipsGetFaceInfoDetected());
            Thread.sleep(30);
        }
        assertEquals(7, face.FaceIdxDB);
        assertEquals(1, face.flgSetAttr);
        // The tracked face's feature matches what the DB stores for index 7.
        assertTrue(engine.mipsVerifyID(face.mfaceFeature, engine.mipsGetFeatureFrDB(7)) > 0.99f);
    }

    @Test
    public void faceMoveDetectionMarksAStillFace() {
        engine.mipsEnableFaceMoveDetect();
        // With the timer at 1, four unmoved frames mark the face motionless; shifting it by 40 px
        // clears the mark.
        engine.mipsSetFaceMoveDetectTimer(1);
        for (int i = 0; i < 4; i++) {
            engine.mipsDetectOneFrame(frame(100, 60, false), W, H, 1);
        }
        assertEquals(1, tracked(engine.mipsGetFaceInfoDetected()).flgFaceMotionless);
        engine.mipsDetectOneFrame(frame(140, 60, false), W, H, 1);
        assertEquals(0, tracked(engine.mipsGetFaceInfoDetected()).flgFaceMotionless);
    }

    @Test
    public void cropsTheIdFaceFromTheAnalysedBitmap() {
        engine.mipsEnableIDFeatureCropFace();
        // A 120-px face plus a 40-px border on each side gives the 160 x 160 crop checked below.
        engine.mipsSetIDProCropFaceBorderwidth(40);
        engine.mipsDetectOneFrame(frame(100, 60, true), W, H, 1); // a different, later camera frame
        // Both overloads, with and without the boolean, must crop from the bitmap they are given,
        // not from the last camera frame.
        for (mipsFaceFeature f : new mipsFaceFeature[]{engine.mipsGetFeature(bitmap(frame(20, 30, false))),
                engine.mipsGetFeature(bitmap(frame(20, 30, false)), false)}) {
            assertEquals(160, f.mBitmapFace.getWidth());
            assertEquals(160, f.mBitmapFace.getHeight());
            assertTrue((f.mBitmapFace.getPixel(30, 30) & 0xFF) > 200); // the bitmap's bright top-left square
            assertTrue((f.mBitmapFace.getPixel(60, 30) & 0xFF) < 100);
        }
    }

    @Test
    public void vipRefreshLeavesAFaceMatchedToUserZeroAlone() throws Exception {
        // The face is enrolled as index 0, the value under test. With VIP refresh on, the match
        // must be reached and then left as it is.
        engine.addOneFaceToDB(ctx, engine.mipsGetFeature(frame(10, 10, false), W, H).mfaceFeature, 0);
        engine.mipsEnableVipFaceVerify();
        engine.mipsEnableRefreshFaceVIP();
        // The first await drives frames until the worker has matched index 0 and set the
        // attributes.
        assertTrue(EngineFrames.await(() -> {
            engine.mipsDetectOneFrame(frame(100, 60, false), W, H, 1);
            mipsFaceInfoTrack face = tracked(engine.mipsGetFaceInfoDetected());
            return face.flgSetVIP == 1 && face.FaceIdxDB == 0 && face.flgSetAttr == 1;
        }));
        // matched and attributed: a still face reports no change
        assertTrue(EngineFrames.await(() -> engine.mipsDetectOneFrame(frame(100, 60, false), W, H, 1) == 0));
    }
}
