/*
 * Finds patch archives and turns them into file lists or class-path strings for several patch
 * categories. Each category getter first runs the common pre-filter, getAllPatchFiles, over a raw
 * file list. It then builds a second FilterChain whose fourth stage is a level filter handed that
 * pre-filtered list. It reads the result back from the PatchStructFilter it kept a reference to.
 * The class-path getters join those files' canonical paths, and the patch directory is created on
 * class load and again before each directory listing.
 */
package com.talvazo.patch;

import com.talvazo.patch.api.Constants;
import com.talvazo.patch.api.FilterChain;
import com.talvazo.patch.api.PatchInfo;
import com.talvazo.patch.filter.FileExtensionFilter;
import com.talvazo.patch.filter.FilterChainImpl;
import com.talvazo.patch.filter.PatchNameFilter;
import com.talvazo.patch.filter.datastructure.PatchStructFilter;
import com.talvazo.patch.filter.level.AllPatchFileFilter;
import com.talvazo.patch.filter.level.BootstrapPatchFileFilter;
import com.talvazo.patch.filter.level.DmsPatchFileFilter;
import com.talvazo.patch.filter.level.Level2PatchFileFilter;
import com.talvazo.patch.filter.level.NodePatchFileFilter;
import com.talvazo.patch.filter.level.NonLevelPatchFileFilter;
import com.talvazo.patch.platform.PlatformPatchFilter;
import com.talvazo.patch.util.StringUtils;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.stream.XMLInputFactory;

public class PatchUtils {

    static {
        createPatchDirectoryIfNotExist();
    }

    /**
     * Class path of every file that passes the common pre-filter, in the order that pass returns
     * them.
     */
    public static String getAllPatchClassPath(String prefix) {
        List<File> files = getAllPatchFiles(prefix);
        return buildClassPath(files);
    }

    public static String getNonLevelPatchClassPath(String prefix) {
        List<File> files = getNonLevelPatchFiles(prefix);
        return buildClassPath(files);
    }

    public static String getLevel2PatchClassPath(String prefix) {
        List<File> files = getLevel2PatchFiles(prefix);
        return buildClassPath(files);
    }

    public static String getDmsPatchClassPath(String prefix) {
        List<File> files = getDmsPatchFiles(prefix);
        return buildClassPath(files);
    }

    public static String getNodePatchClassPath(String prefix) {
        List<File> files = getNodePatchFiles(prefix);
        return buildClassPath(files);
    }

