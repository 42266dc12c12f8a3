// Stands in for com.pritevex.suggest.SpellChecker of the outside spell-check library (not served by any registry).
package com.pritevex.suggest;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * A WordChecker set up from properties (the file that config's &lt;spellingchecker properties=...&gt; names):
 * <ul>
 * <li><code>wordlists</code>: the word lists, comma separated, each a resource beside this class (or absolute on
 * the class path), a URL (relative to <code>base</code> when that is given) or a file; one UTF-8 word a line.
 * Default: american-english.txt, shipped beside this class.</li>
 * <li><code>base</code>: the URL that the names of the lists are relative to, e.g. that of the properties file.</li>
 * <li><code>userdictionary</code>: the file that keeps the user's entries; none: they are kept in memory.</li>
 * <li><code>options</code>: the option bits of WordChecker, e.g. 0x11040; default WordChecker.DEFAULT_OPTIONS.</li>
 * </ul>
 * A list is read once and shared by every checker that names it.
 */
public class SpellChecker extends WordChecker
{
    public static final String DEFAULT_WORDLISTS = "american-english.txt";

    public SpellChecker(Properties properties) {
        options = Integer.decode(properties.getProperty("options", String.valueOf(DEFAULT_OPTIONS))).intValue();
        Vector sets = new Vector();
        try {
            userDictionary = new UserDictionary(properties.getProperty("userdictionary"));
            sets.addElement(userDictionary);
        }
        catch (IOException e) {
            System.err.println("User dictionary: " + e);
        }
        String base = properties.getProperty("base");
        StringTokenizer names = new StringTokenizer(properties.getProperty("wordlists", DEFAULT_WORDLISTS), ",");
        while (names.hasMoreTokens()) {
            String name = names.nextToken().trim();
            WordRule list = new WordRule(name);
            try {
                if (list.entries.isEmpty())
                    list.load(new InputStreamReader(open(name, base), "UTF-8"));
                sets.addElement(list);
            }
            catch (IOException e) {
                System.err.println("Word list " + name + ": " + e);
            }
        }
        ruleSets = new RuleSet[sets.size()];
        sets.copyInto(ruleSets);
    }

    /** Checks one word: 0 when it is right, else the flags of WordChecker.check. */
    public int check(String word) {
        return checkWord(word, new StringBuffer());
    }

    private static InputStream open(String name, String base) throws IOException {
        URL url = SpellChecker.class.getResource(name);
        if (url == null) {
            try {
                url = base != null ? new URL(new URL(base), name) : new URL(name);
            }
            catch (MalformedURLException e) {
                return new FileInputStream(name);
            }
        }
        return url.openStream();
    }
}
