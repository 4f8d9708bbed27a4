/*
 * Drives the patch command's operations: applying patch files or directories, continuing after a
 * reboot, reverting, listing applied patches, and recovering from an interrupted run. Apply
 * requests validate their inputs, run them through a filter chain that yields merged PatchInfo
 * records, and wrap these in an UpgradeContext. That context goes, with the server's applied-patch
 * record, to a PatchManager. Revert and list build a PatchManager with no upgrade context, and
 * reboot continuation reads its upgrade context from a file. Public operations wrap any failure in
 * PatchApplyException, with user messages taken from the logger's resource bundle.
 */
package com.talvazo.patch.upgrade;

import static com.talvazo.patch.upgrade.Constants.JAR_SUFFIX;
import static com.talvazo.patch.upgrade.Constants.PATCH_CONTEXT_BACKUP_FILEPATH;
import static com.talvazo.patch.upgrade.Constants.PATCH_CONTEXT_FILEPATH;
import static com.talvazo.patch.upgrade.Constants.SERVER_PATCH_CONTEXT_BACKUP_FILEPATH;
import static com.talvazo.patch.upgrade.Constants.SERVER_PATCH_CONTEXT_FILEPATH;
import static com.talvazo.patch.upgrade.Constants.UPGRADE_CONTEXT_FILE;
import static com.talvazo.patch.upgrade.Constants.ZIP_SUFFIX;

import com.talvazo.patch.api.Filter;
import com.talvazo.patch.api.FilterChain;
import com.talvazo.patch.api.PatchInfo;
import com.talvazo.patch.api.PatchResult;
import com.talvazo.patch.filter.BesPatchExistsFilter;
import com.talvazo.patch.filter.FileExtensionFilter;
import com.talvazo.patch.filter.FilterBase;
import com.talvazo.patch.filter.FilterChainImpl;
import com.talvazo.patch.filter.PatchNameFilter;
import com.talvazo.patch.filter.PatchPrefixFilter;
import com.talvazo.patch.filter.datastructure.PatchStructFilter;
import com.talvazo.patch.log.PatchLoggerFactory;
import com.talvazo.patch.platform.PlatformPatchFilter;
import com.talvazo.patch.upgrade.context.PatchContext;
import com.talvazo.patch.upgrade.context.PatchContextFile;
import com.talvazo.patch.upgrade.context.ServerPatchContext;
import com.talvazo.patch.upgrade.context.ServerPatchContextFile;
import com.talvazo.patch.upgrade.context.UpgradeContext;
import com.talvazo.patch.upgrade.context.UpgradeContextFile;
import com.talvazo.patch.upgrade.exception.PatchApplyException;
import com.talvazo.patch.upgrade.exception.ValidationException;
import com.talvazo.patch.util.FileUtils;

import java.io.File;
import java.io.FileFilter;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

public class PatchApplyHelper {
	private Logger logger = PatchLoggerFactory.getLogger();
	/**
	 * Messages come from the factory logger's bundle, so every key passed to
	 * formatResourceBundleString must exist there.
	 */
	private ResourceBundle resourceBundle = logger.getResourceBundle();
	private static PatchApplyHelper instance;
	private String patchPrefix;
	private NameFilter nameFilter;

	protected PatchApplyHelper(String patchPrefix) {
		this.patchPrefix = patchPrefix;
		this.nameFilter = new NameFilter(patchPrefix);
	}

	/**
	 * Only the first call's prefix is used; later calls return the same instance whatever prefix
	 * they pass.
	 */
	public static PatchApplyHelper getInstance(String prefix) {
		if (instance == null) {
			synchronized (PatchApplyHelper.class) {
				if (instance == null) {
					instance = new PatchApplyHelper(prefix);
				}
			}
		}
		return instance;
	}

