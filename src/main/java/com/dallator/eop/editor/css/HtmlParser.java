package com.dallator.eop.editor.css;

import com.dallator.eop.editor.EditorSettings;
import com.dallator.eop.editor.document.CharElement;
import com.dallator.eop.editor.document.DocumentEditor;
import com.dallator.eop.editor.document.DummyCharElement;
import com.dallator.eop.editor.document.HorizontalRule;
import com.dallator.eop.editor.document.HtmlDocument;
import com.dallator.eop.editor.document.ImageElement2;
import com.dallator.eop.editor.document.ImageElement4;
import com.dallator.eop.editor.document.ImageLoader;
import com.dallator.eop.editor.document.LinkElement;
import com.dallator.eop.editor.document.ListableElement;
import com.dallator.eop.editor.document.ParagraphSequence;
import com.dallator.eop.editor.document.ParseResult;
import com.dallator.eop.editor.document.TableElement;
import com.dallator.eop.editor.document.TextElement;
import com.dallator.eop.editor.document.ToolbarItem;
import com.dallator.eop.editor.document.html.DocumentNode;
import com.dallator.eop.editor.document.html.HtmlElement;
import com.dallator.eop.editor.document.html.HtmlElement2;
import com.dallator.eop.editor.html.HtmlConstants;
import com.dallator.eop.editor.options.ResourceSpec;
import com.dallator.eop.editor.util.ImageUtils;
import com.dallator.eop.editor.util.TextLoader;
import com.dallator.eop.editor.util.TextUtils;

import java.awt.Component;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;

import org.w3c.tidy.Tidy;

/**
 * Builds the document model from HTML text: the element tree (html, head and
 * body), one character element per character and the paragraph spans over
 * them. A '\n' ends a paragraph and has the block as markup, a '\r' stands for
 * a br element; images, rules, plugin tags, custom tags and comments have
 * their own character classes. Tables register their rows, cells and cell
 * paragraphs. HTML the strict tokenizer rejects is read once more as JTidy's
 * XHTML output.
 */
public class HtmlParser {

  /** Font sizes in points by the size attribute of font (index 0 is unused). */
  public static Vector fontSizes = new Vector();

  static {
    // With index 0 unused, size="3" gives elementAt(3), 12 points, and size="7" gives 36.
    int[] sizes = {8, 8, 10, 12, 14, 18, 24, 36};
    for (int i = 0; i < sizes.length; i++) {
      fontSizes.addElement(new Integer(sizes[i]));
    }
  }

  /**
   * Each list is searched for "_" + name + "_", so every entry must be fenced by underscores on
   * both sides. Otherwise "p" would match inside "pre".
   */
  private static final String HEAD_TAGS = "_title_style_meta_link_script_base_";
  private static final String VOID_TAGS = "_meta_link_input_area_base_col_param_";
  private static final String RAW_TAGS = "_script_style_title_textarea_";
  /** Blocks that get an empty paragraph when they hold no text. */
  private static final String EMPTY_BLOCKS = "_p_h1_h2_h3_h4_h5_h6_li_dt_dd_td_th_pre_div_";
  /** Elements whose children are other elements only: comments there go to the markup. */
  private static final String CONTAINERS = "_table_thead_tbody_tfoot_tr_ul_ol_dl_";
  private static final String TABLE_TAGS = "_table_thead_tbody_tfoot_tr_td_th_caption_";

  EditorSettings editor;
  String html;
  HtmlDocument doc;
  int index;
  StringReader reader;
  HtmlTokenizer tokenizer;
  com.dallator.eop.editor.css.HtmlElement tag = new com.dallator.eop.editor.css.HtmlElement();
  int type;
  String text;
  boolean pushedBack;
  boolean tidied = false;
  boolean finished = false;

  HtmlElement root;
  HtmlElement head;
  HtmlElement body;
  /** The open elements, body first, and the paragraph count when each was opened. */
  ArrayList open = new ArrayList();
  /**
   * Parallel to open: each entry is spans.size() when the element at the same position was opened.
   * Both lists are pushed and popped together.
   */
  ArrayList marks = new ArrayList();
  ArrayList chars = new ArrayList();
  ArrayList spans = new ArrayList();
  ArrayList tables = new ArrayList();
  ArrayList images = new ArrayList();
  /** The comments waiting for the next element. */
  ArrayList pending = new ArrayList();
  /** The table, row and cell objects by element; the start markers of custom tags. */
  Hashtable parts = new Hashtable();
  /**
   * Index in chars where the current paragraph begins; chars.size() == paraStart means the
   * paragraph has no character yet.
   */
  int paraStart;
  /** The element that takes the next text as it is (script, style, plugin ...). */
  HtmlElement raw;
  TextElement plugin;
  boolean preStart;

