/*
 * Models an HTML tag and maps tag names to numeric type ids through the static TAGS table. The
 * static block fills TAGS once with each name's canonical spelling and id. parseName runs
 * MarkupTag's parsing and then looks the result up in TAGS, addAttribute validates and stores
 * attributes, and copy and the copy constructor give the duplicate its own attribute table. The
 * static helpers answer name questions without building a tag.
 */
package com.dallator.eop.editor.css;

import java.util.Hashtable;

public class HtmlElement extends MarkupTag {
  /**
   * Keys are lowercase, and lookups are case-sensitive, so "P" is not found.
   */
  protected static final Hashtable TAGS = new Hashtable();
  public static String sealedValue = "ee9c1c9bd13b4ceb58056e1077c784bd20214421088a9592a8b57010b4405727cb";
  /**
   * Ids 0 to 48 are in use, with 33 to 35 and 36 to 48 declared below. Caption takes 101 and text
   * nodes take 100.
   */
  public static final int TAG_NONE = 0, TAG_P = 1, TAG_H1 = 2, TAG_H2 = 3,
      TAG_H3 = 4, TAG_H4 = 5, TAG_H5 = 6, TAG_H6 = 7, TAG_FONT = 8,
      TAG_BOLD = 9, TAG_ITALIC = 10, TAG_UNDERLINE = 11, TAG_UL = 12,
      TAG_OL = 13, TAG_LI = 14, TAG_IMG = 15, TAG_BLOCKQUOTE = 16,
      TAG_ANCHOR = 17, TAG_BR = 18, TAG_CENTER = 19, TAG_HR = 20,
      TAG_PRE = 21, TAG_TABLE = 22, TAG_TR = 23, TAG_TD = 24, TAG_TH = 25,
      TAG_STRONG = 26, TAG_EM = 27, TAG_SUB = 28, TAG_SUP = 29,
      TAG_SPAN = 30, TAG_DIV = 31, TAG_STRIKE = 32,
      TAG_CAPTION = 101;
  public static final int TAG_CITE = 36, TAG_VAR = 37, TAG_RESERVED_38 = 38,
      TAG_TT = 39, TAG_CODE = 40, TAG_KBD = 41, TAG_SAMP = 42, TAG_S = 43,
      TAG_DEL = 44, TAG_INS = 45, TAG_FIELDSET = 46, TAG_BIG = 47,
      TAG_SMALL = 48;
  public static final int TAG_THEAD = 33, TAG_TBODY = 34, TAG_TFOOT = 35;
  public static final int TAG_TEXT = 100;
  /**
   * The only names isVoidTag accepts; matching is exact, so "BR" is not one of them.
   */
  protected static final String[] VOID_TAGS = { "br", "hr", "img" };
  static {
    TAGS.put("p", new TagInfo("p", TAG_P));
    TAGS.put("h1", new TagInfo("h1", TAG_H1));
    TAGS.put("h2", new TagInfo("h2", TAG_H2));
    TAGS.put("h3", new TagInfo("h3", TAG_H3));
    TAGS.put("h4", new TagInfo("h4", TAG_H4));
    TAGS.put("h5", new TagInfo("h5", TAG_H5));
    TAGS.put("h6", new TagInfo("h6", TAG_H6));
    TAGS.put("font", new TagInfo("font", TAG_FONT));
    TAGS.put("b", new TagInfo("b", TAG_BOLD));
    TAGS.put("i", new TagInfo("i", TAG_ITALIC));
    TAGS.put("u", new TagInfo("u", TAG_UNDERLINE));
    TAGS.put("ul", new TagInfo("ul", TAG_UL));
    TAGS.put("ol", new TagInfo("ol", TAG_OL));
    TAGS.put("li", new TagInfo("li", TAG_LI));
    TAGS.put("img", new TagInfo("img", TAG_IMG));
    TAGS.put("blockquote", new TagInfo("blockquote", TAG_BLOCKQUOTE));
    TAGS.put("a", new TagInfo("a", TAG_ANCHOR));
    TAGS.put("br", new TagInfo("br", TAG_BR));
    TAGS.put("center", new TagInfo("center", TAG_CENTER));
    TAGS.put("hr", new TagInfo("hr", TAG_HR));
    TAGS.put("pre", new TagInfo("pre", TAG_PRE));
    TAGS.put("table", new TagInfo("table", TAG_TABLE));
    TAGS.put("tr", new TagInfo("tr", TAG_TR));
    TAGS.put("td", new TagInfo("td", TAG_TD));
    TAGS.put("th", new TagInfo("th", TAG_TH));
    TAGS.put("strong", new TagInfo("strong", TAG_STRONG));
    TAGS.put("em", new TagInfo("em", TAG_EM));
    TAGS.put("sub", new TagInfo("sub", TAG_SUB));
    TAGS.put("sup", new TagInfo("sup", TAG_SUP));
    TAGS.put("span", new TagInfo("span", TAG_SPAN));
    TAGS.put("div", new TagInfo("div", TAG_DIV));
    TAGS.put("strike", new TagInfo("strike", TAG_STRIKE));
    TAGS.put("caption", new TagInfo("caption", TAG_CAPTION));
    TAGS.put("cite", new TagInfo("cite", TAG_CITE));
    TAGS.put("var", new TagInfo("var", TAG_VAR));
    TAGS.put("tt", new TagInfo("tt", TAG_TT));
    TAGS.put("code", new TagInfo("code", TAG_CODE));
    TAGS.put("kbd", new TagInfo("kbd", TAG_KBD));
    TAGS.put("samp", new TagInfo("samp", TAG_SAMP));
    TAGS.put("s", new TagInfo("s", TAG_S));
    TAGS.put("del", new TagInfo("del", TAG_DEL));
    TAGS.put("ins", new TagInfo("ins", TAG_INS));
    TAGS.put("fieldset", new TagInfo("fieldset", TAG_FIELDSET));
    TAGS.put("big", new TagInfo("big", TAG_BIG));
    TAGS.put("small", new TagInfo("small", TAG_SMALL));
    TAGS.put("thead", new TagInfo("thead", TAG_THEAD));
    TAGS.put("tbody", new TagInfo("tbody", TAG_TBODY));
    TAGS.put("tfoot", new TagInfo("tfoot", TAG_TFOOT));
  }

