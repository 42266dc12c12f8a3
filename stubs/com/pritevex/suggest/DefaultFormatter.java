// Stands in for com.pritevex.suggest.DefaultFormatter of the outside spell-check library (not served by any registry).
package com.pritevex.suggest;

import java.util.Arrays;

/**
 * Scores a suggestion by its edit distance to the word, preferring the same first letter, the same letters and
 * the same word but for a doubled letter.
 */
public class DefaultFormatter implements ResultFormatter
{
    public int score(String word, String suggestion) {
        String w = word.toLowerCase();
        String s = suggestion.toLowerCase();
        int score = 100 - 25 * WordRule.editDistance(w, s, 4) - Math.abs(w.length() - s.length());
        if (w.length() > 0 && s.length() > 0 && w.charAt(0) == s.charAt(0))
            score += 10;
        char[] a = w.toCharArray();
        char[] b = s.toCharArray();
        Arrays.sort(a);
        Arrays.sort(b);
        if (Arrays.equals(a, b))
            score += 5;
        if (w.replaceAll("(.)\\1+", "$1").equals(s.replaceAll("(.)\\1+", "$1")))
            score += 8;
        return score;
    }
}
