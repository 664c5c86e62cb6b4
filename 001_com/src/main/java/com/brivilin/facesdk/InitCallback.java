/*
 * Reports the result of an initialization step: either success, or failure with an integer code.
 */
package com.brivilin.facesdk;

public interface InitCallback {
    public void onSucceed();

    public void onFailed(int code);
}
