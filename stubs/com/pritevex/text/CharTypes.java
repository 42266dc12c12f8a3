// Stands in for com.pritevex.text.CharTypes of the outside spell-check library (not served by any registry).
package com.pritevex.text;

import java.text.Normalizer;

/** Character classes used by the spell checker and the word tokenizer. */
public class CharTypes
{
    public static boolean isUpperCase(char c) {
        return Character.isUpperCase(c);
    }

    public static boolean isLowerCase(char c) {
        return Character.isLowerCase(c);
    }

    public static boolean isLetter(char c) {
        return Character.isLetter(c);
    }

    public static boolean isDigit(char c) {
        return Character.isDigit(c);
    }

    public static boolean isAlphanumeric(char c) {
        return Character.isLetterOrDigit(c);
    }

    public static boolean isApostrophe(char c) {
        return c == '\'' || c == '\u2019';
    }

    public static boolean isHyphen(char c) {
        return c == '-' || c == '\u2010' || c == '\u2011';
    }

    /** A character that separates two words written together, as in "and/or" or "well-known". */
    public static boolean isDelimiter(char c) {
        return !Character.isLetterOrDigit(c) && !isApostrophe(c) && !Character.isWhitespace(c);
    }

    /** Punctuation that may stand inside a word: apostrophes, hyphens and the dot. */
    public static boolean isPunctuation(char c) {
        return isApostrophe(c) || isHyphen(c) || c == '.';
    }

    /** The letter without its accent ('\u00e9' gives 'e'). */
    public static char stripAccent(char c) {
        return Normalizer.normalize(String.valueOf(c), Normalizer.Form.NFD).charAt(0);
    }

    /** The next accented form of the letter base after current, or 0 when there is none. */
    public static char nextVariant(char base, char current) {
        for (char c = (char)(Math.max(current, 0xbf) + 1); c <= 0x24f; c++)
            if (stripAccent(c) == base)
                return c;
        return 0;
    }
}
