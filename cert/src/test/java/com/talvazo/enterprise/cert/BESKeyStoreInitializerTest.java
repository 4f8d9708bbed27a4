/*
 * Drives the keystore tool end to end: every command line goes through a fresh initializer's init
 * and execute while standard output is captured. The results are then checked by reading the
 * keystore back with password changeit, parsing the written certificate and PEM files, and
 * verifying signatures against the RootCA certificate. Failures are checked by the
 * CommandException type and by the message of its cause. Options left out fall back to defaults:
 * alias "bes", the default dname, and the default keystore path.
 */
package com.talvazo.enterprise.cert;

import com.talvazo.enterprise.cert.bean.RootCA;
import com.talvazo.enterprise.cert.exception.CommandException;
import com.talvazo.enterprise.gmssl.GMKeyStore;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.util.encoders.Base64;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Runs each command as main joins it, init then execute, on temporary keystores and files.
 */
class BESKeyStoreInitializerTest {

	/**
	 * JUnit gives each test a fresh folder, so keystores and output files never leak between
	 * tests.
	 */
	@TempDir
	File dir;

	private String keystore;

	/**
	 * Every certificate the tool issues must verify against this public key, and chains end with
	 * this exact certificate.
	 */
	private final X509Certificate root = (X509Certificate) new RootCA().getCertificate();

	@BeforeEach
	void setUp() {
		keystore = new File(dir, "keystore.bks").getPath();
	}

	/**
	 * Captured output is returned only when the command succeeds; an exception from init or
	 * execute propagates to the caller after stdout has been restored.
	 */
	private static String run(String... args) throws Throwable {
		return printed(() -> {
			BESKeyStoreInitializer tool = new BESKeyStoreInitializer();
			tool.init(args);
			tool.execute();
		});
	}

	/** What the call prints to standard output. */
	private static String printed(Executable call) throws Throwable {
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		// Encoding with UTF-8 here matches the decoding in toString below, so non-ASCII output
		// survives the round trip.
		System.setOut(new PrintStream(buffer, true, "UTF-8"));
		try {
			call.execute();
		} finally {
			System.setOut(out);
		}
		return buffer.toString("UTF-8");
	}

	/**
	 * The commands under test are run without --keystorepass, yet this load with changeit
	 * succeeds, so that is the password they store with by default.
	 */
	private Certificate[] chain(String alias) throws Exception {
		KeyStore store = GMKeyStore.getInstance();
		try (FileInputStream in = new FileInputStream(keystore)) {
			store.load(in, "changeit".toCharArray());
		}
		return store.getCertificateChain(alias);
	}

	private static X509Certificate readCert(File file) {
		return CertUtil.loadCertificate(file);
	}

