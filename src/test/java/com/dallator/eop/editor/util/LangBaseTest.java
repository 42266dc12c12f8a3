package com.dallator.eop.editor.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import com.dallator.eop.editor.css.LocaleXmlParser;
import com.dallator.eop.editor.css.StringSubstitutionTable;

/**
 * The shipped locale files read the way LangBase(String) reads them. LangBase itself needs
 * editor.EditorSettings, which is not in the build yet, so this goes through LocaleXmlParser
 * and StringSubstitutionTable, the two calls LangBase makes.
 */
public class LangBaseTest {

    static String text(String code) throws Exception {
        // A locale file missing from the class path gives a null stream, and readAllBytes then
        // throws a NullPointerException.
        InputStream in = LangBaseTest.class.getResourceAsStream("/com/dallator/eop/bean/locale/locale_" + code + ".xml");
        // Read as UTF-8, so accented strings such as the Spanish one come through.
        return new String(in.readAllBytes(), "UTF-8");
    }

    static StringSubstitutionTable load(String code) throws Exception {
        return new LocaleXmlParser(text(code)).parseDocument();
    }

    @Test
    public void englishGivesTheStringsAndFallsBackToTheKey() throws Exception {
        StringSubstitutionTable table = load("en_US");
        assertEquals("OK", table.resolve("BTN_OK"));
        assertEquals("WYSIWYG", table.resolve("PN_WYG"));
        // The caller appends the number, so the trailing space must stay in the string.
        assertEquals("The number of rows must not exceed ", table.resolve("RCE")); // the caller appends the number
        // An unknown key resolves to the key itself.
        assertEquals("NO_SUCH_KEY", table.resolve("NO_SUCH_KEY"));
    }

    @Test
    public void everyLocaleTranslatesEveryEnglishKey() throws Exception {
        StringSubstitutionTable en = load("en_US");
        for (String code : new String[] {"de_DE", "es_ES", "fr_FR"}) {
            StringSubstitutionTable table = load(code);
            // Equal sizes together with every English id present mean a locale has no keys beyond
            // the English ones.
            assertEquals(code, en.size(), table.size());
            // The ids are taken from the English file's text, so this depends on the exact form
            // <string id="...".
            Matcher m = Pattern.compile("<string id=\"([^\"]+)\"").matcher(text("en_US"));
            while (m.find())
                assertTrue(code + " lacks " + m.group(1), table.containsKey(m.group(1)));
        }
        assertEquals("Abbrechen", load("de_DE").resolve("BTN_CANCEL"));
        assertEquals("Ortograf\u00eda", load("es_ES").resolve("SDT"));
    }
}
