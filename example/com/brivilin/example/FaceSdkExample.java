package com.brivilin.example;

import android.content.Context;

import com.brivilin.facesdk.InitCallback;
import com.brivilin.facesdk.mipsVideoFaceTrack;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CountDownLatch;

/**
 * The host app's part: creates the facade with a Context, asks the algorithm type, calls mipsInit
 * with the licence file given on the command line and prints what came back. Robolectric is the
 * host here, so main runs this class through JUnitCore.
 */
@RunWith(RobolectricTestRunner.class)
public class FaceSdkExample {
    private static String licencePath = "/sdcard/mipsLic/mipsAi.lic";

    public static void main(String[] args) {
        if (args.length > 0) {
            licencePath = args[0];
        }
        boolean ok = JUnitCore.runClasses(FaceSdkExample.class).wasSuccessful();
        System.exit(ok ? 0 : 1);
    }

    @Test
    public void run() throws InterruptedException {
        Context context = RuntimeEnvironment.getApplication();
        mipsVideoFaceTrack faceTrack = new mipsVideoFaceTrack();
        System.out.println("algorithm type: " + mipsVideoFaceTrack.mipsGetAlgorithmType(context));
        System.out.println("version: " + mipsVideoFaceTrack.mipsGetVersion());
        System.out.println("mipsInit: " + faceTrack.mipsInit(context, 640, 0, licencePath, 0));

        CountDownLatch done = new CountDownLatch(1);
        faceTrack.mipsInit(context, 640, 0, licencePath, 0, new InitCallback() {
            @Override
            public void onSucceed() {
                System.out.println("mipsInit callback: succeeded");
                done.countDown();
            }

            @Override
            public void onFailed(int code) {
                System.out.println("mipsInit callback: failed " + code);
                done.countDown();
            }
        });
        done.await();
    }
}
