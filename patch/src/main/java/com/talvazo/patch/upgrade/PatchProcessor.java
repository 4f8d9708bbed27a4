package com.talvazo.patch.upgrade;

import com.talvazo.patch.api.PatchResult;
import com.talvazo.patch.log.PatchLoggerFactory;
import com.talvazo.patch.upgrade.context.BackupEntry;
import com.talvazo.patch.upgrade.context.PatchContext;
import com.talvazo.patch.upgrade.context.PatchContextFile;
import com.talvazo.patch.util.FileUtils;
import com.talvazo.patch.util.JarUtils;
import com.talvazo.patch.util.StringUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.logging.Logger;

/**
 * The class is to upgrade the install, which consists of all 
 * the patch jar files.
 *
 */
class PatchProcessor {

  /**
   * The temporary directory that contains the unzip files from the patch jar file.
   */
  private File unzipDir;

  private final Logger logger = PatchLoggerFactory.getLogger();

  private final ResourceBundle resourceBundle = logger.getResourceBundle();

  private final PatchContext patchContext;

  // success by default
  private PatchResult patchResult = PatchResult.OK;
  
  /**
   * One processor works on one patch. Its backup entries and backup dir come from the given
   * context.
   */
  public PatchProcessor(PatchContext patch) {
    this.patchContext = patch;
  }
  
  /**
   * Apply the upgrades.
   * @throws java.lang.Exception 
   */
  public PatchResult apply() throws Exception {
    // The patch context is saved before any install file is touched. Each step below depends on
    // the unzipped files, and cleanup removes them whether the steps succeed or fail.
    try {
      createBackupDir();
      unzip();
      // May change the result to NEED_REBOOT, which is returned only if every later step succeeds.
      readProperties();
      // UpgradeConfig receives this processor, so it can record backups through addBackup before
      // files change.
      processUpgradeConfig();
      copyPatches();
      // Runs after the files are copied. A nonzero exit code throws, which makes PatchManager roll
      // the patch back.
      executeCustomizedHandler();
    } catch (Exception e) {
      throw e;
    } finally {
      cleanup();
    }

    return patchResult;
  }
  
  /**
   * Rollback the upgrade process. It will restore the files from backup 
   * directory, and delete the newly installed ones if it does not exist
   * in the backup directory.
   * @throws java.lang.Exception
   */
  public void rollback() throws Exception {
    File backupDir = patchContext.getBackupDir();
    if (!backupDir.exists()) {
      throw new RuntimeException(String.format("Backup directory for patch %s doesn't exist.", patchContext.getName()));
    }


    // Rollback backup files
    List<BackupEntry> backupEntries = patchContext.getBackupEntries();

    // Entries are undone in reverse order of recording.
    for (int i = backupEntries.size() - 1; i >= 0; --i) {  

      BackupEntry backupEntry = backupEntries.get(i);

      File src = new File(backupEntry.getSource());
      File backupFile = new File(backupEntry.getBackupFile());

      // If the backup of a path that existed is missing, this throws before that path is deleted.
      // Entries later in the list have already been restored by then.
      if (backupEntry.isSourceExists()) {
        if(!backupFile.exists()) {
          throw new RuntimeException(String.format("Couldn't find backup file '%s', was it deleted by mistake?", backupEntry.getBackupFile()));
        }
      }

      // Delete the src first, then restore it from the backup file.
      // A file that was newly added by the patch is only deleted.
      if (src.exists()) {
        FileUtils.delete(src);
      }


      // Entries with sourceExists false were created by the patch, so they are only deleted.
      if (backupFile.exists() && backupEntry.isSourceExists()) {
        if (backupFile.isFile()) {
          FileUtils.copyFile(backupFile, src);
        }

        if (backupFile.isDirectory()) {
          FileUtils.copyDirectory(backupFile, src);
        }

      }
    }
  }

  /**
   * Delete the patch context file.
   * @throws java.io.IOException
   */
  public void deletePatchContextFile() throws IOException {
    // This is a single fixed path, so only one patch context file exists at a time.
    File patchContextFile = new File(Constants.PATCH_CONTEXT_FILEPATH);
    if (patchContextFile.exists()) {
      FileUtils.delete(patchContextFile);
    }
  }

  /**
   * Delete the backup dir.
   * @throws java.io.IOException
   */
  public void deleteBackupDir() throws IOException {
    File backupDir = patchContext.getBackupDir();
    if (backupDir.exists()) {
      FileUtils.delete(backupDir);
    }
  }

