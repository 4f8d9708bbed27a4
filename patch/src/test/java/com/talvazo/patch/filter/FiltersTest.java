/*
 * Checks each patch file filter by running it through a FilterChainImpl built for the "BES"
 * prefix, ending with a lambda filter that records the name of each PatchInfo that reaches it.
 * Most inputs are File objects made from bare names and never created, so the filters under test
 * can judge them by name alone. Only the BesPatchExistsFilter test writes real jars, into a JUnit
 * temporary directory. PatchTestSupport.resetRoot runs before every test, and PatchStructFilter
 * results are read through merge() only after the chain has run.
 */
package com.talvazo.patch.filter;

import com.talvazo.patch.PatchTestSupport;
import com.talvazo.patch.api.Filter;
import com.talvazo.patch.api.PatchInfo;
import com.talvazo.patch.filter.datastructure.PatchStructFilter;
import com.talvazo.patch.filter.level.AllPatchFileFilter;
import com.talvazo.patch.filter.level.BootstrapPatchFileFilter;
import com.talvazo.patch.filter.level.Level2PatchFileFilter;
import com.talvazo.patch.filter.level.NonLevelPatchFileFilter;
import com.talvazo.patch.platform.PlatformPatchFilter;
import com.talvazo.patch.util.OS;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Each filter as the patch tool chains it; a last filter collects the names that pass.
 */
class FiltersTest {

    @TempDir
    File dir;

    @BeforeEach
    void resetLevelState() throws Exception {
        PatchTestSupport.resetRoot();
    }

    /**
     * Filters run in the given order and the collector is appended last, so only names that pass
     * every earlier filter are recorded, in the order the chain hands them on. The expected names
     * show getName() without the ".jar" extension.
     */
    private static List<String> pass(List<File> files, Filter... filters) {
        FilterChainImpl chain = new FilterChainImpl("BES");
        for (Filter filter : filters) {
            chain.appendFilter(filter);
        }
        List<String> names = new ArrayList<String>();
        chain.appendFilter(info -> names.add(info.getName()));
        chain.executeChain(files);
        return names;
    }

    /**
     * The paths are relative and nothing is created on disk.
     */
    private static List<File> files(String... names) {
        List<File> files = new ArrayList<File>();
        for (String name : names) {
            files.add(new File(name));
        }
        return files;
    }

    @Test
    void extensionFilterPassesOnlyJarsAndZips() {
        // "d.JAR" is expected to fail, so the extension match is case-sensitive, and both "zip"
        // and ".jar" work as extension forms.
        assertEquals(Arrays.asList("a", "b"), pass(files("a.jar", "b.zip", "c.txt", "d.JAR", "e"), new FileExtensionFilter("zip", ".jar")));
    }

    @Test
    void platformFilterPassesThisPlatformAndItsFamilyAndStripsTheSuffix() {
        // These two checks are preconditions for the expected names below, which are built by
        // appending this platform string.
        String own = OS.getOSPlusBitsPlusArch(null, null);
        assertEquals(own.toLowerCase(), own);
        assertEquals(-1, own.indexOf('.'));
        String family = OS.isWindows() ? "WINDOWS" : "unix";
        String other = OS.isWindows() ? "unix" : "windows";

        // p1 uses the upper-cased platform and still passes, so matching ignores case. p3 is the
        // other family and p4 a foreign platform, so both fail. p5 has no platform suffix and
        // passes, and the expected names come back without the suffix.
        List<String> passed = pass(files("p1-" + own.toUpperCase() + ".jar", "p2-" + family + ".jar", "p3-" + other + ".jar",
                "p4-aix-64-ppc.jar", "p5.jar"), new PlatformPatchFilter());

        assertEquals(Arrays.asList("p1", "p2", "p5"), passed);
    }

    @Test
    void prefixFilterPassesOnlyPatchNamesOfThePrefix() {
        // The lower-case "bes" name passes. A bare version, a ".core" level name, a non-numeric
        // version part and another prefix are all rejected.
        assertEquals(Arrays.asList("BES9.5.2.100.P1", "bes9.5.2.100.P1.2.T3", "BES9.5.2.100.4"),
                pass(files("BES9.5.2.100.P1.jar", "bes9.5.2.100.P1.2.T3.jar", "BES9.5.2.100.4.jar", "XYZ9.5.2.100.P1.jar",
                        "BES9.5.2.100.jar", "BES9.5.2.100.P1.core.jar", "BES9.5.2.x.P1.jar"), new PatchPrefixFilter("BES")));
    }

