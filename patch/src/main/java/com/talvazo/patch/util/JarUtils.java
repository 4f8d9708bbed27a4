/*
 * Packs and unpacks jar archives, and edits a jar by extracting it to a temporary directory,
 * changing that tree and packing it back over the original file. unjar streams each entry into the
 * target directory, keeping entry times and writing out the manifest that JarInputStream holds
 * back. jar walks a directory depth-first, writing each directory as an empty STORED entry whose
 * name ends in '/' and each file under its '/'-joined relative name. Entry names never include the
 * top directory itself. Failures are wrapped as FileOperationException with UNZIP, ZIP,
 * ADD_FILE_TO_JAR or DELETE_FILE_FROM_JAR.
 */
package com.talvazo.patch.util;

import com.talvazo.patch.util.FileOperationException.OperationType;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.jar.JarInputStream;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;

/**
 * 1、文件路径分隔符以'/'为分隔符 2、Entry不含有顶层目录
 * 
 */
public class JarUtils {

    private static final int COPY_STREAM_BUFFER_SIZE = 1024*8;//8k
    private static final String MANIFEST_ENTRY_NAME = "META-INF/MANIFEST.MF"; 
    
    private static final AtomicInteger reentrant = new AtomicInteger();

    /**
     * destDirectory与jarFile无关
     * 
     * @param jarFile
     * @param destDirectory
     * @throws IOException
     */
    public static void unjar(File jarFile, File destDirectory)
            throws IOException
    {
        InputStream is = null;
        JarInputStream jis = null;

        try {
            is = new BufferedInputStream(new FileInputStream(jarFile));
            jis = new JarInputStream(is);
            ZipEntry entry;
            // Entries are read in archive order; a directory entry need not come before its files,
            // because parent directories are created on demand.
            while ((entry = jis.getNextEntry()) != null) {
                // 处理'a/b/c/'为'a/b/c', 并把'/'替换为系统分隔符
                String fileName = entry.getName();
                // Example: a/b/c/ becomes a/b/c, /x.txt becomes x.txt, and on Windows '/' is
                // replaced by '\'.
                fileName = processEntryFileName(fileName);

                File entryFile = new File(destDirectory, fileName);

                // 防止条目路径逃出目标目录
                if (!FileUtils.contains(destDirectory, entryFile)
                        && !FileUtils.isEqual(destDirectory, entryFile)) {
                    // contains and isEqual compare canonical paths, so a name such as ../x that
                    // resolves outside destDirectory fails here before anything is written for it.
                    throw new IOException(String.format(
                            "Entry %s is outside of %s", entry.getName(),
                            destDirectory));
                }
                
                if(entry.isDirectory()){
                	FileUtils.createDirIfNeeded(entryFile);
                }else{
                	FileUtils.createParentDirIfNotExist(entryFile);
                	OutputStream os = null;
                	try {
						os = new BufferedOutputStream(new FileOutputStream(entryFile));
						// copyStream stops at the end of the current entry, because JarInputStream
						// reports end of stream at each entry boundary.
						copyStream(jis, os);
						os.close(); // a failed final write is thrown
					} finally {
						closeIfNotNull(os);
					}
                }

                // Set after the file is closed so that writing does not overwrite the entry's
                // time.
                entryFile.setLastModified(entry.getTime());
                jis.closeEntry();
            }

            /*
             * there might be a pseudo-entry for the manifest at the end of the
             * jis (esp. if the manifest is the only file in the jar). We have
             * to special case here, because the jis likes to hide that entry.
             */
            Manifest mf = jis.getManifest();
            if (mf != null) {
                // Built the same way as entry paths, giving META-INF/MANIFEST.MF under
                // destDirectory with system separators.
                File mfFile = new File(destDirectory, processEntryFileName(MANIFEST_ENTRY_NAME));
                FileUtils.createParentDirIfNotExist(mfFile);
                
                OutputStream os = null;
                try {
					os = new FileOutputStream(mfFile);
					mf.write(os);
					os.close();
				} finally {
					closeIfNotNull(os);
				}
            }
            // Closing inside the try lets a close failure be wrapped; the close in finally then
            // repeats it without effect.
            jis.close();
        } catch (Exception e) {
            FileOperationException ex = new FileOperationException(
                    String.format("Failed to unzip file %s to %s", jarFile,
                            destDirectory), OperationType.UNZIP, jarFile);
            ex.initCause(e);
            throw ex;
        } finally {
            closeIfNotNull(jis);
        }

    }

