/*
 * Holds the state of one patch: its PatchInfo, the backup entries recorded for it, and a backup
 * directory. The name and file accessors delegate to PatchInfo, so setPatchInfo must be called
 * before any of them, and before getBackupDir or compareTo.
 */
package com.talvazo.patch.upgrade.context;

import com.talvazo.patch.api.PatchInfo;
import com.talvazo.patch.upgrade.Constants;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PatchContext implements Comparable<PatchContext> {

    private PatchInfo patchInfo;// name,patchFile;
    private List<BackupEntry> backupEntries = new ArrayList<BackupEntry>();
    private File backupDir;
    private String patchPrefix;

    public PatchContext(String patchPrefix) {
        this.patchPrefix = patchPrefix;
    }

    public File getPatchFile() {
        return this.patchInfo.getFile();
    }

    public void setPatchFile(File patchFile) {
        this.patchInfo.setFile(patchFile);
    }

    public String getName() {
        return this.patchInfo.getName();
    }

    public void setName(String name) {
        this.patchInfo.setName(name);
    }

    public List<BackupEntry> getBackupEntries() {
        return backupEntries;
    }

    public void setBackupEntries(List<BackupEntry> backupEntries) {
        this.backupEntries = backupEntries;
    }

    /**
     * Appends the arguments in order; with no arguments the list is unchanged.
     */
    public void addBackupEntries(BackupEntry... backupEntries) {
        this.backupEntries.addAll(Arrays.asList(backupEntries));
    }

    public File getBackupDir() {
        // Derived lazily on first use as Constants.BACKUP_PATH/<name> and then cached, so a later
        // name change doesn't move it; setBackupDir overrides it.
        if (backupDir == null) {
            backupDir = new File(Constants.BACKUP_PATH, getName());
        }
        return backupDir;
    }

    public void setBackupDir(File backupDir) {
        this.backupDir = backupDir;
    }

    public PatchInfo getPatchInfo() {
        return patchInfo;
    }

    public void setPatchInfo(PatchInfo patchInfo) {
        this.patchInfo = patchInfo;
    }

    public String getPatchPrefix() {
        return patchPrefix;
    }

    @Override
    public int compareTo(PatchContext patch) {
        // Ordering is whatever PatchInfo.compareTo defines, so both contexts need a PatchInfo.
        return patchInfo.compareTo(patch.getPatchInfo());
    }
}
