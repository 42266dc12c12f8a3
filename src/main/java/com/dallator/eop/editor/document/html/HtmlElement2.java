/*
 * Extends an HTML element with cached, style-derived layout values: list marker style, text
 * alignment, vertical alignment, top and bottom margins, and the collapsed gap between two
 * consecutive spans. Most getters check an HTML attribute (type or align) first, then the matched
 * stylesheet rules, then the inline rules, and keep the result behind a dirty flag or a null field
 * until clearStyleCache resets it. The margin methods also read a DocumentModel2 and its
 * ListableElement spans, so a list or table cell gets its margin only on a chosen span. Static
 * tables sort tag names into block, text-block and alignable tags.
 */
package com.dallator.eop.editor.document.html;

import com.dallator.eop.editor.document.AttributeSet;
import com.dallator.eop.editor.document.DocumentModel2;
import com.dallator.eop.editor.document.ListableElement;
import com.dallator.eop.editor.document.TableElement;
import com.dallator.eop.editor.document.style.Rule;
import com.dallator.eop.editor.html.HtmlConstants;
import com.dallator.eop.editor.util.CssUtils;

import java.util.HashMap;
import java.util.Vector;

/**
 * Specialized HTML element that adds style information.
 */
public class HtmlElement2 extends HtmlElement implements Cloneable {
  // properties
  protected boolean topMarginDirty = true;
  /**
   * When false, getMarginBottom returns bottomMargin without recomputing, except for ol and ul
   * elements.
   */
  protected boolean bottomMarginDirty = true;
  /**
   * When false, getListStyleType returns the cached listStyleType, which may be null.
   */
  protected boolean listStyleDirty = true;
  /**
   * Together with collapseAnchor, this guards the collapsedMargin cache in computeCollapsedMargin;
   * clearStyleCache sets it back to true.
   */
  protected boolean collapseDirty = true;
  /**
   * Markup element of the node last passed to computeCollapsedMargin; a cached collapsedMargin is
   * reused only for this same element.
   */
  protected DocumentNode collapseAnchor = null;
  /**
   * Cached result of getMarginTop, where 0 also stands for no top margin.
   */
  protected int topMargin = 0;
  /**
   * Cached result of getMarginBottom; null means the element has no bottom margin, as for td and
   * tr.
   */
  protected Integer bottomMargin = null;
  /**
   * Last gap computed by computeCollapsedMargin, made of summed ancestor margins plus the larger
   * of the two meeting margins.
   */
  protected int collapsedMargin = 0;
  /**
   * Cached list marker style; it stays null for any tag other than ul and ol.
   */
  protected String listStyleType = null;
  /** Set when the element's path was written out as the paragraph's own markup. */
  protected boolean pathified = false;
  /**
   * Null means not yet computed. getTextAlign stores NONE when it finds nothing, so after one call
   * the field is null again only after clearStyleCache.
   */
  HtmlConstants.TextAlignment textAlign = null;

  // static variables
  private final static String dtTag = "dt";
  private final static String addressTag = "address";
  
  /**
   * List of tags that are treated as text blocks.
   */
  public final static String [] textBlockTags = {"dt", "h1","h2","h3","h4","h5","h6","pre", "p"};  
  
  /**
   * List of HTML tags that are treated as block tags.
   */
  public final static String [] blockTags = { 
    "address", 
    "blockquote", 
    "center",
    "dir",
    "div",
    "dl",
    "fieldset",
    "form",
    "h1", 
    "h2", 
    "h3", 
    "h4", 
    "h5", 
    "h6", 
    "hr",
    "isindex",
    "menu",
    "noframes",
    "noscript",
    "ol", 
    "p", 
    "pre", 
    "table", 
    "ul", 
    "dd", 
    "dt", 
    "frameset",
    "li",
    "tbody", 
    "td", 
    "tfoot", 
    "th", 
    "thead", 
    "tr", 
    "caption", 
    "html", 
    "head", 
    "style",
    "body", 
    "title",
    "meta", 
    "link" 
  };
  /**
   * Maps each tag in blockTags to itself, so isBlockTag can do a hash lookup instead of scanning
   * the array.
   */
  public final static HashMap blockTagSet; 
  /**
   * Tags whose align attribute and text-align rule getTextAlign reads; getVerticalAlign uses the
   * same set to exclude every listed tag except td.
   */
  public final static HashMap alignableTags;
  
