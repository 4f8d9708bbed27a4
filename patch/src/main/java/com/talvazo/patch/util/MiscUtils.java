/*
 * Sleeps the current thread, turning an interrupt into an unchecked RuntimeException so callers
 * need no catch.
 */
package com.talvazo.patch.util;

public class MiscUtils {

    public static void sleep(int milliseconds){
        try {
            Thread.sleep(milliseconds);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
