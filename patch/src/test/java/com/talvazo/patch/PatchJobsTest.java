/*
 * Exercises the patch tool's jobs against a shared install root: applying patch files and folders,
 * listing, reverting to a name or fully, recovering a half-applied patch, rolling back on failed
 * entries or handlers, and building class paths. Each test resets the root, seeds conf/a.txt,
 * builds patch files in a temporary folder through PatchTestSupport, and runs them through one
 * PatchApplyHelper. Results are checked by reading files under the root, comparing whole-tree
 * snapshots, and reading the server context file that records applied patches. Because the root is
 * shared, tests rely on resetRoot rather than on their own cleanup.
 */
package com.talvazo.patch;

import com.talvazo.patch.api.PatchResult;
import com.talvazo.patch.cli.PatchEnv;
import com.talvazo.patch.log.PatchLoggerFactory;
import com.talvazo.patch.upgrade.PatchApplyHelper;
import com.talvazo.patch.upgrade.context.BackupEntry;
import com.talvazo.patch.upgrade.context.PatchContext;
import com.talvazo.patch.upgrade.context.PatchContextFile;
import com.talvazo.patch.upgrade.context.ServerPatchContext;
import com.talvazo.patch.upgrade.context.ServerPatchContextFile;
import com.talvazo.patch.upgrade.exception.PatchApplyException;
import com.talvazo.patch.api.PatchInfo;
import com.talvazo.patch.api.PatchNameUtils;
import com.talvazo.patch.util.FileOperationException;
import com.talvazo.patch.util.JarUtils;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarFile;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import static com.talvazo.patch.PatchTestSupport.ROOT;
import static com.talvazo.patch.PatchTestSupport.handlerClass;
import static com.talvazo.patch.PatchTestSupport.jar;
import static com.talvazo.patch.PatchTestSupport.patch;
import static com.talvazo.patch.PatchTestSupport.read;
import static com.talvazo.patch.PatchTestSupport.snapshot;
import static com.talvazo.patch.PatchTestSupport.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

/**
 * The patch tool's jobs as Main joins them, through PatchApplyHelper, PatchUtils and PatchEnv, on
 * the install root that Surefire hands this JVM.
 */
class PatchJobsTest {

    /**
     * Three patch names of one base version, ordered by their P number.
     */
    private static final String P1 = "BES9.5.2.100.P1";
    private static final String P2 = "BES9.5.2.100.P2";
    private static final String P3 = "BES9.5.2.100.P3";

    @TempDir
    File patches;

    /**
     * One helper serves every test, so all state between tests lives on disk under the root and is
     * cleared in setUp.
     */
    private final PatchApplyHelper helper = PatchApplyHelper.getInstance(PatchTestSupport.PREFIX);

    @BeforeEach
    void setUp() throws Exception {
        PatchTestSupport.resetRoot();
        // Every test starts with this base file, which patches overwrite and reverts must bring
        // back.
        write(new File(ROOT, "conf/a.txt"), "orig");
    }

    private static File root(String path) {
        return new File(ROOT, path);
    }

