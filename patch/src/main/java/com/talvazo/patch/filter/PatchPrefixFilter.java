/*
 * Accepts a patch only when its name fits one of five dotted version shapes built around a
 * caller-supplied prefix, and otherwise logs a warning and drops it. The constructor fills the
 * rules list once, filter asks match for the first fitting pattern, and a hit hands the same
 * PatchInfo to the next filter.
 */
package com.talvazo.patch.filter;

import com.talvazo.patch.api.PatchInfo;
import com.talvazo.patch.util.StringUtils;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.regex.Pattern;

public class PatchPrefixFilter extends FilterBase {
    protected static final String DOT_REG = "\\.";
    protected static final String BIG_VERSION_REG = "(([V|v])|([B|b][E|e][S|s]))[0-9]+?";
    protected static final String MIDDLE_VERSION_REG = "[0-9]+?";
    protected static final String SMALL_VERSION_REG = "[0-9]+?";
    protected static final String SVN_VERSION_REG = "[0-9]+?";
    protected static final String PRODUCT_PATCH_REG = "P[0-9]+?";
    protected static final String CLIENT_PATCH_SERIAL_REG = "[0-9]+?";
    protected static final String TEMP_PATCH_SERIAL_REG = "[T|t][0-9]+?";
    protected static final String OS = "([-][^.]*)?";
    protected static final String ZIP_SUFFIX_REG = "zip";
    private ArrayList<Pattern> rules = new ArrayList<Pattern>();

    /**
     * patchPrefix is placed in the pattern as a regex, not a literal, so any metacharacters in it
     * take effect.
     */
    public PatchPrefixFilter(String patchPrefix) {
        // With prefix "V" this gives "(V)[0-9]+?", which matches "V9".
        String bigVersion = "(" + patchPrefix + ")" + MIDDLE_VERSION_REG;

        String versionPrefix = concat(bigVersion, MIDDLE_VERSION_REG, SMALL_VERSION_REG,
                                      SVN_VERSION_REG);
        String productPatch = PRODUCT_PATCH_REG;
        String clientPatch = CLIENT_PATCH_SERIAL_REG;
        String tempPatch = TEMP_PATCH_SERIAL_REG;

        // The same five shapes as the level patterns, without a level suffix.
        rules.add(buildPattern(versionPrefix, clientPatch));
        rules.add(buildPattern(versionPrefix, clientPatch, tempPatch));
        rules.add(buildPattern(versionPrefix, productPatch));
        rules.add(buildPattern(versionPrefix, productPatch, clientPatch));
        rules.add(buildPattern(versionPrefix, productPatch, clientPatch, tempPatch));
    }

    /**
     * Case-insensitive, so "v9.5.2.100.p3" passes the "P[0-9]+?" part.
     */
    protected static Pattern buildPattern(String... comps) {
        String patternStr = concat(comps);
        return Pattern.compile(patternStr, Pattern.CASE_INSENSITIVE);
    }

    protected static String concat(String... comps) {
        // comps needs at least one element, or comps[0] throws.
        StringBuilder sb = new StringBuilder(comps[0]);
        for (int i = 1; i < comps.length; i++) {
            String comp = comps[i];
            if (!StringUtils.isNullOrEmpty(comp)) {
                sb.append(DOT_REG).append(comp);
            }
        }
        return sb.toString();
    }

    @Override
    public void filter(PatchInfo patchInfo) {
        // The file is read before matching, so getFile() must be non-null even for names that
        // would be rejected.
        String fileName = patchInfo.getFile().getName();
        // The match runs on the patch name, but the warning reports the file name.
        if (match(patchInfo.getName()) != null) {
            getNext().filter(patchInfo);
        } else {
            // Both placeholders receive the same file name.
            log(Level.WARNING, "Ignore {0}, The name of patch file {1} is illegal.", new Object[]{fileName,
                fileName});
        }
    }

    /**
     * matches() needs the whole name to fit, so "V9.5.2.100.1.zip" fails here.
     */
    protected Pattern match(String patchFileName) {
        for (Pattern pattern : rules) {
            if (pattern.matcher(patchFileName).matches()) {
                return pattern;
            }
        }

        return null;
    }
}
