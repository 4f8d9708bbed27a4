/*
 * In-memory list of the patches queued to be applied to the server, read and written by
 * UpgradeContextFile.
 */
package com.talvazo.patch.upgrade.context;

import java.util.ArrayList;
import java.util.List;

public class UpgradeContext {

    // 需要应用到服务器上的补丁列表
    private List<PatchContext> patchToApply = new ArrayList<PatchContext>();
    private String patchPrefix;

    public UpgradeContext(String patchPrefix) {
        this.patchPrefix = patchPrefix;
    }

    public List<PatchContext> getPatchToApply() {
        return patchToApply;
    }

    public void setPatchToApply(List<PatchContext> patchToApply) {
        this.patchToApply = patchToApply;
    }

    /**
     * PatchContext defines no equals, so this removes the given instance by identity, first
     * occurrence only; a copy with the same name stays.
     */
    public void removePatch(PatchContext patchToRemove) {
        patchToApply.remove(patchToRemove);
    }

    public void addPatch(PatchContext patch) {
        patchToApply.add(patch);
    }

    public String getPatchPrefix() {
        return patchPrefix;
    }

}
