/*
 * Builds and signs one X.509 certificate from the subject's key pair and name. The issuer name and
 * the signing private key come from the subject's root certificate, and the certificate gets a
 * random serial, a validity window starting now, a critical basic-constraints extension and an
 * optional critical key usage. The encoded result is parsed again through GMCertificateFactory
 * before it is returned, and any failure along the way comes out as a CommandException.
 */
package com.talvazo.enterprise.cert;

import com.talvazo.enterprise.cert.bean.X509Cert;
import com.talvazo.enterprise.cert.cipher.Sm2PublicKey;
import com.talvazo.enterprise.cert.exception.CommandException;
import com.talvazo.enterprise.gmssl.GMCertificateFactory;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPublicKey;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Date;

/**
 * Issues a certificate for the subject's public key, signed by the subject's root certificate
 * (the RootCA, which holds the root key pair and name) with SM3WITHSM2.
 */
public class Sm2X509CertMaker {

	private final X509Cert subject;

	/**
	 * Becomes the CA flag in basic constraints; with false the issued certificate reports -1 from
	 * getBasicConstraints.
	 */
	private final boolean isCA;

	public Sm2X509CertMaker(X509Cert subject, boolean isCA) {
		this.subject = subject;
		this.isCA = isCA;
	}

	/**
	 * Valid from now for the subject's certExpire milliseconds. A null keyUsage adds no key usage
	 * extension.
	 */
	public X509Certificate makeCertificate(KeyUsage keyUsage) {
		try {
			X509Cert issuer = subject.getRootCert();
			PublicKey publicKey = subject.getKeypair().getPublic();
			Date notBefore = new Date();
			// certExpire is in milliseconds, so ten days adds 864,000,000 to the current time.
			Date notAfter = new Date(notBefore.getTime() + subject.getCertExpire());
			// The serial is a non-negative random number below 2^64. The subject key must be a
			// BCECPublicKey; any other type fails the cast and surfaces as the CommandException
			// below.
			X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(issuer.getDname(),
					new BigInteger(64, new SecureRandom()), notBefore, notAfter, subject.getDname(),
					new Sm2PublicKey(publicKey.getAlgorithm(), (BCECPublicKey) publicKey));
			builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(isCA));
			if (keyUsage != null) {
				builder.addExtension(Extension.keyUsage, true, keyUsage);
			}
			ContentSigner signer = new JcaContentSignerBuilder(Constants.GM_SIGNATURE_ALGORITHM)
					.build(issuer.getKeypair().getPrivate());
			byte[] encoded = builder.build(signer).getEncoded();
			// Parsing the DER bytes again makes the returned object come from GMCertificateFactory
			// rather than from the builder's holder.
			return (X509Certificate) GMCertificateFactory.getInstance().generateCertificate(new ByteArrayInputStream(encoded));
		} catch (Exception e) {
			throw new CommandException("Failed to make certificate!", e);
		}
	}
}