  public HtmlParser(EditorSettings editor, String base, String html, int flags,
                    HtmlDocument doc, int index) {
    this.editor = editor;
    this.doc = doc;
    this.index = index;
    open(html);
  }

  private void open(String source) {
    html = source;
    // A null source leaves the tokenizer null, so isDone() gives false.
    reader = source == null ? null : new StringReader(source);
    tokenizer = source == null ? null
        : new HtmlTokenizer(reader, false, new com.dallator.eop.editor.css.HtmlElement(), editor, null);
    pushedBack = false;
  }

  /** Returns true when there is input to parse. */
  public boolean isDone() {
    return tokenizer != null;
  }

  /** Returns true once the input has been read into the document. */
  public boolean isFinished() {
    return finished;
  }

  /** The text up to the body's start tag. */
  public String getText() {
    int start = html == null ? -1 : TextUtils.findBodyStart(html);
    return start < 0 ? "" : html.substring(0, start);
  }

  /** The text from the body's end tag on. */
  public String getTail() {
    int end = html == null || TextUtils.findBodyStart(html) < 0 ? -1 : TextUtils.findBodyEnd(html);
    return end < 0 ? "" : html.substring(end + 1);
  }

  public void closeReader() {
    if (reader != null) {
      reader.close();
    }
  }

  public void dispose() {
    closeReader();
    tokenizer = null;
    doc = null;
    chars.clear();
    spans.clear();
    parts.clear();
  }

  /**
   * Skips the input up to and including the tag <code>name</code>.
   *
   * @return false if the input ends before
   */
  public boolean skipToEndTag(String name) throws IOException, MarkupException {
    // A start tag of that name ends the skip too, since isActive is not tested.
    for (int t = next(); t != HtmlTokenizer.END_OF_INPUT; t = next()) {
      if (t == HtmlTokenizer.TAG_TOKEN && parseTag().equals(name)) {
        return true;
      }
    }
    return false;
  }

  /** Reads the head and puts its elements into the head of the document, applying its styles. */
  public void parseHead() throws IOException, MarkupException {
    readHead();
    DocumentNode target = doc.getDomDocument().getHead();
    if (target != null) {
      DocumentEditor.removeChildNodes(target, true, true);
      // The loop takes firstChild again each time because removeChild detaches the child it had.
      for (DocumentNode n = head.firstChild(); n != null; n = head.firstChild()) {
        head.removeChild(n, false);
        target.appendChild(n);
      }
    }
    finished = true;
  }

  /**
   * Reads the prolog up to the body.
   *
   * @return false if the parser has to be started again
   */
  public boolean parseBody() throws IOException {
    try {
      readHead();
      return true;
    } catch (MarkupException e) {
      // The caller starts the parser again on this result.
      return false;
    }
  }

  /**
   * Reads the body into the document: it replaces the document for an index of
   * -1, else it is inserted at the index.
   */
  public void parseInContext(ParseResult context) throws Exception {
    try {
      readAll();
    } catch (MarkupException e) {
      // Only one retry: tidied is never reset, so a failure on JTidy's output propagates.
      if (tidied) {
        throw e;
      }
      tidied = true;
      // restart drops what the failed pass had already collected.
      restart(tidy(html));
      readAll();
    }
    finish();
    finished = true;
  }

  //=== tokens

  private int next() throws IOException {
    // One token of lookahead: a pushed-back token is returned once more with its type and text
    // unchanged.
    if (pushedBack) {
      pushedBack = false;
    } else {
      // spaces are kept here and collapsed by text()
      type = tokenizer.readToken(true, true);
      text = tokenizer.getTokenBuffer().toString();
    }
    return type;
  }

  /** Parses the current tag token into tag and returns its name, in lower case for the tags the editor knows. */
  private String parseTag() throws MarkupException {
    HtmlTokenizer.parseTag(new StringBuffer(text), tag);
    String name = tag.getLicenseText();
    String lower = name.toLowerCase();
    // Known tags are lower-cased so that "P" and "p" compare equal. Custom tags keep their case as
    // written.
    return isKnown(lower) ? lower : name;
  }

  private boolean isKnown(String name) {
    return com.dallator.eop.editor.css.HtmlElement.isKnownTag(name) || HtmlElement2.isBlockTag(name, null)
        || com.dallator.eop.editor.document.html.HtmlDocument.isKnownTag(name)
        || editor.getTagInfo().containsKey(name) && (editor.getOriginalTable() == null || !editor.getOriginalTable().containsKey(name)); // configured custom tags stay custom
  }

  private void restart(String source) {
    closeReader();
    open(source);
    root = head = body = raw = null;
    open.clear();
    marks.clear();
    chars.clear();
    spans.clear();
    tables.clear();
    images.clear();
    pending.clear();
    parts.clear();
    paraStart = 0;
  }