    @Test
    void besPatchFilterPassesOnlyJarsWithTheEntry() throws Exception {
        // a.jar holds the patch entry, b.jar only another entry and c.jar is not a jar at all.
        // Only "a" is expected and no exception, so an unreadable file is skipped.
        PatchTestSupport.patch(dir, "a");
        PatchTestSupport.jar(new File(dir, "b.jar"), "other", "");
        PatchTestSupport.write(new File(dir, "c.jar"), "not a jar");

        assertEquals(Arrays.asList("a"), pass(Arrays.asList(new File(dir, "a.jar"), new File(dir, "b.jar"), new File(dir, "c.jar")),
                new BesPatchExistsFilter()));
    }

    @Test
    void levelFiltersPassTheirLevelAtOrAboveTheHighestProductPatch() {
        // P2 is the highest product patch here, so P1.core and 5.core fall below it, and no level
        // filter passes P2.dms.
        List<File> files = files("BES9.5.2.100.P2.jar", "BES9.5.2.100.P2.core.jar", "BES9.5.2.100.P2.1.app.jar",
                "BES9.5.2.100.P1.core.jar", "BES9.5.2.100.5.core.jar", "BES9.5.2.100.P2.dms.jar");

        List<File> withOddName = new ArrayList<File>(files);
        withOddName.add(new File("mylib.jar"));

        assertEquals(Arrays.asList("BES9.5.2.100.P2.core"), pass(files, new PatchNameFilter(), new BootstrapPatchFileFilter(files)));
        assertEquals(Arrays.asList("BES9.5.2.100.P2.1.app"), pass(files, new PatchNameFilter(), new Level2PatchFileFilter(files)));
        assertEquals(Arrays.asList("BES9.5.2.100.P2"), pass(files, new PatchNameFilter(), new NonLevelPatchFileFilter(files)));
        // AllPatchFileFilter runs without PatchNameFilter and still drops mylib and P2.dms while
        // keeping the lower-level patches.
        assertEquals(Arrays.asList("BES9.5.2.100.P2", "BES9.5.2.100.P2.core", "BES9.5.2.100.P2.1.app", "BES9.5.2.100.P1.core",
                "BES9.5.2.100.5.core"), pass(withOddName, new AllPatchFileFilter()));
    }

    @Test
    void levelFiltersPassEveryLevelPatchWithoutAProductPatch() {
        // With no product patch present, every core level patch passes.
        List<File> files = files("BES9.5.2.100.5.core.jar", "BES9.5.2.100.6.core.jar");

        assertEquals(Arrays.asList("BES9.5.2.100.5.core", "BES9.5.2.100.6.core"),
                pass(files, new PatchNameFilter(), new BootstrapPatchFileFilter(files)));
    }

    @Test
    void structMergeKeepsTheHighestProductOrEveryPatchNewestVersionFirst() {
        List<File> files = files("BES9.5.2.100.P1.jar", "BES9.5.2.100.P2.jar", "BES9.5.2.100.P2.3.jar", "BES9.5.2.100.P2.3.T1.jar",
                "BES9.5.2.100.P2.3.T2.jar", "BES9.5.2.101.P1.jar");

        // With patchCompare on, P2.3 supersedes its T1 and T2 and 100.P1 is dropped. Turning it
        // off keeps every patch, newest first.
        assertEquals(Arrays.asList("BES9.5.2.101.P1", "BES9.5.2.100.P2.3", "BES9.5.2.100.P2"), merged(files, true));
        assertEquals(Arrays.asList("BES9.5.2.101.P1", "BES9.5.2.100.P2.3", "BES9.5.2.100.P2.3.T2", "BES9.5.2.100.P2.3.T1",
                "BES9.5.2.100.P2", "BES9.5.2.100.P1"), merged(files, false));
        // Without P2.3 in the set, only the highest T patch, T2, survives beside P2.
        assertEquals(Arrays.asList("BES9.5.2.100.P2.3.T2", "BES9.5.2.100.P2"),
                merged(files("BES9.5.2.100.P2.jar", "BES9.5.2.100.P2.3.T1.jar", "BES9.5.2.100.P2.3.T2.jar"), true));
    }

    /**
     * The struct filter only gathers patches while the chain runs, so merge() must come after
     * pass.
     */
    private static List<String> merged(List<File> files, boolean patchCompare) {
        PatchStructFilter struct = new PatchStructFilter();
        struct.setPatchCompare(patchCompare);
        pass(files, new PatchNameFilter(), struct);
        List<String> names = new ArrayList<String>();
        for (PatchInfo info : struct.merge()) {
            names.add(info.getName());
        }
        return names;
    }
}
