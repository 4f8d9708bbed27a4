/*
 * Reads and writes an UpgradeContext as a UTF-8 XML file: an upgrade-context root with one
 * patch-to-apply element per queued patch, each holding only the canonical path of its patch file.
 * Reading builds each PatchContext from that path alone, with PatchNameUtils filling in the
 * PatchInfo. Backup entries and any other PatchContext state are therefore not kept in this file.
 * XML stream errors and errors opening the file are rethrown wrapped in RuntimeException.
 */
package com.talvazo.patch.upgrade.context;

import com.talvazo.patch.PatchUtils;
import com.talvazo.patch.api.PatchInfo;
import com.talvazo.patch.api.PatchNameUtils;
import com.talvazo.patch.util.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

public class UpgradeContextFile {

    private static final String UPGRADE_CONTEXT = "upgrade-context";
    private static final String PATCH = "patch-to-apply";
    private static final String NEED_REBOOT = "need-reboot";
    private static final String PATCH_FILE = "patch-file";
    private String patchPrefix;

    public UpgradeContextFile(String patchPrefix) {
        this.patchPrefix = patchPrefix;
    }

    XMLInputFactory xmlInputFactory = PatchUtils.newXMLInputFactory();
    XMLOutputFactory xmlOutputFactory = XMLOutputFactory.newInstance();

    /**
     * Start elements other than the two names below are ignored. The upgrade-context root must
     * come first, because patches are added to the context it creates.
     */
    public UpgradeContext read(File file) {
        try {
            UpgradeContext upgradeContext = null;
            InputStreamReader reader = new InputStreamReader(new FileInputStream(file), "UTF-8");

            try {
                XMLStreamReader xmlReader = xmlInputFactory.createXMLStreamReader(reader);
                while (xmlReader.hasNext()) {
                    xmlReader.next();
                    if (xmlReader.isStartElement()) {
                        if (UPGRADE_CONTEXT.equals(xmlReader.getLocalName())) {
                            upgradeContext = new UpgradeContext(this.patchPrefix);
                        } else if (PATCH.equals(xmlReader.getLocalName())) {
                            PatchContext patch = readPatch(xmlReader);
                            upgradeContext.addPatch(patch);
                        }
                    }
                }
                xmlReader.close();
                // Null when the file has no upgrade-context element.
                return upgradeContext;
            } finally {
                if (reader != null) {
                    FileUtils.closeIfNotNull(reader);
                }
            }
        } catch (FileNotFoundException e) {
            throw new RuntimeException(e);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        } catch (XMLStreamException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Overwrites the file with the queue in list order. Each patch needs its PatchInfo and file
     * set, and canonicalizing the path may throw IOException, which is wrapped like the other
     * errors.
     */
    public void persistence(UpgradeContext upgradeContext, File file) {
        try {
            Writer writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
            try {
                XMLStreamWriter xmlWriter = xmlOutputFactory.createXMLStreamWriter(writer);
                xmlWriter = new FormatXMLStreamWriter(xmlWriter);

                xmlWriter.writeStartDocument();
                xmlWriter.writeStartElement(UPGRADE_CONTEXT);

                for (PatchContext patch : upgradeContext.getPatchToApply()) {
                    xmlWriter.writeStartElement(PATCH);
                    xmlWriter.writeAttribute(PATCH_FILE, patch.getPatchFile().getCanonicalPath());
                    xmlWriter.writeEndElement();
                    // A literal newline after each patch element, written on top of whatever
                    // layout the FormatXMLStreamWriter wrapper adds.
                    xmlWriter.writeCharacters("\n"); //add new line
                }

                xmlWriter.writeEndElement();
                xmlWriter.writeEndDocument();
                // Closing the XML writer flushes it; the underlying writer is left to
                // FileUtils.closeIfNotNull in the finally block.
                xmlWriter.close();
            } finally {
                FileUtils.closeIfNotNull(writer);
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        } catch (XMLStreamException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Unlike the other readers, the PatchInfo here starts from a file rather than a name. An
     * element without patch-file leaves the file unset before
     * PatchNameUtils.buildPatchNameComponents runs.
     */
    private PatchContext readPatch(XMLStreamReader xmlReader) {
        PatchInfo patchInfo = new PatchInfo(this.patchPrefix);
        for (int i = 0; i < xmlReader.getAttributeCount(); ++i) {
            String attrName = xmlReader.getAttributeLocalName(i);
            if (PATCH_FILE.equals(attrName)) {
                patchInfo.setFile(new File(xmlReader.getAttributeValue(i)));
            }
        }
        PatchNameUtils.buildPatchNameComponents(patchInfo);

        PatchContext patch = new PatchContext(this.patchPrefix);
        patch.setPatchInfo(patchInfo);
        return patch;
    }
}
