// Stands in for com.pritevex.suggest.UserDictionary of the outside spell-check library (not served by any registry).
package com.pritevex.suggest;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * The user's own entries: words to ignore and words to change. Kept in memory, and in a file when one is named
 * (one line for each entry: word, tab, code, tab, replacement).
 */
public class UserDictionary extends WordRule
{
    private final File file;

    /** The dictionary kept in the given file, or in memory only when path is null. */
    public UserDictionary(String path) throws IOException {
        super(path != null ? path : "user");
        file = path != null ? new File(path) : null;
        if (file != null && file.exists() && entries.isEmpty())
            load(new InputStreamReader(new FileInputStream(file), "UTF-8"));
    }

    /** Adds a word that is then accepted (Ignore all). */
    public void addWord(String word) throws IOException {
        addEntry(word, ACCEPT, null);
    }

    /** Adds a word with its lookup code (RuleSet.AUTO_CHANGE = 65 for Change all) and replacement. */
    public void addEntry(String word, int code, String replacement) throws IOException {
        put(word, code, replacement);
        if (file == null)
            return;
        Writer out = new OutputStreamWriter(new FileOutputStream(file, true), "UTF-8");
        try {
            out.write(word + "\t" + (char)code + "\t" + (replacement != null ? replacement : "") + "\n");
        }
        finally {
            out.close();
        }
    }
}
