/*
 * Splits a patch name into a platform suffix, a four-field release version and the product, client
 * and temporary patch names, stores them on a PatchInfo, and orders two PatchInfo objects by those
 * parts. buildPatchNameComponents and compareName run the same chain. getVersion and
 * getPatchVersion split the name at its fourth dot. The patch version yields the product name and
 * a client version, and the client version yields the client name and a temp version. compare then
 * checks the version fields numerically, then the product, client and temp numbers in that order,
 * and the first nonzero result decides.
 */
package com.talvazo.patch.api;

import com.talvazo.patch.upgrade.exception.PatchNameException;
import com.talvazo.patch.util.StringUtils;

public class PatchNameUtils {

    /**
     * Fills every name component of patchInfo in place. The name comes from getName(), or from the
     * file name without its extension when that is null. The platform suffix is split off first,
     * so the stored name and every later step see the name without it. setPlatform and setName run
     * before getVersion, so after a PatchNameException patchInfo already holds the stripped name
     * and the platform.
     */
    public static void buildPatchNameComponents(PatchInfo patchInfo) {

        String patchName = null;
        String productPatchName = null;
        String clientPatchName = null;
        String tempPatchName = null;
        String version = null;
        String platform = null;

        if (patchInfo.getName() == null) {
            patchName = patchInfo.getFile().getName();
            patchName = StringUtils.stripExtension(patchName);
        } else {
            patchName = patchInfo.getName();
        }

        platform = getPlatform(patchName);
        patchName = stripPlatformFlag(patchName);

        patchInfo.setPlatform(platform);
        patchInfo.setName(patchName);

        // The version is everything before the fourth dot. A name with fewer than four dots throws
        // PatchNameException.
        version = getVersion(patchName); // strip version
        // getPatchVersion runs getVersion again and returns the text after the fourth dot: for
        // 7.0.2.1.P3 it returns P3.
        String patchVersion = getPatchVersion(patchName); // strip version
        productPatchName = getProductPatchName(patchVersion);

        // Each later part is derived only from a non-empty earlier one, so a name that ends at its
        // fourth dot gets empty client and temp names.
        String clientPatchVersion = isNullOrEmpty(patchVersion) ? "" : getClientPatchVersion(patchVersion);
        clientPatchName = isNullOrEmpty(clientPatchVersion) ? "" : getClientPatchName(clientPatchVersion);

        String tempPatchVersion = isNullOrEmpty(clientPatchVersion) ? "" : getTempPatchVersion(clientPatchVersion);
        tempPatchName = isNullOrEmpty(tempPatchVersion) ? "" : getTempPatchName(tempPatchVersion);

        patchInfo.setVersion(version);
        patchInfo.setProductPatchName(productPatchName);
        patchInfo.setClientPatchName(clientPatchName);
        patchInfo.setTempPatchName(tempPatchName);
    }
    
    /**
     * Returns the text after the character at the first platform-separator index, or null when the
     * name has none; stripPlatformFlag cuts at that same index.
     */
    private static String getPlatform(String patchName) {
        int startIndex = patchName.indexOf(Constants.PLATFORM_SEPARATOR);
        if (startIndex < 0) {
            return null;
        }
        return patchName.substring(startIndex + 1);
    }
    
    private static String stripPlatformFlag(String name) {
        int endIndex = name.indexOf(Constants.PLATFORM_SEPARATOR);
        if (endIndex < 0) {
            return name; // no platform pointed!
        }
        return name.substring(0, endIndex);
    }
    
    private static String getPatchVersion(String patchName) {
        int startIndex = getVersion(patchName).length() + 1;
        return patchName.substring(startIndex);
    }

    private static String getVersion(String patchName) {
        // find the correct position to get version, it should be the 4th dot
        int index = -1;
        // Each pass searches from just after the previous dot, so after four passes index holds
        // the fourth dot. In 7.0.2.1.P3 the dots sit at 1, 3, 5 and 7, which gives the version
        // 7.0.2.1.
        for (int i = 0; i < 4; i++) {
            index = patchName.indexOf(".", index + 1);
            if (index == -1) {
                break; // fewer than four dots: do not wrap round to the first one
            }
        }
        if (index == -1) {
            throw new PatchNameException("Invalid patch name ["+patchName+"] !");
        }
        return patchName.substring(0, index);
    }

