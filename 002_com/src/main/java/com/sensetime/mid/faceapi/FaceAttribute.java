/*
 * Computes face attributes for one face that has already been located: the constructor creates a
 * native attribute handle, and each call passes the image and a FaceInfo to it. The native call
 * writes its results into the arrays of a new FaceAttrInfo. The Bitmap overload converts the image
 * to packed BGR bytes and hands off to the byte-array overload, which makes the native call and
 * throws through checkResult if the status is not OK.
 */
package com.sensetime.mid.faceapi;

import android.graphics.Bitmap;

import com.sensetime.mid.faceapi.model.FaceAttrInfo;
import com.sensetime.mid.faceapi.model.FaceInfo;
import com.sensetime.mid.faceapi.model.MidPixelFormat;
import com.sensetime.mid.faceapi.util.ColorConvertUtil;

public class FaceAttribute extends FaceHandleBase{
    public FaceAttribute(){
        // A zero handle makes isInitialized false and turns release into a no-op.
        handle = FaceLibrary.midFaceCreateAttribute();
    }

    /**
     * @brief 男女等属性检测
     * @param bitmap 用户图片
     * @param info 用户人脸数据
     * @return 检测后的属性
     */
    public FaceAttrInfo attribute(Bitmap bitmap, FaceInfo info){
        // A null or recycled bitmap returns null instead of throwing.
        if(bitmap==null||bitmap.isRecycled()) {
            return null;
        }
        // The conversion expects the 32-bit ARGB layout. The copy is immutable and leaves the
        // caller's bitmap unchanged.
        if(bitmap.getConfig()!=Bitmap.Config.ARGB_8888){
            bitmap = bitmap.copy(Bitmap.Config.ARGB_8888,false);
        }
        // The bytes are kept in the inherited buffer field until release clears it. The stride is
        // width*3 because BGR888 uses 3 bytes per pixel, so a 640-pixel row is 1920 bytes.
        buffer = ColorConvertUtil.getBGRDataFromBitmap(bitmap);
        return attribute(buffer,
                MidPixelFormat.BGR888,
                bitmap.getWidth(),
                bitmap.getHeight(),
                bitmap.getWidth()* 3,
                info);
    }

    /**
     * @param data 用户数据
     * @param format 数据格式
     * @param width 宽度
     * @param height 高度
     * @param stride RGBA * 宽度
     * @param info 用户人脸信息
     * @return 属性信息
     */
    public FaceAttrInfo attribute(byte[] data,
                                  MidPixelFormat format,
                                  int width,
                                  int height,
                                  int stride,
                                  FaceInfo info){
        // Native code fills the attribute and emotion arrays in place, so a new object per call
        // keeps results from separate calls apart.
        FaceAttrInfo attrInfo = new FaceAttrInfo();
        FaceLibrary.midFaceAttributeBytes(handle,
                data,
                format.getValue(),
                width,
                height,
                stride,
                info,
                attrInfo.getAttribute(),
                attrInfo.getEmotionArray(),
                resultCode);
        // A non-OK status throws, so attrInfo is returned only on success.
        checkResult(resultCode[0]);
        return attrInfo;
    }

    @Override
    protected void destroyHandle() {
        FaceLibrary.midFaceDestroyAttribute(handle);
    }
}
