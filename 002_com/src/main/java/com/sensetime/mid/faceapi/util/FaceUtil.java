/*
 * Asks native code for a face's orientation code and maps it through
 * FaceOrientation.nativeToOrientation, which throws for codes outside 0–3.
 */
package com.sensetime.mid.faceapi.util;

import com.sensetime.mid.faceapi.FaceLibrary;
import com.sensetime.mid.faceapi.model.FaceInfo;
import com.sensetime.mid.faceapi.model.FaceOrientation;

public class FaceUtil {
    public static FaceOrientation getFaceOrientation(FaceInfo faceInfo){
        int faceOrientation = FaceLibrary.midJudgeFaceOrientation(faceInfo);
        return FaceOrientation.nativeToOrientation(faceOrientation);
    }
}
