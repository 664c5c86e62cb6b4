package com.sensetime.faceapi;

/**
 * SDK人脸跟踪
 */
public class StFaceTrack extends StFaceHandleBase {
    /**
     * StFaceTrack构造方法
     * @param modelPath 模型文件路径。
     * @param config 配置
     * @throws StFaceException 异常
     */
    public StFaceTrack(String modelPath,
                       int config
    ) throws StFaceException {
        // The status comes back through mResultCode, so construction either yields a handle or
        // throws.
        mFaceHandle = StFaceLibrary.stFaceCreateTrack(modelPath, config, mResultCode);
        checkResultCode();
    }

    /**
     * 设置最大track 人脸数量
     * @param maxTrackCount 最大track 人脸数量
     * @return 返回设置的最大track 人脸数量
     * @exception StFaceException 异常
     */
    public int setMaxFaceLimit(int maxTrackCount) throws StFaceException {
        int ret = 0;
        // Returns the limit actually applied, which can differ from maxTrackCount.
        ret = StFaceLibrary.setTrackCountLimit(mFaceHandle, maxTrackCount, mResultCode);
        checkResultCode();
        return ret;
    }

    /**
     * 对输入图像进行人脸跟踪
     * @param frame 输入图像。
     * @param config 跟踪相关的配置
     * @return ARRAY:输出人脸相关数据。
     * @exception StFaceException 异常
     */
    public StFace[] track(Object frame,
                          int config
    ) throws StFaceException {
        if (null == frame) {
            throw new StFaceException(-1);
        }

        StFace[] stfaces;
        // The type is matched by class name, so this class loads without Android or java.awt
        // classes present.
        if (frame.getClass().getName().equals("android.graphics.Bitmap")) {
            final Object cvBitmap = StUtils.preProcessImage(frame);
            byte[] imageData = null;
            // The Bitmap path checks its result here; the BufferedImage path relies on
            // track(byte[], ...) to check.
            stfaces = StFaceLibrary.stFaceTrack(mFaceHandle, cvBitmap, config, mResultCode);
            checkResultCode();
        }else if (frame.getClass().getName().equals("java.awt.image.BufferedImage")) {
            Object cvBitmap = null;
            // Packed BGRA at 4 bytes per pixel, so the stride is width*4; a 1920-wide frame gives
            // 7680.
            byte[] stImage = StUtils.getBGRAImageByte(frame);
            // -1100 marks a failed conversion, while a null frame or an unsupported type gives -1.
            if (stImage == null)
                throw new StFaceException(-1100);
            // 4: BGRA8888像素格式
            stfaces = track(stImage, 4, StUtils.getImageWidth(frame), StUtils.getImageHeight(frame),
                    StUtils.getImageWidth(frame) * 4, config);
        } else {
            throw new StFaceException(-1);
        }
        return stfaces;
    }

    /**
     * 适用于使用bytes数组来完成取流检测
     * @param imageData 图像数据buffer
     * @param config 初始化跟踪的配置 跟踪相关的配置
     * @param pixelFormat 图像颜色格式
     * @param width 宽度
     * @param height 长度
     * @param stride 步长
     * @return 跟踪人脸结果
     * @exception StFaceException 异常
     */
    public StFace[] track(byte[] imageData,
                          int pixelFormat, int width,
                          int height, int stride, int config
    ) throws StFaceException {
        StFace[] stfaces;
        stfaces = StFaceLibrary.stFaceTrackBytes(mFaceHandle, imageData, pixelFormat,
                width, height, stride, config, mResultCode);
        // The faces array is returned only when the native status is 0.
        checkResultCode();
        return stfaces;
    }

    @Override
    protected void releaseHandle() {
        StFaceLibrary.stFaceDestroyTrack(mFaceHandle);
    }
}
