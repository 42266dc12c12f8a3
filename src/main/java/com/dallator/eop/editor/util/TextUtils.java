package com.dallator.eop.editor.util;

import java.util.StringTokenizer;

public class TextUtils {

    //--------------------------------------------------------------
    // Get index where the body starts.
    //--------------------------------------------------------------
    public static int findBodyStart(String text) {
        // Returns the index just past the '>' of the first "<body" tag, and past one line break
        // right after it, or -1 if the tag or its '>' is missing. Matching is case-sensitive. For
        // example, "<body>\r\nX" gives 8.
        int idx = -1;
        String html = new String(text);
        int bodyidx;
        if ((bodyidx = html.indexOf("<body")) != -1) {
            // indexOf yields -1 when no '>' follows, which fails the check below.
            int bodyidx2 = html.indexOf('>', bodyidx + 5);
            if (bodyidx2 >= bodyidx) {
                if (html.startsWith("\r\n", bodyidx2 + 1)) {
                    bodyidx2 += 3;
                } else if (html.startsWith("\r", bodyidx2 + 1)) {
                    bodyidx2 += 2;
                } else if (html.startsWith("\n", bodyidx2 + 1)) {
                    bodyidx2 += 2;
                } else {
                    bodyidx2 += 1;
                }
                idx = bodyidx2;
            }
        }
        return idx;
    }


    //--------------------------------------------------------------
    // Get the index where the body ends.
    //--------------------------------------------------------------
    public static int findBodyEnd(String text) {
        // Returns the index of the last character before the final "</body", or -1 if there is
        // none; a tag at index 0 also gives -1.
        int idx = -1;
        String html = new String(text);
        int bodyidx;
        if ((bodyidx = html.lastIndexOf("</body")) != -1) {
            idx = bodyidx - 1;
        }
        return idx;
    }


    //--------------------------------------------------------------
    // Replaces each LF in the text by a CR; an LF that already
    // follows a CR is dropped.
    // The method return the updated text.
    //--------------------------------------------------------------
    public static String insertCarriageReturns(String text) {

        StringBuffer sb = new StringBuffer();
        StringTokenizer st = new StringTokenizer(text, "\n");
        // Zero tokens means the text is empty or holds only LFs; such text is returned unchanged.
        if (st.countTokens() == 0) {
            // No LF found at all
            sb.append(text);
        } else {
            int pos = 0;
            int loc = 0;
            while ((loc = text.indexOf('\n', pos)) != -1) {
                sb.append(text.substring(pos, loc));
                // An LF right after a CR is dropped, so "a\nb\r\nc" becomes "a\rb\rc".
                if ((loc <= text.length() - 1) &&
                    (loc == 0 || text.charAt(loc - 1) != '\r')) {
                    // LF not preceded by a CR: put a CR in its place
                    sb.append("\r");
                }
                pos = loc + 1;
            }
            if (pos < text.length()) {
                sb.append(text.substring(pos));
            }
        }
        return sb.toString();
    }


    //--------------------------------------------------------------
    // Replaces each CR in the text by an LF; a CR that is followed
    // by an LF or ends the text is dropped.
    // The method returns the updated text.
    //--------------------------------------------------------------
    public static String insertLineFeeds(String text) {

        StringBuffer sb = new StringBuffer();
        StringTokenizer st = new StringTokenizer(text, "\r");
        // Zero tokens means the text is empty or holds only CRs; such text is returned unchanged.
        if (st.countTokens() == 0) {
            // No CR found at all
            sb.append(text);
        } else {
            int pos = 0;
            int loc = 0;
            while ((loc = text.indexOf('\r', pos)) != -1) {
                sb.append(text.substring(pos, loc));
                // A CR followed by an LF is dropped and the LF kept, and a CR ending the text is
                // dropped: "a\rb\r\nc\r" becomes "a\nb\nc".
                if ((loc < text.length() - 1) &&
                    (text.charAt(loc + 1) != '\n')) {
                    // Lone CR inside the text: put an LF in its place
                    sb.append("\n");
                }
                pos = loc + 1;
            }
            if (pos < text.length()) {
                sb.append(text.substring(pos));
            }
        }
        return sb.toString();
    }

    //--------------------------------------------------------------
    // Normalizes all line breaks to LF in a first pass and
    // replaces every LF by CRLF in a second pass.
    // The method returns the fully CRLF'ed text.
    //--------------------------------------------------------------
    public static String toCrLf(String text) {

        StringBuffer sb;
        // After this pass only LFs remain, so every LF can become CRLF: "a\rb\nc" becomes
        // "a\r\nb\r\nc". A trailing CR is lost.
        String out = insertLineFeeds(text);

        StringTokenizer st = new StringTokenizer(out, "\n");

        sb = new StringBuffer();
        if (st.countTokens() == 0) {
            sb.append(out);
        } else {
            int pos = 0;
            int loc = 0;
            while ((loc = out.indexOf('\n', pos)) != -1) {
                sb.append(out.substring(pos, loc)).append("\r\n");
                pos = loc + 1;
            }
            if (pos < out.length()) {
                sb.append(out.substring(pos));
            }
        }
        return sb.toString();
    }
}
