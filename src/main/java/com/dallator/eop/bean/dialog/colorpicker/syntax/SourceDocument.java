/*
 * Keeps HTML source text coloured by running regular expressions over the whole text after each
 * edit. insertString and remove queue one highlight on the event thread, and the pending flag
 * folds any edits made before it runs into that same pass. While highlight runs, undoable-edit
 * events are dropped, so the colouring never enters the undo history. Nothing is coloured until
 * initialize has made the styles.
 */
package com.dallator.eop.bean.dialog.colorpicker.syntax;

import java.awt.Color;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.SwingUtilities;
import javax.swing.event.UndoableEditEvent;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.SimpleAttributeSet;

/**
 * HTML source text that colours itself: tags, attribute names, attribute values, comments and entities. The colours
 * follow each change (on the event thread, once per burst of changes) and are not undoable edits.
 */
public class SourceDocument extends DefaultStyledDocument {

  /**
   * Has three alternatives: a comment up to --> or the end of the text (DOTALL lets it span
   * lines), a tag that may lack its closing >, and an entity such as &amp; or &#160;.
   */
  private static final Pattern MARKUP = Pattern.compile("<!--.*?(?:-->|\\z)|<[!?/]?[A-Za-z][^<>]*>?|&#?\\w+;", Pattern.DOTALL);
  /**
   * Matches a name, an equals sign and then a value that is double-quoted, single-quoted (the
   * closing quote optional) or unquoted. In <a href="x.html">, href is the name and "x.html" with
   * its quotes is the value.
   */
  private static final Pattern ATTRIBUTE = Pattern.compile("([\\w:.-]+)\\s*=\\s*(\"[^\"]*\"?|'[^']*'?|[^\\s>]*)");

  private AttributeSet text, tag, name, value, comment, entity;
  private boolean highlighting = false, pending = false;

  /** Sets up the styles; until called the text stays plain. */
  public void initialize() {
    text = new SimpleAttributeSet();
    tag = StyleFactory.createStyle(new Color(0x000099), true, false);
    name = StyleFactory.createStyle(new Color(0x7f007f), false, false);
    value = StyleFactory.createStyle(new Color(0x2a00ff), false, false);
    comment = StyleFactory.createStyle(new Color(0x3f7f5f), false, true);
    entity = StyleFactory.createStyle(new Color(0x990000), false, false);
  }

  public void insertString(int offs, String str, AttributeSet a) throws BadLocationException {
    super.insertString(offs, str, a);
    scheduleHighlight();
  }

  public void remove(int offs, int len) throws BadLocationException {
    super.remove(offs, len);
    scheduleHighlight();
  }

  protected void fireUndoableEditUpdate(UndoableEditEvent e) {
    if (!highlighting) {
      super.fireUndoableEditUpdate(e);
    }
  }

  private void scheduleHighlight() {
    // text is null before initialize, and pending keeps a second runnable from being queued while
    // one is waiting.
    if (text != null && !pending) {
      pending = true;
      SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          pending = false;
          highlight();
        }
      });
    }
  }

  /** Colours the whole text now. */
  public void highlight() {
    if (text == null) {
      return;
    }
    String s;
    try {
      s = getText(0, getLength());
    } catch (BadLocationException e) {
      return;
    }
    highlighting = true;
    try {
      // Everything is reset to plain first, so markup that was removed loses its colour.
      setCharacterAttributes(0, s.length(), text, true);
      Matcher m = MARKUP.matcher(s);
      while (m.find()) {
        if (m.group().startsWith("<!--")) {
          setCharacterAttributes(m.start(), m.end() - m.start(), comment, true);
        } else if (m.group().startsWith("&")) {
          setCharacterAttributes(m.start(), m.end() - m.start(), entity, true);
        } else {
          setCharacterAttributes(m.start(), m.end() - m.start(), tag, true);
          // Attribute offsets are relative to the tag text, hence the added m.start(). Name and
          // value colours overwrite the tag colour.
          Matcher attr = ATTRIBUTE.matcher(m.group());
          while (attr.find()) {
            setCharacterAttributes(m.start() + attr.start(1), attr.end(1) - attr.start(1), name, true);
            setCharacterAttributes(m.start() + attr.start(2), attr.end(2) - attr.start(2), value, true);
          }
        }
      }
    } finally {
      highlighting = false;
    }
  }
}
