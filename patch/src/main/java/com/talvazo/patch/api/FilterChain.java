/*
 * Contract for a sequence of Filter stages that callers append, then run over one file or many.
 */
package com.talvazo.patch.api;

import java.io.File;
import java.util.List;

public interface FilterChain {
    Filter getNext();

    void appendFilter(Filter filter);

    List<Filter> getFilters();

    void executeChain(File file);

    void executeChain(List<File> files);
}
