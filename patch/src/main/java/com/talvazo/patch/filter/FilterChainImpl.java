/*
 * Runs each patch file through the appended filters in order, one file at a time. One index,
 * shared by all filters, tracks the position: executeChain resets it and starts filter 0, and each
 * filter passes the patch on by calling getNext, which advances the index.
 */
package com.talvazo.patch.filter;

import com.talvazo.patch.api.Filter;
import com.talvazo.patch.api.FilterChain;
import com.talvazo.patch.api.PatchInfo;
import com.talvazo.patch.util.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FilterChainImpl implements FilterChain {
    private List<Filter> filters = new ArrayList<Filter>();
    private int currentIndex = 0;
    private String patchPrefix;

    public FilterChainImpl(String patchPrefix) {
        this.patchPrefix = patchPrefix;
    }

    @Override
    public Filter getNext() {
        currentIndex++;

        // 已到链尾，返回不做任何处理的Filter
        if (currentIndex >= filters.size()) {
            // Past the end a no-op filter is returned, so the last filter can still call getNext;
            // with two filters the calls reach index 1, then 2, which gives the no-op.
            return new DummyFilter();
        }
        else {
            return filters.get(currentIndex);
        }
    }

    @Override
    public void executeChain(File file) {
        if (filters.size() <= 0) {
            return;
        }
        init();
        filters.get(0).filter(buildPatchInfo(file));
    }

    @Override
    public void executeChain(List<File> patchFiles) {
        for (File patchFile : patchFiles) {
            executeChain(patchFile);
        }
    }

    @Override
    public void appendFilter(Filter filter) {
        filters.add(filter);
        // Only FilterBase subclasses are given this chain; other filters are added without it.
        if (filter instanceof FilterBase) {
            ((FilterBase) filter).setFilterChain(this);
        }
    }

    @Override
    public List<Filter> getFilters() {
        // Returns the live list, so changes made through it change the chain.
        return this.filters;
    }

    private void init() {
        currentIndex = 0;
    }

    private PatchInfo buildPatchInfo(File file) {
        return new PatchInfo(StringUtils.stripExtension(file.getName()), file, this.patchPrefix);
    }

    private static class DummyFilter implements Filter {

        @Override
        public void filter(PatchInfo info) {
            return;
        }
    }
}
