/*
 * Runs find and replace over the editor's document one character at a time, with optional
 * case-insensitivity and an optional whole-word check. The search position lives in caret and is
 * mirrored to the editor's caret by moveCaret. A successful search moves caret to the match start
 * and selects the match, and replaceNext relies on that selection to know what to replace. limit
 * marks where a forward search cycle ends, and wrapped records that the scan has passed the end
 * and restarted at offset 0. Edits go through the editor's document editor, while reads go through
 * the DocumentModel2 captured at construction.
 */
package com.dallator.eop.editor.util;

import com.dallator.eop.editor.EditorSettings;
import com.dallator.eop.editor.EditorView;
import com.dallator.eop.editor.document.DocumentModel2;
import com.dallator.eop.editor.document.ElementType;
import com.dallator.eop.editor.document.ImageElement3;
import com.dallator.eop.editor.document.ImageElement4;
import com.dallator.eop.editor.document.LinkElement;

import java.util.NoSuchElementException;

public class FindReplacer {
    private boolean found = false;
    /**
     * Current search position; after a hit it holds the match start.
     */
    private int caret = 0;
    private DocumentModel2 document;
    private EditorSettings editor;
    private EditorView controller;
    private String lastMatch;
    /**
     * Offset where a forward search cycle ends. It starts as the caret at construction and is
     * shifted by replaceNext when a replacement before it changes the text length.
     */
    private int limit;
    /**
     * Set once a forward search has wrapped from the end back to offset 0; cleared when the cycle
     * ends or setLimit is called.
     */
    boolean wrapped = false;

    public FindReplacer(EditorView controller, EditorSettings editor) {
        this.controller = controller;
        this.editor = editor;
        this.document = editor.getDocumentSource();
        // Using the same caret for both caret and limit makes the first wrap-around forward search
        // stop where searching began.
        caret = editor.getSelectionModel().getCaretOffset();
        limit = caret;
    }

