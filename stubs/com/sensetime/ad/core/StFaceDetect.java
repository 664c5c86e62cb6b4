package com.sensetime.ad.core;

import com.sensetime.faceapi.StFace;
import com.sensetime.faceapi.StFaceException;

// Stand-in for the missing vendor detector: finds the face from the image's pixels (StImagePixels).
public class StFaceDetect {

    public StFaceDetect(String detectorModel, String detectModel, String alignModel, int config) throws StFaceException {
        if (detectorModel == null || detectModel == null || alignModel == null) {
            throw new StFaceException(-1);
        }
    }

    /** The orientation is not used: faces are found in the image as given. */
    public StFace[] detect(byte[] image, int format, int width, int height, int orientation) throws StFaceException {
        return StImagePixels.faces(image, format, width, height, 0);
    }

    public void release() {
    }
}
