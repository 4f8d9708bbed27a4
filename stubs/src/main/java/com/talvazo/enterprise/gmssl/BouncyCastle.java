/*
 * Stand-in for the maker's GM crypto provider, which can't be had here. It hands every request on
 * to BouncyCastle and registers it with java.security.Security on first use.
 */
package com.talvazo.enterprise.gmssl;

import java.security.Provider;
import java.security.Security;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

final class BouncyCastle {

    private BouncyCastle() {
    }

    static synchronized Provider provider() {
        Provider provider = Security.getProvider(BouncyCastleProvider.PROVIDER_NAME);
        if (provider == null) {
            provider = new BouncyCastleProvider();
            Security.addProvider(provider);
        }
        return provider;
    }
}
