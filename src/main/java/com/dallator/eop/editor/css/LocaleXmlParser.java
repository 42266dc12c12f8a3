/*
 * Collects the text of each string element that has an id into a StringSubstitutionTable keyed by
 * that id. The SAX callbacks share key and the text buffer. parseDocument creates the table before
 * parsing, so it must be the entry point.
 */
package com.dallator.eop.editor.css;

import java.io.StringReader;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads a locale file into a StringSubstitutionTable. The file is
 * <code>&lt;locale&gt;&lt;string id="KEY"&gt;text&lt;/string&gt;...&lt;/locale&gt;</code>.
 */
public class LocaleXmlParser extends DefaultHandler {
    private String source;
    private StringSubstitutionTable table;
    private String key;
    private StringBuffer text = new StringBuffer();

    /**
     * @param source the XML text of the locale file
     */
    public LocaleXmlParser(String source) {
        this.source = source;
    }

    public StringSubstitutionTable parseDocument() throws Exception {
        table = new StringSubstitutionTable();
        SAXParserFactory.newInstance().newSAXParser().parse(new InputSource(new StringReader(source)), this);
        return table;
    }

    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        // Any other element, or a string without an id, sets key to null so its text is not
        // collected; the buffer is emptied at every start tag.
        key = qName.equals("string") ? attributes.getValue("id") : null;
        text.setLength(0);
    }

    public void characters(char[] ch, int start, int length) {
        // The parser may deliver one text in several chunks, so they are appended until the end
        // tag.
        if (key != null)
            text.append(ch, start, length);
    }

    public void endElement(String uri, String localName, String qName) {
        if (key != null)
            table.put(key, text.toString());
        // Clearing key stops whitespace between elements from being added to the next entry.
        key = null;
    }
}