  // initialize hashmap in static block
  static {
    int len = blockTags.length;
    
    // With the 42 entries in blockTags this is 42 + 21 = 63.
    blockTagSet = new HashMap(len+(len>>1));  // initial capacity of one and a half times the tag count
    try {
      // The loop has no exit test: len counts down from the array length, and reading
      // blockTags[-1] throws an ArrayIndexOutOfBoundsException, a subclass of the caught
      // exception, which ends the fill once every tag has been put.
      do  {
        final String tag = blockTags[--len];
        blockTagSet.put(tag,tag);
      } while (true);
    } catch (IndexOutOfBoundsException e) { }

    // tags that may be aligned
    alignableTags = new HashMap(32);

    // Key and value are the same tag name; the shown code only calls containsKey on this map, and
    // its 16 entries fit the initial capacity of 32.
    alignableTags.put("h1","h1");
    alignableTags.put("h2","h2");
    alignableTags.put("h3","h3");
    alignableTags.put("h4","h4");
    alignableTags.put("h5","h5");
    alignableTags.put("h6","h6");
    alignableTags.put("p","p");
    alignableTags.put("span","span");
    alignableTags.put("div","div");
    alignableTags.put("li","li");
    alignableTags.put("ol","ol");
    alignableTags.put("ul","ul");
    alignableTags.put("td","td");
    alignableTags.put("th","th");
    alignableTags.put("tr","tr");
    alignableTags.put("table","table");
  }

  /**
   * Creates a new element with the given tag name.
   */
  public HtmlElement2(String tagName) {
    // Every dirty flag starts true and textAlign starts null, so the first call of each getter
    // computes its value.
    super(tagName);
  }

  /**
   * Clones this node. 
   */
  public Object clone() {
    Object duplicate = null;
    
    try {
      // super.clone copies the fields, so the steps below drop every reference the copy must not
      // share with this element.
      HtmlElement2 he = ((HtmlElement2) super.clone());
      // The copy is detached: it has no parent, no children and no cached font, rules or text
      // until it is inserted and styled again.
      he.parent = null;
      he.children = null;
      he.attributes = null;
      he.computedFont = null;
      he.matchedRules = null;
      he.inlineRules = null;
      he.textContent = null;
      he.headText = null;
      
      // copy optional fields (allocate space for properties)
      if (inlineRules != null) {
        // Inline rules get a fresh Rule filled with copies of this element's entries, so editing
        // the copy's inline style leaves the original alone.
        he.inlineRules = new Rule(true);
        AttributeSet.copyAll(he.inlineRules, inlineRules);
      }
      
      // Copies this element's attributes into the attribute set that getAttributes returns for the
      // copy, whose attributes field was just cleared.
      AttributeSet.copyAll(he.getAttributes(), getAttributes());
      
      duplicate = he;
    } catch (Exception e) {
      // Any exception during copying makes clone return null instead of throwing, so callers must
      // check the result.
      duplicate = null;
    }
    
    return duplicate;
  }
  
  //**************************************************************************

