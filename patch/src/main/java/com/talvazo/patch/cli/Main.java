/*
 * Command-line entry point for the patch tool. The constructor runs recovery, parses the arguments
 * into an Operation with its option values, passes it to PatchApplyHelper, and exits with -1 if
 * any exception escapes. When an apply returns NEED_REBOOT, the tool launches a new patch process
 * with the continue-from-reboot option and hands over through a flag file. The parent creates the
 * file before launching, and the child waits for it and deletes it. The parent waits for that
 * deletion, then for the child, and exits with the child's exit code.
 */
package com.talvazo.patch.cli;

import com.talvazo.patch.api.PatchResult;
import com.talvazo.patch.log.PatchLoggerFactory;
import com.talvazo.patch.upgrade.PatchApplyHelper;
import com.talvazo.patch.util.FileUtils;
import com.talvazo.patch.util.OS;
import com.talvazo.patch.util.StringUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Main {

    private enum Operation {
        
        /**
         * Apply patch by passing jar file.
         */
        PATCH_JAR,
        
        /**
         * Apply patch by passing dir path.
         */
        PATCH_PATH, 
        
        /**
         * Continue from reboot.
         */
        CONTINUE_FROM_REBOOT,
        
        /**
         * Revert.
         */
        REVERT,
        
        /**
         * List applied patches.
         */
        LIST_PATCHES
    }
    
    static {
        // Static initializers run in textual order, so this call runs before getLogger()
        // initializes the logger field below.
        PatchLoggerFactory.setUseExistingLogManager(false);
    }
    
    private static Logger logger = PatchLoggerFactory.getLogger();
    
    private PatchApplyHelper helper;
    /**
     * Set by prepare, which exits the JVM otherwise, so execute always finds a value.
     */
    private Operation operation;
    /**
     * Only the field that matches operation is set. revertOptionValue stays null for a bare
     * -revert, which then reverts all patches.
     */
    private String[] jarOptionValue;
    private String[] pathOptionValue;
    private String revertOptionValue;
    
    public static void main(String[] args) throws IOException {
        String prefix = com.talvazo.patch.api.Constants.PATCH_PREFIX;

        new Main(args, prefix);
    }
    
    /**
     * Recovery runs before argument parsing, so even -help or bad usage first completes any
     * pending recovery. Exceptions from any step are logged by fail and end the JVM with status
     * -1. Failures inside the individual operations are caught there and never reach this handler.
     */
    public Main(String[] args, String prefix) {
        try {
            
            helper = PatchApplyHelper.getInstance(prefix);
            
            recoverIfNeeded();
            
            prepare(args);
            
            execute();
            
            finish();
            
        } catch (Exception e) {
            fail(e);
            System.exit(-1);
        }
    }

    private void recoverIfNeeded() throws Exception {
        helper.recoverIfNeeded();
    }

    
    /**
     * Two arguments are an option and its value, and one argument is a bare option. Any other
     * count, and -help, print usage and exit with 0. An unknown option exits with -1 through
     * incorrectUsage. On Unix, -jar a.jar:b.jar yields two jar paths.
     */
    private void prepare(String[] args) {
        
        if (args.length == 2) {
            if (Constants.JAR_OPTION.equals(args[0])) {
                operation = Operation.PATCH_JAR;
                String jars = args[1];
                jarOptionValue = jars.split(Constants.PATH_SEPARATOR);
            } else if (Constants.PATH_OPTION.equals(args[0])) {
                operation = Operation.PATCH_PATH;
                String path = args[1];
                pathOptionValue = path.split(Constants.PATH_SEPARATOR);
            } else if (Constants.REVERT_OPTION.equals(args[0])) {
                operation = Operation.REVERT;
                revertOptionValue = args[1];
            } else {
                incorrectUsage(String.format("%s %s", args[0], args[1]));
            }
        } else if (args.length == 1) {
            if (Constants.REVERT_OPTION.equals(args[0])) {
                operation = Operation.REVERT;
            } else if (Constants.FROM_REBOOT_OPTION.equals(args[0])) {
                logger.log(Level.INFO, "Continue from reboot...");
                operation = Operation.CONTINUE_FROM_REBOOT;
            } else if (Constants.LIST_OPTION.equals(args[0])) {
                operation = Operation.LIST_PATCHES;
            } else if (Constants.HELP_OPTION.equals(args[0])) {
                printUsage();
                System.exit(0);
            } else {
                incorrectUsage(args[0]);
            }
        } else {
            printUsage();
            System.exit(0);
        }
    }

    private void incorrectUsage(String keyword) {
        logger.log(Level.SEVERE, "patch.argument.incorrect");
        printUsage();
        System.exit(-1);
    }

    /**
     * Only the apply and continue paths assign result; revert and list leave it OK. A continued
     * run that again returns NEED_REBOOT reboots once more.
     */
    private void execute() throws Exception {
        
        PatchResult result = PatchResult.OK;
        
        switch (operation) {
        case PATCH_JAR:
            result = patchJar();
            break;
            
        case PATCH_PATH:
            result = patchPath();
            break;
            
        case CONTINUE_FROM_REBOOT:
            result = continueFromReboot();
            break;
            
        case REVERT:
            revert();
            break;
            
        case LIST_PATCHES:
            listPatches();
            break;
        }
        
        if (result.equals(PatchResult.NEED_REBOOT)) {
            reboot();
        }
    }

    /**
     * A failure becomes PatchResult.ERROR, logged as a SEVERE message with a FINE stack trace, so
     * the process does not leave through the constructor's exit with -1.
     */
    private PatchResult patchJar() {
        try {
            PatchResult result = helper.applyFiles(jarOptionValue);
            logger.log(Level.INFO, "patch.upgrade.complete", FileUtils.getCanonicalPath(com.talvazo.patch.api.Constants.PATCH_PATH));
            return result;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "patch.upgrade.fail", StringUtils.ensureNotNull(e.getMessage()));
            logger.log(Level.FINE, StringUtils.ensureNotNull(e.getMessage()), e);
            return PatchResult.ERROR;
        }
    }

    private PatchResult patchPath() {
        try {
            PatchResult result = helper.applyDirs(pathOptionValue);
            logger.log(Level.INFO, "patch.upgrade.complete", FileUtils.getCanonicalPath(com.talvazo.patch.api.Constants.PATCH_PATH));
            return result;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "patch.upgrade.fail", StringUtils.ensureNotNull(e.getMessage()));
            logger.log(Level.FINE, StringUtils.ensureNotNull(e.getMessage()), e);
            return PatchResult.ERROR;
        }
    }

    /**
     * Runs in the child started by reboot. The handshake must finish before
     * helper.continueFromReboot, and a handshake timeout is caught here like any other failure.
     */
    private PatchResult continueFromReboot() {
        try {
            handshakeWithParentProcess();
            
            PatchResult result = helper.continueFromReboot();
            
            logger.log(Level.INFO, "patch.upgrade.successful", FileUtils.getCanonicalPath(com.talvazo.patch.api.Constants.PATCH_PATH));
            return result;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "patch.upgrade.fail", StringUtils.ensureNotNull(e.getMessage()));
            logger.log(Level.FINE, StringUtils.ensureNotNull(e.getMessage()), e);
            return PatchResult.ERROR;
        }
    }

    /**
     * Reverts the given patch, or all patches if none is given.
     */
    private PatchResult revert() {
        try {
            PatchResult result = null;
            if (revertOptionValue != null) {
                result = helper.revert(revertOptionValue);
            } else {
                result = helper.revertAll();
            }
            
            logger.log(Level.INFO, "patch.revert.success", FileUtils.getCanonicalPath(com.talvazo.patch.api.Constants.PATCH_PATH));
            return result;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "patch.revert.fail", StringUtils.ensureNotNull(e.getMessage()));
            logger.log(Level.FINE, StringUtils.ensureNotNull(e.getMessage()), e);
            return PatchResult.ERROR;
        }
    }

    private void listPatches() {
        try {
            helper.listAppliedPatches();
            
            logger.log(Level.INFO, "patch.list.success");
        } catch (Exception e) {
            logger.log(Level.SEVERE, "patch.list.fail", StringUtils.ensureNotNull(e.getMessage()));
            logger.log(Level.FINE, StringUtils.ensureNotNull(e.getMessage()), e);
        }
    }

    private void finish() {
    }

    private void printUsage() {
        if (OS.isWindows()) {
            logger.log(Level.INFO, "patch.usage.windows");
        } else {
            logger.log(Level.INFO, "patch.usage.unix");
        }
    }

    /**
     * SEVERE shows only the message; the stack trace is logged at FINE and appears only when that
     * level is enabled.
     */
    private void fail(Exception e) {
        logger.log(Level.SEVERE, "patch.execute.fail", new Object[] {StringUtils.ensureNotNull(e.getMessage())});
        logger.log(Level.FINE, StringUtils.ensureNotNull(e.getMessage()), e);
    }
    
    private void reboot() throws IOException, TimeoutException {
        
        List<String> cmds = new ArrayList<String>();
        
        // Builds the relaunch command from the bin directory under PATCH_ROOT, using the batch
        // script on Windows.
        File binDir = new File(com.talvazo.patch.api.Constants.PATCH_ROOT, "bin");
        File patchExec;
        if (OS.isWindows()) {
            patchExec = new File(binDir, "patch.bat");
        } else {
            patchExec = new File(binDir, "patch");
        }
        cmds.add(patchExec.getCanonicalPath());
        cmds.add(Constants.FROM_REBOOT_OPTION);
        
        logger.log(Level.INFO, "patch.rebooting");
        
        // The rebooting message above is logged first, so it is written before the file handler
        // closes.
        closeLogHandlers();
        
        // Must exist before exec, because the child's handshake waits at most 5000 ms for it.
        createRebootFlagFile();
        
        Process process = Runtime.getRuntime().exec(cmds.toArray(new String[cmds.size()]));
        
        ProcessDrainer drainer = new ProcessDrainer(process, new ProcessDrainer.PrintHandler() {
            @Override
            public void printLine(String line) {
                System.out.println(line);
            }
        });
        drainer.drain();
        
        // The child deletes the flag file in its handshake. A timeout here propagates to the
        // constructor, which logs it and exits with -1.
        waitRebootFlagFileDeleted(5000);
        
        int exitValue = 0;
        try {
            exitValue = process.waitFor();
        } catch (InterruptedException e) {
            // Won't occur
        }
        
        drainer.stop();
        
        // The parent ends with the child's exit status, so the caller sees the outcome of the
        // continued run.
        System.exit(exitValue);
    }
    
    /**
     * Child side of the flag-file handshake: waits up to 5000 ms for the parent's file, then
     * deletes it, which ends the parent's waitRebootFlagFileDeleted.
     */
    private void handshakeWithParentProcess() throws TimeoutException {
        waitRebootFlagFileCreated(5000);
        
        deleteRebootFlagFile();
    }
    
    /**
     * An existing flag file is reused; if createNewFile returns false, a RuntimeException is
     * thrown.
     */
    private void createRebootFlagFile() throws IOException {
        if (new File(com.talvazo.patch.api.Constants.PATCH_REBOOT_FLAG_FILEPATH).exists()) {
            return;
        }
        
        if (! new File(com.talvazo.patch.api.Constants.PATCH_REBOOT_FLAG_FILEPATH).createNewFile()) {
            throw new RuntimeException("Cannot create reboot flag file!");
        }
    }
    
    /**
     * A missing file is not an error, but a failed delete throws RuntimeException.
     */
    private void deleteRebootFlagFile() {
        if (! new File(com.talvazo.patch.api.Constants.PATCH_REBOOT_FLAG_FILEPATH).exists()) {
            return;
        }
        
        if (! new File(com.talvazo.patch.api.Constants.PATCH_REBOOT_FLAG_FILEPATH).delete()) {
            throw new RuntimeException("Cannot delete reboot falg file!");
        }
    }
    
    /**
     * Interruption is swallowed, so a wait loop still counts the full interval as elapsed.
     */
    private void sleep(int milliseconds) {
        try {
            Thread.sleep(milliseconds);
        } catch (InterruptedException e) {
            // Won't occur
        }
    }

    /**
     * Checks only after each sleep, so the timeout is detected in CHECK_REBOOT_FLAGFILE_INTERVAL
     * steps. A file that already exists returns at once without sleeping.
     */
    private void waitRebootFlagFileCreated(int timeoutMillis) throws TimeoutException {
        int elapsed = 0;
        while (! new File(com.talvazo.patch.api.Constants.PATCH_REBOOT_FLAG_FILEPATH).exists()) {
            sleep(Constants.CHECK_REBOOT_FLAGFILE_INTERVAL);
            
            elapsed += Constants.CHECK_REBOOT_FLAGFILE_INTERVAL;
            
            // With the 5000 ms timeout and the 500 ms interval, the tenth sleep brings elapsed to
            // 5000 and throws.
            if (elapsed >= timeoutMillis) {
                throw new TimeoutException("Waiting for reboot file created time out!");
            }
        }
    }
    
    /**
     * Mirror of waitRebootFlagFileCreated: polls until the file is gone, with the same interval
     * arithmetic, and throws TimeoutException once elapsed reaches timeoutMillis.
     */
    private void waitRebootFlagFileDeleted(int timeoutMillis) throws TimeoutException {
        int elapsed = 0;
        while (new File(com.talvazo.patch.api.Constants.PATCH_REBOOT_FLAG_FILEPATH).exists()) {
            sleep(Constants.CHECK_REBOOT_FLAGFILE_INTERVAL);
            
            elapsed += Constants.CHECK_REBOOT_FLAGFILE_INTERVAL;
            
            if (elapsed >= timeoutMillis) {
                throw new TimeoutException("Waiting for reboot file created time out!");
            }
        }
    }
    
    private void closeLogHandlers() {
        PatchLoggerFactory.closeFileHandler();
    }
}
