/*
 * Command-line tool that builds and inspects a GM keystore holding SM2 keys and certificates. main
 * calls init, which takes the command from the first "--name" token, lays the user's options over
 * defaults for required options, checks them against the command's required and optional lists,
 * and copies the values into fields of the same lower-cased name by reflection. execute then runs
 * one handler. Handlers that issue certificates or requests first call initX500Name to build
 * subX509 from dname and validity. They then either generate a fresh key pair or reuse the one
 * stored under keyAlias, and write to the keystore file, to certificate files or to standard
 * output.
 */
package com.talvazo.enterprise.cert;

import com.talvazo.enterprise.cert.bean.CommandModel;
import com.talvazo.enterprise.cert.bean.RootCA;
import com.talvazo.enterprise.cert.bean.X509Cert;
import com.talvazo.enterprise.cert.cipher.utils.Sm2Util;
import com.talvazo.enterprise.cert.exception.CommandException;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import com.talvazo.enterprise.gmssl.GMKeyStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BESKeyStoreInitializer {

	/**
	 * Path of the keystore file; getInitializedKeyStore reads it and storeKeyStore overwrites it.
	 */
	private String keyStore;

	private String keyStorePass;

	private String keyPass;

	private String keyAlias;

	/**
	 * Starts at the constant default; configParameters replaces it only when a non-blank --dname
	 * value is given.
	 */
	private String dname = Constants.KEYSTORE_DNAME;

	/**
	 * Number of days as text; initX500Name parses it with Long.parseLong, so a non-numeric value
	 * fails there.
	 */
	private String validity = Constants.KEYSTORE_VALIDITY;

	/**
	 * Built only by initX500Name, so every handler that calls setKeypair on it must run after that
	 * call, which execute arranges.
	 */
	private X509Cert subX509 = null;

	/**
	 * Bare file names inside the infile folder, matched exactly against the keys of
	 * loadCertificateChain, so they must include the ".cer" or ".CER" ending.
	 */
	private String signCertFileName;

	private String encryCertFileName;

	private String inFile;

	private String outFile;

	/**
	 * genCert accepts only the exact strings "sign" and "encry".
	 */
	private String certType;

	private CommandModel commandModel;

	/**
	 * Set when "--help" appears after the command; execute then prints that command's parameter
	 * info and runs nothing.
	 */
	private boolean isHelp;

	public static void main(String[] args) {
		try {
			BESKeyStoreInitializer keyStoreTool = new BESKeyStoreInitializer();
			keyStoreTool.init(args);
			keyStoreTool.execute();
		} catch (Exception e) {
			// Any failure, including a CommandException from option checks, is printed here and
			// main returns normally.
			e.printStackTrace();
		}
	}

	public void createKeyStore(KeyStoreTypeEnum type) {
		try {
			KeyStore outStore = GMKeyStore.getInstance();
			// Loading with a null stream creates an empty keystore, which must happen before
			// setKeyEntry can be called.
			outStore.load(null, null);
			Certificate[] certificates = null;
			// A null keystore tells genKeyPair to generate a new key pair instead of reading the
			// stored one.
			KeyPair subKP = this.genKeyPair(null);
			subX509.setKeypair(subKP);

			// The maker is asked for a CA certificate only when the type is ROOT_CA_KEYSTORE.
			Sm2X509CertMaker sm2X509CertMaker = new Sm2X509CertMaker(subX509, type.isCA());
			switch (type) {
				case ROOT_CA_KEYSTORE:
					certificates = new Certificate[]{CertUtil.createX509Certificate("root", sm2X509CertMaker)};
					break;
				case KEYPAIR_KEYSTORE:
					certificates = new Certificate[]{CertUtil.createX509Certificate("sign", sm2X509CertMaker)};
					break;
				case COMMON_KEYSTORE:
				default:
					// The sign and encry certificates both certify the same new key and are
					// followed by the root CA certificate, so this chain has three entries, and
					// exportCSR later refuses such a store.
					certificates = new Certificate[]{CertUtil.createX509Certificate("sign", sm2X509CertMaker),
							CertUtil.createX509Certificate("encry", sm2X509CertMaker), new RootCA().getCertificate()};
					break;
			}
			// The entry's private key is protected by keyPass, while storeKeyStore protects the
			// file as a whole with keyStorePass.
			outStore.setKeyEntry(keyAlias, subKP.getPrivate(), keyPass.toCharArray(), certificates);
			storeKeyStore(outStore);
		} catch (Exception e) {
			throw new CommandException("Failed to create keystore!", e);
		}
	}

	public void genCert() {
		try {

			KeyStore keyStore = getInitializedKeyStore();
			// Reuses the key already stored under keyAlias, so the new certificate certifies an
			// existing key and the keystore file is not rewritten.
			KeyPair subKP = genKeyPair(keyStore);
			subX509.setKeypair(subKP);

			Sm2X509CertMaker sm2X509CertMaker = new Sm2X509CertMaker(subX509, false);

			String[] validValues = {"encry", "sign"};
			// The check is case-sensitive, so "Sign" fails even though CertTypeEnum would accept
			// it.
			if (!Arrays.asList(validValues).contains(certType)) {
				throw new CommandException("The value of certtype is not valid!");
			}

			// Writes only the DER encoding of the new certificate to outFile.
			CertUtil.outCertificate(outFile, (X509Certificate) CertUtil.createX509Certificate(certType, sm2X509CertMaker));
			return;
		} catch (Exception e) {
			throw new CommandException("Failed to create keystore!", e);
		}
	}

	public void exportPEM() {
		X509Certificate x509Certificate = null;
		// With no infile, the root CA certificate from RootCA is exported instead of a file's
		// certificate.
		if (inFile == null) {
			RootCA root = new RootCA();
			x509Certificate = (X509Certificate) root.getCertificate();
		} else {
			x509Certificate = CertUtil.loadCertificate(new File(inFile));
		}

		String head = "-----BEGIN CERTIFICATE-----\r\n";
		String end = "-----END CERTIFICATE-----\r\n";
		try {
			CertUtil.outBase64(head, end, x509Certificate.getEncoded(), outFile);
		} catch (CertificateEncodingException e) {
			throw new CommandException("Failed to export pem file!", e);
		}
	}

	public void exportCSR() {
		KeyStore keyStore = getInitializedKeyStore();

		try {
			// A keystore made by genkeypair holds a one-certificate chain and passes; one made by
			// genkeystore holds three and is rejected.
			if (getCerts(keyStore).length != 1) {
				throw new CommandException("Only a keypair can be used to export certificate request!");
			}

			subX509.setKeypair(genKeyPair(keyStore));

			String head = "-----BEGIN CERTIFICATE REQUEST-----\r\n";
			String end = "-----END CERTIFICATE REQUEST-----\r\n";

			// The request's subject comes from the dname option through initX500Name, not from the
			// stored certificate, and it is signed with the stored private key.
			PKCS10CertificationRequest request = CertUtil.createCSR(subX509.getKeypair(), subX509.getDname());
			CertUtil.outBase64(head, end, request.getEncoded(), outFile);
		} catch (Exception e) {
			throw new CommandException("Failed to export certificate request!", e);
		}
	}

	public void exportCER() {
		KeyStore keyStore = getInitializedKeyStore();
		try {
			File targetFile = new File(outFile == null ? this.keyStore : outFile);
			// For example, outFile "/tmp/out/x.cer" that is not a directory gives the directory
			// "/tmp/out", so files are written as "/tmp/out/0.cer", "/tmp/out/1.cer" and so on.
			String directoryPath = targetFile.isDirectory() ? targetFile.getAbsolutePath() : targetFile.getAbsoluteFile().getParent();

			Certificate[] certificates = getCerts(keyStore);
			for (int i = 0; i < certificates.length; i++) {
				// Files are numbered by position in the chain, so index 0 is the entry's own
				// certificate.
				String path = directoryPath + File.separator + i + ".cer";
				X509Certificate x509Certificate = (X509Certificate) certificates[i];
				CertUtil.outCertificate(path, x509Certificate);
			}
		} catch (Exception e) {
			throw new CommandException("Failed to export certificates!", e);
		}
	}

	public void importCertChain() {
		try {
			Map<String, X509Certificate> certChain = CertUtil.loadCertificateChain(inFile);
			KeyStore keyStore = getInitializedKeyStore();
			PrivateKey privateKey = genKeyPair(keyStore).getPrivate();
			// Removing the two chosen certificates keeps them from appearing a second time among
			// the remaining chain entries.
			Certificate signCert = certChain.remove(signCertFileName);
			Certificate encryCert = certChain.remove(encryCertFileName);
			if (signCert == null || encryCert == null) {
				throw new CommandException("Sign certificate or encry certificate does not exist!");
			}
			List<Certificate> result = new ArrayList<Certificate>();
			result.add(signCert);
			result.add(encryCert);
			// The remaining certificates follow HashMap iteration order, not the order of the
			// files in the folder.
			result.addAll(certChain.values());
			// This replaces the entry under keyAlias with the same private key but the imported
			// chain, with the sign certificate first and the encry certificate second.
			keyStore.setKeyEntry(keyAlias, privateKey, keyPass.toCharArray(), result.toArray(new Certificate[]{}));
			storeKeyStore(keyStore);
		} catch (Exception e) {
			throw new CommandException("Failed to import certificate chain!", e);
		}
	}

	public void listCerts() {
		try {
			// A blank infile lists the chain stored under keyAlias; otherwise only the single file
			// is printed and the keystore is not opened.
			if (this.isBlank(inFile)) {
				KeyStore keyStore = getInitializedKeyStore();
				for (Certificate certificate : getCerts(keyStore)) {
					System.out.println(certificate);
				}
			} else {
				System.out.println(CertUtil.loadCertificate(new File(inFile)));
			}
		} catch (Exception e) {
			throw new CommandException("Failed to import certificate chain!", e);
		}
	}

	/**
	 * Selects which certificates createKeyStore builds; isCA is true only for ROOT_CA_KEYSTORE.
	 */
	private enum KeyStoreTypeEnum {
		ROOT_CA_KEYSTORE, KEYPAIR_KEYSTORE, COMMON_KEYSTORE;

		public boolean isCA() {
			return this == ROOT_CA_KEYSTORE ? true : false;
		}
	}

	private enum CertTypeEnum {
		ENCRY("encry"), SIGN("sign");

		private String value;

		CertTypeEnum(String value) {
			this.value = value;
		}

		public String getValue() {
			return value;
		}

		/**
		 * Loops over all constants, so the result does not depend on which constant it is called
		 * on, and the comparison ignores case.
		 */
		public boolean checkValidity(String value) {
			for (CertTypeEnum type : values()) {
				if (value.equalsIgnoreCase(type.getValue())) {
					return true;
				}
			}
			return false;
		}
	}

	public void printHelpInfo() {
		HelpInfoTool.printAllCommands();
	}

	public void execute() {
		// Help for a single command takes priority over running it, even though no options were
		// checked or copied.
		if (isHelp) {
			HelpInfoTool.printCommandParametersInfo(commandModel);
			return;
		}

		// GEN_KEYSTORE, GEN_KEYPAIR, EXPORT_CERT_REQ and GEN_CERT use subX509, so each calls
		// initX500Name before its handler.
		switch (commandModel.getCommandModelEnum()) {
			case HELP:
				printHelpInfo();
				break;
			case GEN_KEYSTORE:
				initX500Name();
				createKeyStore(KeyStoreTypeEnum.COMMON_KEYSTORE);
				break;
			case GEN_KEYPAIR:
				initX500Name();
				createKeyStore(KeyStoreTypeEnum.KEYPAIR_KEYSTORE);
				break;
			case IMPORT_CERT:
				importCertChain();
				break;
			case LIST:
				listCerts();
				break;
			case EXPORT_PEM:
				exportPEM();
				break;
			case EXPORT_CERS:
				exportCER();
				break;
			case EXPORT_CERT_REQ:
				initX500Name();
				exportCSR();
				break;
			case GEN_CERT:
				initX500Name();
				genCert();
				break;
			default:
				printHelpInfo();
				break;
		}
	}

	public void init(String[] args) throws IllegalArgumentException, IllegalAccessException {
		// With no arguments the tool falls back to the general help command.
		if (args.length == 0) {
			commandModel = new CommandModel(CommandModelEnum.HELP);
			commandModel.init();
			return;
		}

		configCommandModel(args);
		Map<String, String> options = createDefaultOptions();
		// User options are laid over the defaults, so a given value wins; for example "--validity"
		// with no value puts null over the default validity, and checkOptions then reports
		// validity as missing.
		options.putAll(parser(Arrays.copyOfRange(args, 1, args.length)));
		if (options.containsKey("help")) {
			isHelp = true;
			return;
		}

		// Options are checked before any field is set, so an invalid command line leaves every
		// field at its initial value.
		checkOptions(options);
		configParameters(options);
	}

	private void initX500Name() {
		X500Name subDN = new X500Name(BCStyle.INSTANCE, dname);
		subX509 = new X509Cert();
		// Converts days to milliseconds in long arithmetic; for example, 365 gives 365 ×
		// 86,400,000 = 31,536,000,000.
		subX509.setCertExpire(Long.parseLong(validity) * 24L * 60L * 60L * 1000L);
		subX509.setRootCert(new RootCA());
		subX509.setDname(subDN);
	}

	private void checkOptions(Map<String, String> options) {
		List<String> optionalOptions = commandModel.getOptionalOptions();
		List<String> requiredOptions = commandModel.getRequiredOptions();

		List<String> invalidParameters = new ArrayList<String>();
		List<String> missingOrBlankParameters = new ArrayList<String>();

		Set<Map.Entry<String, String>> copyEntrySet = new HashSet<Map.Entry<String, String>>(options.entrySet());
		Iterator<Map.Entry<String, String>> copyEntrySetIterator = copyEntrySet.iterator();
		while (copyEntrySetIterator.hasNext()) {
			Map.Entry<String, String> optionEntry = copyEntrySetIterator.next();
			String keyName = optionEntry.getKey();
			// Each matched required name is removed from requiredOptions, so any names still in
			// that list after the loop were never supplied.
			if (requiredOptions.remove(keyName)) {
				if (isBlank(optionEntry.getValue())) {
					missingOrBlankParameters.add(keyName);
				}
			} else if (optionalOptions.remove(keyName)) {
				continue;
			} else {
				// A name in neither list is reported, including bare tokens that parser stored
				// with a null value.
				invalidParameters.add(keyName);
			}
		}

		missingOrBlankParameters.addAll(requiredOptions);
		StringBuilder checkResult = new StringBuilder();
		if (invalidParameters.size() > 0) {
			checkResult.append("Invalid options: " + invalidParameters);
			checkResult.append("\r\n");
		}
		if (missingOrBlankParameters.size() > 0) {
			checkResult.append("Missing options: " + missingOrBlankParameters);
			checkResult.append("\r\n");
		}

		// All invalid and missing names are printed together before one exception stops the
		// command.
		if (checkResult.length() > 0) {
			System.out.println(checkResult.toString());
			throw new CommandException("Failed to execute the command.");
		}
	}

	private Map<String, String> createDefaultOptions() {
		Map<String, String> defaultOptions = new HashMap<String, String>();
		addDefaultOptions(defaultOptions, "keystore", Constants.KEYSTORE_PATH);
		addDefaultOptions(defaultOptions, "keystorepass", Constants.KEYSTORE_PASS);
		addDefaultOptions(defaultOptions, "keypass", Constants.KEYSTORE_KEYPASS);
		addDefaultOptions(defaultOptions, "keyalias", Constants.KEYSTORE_ALIAS);
		addDefaultOptions(defaultOptions, "dname", Constants.KEYSTORE_DNAME);
		addDefaultOptions(defaultOptions, "validity", Constants.KEYSTORE_VALIDITY);
		addDefaultOptions(defaultOptions, "certtype", Constants.CERT_TYPE);
		return defaultOptions;
	}

	private void addDefaultOptions(Map<String, String> defaultOptions, String key, String value) {
		// Defaults are added only for the command's required options, so an optional option that
		// is not given stays absent.
		if (commandModel.getRequiredOptions().contains(key)) {
			defaultOptions.put(key, value);
		}
	}

	private void configParameters(Map<String, String> parameters) throws IllegalArgumentException, IllegalAccessException {
		// Option names are matched against the lower-cased field names
		for (Field field : BESKeyStoreInitializer.class.getDeclaredFields()) {
			// Every declared field is visited; a field is set only when an option with its
			// lower-cased name has a non-blank value, so blank options keep the field's current
			// value.
			field.setAccessible(true);
			String parameterValue = parameters.get(field.getName().toLowerCase());
			if (isBlank(parameterValue)) {
				continue;
			} else {
				field.set(this, parameterValue);
			}
		}
	}

	private void configCommandModel(String[] args) {
		String commandName = null;
		// The command must be the first argument and must start with "--"; getInstance matches the
		// rest without regard to case.
		if (args[0].startsWith("--")) {
			commandName = args[0].substring(2);
			CommandModelEnum commandModelEnum = CommandModelEnum.getInstance(commandName);
			if (commandModelEnum == null) {
				throw new CommandException("Invalid commandName:" + commandName);
			}
			commandModel = new CommandModel(commandModelEnum);
			commandModel.init();
			return;
		} else {
			throw new CommandException("Invalid commandName:" + args[0]);
		}
	}

	/**
	 * For example, ["--dname", "CN=a", "--help"] gives dname="CN=a" and help=null; a trailing
	 * "--outfile" also maps to null.
	 */
	private Map<String, String> parser(String[] args) {
		Map<String, String> paramsMap = new HashMap<String, String>();
		for (int i = 0; i < args.length; i++) {
			String arg = args[i];
			if (arg.startsWith("--")) { // 这是个参数开头，分两种情况
				i++;
				String value = null;
				if (args.length > i) { // 1.不是最后一个参数
					if (!args[i].startsWith("--")) { // 2. 下一个是否是--开头
						value = args[i];
					} else {
						// Stepping back lets the next loop pass read this "--" token as its own
						// option name.
						i--; // the next "--" token is an option of its own
					}
				}
				// If an option is repeated, the later value replaces the earlier one in the map.
				paramsMap.put(arg.substring(2), value);
			} else {
				paramsMap.put(arg, null);
			}
		}
		return paramsMap;
	}

	private KeyStore getInitializedKeyStore() {
		return getInitializedKeyStore(keyStore);
	}

	private KeyStore getInitializedKeyStore(String filePath) {
		KeyStore keyStore = GMKeyStore.getInstance();
		FileInputStream is = null;

		try {
			is = new FileInputStream(new File(filePath));
			// The stream is read with keyStorePass; a missing file or wrong password is printed
			// and wrapped in a CommandException.
			keyStore.load(is, keyStorePass.toCharArray());
		} catch (Exception e) {
			System.out.println(e.getMessage());
			throw new CommandException("Failed to load the keystore: " + this.keyStore, e);
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					// silence
				}
			}
		}

		return keyStore;
	}

	private void storeKeyStore(KeyStore outStore) {
		FileOutputStream fos = null;
		try {
			// Opening the stream truncates the existing keystore file before the new contents are
			// stored.
			fos = new FileOutputStream(new File(keyStore));
			outStore.store(fos, keyStorePass.toCharArray());
		} catch (Exception e) {
			throw new CommandException("Failed to store the keystore: " + keyStore, e);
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

	private Certificate[] getCerts(KeyStore keyStore) throws KeyStoreException {
		// KeyStore returns null when the alias is absent or has no certificate chain, and this is
		// turned into an error.
		Certificate[] certificates = keyStore.getCertificateChain(keyAlias);
		if (certificates == null) {
			throw new CommandException("Alias does not exist.");
		}
		return certificates;
	}

	private KeyPair genKeyPair(KeyStore keyStore) throws Exception {
		KeyPair keyPair = null;
		if (keyStore != null) {
			Certificate certificate = keyStore.getCertificate(keyAlias);
			PublicKey publicKey = certificate == null ? null : certificate.getPublicKey();
			// A wrong keyPass makes getKey throw, and a missing key or certificate raises "Alias
			// does not exist."
			PrivateKey privateKey = (PrivateKey) keyStore.getKey(keyAlias, keyPass.toCharArray());
			if (publicKey == null || privateKey == null) {
				throw new CommandException("Alias does not exist.");
			}
			keyPair = new KeyPair(publicKey, privateKey);
		} else {
			// Only createKeyStore passes null, so only new keystores get a freshly generated key
			// pair.
			keyPair = Sm2Util.generateBCECKeyPair();
		}
		return keyPair;
	}

	private boolean isBlank(String input) {
		return input == null || input.trim().length() == 0;
	}
}
