package com.sensetime.atsha204a;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the crypto chip: a blank chip whose zones read as zero bytes (hex); its signature check always refuses.
 */
@Implements(Atsha204aHelper.class)
public class ShadowAtsha204aHelper {
    private static String zeros(int bytes) {
        return new String(new char[bytes * 2]).replace('\0', '0');
    }

    @Implementation
    protected static String readConfig() {
        return zeros(88);
    }

    @Implementation
    protected static String readOTP() {
        return zeros(64);
    }

    @Implementation
    protected static String readSN() {
        return zeros(9);
    }

    @Implementation
    protected static String getProductInfo() {
        return "stand-in";
    }

    @Implementation
    protected static String getVersionInfo() {
        return "0";
    }

    @Implementation
    protected static boolean authorizationCheck() {
        return false;
    }
}