    /**
     * Applies the given files in one call and fails the test unless the result is OK.
     */
    private void apply(File... files) throws Exception {
        String[] names = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            names[i] = files[i].getPath();
        }
        assertEquals(PatchResult.OK, helper.applyFiles(names));
    }

    /**
     * Reads the applied patch names in recorded order from the server context file; an absent file
     * means nothing has been applied and gives an empty list.
     */
    private static List<String> applied() {
        List<String> names = new ArrayList<String>();
        File file = root("patch/conf/server-patch-context.xml");
        if (file.exists()) {
            for (PatchContext patch : new ServerPatchContextFile(PatchTestSupport.PREFIX).read(file).getAppliedPatches()) {
                names.add(patch.getName());
            }
        }
        return names;
    }

    @Test
    void applyJarPlacesFilesRunsUpgradeConfigAndHandlerAndRecordsThePatch() throws Exception {
        jar(root("lib/app.jar"), "x/old.txt", "old", "gone.txt", "gone");
        write(root("conf/del.txt"), "d");
        write(root("lib/move-me.txt"), "m");
        // The patch holds plain files for the root, its own class jar, assets and an upgrade
        // config, and a handler whose source writes handled.txt under the com.talvazo.patchRoot
        // property. That file appears only if the handler's own JVM is given that property
        // pointing at the root.
        File p1 = patch(patches, P1,
                "conf/a.txt", "p1",
                "conf/new.txt", "n",
                P1 + ".jar", "classes",
                "upgradeAssets/add.txt", "added",
                "customizedPath/com/talvazo/CustomizedPatchHandler.class", handlerClass(patches,
                        "java.nio.file.Files.writeString(java.nio.file.Path.of(System.getProperty(\"com.talvazo.patchRoot\"),"
                                + " \"patch\", \"handled.txt\"), \"yes\");"),
                "upgradeConfig.xml", "<upgrade-config>"
                        + "<patch-entry type=\"ADD\" source=\"add.txt\" dest=\"conf/added.txt\"/>"
                        + "<patch-entry type=\"DELETE\" target=\"conf/del.txt\"/>"
                        + "<patch-entry type=\"ADDTOJAR\" source=\"add.txt\" target=\"lib/app.jar\" directory=\"x\"/>"
                        + "<patch-entry type=\"DELETEFROMJAR\" target=\"lib/app.jar\" dest=\"gone.txt\"/>"
                        + "<patch-entry type=\"MOVE\" source=\"lib/move-me.txt\" dest=\"lib/moved/me.txt\"/>"
                        + "<patch-entry type=\"ADD\" source=\"add.txt\" dest=\"conf/dms.txt\" env-type=\"DMS\"/>"
                        + "</upgrade-config>");

        apply(p1);

        assertEquals("p1", read(root("conf/a.txt")));
        assertEquals("n", read(root("conf/new.txt")));
        // The patch's own class jar goes into the patch folder rather than the root.
        assertEquals("classes", read(root("patch/" + P1 + ".jar")));
        // Patch-internal entries are used during apply but never copied into the root.
        assertFalse(root("upgradeAssets").exists() || root("upgradeConfig.xml").exists() || root("besPatch").exists());
        assertEquals("added", read(root("conf/added.txt")));
        assertFalse(root("conf/del.txt").exists());
        // The entry marked env-type DMS is skipped in this test's environment, while the other ADD
        // entries run.
        assertFalse(root("conf/dms.txt").exists());
        // ADDTOJAR puts add.txt under directory x and keeps the existing x/old.txt; DELETEFROMJAR
        // removes gone.txt from the same jar.
        try (JarFile app = new JarFile(root("lib/app.jar"))) {
            assertNotNull(app.getEntry("x/add.txt"));
            assertNotNull(app.getEntry("x/old.txt"));
            assertNull(app.getEntry("gone.txt"));
        }
        assertFalse(root("lib/move-me.txt").exists());
        assertEquals("m", read(root("lib/moved/me.txt")));
        assertEquals("yes", read(root("patch/handled.txt")));
        assertEquals(Arrays.asList(P1), applied());
        assertTrue(read(root("license/version")).contains("PatchVersion=" + P1));
        // The in-progress context file is gone once the apply completes.
        assertFalse(root("patch/conf/patch-context.xml").exists());
        // A patch element that has children, written through the indenting writer, sits on its own
        // line at one level of four spaces.
        assertTrue(read(root("patch/conf/server-patch-context.xml")).contains("\n    <patch name=\"" + P1 + "\">\n"));
    }

    @Test
    void applyReportsAMissingFileOrFolderAndSkipsAFileThatIsNotAPatch() throws Exception {
        // The whole-tree snapshot lets the end of the test prove that nothing under the root
        // changed.
        Map<String, String> before = snapshot(ROOT);

        PatchApplyException missing = assertThrows(PatchApplyException.class,
                () -> helper.applyFiles(new String[]{new File(patches, "missing.jar").getPath()}));
        assertTrue(missing.getMessage().endsWith("missing.jar does not exist."));
        // A folder passed to applyFiles is refused in the same way as a missing file.
        PatchApplyException folder = assertThrows(PatchApplyException.class,
                () -> helper.applyFiles(new String[]{patches.getPath()}));
        assertTrue(folder.getMessage().endsWith("is not a file."));
        // Both jars are built with jar() rather than patch(); notes.txt has no patch name, and the
        // one named like P1 still leaves the root and the applied list untouched.
        apply(jar(new File(patches, P1 + ".jar"), "conf/a.txt", "p1"), jar(new File(patches, "notes.txt"), "a", "b"));

        assertEquals(before, snapshot(ROOT));
        assertEquals(new ArrayList<String>(), applied());
    }

    @Test
    void applyPathAppliesEveryPatchOfTheFolderInOrderAndReportsAnEmptyFolder() throws Exception {
        // Written P2 first, yet applyDirs applies P1 before P2, so a.txt ends with P2's content.
        patch(patches, P2, "conf/a.txt", "p2");
        patch(patches, P1, "conf/a.txt", "p1", "conf/b.txt", "b");

        assertEquals(PatchResult.OK, helper.applyDirs(new String[]{patches.getPath()}));

        assertEquals(Arrays.asList(P1, P2), applied());
        assertEquals("p2", read(root("conf/a.txt")));
        File empty = new File(patches, "empty");
        empty.mkdir();
        // A folder with no patch file is an error rather than a silent no-op, and so is a file
        // passed where a folder is expected.
        PatchApplyException e = assertThrows(PatchApplyException.class, () -> helper.applyDirs(new String[]{empty.getPath()}));
        assertTrue(e.getMessage().endsWith("holds no patch file."));
        e = assertThrows(PatchApplyException.class, () -> helper.applyDirs(new String[]{new File(patches, P1 + ".jar").getPath()}));
        assertTrue(e.getMessage().endsWith("is not a folder."));
    }

    @Test
    void applySkipsAPatchThatIsNotHigherThanTheLastApplied() throws Exception {
        apply(patch(patches, P2, "conf/a.txt", "p2"));

        // P1 is lower than the already applied P2, so it is skipped while the call still reports
        // OK.
        apply(patch(patches, P1, "conf/a.txt", "p1"));

        assertEquals(Arrays.asList(P2), applied());
        assertEquals("p2", read(root("conf/a.txt")));
    }

    @Test
    void listLogsTheAppliedPatches() throws Exception {
        apply(patch(patches, P1, "conf/a.txt", "p1"), patch(patches, P2, "conf/a.txt", "p2"));
        List<String> messages = new ArrayList<String>();
        // Collects each logged message on the shared patch logger; removing the handler in finally
        // keeps it from seeing later tests.
        Handler handler = new Handler() {
            @Override
            public void publish(LogRecord record) {
                messages.add(record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        Logger logger = PatchLoggerFactory.getLogger();
        logger.addHandler(handler);
        try {
            helper.listAppliedPatches();
        } finally {
            logger.removeHandler(handler);
        }

        // Each applied name is logged on its own, in apply order.
        assertEquals(Arrays.asList(P1, P2), messages);
    }

    @Test
    void revertToANameRevertsThePatchesAppliedAfterIt() throws Exception {
        apply(patch(patches, P1, "conf/a.txt", "p1"), patch(patches, P2, "conf/a.txt", "p2", "conf/b.txt", "b"),
                patch(patches, P3, "conf/a.txt", "p3"));

        // Reverting to P1 undoes P3 and P2 and keeps P1, which also removes P2's added b.txt and
        // its backup folder and sets the version file back to P1.
        helper.revert(P1);

        assertEquals(Arrays.asList(P1), applied());
        assertEquals("p1", read(root("conf/a.txt")));
        assertFalse(root("conf/b.txt").exists());
        assertFalse(root("patch/backup/" + P2).exists());
        assertTrue(read(root("license/version")).contains("PatchVersion=" + P1));
    }

    @Test
    void revertReportsAnIllegalOrUnknownName() throws Exception {
        apply(patch(patches, P1, "conf/a.txt", "p1"));

        PatchApplyException illegal = assertThrows(PatchApplyException.class, () -> helper.revert("foo"));
        // The illegal-name check comes first, and an unknown but legal name is refused without
        // touching the applied list.
        assertEquals("foo is not a legal patch name.", illegal.getMessage());
        PatchApplyException unknown = assertThrows(PatchApplyException.class, () -> helper.revert(P2));
        assertEquals("No applied patch is named " + P2 + ".", unknown.getMessage());
        assertEquals(Arrays.asList(P1), applied());
    }

    @Test
    void revertAllRestoresTheRootAsItWas() throws Exception {
        write(root("lib/keep.txt"), "keep");
        Map<String, String> before = snapshot(ROOT);
        // Covers a changed existing file, new nested folders, the patches' class jars, and
        // instance/ content, which lands at the root as conf/i.txt while instance/P2.jar goes to
        // the patch folder.
        apply(patch(patches, P1, "conf/a.txt", "p1", "conf/sub/new.txt", "n", "lib/keep.txt", "changed", P1 + ".jar", "c"),
                patch(patches, P2, "conf/a.txt", "p2", "bin/tool", "t", "instance/" + P2 + ".jar", "c", "instance/conf/i.txt", "i"));
        assertEquals("i", read(root("conf/i.txt")));
        assertEquals(set(P1 + ".jar", P2 + ".jar"), classPath(PatchUtils.getAllPatchClassPath(PatchTestSupport.PREFIX)));

        helper.revertAll();

        // After revertAll the snapshot matches exactly, so every added file and folder is removed
        // and every changed file restored, including the folders conf/sub and bin.
        assertEquals(before, snapshot(ROOT));
        assertEquals(new ArrayList<String>(), applied());
        assertFalse(root("patch/" + P1 + ".jar").exists() || root("patch/" + P2 + ".jar").exists());
        assertEquals("", PatchUtils.getAllPatchClassPath(PatchTestSupport.PREFIX));
        assertFalse(read(root("license/version")).contains("PatchVersion"));
    }

    @Test
    void recoveryRollsBackThePatchLeftHalfApplied() throws Exception {
        // Builds by hand the state of a patch that stopped midway: a context listing a.txt, which
        // existed and has an "orig" backup, and new.txt, which did not exist, with both changed
        // under the root.
        PatchContext context = new PatchContext(PatchTestSupport.PREFIX);
        PatchInfo info = new PatchInfo(PatchTestSupport.PREFIX);
        info.setName(P1);
        PatchNameUtils.buildPatchNameComponents(info);
        context.setPatchInfo(info);
        context.addBackupEntries(entry("conf/a.txt", true), entry("conf/new.txt", false));
        // entry() points at BACKUP_PATH/P1/conf/a.txt, so this file is the one recovery restores
        // only if getBackupDir() resolves to that same folder.
        write(new File(context.getBackupDir(), "conf/a.txt"), "orig");
        write(root("conf/a.txt"), "half");
        write(root("conf/new.txt"), "n");
        new PatchContextFile(PatchTestSupport.PREFIX).persistence(context, root("patch/conf/patch-context.xml"));

        // Recovery restores a.txt from its backup, deletes new.txt because its source did not
        // exist, and then removes the context file and the backup folder.
        helper.recoverIfNeeded();

        assertEquals("orig", read(root("conf/a.txt")));
        assertFalse(root("conf/new.txt").exists());
        assertFalse(root("patch/conf/patch-context.xml").exists());
        assertFalse(context.getBackupDir().exists());
    }

    private static BackupEntry entry(String path, boolean exists) throws Exception {
        BackupEntry entry = new BackupEntry();
        // Canonical paths match what the context files resolve to when they are read back.
        entry.setSource(root(path).getCanonicalPath());
        entry.setBackupFile(new File(com.talvazo.patch.upgrade.Constants.BACKUP_PATH, P1 + "/" + path).getCanonicalPath());
        entry.setSourceExists(exists);
        return entry;
    }

    @Test
    void failingEntriesAndHandlersRollThePatchBack() throws Exception {
        write(root("conf/b.txt"), "b");
        Map<String, String> before = snapshot(ROOT);
        // Each patch first ADDs x.txt successfully and then hits one failing entry: a MOVE onto
        // the existing b.txt, an ADD giving both directory and dest, a DELETE of a missing file,
        // and a DELETE leaving the root through "..". The rollback therefore has to undo work
        // already done.
        String[] failing = {
            "<patch-entry type=\"MOVE\" source=\"conf/a.txt\" dest=\"conf/b.txt\"/>",
            "<patch-entry type=\"ADD\" source=\"x.txt\" directory=\"conf\" dest=\"conf/x.txt\"/>",
            "<patch-entry type=\"DELETE\" target=\"conf/missing.txt\"/>",
            "<patch-entry type=\"DELETE\" target=\"../outside.txt\"/>",
        };
        for (int i = 0; i < failing.length; i++) {
            // Every patch is named P1, so each one is built in its own subfolder.
            File p = patch(new File(patches, "p" + i), P1, "conf/a.txt", "p1", "upgradeAssets/x.txt", "x",
                    "upgradeConfig.xml", "<c><patch-entry type=\"ADD\" source=\"x.txt\" dest=\"conf/x.txt\"/>" + failing[i] + "</c>");
            assertThrows(PatchApplyException.class, () -> apply(p), failing[i]);
        }
        // The handler exits with code 3, and that code must appear in the apply error.
        File handler = patch(new File(patches, "h"), P1, "conf/a.txt", "p1",
                "customizedPath/com/talvazo/CustomizedPatchHandler.class", handlerClass(patches, "System.exit(3);"));
        PatchApplyException e = assertThrows(PatchApplyException.class, () -> apply(handler));
        assertTrue(e.getMessage().contains("exit code 3"), e.getMessage());

        // After every failure the root is unchanged, nothing is recorded, and no context file or
        // P1 backup folder remains.
        assertEquals(before, snapshot(ROOT));
        assertEquals(new ArrayList<String>(), applied());
        assertFalse(root("patch/conf/patch-context.xml").exists());
        assertFalse(root("patch/backup/" + P1).exists());
    }

    @Test
    void forceIgnoresAFailedEntry() throws Exception {
        // force="true" lets the missing-file DELETE pass, and the ADD after it still runs.
        apply(patch(patches, P1, "upgradeAssets/x.txt", "x", "upgradeConfig.xml", "<c>"
                + "<patch-entry type=\"DELETE\" target=\"conf/missing.txt\" force=\"true\"/>"
                + "<patch-entry type=\"ADD\" source=\"x.txt\" dest=\"conf/x.txt\"/></c>"));

        assertEquals("x", read(root("conf/x.txt")));
        assertEquals(Arrays.asList(P1), applied());
    }

    @Test
    void revertRestoresAFolderWhoseNameOnlyStartsWithAnIgnoredName() throws Exception {
        write(root("nodeagent/n.txt"), "orig");
        write(root("dmsconsole/d.txt"), "orig");
        Map<String, String> before = snapshot(ROOT);
        // nodeagent and dmsconsole, whose names only begin with node and dms, are patched, while
        // the patch's top-level node/ folder is never copied into the root.
        apply(patch(patches, P1, "nodeagent/n.txt", "patched", "dmsconsole/d.txt", "patched", "node/skipped.txt", "s"));
        assertEquals("patched", read(root("nodeagent/n.txt")));
        assertFalse(root("node").exists());

        helper.revertAll();

        assertEquals(before, snapshot(ROOT));
    }

    @Test
    void revertUndoesAnAddOfAFolderIntoAnExistingFolder() throws Exception {
        write(root("conf/app/one.txt"), "orig");
        write(root("web/app/one.txt"), "orig");
        Map<String, String> before = snapshot(ROOT);
        // One source folder is ADDed twice, merged into the existing conf/app through directory
        // and into web/app through dest, together with empty folders; the reverted snapshot proves
        // the added files and folders are removed and one.txt is restored.
        apply(patch(patches, P1, "upgradeAssets/app/one.txt", "new", "upgradeAssets/app/two.txt", "two",
                "upgradeAssets/app/empty/", "", "logs/empty/", "",
                "upgradeConfig.xml", "<c><patch-entry type=\"ADD\" source=\"app\" directory=\"conf\"/>"
                        + "<patch-entry type=\"ADD\" source=\"app\" dest=\"web/app\"/></c>"));
        assertEquals("new", read(root("conf/app/one.txt")));
        assertEquals("two", read(root("web/app/two.txt")));
        assertTrue(root("conf/app/empty").isDirectory() && root("web/app/empty").isDirectory() && root("logs/empty").isDirectory());

        helper.revertAll();

        assertEquals(before, snapshot(ROOT));
    }

    @Test
    void patchesOfTwoBaseVersionsApplyAndListInVersionOrder() throws Exception {
        // Version parts compare as numbers, so 99 comes before 100; compared as text, "100" would
        // sort first.
        patch(patches, "BES9.5.2.101.P1", "conf/a.txt", "101");
        patch(patches, "BES9.5.2.100.P1", "conf/a.txt", "100");
        patch(patches, "BES9.5.2.99.P4", "conf/a.txt", "99");

        helper.applyDirs(new String[]{patches.getPath()});

        assertEquals(Arrays.asList("BES9.5.2.99.P4", "BES9.5.2.100.P1", "BES9.5.2.101.P1"), applied());
        // These patches carry no class jar of their own, so the test writes the two jars itself;
        // getAllPatchFiles lists the higher version first.
        write(root("patch/BES9.5.2.100.P1.jar"), "");
        write(root("patch/BES9.5.2.101.P1.jar"), "");
        assertEquals(Arrays.asList("BES9.5.2.101.P1.jar", "BES9.5.2.100.P1.jar"), names(PatchUtils.getAllPatchFiles(PatchTestSupport.PREFIX)));
    }

    @Test
    void aJarWithAnOddNameInThePatchFolderIsDroppedFromTheClassPath() throws Exception {
        // mylib.jar is copied into the patch folder but is left out of both patch file lists
        // because its name is not a patch name.
        apply(patch(patches, P1, "mylib.jar", "lib", P1 + ".jar", "classes"));
        assertTrue(root("patch/mylib.jar").exists());

        assertEquals(Arrays.asList(P1 + ".jar"), names(PatchUtils.getAllPatchFiles(PatchTestSupport.PREFIX)));
        assertEquals(Arrays.asList(P1 + ".jar"), names(PatchUtils.getNonLevelPatchFiles(PatchTestSupport.PREFIX)));
    }

    @Test
    void contextFilesKeepABackupPathOutsideThePatchRoot() throws Exception {
        // The backup file lies outside the patch root and must be kept as an absolute path, while
        // the source under the root is written relative with the platform separator and read back
        // as the canonical absolute path.
        File outside = new File(patches, "backup/a.txt").getCanonicalFile();
        BackupEntry entry = new BackupEntry();
        entry.setSource(root("conf/a.txt").getCanonicalPath());
        entry.setBackupFile(outside.getPath());
        PatchContext context = new PatchContext(PatchTestSupport.PREFIX);
        PatchInfo info = new PatchInfo(P1, null, PatchTestSupport.PREFIX);
        PatchNameUtils.buildPatchNameComponents(info);
        context.setPatchInfo(info);
        context.addBackupEntries(entry);
        ServerPatchContext server = new ServerPatchContext(PatchTestSupport.PREFIX);
        server.addAppliedPatches(context);
        File patchFile = new File(patches, "patch-context.xml");
        File serverFile = new File(patches, "server-patch-context.xml");

        new PatchContextFile(PatchTestSupport.PREFIX).persistence(context, patchFile);
        new ServerPatchContextFile(PatchTestSupport.PREFIX).persistence(server, serverFile);

        BackupEntry read = new PatchContextFile(PatchTestSupport.PREFIX).read(patchFile).getBackupEntries().get(0);
        assertEquals(outside.getPath(), read.getBackupFile());
        assertEquals(root("conf/a.txt").getCanonicalPath(), read.getSource());
        assertTrue(read(patchFile).contains("source=\"conf" + File.separator + "a.txt\""));
        read = new ServerPatchContextFile(PatchTestSupport.PREFIX).read(serverFile).getAppliedPatches().get(0).getBackupEntries().get(0);
        assertEquals(outside.getPath(), read.getBackupFile());
    }

    @Test
    void jarSucceedsManyTimesLeavesItselfOutAndReportsAFailedWrite() throws Exception {
        File dir = new File(patches, "dir");
        write(new File(dir, "a.txt"), "a");
        // Jarring 105 times over the same output file must keep succeeding.
        for (int i = 0; i < 105; i++) {
            JarUtils.jar(dir, new File(patches, "out.jar"));
        }
        try (JarFile out = new JarFile(new File(patches, "out.jar"))) {
            assertNotNull(out.getEntry("a.txt"));
        }
        write(new File(dir, "sub/b.txt"), "b");
        // The output lies inside the folder being jarred, yet the jar holds sub/b.txt and not
        // itself.
        JarUtils.jar(dir, new File(dir, "sub/self.jar"));
        try (JarFile self = new JarFile(new File(dir, "sub/self.jar"))) {
            assertNotNull(self.getEntry("sub/b.txt"));
            assertNull(self.getEntry("sub/self.jar"));
        }
        File full = new File("/dev/full"); // every write fails as on a full disk
        // The test skips this check on systems that have no /dev/full.
        assumeTrue(full.exists());
        assertThrows(FileOperationException.class, () -> JarUtils.jar(dir, full));
    }

    @Test
    void patchEnvPrintsTheClassPathOfEachChoice() throws Exception {
        for (String name : new String[]{P1, P1 + ".core", P1 + ".app", P1 + ".dms", P1 + ".node"}) {
            write(root("patch/" + name + ".jar"), "");
        }
        write(root("lib/bootstrap/bes-patch-1.0.jar"), "");
        write(root("lib/bootstrap/other.jar"), "");

        // bootstrap gives only core, normal only the non-level jar, all and any unknown choice
        // give non-level, core and app, cli gives non-level and core, and patch adds the bes-patch
        // jar from lib/bootstrap but not other.jar. The dms and node jars appear in none of them.
        assertEquals(set(P1 + ".core.jar"), env("bootstrap"));
        assertEquals(set(P1 + ".jar"), env("normal"));
        assertEquals(set(P1 + ".jar", P1 + ".core.jar", P1 + ".app.jar"), env("all"));
        assertEquals(env("all"), env("unknown"));
        assertEquals(set(P1 + ".jar", P1 + ".core.jar"), env("cli"));
        assertEquals(set(P1 + ".jar", P1 + ".core.jar", P1 + ".app.jar", "bes-patch-1.0.jar"), env("patch"));
    }

    @Test
    void classPathCallsPickTheirLevel() throws Exception {
        for (String name : new String[]{P1, P1 + ".core", P1 + ".app", P1 + ".dms", P1 + ".node", "BES9.5.2.100.P0.app"}) {
            write(root("patch/" + name + ".jar"), "");
        }

        // P0.app counts toward the full class path, but the level-2 path holds only P1.app, and
        // the dms and node paths stay empty even though their jars exist.
        assertEquals(set(P1 + ".jar", P1 + ".core.jar", P1 + ".app.jar", "BES9.5.2.100.P0.app.jar"),
                classPath(PatchUtils.getAllPatchClassPath(PatchTestSupport.PREFIX)));
        assertEquals(set(P1 + ".jar"), classPath(PatchUtils.getNonLevelPatchClassPath(PatchTestSupport.PREFIX)));
        assertEquals(set(P1 + ".app.jar"), classPath(PatchUtils.getLevel2PatchClassPath(PatchTestSupport.PREFIX)));
        assertEquals("", PatchUtils.getDmsPatchClassPath(PatchTestSupport.PREFIX));
        assertEquals("", PatchUtils.getNodePatchClassPath(PatchTestSupport.PREFIX));
        // A class path with a single jar is its canonical path alone, with no separator.
        assertEquals(root("patch/" + P1 + ".jar").getCanonicalPath(), PatchUtils.getNonLevelPatchClassPath(PatchTestSupport.PREFIX));
    }

    /**
     * Runs PatchEnv with the choice, captures what it prints, and restores stdout in finally
     * before splitting the output into jar names.
     */
    private static Set<String> env(String choice) throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true, "UTF-8"));
        try {
            PatchEnv.main(new String[]{choice});
        } finally {
            System.setOut(out);
        }
        return classPath(buffer.toString(StandardCharsets.UTF_8).trim());
    }

    private static Set<String> classPath(String classPath) {
        Set<String> names = new HashSet<String>();
        // Splits on the platform path separator and keeps only the file names, so the set ignores
        // order and the folder part of each path.
        for (String path : classPath.split(File.pathSeparator)) {
            names.add(new File(path).getName());
        }
        return names;
    }

    private static Set<String> set(String... names) {
        return new HashSet<String>(Arrays.asList(names));
    }

    /**
     * Keeps the list order, which lets tests check the order the patch file lists return.
     */
    private static List<String> names(List<File> files) {
        List<String> names = new ArrayList<String>();
        for (File file : files) {
            names.add(file.getName());
        }
        return names;
    }
}