  /**
   * Create the backup directory. This is done by saving the patch context 
   * file
   * @throws java.io.IOException 
   */
  private void createBackupDir() throws IOException {
    savePatchContext();
    
    FileUtils.createDirIfNeeded(patchContext.getBackupDir());
  }
  
  /**
   * Unzip the patch jar.
   * 
   * @throws IOException 
   */
  private void unzip() throws IOException {
    File patchFile = patchContext.getPatchFile();
    // The millisecond suffix keeps temp dirs for the same patch file from colliding across runs.
    unzipDir = FileUtils.createTempDirectory(patchFile.getName()+String.valueOf(System.currentTimeMillis()));
    unzipDir.mkdir();    
    

    JarUtils.unjar(patchFile, unzipDir);
    
    processFilePermissions();
  }
  
  /**
   * Ensure the file permission of `bin/*` in the unzipped patch is executable.
   * @throws IOException 
   */
  private void processFilePermissions() throws IOException {
      
    File binDir = new File(unzipDir, "bin");
    if (binDir.exists()) {
      FileUtils.setExecutable(binDir, true);
    }
  }

  /**
   * Read the patch.properties and store the value in context.
   * 
   * @throws IOException 
   */
  private void readProperties() throws IOException {

    Properties properties = new Properties();
    File propertiesFile = new File(unzipDir, Constants.PATCH_PROPERTIES_FILENAME);
    // Without patch.properties the result stays OK. needReboot counts only when parseBoolean
    // accepts it as true, which means "true" in any case.
    if (propertiesFile.exists()) {
      InputStream is = new FileInputStream(propertiesFile);
      
      InputStreamReader reader = null;
      try {
        reader = new InputStreamReader(is, "UTF-8");
        properties.load(reader);
  
        // Initialize whether the patch needs to reboot the server
        String needReboot = properties.getProperty("needReboot");
        if (null != needReboot
                && Boolean.parseBoolean(needReboot)) {
          patchResult = PatchResult.NEED_REBOOT;
        }

      } finally {
        FileUtils.closeIfNotNull(reader);
        FileUtils.closeIfNotNull(is);
      }
    }
    
  }

  /**
   * Process the upgradeConfig.xml if it exists. 
   */
  private void processUpgradeConfig() throws IOException {
    new UpgradeConfig(unzipDir, this).apply();
  }

  /**
   * Execute the customized patch handler
   */
  private void executeCustomizedHandler() {
    File customizedHandlerDir = new File(unzipDir, Constants.CUSTOMIZED_HANDLER_DIR_NAME);
    if (!customizedHandlerDir.exists()) {
      return;
    }

    if (!customizedHandlerDir.isDirectory()) {
      return;
    }

    // The handler runs only when customizedPath contains the class file for
    // com.talvazo.CustomizedPatchHandler.
    File customizedHandlerClass = new File(customizedHandlerDir, StringUtils.packageNameToPath(Constants.CUSTOMIZED_HANDLER_CLASS) + Constants.CLASS_SUFFIX);
    if(!(customizedHandlerClass.exists() && customizedHandlerClass.isFile())) {
      return;
    }

    int exitCode = new CustomizedHandler(customizedHandlerDir).execute();
    if (exitCode != 0) {
      String message  = formatResourceBundleString("patch.custom.handler.fail.exitCode", exitCode);
      throw new RuntimeException(message);
    }
    logger.fine("patch.custom.handle.success");
  }
  
