/*
 * Wraps a native face-attribute handle that the constructor creates from a model path, throwing if
 * the native result code is non-zero. Each attribute call passes an image and one detected StFace
 * to native code with two 32-slot output arrays, then copies the filled arrays into a new
 * StAttributeResult. The handle is destroyed through the base class release path.
 */
package com.sensetime.faceapi;

/**
 * SDK人脸属性
 */
public class StFaceAttribute extends StFaceHandleBase {
    /**
     * StFaceAttribute构造方法
     * @param modelPath 模型文件路径。
     * @throws StFaceException 异常
     */
    public StFaceAttribute(String modelPath) throws StFaceException {
        mFaceHandle = StFaceLibrary.stFaceCreateAttribute(modelPath, mResultCode);
        checkResultCode();
    }
    /**
     * 获取人脸属性检测结果
     * @param image 传入的图片对象，Android 传入Bitmap
     * @param faceInfo 人脸信息
     * @return 返回人脸属性检测结果。
     * @exception StFaceException 异常。
     */
    public StAttributeResult attribute(Object image,
                                       StFace faceInfo
    ) throws StFaceException {
        if (image == null) {
            throw new StFaceException(-1);
        }
        int[] feature = new int[StAttributeResult.ST_FEATURE_LENGTH];
        int[] emotion = new int[StAttributeResult.ST_EMOTION_LENGTH];
        // The image type is matched by class name string, so this class compiles and loads without
        // referencing either the Android or the AWT image class; any other type fails with code
        // -1, as null does above.
        if (image.getClass().getName().equals("android.graphics.Bitmap")) {
            Object cvBitmap = StUtils.preProcessImage(image);
            StFaceLibrary.stFaceAttribute(mFaceHandle, cvBitmap, faceInfo, feature, emotion, mResultCode);
        } else if (image.getClass().getName().equals("java.awt.image.BufferedImage")) {
            Object cvBitmap = null;
            // BufferedImage input is converted to BGRA bytes (a null conversion fails with -1100)
            // and sent with pixel format 4 and stride width * 4; for example, width 640 gives
            // stride 2560.
            byte[] stImage = StUtils.getBGRAImageByte(image);
            if (stImage == null) {
                throw new StFaceException(-1100);
            }
            // 4: BGRA8888像素格式
            StFaceLibrary.stFaceAttributeBytes(mFaceHandle, stImage, 4,
                    StUtils.getImageWidth(image), StUtils.getImageHeight(image),
                    StUtils.getImageWidth(image) * 4, faceInfo, feature, emotion, mResultCode);
        } else {
            throw new StFaceException(-1);
        }
        // Runs after either native branch, so a non-zero code in mResultCode throws before any
        // result object is built.
        checkResultCode();
        StAttributeResult result = new StAttributeResult();
        result.setFeature(feature);
        result.setEmotion(emotion);
        return result;
    }

    /**
     * 获取人脸属性检测结果（bytes版本接口）
     * @param imageData 图像数据buffer
     * @param pixelFormat 图像颜色格式，使用相关的常数
     * @param width 宽度
     * @param height 高度
     * @param stride 步长
     * @param faceInfo 人脸信息
     * @return （详情见attribute（）返回描述）
     * @exception StFaceException 异常
     */
    public StAttributeResult attribute(byte imageData[], int pixelFormat, int width, int height, int stride,
                                       StFace faceInfo
    ) throws StFaceException {
        StAttributeResult result = new StAttributeResult();
        int[] feature = new int[StAttributeResult.ST_FEATURE_LENGTH];
        int[] emotion = new int[StAttributeResult.ST_EMOTION_LENGTH];
        // There is no type dispatch here; the caller supplies the raw buffer, format and stride
        // directly.
        StFaceLibrary.stFaceAttributeBytes(mFaceHandle, imageData, pixelFormat, width, height, stride, faceInfo, feature, emotion, mResultCode);
        checkResultCode();
        result.setFeature(feature);
        result.setEmotion(emotion);
        return result;
    }

    @Override
    protected void releaseHandle() {
        StFaceLibrary.stFaceDestroyAttribute(mFaceHandle);
    }
}
