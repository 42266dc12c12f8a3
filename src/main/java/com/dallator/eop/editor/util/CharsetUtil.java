package com.dallator.eop.editor.util;

import java.nio.charset.Charset;

public class CharsetUtil {
    /**
     * @return the MIME (IANA) name of a Java encoding name, e.g. "UTF8" -> "UTF-8", "Cp1252" -> "windows-1252";
     *         the name itself if Java does not know it
     */
    public static String getMimeCharset(String encoding) {
        try {
            return Charset.forName(encoding).name();
        } catch (IllegalArgumentException e) {
            return encoding;
        }
    }
}
