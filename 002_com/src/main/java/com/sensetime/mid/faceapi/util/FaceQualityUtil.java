/*
 * Passes an image, its width, height, widthStep, pixel format code and a FacePose to native code
 * and returns the float quality score.
 */
package com.sensetime.mid.faceapi.util;

import com.sensetime.mid.faceapi.FaceLibrary;
import com.sensetime.mid.faceapi.model.FacePose;
import com.sensetime.mid.faceapi.model.MidPixelFormat;

public class FaceQualityUtil {
    public static float getQuality(byte[] image, MidPixelFormat fmt, int width, int height, int widthStep, FacePose facePose){
        return FaceLibrary.midFaceGetQuality(image, width, height, widthStep, fmt.getValue(), facePose);
    }
}
