package com.brivilin.facesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Rect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class BinocularCameraCompTest {

    /** A white 320x320 image with an 8x8 board of 30 px squares whose top left is at (x, y). */
    private static Bitmap chessboard(int x, int y) {
        int[] pixels = new int[320 * 320];
        for (int i = 0; i < pixels.length; i++) {
            int col = i % 320 - x, row = i / 320 - y;
            boolean board = col >= 0 && row >= 0 && col < 240 && row < 240;
            pixels[i] = board && (col / 30 + row / 30) % 2 == 0 ? 0xFF000000 : 0xFFFFFFFF;
        }
        return Bitmap.createBitmap(pixels, 320, 320, Bitmap.Config.ARGB_8888);
    }

    @Test
    public void findsTheInnerCornersAndTheRgbToIrOffset() {
        assertEquals(0, BinocularCameraComp.init());
        Rect box = BinocularCameraComp.computOne(chessboard(40, 30));
        // Inner corners run from one square in (70, 60) to one square short of the far edge (250, 240).
        assertTrue(box.toShortString(), Math.abs(box.left - 70) <= 1 && Math.abs(box.top - 60) <= 1
                && Math.abs(box.right - 250) <= 1 && Math.abs(box.bottom - 240) <= 1);
        assertNull(BinocularCameraComp.computOne(chessboard(400, 400)));

        ShadowLog.clear();
        BinocularCameraComp.comput(chessboard(50, 30), chessboard(40, 30));
        assertTrue(ShadowLog.getLogsForTag("BinocularCameraComp").get(1).msg.endsWith("x_min: 10"));
    }
}
