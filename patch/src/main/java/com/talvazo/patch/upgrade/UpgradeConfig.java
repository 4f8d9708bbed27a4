/*
 * Reads the upgrade config XML in an unzipped upgrade package and applies its entries to the
 * installation root. apply first parses the file; the SAX handler adds each patch-entry whose
 * env-type matches BES_PATCH_ENV to the shared upgradeConfigEntries list. The entries then run in
 * document order, each sent to one method by its operation type. Each method passes every path it
 * will change to backup before changing it, and backup also records missing parent directories
 * with the PatchProcessor. One parser factory, with external entities and DTD loading turned off
 * where the parser allows it, is shared by all instances.
 */
package com.talvazo.patch.upgrade;

import com.talvazo.patch.log.PatchLoggerFactory;
import com.talvazo.patch.util.FileUtils;
import com.talvazo.patch.util.JarUtils;
import com.talvazo.patch.util.StringUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Applies the upgradeConfig.xml of an unzipped upgrade package.
 * 
 */
class UpgradeConfig {
	/** Logger */
	private Logger logger = PatchLoggerFactory.getLogger();

	/** The config file */
	private File configFile;

	/** The unzip dir for the upgrade zip file */
	private File unzipDir;

	/**
	 * A list of <code>UpgradeConfigEntry</code> instances. Each instance
	 * represents an item in the config file.
	 */
	private List<UpgradeConfigEntry> upgradeConfigEntries = new ArrayList<UpgradeConfigEntry>();

	/** The <code>PatchProcessor</code> that records the backups */
	private PatchProcessor patchProcessor;

	/**
	 * Only the config file's path is derived here; nothing is read until apply runs.
	 */
	public UpgradeConfig(File unzipDir, PatchProcessor patchProcessor) {
		this.unzipDir = unzipDir;
		this.patchProcessor = patchProcessor;
		this.configFile = new File(unzipDir, Constants.UPGRADE_CONFIG_FILENAME);
	}

	/**
	 * Apply the upgrade config to the server installation.
	 * 
	 * @throws IOException
	 *             if failed.
	 */
	public void apply() throws IOException {
		try {
			// A package without a config file is not an error: nothing is parsed and no entry
			// runs.
			if (!this.configFile.exists()) {
				return;
			}

			// Parsing must come first, because execution walks the list the handler fills. The
			// list is never cleared, so a second apply call appends the same entries again and
			// runs them twice.
			parseConfigFile();

			executeUpgradeConfigEntry();
		} catch (ParserConfigurationException e) {
			// Parser errors are wrapped so callers need to handle only IOException.
			throw new IOException(e.getMessage(), e);
		} catch (SAXException e) {
			throw new IOException(e.getMessage(), e);
		}
	}

	private void executeUpgradeConfigEntry() throws IOException {
		for (UpgradeConfigEntry entry : upgradeConfigEntries) {
			try {
				switch (entry.getOperationType()) {
				case ADD_TO_JAR:
					addFileToJar(entry);
					break;
				case DELETE_FROM_JAR:
					deleteFileFromJar(entry);
					break;
				case DELETE:
					delete(entry);
					break;
				case ADD:
					add(entry);
					break;
				case MOVE:
					move(entry);
					break;
				}
			} catch (IOException e) {
				// Only IOException is caught, so an IllegalArgumentException or
				// IllegalStateException from an entry's checks stops processing even when force is
				// true.
				if (entry.isForce()) {
					logger.log(
							Level.INFO,
							String.format(
									"Ignore by force=true: failed to execute %s",
									entry.toString()), e);
				} else {
					throw e;
				}
			}
		}
	}

	private void addFileToJar(UpgradeConfigEntry entry) throws IOException {
		// Exactly one of directory and dest must be set. The check comes before backup, so an
		// invalid entry records nothing.
		if (entry.getDirectory() != null && entry.getDest() != null) {
			throw new IllegalArgumentException(
					"Attribute 'directory' and 'dest' cannot be used at the same time.");
		}

		File installRoot = UpgradeConfigUtils.getInstallRoot();

		File sourceFile = new File(getUpgradeAssetsDir(), entry.getSource());
		File targetJarFile = new File(installRoot, entry.getTarget());

		// The jar is recorded before it is rewritten, so its earlier contents can be restored.
		backup(targetJarFile);

		String zipEntryPath = null;
		// Only the source's file name is kept. For example, directory "lib/x" with source
		// "a/b.class" gives the entry "lib/x" and "b.class" joined with ZIPENTRY_PATH_SEPARATOR.
		if (entry.getDirectory() != null) {
			zipEntryPath = StringUtils.concat(Constants.ZIPENTRY_PATH_SEPARATOR, new String[] { entry.getDirectory(),
					sourceFile.getName() });
		} else if (entry.getDest() != null) {
			zipEntryPath = entry.getDest();
		} else {
			throw new IllegalArgumentException(
					"Either'directory' or 'dest' should be specific.");
		}

		JarUtils.addFileToJar(zipEntryPath, sourceFile, targetJarFile);
	}

