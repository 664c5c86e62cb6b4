package com.sensetime.mid.faceapi;

import android.graphics.PointF;

import com.sensetime.mid.faceapi.model.FaceInfo;
import com.sensetime.mid.faceapi.model.FacePose;
import com.sensetime.mid.faceapi.model.FaceSearchResult;

/**
 * Static JNI entry points. Each long handle comes from a create function and is freed by the
 * matching destroy function. Functions taking int[] resultCode write their status into element 0.
 */
public class FaceLibrary {
    static {
        // Same library as Atsha204aHelper. Loading it again from a second class has no further
        // effect.
        System.loadLibrary("jni_cvface_api");
    }

    /**
     * 日志打印控制函数
     * @param isDebug isDebug
     */
    public static native void setDebug(boolean isDebug);

    public static native String getUdid();

    /**
     * 校验之前检查是否已经加载license
     * @param licensePath license存储路径
     * @param authorizeServerAddr NULL
     * @return 0表示成功,其他都是失败
     */
    public static native int initLicense(String licensePath, String authorizeServerAddr);

    /**
     * 只支持在线激活
     *  @param activateUrl 激活服务器的url
     *  @return 激活结果的json字符串
     **/
    public static native String activateLicense(String activateUrl);

    /**************************************人脸检测*************************************************************************/
    public static native long midFaceCreateDetectorModelInline();

    /**
     * Frees a handle from midFaceCreateDetectorModelInline. FaceDetect.release() calls this at
     * most once per handle.
     */
    public static native void midFaceDestroyDetector(long detectHandle);

    /**
     * 人脸识别开放接口
     *
     * @param midFacedetecthandle 人脸检测的handle
     * @param imageData 图片数组
     * @param imageFormat 图像格式
     * @param imgWidth 图像宽度
     * @param imgHeight 图像高度
     * @param imageStride 跨距
     * @param orientation 图像朝向
     * @param resultCode 错误码
     * @return 人脸信息
     */
    public static native FaceInfo[] midFaceDetectBytes(
            long midFacedetecthandle,
            byte[] imageData,
            int imageFormat,
            int imgWidth,
            int imgHeight,
            int imageStride,
            int orientation,
            int[] resultCode
    );

    /**************************************人脸跟踪***********************************************************************/
    public static native long midFaceCreateTrackerModelInline();

    /**
     * Frees a handle from midFaceCreateTrackerModelInline.
     */
    public static native void midFaceDestroyTracker(long handleTrack);

    public static native  FaceInfo[] midFaceTrackBytes(
            long midFaceTrackHandle,
            byte[] imageData,
            int imageFormat,
            int imgWidth,
            int imgHeight,
            int imageStride,
            int orientation,
            int[] resultCode);

    /**
     * Tracker settings are read and written on the handle. The setters return a status that
     * FaceTrack passes to checkResult.
     */
    public static native float midFaceTrackGetThreshold(long midFaceTrackHandle);

    public static native int midFaceTrackSetThreshold(long midFaceTrackHandle, float threshold);

    public static native int midFaceTrackGetDetectFaceCntLimit(long midFaceTrackHandle);

    public static native int midFaceTrackSetDetectFaceCntLimit(long midFaceTrackHandle, int faceCntLimit);

    public static native int midFaceTrackGetDetectInterval(long midFaceTrackHandle);

    public static native int midFaceTrackSetDetectInterval(long midFaceTrackHandle, int detectInterval);

    /**
     * Clears tracked faces, so the next track call runs detection again.
     */
    public static native void midFaceResetTracker(long midFaceTrackHandle);

    /**************************************人脸验证*************************************************************************/
    public static native long midFaceCreateVerifyModelInline();

    /**
     * Frees a handle from midFaceCreateVerifyModelInline.
     */
    public static native void midFaceDestroyVerify(long handleVerify);

    /**
     * The feature comes back as an opaque byte array. Compare, version and database functions take
     * these same bytes.
     */
    public static native byte[] midFaceGetFeatureBytes(
            long handleVerify,
            byte[] imageData,
            int imageFormat,
            int imgWidth,
            int imgHeight,
            int imageStride,
            FaceInfo faceInfo,
            int[] resultCode
    );

    /**
     * Returns a similarity score. FaceVerify returns 0 without calling this when either feature is
     * null or empty.
     */
    public static native float midFaceCompareFeature(
            long handle,
            byte[] feature1,
            byte[] feature2,
            int[] resultCode
    );

    /**
     * Reads the version from a verify handle, while midGetVerifyModelVersion reads it from feature
     * bytes.
     */
    public static native int midFaceGetVerifyVersion(long handle);

