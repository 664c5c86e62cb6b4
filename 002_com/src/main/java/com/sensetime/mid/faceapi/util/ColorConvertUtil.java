/*
 * Java wrappers around FaceLibrary native image routines: colour conversion, ARGB-to-BGR
 * extraction from bitmaps, cropping and flipping, plus pure-Android helpers that turn NV21 or ARGB
 * byte arrays into a Bitmap. Output buffers are allocated by the caller except where a method
 * returns a new array.
 */
package com.sensetime.mid.faceapi.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.util.Log;

import com.sensetime.mid.faceapi.FaceLibrary;
import com.sensetime.mid.faceapi.model.ColorConvertType;
import com.sensetime.mid.faceapi.model.MidPixelFormat;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

public class ColorConvertUtil {

    public static final String TAG = "ColorConvertUtil";
    public static void convertColorSpace(byte[] in, int w, int h, byte[] out, ColorConvertType convertType) {

        FaceLibrary.midConvertColorSpace(in, w, h, out, convertType.getValue());
    }

    public static byte[] getBGRDataFromBitmap(Bitmap bitmap){
        // Forces 4 bytes per pixel so the buffer size and the later length/4*3 BGR sizing hold;
        // the copy leaves the caller's bitmap untouched.
        if(bitmap.getConfig() != Bitmap.Config.ARGB_8888){
            bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, false);
        }
        //初始化一个空的ByteBuffer
        ByteBuffer argbData = ByteBuffer.allocate(bitmap.getByteCount());
        //Copy pixels from a Bitmap into the specified buf
        bitmap.copyPixelsToBuffer(argbData);
        //convert to BGR
        return covertARGB2BGR(argbData.array(), bitmap.getWidth(), bitmap.getHeight());
    }

    public static Bitmap nv21ToBitmap(byte[] nv21, int width, int height) {
        Bitmap bitmap = null;
        try {
            YuvImage image = new YuvImage(nv21, ImageFormat.NV21, width, height, null);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // Goes through a quality-100 JPEG and decodes it back; any failure is logged and null
            // is returned.
            image.compressToJpeg(new Rect(0, 0, width, height), 100, stream);
            bitmap = BitmapFactory.decodeByteArray(stream.toByteArray(), 0, stream.size());
            stream.close();
        } catch (Exception e) {
            Log.e("Sys", "Error:" + e.getMessage());
        }
        return bitmap;
    }

    public static void cropBGRData(byte[] in, int in_w, int in_h, int out_w, int out_h, int start_x, int start_y, byte[] out) {
        if(in == null || out == null){
            Log.e(TAG, "cropBGRData _in or out is null ");
        }
        // The crop window must lie inside the input, e.g. in_w=640, start_x=600, out_w=64 needs
        // 664 columns and throws.
        if(in_w<start_x || in_h<start_y || in_w<out_w+start_x || in_h<out_h+start_y)
        {
            Log.e(TAG, "cropBGRData  illegal para !!!");
            throw new RuntimeException("cropBGRData ");
        }

        // The native call takes the start offset before the output size, unlike this method's
        // parameter order.
        FaceLibrary.midCropBGRData(in, in_w, in_h, start_x, start_y, out_w, out_h, out);
    }


    /**
     * 将byte[] 转为Bitmap
     * @param buf byte
     * @param w width
     * @param h height

     */
    public static Bitmap byteArrayToBitmap(byte buf[], int w, int h) {
        // buf must hold at least w*h*4 bytes, read in the bitmap's ARGB_8888 memory layout.
        ByteBuffer argbData = ByteBuffer.wrap(buf);

        Bitmap bitmap_out = Bitmap.createBitmap(w,h,Bitmap.Config.ARGB_8888);
        bitmap_out.copyPixelsFromBuffer(argbData);

        return bitmap_out;
    }

    public static byte[] covertARGB2BGR(byte[] ARGB, int image_width, int image_height) {
        // Three output bytes per four input bytes, e.g. a 16-byte (4-pixel) buffer gives 12.
        byte[] BGR = new byte[ARGB.length/4*3];
        FaceLibrary.midCovertARGB2BGR(ARGB, image_width, image_height, BGR);
        return  BGR;
    }

    /**
     * 图像翻转功能
     * @param in 输入图像数据
     * @param fmt  像素格式
     * @param width 图宽
     * @param height 图高
     * @param mode:   0-代表水平翻转；1-代表垂直翻转
     * @return 输出图像数据
     */
    public static byte[] rotateImage(byte[] in, MidPixelFormat fmt, int width, int height, int mode){
        // A null input is logged and yields null rather than reaching native code.
        if(in == null){
            Log.e(TAG, "rotateImage illegal para !!!");
            return  null;
        }
        return FaceLibrary.midRotateImage(in, width, height, fmt.getValue(), mode);
    }
}