	private void deleteFileFromJar(UpgradeConfigEntry entry) throws IOException {
		File installRoot = UpgradeConfigUtils.getInstallRoot();
		File targetJarFile = new File(installRoot, entry.getTarget());

		backup(targetJarFile);

		// For this operation, dest names the entry inside the jar, not a path under the install
		// root.
		String fileToDelete = entry.getDest();
		JarUtils.deleteFileFromJar(fileToDelete, targetJarFile);
	}

	private void delete(UpgradeConfigEntry entry) throws IOException {
		File installRoot = UpgradeConfigUtils.getInstallRoot();
		File targetFile = new File(installRoot, entry.getTarget());

		backup(targetFile);

		FileUtils.delete(targetFile);
	}

	private void add(UpgradeConfigEntry entry) throws IOException {
		if (entry.getDirectory() != null && entry.getDest() != null) {
			throw new IllegalArgumentException(
					"Attribute 'directory' and 'dest' cannot be used at the same time.");
		}

		File installRoot = UpgradeConfigUtils.getInstallRoot();

		File srcFile = new File(getUpgradeAssetsDir(), entry.getSource());
		// In directory mode the source keeps its own name inside the named directory. In dest
		// mode, dest is the full destination path.
		if (entry.getDirectory() != null) {
			// A source that is neither a file nor a directory matches no branch here, so nothing
			// is copied or recorded.
			if (srcFile.isFile()) {
				File destDir = new File(installRoot, entry.getDirectory());
				File destFile = new File(destDir, srcFile.getName());

				backup(destFile);

				FileUtils.copyFile(srcFile, destFile);
			} else if (srcFile.isDirectory()) {
				File dir = new File(installRoot, entry.getDirectory());
				File destDir = new File(dir, srcFile.getName());
				// A directory the copy will create is recorded whole. An existing one is merged
				// into, so each file the copy writes there is recorded.
				if (!destDir.exists()) {
					backup(destDir);
				} else {
					for (File destFile : UpgradeConfigUtils.getBackupFilesForCopyDir(srcFile, destDir)) {
						backup(destFile);
					}
				}

				FileUtils.copyDirectory(srcFile, destDir);
			}
		} else if (entry.getDest() != null) {
			if (srcFile.isFile()) {
				File destFile = new File(installRoot, entry.getDest());

				backup(destFile);

				FileUtils.copyFile(srcFile, destFile);
			} else {
				File destDir = new File(installRoot, entry.getDest());
				if (!destDir.exists()) {
					backup(destDir);
				} else {
					for (File destFile : UpgradeConfigUtils.getBackupFilesForCopyDir(srcFile, destDir)) {
						backup(destFile);
					}
				}

				FileUtils.copyDirectory(srcFile, destDir);
			}
		} else {
			throw new IllegalArgumentException(
					"Either'directory' or 'dest' should be specific.");
		}
	}

	private void move(UpgradeConfigEntry entry) throws IOException {
		File installRoot = UpgradeConfigUtils.getInstallRoot();
		File src = new File(installRoot, entry.getSource());
		File dest = new File(installRoot, entry.getDest());

		// The existence check comes before any backup, so a refused move leaves no record.
		if (dest.exists()) {
			throw new IllegalStateException(String.format(
					"Failed to move file since %s already exists.",
					FileUtils.getCanonicalPath(dest)));
		}

		// The source is recorded because the move removes it from its old path.
		backup(src);

		// The destination is recorded so the file or directory the move creates there can be
		// removed. A source that is neither a file nor a directory leaves the destination
		// unrecorded.
		if (src.isFile()) {
			backup(dest);
		} else if (src.isDirectory()) {
			if (!dest.exists()) {
				backup(dest);
			}
		}

		FileUtils.move(src, dest);
	}

