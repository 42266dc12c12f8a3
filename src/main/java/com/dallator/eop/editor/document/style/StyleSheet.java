/*
 * Holds the editor's style rules in three tables. ruleLists maps each element name to a list of
 * selector chains kept in descending specificity order. cachedRuleLists holds deferred chains in
 * the same shape. The static tagStyles keeps one default rule per core tag. The constructor seeds
 * the tag defaults and the per-tag ro-action command lists, and the parse methods hand text to a
 * lazily created CSS handler that is given this sheet. Chains passed to applyRule form the applied
 * list, which toString prints and getPresentationStyles consults, and the clear methods reset
 * these tables at different depths.
 */
package com.dallator.eop.editor.document.style;

import com.dallator.eop.editor.attributes.NamedProperties;
import com.dallator.eop.editor.css.CssStyleHandler;
import com.dallator.eop.editor.document.AttributeSet;
import com.dallator.eop.editor.document.PropertyStore;
import com.dallator.eop.editor.util.NodeList2;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

public class StyleSheet {

  // default rule for each core tag, keyed by tag name
  private static Hashtable tagStyles;

  // lists of selector chains, keyed by the element name of their first selector
  private Hashtable ruleLists;

  // rules keyed by style name
  private Hashtable namedStyles;

  // lists of deferred selector chains, keyed by element name
  private Hashtable cachedRuleLists;

  // selector chains that have been applied to the document
  private NodeList2 appliedRules;

  // CSS parser, created on first use
  private CssStyleHandler parser;

  /**
   * CSS property names used as attribute keys in rules; the constructor below writes the same
   * names as string literals, so both spellings have to stay identical.
   */
  public static final String FONT_STYLE = "font-style";
  public static final String FONT_FAMILY = "font-family";
  public static final String FONT_SIZE = "font-size";
  public static final String FONT_WEIGHT = "font-weight";

  public static final String COLOR = "color";

  public static final String TEXT_ALIGN = "text-align";
  public static final String TEXT_DECORATION = "text-decoration";
  public static final String VERTICAL_ALIGN = "vertical-align";

  public static final String BACKGROUND_COLOR = "background-color";
  public static final String BACKGROUND = "background";

  public static final String MARGIN_BOTTOM = "margin-bottom";
  public static final String LIST_STYLE_TYPE = "list-style-type";
  public static final String MARGIN_TOP = "margin-top";

  /**
   * Editor-specific property whose value is a comma-separated list of command names; the
   * constructor attaches it to tags such as img, table, hr and the "*" rule.
   */
  public static final String RO_ACTION = "ro-action";
  public static final String MARGIN_LEFT = "margin-left";
  public static final String MARGIN_RIGHT = "margin-right";
  public static final String MARGIN = "margin";

  public static final String LIST_STYLE_IMAGE = "list-style-image";

  public static final String PADDING_TOP = "padding-top";
  public static final String PADDING_BOTTOM = "padding-bottom";
  public static final String PADDING_LEFT = "padding-left";
  public static final String PADDING_RIGHT = "padding-right";

  public static final String BACKGROUND_IMAGE = "background-image";

  public static final String BORDER_LEFT_WIDTH = "border-left-width";
  public static final String BORDER_TOP_WIDTH = "border-top-width";
  public static final String BORDER_RIGHT_WIDTH = "border-right-width";
  public static final String BORDER_BOTTOM_WIDTH = "border-bottom-width";

  public static final String BORDER_LEFT_COLOR = "border-left-color";
  public static final String BORDER_TOP_COLOR = "border-top-color";
  public static final String BORDER_BOTTOM_COLOR = "border-bottom-color";
  public static final String BORDER_RIGHT_COLOR = "border-right-color";

