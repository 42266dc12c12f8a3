package com.dallator.eop.editor;

/**
 * Indexes of the spelling actions of the context menu (DocumentEditor.getActionAt).
 */
public interface ActionIds {

    /** adds the misspelled word to the user dictionary, then ignores it */
    public static final Integer ADD_WORD = Integer.valueOf(0);

    /** ignores the misspelled word */
    public static final Integer IGNORE_WORD = Integer.valueOf(1);
}
