/*
 * Runs the licence task under Robolectric and checks that its listener gets only the failure
 * callback.
 */
package com.brivilin.facesdk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PrepareLicenseAyncTaskTest {

    @Test
    public void listenerHearsTheLicenceFailure() throws Exception {
        StringBuilder heard = new StringBuilder();
        PrepareLicenseAyncTask task = new PrepareLicenseAyncTask(RuntimeEnvironment.getApplication(),
                new PrepareLicenseAyncTask.LicenseResultListener() {
                    public void onLicenseInitSuccess() {
                        heard.append("success");
                    }

                    public void onLicenseInitFailed(String info) {
                        heard.append("failed");
                    }
                });
        // get() waits for the background work to finish. Idling the main looper then delivers any
        // callback posted to it, so the assertion sees exactly what the listener appended.
        task.execute().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("failed", heard.toString());
    }
}
