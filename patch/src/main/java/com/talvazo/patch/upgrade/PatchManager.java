package com.talvazo.patch.upgrade;

import com.talvazo.patch.api.PatchNameUtils;
import com.talvazo.patch.api.PatchResult;
import com.talvazo.patch.log.PatchLoggerFactory;
import com.talvazo.patch.upgrade.context.PatchContext;
import com.talvazo.patch.upgrade.context.ServerPatchContext;
import com.talvazo.patch.upgrade.context.ServerPatchContextFile;
import com.talvazo.patch.upgrade.context.UpgradeContext;
import com.talvazo.patch.upgrade.context.UpgradeContextFile;
import com.talvazo.patch.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Applies and reverts patches of the server installation.
 *
 */
public class PatchManager {

  private final ServerPatchContext serverPatchContext;
  private final UpgradeContext upgradePatchContext;
  private Logger logger;
  private ResourceBundle resourceBundle;
  
  public PatchManager(ServerPatchContext serverPatchContext, UpgradeContext upgradePatchContext) {
    logger = PatchLoggerFactory.getLogger();
    resourceBundle = logger.getResourceBundle();
    this.serverPatchContext = serverPatchContext;
    this.upgradePatchContext = upgradePatchContext;
  }
  
  /**
   * Apply the patches. A patch will be applied only when it is a higher version
   * than the applied patch and also is not applied already.
   * 
   * @throws Exception 
   */
  public PatchResult apply() throws Exception {
    PatchResult result = PatchResult.OK;  // default case
    // The list is copied because removePatch changes the upgrade context while this loop runs.
    List<PatchContext> patchesToApply = new ArrayList<PatchContext>(upgradePatchContext.getPatchToApply());

    for (int i = 0; i < patchesToApply.size(); ++i) {
      PatchContext patch = patchesToApply.get(i);
      // A patch that is not strictly higher than the last applied one is treated as applied
      // already.
      if (!isApplied(patch)) {
        PatchProcessor patchProcessor = new PatchProcessor(patch);
        try {
          result = patchProcessor.apply();
          // The patch is recorded as applied and the server context is saved before its patch
          // context file and upgrade entry are removed.
          serverPatchContext.getAppliedPatches().add(patch);
          saveServerPatchContext();
          patchProcessor.deletePatchContextFile();
          upgradePatchContext.removePatch(patch);
          writeVersionInfo();

          logger.log(Level.INFO, "patch.file.success", patch.getPatchFile().getCanonicalPath());

          /*
          Each patch has a option to ask the user to reboot the server once it 
          is applied. So, if there are more patches to apply, but the current 
          patch requires the reboot, the other patches will be skipped.
          */
          if (result == PatchResult.NEED_REBOOT) {
            // The current patch was removed from the upgrade context above, so the saved context
            // holds only the patches still to apply after the reboot.
            saveUpgradeContext();

          }

          if (result == PatchResult.OK) {
            continue;
          } else {
            // Any result other than OK stops the loop, so the remaining patches stay pending and
            // the upgrade context file is kept.
            return result;
          }

        } catch (Exception e) {
          // If the upgrade process fails, rollback the change
          patchProcessor.rollback();
          // The context file and backup dir are removed after the rollback, so a later run starts
          // this patch fresh.
          patchProcessor.deletePatchContextFile();
          patchProcessor.deleteBackupDir();
          throw e;
        }
      } else {
        // Patches that are skipped are dropped from the upgrade context, so they are not offered
        // again.
        upgradePatchContext.removePatch(patch);
        logger.log(
                Level.INFO,
                String.format("Higher patches may exist or %s has been applied already, which will be ignore.",
                patch.getPatchFile().getName()));
      }

    }
    
    // Reached only when every patch was applied with OK or skipped.
    deleteUpgradeContextFile();
    return PatchResult.OK;
  }

