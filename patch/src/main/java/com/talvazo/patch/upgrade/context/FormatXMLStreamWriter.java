/*
 * Decorates another StAX writer with line breaks and four-space indentation. The only state is the
 * open-element depth and a flag saying whether the innermost open element has had a child element
 * yet. Each start or empty element is preceded by a newline indented to the current depth. An end
 * tag gets its own line only when its element had child elements, so a text-only element stays on
 * one line. Every other call, text included, passes straight through.
 */
package com.talvazo.patch.upgrade.context;

import javax.xml.namespace.NamespaceContext;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Writes the same document as the wrapped writer, indented with one element a line. An element
 * without child elements keeps its end tag on its own line, so text content is left as it is.
 */
public class FormatXMLStreamWriter implements XMLStreamWriter {

    private static final String INDENT = "    ";

    private final XMLStreamWriter writer;

    /**
     * Number of elements opened and not yet closed; it decides how many INDENT units a new line
     * gets.
     */
    private int depth = 0;

    /**
     * True while the innermost open element has no child element yet.
     */
    private boolean lastWasStart = false;

    public FormatXMLStreamWriter(XMLStreamWriter writer) {
        this.writer = writer;
    }

    /**
     * Writes "\n" and then level copies of INDENT through the wrapped writer's character output;
     * level 2 gives a newline and eight spaces, and zero or a negative level gives a bare newline.
     */
    private void newLine(int level) throws XMLStreamException {
        StringBuilder sb = new StringBuilder("\n");
        for (int i = 0; i < level; i++) {
            sb.append(INDENT);
        }
        writer.writeCharacters(sb.toString());
    }

    private void beforeStart() throws XMLStreamException {
        // Indents at the parent's depth and then counts the new element, so a child of the root is
        // indented one level. The root itself is preceded by a bare newline, which places it on
        // the line after the XML declaration.
        newLine(depth++);
        lastWasStart = true;
    }

    private void beforeEmpty() throws XMLStreamException {
        newLine(depth);
        // An empty element opens nothing, so depth stays the same; clearing the flag makes the
        // parent's end tag go on its own line.
        lastWasStart = false;
    }

    @Override
    public void writeStartElement(String localName) throws XMLStreamException {
        beforeStart();
        writer.writeStartElement(localName);
    }

    @Override
    public void writeStartElement(String namespaceURI, String localName) throws XMLStreamException {
        beforeStart();
        writer.writeStartElement(namespaceURI, localName);
    }

    @Override
    public void writeStartElement(String prefix, String localName, String namespaceURI) throws XMLStreamException {
        beforeStart();
        writer.writeStartElement(prefix, localName, namespaceURI);
    }

    @Override
    public void writeEmptyElement(String namespaceURI, String localName) throws XMLStreamException {
        beforeEmpty();
        writer.writeEmptyElement(namespaceURI, localName);
    }

    @Override
    public void writeEmptyElement(String prefix, String localName, String namespaceURI) throws XMLStreamException {
        beforeEmpty();
        writer.writeEmptyElement(prefix, localName, namespaceURI);
    }

    @Override
    public void writeEmptyElement(String localName) throws XMLStreamException {
        beforeEmpty();
        writer.writeEmptyElement(localName);
    }

    @Override
    public void writeEndElement() throws XMLStreamException {
        // Decrementing first puts the end tag at the same indent as its start tag. For example,
        // start a, start b, text x, end, end writes "<a>", then a newline and four spaces,
        // "<b>x</b>", then a newline and "</a>".
        depth--;
        // The flag is still true only when nothing but text came since the matching start tag, so
        // the end tag stays right after that text.
        if (!lastWasStart) {
            newLine(depth);
        }
        lastWasStart = false;
        writer.writeEndElement();
    }

    @Override
    public void writeEndDocument() throws XMLStreamException {
        writer.writeEndDocument();
    }

    @Override
    public void close() throws XMLStreamException {
        writer.close();
    }

    @Override
    public void flush() throws XMLStreamException {
        writer.flush();
    }

    /**
     * Attributes can pass through unchanged because formatting characters are written only before
     * a start or empty element or before an end tag, never between a start tag and its attributes.
     */
    @Override
    public void writeAttribute(String localName, String value) throws XMLStreamException {
        writer.writeAttribute(localName, value);
    }

    @Override
    public void writeAttribute(String prefix, String namespaceURI, String localName, String value)
        throws XMLStreamException {
        writer.writeAttribute(prefix, namespaceURI, localName, value);
    }

    @Override
    public void writeAttribute(String namespaceURI, String localName, String value) throws XMLStreamException {
        writer.writeAttribute(namespaceURI, localName, value);
    }

    @Override
    public void writeNamespace(String prefix, String namespaceURI) throws XMLStreamException {
        writer.writeNamespace(prefix, namespaceURI);
    }

    @Override
    public void writeDefaultNamespace(String namespaceURI) throws XMLStreamException {
        writer.writeDefaultNamespace(namespaceURI);
    }

    @Override
    public void writeComment(String data) throws XMLStreamException {
        writer.writeComment(data);
    }

    @Override
    public void writeProcessingInstruction(String target) throws XMLStreamException {
        writer.writeProcessingInstruction(target);
    }

    @Override
    public void writeProcessingInstruction(String target, String data) throws XMLStreamException {
        writer.writeProcessingInstruction(target, data);
    }

    @Override
    public void writeCData(String data) throws XMLStreamException {
        writer.writeCData(data);
    }

    @Override
    public void writeDTD(String dtd) throws XMLStreamException {
        writer.writeDTD(dtd);
    }

    @Override
    public void writeEntityRef(String name) throws XMLStreamException {
        writer.writeEntityRef(name);
    }

    @Override
    public void writeStartDocument() throws XMLStreamException {
        writer.writeStartDocument();
    }

    @Override
    public void writeStartDocument(String version) throws XMLStreamException {
        writer.writeStartDocument(version);
    }

    @Override
    public void writeStartDocument(String encoding, String version) throws XMLStreamException {
        writer.writeStartDocument(encoding, version);
    }

    /**
     * Text leaves the flag alone, so characters inside an element never move its end tag onto a
     * new line.
     */
    @Override
    public void writeCharacters(String text) throws XMLStreamException {
        writer.writeCharacters(text);
    }

    @Override
    public void writeCharacters(char[] text, int start, int len) throws XMLStreamException {
        writer.writeCharacters(text, start, len);
    }

    @Override
    public String getPrefix(String uri) throws XMLStreamException {
        return writer.getPrefix(uri);
    }

    @Override
    public void setPrefix(String prefix, String uri) throws XMLStreamException {
        writer.setPrefix(prefix, uri);
    }

    @Override
    public void setDefaultNamespace(String uri) throws XMLStreamException {
        writer.setDefaultNamespace(uri);
    }

    @Override
    public void setNamespaceContext(NamespaceContext context) throws XMLStreamException {
        writer.setNamespaceContext(context);
    }

    @Override
    public NamespaceContext getNamespaceContext() {
        return writer.getNamespaceContext();
    }

    @Override
    public Object getProperty(String name) throws IllegalArgumentException {
        return writer.getProperty(name);
    }
}