	/**
	 * Restores each context file from its backup when needed. If a patch transaction record
	 * remains, it rolls that patch back, removes it from the server record and saves that record.
	 * Finally it deletes the backups and the processor's backup directory.
	 */
	public void recoverIfNeeded() throws Exception {
		File serverPatchContextBackupFile = new File(SERVER_PATCH_CONTEXT_BACKUP_FILEPATH);
		File serverPatchContextFile = new File(SERVER_PATCH_CONTEXT_FILEPATH);
		// The backup wins when the main file is missing or was modified after the backup; with the
		// main file at time 200 and the backup at 100, the backup is copied over the main file.
		if (serverPatchContextBackupFile.exists() && 
			(!serverPatchContextFile.exists() || serverPatchContextFile.lastModified() > serverPatchContextBackupFile.lastModified())) {
			logger.log(Level.WARNING, String.format("Found backup file %s, recovering...", serverPatchContextBackupFile.getName()));
			FileUtils.copyFile(serverPatchContextBackupFile, serverPatchContextFile);
		}
		
		
		File patchContextBackupFile = new File(PATCH_CONTEXT_BACKUP_FILEPATH);
		File patchContextFile = new File(PATCH_CONTEXT_FILEPATH);
		if (patchContextBackupFile.exists() && (!patchContextFile.exists() || patchContextFile.lastModified() > patchContextBackupFile.lastModified())) {
			logger.log(Level.WARNING, String.format("Found backup file %s, recovering...", patchContextBackupFile.getName()));
			FileUtils.copyFile(patchContextBackupFile, patchContextFile);
		}
		
		
		PatchProcessor patchProcessor = null;
		// A remaining patch context file is treated as an unfinished patch transaction: it is
		// rolled back before the server record is rewritten and the context file is deleted.
		if(patchContextFile.exists()) {
			ServerPatchContext serverPatchContext = getServerPatchContext();
			logger.log(Level.WARNING, "Found patch transaction record file, recovering...");
			PatchContext patchContext = new PatchContextFile(patchPrefix).read(patchContextFile);
			logger.log(Level.WARNING, String.format("Rollbacking %s ...", patchContext.getName()));
			patchProcessor = new PatchProcessor(patchContext);
			patchProcessor.rollback();
			serverPatchContext.removeAppliedPatch(patchContext);
			new ServerPatchContextFile(patchPrefix).persistence(serverPatchContext, serverPatchContextFile);
			FileUtils.delete(patchContextFile);
		}
		
		// Backups are deleted only after the recovery steps above complete; an exception earlier
		// leaves them for the next run.
		if(patchContextBackupFile.exists()) {
			FileUtils.delete(patchContextBackupFile);
		}
		
		if(serverPatchContextBackupFile.exists()) {
			FileUtils.delete(serverPatchContextBackupFile);
		}
		
		// The processor's backup directory is removed only when a rollback ran.
		if(patchProcessor != null) {
			patchProcessor.deleteBackupDir();
		}
	}

	/**
	 * Resumes with the upgrade context saved in UPGRADE_CONTEXT_FILE and the current server
	 * record.
	 */
	public PatchResult continueFromReboot() throws PatchApplyException {
		try {
			PatchManager patchApply = getPatchManagerReboot();
			return patchApply.apply();
		} catch (Exception e) {
			throw new PatchApplyException(e.getMessage(), e);
		}
	}

	public PatchResult revertAll() throws PatchApplyException {
		try {
			PatchManager patchManager = getPatchManagerRevert();
			return patchManager.revertAll();
		} catch (Exception e) {
			throw new PatchApplyException(e.getMessage(), e);
		}
	}

	/**
	 * The name is checked against NameFilter before any revert. An illegal name is logged, the
	 * applied versions are listed for the user, and the IllegalArgumentException is rewrapped in
	 * PatchApplyException.
	 */
	public PatchResult revert(String toVersion) throws PatchApplyException {
		try {
			PatchManager patchManager = getPatchManagerRevert();
			if (!checkVersionNameLegal(toVersion)) {
				logger.log(Level.SEVERE, "patch.revert.illegalVersionName",
						new Object[]{toVersion});
				listAppliedPatchVersions(patchManager);
				throw new IllegalArgumentException(formatResourceBundleString(
						"patch.revert.illegalVersionName", toVersion));
			} else {
				patchManager.revert(toVersion);
			}
		} catch (Exception e) {
			throw new PatchApplyException(e.getMessage(), e);
		}
		// Reaching here means revert threw nothing.
		return PatchResult.OK;
	}

	public PatchResult listAppliedPatches() throws PatchApplyException {
		try {
			PatchManager patchManager = getPatchManagerRevert();
			listAppliedPatchVersions(patchManager);
		} catch (Exception e) {
			throw new PatchApplyException(e.getMessage(), e);
		}
		return PatchResult.OK;
	}