  /**
   * patch -revert all;
   * @throws Exception
   */
  public PatchResult revertAll() throws Exception {
    // The list is copied because doRevert removes entries from the server context list.
    List<PatchContext> appliedPatches = new ArrayList<>(serverPatchContext.getAppliedPatches());

    // revert all applied patches, starting from the latest one
    for ( int i = appliedPatches.size() - 1; i >= 0; --i) {
      PatchContext patch = appliedPatches.get(i);
      doRevert(patch);
    }

    return PatchResult.OK;
  }

  /**
   * Revert the patches applied after the given one.
   *
   * @param patchVersion the patch to go back to
   * @throws Exception 
   */
  public PatchResult revert(String patchVersion) throws Exception {
    
    List<PatchContext> appliedPatches = new ArrayList<>(serverPatchContext.getAppliedPatches());
    // Returns -1 when no applied patch matches, and nothing is reverted in that case.
    int rollbackIndex = findRollbackPatch(patchVersion, appliedPatches);

    if (rollbackIndex < 0) {
      throw new IllegalStateException(formatResourceBundleString("patch.revert.versionNotFound", patchVersion));
    }

    // start to revert patch from the latest one to the one for the given patch version
    for ( int i = appliedPatches.size() - 1; i > rollbackIndex; --i) {
      PatchContext patch = appliedPatches.get(i);
      doRevert(patch);
    }

    return PatchResult.OK;
  }

  /**
   * The files are restored first, then the applied list is saved, then the context file and
   * backups are deleted, and finally the version file is rewritten from the shortened list.
   */
  private void doRevert(PatchContext patch) throws Exception {
    logger.log(Level.INFO, "patch.rollback.begin", new Object[]{patch.getName()});

    PatchProcessor patchProcessor = new PatchProcessor(patch);
    patchProcessor.rollback();
    serverPatchContext.removeAppliedPatch(patch);

    saveServerPatchContext();
    patchProcessor.deletePatchContextFile();
    patchProcessor.deleteBackupDir();
    writeVersionInfo();

    logger.log(Level.INFO, "patch.rollback.success", new Object[]{patch.getName()});
  }
  
  private int findRollbackPatch(String patchName, List<PatchContext> appliedPatches) {
    for (int i = 0; i < appliedPatches.size(); ++i) {
      PatchContext patch = appliedPatches.get(i);
      // The first applied patch whose name compares equal wins.
      if (PatchNameUtils.compareName(patch.getPatchInfo(), patchName) == 0) {
        return i;
      }
    }
    return -1;
  }

  /**
   * Check if the patch to be applied has already applied or not. A patch that
   * is not higher than the highest applied patch is considered to be applied
   * already.
   */
  private boolean isApplied(PatchContext patchToApply) {
    List<PatchContext> appliedPatches = serverPatchContext.getAppliedPatches();
    if (appliedPatches == null || appliedPatches.isEmpty()) {
      // nothing has been applied
      return false;
    }

    // The applied list is kept in apply order, since apply() appends to it, so the last entry is
    // the highest.
    int highestPatchIndex = appliedPatches.size() - 1;
    PatchContext highestPatch = appliedPatches.get(highestPatchIndex);
    if (patchToApply.compareTo(highestPatch) > 0){
      return false;
    }
    
    return true;
  }
  
