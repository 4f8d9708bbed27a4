/*
 * Reads and writes a ServerPatchContext as a UTF-8 XML file: a server-patch-context root with one
 * patch element per applied patch, each holding a name attribute and a backup-entries wrapper of
 * backup-entry elements. Reading is a small state machine over stream events. The root creates the
 * context, a patch start element opens currentPatch, backup-entry elements are added to it, and
 * the patch end element files it into the applied list. Backup paths are stored relative to
 * Constants.PATCH_ROOT when they lie under it and are resolved back on read. IO and XML stream
 * errors are rethrown wrapped in RuntimeException.
 */
package com.talvazo.patch.upgrade.context;

import com.talvazo.patch.PatchUtils;
import com.talvazo.patch.api.Constants;
import com.talvazo.patch.api.PatchInfo;
import com.talvazo.patch.api.PatchNameUtils;
import com.talvazo.patch.util.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

public class ServerPatchContextFile {

    private static final String SERVER_PATCH_CONTEXT = "server-patch-context";
    private static final String PATCH = "patch";
    private static final String NAME = "name";
    private static final String BACKUP_ENTRY = "backup-entry";
    private static final String BACKUP_ENTRIES = "backup-entries";
    private static final String SOURCE = "source";
    private static final String BACKUP_FILE = "backup-file";
    private static final String SOURCE_EXISTS = "sourceExists";
    private String patchPrefix;

    public ServerPatchContextFile(String patchPrefix) {
        this.patchPrefix = patchPrefix;
    }

    /**
     * The factories are created once per instance and shared by read and persistence.
     */
    XMLInputFactory xmlInputFactory = PatchUtils.newXMLInputFactory();
    XMLOutputFactory xmlOutputFactory = XMLOutputFactory.newInstance();

