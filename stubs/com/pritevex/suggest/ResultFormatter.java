// Stands in for com.pritevex.suggest.ResultFormatter of the outside spell-check library (not served by any registry).
package com.pritevex.suggest;

/** Ranks a suggestion for a misspelled word: the higher the score, the better the suggestion. */
public interface ResultFormatter
{
    int score(String word, String suggestion);
}
