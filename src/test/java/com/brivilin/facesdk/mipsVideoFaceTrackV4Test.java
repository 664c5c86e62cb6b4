package com.brivilin.facesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

/** Begins behind the licence: the engine is built directly, as the facade does after mipsAt24Init returned 5. */
@RunWith(RobolectricTestRunner.class)
public class mipsVideoFaceTrackV4Test extends mipsVideoFaceTrackEngineTest {

    /** The engine's models as the install leaves them: present and recorded in check.txt. */
    static void installModels(Context ctx, String... names) throws Exception {
        // Each model file contains its own name, and check.txt gets one "name:md5 OK" line per
        // file, ending in CRLF.
        StringBuilder check = new StringBuilder();
        for (String name : names) {
            File f = new File(ctx.getFilesDir(), name);
            try (FileOutputStream out = new FileOutputStream(f)) {
                out.write(name.getBytes());
            }
            // The digest comes from FileUtil's private getFileMd5 through reflection, so the
            // recorded value is produced by that routine.
            String md5 = ReflectionHelpers.callStaticMethod(FileUtil.class, "getFileMd5",
                    ReflectionHelpers.ClassParameter.from(File.class, f));
            check.append(name).append(':').append(md5).append(" OK\r\n");
        }
        try (FileOutputStream out = new FileOutputStream(new File(ctx.getFilesDir(), "check.txt"))) {
            out.write(check.toString().getBytes());
        }
    }

    @Override
    mipsVideoFaceTrackBase newEngine() throws Exception {
        // Only the file names of the eight common model paths for indexes 0 to 7 are kept, because
        // every file is written into the files directory.
        String[] names = new String[8];
        for (int i = 0; i < 8; i++) {
            names[i] = new File(FileUtil.getCommonModelPath(ctx, i)).getName();
        }
        installModels(ctx, names);
        mipsVideoFaceTrackV4 v4 = new mipsVideoFaceTrackV4();
        // This engine takes both W and H at init, unlike the third engine's (W, 0).
        assertEquals(0, v4.mipsInit(ctx, W, H, null, 0));
        return v4;
    }

    @Test
    public void licenceProbeRefusesWithoutLicence() {
        assertEquals(-1, mipsVideoFaceTrackV4.mipsAt24Init(ctx));
    }

    @Test
    public void enrolsAnImageFileWithoutExtension() throws Exception {
        // The image file written as "vip8" has no extension; it is enrolled under id 8 and must
        // then be found as 8.
        assertEquals(0, engine.addOneFaceToDB(ctx, new mipsFaceVipDB(png("vip8", frame(10, 10, true)), 8)));
        assertEquals(8, engine.mipsVerifyInFaceDB(frame(150, 90, true), W, H));
    }

    @Test
    public void workerReadsAPortraitFrameAtItsTurnedSize() throws Exception {
        engine.addOneFaceToDB(ctx, engine.mipsGetFeature(frame(10, 10, false), W, H).mfaceFeature, 7);
        engine.addOneFaceToDB(ctx, engine.mipsGetFeature(frame(10, 10, true), W, H).mfaceFeature, 8);
        engine.mipsEnableVipFaceVerify();
        // a quarter turn swaps the face's squares, which makes it the other person
        Runnable[] orientations = {engine::mipsSetTrackLandscape, engine::mipsSetTrackPortrait};
        // k = 0 runs in landscape and expects id 7, and k = 1 runs in portrait and expects id 8.
        for (int k = 0; k < 2; k++) {
            orientations[k].run();
            // An all-zero frame clears the track before frames of the face arrive, so the face is
            // matched again in the new orientation.
            engine.mipsDetectOneFrame(new byte[W * H * 3 / 2], W, H, 1);
            assertTrue(EngineFrames.await(() -> {
                engine.mipsDetectOneFrame(frame(100, 60, false), W, H, 1);
                mipsFaceInfoTrack face = tracked(engine.mipsGetFaceInfoDetected());
                return face != null && face.flgSetVIP == 1;
            }));
            assertEquals(7 + k, tracked(engine.mipsGetFaceInfoDetected()).FaceIdxDB);
        }
    }

    @Test
    public void uninitEndsTheWorker() throws Exception {
        mipsVideoFaceTrackV4 v4 = (mipsVideoFaceTrackV4) engine;
        // The test waits for notifyThread to sit in TIMED_WAITING before uninit, then exitLatch
        // must count down within one second.
        assertTrue(EngineFrames.await(() -> v4.notifyThread.getState() == Thread.State.TIMED_WAITING));
        engine.mipsUninit();
        assertTrue(v4.exitLatch.await(1, TimeUnit.SECONDS));
    }
}
