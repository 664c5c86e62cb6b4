package com.cv.faceapi;

/** Stand-in for the cv SDK's handle base: a native handle, a status slot and a reusable BGRA buffer. */
public abstract class CvFaceHandleBase {
    protected long nativeHandle;
    protected int[] resultCodes = new int[1];
    private byte[] buffer;

    protected byte[] obtainBuffer(int width, int height) {
        if (buffer == null || buffer.length != width * height * 4) buffer = new byte[width * height * 4];
        return buffer;
    }

    protected void checkResultCode(int code) {
        if (code != ResultCode.CV_OK.getResultCode()) throw new RuntimeException("Calling native method failed! ResultCode : " + code);
    }

    protected abstract void destroyHandle();
}
