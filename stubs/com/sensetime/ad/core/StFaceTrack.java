package com.sensetime.ad.core;

import com.sensetime.faceapi.StFace;
import com.sensetime.faceapi.StFaceException;

// Stand-in for the missing vendor tracker: tracks through com.sensetime.faceapi's StFaceTrack (whose
// stand-in finds faces from the frame's pixels and keeps an id while the boxes overlap).
public class StFaceTrack {

    private final com.sensetime.faceapi.StFaceTrack tracker;

    public StFaceTrack(String trackModel, String detectModel, String alignModel, int config) throws StFaceException {
        tracker = new com.sensetime.faceapi.StFaceTrack(trackModel, config);
    }

    public StFace[] track(byte[] frame, int format, int width, int height, int orientation) throws StFaceException {
        return tracker.track(frame, format, width, height, StFaceDetect.stride(format, width), orientation);
    }

    public void release() {
        tracker.release();
    }
}
