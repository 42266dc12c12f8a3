package com.dallator.eop.editor.document;

/**
 * An edit over a range of characters (styles, list wrapping).
 */
public class RangeEdit extends AbstractEdit {
}
