/*
 * Estimates head pose from a detected face's landmark points, using a native pose handle created
 * at construction and freed by release.
 */
package com.sensetime.mid.faceapi;

import android.graphics.PointF;

import com.sensetime.mid.faceapi.model.FaceInfo;
import com.sensetime.mid.faceapi.model.FacePose;

public class FacePoseDetect extends FaceHandleBase{
    public FacePoseDetect(){
        handle = FaceLibrary.midFaceCreatePoseDetector();
    }

    public FacePose detect(FaceInfo info){
        if(info==null){
            return null;
        }
        PointF[] points = info.facePoints;
        // Missing or empty landmarks return null without calling native code.
        if(points==null||points.length<=0){
            return null;
        }
        return FaceLibrary.midFacePoseDetect(handle,points);
    }

    @Override
    protected void destroyHandle() {
        FaceLibrary.midFaceDestroyPoseDetector(handle);
    }
}
