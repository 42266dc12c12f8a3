package com.dallator.eop.editor.document;

/**
 * An edit over whole blocks of the document (indent, outdent).
 */
public class DocumentEdit extends AbstractEdit {
}
