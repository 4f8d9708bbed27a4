/*
 * Checks the platform suffix of each patch name against the running system, as one link of a
 * filter chain. The suffix after the first separator is read and then removed from the name. The
 * patch goes to the next filter only on a match. On a mismatch it is logged and goes no further
 * down the chain.
 */
package com.talvazo.patch.platform;

import com.talvazo.patch.api.Constants;
import com.talvazo.patch.api.PatchInfo;
import com.talvazo.patch.filter.FilterBase;
import com.talvazo.patch.util.OS;
import com.talvazo.patch.util.StringUtils;

import java.util.logging.Level;

public class PlatformPatchFilter extends FilterBase {
	private static final String WINDOWS = "WINDOWS";
	private static final String UNIX = "UNIX";
	
	/**
	 * Computed once per instance and compared with the suffix ignoring case.
	 */
	private String platform = OS.getOSPlusBitsPlusArch(null, null);

	private boolean filter = true;

	/**
	 * The platform suffix is stripped before any branch. Every later filter, and even a rejected
	 * patch, keeps only the part before the first '-'.
	 */
	public void filter(PatchInfo patchInfo) {
		String patchPlatform = getPlatform(patchInfo.getName());
		patchInfo.setName(stripPlatformFlag(patchInfo.getName()));
		
		if (!filter) {
			getNext().filter(patchInfo);
		} else if (StringUtils.isNullOrEmpty(patchPlatform) || platform.equalsIgnoreCase(patchPlatform)) { 
			getNext().filter(patchInfo);
		} else if (patchPlatform.equalsIgnoreCase(WINDOWS) && OS.isWindows()) {
			getNext().filter(patchInfo);
		} else if (patchPlatform.equalsIgnoreCase(UNIX) && OS.isUnix()) {
			getNext().filter(patchInfo);
		} else {
			// There is no getNext call here, so later filters never see this patch.
			log(Level.WARNING, "patch.filter.platform.mismatch",
					new Object[]{patchInfo.getFile().getName(), patchPlatform, platform});
		}
	}

	private static String getPlatform(String patchName) {
		int startIndex = patchName.indexOf(Constants.PLATFORM_SEPARATOR);
		if (startIndex < 0)
			return null;

		// Everything after the first '-'. For example, "abc-WINDOWS" gives "WINDOWS".
		return patchName.substring(startIndex + 1);
	}
	
	private static String stripPlatformFlag(String name) {
		int endIndex = name.indexOf(Constants.PLATFORM_SEPARATOR);
		if (endIndex < 0)
			return name;

		// For example, "abc-WINDOWS" becomes "abc".
		return name.substring(0, endIndex);
	}

	public void setFilter(boolean filter) {
		this.filter = filter;
	}
}
