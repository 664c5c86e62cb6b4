package com.brivilin.deviceauth;

import java.util.Base64;

/**
 * Base64 text (standard alphabet, padded, one line) of bytes.
 */
public class AiBase64Utils {

    public static String encode(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }
}
