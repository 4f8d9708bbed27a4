/*
 * Provides the file-system helpers that the patch code relies on: temporary directories, stream
 * and file copies, recursive directory copy and delete, move, executable bits and canonical-path
 * comparisons. Most public methods check their arguments with the private assert helpers. They
 * then catch any Exception and rethrow it as a FileOperationException that names the operation and
 * the file, keeping the original as its cause. The recursive copy and delete paths go through
 * listFiles, which never yields null. Path comparisons use canonical paths and ignore case on
 * Windows. The Quietly delete methods instead swallow failures and report only a boolean.
 */
package com.talvazo.patch.util;

import com.talvazo.patch.log.PatchLoggerFactory;
import com.talvazo.patch.util.FileOperationException.OperationType;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * 实现了一些基本的文件操作功能，通常会在FileOperationException报错
 * 
 */
public class FileUtils {

    /**
     * 系统的临时目录下创建一个临时目录
     * 
     * @return 创建的临时目录， 保证这个目录是不存在的
     * @throws IOException
     */
    public static File createTempDirectory() throws IOException {
        // An empty prefix makes the directory name 12 random characters followed by the current
        // time in milliseconds.
        return createTempDirectory("");
    }

    public static File createTempDirectory(String prefix)
            throws FileOperationException {
        // The name joins prefix, randStr(12) and System.currentTimeMillis() under java.io.tmpdir,
        // so two calls clash only if both the random part and the millisecond match.
        File dir = new File(System.getProperty("java.io.tmpdir"), prefix
                + randStr(12) + System.currentTimeMillis());
        try {
            // On a clash it waits 15 ms so the millisecond part changes, then recurses with a
            // fresh random part; there is no retry limit.
            if (dir.exists())
            {
                // 应该没有可能出现这种情况
                MiscUtils.sleep(15);// 15毫秒
                return createTempDirectory(prefix);
            }
            // createDirIfNeeded uses mkdirs, so it also creates any missing ancestors; its
            // FileOperationException is wrapped again below as CREATE_DIR on dir.
            createDirIfNeeded(dir);
            return dir;
        } catch (Exception e) {
            // Any failure, including the RuntimeException MiscUtils.sleep throws on interrupt,
            // ends up wrapped with CREATE_DIR and the chosen dir.
            throw new FileOperationException(
                    FileOperationException.OperationType.CREATE_DIR, dir, e);
        }
    }

    /**
     * Does not clsoe the streams after copy is done.
     * 
     * @param is
     * @param os
     * @throws IOException
     */
    public static void copy(InputStream is, OutputStream os) throws IOException
    {
        // Null streams are rejected with IllegalArgumentException before any byte is read; the
        // delegate uses the shared 8 KiB buffer size from Constants.
        assertNotNull(is);
        assertNotNull(os);
        copy(is, os, Constants.FILEUTILS_COPY_BUFFER_SIZE);
    }

    /**
     * Closes the streams after copy is done.
     * 
     * @param is
     * @param os
     * @throws IOException
     */
    public static void copyAndClose(InputStream is, OutputStream os)
            throws IOException
    {
        assertNotNull(is);
        assertNotNull(os);
        // Both streams are closed even when the copy throws. After a good copy os is closed first
        // in the try, so a failed final write is thrown; other close errors are only printed, so
        // the copy's own exception is the one that propagates.
        try {
            copy(is, os);
            os.close();
        } finally {
            closeIfNotNull(is);
            closeIfNotNull(os);
        }
    }
    
    /**
     * Does not clsoe the streams after copy is done.
     * 
     * @param is
     * @param os
     * @param bufferSize
     * @throws IOException
     */
    public static void copy(InputStream is, OutputStream os, int bufferSize)
            throws IOException
    {

        // Allocates one buffer per call and writes each chunk as soon as it is read, until read
        // stops returning a positive count. Neither stream is flushed or closed here, so buffered
        // output may still be pending when the method returns.
        byte[] buffer = new byte[bufferSize];
        int read = 0;

        while ((read = is.read(buffer)) > 0) {
            os.write(buffer, 0, read);
        }
    }

