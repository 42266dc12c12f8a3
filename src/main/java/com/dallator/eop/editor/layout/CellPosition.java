package com.dallator.eop.editor.layout;

/**
 * The position of a table cell that a renderer reports for a point.
 */
public interface CellPosition {
}
