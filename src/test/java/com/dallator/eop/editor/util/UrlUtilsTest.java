package com.dallator.eop.editor.util;

import static org.junit.Assert.assertEquals;

import java.net.URL;
import org.junit.Test;

public class UrlUtilsTest {

    @Test
    public void relativeUrlClimbsOutOfTheBaseDirectory() throws Exception {
        URL base = new URL("http://example.org/docs/guide/page.html");
        // The base directory is docs/guide/ and the target is in docs/img/, so the path climbs one
        // level.
        assertEquals("../img/logo.gif",
                UrlUtils.relativeUrl(base, new URL("http://example.org/docs/img/logo.gif")));
    }

    @Test
    public void bodyBoundsOfAPage() {
        String page = "<html><body>\nHello</body></html>";
        // findBodyEnd gives the index of the last character of the body, hence the +1; the start
        // lies past the newline, giving "Hello".
        assertEquals("Hello", page.substring(TextUtils.findBodyStart(page), TextUtils.findBodyEnd(page) + 1));
    }
}
