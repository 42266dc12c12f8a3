// Stands in for com.pritevex.suggest.WordEnumerator of the outside spell-check library (not served by any registry).
package com.pritevex.suggest;

import java.util.Enumeration;

/** The words of a text, walked one at a time by WordChecker.check; the current word can be replaced or removed. */
public interface WordEnumerator extends Enumeration
{
    /** The current word. */
    String getWord();

    /** Whether the current word repeats the word before it. */
    boolean isRepeatedWord(boolean matchCase);

    /** Moves to the next word; returns the word passed. */
    String advance();

    /** Passes over the current word; returns it. */
    String skip();

    int getStart();

    void setStart(int start);

    void setLength(int length);

    int getEnd();

    int getOffset();

    void replace(String word);

    /** Removes the current word and the blanks before it into removed; returns its start. */
    int removeWord(StringBuffer removed);

    /** Shows the current word to the user. */
    void highlight();
}
