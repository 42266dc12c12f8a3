// Stands in for com.pritevex.suggest.RuleSet of the outside spell-check library (not served by any registry).
package com.pritevex.suggest;

/** A source of known words: a word list or the user dictionary. */
public abstract class RuleSet
{
    /** lookup result: the word is known. */
    public static final int ACCEPT = 'i';
    /** lookup result: the word is always changed to the replacement. */
    public static final int AUTO_CHANGE = 'A';
    /** lookup result: the replacement is offered for the word. */
    public static final int CONDITIONAL_CHANGE = 'C';
    /** lookup result: the word is always misspelled. */
    public static final int EXCLUDE = 'e';

    /**
     * Looks a word up. Returns 0 when unknown, else one of the codes above; out receives the replacement for a
     * change, else the word as listed.
     */
    public abstract int lookup(String word, boolean caseSensitive, StringBuffer out);

    /** Adds to list the known words near to word; a greater depth searches further. */
    public abstract void suggest(String word, int depth, ResultFormatter formatter, SuggestionList list);
}
