package com.sensetime.ad.core;

import com.sensetime.faceapi.StFaceException;

// Stand-in for the missing vendor image-quality model: the engine only creates and releases it.
public class StFaceImage {

    public StFaceImage(String detectModel) throws StFaceException {
        if (detectModel == null) {
            throw new StFaceException(-1);
        }
    }

    public void release() {
    }
}
