/*
 * Holds the command-line option strings that Main compares against, the path separator used to
 * split multi-value arguments, and the reboot flag-file polling interval.
 */
package com.talvazo.patch.cli;

public class Constants {

    
    public static final String HELP_OPTION = "-help";
    public static final String JAR_OPTION = "-jar";
    public static final String PATH_OPTION = "-path";
    public static final String REVERT_OPTION = "-revert";
    public static final String LIST_OPTION = "-list";
    public static final String FROM_REBOOT_OPTION = "-continuefromreboot";
    
    /**
     * Read from the JVM, so jar and path lists use ';' on Windows and ':' elsewhere.
     */
    public static final String PATH_SEPARATOR = System.getProperty("path.separator");
    
    public static final String REBOOT_FLAG_FILENAME = ".reboot.tmp";
    public static final int CHECK_REBOOT_FLAGFILE_INTERVAL = 500; // every 500ms
}
