package com.dallator.eop.editor;

/**
 * Action ids the editor registers besides the ones named in UIProxy.
 */
public interface EditorConstants {

    /** the about box, bound to Ctrl-Alt-I */
    public static final String ABOUT_BEAN = "ABOUT_BEAN";
}