  /**
   * Copy files or directories except the special ones: besPatch, upgradeConfig.xml,
   * customizedPath, patch.properties, upgradeAssets, dms, node and instance.
   * 
   * The files or directories that will be modified need to be backup first.
   * @throws IOException 
   */
  private void copyPatches() throws IOException {

    // the following directories and files ignore to copy or remove
    String[] ignoreCopy = {
            Constants.PATCH_SPECIFIC_FLAG,
            Constants.UPGRADE_CONFIG_FILENAME,
            Constants.CUSTOMIZED_HANDLER_DIR_NAME,
            Constants.PATCH_PROPERTIES_FILENAME,
            Constants.UPGRADE_ASSETS,
            Constants.DMS_ASSETS,
            Constants.NODE_ASSETS,
            Constants.INSTANCE_ASSETS
    };
    // This list only filters the backup selection. The copy loops below test the ignoreCopy array.
    List<String> ignoreCopyList = new ArrayList<String>();
    ignoreCopyList.addAll(Arrays.asList(ignoreCopy));

    //当env不为空时，env目录不能被忽略
    if (!StringUtils.isNullOrEmpty(com.talvazo.patch.api.Constants.BES_PATCH_ENV)) {
        // The env directory name is removed from the ignore list, so files under it are selected
        // for backup.
        ignoreCopyList.remove(com.talvazo.patch.api.Constants.BES_PATCH_ENV);
    }

    
    // Backup the files that will be overwritten first.
    File installRoot = UpgradeConfigUtils.getInstallRoot();

    for (File file : UpgradeConfigUtils.getBackupFilesForCopyDir(unzipDir, installRoot, ignoreCopyList)) {

      String relativePath = FileUtils.getRelativePath(installRoot, file);
      File fileToBackup = null;

      File sourceFile = new File(unzipDir, relativePath);
      File envSourceFile = new File(new File(unzipDir, com.talvazo.patch.api.Constants.BES_PATCH_ENV), relativePath);

      // Backup jar files at the top level of the patch or of its env directory from the patch path
      if (!relativePath.contains(File.separator) && (sourceFile.isFile() || envSourceFile.isFile())
              && relativePath.endsWith(Constants.JAR_SUFFIX)) { // as the copy below tells a jar
        // addBackup throws when this path is not under the install root.
        fileToBackup = new File(com.talvazo.patch.api.Constants.PATCH_PATH, relativePath);
      } else { // others
        fileToBackup = new File(UpgradeConfigUtils.getInstallRoot(), relativePath);
      }
            
      addBackup(fileToBackup);
    }
    
    // Copy the patches
    for (File file : FileUtils.listFiles(unzipDir)) {
      // Top-level files ending in .jar go to PATCH_PATH and other files go to the install root.
      // Directories are merged into the install root.
      if (!StringUtils.contains(ignoreCopy, file.getName())) {
        File source = new File(unzipDir, file.getName());

        if (source.isFile()) {

          File target = null;
          if (source.getName().endsWith(Constants.JAR_SUFFIX)) {
              target = new File(com.talvazo.patch.api.Constants.PATCH_PATH, file.getName());
          } else {
              target = new File(installRoot, file.getName());
          }
          FileUtils.copyFile(source, target);

        } else if (source.isDirectory()) {
          File target = new File(installRoot, source.getName());
          FileUtils.copyDirectory(source, target);
        }
      }
    }



    /*
    * 处理-DBESPatch.env的变量
    */
    String patchEnv = com.talvazo.patch.api.Constants.BES_PATCH_ENV;
    File patchEnvDir = new File(unzipDir, patchEnv);
    if (!patchEnvDir.exists()) {
        return;
    }

    // Copy the contents of the env directory
    for (File file : FileUtils.listFiles(patchEnvDir)) {
        //忽略文件在ignoreCopy 集合中
        if (!StringUtils.contains(ignoreCopy, file.getName())) {
            File source = new File(patchEnvDir, file.getName());

            //该路径是文件
            if (source.isFile()) {
                File target = null;
                if (source.getName().endsWith(Constants.JAR_SUFFIX)) {
                    target = new File(com.talvazo.patch.api.Constants.PATCH_PATH, file.getName());
                } else {
                    target = new File(installRoot, file.getName());
                }
                FileUtils.copyFile(source, target);
              //该路径是文件夹
            } else if (source.isDirectory()) {
                File target = new File(installRoot, source.getName());
                FileUtils.copyDirectory(source, target);
            }
        }
    }
  }
  
  /**
   * Check if the given file is backup already.
   * @param fileToBackup
   */
  public boolean alreadyBackup(File fileToBackup) {
    
    // Returns true when the file equals a recorded source or lies inside a recorded directory
    // source, so each path is backed up at most once.
    try {
      for (BackupEntry backupEntry : patchContext.getBackupEntries()) {
        File backupFile = new File(backupEntry.getSource());
        if (FileUtils.isEqual(backupFile, fileToBackup)) {
          return true;
        }

        // if it is a directory, we also have to check the children
        if (backupFile.isDirectory()) {
          if (FileUtils.contains(backupFile, fileToBackup)) {
            return true;
          }
        }
      }
      return false;
    } catch (IOException e) {
      // for simplicity, we use runtime exception
      throw new RuntimeException(e);
    }
  }

  /**
   * Backup a file if it is not backup yet. 
   */
  private void addBackup(File fileToBackup, File backupDest) throws IOException {
    if (alreadyBackup(fileToBackup)) {
      return;
    }

    // Paths that do not exist yet are still recorded, with sourceExists false, so that rollback
    // deletes what the patch adds.
    boolean exists = fileToBackup.exists();
    if (exists) {
      if (fileToBackup.isFile()) {
        FileUtils.copyFile(fileToBackup, backupDest);
      } else if (fileToBackup.isDirectory()) {
        FileUtils.copyDirectory(fileToBackup, backupDest);
      }
    }

    BackupEntry backupEntry = new BackupEntry();
    backupEntry.setSource(fileToBackup.getCanonicalPath());
    backupEntry.setBackupFile(backupDest.getCanonicalPath());
    backupEntry.setSourceExists(exists);
    patchContext.addBackupEntries(backupEntry);

    // save the patch context
    savePatchContext();
  }

