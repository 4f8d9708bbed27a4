/*
 * Fixes the names and locations the upgrade code works with: entry names and suffixes inside a
 * patch file, the asset folders for each environment, the backup folder, the license version file,
 * the customized handler launched with java -cp, and the context files under the patch conf
 * folder. Every path is built from PATCH_ROOT or PATCH_PATH of the api constants, so this class
 * must initialise after them. The static block then picks the backup folder and tries to create
 * the conf folder.
 */
package com.talvazo.patch.upgrade;

import static com.talvazo.patch.api.Constants.PATCH_PATH;
import static com.talvazo.patch.api.Constants.PATCH_ROOT;

import com.talvazo.patch.util.FileUtils;
import com.talvazo.patch.util.StringUtils;

import java.io.File;

public class Constants {

	public static final String SEMICOLON = ";";
	public static final String CLASS_SUFFIX = ".class";
	public static final String JAR_SUFFIX = ".jar";
	public static final String ZIP_SUFFIX = ".zip";
	public static final String ZIPENTRY_PATH_SEPARATOR = "/";

	public static final String UPGRADE_CONFIG_FILENAME = "upgradeConfig.xml";

	public static final String UPGRADE_ASSETS = "upgradeAssets";
	public static final String DMS_ASSETS = "dms";
	public static final String NODE_ASSETS = "node";
	public static final String INSTANCE_ASSETS = "instance";

	/**
	 * Along with UPGRADE_ASSETS and UPGRADE_CONFIG_FILENAME, this names a patch-internal entry
	 * that apply never copies into the install root, as PatchJobsTest checks.
	 */
	public static final String PATCH_SPECIFIC_FLAG = "besPatch";

	public static final String PATCH_PROPERTIES_FILENAME = "patch.properties";
	
	public static final String BACKUP_PATH_SYSTEM_PROPERTY = "com.talvazo.patch.backup";
	/**
	 * Resolves to <patch root>/patch/backup, the folder each patch's backups sit in by patch name.
	 */
	public static final String DEFAULT_BACKUP_PATH = StringUtils.concat(File.separator, PATCH_ROOT, "patch", "backup");
	/**
	 * Set once in the static block at class load: the system property if it is non-empty, else
	 * DEFAULT_BACKUP_PATH. Setting the property later has no effect.
	 */
	public static final String BACKUP_PATH;
	
	public static final String VERSION_PATH = StringUtils.concat(File.separator, PATCH_ROOT, "license");
	public static final String VERSION_FILE_NAME = "version";
	
	public static final String JAVA = "java";
	
	/**
	 * Inside a patch, the handler class is kept under this folder and run in a separate java
	 * process with it on -cp; a non-zero exit fails the apply.
	 */
	public static final String CUSTOMIZED_HANDLER_DIR_NAME = "customizedPath";
	public static final String CP_OPTION = "-cp";
	public static final String CUSTOMIZED_HANDLER_CLASS =  "com.talvazo.CustomizedPatchHandler";

	public static final String PATCH_CONFIG_PATH = StringUtils.concat(File.separator, PATCH_PATH, "conf");
	public static final String SERVER_PATCH_CONTEXT_FILEPATH = StringUtils.concat(File.separator, PATCH_CONFIG_PATH, "server-patch-context.xml");
	/**
	 * Recovery in PatchApplyHelper finds backups by this ".backup" suffix on each context path.
	 */
	public static final String SERVER_PATCH_CONTEXT_BACKUP_FILEPATH = SERVER_PATCH_CONTEXT_FILEPATH + ".backup";
	
    public static final String UPGRADE_CONTEXT_FILE = StringUtils.concat(File.separator, PATCH_CONFIG_PATH, "upgrade-context.xml");
    
    /**
     * Exists only while a patch is being applied, and recovery rolls back from it. The server
     * context file keeps the list of patches already applied.
     */
    public static final String PATCH_CONTEXT_FILEPATH = StringUtils.concat(File.separator, PATCH_CONFIG_PATH, "patch-context.xml");
    public static final String PATCH_CONTEXT_BACKUP_FILEPATH = PATCH_CONTEXT_FILEPATH + ".backup";
    
	
	static {
		// The block reads DEFAULT_BACKUP_PATH and PATCH_CONFIG_PATH, so it has to stay below their
		// declarations.
		String backupPropValue = System.getProperty(BACKUP_PATH_SYSTEM_PROPERTY);
		BACKUP_PATH = StringUtils.isNullOrEmpty(backupPropValue) ? DEFAULT_BACKUP_PATH : backupPropValue;
		try {
			// A failure here is only printed, so a missing conf folder shows up later when a
			// context file is written.
			FileUtils.createDirIfNeeded(new File(PATCH_CONFIG_PATH));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
}
