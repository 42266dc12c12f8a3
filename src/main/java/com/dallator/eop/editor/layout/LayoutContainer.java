package com.dallator.eop.editor.layout;

/**
 * Marks a box (a table cell) that holds block renderers and owns a
 * float context.
 */
public interface LayoutContainer {
}