  /**
   * Builds the default sheet. Order matters: each addTagStyle call replaces whatever list
   * ruleLists held for that tag, so the attribute rules for "a" are added only after
   * addTagStyle("a") and are then inserted into that list by specificity.
   */
  public StyleSheet() {
    // tagStyles is static, so each construction replaces the table shared by all instances, and
    // getTagStyle then sees the rules of the most recently built sheet; namedStyles is left null
    // here.
    tagStyles = new Hashtable();
    ruleLists = new Hashtable();
    cachedRuleLists = new Hashtable();

    // Attributes set on the returned rule land in the tagStyles entry, not in the chain stored in
    // ruleLists, which wraps its own separate empty Rule.
    Rule body = addTagStyle("body");
    body.setAttribute("font-family", "Serif");
    body.setAttribute("font-size", "small");
    body.setAttribute("font-style", "normal");
    body.setAttribute("font-weight", "normal");
    body.setAttribute("text-align", "left");
    body.setAttribute("text-decoration", "normal");
    body.setAttribute("margin-left", "20px");

    // Tags registered without attributes still get a one-chain list in ruleLists and an empty
    // default rule, so lookups by these names find an entry.
    addTagStyle("p");
    addTagStyle("span");

    Rule tempRule = addTagStyle("h1");
    tempRule.setAttribute("font-size", "x-large");
    tempRule.setAttribute("font-weight", "bold");

    tempRule = addTagStyle("h2");
    tempRule.setAttribute("font-size", "large");
    tempRule.setAttribute("font-weight", "bold");

    tempRule = addTagStyle("h3");
    tempRule.setAttribute("font-size", "medium");
    tempRule.setAttribute("font-weight", "bold");

    tempRule = addTagStyle("h4");
    tempRule.setAttribute("font-size", "small");
    tempRule.setAttribute("font-weight", "bold");

    tempRule = addTagStyle("h5");
    tempRule.setAttribute("font-size", "x-small");
    tempRule.setAttribute("font-weight", "bold");

    tempRule = addTagStyle("h6");
    tempRule.setAttribute("font-size", "xx-small");
    tempRule.setAttribute("font-weight", "bold");

    tempRule = addTagStyle("blockquote");
    tempRule.setAttribute("margin-left", "40px");
    tempRule.setAttribute("margin-right", "40px");

    tempRule = addTagStyle("center");
    tempRule.setAttribute("text-align", "center");

    tempRule = addTagStyle("pre");
    tempRule.setAttribute("font-family", "Courier");

    addTagStyle("font");

    tempRule = addTagStyle("b");
    tempRule.setAttribute("font-weight", "bold");

    tempRule = addTagStyle("i");
    tempRule.setAttribute("font-style", "italic");

    tempRule = addTagStyle("u");
    tempRule.setAttribute("text-decoration", "underline");

    tempRule = addTagStyle("ul");
    tempRule.setAttribute("margin-left", "40px");

    tempRule = addTagStyle("ol");
    tempRule.setAttribute("margin-left", "40px");

    addTagStyle("li");

    tempRule = addTagStyle("img");
    tempRule.setAttribute("ro-action", "IMAGEPROPERTIES, RESETIMAGESIZE");

    tempRule = addTagStyle("object");
    tempRule.setAttribute("ro-action", "OBJECTPROPERTIES");

    tempRule = addTagStyle("a");
    tempRule.setAttribute("text-decoration", "underline");
    tempRule.setAttribute("color", "blue");

    addTagStyle("br");

    tempRule = addTagStyle("hr");
    tempRule.setAttribute("ro-action", "HARDRULERPROPERTIES");

    tempRule = addTagStyle("table");

    // The table's ro-action value is built in three pieces, each ending in a comma, so the
    // concatenation is one well-formed list: s1 ends with "DELETECOLUMN," and s2 continues with
    // "MERGECELL,...", and the final piece adds "INSERTROW,INSERTCOLUMN".
    final String s1 = "TABLEPROPERTIES,ROWPROPERTIES,COLUMNPROPERTIES,CELLPROPERTIES,"
        + "DELETETABLE,DELETEROW,DELETECOLUMN,";

    final String s2 =
        s1 + "MERGECELL,MERGECELLABOVE,MERGECELLBELOW,MERGECELLLEFT,MERGECELLRIGHT,SPLITCELL,";

    tempRule.setAttribute("ro-action", s2 + "INSERTROW,INSERTCOLUMN");

    addTagStyle("tr");
    addTagStyle("td");
    addTagStyle("th");

    tempRule = addTagStyle("strong");
    tempRule.setAttribute("font-weight", "bold");

    tempRule = addTagStyle("em");
    tempRule.setAttribute("font-style", "italic");

    tempRule = addTagStyle("s");
    tempRule.setAttribute("text-decoration", "line-through");

    tempRule = addTagStyle("strike");
    tempRule.setAttribute("text-decoration", "line-through");

    tempRule = addTagStyle("del");
    tempRule.setAttribute("text-decoration", "line-through");

    tempRule = addTagStyle("sub");
    tempRule.setAttribute("vertical-align", "sub");

    tempRule = addTagStyle("sup");
    tempRule.setAttribute("vertical-align", "super");

    addTagStyle("div");

    tempRule = addTagStyle("cite");
    tempRule.setAttribute("font-style", "italic");

    tempRule = addTagStyle("var");
    tempRule.setAttribute("font-style", "italic");

    tempRule = addTagStyle("address");
    tempRule.setAttribute("font-style", "italic");

    tempRule = addTagStyle("tt");
    tempRule.setAttribute("font-family", "monospaced");

    tempRule = addTagStyle("code");
    tempRule.setAttribute("font-family", "monospaced");

    tempRule = addTagStyle("kbd");
    tempRule.setAttribute("font-family", "monospaced");

    tempRule = addTagStyle("samp");
    tempRule.setAttribute("font-family", "monospaced");

    tempRule = addTagStyle("thead");
    tempRule.setAttribute("vertical-align", "middle");

    tempRule = addTagStyle("tbody");
    tempRule.setAttribute("vertical-align", "middle");

    tempRule = addTagStyle("tfoot");
    tempRule.setAttribute("vertical-align", "middle");

    tempRule = addTagStyle("ins");
    tempRule.setAttribute("text-decoration", "underline");

    // Second registration of "center": addTagStyle replaces both the ruleLists list and the
    // tagStyles entry with new objects, so the rule from the earlier call is no longer reachable
    // here, and text-align is set again on the new one.
    tempRule = addTagStyle("center");
    tempRule.setAttribute("text-align", "center");

    tempRule = addTagStyle("fieldset");
    tempRule.setAttribute("border-style", "inset");
    tempRule.setAttribute("border-width", "2px");
    tempRule.setAttribute("border-color", "#ccc");

    tempRule = addTagStyle("big");
    tempRule.setAttribute("font-size", "117%");

    tempRule = addTagStyle("small");
    tempRule.setAttribute("font-size", "83%");

    // The universal entry is keyed by the literal "*" like any tag name and carries the general
    // command list.
    tempRule = addTagStyle("*");
    tempRule.setAttribute("ro-action", "CUT,COPY,PASTE,PASTEPLAINTEXT,FIND,UNDO,ADVANCEDUNDO,REDO"
        + ",ADVANCEDREDO,NEW,OPENFILE,LOAD," + "INFO,DOCSTAT,ORDEREDLIST,ADVANCEDORDEREDLIST,"
        + "LOWERALPHAORDEREDLIST,UPPERALPHAORDEREDLIST,NUMERICORDEREDLIST,"
        + "LOWERROMANORDEREDLIST,UPPERROMANORDEREDLIST,UNORDEREDLIST,"
        + "ADVANCEDUNORDEREDLIST,CIRCLEUNORDEREDLIST,DISCUNORDEREDLIST,"
        + "SQUAREUNORDEREDLIST,PARAGRAPHSTYLE,INCINDENT," + "DECINDENT,ALIGNLEFT,ALIGNRIGHT,"
        + "ALIGNCENTER,ALIGNJUSTIFY,HIGHLIGHTTEXT,CHANGECASE,"
        + "BOLD,ITALIC,UNDERLINE,STRIKETHROUGH," + "SUBSCRIPT,SUPERSCRIPT,COLOR,FONTSIZE,"
        + "FONTTYPE,STYLESHEET,ADVANCEDSTYLESHEET,STYLESHEETPROPERTIES," + "IMAGE,HR,INSERTSPAN,"
        + "LINK,SPECIALCHARACTER,INSERTCUSTOMTAG," + "BOOKMARK,INSERTHTML,INSERTTEXT,INSERTTABLE,"
        + "INSERTTABLEDIALOG,INSERTTABLEWIZARD,OBJECT,SELECTALL,"
        + "SHOWNALLCHAR,SHOWYSIWYGAREAONLY,STANDALONE,TREEVIEW,"
        + "GOTONEXTBOOKMARK,SPELLCHECK," + "AUTOSPELLCHECK,AUTOSPELLCHECKSUGGESTION,CLEAN,HELP");

    // link properties
    Rule a = addAttributeRule("a", "href", null, AttributeSelector.TYPE_NONE);
    // The rule comes from a selector of element "a" with an href condition that has no value; it
    // is inserted into the "a" list created above rather than replacing it.
    a.setAttribute("ro-action", "LINKPROPERTIES,REMOVELINK");

    // named link (bookmark)
    a = addAttributeRule("a", "name", null, AttributeSelector.TYPE_NONE);
    // Same for an "a" selector with a valueless name condition; getPresentationStyles hides both
    // of these href/name rules until an equal chain has been applied.
    a.setAttribute("ro-action", "BOOKMARKPROPERTIES,REMOVEBOOKMARK");
    // These names are not HTML tags, but they get their own ro-action lists through the same tag
    // table.
    tempRule = addTagStyle("ro-cdata");
    tempRule.setAttribute("ro-action", "CDATAPROPERTIES");

    tempRule = addTagStyle("ro-pi");
    tempRule.setAttribute("ro-action", "PIPROPERTIES");

    tempRule = addTagStyle("ro-comment");
    tempRule.setAttribute("ro-action", "COMMENTPROPERTIES");

  }

