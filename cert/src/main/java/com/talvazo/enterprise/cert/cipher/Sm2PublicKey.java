package com.talvazo.enterprise.cert.cipher;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;
import org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPublicKey;

import java.io.IOException;
import java.security.PublicKey;

/**
 * The SM2 form of an EC public key: its X.509 encoding names the sm2p256v1 curve with the key's
 * point, where a key made on Sm2Util's hand-built curve would spell out every curve parameter.
 */
public class Sm2PublicKey implements PublicKey {

	private final String algorithm;

	private final BCECPublicKey key;

	public Sm2PublicKey(String algorithm, BCECPublicKey key) {
		this.algorithm = algorithm;
		this.key = key;
	}

	@Override
	public String getAlgorithm() {
		return algorithm;
	}

	@Override
	public String getFormat() {
		return "X.509";
	}

	@Override
	public byte[] getEncoded() {
		AlgorithmIdentifier id = new AlgorithmIdentifier(X9ObjectIdentifiers.id_ecPublicKey, GMObjectIdentifiers.sm2p256v1);
		try {
			return new SubjectPublicKeyInfo(id, key.getQ().getEncoded(false)).getEncoded(ASN1Encoding.DER);
		} catch (IOException e) {
			return null;
		}
	}
}