    /**
     * A patch version that does not start with the product prefix is itself the client version.
     * For a product version, the client version is the text after the first dot, but it is empty
     * when there is no dot or when that text starts with a level prefix.
     */
    private static String getClientPatchVersion(String patchVersion) {
        if (isProductVersion(patchVersion)) {
            if (isPatchVersionLevel(patchVersion)) {
                // actually it should never occur like this
                // V7.0.2.P.P1-L100
                int startIndex = StringUtils.indexOf(patchVersion, ".", 2);
                // If the StringUtils.indexOf lookup finds a dot, the name is rejected with
                // IllegalStateException instead of being given a client part.
                if (startIndex >= 0) {
                    throw new IllegalStateException(String.format("%s shouldn't be here", patchVersion));
                }
                return "";
            }
            // V7.0.2.P.addon.P1
            int startIndex = patchVersion.indexOf(".");
            if (startIndex < 0) { // means product version without further specification!
                return ""; // we really don't need to consider more about this situation!
            }
            return patchVersion.substring(startIndex + 1); // strip the dot before. "addon.P1"
        }
        // addon.P1
        return patchVersion;
    }

    /**
     * Non-product versions get Constants.DEFAULT_PRODUCT_PATCH_NAME. Otherwise both branches cut
     * at the first dot; a level version always has a dot, and a version without one is returned
     * whole.
     */
    private static String getProductPatchName(String patchVersion) {
        if (!isProductVersion(patchVersion)) {
            return Constants.DEFAULT_PRODUCT_PATCH_NAME;
        }
        String productPatchName = null;
        if(isPatchVersionLevel(patchVersion)) {
            String[] frags = patchVersion.split("\\.");
            productPatchName = frags[0];
        } else {
         // get index of dot in order to format the names
            int endIndex = patchVersion.indexOf(".");
            if (endIndex < 0) {
                // V6.0.0.P
                return patchVersion; // there should not be any further specification
            }
            productPatchName = patchVersion.substring(0, endIndex);
        }
        
        return productPatchName;
    }
    
    /**
     * Indicate whether a patch version is a product patch version.
     * <br>
     * @return true if patch version starts with "P" (ignoring case)
     */
    private static boolean isProductVersion(String patchVersion) {
        // Only the version is upper-cased, so the match ignores case only while
        // PRODUCT_PATCH_PREFIX itself is upper case.
        if (patchVersion.toUpperCase().startsWith(Constants.PRODUCT_PATCH_PREFIX)) {
            return true;
        }
        return false;
    }

    /**
     * True when the text after the first dot starts with one of Constants.LEVEL_PATCH_PREFIXES. A
     * version without a dot is never a level version.
     */
    private static boolean isPatchVersionLevel(String patchVersion) {
        int dotIndex = patchVersion.indexOf(".");
        if (dotIndex < 0) {
            return false;
        }
        String frag = patchVersion.substring(dotIndex + 1);
        if (startsWithLevelPrefix(frag)) {
            return true;
        }
        return false;
    }
    
    /**
     * Strips the given prefix from the version, or a starting 'V' if the prefix is not present.
     */
    public static String stripBESPrefix(String version, String prefix) {
        // compare passes the result to compareVersion, which needs the remainder to be
        // dot-separated integers.
        if (StringUtils.startsWithIgnoreCase(version, prefix)) {
            return version.substring(prefix.length());
        }
        
        // unconditionally cut starting 'V' here
        return version.substring(Constants.V_PREFIX.length());
    }

    /**
     * Returns the text after the client version's first dot, so X.T5.2019042701 gives
     * T5.2019042701 when T5 is not a level part. The result is empty when there is no dot or the
     * client version is a level one; a level part followed by another dot throws
     * IllegalStateException.
     */
    private static String getTempPatchVersion(String clientPatchVersion) {
        int dotIndex = clientPatchVersion.indexOf(".");
        if (dotIndex < 0) {
            return "";
        }
        
        if (isClientLevel(clientPatchVersion)) {
            // this should never occur: a level part must not be followed by another dot
            int dotIndex2 = clientPatchVersion.indexOf(".", dotIndex + 1);
            if (dotIndex2 >= 0) {
                throw new IllegalStateException(String.format("%s shouldn't be here", clientPatchVersion));
            }
            return "";
        }
        
        return clientPatchVersion.substring(dotIndex + 1);
    }

