package com.dallator.eop.editor.css;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dallator.eop.editor.document.style.Rule;
import com.dallator.eop.editor.document.style.SelectorChain;
import com.dallator.eop.editor.document.style.SimpleSelector;
import com.dallator.eop.editor.document.style.StyleSheet;
import org.junit.Test;

public class CssStyleHandlerTest {

    @Test
    public void styleSheetRuleGetsTheLonghandsOfItsShorthands() {
        StyleSheet sheet = new StyleSheet();
        Rule rule = sheet.parseStyle("div > p.note { margin: 1px 2px; font: bold 12px Arial }");

        SelectorChain chain = rule.getSelector();
        // The rule is filed under p, its rightmost element name.
        assertTrue(sheet.getRuleList("p").indexOf(chain) >= 0);
        // Simple selectors are counted from the right: 0 is p.note, whose CHILD combinator links
        // it to div at 1.
        assertEquals("note", chain.getSimple(0).getFirstClass());
        assertEquals(SimpleSelector.CHILD, chain.getSimple(0).getCombinator());
        assertEquals("div", chain.getSimple(1).getElementName());
        // With two margin values, top and bottom take the first and right and left the second.
        assertEquals("1px", rule.getAttribute("margin-top"));
        assertEquals("2px", rule.getAttribute("margin-right"));
        assertEquals("1px", rule.getAttribute("margin-bottom"));
        assertEquals("2px", rule.getAttribute("margin-left"));
        // The font shorthand is split into weight, size and family.
        assertEquals("bold", rule.getAttribute("font-weight"));
        assertEquals("12px", rule.getAttribute("font-size"));
        assertEquals("Arial", rule.getAttribute("font-family"));
    }

    @Test
    public void inlineStyleGetsTheLonghandsOfItsShorthands() {
        Rule rule = new StyleSheet().parseInline("border-top: 1px solid red; color: blue");

        assertEquals("1px", rule.getAttribute("border-top-width"));
        assertEquals("solid", rule.getAttribute("border-top-style"));
        assertEquals("red", rule.getAttribute("border-top-color"));
        assertEquals("blue", rule.getAttribute("color"));
    }

    @Test
    public void shorthandsTakePointSizesFamiliesOfSeveralWordsAndFixed() {
        // An unquoted family of several words stays whole, one margin value fills all four sides,
        // and fixed goes to background-attachment.
        Rule rule = new StyleSheet().parseInline("font: 12pt Times New Roman; margin: 0.5in; background: url(a.png) fixed");

        assertEquals("12pt", rule.getAttribute("font-size"));
        assertEquals("Times New Roman", rule.getAttribute("font-family"));
        assertEquals("0.5in", rule.getAttribute("margin-top"));
        assertEquals("fixed", rule.getAttribute("background-attachment"));
    }
}