    /**
     * Joins canonical paths with the platform separator; for example, a.jar and b.jar in /p give
     * "/p/a.jar:/p/b.jar" on Unix, with ";" in place of ":" on Windows. An empty list yields "",
     * and an IOException from getCanonicalPath is rethrown unchecked.
     */
    private static String buildClassPath(List<File> files) {
        try {
            StringBuilder sb = new StringBuilder();
            if (files.size() <= 0) {
                return "";
            }

            sb.append(files.get(0).getCanonicalPath());
            for (int i = 1; i < files.size(); i++) {
                sb.append(File.pathSeparator);
                sb.append(files.get(i).getCanonicalPath());
            }
            return sb.toString();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Works in two passes: getAllPatchFiles reduces the raw list first, and its result is both the
     * chain input and the level filter's constructor argument. The extension, platform and name
     * filters therefore run a second time over files that already passed them.
     */
    public static List<File> getBootstrapPatchFiles(List<File> rawPatchFiles, String prefix) {
        List<File> patchFiles = getAllPatchFiles(rawPatchFiles, prefix);

        FilterChain chain = new FilterChainImpl(prefix);
        chain.appendFilter(new FileExtensionFilter(".zip", ".jar"));
        chain.appendFilter(new PlatformPatchFilter());
        chain.appendFilter(new PatchNameFilter());
        chain.appendFilter(new BootstrapPatchFileFilter(patchFiles));
        // Kept in a local because the chain only drives it; the selected patches are read back
        // through merge() after executeChain returns. Unlike getAllPatchFiles, no
        // setPatchCompare(false) call is made, so the filter's default setting applies.
        PatchStructFilter patchStructFilter = new PatchStructFilter();
        chain.appendFilter(patchStructFilter);
        chain.executeChain(patchFiles);
        List<PatchInfo> patchInfos = patchStructFilter.merge();
        return toFiles(patchInfos);
    }

    /**
     * Uses the current listing of the patch directory as the raw input; the other single-argument
     * category getters follow the same pattern.
     */
    public static List<File> getBootstrapPatchFiles(String prefix) {
        return getBootstrapPatchFiles(getPatchFiles(), prefix);
    }


    /**
     * Same two-pass pipeline as getBootstrapPatchFiles; only the level filter in fourth place
     * differs.
     */
    public static List<File> getNonLevelPatchFiles(List<File> rawPatchFiles,String prefix) {
        List<File> patchFiles = getAllPatchFiles(rawPatchFiles,prefix);

        FilterChain chain = new FilterChainImpl(prefix);
        chain.appendFilter(new FileExtensionFilter(".zip", ".jar"));
        chain.appendFilter(new PlatformPatchFilter());
        chain.appendFilter(new PatchNameFilter());
        chain.appendFilter(new NonLevelPatchFileFilter(patchFiles));
        PatchStructFilter patchStructFilter = new PatchStructFilter();
        chain.appendFilter(patchStructFilter);
        chain.executeChain(patchFiles);
        List<PatchInfo> patchInfos = patchStructFilter.merge();
        return toFiles(patchInfos);
    }

    public static List<File> getNonLevelPatchFiles(String prefix) {
        return getNonLevelPatchFiles(getPatchFiles(),prefix);
    }

    /**
     * Same two-pass pipeline, with Level2PatchFileFilter as the level stage.
     */
    public static List<File> getLevel2PatchFiles(List<File> rawPatchFiles,String prefix) {
        List<File> patchFiles = getAllPatchFiles(rawPatchFiles,prefix);

        FilterChain chain = new FilterChainImpl(prefix);
        chain.appendFilter(new FileExtensionFilter(".zip", ".jar"));
        chain.appendFilter(new PlatformPatchFilter());
        chain.appendFilter(new PatchNameFilter());
        chain.appendFilter(new Level2PatchFileFilter(patchFiles));
        PatchStructFilter patchStructFilter = new PatchStructFilter();
        chain.appendFilter(patchStructFilter);
        chain.executeChain(patchFiles);
        List<PatchInfo> patchInfos = patchStructFilter.merge();
        return toFiles(patchInfos);
    }

    public static List<File> getLevel2PatchFiles(String prefix) {
        return getLevel2PatchFiles(getPatchFiles(),prefix);
    }

    /**
     * Same two-pass pipeline, with DmsPatchFileFilter as the level stage.
     */
    public static List<File> getDmsPatchFiles(List<File> rawPatchFiles,String prefix) {
        List<File> patchFiles = getAllPatchFiles(rawPatchFiles,prefix);

        FilterChain chain = new FilterChainImpl(prefix);
        chain.appendFilter(new FileExtensionFilter(".zip", ".jar"));
        chain.appendFilter(new PlatformPatchFilter());
        chain.appendFilter(new PatchNameFilter());
        chain.appendFilter(new DmsPatchFileFilter(patchFiles));
        PatchStructFilter patchStructFilter = new PatchStructFilter();
        chain.appendFilter(patchStructFilter);
        chain.executeChain(patchFiles);
        List<PatchInfo> patchInfos = patchStructFilter.merge();
        return toFiles(patchInfos);
    }

    public static List<File> getDmsPatchFiles(String prefix) {
        return getDmsPatchFiles(getPatchFiles(), prefix);
    }

    /**
     * Same two-pass pipeline, with NodePatchFileFilter as the level stage.
     */
    public static List<File> getNodePatchFiles(List<File> rawPatchFiles,String prefix) {
        List<File> patchFiles = getAllPatchFiles(rawPatchFiles,prefix);

        FilterChain chain = new FilterChainImpl(prefix);
        chain.appendFilter(new FileExtensionFilter(".zip", ".jar"));
        chain.appendFilter(new PlatformPatchFilter());
        chain.appendFilter(new PatchNameFilter());
        chain.appendFilter(new NodePatchFileFilter(patchFiles));
        PatchStructFilter patchStructFilter = new PatchStructFilter();
        chain.appendFilter(patchStructFilter);
        chain.executeChain(patchFiles);
        List<PatchInfo> patchInfos = patchStructFilter.merge();
        return toFiles(patchInfos);
    }

    public static List<File> getNodePatchFiles(String prefix) {
        return getNodePatchFiles(getPatchFiles(),prefix);
    }

    /**
     * Common pre-filter behind every category getter; it works on whatever list it is given, so
     * callers may pass files from outside the patch directory.
     */
    public static List<File> getAllPatchFiles(List<File> patchFiles,String prefix) {

        FilterChain chain = new FilterChainImpl(prefix);
        chain.appendFilter(new FileExtensionFilter(".zip", ".jar"));
        chain.appendFilter(new PlatformPatchFilter());
        // Names that no patch rule matches are dropped before PatchNameFilter, which throws on
        // them.
        chain.appendFilter(new AllPatchFileFilter());
        chain.appendFilter(new PatchNameFilter());
        PatchStructFilter patchStructFilter = new PatchStructFilter();
        patchStructFilter.setPatchCompare(false);    //不做排序，保持原分类不变
        chain.appendFilter(patchStructFilter);
        chain.executeChain(patchFiles);
        List<PatchInfo> patchInfos = patchStructFilter.merge();
        return toFiles(patchInfos);
    }

    public static List<File> getAllPatchFiles(String prefix) {
        return getAllPatchFiles(getPatchFiles(),prefix);
    }

    /**
     * Calls createPatchDirectoryIfNotExist again in case the directory was removed after class
     * load. Arrays.asList returns a fixed-size list backed by the listing array, so callers cannot
     * add or remove entries.
     */
    public static List<File> getPatchFiles() {
        createPatchDirectoryIfNotExist();
        return Arrays.asList(getPatchDirectory().listFiles());
    }

    public static File getPatchDirectory() {
        return new File(Constants.PATCH_PATH);
    }

    /**
     * Scans Constants.BES_LIB_PATH, not the patch directory, and accepts an entry as soon as
     * StringUtils.startsWithIgnoreCase matches its name against any listed prefix.
     */
    public static List<File> findPatchRuntimeJars() {
        final String[] prefixes = {"bes-patch"};
        File libDir = new File(Constants.BES_LIB_PATH);
        File[] runtimeJars = libDir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                for (String prefix : prefixes) {
                    if (StringUtils.startsWithIgnoreCase(file.getName(), prefix)) {
                        return true;
                    }
                }
                return false;
            }
        });
        return Arrays.asList(runtimeJars);
    }

    /**
     * mkdirs also creates missing parent directories; a false result is turned into a
     * RuntimeException.
     */
    private static void createPatchDirectoryIfNotExist() {
        File patchDir = new File(Constants.PATCH_PATH);
        if (!patchDir.exists()) {
            boolean result = patchDir.mkdirs();
            if (!result) {
                throw new RuntimeException("Cannot create the patch directory.");
            }
        }
    }

    /**
     * Keeps the order returned by merge(); the list is sized up front to the number of infos.
     */
    private static List<File> toFiles(List<PatchInfo> patchInfos) {
        List<File> patchFiles = new ArrayList<File>(patchInfos.size());
        for (PatchInfo patchInfo : patchInfos) {
            patchFiles.add(patchInfo.getFile());
        }
        return patchFiles;
    }

    /**
     * Installs this class's loader as the thread context loader during newFactory, so the StAX
     * implementation is looked up from where PatchUtils was loaded. The finally block puts the
     * caller's loader back even if creation or setProperty throws. DTD support and external
     * entities are switched off on the returned factory.
     */
    public static XMLInputFactory newXMLInputFactory() {
        ClassLoader oldClassLoader = Thread.currentThread().getContextClassLoader();
        try {
            Thread.currentThread().setContextClassLoader(PatchUtils.class.getClassLoader());
            javax.xml.stream.XMLInputFactory factory = javax.xml.stream.XMLInputFactory.newFactory();
            factory.setProperty(javax.xml.stream.XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
            factory.setProperty(javax.xml.stream.XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
            return factory;
        } finally {
            Thread.currentThread().setContextClassLoader(oldClassLoader);
        }
    }
}
