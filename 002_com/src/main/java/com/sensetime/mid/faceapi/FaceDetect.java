package com.sensetime.mid.faceapi;

import android.graphics.Bitmap;
import android.util.Log;

import com.sensetime.mid.faceapi.model.FaceInfo;
import com.sensetime.mid.faceapi.model.FaceOrientation;
import com.sensetime.mid.faceapi.model.MidPixelFormat;
import com.sensetime.mid.faceapi.util.ColorConvertUtil;

/**
 * Owns one native detector handle. Call release() to free it.
 */
public class FaceDetect extends FaceHandleBase{
    private static final String TAG = "FaceDetect";
    private static final boolean DEBUG = true;

    public FaceDetect(){
        handle =  FaceLibrary.midFaceCreateDetectorModelInline();
    }

    /**
     * 检测图片中的人脸
     * @param image 待检测图片
     * @return  人脸数组
     */
    public FaceInfo[] detect(Bitmap image) {
        // With no orientation given, UP is used.
        return detect(image,FaceOrientation.UP);
    }

    /**
     * 检测图片中的人脸
     * @param image 待检测图片
     * @return  人脸数组
     */
    public FaceInfo[] detect(Bitmap image, FaceOrientation orientation){
        // A null or recycled image logs a warning and returns null, not an empty array.
        if(image==null||image.isRecycled()) {
            Log.w(TAG, "detect image is null or Recycled");
            return null;
        }
        buffer = ColorConvertUtil.getBGRDataFromBitmap(image);
        // BGR888 packs 3 bytes per pixel, so a 640-pixel row has a stride of 640 * 3 = 1920 bytes.
        return detect(buffer,
                MidPixelFormat.BGR888,
                image.getWidth(),
                image.getHeight(),
                image.getWidth() * 3,
                orientation);
    }

    /**
     * 检测图像数据中的人脸
     * @param data user data
     * @param format  data format
     * @param width   width
     * @param height  height
     * @param stride  row stride in bytes
     * @param orientation user faces direction
     * @return  人脸数组
     */
    public FaceInfo[] detect(byte[] data,
                             MidPixelFormat format,
                             int width,
                             int height,
                             int stride,
                             FaceOrientation orientation){
        // The native side writes its status into resultCode[0]. The check must run before another
        // call on this instance overwrites it.
        FaceInfo[] infos = FaceLibrary.midFaceDetectBytes(handle, data, format.getValue(),
                width,height,stride,orientation.getValue(), resultCode);
        // Throws on a non-OK status, so the array is returned only after success.
        checkLastResult();
        return infos;
    }
    @Override
    protected void destroyHandle() {
        FaceLibrary.midFaceDestroyDetector(handle);
    }

}