  /**
   * Registers htmlTag with a single-selector chain, always replacing any earlier list for that
   * name in ruleLists, so rules previously added for the tag are dropped. Two separate Rules are
   * created: one wrapped in the chain, and one stored in tagStyles and returned. Example:
   * addTagStyle("h1") followed by setAttribute("font-size","x-large") changes getTagStyle("h1"),
   * while the chain in getRuleList("h1") still holds an empty rule. ruleLists must be non-null,
   * which it is not after clear().
   */
  public Rule addTagStyle(String htmlTag) {
    SelectorChain fullSelector;
    Rule ss;
    SimpleSelector splitSelector = new SimpleSelector(htmlTag);
    ss = new Rule(false);
    fullSelector = new SelectorChain(splitSelector, ss);

    NodeList2 chainList = new NodeList2();
    chainList.addElement(fullSelector);
    ruleLists.put(htmlTag, chainList);

    ss = new Rule(false);
    tagStyles.put(htmlTag, ss);
    return ss;
  }

  /**
   * Returns the style rule for a selector made of an element name and one attribute condition,
   * creating and inserting it by specificity if it does not exist yet.
   *
   * @param base is the element name
   * @param attName is the name of the required attribute
   * @param attValue is the value required
   * @param condition determines the match criteria
   */
  public Rule addAttributeRule(String base, String attName, String attValue, byte condition) {
    // Builds the one-selector list to match against: element base with a single attribute
    // condition whose value may be null.
    SimpleSelector s = new SimpleSelector(base);
    AttributeSelector a = new AttributeSelector(attName);
    a.setValue(attValue);
    a.setType(condition);
    s.addCondition(a);

    Rule ss = null;
    NodeList2 chainList;
    SelectorChain chain = null;
    SelectorChain fullSelector;
    int index;

    // When a list already exists, an equal chain is reused. Otherwise the new chain is inserted
    // before the first chain of strictly lower specificity, which keeps the list in descending
    // order and puts ties in insertion order. Example with illustrative values: for a list with
    // specificities [11, 1], a new chain of 11 stops at index 1, giving [11, 11 (new), 1].
    Object obj = ruleLists.get(base);
    if (obj != null) {
      chainList = (NodeList2) obj;
      // findMatchingRule compares lists of simple selectors, so the single selector is wrapped in
      // a list first.
      NodeList2 tmpList = new NodeList2();
      tmpList.addElement(s);
      chain = findMatchingRule(chainList, tmpList);
      if (chain == null) {
        ss = new Rule(false);
        fullSelector = new SelectorChain(s, ss);
        index = 0;
        int specificity = fullSelector.getSpecificity();
        for (; index < chainList.size();
            index++) {
          if (specificity > ((SelectorChain) chainList.elementAt2(index)).getSpecificity()) {
            break;
          }
        }
        // index equals size when no chain of lower specificity was found, and the new chain then
        // goes at the end.
        if (index < chainList.size()) {
          chainList.insertAt(index, fullSelector);
        } else {
          chainList.addElement(fullSelector);
        }
      } else {
        ss = chain.getRule();
      }
    } else {
      // No list for base yet, so one is started holding only this chain; unlike addTagStyle,
      // nothing is written to tagStyles.
      ss = new Rule(false);
      fullSelector = new SelectorChain(s, ss);
      chainList = new NodeList2();
      chainList.addElement(fullSelector);
      ruleLists.put(base, chainList);
    }

    return ss;
  }

