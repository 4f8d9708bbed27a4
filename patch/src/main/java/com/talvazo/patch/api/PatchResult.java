package com.talvazo.patch.api;

/**
 * Main restarts itself with -continuefromreboot only on NEED_REBOOT.
 */
public enum PatchResult {
    
    /**
     * The operation is successful. Does not need reboot.
     */
    OK, 
    
    /**
     * The operation is successful. But needs reboot.
     */
    NEED_REBOOT, 
    
    /**
     * The operation is failed.
     */
    ERROR;
}
