package com.dallator.eop.editor;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** HTML text in through the host, the model, and HTML text out again, as EditorBean's setHTMLData/getHTMLData do. */
public class HtmlRoundTripTest {

	static final String PAGE = "<html><head><title>T</title></head><body>\r\n"
			+ "<p>First <b>bold</b> text</p><p><b>Hello</b> <i>world</i></p>\r\n"
			+ "<p>See <a href=\"http://example.com/\">the link</a> and <img src=\"pic.gif\" width=\"10\" height=\"12\" alt=\"P\" /></p>\r\n"
			+ "<ul><li>one</li><li>two</li></ul>\r\n"
			+ "<table><tr><td>c1</td><td>c2</td></tr></table>\r\n"
			+ "</body></html>";

	/** Collapses whitespace and writes attribute values in double quotes. */
	static String norm(String html) {
		// Removing the space in "> <" lets expected fragments be written without spaces between
		// tags.
		return html.replaceAll("\\s+", " ").replaceAll("=\\s*'([^']*)'", "=\"$1\"").replaceAll("> <", "><");
	}

	@Test
	public void roundTripKeepsStructure() throws Exception {
		DocumentEditor host = new EditorComponent().getDocumentEditor();
		host.loadContent(null, PAGE);
		// The document must be in a state that can be saved before getHtmlAt is called.
		assertTrue("document not ready to save", host.isValidPosition());
		String html = host.getHtmlAt(false, null, null), out = norm(html);
		// Checked on the raw text, because norm would remove the very space this looks for.
		assertTrue("space between inline elements lost: " + html, html.contains("<p><b>Hello</b> <i>world</i></p>"));
		String[] parts = { "<title>T</title>", "<p>First <b>bold</b> text</p>",
				"<a href=\"http://example.com/\">the link</a>",
				"<ul><li>one</li><li>two</li></ul>", "<table>", "<td>c1</td><td>c2</td>", "</tr></table>" };
		for (String p : parts) {
			assertTrue("missing " + p + " in: " + out, out.contains(p));
		}
		// The lookahead lets alt stand before or after src.
		assertTrue(out, out.matches(".*<img (?=[^>]*alt=\"P\")[^>]*src=\"pic.gif\"[^>]*>.*"));
		// Elements must come out in their order in the page.
		assertTrue(out, out.indexOf("First") < out.indexOf("the link") && out.indexOf("the link") < out.indexOf("one")
				&& out.indexOf("two") < out.indexOf("c1"));
	}
}