  // checks if the text is parsable as a valid selector rule
  public boolean isParsableRule(String text) {
    // create a Parser if necessary
    if (parser == null) {
      // The handler is created once and reused by every parse method until clear() drops it.
      parser = new CssStyleHandler(this);
    }
    // Append an empty declaration block so the text parses as a rule:
    return parser.parseString(text + " { } ");
  }

  /**
   * Parses a selector string, followed by an empty declaration block, into a rule.
   *
   * @param text the selector text
   * @return the parsed <code>Rule</code>, or null if parsing failed
   */
  public Rule parseBlock(String text) {
    Rule ss = null;

    // create a Parser if necessary
    if (parser == null) {
      parser = new CssStyleHandler(this);
    }

    try {
      // Uses the same mode as parseStyle; the only difference is the appended "{ }", so a bare
      // selector parses as a full rule. Any exception from the handler becomes a null result
      // instead of propagating.
      ss = parser.parseText(text + "{ }", (byte) 0);
    } catch (Exception ioe) {
      ss = null;
    }

    return ss;
  }

  /**
   * Parses a style text and returns a rule.
   *
   * @param text the style text
   * @return the parsed <code>Rule</code>, or null if parsing failed
   */
  public Rule parseStyle(String text) {
    Rule ss = null;

    // create a Parser if necessary
    if (parser == null) {
      parser = new CssStyleHandler(this);
    }

    try {
      // The text is passed as given with no block appended; handler exceptions give null.
      ss = parser.parseText(text, (byte) 0);
    } catch (Exception ioe) {
      ss = null;
    }

    return ss;
  }

  /**
   * Parses an inline style of the form "attribute: value; attribute: value" and returns a rule.
   *
   * @param text the inline style text
   * @return the parsed <code>Rule</code>, or null if parsing failed
   */
  public Rule parseInline(String text) {
    Rule ss = null;

    // create a Parser if necessary
    if (parser == null) {
      parser = new CssStyleHandler(this);
    }

    try {
      // Passes a different mode from parseStyle and parseBlock; exceptions again give null.
      ss = parser.parseText(text, (byte) 1);
    } catch (Exception ioe) {
      ss = null;
    }

    return ss;
  }

  /**
   * The only place in this class that builds a Rule with the true flag; the rule is not registered
   * in any table.
   */
  public Rule createStyle() {
    return new Rule(true);

  }

  /**
   * Parses a selector string and returns a rule holding only the selector.
   *
   * @param selectorText the selector text
   * @return the parsed <code>Rule</code>, or null if parsing failed
   */
  public Rule parseSelector(String selectorText) {
    Rule ss = null;

    // create a Parser if necessary
    if (parser == null) {
      parser = new CssStyleHandler(this);
    }

    try {
      // A third mode value is passed to the handler here; errors give null.
      ss = parser.parseText(selectorText, (byte) 3);
    } catch (Exception ioe) {
      ss = null;
    }

    return ss;
  }

  /**
   * Adds a rule for the selector chain made of the given simple selectors and returns it so that
   * the parser can add attributes to it. An existing matching chain is reused; a new one is
   * inserted by specificity. The rule is marked as recording and, if requested, the chain is
   * recorded as applied.
   *
   * @param nodeList the simple selectors of the chain
   * @param doRecord whether to record the chain as applied
   * @return the Rule created to apply attributes
   */

  public Rule addRule(NodeList2 nodeList, boolean doRecord) {
    NodeList2 chain;
    Rule ss;
    // ruleLists is null after clear(); recreating it here lets later parsing refill a cleared
    // sheet.
    if (ruleLists == null) {
      ruleLists = new Hashtable();
    }
    // Chains are keyed by the element name of their first simple selector, so nodeList has to be
    // non-empty and start with a SimpleSelector.
    SimpleSelector indexSelector = (SimpleSelector) nodeList.firstElement();
    String tableKey = indexSelector.getElementName();

    Object obj = ruleLists.get(tableKey);
    SelectorChain sc = null;
    if (obj == null) {
      chain = new NodeList2();
      ss = new Rule(false);
      sc = new SelectorChain(nodeList, ss);
      chain.addElement(sc);
      ruleLists.put(tableKey, chain);
    } else {
      chain = (NodeList2) obj;
      // An existing chain with the same simple selectors is reused, so parsing the same selector
      // twice adds properties to one rule instead of creating a duplicate. New chains use the same
      // descending-specificity insertion as addAttributeRule.
      sc = findMatchingRule(chain, nodeList);
      if (sc == null) {
        ss = new Rule(false);
        sc = new SelectorChain(nodeList, ss);
        int index = 0;
        int specificity = sc.getSpecificity();
        for (; index < chain.size();
            index++) {
          if (specificity > ((SelectorChain) chain.elementAt2(index)).getSpecificity()) {
            break;
          }
        }
        if (index < chain.size()) {
          chain.insertAt(index, sc);
        } else {
          chain.addElement(sc);
        }
      } else {
        ss = sc.getRule();
      }
    }

    // Done after the lookup, on reused and new rules alike, so every rule returned by this method
    // is in recording state.
    ss.setRecording(true);
    // applyRule skips chains already recorded, so recording a reused chain does not grow the
    // applied list.
    if (doRecord) {
      applyRule(sc);
    }
    return ss;
  }