	protected void listAppliedPatchVersions(PatchManager patchManager) {
		for (PatchContext patchContext : patchManager.getServerPatchContext()
				.getAppliedPatches()) {
			logger.log(Level.INFO, patchContext.getName());
		}
	}

	/**
	 * Collects the non-directory entries of every given directory into one list and applies them
	 * together; the first missing, non-directory, unlistable or empty directory aborts before
	 * anything is applied.
	 */
	public PatchResult applyDirs(String[] patchDirNames)
			throws PatchApplyException {
		try {
			List<File> files = new ArrayList<File>();

			for (String patchDirName : patchDirNames) {
				assertDirectory(patchDirName);
				File patchDir = new File(patchDirName);
				File[] subFiles = patchDir.listFiles(new FileFilter() {
					@Override
					public boolean accept(File file) {
						if (file.isDirectory())
							return false;
						else
							return true;
					}
				});

				// listFiles returns null when the directory cannot be read.
				if (subFiles == null) {
					String message = formatResourceBundleString(
							"patch.file.fail.listFiles", patchDirName);
					throw new ValidationException(message);
				}
				if (subFiles.length == 0) {
					String message = formatResourceBundleString(
							"patch.file.empty.dir", patchDirName);
					throw new ValidationException(message);
				}
				files.addAll(Arrays.asList(subFiles));
			}
			return apply(files);
		} catch (Exception e) {
			throw new PatchApplyException(e.getMessage(), e);
		}
	}

	/**
	 * Every name must be an existing regular file; the first failure aborts before any patch is
	 * applied.
	 */
	public PatchResult applyFiles(String[] patchFileNames)
			throws PatchApplyException {
		try {
			List<File> patchFiles = new ArrayList<File>();
			for (String fileName : patchFileNames) {
				File file = new File(fileName);
				if (!file.exists()) {
					String message = formatResourceBundleString(
							"patch.dir.notExist", fileName);
					throw new ValidationException(message);

				} else if (!file.isFile()) {
					String message = formatResourceBundleString(
							"patch.file.notExist", fileName);
					throw new ValidationException(message);
				}
				patchFiles.add(file);
			}
			return apply(patchFiles);
		} catch (Exception e) {
			throw new PatchApplyException(e.getMessage(), e);
		}
	}

	private PatchResult apply(List<File> patchFiles) throws Exception {
		List<PatchInfo> patchInfos = filter(patchFiles);
		PatchManager patchApply = getPatchManager(patchInfos);
		return patchApply.apply();
	}

	private void assertDirectory(String dirName) throws ValidationException {
		File patchDir = new File(dirName);
		if (!patchDir.exists()) {
			String message = formatResourceBundleString("patch.dir.notExist",
					dirName);
			throw new ValidationException(message);
		} else if (!patchDir.isDirectory()) {
			String message = formatResourceBundleString("patch.file.notDir",
					dirName);
			throw new ValidationException(message);
		}
	}

	/**
	 * Substitutes the tokens for {0}, {1} and so on in the bundle text; ResourceBundle.getString
	 * throws MissingResourceException for an unknown key.
	 */
	private String formatResourceBundleString(String messageKey,
			String... tokens) {
		return new MessageFormat(resourceBundle.getString(messageKey))
				.format(tokens);
	}

	/**
	 * Runs the files through FileExtensionFilter for zip and jar, then PlatformPatchFilter,
	 * BesPatchExistsFilter, PatchPrefixFilter, PatchNameFilter and PatchStructFilter, with logging
	 * on for each FilterBase. The structure filter's merged result is then reversed, which sets
	 * the order in which patches are added to the upgrade context.
	 */
	private List<PatchInfo> filter(List<File> patchFiles) {
		FilterChain chain = new FilterChainImpl(patchPrefix);
		chain.appendFilter(new FileExtensionFilter(ZIP_SUFFIX, JAR_SUFFIX));
		chain.appendFilter(new PlatformPatchFilter());
		chain.appendFilter(new BesPatchExistsFilter());
		chain.appendFilter(new PatchPrefixFilter(patchPrefix));
		chain.appendFilter(new PatchNameFilter());
		PatchStructFilter patchStructFilter = new PatchStructFilter();
		patchStructFilter.setPatchCompare(false);
		chain.appendFilter(patchStructFilter);

		for (Filter filter : chain.getFilters()) {
			if (filter instanceof FilterBase) {
				((FilterBase) filter).setLogEnabled(true);
			}
		}
		chain.executeChain(patchFiles);
		List<PatchInfo> patchInfos = patchStructFilter.merge();
		Collections.reverse(patchInfos);
		return patchInfos;
	}

