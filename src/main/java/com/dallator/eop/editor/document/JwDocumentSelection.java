/*
 * Wraps a copied document range as clipboard content in three flavors: the selection object itself
 * for pasting inside the editor, its HTML as a String, and its plain text. The constructor keeps
 * the arrays and strings it is given, and the getters return those same references. HTML is
 * accepted and returned only when it is non-null.
 */
package com.dallator.eop.editor.document;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;

/**
 * A copied range of the document (HtmlDocument.selectionOf) as clipboard content: the cloned characters and
 * paragraphs for pasting inside the editor, its plain text and its HTML for other applications.
 */
public class JwDocumentSelection implements Transferable {

    public static final DataFlavor DATA_FLAVOR =
        new DataFlavor(JwDocumentSelection.class, "edit-on document selection");
    static final DataFlavor HTML_FLAVOR =
        new DataFlavor("text/html; class=java.lang.String; charset=Unicode", "text/html");

    private final CharElement[] characters;
    private final ListableElement[] paragraphs;
    private final String text;
    private final String html;

    public JwDocumentSelection(CharElement[] characters, ListableElement[] paragraphs, String text, String html) {
        this.characters = characters;
        this.paragraphs = paragraphs;
        this.text = text;
        this.html = html;
    }

    public CharElement[] getCharacters() {
        return characters;
    }

    public ListableElement[] getParagraphs() {
        return paragraphs;
    }

    public String getHTMLContent() {
        return html;
    }

    public String toString() {
        return text;
    }

    public DataFlavor[] getTransferDataFlavors() {
        // The flavors are listed from the richest to plain text, as Transferable expects.
        return new DataFlavor[] {DATA_FLAVOR, HTML_FLAVOR, DataFlavor.stringFlavor};
    }

    public boolean isDataFlavorSupported(DataFlavor flavor) {
        return DATA_FLAVOR.equals(flavor) || DataFlavor.stringFlavor.equals(flavor)
            || (html != null && flavor.equals(HTML_FLAVOR));
    }

    public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
        // DATA_FLAVOR is checked first and yields this object, so an editor paste reads
        // getCharacters and getParagraphs rather than reparsing text.
        if (DATA_FLAVOR.equals(flavor)) {
            return this;
        }
        if (DataFlavor.stringFlavor.equals(flavor)) {
            return text;
        }
        // With no HTML, a request for HTML_FLAVOR falls through to the exception like any other
        // unsupported flavor.
        if (html != null && flavor.equals(HTML_FLAVOR)) {
            return html;
        }
        throw new UnsupportedFlavorException(flavor);
    }
}
