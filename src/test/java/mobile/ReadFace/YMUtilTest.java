/*
 * Checks YMUtil's bitmap and YUV helpers on a 5 by 3 white bitmap with one black pixel, following
 * it as it is trimmed, rotated, turned into NV21 bytes, decoded and compressed.
 */
package mobile.ReadFace;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class YMUtilTest {

    @Test
    public void conversionsKeepPixelsAndSizes() {
        Bitmap b = Bitmap.createBitmap(5, 3, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.WHITE);
        b.setPixel(1, 2, Color.BLACK);
        // The result is indexed one entry per pixel in row order, so 2 * 5 + 1 = 11 is the pixel
        // at x 1, y 2.
        assertEquals(Color.BLACK, YMUtil.getBGRAImageByte(b)[2 * 5 + 1]);

        // Width and height are cut down to even values, 5 by 3 becoming 4 by 2.
        Bitmap even = YMUtil.cv_size_image(b);
        assertEquals(4, even.getWidth());
        assertEquals(2, even.getHeight());
        Bitmap turned = YMUtil.resizeBitmap(even, 90);
        assertEquals(2, turned.getWidth());
        assertEquals(4, turned.getHeight());

        byte[] yuv = YMUtil.bitmapToYuv(even);
        // White is expected to map to Y 235 across the top row of the Y plane.
        assertArrayEquals(new byte[]{(byte) 235, (byte) 235, (byte) 235, (byte) 235}, Arrays.copyOf(yuv, 4));
        // The 4 by 2 Y plane takes bytes 0 to 7, so bytes 8 to 11 are the chroma; setting them to
        // 128 leaves no colour, and white decodes to 254 in the first byte.
        Arrays.fill(yuv, 8, 12, (byte) 128);
        byte[] rgb = new byte[4 * 2 * 3];
        YMUtil.decodeYUV420SP(rgb, yuv, 4, 2);
        assertEquals((byte) 254, rgb[0]);

        byte[] jpeg = YMUtil.bmpToByteArray(even, true);
        // Passing true also recycles the bitmap.
        assertTrue(jpeg.length > 0 && even.isRecycled());
        // A string holding only a space counts as empty.
        assertTrue(YMUtil.isEmpty(" ") && !YMUtil.isEmpty("a"));
    }
}