  /**
   * Same lookup and insertion as addRule, but against cachedRuleLists. Only newly created rules
   * are marked deferred, and nothing here sets recording or records the chain as applied.
   */
  public Rule addCachedRule(NodeList2 nodeList) {
    NodeList2 chain;
    Rule ss;
    if (cachedRuleLists == null) {
      cachedRuleLists = new Hashtable();
    }
    // obtain key from selector chain
    SimpleSelector indexSelector = (SimpleSelector) nodeList.firstElement();
    String tableKey = indexSelector.getElementName();

    Object obj = cachedRuleLists.get(tableKey);
    if (obj == null) {
      chain = new NodeList2();
      ss = new Rule(false);
      ss.setDeferred(true);
      chain.addElement(new SelectorChain(nodeList, ss));
      cachedRuleLists.put(tableKey, chain);
    } else {
      chain = (NodeList2) obj;
      SelectorChain sc = findMatchingRule(chain, nodeList);
      if (sc == null) {
        ss = new Rule(false);
        ss.setDeferred(true);
        sc = new SelectorChain(nodeList, ss);
        int index = 0;
        int specificity = sc.getSpecificity();
        for (; index < chain.size();
            index++) {
          if (specificity > ((SelectorChain) chain.elementAt2(index)).getSpecificity()) {
            break;
          }
        }
        if (index < chain.size()) {
          chain.insertAt(index, sc);
        } else {
          chain.addElement(sc);
        }
      } else {
        ss = sc.getRule();
      }
    }

    return ss;
  }

  /**
   * Wraps nodeList in a chain around a new rule without storing the chain in any table, so later
   * lookups do not find this rule.
   */
  public Rule createStyleFor(NodeList2 nodeList) {
    SelectorChain tempChain = new SelectorChain(nodeList, new Rule(false));
    return tempChain.getRule();
  }

  /**
   * Finds the chain in chainList whose simple selectors match otherList.
   *
   * @param chainList the SelectorChains stored for one element name
   * @param otherList the simple selectors to match
   * @return the chain if a match is found, or null if no match
   */
  private SelectorChain findMatchingRule(NodeList2 chainList, NodeList2 otherList) {
    // Linear scan in list order, so with several matches the first one wins. Resetting aChain
    // after each miss makes the method return null once the list is exhausted.
    Enumeration iter = chainList.elements();
    SelectorChain aChain;
    aChain = null;
    while (iter.hasMoreElements()) {
      aChain = (SelectorChain) iter.nextElement();
      if (aChain.matchesSimples(otherList)) {
        return aChain;
      }
      aChain = null;
    }
    return aChain;
  }

  /**
   * Removes r's chain from the applied list, then either deletes it from ruleLists or, for a
   * core-tag default, clears its properties in place. The core-tag test needs specificity 1 and
   * the element name, wrapped in underscores, found in the underscore-delimited name list.
   * Example: "h1" is found as "_h1_", but "h" is not, since "_h_" does not occur. "*" is absent
   * from this list, so its rule is deleted rather than reset.
   */
  public boolean removeRule(Rule r) {
    SelectorChain sc = r.getSelector();
    SelectorChain asc = null;
    NodeList2 chainArray;
    int arraySize;
    if (appliedRules != null && (asc = findAppliedRule(r.getSelector())) != null) {
      appliedRules.removeElement(asc);
    }

    // test if it's not a default style
    if (r.getSelector().getSpecificity() != 1
        || "_a_b_body_em_font_h1_h2_h3_h4_h5_h6_i_img_li_ol_p_strong_strike_sub_sup_table_tbody_td_th_thead_tr_u_ul_center_br_hr_pre_blockquote_span_div_cite_var_address_tt_code_kbd_samp_tfoot_s_del_ins_fieldset_big_small_object_"
            .indexOf("_" + r.getSelector().getElementName() + "_") == -1) { // not a tag rule

      // Removes the first chain in the element's list that matches sc, and drops the list's key
      // once it is empty. If no list exists, get returns null and the size call throws; that is
      // caught and reported as false.
      try {
        chainArray = (NodeList2) ruleLists.get(sc.getElementName());
        arraySize = chainArray.size();
        for (int i = 0; i < arraySize; i++) {
          if (((SelectorChain) chainArray.elementAt2(i)).matchesChain(sc)) {
            chainArray.removeElementAt2(i);
            break;
          }
        }

        if (chainArray.size() == 0) {
          ruleLists.remove(sc.getElementName());
        }
        return true;
      } catch (Exception ex) {
        return false;
      }
    } else {// tag default style so reset, don't remove
      Rule ss;
      chainArray = (NodeList2) ruleLists.get(sc.getElementName());
      // For a core tag the chain is found again by its simple selectors, and its rule's properties
      // are cleared while the chain keeps its place in the list.
      sc = findMatchingRule(chainArray, sc.getSimples());
      ss = sc.getRule();
      AttributeSet.clearAll((PropertyStore) ss);
      return true;
    }
  }

