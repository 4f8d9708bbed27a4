/*
 * Lets a patch continue down the chain only when its file name ends with one of the configured
 * extensions; otherwise it logs a warning and the chain stops there.
 */
package com.talvazo.patch.filter;

import com.talvazo.patch.api.PatchInfo;
import com.talvazo.patch.util.StringUtils;

import java.util.logging.Level;

public class FileExtensionFilter extends FilterBase {
    private String extensions[];

    public FileExtensionFilter(String... extensions) {
        // At least one extension is required. Entries without a leading dot get one, so "jar"
        // becomes ".jar", and this rewrites the passed array in place.
        if (extensions.length <= 0) {
            throw new IllegalArgumentException();
        }

        this.extensions = extensions;
        for (int i = 0; i < this.extensions.length; i++) {
            String extension = this.extensions[i];
            if (!extension.startsWith(".")) {
                extension = "." + extension;
                this.extensions[i] = extension;
            }
        }
    }

    @Override
    public void filter(PatchInfo info) {
        boolean match = false;
        String fileName = info.getFile().getName();
        for (String extension : this.extensions) {
            // The comparison is case-sensitive, so with ".jar" a file named A.JAR is rejected.
            if (fileName.endsWith(extension)) {
                match = true;
                break;
            }
        }

        if (match) {
            getNext().filter(info);
        }
        else {
            log(Level.WARNING, "patch.filter.extension.mismatch", new Object[]{fileName, StringUtils.getExtension(fileName)});
        }
    }
}
