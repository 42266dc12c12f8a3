package com.dallator.eop.editor.css;

import com.dallator.eop.editor.document.style.AttributeSelector;
import com.dallator.eop.editor.document.style.Rule;
import com.dallator.eop.editor.document.style.SimpleSelector;
import com.dallator.eop.editor.document.style.StyleSheet;
import com.dallator.eop.editor.util.NodeList2;
import com.steadystate.css.parser.SACParserCSS21;

import java.io.IOException;
import java.io.StringReader;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import org.w3c.css.sac.AttributeCondition;
import org.w3c.css.sac.CSSException;
import org.w3c.css.sac.CSSParseException;
import org.w3c.css.sac.CombinatorCondition;
import org.w3c.css.sac.Condition;
import org.w3c.css.sac.ConditionalSelector;
import org.w3c.css.sac.DescendantSelector;
import org.w3c.css.sac.DocumentHandler;
import org.w3c.css.sac.ElementSelector;
import org.w3c.css.sac.ErrorHandler;
import org.w3c.css.sac.InputSource;
import org.w3c.css.sac.LangCondition;
import org.w3c.css.sac.LexicalUnit;
import org.w3c.css.sac.Parser;
import org.w3c.css.sac.SACMediaList;
import org.w3c.css.sac.Selector;
import org.w3c.css.sac.SelectorList;
import org.w3c.css.sac.SiblingSelector;

/**
 * Parses CSS text into the rules and selectors of a StyleSheet through the
 * SAC API: the rules of a style sheet (mode 0), the declarations of an inline
 * style attribute (mode 1) or a single selector (mode 3). Shorthand
 * properties are also set as the single properties CssPropertyExtractor
 * expands them into.
 */
public class CssStyleHandler implements DocumentHandler, ErrorHandler {

  private static final byte MODE_RULES = 0, MODE_INLINE = 1, MODE_CHECK = 2,
      MODE_SELECTOR = 3;

  private StyleSheet styleSheet;

  private Parser parser = new SACParserCSS21();

  private CssPropertyExtractor extractor = new CssPropertyExtractor();

  private byte mode;

  // the rules the declarations being read go to
  private Vector currentRules = new Vector();

  // the rule parseText returns
  private Rule lastRule;

  // set when the parser reports an error
  private boolean failed;

  public CssStyleHandler(StyleSheet styleSheet) {
    this.styleSheet = styleSheet;
    parser.setDocumentHandler(this);
    parser.setErrorHandler(this);
  }

  /**
   * @param settings the editor settings of the caller; parsing needs only the
   *          style sheet.
   */
  public CssStyleHandler(com.dallator.eop.editor.EditorSettings settings, StyleSheet styleSheet) {
    this(styleSheet);
  }

  /**
   * Checks style sheet text without changing the style sheet.
   *
   * @return true if the text parses without error
   */
  public boolean parseString(String text) {
    try {
      parseText(text, MODE_CHECK);
    } catch (Exception e) {
      return false;
    }
    return !failed;
  }

  /**
   * Parses CSS text. Mode 0 adds the rules of a style sheet text to the style
   * sheet and returns the last one; mode 1 returns a new rule holding the
   * declarations of an inline style; mode 3 returns a new rule for the
   * selector text, not added to the style sheet.
   */
  public Rule parseText(String text, byte mode) throws IOException {
    this.mode = mode;
    failed = false;
    lastRule = null;
    currentRules.removeAllElements();
    InputSource source = new InputSource(new StringReader(text));
    if (mode == MODE_INLINE) {
      lastRule = styleSheet.createStyle();
      lastRule.setRecording(true);
      currentRules.addElement(lastRule);
      parser.parseStyleDeclaration(source);
      currentRules.removeAllElements();
    } else if (mode == MODE_SELECTOR) {
      SelectorList selectors = parser.parseSelectors(source);
      if (selectors != null && selectors.getLength() > 0) {
        lastRule = styleSheet.createStyleFor(toSimples(selectors.item(0)));
      }
    } else {
      parser.parseStyleSheet(source);
    }
    return lastRule;
  }

