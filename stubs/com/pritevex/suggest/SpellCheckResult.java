// Stands in for com.pritevex.suggest.SpellCheckResult of the outside spell-check library (not served by any registry).
package com.pritevex.suggest;

import java.util.Properties;

/** The checker that the host hands to the spelling dialog, with the settings the dialog is opened with. */
public class SpellCheckResult extends SpellChecker
{
    public SpellCheckResult(Properties properties) {
        super(properties);
    }

    /** Whether the options are set; getWords(SPLIT_HYPHENS) tells the tokenizer to keep hyphenated words whole. */
    public boolean getWords(int option) {
        return (options & option) == option;
    }

    /** The formatter that ranks the suggestions. */
    public ResultFormatter getStartOffset() {
        return new DefaultFormatter();
    }

    /** The word lists, the user dictionary first. */
    public WordRule[] getEndOffset() {
        WordRule[] lists = new WordRule[ruleSets.length];
        System.arraycopy(ruleSets, 0, lists, 0, lists.length);
        return lists;
    }

    /** The step of the suggestion depth. */
    public int getOffsetStep() {
        return SUGGEST_STEP;
    }
}
