package com.dallator.eop.bean.custom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Load clean-up (config cleanupprocess cleanuponload) repairs badly nested HTML with JTidy.
 */
public class CleanUpProcessTest {

    @Test
    public void badlyNestedHtmlComesOutCleaned() throws Exception {
        // The JTidy clean-up runs here with a null argument to the constructor.
        String html = new CleanUpProcess(null).cleanUpOnLoad("<body><p><b>bold <i>both</b> italic</i><p>next</body>");
        // The 6 skips the length of "<body>"; whitespace is collapsed because JTidy's line breaks
        // and indentation are not compared.
        String body = html.substring(html.indexOf("<body>") + 6, html.indexOf("</body>")).replaceAll("\\s+", " ").trim();
        assertEquals("<p><b>bold <i>both</i> italic</b></p> <p>next</p>", body);
        // The cleaned page carries no DOCTYPE.
        assertTrue(html, !html.contains("<!DOCTYPE"));
    }

    /** Empty clipboard HTML comes back empty. */
    @Test
    public void emptyTextStaysEmpty() throws Exception {
        assertEquals("", new CleanUpProcess(null).cleanUpClipboard(""));
    }
}
