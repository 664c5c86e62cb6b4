package com.sensetime.ad.core;

import com.sensetime.faceapi.StFaceException;

// Stand-in for the missing vendor liveness model: the engine only creates it.
public class StFaceLiveness {

    public StFaceLiveness(String livenessModel, String detectModel) throws StFaceException {
        if (livenessModel == null || detectModel == null) {
            throw new StFaceException(-1);
        }
    }
}
