package com.talvazo.patch.util;

/**
 * Common constants
 * 
 * 
 */
public interface Constants {

    /**
     * The size of internal copy buffer for files
     */
    int FILEUTILS_COPY_BUFFER_SIZE = 8 * 1024;//8k;
    
    /**
     * Zip and jar entry names always use '/', whatever the host separator is.
     */
    String ZIPENTRY_PATH_SEPARATOR = "/";
}
