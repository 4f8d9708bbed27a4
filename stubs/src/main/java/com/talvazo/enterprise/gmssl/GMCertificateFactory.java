/*
 * Stand-in for the maker's GM certificate factory, which can't be had here: BouncyCastle's X.509
 * factory.
 */
package com.talvazo.enterprise.gmssl;

import java.security.GeneralSecurityException;
import java.security.cert.CertificateFactory;

public class GMCertificateFactory {

    public static CertificateFactory getInstance() {
        try {
            return CertificateFactory.getInstance("X.509", BouncyCastle.provider());
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