  /** Runs JTidy over the text, giving XHTML. */
  private String tidy(String source) throws IOException {
    Tidy tidy = new Tidy();
    // Messages go to a discarded writer. Wrap length 0 keeps JTidy from breaking lines inside
    // text.
    tidy.setErrout(new PrintWriter(new StringWriter(), true));
    tidy.setShowWarnings(false);
    tidy.setQuiet(true);
    tidy.setXHTML(true);
    tidy.setWraplen(0);
    tidy.setTidyMark(false);
    tidy.setInputEncoding("UTF-8");
    tidy.setOutputEncoding("UTF-8");
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // UTF-8 on both sides lets every character survive the round trip through bytes.
    tidy.parse(new ByteArrayInputStream(source.getBytes("UTF-8")), out);
    return out.toString("UTF-8");
  }

  //=== tree

  /** Creates the element for the current tag, with its attributes and inline style. */
  private HtmlElement element(String name) {
    // Block tags become HtmlElement2. Elsewhere, instanceof HtmlElement2 is what marks a block
    // (block(), close()).
    HtmlElement e = HtmlElement2.isBlockTag(name, editor.getTagList()) ? new HtmlElement2(name) : new HtmlElement(name);
    e.getAttributes().replaceAttributes(tag.getAttributes());
    String style = tag.getAttribute("style");
    if (style != null) {
      e.setInlineRules(editor.getStyleSheet().parseInline(style));
    }
    e.setSelfClosing(tag.isSelfClosing());
    if (name.equals("a") && e.getAttributes().getAttribute("name") != null) {
      editor.addBookmarkName(e.getAttributes().getAttribute("name")); // a bookmark the link dialogs offer
    }
    // Comments read since the last element are attached to this one; clearing the list keeps each
    // of them once.
    for (int i = 0; i < pending.size(); i++) {
      e.appendHead(new StringBuffer(((MarkupNode) pending.get(i)).getLicenseText()));
    }
    pending.clear();
    return e;
  }

  private static boolean isVoid(String name) {
    return com.dallator.eop.editor.css.HtmlElement.isVoidTag(name) || VOID_TAGS.indexOf("_" + name + "_") >= 0;
  }

  /**
   * Reads html and head up to the body's start tag, or up to the first token
   * that belongs to the body.
   */
  private void readHead() throws IOException, MarkupException {
    // html and head are created even when the input has neither.
    root = new HtmlElement2("html");
    head = new HtmlElement("head");
    root.appendChild(head);
    for (int t = next(); t != HtmlTokenizer.END_OF_INPUT; t = next()) {
      if (t == HtmlTokenizer.TAG_TOKEN) {
        String name = parseTag();
        // As in readAll, isActive marks an end tag, so only the body's start tag gives the body
        // its attributes.
        if (name.equals("body") && !tag.isActive()) {
          body = element(name);
          break;
        }
        if (name.equals("html") && !tag.isActive()) {
          root.getAttributes().replaceAttributes(tag.getAttributes());
        }
        if (name.equals("html") || name.equals("head")) {
          continue;
        }
        if (HEAD_TAGS.indexOf("_" + name + "_") >= 0) {
          if (!tag.isActive()) {
            readHeadElement(name);
          }
          continue;
        }
      } else if (t != HtmlTokenizer.TEXT_TOKEN || text.trim().length() == 0 && (index < 0 || TextUtils.findBodyStart(html) >= 0)) {
        // doctype, comments and blanks stay in the text before the body (an inserted fragment without one starts with them)
        continue;
      }
      // The first token of the body is read again by readAll.
      pushedBack = true;
      break;
    }
    if (body == null) {
      body = new HtmlElement2("body");
    }
    root.appendChild(body);
  }

  private void readHeadElement(String name) throws IOException, MarkupException {
    HtmlElement e = element(name);
    head.appendChild(e);
    if (name.equals("link") && "stylesheet".equalsIgnoreCase(e.getAttributes().getAttribute("rel"))) {
      try {
        URL url = new URL(editor.getCachedUrl(), e.getAttributes().getAttribute("href"));
        editor.getStyleSheet().parseStyle(TextLoader.loadText(editor, url.toString()));
        doc.getUrlIndex().add(editor.getCachedUrl(), url); // its url()s are relative to it
      } catch (Exception ex) {
        // the sheet is not there: its rules are left out
      }
    }
    if (tag.isSelfClosing() || isVoid(name)) {
      return;
    }
    // With no text token, the token just read is tested as the end tag below.
    if (next() == HtmlTokenizer.TEXT_TOKEN) {
      rawText(e, text);
      next();
    }
    if (type != HtmlTokenizer.TAG_TOKEN || !parseTag().equals(name) || !tag.isActive()) {
      // Anything other than the matching end tag is read again by the caller.
      pushedBack = true;
    }
  }

