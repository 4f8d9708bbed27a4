/*
 * Each test lays out a temporary install root with PatchTestSupport.install and then runs
 * bin/patch in a child process. The tests check that usage text comes back with the expected exit
 * codes, that a patch needing a reboot restarts the tool so that a later patch is still applied,
 * and that a prefix given only through PATCH_OPTS shows up in the class path that PatchEnv
 * reports.
 */
package com.talvazo.patch;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.util.List;

import static com.talvazo.patch.PatchTestSupport.exec;
import static com.talvazo.patch.PatchTestSupport.patch;
import static com.talvazo.patch.PatchTestSupport.read;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Starts the tool as a user does, through bin/patch of an install root laid out as the README says.
 */
class PatchScriptTest {

    /**
     * Install root that bin/patch and the bootstrap jar are copied into; every check on applied
     * files reads under it.
     */
    @TempDir
    File root;

    @TempDir
    File patches;

    /**
     * Returns the exit code as a string, followed by the combined stdout and stderr.
     */
    private List<String> run(String... args) throws Exception {
        String[] command = new String[args.length + 1];
        command[0] = new File(root, "bin/patch").getPath();
        System.arraycopy(args, 0, command, 1, args.length);
        // An empty PATCH_OPTS replaces any value inherited from the test JVM's environment, so no
        // outside options reach the script.
        return exec("", command);
    }

    @Test
    void helpNoArgumentsAndAWrongArgumentPrintUsage() throws Exception {
        PatchTestSupport.install(root);

        // Both -help and a call with no arguments must exit 0 and print the same usage line.
        for (List<String> result : new List[]{run("-help"), run()}) {
            assertEquals("0", result.get(0));
            assertTrue(result.get(1).contains("bin/patch -jar <patch.jar>[:<patch.jar>...]"), result.get(1));
        }
        List<String> wrong = run("-wrong");
        assertEquals("255", wrong.get(0));
        assertTrue(wrong.get(1).contains("Incorrect arguments.\nUsage:"), wrong.get(1));
    }

    @Test
    void aPatchThatNeedsARebootRestartsTheToolWhichAppliesTheRest() throws Exception {
        PatchTestSupport.install(root);
        // Both patches write conf/a.txt, so reading "p2" afterwards proves the second patch was
        // applied after the restart.
        File first = patch(patches, "BES9.5.2.100.P1", "conf/a.txt", "p1", "patch.properties", "needReboot=true\n");
        File second = patch(patches, "BES9.5.2.100.P2", "conf/a.txt", "p2");

        // The jars are joined with File.pathSeparator, matching the usage form
        // patch.jar:patch.jar.
        List<String> result = run("-jar", first.getPath() + File.pathSeparator + second.getPath());

        assertEquals("0", result.get(0), result.get(1));
        assertTrue(result.get(1).contains("restarting the patch tool"), result.get(1));
        assertTrue(result.get(1).contains("Continue from reboot"), result.get(1));
        assertEquals("p2", read(new File(root, "conf/a.txt")));
        List<String> list = run("-list");
        assertTrue(list.get(1).contains("BES9.5.2.100.P1\nBES9.5.2.100.P2\n"), list.get(1));
        // After the run, none of the restart state is left behind.
        assertFalse(new File(root, "patch/conf/upgrade-context.xml").exists());
        assertFalse(new File(root, "patch/.reboot.flag").exists());
    }

    @Test
    void aPrefixSetInPatchOptsReachesTheClassPath() throws Exception {
        PatchTestSupport.install(root);
        // The patch jar carries two inner jars whose names start with the ACME prefix.
        File patch = patch(patches, "ACME9.5.2.100.P1", "ACME9.5.2.100.P1.jar", "classes", "ACME9.5.2.100.P1.core.jar", "core");
        String opts = "-Dcom.talvazo.patch.prefix=ACME";

        assertEquals("0", exec(opts, new File(root, "bin/patch").getPath(), "-jar", patch.getPath()).get(0));

        // PatchEnv is run directly with the same prefix, and its "all" output must name both inner
        // jars.
        String env = exec(opts, "java", "-Dcom.talvazo.installRoot=" + root.getPath(), "-Dcom.talvazo.patch.prefix=ACME",
                "-cp", new File(root, "lib/bootstrap/bes-patch-test.jar").getPath(), "com.talvazo.patch.cli.PatchEnv", "all").get(1);
        assertTrue(env.contains("ACME9.5.2.100.P1.jar"), env);
        assertTrue(env.contains("ACME9.5.2.100.P1.core.jar"), env);
    }
}