  public HtmlElement() {
    type = TAG_NONE;
  }

  /**
   * Copies name, type, closing, selfClosing and a clone of the attribute table. Unlike copy(), it
   * does not copy attributeCount, unique or processing.
   */
  public HtmlElement(HtmlElement source) {
    name = new String(source.name);
    type = source.type;
    closing = source.closing;
    selfClosing = source.selfClosing;
    attributes = (Hashtable) source.attributes.clone();
  }

  /**
   * A name found in TAGS is replaced by its stored spelling and sets type. For an unknown name,
   * this method leaves type untouched.
   */
  public void parseName(String n) throws MarkupException {
    super.parseName(n);
    Object value = TAGS.get(name);
    if (value != null) {
      TagInfo t = (TagInfo) value;
      name = t.tagName;
      type = t.tagId;
    }
  }

  /**
   * A "/" in attribute position marks the tag self-closing instead of being stored. Once
   * selfClosing or isActive() is true, further attributes are dropped silently. A null value, or a
   * value containing '<', throws. A repeated name clears unique, overwrites the stored value and
   * still increments attributeCount, so b=1 b=2 gives attributeCount 2 and one entry holding "2".
   */
  public void addAttribute(String n, String v) throws MarkupException {
    if (n.equals("/")) {
      markSelfClosing();
    } else if (!selfClosing && !isActive()) {
      if (v != null && v.indexOf('<') != -1) {
        throw new MarkupException("invalid attribute value " + v);
      } else if (v == null) {
        throw new MarkupException("attribute without value " + n);
      }
      if (attributes.containsKey(new String(n))) {
        unique = false;
      }
      attributes.put(n, v);
      attributeCount++;
    }
  }

  /**
   * Returns null for an attribute that was never added.
   */
  public String getAttribute(String key) {
    return (String) attributes.get(key);
  }

  public void reset() {
    super.reset();
    type = TAG_NONE;
  }

  /**
   * Builds the new tag field by field. The attribute table is cloned, so adding to the copy leaves
   * this tag unchanged, while the stored values are shared.
   */
  public MarkupTag copy() {
    HtmlElement newTag = new HtmlElement();
    newTag.name = name;
    newTag.type = type;
    newTag.attributeCount = attributeCount;
    newTag.unique = unique;
    newTag.closing = closing;
    newTag.selfClosing = selfClosing;
    newTag.processing = processing;
    newTag.attributes = (Hashtable) attributes.clone();
    return newTag;
  }

  public static boolean isKnownTag(String tag) {
    return TAGS.containsKey(tag);
  }

  /**
   * Returns the stored spelling for a known name, and otherwise the argument unchanged.
   */
  public static String canonicalName(String name) {
    Object result = TAGS.get(name);
    if (result != null) {
      TagInfo r = (TagInfo) result;
      name = r.tagName;
    }
    return name;
  }

  public static boolean isVoidTag(String n) {
    for (int i = 0; i < VOID_TAGS.length; i++) {
      if (VOID_TAGS[i].equals(n)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Stored name and id for one TAGS entry.
   */
  private static class TagInfo {
    String tagName;
    int tagId;

    private TagInfo(String name, int type) {
      this.tagName = name;
      this.tagId = type;
    }
  }
}
