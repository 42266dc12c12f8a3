/*
 * Non-element node (text, CDATA, doctype, processing instruction or raw) that keeps its content in
 * name, always reports TAG_TEXT and ignores attributes.
 */
package com.dallator.eop.editor.css;

public class MarkupNode extends HtmlElement {
  String annotation;
  public static final int TYPE_UNKNOWN = -1, TYPE_TEXT = 0, TYPE_CDATA = 1,
      TYPE_DOCTYPE = 2, TYPE_PI = 3, TYPE_RAW = 4;
  int nodeType;

  public MarkupNode(int step) {
    nodeType = step;
    selfClosing = true;
  }

  public int getNodeType() {
    return nodeType;
  }

  public void parseName(String s) {
    switch (nodeType) {
    case TYPE_TEXT:
    case TYPE_CDATA:
    case TYPE_PI:
    case TYPE_RAW:
      name = s;
      break;
    case TYPE_DOCTYPE:
      // No space is added, so s " html" gives "<!DOCTYPE html>".
      name = "<!DOCTYPE" + s + ">";
      break;
    }
  }

  /**
   * Rewraps the content by node type. TYPE_TEXT and any unmatched type come out in comment form.
   */
  public String getLicenseText() {
    switch (nodeType) {
    case TYPE_CDATA:
      return "<![CDATA[" + name + "]]>";
    case TYPE_PI:
      return "<?" + name + "?>";
    case TYPE_DOCTYPE:
    case TYPE_RAW:
      return name;
    }
    return "<!--" + name + "-->";
  }

  public String getContent() {
    return name;
  }

  public void setText(String t) {
    name = t;
  }

  public int getType() {
    return HtmlElement.TAG_TEXT;
  }

  public void addAttribute(String n, String v) {
  }

  public String getAttribute(String key) {
    return null;
  }

  public String toString() {
    return getLicenseText();
  }
}