  /**
   * Drops non-default rules and forgets which chains were applied, but leaves cachedRuleLists
   * untouched; clearAll also empties that table.
   */
  public boolean flushAll() {
    try {
      this.clearNonDefault();
      if (appliedRules != null) {
        appliedRules.removeAllElements();
      }
      return true;
    } catch (Exception ex) {
      return false;
    }
  }

  /*
   * Core tags are not removed but get a fresh empty rule; all other entries are removed.
   */
  public boolean clearNonDefault() {
    Enumeration iter;
    SelectorChain sc;
    NodeList2 chain;
    if (ruleLists == null) {
      return false;
    }
    try {
      // Each list is judged by its first chain, which is the most specific one given the
      // descending order. Any exception, such as reading index 0 of an empty list, stops the pass
      // and returns false, and lists handled before that point stay rebuilt.
      iter = ruleLists.elements();
      while (iter.hasMoreElements()) {
        chain = (NodeList2) iter.nextElement();
        sc = (SelectorChain) chain.elementAt2(0);

        // First branch: the first chain has specificity 1 and its name is in the name list or is
        // "*". Here the bare name is searched as a plain substring of the list, without the
        // underscore delimiters used in removeRule.
        if (sc.specificity == 1
            && ("_a_b_body_em_font_h1_h2_h3_h4_h5_h6_i_img_li_ol_p_strong_strike_sub_sup_table_tbody_td_th_thead_tr_u_ul_center_br_hr_pre_blockquote_span_div_cite_var_address_tt_code_kbd_samp_tfoot_s_del_ins_fieldset_big_small_object_"
                .indexOf(sc.getElementName()) != -1
                || sc.getElementName().equals("*"))) {
          SelectorChain newChain;
          SimpleSelector splitSelector = new SimpleSelector(sc.getElementName());
          Rule ss = new Rule(false);
          newChain = new SelectorChain(splitSelector, ss);

          NodeList2 chainList = new NodeList2();
          chainList.addElement(newChain);
          // Replacing the whole list discards every other chain filed under this name, including
          // attribute and class rules. The new chain's rule is empty, so constructor defaults
          // remain only in tagStyles.
          ruleLists.remove(sc.getElementName());
          ruleLists.put(sc.getElementName(), chainList);
        }
        // Core tag: reset to an empty rule
        else if ("_a_b_body_em_font_h1_h2_h3_h4_h5_h6_i_img_li_ol_p_strong_strike_sub_sup_table_tbody_td_th_thead_tr_u_ul_center_br_hr_pre_blockquote_span_div_cite_var_address_tt_code_kbd_samp_tfoot_s_del_ins_fieldset_big_small_object_"
            .indexOf(sc.getElementName()) != -1) {
          // Reached for core names whose first chain does not have specificity 1, and handled the
          // same way, leaving one empty chain. A "*" list whose first chain is more specific falls
          // through to the removal branch.
          SelectorChain newChain;
          SimpleSelector splitSelector = new SimpleSelector(sc.getElementName());
          Rule ss = new Rule(false);
          newChain = new SelectorChain(splitSelector, ss);

          NodeList2 chainList = new NodeList2();
          chainList.addElement(newChain);
          ruleLists.remove(sc.getElementName());
          ruleLists.put(sc.getElementName(), chainList);
        } else {
          // Not a core tag: drop its rules
          ruleLists.remove(sc.getElementName());
        }
      }
      return true;
    } catch (Exception ex) {
      return false;
    }
  }

  /**
   * Full reset short of clear(): removes non-default rules, all deferred chains and the applied
   * list. After clear(), cachedRuleLists is null, so the clear call throws and false is returned.
   */
  public boolean clearAll() {
    try {
      this.clearNonDefault();
      cachedRuleLists.clear();
      if (appliedRules != null) {
        appliedRules.removeAllElements();
      }
      return true;
    } catch (Exception ex) {
      return false;
    }
  }

  /**
   * Empties only the deferred chains; returns false when the table is null, as it is after
   * clear().
   */
  public boolean clearCache() {
    try {
      cachedRuleLists.clear();
      return true;
    } catch (Exception ex) {
      return false;
    }
  }

  /**
   * Static lookup into the table the constructor fills. It returns null for names never registered
   * and needs at least one StyleSheet to have been constructed, because tagStyles is only created
   * there.
   */
  public static Rule getTagStyle(String elementName) {
    Object obj = tagStyles.get(elementName);
    if (obj != null) {
      return (Rule) obj;
    }
    return null;
  }

  /**
   * Returns the list held in the table itself, so changes to it change the sheet. Returns null
   * when the table is absent or the key is unknown.
   */
  public NodeList2 getRuleList(String tableKey) {
    if (ruleLists == null) {
      return null;
    }
    Object obj = ruleLists.get(tableKey);
    if (obj != null) {
      return (NodeList2) obj;
    }
    return null;
  }

  public NodeList2 getCachedRuleList(String tableKey) {
    if (cachedRuleLists == null) {
      return null;
    }
    Object obj = cachedRuleLists.get(tableKey);
    if (obj != null) {
      return (NodeList2) obj;
    }
    return null;
  }

  // names used by document.html.HtmlElement
  public NodeList2 getSelectorChains(String tableKey) {
    return getRuleList(tableKey);
  }

  public NodeList2 getAdditionalSelectorChains(String tableKey) {
    return getCachedRuleList(tableKey);
  }

  /**
   * Searches only the deferred chains, through getCachedStyle.
   */
  public Rule getMatchingRule(String tableKey, NodeList2 nodeList) {
    return getCachedStyle(tableKey, nodeList);
  }