  /**
   * Returns the type of the list style for the HtmlElement.
   *
   * @return String a String containing one of the list style instances
   */
  public String getListStyleType() {
    // A clean flag returns the cached value, even when it is null.
    if (!listStyleDirty) {
      return listStyleType;
    }

    // This local shadows the field; the field is written only at the end, together with clearing
    // the dirty flag.
    String listStyleType = null;
    // For ul the order is the type attribute, then list-style-type from the matched rules, then
    // from the inline rules, and only if none is set, a marker picked by nesting depth.
    if (tagName.equals("ul")) {
      String alternativeType = null;

      if (attributes != null) {
        alternativeType = 
          attributes.getAttribute("type");
        if (alternativeType != null) {
          listStyleType = alternativeType;
        }
      }

      // The inline rules are read only when the type attribute was absent and the matched rules
      // are null or lack list-style-type.
      if (matchedRules != null && listStyleType == null
          && (alternativeType =
              matchedRules.getAttribute("list-style-type"))
              != null) {
        listStyleType = alternativeType;
      } else if (inlineRules != null && listStyleType == null
                 && 
                 (alternativeType =
                  inlineRules.getAttribute("list-style-type"))
                  != null) {
        listStyleType = alternativeType;
      }

      // Each pass finds the nearest ol, ul and table above node, moves node up to the nearer of
      // the two lists and adds one. The loop ends when no list is found, or stops early when node
      // is inside a table and the list found lies outside it.
      if (listStyleType == null) {
        int depth = 0;
        HtmlElement node = this;
        do{
          HtmlElement2 element = (HtmlElement2) node;
          DocumentNode ol = (DocumentNode)
            element.searchUpward("ol",
                             null,
                             false,
                             null);
          DocumentNode ul = (DocumentNode)
            element.searchUpward("ul",
                             null,
                             false,
                             null);
          DocumentNode table = (DocumentNode)
            element.searchUpward("table",
                             null,
                             false,
                             null);
          
          // Stopping here means a list that encloses the table is not counted, so nesting depth
          // restarts inside a table.
          if (node.isDescendantOf(table)){
            if (ol != null && !((HtmlElement)ol).isDescendantOf(table)){
              depth++;
              break; 
            }
          }
          
          if (node.isDescendantOf(table)) {
            if (ul != null && !((HtmlElement)ul).isDescendantOf(table)){
                depth++;
                break;
            }
          }

          // When both kinds of list are found, the one nested inside the other is the nearer
          // ancestor, so the climb continues from it.
          if (ol != null && ul != null && ol.isDescendantOf(ul)) {
            node = (HtmlElement)ol;
          } else if (ol != null && ul != null && ul.isDescendantOf(ol)){
            node = (HtmlElement)ul;
          } else if (ol != null){
            node = (HtmlElement)ol;
          } else if (ul != null){
            node = (HtmlElement)ul;
          } else {
            node = null;
          }

           
          depth++;
        } while (node != null);

        // Every pass adds one and the first pass is for this element, so after subtracting one,
        // depth counts the enclosing lists climbed to. For example, if the first pass finds no
        // list, depth goes from 1 to 0 and the marker is disc; one enclosing list gives 1 and
        // circle.
        depth--;

        if(0 == depth){
          listStyleType = "disc";
        }else if(1 == depth){
          listStyleType = "circle";
        }else {
          listStyleType = "square";
        }
      }
    }
    if (tagName.equals("ol")) {
      String alternativeType = null;

      if (attributes != null) {
        alternativeType = attributes.getAttribute("type");
        if (alternativeType != null) {
          if (alternativeType.equals("A")) {
            listStyleType = "upper-alpha";
          }
          if (alternativeType.equals("a")) {
            listStyleType = "lower-alpha";
          }
          if (alternativeType.equals("I")) {
            listStyleType = "upper-roman";
          }
          if (alternativeType.equals("i")) {
            listStyleType = "lower-roman";
          }
        }
      }

      if (matchedRules != null && listStyleType == null
               && (alternativeType = matchedRules.getAttribute("list-style-type")) != null) {
        listStyleType = alternativeType;
      } else if (inlineRules != null && listStyleType == null
          && (alternativeType = inlineRules.getAttribute("list-style-type")) != null) {
        listStyleType = alternativeType;
      }

      if (listStyleType == null) {
        listStyleType = "decimal";
      }
    }

    // The result is cached even when it is null, for example for an li or a p.
    this.listStyleType = listStyleType;
    listStyleDirty = false;

    return listStyleType;
  }
  
