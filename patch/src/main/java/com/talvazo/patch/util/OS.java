package com.talvazo.patch.util;

import java.util.Locale;

/**
 * The platform this JVM runs on, as patch file names name it after their first '-'.
 */
public class OS {

    private static final String OS_NAME = System.getProperty("os.name", "").toLowerCase(Locale.ENGLISH);

    public static boolean isWindows() {
        return OS_NAME.startsWith("windows");
    }

    /**
     * Every platform that is not Windows counts as the Unix family.
     */
    public static boolean isUnix() {
        return !isWindows();
    }

    /**
     * Lower-case OS name, data-model bits and architecture joined by '-', e.g. "linux-64-amd64".
     * A null argument stands for this machine's os.name or os.arch. '.', ':', ';' and '/' are
     * dropped, since a patch file name cannot carry them there.
     */
    public static String getOSPlusBitsPlusArch(String osName, String osArch) {
        String name = osName == null ? OS_NAME : osName;
        String arch = osArch == null ? System.getProperty("os.arch", "") : osArch;
        String bits = System.getProperty("sun.arch.data.model", "");
        String platform = StringUtils.concat('-', name, bits, arch).toLowerCase(Locale.ENGLISH);
        return platform.replaceAll("[.:;/]", "");
    }
}
