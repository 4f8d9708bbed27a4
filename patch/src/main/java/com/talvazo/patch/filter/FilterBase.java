/*
 * Base for chain filters. It holds the chain that supplies the next filter and a logger shared by
 * all filters. Its log output stays off unless setLogEnabled(true) is called on the instance.
 */
package com.talvazo.patch.filter;

import com.talvazo.patch.api.Filter;
import com.talvazo.patch.api.FilterChain;
import com.talvazo.patch.api.PatchInfo;
import com.talvazo.patch.log.PatchLoggerFactory;

import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class FilterBase implements Filter {

    private static Logger logger = PatchLoggerFactory.getLogger();

    private boolean logEnabled = false;

    /**
     * Set by the constructor or by FilterChainImpl.appendFilter; while it is unset, getNext throws
     * a NullPointerException.
     */
    FilterChain filterChain;

    public FilterBase(FilterChain filterChain) {
        this.filterChain = filterChain;
    }

    public FilterBase() {
    }

    public void setFilterChain(FilterChain filterChain) {
        this.filterChain = filterChain;
    }

    /**
     * Each call advances the chain's position, so a filter should ask for the next filter only
     * once per patch; invokeNext does the same step and then calls that filter.
     */
    protected Filter getNext() {
        return filterChain.getNext();
    }

    protected void invokeNext(PatchInfo patchInfo) {
        getNext().filter(patchInfo);
    }

    protected Logger getLogger() {
        return logger;
    }

    public boolean isLogEnabled() {
        return logEnabled;
    }

    public void setLogEnabled(boolean logEnabled) {
        this.logEnabled = logEnabled;
    }

    public void log(java.util.logging.Level level, String msg) {
        if (!this.logEnabled) {
            return;
        }
        logger.log(level, msg);
    }

    public void log(java.util.logging.Level level, String msg, Object param1) {
        if (!this.logEnabled) {
            return;
        }
        logger.log(level, msg, param1);
    }

    public void log(java.util.logging.Level level, String msg, Object[] params) {
        if (!this.logEnabled) {
            return;
        }
        logger.log(level, msg, params);
    }

    public void log(java.util.logging.Level level, String msg, Throwable thrown) {
        if (!this.logEnabled) {
            return;
        }
        logger.log(level, msg, thrown);
    }
}