	private File getUpgradeAssetsDir() {
		// The assets directory is checked on each call, and only ADD and ADD_TO_JAR entries use
		// it.
		File dir = new File(unzipDir, Constants.UPGRADE_ASSETS);

		if (!dir.isDirectory()) {
			throw new IllegalStateException(String.format(
					"%s is not a directory.", dir.getAbsolutePath()));
		}

		return dir;
	}

	private void backup(File fileToBackup) throws IOException {
		// The file itself is recorded first, then any missing ancestors it will need.
		patchProcessor.addBackup(fileToBackup);
		backupNonExistParentDir(fileToBackup);
	}

	private void backupNonExistParentDir(File file) throws IOException {
		File installRoot = UpgradeConfigUtils.getInstallRoot();
		// A path that FileUtils.contains does not place under the install root raises
		// IllegalArgumentException.
		if (!FileUtils.contains(installRoot, file)) {
			throw new IllegalArgumentException(
					String.format(
							"file %s should be contained in the installRoot",
							FileUtils.getCanonicalPath(file)));
		}

		File parent = file.getParentFile();
		// The walk goes up until it reaches an existing directory or leaves the install root. For
		// example, with root /r and file /r/a/b/f, where /r/a exists and /r/a/b does not, /r/a/b
		// is recorded and the loop stops at /r/a.
		while (FileUtils.contains(installRoot, parent)) {
			if (parent.exists()) {
				break;
			}

			backup(parent);
			parent = parent.getParentFile();
		}
	}

	private void parseConfigFile() throws ParserConfigurationException,
			SAXException, IOException {
		SAXParser parser = createSAXParser();
		// The handler is an inner class, so it adds entries to this instance's list while the
		// parse runs.
		parser.parse(this.configFile, new UpgradeConfigXMLHandler());
	}

	private SAXParser createSAXParser() throws ParserConfigurationException,
			SAXException {
		SAXParserFactory factory = getSAXParserFactory();

		return factory.newSAXParser();
	}

	private SAXParserFactory getSAXParserFactory() {
		return FactoryHolder.getSaxParserFactory();
	}

	protected class UpgradeConfigXMLHandler extends DefaultHandler {
		@Override
		public void startElement(String uri, String localName, String qName,
				Attributes attributes) throws SAXException {
			String env = com.talvazo.patch.api.Constants.BES_PATCH_ENV;
			// strip a namespace prefix from the element name
			int colonIndex = qName.indexOf(":");
			if (colonIndex > 0) {
				qName = qName.substring(colonIndex + 1);
			}

			if ("patch-entry".equals(qName)) {
				UpgradeConfigEntry entry = new UpgradeConfigEntry();
				// Attribute names and values are trimmed and unknown names are ignored. An invalid
				// type or env-type value makes the setter throw IllegalArgumentException, which
				// ends the parse.
				for (int i = 0; i < attributes.getLength(); i++) {
					String qname = attributes.getQName(i).trim();
					String value = attributes.getValue(i).trim();

					if ("source".equals(qname)) {
						entry.setSource(value);
					} else if ("target".equals(qname)) {
						entry.setTarget(value);
					} else if ("directory".equals(qname)) {
						entry.setDirectory(value);
					} else if ("env-type".equals(qname)) {
						entry.setEnvType(value);
					} else if ("type".equals(qname)) {
						entry.setOperationType(value);
					} else if ("force".equals(qname)) {
						entry.setForce(Boolean.parseBoolean(value));
					} else if ("dest".equals(qname)) {
						entry.setDest(value);
					}
				}

				// ignore current item if the env-type does not match.
				if (env.equalsIgnoreCase(UpgradeConfigEntry.envTypeToString(entry.getEnvType()))) {
					// An entry without env-type keeps the INSTANCE default, so it is kept only
					// when the environment is INSTANCE, compared ignoring case.
					upgradeConfigEntries.add(entry);
				}
			}
		}
	}
	
	protected static final class FactoryHolder {
		/**
		 * The factory is created once, when the class is loaded, and every parser comes from it.
		 */
		protected static SAXParserFactory saxParserFactory = createSaxParserFactory();
		
		public static SAXParserFactory getSaxParserFactory() {
			return saxParserFactory;
		}

		// the config file needs no external entities or DTDs
		private static SAXParserFactory createSaxParserFactory() {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			try {
				// The three calls share one try block, so if one feature is rejected, the features
				// after it are never set.
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			} catch (ParserConfigurationException e) {
				// the parser does not support these features; keep its defaults
			} catch (SAXException e) {
				// the parser does not support these features; keep its defaults
			}
			return factory;
		}
	}

}
