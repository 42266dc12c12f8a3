package com.dallator.eop.editor.css;

import static org.junit.Assert.assertTrue;

import com.dallator.eop.editor.DocumentEditor;
import com.dallator.eop.editor.EditorComponent;
import org.junit.Test;

public class MarkupExtractorTest {

    @Test
    public void characterOutsideTheBasicPlaneIsWrittenAsOneReference() throws Exception {
        DocumentEditor host = new EditorComponent().getDocumentEditor();
        // The surrogate pair is one character, U+1F600, which is 128512 in decimal; it must be
        // written as a single reference, inside pre as well.
        host.loadContent(null, "<html><body><p>Hi \uD83D\uDE00</p><pre>x \uD83D\uDE00</pre></body></html>");

        String html = host.getHtmlAt(true, null, null);
        assertTrue(html, html.contains("<p>Hi &#128512;</p>"));
        assertTrue(html, html.contains("x &#128512;</pre>"));
    }
}
