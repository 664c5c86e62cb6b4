package com.sensetime.faceapi;

/**
 * 去除黑屏水印 接口
 *
 */
public class StFaceDewatermark extends StFaceHandleBase {
    /**
     * 构造方法
     * @param modelPath 模型文件路径
     * @throws StFaceException 异常
     */
    public StFaceDewatermark(String modelPath) throws StFaceException {
        mFaceHandle = StFaceLibrary.stFaceCreateDeWatermark(modelPath, mResultCode);
        checkResultCode();
    }

    /**
     * 去除图像中的水印
     * @param imageData 输入图像buffer
     * @param pixelFormat 图像颜色格式，对于视频流数据，有YUV格式的，目前支持的输入颜色格式有：NV12、NV21、I420、BGR、GRAY
     * @param width 图像宽度
     * @param height 图像高度
     * @param stride 步宽
     * @param dewmThreshold 动态调节去水印的阈值，（去水印接口使用，如果结果不好可以尝试动态调节dewm_threshold参数，默认值150，范围（0，255））
     * @return 去水印后的图像数据
     * @exception StFaceException 异常
     */
    public byte[] dewatermark(byte[] imageData, int pixelFormat, int width, int height, int stride, final int dewmThreshold) throws StFaceException {
        // Only null is rejected here; format, size, stride and the threshold (documented range
        // 0-255) reach native code as given.
        if (imageData == null) {
            throw new StFaceException(-1);
        }
        // The output goes into a new array of the input's length, and that array is returned to
        // the caller.
        byte[] srcImageData = new byte[imageData.length];
        StFaceLibrary.stFaceDeWatermarkBytes(mFaceHandle, imageData, srcImageData, pixelFormat, width, height, stride, dewmThreshold, mResultCode);
        checkResultCode();
        return srcImageData;
     }

    @Override
    protected void releaseHandle() {
        StFaceLibrary.stFaceDestroyDeWatermark(mFaceHandle);
    }
}