  /**
   * Returns the simple selectors of a selector, the subject first, each
   * holding the combinator that joins it to the next one.
   */
  private NodeList2 toSimples(Selector selector) {
    NodeList2 simples = new NodeList2();
    String pseudoElement = null;
    while (selector != null) {
      Selector subject = selector;
      Selector next = null;
      byte combinator = SimpleSelector.NONE;
      switch (selector.getSelectorType()) {
        case Selector.SAC_DESCENDANT_SELECTOR:
        case Selector.SAC_CHILD_SELECTOR:
          subject = ((DescendantSelector) selector).getSimpleSelector();
          next = ((DescendantSelector) selector).getAncestorSelector();
          combinator = selector.getSelectorType() == Selector.SAC_CHILD_SELECTOR
              ? SimpleSelector.CHILD : SimpleSelector.DESCENDANT;
          break;
        case Selector.SAC_DIRECT_ADJACENT_SELECTOR:
          subject = ((SiblingSelector) selector).getSiblingSelector();
          next = ((SiblingSelector) selector).getSelector();
          combinator = SimpleSelector.ADJACENT;
          break;
      }
      if (next != null && subject.getSelectorType() == Selector.SAC_PSEUDO_ELEMENT_SELECTOR) {
        // SAC gives p:first-line as a descendant; it belongs to p
        pseudoElement = ((ElementSelector) subject).getLocalName();
        selector = next;
        continue;
      }
      SimpleSelector simple = toSimple(subject);
      simple.setCombinator(combinator);
      if (pseudoElement != null) {
        addPseudo(simple, pseudoElement);
        pseudoElement = null;
      }
      simples.addElement(simple);
      selector = next;
    }
    return simples;
  }

  private SimpleSelector toSimple(Selector selector) {
    Condition condition = null;
    if (selector.getSelectorType() == Selector.SAC_CONDITIONAL_SELECTOR) {
      condition = ((ConditionalSelector) selector).getCondition();
      selector = ((ConditionalSelector) selector).getSimpleSelector();
    }
    String name = null;
    if (selector.getSelectorType() == Selector.SAC_ELEMENT_NODE_SELECTOR) {
      name = ((ElementSelector) selector).getLocalName();
    }
    SimpleSelector simple = new SimpleSelector(
        name == null || name.equals("*") ? null : name.toLowerCase());
    if (selector.getSelectorType() == Selector.SAC_PSEUDO_ELEMENT_SELECTOR) {
      addPseudo(simple, ((ElementSelector) selector).getLocalName());
    }
    if (condition != null) {
      addCondition(simple, condition);
    }
    return simple;
  }

  // specificity: 100 for an id, 10 for a class, attribute or pseudo-class
  private void addCondition(SimpleSelector simple, Condition condition) {
    switch (condition.getConditionType()) {
      case Condition.SAC_AND_CONDITION:
        addCondition(simple, ((CombinatorCondition) condition).getFirstCondition());
        addCondition(simple, ((CombinatorCondition) condition).getSecondCondition());
        break;
      case Condition.SAC_CLASS_CONDITION:
        simple.addClass(((AttributeCondition) condition).getValue());
        simple.addWeight(10);
        break;
      case Condition.SAC_ID_CONDITION:
        simple.setIdName(((AttributeCondition) condition).getValue());
        simple.addWeight(100);
        break;
      case Condition.SAC_ATTRIBUTE_CONDITION:
      case Condition.SAC_ONE_OF_ATTRIBUTE_CONDITION:
      case Condition.SAC_BEGIN_HYPHEN_ATTRIBUTE_CONDITION:
        AttributeCondition a = (AttributeCondition) condition;
        AttributeSelector attribute = new AttributeSelector(a.getLocalName());
        attribute.setValue(a.getValue());
        if (a.getValue() != null) {
          short type = condition.getConditionType();
          attribute.setType(type == Condition.SAC_ATTRIBUTE_CONDITION
              ? AttributeSelector.TYPE_EQUALS
              : type == Condition.SAC_ONE_OF_ATTRIBUTE_CONDITION
                  ? AttributeSelector.TYPE_INCLUDES : AttributeSelector.TYPE_DASH_MATCH);
        }
        simple.addCondition(attribute);
        simple.addWeight(10);
        break;
      case Condition.SAC_PSEUDO_CLASS_CONDITION:
        addPseudo(simple, ((AttributeCondition) condition).getValue());
        break;
      case Condition.SAC_LANG_CONDITION:
        addPseudo(simple, "lang(" + ((LangCondition) condition).getLang() + ")");
        break;
      default:
        // a condition the editor does not evaluate: kept as a pseudo-class, so it never matches
        addPseudo(simple, condition.toString());
    }
  }