  private void rawText(HtmlElement e, String s) {
    e.setTextContent(s);
    if (e.getTagName().equals("style")) {
      // Each style block's rules go into the editor's sheet as soon as its text is read.
      editor.getStyleSheet().parseStyle(s);
    }
  }

  private void readAll() throws IOException, MarkupException {
    if (body == null) {
      readHead();
    }
    // The body sits at index 0 of open and is never closed: find, closeTo and block() all stop
    // above it.
    open.add(body);
    marks.add(new Integer(0));
    for (int t = next(); t != HtmlTokenizer.END_OF_INPUT; t = next()) {
      // preStart lasts one token: only a br directly after the pre start tag is dropped.
      boolean afterPre = preStart;
      preStart = false;
      if (t == HtmlTokenizer.TAG_TOKEN) {
        String name = parseTag();
        // An end tag of body or html ends the parse; the rest is in the tail.
        if (tag.isActive() && (name.equals("body") || name.equals("html"))) {
          // the rest is in the tail
          break;
        } else if (tag.isActive()) {
          end(name);
        } else if (!(afterPre && name.equals("br"))) {
          start(name);
        }
      } else if (t == HtmlTokenizer.TEXT_TOKEN) {
        text(text);
      } else if (t == HtmlTokenizer.COMMENT_TOKEN || t == HtmlTokenizer.PI_TOKEN || t == HtmlTokenizer.CDATA_TOKEN) {
        comment(t);
      }
    }
    while (open.size() > 1) {
      close();
    }
    // The last paragraph ends only after every element is closed, so its '\n' takes the block
    // still open.
    endParagraph();
    if (!pending.isEmpty()) {
      keepPending(body);
    }
  }

  private HtmlElement top() {
    return (HtmlElement) open.get(open.size() - 1);
  }

  /** The index in the open elements of the innermost one named in names, or -1 when one named in stops comes first. */
  private int find(String names, String stops) {
    for (int i = open.size() - 1; i > 0; i--) {
      String name = "_" + ((HtmlElement) open.get(i)).getTagName() + "_";
      if (names.indexOf(name) >= 0) {
        return i;
      }
      if (stops.indexOf(name) >= 0) {
        return -1;
      }
    }
    return -1;
  }

  /** Closes the open elements down to and including the one at i. */
  private void closeTo(int i) throws MarkupException {
    // closeTo(-1) and closeTo(0) close nothing, so an end tag without a matching open element is
    // ignored.
    while (i > 0 && open.size() > i) {
      close();
    }
  }

  private void start(String name) throws MarkupException {
    if (name.equals("body") || name.equals("html") || name.equals("head")) {
      return;
    }
    boolean block = HtmlElement2.isBlockTag(name, editor.getTagList());
    // end tags the HTML leaves out
    if (name.equals("li")) {
      closeTo(find("_li_", "_ul_ol_"));
    } else if (name.equals("dt") || name.equals("dd")) {
      closeTo(find("_dt_dd_", "_dl_"));
    } else if (name.equals("td") || name.equals("th")) {
      closeTo(find("_td_th_", "_tr_table_"));
    } else if (name.equals("tr")) {
      closeTo(find("_tr_", "_table_"));
    }
    // A block start closes an open p, so the new block becomes its sibling.
    if (block && block().getTagName().equals("p")) {
      closeTo(open.indexOf(block()));
    }
    if (block && index >= 0 && chars.size() == 1 && isSpace((CharElement) chars.get(0))) {
      chars.clear(); // a blank before the first block of an inserted fragment is no text
    }
    // Text read before a block ends as its own paragraph.
    if (block) {
      endParagraph();
    }
    HtmlElement parent = top();
    HtmlElement e = element(name);
    parent.appendChild(e);
    boolean isVoid = tag.isSelfClosing() || isVoid(name);
    if (name.equals("br")) {
      add(new CharElement('\r', e));
    } else if (name.equals("img")) {
      image(e);
    } else if (name.equals("hr")) {
      // The rule's character closes a span with the hr as its markup.
      add(new HorizontalRule(' ', e));
      span(e);
    } else if (editor.getActionPlugin(name) != null) {
      // The plugin's character gathers the raw text until its element closes.
      plugin = new TextElement(editor, "", e);
      add(plugin);
      raw = e;
    } else if (RAW_TAGS.indexOf("_" + name + "_") >= 0) {
      raw = e;
    } else if (!isKnown(name)) {
      ResourceSpec spec = new ResourceSpec(name, isVoid, block);
      // The end marker is made in close() and paired with this one through parts.
      ToolbarItem marker = new ToolbarItem(tag.copy(), e, editor, spec);
      parts.put(e, marker);
      add(marker);
    } else if (name.equals("table")) {
      parts.put(e, new TableElement(doc, e));
    } else if (name.equals("tr") && parts.get(parent) instanceof TableElement) {
      parts.put(e, ((TableElement) parts.get(parent)).addRow(e));
    } else if (name.equals("tr") && parent.getParent2() != null && parts.get(parent.getParent2()) instanceof TableElement) {
      // tr in thead, tbody or tfoot
      parts.put(e, ((TableElement) parts.get(parent.getParent2())).addRow(e));
    } else if ((name.equals("td") || name.equals("th")) && parts.get(parent) instanceof TableElement.RowElement) {
      parts.put(e, ((TableElement.RowElement) parts.get(parent)).addCell(e));
    }
    // Void elements are never pushed, so no end tag is needed to close them. A void raw element
    // takes no text, so raw is cleared at once.
    if (!isVoid) {
      open.add(e);
      marks.add(new Integer(spans.size()));
      preStart = name.equals("pre");
    } else if (raw == e) {
      raw = null;
      plugin = null;
    }
  }

