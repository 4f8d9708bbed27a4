/*
 * Splits each patch's name into its components with PatchNameUtils, then always hands the patch to
 * the next filter.
 */
package com.talvazo.patch.filter;

import com.talvazo.patch.api.PatchInfo;
import com.talvazo.patch.api.PatchNameUtils;

public class PatchNameFilter extends FilterBase {
    @Override
    public void filter(PatchInfo patchInfo) {
        PatchNameUtils.buildPatchNameComponents(patchInfo);
        getNext().filter(patchInfo);
    }
}