  /**
   * Returns the text align for the HtmlElement.
   *
   * @return the text alignment
   */
  public HtmlConstants.TextAlignment getTextAlign() {
    // Because NONE is stored when nothing applies, every call after the first returns here until
    // clearStyleCache.
    if (textAlign != null){
      return textAlign;
    }

    // only certain tags can be aligned
    if(alignableTags.containsKey(tagName)){
      String alternativeTextAlign = null;

      // The align attribute takes precedence over the stylesheet. An unknown value leaves
      // textAlign null, so the rules are tried next; attribute values are compared untrimmed,
      // while rule values are trimmed.
      if (attributes != null) {
        alternativeTextAlign = attributes.getAttribute("align");
        if (alternativeTextAlign != null) {
          if (alternativeTextAlign.equals("left")) {
            textAlign = HtmlConstants.TextAlignment.LEFT;
          } else if (alternativeTextAlign.equals("center")) {
            textAlign = HtmlConstants.TextAlignment.CENTER;
          } else if (alternativeTextAlign.equals("right")) {
            textAlign = HtmlConstants.TextAlignment.RIGHT;
          } else if (alternativeTextAlign.equals("justify")) {
            textAlign = HtmlConstants.TextAlignment.JUSTIFY;
          }
        }
      }
      
      // The matched rules come before the inline rules. If the matched rules hold a text-align
      // value that is not recognized, the inline branch is not reached and the parent decides.
      if (matchedRules != null && textAlign == null
          && (alternativeTextAlign =
                              matchedRules.getAttribute("text-align")) != null) {
        String trimmedTextAlign = alternativeTextAlign.trim();
        if (trimmedTextAlign.equals("left")) {
          textAlign = HtmlConstants.TextAlignment.LEFT;
        } else if (trimmedTextAlign.equals("center")) {
          textAlign = HtmlConstants.TextAlignment.CENTER;
        } else if (trimmedTextAlign.equals("right")) {
          textAlign = HtmlConstants.TextAlignment.RIGHT;
        } else if (trimmedTextAlign.equals("justify")) {
          textAlign = HtmlConstants.TextAlignment.JUSTIFY;
        }
      } else if (inlineRules != null && textAlign == null
                 && (alternativeTextAlign =
                     inlineRules.getAttribute("text-align"))
                     != null) {
        String trimmedTextAlign = alternativeTextAlign.trim();
        if (trimmedTextAlign.equals("left")) {
          textAlign = HtmlConstants.TextAlignment.LEFT;
        } else if (trimmedTextAlign.equals("center")) {
          textAlign = HtmlConstants.TextAlignment.CENTER;
        } else if (trimmedTextAlign.equals("right")) {
          textAlign = HtmlConstants.TextAlignment.RIGHT;
        } else if (trimmedTextAlign.equals("justify")) {
          textAlign = HtmlConstants.TextAlignment.JUSTIFY;
        }
      }
    }
    // With no own alignment, the element takes its parent's computed alignment, except directly
    // under a tr, where it stays unset. The catch also absorbs the ClassCastException thrown when
    // the parent is not an HtmlElement2, which leaves NONE.
    try {
      if (this.getParent2() != null && textAlign == null) {
        HtmlElement2 parent = ((HtmlElement2) this.getParent2()); 
        if (parent.getTagName().equals("tr")) {
          textAlign = null;
        } else {
          textAlign = parent.getTextAlign();
        }
      }
    } catch (Exception e) { }

    // NONE stands for no alignment and also marks the value as computed.
    if (textAlign == null) {
      textAlign = HtmlConstants.TextAlignment.NONE;
    }

    return textAlign;
  }
  
  /**
   * Returns the vertical align for the HtmlElement.
   *
   * @return int the vertical align
   */
  public int getVerticalAlign() {
    // The result is -1 when vertical alignment does not apply or no vertical-align value is set;
    // it is read fresh on every call and never cached.
    int verticalAlign = -1;
    
    // only td and non-alignable tags take a vertical align
    if(!tagName.equals("td") && alignableTags.containsKey(tagName)){
      // doesn't apply
      return verticalAlign;
    } 

    // For example, td and tbody reach this lookup, while th and p have already returned -1.
    String alternativeVerticalAlign = getStyleProperty("vertical-align");

    if (alternativeVerticalAlign != null) {
      // The value is compared untrimmed: middle maps to middle, bottom to bottom, top and baseline
      // to top, and any other value also maps to middle.
      if (alternativeVerticalAlign.equals("middle")) {
        verticalAlign = TableElement.VALIGN_MIDDLE;
      } else if (alternativeVerticalAlign.equals("bottom")) {
        verticalAlign = TableElement.VALIGN_BOTTOM;
      } else if (alternativeVerticalAlign.equals("top")
                 || alternativeVerticalAlign.equals("baseline")) {
        verticalAlign = TableElement.VALIGN_TOP;
      } else {
        verticalAlign = TableElement.VALIGN_MIDDLE;
      }
    }

    return verticalAlign;
  }

  //**************************************************************************

  /**
   * Returns true if the element is the first (top) or last (bottom) child of
   * a parent that has no border and no padding on that side.
   */
  private boolean isMarginEdge(HtmlElement elem, boolean top) {
    // This returns false unless both the element and its parent are HtmlElement2 and the parent
    // itself has a parent, so children of the root element never count as edge children.
    if (!(elem instanceof HtmlElement2) ||
        !(elem.getParent2() instanceof HtmlElement2) ||
        elem.getParent2().getParent2() == null) return false;
    HtmlElement2 parent = (HtmlElement2)elem.getParent2();
    // An edge child is the first (or last) child of a parent with zero border and zero padding on
    // that side; callers then leave its margin out of their sums.
    if (top) {
      if (elem == parent.firstChild() && parent.getBorderTopWidth() == 0
          && parent.getPaddingTop() == 0) return true;
    } else {
      if (elem == parent.lastChild() && parent.getBorderBottomWidth() == 0
          && parent.getPaddingBottom() == 0) return true;
    }
    return false;
  }

