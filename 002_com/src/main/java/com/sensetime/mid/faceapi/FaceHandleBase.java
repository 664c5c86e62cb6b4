/*
 * Base for wrappers that own a native handle. Subclasses set handle in their constructor and pass
 * the one-element resultCode array to native calls as an out-parameter. checkResult turns any
 * non-OK code into a RuntimeException. release frees the handle and zeroes it, so a second call
 * does nothing.
 */
package com.sensetime.mid.faceapi;

import com.cv.faceapi.ResultCode;

public abstract class FaceHandleBase {
    protected long handle;
    protected byte[] buffer;
    protected int[] resultCode = new int[1];

    protected boolean isInitialized(){
        return handle!=0;
    }

    protected abstract void destroyHandle();

    protected void checkResult(int result){
        if(result!=ResultCode.CV_OK.getResultCode()){
            throw new RuntimeException("Calling native method failed!"+
                    " ResultCode : "+result+" Reason : "+ ResultCode.getDescription(result));
        }
    }

    protected void checkLastResult(){
        checkResult(resultCode[0]);
    }

    /**
     * Reallocates only when the size changes. For example, 640x480 needs 921600 bytes at 3 per
     * pixel.
     */
    protected byte[] getBuffer(int width,int height){
        int length = width*height*3;
        if(buffer == null||buffer.length != length){
            buffer = new byte[length];
        }
        return buffer;
    }

    protected void releaseSilently(){
        release();
    }

    /** JNI 资源释放函数 */
    public void release(){
        if(handle == 0){
            return;
        }
        buffer = null;
        destroyHandle();
        handle = 0;
    }
}