  /**
   * Writes the version information.
   * 
   * @throws IOException 
   */
  private void writeVersionInfo() throws IOException {
    String version = getVersion();

    // The version file is overwritten on every apply and revert. PatchTime is always written, with
    // minute precision in the default time zone.
    PrintStream ps = null;
    try {
    	File versionFileDir = new File(Constants.VERSION_PATH);
    	FileUtils.createDirIfNeeded(versionFileDir);

    	File versionFile = new File(versionFileDir, Constants.VERSION_FILE_NAME);
    	ps = new PrintStream(versionFile, "UTF-8");

    	StringBuilder sb = new StringBuilder();
    	sb.append("PatchTime=");
    	sb.append(new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()));
      ps.println(sb);

    	// no version when no patch is applied
    	if (null != version) {
        sb = new StringBuilder();
        sb.append("PatchVersion=");
        sb.append(version);
        ps.println(sb);
    	}
    } finally {
      FileUtils.closeIfNotNull(ps);
    }
  }
  
  private String getVersion() {
    List<PatchContext> patches = serverPatchContext.getAppliedPatches();
    // An empty list yields null, so the PatchVersion line is omitted.
    if (patches.size() <= 0) {
      return null;
    }

    int highestPatchIndex = patches.size() - 1;
    PatchContext highestPatch = patches.get(highestPatchIndex);

    /*
     If the highest applied patch is a level patch and its previous applied patches are at the same level,
     find the lowest applied patch for the level, for example, if the patches applied are:
     sjsas-patch-9.0_u1.jar
     sjsas-patch-9.0_u3-1001-sample.jar
     sjsas-patch-9.0_u3-1002-sample.jar
     sjsas-patch-9.0_u3-1003-sample.jar.
     then we should identify the lowest 9.0_u3 patch, which is
     sjsas-patch-9.0_u3-1001-sample.jar.
    */
    int i = highestPatchIndex; 
    // --i is evaluated only while the current patch is a level patch, and the walk stops at index
    // 0.
    while (PatchNameUtils.isLevelPatch(highestPatch.getPatchInfo().getName())
      && --i >= 0) {
      PatchContext secondHighestPatch = patches.get(i);
      if (highestPatch.compareTo(secondHighestPatch) == 0){
        highestPatch = secondHighestPatch;
      } else {
        break;
      }
    }

    return highestPatch.getName();
  }  
  
  /**
   * Save the server context information of patch manager.
   * 
   * Rename the current file to the backup one, or when fail to rename the
   * file, copy it instead. Then write the file and finally delete the backup file.
   * 
   * @throws IOException 
   */
  private void saveServerPatchContext() throws IOException {

    File backupFile = new File(Constants.SERVER_PATCH_CONTEXT_BACKUP_FILEPATH);

    File serverPatchContextFile = new File(Constants.SERVER_PATCH_CONTEXT_FILEPATH);
    if (serverPatchContextFile.exists()) {
      // A stale backup is cleared so that the rename has a free target.
      FileUtils.deleteQuietly(backupFile);
      if (!serverPatchContextFile.renameTo(backupFile)) {
        FileUtils.copyFile(serverPatchContextFile, backupFile);
      }
    }
    
    // While this write runs, the previous content is kept in the backup file. The backup is
    // deleted only after the write returns.
    new ServerPatchContextFile(serverPatchContext.getPatchPrefix()).persistence(serverPatchContext, new File(Constants.SERVER_PATCH_CONTEXT_FILEPATH));
    // Delete the backup file
    if (backupFile.exists()) {
      FileUtils.delete(backupFile);
    }
  }

  /**
   * Save the upgrade context.
   */
  private void saveUpgradeContext() {
    new UpgradeContextFile(upgradePatchContext.getPatchPrefix()).persistence(upgradePatchContext, new File(Constants.UPGRADE_CONTEXT_FILE));
  }
  
  private void deleteUpgradeContextFile() throws IOException {  
    File upgradeContextFile = new File(Constants.UPGRADE_CONTEXT_FILE);
    if (upgradeContextFile.exists()) {
      FileUtils.deleteQuietly(upgradeContextFile);
    }
  }

  private void deletePatchContextFile() throws IOException {
    File patchContextFile = new File(Constants.PATCH_CONTEXT_FILEPATH);
    if (patchContextFile.exists()) {
      FileUtils.delete(patchContextFile);
    }
  }

  private String formatResourceBundleString(String messageKey, String ...tokens) {
    // The tokens fill the {0}, {1}, ... placeholders of the bundle message in order.
    return new MessageFormat(resourceBundle.getString(messageKey)).format(tokens);
  }

  public ServerPatchContext getServerPatchContext() {
    return serverPatchContext;
  }

}
