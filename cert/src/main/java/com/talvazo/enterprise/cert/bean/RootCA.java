/*
 * Loads the bundled root.bks keystore from the classpath with GMKeyStore inside the constructor.
 * From the entry under the root alias it takes the certificate and the private key, and pairs the
 * key with the certificate's public key. It also sets the subject name, so the inherited key pair
 * and dname describe the root. Any failure during loading is wrapped in a CommandException.
 */
package com.talvazo.enterprise.cert.bean;

import com.talvazo.enterprise.cert.Constants;
import com.talvazo.enterprise.cert.exception.CommandException;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import com.talvazo.enterprise.gmssl.GMKeyStore;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

public class RootCA extends X509Cert {

    private Certificate certificate;

    public Certificate getCertificate() {
        return certificate;
    }

    public void setCertificate(Certificate certificate) {
        this.certificate = certificate;
    }

    public RootCA(){
        KeyStore keyStore = GMKeyStore.getInstance();


        InputStream is = null;
        try {
            is = RootCA.class.getClassLoader().getResourceAsStream(Constants.ROOT_FILE_NAME);
            keyStore.load(is, Constants.ROOT_PASS.toCharArray());

            // 取私钥
            X509Certificate x509Certificate = (X509Certificate) keyStore.getCertificateChain(Constants.ROOT_ALIAS)[0];
            PrivateKey privateKey = (PrivateKey) keyStore.getKey(Constants.ROOT_ALIAS, Constants.ROOT_PASS.toCharArray());

            //获取公钥
            PublicKey publicKey = x509Certificate.getPublicKey();

            this.certificate = x509Certificate;
            this.setKeypair(new KeyPair(publicKey, privateKey));
            // The subject DN string is reparsed with BCStyle so the name is held as a Bouncy
            // Castle X500Name.
            this.setDname(new X500Name(BCStyle.INSTANCE, x509Certificate.getSubjectDN().toString()));
        }
        catch (Exception e){
            throw new CommandException("Default rootCA initialization failed!", e);
        }
        finally {
            // A close failure is ignored because the keys and certificate are already read into
            // memory.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e){

                }
            }
        }


    }




}
