/*
 * Character element for link text that keeps no link data of its own. Every link getter and setter
 * works on the nearest a element at or above its markup, found with findSelfOrAncestor("a"). All
 * constructors delegate to the six-argument one, which calls CharElement with the character and
 * markup. applyLinkToRange walks a character range and passes the attribute set of each distinct
 * anchor it meets, together with the link's own set, to AttributeSet.copyAll.
 */
package com.dallator.eop.editor.document;

import com.dallator.eop.editor.document.html.DocumentNode;
import com.dallator.eop.editor.document.html.HtmlElement;

import java.awt.Point;

public class LinkElement
  extends CharElement {

  public LinkElement() {
    this('\0', null);
  }

  public LinkElement(char c, DocumentNode markup) {
    this(c, markup, null);
  }

  public LinkElement(char c, DocumentNode markup, String href) {
    this(c, markup, href, null, null, null);
  }

  public LinkElement(CharElement other, String name, String target, LinkElement next, LinkElement prev) {
    this(other.character, other.getMarkup(), name, target, next, prev);
  }

  public LinkElement(char c, DocumentNode markup, String href, String name, LinkElement next, LinkElement prev) {
     super(c, markup);
   }

  public ElementType getType(){
    return ElementType.LINK_TEXT;
  }

  public void setHref(String uri){
    ((HtmlElement)getMarkup()).findSelfOrAncestor("a").getAttributes().setAttribute("href", uri);
  }

  public String getHref(){
    return ((HtmlElement)getMarkup()).findSelfOrAncestor("a").getAttributes().getAttribute("href");
  }

  public void setName(String name){
    ((HtmlElement)getMarkup()).findSelfOrAncestor("a").getAttributes().setAttribute("name", name);
  }

  /**
   * Unlike the attribute accessors, this returns null instead of throwing when there is no markup
   * or no a element above it.
   */
  public String getName(){
    HtmlElement node = null;
    try {
      node = ((HtmlElement)getMarkup()).findSelfOrAncestor("a");
    } catch (NullPointerException x) {
      return null;
    } finally {
      if (null == node) {
        return null;
      }
    }
    return node
      .getAttributes()
      .getAttribute("name");
  }

  public void setTarget(String target){
    ((HtmlElement)getMarkup()).findSelfOrAncestor("a").getAttributes().setAttribute("target", target);
  }

  public String getTarget(){
    return ((HtmlElement)getMarkup()).findSelfOrAncestor("a").getAttributes().getAttribute("target");
  }

  public void setLinkAttributes(PropertyStore attributes){
    ((HtmlElement)getMarkup()).findSelfOrAncestor("a").setAttributes(((AttributeSet)attributes));
  }


  public void setAttribute2(String name, String value){
    ((HtmlElement)getMarkup()).findSelfOrAncestor("a").getAttributes().setAttribute(name, value);
  }

  /** The link's a element. */
  public HtmlElement getElement(){
    return ((HtmlElement)getMarkup()).findSelfOrAncestor("a");
  }

  public PropertyStore getAttributes(){
    return ((HtmlElement)getMarkup()).findSelfOrAncestor("a").getAttributes();
  }

  public static void applyLinkToRange(HtmlDocument document, LinkElement link, int start, int end){
    AttributeSet atts = (AttributeSet)link.getAttributes();
    Point p;
    // An end of -1 means the range is the anchor run around the link's own index, as found by
    // findAnchorRange.
    if (end == -1) {
      p = DocumentEditor.findAnchorRange(document.indexOfItem(link), document);
      start = p.x;
      end = p.y;
    }
    HtmlElement mm = (HtmlElement)link.getMarkup();
    mm = mm.findSelfOrAncestor("a");
    HtmlElement m = ((HtmlElement)document.getCharacter(start).getMarkup()).findSelfOrAncestor("a");
    if(m != mm){
      AttributeSet.copyAll(m.getAttributes(), atts);
    }
    Object d = null;
    // End is inclusive. copyAll is called only when the anchor differs from the previous
    // character's and is not the link's own, so start 3 and end 5 under one foreign anchor call it
    // once, before the loop.
    for (int c = start + 1; c <= end; c++) {
      CharElement e = document.getCharacter(c);
      d = ((HtmlElement)e.getMarkup()).findSelfOrAncestor("a");
      if (d != m) {
        m = (HtmlElement)d;
        if (m != mm) {
          AttributeSet.copyAll(m.getAttributes(), atts);
        }
      }
    }
  }
}
