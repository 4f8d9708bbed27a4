package com.talvazo.patch.upgrade;

import com.talvazo.patch.util.FileUtils;
import com.talvazo.patch.util.StringUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

public class UpgradeConfigUtils {
	/**
	 * Get the install root, which is the patch root.
	 * 
	 * @return A <code>File</code> instance to the patch root location.
	 */
	public static File getInstallRoot() {
		// PATCH_ROOT is checked on every call; a missing root or a non-directory throws
		// IllegalStateException.
		File dir = new File(com.talvazo.patch.api.Constants.PATCH_ROOT);

		if (!dir.isDirectory()) {
			throw new IllegalStateException(String.format(
					"%s is not a directory.", dir.getAbsolutePath()));
		}

		return dir;
	}
	
	/**
	 * Same as the three-argument form, with no names ignored.
	 */
	public static List<File> getBackupFilesForCopyDir(File srcDir, File destDir) throws IOException {
		return getBackupFilesForCopyDir(srcDir, destDir, new ArrayList<String>());
	}

	/**
	 * Get the files to be backup if copy the source dir to the destination dir.
	 * <p>
	 * For each entry under the source dir, the entry at the same relative path
	 * under the destination dir is returned. A leading BES_PATCH_ENV directory
	 * is removed from the relative path.
	 * <p>
	 * Entries whose first path segment is an ignored name are skipped, and so
	 * are directories that are not empty under the destination dir.
	 * 
	 * @param srcDir
	 *            source dir
	 * @param destDir
	 *            destination dir
	 * @param ignoreEntries
	 *            top-level names to skip, matched ignoring case
	 * @return a list of {@link File}
	 * @throws IOException
	 *             if failed.
	 */
	public static List<File> getBackupFilesForCopyDir(File srcDir,
			File destDir, List<String> ignoreEntries) throws IOException {
		List<File> srcFiles = new ArrayList<File>();

		// srcDir itself comes first in the list; its relative path is empty and is skipped.
		getFileEntries(srcDir, srcFiles);

		// filter out the ignored files
		List<File> backupFiles = new ArrayList<File>();
		Iterator<File> it = srcFiles.iterator();
		while (it.hasNext()) {
			File file = it.next();
			String relativePath = FileUtils.getRelativePath(srcDir, file);
			if (StringUtils.isNullOrEmpty(relativePath)) {
				// this is the srcDir
				continue;
			}

			if (StringUtils.contains(ignoreEntries, relativePath.split(Pattern.quote(File.separator))[0])) {
				// filter out ignored files
				it.remove();
				continue;
			}

			// The prefix matches case-insensitively. With BES_PATCH_ENV "DMS", the relative path
			// "DMS/lib/a.jar" maps to destDir/lib/a.jar.
			if (!StringUtils.isNullOrEmpty(com.talvazo.patch.api.Constants.BES_PATCH_ENV)
					&& StringUtils.startsWithIgnoreCase(relativePath,
							com.talvazo.patch.api.Constants.BES_PATCH_ENV + File.separator)) {
				// remove the BES_PATCH_ENV directory on the path
				relativePath = relativePath.substring((com.talvazo.patch.api.Constants.BES_PATCH_ENV	+ File.separator).length());
				if (StringUtils.isNullOrEmpty(relativePath)) {
					// this is the srcDir
					continue;
				}
			}

			File destFile = new File(destDir, relativePath);

			// filter out this non-empty dir since we do not-backup this dir
			if (destFile.isDirectory()
					&& FileUtils.listFiles(destFile).length > 0) {
				it.remove();
				continue;
			}

			backupFiles.add(destFile);

		}

		return backupFiles;
	}

	/**
	 * Depth-first: each directory is added before its contents.
	 */
	private static void getFileEntries(File dir, List<File> files)
			throws IOException {
		files.add(dir);

		for (File file : FileUtils.listFiles(dir)) {
			if (file.isDirectory()) {
				getFileEntries(file, files);
			} else {
				files.add(file);
			}
		}
	}
}
