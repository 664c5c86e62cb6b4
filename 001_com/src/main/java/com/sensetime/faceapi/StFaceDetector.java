package com.sensetime.faceapi;

/**
 * 人脸检测接口
 */
public class StFaceDetector extends StFaceHandleBase {
    /**
     * StFaceDetector构造方法
     * @param modelPath 模型文件路径
     * @param config 配置参数
     * @throws StFaceException 异常
     */
    public StFaceDetector(String modelPath, int config) throws StFaceException {
        mFaceHandle = StFaceLibrary.stFaceCreateDetector(modelPath, config, mResultCode);
        checkResultCode();
    }

    /**
     * 获取当前的检测阈值
     * @return 返回当前的检测阈值
     * @exception StFaceException 异常
     */
    public float getDetectThreshold() throws StFaceException {
        // The 0.0f is always overwritten; the value is returned only if checkResultCode does not
        // throw.
        float ret = 0.0f;
        ret = StFaceLibrary.getDetectThreshold(mFaceHandle, mResultCode);
        checkResultCode();
        return ret;
    }

    /**
     * 设置检测阈值（此函数可以动态改变检测算法检测出人脸的阈值）
     * @param threshold :范围[0,1],值越大检出人脸可能越少，默认为0.5
     * @exception StFaceException 异常
     */
    public void setDetectThreshold(float threshold) throws StFaceException {
        // The threshold is passed on unchecked; only the native result code decides whether an
        // out-of-range value fails.
        StFaceLibrary.setDetectThreshold(mFaceHandle, threshold, mResultCode);
        checkResultCode();
    }

    /**
     * 人脸检测接口
     * @param image 输入的图片对象，Android系统为Bitmap对象
     * @param config 配置参数
     * @return 返回检测到的多张人脸的信息
     * @exception StFaceException 异常
     */
    public StFace[] detect(Object image, int config) throws StFaceException {
        if (null == image) {
            throw new StFaceException(-1);
        }

        StFace[] stfaces;
        // The type is matched by class name instead of instanceof, so this class loads without
        // Android or java.awt classes present.
        if (image.getClass().getName().equals("android.graphics.Bitmap")) {
            Object cvBitmap = StUtils.preProcessImage(image);
            byte[] imageData = null;
            // The Bitmap path checks its result code here; the BufferedImage path delegates to
            // detect(byte[], ...), which does its own check.
            stfaces = StFaceLibrary.stFaceDetect(mFaceHandle, cvBitmap, config, mResultCode);

            checkResultCode();
        }else if (image.getClass().getName().equals("java.awt.image.BufferedImage")) {
            Object cvBitmap = null;
            // Packed BGRA at 4 bytes per pixel, so the stride is width*4; a 1280-wide image gives
            // 5120.
            byte[] stImage = StUtils.getBGRAImageByte(image);

            // -1100 marks a failed conversion, while a null image or an unsupported type gives -1.
            if (stImage == null)
                throw new StFaceException(-1100);
            // 4: BGRA8888像素格式
            stfaces = detect(stImage, 4,
                    StUtils.getImageWidth(image), StUtils.getImageHeight(image),
                    StUtils.getImageWidth(image) * 4, config);
        } else {
            throw new StFaceException(-1);
        }
        return stfaces;
    }

    /**
     * 人脸检测接口（bytes版本接口）
     * @param imageData 图像数据buffer
     * @param pixelFormat 图像颜色格式，使用相关的常数；对于视频流数据，有YUV格式的，目前支持的输入颜色格式有：NV12、NV21、I420、BGR、GRAY
     * @param width 宽度
     * @param height 高度
     * @param stride 步长
     * @param config 配置参数
     * @return 返回检测到的多张人脸的信息
     * @exception StFaceException 异常
     */
    public StFace[] detect(byte[] imageData, int pixelFormat,
                           int width, int height,
                           int stride, int config) throws StFaceException {
        StFace[] stfaces;
        // The faces array is returned only after the result code passes; on failure it is dropped
        // and the exception propagates.
        stfaces = StFaceLibrary.stFaceDetectBytes(mFaceHandle, imageData, pixelFormat, width, height, stride, config, mResultCode);

        checkResultCode();
        return stfaces;
    }

    @Override
    protected void releaseHandle() {
        // Called once from release(), which zeroes mFaceHandle afterwards.
        StFaceLibrary.stFaceDestroyDetector(mFaceHandle);
    }
}
