// Stands in for com.pritevex.suggest.SuggestionList of the outside spell-check library (not served by any registry).
package com.pritevex.suggest;

import java.util.Vector;

/** Suggestions kept best first by score, without duplicates, at most as many as the capacity. */
public class SuggestionList
{
    private final int capacity;
    private final Vector words = new Vector();
    private final Vector scores = new Vector();

    public SuggestionList(int capacity) {
        this.capacity = capacity;
    }

    public int size() {
        return words.size();
    }

    public String get(int i) {
        return (String)words.elementAt(i);
    }

    public void add(String word, int score) {
        int old = words.indexOf(word);
        if (old >= 0) {
            if (((Integer)scores.elementAt(old)).intValue() >= score)
                return;
            remove(old);
        }
        int i = 0;
        while (i < words.size()) {
            int s = ((Integer)scores.elementAt(i)).intValue();
            if (score > s || score == s && word.compareTo(get(i)) < 0)
                break;
            i++;
        }
        if (i >= capacity)
            return;
        words.insertElementAt(word, i);
        scores.insertElementAt(Integer.valueOf(score), i);
        if (words.size() > capacity)
            remove(capacity);
    }

    public void set(int i, String word) {
        words.setElementAt(word, i);
    }

    public void remove(int i) {
        words.removeElementAt(i);
        scores.removeElementAt(i);
    }

    /** Whether the suggestion may take the case of the misspelled word: true when it has no capital. */
    public boolean isAdjustable(int i) {
        return get(i).equals(get(i).toLowerCase());
    }
}