  /**
   * Calculates the collapsed margin for a top margin of a node, if it rendered
   * right after the previous node.
   *
   * @param doc the document model
   * @param prevNode the previous node
   * @param node the node to compute the top margin for
   * @return the size of the collapsed margin.
   */
  public int computeCollapsedMargin(DocumentModel2 doc, ListableElement prevNode, ListableElement node) {
    // no node: use the bottom margin
    if (node == null) {
      // With no node, the result is this element's bottom margin from the no-argument overload.
      return getMarginBottom();
    }

    // cache hit?
    if (!collapseDirty && collapseAnchor == node.getMarkup() &&
        ((HtmlElement)node.getMarkup()).styleCache.get("margin-top") != null) {
        // The cache is used only while collapseDirty is false, the same markup element is asked
        // for, and that element still has margin-top in its styleCache.
        return collapsedMargin;
    }

    HtmlElement curElem = (HtmlElement) node.getMarkup();
    HtmlElement prevElem = null;
    int previous = 0;
    int next = 0;

    // The anchor is recorded and the result reset before computing, so each return path below
    // leaves the cache describing the element that was asked for.
    collapseAnchor = curElem;
    collapsedMargin = 0;
    collapseDirty = false;

    // With no previous span the element comes first in the body, so the body's top margin and the
    // element's own top margin collapse to the larger. For example, body 8 and element 12 give 12,
    // but an edge element counts as 0 and the result is 8.
    if (prevNode == null) {
      // is top element in body
      if (!isMarginEdge(curElem, true)) {
        next = ((HtmlElement2)curElem).getMarginTop();
      }
      collapsedMargin = Math.max(((HtmlElement2)doc.getDomDocument().getBody()).getMarginTop(), next);
      return collapsedMargin;
    }

    // From here on, the margins of intermediate ancestors are summed into collapsedMargin, and
    // only the two margins that meet collapse, by taking the larger of them at the end.
    prevElem = (HtmlElement) prevNode.getMarkup();

    // parents of both elements
    HtmlElement curParent = (HtmlElement)curElem.getParent2();
    HtmlElement prevParent = (HtmlElement)prevElem.getParent2();

    if (curParent != prevParent) {
      // recursively enter tree for margin-bottom and margin-top
      if (prevElem.isDescendantOf(curParent)) {
        // The previous element is nested deeper inside curParent: each ancestor below curParent
        // adds its bottom margin unless it is an edge child, and the ancestor reached, a sibling
        // of curElem, gives previous.
        while (prevElem.getParent2() != curParent) {
          // does not use collapsed margins, so add them up
          if (!isMarginEdge(prevElem, false)) collapsedMargin += prevElem.getMarginBottom();
          prevElem = (HtmlElement)prevElem.getParent2();
        }
        previous = prevElem.getMarginBottom();
        next = curElem.getMarginTop();
      } else if (curElem.isDescendantOf(prevParent)) {
        // This mirrors the branch above for a current element nested deeper inside prevParent,
        // summing top margins on the way up.
        while (curElem.getParent2() != prevParent) {
          // again, the document doesn't do collapsed margins
          if (!isMarginEdge(curElem, true)) collapsedMargin += curElem.getMarginTop();
          curElem = (HtmlElement)curElem.getParent2();
        }
        // tables don't use collapsed margins either
        if (!curElem.getTagName().equals("table")) {
          // When the ancestor reached is a table, previous and next stay 0, so only the summed
          // margins count.
          previous = prevElem.getMarginBottom();
          next = curElem.getMarginTop();
        }
      } else if (curElem.isDescendantOf(prevElem)) {
        // The current element sits inside the previous one, so only its top margin meets and the
        // previous bottom margin is ignored.
        next = curElem.getMarginTop();
      } else if (prevElem.isDescendantOf(curElem)) {
        // The previous element sits inside the current one, so only its bottom margin meets.
        previous = prevElem.getMarginBottom();
      } else {
        // path to the last common parent
        while (true) {
          // The previous element's own margin is always added first; the climb stops at the
          // ancestor whose parent encloses curParent, and that ancestor's bottom margin becomes
          // previous instead of being added.
          if (!isMarginEdge(prevElem, false)) collapsedMargin += prevElem.getMarginBottom();
          prevElem = (HtmlElement)prevElem.getParent2();
          if (curParent.isDescendantOf(prevElem.getParent2())) {
            previous = prevElem.getMarginBottom();
            break;
          }
        }
        // got the value for the previous sibling branch

        while (true) {
          // The current branch is climbed the same way until its ancestor's parent encloses
          // prevParent, and that ancestor's top margin becomes next.
          if (!isMarginEdge(curElem, true)) collapsedMargin += curElem.getMarginTop();
          curElem = (HtmlElement)curElem.getParent2();
          if (prevParent.isDescendantOf(curElem.getParent2())) {
            next = curElem.getMarginTop();
            break;
          }
        }
        // got the value for the following sibling branch
      }
    } else {
      // short path: both elements are siblings, but are the same?
      if (curElem == prevElem) {
        // When the same element is both previous and current, its own bottom and top margins meet.
        previous = prevElem.getMarginBottom();
        next = curElem.getMarginTop();
      } else {
        // short path: both elements are siblings
        previous = prevElem.getMarginBottom();
        next = curElem.getMarginTop();
      }
    }

    // For example, summed ancestor margins of 5 with previous 12 and next 20 give 5 + 20 = 25.
    collapsedMargin += Math.max(previous, next);
    return collapsedMargin;
  }

