/*
 * Plain bean for one backed-up file: the original path, the path of its backup copy, and whether
 * the original existed. PatchContextFile and ServerPatchContextFile store each field as an
 * attribute of a backup-entry element.
 */
package com.talvazo.patch.upgrade.context;

public class BackupEntry {
    private String source;
    private String backupFile;
    private boolean sourceExists;

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getBackupFile() {
        return backupFile;
    }

    public void setBackupFile(String backupFile) {
        this.backupFile = backupFile;
    }

    public boolean isSourceExists() {
        return sourceExists;
    }

    public void setSourceExists(boolean sourceExists) {
        this.sourceExists = sourceExists;
    }

}
