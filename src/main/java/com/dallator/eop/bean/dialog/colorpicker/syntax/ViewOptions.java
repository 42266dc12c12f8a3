package com.dallator.eop.bean.dialog.colorpicker.syntax;

import java.awt.Color;
import java.awt.Font;

import javax.swing.text.AttributeSet;

/**
 * Settings of a RichTextPane, filled in by SourcePane.createOptions. The pane reads the document, kit, highlighting,
 * font, tab size, colours, caret blink, word wrap and the line-number margin (lineNumbering, marginColor for the
 * numbers, marginHighlightColor and marginSelectionStyle for the caret's line, textAreaBackground behind the numbers
 * when paintTextArea). The other fields are kept for the configuration.
 */
public class ViewOptions {
  public SourceDocument document;
  public EditorKit editorKit;
  public boolean lineNumbering, multiLevelUndo, modificationDetection, syntaxHighlighting, paintTextArea, blinkCaret,
          wordWrap, printPaging;
  public int tabSize = 8, maxLineLength, linesPerPage;
  public AttributeSet marginSelectionStyle;
  public Color marginColor, marginHighlightColor, textAreaBackground, caretColor, selectionColor;
  public Font font;
}
