package com.brivilin.facesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;

/** Begins behind the licence: the engine is built directly, as the facade does after mipsAt24Init returned 5. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class mipsVideoFaceTrackV4Test {
    static final int W = 320, H = 240;
    private final Context ctx = RuntimeEnvironment.getApplication();
    private mipsVideoFaceTrackV4 engine;

    /** Grey NV21 frame: background 20 and a 120x120 face at (x, y) of 30-px squares, 250/60 (swapped for the other person). */
    static byte[] frame(int x, int y, boolean other) {
        byte[] f = new byte[W * H * 3 / 2];
        Arrays.fill(f, 0, W * H, (byte) 20);
        Arrays.fill(f, W * H, f.length, (byte) 128);
        for (int j = 0; j < 120; j++) {
            for (int i = 0; i < 120; i++) {
                f[(y + j) * W + x + i] = (byte) (((i / 30 + j / 30) % 2 == 0) != other ? 250 : 60);
            }
        }
        return f;
    }

    static Bitmap bitmap(byte[] frame) {
        Bitmap b = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
        for (int p = 0; p < W * H; p++) {
            int g = frame[p] & 255;
            b.setPixel(p % W, p / W, 0xFF000000 | g << 16 | g << 8 | g);
        }
        return b;
    }

    static mipsFaceInfoTrack tracked(mipsFaceInfoTrack[] faces) {
        for (mipsFaceInfoTrack f : faces) {
            if (f != null && f.flgInUse == 1) {
                return f;
            }
        }
        return null;
    }

    /** The engine's models as the install leaves them: present and recorded in check.txt. */
    static void installModels(Context ctx, String... names) throws Exception {
        StringBuilder check = new StringBuilder();
        for (String name : names) {
            File f = new File(ctx.getFilesDir(), name);
            try (FileOutputStream out = new FileOutputStream(f)) {
                out.write(name.getBytes());
            }
            String md5 = ReflectionHelpers.callStaticMethod(FileUtil.class, "getFileMd5",
                    ReflectionHelpers.ClassParameter.from(File.class, f));
            check.append(name).append(':').append(md5).append(" OK\r\n");
        }
        try (FileOutputStream out = new FileOutputStream(new File(ctx.getFilesDir(), "check.txt"))) {
            out.write(check.toString().getBytes());
        }
    }

    @Before
    public void setUp() throws Exception {
        String[] names = new String[8];
        for (int i = 0; i < 8; i++) {
            names[i] = new File(FileUtil.getCommonModelPath(ctx, i)).getName();
        }
        installModels(ctx, names);
        ReflectionHelpers.setStaticField(FaceSearchDBManager.class, "instance", null);
        engine = new mipsVideoFaceTrackV4();
        assertEquals(0, engine.mipsInit(ctx, W, H, null, 0));
    }

    @After
    public void tearDown() {
        engine.mipsUninit();
    }

    @Test
    public void licenceProbeRefusesWithoutLicence() {
        assertEquals(-1, mipsVideoFaceTrackV4.mipsAt24Init(ctx));
    }

    @Test
    public void tracksTheFaceInFrameCoordinatesForEveryOrientation() {
        Runnable[] orientations = {engine::mipsSetTrackLandscape, engine::mipsSetTrackReverseLandscape,
                engine::mipsSetTrackPortrait, engine::mipsSetTrackReversePortrait};
        for (Runnable setOrientation : orientations) {
            setOrientation.run();
            assertEquals(1, engine.mipsDetectOneFrame(frame(20, 30, false), W, H, 1));
            assertEquals(1, engine.mipsGetFaceCnt());
            assertEquals(new Rect(20, 30, 140, 150), tracked(engine.mipsGetFaceInfoDetected()).faceRect);
        }
        engine.mipsUninit();
        assertEquals(-1, engine.mipsDetectOneFrame(frame(20, 30, false), W, H, 1));
    }

    @Test
    public void featuresFromBytesAndBitmapVerifyOneToOne() {
        mipsFaceFeature a = engine.mipsGetFeature(frame(100, 60, false), W, H);
        mipsFaceFeature fromBitmap = engine.mipsGetFeature(bitmap(frame(20, 30, false)));
        mipsFaceFeature b = engine.mipsGetFeature(frame(100, 60, true), W, H);
        assertEquals(new Rect(20, 30, 140, 150), fromBitmap.mfaceRect);
        assertTrue(engine.mipsVerifyID(a, fromBitmap) > 0.99f);
        assertTrue(engine.mipsVerifyID(a, b) < 0.7f);
        assertEquals(1, engine.mipsVerifyID(frame(100, 60, false), W, H, bitmap(frame(20, 30, false))));
        assertEquals(0, engine.mipsVerifyID(frame(100, 60, true), W, H, bitmap(frame(20, 30, false))));
    }

    @Test
    public void faceDbAddSearchDeleteAndReload() {
        String db = new File(ctx.getFilesDir(), "v4.db").getPath();
        assertEquals(0, engine.initFaceDB(ctx, db, null, 1));
        assertEquals(0, engine.addOneFaceToDB(ctx, engine.mipsGetFeature(frame(10, 10, false), W, H).mfaceFeature, 7));
        assertEquals(0, engine.addOneFaceToDB(ctx, engine.mipsGetFeature(frame(10, 10, true), W, H).mfaceFeature, 8));
        assertEquals(2, engine.mipsGetDbFaceCnt());
        assertEquals(7, engine.mipsVerifyInFaceDB(frame(150, 90, false), W, H));
        assertEquals(0, engine.saveFaceDB(db));

        mipsVideoFaceTrackV4 reloaded = new mipsVideoFaceTrackV4();
        assertEquals(0, reloaded.mipsInit(ctx, W, H, null, 0));
        assertEquals(1, reloaded.initFaceDB(ctx, db, null, 1));
        assertEquals(8, reloaded.mipsVerifyInFaceDB(reloaded.mipsGetFeature(frame(150, 90, true), W, H)));
        assertEquals(0, reloaded.deleteOneFaceFrDB(ctx, 8));
        assertEquals(-3, reloaded.mipsVerifyInFaceDB(frame(150, 90, true), W, H));
        assertEquals(0, reloaded.deleteAllFaceFrDB(ctx));
        assertEquals(0, reloaded.mipsGetDbFaceCnt());
        assertEquals(0, FaceSearchDBManager.getInstance(ctx, db).getDbFaceCnt());
        reloaded.mipsUninit();
    }

    @Test
    public void vipImageCheckPicksTheImageWithAFace() throws Exception {
        String[] paths = new String[2];
        for (int i = 0; i < 2; i++) {
            paths[i] = new File(ctx.getFilesDir(), "vip" + i + ".png").getPath();
            byte[] content = i == 0 ? new byte[W * H * 3 / 2] : frame(100, 60, false);
            try (FileOutputStream out = new FileOutputStream(paths[i])) {
                bitmap(content).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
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
    public void workerAddsAttributesAndTheDbMatchToTheTrackedFace() throws Exception {
        engine.initFaceDB(ctx, null, null, 0);
        engine.addOneFaceToDB(ctx, engine.mipsGetFeature(frame(10, 10, false), W, H).mfaceFeature, 7);
        engine.mipsEnableVipFaceVerify();
        mipsFaceInfoTrack face = null;
        for (int i = 0; i < 100 && (face == null || face.flgSetVIP != 1 || face.flgSetAttr != 1); i++) {
            engine.mipsDetectOneFrame(frame(100, 60, false), W, H, 1);
            face = tracked(engine.mipsGetFaceInfoDetected());
            Thread.sleep(30);
        }
        assertEquals(7, face.FaceIdxDB);
        assertEquals(1, face.flgSetAttr);
    }

    @Test
    public void faceMoveDetectionMarksAStillFace() {
        engine.mipsEnableFaceMoveDetect();
        engine.mipsSetFaceMoveDetectTimer(1);
        for (int i = 0; i < 4; i++) {
            engine.mipsDetectOneFrame(frame(100, 60, false), W, H, 1);
        }
        assertEquals(1, tracked(engine.mipsGetFaceInfoDetected()).flgFaceMotionless);
        engine.mipsDetectOneFrame(frame(140, 60, false), W, H, 1);
        assertEquals(0, tracked(engine.mipsGetFaceInfoDetected()).flgFaceMotionless);
    }
}