  private void addPseudo(SimpleSelector simple, String pseudo) {
    simple.addPseudoClass(pseudo);
    simple.addWeight(10);
  }

  /** Returns the CSS text of a property value. */
  private static String valueText(LexicalUnit value) {
    StringBuffer text = new StringBuffer();
    for (LexicalUnit unit = value; unit != null; unit = unit.getNextLexicalUnit()) {
      if (text.length() > 0 && unit.getLexicalUnitType() != LexicalUnit.SAC_OPERATOR_COMMA) {
        text.append(' ');
      }
      text.append(unit.toString().trim());
    }
    return text.toString();
  }

  public void startSelector(SelectorList selectors) throws CSSException {
    currentRules.removeAllElements();
    if (mode != MODE_RULES) {
      return;
    }
    for (int i = 0; i < selectors.getLength(); i++) {
      lastRule = styleSheet.addRule(toSimples(selectors.item(i)), true);
      currentRules.addElement(lastRule);
    }
  }

  public void endSelector(SelectorList selectors) throws CSSException {
    currentRules.removeAllElements();
  }

  public void property(String name, LexicalUnit value, boolean important)
      throws CSSException {
    if (currentRules.isEmpty()) {
      return;
    }
    String text = valueText(value);
    Map expanded = extractor.extract(name, value);
    for (int i = 0; i < currentRules.size(); i++) {
      Rule rule = (Rule) currentRules.elementAt(i);
      rule.putProperty(name, text);
      rule.setAttribute(name, text);
      if (expanded != null) {
        Iterator entries = expanded.entrySet().iterator();
        while (entries.hasNext()) {
          Map.Entry entry = (Map.Entry) entries.next();
          rule.setAttribute((String) entry.getKey(), (String) entry.getValue());
        }
      }
    }
  }

  public void warning(CSSParseException exception) throws CSSException {
  }

  public void error(CSSParseException exception) throws CSSException {
    failed = true;
  }

  public void fatalError(CSSParseException exception) throws CSSException {
    failed = true;
  }

  // The other events of a style sheet need no action.

  public void startDocument(InputSource source) throws CSSException {
  }

  public void endDocument(InputSource source) throws CSSException {
  }

  public void comment(String text) throws CSSException {
  }

  public void ignorableAtRule(String atRule) throws CSSException {
  }

  public void namespaceDeclaration(String prefix, String uri) throws CSSException {
  }

  public void importStyle(String uri, SACMediaList media, String defaultNamespaceURI)
      throws CSSException {
  }

  public void startMedia(SACMediaList media) throws CSSException {
  }

  public void endMedia(SACMediaList media) throws CSSException {
  }

  public void startPage(String name, String pseudoPage) throws CSSException {
  }

  public void endPage(String name, String pseudoPage) throws CSSException {
  }

  public void startFontFace() throws CSSException {
  }

  public void endFontFace() throws CSSException {
  }
}
