/*
 * Static helpers for a face-recognition client that compress a Bitmap to JPEG bytes, copy its
 * pixels into an int array, rotate it, trim it to even width and height, and convert between RGB
 * and the YUV420 semi-planar layout. cv_size_image yields the even sides that bitmapToYuv walks in
 * 2x2 blocks. decodeYUV420SP reads the interleaved chroma rows of that layout. The only state is
 * the debug switch that gates logging through i.
 */
package mobile.ReadFace;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.Log;

import java.io.ByteArrayOutputStream;

/**
 * Description: 一些工具函数
 */

public class YMUtil {
    /**
     * Compile-time switch; while true, every call to i writes to the Android log under tag DLog.
     */
    static final boolean debug = true;

    public static void i(String msg) {
        if (debug) {
            Log.i("DLog", msg);
        }
    }

    /**
     * Encodes at JPEG quality 80 into memory; with needRecycle true the bitmap is recycled right
     * after compress, so the caller must not use it afterwards, while the bytes already written
     * stay valid.
     */
    public static byte[] bmpToByteArray(final Bitmap bmp, final boolean needRecycle) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.JPEG, 80, output);
        if (needRecycle) {
            bmp.recycle();
        }

        byte[] result = output.toByteArray();
        try {
            output.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }


    /**
     * 像素按行保存
     */
    public static int[] getBGRAImageByte(Bitmap b) {
        // Android fills packed ARGB ints row-major with stride w, so pixel (x, y) sits at index y
        // * w + x; a 640x480 bitmap gives 307200 entries.
        int w = b.getWidth(), h = b.getHeight();
        int[] dataBuff = new int[w * h];
        b.getPixels(dataBuff, 0, w, 0, 0, w, h);
        return dataBuff;
    }

    /**
     * 判断字符串是否为空
     */
    public static boolean isEmpty(String str) {
        // Whitespace-only strings such as "  " count as empty, as does null.
        return null == str || str.trim().length() == 0;
    }

    /**
     * 按指定角度旋转图片
     *
     * @param bm    原图
     * @param angle 旋转角度
     * @return 旋转后的图片
     */
    public static Bitmap resizeBitmap(Bitmap bm, int angle) {

        // The matrix only rotates, so a 90 degree turn of a 640x480 bitmap yields 480x640;
        // createBitmap filters while rotating and returns a bitmap the caller must use in place of
        // the input.
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);

        int w = bm.getWidth(), h = bm.getHeight();

        bm = Bitmap.createBitmap(bm, 0, 0, w, h, matrix, true);

        return bm;
    }


    static public byte[] bitmapToYuv(Bitmap bitmap) {
        // size x 3/2 byte，只写入Y分量，UV部分保持为0
        int size = bitmap.getWidth() * bitmap.getHeight();
        // For a 640x480 bitmap this is 307200 luma bytes plus 153600 chroma bytes, 460800 in all.
        byte[] dataBuff = new byte[size * 3 / 2];
        // Works in 2x2 blocks, filling two luma bytes in each of two adjacent rows; with an odd
        // width or height the last column or row is never visited and stays 0.
        for (int j = 0; j < bitmap.getHeight() / 2; j++) {
            for (int i = 0; i < bitmap.getWidth() / 2; i++) {
                int pos = j * 2 * bitmap.getWidth() + i * 2;
                int py00, py01, py10, py11;
                int pcolor = bitmap.getPixel(i * 2, j * 2);
                int r = (pcolor >>> 16) & 0xff;
                int g = (pcolor >>> 8) & 0xff;
                int b = pcolor & 0xff;
                // BT.601 integer luma: weights are scaled by 256, +128 rounds before the shift and
                // +16 sets the floor, so black maps to 16 and white (255,255,255) to (56228 >>> 8)
                // + 16 = 235; the alpha byte is masked away.
                py00 = ((66 * r + 129 * g + 25 * b + 128) >>> 8) + 16;
                dataBuff[pos] = (byte) py00;

                pcolor = bitmap.getPixel(i * 2 + 1, j * 2);
                r = (pcolor >>> 16) & 0xff;
                g = (pcolor >>> 8) & 0xff;
                b = pcolor & 0xff;
                py01 = ((66 * r + 129 * g + 25 * b + 128) >>> 8) + 16;
                dataBuff[pos+1] = (byte) py01;

                pcolor = bitmap.getPixel(i * 2, j * 2 + 1);
                r = (pcolor >>> 16) & 0xff;
                g = (pcolor >>> 8) & 0xff;
                b = pcolor & 0xff;
                py10 = ((66 * r + 129 * g + 25 * b + 128) >>> 8) + 16;
                dataBuff[pos+bitmap.getWidth()] = (byte) py10;

                pcolor = bitmap.getPixel(i * 2 + 1, j * 2 + 1);
                r = (pcolor >>> 16) & 0xff;
                g = (pcolor >>> 8) & 0xff;
                b = pcolor & 0xff;
                py11 = ((66 * r + 129 * g + 25 * b + 128) >>> 8) + 16;
                dataBuff[pos+bitmap.getWidth() + 1] = (byte) py11;
            }
        }
        return dataBuff;
    }

    /**
     * yuv420sp转rgb
     *
     * @param rgbBuf   输出的rgb数据
     * @param yuv420sp 输入的yuv420sp数据
     * @param width    图像宽度
     * @param height   图像高度
     */
    static public void decodeYUV420SP(byte[] rgbBuf, byte[] yuv420sp, int width, int height) {
        // Both buffers are checked first: rgbBuf needs 3 bytes per pixel and yuv420sp a full
        // w*h*3/2 frame, else the method throws before writing anything.
        final int frameSize = width * height;

        if (rgbBuf == null)
            throw new NullPointerException("buffer 'rgbBuf' is null");
        if (rgbBuf.length < frameSize * 3)
            throw new IllegalArgumentException("buffer 'rgbBuf' size " + rgbBuf.length + " < minimum " + frameSize * 3);

        if (yuv420sp == null)
            throw new NullPointerException("buffer 'yuv420sp' is null");

        if (yuv420sp.length < frameSize * 3 / 2)
            throw new IllegalArgumentException("buffer 'yuv420sp' size " + yuv420sp.length + " < minimum " + frameSize * 3 / 2);

        int i = 0, y = 0;
        int uvp = 0, u = 0, v = 0;
        int y1192 = 0, r = 0, g = 0, b = 0;

        for (int j = 0, yp = 0; j < height; j++) {
            // Each pair of luma rows shares one chroma row of width bytes after the luma plane;
            // for width 4, rows 0 and 1 both start at frameSize and rows 2 and 3 at frameSize + 4.
            uvp = frameSize + (j >> 1) * width;
            u = 0;
            v = 0;
            for (i = 0; i < width; i++, yp++) {
                y = (0xff & ((int) yuv420sp[yp])) - 16;
                if (y < 0) y = 0;
                // A chroma pair is read on each even column and reused for the odd one; the first
                // byte is taken as V and the second as U, the NV21 order.
                if ((i & 1) == 0) {
                    v = (0xff & yuv420sp[uvp++]) - 128;
                    u = (0xff & yuv420sp[uvp++]) - 128;
                }

                // Fixed point with 10 fractional bits, 1192/1024 being about 1.164: y=235 with
                // u=v=0 gives 1192 * 219 = 261048, and 261048 >> 10 = 254.
                y1192 = 1192 * y;
                r = (y1192 + 1634 * v);
                g = (y1192 - 833 * v - 400 * u);
                b = (y1192 + 2066 * u);

                // 262143 is 2^18 - 1, the largest value whose >> 10 still fits in 0..255, so the
                // byte casts below never wrap.
                r = r < 0 ? 0 : ((r > 262143) ? 262143 : r);
                g = g < 0 ? 0 : ((g > 262143) ? 262143 : g);
                b = b < 0 ? 0 : ((b > 262143) ? 262143 : b);
                // Output is 3 bytes per pixel in R, G, B order at yp * 3, with no alpha.
                rgbBuf[yp * 3] = (byte) (r >> 10);
                rgbBuf[yp * 3 + 1] = (byte) (g >> 10);
                rgbBuf[yp * 3 + 2] = (byte) (b >> 10);
            }
        }
    }

    /**
     * 裁切bmp的边长使之为偶数
     */
    public static Bitmap cv_size_image(Bitmap bmp) {
        int bmp_w = bmp.getWidth();
        int bmp_h = bmp.getHeight();
        Bitmap mBitmap;
        // Each odd side loses one pixel: drawing at (0,0) onto an RGB_565 bitmap one pixel smaller
        // clips the last column or row and drops alpha, so 641x481 becomes 640x481 here and
        // 640x480 below.
        if (bmp_w % 2 == 1) {
            bmp_w -= 1;
            mBitmap = Bitmap.createBitmap(bmp_w, bmp_h, Bitmap.Config.RGB_565);
            Canvas mCanvas = new Canvas(mBitmap);
            mCanvas.drawBitmap(bmp, 0, 0, new Paint());
            bmp = mBitmap;
        }

        if (bmp_h % 2 == 1) {
            bmp_h -= 1;
            mBitmap = Bitmap.createBitmap(bmp_w, bmp_h, Bitmap.Config.RGB_565);
            Canvas mCanvas = new Canvas(mBitmap);
            mCanvas.drawBitmap(bmp, 0, 0, new Paint());
            bmp = mBitmap;
        }
        // When both sides are already even, the input bitmap itself comes back in its original
        // config.
        return bmp;
    }


}
