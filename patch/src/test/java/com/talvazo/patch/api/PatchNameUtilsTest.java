/*
 * Each name is parsed by building a PatchInfo with product "BES" and passing it to
 * PatchNameUtils.buildPatchNameComponents, which fills in the version, product patch, client
 * patch, temp patch and platform. assertParts compares all four name parts at once and uses the
 * name as the failure message. The tests cover splitting a name, rejecting bad names, ordering
 * with compareTo and compareName, and detecting level patches.
 */
package com.talvazo.patch.api;

import com.talvazo.patch.upgrade.exception.PatchNameException;

import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PatchNameUtilsTest {

    /**
     * Invalid names surface here as a PatchNameException thrown by buildPatchNameComponents.
     */
    private static PatchInfo parse(String name) {
        PatchInfo info = new PatchInfo(name, null, "BES");
        PatchNameUtils.buildPatchNameComponents(info);
        return info;
    }

    private static void assertParts(String name, String version, String product, String client, String temp) {
        PatchInfo info = parse(name);
        assertEquals(Arrays.asList(version, product, client, temp),
                Arrays.asList(info.getVersion(), info.getProductPatchName(), info.getClientPatchName(), info.getTempPatchName()), name);
    }

    @Test
    void namesSplitIntoVersionProductClientTempAndPlatform() {
        // The suffix after the first hyphen becomes the platform, and getName keeps the rest:
        // "...T5.2019-linux-64-amd64" gives "...T5.2019" and "linux-64-amd64".
        PatchInfo info = parse("BES9.5.2.100.P3.12.T5.2019-linux-64-amd64");
        assertEquals("BES9.5.2.100.P3.12.T5.2019", info.getName());
        assertEquals("linux-64-amd64", info.getPlatform());
        assertParts("BES9.5.2.100.P3.12.T5.2019", "BES9.5.2.100", "P3", "12", "T5");
        assertParts("BES9.5.2.100.P3", "BES9.5.2.100", "P3", "", "");
        // A trailing level word such as "core" adds no client or temp part.
        assertParts("BES9.5.2.100.P3.core", "BES9.5.2.100", "P3", "", "");
        assertParts("BES9.5.2.100.P3.7.app", "BES9.5.2.100", "P3", "7", "");
        // With no P part, the product patch defaults to "P0" and the numeric segment becomes the
        // client patch.
        assertParts("BES9.5.2.100.12", "BES9.5.2.100", "P0", "12", "");
        // A bare version, a shorter version, or a name with no version is rejected.
        assertThrows(PatchNameException.class, () -> parse("BES9.5.2.100"));
        assertThrows(PatchNameException.class, () -> parse("BES9.5.2"));
        assertThrows(PatchNameException.class, () -> parse("mylib"));
    }

    @Test
    void patchesOrderByVersionThenProductClientAndTemp() {
        // Expected order: the version compares numerically (99 before 100), a client-only patch
        // (P0) comes before P1, and a temp patch comes before the same client patch without one.
        List<String> ordered = Arrays.asList("BES9.5.2.99.P9", "BES9.5.2.100.1", "BES9.5.2.100.P1", "BES9.5.2.100.P1.1.T1",
                "BES9.5.2.100.P1.1", "BES9.5.2.100.P1.2", "BES9.5.2.100.P2", "BES9.5.3.1.P1");
        List<PatchInfo> infos = new ArrayList<PatchInfo>();
        for (String name : ordered) {
            infos.add(parse(name));
        }
        // Reversing and then shuffling the first four entries gives an input order that differs
        // from the expected one, so the sort has to do the work.
        Collections.reverse(infos);
        Collections.shuffle(infos.subList(0, 4));

        infos.sort(PatchInfo::compareTo);

        List<String> names = new ArrayList<String>();
        for (PatchInfo info : infos) {
            names.add(info.getName());
        }
        assertEquals(ordered, names);
        // The leading prefix takes no part in the comparison, so "V..." and "BES..." compare as
        // equal.
        assertEquals(0, parse("V9.5.2.100.P1").compareTo(parse("BES9.5.2.100.P1")));
        assertEquals(0, PatchNameUtils.compareName(parse("BES9.5.2.100.P1.2"), "BES9.5.2.100.P1.2"));
        assertTrue(PatchNameUtils.compareName(parse("BES9.5.2.100.P1.2"), "BES9.5.2.100.P2") < 0);
    }

    @Test
    void levelPatchesAreThoseNamingALevel() {
        // Only a name ending in a level word counts as a level patch; a numeric client suffix does
        // not.
        assertTrue(PatchNameUtils.isLevelPatch("BES9.5.2.100.P1.core"));
        assertTrue(PatchNameUtils.isLevelPatch("BES9.5.2.100.P1.node"));
        assertFalse(PatchNameUtils.isLevelPatch("BES9.5.2.100.P1.2"));
    }
}
