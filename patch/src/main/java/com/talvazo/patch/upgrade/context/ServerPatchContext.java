/*
 * In-memory list of the patches already applied to the server, kept in the order they were added;
 * ServerPatchContextFile reads and writes it.
 */
package com.talvazo.patch.upgrade.context;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ServerPatchContext {

    // 已经应用了的补丁信息
    // [patch1context,patch2context]
    private List<PatchContext> appliedPatches = new ArrayList<PatchContext>();

    private String patchPrefix;

    public ServerPatchContext(String patchPrefix) {
        this.patchPrefix = patchPrefix;
    }

    public List<PatchContext> getAppliedPatches() {
        return appliedPatches;
    }

    public void setAppliedPatches(List<PatchContext> appliedPatches) {
        this.appliedPatches = appliedPatches;
    }

    /**
     * Appends each argument in order without checking for an existing patch of the same name.
     */
    public void addAppliedPatches(PatchContext... appliedPatches) {
        for (PatchContext appliedPatch : appliedPatches) {
            this.appliedPatches.add(appliedPatch);
        }
    }

    /**
     * Matches by getName rather than identity and removes only the first context with that name;
     * nothing changes when none matches. Both contexts need a PatchInfo.
     */
    public void removeAppliedPatch(PatchContext patchToRemove) {
        for (Iterator<PatchContext> it = this.appliedPatches.iterator(); it.hasNext();) {
            PatchContext patchContext = it.next();
            if (patchContext.getName().equals(patchToRemove.getName())) {
                it.remove();
                return;
            }
        }
    }

    public String getPatchPrefix() {
        return patchPrefix;
    }

    public void setPatchPrefix(String patchPrefix) {
        this.patchPrefix = patchPrefix;
    }
}
