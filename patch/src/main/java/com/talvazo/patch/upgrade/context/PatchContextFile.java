/*
 * Reads and writes a single PatchContext as a UTF-8 XML file: a patch-context element carrying the
 * name attribute, with one backup-entry child per BackupEntry. Writing turns absolute paths under
 * Constants.PATCH_ROOT into relative ones, and reading resolves relative paths back against
 * PATCH_ROOT. Reading rebuilds the PatchInfo from the name alone through PatchNameUtils, so any
 * PatchInfo field not derived from the name isn't restored. IO and XML stream errors are rethrown
 * wrapped in RuntimeException.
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

public class PatchContextFile {

    private static final String PATCH_CONTEXT = "patch-context";
    private static final String NAME = "name";
    private static final String BACKUP_ENTRY = "backup-entry";
    private static final String SOURCE = "source";
    private static final String BACKUP_FILE = "backup-file";
    private static final String SOURCE_EXISTS = "sourceExists";
    private String patchPrefix;

    public PatchContextFile(String patchPrefix) {
        this.patchPrefix = patchPrefix;
    }

    /**
     * The factories are built once per instance and reused by every read and persistence call.
     */
    XMLInputFactory xmlInputFactory = PatchUtils.newXMLInputFactory();
    XMLOutputFactory xmlOutputFactory = XMLOutputFactory.newInstance();

    /**
     * Streams the file event by event, reacting only to start elements; nesting isn't checked, so
     * a backup-entry is matched by its name wherever it sits.
     */
    public PatchContext read(File file) {
        try {
            PatchContext patchContext = null;
            InputStreamReader reader = new InputStreamReader(new FileInputStream(file), "UTF-8");

            try {
                XMLStreamReader xmlReader = xmlInputFactory.createXMLStreamReader(reader);
                while (xmlReader.hasNext()) {
                    xmlReader.next();
                    if (xmlReader.isStartElement()) {
                        String localName = xmlReader.getLocalName();
                        if (PATCH_CONTEXT.equals(localName)) {
                            // A patch-context element replaces any context built so far, so with
                            // several of them only the last is returned, holding only the entries
                            // that follow it.
                            patchContext = readPatch(xmlReader);
                        } else if (BACKUP_ENTRY.equals(localName)) {
                            BackupEntry backupEntry = readBackupEntry(xmlReader);
                            // The patch-context start element must come before any backup-entry,
                            // since entries are added to the context it created.
                            patchContext.addBackupEntries(backupEntry);
                        }
                    }
                }
                // Null when the file has no patch-context element.
                return patchContext;
            } finally {
                // Closes the reader whether parsing succeeds or fails.
                FileUtils.closeIfNotNull(reader);
            }

        } catch (IOException e) {
            throw new RuntimeException(e);
        } catch (XMLStreamException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Overwrites the file with the context's name and its backup entries in list order, so the
     * PatchInfo must be set.
     */
    public void persistence(PatchContext patchContext, File file) {
        try {
            Writer writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
            try {
                XMLStreamWriter xmlWriter = xmlOutputFactory.createXMLStreamWriter(writer);
                // Every later call goes through FormatXMLStreamWriter, which wraps the factory's
                // writer.
                xmlWriter = new FormatXMLStreamWriter(xmlWriter);
                xmlWriter.writeStartDocument();

                xmlWriter.writeStartElement(PATCH_CONTEXT);
                xmlWriter.writeAttribute(NAME, patchContext.getName());
                for (BackupEntry backupEntry : patchContext.getBackupEntries()) {
                    writeBackupEntry(xmlWriter, backupEntry);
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
     * Builds a fresh context and PatchInfo, both with this file's patchPrefix. Any attribute other
     * than name is skipped, and a missing name leaves the name unset before PatchNameUtils runs.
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
     * Unknown attributes are ignored, and an absent attribute leaves its field at the default: a
     * null path or false.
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
                // Boolean.parseBoolean gives true only for "true" in any letter case, so any other
                // value, such as "yes", reads as false.
                backupEntry.setSourceExists(Boolean.parseBoolean(sourceExists));
            }
        }
        return backupEntry;
    }

    /**
     * Writes all three attributes every time. Both paths pass through
     * processWrittenBackupEntryFilePath, which throws NullPointerException on a null path because
     * new File(null) does.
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
     * A relative path is written unchanged. An absolute path goes through
     * FileUtils.getRelativePath against PATCH_ROOT; one outside PATCH_ROOT is written as it is.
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
     * Mirror of the write side: an absolute path is kept, and a relative one is joined to
     * PATCH_ROOT and canonicalized. With PATCH_ROOT at /opt/app, a stored lib/a.jar reads back as
     * /opt/app/lib/a.jar, and a ".." segment is resolved rather than kept.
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
