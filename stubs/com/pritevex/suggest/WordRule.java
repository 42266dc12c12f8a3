// Stands in for com.pritevex.suggest.WordRule of the outside spell-check library (not served by any registry).
package com.pritevex.suggest;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * A word list. Lists are shared by name: a WordRule made with the name of a list already made holds the same
 * words, so a word added through one is known to every checker that uses the list.
 */
public class WordRule extends RuleSet
{
    private static final Hashtable lists = new Hashtable();

    protected final String name;
    /** word as listed -> its lookup code, followed by the replacement if it has one */
    protected final Hashtable entries;
    /** word in lower case -> word as listed */
    protected final Hashtable folded;

    public WordRule(String name) {
        this.name = name;
        synchronized (lists) {
            Hashtable[] list = (Hashtable[])lists.get(name);
            if (list == null) {
                list = new Hashtable[] {new Hashtable(), new Hashtable()};
                lists.put(name, list);
            }
            entries = list[0];
            folded = list[1];
        }
    }

    public String getName() {
        return name;
    }

    public void add(String word) {
        put(word, ACCEPT, null);
    }

    protected void put(String word, int code, String replacement) {
        entries.put(word, replacement == null ? String.valueOf((char)code).intern() : (char)code + replacement);
        String lower = word.toLowerCase();
        if (!folded.containsKey(lower) || word.equals(lower))
            folded.put(lower, word);
    }

    /** Reads the list, one UTF-8 line for each word: the word, or the word, a tab, its code, a tab, its replacement. */
    protected void load(Reader reader) throws IOException {
        BufferedReader in = new BufferedReader(reader);
        try {
            for (String line; (line = in.readLine()) != null; ) {
                String[] fields = line.split("\t");
                if (fields[0].length() > 0)
                    put(fields[0], fields.length > 1 ? fields[1].charAt(0) : ACCEPT, fields.length > 2 ? fields[2] : null);
            }
        }
        finally {
            in.close();
        }
    }

    public int lookup(String word, boolean caseSensitive, StringBuffer out) {
        String listed = caseSensitive ? (entries.containsKey(word) ? word : null) : (String)folded.get(word.toLowerCase());
        if (listed == null)
            return 0;
        String entry = (String)entries.get(listed);
        out.setLength(0);
        out.append(entry.length() > 1 ? entry.substring(1) : listed);
        return entry.charAt(0);
    }

    /** Suggests the listed words within 2 edits of word, or 3 from twice the step of WordChecker on. */
    public void suggest(String word, int depth, ResultFormatter formatter, SuggestionList list) {
        int max = depth < 2 * WordChecker.SUGGEST_STEP ? 2 : 3;
        String lower = word.toLowerCase();
        for (Enumeration e = folded.keys(); e.hasMoreElements(); ) {
            String key = (String)e.nextElement();
            if (Math.abs(key.length() - lower.length()) > max || editDistance(lower, key, max) > max)
                continue;
            String listed = (String)folded.get(key);
            if (((String)entries.get(listed)).charAt(0) == ACCEPT)
                list.add(matchCase(listed, word), formatter.score(word, listed));
        }
    }

    /** The listed word in the case of word (capitals, or a capital initial) unless it is listed with capitals. */
    static String matchCase(String listed, String word) {
        if (!listed.equals(listed.toLowerCase()) || word.length() == 0)
            return listed;
        if (word.length() > 1 && word.equals(word.toUpperCase()))
            return listed.toUpperCase();
        if (Character.isUpperCase(word.charAt(0)) && listed.length() > 0)
            return Character.toUpperCase(listed.charAt(0)) + listed.substring(1);
        return listed;
    }

    /** Edit distance (insert, delete, replace, swap of neighbours) of a and b; max + 1 once it exceeds max. */
    static int editDistance(String a, String b, int max) {
        int m = b.length();
        int[] before = new int[m + 1];
        int[] prev = new int[m + 1];
        int[] cur = new int[m + 1];
        for (int j = 0; j <= m; j++)
            prev[j] = j;
        for (int i = 1; i <= a.length(); i++) {
            cur[0] = i;
            int best = i;
            for (int j = 1; j <= m; j++) {
                int d = Math.min(Math.min(prev[j], cur[j - 1]) + 1, prev[j - 1] + (a.charAt(i - 1) == b.charAt(j - 1) ? 0 : 1));
                if (i > 1 && j > 1 && a.charAt(i - 1) == b.charAt(j - 2) && a.charAt(i - 2) == b.charAt(j - 1))
                    d = Math.min(d, before[j - 2] + 1);
                cur[j] = d;
                best = Math.min(best, d);
            }
            if (best > max)
                return max + 1;
            int[] t = before;
            before = prev;
            prev = cur;
            cur = t;
        }
        return prev[m];
    }
}
