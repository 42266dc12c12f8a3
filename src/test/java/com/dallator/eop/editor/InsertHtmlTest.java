package com.dallator.eop.editor;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** HTML inserted at a position through the host (paste, insertHtml, plug-in and custom tag insertion) keeps its elements. */
public class InsertHtmlTest {

	@Test
	public void insertedHtmlKeepsInlineMarkup() throws Exception {
		DocumentEditor host = new EditorComponent().getDocumentEditor();
		// Registers ObjectAction for the object tag, the plug-in insertion the class comment
		// names.
		host.putValue("object", "com.dallator.eop.bean.custom.plugins.ObjectAction");
		host.loadContent(null, "<html><head><title>T</title></head><body><p>Title <b>bold</b> end</p></body></html>");
		// Offset 8 falls after "bo" in "bold", so the inserted markup lands inside the b element.
		host.insertHtml(8, 8, "X<i>it</i><object data=\"m.swf\"><param name=\"q\" value=\"1\" /></object>");
		// Inserted at 3, before 8, so the earlier insertion does not shift this offset; it splits
		// "Title" into "Tit" and "le".
		host.insertMarkup(3, 3, "<mytag k=\"v\">cu</mytag>", "mytag");
		String out = HtmlRoundTripTest.norm(host.getHtmlAt(true, null, null));
		assertTrue(out, out.contains("<p>Tit<mytag k=\"v\">cu</mytag>le <b>boX<i>it</i>"
				+ "<object data=\"m.swf\"><param name=\"q\" value=\"1\" /></object>ld</b> end</p>"));
	}

	@Test
	public void insertedBlocksKeepTheirElements() throws Exception {
		DocumentEditor host = new EditorComponent().getDocumentEditor();
		host.loadContent(null, "<html><head><title>T</title></head><body><p>one two</p></body></html>");
		// A block inserted at 3 splits the paragraph into "one" and " two" around it.
		host.insertHtml(3, 3, "<h1>A</h1><ul><li>B</li></ul>");
		String out = HtmlRoundTripTest.norm(host.getHtmlAt(true, null, null));
		assertTrue(out, out.contains("<p>one</p><h1>A</h1><ul><li>B</li></ul><p> two</p>"));
	}
}
