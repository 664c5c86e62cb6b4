/*
 * Extracts face feature vectors and compares them through a native verify handle created at
 * construction. The Bitmap path converts the image to ARGB_8888 and then to packed BGR before
 * handing off to the byte-array path. Both native calls report their status through the shared
 * resultCode array and throw on failure. The byte arrays produced here can be passed to
 * compareFeature, and FaceSearch.search takes a FaceVerify to use its handle.
 */
package com.sensetime.mid.faceapi;

import android.graphics.Bitmap;
import android.util.Log;

import com.sensetime.mid.faceapi.model.FaceInfo;
import com.sensetime.mid.faceapi.model.MidPixelFormat;
import com.sensetime.mid.faceapi.util.ColorConvertUtil;

public class FaceVerify  extends FaceHandleBase{
    private static final String TAG = "FaceVerify";
    private static final boolean DEBUG = true;

    public FaceVerify(){
        handle = FaceLibrary.midFaceCreateVerifyModelInline();
    }

    public byte[] getFeature(Bitmap image, FaceInfo info) {
        if(image==null||image.isRecycled()) {
            Log.w(TAG, "image is null or Recycled");
            return null;
        }
        // The copy gives the converter the 32-bit layout it reads and leaves the caller's bitmap
        // untouched.
        if(image.getConfig()!=Bitmap.Config.ARGB_8888){
            image = image.copy(Bitmap.Config.ARGB_8888,false);
        }
        // Unlike FaceAttribute, the pixels stay in a local variable, not the inherited buffer. The
        // stride is width*3 for BGR888, so a 480-pixel row is 1440 bytes.
        byte[] pixels = ColorConvertUtil.getBGRDataFromBitmap(image);
        return getFeature(pixels, MidPixelFormat.BGR888, image.getWidth(), image.getHeight(), image.getWidth() * 3, info);
    }

    /**
     * 提取人脸特征
     * @param data user data
     * @param format data formats
     * @param width width
     * @param height height
     * @param stride row stride in bytes
     * @param info user FaceInfo
     * @return MidFaceFeature
     */
    public byte[] getFeature(byte[] data,
                                MidPixelFormat format,
                                int width,
                                int height,
                                int stride,
                                FaceInfo info){
        byte[] feature = FaceLibrary.midFaceGetFeatureBytes(
                handle,data,format.getValue(),width,height,stride,info, resultCode);
        checkResult(resultCode[0]);
        return feature;
    }

    /** 比较两个人脸特征的相似度 */
    public float compareFeature(byte[] feature1,byte[] feature2){
        // A null or empty feature returns 0 without a native call, so a result of 0 alone cannot
        // tell missing input from a real score.
        if(feature1==null||feature1.length==0){return 0;}
        if(feature2==null||feature2.length==0){return 0;}
        float value = FaceLibrary.midFaceCompareFeature(
                handle,feature1,feature2, resultCode);
        // The score is returned only when the native status is OK; otherwise this throws.
        checkResult(resultCode[0]);
        return value;
    }

    /**
     * 获取特征中的版本信息
     */
    public int getModelVersionFromFeature(byte[] feature){
        // Only null gives -1 here; an empty array still goes to native code.
        if(feature!=null){return FaceLibrary.midGetVerifyModelVersion(feature);}
        return -1;
    }

    @Override
    protected void destroyHandle() {
        FaceLibrary.midFaceDestroyVerify(handle);
    }
}
