/*
 * Stand-in for the maker's GM keystore, which can't be had here: a BouncyCastle BKS keystore.
 */
package com.talvazo.enterprise.gmssl;

import java.security.GeneralSecurityException;
import java.security.KeyStore;

public class GMKeyStore {

    public static KeyStore getInstance() {
        try {
            return KeyStore.getInstance("BKS", BouncyCastle.provider());
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