  /**
   * Calculates the bottom margin of this element.
   *
   * @return the bottom margin, or null if there is none
   */
  public Integer getMarginBottom(DocumentModel2 htmldoc, ListableElement anchor, boolean noTableDoubleCount) {
    // cached value?
    if (!bottomMarginDirty && !tagName.equals("ol") && !tagName.equals("ul")) return bottomMargin;

    // table rows and cells have no bottom margin
    if (tagName.equals("td") || tagName.equals("tr")) {
      // Rows and cells cache null, so callers get no bottom margin for them.
      bottomMarginDirty = false;
      bottomMargin = null;
      return null;
    }

    // Lists skip the cache above because their result depends on anchor: only one span of the list
    // receives the margin, so a cached value for another span would be wrong.
    Integer ret = null;

    String alternativeMargin = null;

    // handle HTML attributes and style changes
    if (matchedRules != null && ret == null
        && (alternativeMargin = matchedRules.getAttribute("margin-bottom")) != null) {
      // The matched rules are read first; the inline branch runs only when they are null or lack
      // margin-bottom.
      String trimmedMargin = alternativeMargin.trim();
      // A table, when double counting is to be avoided, returns early without caching: a parsed
      // margin above 21 loses 12, anything else gives 0. For example, 30 gives 18 and 20 gives 0.
      if (noTableDoubleCount && getTagName().equals("table")) {
        Integer fontSize2 = CssUtils.parseFontSize(trimmedMargin);
        int fontSizeValue = fontSize2.intValue();
        return fontSizeValue > 21 ? new Integer(fontSizeValue - 12) :
                                    new Integer(0);
      }
      if (getTagName().equals("ol") || getTagName().equals("ul")){
        // walk forward over the spans belonging to this list
        int i = anchor.getEndOffset();
        while (i < htmldoc.getLength() && htmldoc.spanAt(i + 1).getMarkup().isDescendantOf(this)) {
          i = htmldoc.spanAt(i + 1).getEndOffset();
        }
        if (anchor == htmldoc.spanAt(i - 1)){
          ret = CssUtils.parseFontSize(trimmedMargin);     
        }
      } else {
        this.searchUpward(null, TableElement.CELL_PATH_TAGS, true, this.getParent2());
        ret = CssUtils.parseFontSize(trimmedMargin);
      }
    } else if (inlineRules != null && ret == null
               && (alternativeMargin =
                   inlineRules.getAttribute("margin-bottom"))
                   != null) {
      // Same handling as the matched-rule branch, used when only the inline rules give
      // margin-bottom.
      String trimmedMargin = alternativeMargin.trim();
      if (noTableDoubleCount && getTagName().equals("table")) {
        Integer fontSize2 = CssUtils.parseFontSize(trimmedMargin);
        int fontSizeValue = fontSize2.intValue();
        return fontSizeValue > 21 ? new Integer(fontSizeValue - 12) :
                                    new Integer(0);
      }
      // Same forward walk as above, so the inline margin also lands on only one span of the list.
      if (getTagName().equals("ol") || getTagName().equals("ul")){
        // walk forward over the spans belonging to this list
        int i = anchor.getEndOffset();
        while (i < htmldoc.getLength() && htmldoc.spanAt(i + 1).getMarkup().isDescendantOf(this)) {
          i = htmldoc.spanAt(i + 1).getEndOffset();
        }
        if (anchor == htmldoc.spanAt(i - 1)){
          ret = CssUtils.parseFontSize(trimmedMargin);     
        }
      } else {
        this.searchUpward(null, TableElement.CELL_PATH_TAGS, true, this.getParent2());
        ret = CssUtils.parseFontSize(trimmedMargin);
      }
    }

    // The cached value may be null, which callers read as no bottom margin.
    bottomMargin = ret;
    bottomMarginDirty = false;

    return bottomMargin;
  }