    private static String getTempPatchName(String tempPatchVersion) {
        // cut off everything from the first dot, e.g. T5.2019042701 becomes T5
        int dotIndex = tempPatchVersion.indexOf(".");
        if (dotIndex == -1) {
            return tempPatchVersion;
        }
        
        String[] frags = tempPatchVersion.split("\\.");
        return frags[0];
    }
    
    /**
     * Both branches return the client version up to its first dot, for example addon from
     * addon.P1, or the whole version when it has no dot.
     */
    private static String getClientPatchName(String clientPatchVersion) {
        if (isClientLevel(clientPatchVersion)) {
            String[] parts = clientPatchVersion.split("\\.");
            return parts[0];
        } else {
            // similarly, cut off exceeding .
            int dotIndex = clientPatchVersion.indexOf(".");
            if (dotIndex < 0) {
                // cut and the left should be only P1
                return clientPatchVersion; // there should not be further specification, and maybe we don't need to compare this part
            }
            
            return clientPatchVersion.substring(0, dotIndex);
        }
    }
    
    /**
     * Applies the same test as isPatchVersionLevel to the client version: the text after its first
     * dot must start with a level prefix.
     */
    private static boolean isClientLevel(String clientPatchVersion) {
        int dotIndex = clientPatchVersion.indexOf(".");
        if (dotIndex < 0) {
            return false;
        }
            
        if (startsWithLevelPrefix(clientPatchVersion.substring(dotIndex + 1))) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Note that P6 and P06 are treated as equal.
     */
    private static String stripProductPrefixAndLevel(String productPatchName) {
        // cut off "P"
        String result = productPatchName.substring(Constants.PRODUCT_PATCH_PREFIX.length());
        if (result.indexOf(".") >= 0) {
            result = result.substring(0, result.indexOf("."));
        }
        return result;
    }

    /**
     * Drops TEMP_PATCH_PREFIX.length() characters without checking them, then everything from the
     * first dot on, leaving the number that compareTempPatchName parses.
     */
    private static String stripTempPatchPrefixAndLevel(String tempPatchName) {
        // cut off "T"
        String result = tempPatchName.substring(Constants.TEMP_PATCH_PREFIX.length());
        if (result.indexOf(".") >= 0) {
            result = result.substring(0, result.indexOf("."));
        }
        return result;
    }

    /**
     * Keeps the text before the first dot, which compareClientPatchName parses as a decimal
     * integer.
     */
    private static String stripLevel(String clientPatchName) {
        int dotIndex = clientPatchName.indexOf(".");
        if (dotIndex >= 0) {
            return clientPatchName.substring(0, dotIndex);
        } else {
            return clientPatchName;
        }
    }

    /**
     * Orders by release version first, then by product, client and temp patch numbers. Each part
     * is consulted only when all earlier parts are equal. Both PatchInfo objects must already hold
     * their components, set by buildPatchNameComponents or compareName.
     */
    public static int compare(PatchInfo thisPatchInfo, PatchInfo other) {

        String thisVersion = stripBESPrefix(thisPatchInfo.getVersion(), thisPatchInfo.getPrefix());
        String otherVersion = stripBESPrefix(other.getVersion(), other.getPrefix());

        // before compare names, compare version first
        int versionCompare = compareVersion(thisVersion, otherVersion);
        if (versionCompare != 0) {
            return versionCompare;
        }

        // ok, same version, then we cared more about the following
        int productPatchNameCompare = compareProductPatchName(
                thisPatchInfo.getProductPatchName(), other.getProductPatchName());
        if (productPatchNameCompare != 0) {
            return productPatchNameCompare;
        }

        int clientPatchNameCompare = compareClientPatchName(
                thisPatchInfo.getClientPatchName(), other.getClientPatchName());
        if (clientPatchNameCompare != 0) {
            return clientPatchNameCompare;
        }

        // Temp names rank the opposite way from client names: a missing temp name counts as newer.
        // So a patch without a temp build sorts after a temp build of the same client patch.
        int tempPatchNameCompare = compareTempPatchName(
                thisPatchInfo.getTempPatchName(), other.getTempPatchName());
        if (tempPatchNameCompare != 0) {
            return tempPatchNameCompare;
        }

        return 0;
    }

    /**
     * Parses name with the same chain as buildPatchNameComponents into a fresh PatchInfo that
     * carries aPatchInfo's prefix, then compares the two. The platform suffix is not split off
     * here, so name is expected without one.
     */
    public static int compareName(PatchInfo aPatchInfo, String name) {
        PatchInfo bPatchInfo = new PatchInfo(aPatchInfo.getPrefix());
        bPatchInfo.setName(name);
        String version = getVersion(name); //strip version
        String patchVersion = getPatchVersion(name);
        String productPatchName = getProductPatchName(patchVersion);
        String clientPatchVersion = getClientPatchVersion(patchVersion);
        String clientPatchName = getClientPatchName(clientPatchVersion);
        String tempPatchVersion = getTempPatchVersion(clientPatchVersion);
        String tempPatchName = getTempPatchName(tempPatchVersion);

        bPatchInfo.setVersion(version);
        bPatchInfo.setProductPatchName(productPatchName);
        bPatchInfo.setClientPatchName(clientPatchName);
        bPatchInfo.setTempPatchName(tempPatchName);
        
        return compare(aPatchInfo, bPatchInfo);
    }

    /**
     * @return positive integer if thisVersion is newer, a negative integer if it is older, 0 if both are the same.
     */
    public static int compareVersion(String thisVersion, String thatVersion) {
        // Compares fields as integers from left to right and returns the first difference. So
        // 7.0.10 is newer than 7.0.2 (10 - 2 = 8), where string order would put it first. The loop
        // runs over thisVersion's fields, so thatVersion needs at least as many. A non-numeric
        // field throws NumberFormatException.
        String[] frag1 = thisVersion.split("\\.");
        String[] frag2 = thatVersion.split("\\.");

        for (int i = 0; i < frag1.length; i++) {
            int n1 = Integer.parseInt(frag1[i]);
            int n2 = Integer.parseInt(frag2[i]);
            if (n1 != n2) {
                return n1 - n2;
            }
        }

        return 0; // same
    }

    /**
     * Returns the difference of the numbers after the product prefix; product patches numbered 6
     * and 12 give -6, so the first is older. A non-numeric remainder throws NumberFormatException.
     */
    public static int compareProductPatchName(String thisProductPatchName, String otherProductPatchName) {
        String vns1 = stripProductPrefixAndLevel(thisProductPatchName);
        String vns2 = stripProductPrefixAndLevel(otherProductPatchName);

        int n1 = Integer.parseInt(vns1);
        int n2 = Integer.parseInt(vns2);
        return n1 - n2;
    }

    public static int compareClientPatchName(String thisClientPatchName, String otherClientPatchName) {
        // A null or empty client name counts as older than any present one, so a patch with a
        // client part ranks above the same product patch without one.
        if (isNullOrEmpty(thisClientPatchName) && isNullOrEmpty(otherClientPatchName)) {
            return 0;
        } else if (isNullOrEmpty(thisClientPatchName)) {
            return -1;
        } else if (isNullOrEmpty(otherClientPatchName)) {
            return 1;
        } else {
            int n1 = Integer.parseInt(stripLevel(thisClientPatchName));
            int n2 = Integer.parseInt(stripLevel(otherClientPatchName));
            return n1 - n2;
        }
    }
    
    public static int compareTempPatchName(String thisTempPatchName, String otherTempPatchName) {
        if (isNullOrEmpty(thisTempPatchName) && isNullOrEmpty(otherTempPatchName)) {
            return 0;
        } else if (isNullOrEmpty(thisTempPatchName)) { // empty
            return 1; // 1 means this is newer
        } else if (isNullOrEmpty(otherTempPatchName)) {
            return -1;
        } else {
            String vns1 = stripTempPatchPrefixAndLevel(thisTempPatchName);
            String vns2 = stripTempPatchPrefixAndLevel(otherTempPatchName);
            int n1 = Integer.parseInt(vns1);
            int n2 = Integer.parseInt(vns2);
            return n1 - n2;
        }
    }
    
    /**
     * Unlike startsWithLevelPrefix, this matches a level prefix anywhere in the name.
     */
    public static boolean isLevelPatch(String patchName) {
        for(String prefix : Constants.LEVEL_PATCH_PREFIXES) {
            if (patchName.contains(prefix)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isNullOrEmpty(String string) {
        if (string == null || string.isEmpty()) {
            return true;
        }
        return false;
    }

    /**
     * The match is case-sensitive and returns true on the first prefix that matches.
     */
    private static boolean startsWithLevelPrefix(String name) {
        for (String prefix : Constants.LEVEL_PATCH_PREFIXES) {
            if (name.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

}
