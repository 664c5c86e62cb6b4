package com.sensetime.ad.core;

import com.sensetime.faceapi.StFace;
import com.sensetime.faceapi.StFaceDetector;
import com.sensetime.faceapi.StFaceException;

// Stand-in for the missing vendor detector: detects through com.sensetime.faceapi's StFaceDetector
// (whose stand-in finds a face as a region of pixels that differ from the background).
public class StFaceDetect {

    private final StFaceDetector detector;

    public StFaceDetect(String detectorModel, String detectModel, String alignModel, int config) throws StFaceException {
        detector = new StFaceDetector(detectorModel, config);
    }

    public StFace[] detect(byte[] image, int format, int width, int height, int orientation) throws StFaceException {
        return detector.detect(image, format, width, height, stride(format, width), orientation);
    }

    /** Bytes per row: 3 per pixel for BGR888 (5), 4 for BGRA8888 (4), 1 for the Y plane of NV21 (3). */
    static int stride(int format, int width) {
        return format == 5 ? 3 * width : format == 4 ? 4 * width : width;
    }

    public void release() {
        detector.release();
    }
}