  /**
   * Calculates the top margin of this element for the given span.
   *
   * @return the top margin
   */
  public int getMarginTop(DocumentModel2 htmldoc, ListableElement anchor, boolean noTableDoubleCount) {
    // cached value?
    if (!topMarginDirty && !tagName.equals("ol") && !tagName.equals("ul")) return topMargin;

    // table rows and cells have no top margin
    if (tagName.equals("td") || tagName.equals("tr")) {
      // Rows and cells always get a top margin of 0.
      topMarginDirty = false;
      topMargin = 0;
      return 0;
    }

    Integer ret = null;

    String alternativeMargin = null;

    // handle HTML attributes and style changes
    if (matchedRules != null && ret == null
        && (alternativeMargin = matchedRules.getAttribute("margin-top")) != null) {
      // As in getMarginBottom, the matched rules take precedence over the inline rules.
      String trimmedMargin = alternativeMargin.trim();
      if (noTableDoubleCount && getTagName().equals("table")) {
        // A table returns its parsed margin directly when double counting is to be avoided,
        // skipping both the cache and the reduction against the previous span below.
        return CssUtils.parseFontSize(trimmedMargin);
      }
      if (getTagName().equals("ol") || getTagName().equals("ul")){
        // walk back over the spans belonging to this list
        int i = anchor.getStartOffset();
        while (i > 0 && htmldoc.spanAt(i).getMarkup().isDescendantOf(this)) {
          i = htmldoc.spanAt(i - 1).getStartOffset();
        }
        if (!htmldoc.spanAt(i).getMarkup().isDescendantOf(this)){
          if (anchor == htmldoc.nextSpan(htmldoc.spanAt(i))){
            ret = CssUtils.parseFontSize(trimmedMargin);
          }
        } else {
          if (anchor == htmldoc.spanAt(i)){
            ret = CssUtils.parseFontSize(trimmedMargin);
          }
        }
      } else {
        this.searchUpward(null, TableElement.CELL_PATH_TAGS, true, this.getParent2());
        ret = CssUtils.parseFontSize(trimmedMargin);
      }
    } else if (inlineRules != null && ret == null
               && (alternativeMargin =
                   inlineRules.getAttribute("margin-top"))
                   != null) {
      // Same handling as the matched-rule branch, used when only the inline rules give margin-top.
      String trimmedMargin = alternativeMargin.trim();
      if (noTableDoubleCount && getTagName().equals("table")) {
        return CssUtils.parseFontSize(trimmedMargin);
      }
      if (getTagName().equals("ol") || getTagName().equals("ul")){
        // walk back over the spans belonging to this list
        int i = anchor.getStartOffset();
        while (i > 0 && htmldoc.spanAt(i).getMarkup().isDescendantOf(this)) {
          i = htmldoc.spanAt(i - 1).getStartOffset();
        }
        if (!htmldoc.spanAt(i).getMarkup().isDescendantOf(this)){
          if (anchor == htmldoc.nextSpan(htmldoc.spanAt(i))){
            ret = CssUtils.parseFontSize(trimmedMargin);
          }
        } else {
          if (anchor == htmldoc.spanAt(i)){
            ret = CssUtils.parseFontSize(trimmedMargin);
          }
        }
      } else {
        this.searchUpward(null, TableElement.CELL_PATH_TAGS, true, this.getParent2());
        ret = CssUtils.parseFontSize(trimmedMargin);
      }
    }

    // When a span comes before anchor, its markup's bottom margin, computed for this same anchor
    // without the table rule, is set against ret so the gap between the two spans is not counted
    // twice.
    if (htmldoc.previousSpan(anchor) != null) {
      Integer nextBottom = ((HtmlElement2)htmldoc.previousSpan(anchor).getMarkup()).getMarginBottom(htmldoc, anchor, false);
      if (ret != null){
        if (nextBottom == null){
          // The previous span has no bottom margin: ret loses 21, clamped at 0, unless anchor is
          // the first span of its table cell. For example, 30 gives 9 and 15 gives 0.
          if (htmldoc.hasTableAt(anchor.getStartOffset())){
            // The table, row and cell are all looked up at anchor's start offset to find the cell
            // that holds anchor.
            if (htmldoc.findTable(anchor.getStartOffset()).findRowAt(anchor.getStartOffset()).findCellAt(anchor.getStartOffset()).getFirstSpan() != anchor){
              ret = ret.intValue() > 21 ? new Integer(ret.intValue() - 21) : new Integer(0);
            }
          } else {
            ret = ret.intValue() > 21 ? new Integer(ret.intValue() - 21) : new Integer(0);
          }
        } else if (nextBottom.intValue() > ret.intValue()){
          if (htmldoc.hasTableAt(anchor.getStartOffset())){
            if (htmldoc.findTable(anchor.getStartOffset()).findRowAt(anchor.getStartOffset()).findCellAt(anchor.getStartOffset()).getFirstSpan() == anchor){
              ret = new Integer(ret.intValue());
            } else {
              ret = null;
            }
          } else {
            ret = null;
          }
        } else {
          // Otherwise only the part above the previous bottom margin remains, unless anchor starts
          // its cell. For example, ret 20 against 8 gives 12, and equal values give 0.
          if (htmldoc.hasTableAt(anchor.getStartOffset())){
            if (htmldoc.findTable(anchor.getStartOffset()).findRowAt(anchor.getStartOffset()).findCellAt(anchor.getStartOffset()).getFirstSpan() == anchor){
              ret = new Integer(ret.intValue());
            } else {
              if (ret.intValue() > nextBottom.intValue()){
                ret = new Integer(ret.intValue() - nextBottom.intValue());
              } else {
                ret = new Integer(0);
              }
            }
          } else {
            if (ret.intValue() > nextBottom.intValue()){
              ret = new Integer(ret.intValue() - nextBottom.intValue());
            } else {
              ret = new Integer(0);
            }
          }
        }
      }
    }

    // No top margin is stored as 0; lists still recompute on the next call, because the cache
    // check skips them.
    topMargin = ret == null ? 0 : ret.intValue();
    topMarginDirty = false;

    return topMargin;
  }

