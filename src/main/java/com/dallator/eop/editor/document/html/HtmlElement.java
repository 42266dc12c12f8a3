package com.dallator.eop.editor.document.html;

import com.dallator.eop.editor.EditorSettings;
import com.dallator.eop.editor.css.HtmlParser;
import com.dallator.eop.editor.document.AttributeSet;
import com.dallator.eop.editor.document.FontAttributes;
import com.dallator.eop.editor.document.style.AttributeSelector;
import com.dallator.eop.editor.document.style.Rule;
import com.dallator.eop.editor.document.style.SelectorChain;
import com.dallator.eop.editor.document.style.SimpleSelector;
import com.dallator.eop.editor.document.style.StyleSheet;
import com.dallator.eop.editor.options.FontRegistry;
import com.dallator.eop.editor.util.ColorNames;
import com.dallator.eop.editor.util.CssUtils;
import com.dallator.eop.editor.util.NodeList2;
import com.dallator.eop.editor.util.UrlUtils;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Image;
import java.awt.Toolkit;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.tree.TreeNode;

public class HtmlElement extends DocumentNode
    implements Cloneable, TreeNode {
  private boolean collapsed = false;
  /** A cache for resolved style properties.*/
  protected Map styleCache = null;

  int cachedBorderWidth = 0;

  protected boolean styleChanged = false;
  protected boolean borderWidthDirty = true;
  boolean selfClosing = false;
  boolean readOnlyArea = false;
  String tagName;
  AttributeSet attributes;
  Rule matchedRules;
  Rule inlineRules;
  /** Text preceding this element.*/
  StringBuffer headText;
  /** The text of this element.*/
  StringBuffer textContent;
  /** The text following this element.*/
  StringBuffer tailText;
  FontAttributes computedFont;

  /**
   * Ascending point sizes, kept as decimal strings, because createFont looks sizes up with
   * String.valueOf. Entries must stay strings in this form, or the lookup stops finding them.
   */
  public static Vector fontSizeSteps = new Vector();

  static {
    fontSizeSteps.addElement("10");
    fontSizeSteps.addElement("12");
    fontSizeSteps.addElement("14");
    fontSizeSteps.addElement("18");
    fontSizeSteps.addElement("22");
    fontSizeSteps.addElement("30");
    fontSizeSteps.addElement("46");
  }

  /** Tag names treated as embedding elements.*/
  public static String[] embeddedTags = new String[] {
    "applet",
    "iframe",
    "map",
    "script"};

  /**
   * Creates a new HtmlElement object.
   *
   * @param tagName the tag name of the element
   */
  public HtmlElement(String tagName) {
    super();
    this.tagName = tagName;
    this.attributes = new AttributeSet();
    matchedRules = null;

  }

  /**
   * True only when every selector name is a key of a. An empty array gives true.
   */
  boolean attributesMatch(AttributeSet a,
      com.dallator.eop.editor.document.style.
      AttributeSelector[] feat) {
    boolean ret = true;
    for (int i = 0; i < feat.length; i++) {
      if (!a.containsKey(feat[i].getName())) {
        ret = false;
        break;
      }
    }
    return ret;
  }

  /**
   * Tests one attribute against the condition selectors. A valueless selector matches when its
   * name equals attributeName. A valued selector is tested by type: EQUALS compares the whole
   * value, INCLUDES compares each space-separated word exactly, and DASH_MATCH checks whether any
   * '-'-separated part starts with the value. For example, "en-US" dash-matches "US". A valued hit
   * also needs every selector's name present in a. An empty array gives false.
   */
  private boolean matchesSelector(com.dallator.eop.editor.document.style.
      AttributeSelector[] selectors,
      String attributeName,
      AttributeSet a) {
    boolean ret = false;
    if (selectors.length > 0) {
      for (int i = 0; i < selectors.length; i++) {
        StringTokenizer st;
        if (selectors[i].getValue() != null) {
          switch (selectors[i].getType()) {
            case AttributeSelector.TYPE_EQUALS:
              if ( selectors[i].getName().equals(attributeName)
                  &&
                  ( selectors[i].getValue().equals(
                      a.getAttribute(attributeName)))) {
                ret = true;
              }
              break;
            case AttributeSelector.TYPE_INCLUDES:
              st = new StringTokenizer(a.getAttribute(attributeName), " ");
              while (st.hasMoreTokens()) {
                String curtok = (String) st.nextElement();
                if (curtok.equals(selectors[i].getValue())) {
                  ret = true;
                  break;
                }
              }
              break;
            case AttributeSelector.TYPE_DASH_MATCH:
              st = new StringTokenizer(a.getAttribute(attributeName), "-");
              while (st.hasMoreTokens()) {
                String curtok = (String) st.nextElement();
                if (curtok.startsWith(selectors[i].getValue())) {
                  ret = true;
                  break;
                }
              }
              break;
          }
          ret = ret && attributesMatch(a, selectors);
          if (ret)
            return ret;
        }
        else {
          if (selectors[i].getName().equals(attributeName)) {
            return true;
          }
        }
      }
    }
    return ret;
  }

  /**
   * Walks from this node up through its parents and consumes the chain's simple selectors in order
   * as nodes match. A node whose tag does not match is skipped without consuming a selector. The
   * chain matches only if every simple selector was consumed. Any pseudo selector fails the whole
   * chain. Every node on the way must be an HtmlElement.
   */
  private boolean matchesChain(SelectorChain ch) {
    boolean matches = true;
    DocumentNode curnode = this;
    NodeList2 simples = ch.getSimples();
    int cnt = 0;

    while (curnode != null && cnt < simples.size()) {
      SimpleSelector sel = (SimpleSelector) simples.elementAt(cnt);
      if (sel.getPseudoArray() != null) {
        return false;
      }

      // Does the element name match, or is the selector a wildcard?
      boolean eCheck = false;
      if (sel.getElementName().equals( ( (HtmlElement) curnode).getTagName())
          || sel.getElementName().equals("*")) {
        eCheck = true;
      }

      // No match: continue with the parent.
      if (!eCheck) {
        curnode = curnode.getParent2();
        continue;
      }

      // There is an id in the style
      if (sel.getIdName() != null
          && ( (HtmlElement) curnode).getAttributes().getAttribute("id") != null) {
        if (!( (HtmlElement) curnode).getAttributes().getAttribute("id").equals(
            sel.getIdName())) {
          matches = false;
          // There is a wildcard simple here.
        }
        else if (sel.getElementName().equals("*")
                 && (cnt != 0 || curnode == this)) {
          matches = true;
          eCheck = true;
        }
      }

      // The style names an id, but the node has none.
      if (sel.getIdName() != null
          && ( (HtmlElement) curnode).getAttributes().getAttribute("id") == null) {
        matches = false;
      }

      if (sel.getFirstClass() != null
          && ( (HtmlElement) curnode).getAttributes().getAttribute("class") != null) {
        if (!( (HtmlElement) curnode).getAttributes().getAttribute("class").equals(
            sel.getFirstClass())) {
          matches = false;
          // There is a wildcard simple here.
        }
        else if (sel.getElementName().equals("*")
                 && (cnt != 0 || curnode == this)) {
          matches = true;
          eCheck = true;
        }
      }

      // The style names a class, but the node has none.
      if (sel.getFirstClass() != null
          && ( (HtmlElement) curnode).getAttributes().getAttribute("class") == null) {
        matches = false;
      }

      // We have a condition here, evaluate whether matches.
      if (sel.getConditionArray() != null) {
        matches = false;
        Enumeration enum1 = ( (HtmlElement) curnode).getAttributes().
            attributeNames();
        // Test whether an attribute enumteration exists
        if (enum1.hasMoreElements()) {
          // Find the proper attribute
          while (enum1.hasMoreElements()) {
            String curattr = (String) enum1.
                nextElement();
            boolean actexist = false;
            // Check whether the condition refers to the current attribute
            for (int i = 0;
                 i < sel.getConditionArray().length;
                 i++) {
              if (curattr.equals(sel.
                                 getConditionArray()[i].
                                 getName())) {
                actexist = true;
                break;
              }
            }
            if (actexist) {
              // Test whether the attributes match.
              matches = matchesSelector(sel.
                                        getConditionArray(),
                                        curattr,
                                        ( (HtmlElement) curnode).
                                        getAttributes());
              if (!matches) {
                break;
              }
            }
          }
        }
      }

      if (sel.getElementName().equals("*") && sel.getFirstClass() == null
          && sel.getIdName() == null) {
        matches = true;
        eCheck = true;
      }

      // For a named element that fails its id, class or condition tests, the same selector is
      // tried again further up when an ancestor with that tag exists. In every other case the
      // selector is consumed, whether or not it matched.
      if (!sel.getElementName().equals("*")) {
        // Descendent Case of another node in the chain found.
        if (!matches
            && ( (HtmlElement) curnode).searchAncestor(sel.getElementName(),
                                                       null, false, null) != null) {
          matches = true;
        }
        else {
          cnt++;
        }
      }
      else if (eCheck) {
        cnt++;
      }

      curnode = curnode.getParent2();
    }

    // Running out of ancestors before all selectors are consumed is a mismatch, even if the last
    // test matched.
    if (cnt != simples.size()) {
      // We have not iterated over all nodes.
      matches = false;
    }

    return matches;
  }

  /**
   * Rebuilds matchedRules from four passes over the stylesheet: the tag's chains, the tag's
   * additional chains, the "*" chains and the "*" additional chains. highspec is the highest
   * specificity seen so far among all chains, matched or not. A matching chain at or above it is
   * merged in with matchedRules as the first argument; a lower one is merged with matchedRules as
   * the second argument. Calling computeFont after the matching and clearing the cache last are
   * both needed, because computeFont reads matchedRules and the cached getters must recompute from
   * the new rules.
   */
  public void applyStyleRules(Hashtable fontCache, Hashtable fontMetricsCache,
                              EditorSettings settings) {
    int highspec = 0;
    matchedRules = null;
    NodeList2 rules = null;

    rules = settings.getStyleSheet().getSelectorChains(tagName);
    settings.getStyleSheet();
    if (rules != null) {
      for (int i = 0; i < rules.size(); i++) {
        if (matchesChain( (SelectorChain) rules.elementAt(i))) {
          if (matchedRules != null) {
            if ( ( (SelectorChain) rules.elementAt(i)).getSpecificity() >=
                highspec) {
              matchedRules = StyleSheet.mergeStyles(matchedRules, ( (SelectorChain)
                  rules.elementAt(i)).getRule(), null);
            }
            else
              matchedRules = StyleSheet.mergeStyles( ( (SelectorChain) rules.
                  elementAt(i)).getRule(),
                  matchedRules, null);

          }
          else
            matchedRules = ( (SelectorChain) rules.elementAt(i)).getRule();
        }
        // highspec is raised only after the merge decision, so each chain is compared against the
        // chains before it.
        if ( ( (SelectorChain) rules.elementAt(i)).getSpecificity() >
            highspec) {
          highspec = ( (SelectorChain) rules.elementAt(i)).getSpecificity();
        }
      }
    }

    rules = settings.getStyleSheet().getAdditionalSelectorChains(tagName);
    if (rules != null) {
      for (int i = 0; i < rules.size(); i++) {
        if (matchesChain( (SelectorChain) rules.elementAt(i))) {
          if (matchedRules != null) {
            if ( ( (SelectorChain) rules.elementAt(i)).getSpecificity() >=
                highspec) {
              matchedRules = StyleSheet.mergeStyles(matchedRules, ( (SelectorChain)
                  rules.elementAt(i)).getRule(), null);
            }
            else
              matchedRules = StyleSheet.mergeStyles( ( (SelectorChain) rules.
                  elementAt(i)).getRule(),
                  matchedRules, null);

          }
          else
            matchedRules = ( (SelectorChain) rules.elementAt(i)).getRule();
        }
        if ( ( (SelectorChain) rules.elementAt(i)).getSpecificity() >
            highspec) {
          highspec = ( (SelectorChain) rules.elementAt(i)).getSpecificity();
        }
      }
    }

    rules = settings.getStyleSheet().getSelectorChains("*");
    if (rules != null) {
      for (int i = 0; i < rules.size(); i++) {
        if (matchesChain( (SelectorChain) rules.elementAt(i))) {
          if (matchedRules != null) {
            if ( ( (SelectorChain) rules.elementAt(i)).getSpecificity() >=
                highspec) {
              matchedRules = StyleSheet.mergeStyles(matchedRules, ( (SelectorChain)
                  rules.elementAt(i)).getRule(), null);
            }
            else
              matchedRules = StyleSheet.mergeStyles( ( (SelectorChain) rules.
                  elementAt(i)).getRule(),
                  matchedRules, null);

          }
          else
            matchedRules = ( (SelectorChain) rules.elementAt(i)).getRule();
        }
        if ( ( (SelectorChain) rules.elementAt(i)).getSpecificity() >
            highspec) {
          highspec = ( (SelectorChain) rules.elementAt(i)).getSpecificity();
        }
      }
    }

    rules = settings.getStyleSheet().getAdditionalSelectorChains("*");
    if (rules != null) {
      for (int i = 0; i < rules.size(); i++) {
        if (matchesChain( (SelectorChain) rules.elementAt(i))) {
          if (matchedRules != null) {
            if ( ( (SelectorChain) rules.elementAt(i)).getSpecificity() >=
                highspec) {
              matchedRules = StyleSheet.mergeStyles(matchedRules, ( (SelectorChain)
                  rules.elementAt(i)).getRule(), null);
            }
            else
              matchedRules = StyleSheet.mergeStyles( ( (SelectorChain) rules.
                  elementAt(i)).getRule(),
                  matchedRules, null);

          }
          else
            matchedRules = ( (SelectorChain) rules.elementAt(i)).getRule();
        }
        if ( ( (SelectorChain) rules.elementAt(i)).getSpecificity() >
            highspec) {
          highspec = ( (SelectorChain) rules.elementAt(i)).getSpecificity();
        }
      }
    }
    // Leaves matchedRules non-null. The border-width getters read it without a null check.
    if (matchedRules == null)
      matchedRules = new Rule(false);

    computeFont(fontCache, fontMetricsCache, settings);
    clearStyleCache();
  }

  public AttributeSet getAttributes() {
    if (attributes == null) {
      attributes = new AttributeSet();
    }
    return attributes;
  }

  /**
   * The old set goes through AttributeSet.clearAll before it is replaced, so attr should be a
   * different object from the current set. The style is marked changed so that consumeStyleChanged
   * reports the new attributes.
   */
  public void setAttributes(AttributeSet attr) {
    if (attributes != null) {
      AttributeSet.clearAll(attributes);
    }
    attributes = attr;
    styleChanged = true;
  }

  /**
   * Returns true if any relevant changes have been made to this element,
   * and resets that flag.
   *
   * @return whether the style has changed
   */
  public boolean consumeStyleChanged() {
    // Read and reset together, so each change is reported to one caller only.
    boolean c = styleChanged;
    styleChanged = false;
    return c;
  }

  /**
   * Sets whether the style has changed.
   *
   * @param b True if the style has changed.
   */
  public void setStyleChanged(boolean b) {
    styleChanged = b;
  }

  /**
   * True only for img when the new src differs from the current one. Two nulls or the same
   * reference count as unchanged. A null on one side only counts as a change.
   */
  public boolean isImageSrcChanged(Hashtable props) {
    boolean hasCh = false;
    if ("img".equals(tagName)) {
      Object newSrc = props.get("src");
      String oldSrc = getAttributes().getAttribute("src");
      hasCh = newSrc != oldSrc && (null == newSrc || !newSrc.equals(oldSrc));

    }
    return hasCh;
  }

  /**
   * Index 0 is the inline rules, 1 the matched rules, 2 the built-in tag style and 3 the "*"
   * style, so callers can walk from most to least specific. Any other index, or a missing source,
   * gives null.
   */
  public String getReadOnlyAction(int idx) {
    switch (idx) {
      case 0:
        if (inlineRules != null) {
          return inlineRules.getAttribute("ro-action");
        }
        break;
      case 1:
        if (matchedRules != null) {
          return matchedRules.getAttribute("ro-action");
        }
        break;
      case 2:
        if (StyleSheet.getTagStyle(getTagName()) != null)
          return StyleSheet.getTagStyle(getTagName()).getAttribute("ro-action");
        break;
      case 3:
        if (StyleSheet.getTagStyle("*") != null)
          return StyleSheet.getTagStyle("*").getAttribute("ro-action");
        break;
    }
    return null;
  }

  /**
   * Only elements in a read-only area can be read-only. An inline value takes precedence over a
   * matched one. Any value other than exactly "true" gives false and ends the lookup.
   */
  public boolean isReadOnlyElement() {
    if (!isReadOnlyArea())
      return false;
    if (inlineRules != null
        && inlineRules.getAttribute("ro-readonlyelement") != null) {
      if (inlineRules.getAttribute("ro-readonlyelement").equals("true"))
        return true;
      else
        return false;
    }
    if (matchedRules != null
        && matchedRules.getAttribute("ro-readonlyelement") != null) {
      if (matchedRules.getAttribute("ro-readonlyelement").equals("true"))
        return true;
      else
        return false;
    }
    return false;
  }

  public boolean isAlwaysShowTags() {
    if (!isReadOnlyArea())
      return false;
    if (inlineRules != null
        && inlineRules.getAttribute("ro-alwaysshowtags") != null) {
      if (inlineRules.getAttribute("ro-alwaysshowtags").equals("true"))
        return true;
      else
        return false;
    }
    if (matchedRules != null
        && matchedRules.getAttribute("ro-alwaysshowtags") != null) {
      if (matchedRules.getAttribute("ro-alwaysshowtags").equals("true"))
        return true;
      else
        return false;
    }
    return false;
  }

  public String getStartTagIcon() {
    if (!isReadOnlyArea())
      return null;
    if (inlineRules != null
        && inlineRules.getAttribute("ro-starttagicon") != null) {
      return stripQuotes(inlineRules.getAttribute("ro-starttagicon"));
    }
    if (matchedRules != null
        && matchedRules.getAttribute("ro-starttagicon") != null) {
      return stripQuotes(matchedRules.getAttribute("ro-starttagicon"));
    }
    return null;
  }

  public String getEndTagIcon() {
    if (!isReadOnlyArea())
      return null;
    if (inlineRules != null
        && inlineRules.getAttribute("ro-endtagicon") != null) {
      return stripQuotes(inlineRules.getAttribute("ro-endtagicon"));
    }
    if (matchedRules != null
        && matchedRules.getAttribute("ro-endtagicon") != null) {
      return stripQuotes(matchedRules.getAttribute("ro-endtagicon"));
    }
    return null;
  }

  /**
   * Unlike the tag icons, labels are returned even outside read-only areas.
   */
  public String getStartTagLabel() {
    String val = getStyleProperty("ro-starttaglabel");
    if (val != null)
      return stripQuotes(val);
    return null;
  }

  public String getEndTagLabel() {
    String val = getStyleProperty("ro-endtaglabel");
    if (val != null)
      return stripQuotes(val);
    return null;
  }

  /**
   * Removes at most one leading and one trailing double quote, each on its own. For example,
   * "\"x\"" becomes x and "\"x" becomes x. val must not be null.
   */
  private String stripQuotes(String val) {
    if (val.startsWith("\"")) {
      val = val.substring(1, val.length());
    }
    if (val.endsWith("\"")) {
      val = val.substring(0, val.length() - 1);
    }
    return val;
  }

  /**
   * Walks all parents recursively; every parent must be an HtmlElement.
   */
  public boolean isReadOnly() {
    if (isReadOnlyElement() ||
        (parent != null && ( (HtmlElement) parent).isReadOnly()))
      return true;
    return false;
  }

  /**
   * Ancestors are checked first, so read-only content above this node overrides even a "false"
   * here.
   */
  public boolean isReadOnlyContent() {
    if (parent != null && ( (HtmlElement) parent).isReadOnlyContent())
      return true;
    if (!isReadOnlyArea())
      return false;
    if (inlineRules != null
        && inlineRules.getAttribute("ro-readonlycontent") != null) {
      if (inlineRules.getAttribute("ro-readonlycontent").equals("true"))
        return true;
      else
        return false;
    }
    if (matchedRules != null
        && matchedRules.getAttribute("ro-readonlycontent") != null) {
      if (matchedRules.getAttribute("ro-readonlycontent").equals("true"))
        return true;
      else
        return false;
    }
    return false;
  }

  public NodeList2 findAllByTag(String tag) {
    return findAllByTagMatching(tag, true);
  }

  public NodeList2 findAllByTagMatching(
      String tag, boolean inclusive) {
    NodeList2 list = new NodeList2();
    collectMatching(this, list, tag, inclusive);
    return list;
  }

  /**
   * Returns the first direct child of this node representing the given
   * element type.
   *
   * @param tag the the tag to look for
   * @return  the first direct child of this node representing the given
   *          element type, or <tt>null</tt> if none was found.
   */
  public final HtmlElement getChildByTag(String tag) {
    int ndx = indexOfChild(tag, null, 0);
    return 0 > ndx ? null : (HtmlElement) getChildAt(ndx);
  }

  /**
   * Obtains the index in this node of the first child, starting at the
   * given index, that represents one of the given element types.
   *
   * @param tag the tag to look for, or <tt>null</tt> to use
   *          <code>tagNames</code> instead.
   * @param tagNames tag names to look for (if given, <code>tag</code>
   *          is ignored)
   * @param start the index of the first child to consider
   * @return  the index (within this node) of the given successor,
   *          or -1 if not found.
   */
  public int indexOfChild(String tag, String[] tagNames, int start) {
    // When tagNames is non-empty, trailing null entries are skipped and tag is ignored. The
    // entries before the last non-null one are compared without a null check, so they must not be
    // null. Returns -1 when there are no children, when start is past the end, or when tag is
    // empty and no names are given.
    int len;
    if (null != children && start < (len = children.size())) {
      int ln = null != tagNames ? tagNames.length : 0;
      if (0 != ln) {
        while (0 < ln) {
          ln--;
          if (null != tagNames[ln]) {
            break;
          }
        }
        tag = null;
      }
      else if (null == tag || 0 == tag.length()) {
        return -1;
      }

      for (int i = start; i < len; ++i) {
        String tag2check = ( (HtmlElement) children.elementAt(i)).
            getTagName();
        boolean isHit;
        if (null != tag) {
          isHit = tag.equals(tag2check);
          if (isHit) {
            return i;
          }
        }
        else {
          for (int ii = ln; ii >= 0; --ii) {
            isHit = tagNames[ii].equals(tag2check);
            if (isHit) {
              return i;
            }
          }
        }
      }
      return -1;
    }
    return -1;
  }

  /**
   * Gets the tag name of this node.
   *
   * @return the tag name
   */
  public String getTagName() {
    return tagName;
  }

  public void setTagName(String tagName) {
    this.tagName = tagName;
  }

  private void collectByTag(DocumentNode node,
                            NodeList2 list,
                            String tag) {
    collectMatching(node, list, tag, true);
  }

  /**
   * Pre-order depth-first collection. inclusive affects only the starting node, because the
   * recursion through collectByTag always includes. "*" matches every node.
   */
  private void collectMatching(DocumentNode node,
                               NodeList2 list,
                               String tag, boolean inclusive) {
    if (tag.equals("body")) {
      if (inclusive
          && (( (HtmlElement) node).getTagName().equals(tag) || tag.equals("*"))) {
        list.addElement(node);
      }
    }
    else if (inclusive
             && (( (HtmlElement) node).getTagName().equals(tag) || tag.equals(
        "*"))) {
      list.addElement(node);
    }
    DocumentNode child = node.firstChild();
    while (child != null) {
      collectByTag(child, list, tag);
      child = child.nextSibling();
    }
  }

  /**
   * Appends the given text to the text of this node.
   *
   * @param text the text to append
   */
  public void appendText(StringBuffer text) {
    if (textContent == null) {
      textContent = new StringBuffer();
    }
    textContent.append(text.toString());
  }

  /**
   * Returns the text represented by this element.
   *
   * @return String  The content of this element, or null if it is blank
   */
  public String getTextContent() {
    // Blank text is reported as null, but the buffer itself is kept and later appends add to it.
    return (textContent == null || textContent.toString().trim().equals(""))
        ? (null) :
        textContent.toString();
  }

  /**
   * Sets the text content of this element.
   *
   * @param text  The new text content
   */
  public void setTextContent(String text) {
    textContent = new StringBuffer(text);
  }

  public void clearTailText() {
    tailText = null;
  }

  /**
   * Appends the given text to the text following this node.
   *
   * @param text the text to append
   */
  public void appendTail(StringBuffer text) {
    if (tailText == null) {
      tailText = new StringBuffer();
    }
    tailText.append(text.toString());
  }

  /**
   * Returns the text following this element, or null if it is blank.
   *
   * @return the text following this element
   */
  public String getTailText() {
    return (tailText == null || tailText.toString().trim().equals(""))
        ? (null) : tailText.toString();
  }

  public void appendHead(StringBuffer text) {
    if (headText == null) {
      headText = new StringBuffer();
    }
    headText.append(text.toString());
  }

  public String getHeadText() {
    return (headText == null || headText.toString().trim().equals(""))
        ? (null) : headText.toString();
  }

  /**
   * The copy has no parent, children, caches, computed font, matched rules, text or head text.
   * Attributes and inline rules are copied into new objects, so editing them does not reach the
   * original. tailText is not reset, so the copy shares the original's tail buffer. Flags such as
   * selfClosing, collapsed and readOnlyArea carry over.
   */
  public Object clone() {
    try {
      HtmlElement nw = (HtmlElement) super.clone();
      nw.parent = null;
      nw.children = null;
      nw.attributes = null;
      nw.computedFont = null;
      nw.styleCache = null;
      nw.matchedRules = null;
      nw.inlineRules = null;
      nw.textContent = null;
      nw.headText = null;
      if (inlineRules != null) {
        nw.inlineRules = new Rule(true);
        AttributeSet.copyAll(nw.inlineRules, inlineRules);
      }
      AttributeSet.copyAll(nw.getAttributes(), getAttributes());
      return nw;
    }
    catch (CloneNotSupportedException ex) {
      return null;
    }
  }

  /**
   * A shallow copy that shares parent, children, attributes, rules and text buffers with the
   * original.
   */
  public Object copy() {
    try {
      HtmlElement nw = (HtmlElement) super.clone();
      return nw;
    }
    catch (CloneNotSupportedException ex) {
      return null;
    }
  }

  /**
   * Repeats the ancestor search as long as it finds a match and
   * returns the outermost matching element.
   *
   * @param tag the tag to search for
   * @param tagNames tag names to search for instead of <code>tag</code>
   * @param fromSelf whether the search starts at this node
   * @param endNode the node at which the search stops
   * @return the outermost match, or <tt>null</tt>
   */
  public HtmlElement searchUpward(String tag, String[] tagNames,
                                  boolean fromSelf, DocumentNode endNode) {
    // Repeats searchAncestor from each match upward and returns the outermost match below endNode.
    // For example, searching "table" from a cell of a table nested in another table's cell returns
    // the outer table. Returns null when the first search finds nothing.
    if (this == endNode) {
      return null;
    }
    boolean atSelf = true;
    HtmlElement self = this, parent = fromSelf ? self :
        (HtmlElement) getParent2();
    while (null != (self = parent.searchAncestor(tag, tagNames, atSelf, endNode))) {
      parent = self;
      atSelf = false;
    }
    return atSelf ? null : parent;
  }

  /**
   * Returns true if and only if some ancestor of this element
   * represents the given tag.
   *
   * @param tag the tag to search for
   * @return whether some ancestor represents the given tag.
   * @see #findAncestor(String tag)
   */
  public boolean hasAncestorTag(String tag) {
    return null != searchAncestor(tag, null, false, null);
  }

  /**
   * Returns the first node, from this node or its parent upward, that
   * represents the given tag or one of the given tag names.
   *
   * @param tag the tag to search for, or <tt>null</tt> to use
   *          <code>tagNames</code> instead
   * @param tagNames tag names to search for (if given, <code>tag</code>
   *          is ignored)
   * @param fromSelf whether the search starts at this node
   * @param endNode the node at which the search stops
   * @return the first match, or <tt>null</tt>
   * @throws NullPointerException if <code>endNode</code> is not reached
   */
  public HtmlElement searchAncestor(String tag, String[] tagNames,
                                    boolean fromSelf, DocumentNode endNode) {
    // Names are compared by reference first, then with equals. The search stops before endNode, so
    // endNode itself is never tested. With a non-null endNode that is not an ancestor, the walk
    // reaches the root and a NullPointerException is thrown. With a null endNode the walk simply
    // ends at the root.
    int ln = null != tagNames ? tagNames.length : 0;
    if (0 != ln) {
      while (0 < ln) {
        ln--;
        if (null != tagNames[ln]) {
          break;
        }
      }
      tag = null;
    }
    else if (null == tag || 0 == tag.length()) {
      return null;
    }
    boolean okay = true;
    for (DocumentNode p = fromSelf ? this : parent;
         p != endNode && (okay = null != p); p = p.parent) {
      HtmlElement element = (HtmlElement) p;
      String name = element.getTagName();
      if (null != tag) {
        if (name == tag || tag.equals(name)) {
          return element;
        }
      }
      else {
        for (int i = ln; i >= 0; --i) {
          if (name == tagNames[i] || tagNames[i].equals(name)) {
            return element;
          }
        }
      }
    }
    if (!okay) {
      throw new NullPointerException("Not descendant of " +
                                     ( (HtmlElement) endNode).
                                     toString());
    }
    return null;
  }

  /**
   * Returns the first ancestor of this node that represents the
   * given element type, or <tt>null</tt> if no such ancestor exists.
   * Will not return this, even if it represents the element type
   * specified in the parameter
   *
   * @param tag the tag to search for
   * @return   the first ancestor that represents the given element type,
   *           or <tt>null</tt>.
   * @see #hasAncestorTag(String tag)
   * @see #findSelfOrAncestor(String tag)
   */
  public HtmlElement findAncestor(String tag) {
    return searchAncestor(tag, null, false, null);
  }

  /**
   * Same as {@link #findAncestor(String)}, but also returns this
   * node if it represents the element type given as the parameter,
   * or <tt>null</tt>, if neither this nor any ancestor exists.
   *
   * @param tag the tag to search for
   * @return   this or the first ancestor that represents the
   * given element type, or <tt>null</tt>.
   * @see #hasAncestorTag(String tag)
   * @see #findAncestor(String tag)
   */
  public HtmlElement findSelfOrAncestor(String tag) {
    return searchAncestor(tag, null, true, null);
  }

  /**
   * Earlier tags in tagList take priority over closeness. With {"td", "table"}, a distant td wins
   * over a nearer table.
   */
  public DocumentNode findFirstMatch(String[] tagList, boolean fromSelf) {
    DocumentNode ret = null;
    for (int i = 0; i < tagList.length && (ret == null); i++) {
      ret = searchAncestor(tagList[i], null, fromSelf, null);
    }
    return ret;
  }

  /**
   * Collects the nodes from this node upward to the end node whose tag
   * is one of the given tag names. If <code>fromSelf</code> is set, the
   * collection starts at the nearest HtmlElement2 ancestor.
   *
   * @param tagNames the tag names to collect
   * @param fromSelf whether to start at the nearest HtmlElement2 ancestor
   * @param endNode the node at which the collection stops
   * @param buf a list to reuse if it is empty
   *
   * @return the collected nodes, or null if none were found
   *
   * @throws NullPointerException if the end node is not reached
   */
  public ArrayList collectAncestors(String[] tagNames, boolean fromSelf,
                                    DocumentNode endNode,
                                    java.util.ArrayList buf) throws
      NullPointerException {
    // With fromSelf, collection starts at the nearest HtmlElement2, this node included. Matches
    // are added from inner to outer. The caller's buf is filled only if it is empty. Otherwise a
    // new list is used and buf is left untouched. An empty result is returned as null, even when
    // buf was passed.
    DocumentNode p = this;
    if (fromSelf) {
      while (!(p instanceof HtmlElement2) && endNode != p) {
        p = p.getParent2();
      }
    }
    if (p == endNode) {
      return null;
    }
    boolean makeList = true, okay = true;
    for (; endNode != p && (okay = null != p);
         p = p.getParent2()) {
      HtmlElement parent2 = (HtmlElement) p;
      String tagName = parent2.getTagName();
      int ki = tagNames.length - 1;
      for (; ki >= 0; --ki) {
        if (tagName == tagNames[ki] || tagNames[ki].equals(tagName)) {
          if (makeList) {
            boolean actMake = true;
            if (null != buf) {
              // The emptiness check and the first add are done under buf's lock, so another thread
              // holding the same lock cannot fill buf between them.
              synchronized (buf) {
                if (buf.isEmpty()) {
                  buf.add(parent2);
                  makeList = actMake = false;
                }
              }
            }
            if (actMake) {
              buf = new java.util.ArrayList();
              buf.add(parent2);
              makeList = false;
            }
          }
          else {
            buf.add(parent2);
          }
          break;
        }
      }
    }
    if (null != buf && 0 >= buf.size()) {
      buf = null;
    }
    if (!okay) {
      // Before throwing, the list this call filled is emptied, so a reused buf does not keep
      // partial results.
      if (!makeList && null != buf) {
        buf.clear();
      }
      throw new NullPointerException("Not descendant of " +
                                     ( (HtmlElement) endNode).
                                     toString());
    }
    return buf;
  }

  private Object findCachedFont(FontAttributes fa, Hashtable fontCache) {
    for (Enumeration en = fontCache.keys(); en.hasMoreElements(); ) {
      FontAttributes font = (FontAttributes) en.nextElement();
      if (font.sameAs(fa)) {
        return font;
      }
    }
    return null;
  }

  private Object createFont(FontAttributes fa, Hashtable fontCache,
                            Hashtable fontMetricsCache,
                            EditorSettings settings) {
    // The clone becomes the key in both caches and is what the method returns, so the caller holds
    // the cached key rather than the object passed in.
    FontAttributes nw = (FontAttributes) fa.clone();
    String nm = fa.getName();
    int size = fa.getSizeValue();
    if (fa.getTag() != 0) {
      // A tagged (sub or super) font moves one step down fontSizeSteps. For example, 14 becomes 12
      // and 46 becomes 30. Sizes at index 0 or 1 (10 and 12) and sizes missing from the list keep
      // their value.
      int idx = fontSizeSteps.indexOf(String.valueOf(size));
      size = idx > 1 ? Integer.parseInt( (String) fontSizeSteps.elementAt(idx -
          1)) : size;
    }
    int modBold = fa.isBold() ? Font.BOLD : 0;
    int modItalic = fa.isItalic() ? Font.ITALIC : 0;
    int modSuperscript = fa.isSuperscript() ? 1 : 0;
    int modSubscript = fa.isSubscript() ? 2 : 0;
    int modifiers = modBold | modItalic | modSuperscript | modSubscript;
    Font f = settings.getFontRegistry().createFont(nm, modifiers, size);
    FontMetrics fm = Toolkit.getDefaultToolkit().getFontMetrics(f);
    fontCache.put(nw, f);
    fontMetricsCache.put(nw, fm);

    return nw;
  }

  /**
   * Fills the slots of l from one rule. The slots are: 0 family, 1 size, 2 bold, 3 italic, 4
   * underline, 5 superscript, 6 subscript, 7 foreground, 8 background, 9 strike-through. Only
   * properties present in the rule overwrite a slot, so rules can be layered by calling this
   * repeatedly. A null rule leaves l unchanged.
   */
  private Object[] fillStyleProperties(Object[] l, Rule rule,
                                       EditorSettings settings) {
    if (rule != null) {
      if (rule.getAttribute("font-family") != null) {
        l[0] = rule.getAttribute("font-family").trim();
        l[0] = settings.getFontRegistry().nameForAlias( (String) l[0]);
      }
      if (rule.getAttribute("font-size") != null) {
        l[1] = CssUtils.parseFontSize(rule.getAttribute("font-size").trim());
      }
      if (rule.getAttribute("font-weight") != null) {
        if (rule.getAttribute("font-weight").trim().equalsIgnoreCase("bold")){
          l[2] = new Boolean(true);
        }
        else{
          l[2] = new Boolean(false);
        }
      }
      if (rule.getAttribute("font-style") != null) {
        if (rule.getAttribute("font-style").trim().equalsIgnoreCase("italic")) {
          l[3] = new Boolean(true);
        }
        else{
          l[3] = new Boolean(false);
        }
      }
      if (rule.getAttribute("text-decoration") != null) {
        StringTokenizer st = new StringTokenizer(rule.getAttribute(
            "text-decoration").trim(), ",");

        while (st.hasMoreTokens()) {
          String token = ( (String) st.nextElement()).trim();
          // The tokens of text-decoration are comma-separated. Once underline or strike-through is
          // true, including a value inherited from the parent, no later token or rule clears it
          // here.
          if (l[4] == null ||
              (l[4] != null &&
               ! ( (Boolean) (l[4])).booleanValue())) {
            l[4] = new Boolean(token.equalsIgnoreCase("underline"));
          }
          if (l[9] == null ||
              (l[9] != null &&
               ! ( (Boolean) (l[9])).booleanValue())) {
            l[9] = new Boolean(token.equalsIgnoreCase("line-through"));
          }
        }
      }
      Color nc = null;
      if (rule.getAttribute("color") != null) {
        l[7] = ColorNames.parseColor(rule.getAttribute("color").trim());
      }
      else if (rule != inlineRules) {
        HtmlElement resparent = searchAncestor(null, new String[] {
                                               "a", "body"},
                                               true, null);
        try {
          if (resparent != null && (l[7] == null || resparent == this)) {
            if (resparent.getTagName().equals("a")) {
              HtmlElement resbody = searchAncestor(
                  "body", null, false, null);
              nc = ColorNames.parseColor(resbody.getAttributes().
                                           getAttribute(
                  "link"));
            }
            else {
              nc = ColorNames.parseColor(resparent.getAttributes().
                  getAttribute("text"));
            }
            if (nc != null) {
              l[7] = nc;
            }
          }
        }
        catch (Exception e) {}
      }

      if (l[7] == null) {
        // After any non-null rule the foreground is never null; black is the fallback. The
        // background comes only from the rule and is not inherited.
        l[7] = Color.black;
      }
      if (rule.getAttribute("background-color") != null) {
        l[8] = ColorNames.parseColor(rule.getAttribute("background-color").
                                     trim());
      }
    }
    return l;
  }

  /**
   * Resolves this element's font from the parent's computed font, the matched rules, the inline
   * rules and, for font tags, the face, size and color attributes, in that order. Later sources
   * overwrite earlier ones. The parent must already have its font computed, because only its
   * computedFont field is read.
   */
  public FontAttributes computeFont(Hashtable fontCache,
                                    Hashtable fontMetricsCache,
                                    EditorSettings settings) {
    FontAttributes parentFa = null;
    if (parent != null) {
      parentFa = ( (HtmlElement) parent).computedFont;
    }
    String fontname = null;
    Integer size = null;
    Boolean bold = null, italic = null, underline = null, superscript = null,
        subscript = null, strikethrough = null;
    Color fg = null, bg = null;

    Rule theseRules = null;
    String nonInheriting =
        "_a_b_body_em_font_h1_h2_h3_h4_h5_h6_i_img_li_ol_p_strong_strike_sub_sup_table_tbody_td_th_thead_tr_u_ul_center_br_hr_pre_blockquote_span_div_"
        +
        "cite_var_address_tt_code_kbd_samp_tfoot_s_del_ins_fieldset_big_small_object_";
    if (this.matchedRules != null) {

      // The underscores make this a whole-name test: "b" finds "_b_" and "tbody" finds "_tbody_",
      // but "bo" finds nothing. Tags in this list get the built-in tag style, the stylesheet rule
      // for the selector and the matched rules merged. The merge result replaces matchedRules.
      if (nonInheriting.indexOf("_" + tagName + "_") != -1) {
        theseRules = StyleSheet.mergeStyles(StyleSheet.getTagStyle(tagName),
                                            settings.getStyleSheet().getMatchingRule(
            tagName, matchedRules.getSelector().getSimples()), matchedRules);
        matchedRules = theseRules;
      }
      else {
        theseRules = matchedRules;
      }
    }
    if (parentFa != null || theseRules != null) {
      if (parentFa != null) { // inherit from parent
        fontname = parentFa.getName();
        size = new Integer(parentFa.getSizeValue());
        bold = new Boolean(parentFa.isBold());
        italic = new Boolean(parentFa.isItalic());
        underline = new Boolean(parentFa.isUnderline());
        superscript = new Boolean(parentFa.isSuperscript());
        strikethrough = new Boolean(parentFa.isStrikethrough());
        subscript = new Boolean(parentFa.isSubscript());
        fg = parentFa.getForeground();
      }
    }
    else {
      // With no parent font and no rules, this returns early and computedFont keeps whatever value
      // it had before.
      return null;
    }

    Object[] fontelements = fillStyleProperties(new Object[] {
                                                fontname, size, bold, italic,
                                                underline, superscript,
                                                subscript, fg, bg,
                                                strikethrough},
                                                theseRules, settings);

    if (inlineRules != null) {
      fontelements = fillStyleProperties(fontelements, inlineRules, settings);
    }
    if (attributes != null) {
      if (attributes.getAttribute("face") != null
          && tagName.equals("font")) {
        fontelements[0] = attributes.getAttribute("face");
        fontelements[0] = settings.getFontRegistry().nameForAlias( (String)
            fontelements[0]);
      }

      if (attributes.getAttribute("size") != null
          && tagName.equals("font")) {
        // Maps the HTML size attribute to an index in HtmlParser.fontSizes. Plain numbers are used
        // as they stand; negative or "+"-prefixed values are offsets from 3. For example, "5"
        // gives index 5, "-1" gives index 2 and "-5" gives index -2. When a value is not an
        // integer, only the second character of a signed value is read as the offset.
        int sizeIntDelta = 3;
        String sizeString = attributes.getAttribute(
            "size");
        try {
          sizeIntDelta = (new Integer(sizeString)).intValue();
          if (sizeIntDelta < 0 || sizeString.startsWith("+")) {
            sizeIntDelta = sizeIntDelta + 3;
          }
        }
        catch (Exception exc) {
          if (sizeString.length() == 1) {
            sizeIntDelta = 3;
          }
          if (sizeString.startsWith("+")) {
            sizeIntDelta = 3 + Integer.parseInt(sizeString.substring(1, 2));
          }
          else if (sizeString.startsWith("-")) {
            sizeIntDelta = 3 - Integer.parseInt(sizeString.substring(1, 2));
          }
        }
        try {
          fontelements[1] = (Integer) HtmlParser.fontSizes.
              elementAt(sizeIntDelta);
        }
        catch (ArrayIndexOutOfBoundsException ex) {
          // An index outside HtmlParser.fontSizes clamps to 36 when it is above 7 and to 8
          // otherwise. For example, "-5" ends up as 8.
          if (sizeIntDelta > 7) {
            fontelements[1] = new Integer(36);
          }
          else {
            fontelements[1] = new Integer(8);
          }
        }
      }

      if (attributes.getAttribute("color") != null
          && tagName.equals("font")) {
        fontelements[7] = ColorNames.parseColor(attributes.getAttribute("color").
                                          trim());
      }
    }

    if (theseRules != null
        && ((theseRules.getAttribute("vertical-align") != null
             && (theseRules.getAttribute("vertical-align").equalsIgnoreCase(
        "sub") ||
                 theseRules.getAttribute("vertical-align").equalsIgnoreCase(
                     "super")) ||
             getTagName().equals("sub") || getTagName().equals("sup"))) &&
        fontelements[1] != null) {
      // Sub and super text is shrunk to 70%, rounded. For example, 14 becomes 10 (9.8 rounded).
      // This applies only when rules were found.
      fontelements[1] = new Integer( (int) Math.round( ( (Integer) fontelements[
          1]).intValue() * .7));
    }

    if (settings.getFontRegistry() == null ||
        settings.getFontRegistry().find( (String) fontelements[0],
                                        FontRegistry.FIND_BY_NAME) == null) {
      // A family the font registry does not know, or any family when there is no registry, is
      // title-cased before use.
      fontelements[0] = CssUtils.toTitleCase( (String) fontelements[0]);
    }

    computedFont = new FontAttributes( (String) fontelements[0], (Integer)
                                      fontelements[1], (Boolean) fontelements[2],
                                      (Boolean) fontelements[3],
                                      (Boolean) fontelements[4],
                                      (Boolean) fontelements[5],
                                      (Boolean) fontelements[6],
                                      (Boolean) fontelements[9],
                                      (Color) fontelements[7],
                                      (Color) fontelements[8]);
    if (theseRules != null) {
      if (parentFa != null) {
        // The tag is inherited from the parent and then set to 1 for sub or 2 for super. A nonzero
        // tag makes createFont step the size down once more.
        computedFont.setTag(parentFa.getTag());
      }
      if (theseRules.getAttribute("vertical-align") != null) {
        if (theseRules.getAttribute("vertical-align").equalsIgnoreCase("sub")) {
          computedFont.setTag(1);
        }
        if (theseRules.getAttribute("vertical-align").equalsIgnoreCase("super")) {
          computedFont.setTag(2);
        }
      }
    }

    Object o;
    FontAttributes cached = null;
    o = findCachedFont(computedFont, fontCache);
    if (o == null) {
      // create a new font
      o = createFont(computedFont, fontCache, fontMetricsCache, settings);
      cached = (FontAttributes) o;
    }
    else {
      cached = (FontAttributes) o;
    }
    // An equal font already in the cache replaces the new attributes. Elements with the same font
    // therefore share one key object into fontCache and fontMetricsCache.
    computedFont = cached;
    return cached;
  }

  /**
   * Returns the font that must be used to render this element.
   *
   * @return the computed font attributes
   */
  public FontAttributes getComputedFont() {
    if (computedFont == null) {
      // Prints a diagnostic and the tag when no font has been computed; null is still returned.
      System.out.println("ro-10012\n" + tagName);
    }
    return computedFont;
  }

  /**
   * For debugging.
   *
   * @return the formatted element
   */
  public String toString() {
    return formatIndented(0);
  }

  /**
   * Formats this element for debugging output.
   *
   * @param ind the indentation level (an integer value greater
   *          than or equal to 0).
   * @return the formatted element.
   */
  public String formatIndented(int ind) {
    StringBuffer buf = new StringBuffer();
    StringBuffer indent = new StringBuffer();
    for (int i = 0; i < ind; i++) {
      indent.append("    ");
    }
    if (headText != null) {
      buf.append(indent.toString()).append(headText.toString()).append(
          "\r\n");
    }
    if (getTagName() != null) {
      buf.append(indent.toString()).append("<").
          append(getTagName() + ":" + hashCode()).append(
          " readonlytag:" + isReadOnlyElement() + " readonlyarea:" +
          isReadOnlyContent());
      if (attributes != null) {
        String ats = attributes.toString();
        if (0 < ats.length()) {
          buf.append(" ").append(ats);
        }
      }
      if (selfClosing) {
        buf.append("/");
      }
      buf.append(">\r\n");
    }
    if (textContent != null) {
      buf.append(indent.toString()).append(textContent.toString()).
          append("\r\n");
    }
    return (buf.toString());
  }

  /**
   * Formats the open tag of this element.
   *
   * @return the formatted open tag.
   */
  public String formatOpenTag() {
    StringBuffer buf = new StringBuffer();
    StringBuffer indent = new StringBuffer();
    if (getTagName() != null) {
      buf.append(indent.toString()).append("<").append(getTagName()).append(
          "\n");
      if (attributes != null) {
        String ats = attributes.toString();
        if (0 < ats.length()) {
          buf.append(" ").append(ats);
        }
      }
      if (selfClosing) {
        buf.append("/");
      }
      buf.append(">");
    }
    if (textContent != null) {
      buf.append(indent.toString()).append(textContent.toString()).
          append("\r\n");
    }
    return (buf.toString());
  }

  /**
   * Build an opening tag that contains all attributes of this element.
   *
   * @return StringBuffer
   */
  public StringBuffer buildStartTag() {
    StringBuffer retBuf = new StringBuffer("<").append(tagName);
    if (attributes != null && attributes.size() > 0) {
      // Write each of the attributes for the element
      for (Enumeration e = attributes.attributeNames(); e.hasMoreElements(); ) {
        String attrName = (String) e.nextElement();
        String attrVal = attributes.getAttribute(attrName);
        retBuf.append(" ").append(attrName);
        // Values containing a double quote are wrapped in single quotes instead. Attributes appear
        // in the enumeration order of the AttributeSet.
        if (-1 == attrVal.indexOf("\"")) {
          retBuf.append("=\"").append(attrVal).append("\"");
        }
        else {
          retBuf.append("='").append(attrVal).append("'");
        }
      }
    }
    if (selfClosing) {
      retBuf.append(" /");
    }
    retBuf.append(">");
    return retBuf;
  }

  public void appendTree(StringBuffer buf, int indent) {
    buf.append(formatIndented(indent));
    for (HtmlElement e = (HtmlElement) firstChild(); e != null;
         e = (HtmlElement)e.nextSibling()) {
      e.appendTree(buf, indent + 1);
    }
  }

  public void setSelfClosing(boolean b) {
    selfClosing = b;
  }

  public boolean isSelfClosing() {
    return selfClosing;
  }

  public void setCollapsed(boolean collapsed) {
    this.collapsed = collapsed;
  }

  public boolean isCollapsed() {
    return collapsed;
  }

  public void setReadOnlyArea(boolean b) {
    readOnlyArea = b;
  }

  public boolean isReadOnlyArea() {
    return readOnlyArea;
  }

  /**
   * Tests whether this node is within a read only area, i.e. whether
   * this node or some ancestor below the end node is readonly.
   *
   * @param endNode the end node (must not be null!!)
   * @return whether within read only area or this node.
   * @throws IllegalArgumentException if endNode is null
   */
  public boolean isWithinReadOnlyArea(HtmlElement endNode) {
    // endNode itself is not tested. If it is not an ancestor, the walk continues to the root.
    if (endNode == null) {
      throw new IllegalArgumentException(
          "mark node must be not null");
    }
    if (readOnlyArea) {
      return true;
    }
    HtmlElement curel = this;
    while (curel != null && curel != endNode) {
      if (curel.readOnlyArea) {
        return true;
      }
      curel = (HtmlElement) curel.getParent2();
    }
    return false;
  }

  /**
   * Read-only areas count as blocks whatever their tag; otherwise only div does.
   */
  public boolean isBlockLevel() {
    return readOnlyArea || getTagName().equals("div");
  }

  public Rule getMatchedRules() {
    return matchedRules;
  }

  public void setMatchedRules(Rule matchedRules) {
    this.matchedRules = matchedRules;
  }

  public void setInlineRules(Rule inlineRules) {
    this.inlineRules = inlineRules;
  }

  public Rule getInlineRules() {
    return inlineRules;
  }

  /**
   * Finds a style property with a given name, first in the set of inline rules, and if
   * it was not set there, then in the set of matched rules. If the property was not set
   * in any of these (resolved) rules, returns null.
   *
   * @param key the name of the style property.
   * @return an String that represents the property value. If not set, then null.
   */
  public String getStyleProperty(String key) {
    String ret = null;
    if (inlineRules != null) {
      ret = inlineRules.getAttribute(key);
      if (ret != null) {
        return ret;
      }
    }
    if (matchedRules != null) {
      ret = matchedRules.getAttribute(key);
    }
    return ret;
  }

  /**
   * Checks whether this tag as is styled to look alike another tag,
   * excluding any difference that may arise from modifications to
   * the style attribute.
   *
   * @param element the html element to compare to. Must not be null.
   * @return true iff the tag is styled to look like element.
   * @throws NullPointerException if element is null.
   */
  public boolean isStyleEqual(HtmlElement element) {
    String[] except = {
        "style"};

    // Both elements need a tag and an attribute set, or the result is false. The style attribute
    // is ignored, and the inline rules must both be null or be equal.
    if (element.tagName == null || element.attributes == null) {
      return false;
    }
    if (tagName == null || attributes == null) {
      return false;
    }

    if (tagName.equals(element.tagName)
        &&
        attributes.matchesExcept(tagName,
                                 element.attributes, except)) {
      return ( (inlineRules == null && element.inlineRules == null) ||
              (inlineRules != null && element.inlineRules != null &&
               inlineRules.isEqualTo(element.inlineRules)));
    }
    return false;
  }

  /**
   * Checks whether this tag as is styled to look alike another tag,
   * including any style attribute.
   *
   * @param element the html element to compare with.
   * @return true iff the tag is styled exactly like element.
   * @throws NullPointerException if element is null.
   */
  public boolean isEquivalentTo(HtmlElement element) {
    if (tagName != null || element.tagName != null) {
      if (tagName == null || element.tagName == null) {
        return false;
      }
      else if (!tagName.equals(element.tagName)) {
        return false;
      }
    }
    // The parents are compared by identity, so only siblings can be equivalent.
    if (parent != null || element.parent != null) {
      if (parent == null || element.parent == null) {
        return false;
      }
      else if (parent != element.parent) {
        return false;
      }
    }
    if (attributes != null || element.attributes != null) {
      if (attributes == null || element.attributes == null) {
        return false;
      }
      else if (!attributes.matches(element.attributes)) {
        return false;
      }
    }
    if (inlineRules == null && element.inlineRules == null) {
      return true;
    }
    if (inlineRules != null && element.inlineRules != null &&
        inlineRules.isEqualTo(element.inlineRules)) {
      return true;
    }
    return false;
  }

  public boolean isSubOrSup() {
    if (getTagName().equals("sub") || getTagName().equals("sup")) {
      return true;
    }
    return false;
  }

  public DocumentNode findVerticalAlignParent() {
    if (!hasAncestorTag("sup") && !hasAncestorTag("sub")) {
      return null;
    }
    else {
      HtmlElement curNode =
          (HtmlElement) getParent2();
      // Starts at the parent, so this node is never returned. The walk expects an HtmlElement2
      // above any sub or sup; that HtmlElement2 is returned when no sub or sup lies below it.
      while (! (curNode instanceof HtmlElement2)) {
        if (curNode.isSubOrSup()) {
          return curNode;
        }
        curNode = (HtmlElement) curNode.getParent2();
      }
      return curNode;
    }
  }

  public boolean hasListItemDescendant() {
    Enumeration enum1 = null;
    // A failure to get the children counts as having no list items.
    try {
      enum1 = getChildren().elements();
    }
    catch (Exception ex) {
      return false;
    }
    while (enum1.hasMoreElements()) {
      HtmlElement curel = (HtmlElement) enum1.nextElement();
      if (curel.getTagName().equals("li")) {
        return true;
      }
      else if (curel.hasChildren()) {
        if (curel.hasListItemDescendant()) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Tests whether the given document node refers to the same element,
   * i.e. whether the respective opening html tags look exactly alike.
   *
   * @param p1 the document node to check
   * @return whether the node and this element look exactly alike
   */
  public boolean isSameElement(DocumentNode p1) {
    // Compares only the tag and the attributes; text, children and rules are ignored.
    if (p1 == this) {
      return true;
    }
    HtmlElement element = (HtmlElement) p1;
    if (getTagName().equals(element.getTagName()) &&
        getAttributes().matches(element.getAttributes())) {
      return true;
    }
    return false;
  }

  /**
   * Returns true if this element's tag is one of the embedding tags.
   *
   * @return true iff the tag of this element is an embedding tag.
   * @see #embeddedTags
   */
  public boolean isEmbedded() {
    return isEmbeddedTag(tagName);
  }

  /**
   * Tests whether a given tag name refers to an embedding element.
   *
   * @param name a tag name to check
   * @return true iff the given tag name is the name of an embedding element.
   * @see #embeddedTags
   */
  public static boolean isEmbeddedTag(String name) {
    // Case-sensitive. A null name throws.
    for (int idx = 0, len = embeddedTags.length; idx < len; ++idx) {
      if (name.equals(embeddedTags[idx])) {
        return true;
      }
    }
    return false;
  }

  /**
   * Collects the paths from a given ancestor node to this node, that is the list
   * of child positions of the nodes from this node up to the ancestor.
   *
   * @param ancestor the ancestor node in the path.
   * @return the child positions, or null if the ancestor lies below this node
   */
  public java.util.ArrayList pathFrom(HtmlElement ancestor) {
    // Returns the child indices from ancestor down to this node. For example, ancestor's child 1,
    // then that child's child 0, gives [1, 0]. ancestor must lie on this node's parent chain, or
    // the walk runs past the root.
    java.util.ArrayList path = new java.util.ArrayList();
    final HtmlElement curel =
        ancestor;
    HtmlElement e = null;
    if (curel.isDescendantOf(this)) {
      return null;
    }
    for (e = this; e != curel; e = (HtmlElement) e.getParent2()) {
      int idx = e.getParent2().indexOf(e);
      path.add(0, new Integer(idx));
    }
    return path;
  }

  /**
   * Enumerate the children.
   *
   * @return Enumeration
   */
  public Enumeration children() {
    // children, getChildAt and getIndex read the child vector directly, unlike getChildCount,
    // which returns 0 when it is null.
    return children.elements();
  }

  /**
   * getAllowsChildren.
   *
   * @return boolean
   */
  public boolean getAllowsChildren() {
    return true;
  }

  /**
   * getChildAt
   *
   * @param i int
   * @return TreeNode
   */
  public TreeNode getChildAt(int i) {
    return (TreeNode) children.elementAt(i);
  }

  /**
   * getChildCount
   *
   * @return int
   */
  public int getChildCount() {
    return children == null ? 0 : children.size();
  }

  /**
   * getIndex
   *
   * @param treeNode TreeNode
   * @return int
   */
  public int getIndex(TreeNode treeNode) {
    return children.indexOf(treeNode);
  }

  /**
   * getParent
   *
   * @return TreeNode
   */
  public HtmlElement getParent() {
    return (HtmlElement) getParent2();
  }

  /**
   * isLeaf
   *
   * @return boolean
   */
  public boolean isLeaf() {
    return !hasChildren();
  }

  public Color getBackgroundColor() {
    if (isCached("background-color"))
      return (Color) styleCache.get("background-color");

    Color retval = null;
    // The CSS background-color takes precedence over the HTML bgcolor attribute.
    String bg = getStyleProperty("background-color");
    if (bg == null)
      bg = getAttributes().getAttribute("bgcolor");
    if (bg != null) {
      retval = ColorNames.parseColor(bg.trim());
    }
    styleCache.put("background-color", retval);
    return retval;
  }

  public Image getBackgroundImage(List baseUrls) {
    if (isCached("background-image"))
      return (Image) styleCache.get("background-image");

    String backgroundImage = getStyleProperty("background-image");
    Image bg = null;
    if (backgroundImage != null && !backgroundImage.equals("none")) {
      // "inherit" uses the parent's image, and the top node gets none. Base URLs are tried in
      // order, and the first image whose width and height are known wins. A width or height of -1
      // means the image did not load and is treated as missing. Without base URLs, the extracted
      // value is given to ImageIcon as a file name.
      if (backgroundImage.equals("inherit")) {
        if (parent != null)
          bg = ( (HtmlElement) parent).getBackgroundImage(baseUrls);
      }
      else {
        String bgUrl = UrlUtils.extractCssUrl(backgroundImage);
        if (baseUrls != null && baseUrls.size() != 0) {
          Iterator it = baseUrls.iterator();
          while (bg == null && it.hasNext()) {
            URL baseUrl = (URL) it.next();
            try {
              bg = (new ImageIcon(new URL(baseUrl, bgUrl))).getImage();
              if (bg != null && (bg.getWidth(null) == -1
                                 || bg.getHeight(null) == -1))
                bg = null;
            }
            catch (MalformedURLException ex) {
              // ignore
            }
          }
        }
        else {
          bg = (new ImageIcon(bgUrl)).getImage();
        }
      }
    }
    styleCache.put("background-image", bg);
    return bg;
  }

  public Image getListStyleImage(List baseUrls) {

    if (isCached("list-style-image"))
      return (Image) styleCache.get("list-style-image");

    Image img = null;
    // Only li, ol and ul have list images. An li without its own image falls back to its parent's
    // image; ol and ul do not fall back.
    if (tagName.equals("li") || tagName.equals("ol") || tagName.equals("ul")) {
      String listStyleImage = getStyleProperty("list-style-image");
      if (listStyleImage != null && listStyleImage.length() != 0) {
        String imgUrl = UrlUtils.extractCssUrl(listStyleImage);
        if (baseUrls != null && baseUrls.size() != 0) {
          Iterator it = baseUrls.iterator();
          while (img == null && it.hasNext()) {
            URL baseUrl = (URL) it.next();
            try {
              img = (new ImageIcon(new URL(baseUrl, imgUrl))).getImage();
              if (img != null && (img.getWidth(null) == -1
                                  || img.getHeight(null) == -1))
                img = null;
            }
            catch (MalformedURLException ex) {
              // ignore
            }
          }
        }
        else {
          img = (new ImageIcon(imgUrl)).getImage();
        }
      }
      else if (tagName.equals("li")) {
        img = ( (HtmlElement) parent).getListStyleImage(baseUrls);
      }
    }
    styleCache.put("list-style-image", img);
    return img;
  }

  /**
   * Computes the width of a table border to be drawn from the
   * "border" attribute.
   *
   * @return The width of the border (if any), otherwise, 0.
   */
  private int computeBorderWidth() {
    // The cached width is valid until clearStyleCache sets borderWidthDirty again. An unparsable
    // border attribute counts as 0.
    if (!borderWidthDirty) {
      return cachedBorderWidth;
    }
    String borderAtt = getAttributes().getAttribute("border");
    if (borderAtt != null) {
      try {
        cachedBorderWidth = CssUtils.parseLengthPixels(borderAtt);
      }
      catch (Exception ex) {
        cachedBorderWidth = 0;
      }
    }
    else {
      cachedBorderWidth = 0;
    }
    borderWidthDirty = false;
    return cachedBorderWidth;

  }

  public int getBorderLeftWidth() {
    if (isCached("border-left-width"))
      return ( (Integer) styleCache.get("border-left-width")).intValue();

    int retval = 0;
    String border = null;
    if (inlineRules != null) {
      border = inlineRules.getAttribute("border-left-width");
    }
    if (border == null) {
      // Reads matchedRules without a null check, so applyStyleRules must have run first.
      border = matchedRules.getAttribute("border-left-width");
    }
    // A table with no CSS border width uses its HTML border attribute. For other elements, or when
    // parsing throws, computeBorderWidth supplies the value.
    if (border == null && tagName.equals("table")) {
      retval = computeBorderWidth();
    }
    else {
      try {
        retval = CssUtils.parseLengthPixels(border);
      }
      catch (Exception ex) {
        retval = computeBorderWidth();
      }
    }
    styleCache.put("border-left-width", new Integer(retval));
    return retval;
  }

  public int getBorderRightWidth() {
    if (isCached("border-right-width"))
      return ( (Integer) styleCache.get("border-right-width")).intValue();

    int retval = 0;
    String border = null;
    if (inlineRules != null) {
      border = inlineRules.getAttribute("border-right-width");
    }
    if (border == null) {
      border = matchedRules.getAttribute("border-right-width");
    }
    if (border == null && tagName.equals("table")) {
      retval = computeBorderWidth();
    }
    else {
      try {
        retval = CssUtils.parseLengthPixels(border);
      }
      catch (Exception ex) {
        retval = computeBorderWidth();
      }
    }
    styleCache.put("border-right-width", new Integer(retval));
    return retval;
  }

  public int getBorderTopWidth() {
    if (isCached("border-top-width"))
      return ( (Integer) styleCache.get("border-top-width")).intValue();

    int retval = 0;
    String border = null;
    if (inlineRules != null) {
      border = inlineRules.getAttribute("border-top-width");
    }
    if (border == null) {
      border = matchedRules.getAttribute("border-top-width");
    }
    if (border == null && tagName.equals("table")) {
      retval = computeBorderWidth();
    }
    else {
      try {
        retval = CssUtils.parseLengthPixels(border);
      }
      catch (Exception ex) {
        retval = computeBorderWidth();
      }
    }
    styleCache.put("border-top-width", new Integer(retval));
    return retval;
  }

  public int getBorderBottomWidth() {
    if (isCached("border-bottom-width"))
      return ( (Integer) styleCache.get("border-bottom-width")).intValue();

    int retval = 0;
    String border = null;
    if (inlineRules != null) {
      border = inlineRules.getAttribute("border-bottom-width");
    }
    if (border == null) {
      border = matchedRules.getAttribute("border-bottom-width");
    }
    if (border == null && tagName.equals("table")) {
      retval = computeBorderWidth();
    }
    else {
      try {
        retval = CssUtils.parseLengthPixels(border);
      }
      catch (Exception ex) {
        retval = computeBorderWidth();
      }
    }
    styleCache.put("border-bottom-width", new Integer(retval));
    return retval;
  }

  public int getMarginTop() {
    if (isCached("margin-top"))
      return ( (Integer) styleCache.get("margin-top")).intValue();
    int retval = 0;
    String style = null;
    style = getStyleProperty("margin-top");
    if (style != null) {
      try {
        retval = CssUtils.parseLengthPixels(style);
      }
      catch (Exception ex) {}
    }
    styleCache.put("margin-top", new Integer(retval));
    return retval;
  }

  public int getMarginBottom() {
    if (isCached("margin-bottom"))
      return ( (Integer) styleCache.get("margin-bottom")).intValue();
    int retval = 0;
    String style = null;
    style = getStyleProperty("margin-bottom");
    if (style != null) {
      try {
        retval = CssUtils.parseLengthPixels(style);
      }
      catch (Exception ex) {}
    }
    styleCache.put("margin-bottom", new Integer(retval));
    return retval;
  }

  public int getMarginLeft() {
    if (isCached("margin-left"))
      return ( (Integer) styleCache.get("margin-left")).intValue();
    int retval = 0;
    String style = null;
    style = getStyleProperty("margin-left");
    int margins = 0;
    if (style != null) {
      Integer parsedValue = CssUtils.parseLengthPixels(style);
      if (parsedValue != null)
        margins = parsedValue.intValue();
    }
    // Horizontal margins accumulate down the tree until a table parent. For example, a div with 20
    // inside a body with 10 gives 30, while a cell's own value restarts at the table. Top and
    // bottom margins do not accumulate.
    if (parent != null &&
        !( (HtmlElement) parent).getTagName().equals("table")) {
      retval = ( (HtmlElement) parent).getMarginLeft() + margins;
    }
    else
      retval = margins;
    styleCache.put("margin-left", new Integer(retval));
    return retval;
  }

  public int getMarginRight() {
    if (isCached("margin-right"))
      return ( (Integer) styleCache.get("margin-right")).intValue();
    int retval = 0;
    String style = null;
    style = getStyleProperty("margin-right");
    int margins = 0;
    if (style != null) {
      Integer parsedValue = CssUtils.parseLengthPixels(style);
      if (parsedValue != null)
        margins = parsedValue.intValue();
    }
    if (parent != null &&
        !( (HtmlElement) parent).getTagName().equals("table")) {
      retval = ( (HtmlElement) parent).getMarginRight() + margins;
    }
    else
      retval = margins;
    styleCache.put("margin-right", new Integer(retval));
    return retval;
  }

  public Color getBorderLeftColor() {
    if (isCached("border-left-color"))
      return (Color) styleCache.get("border-left-color");
    Color retval = null;
    String style = getStyleProperty("border-left-color");
    try {
      if (style != null)
        retval = ColorNames.parseColor(style);
    }
    catch (Exception ex) {
      retval = null;
    }
    styleCache.put("border-left-color", retval);
    return retval;
  }

  public Color getBorderRightColor() {
    if (isCached("border-right-color"))
      return (Color) styleCache.get("border-right-color");
    Color retval = null;
    String style = getStyleProperty("border-right-color");
    try {
      if (style != null)
        retval = ColorNames.parseColor(style);
    }
    catch (Exception ex) {
      retval = null;
    }
    styleCache.put("border-right-color", retval);
    return retval;
  }

  public Color getBorderTopColor() {
    if (isCached("border-top-color"))
      return (Color) styleCache.get("border-top-color");
    Color retval = null;
    String style = getStyleProperty("border-top-color");
    try {
      if (style != null)
        retval = ColorNames.parseColor(style);
    }
    catch (Exception ex) {
      retval = null;
    }
    styleCache.put("border-top-color", retval);
    return retval;
  }

  public Color getBorderBottomColor() {
    if (isCached("border-bottom-color"))
      return (Color) styleCache.get("border-bottom-color");
    Color retval = null;
    String style = getStyleProperty("border-bottom-color");
    try {
      if (style != null)
        retval = ColorNames.parseColor(style);
    }
    catch (Exception ex) {
      retval = null;
    }
    styleCache.put("border-bottom-color", retval);
    return retval;
  }

  public int getPaddingTop() {
    if (isCached("padding-top"))
      return ( (Integer) styleCache.get("padding-top")).intValue();
    int retVal = 0;
    String style = getStyleProperty("padding-top");
    if (style != null) {
      try {
        retVal = CssUtils.parseLengthPixels(style);
      }
      catch (Exception ex) {

      }
    }
    styleCache.put("padding-top", new Integer(retVal));
    return retVal;
  }

  public int getPaddingBottom() {
    if (isCached("padding-bottom"))
      return ( (Integer) styleCache.get("padding-bottom")).intValue();
    int retVal = 0;
    String style = getStyleProperty("padding-bottom");
    if (style != null) {
      try {
        retVal = CssUtils.parseLengthPixels(style);
      }
      catch (Exception ex) {

      }
    }
    styleCache.put("padding-bottom", new Integer(retVal));
    return retVal;
  }

  /**
   * Creates the cache on first use. Every getter calls this before put, so that styleCache is not
   * null at that point. The test uses containsKey, so a cached null, such as a missing color or
   * image, is still a hit.
   */
  private boolean isCached(Object property) {
    if (styleCache == null) {
      styleCache = new HashMap();
      return false;
    }
    return styleCache.containsKey(property);
  }

  public void clearStyleCache() {
    // Also marks the table border width for recomputation.
    borderWidthDirty = true;
    if (styleCache != null)
      styleCache.clear();
  }

  public boolean isListContainer() {
    return tagName.equalsIgnoreCase("ul") || tagName.equalsIgnoreCase("ol");
  }

  //////////////////////////////////////////////////////////////////////////
  // The names the editing code uses for the functions above
  //////////////////////////////////////////////////////////////////////////

  public void updateMaps(Hashtable fontCache, Hashtable fontMetricsCache, EditorSettings settings) {
    applyStyleRules(fontCache, fontMetricsCache, settings);
  }

  public void applyStyles(Hashtable fontCache, Hashtable fontMetricsCache, EditorSettings settings) {
    applyStyleRules(fontCache, fontMetricsCache, settings);
  }

  public boolean isBlockFlow() {
    return isBlockLevel();
  }

  public boolean isBlockElement() {
    return isBlockLevel();
  }

  public boolean isInline() {
    return !isBlockLevel();
  }

  public boolean isLockedArea() {
    return isReadOnlyArea();
  }

  public boolean isLocked() {
    return isReadOnlyElement();
  }

  public boolean isTextBlock() {
    return HtmlElement2.isTextBlockTag(tagName);
  }

  public boolean isEmptyElement() {
    return isSelfClosing();
  }

  public boolean hasAttributes() {
    return attributes != null && attributes.size() > 0;
  }

  /** True if some ancestor represents the tag. */
  public boolean hasAncestor(String tag) {
    return null != findAncestor(tag);
  }

  public HtmlElement findEnclosing(String tag) {
    return findAncestor(tag);
  }

  public HtmlElement findEnclosing(String tag, String[] tagNames, boolean fromSelf, DocumentNode endNode) {
    return searchAncestor(tag, tagNames, fromSelf, endNode);
  }

  public HtmlElement findAncestorMatching(String tag, String[] tagNames, boolean fromSelf, DocumentNode endNode) {
    return searchAncestor(tag, tagNames, fromSelf, endNode);
  }

  /** The outermost match below endNode. */
  public HtmlElement findAncestorUntil(String tag, String[] tagNames, boolean fromSelf, DocumentNode endNode) {
    return searchUpward(tag, tagNames, fromSelf, endNode);
  }

  public NodeList2 getElementsByTagName(String tag, boolean inclusive) {
    return findAllByTagMatching(tag, inclusive);
  }

  public Rule getStyle() {
    return getInlineRules();
  }

  /** A rule whose selector is the element's own (its tag and class): what HtmlDocument.getSelectorsForElement matches. */
  public Rule getStyleRule() {
    // Built fresh from the tag and class attribute; the stylesheet is not consulted.
    SimpleSelector own = new SimpleSelector(tagName);
    if (getAttributes().getAttribute("class") != null) {
      own.addClass(getAttributes().getAttribute("class"));
    }
    return new SelectorChain(own, new Rule(false)).getRule();
  }

  public void setStyle(Rule rule) {
    setInlineRules(rule);
  }

  public void setStyleRule(Rule rule) {
    setInlineRules(rule);
  }

  public void setStyleRules(Rule rule) {
    setInlineRules(rule);
  }

  /** A div block inside a blockquote: indenting moves the div, not the quote. */
  public boolean isFixedBlock() {
    HtmlElement div = findSelfOrAncestor("div");
    return null != div && null != div.findAncestor("blockquote");
  }

  /** Drops the computed styles of this subtree once it is complete, so that they are computed anew. */
  public void finish() {
    // Recursive over the whole subtree; every child must be an HtmlElement.
    clearStyleCache();
    setStyleChanged(true);
    for (DocumentNode child = firstChild(); child != null; child = child.nextSibling()) {
      ((HtmlElement) child).finish();
    }
  }

  /**
   * The child of <code>parent</code> before which content moved out of <code>descendant</code>
   * goes: the one after the child that holds the descendant (null: append).
   */
  public static DocumentNode insertionPoint(DocumentNode parent, DocumentNode descendant) {
    DocumentNode child = DocumentNode.findChildOf(parent, descendant);
    // Null when descendant does not lie under parent or its branch is the last child; in both
    // cases the caller appends.
    return null == child ? null : child.nextSibling();
  }

}
