package com.cv.faceapi;

import android.graphics.Bitmap;

/** Stand-in for the cv SDK's attribute detector (scores from CvFaceLibrary.attribute). */
public class CvFaceAttribute {
    public CvFaceAttribute(String modelPath) {
    }

    public CvAttributeResult attribute(Bitmap image, CvFace face) {
        return attribute(CvFaceLibrary.gray(image), image.getWidth(), face);
    }

    public CvAttributeResult attribute(byte[] data, int format, int width, int height, int stride, CvFace face) {
        return attribute(CvFaceLibrary.gray(data, format, width, height, stride), width, face);
    }

    private CvAttributeResult attribute(int[] gray, int width, CvFace face) {
        CvAttributeResult result = new CvAttributeResult();
        CvFaceLibrary.attribute(gray, width, face.mCvFaceRect, result.getAttribute(), result.getEmotion());
        return result;
    }
}
