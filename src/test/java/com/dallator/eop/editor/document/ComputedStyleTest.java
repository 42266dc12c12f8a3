package com.dallator.eop.editor.document;

import static org.junit.Assert.assertEquals;

import java.awt.Color;

import org.junit.Before;
import org.junit.Test;

import com.dallator.eop.editor.DocumentEditor;
import com.dallator.eop.editor.EditorComponent;
import com.dallator.eop.editor.document.html.HtmlElement;

/** The fonts computed for the elements of a loaded page, as the view paints them. */
public class ComputedStyleTest {

	/**
	 * The div's inline red beats the body's text colour, the attribute-selector rule makes the
	 * second p green, and p.y makes the third magenta.
	 */
	static final String PAGE = "<html><head><style>div[title=\"x\"] p { color: green } p.y { color: #ff00ff }</style></head>"
			+ "<body text=\"#0000ff\"><div style=\"color: red\"><p>red <b>bold</b></p></div>"
			+ "<div title=\"x\"><p>green</p></div><p class=\"y\" style=\"font-weight: bold\">magenta</p>"
			+ "<p><font size=\"+2\">plus two</font> <font size=\"5\">five</font></p></body></html>";

	HtmlElement root;

	@Before
	public void load() throws Exception {
		DocumentEditor host = new EditorComponent().getDocumentEditor();
		host.loadContent(null, PAGE);
		root = host.getRootElement();
	}

	HtmlElement element(String tag, int i) {
		// findAllByTag counts in document order from 0.
		return (HtmlElement) root.findAllByTag(tag).elementAt(i);
	}

	@Test
	public void textTakesTheColorOfItsRulesAndAncestors() {
		assertEquals(Color.red, element("p", 0).getComputedFont().getForeground());
		assertEquals(Color.red, element("b", 0).getComputedFont().getForeground());
		// CSS green is (0, 128, 0), not Color.green, which is (0, 255, 0).
		assertEquals(new Color(0, 128, 0), element("p", 1).getComputedFont().getForeground());
		assertEquals(Color.magenta, element("p", 2).getComputedFont().getForeground());
	}

	@Test
	public void relativeFontSizeCountsFromTheBaseSize() {
		// From the base size 3, +2 gives 5, so both fonts must compute to the same size.
		assertEquals(element("font", 1).getComputedFont().getSizeValue(), element("font", 0).getComputedFont().getSizeValue());
	}
}
