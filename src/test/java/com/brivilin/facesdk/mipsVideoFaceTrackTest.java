/*
 * Tests of the mipsVideoFaceTrack facade on a machine where every engine's licence probe refuses.
 * Each test starts with the static detected type reset to -1 and the sdktype cache file deleted.
 * Tests then write that cache to steer the facade's choice of engine, and check the resulting
 * names and init refusal codes, in both the direct and the callback form. The last test skips the
 * licence by initialising a V4 engine directly and placing it in the facade's private delegate
 * field, then checks detection, features and verification through the facade.
 */
package com.brivilin.facesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** The facade as an app meets it: every engine's licence probe and Auth refuse on this machine. */
@RunWith(RobolectricTestRunner.class)
public class mipsVideoFaceTrackTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    private final File cache = new File(ctx.getFilesDir(), "sdktype");

    @Before
    public void forgetTheDetectedType() {
        // The type is static, so it outlives the test instance and must be reset along with the
        // cache file.
        ReflectionHelpers.setStaticField(mipsVideoFaceTrack.class, "sdkType", -1);
        cache.delete();
    }

    private void cacheType(String type) {
        // Writes the type as text to the file that mipsGetAlgorithmType reads.
        FileUtil.writeFileToFile(ctx, cache.getPath(), type);
    }

    @Test
    public void probeFindsNoLicensedEngineAndCachesTheResult() {
        // The result is the string "null", not a null reference, when no engine is licensed.
        assertEquals("null", mipsVideoFaceTrack.mipsGetAlgorithmType(ctx));
        // The last probe's refusal code is cached, so the next call probes again.
        assertTrue(Integer.parseInt(FileUtil.readFileFromSDCard(ctx, ctx.getFilesDir(), "sdktype")) < 0);
    }

    @Test
    public void cachedTypeNamesTheAlgorithmAndAnUnknownOneIsNull() {
        cacheType("3");
        assertEquals("ReadSense", mipsVideoFaceTrack.mipsGetAlgorithmType(ctx));
        // Without this reset, the type read from "3" would stay in the static field and the cache
        // would not be read again.
        ReflectionHelpers.setStaticField(mipsVideoFaceTrack.class, "sdkType", -1);
        cacheType("9");
        assertEquals("null", mipsVideoFaceTrack.mipsGetAlgorithmType(ctx));
    }

    @Test
    public void initRefusals() throws Exception {
        mipsVideoFaceTrack facade = new mipsVideoFaceTrack();
        // No cached type with 0 as the last argument gives -1; a cached "0" with 1 as the last
        // argument gives -2.
        assertEquals(-1, facade.mipsInit(ctx, 640, 0, "/none.lic", 0));

        cacheType("0");
        assertEquals(-2, facade.mipsInit(ctx, 640, 0, "/none.lic", 1));

        ReflectionHelpers.setStaticField(mipsVideoFaceTrack.class, "sdkType", -1);
        cacheType("5");
        File lic = new File(ctx.getFilesDir(), "mipsAi.lic");
        FileUtil.writeFileToFile(ctx, lic.getPath(), "mac:000000000000");
        // Type 5 with this licence file is refused with -7.
        assertEquals(-7, facade.mipsInit(ctx, 640, 0, lic.getPath(), 0));

        AtomicInteger failed = new AtomicInteger();
        CountDownLatch done = new CountDownLatch(1);
        // The callback form reports the same -7 through onFailed. The latch waits up to 10 s
        // because the call may answer from another thread.
        facade.mipsInit(ctx, 640, 0, lic.getPath(), 0, new InitCallback() {
            @Override
            public void onSucceed() {
                done.countDown();
            }

            @Override
            public void onFailed(int code) {
                failed.set(code);
                done.countDown();
            }
        });
        assertTrue(done.await(10, TimeUnit.SECONDS));
        assertEquals(-7, failed.get());
    }

    @Test
    public void jobsForwardToTheEngineBehindTheLicence() throws Exception {
        String[] names = new String[8];
        for (int i = 0; i < 8; i++) {
            // The names of the eight common model files are collected and installed through the V4
            // test helper before the engine is initialised.
            names[i] = new File(FileUtil.getCommonModelPath(ctx, i)).getName();
        }
        mipsVideoFaceTrackV4Test.installModels(ctx, names);
        mipsVideoFaceTrackV4 engine = new mipsVideoFaceTrackV4();
        assertEquals(0, engine.mipsInit(ctx, mipsVideoFaceTrackV4Test.W, mipsVideoFaceTrackV4Test.H, null, 0));
        mipsVideoFaceTrack facade = new mipsVideoFaceTrack();
        // Setting the private delegate bypasses the licence, so the calls below go to the V4
        // engine.
        ReflectionHelpers.setField(facade, "delegate", engine);

        int w = mipsVideoFaceTrackV4Test.W, h = mipsVideoFaceTrackV4Test.H;
        assertEquals(1, facade.mipsDetectOneFrame(mipsVideoFaceTrackV4Test.frame(20, 30, false), w, h, 1));
        assertEquals(1, facade.mipsGetFaceCnt());
        mipsFaceFeature a = facade.mipsGetFeature(mipsVideoFaceTrackV4Test.frame(100, 60, false), w, h);
        mipsFaceFeature b = facade.mipsGetFeature(mipsVideoFaceTrackV4Test.frame(20, 30, false), w, h);
        mipsFaceFeature other = facade.mipsGetFeature(mipsVideoFaceTrackV4Test.frame(20, 30, true), w, h);
        // Faces at (100, 60) and (20, 30) with the same pattern score above 0.99, while the other
        // person scores below 0.7.
        assertTrue(facade.mipsVerifyID(a, b) > 0.99f);
        assertTrue(facade.mipsVerifyID(a, other) < 0.7f);
        facade.mipsUninit();
    }
}