  /**
   * Returns the rule of the first deferred chain under tableKey whose simple selectors match
   * nodeList, or null when the table, the list or a match is missing.
   */
  public Rule getCachedStyle(String tableKey, NodeList2 nodeList) {
    if (cachedRuleLists == null) {
      return null;
    }

    NodeList2 chainList;
    chainList = getCachedRuleList(tableKey);
    if (chainList != null) {
      SelectorChain result = findMatchingRule(chainList, nodeList);
      if (result != null) {
        return result.getRule();
      }
    }
    return null;
  }

  /*
   * getNamedStyle returns the style associated with a KEY that is
   * the name of the style, rather than a selector chain.
   */

  public Rule getNamedStyle(String elementName) {
    // Returns null when the table has not been created or the name is unknown.
    if (namedStyles == null) {
      return null;
    }
    Object obj = namedStyles.get(elementName);
    if (obj != null) {
      return (Rule) obj;
    }
    return null;
  }

  /**
   * Enumerates the per-element chain lists (NodeList2 values), not individual rules; returns null
   * after clear().
   */
  public Enumeration getRuleTables() {
    if (ruleLists == null) {
      return null;
    }
    return ruleLists.elements();
  }

  /**
   * Flattens every chain in ruleLists into a NamedProperties named by the rule's selector text and
   * filled with its property entries. Chains for "a" with exactly one simple selector and one
   * valueless href or name condition are skipped unless an equal chain is in the applied list.
   * Example: a[href] from the constructor stays hidden until applyRule has recorded it, while
   * a[href="x"] has a value and is always listed.
   */
  public Enumeration getPresentationStyles() {
    Vector styleVector = new Vector();
    Enumeration styleEnum = getRuleTables();
    if (styleEnum != null) {
      while (styleEnum.hasMoreElements()) {
        Enumeration chainEnum = ((NodeList2) styleEnum.nextElement()).elements();
        while (chainEnum.hasMoreElements()) {
          SelectorChain chain = (SelectorChain) chainEnum.nextElement();
          if (chain.getElementName().equals("a") // is an <A> tag
              && chain.simpleCount() == 1) { // only one SimpleSelector
            SimpleSelector ss = chain.getSimpleArray()[0];
            if (ss.conditionCount() == 1) {
              AttributeSelector as = ss.getConditionArray()[0];
              String name = as.name;
              String value = as.value;
              byte type = as.type;
              // We ignore rules that only describe A elements with
              // modifiers that are related to links OR bookmarks,
              // unless they have been applied.
              if (name != null && value == null
                  && (name.equals("href") || name.equals("name"))) {
                if (appliedRules == null) {
                  // nothing has been applied yet
                  continue;
                } else {
                  if (findAppliedRule(chain) == null) {
                    continue; // A not in document, nothing to set
                  }
                }
              }
            }
          }
          Rule ss = chain.getRule();
          // The name comes from the rule's own selector rather than from the chain, so the rule
          // has to hold a non-null selector.
          NamedProperties showList = new NamedProperties(ss.getSelector().simplesText());

          Iterator keyEnum = ss.propertyEntries();
          while (keyEnum.hasNext()) {
            Map.Entry mapEntry = (Map.Entry) keyEnum.next();
            showList.put((String) mapEntry.getKey(), (String) mapEntry.getValue());
          }
          styleVector.addElement(showList);
        }
      }
    }
    return styleVector.elements();
  }

  /*
   * getNamedStyles returns the styles associated with a KEY that is
   * the name of the style, rather than a selector chain.
   */
  public Enumeration getNamedStyles() {
    // Returns null, not an empty enumeration, when no named-style table exists.
    if (namedStyles == null) {
      return null;
    }
    return namedStyles.elements();
  }

  public Enumeration getCachedRuleLists() {
    if (cachedRuleLists == null) {
      return null;
    }
    return cachedRuleLists.elements();
  }

  /**
   * Returns the chain lists of both tables in one enumeration, deferred lists first, as NodeList2
   * values rather than rules; either table may be missing.
   */
  public Enumeration getAllRules() {
    NodeList2 rootChains = new NodeList2();
    Enumeration crEnum = getCachedRuleLists();
    Enumeration rtEnum;
    if (crEnum != null) {
      while (crEnum.hasMoreElements()) {
        rootChains.addElement(crEnum.nextElement());
      }
    }
    rtEnum = getRuleTables();
    if (rtEnum != null) {
      while (rtEnum.hasMoreElements()) {
        rootChains.addElement(rtEnum.nextElement());
      }
    }
    return rootChains.elements();
  }

  /*
   * Returns the applied selector chain that matches the given chain, or null.
   */
  public SelectorChain findAppliedRule(Object obj) {
    // appliedRules has to be non-null here, and every caller in this class checks that first. An
    // obj that is not a SelectorChain never matches.
    Object sc;
    Enumeration iter = appliedRules.elements();
    while (iter.hasMoreElements()) {
      sc = iter.nextElement();
      if (obj instanceof SelectorChain
          && sc instanceof SelectorChain
          && ((SelectorChain) obj).matchesChain((SelectorChain) sc)) {
        return (SelectorChain) sc;
      }
    }
    return null;
  }

  /**
   * Records obj unless an equal chain (by matchesChain) is already present, and creates the list
   * on first use. Because a non-SelectorChain obj never matches in findAppliedRule, such objects
   * are added on every call.
   */
  public void applyRule(Object obj) {
    // store each matching chain only once
    if (appliedRules == null) {
      appliedRules = new NodeList2();
      appliedRules.addElement(obj);
    } else {
      if (findAppliedRule(obj) == null) {
        appliedRules.addElement(obj);
      }
    }
  }