  /**
   * Returns true if the passed String is a block tag and false otherwise.
   *
   * @return boolean true if the passed String is a block tag.
   */
  public static boolean isBlockTag(String tag, Vector extraBlockTags) {
    // check list
    if (blockTagSet.containsKey(tag)) {
      // The fixed set is checked first; extraBlockTags may be null and then adds nothing.
      return true;
    }

    // check extra
    if (extraBlockTags != null && extraBlockTags.contains(tag)) {
      return true;
    }
    
    return false;
  }

  /**
   * Static function that returns true if the given tag is a text block
   * tag.
   */
  public static boolean isTextBlockTag(String tag) {
    // check list
    for (int idx = textBlockTags.length-1; 0 <= idx; --idx) {
      // A linear scan over the nine text-block tags. For example, pre is a text block but div is
      // not, although both are block tags.
      if (textBlockTags[idx].equals(tag)) {
        return true;
      }
    }

    return false;
  }

  public static boolean isParagraphTag(String tag) {
    // Paragraph tags are exactly the text-block tags.
    return isTextBlockTag(tag);
  }

  /**
   * Returns true if this element is a text block element.
   */
  public boolean isTextBlockElement() {
    return isTextBlockTag(tagName);
  }  

  public boolean isPathified() {
    return pathified;
  }
  
  /**
   * Returns the array of block tags used by this class.
   */
  public static String [] getBlockTags() {
    // The array itself is returned, and blockTagSet was built from it once, so changes to its
    // elements are not seen by isBlockTag.
    return blockTags;
  }

  /**
   * Clears the cached style information.
   */
  public void clearStyleCache() {
    // Resetting the flags makes each getter recompute on its next call; the old cached values stay
    // in their fields but are bypassed until then.
    super.clearStyleCache();
    topMarginDirty = true;
    bottomMarginDirty = true;
    listStyleDirty = true;
    collapseDirty = true;
    textAlign = null;
  }

}
