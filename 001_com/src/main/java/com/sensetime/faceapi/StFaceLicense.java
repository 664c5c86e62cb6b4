package com.sensetime.faceapi;

/**
 * License相关<br/>
 */
public class StFaceLicense {
    /**
     * 查询激活码
     * @param license 授权文件路径
     * @return 返回查询到的激活码
     * @exception StFaceException 异常
     */
    public static String getActivationCode(String license) throws StFaceException {
        // A one-element array is the native call's output slot for the status code.
        int[] resultCode = new int[1];

        String ret = StFaceLibrary.getActivationCode(license, resultCode);
        if (resultCode[0] != 0) {
            throw new StFaceException(resultCode[0]);
        }
        return ret;
    }

    /**
     * 离线激活
     * @param license 授权文件路径
     * @return 返回离线激活结果，见StResult中的常量
     */
    public static int activate(String license){
        // Unlike getActivationCode, activate and initLicense throw nothing on failure; the caller
        // must compare the returned code.
        return StFaceLibrary.activate(license);
    }

    /**
     * 初始化License检查
     * @param license 授权文件路径
     * @return 返回授权检查结果，见StResult中的常量
     */
    public static int initLicense(String license){
        return StFaceLibrary.initLicense(license);
    }
}
