/*
 * Builds the patch logger's log-file, config-directory and properties paths by joining the patch
 * API roots with the platform separator.
 */
package com.talvazo.patch.log;

import static com.talvazo.patch.api.Constants.PATCH_PATH;
import static com.talvazo.patch.api.Constants.PATCH_ROOT;

import java.io.File;

public class Constants {
	static String LOG_PATH = concat(PATCH_ROOT, "patch", "patch.log");
	public static final String PATCH_LOG_PATH = concat(PATCH_PATH, "patch.log");
	public static final String CONFIG_PATH = concat(PATCH_ROOT, "conf");
	public static final String PATCH_LOG_PROPERTIES_PATH = concat(CONFIG_PATH, "patch-logging.properties");
	
	/**
	 * Joins the components with File.separator, so (root, "conf") gives root/conf on Unix;
	 * comps[0] is read first, so at least one component is required.
	 */
	private static String concat(String... comps) {
		StringBuilder sb = new StringBuilder(comps[0]);
		for (int i = 1; i < comps.length; i++) {
			String comp = comps[i];
			sb.append(File.separator);
			sb.append(comp);
		}
		return sb.toString();	
	}
}
