package com.brivilin.deviceauth;

import java.security.GeneralSecurityException;

/**
 * Decrypting a licence file needs the maker's RSA public key, which the project does not hold, and
 * none is made: decryptByPublicKey always fails, so Auth refuses every licence file.
 */
public class RSAUtils {

    public static String decryptByPublicKey(byte[] data) throws Exception {
        throw new GeneralSecurityException("no RSA public key for licence files");
    }
}