    public ServerPatchContext read(File file) {
        try {
            ServerPatchContext serverPatchContext = null;
            InputStreamReader reader = new InputStreamReader(new FileInputStream(file), "UTF-8");

            try {
                XMLStreamReader xmlReader = xmlInputFactory.createXMLStreamReader(reader);
                // The patch whose backup entries are being collected; null between patch elements.
                PatchContext currentPatch = null;
                while (xmlReader.hasNext()) {
                    xmlReader.next();
                    if (xmlReader.isStartElement()) {
                        String localName = xmlReader.getLocalName();
                        // The root must be the first recognised element, since later patches are
                        // added to the context made here; a second root would start over and drop
                        // the earlier patches.
                        if (SERVER_PATCH_CONTEXT.equals(localName)) {
                            serverPatchContext = new ServerPatchContext(patchPrefix);
                        } else if (PATCH.equals(localName)) {
                            currentPatch = readPatch(xmlReader);
                        } else if (BACKUP_ENTRY.equals(localName)) {
                            BackupEntry backupEntry = readBackupEntry(xmlReader);
                            // A backup-entry must sit inside a patch element, where currentPatch
                            // is set.
                            currentPatch.addBackupEntries(backupEntry);
                        }
                    } else if (xmlReader.isEndElement()) {
                        // Patches are added on their end element, so the applied list keeps
                        // document order and each patch holds all its entries by then.
                        if (PATCH.equals(xmlReader.getLocalName())) {
                            serverPatchContext.addAppliedPatches(currentPatch);
                            currentPatch = null;
                        }
                    }
                }
                xmlReader.close();
                // Null when the file has no server-patch-context element.
                return serverPatchContext;
            } finally {
                FileUtils.closeIfNotNull(reader);
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        } catch (XMLStreamException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Overwrites the file with every applied patch in list order. Each patch gets a backup-entries
     * element even when it has no entries, and it needs its PatchInfo set for getName.
     */
    public void persistence(ServerPatchContext serverPatchContext, File file) {
        try {
            Writer writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
            try {
                XMLStreamWriter xmlWriter = xmlOutputFactory.createXMLStreamWriter(writer);
                // All output after this goes through the FormatXMLStreamWriter wrapper.
                xmlWriter = new FormatXMLStreamWriter(xmlWriter);

                xmlWriter.writeStartDocument();
                xmlWriter.writeStartElement(SERVER_PATCH_CONTEXT);

                for (PatchContext patch : serverPatchContext.getAppliedPatches()) {
                    xmlWriter.writeStartElement(PATCH);
                    xmlWriter.writeAttribute(NAME, patch.getName());
                    xmlWriter.writeStartElement(BACKUP_ENTRIES);
                    for (BackupEntry backupEntry : patch.getBackupEntries()) {
                        writeBackupEntry(xmlWriter, backupEntry);
                    }
                    // These two end elements close backup-entries and then patch, in that order.
                    xmlWriter.writeEndElement();
                    xmlWriter.writeEndElement();
                }

                xmlWriter.writeEndElement();
                xmlWriter.writeEndDocument();
                // XMLStreamWriter.close flushes it but leaves the underlying writer open, so that
                // is closed here too, where a failed final write is thrown.
                xmlWriter.close();
                writer.close();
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
     * Same as the patch-context reader: fresh objects tied to patchPrefix, only the name attribute
     * used, and the rest of PatchInfo derived by PatchNameUtils from that name.
     */
    private PatchContext readPatch(XMLStreamReader xmlReader) {
        PatchContext patch = new PatchContext(patchPrefix);
        PatchInfo patchInfo = new PatchInfo(patchPrefix);
        for (int i = 0; i < xmlReader.getAttributeCount(); ++i) {
            String attrName = xmlReader.getAttributeLocalName(i);
            if (NAME.equals(attrName)) {
                patchInfo.setName(xmlReader.getAttributeValue(i));
            }
        }
        PatchNameUtils.buildPatchNameComponents(patchInfo);

        patch.setPatchInfo(patchInfo);
        return patch;
    }

    /**
     * Ignores unknown attributes; missing ones leave null paths or false, and sourceExists is true
     * only for the text true in any letter case.
     */
    private BackupEntry readBackupEntry(XMLStreamReader xmlReader) throws IOException {
        BackupEntry backupEntry = new BackupEntry();

        for (int i = 0; i < xmlReader.getAttributeCount(); ++i) {
            String attrName = xmlReader.getAttributeLocalName(i);
            if (SOURCE.equals(attrName)) {
                String sourcePath = xmlReader.getAttributeValue(i);
                sourcePath = processReadBackupEntryFilePath(sourcePath);
                backupEntry.setSource(sourcePath);
            } else if (BACKUP_FILE.equals(attrName)) {
                String backupPath = xmlReader.getAttributeValue(i);
                backupPath = processReadBackupEntryFilePath(backupPath);
                backupEntry.setBackupFile(backupPath);
            } else if (SOURCE_EXISTS.equals(attrName)) {
                String sourceExists = xmlReader.getAttributeValue(i);
                backupEntry.setSourceExists(Boolean.parseBoolean(sourceExists));
            }
        }
        return backupEntry;
    }

    /**
     * Writes source, backup-file and sourceExists on every entry. Both paths go through
     * processWrittenBackupEntryFilePath, so they must be non-null.
     */
    private void writeBackupEntry(XMLStreamWriter xmlWriter, BackupEntry backupEntry)
        throws XMLStreamException, IOException {
        xmlWriter.writeStartElement(BACKUP_ENTRY);

        String sourcePath = backupEntry.getSource();
        sourcePath = processWrittenBackupEntryFilePath(sourcePath);
        xmlWriter.writeAttribute(SOURCE, sourcePath);

        String backupPath = backupEntry.getBackupFile();
        backupPath = processWrittenBackupEntryFilePath(backupPath);
        xmlWriter.writeAttribute(BACKUP_FILE, backupPath);

        boolean sourceExists = backupEntry.isSourceExists();
        xmlWriter.writeAttribute(SOURCE_EXISTS, String.valueOf(sourceExists));

        xmlWriter.writeEndElement();
    }

    /**
     * A relative path is written unchanged. An absolute one is made relative to PATCH_ROOT via
     * FileUtils.getRelativePath; one outside PATCH_ROOT is written as it is.
     */
    private String processWrittenBackupEntryFilePath(String path) throws IOException {
        File file = new File(path);
        if (!file.isAbsolute()) { // 如果文件是个相对路径,那么直接返回
            return path;
        }
        File installRoot = new File(Constants.PATCH_ROOT);
        String relativePath = FileUtils.getRelativePath(installRoot, file);
        return relativePath == null ? path : relativePath;
    }

    /**
     * An absolute path is returned untouched, and a relative one is resolved under PATCH_ROOT and
     * canonicalized. With PATCH_ROOT at /opt/app, conf/a.xml reads back as /opt/app/conf/a.xml.
     */
    private String processReadBackupEntryFilePath(String path) throws IOException {
        File file = new File(path);
        if (file.isAbsolute()) { // 如果文件是个绝对路径，那么直接返回
            return path;
        }

        File installRoot = new File(Constants.PATCH_ROOT);
        return new File(installRoot, path).getCanonicalPath();
    }
}
