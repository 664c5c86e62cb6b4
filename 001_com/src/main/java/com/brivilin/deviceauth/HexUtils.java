package com.brivilin.deviceauth;

/**
 * Hex text of bytes, two lower-case digits per byte, no separators.
 */
public class HexUtils {

    public static String toHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            hex.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return hex.toString();
    }
}