    /**
     * 把sourceFile拷贝到destFile, destFile应该要不存在于文件系统中
     * 
     * @param sourceFile
     *            源文件
     * @param destFile
     *            目标文件
     * @throws IOException
     */
    public static void copyFile(File sourceFile, File destFile)
            throws IOException
    {
        // Defaults copyPermission to true, so an executable source yields an executable
        // destination outside Windows.
        copyFile(sourceFile, destFile, true);
    }

    public static void copyFile(File sourceFile, File destFile,
            boolean copyPermission) throws IOException
    {
        doCopyFile(sourceFile, destFile, copyPermission);
    }

    /**
     * 把sourceFile拷贝到destFile, destFile应该要不存在于文件系统中
     * 
     * @param sourceFile
     *            源文件
     * @param destFile
     *            目标文件
     * @throws IOException
     */

    private static void doCopyFile(File sourceFile, File destFile,
            boolean copyPermission) throws IOException
    {
        try {

            // The source must exist and be a regular file, otherwise an IOException or
            // IllegalArgumentException is thrown, and both are rewrapped below as COPY_FILE.
            assertFile(sourceFile);
            // Creates missing parent directories of destFile; an existing parent that is not a
            // directory fails here.
            createParentDirIfNotExist(destFile);
            // An existing writable destFile is overwritten because FileOutputStream truncates it;
            // only a read-only one is refused before copying.
            if (destFile.exists() && false == destFile.canWrite()) {
                throw new IllegalStateException(
                        String.format("%s exists but is read-only",
                                destFile.getCanonicalPath()));
            }
            // The input is closed too when the output cannot be opened.
            try (InputStream is = new FileInputStream(sourceFile)) {
                copyAndClose(is, new FileOutputStream(destFile));
            }

            // Only the execute bit is carried over, and only ever switched on. setExecutable is
            // called with ignoreFail true, so a failure is logged as a warning instead of thrown,
            // and on Windows nothing is done.
            if (copyPermission && sourceFile.canExecute()) {
                setExecutable(destFile, true);
            }

            // The timestamp is copied last, after the output is closed, because writing the
            // content would otherwise reset it.
            destFile.setLastModified(sourceFile.lastModified());

        } catch (Exception e) {
            // A failure at any step surfaces as COPY_FILE naming sourceFile, with the real error
            // attached as the cause.
            FileOperationException ex = new FileOperationException(
                    String.format("Failed to copy file from %s to %s",
                            sourceFile, destFile),
                    OperationType.COPY_FILE, sourceFile);
            ex.initCause(e);
            throw ex;
        }

    }

    /**
     * 拷贝文件夹
     * 
     * @param sourceDir
     * @param destDir
     * @throws IOException
     */
    public static void copyDirectory(File sourceDir, File destDir)
            throws IOException
    {
        // The four-argument overload replaces the null exclusion list with an empty one and
        // defaults copyPermission to true.
        copyDirectory(sourceDir, destDir, (List<String>) null);
    }

    public static void copyDirectory(File sourceDir, File destDir,
            boolean copyPermission) throws IOException
    {
        // Passes no exclusions and keeps the caller's choice of copyPermission.
        copyDirectory(sourceDir, destDir, null, copyPermission);
    }

    private static volatile int reentrant = 0;

    /**
     * 拷贝文件夹
     * 
     * @param sourceDir
     * @param destDir
     * @param exclusions
     *            这些规范路径对应的文件/文件夹都不拷贝
     * @throws IOException
     */
    public static void copyDirectory(File sourceDir, File destDir,
            List<String> exclusions) throws IOException {
        copyDirectory(sourceDir, destDir, exclusions, true);
    }