    /**
     * 1、sourceDir 和 destJarFile 指向相同文件时会出现错误 2、destJarFile可以在sourceDir内
     * 
     * @param sourceDir
     * @param destJarFile
     * @throws IOException
     */
    public static void jar(File sourceDir, File destJarFile) throws IOException {
        // TODO 注意可能存在递归调用的问题

        if (reentrant.getAndIncrement() > 100) {
            throw new RuntimeException("Internal Error");
        }
        List<String> exclusions = new ArrayList<String>();
        // Example: packing /w into /w/out.jar excludes /w/out.jar by canonical path, so the
        // archive being written is not added to itself.
        if (FileUtils.contains(sourceDir, destJarFile)) {
            exclusions.add(destJarFile.getCanonicalPath());
        }

        OutputStream os = null;
        JarOutputStream jos = null;
        try {

            // FileOutputStream truncates an existing destJarFile, so a jar that is read from this
            // file must already be fully extracted.
            os = new BufferedOutputStream(new FileOutputStream(destJarFile));
            jos = new JarOutputStream(os);
            // The children of sourceDir start with an empty prefix, so sourceDir's own name never
            // appears in entry names.
            File[] files = FileUtils.listFiles(sourceDir);
            for (File file : files) {
                jar(file, jos, "", exclusions);
            }
            // Closed here so that a failed final write of the jar is thrown.
            jos.close();

        } catch (Exception e) {
            FileOperationException ex = new FileOperationException(
                    String.format("Failed to zip directory %s to %s",
                            sourceDir, destJarFile), OperationType.ZIP,
                    sourceDir);
            ex.initCause(e);
            throw ex;
        } finally {
            // After a failure jos is closed first so it writes the central directory through os.
            // The closes repeat one already done after a good run.
            closeIfNotNull(jos);
            closeIfNotNull(os);
            reentrant.decrementAndGet();
        }
    }

    private static void jar(File file, JarOutputStream jos, String prefix, List<String> exclusions)
            throws IOException {
        if (exclusions.contains(file.getCanonicalPath())) {
            return; // the jar being written
        }
        if (file.isDirectory()) {

            String entryName = null;
            String subPrefix = null;
            // Example: prefix a and directory b give the entry a/b/ and the sub-prefix a/b; at top
            // level, directory b gives b/ and b.
            if (!StringUtils.isNullOrEmpty(prefix)) {
                // 文件路径分隔符以'/'为分隔符, 目录条目以'/'结尾
                entryName = concat(prefix, file.getName(), "");
                subPrefix = concat(prefix, file.getName());
            } else {
                // 文件路径分隔符以'/'为分隔符, 目录条目以'/'结尾
                entryName = concat(file.getName(), "");
                subPrefix = file.getName();
            }

            ZipEntry entry = new ZipEntry(entryName);
            // A directory entry holds no data, so its size and CRC are both 0, and JarOutputStream
            // checks these values for a STORED entry.
            entry.setMethod(ZipEntry.STORED);
            entry.setTime(file.lastModified());

            // STORED entries need size and CRC set
            entry.setSize(0);
            entry.setCrc(0);
            jos.putNextEntry(entry);
            jos.closeEntry();
            // Children are written right after their directory entry, which gives a depth-first
            // order.
            for (File subFile : FileUtils.listFiles(file)) {
                jar(subFile, jos, subPrefix, exclusions);
            }
        } else {

            String entryName = null;
            if (!StringUtils.isNullOrEmpty(prefix)) {
                // File entries use the default deflate method and have no trailing '/'; for
                // example, prefix a/b and file c.txt give a/b/c.txt.
                entryName = concat(prefix, file.getName());
            } else {
                entryName = file.getName();
            }

            ZipEntry entry = new ZipEntry(entryName);
            entry.setTime(file.lastModified());

            jos.putNextEntry(entry);
            InputStream is = null;
            try {
            	is = new BufferedInputStream(new FileInputStream(file));
				copyStream(is, jos);
				// The input is closed before closeEntry; if the copy throws, the exception reaches
				// the public jar, which wraps it as ZIP.
				is.close();
				jos.closeEntry();
			} finally {
				closeIfNotNull(is);
			}
        }
    }


