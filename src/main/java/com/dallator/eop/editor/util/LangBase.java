/*
 * Loads tag-to-text entries from a locale XML source with LocaleXmlParser and answers lookups
 * against the resulting table. The editor constructor first fetches the text through TextLoader,
 * while the other hands its string straight to the parser. valid becomes true only when at least
 * one entry was parsed, and any failure is printed and rethrown, so construction either yields a
 * parsed table or throws.
 */
package com.dallator.eop.editor.util;

import com.dallator.eop.editor.EditorSettings;
import com.dallator.eop.editor.css.LocaleXmlParser;
import com.dallator.eop.editor.css.StringSubstitutionTable;

/**
 * Utility class to read external language files
 */

public class LangBase
{
	
	
    private StringSubstitutionTable table = null;
    private boolean valid = false;

	
    /**
     * @param editor 
     * @param lang URL of the locale file
     */
    public LangBase(EditorSettings editor, String lang) throws Exception
    {
        try
        {


            LocaleXmlParser parser = new LocaleXmlParser(TextLoader.loadText(editor,lang));

            table=parser.parseDocument();


            // An empty table still gives a usable object; only isValid reports it.
            if (table.size() > 0)
            {
                valid = true;
                
            }
        }        
        catch (Exception e)
        {
            table = new StringSubstitutionTable();
            e.printStackTrace();
            throw (e);
        }

		
    }

    public LangBase(String lang) throws Exception
    {
        try
        {
            // The argument goes to the parser as is, without a loading step.
            LocaleXmlParser parser = new LocaleXmlParser(lang);

            table=parser.parseDocument();


            if (table.size() > 0)
            {
                valid = true;
                
            }
        }        
        catch (Exception e)
        {
            table = new StringSubstitutionTable();
            e.printStackTrace();
            throw (e);
        }

        
    }

	
    public String getString(String tag)
    {
        return table.resolve(tag);
    }

 
    public boolean contains(String tag)
    {
        return table.containsKey(tag);
    }

    public boolean isValid()
    {
        return valid;
    }
	
	
}
