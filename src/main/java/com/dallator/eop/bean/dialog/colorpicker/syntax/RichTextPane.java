/*
 * Builds the source view's editing pane from a ViewOptions. The constructor applies the kit,
 * document, font, tab stops and colours, and the inner Margin draws line numbers that follow
 * document and caret changes. Margin becomes the scroll pane's row header only in addNotify, once
 * the pane sits inside a scroll pane. The other public methods give callers plain names for the
 * usual JTextPane operations.
 */
package com.dallator.eop.bean.dialog.colorpicker.syntax;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;
import javax.swing.text.TabSet;
import javax.swing.text.TabStop;

/**
 * Text pane of the source view: edits the HTML source in a highlighting SourceDocument with the settings of a
 * ViewOptions, and shows line numbers in the row header of the scroll pane it is put in.
 */
public class RichTextPane extends JTextPane {

  private final ViewOptions options;
  private final KeyBindings keyBindings = new KeyBindings();
  private final Margin margin = new Margin();

  public RichTextPane(ViewOptions options) {
    this.options = options;
    if (options.editorKit != null) {
      setEditorKit(options.editorKit);
    }
    if (options.document != null) {
      // With highlighting off, a fresh SourceDocument is used; its initialize is never called, so
      // it leaves its text uncoloured.
      setDocument(options.syntaxHighlighting ? options.document : new SourceDocument());
    }
    if (options.font != null) {
      setFont(options.font);
    }
    Font font = getFont();
    Style base = getStyledDocument().getStyle(StyleContext.DEFAULT_STYLE);
    StyleConstants.setFontFamily(base, font.getFamily());
    StyleConstants.setFontSize(base, font.getSize());
    // Tab stops are tabSize space widths apart, with at least one. A 7-pixel space and tabSize 8
    // give 100 stops at 56, 112 and so on up to 5600 pixels; a tabSize of 0 or less counts as 1.
    int tabWidth = getFontMetrics(font).charWidth(' ') * Math.max(1, options.tabSize);
    TabStop[] stops = new TabStop[100];
    for (int i = 0; i < stops.length; i++) {
      stops[i] = new TabStop((i + 1) * tabWidth);
    }
    StyleConstants.setTabSet(base, new TabSet(stops));
    if (options.caretColor != null) {
      setCaretColor(options.caretColor);
    }
    if (!options.blinkCaret) {
      getCaret().setBlinkRate(0);
    }
    if (options.selectionColor != null) {
      setSelectionColor(options.selectionColor);
      setSelectedTextColor(Color.white);
    }
    // The margin listens from the start, so its height and its caret-line highlight follow every
    // edit.
    getDocument().addDocumentListener(margin);
    addCaretListener(margin);
  }

  public void addNotify() {
    super.addNotify();
    // The scroll pane exists only once the pane has been added, so the row header is set here and
    // not in the constructor. A pane wrapped in another component inside the viewport gets no line
    // numbers.
    JScrollPane scrollPane = (JScrollPane) SwingUtilities.getAncestorOfClass(JScrollPane.class, this);
    if (options.lineNumbering && scrollPane != null && scrollPane.getViewport().getView() == this) {
      scrollPane.setRowHeaderView(margin);
    }
  }

  /** Without word wrap the lines keep their length and the scroll pane scrolls sideways. */
  public boolean getScrollableTracksViewportWidth() {
    Container parent = getParent();
    // True stretches the pane to the viewport. With word wrap off it is false only while the
    // preferred width exceeds the parent: 900 pixels of text in a 600-pixel viewport keep their
    // width and scroll.
    return options.wordWrap || parent == null || getUI().getPreferredSize(this).width <= parent.getWidth();
  }

  public String getSourceText() {
    return getText();
  }

  public void setSourceText(String text) {
    setText(text);
    setCaretPosition(0);
  }

  public String getSelectionText() {
    return getSelectedText();
  }