	private boolean checkVersionNameLegal(String name) {
		if (nameFilter.accept(name)) {
			return true;
		}
		return false;
	}

	// Matches version names the revert target may take, with no level suffix or a "core"/"app" one.
	private class NameFilter extends PatchPrefixFilter {
		protected static final String LEVEL2_REG = "app";
		protected static final String LEVEL0_REG = "core";

		/**
		 * Filled in the constructor with five patterns for each of three level suffixes (none,
		 * core and app), fifteen in all.
		 */
		private List<Pattern> rules = new ArrayList<Pattern>();

		public NameFilter(String patchPrefix) {
			super(patchPrefix);

			rules.addAll(buildLevelPatterns(patchPrefix, ""));
			rules.addAll(buildLevelPatterns(patchPrefix, LEVEL0_REG));
			rules.addAll(buildLevelPatterns(patchPrefix, LEVEL2_REG));
		}

		private List<Pattern> buildLevelPatterns(String patchPrefix, String L) {
			List<Pattern> result = new ArrayList<Pattern>();

			// The prefix is captured as a group and pasted into the regex unescaped, so any regex
			// metacharacters in it keep their meaning.
			String bigVersion = "(" + patchPrefix + ")[0-9]+?";
			String VP = concat(bigVersion, "[0-9]+?", "[0-9]+?", "[0-9]+?");
			String PP = "P[0-9]+?";
			String CP = "[0-9]+?";
			String TP = "[Tt][0-9]+?";

			// Five shapes per level, from version plus a number up to version, P part, number and
			// T part; how the parts are joined is left to concat and buildPattern.
			result.add(buildPattern(VP, CP, L));
			result.add(buildPattern(VP, CP, TP, L));
			result.add(buildPattern(VP, PP, L));
			result.add(buildPattern(VP, PP, CP, L));
			result.add(buildPattern(VP, PP, CP, TP, L));

			return result;
		}

		private boolean accept(String name) {
			for (Pattern rule : rules) {
				// matches() needs the whole name to match, so the lazy +? quantifiers do not
				// change what is accepted.
				if (rule.matcher(name).matches()) {
					return true;
				}
			}
			return false;
		}
	}

	private PatchManager getPatchManagerReboot() {
		ServerPatchContext serverPatchContext = getServerPatchContext();
		
		File file = new File(UPGRADE_CONTEXT_FILE);
		
		
		UpgradeContext upgradeContext = new UpgradeContextFile(patchPrefix).read(file);
		return new PatchManager(serverPatchContext, upgradeContext);
	}

	/**
	 * No upgrade context: this manager is used only for revert and listing.
	 */
	private PatchManager getPatchManagerRevert() {
		ServerPatchContext serverPatchContext = getServerPatchContext();
		return new PatchManager(serverPatchContext, null);
	}

	/**
	 * Wraps each PatchInfo in its own PatchContext, keeping the list order.
	 */
	private PatchManager getPatchManager(List<PatchInfo> patchInfos) {
		ServerPatchContext serverPatchContext = getServerPatchContext();
		UpgradeContext upgradeContext = new UpgradeContext(patchPrefix);
		for (PatchInfo patchInfo : patchInfos) {
			PatchContext patch = new PatchContext(patchPrefix);
			patch.setPatchInfo(patchInfo);
			upgradeContext.addPatch(patch);
		}
		return new PatchManager(serverPatchContext, upgradeContext);
	}

	/**
	 * With no record file, a fresh ServerPatchContext is returned; a record read from the file has
	 * the current prefix set on it.
	 */
	private ServerPatchContext getServerPatchContext() {
		ServerPatchContext serverPatchContext = null;
		File file = new File(SERVER_PATCH_CONTEXT_FILEPATH);
		if (!file.exists())
			return new ServerPatchContext(patchPrefix);
			
		serverPatchContext = new ServerPatchContextFile(patchPrefix).read(file);
		serverPatchContext.setPatchPrefix(patchPrefix);
		return serverPatchContext;
	}
	
}
