package com.cv.faceapi;

import android.graphics.Bitmap;

/** Stand-in for the cv SDK's still-image detector (CvFaceLibrary.detect; IDs are the face's index). */
public class CvFaceDetector {
    public CvFaceDetector(int config) {
    }

    public CvFace[] detect(Bitmap image) {
        return CvFaceLibrary.detect(CvFaceLibrary.gray(image), image.getWidth(), image.getHeight());
    }

    public CvFace[] detect(byte[] data, int format, int width, int height, int stride, int orientation) {
        return CvFaceLibrary.detect(CvFaceLibrary.gray(data, format, width, height, stride), width, height);
    }
}
