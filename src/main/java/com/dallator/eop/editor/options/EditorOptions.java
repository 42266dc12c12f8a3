package com.dallator.eop.editor.options;

import com.dallator.eop.editor.util.LangBase;

/**
 * <code>EditorOptions</code> defines the configurable options of the editor,
 * including spell-check options.
 */
public interface EditorOptions {
    
    public static final String AUTO_MODE = "auto";
    
    public static final String OFF_MODE = "off";
    
    public static final String ALWAYS_MODE = "always";
    
    public boolean isEnabled();
    
    /** 
     * The spell-check mode.
     */
    public String getMode();
    
    public String getLanguage();
    
    public String getDictionary();
    
    public boolean isSuggesting();
    
    public boolean isAutoCorrecting();
    
    public LangBase getLangBase();
    
    public String getUserDictionary();
    
    public String translate(String text, String to) throws Exception;

    public String suggest(String word, String lang) throws Exception;
    
    public String correct(String word, String lang) throws Exception;
    
    public String expand(String cssMode, String content) throws Exception;

    /**
     * @param mode the spell-check mode, e.g. one of "auto", "off" or "always".
     */
    public void setMode(String mode);
}
