/*
 * Stand-in for the maker's GM key pair generator, which can't be had here: BouncyCastle's EC key
 * pair generator.
 */
package com.talvazo.enterprise.gmssl;

import java.security.GeneralSecurityException;
import java.security.KeyPairGenerator;

public class GMKeyPairGenerator {

    public static KeyPairGenerator getInstance() {
        try {
            return KeyPairGenerator.getInstance("EC", BouncyCastle.provider());
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
