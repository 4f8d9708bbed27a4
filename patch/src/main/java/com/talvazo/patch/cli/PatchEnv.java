/*
 * Prints one classpath string built from patch files to standard output. The first argument picks
 * which set of files is gathered through PatchUtils lookups keyed by the patch prefix. The files
 * are resolved to canonical paths and joined with the platform path separator. For the patch
 * option the files are first copied into a new temporary directory, so the printed paths point at
 * the copies.
 */
package com.talvazo.patch.cli;

import com.talvazo.patch.PatchUtils;
import com.talvazo.patch.util.FileUtils;
import com.talvazo.patch.util.StringUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import static com.talvazo.patch.api.Constants.PATCH_PREFIX;

public class PatchEnv {
    private static final String BOOTSTRAP = "bootstrap";
    private static final String NORMAL = "normal";
    private static final String ALL = "all";
    private static final String PATCH = "patch";
    private static final String CLI = "cli";
    private static final String TEMP_CLASSPATH_DIR = StringUtils.concat(File.separator, new String[]{"bes", "tempClasses"});

    public static void main(String[] args) throws IOException {
        String prefix = PATCH_PREFIX;

        // With no argument the option stays all, and an unrecognized value falls through to the
        // last branch, so both give the same output; matching is case-insensitive.
        String option = ALL;
        if (args.length > 0) {
            option = args[0];
        }

        List<File> patchFiles;
        if (BOOTSTRAP.equalsIgnoreCase(option)) {
            patchFiles = PatchUtils.getBootstrapPatchFiles(prefix);
        } else if (NORMAL.equalsIgnoreCase(option)) {
            patchFiles = PatchUtils.getNonLevelPatchFiles(prefix);
        } else if (PATCH.equalsIgnoreCase(option)) {
            patchFiles = new ArrayList<File>();
            patchFiles.addAll(PatchUtils.getAllPatchFiles(prefix));
            patchFiles.addAll(PatchUtils.findPatchRuntimeJars());			
            // Only this branch copies; if the temp directory can't be created, the original paths
            // are printed instead.
            patchFiles = copyToTemp(patchFiles);
        } else if (CLI.equalsIgnoreCase(option)) {
            patchFiles = new ArrayList<File>();
            patchFiles.addAll(PatchUtils.getBootstrapPatchFiles(prefix));
            patchFiles.addAll(PatchUtils.getNonLevelPatchFiles(prefix));
            patchFiles = PatchUtils.getAllPatchFiles(patchFiles, prefix);
        } else {
            patchFiles = PatchUtils.getAllPatchFiles(prefix);
        }

        StringBuilder sb = new StringBuilder();
        // An empty list prints an empty line; for a.jar and b.jar the output is a.jar's canonical
        // path, the separator (':' on Unix, ';' on Windows), then b.jar's.
        if (patchFiles.size() > 0) {
            sb.append(patchFiles.get(0).getCanonicalPath());
            for (int i = 1; i < patchFiles.size(); i++) {
                File patchFile = patchFiles.get(i);
                sb.append(File.pathSeparator);
                sb.append(patchFile.getCanonicalPath());
            }
        }
        System.out.println(sb.toString());
    }
	private static List<File> copyToTemp(List<File> files) {
        try {
            File tempDir = FileUtils.createTempDirectory(TEMP_CLASSPATH_DIR);
            return copyFiles(files, tempDir);
        }
        catch (IOException e) {
            return files;
        }
    }

    private static List<File> copyFiles(List<File> filesToCopy, File destDir) throws IOException {
        if (!destDir.isDirectory()) {
            throw new IOException(String.format("Destination %s is not a directory!", destDir.getAbsolutePath()));
        }
        
        List<File> destFiles = new ArrayList<File>();
        // Missing sources are dropped from the result, and each copy keeps only its base name, so
        // same-named sources land on one path.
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
}
