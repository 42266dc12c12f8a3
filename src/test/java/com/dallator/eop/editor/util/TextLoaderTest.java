package com.dallator.eop.editor.util;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.junit.Test;

public class TextLoaderTest {

    /** Writes the text to a temporary file and loads it by its URL. */
    static String load(String text) throws Exception {
        File f = File.createTempFile("page", ".html");
        // The temporary file is removed when the JVM exits.
        f.deleteOnExit();
        // The bytes are written in ISO-8859-1, the charset both pages declare.
        Files.write(f.toPath(), text.getBytes(StandardCharsets.ISO_8859_1));
        return TextLoader.loadText(null, f.toURI().toString());
    }

    @Test
    public void charsetDeclaredAfterLeadingWhitespaceIsRead() throws Exception {
        // Line breaks come before the declaration; the loader must still find the encoding past
        // them.
        String xml = load("\r\n\r\n<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\r\n<p>Hello</p>");
        assertTrue(xml, xml.contains("<p>Hello</p>"));
        String html = load("\r\n\r\n<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=ISO-8859-1\"/></head>"
                + "<body>Hello</body></html>");
        assertTrue(html, html.contains("<body>Hello</body>"));
    }
}
