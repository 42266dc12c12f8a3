package com.dallator.eop.editor;

import static com.dallator.eop.bean.BeanFrame.onEdt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.Hashtable;

import javax.swing.JFrame;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.dallator.eop.bean.BeanFrame.Step;

/** Editing a shown page through the view's key handling and through the host's commands, as UIProxy calls them. */
public class EditingTest {

	static final String PAGE = "<html><head><title>T</title></head><body>\r\n"
			+ "<p>Hello <b>bold</b> world</p>\r\n"
			+ "<table border=\"1\"><tr><td>c1</td><td>c2</td></tr></table>\r\n"
			+ "</body></html>";

	JFrame frame;
	EditorComponent view;
	DocumentEditor host;

	@Before
	public void showPage() throws Exception {
		// The view is built and shown on the event dispatch thread, and so is every later step
		// that touches it.
		onEdt(new Step() { public void run() throws Exception {
			view = new EditorComponent();
			frame = new JFrame();
			frame.add(view);
			frame.setSize(500, 300);
			frame.setVisible(true);
			host = view.getDocumentEditor();
			host.loadContent(null, PAGE);
		}});
	}

	@After
	public void close() throws Exception {
		// The frame is disposed before the editor.
		onEdt(new Step() { public void run() { frame.dispose(); view.disposeEditor(); } });
	}

	/** The body as getHTMLData writes it, whitespace collapsed. */
	String html() {
		// Dropping the space in "> <" also hides a real space between inline elements, so
		// assertions on html() cannot tell it apart.
		return host.getHtmlAt(true, null, null).replaceAll("\\s+", " ").replaceAll("> <", "><").trim();
	}

	void press(int code, int modifiers) {
		// Events are sent straight to view.page, so the test does not need keyboard focus.
		view.page.dispatchEvent(new KeyEvent(view.page, KeyEvent.KEY_PRESSED, 0, modifiers, code, KeyEvent.CHAR_UNDEFINED));
	}

	void type(char c) {
		// AWT refuses a KEY_TYPED event whose key code is not VK_UNDEFINED; the character goes in
		// keyChar instead.
		view.page.dispatchEvent(new KeyEvent(view.page, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, c));
	}

	@Test
	public void typingAndDeletingByKeysAreUndoneAndRedone() throws Exception {
		// Snapshots are taken inside the step and asserted after it returns.
		final String[] out = new String[4];
		onEdt(new Step() { public void run() {
			out[0] = html();
			// End is pressed in "Hello bold world", so '!' goes after "world".
			press(KeyEvent.VK_END, 0);
			type('!');
			press(KeyEvent.VK_HOME, 0);
			press(KeyEvent.VK_RIGHT, InputEvent.SHIFT_DOWN_MASK);
			// Two shifted Right presses from Home select "He", which Delete removes: "llo bold
			// world!".
			press(KeyEvent.VK_RIGHT, InputEvent.SHIFT_DOWN_MASK);
			press(KeyEvent.VK_DELETE, 0);
			out[1] = html();
			// Two undos, one for the delete and one for the typing, must give back the page as
			// loaded.
			host.undo(1);
			host.undo(1);
			out[2] = html();
			host.redo(1);
			host.redo(1);
			out[3] = html();
		}});
		assertTrue(out[1], out[1].startsWith("<p>llo <b>bold</b> world!</p>"));
		assertEquals(out[0], out[2]);
		assertEquals(out[1], out[3]);
	}

	@Test
	public void boldCommandOverRangeWritesBoldMarkup() throws Exception {
		onEdt(new Step() { public void run() {
			// Offsets 1 to 4 select "ell" of "Hello".
			view.page.model.selectRange(1, 4, false);
			StyleAttributes attributes = host.getStyleAttributes(view.page.model.getAnchor());
			attributes.setBold(true);
			host.applyToggleCommand("CmdFontBold", true, attributes);
		}});
		// Either b or strong is accepted; the back reference makes the closing tag match the
		// opening one.
		assertTrue(html(), html().matches("<p>H<(b|strong)>ell</\\1>o <b>bold</b> world</p>.*"));
	}

	@Test
	public void insertedRowIsWritten() throws Exception {
		onEdt(new Step() { public void run() throws Exception {
			// Position 17 lies in the table's only row; the expected result has an empty row added
			// after it.
			view.page.model.moveTo(17, true);
			host.insertRow(view.page.model.getSelectionAnchor(), false);
		}});
		assertTrue(html(), html().contains("<tr><td>c1</td><td>c2</td></tr><tr><td></td><td></td></tr></table>"));
	}

	@Test
	public void linkedImageKeepsItsCssBorderWidth() throws Exception {
		onEdt(new Step() { public void run() throws Exception {
			host.loadContent(null, "<html><head><title>T</title></head><body>\r\n"
					+ "<p>a<img src=\"x.png\" width=\"10\" height=\"10\" style=\"border-width:2px\">b</p>\r\n</body></html>");
			Hashtable attrs = new Hashtable();
			attrs.put("href", "l.html");
			// Offsets 1 to 2 cover the image that follows "a".
			host.insertLink(1, 2, attrs);
		}});
		assertTrue(html(), html().contains("<a href=\"l.html\"><img"));
		// The CSS border-width of 2px must come out as the border attribute 2 after the image is
		// wrapped in a link.
		assertTrue(html(), html().contains("border=\"2\""));
	}

	@Test
	public void madeUpLicenceKeyIsRefused() throws Exception {
		// The signature and checksum are made up, so loadPage must throw with the invalid-licence
		// message.
		String key = "<?xml version=\"1.0\"?><license><licensee><name>Nobody</name></licensee>"
				+ "<product>edit-on JavaBean SDK</product><majorversion>4</majorversion>"
				+ "<licensetype>SDK</licensetype><signatureinformation><signature>0a1b2c</signature>"
				+ "</signatureinformation><checksum>123</checksum></license>";
		try {
			view.loadPage(key, "edit-on JavaBean SDK");
			fail("a made-up licence key passed");
		} catch (Exception e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("The license key is invalid."));
		}
	}
}