  private void end(String name) throws MarkupException {
    // End tags other than table tags stop at a table tag, so "</b>" inside a cell cannot close the
    // cell or anything outside it.
    closeTo(find("_" + name + "_", TABLE_TAGS.indexOf("_" + name + "_") >= 0 ? "" : TABLE_TAGS));
  }

  /** Closes the innermost open element. */
  private void close() throws MarkupException {
    HtmlElement e = top();
    String name = e.getTagName();
    if (parts.get(e) instanceof ToolbarItem) {
      MarkupTag endTag = new MarkupTag();
      endTag.parseName("/" + name);
      // Start and end markers are attached to each other both ways.
      ToolbarItem marker = new ToolbarItem(endTag, e, editor, new ResourceSpec(name, false, e instanceof HtmlElement2));
      marker.attach(parts.get(e));
      ((ToolbarItem) parts.get(e)).attach(marker);
      add(marker);
    }
    if (!pending.isEmpty()) {
      keepPending(e);
    }
    if (e instanceof HtmlElement2) {
      endParagraph();
      // No span since the block opened means it held no text. p, li, td and the like then still
      // get a paragraph of their own.
      if (spans.size() == ((Integer) marks.get(marks.size() - 1)).intValue()
          && EMPTY_BLOCKS.indexOf("_" + name + "_") >= 0) {
        add(new CharElement('\n', e));
        span(e);
      }
    }
    if (parts.get(e) instanceof TableElement && ((TableElement) parts.get(e)).getStartIndex() >= 0) {
      // A table nested in a cell is registered with the cell; only outer tables go to tables.
      TableElement.CellElement cell = cellOf(e.getParent2());
      if (cell != null) {
        cell.insertionIndexOfInnerTable((TableElement) parts.get(e));
      } else {
        tables.add(parts.get(e));
      }
    }
    if (raw == e) {
      raw = null;
      plugin = null;
    }
    open.remove(open.size() - 1);
    marks.remove(marks.size() - 1);
  }

  /** Puts the waiting comments after the last child of e, or into e when it has none. */
  private void keepPending(HtmlElement e) {
    StringBuffer s = new StringBuffer();
    for (int i = 0; i < pending.size(); i++) {
      s.append(((MarkupNode) pending.get(i)).getLicenseText());
    }
    pending.clear();
    if (e.lastChild() != null) {
      ((HtmlElement) e.lastChild()).appendTail(s);
    } else {
      e.appendText(s);
    }
  }

  /** The nearest open block element. */
  private HtmlElement block() {
    for (int i = open.size() - 1; i > 0; i--) {
      if (open.get(i) instanceof HtmlElement2) {
        return (HtmlElement) open.get(i);
      }
    }
    return body;
  }

  /** The table cell holding n, if any. */
  private TableElement.CellElement cellOf(DocumentNode n) {
    // Stops at a table or row before a cell, so a node in a row but outside a cell gives null. In
    // nested tables, the nearest cell wins.
    for (; n != null; n = n.getParent2()) {
      Object part = parts.get(n);
      if (part instanceof TableElement.CellElement) {
        return (TableElement.CellElement) part;
      }
      if (part instanceof TableElement || part instanceof TableElement.RowElement) {
        return null;
      }
    }
    return null;
  }

  //=== characters and paragraphs

  private void add(CharElement c) {
    chars.add(c);
  }

  private boolean inPre() {
    return find("_pre_", "") > 0;
  }

