/*
 * Sorts patch files by their names and passes on only those that should be applied next to the
 * product patches found. Each subclass fills `rules` through buildMatchPatterns, and either
 * constructor calls it. The constructor that takes a file list also scans the files once,
 * recording in static fields whether any product patch exists and its highest version. filter
 * forwards a patch only if its name fully matches one of the rules and canCoexistWithProductPatch
 * accepts its product-patch name against that shared state.
 */
package com.talvazo.patch.filter;

import com.talvazo.patch.api.Constants;
import com.talvazo.patch.api.PatchInfo;
import com.talvazo.patch.api.PatchNameUtils;
import com.talvazo.patch.util.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public abstract class LevelFilterBase extends FilterBase {
    protected static final String DOT_REG = "\\.";
    protected static final String BIG_VERSION_REG = "(([V|v])|(" + Constants.PATCH_PREFIX + "))[0-9]+?";
    protected static final String MIDDLE_VERSION_REG = "[0-9]+?";
    protected static final String SMALL_VERSION_REG = "[0-9]+?";
    protected static final String SVN_VERSION_REG = "[0-9]+?";
    protected static final String PRODUCT_PATCH_REG = "P[0-9]+?";
    protected static final String CLIENT_PATCH_SERIAL_REG = "[0-9]+?";
    protected static final String TEMP_PATCH_SERIAL_REG = "[T|t][0-9]+?";
    protected static final String LEVEL2_REG = "app";
    protected static final String DMS_REG = "dms";
    protected static final String NODE_REG = "node";
    protected static final String LEVEL0_REG = "core";
    protected static final String ZIP_SUFFIX_REG = "zip";
    protected static final String VERSION_PREFIX = concat(BIG_VERSION_REG, MIDDLE_VERSION_REG, SMALL_VERSION_REG, SVN_VERSION_REG);
    protected static final String VP = VERSION_PREFIX;
    protected static final String PP = PRODUCT_PATCH_REG;
    protected static final String CP = CLIENT_PATCH_SERIAL_REG;
    protected static final String TP = TEMP_PATCH_SERIAL_REG;
    protected static final String L2 = LEVEL2_REG;
    protected static final String L0 = LEVEL0_REG;
    protected static final String ZS = ZIP_SUFFIX_REG;
    /**
     * None of these five patterns allows a level suffix, so a name with text after its last serial
     * segment fails matches().
     */
    protected static final Pattern FORMAL_CLIENT_PATCH_PATTERN = buildPattern(VP, CP);
    protected static final Pattern CLIENT_TEMP_PATCH_PATTERN = buildPattern(VP, CP, TP);
    protected static final Pattern PRODUCT_PATCH_PATTERN = buildPattern(VP, PP);
    protected static final Pattern PRODUCT_CLIENT_PATCH_PATTERN = buildPattern(VP, PP, CP);
    protected static final Pattern PRODUCT_CLIENT_TEMP_PATCH_PATTERN = buildPattern(VP, PP, CP, TP);
    protected static final Pattern FC = FORMAL_CLIENT_PATCH_PATTERN;
    protected static final Pattern CT = CLIENT_TEMP_PATCH_PATTERN;
    protected static final Pattern P = PRODUCT_PATCH_PATTERN;
    protected static final Pattern PC = PRODUCT_CLIENT_PATCH_PATTERN;
    protected static final Pattern PCT = PRODUCT_CLIENT_TEMP_PATCH_PATTERN;
    /**
     * These static fields are shared by every subclass instance. traverseProductPatchVersion
     * writes them and canCoexistWithProductPatch reads them.
     */
    protected static volatile boolean containsProductPatch = false;
    protected static String maxProductPatchVersion = Constants.DEFAULT_PRODUCT_PATCH_NAME;
    /**
     * Once this is true, later scans do nothing, so a second file list never changes the recorded
     * maximum.
     */
    protected static volatile boolean hasTraversed = false;
    /**
     * Ordered by the subclass, because match returns the first pattern that fits.
     */
    protected Pattern[] rules;

    public LevelFilterBase() {
        buildMatchPatterns();
    }

    public LevelFilterBase(List<File> patchFiles) {
        buildMatchPatterns();
        traverseProductPatchVersion(patchFiles);
    }

    /**
     * Runs inside the superclass constructor, before the subclass's own field initializers, so an
     * override must not depend on them.
     */
    protected abstract void buildMatchPatterns();

    protected static void traverseProductPatchVersion(List<File> patchFiles) {
        if (!hasTraversed) {
            // Returning here leaves hasTraversed false, so a later call with a real list can still
            // scan.
            if (patchFiles == null) {
                return;
            }

            List<Pattern> rules = buildLevelProductPatterns();
            for (File patchFile : patchFiles) {
                // The extension is stripped before matching, so "V1.2.3.100.P2.zip" is tested as
                // "V1.2.3.100.P2".
                String patchName = StringUtils.stripExtension(patchFile.getName());
                boolean match = false;
                String tmpProductPatchVersion = "";
                for (Pattern rule : rules) {
                    if (rule.matcher(patchName).matches()) {
                        match = true;
                        tmpProductPatchVersion = getProductPatchVersion(patchName);
                        break;
                    }
                }

                // A match whose version comes back empty still marks that a product patch exists.
                // It just never raises the maximum.
                if (match) {
                    containsProductPatch = true;
                    if (!StringUtils.isNullOrEmpty(tmpProductPatchVersion)) {
                        // The maximum starts at the default name, so only versions that compare
                        // higher than the default replace it.
                        if (PatchNameUtils.compareProductPatchName(maxProductPatchVersion, tmpProductPatchVersion) < 0) {
                            maxProductPatchVersion = tmpProductPatchVersion;
                        }
                    }
                }
            }

            hasTraversed = true;
        }
    }

    // Returns the segment after the fourth dot, or "P0" when that segment is not a product patch.
    protected static String getProductPatchVersion(String patchName) {
        if (StringUtils.isNullOrEmpty(patchName.trim())) {
            return "";
        }
        int startIndex = -1;
        // Finds the fourth dot one step at a time. A name like "V1.2.3" has only two dots, so it
        // returns "".
        for (int i = 0; i < 4; i++) {
            startIndex = patchName.indexOf(".", startIndex + 1);
            if (startIndex < 0) {
                return "";
            }
        }
        int endIndex = -1;
        String patchVersion = patchName.substring(startIndex + 1).trim();
        if (StringUtils.isNullOrEmpty(patchVersion)) {
            return "";
        }

        if (!patchVersion.toUpperCase().startsWith(Constants.PRODUCT_PATCH_PREFIX)) {
            return Constants.DEFAULT_PRODUCT_PATCH_NAME;
        }
        // For a remainder such as "X.5" that starts with the prefix, only "X" is kept, cutting off
        // at the next dot.
        endIndex = patchVersion.indexOf(".");
        if (endIndex < 0) {
            return patchVersion;
        }
        return patchVersion.substring(0, endIndex).trim();
    }

    protected static boolean canCoexistWithProductPatch(PatchInfo patchInfo) {
        boolean ret = false;
        // A patch without a product-patch name is always rejected, even when no product patch was
        // found.
        if (patchInfo == null) {
            return false;
        }
        if (StringUtils.isNullOrEmpty(patchInfo.getProductPatchName())) {
            return false;
        }
        String productPatchVersion = patchInfo.getProductPatchName();
        // If the scan found no product patch, any named patch is accepted. Otherwise its version
        // must be at least the recorded maximum.
        if (!containsProductPatch) {
            ret = true;
        } else {
            if (PatchNameUtils.compareProductPatchName(productPatchVersion, maxProductPatchVersion) >= 0) {
                ret = true;
            }
        }

        return ret;
    }

    /**
     * Fifteen patterns: three product-patch shapes (product, plus client serial, plus temp
     * serial), each with no suffix or a core, app, dms or node suffix. The empty string adds no
     * suffix because concat skips it.
     */
    protected static List<Pattern> buildLevelProductPatterns() {
        List<Pattern> result = new ArrayList<Pattern>();
        result.add(buildPattern(VP, PP, ""));
        result.add(buildPattern(VP, PP, CP, ""));
        result.add(buildPattern(VP, PP, CP, TP, ""));
        result.add(buildPattern(VP, PP, L0));
        result.add(buildPattern(VP, PP, CP, L0));
        result.add(buildPattern(VP, PP, CP, TP, L0));
        result.add(buildPattern(VP, PP, L2));
        result.add(buildPattern(VP, PP, CP, L2));
        result.add(buildPattern(VP, PP, CP, TP, L2));
        result.add(buildPattern(VP, PP, DMS_REG));
        result.add(buildPattern(VP, PP, CP, DMS_REG));
        result.add(buildPattern(VP, PP, CP, TP, DMS_REG));
        result.add(buildPattern(VP, PP, NODE_REG));
        result.add(buildPattern(VP, PP, CP, NODE_REG));
        result.add(buildPattern(VP, PP, CP, TP, NODE_REG));
        return result;
    }

    /**
     * Five shapes ending in the given level. A null or empty level drops the suffix.
     */
    protected static List<Pattern> buildLevelPatterns(String level) {
        List<Pattern> result = new ArrayList<Pattern>();
        result.add(buildPattern(VP, CP, level));
        result.add(buildPattern(VP, CP, TP, level));
        result.add(buildPattern(VP, PP, level));
        result.add(buildPattern(VP, PP, CP, level));
        result.add(buildPattern(VP, PP, CP, TP, level));
        return result;
    }

    /**
     * The first component is used as given, even if empty. Later null or empty components are
     * skipped, so concat("a", "", "b") gives "a\\.b". An empty argument list throws
     * ArrayIndexOutOfBoundsException.
     */
    protected static String concat(String... comps) {
        StringBuilder sb = new StringBuilder(comps[0]);
        for (int i = 1; i < comps.length; i++) {
            String comp = comps[i];
            if (!StringUtils.isNullOrEmpty(comp)) {
                sb.append(DOT_REG).append(comp);
            }
        }
        return sb.toString();
    }

    /**
     * Case-insensitive, so "app", "APP" and "App" are treated the same.
     */
    protected static Pattern buildPattern(String... comps) {
        String patternStr = concat(comps);
        return Pattern.compile(patternStr, Pattern.CASE_INSENSITIVE);
    }

    /**
     * matches() needs the whole name to fit. It returns null when no pattern fits.
     */
    protected Pattern match(String patchFileName) {
        for (Pattern pattern : getMatchPatterns()) {
            if (pattern.matcher(patchFileName).matches()) {
                return pattern;
            }
        }

        return null;
    }

    /**
     * Subclasses can override this to supply a different array than `rules`.
     */
    protected Pattern[] getMatchPatterns() {
        return rules;
    }

    @Override
    public void filter(PatchInfo patchInfo) {
        // A patch that fails either check is dropped here and never reaches the next filter.
        if (match(patchInfo.getName()) != null) {
            if (canCoexistWithProductPatch(patchInfo)) {
                getNext().filter(patchInfo);
            }
        }
    }
}
