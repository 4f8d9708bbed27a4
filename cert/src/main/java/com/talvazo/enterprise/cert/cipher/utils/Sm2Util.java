/*
 * Defines the SM2 elliptic-curve domain values, namely the prime, the coefficients, the order, the
 * base-point coordinates and the cofactor, as named by the constants. From them it builds the
 * curve and base point once at class load. generateBCECKeyPair uses them to create key pairs
 * through GMKeyPairGenerator. convertPublicKey turns an ASN.1 SubjectPublicKeyInfo into a Bouncy
 * Castle EC public key through GMKeyFactory.
 */
package com.talvazo.enterprise.cert.cipher.utils;

import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPublicKey;
import org.bouncycastle.jce.spec.ECParameterSpec;
import org.bouncycastle.math.ec.ECCurve;
import org.bouncycastle.math.ec.ECPoint;
import com.talvazo.enterprise.gmssl.GMKeyFactory;
import com.talvazo.enterprise.gmssl.GMKeyPairGenerator;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

public class Sm2Util {

    public static final BigInteger SM2_ECC_P = new BigInteger("FFFFFFFEFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF00000000FFFFFFFFFFFFFFFF", 16);
    public static final BigInteger SM2_ECC_A = new BigInteger("FFFFFFFEFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF00000000FFFFFFFFFFFFFFFC", 16);
    public static final BigInteger SM2_ECC_B = new BigInteger("28E9FA9E9D9F5E344D5A9E4BCF6509A7F39789F515AB8F92DDBCBD414D940E93", 16);
    public static final BigInteger SM2_ECC_N = new BigInteger("FFFFFFFEFFFFFFFFFFFFFFFFFFFFFFFF7203DF6B21C6052B53BBF40939D54123", 16);
    public static final BigInteger SM2_ECC_GX = new BigInteger("32C4AE2C1F1981195F9904466A39C9948FE30BBFF2660BE1715A4589334C74C7", 16);
    public static final BigInteger SM2_ECC_GY = new BigInteger("BC3736A2F4F6779C59BDCEE36B692153D0A9877CC62A474002DF32E52139F0A0", 16);
    public static final BigInteger SM2_ECC_H = BigInteger.ONE;

    /**
     * The order and cofactor arguments are null here; both are instead supplied with the base
     * point in the ECParameterSpec built for key generation.
     */
    public static final ECCurve CURVE = new ECCurve.Fp(SM2_ECC_P, SM2_ECC_A, SM2_ECC_B, null, null);
    /**
     * The base point is built from its affine x and y coordinates on the curve above.
     */
    public static final ECPoint G_POINT = CURVE.createPoint(SM2_ECC_GX, SM2_ECC_GY);

    public static KeyPair generateBCECKeyPair() {

        KeyPairGenerator kpg = GMKeyPairGenerator.getInstance();
        // A new SecureRandom is created on each call, and the spec is rebuilt from the shared
        // curve and point.
        SecureRandom random = new SecureRandom();
        ECParameterSpec parameterSpec = new ECParameterSpec(CURVE, G_POINT, SM2_ECC_N, SM2_ECC_H);
        try {
            kpg.initialize(parameterSpec, random);
        } catch ( InvalidAlgorithmParameterException e) {
            // should never occur
        }

        // Each call returns a new, independent key pair from the generator initialized above.
        return kpg.generateKeyPair();
    }

    public static BCECPublicKey convertPublicKey(SubjectPublicKeyInfo subPubInfo)
            throws IOException, InvalidKeySpecException {
        // SubjectPublicKeyInfo in DER form is exactly the encoding X509EncodedKeySpec expects, so
        // the structure is re-encoded before being handed to the key factory.
        X509EncodedKeySpec eks = new X509EncodedKeySpec(subPubInfo.toASN1Primitive().getEncoded("DER"));
        KeyFactory kf = GMKeyFactory.getInstance();
        // The cast assumes GMKeyFactory yields a BCECPublicKey; any other key type throws
        // ClassCastException.
        return (BCECPublicKey) kf.generatePublic(eks);
    }

}
