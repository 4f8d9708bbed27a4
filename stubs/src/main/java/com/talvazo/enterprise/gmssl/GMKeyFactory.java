/*
 * Stand-in for the maker's GM key factory, which can't be had here: BouncyCastle's EC key factory.
 */
package com.talvazo.enterprise.gmssl;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;

public class GMKeyFactory {

    public static KeyFactory getInstance() {
        try {
            return KeyFactory.getInstance("EC", BouncyCastle.provider());
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
