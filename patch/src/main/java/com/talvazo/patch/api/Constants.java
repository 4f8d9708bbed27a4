/*
 * Resolves at class load where patches live and how their names are built. The install root comes
 * from a system property, and the patch root defaults to it unless its own property is set. The
 * patch folder, reboot flag file and bootstrap lib path are joined from those roots, and the fixed
 * prefixes are the pieces used to compose and split patch names. The first use of a non-constant
 * field also tries to create the patch folder.
 */
package com.talvazo.patch.api;

import com.talvazo.patch.util.FileUtils;
import com.talvazo.patch.util.StringUtils;

import java.io.File;

public class Constants {

    /**
     * Null when com.talvazo.installRoot is not set. PATCH_ROOT then falls back to null as well.
     */
    public final static String BES_INSTALL_ROOT = System.getProperty("com.talvazo.installRoot");

    /**
     * Read only once, when PATCH_ROOT is initialised, so setting the property later does not move
     * the patch root.
     */
    public final static String PATCH_ROOT_PROPERTY_NAME = "com.talvazo.patchRoot";

    /**
     * 补丁根目录，可通过JVM参数com.bes.patchRoot指定，默认为BES安装根目录
     */
    public final static String PATCH_ROOT = System.getProperty(Constants.PATCH_ROOT_PROPERTY_NAME, Constants.BES_INSTALL_ROOT);

    /**
     * 补丁目录名称
     */
    public final static String PATCH_DIR_NAME = "patch";

    /**
     * 补丁目录所在路径
     */
    public final static String PATCH_PATH = StringUtils.concat(File.separator, new String[]{Constants.PATCH_ROOT,Constants.PATCH_DIR_NAME});


    /**
     * The embedded "/" is used as given, whatever File.separator is on the host.
     */
    public final static String BES_LIB_PATH = StringUtils.concat(File.separator,new String[]{Constants.BES_INSTALL_ROOT, "lib/bootstrap"});

    /**
     * 补丁所在环境，默认为instance
     */
    public final static String BES_PATCH_ENV = System.getProperty("com.talvazo.patchEnv","instance").toLowerCase();

    /**
     * 补丁重启标志文件所在路径
     */
    public final static String PATCH_REBOOT_FLAG_FILEPATH = StringUtils.concat(File.separator,new String[]{Constants.PATCH_PATH, "." + "reboot.flag"});

    public final static String DOT = ".";

    /**
     * split takes a regex, in which a bare "." matches any character; this escaped form splits a
     * name like "BES9.5.2.100.P1" at each literal dot.
     */
    public final static String DOT_REGEX = "\\.";

    /**
     * 补丁前缀
     */
    public static final String PATCH_PREFIX = System.getProperty("com.talvazo.patch.prefix", "BES");

    public static final String V_PREFIX = "V";

    public static final String DEFAULT_PRODUCT_PATCH_NAME = "P0";

    public static final String PRODUCT_PATCH_PREFIX = "P";

    public static final String TEMP_PATCH_PREFIX = "T";

    public static final String LEVEL_PATCH_PREFIX = "L";

    /**
     * Names accepted for level patches.
     */
    public static final String[] LEVEL_PATCH_PREFIXES = {"core", "app", "dms", "node"};

    /**
     * Matches the '-' that OS.getOSPlusBitsPlusArch uses to join name, bits and architecture.
     */
    public static final String PLATFORM_SEPARATOR = "-";

    static {
        // Failure here is only printed. PatchUtils instead throws when it cannot create the same
        // directory.
        try {
            // Runs on the first access to any field that is not a compile-time constant, such as
            // PATCH_PATH; reading only inlined literals like DOT does not trigger it.
            FileUtils.createDirIfNeeded(new File(PATCH_PATH));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
