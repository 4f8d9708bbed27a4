/*
 * Passes a patch down the filter chain only when its file opens as a jar that contains an entry
 * named besPatch. A missing entry and a file that can't be opened are handled the same way: the
 * patch is dropped with an INFO message, which FilterBase emits only when logging is enabled. The
 * jar is closed in either case.
 */
package com.talvazo.patch.filter;

import com.talvazo.patch.api.PatchInfo;
import com.talvazo.patch.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.jar.JarFile;
import java.util.logging.Level;
import java.util.zip.ZipEntry;

public class BesPatchExistsFilter extends FilterBase {

    @Override
    public void filter(PatchInfo patchInfo) {
        if (accept(patchInfo.getFile())) {
            getNext().filter(patchInfo);
        }
    }

    private boolean accept(File file) {
        JarFile jarFile = null;
        try {
            jarFile = new JarFile(file);
            ZipEntry patchFlagEntry = jarFile.getEntry("besPatch");
            if (patchFlagEntry != null) {
                return true;
            }

            log(Level.INFO, "patch.filter.besPatch.notExists", new Object[]{file.getAbsolutePath()});
            return false;
        }
        catch (IOException e) {
            log(Level.INFO, "patch.filter.besPatch.notExists", new Object[]{file.getAbsolutePath()});
            return false;
        }
        finally {
            FileUtils.closeIfNotNull(jarFile);
        }
    }

}
