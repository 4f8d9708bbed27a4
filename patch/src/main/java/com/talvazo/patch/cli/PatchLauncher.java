/*
 * Starts the tool's Main class inside a separate class loader whose classpath is temporary copies
 * of the patch files and the patch runtime jars. The constructor does all the work in order: it
 * stores the arguments and prefix, gathers the files, copies them to a new temp directory and
 * turns them into URLs, creates the loader, then reflectively calls Main's (String[], String)
 * constructor. Exceptions that escape reach main, which only prints the stack trace.
 */
package com.talvazo.patch.cli;

import com.talvazo.patch.PatchUtils;
import com.talvazo.patch.util.FileOperationException;
import com.talvazo.patch.util.FileUtils;
import com.talvazo.patch.util.StringUtils;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import static com.talvazo.patch.api.Constants.PATCH_PREFIX;

public class PatchLauncher {
    public static final String JAR_SUFFIX = ".jar";
    public static final String ZIP_SUFFIX = ".zip";

    public static void main(String args[]) {
        try {
            String prefix = PATCH_PREFIX;
            new PatchLauncher(args, prefix);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    private static final String TEMP_CLASSPATH_DIR = StringUtils.concat(File.separator, new String[]{"bes", "tempClasses"});
    private static final String MAIN_CLASSNAME = "com.talvazo.patch.cli.Main";
    private String[] args;
    private ClassLoader classLoader;
    private String patchPrefix;

    public PatchLauncher(String[] args, String prefix) throws Exception {
        this.args = args;
        // The prefix must be stored before createClassLoader runs, because createClassPath reads
        // it.
        this.patchPrefix = prefix;
        createClassLoader();
        loadMain();
    }

    private void loadMain() {
        try {
            Class mainClass = classLoader.loadClass(MAIN_CLASSNAME);

            Constructor<?> mainConstructor = mainClass.getConstructor(String[].class, String.class);
            // The new instance is not kept, so all of Main's work has to happen inside this
            // constructor call.
            mainConstructor.newInstance(args, this.patchPrefix);
        }
        catch (ClassNotFoundException | NoSuchMethodException | SecurityException ex) {
            throw new RuntimeException(ex);
        }
        catch (InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException ex) {
            Logger.getLogger(PatchLauncher.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    private void createClassLoader() throws IOException {
        List<URL> urls = createClassPath();
        // The parent is the parent of the launcher's own loader, so the launcher's classpath is
        // skipped and classes come from the copied jars, while that parent still answers first
        // under normal delegation.
        classLoader = new URLClassLoader(urls.toArray(new URL[urls.size()]), getClass().getClassLoader().getParent());
    }

    private List<URL> createClassPath() throws FileOperationException, IOException {
        List<File> patchFiles = PatchUtils.getAllPatchFiles(this.patchPrefix);
        List<File> runtimeJars = PatchUtils.findPatchRuntimeJars();
        List<File> jarFiles = new ArrayList<File>();
        jarFiles.addAll(patchFiles);
        jarFiles.addAll(runtimeJars);
        // Patch files come before runtime jars, so they come first on the loader's URL search
        // path; if copying fails, the original files are used.
        List<File> copiedJarFiles = copyToTemp(jarFiles);

        List<URL> urls = new ArrayList<URL>();
        urls.addAll(filesToUrls(copiedJarFiles));
        return urls;
    }

    private List<File> copyToTemp(List<File> files) {
        try {
            File tempDir = FileUtils.createTempDirectory(TEMP_CLASSPATH_DIR);
            return copyFiles(files, tempDir);
        }
        catch (IOException e) {
            return files;
        }
    }

    private List<File> copyFiles(List<File> filesToCopy, File destDir) throws IOException {
        if (!destDir.isDirectory()) {
            throw new IOException(String.format("Destination %s is not a directory!", destDir.getAbsolutePath()));
        }

        List<File> destFiles = new ArrayList<File>();
        for (File file : filesToCopy) {
            if (!file.exists()) {
                continue;
            }
            File destFile = new File(destDir, file.getName());
            FileUtils.copyFile(file, destFile);
            destFiles.add(destFile);
        }
        return destFiles;
    }

    private List<URL> filesToUrls(List<File> files) {
        try {
            List<URL> urls = new ArrayList<URL>();
            for (File file : files) {
                urls.add(file.toURI().toURL());
            }
            return urls;
        }
        catch (MalformedURLException e) {
            throw new RuntimeException(e);
        }
    }
}
