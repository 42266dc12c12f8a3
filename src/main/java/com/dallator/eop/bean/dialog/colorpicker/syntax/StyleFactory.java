package com.dallator.eop.bean.dialog.colorpicker.syntax;

import java.awt.Color;

import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

/**
 * Text styles of the source view.
 */
public class StyleFactory {

  public static MutableAttributeSet createStyle(Color foreground, boolean bold, boolean italic) {
    SimpleAttributeSet style = new SimpleAttributeSet();
    StyleConstants.setForeground(style, foreground);
    StyleConstants.setBold(style, bold);
    StyleConstants.setItalic(style, italic);
    return style;
  }

  /** Style of the caret line's number in the margin. */
  public static MutableAttributeSet createMarginStyle() {
    return createStyle(Color.black, true, false);
  }
}