	private static byte[] pemBody(String pem) {
		// Drops the BEGIN and END armour lines and all whitespace, CRLF included, and decodes what
		// remains. For example, "-----BEGIN CERTIFICATE REQUEST-----\r\nMIIB...\r\n-----END
		// CERTIFICATE REQUEST-----" yields the DER bytes of the request.
		return Base64.decode(pem.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", ""));
	}

	@Test
	void helpListsEveryCommandWithAndWithoutArguments() throws Throwable {
		for (String output : new String[]{run(), run("--help")}) {
			for (CommandModelEnum command : CommandModelEnum.values()) {
				// Requiring the line separator right after the name means each command must end
				// its own line, not merely appear somewhere as a prefix.
				assertTrue(output.contains("--" + command.getCommandName() + System.lineSeparator()), command.name());
			}
		}
	}

	@Test
	void commandHelpListsRequiredThenOptionalOptionsAndSkipsValidation() throws Throwable {
		// The stray --bogus x would fail validation; the listing still prints, which shows that
		// --help skips it.
		String output = run("--gencert", "--help", "--bogus", "x");
		int optional = output.indexOf("OPTIONAL OPTIONS");
		assertTrue(output.startsWith("REQUIRED OPTIONS"));
		for (String option : new String[]{"--keystore", "--outfile", "--certtype", "--validity", "--dname"}) {
			int at = output.indexOf(option);
			// at > 0 holds because the output begins with the REQUIRED OPTIONS header, so every
			// required option has to fall between that header and OPTIONAL OPTIONS.
			assertTrue(at > 0 && at < optional, option);
		}
		assertTrue(output.indexOf("--help", optional) > optional);
	}

	@Test
	void genKeyStoreHoldsSignAndEncryCertificatesOfOneKeyIssuedByTheRootThenTheRoot() throws Throwable {
		run("--genkeystore", "--keystore", keystore, "--keyalias", "srv", "--dname", "CN=server,O=x,C=CN", "--validity", "10");

		Certificate[] chain = chain("srv");
		// The chain holds the sign certificate, then the encry certificate, then the root.
		assertEquals(3, chain.length);
		X509Certificate sign = (X509Certificate) chain[0];
		X509Certificate encry = (X509Certificate) chain[1];
		sign.verify(root.getPublicKey());
		encry.verify(root.getPublicKey());
		assertEquals(root, chain[2]);
		assertArrayEquals(sign.getPublicKey().getEncoded(), encry.getPublicKey().getEncoded());
		assertEquals("SM3WITHSM2", sign.getSigAlgName());
		// getKeyUsage indexes bits in X.509 order: 0 digitalSignature, 1 nonRepudiation, 2
		// keyEncipherment, 3 dataEncipherment, 4 keyAgreement.
		assertTrue(sign.getKeyUsage()[0] && sign.getKeyUsage()[1] && !sign.getKeyUsage()[2]);
		assertTrue(encry.getKeyUsage()[2] && encry.getKeyUsage()[3] && encry.getKeyUsage()[4] && !encry.getKeyUsage()[0]);
		assertEquals(-1, sign.getBasicConstraints());
		// Comparing X500Name values checks the RDNs in the given order without relying on how the
		// principal formats itself as a string.
		assertEquals(new X500Name("CN=server,O=x,C=CN"), X500Name.getInstance(sign.getSubjectX500Principal().getEncoded()));
		assertEquals(root.getSubjectX500Principal(), sign.getIssuerX500Principal());
		// Integer division by the milliseconds in a day: 10 days is 864,000,000 ms, which gives
		// exactly 10.
		long days = (sign.getNotAfter().getTime() - sign.getNotBefore().getTime()) / 86_400_000L;
		assertEquals(10, days);
	}

	@Test
	void genKeyPairStoresOneKeyPairWithOneCertificate() throws Throwable {
		run("--genkeypair", "--keystore", keystore);

		// With no --keyalias the entry is stored under "bes".
		Certificate[] chain = chain("bes");
		assertEquals(1, chain.length);
		chain[0].verify(root.getPublicKey());
	}

	@Test
	void genCertIssuesADerCertificateOfTheStoredKeyWithTheTypesKeyUsage() throws Throwable {
		run("--genkeypair", "--keystore", keystore);
		PublicKey stored = chain("bes")[0].getPublicKey();
		File out = new File(dir, "sign.cer");

		run("--gencert", "--keystore", keystore, "--certtype", "sign", "--outfile", out.getPath());

		X509Certificate cert = readCert(out);
		cert.verify(root.getPublicKey());
		assertArrayEquals(stored.getEncoded(), cert.getPublicKey().getEncoded());
		assertTrue(cert.getKeyUsage()[0] && !cert.getKeyUsage()[2]);
	}

	@Test
	void genCertRefusesAnInvalidCertType() throws Throwable {
		run("--genkeypair", "--keystore", keystore);
		File out = new File(dir, "x.cer");

		// Cert types are matched by case, so "SIGN" is refused; the specific reason is carried by
		// the cause, and no output file is left behind.
		CommandException e = assertThrows(CommandException.class,
				() -> run("--gencert", "--keystore", keystore, "--certtype", "SIGN", "--outfile", out.getPath()));
		assertEquals("The value of certtype is not valid!", e.getCause().getMessage());
		assertFalse(out.exists());
	}

	@Test
	void exportCertReqWritesARequestSignedByTheStoredKeyPair() throws Throwable {
		run("--genkeypair", "--keystore", keystore);
		File out = new File(dir, "req.pem");

		run("--exportcertreq", "--keystore", keystore, "--outfile", out.getPath(), "--dname", "CN=req,C=CN");

		String pem = Files.readString(out.toPath());
		assertTrue(pem.startsWith("-----BEGIN CERTIFICATE REQUEST-----\r\n"));
		PKCS10CertificationRequest request = new PKCS10CertificationRequest(pemBody(pem));
		assertEquals(new X500Name("CN=req,C=CN"), request.getSubject());
		assertTrue(request.isSignatureValid(new JcaContentVerifierProviderBuilder().build(request.getSubjectPublicKeyInfo())));
		// The request's signature algorithm is checked against a fixed OID.
		assertEquals("1.2.156.10197.1.501", request.getSignatureAlgorithm().getAlgorithm().getId());
	}

	@Test
	void exportCertReqUsesTheDefaultDnameAndPrintsWithoutOutfile() throws Throwable {
		run("--genkeypair", "--keystore", keystore);

		String pem = run("--exportcertreq", "--keystore", keystore);

		PKCS10CertificationRequest request = new PKCS10CertificationRequest(pemBody(pem));
		assertEquals(new X500Name(Constants.KEYSTORE_DNAME), request.getSubject());
	}

	@Test
	void exportCertReqRefusesAnEntryWithMoreThanOneCertificate() throws Throwable {
		run("--genkeystore", "--keystore", keystore);

		// --genkeystore stores a three-certificate chain, and this command accepts only an entry
		// holding a single certificate.
		CommandException e = assertThrows(CommandException.class, () -> run("--exportcertreq", "--keystore", keystore));
		assertEquals("Only a keypair can be used to export certificate request!", e.getCause().getMessage());
	}

	@Test
	void importCertReplacesTheChainWithSignEncryThenTheRest() throws Throwable {
		run("--genkeystore", "--keystore", keystore);
		File certs = new File(dir, "certs");
		certs.mkdir();
		// The chain is written as 0.cer, 1.cer and 2.cer by chain index, as the export test below
		// shows.
		run("--exportcert", "--keystore", keystore, "--keyalias", "bes", "--keystorepass", "changeit", "--outfile", certs.getPath());
		Certificate[] before = chain("bes");

		// The files are swapped on purpose, with 1.cer (encry) given as the sign file and 0.cer as
		// the encry file, so the new chain must list them in that swapped order followed by the
		// root.
		run("--importcert", "--keystore", keystore, "--infile", certs.getPath(),
				"--signcertfilename", "1.cer", "--encrycertfilename", "0.cer");

		assertArrayEquals(new Certificate[]{before[1], before[0], before[2]}, chain("bes"));
		// A file name that does not exist in the infile folder fails the command.
		assertThrows(CommandException.class, () -> run("--importcert", "--keystore", keystore, "--infile", certs.getPath(),
				"--signcertfilename", "9.cer", "--encrycertfilename", "0.cer"));
	}

	@Test
	void listPrintsTheEntryOrTheGivenCertificate() throws Throwable {
		run("--genkeystore", "--keystore", keystore, "--dname", "CN=listed,C=CN");

		String entry = run("--list", "--keystore", keystore);
		// Splitting with limit -1 keeps trailing pieces, so the number of pieces minus one counts
		// occurrences: three certificates in the entry's chain.
		assertEquals(3, entry.split("SubjectDN: ", -1).length - 1);
		assertTrue(entry.contains("CN=listed"));

		File cert = new File(dir, "root.cer");
		CertUtil.outCertificate(cert.getPath(), root);
		// With --infile only that certificate is listed and the keystore is not read.
		String given = run("--list", "--infile", cert.getPath());
		assertEquals(1, given.split("SubjectDN: ", -1).length - 1);
		assertFalse(given.contains("CN=listed"));
	}

	@Test
	void exportPemWritesTheRootOrTheGivenCertificateToStdoutOrOutfile() throws Throwable {
		// With neither --infile nor --outfile the root certificate goes to stdout as PEM.
		assertArrayEquals(root.getEncoded(), pemBody(run("--exportpem")));

		File out = new File(dir, "root.pem");
		run("--exportpem", "--outfile", out.getPath());
		assertArrayEquals(root.getEncoded(), pemBody(Files.readString(out.toPath())));

		run("--genkeypair", "--keystore", keystore);
		X509Certificate issued = (X509Certificate) chain("bes")[0];
		File cer = new File(dir, "issued.cer");
		CertUtil.outCertificate(cer.getPath(), issued);
		assertArrayEquals(issued.getEncoded(), pemBody(run("--exportpem", "--infile", cer.getPath())));
		run("--exportpem", "--infile", cer.getPath(), "--outfile", out.getPath());
		assertArrayEquals(issued.getEncoded(), pemBody(Files.readString(out.toPath())));
	}

	@Test
	void exportCertWritesTheChainIntoAFolderOrBesideAFile() throws Throwable {
		run("--genkeystore", "--keystore", keystore);
		Certificate[] chain = chain("bes");
		String[] keystoreOptions = {"--keystore", keystore, "--keyalias", "bes", "--keystorepass", "changeit"};

		File folder = new File(dir, "out");
		folder.mkdir();
		run(concat(new String[]{"--exportcert", "--outfile", folder.getPath()}, keystoreOptions));
		for (int i = 0; i < chain.length; i++) {
			assertEquals(chain[i], readCert(new File(folder, i + ".cer")));
		}

		// When the outfile names a file that does not exist, the certificates are written
		// alongside it in its folder and the name itself is never created.
		run(concat(new String[]{"--exportcert", "--outfile", new File(folder, "ignored.name").getPath()}, keystoreOptions));
		assertFalse(new File(folder, "ignored.name").exists());
	}

	@Test
	void exportCertToABareRelativeNameWritesIntoTheWorkingFolder() throws Throwable {
		run("--genkeypair", "--keystore", keystore);
		File written = new File("0.cer").getAbsoluteFile();
		try {
			// "certs" does not exist and has no parent, so 0.cer ends up in the JVM's working
			// folder; the finally block deletes it from there.
			run("--exportcert", "--outfile", "certs", "--keystore", keystore, "--keyalias", "bes", "--keystorepass", "changeit");
			assertEquals(chain("bes")[0], readCert(written));
		} finally {
			written.delete();
		}
	}

	@Test
	void missingUnknownAndBlankOptionsAndUnknownCommandsAreReported() throws Throwable {
		// init prints the specific reason and throws a generic message; failureOutput checks the
		// generic message and returns the trimmed print.
		assertEquals("Missing options: [outfile]", failureOutput("--gencert", "--keystore", keystore));
		assertEquals("Invalid options: [bogus]", failureOutput("--list", "--bogus", "1"));
		// A bare value with no option before it is reported as an invalid option named by that
		// value.
		assertEquals("Invalid options: [stray]", failureOutput("--list", "stray"));
		// An option followed straight by another option has no value and counts as missing.
		assertEquals("Missing options: [keystore]", failureOutput("--list", "--keystore", "--keyalias", "a"));

		CommandException unknown = assertThrows(CommandException.class, () -> run("--nothing"));
		assertEquals("Invalid commandName:nothing", unknown.getMessage());
		// A command name without the leading "--" is refused as well.
		assertThrows(CommandException.class, () -> run("list"));
	}

	@Test
	void requiredOptionsFallBackToTheirDefaults() throws Throwable {
		run("--genkeypair", "--keystore", keystore);

		CommandException e = assertThrows(CommandException.class, () -> run("--list"));
		// Without --keystore the default path is tried, which this test environment does not hold.
		assertEquals("Failed to load the keystore: " + Constants.KEYSTORE_PATH, e.getCause().getMessage());
		String listed = run("--list", "--keystore", keystore);
		// The keypair made without --dname carries the default name, which includes CN=localhost.
		assertTrue(listed.contains("CN=localhost"));
	}

	private static String failureOutput(String... args) throws Throwable {
		return printed(() -> {
			CommandException e = assertThrows(CommandException.class, () -> new BESKeyStoreInitializer().init(args));
			assertEquals("Failed to execute the command.", e.getMessage());
		}).trim();
	}

	/**
	 * Returns a new array with the elements of a followed by those of b; neither input is
	 * modified.
	 */
	private static String[] concat(String[] a, String[] b) {
		String[] result = new String[a.length + b.length];
		System.arraycopy(a, 0, result, 0, a.length);
		System.arraycopy(b, 0, result, a.length, b.length);
		return result;
	}
}
