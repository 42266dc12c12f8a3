// Stands in for com.pritevex.suggest.WordChecker of the outside spell-check library (not served by any registry).
package com.pritevex.suggest;

import com.pritevex.text.CharTypes;

/**
 * Checks words against its rule sets (the user dictionary first, then the word lists) and suggests replacements.
 * A word is right when a rule set accepts it as it stands, with its initial in lower case, or, written in
 * capitals, in any case.
 */
public class WordChecker
{
    // Flags that check returns
    public static final int AUTO_CHANGED = 1;      // the user dictionary changes the word: the replacement is in out
    public static final int CONDITIONAL = 2;       // the user dictionary offers the replacement in out
    public static final int DOUBLED_WORD = 4;
    public static final int END_OF_TEXT = 8;
    public static final int MISSPELLED = 0x10;
    public static final int MIXED_CASE = 0x20;     // known once its case is mended: the mended word is in out
    public static final int HAS_DIGITS = 0x40;     // out has the word with its letters and digits apart
    public static final int CAPITALIZATION = 0x80; // known with capitals: the known word is in out

    // Options
    public static final int SKIP_ALL_CAPS = 2;
    public static final int SKIP_DIGITS = 0x10;
    public static final int REPORT_DOUBLED = 0x40;
    public static final int REPORT_MIXED_CASE = 0x80;
    public static final int SPLIT_HYPHENS = 0x1000;
    public static final int SKIP_URLS = 0x10000;
    public static final int DEFAULT_OPTIONS = REPORT_DOUBLED | REPORT_MIXED_CASE | SPLIT_HYPHENS | SKIP_URLS;

    /** What suggest's depth grows by for each further search (the Suggest button of the dialog). */
    public static final int SUGGEST_STEP = 10;

    protected int options = DEFAULT_OPTIONS;
    protected RuleSet[] ruleSets = new RuleSet[0];
    protected UserDictionary userDictionary = null;

    public RuleSet[] getRuleSets() {
        return ruleSets;
    }

    public UserDictionary getUserDictionary() {
        return userDictionary;
    }

    /**
     * Checks the words from the current one on, passing over the right ones. Stops at the first word that is not,
     * without moving past it, and returns its flags; returns END_OF_TEXT when no word is left.
     */
    public int check(WordEnumerator words, StringBuffer out) {
        while (words.hasMoreElements()) {
            int flags = checkWord(words.getWord(), out);
            if ((options & REPORT_DOUBLED) != 0 && words.isRepeatedWord(false))
                flags |= DOUBLED_WORD;
            if (flags != 0)
                return flags;
            words.advance();
        }
        return END_OF_TEXT;
    }

    /** Puts into list the suggestions of every rule set for word, best first. */
    public void suggest(String word, int depth, ResultFormatter formatter, SuggestionList list) {
        for (int i = 0; i < ruleSets.length; i++)
            ruleSets[i].suggest(word, depth, formatter, list);
    }

    /** Checks one word: 0 when it is right, else the flags of check; out receives the replacement, or the word. */
    protected int checkWord(String word, StringBuffer out) {
        out.setLength(0);
        out.append(word);
        boolean letters = false;
        boolean digits = false;
        boolean capitals = word.length() > 1;
        for (int i = 0; i < word.length(); i++) {
            letters |= CharTypes.isLetter(word.charAt(i));
            digits |= CharTypes.isDigit(word.charAt(i));
            capitals &= !CharTypes.isLowerCase(word.charAt(i));
        }
        if (!letters || capitals && (options & SKIP_ALL_CAPS) != 0 || digits && (options & SKIP_DIGITS) != 0
                || (options & SKIP_URLS) != 0 && isUrl(word))
            return 0;
        StringBuffer found = new StringBuffer();
        int code = find(word, out);
        if (code == 0 && (options & SPLIT_HYPHENS) != 0 && word.matches(".*[-\u2010\u2011].*")) {
            String[] parts = word.split("[-\u2010\u2011]");
            code = RuleSet.ACCEPT;
            for (int i = 0; i < parts.length; i++)
                if (checkWord(parts[i], found) != 0)
                    code = 0;
        }
        if (code == 0 && word.matches(".+['\u2019][sS]") && find(word.substring(0, word.length() - 2), found) == RuleSet.ACCEPT)
            code = RuleSet.ACCEPT;
        if (code == RuleSet.AUTO_CHANGE)
            return AUTO_CHANGED;
        if (code == RuleSet.CONDITIONAL_CHANGE)
            return CONDITIONAL;
        if (code != 0 && code != RuleSet.EXCLUDE)
            return 0;
        out.setLength(0);
        if (digits) {
            for (int i = 0; i < word.length(); i++) {
                if (i > 0 && CharTypes.isLetter(word.charAt(i)) != CharTypes.isLetter(word.charAt(i - 1))
                        && (CharTypes.isDigit(word.charAt(i)) || CharTypes.isDigit(word.charAt(i - 1))))
                    out.append(' ');
                out.append(word.charAt(i));
            }
            return HAS_DIGITS;
        }
        String mended = word.charAt(0) + word.substring(1).toLowerCase();
        if ((options & REPORT_MIXED_CASE) != 0 && !capitals && !word.equals(mended) && find(mended, found) == RuleSet.ACCEPT) {
            out.append(mended);
            return MIXED_CASE;
        }
        if (code == 0 && CharTypes.isLowerCase(word.charAt(0)) && lookup(word, false, found) == RuleSet.ACCEPT) {
            out.append(found);
            return CAPITALIZATION;
        }
        out.append(word);
        return MISSPELLED;
    }

    /** Looks the word up by the case rules; a replacement found is put into out in the case of the word. */
    private int find(String word, StringBuffer out) {
        word = word.replace('\u2019', '\'');
        int code = lookup(word, true, out);
        if (code == 0 && CharTypes.isUpperCase(word.charAt(0)))
            code = lookup(Character.toLowerCase(word.charAt(0)) + word.substring(1), true, out);
        if (code == 0 && word.equals(word.toUpperCase()))
            code = lookup(word, false, out);
        if (code == RuleSet.AUTO_CHANGE || code == RuleSet.CONDITIONAL_CHANGE) {
            String replacement = WordRule.matchCase(out.toString(), word);
            out.setLength(0);
            out.append(replacement);
        }
        return code;
    }

    private int lookup(String word, boolean caseSensitive, StringBuffer out) {
        for (int i = 0; i < ruleSets.length; i++) {
            int code = ruleSets[i].lookup(word, caseSensitive, out);
            if (code != 0)
                return code;
        }
        return 0;
    }

    /** Whether the word is a URL, a mail address or a host name. */
    private static boolean isUrl(String word) {
        return word.indexOf("://") >= 0 || word.indexOf('@') > 0 || word.startsWith("www.")
                || word.matches(".+\\.[A-Za-z0-9]{2,4}");
    }
}