    public static void copyDirectory(File sourceDir, File destDir,
            List<String> exclusions, boolean copyPermission) throws IOException
    {
        reentrant = 0;
        try {
            // The source must exist and be a directory; destDir is created with its parents if
            // missing, and an existing destDir that is not a directory fails.
            assertExist(sourceDir);
            assertDirectory(sourceDir);
            assertNotNull(destDir);
            createDirIfNeeded(destDir);
            // A null list is replaced so that the later contains and add calls work; a list
            // supplied by the caller is used as it is and may gain destDir's canonical path below.
            if (null == exclusions) {
                exclusions = new ArrayList<String>();
            }

            // Checked after destDir exists and compared by canonical path, so two spellings of one
            // directory, such as /a/./b and /a/b, are caught.
            if (isEqual(sourceDir, destDir)) {
                throw new IllegalArgumentException(
                        "The sourceDir and destDir are the same directory!");
            }

            // 当destDir位于sourceDir的子或孙目录时，会造成递归调用，
            // 我们防止这种调用发生， 将destDir加入到排除项。
            if (contains(sourceDir, destDir)) {
                // Example: copying /data into /data/backup adds /data/backup to the exclusions, so
                // the walk skips the directory it is filling.
                exclusions.add(destDir.getCanonicalPath());
            }
            doCopyDirectory(sourceDir, destDir, exclusions, copyPermission);

        } catch (Exception e) {
            // Wrapped as COPY_FILE, the same type doCopyFile uses, with sourceDir as the file.
            FileOperationException ex = new FileOperationException(
                    String.format("Failed to copy directory from %s to %s",
                            sourceDir, destDir),
                    OperationType.COPY_FILE, sourceDir);
            ex.initCause(e);
            throw ex;
        }

    }

    /**
     * 拷贝文件夹
     * 
     * @param sourceDir
     * @param destDir
     * @throws IOException
     */
    private static void doCopyDirectory(File sourceDir, File destDir,
            List<String> exclusions, boolean copyPermission) throws IOException
    {
        // Each child is matched against the exclusions by canonical path, so an exclusion must be
        // a canonical path to take effect.
        File[] files = listFiles(sourceDir);
        for (File file : files) {
            if (exclusions == null
                    || !exclusions.contains(file.getCanonicalPath())) {
                // The destination keeps the child's simple name under destDir, so the tree is
                // mirrored level by level.
                File destFile = new File(destDir, file.getName());

                if (file.isDirectory()) {
                    createDirIfNeeded(destFile); // an empty directory is copied too
                    doCopyDirectory(file, destFile, exclusions, copyPermission);
                    // The directory timestamp is set after its children are copied, because
                    // creating entries inside the directory would change it.
                    destFile.setLastModified(file.lastModified());
                } else {
                    // Goes through the public copyFile, so a file failure is wrapped as COPY_FILE
                    // there and wrapped again by copyDirectory.
                    copyFile(file, destFile, copyPermission);
                }
            }
        }
    }

    /**
     * Delete the given File
     * 
     * @param targetFile
     *            异常会捕捉，并考虑目标一直不存在
     * @return true if the file is deleted, false otherwise
     */
    public static boolean deleteQuietly(File targetFile) {
        // A null or missing target returns false instead of throwing; otherwise the method
        // dispatches on isDirectory.
        if (targetFile == null || !targetFile.exists()) {
            return false;
        }

        if (targetFile.isDirectory()) {
            return deleteDirectoryQuietly(targetFile);
        } else {
            return deleteFileQuietly(targetFile);
        }
    }

