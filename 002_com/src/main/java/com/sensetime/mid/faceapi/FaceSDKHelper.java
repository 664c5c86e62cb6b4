/*
 * Static license entry points that forward to the native library. The one-argument initLicense
 * supplies no server address.
 */
package com.sensetime.mid.faceapi;

import android.text.TextUtils;

public class FaceSDKHelper {

    public static String activateLicense(String activateUrl) {
        return FaceLibrary.activateLicense(activateUrl);
    }

    public static int initLicense(String licensePath){
        return initLicense(licensePath,null);
    }

    /**
     * 校验之前检查是否已经加载license
     * @param licensePath license存储路径
     * @param authorizeServerAddr NULL
     * @return 0表示成功,其他都是失败
     */
    public static int initLicense(String licensePath, String authorizeServerAddr){
        // TextUtils.isEmpty is true for both null and "", so native code gets either null or a
        // non-empty address.
        if(TextUtils.isEmpty(authorizeServerAddr)){
            return FaceLibrary.initLicense(licensePath, null);
        }
        return FaceLibrary.initLicense(licensePath, authorizeServerAddr);
    }


}
