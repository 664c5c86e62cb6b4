/*
 * Tracks faces across successive frames through a native tracker handle created at construction.
 * track passes each frame's bytes, format, size, stride and orientation to native code and throws
 * if the status is not OK. The setters tune the detect interval, face count limit and threshold,
 * and their returned status codes go through checkResult. reset clears the tracked faces so the
 * next track acts as a first call. The setters and reset log an error and return when the handle
 * is zero, as it is after release.
 */
package com.sensetime.mid.faceapi;

import android.util.Log;

import com.sensetime.mid.faceapi.model.FaceInfo;
import com.sensetime.mid.faceapi.model.FaceOrientation;
import com.sensetime.mid.faceapi.model.MidPixelFormat;

public class FaceTrack  extends FaceHandleBase{
    private static final String TAG = "FaceTrack";
    private static final boolean DEBUG = true;

    public FaceTrack(){
        handle = FaceLibrary.midFaceCreateTrackerModelInline();
    }

    /**
     * @param data user data
     * @param format data format
     * @param width width
     * @param height height
     * @param stride row stride in bytes
     * @param orientation user FaceInfo direction
     * @return FaceInfo[]
     */
    public FaceInfo[] track(byte[] data,
                               MidPixelFormat format,
                               int width,
                               int height,
                               int stride,
                               FaceOrientation orientation){
        // The handle keeps tracked faces between calls, as reset's description shows, so each
        // result depends on the frames passed before it.
        FaceInfo[] infos = FaceLibrary.midFaceTrackBytes(
                handle,data,format.getValue(),width,
                height,stride,orientation.getValue(), resultCode);
        checkLastResult();
        return infos;
    }

    /**
     * 设置track的校验间隔
     * @param interval 间隔大小
     */
    public void setFaceTrackInterval(int interval){
        if(!isInitialized()){
            Log.e(TAG,"setFaceLimit Handle not Initialized");
            return;
        }
        // The native setter returns a status code, which is checked the same way as resultCode.
        checkResult(FaceLibrary.midFaceTrackSetDetectInterval(handle,interval));
    }

    public int getFaceTrackInterval(){
        return FaceLibrary.midFaceTrackGetDetectInterval(handle);
    }

    public void setFaceLimit(int limit){
        if(!isInitialized()){
            Log.e(TAG,"setFaceLimit Handle not Initialized");
            return;
        }
        // A zero or negative limit becomes 32, so setFaceLimit(0) asks the tracker for up to 32
        // faces.
        if(limit<=0){limit = 32;}
        checkResult(FaceLibrary.midFaceTrackSetDetectFaceCntLimit(handle,limit));
    }

    public int getFaceLimit(){
        return FaceLibrary.midFaceTrackGetDetectFaceCntLimit(handle);
    }

    public void setTrackThreshold(float threshold){
        if(!isInitialized()){
            Log.e(TAG,"setFaceLimit Handle not Initialized");
            return;
        }
        checkResult(FaceLibrary.midFaceTrackSetThreshold(handle,threshold));
    }

    public float getTrackThreshold(){
        return FaceLibrary.midFaceTrackGetThreshold(handle);
    }

    /**
     * 重置track模块.
     * 重置track模块，清空之前的tracked face
     * 再次调用track，即为首次调用，此时会执行人脸检测，并在检测到人脸后立即返回结果
     */
    public void reset(){
        if(!isInitialized()){
            Log.e(TAG,"reset Handle not Initialized");
            return;
        }
        // After this call, the next track detects faces afresh and returns as soon as it finds
        // them.
        FaceLibrary.midFaceResetTracker(handle);
    }

    @Override
    protected void destroyHandle() {
        FaceLibrary.midFaceDestroyTracker(handle);
    }
    
}