    /**
     * delete the given regular File， 不会throw任何异常
     * 
     * @param targetFile
     *            异常会捕捉，并考虑目标一直不存在
     * @return true if the file is deleted, false otherwise
     */
    private static boolean deleteFileQuietly(File targetFile) {
        if (targetFile == null) {
            return false;
        }
        try {
            // File.delete reports most failures as false; the catch turns runtime errors such as a
            // SecurityException into false as well.
            return targetFile.delete();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 删除文件夹 不会throw异常，因此内部可以使用
     * 
     * @param targetDir
     * @return true if the directory is deleted, false otherwise
     */
    private static boolean deleteDirectoryQuietly(File targetDir) {
        // Returns false for null and for anything that is not a directory.
        if (targetDir != null && targetDir.isDirectory()) {
            // A symbolic link to a directory is not descended into: only the link itself is
            // removed by targetDir.delete(), and the linked contents stay untouched.
            if (!isSymLink(targetDir)) {
                try {
                    // Children are removed depth-first and each result is ignored. A listing
                    // failure skips straight to deleting targetDir, which then fails on a
                    // non-empty directory and returns false.
                    File[] files = listFiles(targetDir);
                    for (File file : files) {
                        if (file.isDirectory()) {
                            deleteDirectoryQuietly(file);
                        }
                        // For a subdirectory this is a second delete after the recursive call, and
                        // its result is discarded; only the outcome for targetDir is reported.
                        file.delete();
                    }
                } catch (IOException e) {
                    // just ignore
                }
            }
            return targetDir.delete();
        } else {
            return false;
        }

    }

    /**
     * 删除一个文件,文件夹时会调用deleteDirectory，可以throw任何抛出的异常
     * 
     * @param fileToDelete
     * @throws IOException
     */
    public static void delete(File fileToDelete) throws IOException {
        // Unlike deleteQuietly, this fails loudly: a null argument, a failed delete or a missing
        // path all end as a DELETE_FILE FileOperationException, because delete() returns false for
        // a path that does not exist.
        try {
            assertNotNull(fileToDelete);

            if (fileToDelete.isDirectory()) {
                // A directory failure is first wrapped as DELETE_DIR by deleteDirectory and then
                // wrapped again here as DELETE_FILE.
                deleteDirectory(fileToDelete);
            } else if (!fileToDelete.delete()) {
                throw new IOException(String.format(
                        "Failed to delete file %s",
                        fileToDelete.getCanonicalPath()));
            }

        } catch (Exception e) {
            FileOperationException ex = new FileOperationException(
                    String.format("Failed to delete file %s", fileToDelete),
                    OperationType.DELETE_FILE, fileToDelete);
            ex.initCause(e);
            throw ex;
        }
    }

    /**
     * 删除文件夹,可以throw任何抛出的异常
     * 
     * @param dirToDelete
     * @throws IOException
     */
    public static void deleteDirectory(File dirToDelete) throws IOException {
        try {
            // As in deleteDirectoryQuietly, a symbolic link is removed without touching what it
            // points to.
            if (!isSymLink(dirToDelete)) {
                File[] files = listFiles(dirToDelete);
                for (File file : files) {
                    if (file.isDirectory()) {
                        deleteDirectory(file);
                    }
                    // The results of deleting children are ignored; any child left behind makes
                    // the final delete of dirToDelete fail.
                    file.delete();
                }
            }
            // File.delete removes only empty directories, so any leftover content is reported here
            // as a failure.
            if (!dirToDelete.delete()) {
                throw new RuntimeException(String.format(
                        "Failed to delete directory %s", dirToDelete));
            }

        } catch (Exception e) {
            FileOperationException ex = new FileOperationException(
                    String.format("Failed to delete directory %s", dirToDelete),
                    OperationType.DELETE_DIR, dirToDelete);
            ex.initCause(e);
            throw ex;
        }

    }

    /**
     * 挪动文件或文件夹到另外一处，可以throw任何抛出的异常
     * 
     * @param src
     * @param dest
     * @throws IOException
     */
    public static void move(File src, File dest) throws IOException {

        // Parent directories of dest are created first because renameTo does not create them.
        createParentDirIfNotExist(dest);
        // renameTo can return false, for example across file systems; the content is then copied
        // and the source deleted.
        boolean success = src.renameTo(dest);
        if (!success) {
            // If src is neither a file nor a directory, nothing is copied and delete(src) throws.
            if (src.isFile()) {
                copyFile(src, dest);
            } else if (src.isDirectory()) {
                copyDirectory(src, dest);
            }
            // Reached only after the copy succeeds, since a copy failure throws first and leaves
            // src in place.
            delete(src);
        }
    }

    /**
     * 设置文件为可执行的
     * 
     * @param file
     *            要被设置的文件
     * @param ignoreFail
     *            if true, ignore failure on setting executable, else throw an
     *            IOException
     * @throws IOException
     */
    public static void setExecutable(File file, boolean ignoreFail)
            throws IOException
    {

        // Windows has no execute bit to set, so the method returns without touching anything.
        if (OS.isWindows()) {
            return;
        }

        // Directories are walked recursively so that every regular file below gets the bit; the
        // directories themselves are not changed here.
        if (file.isDirectory()) {
            File[] subFiles = FileUtils.listFiles(file);
            for (File subFile : subFiles) {
                setExecutable(subFile, ignoreFail);
            }

        } else if (file.isFile()) {
            // File.setExecutable(true) affects only the owner; when it reports failure, the POSIX
            // fallback adds owner and others execute permission, but not group.
            boolean success = file.setExecutable(true);
            if (!success) {
                success = setPosixExecutable(file);
            }
            // With ignoreFail false a failure throws; with ignoreFail true it is only logged as a
            // warning.
            if (!success && !ignoreFail) {
                throw new IOException(String.format(
                        "Failed to set file %s to be executable.",
                        getCanonicalPath(file)));
            }
            if (!success) {
                Logger logger = PatchLoggerFactory.getLogger();
                logger.log(Level.WARNING, String.format(
                        "Failed to set file %s to be executable.",
                        getCanonicalPath(file)));
            }
        }
    }

    /**
     * 创建父文件夹, 基于调用者不知道parent是否存在，parent可能已存在于文件系统，也可能不存在于文件系统
     * 如果父目录已经存在，会进行检查
     * 
     * @param file
     * 
     * @throws IOException
     */
    public static void createParentDirIfNotExist(File file) throws IOException {
        try {
            // getParentFile is null for a bare relative name such as a.txt; the resulting
            // NullPointerException is wrapped like any other failure.
            File parent = file.getParentFile();
            if (!parent.exists()) {
                // mkdirs creates every missing ancestor; a false result becomes an IOException.
                if (!parent.mkdirs()) {
                    throw new IOException(
                            String.format(
                                    "Failed to create parent directories for %s",
                                    file.getCanonicalPath()));
                }
            } else {
                // An existing parent that is a regular file throws IllegalArgumentException, which
                // is wrapped as CREATE_DIR on file.
                assertDirectory(parent);
            }

        } catch (Exception e) {
            FileOperationException ex = new FileOperationException(
                    String.format("Failed to create parent directory of file %s",
                            file), OperationType.CREATE_DIR, file);
            ex.initCause(e);
            throw ex;
        }
    }

    /**
     * 1、如果dir不在文件系统中，创建dir 2、如果dir已经在文件系统中，检查他是不是文件夹
     * 
     * @param dir
     * @throws IOException
     */
    public static void createDirIfNeeded(File dir) throws IOException {
        try {
            // An existing path passes only if it is a directory, so repeated calls on a directory
            // do nothing.
            if (dir.exists()) {
                assertDirectory(dir);
            } else {
                if (!dir.mkdirs()) {
                    throw new IOException(
                            String.format(
                                    "Failed to create parent directories for %s",
                                    dir.getCanonicalPath()));
                }
            }
        } catch (Exception e) {
            // Every failure, including a null dir, becomes CREATE_DIR on dir.
            FileOperationException ex = new FileOperationException(
                    String.format("Failed to create directory %s", dir),
                    OperationType.CREATE_DIR, dir);
            ex.initCause(e);
            throw ex;
        }

    }

    /**
     * 列出文件夹下的所有文件，与File.listFiles不同的是，不会返回null 返回当错误发生时，会抛出
     * FileOperationException
     * 
     * @param dir
     * @return 返回的数组总是不为null
     * @throws IOException
     */
    public static File[] listFiles(File dir) throws IOException {
        try {
            assertNotNull(dir);
            // isDirectory is false both for regular files and for missing paths, so both are
            // rejected here.
            if (!dir.isDirectory()) {
                throw new IllegalArgumentException(String.format(
                        "%s is not a directory.", dir.getCanonicalPath()));
            }

            File[] files = dir.listFiles();
            // File.listFiles returns null on an I/O error or when access is denied; turning that
            // into an exception lets callers iterate without a null check.
            if (files == null) {
                throw new RuntimeException(String.format(
                        "Failed to list the content of %s",
                        dir.getCanonicalPath()));
            }

            return files;
        } catch (Exception e) {
            FileOperationException ex = new FileOperationException(
                    String.format("Failed to list files of directory %s", dir),
                    OperationType.LIST_DIR, dir);
            ex.initCause(e);
            throw ex;
        }
    }

    /**
     * 相等的意思是路径相等,getCanonicalPath调用失败时,会抛出异常
     * 
     * @param a
     * @param b
     * @return
     */
    public static boolean isEqual(File a, File b) throws IOException {
        // Both paths are canonicalized first, which resolves ., .. and symbolic links; Windows
        // compares them ignoring case, other systems compare exactly.
        if (OS.isWindows()) {
            if (a.getCanonicalPath().equalsIgnoreCase(b.getCanonicalPath())) {
                return true;
            }
        } else {
            if (a.getCanonicalPath().equals(b.getCanonicalPath())) {
                return true;
            }
        }
        return false;
    }

    public static boolean contains(File parent, File child) throws IOException {
        // The trailing separator keeps sibling names apart: parent /a/b gives the prefix /a/b/, so
        // /a/bc is not contained. A path equal to parent is not contained either, because it lacks
        // the separator.
        String prefix = parent.getCanonicalPath() + File.separator;
        String childPath = child.getCanonicalPath();
        if (OS.isWindows()) {
            // Both sides are upper-cased, so C:\Data and c:\data\x match on Windows.
            if (childPath.toUpperCase().startsWith(prefix.toUpperCase())) {
                return true;
            }
        } else {
            if (childPath.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    public static String getRelativePath(File base, File file)
            throws IOException {
        // Returns the part of file's canonical path that follows base's, using system separators,
        // or null when file is not under base. Example: base /p and file /p/x/y.txt give x/y.txt;
        // directory /p/x gives x/ because a separator is appended to directories; base itself
        // gives an empty string.
        String baseCanonicalPath = base.getCanonicalPath() + File.separator;
        String fileCanonicalPath = file.getCanonicalPath();
        if (file.isDirectory()) {
            fileCanonicalPath = fileCanonicalPath + File.separator;
        }
        // This check is case-sensitive on every system, unlike contains.
        if (!fileCanonicalPath.startsWith(baseCanonicalPath)) {
            return null;
        }

        String relativePath = fileCanonicalPath.substring(baseCanonicalPath
                .length());
        // Drops a leading separator if one is still left after the prefix is removed.
        if (relativePath.startsWith(File.separator)) {
            relativePath = relativePath.substring(1);
        }
        return relativePath;
    }

    /**
     * Close failures are printed to standard error and swallowed, which suits cleanup in finally
     * blocks where an earlier exception must not be replaced.
     */
    public static void closeIfNotNull(Closeable res) {
        if (res != null) {
            try {
                res.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Get canonical path
     * 
     * @param file
     * @return File's canonical path if it didn't throw an exception, absolute
     *         path otherwise.
     */
    public static String getCanonicalPath(File file) {
        // Canonicalization can fail with an IOException; the absolute path is returned instead so
        // that message building never throws.
        try {
            return file.getCanonicalPath();
        } catch (IOException ignore) {
            return file.getAbsolutePath();
        }
    }

    public static String getCanonicalPath(String path) {
        // A relative string is resolved against the working directory by new File.
        return getCanonicalPath(new File(path));
    }

    private static void assertExist(File file) throws IOException {
        assertNotNull(file);
        if (!file.exists()) {
            // A missing file throws IOException naming its canonical path.
            throw new IOException(String.format("%s doesn't exist",
                    file.getCanonicalPath()));
        }
    }

    private static void assertFile(File file) throws IOException {
        assertNotNull(file);
        assertExist(file);
        // assertExist has already checked for null and existence; a path that is not a regular
        // file throws IllegalArgumentException without a message.
        if (!file.isFile()) {
            throw new IllegalArgumentException();
        }
    }

    private static void assertDirectory(File dir) {
        assertNotNull(dir);
        if (!dir.isDirectory()) {
            throw new IllegalArgumentException();
        }
    }

    private static void assertNotNull(Object o) {
        // Null is reported as IllegalArgumentException, which the public methods then wrap into
        // FileOperationException.
        if (o == null) {
            throw new IllegalArgumentException();
        }
    }

    private static boolean isSymLink(File file) {
        // Files.isSymbolicLink does not follow the link, so it reports on the link itself.
        return Files.isSymbolicLink(file.toPath());
    }

    private static boolean setPosixExecutable(File file) throws IOException {
        try {
            // Files.getPosixFilePermissions throws UnsupportedOperationException on file systems
            // without POSIX attributes; any exception here makes the method return false.
            Set<PosixFilePermission> filePermissions = Files
                    .getPosixFilePermissions(file.toPath());
            filePermissions.add(PosixFilePermission.OWNER_EXECUTE);
            filePermissions.add(PosixFilePermission.OTHERS_EXECUTE);
            Files.setPosixFilePermissions(file.toPath(), filePermissions);
        } catch (Exception e) {
            return false;
        }
        return true;
    }
    
    /**
     * 随机生成一个长度为count的字符串，该方法的缺陷是如果并发请求很大，并且没有延时的话，可能会出现
     * 重复的情况。
     * 
     * @param count 需要的字符串长度 该参数范围为1-32,当该参数超出范围的时候，采用默认值6。
     * @return 一个长度为count的字符串
     */
    static public String randStr(int count){
        
        // Out-of-range counts fall back to 6 without an error, so randStr(0) and randStr(40) both
        // return six characters.
        if(count<1 || count > 32){
            //默认值设置为6位字符串
            count = 6;
        }
        StringBuilder buf = new StringBuilder();
        for(int i=0; i < count; i++){
            buf.append(getRandomChar());
        }
        return buf.toString();
    }
    
    static public String getRandomChar(){
        
        // Rounding random*3 yields 0 to 3, with 1 and 2 twice as likely as 0 or 3. Case 1 picks an
        // uppercase letter, case 2 a lowercase letter, and both 0 and 3 a digit, so each class
        // gets about one third.
        int rand = (int) Math.round(Math.random()*3D);
        long itmp = 0;
        char ctmp = 0;
        switch(rand){
            case 1:
                //大写字母
                itmp = Math.round(Math.random()*25D + 65D);
                // round(random*25 + 65) spans 65 to 90, the uppercase ASCII range A to Z, with the
                // two end letters half as likely as the others.
                ctmp = (char)itmp;
                
                return String.valueOf(ctmp);
                
            case 2:
                //小写字母
                itmp = Math.round(Math.random()*25D + 97D);
                // The same rounding over 97 to 122 gives the lowercase range a to z.
                ctmp = (char)itmp;
                
                return String.valueOf(ctmp);
                
            default:
                //数字
                itmp = Math.round(Math.random()*9D);
                
                // round(random*9) gives a single digit from 0 to 9, with 0 and 9 again half as
                // likely.
                return String.valueOf(itmp);
        }
    }
}
