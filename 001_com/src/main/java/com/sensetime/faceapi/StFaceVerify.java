package com.sensetime.faceapi;

/**
 * Verification handler
 */

public class StFaceVerify extends StFaceHandleBase {
    /**
     * StFaceVerify construct function.
     * @param strModelPath Model file directory path.
     * @exception StFaceException When the strModelPath contain invalid character or the model file broken, it throw a exception.
     *
     */
    public StFaceVerify(String strModelPath) throws StFaceException {
        mFaceHandle = StFaceLibrary.stFaceCreateVerify(strModelPath, mResultCode);
        checkResultCode();
    }
    /**
     * StFaceVerify construct function for another StFaceVerify handle.
     * @param orig The original StFaceVerify handle.
     * @exception StFaceException When the orig handle error, it throw a exception, to check it.
     */
    public StFaceVerify(StFaceVerify orig) throws StFaceException {
        mFaceHandle = StFaceLibrary.stFaceCreateMultiVerify(orig.mFaceHandle, mResultCode);
        checkResultCode();
    }
    /**
     * get Feature from image.
     * @param image input image.
     * @param face the face ID.
     * @return extracted feature.
     * @throws StFaceException
     */
    public StFaceFeature getFeature(Object image, StFace face) throws StFaceException {
        if (image != null && face != null) {
            if (image.getClass().getName().equals("android.graphics.Bitmap")) {
                Object stFaceImage = StUtils.preProcessImage(image);

                StFaceFeature feature = StFaceLibrary.stFaceGetFeature(mFaceHandle, stFaceImage, face, mResultCode);
                checkResultCode();
                return feature;
            }
            else if (image.getClass().getName().equals("java.awt.image.BufferedImage")){

                byte[] imageData = StUtils.getBGRAImageByte(image);
                if (imageData != null) {
                    return getFeature(imageData, StImageFormat.ST_PIX_FMT_BGRA8888,
                            StUtils.getImageWidth(image), StUtils.getImageHeight(image),
                            StUtils.getImageWidth(image) * 4, face);
                } else {
                    throw new StFaceException(-1100);
                }
            }
            else {
                throw new StFaceException(-1);
            }
        } else {
            throw new StFaceException(-1);
        }
    }
    /**
     * get Feature from image.
     * @param data input image.
     * @param strFormat  the digit format, such as gray, yuv, rgb and bgr.
     * @param iWidth     image width.
     * @param iHeight    image height.
     * @param stride     the stride of the image one row.
     * @param face  the face id, from StFaceDetect.
     * @return extracted feature.
     * @throws StFaceException
     */
    public StFaceFeature getFeature(byte[] data,
                                    int strFormat, int iWidth, int iHeight, int stride, StFace face) throws StFaceException {
        StFaceFeature feature = StFaceLibrary.stFaceGetFeatureBytes(
                mFaceHandle, data, strFormat, iWidth, iHeight, stride, face, mResultCode);
        checkResultCode();
        return feature;
    }
    /**
     * get the similarity between two features.
     * @return Similarity value.
     */
    public float compareFeature(StFaceFeature feature1, StFaceFeature feature2) throws StFaceException {
        float similarity = StFaceLibrary.stFaceCompareFaceFeature(mFaceHandle, feature1, feature2, mResultCode);
        checkResultCode(mResultCode[0]);
        return similarity;
    }




    @Override
    protected void releaseHandle() {
        StFaceLibrary.stFaceDestroyVerify(mFaceHandle);
    }

}
