/*
 * Mutable holder for the data needed to issue a certificate: validity, subject key pair, subject
 * name and the issuing certificate. RootCA fills the key pair and name from a keystore. No values
 * are checked or derived here.
 */
package com.talvazo.enterprise.cert.bean;

import org.bouncycastle.asn1.x500.X500Name;

import java.security.KeyPair;

public class X509Cert {

    //cert validity
    private long certExpire;

    //subject key pair
    private KeyPair keyPair;

    //subject distinguished name
    private X500Name dname;

    //the parent certificate of this certificate
    private X509Cert rootCert;


    public long getCertExpire() {
        return certExpire;
    }

    public void setCertExpire(long certExpire) {
        this.certExpire = certExpire;
    }

    public KeyPair getKeypair() {
        return keyPair;
    }

    public void setKeypair(KeyPair subKP) {
        this.keyPair = subKP;
    }

    public X500Name getDname() {
        return dname;
    }

    public void setDname(X500Name subject) {
        this.dname = subject;
    }

    public X509Cert getRootCert() {
        return rootCert;
    }

    /**
     * Linking each certificate to its issuer's X509Cert lets the issuer's key pair and name be
     * reached from the subject.
     */
    public void setRootCert(X509Cert rootCert) {
        this.rootCert = rootCert;
    }
}
