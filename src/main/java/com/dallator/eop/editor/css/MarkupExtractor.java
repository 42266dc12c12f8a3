package com.dallator.eop.editor.css;

import com.dallator.eop.editor.EditorSettings;
import com.dallator.eop.editor.document.CharElement;
import com.dallator.eop.editor.document.DocumentEditor;
import com.dallator.eop.editor.document.ElementType;
import com.dallator.eop.editor.document.HtmlDocument;
import com.dallator.eop.editor.document.ImageElement2;
import com.dallator.eop.editor.document.TextElement;
import com.dallator.eop.editor.document.html.DocumentNode;
import com.dallator.eop.editor.document.html.HtmlElement;
import com.dallator.eop.editor.document.html.HtmlElement2;

import java.awt.Point;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Vector;

/**
 * Writes the document, or a range of it, back to HTML text. The walk goes
 * along the characters and keeps the elements from the root of the range down
 * to the markup of the current character open. Elements without characters
 * (named anchors, scripts, empty lists) are written from the tree, in their
 * place among their siblings.
 */
public class MarkupExtractor {

  /** The tables written. */
  public Vector selectedNodes = new Vector();
  /** The number of tables written. */
  public int offset = 0;
  /** The element that holds the range written. */
  public HtmlElement element = null;

  /**
   * The text before and after the body content, as given to the constructor; null when there is
   * none.
   */
  String head;
  String tail;
  HtmlDocument doc;
  com.dallator.eop.editor.document.html.HtmlDocument tree;
  String result = null;
  StringBuffer out = new StringBuffer();
  /** Text characters not written yet. */
  StringBuffer run = new StringBuffer();
  /** The open elements, the last child written of each, and whether its children before the range belong to it. */
  ArrayList open = new ArrayList();
  /**
   * These run parallel to open: done holds the last child written at each level, and whole holds
   * whether that element's children before the range are written.
   */
  ArrayList done = new ArrayList();
  ArrayList whole = new ArrayList();
  /** The elements holding characters, with their ancestors. */
  HashSet holders = new HashSet();
  /**
   * The depth of open pre elements. While above 0, spaces, line breaks and br are written as text,
   * and blocks get no added line break.
   */
  int pre = 0;
  /** Whether the whole document is written, and whether its first character is. */
  boolean all = false;
  /**
   * Set after the first character is written. Elements opened after that are written whole.
   */
  boolean started = false;

  /**
   * @param head the text before the body content, start tag of the body included
   * @param tail the text after the body content, end tag of the body included
   */
  public MarkupExtractor(EditorSettings editor, String head, String tail, HtmlDocument doc,
                         com.dallator.eop.editor.document.html.HtmlDocument tree) {
    this.head = head;
    this.tail = tail;
    this.doc = doc;
    this.tree = tree;
  }

  /**
   * Writes the characters of range (x = start, y = length), or the whole
   * document when range is null: then with the head and tail given, or with
   * head and body start tag written from the tree if there is none.
   *
   * @param afresh not used: the caller has dropped head and tail for a fresh extract
   * @param withContext whether the inline elements around the range are written too
   * @param leftMarker written at the start of the range, if not null
   * @param rightMarker written at the end of the range, if not null
   * @param lengthMarker not used
   */
  public void extract(boolean afresh, Point range, boolean withContext, String leftMarker,
                      String rightMarker, String lengthMarker) {
    // Ranges are clamped to the last item, and the walk stops before it, so the last item is never
    // written.
    int last = doc.getItemCount() - 1;
    // Example: with 21 items and range (5, 3), from is 5 and to is 8. With range (30, 3), both are
    // 20 and nothing is written.
    int from = range == null ? 0 : Math.max(0, Math.min(range.x, last));
    int to = range == null ? last : Math.max(from, Math.min(range.x + range.y, last));
    for (int i = 0; i < last; i++) {
      // Each character's element and its ancestors are collected. The walk up stops at the first
      // node already held, because its ancestors are already in the set.
      for (DocumentNode n = doc.getCharacter(i).getMarkup(); n != null && holders.add(n); n = n.getParent2()) {
      }
    }
    HtmlElement root = (HtmlElement) tree.getBody();
    if (range != null) {
      // An empty range takes the element at the caret. Otherwise it takes the nearest element
      // holding both the first and the last character.
      root = (HtmlElement) (from == to ? markupAt(from) : markupAt(from).commonAncestor(markupAt(to - 1)));
      // The root moves up past void elements, which hold nothing. With context it also moves up to
      // the nearest HtmlElement2, so the inline elements around the range are written.
      while (isVoid(root) || withContext && !(root instanceof HtmlElement2)) {
        root = (HtmlElement) root.getParent2();
      }
    }
    element = root;
    all = range == null;
    // The root's own tags are never written. For a range, the result is only the root's content.
    push(root, all);
    if (leftMarker != null) {
      out.append(leftMarker);
    }
    for (int i = from; i < to; i++) {
      CharElement c = doc.getCharacter(i);
      DocumentNode m = markupAt(i);
      // Elements that do not hold the character's element are closed. The root stays open.
      while (open.size() > 1 && !top().includes(m)) {
        close(true);
      }
      // Each pass opens the child of the innermost open element that leads to m. The loop ends at
      // m, or at a void element, which openChild leaves closed.
      while (top() != m && top().includes(m)
          && openChild((HtmlElement) DocumentEditor.findLastNodeBefore(top(), m, true))) {
      }
      // Leading children without characters are written only when the character lies directly in
      // the innermost element.
      if (top() == m) {
        flushLeading();
      }
      write(c);
      started = true;
    }
    // Pending text goes out before the right marker, so the marker closes the range.
    writeRun();
    if (rightMarker != null) {
      out.append(rightMarker);
    }
    while (open.size() > 1) {
      // For a range, the children after the last character are not written.
      close(range == null);
    }
    if (range == null) {
      // For the whole document, the root's remaining children without characters are written last.
      flush(0, null);
    }
    offset = selectedNodes.size();
    result = range == null ? wrap() : out.toString();
  }

