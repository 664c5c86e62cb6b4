package com.sensetime.atsha204a;

public class Atsha204aHelper {
    static {
        // Loading happens once, when the class is first used; every native method in this class
        // depends on this library.
        System.loadLibrary("jni_cvface_api");
    }

    /**
     * 获取当前的芯片配置
     * @return 配置信息
     */
    public static native String readConfig();

    public static native String readOTP();
    /**
     * 获取当前的芯片唯一序列号
     * @return 序列号
     */
    public static native String readSN();

    /**
     * 获取产品信息
     * @return 产品信息
     */
    public static native String getProductInfo();

    /**
     * 获取当前的版本号
     * @return 版本号
     */
    public static native String getVersionInfo();

    /**
     * 校验芯片签名
     * @return true表示通过校验
     */
    public static native boolean authorizationCheck();

}
