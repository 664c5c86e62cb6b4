package com.brivilin.facesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NV21ToBitmapTest {

    @Test
    public void convertsTheFrameToRgb() {
        // 4x2 frame: the left 2x2 block is red (Y 81, U 90, V 240), the right one blue (Y 41, U 240, V 110).
        byte[] nv21 = {81, 81, 41, 41, 81, 81, 41, 41, (byte) 240, 90, 110, (byte) 240};
        NV21ToBitmap converter = new NV21ToBitmap(RuntimeEnvironment.getApplication());
        Bitmap bitmap = converter.nv21ToBitmap(nv21, 4, 2);
        assertEquals(0xFFF00000, bitmap.getPixel(1, 1) & 0xFFF0F0F0);
        assertEquals(0xFF0000F0, bitmap.getPixel(2, 0) & 0xFFF0F0F0);
        assertNull(converter.nv21ToBitmap(null, 4, 2));
    }
}