  public String getResult() {
    return result;
  }

  public boolean isReady() {
    return result != null;
  }

  public DocumentNode getSelection() {
    return element;
  }

  /** Writes the whole document with the marker at both ends of the body content. */
  public String replace(String marker) {
    extract(false, null, false, marker, marker, null);
    return result;
  }

  /**
   * This drops the document and tree, so extract must not be called again.
   */
  public void close() {
    doc = null;
    tree = null;
    holders.clear();
    open.clear();
    done.clear();
    whole.clear();
  }

  /** The element a character is written in: the parent of a plugin element. */
  private DocumentNode markupAt(int i) {
    CharElement c = doc.getCharacter(i);
    return c instanceof TextElement ? c.getMarkup().getParent2() : c.getMarkup();
  }

  private HtmlElement top() {
    return (HtmlElement) open.get(open.size() - 1);
  }

  private static boolean isVoid(HtmlElement e) {
    String name = e.getTagName();
    // Names are matched between underscores, so only whole names count. "col" is found as "_col_",
    // but "co" is not.
    return e.isSelfClosing() || com.dallator.eop.editor.css.HtmlElement.isVoidTag(name)
        || "_meta_link_input_area_base_col_param_".indexOf("_" + name + "_") >= 0;
  }

  private void push(HtmlElement e, boolean all) {
    open.add(e);
    done.add(null);
    whole.add(Boolean.valueOf(all));
    if (e.getTagName().equals("pre")) {
      pre++;
    }
  }

  /** Writes the start tag of e, a child of the innermost open element, and opens it unless it is void. */
  private boolean openChild(HtmlElement e) {
    int level = open.size() - 1;
    writeRun();
    // Siblings without characters that come before e are written first, in tree order.
    flush(level, e);
    // Later flushes of this level start after e.
    done.set(level, e);
    writeStart(e);
    if (isVoid(e)) {
      writeTail(e);
      return false;
    }
    // Children of e before the range belong to it once writing has started, or when the whole
    // document is written.
    push(e, started || all);
    return true;
  }

  /** Closes the innermost open element, writing first its children without characters if rest is set. */
  private void close(boolean rest) {
    // Pending text goes inside the end tag.
    writeRun();
    int level = open.size() - 1;
    HtmlElement e = top();
    if (rest) {
      flush(level, null);
    }
    if (e.getTagName().equals("pre")) {
      pre--;
    }
    writeEnd(e);
    open.remove(level);
    done.remove(level);
    whole.remove(level);
    // The parent's next flush starts after the closed element.
    done.set(level - 1, e);
  }

  /** Writes the children of the open element at level that hold no character, from the last one written up to the given one. */
  private void flush(int level, DocumentNode upTo) {
    DocumentNode last = (DocumentNode) done.get(level);
    // If nothing was written at this level and the element is not whole, its children lie before
    // the range and are not written.
    if (last == null && !((Boolean) whole.get(level)).booleanValue()) {
      return;
    }
    DocumentNode n = last == null ? ((HtmlElement) open.get(level)).firstChild() : last.nextSibling();
    for (; n != null && n != upTo; n = n.nextSibling()) {
      if (!holders.contains(n)) {
        dump((HtmlElement) n);
      }
    }
  }