    /**
     * 将sourceFile以entryPath的方式路径放进jarFile
     * 
     * @param entryPath
     * @param sourceFile
     * @param jarFile
     * @throws IOException
     */
    public static void addFileToJar(String entryPath, File sourceFile,
            File jarFile) throws IOException {
        try {

            // The temporary directory name starts with the jar's file name, and the random and
            // time suffix keeps each call's directory separate.
            File extractDir = FileUtils.createTempDirectory(jarFile.getName());

            // The whole jar is extracted before jar() reopens jarFile for writing, because that
            // reopening truncates the file.
            unjar(jarFile, extractDir);
            if (sourceFile.isFile()) {
                // entryPath is resolved against the extraction root, so an existing entry of the
                // same name is overwritten and missing parent directories are created; a directory
                // source is merged into any directory already at that path.
                FileUtils.copyFile(sourceFile, new File(extractDir, entryPath));
            } else {
                FileUtils.copyDirectory(sourceFile,
                        new File(extractDir, entryPath));
            }
            // Repacking rewrites every entry, taking entry times from the extracted files, which
            // unjar set from the original entries.
            jar(extractDir, jarFile);
            // Reached only on success, and removes the whole temporary tree.
            FileUtils.deleteDirectory(extractDir);

        } catch (Exception e) {
            FileOperationException ex = new FileOperationException(
                    String.format("Failed to add File %s to jar %s",
                            sourceFile, jarFile),
                    OperationType.ADD_FILE_TO_JAR, jarFile);
            ex.initCause(e);
            throw ex;
        }
    }

    /**
     * 从jarFile中删除指定的文件fileToDelete
     * 
     * @param fileToDelete
     *            使用jar文件里相对路径
     * @param jarFile
     */
    public static void deleteFileFromJar(String fileToDelete, File jarFile)
            throws IOException {
        try {
            File extractDir = FileUtils.createTempDirectory(jarFile.getName());
            unjar(jarFile, extractDir);
            // A path missing from the jar makes FileUtils.delete throw, so the call fails with
            // DELETE_FILE_FROM_JAR; a directory path removes its whole subtree.
            FileUtils.delete(new File(extractDir, fileToDelete));
            jar(extractDir, jarFile);
            FileUtils.deleteDirectory(extractDir);
        } catch (Exception e) {
            FileOperationException ex = new FileOperationException(
                    String.format("Failed to delete File %s from jar %s",
                            fileToDelete, jarFile),
                    OperationType.DELETE_FILE_FROM_JAR, jarFile);
            ex.initCause(e);
            throw ex;
        }
    }

    public static void copyStream(InputStream is, OutputStream os)
            throws IOException
    {
        // Uses the same loop as FileUtils.copy; the streams are neither flushed nor closed.
        copyStream(is, os, COPY_STREAM_BUFFER_SIZE);
    }

    public static void copyStream(InputStream is, OutputStream os,
            int bufferSize) throws IOException
    {
        byte[] buffer = new byte[bufferSize];
        int read = 0;

        while ((read = is.read(buffer)) > 0) {
            os.write(buffer, 0, read);
        }

    }
    
    protected static String concat(String... comps){
    	
    	// comps[0] is required, so at least one part must be passed, and each later part is
    	// preceded by '/'; concat("a", "b", "") gives a/b/, the form used for directory entries.
    	StringBuilder sb = new StringBuilder(comps[0]);
    	for(int i = 1; i < comps.length; i++){
    		String comp = comps[i];
    		sb.append(Constants.ZIPENTRY_PATH_SEPARATOR);
    		sb.append(comp);
    	}
    	return sb.toString();
    }
    
    private static void closeIfNotNull(Closeable res){
    	if(res != null){
    		try {
    			// Close errors are printed and swallowed, so a cleanup close never replaces the
    			// exception already in flight.
    			res.close();
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
    	}
    }
    
    private static String processEntryFileName(String entryFileName){
    	// Removes at most one trailing '/' and one leading '/'; for example, /a/ becomes a.
    	if (entryFileName.charAt(entryFileName.length() - 1) == '/') {
            entryFileName = entryFileName.substring(0,
                    entryFileName.length() - 1);
        }

        if (entryFileName.charAt(0) == '/') {
            entryFileName = entryFileName.substring(1);
        }

        if (File.separatorChar != '/') {
            entryFileName = entryFileName.replace('/', File.separatorChar);
        }
        
        return entryFileName;
    }
}
