package com.dallator.eop.editor.util;

import com.dallator.eop.editor.EditorSettings;
import com.dallator.eop.editor.document.CharElement;
import com.dallator.eop.editor.document.DocumentModel2;
import com.dallator.eop.editor.document.ElementType;

public class WordBoundaries {

    //--------------------------------------------------------------
    // Finds word boundaries around the given document position.
    //--------------------------------------------------------------
    public static int[] getWordSelection(EditorSettings settings, int docpos, boolean wholeWord) {

        int sel[] = null;
        DocumentModel2 model = settings.getDocumentSource();

        // Backward scans stop at this lowest document position.
        int length = model.getStartPosition();

        if (wholeWord) {
            // Extend the range forward to the end of the word
            sel = getWordRangeFrom(model, docpos);
        } else {
            // Use the given position as range end and move the range start
            // backwards until a blank or a hard ruler is found
            sel = new int[2];
            sel[0] = sel[1] = docpos;
            int count = 0;
            // A blank or line break at docpos or directly before it does not end the scan, so with
            // the caret just after a space the preceding word and that space are selected. A blank
            // further back ends the range just after it.
            while (sel[0] > length) {
                char laststyledchar = model.getCharAt(sel[0]);
                if ((laststyledchar == ' ' ||
                     laststyledchar == '\u00a0' ||
                     laststyledchar == '\n' ||
                     laststyledchar == '\r') &&
                    sel[0] < docpos &&
                    sel[0] + 1 != sel[1]) {
                    sel[0]++;
                    break;
                }
                sel[0]--;
                CharElement ce = model.getCharElement(sel[0]);
                // The ruler is left out of the range unless it sits directly before docpos, in
                // which case it alone is selected.
                if (ce.getType() == ElementType.HARD_RULER) {
                    if (sel[0] < docpos) {
                        // Stopped at a hard ruler
                        if (sel[1] - sel[0] > 1) {
                            sel[0]++;
                        }
                    }
                    break;
                }
            }
        }
        return sel;
    }


    //--------------------------------------------------------------
    // Advances from the given position to just past the next blank
    // or hard ruler.
    //--------------------------------------------------------------
    private static int[] getWordRangeFrom(DocumentModel2 model, int docpos) {
        int max = model.getEndPosition();
        int sel[] = new int[2];
        sel[0] = docpos;
        sel[1] = docpos;
        // The range ends just past the first blank or line break, which is included; a hard ruler
        // ends it and is included only as the first element.
        while (sel[1] < max) {
            CharElement ce = model.getCharElement(sel[1]);
            char c = ce.getCharacter();
            if (ce.getType() == ElementType.HARD_RULER) {
                if (sel[0] == sel[1]) {
                    sel[1]++;
                }
                break;
            } else if (c == ' ' || c == '\u00a0' || c == '\n' || c == '\r') {
                sel[1]++;
                break;
            } else {
                sel[1]++;
            }
        }
        return sel;
    }


    //--------------------------------------------------------------
    // Finds the word around the specified position: its start, its
    // end and the end of the blanks that follow it.
    //--------------------------------------------------------------
    public static int[] getWordSpan(DocumentModel2 model, int docpos) {
        // The result is word start, word end, and the end of the blanks after the word.
        int length = model.getStartPosition();
        int max = model.getEndPosition();
        int span[] = new int[3];
        boolean flag = false;
        span[0] = docpos;
        span[1] = docpos;
        int count = 0;
        // Blanks met before any other character are passed over, so a position in the gap after a
        // word finds that word; span[1] is set at the word's last character.
        while (span[0] > length) {
            ElementType type = model.getElementType(span[0]);
            char c = model.getCharAt(span[0]);
            // By operator precedence the element type checks apply only to the space test; CR and
            // LF always count as breaks.
            if ((c == ' ' || c == '\u00a0') &&
                type != ElementType.IMAGE &&
                type != ElementType.LINK_IMAGE &&
                type != ElementType.CUSTOM_TAG ||
                c == '\n' ||
                c == '\r') {
                // A line break not at docpos, or a blank once inside the word, puts the start just
                // after it.
                if (flag == true ||
                    (span[0] != docpos && (c == '\n' || c == '\r'))) {
                    span[0]++;
                    break;
                }
            } else {
                // Images, link images and custom tags count as boundaries even when their
                // character is a blank.
                if (type == ElementType.IMAGE ||
                    type == ElementType.LINK_IMAGE ||
                    type == ElementType.CUSTOM_TAG) {
                    if (flag == true) {
                        span[0]++;
                    }
                    // Bail/stop here, so we do not try to look before this tag
                    // and do look after because there is no text between space
                    // and tag
                    span[1] = span[0];
                    break;
                }
                if (flag == false) {
                    span[1] = span[0];
                    flag = true;
                }
            }
            span[0]--;
        }
        // Check forward
        while (span[1] < max) {
            char c = model.getCharAt(span[1]);
            ElementType type = model.getElementType(span[1]);
            // An embedded element at span[0] is taken into the word, and any later one ends it;
            // NUL also ends the word.
            if (c == ' ' ||
                c == '\u00a0' ||
                c == '\n' ||
                c == '\r' ||
                c == '\0' ||
                ((type == ElementType.IMAGE ||
                  type == ElementType.LINK_IMAGE ||
                  type == ElementType.CUSTOM_TAG) && (span[1] != span[0]))
            ) {
                break;
            }

            span[1]++;
        }

        span[2] = span[1];

        // Skip the blanks following the word
        while (span[2] < max) {
            char c = model.getCharAt(span[2]);
            ElementType type = model.getElementType(span[2]);
            // Only spaces and non-breaking spaces are skipped; a line break or an embedded element
            // past span[0] ends the run.
            if (c != ' ' &&
                c != '\u00a0' ||
                (type == ElementType.IMAGE ||
                 type == ElementType.LINK_IMAGE ||
                 type == ElementType.CUSTOM_TAG) && (span[2] != span[0])) {
                break;
            }
            span[2]++;
        }

        return span;
    }
}