  /**
   * Before text of the innermost open element: writes its children without
   * characters up to the first one with characters (their place among the
   * text is not kept: they go first).
   */
  private void flushLeading() {
    int level = open.size() - 1;
    DocumentNode last = (DocumentNode) done.get(level);
    if (last == null && !((Boolean) whole.get(level)).booleanValue()) {
      return;
    }
    DocumentNode n = last == null ? top().firstChild() : last.nextSibling();
    if (n != null && !holders.contains(n)) {
      writeRun();
    }
    for (; n != null && !holders.contains(n); n = n.nextSibling()) {
      dump((HtmlElement) n);
      // Marks each one written, so a later flush does not write it again.
      done.set(level, n);
    }
  }

  /** Writes the element with all it holds from the tree. */
  private void dump(HtmlElement e) {
    writeStart(e);
    for (DocumentNode n = e.firstChild(); n != null; n = n.nextSibling()) {
      dump((HtmlElement) n);
    }
    if (!isVoid(e)) {
      writeEnd(e);
    } else {
      writeTail(e);
    }
  }

  private void writeStart(HtmlElement e) {
    if (e.getHeadText() != null) {
      out.append(e.getHeadText());
    }
    if (pre > 0 && e.getTagName().equals("br")) {
      out.append('\n');
    } else {
      out.append(e.buildStartTag());
    }
    if (e.getTextContent() != null) {
      out.append(e.getTextContent());
    }
    if (e.getTagName().equals("table")) {
      // Tables are counted in the order they are written, whether dumped or opened.
      selectedNodes.addElement(e);
    }
  }

  private void writeEnd(HtmlElement e) {
    out.append("</").append(e.getTagName()).append('>');
    writeTail(e);
  }

  /** Writes the text after e and, after a block, a line break. */
  private void writeTail(HtmlElement e) {
    if (e.getTailText() != null) {
      out.append(e.getTailText());
    }
    // Inside pre, an added line break would become content.
    if (e instanceof HtmlElement2 && pre == 0) {
      out.append('\n');
    }
  }

  /** Writes a character whose elements are open. */
  private void write(CharElement c) {
    char ch = c.getCharacter();
    if (c instanceof TextElement) {
      writeRun();
      // Siblings without characters before the plugin element are written first. The element is
      // then marked written.
      flush(open.size() - 1, c.getMarkup());
      out.append(((TextElement) c).buildText(true, null));
      done.set(open.size() - 1, c.getMarkup());
    } else if (c instanceof ImageElement2 && ((ImageElement2) c).isIcon()) {
      writeRun();
      out.append(((ImageElement2) c).getCachedText());
    } else if (c.getType() != ElementType.TEXT && c.getType() != ElementType.LINK_TEXT || ch == '\n' || ch == '\0') {
      // written by the start tag of its element
    } else if (ch == '\r') {
      // A br element writes its own start tag when opened, so the break is not written twice.
      if (!((HtmlElement) c.getMarkup()).getTagName().equals("br")) {
        writeRun();
        out.append(pre > 0 ? "\n" : "<br />");
      }
    } else {
      run.append(ch);
    }
  }

  /** Writes the pending text, with entities; inside pre the spaces stay as they are. */
  private void writeRun() {
    if (run.length() == 0) {
      return;
    }
    if (pre == 0) {
      out.append(MarkupTag.escape(run.toString(), null, false));
    } else {
      // The loop steps by code point, so a character outside the Basic Multilingual Plane (two
      // chars, i += 2) is escaped as one.
      for (int i = 0; i < run.length(); i += Character.charCount(run.codePointAt(i))) {
        out.append(run.charAt(i) == ' ' ? " " : MarkupTag.escape(new String(Character.toChars(run.codePointAt(i))), null, false));
      }
    }
    run.setLength(0);
  }

  /** The body content with the text around it, or with html, head and body tags written from the tree. */
  private String wrap() {
    HtmlElement body = (HtmlElement) tree.getBody();
    int at = head == null ? -1 : head.lastIndexOf("<body");
    if (at >= 0) {
      // the body's start tag is written anew: its attributes may have changed
      return head.substring(0, at) + body.buildStartTag() + head.substring(head.indexOf('>', at) + 1)
          + out + (tail == null ? "" : tail);
    }
    StringBuffer content = out;
    // The buffer is swapped so that dump writes the head into a new buffer, ahead of the content.
    out = new StringBuffer();
    out.append(((HtmlElement) tree.getRoot()).buildStartTag()).append("\n<head>\n");
    for (DocumentNode n = tree.getHead() == null ? null : tree.getHead().firstChild(); n != null; n = n.nextSibling()) {
      dump((HtmlElement) n);
    }
    out.append("</head>\n").append(body.buildStartTag()).append('\n').append(content).append("</body>\n</html>\n");
    return out.toString();
  }
}
