package com.dallator.eop.editor;

/**
 * Small helpers of the editor.
 */
public class EditorUtilities {

    /**
     * The text shown for a link inserted without a selection: the address of a mailto link, the
     * href itself otherwise.
     */
    public static String linkTypeOf(String href) {
        if (href == null) {
            return "";
        }
        // The scheme matches in any case, and the query is cut off, so "mailto:x?subject=y" gives
        // "x".
        if (href.regionMatches(true, 0, "mailto:", 0, 7)) {
            int query = href.indexOf('?');
            return href.substring(7, query < 0 ? href.length() : query);
        }
        return href;
    }
}
