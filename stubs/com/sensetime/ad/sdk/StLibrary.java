package com.sensetime.ad.sdk;

import com.sensetime.faceapi.StResult;

// Stand-in for the missing vendor licence library: the licence check always refuses.
public class StLibrary {

    private static int clipperI2CBusNum = 0;

    public static void setClipperI2CBusNum(int busNum) {
        clipperI2CBusNum = busNum;
    }

    /** Always refuses: no licence or licence chip is checked here. */
    public static int checkLicenseWithClipper(String product, String license) {
        return StResult.LICENSE_REFUSED;
    }
}