  private void text(String s) {
    // Raw text goes in as read, without entity decoding.
    if (raw != null) {
      if (plugin != null) {
        plugin.appendText(s);
      } else {
        rawText(raw, s);
      }
      return;
    }
    s = HtmlTokenizer.decodeEntities(s);
    int caption = find("_caption_", "_td_th_");
    if (caption > 0) {
      // a caption's text is its element's text content, not characters of the document
      ((HtmlElement) open.get(caption)).appendText(new StringBuffer(s));
      return;
    }
    boolean pre = inPre();
    boolean link = find("_a_", "") > 0;
    HtmlElement parent = top();
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      // Outside pre, only ' ' is collapsed. At a paragraph start, a space is dropped unless it is
      // the very first character inserted directly into the body at an index that continues a span
      // after a non-space. Inside a paragraph, it is dropped after another space, so "a   b" gives
      // "a b".
      if (c == ' ' && !pre && (chars.size() == paraStart ? chars.size() > 0 || index < 0 || block() != body
          || doc.isSpanStartAt(index) || isSpace(doc.getCharacter(index - 1)) : isSpace((CharElement) chars.get(chars.size() - 1)))) {
        continue;
      }
      // Comments waiting inside a paragraph become characters before this one.
      if (!pending.isEmpty()) {
        for (int j = 0; j < pending.size(); j++) {
          add(new ImageElement2(editor, (MarkupTag) pending.get(j), parent));
        }
        pending.clear();
      }
      add(link ? new LinkElement(c, parent) : new CharElement(c, parent));
    }
  }

  private static boolean isSpace(CharElement c) {
    // Only plain and link characters count. A subclass holding ' ', such as the rule, does not.
    return c.getCharacter() == ' ' && (c.getClass() == CharElement.class || c.getClass() == LinkElement.class);
  }

  /** A comment, processing instruction or CDATA section: a character in text, else kept in the markup. */
  private void comment(int t) {
    MarkupNode node = new MarkupNode(t == HtmlTokenizer.PI_TOKEN ? MarkupNode.TYPE_PI
        : t == HtmlTokenizer.CDATA_TOKEN ? MarkupNode.TYPE_CDATA : MarkupNode.TYPE_TEXT);
    node.parseName(text);
    // A comment at a paragraph start, or where only elements may stand, waits for the next
    // element.
    if (chars.size() == paraStart || CONTAINERS.indexOf("_" + top().getTagName() + "_") >= 0) {
      pending.add(node);
    } else {
      add(new ImageElement2(editor, node, top()));
    }
  }

  private void image(HtmlElement e) {
    // The attributes are copied before the constructor changes them and put back after it.
    Hashtable attributes = (Hashtable) e.getAttributes().getTable().clone();
    String src = e.getAttributes().getAttribute("src");
    // Absent or non-numeric sizes are -1; the placeholder image is then 16 by 16.
    int width = number(e.getAttributes().getAttribute("width"), -1);
    int height = number(e.getAttributes().getAttribute("height"), -1);
    URL url = null;
    try {
      url = new URL(editor.getCachedUrl(), HtmlTokenizer.decodeEntities(src));
    } catch (Exception ex) {
      // no image is loaded
    }
    Component component = editor.getComponentHost() == null ? null : editor.getComponentHost().getComponent();
    Image blank = component == null ? null : ImageUtils.createBlankImage(component, width, height);
    ImageElement4 image = new ImageElement4(blank != null ? blank
        : new BufferedImage(width > 0 ? width : 16, height > 0 ? height : 16, BufferedImage.TYPE_INT_ARGB), e, url, src,
        width, height, e.getAttributes().getAttribute("alt"), number(e.getAttributes().getAttribute("border"), -1),
        e.getAttributes().getAttribute("align"), editor.getViewHolder());
    // the constructor writes its arguments back: keep the attributes as they were written
    e.getAttributes().fillAttributes(attributes);
    add(image);
    // Only images whose address resolves are queued for loading.
    if (url != null) {
      images.add(image);
    }
  }

  /** The leading digits of value as a number, or dflt. */
  private static int number(String value, int dflt) {
    // "12px" gives 12, " 40 " gives 40, and "px", "" or "-5" give dflt. A digit run beyond
    // Integer.MAX_VALUE makes parseInt throw NumberFormatException.
    int i = 0;
    value = value == null ? "" : value.trim();
    while (i < value.length() && Character.isDigit(value.charAt(i))) {
      i++;
    }
    return i == 0 ? dflt : Integer.parseInt(value.substring(0, i));
  }

  /** Ends the paragraph with a '\n' of its block, if it holds any character. */
  private void endParagraph() {
    // An empty paragraph gets no '\n' and no span.
    if (chars.size() > paraStart) {
      add(new CharElement('\n', block()));
      span(block());
    }
  }

  /** Adds the span over the characters from the paragraph start on, with the block as markup. */
  private void span(HtmlElement block) {
    String name = block.getTagName();
    byte kind = (byte) (name.equals("pre") ? 7 : name.equals("div") ? 8 : HtmlElement2.isTextBlockTag(name) ? 15 : 6);
    // The nearest li decides the list kind: numbered under ol, bullet under any other parent.
    HtmlElement item = block.findSelfOrAncestor("li");
    ParagraphSequence.ListKind spec = item == null ? ParagraphSequence.ListKind.NORMAL
        : "ol".equals(((HtmlElement) item.getParent2()).getTagName()) ? ParagraphSequence.ListKind.NUMBERED
        : ParagraphSequence.ListKind.BULLET;
    int indent = 0;
    // Adds 40 for each enclosing ul, ol or blockquote, the block included. A p in an li of a ul
    // inside a blockquote gets 80.
    for (DocumentNode n = block; n != null; n = n.getParent2()) {
      String t = ((HtmlElement) n).getTagName();
      if (t.equals("ul") || t.equals("ol") || t.equals("blockquote")) {
        indent += 40;
      }
    }
    // The span covers the characters from paraStart up to chars.size(), including the '\n' just
    // added.
    ListableElement span = ParagraphSequence.createTypedParagraph(spec, kind, HtmlConstants.TextAlignment.NONE,
        indent, 0, 0, indent, spec == ParagraphSequence.ListKind.NORMAL ? editor.getZoomLevel() : 0,
        paraStart, chars.size());
    span.setMarkup(block);
    spans.add(span);
    TableElement.CellElement cell = cellOf(block);
    if (cell != null) {
      cell.addParagraph(span);
    }
    paraStart = chars.size();
  }

  //=== into the document

  private void finish() {
    if (index >= 0 && !spans.isEmpty()) {
      join((ListableElement) spans.get(0));
      join((ListableElement) spans.get(spans.size() - 1));
    }
    if (index < 0) {
      // the document ends with '\0': in place of the last '\n', unless that closes a table cell
      CharElement last = chars.isEmpty() ? null : (CharElement) chars.get(chars.size() - 1);
      if (last != null && last.getClass() == CharElement.class && last.getCharacter() == '\n'
          && cellOf(last.getMarkup()) == null) {
        chars.set(chars.size() - 1, new DummyCharElement('\0', last.getMarkup()));
      } else {
        // Here the last character is not a plain '\n', or it closes a cell, so '\0' gets a span of
        // its own. An empty document gets a new p for it.
        HtmlElement block = body;
        if (last == null) {
          block = new HtmlElement2("p");
          body.appendChild(block);
        }
        add(new DummyCharElement('\0', block));
        span(block);
      }
      doc.getDomDocument().setRoot(root);
    } else if (!chars.isEmpty() && ((CharElement) chars.get(chars.size() - 1)).getClass() == CharElement.class
        && ((CharElement) chars.get(chars.size() - 1)).getCharacter() == '\n'
        && (!own(((ListableElement) spans.get(spans.size() - 1)).getMarkup()) || doc.spanAt(index).getEndOffset() - 1 == index)) {
      // inserted text keeps the paragraph it goes into open, a block of its own ends before the rest of it
      chars.remove(chars.size() - 1);
      ListableElement span = (ListableElement) spans.get(spans.size() - 1);
      // Removing the '\n' shortens the last span; an emptied span is dropped.
      span.setEndOffset(span.getEndOffset() - 1);
      if (span.getEndOffset() == span.getStartOffset()) {
        spans.remove(span);
      }
    }
    // Styles must be computed before each span reads its alignment from its markup.
    DocumentEditor.applyStylesRecursively(body, doc.getDomDocument().getFontCache(), doc.getDomDocument().getFontMetricsCache(), editor);
    for (int i = 0; i < spans.size(); i++) {
      ListableElement span = (ListableElement) spans.get(i);
      span.setStyleSpec(((HtmlElement2) span.getMarkup()).getTextAlign());
    }
    CharElement[] c = (CharElement[]) chars.toArray(new CharElement[chars.size()]);
    ListableElement[] s = (ListableElement[]) spans.toArray(new ListableElement[spans.size()]);
    if (index < 0) {
      doc.putParsed(-1, c, s);
      for (int i = 0; i < tables.size(); i++) {
        doc.addTableBuilder((TableElement) tables.get(i));
      }
    } else {
      insert(c, s);
    }
    // Images are queued only after the characters are in the document, since indexOf and spanAt
    // look them up there.
    if (!images.isEmpty() && editor.getComponentHost() != null) {
      ImageLoader loader = new ImageLoader(editor.getComponentHost().getComponent(), editor);
      for (int i = 0; i < images.size(); i++) {
        ImageElement4 image = (ImageElement4) images.get(i);
        loader.enqueue(image.getSourceUrl(), doc.spanAt(doc.indexOf(image)), image, image.getWidth(), image.getHeight());
      }
      loader.start();
    }
  }

  /** Whether the text of the block goes in with the block: not that of the body or of table cells. */
  private boolean own(DocumentNode block) {
    return block != body && cellOf(block) == null;
  }

  /** A paragraph of p that begins or ends the inserted text joins the paragraph it goes into, as text of the body. */
  private void join(ListableElement span) {
    HtmlElement p = (HtmlElement) span.getMarkup();
    // Only a p directly in the body joins. Its children move before it, it is removed, and
    // characters that pointed at it now point at the body.
    if (!p.getTagName().equals("p") || p.getParent2() != body) {
      return;
    }
    for (DocumentNode n = p.firstChild(); n != null; n = p.firstChild()) {
      p.removeChild(n, false);
      body.insertBefore(n, p);
    }
    body.removeChild(p, false);
    for (int i = span.getStartOffset(); i < span.getEndOffset(); i++) {
      if (((CharElement) chars.get(i)).getMarkup() == p) {
        ((CharElement) chars.get(i)).setMarkup(body);
      }
    }
    span.setMarkup(body);
  }

  /**
   * Inserts the characters at the index. They first take the element around
   * the index, as typed text does; then the inline elements of the fragment
   * around them (b, i, a, custom tags, images, plugin elements ...) are grafted
   * into that element, before its child that holds the text after the index.
   * Paragraphs of the fragment's own blocks (h1, li in its list, p between
   * others ...) end the paragraph before them and take their block elements.
   */
  private void insert(CharElement[] c, ListableElement[] s) {
    // An empty fragment changes nothing.
    if (c.length == 0) {
      return;
    }
    // A fragment opening with its own block must not merge into the paragraph at the index. A copy
    // of that paragraph's span ends it with a '\n' first. spanAt(index - 1) is evaluated after
    // index++, so it reads the span at the old index.
    if (s.length > 0 && own(s[0].getMarkup()) && !doc.isSpanStartAt(index)) {
      doc.putParsed(index++, new CharElement[] {new CharElement('\n', null)},
          new ListableElement[] {ParagraphSequence.copyWithRange(doc.spanAt(index - 1), 0, 1)});
    }
    // Markup is saved and cleared so that putParsed gives each character the element around the
    // index. The saved markup is put back below.
    DocumentNode[] markup = new DocumentNode[c.length];
    for (int i = 0; i < c.length; i++) {
      markup[i] = c[i].getMarkup();
      c[i].setMarkup(null);
    }
    doc.putParsed(index, c, s);
    for (int i = 0; i < c.length; i++) {
      DocumentNode e = markup[i];
      while (!(e instanceof HtmlElement2) && e.getParent2() != body) {
        e = e.getParent2();
      }
      if (e instanceof HtmlElement2) {
        // text of the body (or a cell) keeps the element it was given, text of a block its own
        c[i].setMarkup(own(e) ? markup[i] : c[i].getMarkup());
        continue;
      }
      if (e.isDescendantOf(body)) {
        DocumentNode host = c[i].getMarkup();
        DocumentNode next = null;
        // Looks past the inserted characters for the first one inside host with other markup. The
        // child of host before which e goes is found from it; with none, next stays null and e is
        // appended to host.
        for (int at = doc.indexOf(c[c.length - 1]) + 1; next == null && at < doc.getItemCount()
            && host.includes(doc.getCharacter(at).getMarkup()); at++) {
          DocumentNode m = doc.getCharacter(at).getMarkup();
          next = m == host ? null : DocumentEditor.findLastNodeBefore(host, m, true);
        }
        // Once moved, e is no longer under the fragment's body, so later characters with the same
        // top element skip this step.
        e.getParent2().removeChild(e, false);
        host.insertBefore(e, next);
        DocumentEditor.applyStylesRecursively((HtmlElement) e, doc.getDomDocument().getFontCache(),
            doc.getDomDocument().getFontMetricsCache(), editor);
      }
      c[i].setMarkup(markup[i]);
    }
    for (int j = 0; j < s.length; j++) {
      if (!own(s[j].getMarkup())) {
        continue;
      }
      // the paragraph's copy of the target block gives way to the block of the fragment
      ListableElement p = doc.spanAt(doc.indexOf(c[s[j].getStartOffset()]));
      DocumentNode old = p.getMarkup(), top = s[j].getMarkup();
      // Climbs to the fragment's child of its body. That child takes the place of the target
      // block; the paragraph's '\n' and span then point at the fragment's block.
      while (top.getParent2() != body && top.getParent2() != null) {
        top = top.getParent2();
      }
      if (top.getParent2() == body) {
        body.removeChild(top, false);
        old.getParent2().insertBefore(top, old);
        DocumentEditor.applyStylesRecursively((HtmlElement) top, doc.getDomDocument().getFontCache(),
            doc.getDomDocument().getFontMetricsCache(), editor);
      }
      old.getParent2().removeChild(old, false);
      doc.getCharacter(p.getEndOffset() - 1).setMarkup(s[j].getMarkup());
      p.setMarkup(s[j].getMarkup());
      p.setSpec(s[j].getSpec());
      p.setBlockKind(s[j].getBlockKind());
      p.setStyleSpec(s[j].getStyleSpec());
      p.setIndent(s[j].getIndent());
    }
  }
}