  public void addBackup(File fileToBackup) throws IOException {
    String relativePath = FileUtils.getRelativePath(UpgradeConfigUtils.getInstallRoot(), fileToBackup);
    if (relativePath == null) {
      throw new IllegalStateException("The file to be backup should be relatived to the install root.");
    }
    // The backup mirrors the path relative to the install root. For example, <root>/lib/a.jar is
    // saved as <backupDir>/lib/a.jar.
    File backupDest = new File(patchContext.getBackupDir(), relativePath);
    addBackup(fileToBackup, backupDest);
  }

    /**
     * Save the patch context information
     *
     * @throws IOException
     */
  private void savePatchContext() throws IOException {

    File patchContextFile = new File(Constants.PATCH_CONTEXT_FILEPATH);

    File backupFile = new File(Constants.PATCH_CONTEXT_BACKUP_FILEPATH);
    if (patchContextFile.exists()) {
      // Backup the file first
      FileUtils.deleteQuietly(backupFile);
      // This uses the same pattern as the server context: the previous content is kept in the
      // backup file until the write returns.
      if (!patchContextFile.renameTo(backupFile)) {
        FileUtils.copyFile(patchContextFile, backupFile);
      }
    }

    new PatchContextFile(patchContext.getPatchPrefix()).persistence(patchContext, patchContextFile);

    // Delete the backup file
    if (backupFile.exists()) {
      FileUtils.delete(backupFile);
    }
  }
  
  private void cleanup() throws IOException {
    // remove the tmp file
    FileUtils.deleteQuietly(unzipDir);
    
  }
  
  private String formatResourceBundleString(String messageKey, Object ...tokens) {
    return new MessageFormat(resourceBundle.getString(messageKey)).format(tokens);
  }

  /**
   * The custom handler
   */
  protected class CustomizedHandler {
    
    private File dir;
    
    public CustomizedHandler(File dir) {
      this.dir = dir;
    }
    
    public int execute() {
      try {
        List<String> commands = new ArrayList<String>();
        commands.add(Constants.JAVA);
        commands.add(Constants.CP_OPTION);
        commands.add(getCustomizedHandlerClassPath());
        // The child JVM gets the patch root as the system property com.talvazo.patchRoot.
        commands.add(String.format("-D%s=%s", com.talvazo.patch.api.Constants.PATCH_ROOT_PROPERTY_NAME, com.talvazo.patch.api.Constants.PATCH_ROOT));
        commands.add(Constants.CUSTOMIZED_HANDLER_CLASS);
        ProcessBuilder pb = new ProcessBuilder(commands);
        // stderr is merged into stdout, so reading one stream drains all output and the child
        // cannot block on a full pipe. The output is read to the end before waitFor.
        pb.redirectErrorStream(true);
        
        Process process = pb.start();
        InputStream is = process.getInputStream();
        // The output is decoded with the platform default charset.
        BufferedReader br = new BufferedReader(new InputStreamReader(is));
        String line = null;
        while ((line = br.readLine()) != null) {
          logger.info(line);
        } 
        
        return process.waitFor();
      } catch (Exception e) {
        // If there is exception during custom handle, we consider it fails and
        // the major upgrade process should terminate as well.
        String message  = formatResourceBundleString("patch.custom.handler.fail.exception", e.getMessage());
        throw new RuntimeException(message, e);
      }
    }

    private String getCustomizedHandlerClassPath() {

      final StringBuilder classpath = new StringBuilder();
      
      // The filter is used only to walk the tree. It recurses into subdirectories and returns
      // false, so the array that listFiles returns is empty and unused.
      dir.listFiles(new FileFilter() {

        @Override
        public boolean accept(File pathname) {
          if (pathname.isDirectory()) {
            pathname.listFiles(this);
          } else {
            if (pathname.getName().endsWith(Constants.JAR_SUFFIX)) {
              classpath.append(pathname.getAbsolutePath());
              classpath.append(File.pathSeparator);
            }
          }
          
          return false;
        }
      });
      
      // The handler dir is added last, so all jars come first and a loose class file is also
      // found. For example, with lib/a.jar on Unix the result is "<dir>/lib/a.jar:<dir>".
      classpath.append(dir.getAbsolutePath());
      
      return classpath.toString();
    }
  }

}