  /**
   * Prints the applied chains one per line, each through its own toString, with CRLF line endings.
   * Chains whose rule has no properties are skipped, and the result is empty when nothing was
   * applied.
   */
  public String toString() {
    if (appliedRules == null) {
      return "";
    }
    StringBuffer buffer = new StringBuffer();
    Enumeration iter = appliedRules.elements();
    while (iter.hasMoreElements()) {
      Object obj = iter.nextElement();
      // skip applied chains whose rule has no properties
      if (obj instanceof SelectorChain && ((SelectorChain) obj).getRule().size() == 0) {
        continue;
      }
      buffer.append(obj);
      buffer.append("\r\n");
    }
    return buffer.toString();
  }

  /**
   * Drops every instance table and the parser. Afterwards addRule and addCachedRule recreate their
   * tables and parsing recreates the handler; the static tagStyles table is left as it was.
   */
  public void clear() {
    if (ruleLists != null) {
      ruleLists.clear();
      ruleLists = null;
    }
    if (namedStyles != null) {
      namedStyles.clear();
      namedStyles = null;
    }
    if (appliedRules != null) {
      appliedRules.removeAllElements();
      appliedRules = null;
    }
    if (cachedRuleLists != null) {
      cachedRuleLists.clear();
      cachedRuleLists = null;
    }
    parser = null;
  }

  /*
   * Merges three styles (context, class and inline) into one. Attributes of later
   * styles override earlier ones; the selector is taken from the last style that has one.
   */
  public static Rule mergeStyles(Rule oneInstance, Rule anotherInstance, Rule thirdInstance) {
    Enumeration en;
    String att;

    Rule ss = new Rule(false);

    if (oneInstance != null) {
      en = oneInstance.attributeNames();
      while (en.hasMoreElements()) {
        att = (String) en.nextElement();
        ss.setAttribute(att, oneInstance.getAttribute(att));
      }
    }

    if (anotherInstance != null) {
      en = anotherInstance.attributeNames();
      while (en.hasMoreElements()) {
        att = (String) en.nextElement();
        ss.setAttribute(att, anotherInstance.getAttribute(att));
      }
    }

    if (thirdInstance != null) {
      en = thirdInstance.attributeNames();
      while (en.hasMoreElements()) {
        att = (String) en.nextElement();
        ss.setAttribute(att, thirdInstance.getAttribute(att));
      }
    }

    // Selector precedence follows the same order (third, then second, then first), skipping rules
    // that have no selector; if none has one, the new rule keeps whatever selector its constructor
    // gave it.
    if (thirdInstance != null && thirdInstance.getSelector() != null) {
      ss.setSelector(thirdInstance.getSelector());
    } else if (anotherInstance != null && anotherInstance.getSelector() != null) {
      ss.setSelector(anotherInstance.getSelector());
    } else if (oneInstance != null && oneInstance.getSelector() != null) {
      ss.setSelector(oneInstance.getSelector());
    }

    return ss;
  }

  /* Returns the class names of span rules and, without tag, of universal rules */
  public Vector getSpanClasses(boolean withTag) {
    String span;
    Vector spanClasses = new Vector();
    Enumeration chainEnum;
    NodeList2 spans = getRuleList("span");
    SelectorChain sc = null;
    if (spans != null) {
      chainEnum = spans.elements();
      while (chainEnum.hasMoreElements()) {
        sc = (SelectorChain) chainEnum.nextElement();
        // Chains with more than one simple selector, and selectors without a class, are skipped.
        if (sc.simpleCount() == 1 && sc.getSimple(0).getFirstClass() != null) {
          if (!withTag) {
            spanClasses.addElement(sc.getSimple(0).getFirstClass());
          } else {
            span = "span." + sc.getSimple(0).getFirstClass();
            spanClasses.addElement(span);
          }
        }
      }
    }

    if (!withTag) {
      spans = getRuleList("*");
      if (spans != null) {
        chainEnum = spans.elements();
        while (chainEnum.hasMoreElements()) {
          sc = (SelectorChain) chainEnum.nextElement();
          if (sc.simpleCount() == 1 && sc.getSimple(0).getFirstClass() != null) {
            spanClasses.addElement(sc.getSimple(0).getFirstClass());
          }
        }
      }
    }

    // The deferred table is read the same way after ruleLists, so its classes follow those of the
    // main table in the result.
    spans = getCachedRuleList("span");
    if (spans != null) {
      chainEnum = spans.elements();
      while (chainEnum.hasMoreElements()) {
        sc = (SelectorChain) chainEnum.nextElement();
        if (sc.simpleCount() == 1 && sc.getSimple(0).getFirstClass() != null) {
          if (!withTag) {
            spanClasses.addElement(sc.getSimple(0).getFirstClass());
          } else {
            span = "span." + sc.getSimple(0).getFirstClass();
            spanClasses.addElement(span);
          }
        }
      }
    }

    if (!withTag) {
      spans = getCachedRuleList("*");
      if (spans != null) {
        chainEnum = spans.elements();
        while (chainEnum.hasMoreElements()) {
          sc = (SelectorChain) chainEnum.nextElement();
          if (sc.simpleCount() == 1 && sc.getSimple(0).getFirstClass() != null) {
            spanClasses.addElement(sc.getSimple(0).getFirstClass());
          }
        }
      }
    }

    return spanClasses;
  }
}
