/*
 * Bundles two native handle values with the result code of one call. The constructor takes the
 * handles first and the code last, and the getters return the public fields unchanged.
 */
package com.brivilin.mipsfacesdk;

public class mipsHandleResult {
    public int mResultCode;
    public long mHandle;
    public long mHandle2;

    public mipsHandleResult(long handle, long handle2, int resultcode){
        mResultCode = resultcode;
        mHandle = handle;
        mHandle2 = handle2;
    }

    public int getResultCode()
    {
        return mResultCode;
    }

    public long getHandle() {
        return mHandle;
    }
    public long getHandle2() {
        return mHandle2;
    }
}