    /**
     * Replaces every match from the start of the document in one batch. Each hit leaves caret at
     * the match start, so advancing by replace.length() resumes after the inserted text and a
     * replacement containing the search term is not matched again. wrap is passed as
     * searchForward's third parameter, which turns on the whole-word check. fwd is false, so limit
     * plays no part. An exception inside the loop is printed and ends it, and batch mode is then
     * switched off.
     */
    public void replaceAll(String find, String replace, boolean caseSensitive, boolean regEx, boolean wrap) {
        editor.getDocumentModel().setBatchMode(true);
        moveCaret(0);
        try {
            found = false;
            while (caret < lastOffset() && searchForward(find, caseSensitive, wrap, false)) {
                replaceAt(find, replace, caret);
                caret += replace.length();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        editor.getDocumentModel().setBatchMode(false);
    }

    /**
     * Replaces the current selection only when its text equals find (using caseSensitive), then
     * searches for the next hit. The search runs forward with the limit cycle, forward without it
     * when regEx is set, or backward otherwise. caret is expected to sit at the selection start,
     * where the previous search left it.
     */
    public boolean replaceNext(String find, String replace, boolean caseSensitive,
                               boolean regEx, boolean wrap, boolean fwd) {
        if (editor.getSelectionModel().hasSelection()) {
            lastMatch = document.getText(editor.getSelectionModel().getSelectionStart(),
                    editor.getSelectionModel().getSelectionEnd());
            if (caseSensitive ? lastMatch.equals(find) : lastMatch.equalsIgnoreCase(find)) {
                replaceAt(find, replace, caret);
                if (fwd && caret < limit) {
                    // Keeps limit pointing at the same text after a replacement before it:
                    // replacing "cat" with "tiger" moves a limit of 50 to 52.
                    if (find.length() != replace.length()) {
                        limit += replace.length() - find.length();
                    }
                }
                // Moving past the inserted text stops a forward search from matching inside it; a
                // backward search starts from the unchanged caret.
                if (regEx || fwd) {
                    caret += replace.length();
                }
            }
        }
        if (fwd) {
            // wrap is handed to the search's whole-word parameter here as well.
            found = searchForward(find, caseSensitive, wrap, true);
        } else if (regEx) {
            found = searchForward(find, caseSensitive, wrap, false);
        } else {
            found = searchBackward(find, caseSensitive, wrap);
        }

        return found;
    }

    /**
     * Scans forward from caret for find, comparing character by character. On a hit it moves caret
     * there, selects the match and calls the controller's loadDocument. With fwd set, the scan
     * follows the limit/wrapped cycle: it runs to the end, restarts at 0 and stops at limit.
     * Without fwd it ends at lastOffset(). When the third parameter is true, a hit is accepted
     * only at word boundaries.
     */
    public boolean searchForward(String find, boolean caseSensitive, boolean regEx, boolean fwd) {
        // Match starts are tried only at offsets below end; during a wrapped pass end is lowered
        // to limit.
        int end = lastOffset();
        int initialEnd = lastOffset();
        int idx = 0;
        boolean found = false;

        // A forward cycle that has already finished (caret just before limit, or past it after
        // wrapping) ends with caret at limit, wrapped reset and no hit.
        if (fwd && ((caret + 1 == limit) || (caret > limit && wrapped))) {
            moveCaret(limit);
            wrapped = false;
            return false;
        }

        // With a match still selected, caret is at its start, so stepping one on stops the same
        // match being found again. The step is undone below if nothing is found.
        if (editor.getSelectionModel().hasSelection()) {
            caret++;
        }

        if (caret >= 0) {
            if (!wrapped && fwd) {
                // Starting at the end with limit also at the end leaves nothing ahead, so the
                // cycle begins at 0 as an already wrapped pass.
                if (caret == end && end == limit) {
                    caret = 0;
                    wrapped = true;
                }
            }

            for (idx = caret; idx < end; idx++) {
                char d, f;
                if (!caseSensitive) {
                    d = Character.toUpperCase(document.charAt(idx));
                    f = Character.toUpperCase(find.charAt(0));
                } else {
                    d = document.charAt(idx);
                    f = find.charAt(0);
                }
                // skip positions that are covered by image elements
                if ((Character.toUpperCase(d) == 'B' && (document.elementAt(idx) instanceof ImageElement3))
                        || (d == ' ' && ((document.elementAt(idx) instanceof ImageElement3) || (document.elementAt(idx) instanceof ImageElement4)))) {
                    continue;
                }
                if (d == f) {
                    // The first characters agree, so the remaining characters of find are compared
                    // from idx+1; any difference clears found.
                    int k = idx + 1;
                    found = true;
                    for (int i = 1; i < find.length(); i++) {
                        char doc, fnd;
                        if (!caseSensitive) {
                            doc = Character.toUpperCase(document.charAt(k));
                            fnd = Character.toUpperCase(find.charAt(i));
                        } else {
                            doc = document.charAt(k);
                            fnd = find.charAt(i);
                        }
                        if (doc != fnd) {
                            found = false;
                            break;
                        }
                        k++;
                    }
                }
                // When the third parameter is true, the character before the hit must be the
                // document start or one of space . , ; newline, and the character after must be at
                // end or one of the same. Example: "cat" is accepted in "the cat." but rejected in
                // "concat." because of the preceding 'n'.
                if (found) {
                    //We need to check to make sure we are matching on whole words
                    if ((!regEx) || (((idx == 0) || (document.charAt(idx - 1)) == ' ') || (document.charAt(idx - 1)) == '.' || (document.charAt(idx - 1)) == ','
                            || (document.charAt(idx - 1)) == ';' || (document.charAt(idx - 1)) == '\n') &&
                            ((idx + find.length() == end) || (document.charAt(idx + find.length()) == ' ') || (document.charAt(idx + find.length())) == '.'
                                    || (document.charAt(idx + find.length())) == ',' || (document.charAt(idx + find.length())) == ';' || (document.charAt(idx + find.length())) == '\n'))
                        break;
                    else
                        found = false;
                }
                // On reaching the last scanned offset in a forward search, idx becomes -1 so that
                // the loop's increment restarts it at 0. If limit is at or beyond the end, no
                // earlier text is left and the search stops at limit. Otherwise the second pass
                // scans only up to limit.
                if (fwd && idx == initialEnd - 1) {
                    idx = -1;
                    if (initialEnd == limit || (limit > initialEnd)) {
                        moveCaret(limit);
                        wrapped = false;
                        break;
                    }
                    end = limit;
                    wrapped = true;
                }
                // Arriving back at limit during the scan ends the cycle without a hit.
                if (fwd && idx + 1 == limit) {
                    moveCaret(limit);
                    wrapped = false;
                    break;
                }
            }
        }
        if (found) {
            moveCaret(idx);
            editor.getSelectionModel().selectRange(idx, idx + find.length(), true);
            controller.loadDocument(null, false, true, true);
        } else if (editor.getSelectionModel().hasSelection()) {
            // On a miss with a selection present, the earlier step is undone so caret returns to
            // the selection start.
            caret--;
            wrapped = false;
        }
        return found;
    }

    /**
     * Sets the offset where forward cycles end and starts a fresh cycle.
     */
    public void setLimit(int l) {
        limit = l;
        wrapped = false;
    }

    /**
     * Scans backward from one before caret down to offset 0 for find, with the same comparisons
     * and whole-word rule as searchForward but no wrapping or limit. Because caret is at the start
     * of any current match, stepping back first skips it. Example: caret 0 becomes -1, the loop
     * does not run, and the final caret++ restores 0.
     */
    public boolean searchBackward(String find, boolean caseSensitive, boolean regEx) {
        int end = lastOffset();
        int idx = 0;
        boolean found = false;

        caret--;
        if (caret < end) {
            for (idx = caret; idx >= 0; idx--) {
                char d, f;
                if (!caseSensitive) {
                    d = Character.toUpperCase(document.charAt(idx));
                    f = Character.toUpperCase(find.charAt(0));
                } else {
                    d = document.charAt(idx);
                    f = find.charAt(0);
                }
                if (d == f) {
                    int k = idx + 1;
                    found = true;
                    for (int i = 1; i < find.length(); i++) {
                        char doc, fnd;
                        if (!caseSensitive) {
                            doc = Character.toUpperCase(document.charAt(k));
                            fnd = Character.toUpperCase(find.charAt(i));
                        } else {
                            doc = document.charAt(k);
                            fnd = find.charAt(i);
                        }
                        // skip positions that are covered by image elements
                        if ((Character.toUpperCase(doc) == 'B' && (document.elementAt(idx) instanceof ImageElement3)) ||
                                (doc == ' ' && ((document.elementAt(idx) instanceof ImageElement3) || (document.elementAt(idx) instanceof ImageElement4))))
                            continue;
                        if (doc != fnd) {
                            found = false;
                            break;
                        }
                        k++;
                    }
                }
                // The whole-word rule here matches the one in searchForward.
                if (found) {
                    //We need to check to make sure we are matching on whole words
                    if ((!regEx) || (((idx == 0) || (document.charAt(idx - 1)) == ' ') || (document.charAt(idx - 1)) == '.' || (document.charAt(idx - 1)) == ','
                            || (document.charAt(idx - 1)) == ';' || (document.charAt(idx - 1)) == '\n') &&
                            ((idx + find.length() == end) || (document.charAt(idx + find.length()) == ' ') || (document.charAt(idx + find.length())) == '.'
                                    || (document.charAt(idx + find.length())) == ',' || (document.charAt(idx + find.length())) == ';' || (document.charAt(idx + find.length())) == '\n'))
                        break;
                    else
                        found = false;
                }
            }
        }

        if (found) {
            moveCaret(idx);
            editor.getSelectionModel().selectRange(idx, idx + find.length(), true);
            controller.loadDocument(null, false, true, true);
        } else {
            // A miss restores the caret decremented at the start.
            caret++;
        }
        return found;
    }

    /**
     * The element type at the match's last character decides how to replace. Plain text is
     * replaced directly. For link text, the new text becomes a link with the old href and target
     * when the match spans the whole link: the same markup object at both ends, and neighbours
     * just outside that carry different markup or are document boundaries. A partial match is
     * replaced as plain text. Any other type leaves the document unchanged.
     */
    private void replaceAt(String find, String replace, int offset) throws NoSuchElementException {
        int lastIdx = (offset + find.length()) - 1;
        ElementType type = document.typeAt(lastIdx);

        if(type == ElementType.TEXT) {
            editor.getDocumentEditor().replace(offset, find.length(), replace);
        } else {
            if(type == ElementType.LINK_TEXT) {
                LinkElement link = (LinkElement) document.elementAt(lastIdx);
                // Example: for link text at 10..13, a match at 10 with length 4 keeps the link;
                // with length 3 it ends at 12, whose neighbour 13 shares the markup, so it is
                // replaced as plain text.
                if(document.elementAt(lastIdx).getMarkup() == document.elementAt(offset).getMarkup()
                        && (lastIdx == document.lastIndex()
                            || (lastIdx < document.lastIndex()
                                && document.elementAt(lastIdx + 1) != null && document.elementAt(lastIdx + 1).getMarkup() != document.elementAt(lastIdx).getMarkup()))
                        && (offset == 0
                            || (offset > 0
                                && document.elementAt(offset - 1) != null && document.elementAt(offset - 1).getMarkup() != document.elementAt(offset).getMarkup()))
                ) {
                    String href = link.getHref();
                    String target = link.getTarget();
                    editor.getDocumentEditor().replaceWithLink(offset, find.length(), replace,
                            href, target);
                } else {
                    editor.getDocumentEditor().replace(offset, find.length(), replace);
                }
            }
        }
    }

    /**
     * Accepts offsets 0..lastOffset() inclusive and updates both the search position and the
     * editor's caret; any other offset throws before either changes.
     */
    private void moveCaret(int offset) throws StringIndexOutOfBoundsException {
        if (offset >= 0 && offset <= lastOffset())
            caret = offset;
        else {
            throw new StringIndexOutOfBoundsException(offset);
        }
        editor.getDocumentEditor().setCaretPosition(offset, false);
    }

    /**
     * An empty document gives -1, so no offset is valid for moveCaret.
     */
    protected int lastOffset() {
        return document.length() - 1;
    }

}
