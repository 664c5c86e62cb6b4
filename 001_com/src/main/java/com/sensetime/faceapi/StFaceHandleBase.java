/*
 * Base for the native-handle wrappers. Subclasses store the handle in mFaceHandle and pass the
 * one-element mResultCode array to native calls as an out-parameter. They then call
 * checkResultCode, which throws StFaceException for any non-zero code.
 */
package com.sensetime.faceapi;

/**
 * SDK接口抽象类
 */
public abstract class StFaceHandleBase {
    /**
     * SDK 【对外接口】执行结果,所有SDK功能函数都需要对这个字段进行赋值并处理其值.
     */
    protected int[] mResultCode = new int[1];
    /**
     * SDK Handle(句柄);初始化后会获得此SDK 【对外接口】的 【唯一标识】,后续所有操作均需要此句柄.
     */
    protected long mFaceHandle = 0;

    @Override
    protected void finalize() throws Throwable {
        release();
    }

    /**
     * 清空资源,当不需要算法SDK时请调用此函数
     */
    public void release() {
        // Zeroing the handle after releaseHandle makes release, and the finalize call to it, run
        // the subclass cleanup at most once.
        if(mFaceHandle == 0)
            return;

        releaseHandle();
        mFaceHandle = 0;
    }

    /**
     * 释放句柄
     */
    protected abstract void releaseHandle();

    /**
     * 检查执行结果
     * @param code 错误码
     * @throws StFaceException 异常
     */
    protected void checkResultCode(int code) throws StFaceException {
        if (code != 0)
            throw new StFaceException(code);
    }

    /**
     * 检查执行结果
     * @throws StFaceException
     */
    protected void checkResultCode() throws StFaceException {
        checkResultCode(mResultCode[0]);
    }
}