    /**************************************公用函数*************************************************************************/
    /**
     * 颜色空间转换
     *
     * @param src 待转换的图片
     * @param width 图像宽度
     * @param height 图像高度
     * @param dst 转换后的图像
     * @param colorSpaceType 转换后图像的颜色空间
     */
    public static native void midConvertColorSpace(
            byte[] src,
            int width,
            int height,
            byte[] dst,
            int colorSpaceType
    );

    /**
     * 裁剪BGR图像
     *
     * @param src 待裁剪的图像
     * @param srcWidth 待裁剪图像宽度
     * @param srcHeight 待裁剪图像高度
     * @param x 裁剪区域的横坐标
     * @param y 裁剪区域的纵坐标
     * @param cropWidth 裁剪区域的宽度
     * @param cropHeight 裁剪区域的高度
     * @param dst 裁剪后的图像
     */
    public static native void midCropBGRData(
            byte[] src,
            int srcWidth,
            int srcHeight,
            int x,
            int y,
            int cropWidth,
            int cropHeight,
            byte[] dst
    );

    /**
     * 旋转BGR图像
     *
     * @param src 待处理的图像
     * @param width 图像宽度
     * @param height 图像高度
     * @param dst 处理后的图像
     * @param direction 待处理图像的方向
     * @param resultCode 错误码
     */
    public static native void midRotateBGR(
            byte[] src,
            int width,
            int height,
            byte[] dst,
            int direction,
            int[] resultCode);

    /**
     * 旋转图像
     *
     * @param img 待旋转的人脸图像
     * @param width 图像宽度
     * @param height 图像高度
     * @param pixelStride 图像数据长度
     * @param rotateDegrees 图像旋转的角度
     * @return 旋转后的图像
     */
    public static native byte[] midRotateImage(
            byte[] img,
            int width,
            int height,
            int pixelStride,
            int rotateDegrees
    );

    /**
     * ARGB转换为BGR
     *
     * @param src 待转换的图片
     * @param width 图像宽度
     * @param height 图像高度
     * @param dst 转换后的图像
     */
    public static native void midCovertARGB2BGR(
            byte[] src,
            int width,
            int height,
            byte[] dst
    );

    /**
     * 判断人脸朝向
     *
     * @param faceInfo 人脸参数
     * @return 面部朝向
     */
    public static native int midJudgeFaceOrientation(FaceInfo faceInfo);

    /**
     * 获取人脸特征模型版本
     *
     * @param pFeature 人脸特征
     * @return 人脸特征模型版本
     */
    public static native int midGetVerifyModelVersion(byte[] pFeature);

    /************************************FeatureDB***************************/

    public static native FaceSearchResult midSearchFeatureFromDB(
            long handle,
            byte[] pFeature
    );

    /**
     * Insert and delete take no handle; only search uses a verify handle. Each returns a status
     * int.
     */
    public static native int midInsertFeatureIntoDB(
            int nUserId,
            byte[] pFeature
    );

    public static native int midDeleteFeatureFromDB(int nUserId);

    /**
     * Empties the feature database in memory; any saved file is left as is.
     */
    public static native void midDeleteFeatureDB();

    /**
     * Load and save take a file path and return a status int.
     */
    public static native int midLoadFeatureDB(String strFeatureDBPath);

    public static native int midSaveFeatureDB(String strFeatureDBPath);


    /***************************************Pose**************************************/
    public static native long midFaceCreatePoseDetector();

    /**
     * Frees a handle from midFaceCreatePoseDetector.
     */
    public static native void midFaceDestroyPoseDetector(long handle);

    /**
     * Computes pose from landmark points. FacePoseDetect skips this call when no points exist.
     */
    public static native FacePose midFacePoseDetect(long handle, PointF[] points);

    /**
     * Takes no handle. Its argument order puts stride before format, unlike the other image
     * functions, where format comes second.
     */
    public static native float midFaceGetQuality(byte[] imageData, int imgWidth, int imgHeight, int imageStride, int imageFormat, FacePose facePose);

    /**************************************** 属性**********************************************/

    public static native long midFaceCreateAttribute();

    /**
     * attribute and emotions are output arrays filled in place.
     */
    public static native void midFaceAttributeBytes(long midFaceAttrHandle, byte[] imageData, int imageFormat, int imageWidth, int imageHeight, int imageStride, FaceInfo faceInfo, int[] attribute, int[] emotions, int[] resultCode);

    /**
     * Frees a handle from midFaceCreateAttribute.
     */
    public static native void midFaceDestroyAttribute(long midFaceAttrHandle);
}
