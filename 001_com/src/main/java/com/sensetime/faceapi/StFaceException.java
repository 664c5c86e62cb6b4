package com.sensetime.faceapi;

/**
 * SDK运行时的异常类
 */
public class StFaceException extends Exception {

    private int mResultCode;
    /**
     * FaceSDK Exception类的构造方法
     * @param resultCode 具体错误码
     */
    public StFaceException(int resultCode) {
        // No message is passed to super; getMessage and getLocalizedMessage look up text from the
        // code on each call.
        super();
        mResultCode = resultCode;
    }

    /**
     * 获取错误码
     * @return 返回错误码
     */
    public int getResultCode() {
        return mResultCode;
    }

    /**
     * 获取错误信息
     * @return 返回错误信息
     */
    @Override
    public String getMessage() {
        return StResult.getErrorInfo(mResultCode);
    }

    /**
     * 获取错误描述
     * @return 返回错误信息
     */
    @Override
    public String getLocalizedMessage() {
        // Takes its text from StResult.getCNErrorInfo, while getMessage uses getErrorInfo, so the
        // two can differ.
        return StResult.getCNErrorInfo(mResultCode);
    }
}
