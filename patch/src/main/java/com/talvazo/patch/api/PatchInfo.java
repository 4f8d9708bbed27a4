/*
 * Holds one patch file together with a fixed prefix and name parts that start null and are filled
 * in through setters.
 */
package com.talvazo.patch.api;

import java.io.File;

public class PatchInfo {
    private String name;
    private String version;
    private String productPatchName;
    private String clientPatchName;
    private String tempPatchName;
    private String platform;
    private File file;
    private String prefix;

    /**
     * Version, platform and the three patch-name fields stay null until set.
     */
    public PatchInfo(String name, File file, String prefix) {
        this.name = name;
        this.file = file;
        this.prefix = prefix;
    }

    /**
     * Leaves file and name null as well; prefix is set only here and has no setter, so it cannot
     * change afterwards.
     */
    public PatchInfo(String prefix) {
        this.prefix = prefix;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public File getFile() {
        return file;
    }

    public void setFile(File file) {
        this.file = file;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getProductPatchName() {
        return productPatchName;
    }

    public void setProductPatchName(String productPatchName) {
        this.productPatchName = productPatchName;
    }

    public String getClientPatchName() {
        return clientPatchName;
    }

    public void setClientPatchName(String clientPatchName) {
        this.clientPatchName = clientPatchName;
    }

    public String getTempPatchName() {
        return tempPatchName;
    }

    public void setTempPatchName(String tempPatchName) {
        this.tempPatchName = tempPatchName;
    }

    public String getPlatform() {
        return platform;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public String getPrefix() {
        return prefix;
    }

    /**
     * 所有的补丁文件按照名称升序排序
     */
    public int compareTo(PatchInfo that) {
        // Hands the whole comparison to PatchNameUtils.compare with both infos; PatchInfo itself
        // does not implement Comparable.
        return PatchNameUtils.compare(this, that);
    }

}
