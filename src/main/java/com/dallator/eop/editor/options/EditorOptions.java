package com.dallator.eop.editor.options;

import com.dallator.eop.editor.util.LangBase;

/**
 * <code>EditorOptions</code> defines the configurable options of the editor,
 * including spell-check options.
 */
public interface EditorOptions {
    
    /**
     * The mode strings that setMode is documented to take.
     */
    public static final String AUTO_MODE = "auto";
    
    public static final String OFF_MODE = "off";
    
    public static final String ALWAYS_MODE = "always";
    
    public boolean isLocalCleanUp();
    
    /** 
     * The spell-check mode.
     */
    public String getServicePath();
    
    public String getLoadCleanUpMode();
    
    public String getSaveCleanUpMode();
    
    public boolean isDropIllegalAttributes();
    
    public boolean isDropIllegalTags();
    
    public LangBase getLangBase();
    
    public String getCodeBase();
    
    /**
     * All clean-up methods declare Exception, so every caller must handle or propagate any checked
     * exception.
     */
    public String cleanUpOnLoad(String text, String to) throws Exception;

    public String cleanUpClipboard(String word, String lang) throws Exception;
    
    public String cleanUpClipboardWithFilter(String word, String lang) throws Exception;
    
    public String cleanUpOnSave(String cssMode, String content) throws Exception;

    /**
     * @param mode the spell-check mode, e.g. one of "auto", "off" or "always".
     */
    public void setMode(String mode);
}
