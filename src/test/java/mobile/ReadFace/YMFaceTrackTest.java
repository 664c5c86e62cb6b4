package mobile.ReadFace;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class YMFaceTrackTest {
    private final YMFaceTrack track = new YMFaceTrack();

    /** NV21 frame of luma 16 with filled boxes {x, y, width, height, luma}. */
    static byte[] frame(int w, int h, int[]... boxes) {
        byte[] nv21 = new byte[w * h * 3 / 2];
        Arrays.fill(nv21, 0, w * h, (byte) 16);
        Arrays.fill(nv21, w * h, nv21.length, (byte) 128);
        for (int[] b : boxes) {
            for (int y = b[1]; y < b[1] + b[3]; y++) Arrays.fill(nv21, y * w + b[0], y * w + b[0] + b[2], (byte) b[4]);
        }
        return nv21;
    }

    @Before
    public void startedTracker() {
        // the state a successful licence start leaves
        ReflectionHelpers.setField(FaceAnalyze.getInstance(), "initResult", 0);
    }

    @Test
    public void initTrackIsRefusedAndLeavesTheTrackerOff() {
        FaceAnalyze.getInstance().release();
        assertEquals(-13, track.initTrack(RuntimeEnvironment.getApplication(), 0, 640, "key", "secret"));
        assertNull(track.trackMulti(frame(64, 48, new int[]{8, 8, 20, 20, 200}), 64, 48));
    }

    @Test
    public void trackMultiKeepsTrackIdsWhileFacesMove() {
        List<YMFace> first = track.trackMulti(frame(160, 120, new int[]{10, 10, 40, 50, 200}, new int[]{100, 20, 30, 30, 90}), 160, 120);
        assertEquals(2, first.size());
        assertArrayEquals(new float[]{10, 10, 40, 50}, first.get(0).getRect(), 0);
        List<YMFace> next = track.trackMulti(frame(160, 120, new int[]{14, 12, 40, 50, 200}, new int[]{60, 80, 20, 20, 90}), 160, 120);
        assertEquals(first.get(0).getTrackId(), next.get(0).getTrackId());
        assertEquals(first.get(1).getTrackId() + 1, next.get(1).getTrackId());
    }
}
