/*
 * Static helpers for the keystore tool that write PEM-style Base64 text, build SM2 certificate
 * requests, choose key-usage bits for new certificates, and read and write X.509 certificates
 * through the GM certificate factory. BESKeyStoreInitializer calls each of them, and every I/O or
 * encoding failure is wrapped in a CommandException.
 */
package com.talvazo.enterprise.cert;

import com.talvazo.enterprise.cert.cipher.Sm2PublicKey;
import com.talvazo.enterprise.cert.exception.CommandException;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPublicKey;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.PKCS10CertificationRequestBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.bouncycastle.util.encoders.Base64Encoder;
import com.talvazo.enterprise.gmssl.GMCertificateFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.KeyPair;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

public class CertUtil {

	private static final int BASE64_LINE_LENGTH = 64;
	private static final String CERT_FILE_SUFFIX = ".cer";

	/**
	 * Wraps the Base64 text between the head and end lines; a null exportPath prints the result to
	 * standard output, and otherwise the file is overwritten.
	 */
	public static void outBase64(String head, String end, byte[] bytes, String exportPath) {
		Base64Encoder base64Encoder = new Base64Encoder();
		// The initial capacity is only a size hint, since Base64 output is about four thirds of
		// the input length.
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream(bytes.length * 2);
		try {
			base64Encoder.encode(bytes, 0, bytes.length, outputStream);
		} catch (IOException ioEx) {
			throw new CommandException("Failed to encode base64 data: " + exportPath, ioEx);
		}

		String base64Data = outputStream.toString();
		int dataLength = base64Data.length();

		StringBuilder result = new StringBuilder();
		result.append(head);
		int startIndex = 0;
		int endIndex = startIndex + BASE64_LINE_LENGTH;
		String oneLineString;
		// Splits the text into 64-character lines with CRLF endings; for example, 100 characters
		// give lines of 64 and 36, while exactly 64 stay on one line because the loop needs
		// endIndex < dataLength.
		while (endIndex < dataLength) {
			oneLineString = base64Data.substring(startIndex, endIndex);
			startIndex = endIndex;
			endIndex = startIndex + BASE64_LINE_LENGTH;
			result.append(oneLineString);
			result.append("\r\n");
		}
		// The last, possibly shorter, line is always written; empty input leaves a blank line
		// between the head and end lines.
		result.append(base64Data.substring(startIndex, dataLength));
		result.append("\r\n");
		result.append(end);

		if (exportPath == null) {
			System.out.println(result);
		} else {
			FileOutputStream fos = null;
			try {
				fos = new FileOutputStream(new File(exportPath));
				fos.write(result.toString().getBytes());
				fos.flush();
			} catch (IOException e) {
				throw new CommandException("Failed to store base64 file: " + exportPath, e);
			} finally {
				if (fos != null) {
					try {
						fos.close();
					} catch (IOException e) {
						// silence
					}
				}
			}
		}
	}

	/**
	 * 生成CSR证书
	 *
	 * @param keyPair    密钥对对象
	 * @param x500       DNAME名称对象
	 * @throws OperatorCreationException
	 */
	public static PKCS10CertificationRequest createCSR(KeyPair keyPair, X500Name x500)
			throws OperatorCreationException {
		// The public key must be a BCECPublicKey, as produced by the SM2 key pair generation or
		// the GM keystore, or this cast throws.
		Sm2PublicKey sm2SubPub = new Sm2PublicKey(keyPair.getPublic().getAlgorithm(), (BCECPublicKey) keyPair.getPublic());
		PKCS10CertificationRequestBuilder csrBuilder = new JcaPKCS10CertificationRequestBuilder(x500, sm2SubPub);
		// The request is signed with the private key from the same pair, using
		// Constants.GM_SIGNATURE_ALGORITHM.
		ContentSigner signerBuilder = new JcaContentSignerBuilder(Constants.GM_SIGNATURE_ALGORITHM).build(keyPair.getPrivate());
		return csrBuilder.build(signerBuilder);
	}

	public static Certificate createX509Certificate(String certType, Sm2X509CertMaker certMaker) {
		KeyUsage keyUsage = null;
		// "root" gets signing, encipherment, key agreement and certificate and CRL signing bits;
		// "sign" gets signature and non-repudiation; "encry" gets encipherment and key agreement;
		// any other value passes a null KeyUsage to the maker.
		if (certType.equals("root")) {
			keyUsage = new KeyUsage(KeyUsage.cRLSign | KeyUsage.digitalSignature | KeyUsage.dataEncipherment
					| KeyUsage.keyCertSign | KeyUsage.keyAgreement | KeyUsage.keyEncipherment
					| KeyUsage.nonRepudiation);
		} else if (certType.equals("sign")) {
			keyUsage = new KeyUsage(KeyUsage.digitalSignature | KeyUsage.nonRepudiation);
		} else if (certType.equals("encry")) {
			keyUsage = new KeyUsage(KeyUsage.dataEncipherment | KeyUsage.keyAgreement | KeyUsage.keyEncipherment);
		}
		return certMaker.makeCertificate(keyUsage);
	}

	public static Map<String, X509Certificate> loadCertificateChain(String certChainFolder) {
		Map<String, X509Certificate> result = new HashMap<String, X509Certificate>();
		// listFiles returns null when the path is not a directory or cannot be read.
		File[] certs = new File(certChainFolder).listFiles();
		if (certs == null) {
			throw new CommandException("Not a certificate chain folder: " + certChainFolder);
		}
		for (File file : certs) {
			String fileName = file.getName();
			// Only exact ".cer" or ".CER" endings count, so a name such as "a.Cer" is skipped;
			// keys are bare file names.
			if (fileName.endsWith(CERT_FILE_SUFFIX) || fileName.endsWith(CERT_FILE_SUFFIX.toUpperCase())) {
				result.put(fileName, loadCertificate(file));
			}
		}
		return result;
	}

	public static X509Certificate loadCertificate(File f) {
		FileInputStream fis = null;
		X509Certificate cert = null;
		CertificateFactory certificateFactory = GMCertificateFactory.getInstance();
		try {
			fis = new FileInputStream(f);
			// Only the first certificate in the stream is parsed.
			cert = (X509Certificate) certificateFactory.generateCertificate(fis);
		} catch (Exception e) {
			throw new CommandException("Failed to load certifacate: " + f.getAbsolutePath(), e);
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					// silence
				}
			}
		}
		return cert;
	}

	public static void outCertificate(String path, X509Certificate x509Certificate) {
		FileOutputStream certOutputStream = null;
		try {
			certOutputStream = new FileOutputStream(new File(path));
			// Writes the DER encoding and overwrites any existing file at the path.
			certOutputStream.write(x509Certificate.getEncoded());
		} catch (Exception e) {
			throw new CommandException("Failed to store certificates!", e);
		} finally {
			if (certOutputStream != null) {
				try {
					certOutputStream.close();
				} catch (IOException e) {
					// silence
				}
			}
		}
	}

}