  public void setCaretOffset(int offset) {
    // Offsets past the end are clamped: 500 in a 300-character document puts the caret at 300.
    setCaretPosition(Math.min(offset, getDocument().getLength()));
  }

  public void setTextEditable(boolean editable) {
    setEditable(editable);
  }

  public Document getTextDocument() {
    return getDocument();
  }

  public KeyBindings getKeyBindings() {
    return keyBindings;
  }

  public void cutSelection() {
    cut();
  }

  public void copySelection() {
    copy();
  }

  public void pasteClipboard() {
    paste();
  }

  public void selectAllText() {
    selectAll();
  }

  /** Shows the selection also while another window (the find dialog) has the focus. */
  public void setSelectionVisible(boolean visible) {
    getCaret().setSelectionVisible(visible);
  }

  /**
   * Key strokes of the pane.
   */
  public class KeyBindings {
    public void bind(KeyStroke keyStroke, Action action) {
      // The action itself is its own action-map key, so a bound action needs no separate name.
      getInputMap().put(keyStroke, action);
      getActionMap().put(action, action);
    }
  }

  /**
   * Line numbers: marginColor on textAreaBackground (when paintTextArea); the caret's line on marginHighlightColor
   * in the weight of marginSelectionStyle.
   */
  class Margin extends JComponent implements DocumentListener, CaretListener {

    public Dimension getPreferredSize() {
      // Wide enough for five digits plus 8 pixels, and as tall as the pane, so the row header
      // scrolls with it.
      return new Dimension(getFontMetrics(getMarginFont(false)).stringWidth("00000") + 8, RichTextPane.this.getPreferredSize().height);
    }

    Font getMarginFont(boolean caretLine) {
      Font font = RichTextPane.this.getFont();
      return caretLine && options.marginSelectionStyle != null && StyleConstants.isBold(options.marginSelectionStyle)
              ? font.deriveFont(Font.BOLD) : font;
    }

    protected void paintComponent(Graphics g) {
      Rectangle clip = g.getClipBounds();
      if (options.paintTextArea && options.textAreaBackground != null) {
        g.setColor(options.textAreaBackground);
        g.fillRect(clip.x, clip.y, clip.width, clip.height);
      }
      Element root = getDocument().getDefaultRootElement();
      int caretLine = root.getElementIndex(getCaretPosition());
      // Only the lines between the clip's top and bottom are drawn. The pane's y coordinates are
      // used as they are, since the row header scrolls vertically with the view.
      int first = root.getElementIndex(viewToModel2D(new Point(0, clip.y)));
      int last = root.getElementIndex(viewToModel2D(new Point(0, clip.y + clip.height)));
      for (int i = first; i <= last; i++) {
        Rectangle r;
        try {
          r = modelToView2D(root.getElement(i).getStartOffset()).getBounds();
        } catch (Exception e) {
          // A start offset that cannot be mapped ends the drawing of the remaining lines.
          break;
        }
        if (i == caretLine && options.marginHighlightColor != null) {
          g.setColor(options.marginHighlightColor);
          g.fillRect(0, r.y, getWidth(), r.height);
        }
        g.setFont(getMarginFont(i == caretLine));
        FontMetrics fm = g.getFontMetrics();
        String number = String.valueOf(i + 1);
        g.setColor(options.marginColor == null ? Color.black : options.marginColor);
        // Numbers are one-based, right-aligned 4 pixels from the edge, and set at the bottom of
        // the line's box less the font descent.
        g.drawString(number, getWidth() - 4 - fm.stringWidth(number), r.y + r.height - fm.getDescent());
      }
    }

    public void insertUpdate(DocumentEvent e) {
      // Inserted or removed lines change the preferred height, so the layout is redone before the
      // repaint.
      revalidate();
      repaint();
    }

    public void removeUpdate(DocumentEvent e) {
      revalidate();
      repaint();
    }

    public void changedUpdate(DocumentEvent e) {
    }

    public void caretUpdate(CaretEvent e) {
      repaint();
    }
  }
}
