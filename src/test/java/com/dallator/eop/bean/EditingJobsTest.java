package com.dallator.eop.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JTextField;
import javax.swing.Timer;

import org.junit.Before;
import org.junit.Test;

import com.dallator.eop.editor.EditSession;

/**
 * Editing jobs as a user runs them in the bean: keys and mouse in the WYSIWYG view, and the clipboard, undo,
 * character and paragraph actions through the UIProxy (each test inside the evaluation window of a new bean).
 */
public class EditingJobsTest extends BeanFrame {

	EditSession page;

	@Before
	public void show() throws Exception {
		show(700, 500, () -> { });
		Thread.sleep(1000);
		onEdt(new Step() { public void run() { page = find(bean, EditSession.class, 0); } });
	}

	/** Loads the body and puts the caret at the start. */
	void load(String body) {
		bean.setHTMLData("<html><head><title>T</title></head><body>" + body + "</body></html>");
		press(KeyEvent.VK_HOME, InputEvent.CTRL_DOWN_MASK);
	}

	/** The body as getHTMLData gives it, whitespace collapsed. */
	String html() {
		// The first replace turns every line break into a space, so the last pattern, whose dot
		// does not cross line ends, sees one line and cuts everything up to and including the body
		// tags. Dropping "> <" also drops a real space between two tags, so "<b>a</b> <i>b</i>"
		// compares as "<b>a</b><i>b</i>".
		return bean.getHTMLData().replaceAll("\\s+", " ").replaceAll("> <", "><").replaceAll(".*<body>|</body>.*", "");
	}

	void press(int code, int modifiers) {
		page.dispatchEvent(new KeyEvent(page, KeyEvent.KEY_PRESSED, 0, modifiers, code, KeyEvent.CHAR_UNDEFINED));
	}

	void press(int code, int modifiers, int times) {
		for (int i = 0; i < times; i++) press(code, modifiers);
	}

	void type(String text) {
		// A KEY_TYPED event must carry VK_UNDEFINED as its key code and a real character, or the
		// KeyEvent constructor throws; keys with no character go through press instead.
		for (char c : text.toCharArray()) page.dispatchEvent(new KeyEvent(page, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, c));
	}

	void mouse(int id, int x, int y) {
		page.dispatchEvent(new MouseEvent(page, id, 0, InputEvent.BUTTON1_DOWN_MASK, x, y, 1, false, MouseEvent.BUTTON1));
	}

	void act(String id) throws Exception {
		bean.getUIProxy().doAction(id, new ActionEvent(bean, ActionEvent.ACTION_PERFORMED, id));
	}

	void act(String id, String value) {
		bean.getUIProxy().doAction(id, value, new ActionEvent(bean, ActionEvent.ACTION_PERFORMED, id));
	}

	/** With no page loaded (the template shown), the actions run before any click on the page. */
	@Test
	public void actionsRunOnTheFirstPage() throws Exception {
		onEdt(new Step() { public void run() throws Exception {
			act("ALIGNCENTER");
			assertEquals("<p align=\"center\"></p>", html());
		}});
	}

	@Test
	public void typingEnterDeletingAndMouseSelection() throws Exception {
		onEdt(new Step() { public void run() {
			load("<p>Title</p><ul><li>first item</li><li>third item</li></ul>");
			press(KeyEvent.VK_RIGHT, 0, 3);
			press(KeyEvent.VK_ENTER, 0);
			press(KeyEvent.VK_DOWN, 0);
			press(KeyEvent.VK_END, 0);
			press(KeyEvent.VK_ENTER, 0);
			type("second!");
			press(KeyEvent.VK_BACK_SPACE, 0);
			press(KeyEvent.VK_HOME, 0);
			press(KeyEvent.VK_DELETE, 0);
			// Right 3 and Enter split "Title" into "Tit" and "le". Down and End reach the end of
			// "first item", where Enter opens a new item. Backspace takes the "!", then Home and
			// Delete take the "s".
			assertEquals("<p>Tit</p><p>le</p><ul><li>first item</li><li>econd</li><li>third item</li></ul>", html());
			// a drag over the whole first line selects it, typing replaces it
			mouse(MouseEvent.MOUSE_PRESSED, 1, 8);
			mouse(MouseEvent.MOUSE_DRAGGED, page.getWidth() - 2, 8);
			type("X");
			// "<p>X</p><p>le</p>" is 17 characters, so only the first two paragraphs are compared.
			assertEquals("<p>X</p><p>le</p>", html().substring(0, 17));
		}});
	}

	@Test
	public void clipboardCopyCutPasteAndSelectAll() throws Exception {
		onEdt(new Step() { public void run() throws Exception {
			load("<p>Hello <b>bold</b> world</p><p>two</p>");
			press(KeyEvent.VK_RIGHT, 0, 6);
			press(KeyEvent.VK_RIGHT, InputEvent.SHIFT_DOWN_MASK, 4);
			act("COPY");
			press(KeyEvent.VK_END, 0);
			act("PASTE");
			press(KeyEvent.VK_HOME, 0);
			press(KeyEvent.VK_RIGHT, InputEvent.SHIFT_DOWN_MASK, 6);
			act("CUT");
			press(KeyEvent.VK_END, InputEvent.CTRL_DOWN_MASK);
			act("PASTEPLAINTEXT");
			// "bold" went to the end of the first line with its bold kept. The cut "Hello " went
			// in as plain text after "two", trailing space included.
			assertEquals("<p><b>bold</b> world<b>bold</b></p><p>twoHello </p>", html());
			// the whole page copied and pasted again: its paragraphs stay paragraphs
			act("SELECTALL");
			act("COPY");
			press(KeyEvent.VK_END, InputEvent.CTRL_DOWN_MASK);
			act("PASTE");
			// The first copied paragraph joins the paragraph at the caret; the second stays a
			// paragraph of its own.
			assertEquals("<p><b>bold</b> world<b>bold</b></p><p>twoHello <b>bold</b> world<b>bold</b></p><p>twoHello </p>", html());
			act("SELECTALL");
			act("CUT");
			// Cutting everything leaves one empty paragraph, not an empty body.
			assertEquals("<p></p>", html());
		}});
	}

	/** CUT leaves the caret at the cut, so PASTE puts the text back; pasted and inserted HTML keep a leading space. */
	@Test
	public void cutThenPasteAndInsertsKeepTheLeadingSpace() throws Exception {
		onEdt(new Step() { public void run() throws Exception {
			load("<p>alpha <b>beta</b></p><p>fill.</p>");
			press(KeyEvent.VK_RIGHT, 0, 5);
			// Five characters from after "alpha" select " beta", leading space included.
			press(KeyEvent.VK_RIGHT, InputEvent.SHIFT_DOWN_MASK, 5);
			act("CUT");
			act("PASTE");
			press(KeyEvent.VK_END, InputEvent.CTRL_DOWN_MASK);
			act("PASTE");
			bean.insertHTMLData(" spaced");
			assertEquals("<p>alpha <b>beta</b></p><p>fill. <b>beta</b> spaced</p>", html());
		}});
	}

	@Test
	public void undoAndRedoTypingAndPasteWithinMaxSteps() throws Exception {
		onEdt(new Step() { public void run() throws Exception {
			load("<p>Hello world</p>");
			press(KeyEvent.VK_RIGHT, InputEvent.SHIFT_DOWN_MASK, 5);
			act("COPY");
			press(KeyEvent.VK_END, 0);
			type("!");
			act("PASTE");
			act("UNDO");
			// The first UNDO takes back the paste and the second the typed "!", so each is one
			// step.
			assertEquals("<p>Hello world!</p>", html());
			act("UNDO");
			assertEquals("<p>Hello world</p>", html());
			act("REDO");
			act("REDO");
			assertEquals("<p>Hello world!Hello</p>", html());
			bean.setMaxUndoRedoSteps(1);
			act("UNDO");
			// With only one step kept, the second UNDO does nothing and the typed "!" stays.
			act("UNDO");
			assertEquals("<p>Hello world!</p>", html());
			// the caret goes to the typing undone or redone, so INCINDENT indents its paragraph
			load("<p>Apple pie</p><p>Banana split</p>");
			press(KeyEvent.VK_END, 0);
			type(" typed");
			act("UNDO");
			// 9 is the length of "Apple pie"; 15 adds the six characters of " typed".
			assertEquals(9, bean.app.getViewState().getCursor());
			act("REDO");
			assertEquals(15, bean.app.getViewState().getCursor());
			act("UNDO");
			act("INCINDENT");
			assertEquals("<blockquote><p>Apple pie</p></blockquote><p>Banana split</p>", html());
		}});
	}

	@Test
	public void characterFormatActionsWrapTheSelection() throws Exception {
		final String[][] cases = {
				{ "BOLD", null, "<strong>Hello</strong>" }, { "ITALIC", null, "<em>Hello</em>" },
				{ "UNDERLINE", null, "<span style=\"text-decoration:underline\">Hello</span>" },
				{ "STRIKETHROUGH", null, "<span style=\"text-decoration:line-through\">Hello</span>" },
				{ "SUBSCRIPT", null, "<sub>Hello</sub>" }, { "SUPERSCRIPT", null, "<sup>Hello</sup>" },
				{ "FONTTYPE", "Arial", "<span style=\"font-family:Arial\">Hello</span>" },
				{ "FONTSIZE", "12", "<span style=\"font-size:12pt\">Hello</span>" },
				{ "ADVANCEDSTYLESHEET", "span.note", "<span class=\"note\">Hello</span>" } };
		onEdt(new Step() { public void run() throws Exception {
			for (int i = 0; i < cases.length; i++) {
				load("<p>Hello world</p>");
				press(KeyEvent.VK_RIGHT, InputEvent.SHIFT_DOWN_MASK, 5);
				if (cases[i][1] == null) act(cases[i][0]);
				else act(cases[i][0], cases[i][1]);
				// The action name is the assertion message, so a failure names the format.
				assertEquals(cases[i][0], "<p>" + cases[i][2] + " world</p>", html());
			}
			load("<p>Hello world</p>");
			// With no selection, the paragraph style and then the class apply to the caret's
			// block.
			act("PARAGRAPHSTYLE", "h1");
			act("STYLESHEET", "h1.big");
			assertEquals("<h1 class=\"big\">Hello world</h1>", html());
			load("<p><b>He</b>l<i>l<u>o</u></i> <span style=\"font-size:18pt\"><span style=\"color:red\">world</span></span></p>");
			act("SELECTALL");
			act("CLEAN");
			assertEquals("<p>Hello world</p>", html());
		}});
	}

	@Test
	public void paragraphFormatActionsChangeTheBlock() throws Exception {
		final String[][] cases = {
				{ "ALIGNLEFT", "<p align=\"left\">" }, { "ALIGNCENTER", "<p align=\"center\">" },
				{ "ALIGNRIGHT", "<p align=\"right\">" }, { "ALIGNJUSTIFY", "<p align=\"justify\">" },
				{ "ORDEREDLIST", "<ol><li>" }, { "UNORDEREDLIST", "<ul><li>" },
				{ "LOWERALPHAORDEREDLIST", "<ol type=\"a\"><li>" }, { "UPPERALPHAORDEREDLIST", "<ol type=\"A\"><li>" },
				{ "NUMERICORDEREDLIST", "<ol type=\"1\"><li>" }, { "LOWERROMANORDEREDLIST", "<ol type=\"i\"><li>" },
				{ "UPPERROMANORDEREDLIST", "<ol type=\"I\"><li>" }, { "DISCUNORDEREDLIST", "<ul type=\"disc\"><li>" },
				{ "CIRCLEUNORDEREDLIST", "<ul type=\"circle\"><li>" }, { "SQUAREUNORDEREDLIST", "<ul type=\"square\"><li>" } };
		onEdt(new Step() { public void run() throws Exception {
			for (int i = 0; i < cases.length; i++) {
				load("<p>Hello</p><p>world</p>");
				press(KeyEvent.VK_RIGHT, 0, 2);
				act(cases[i][0]);
				// The caret sits inside "Hello"; only that block may change, and the second
				// paragraph must come out as it was.
				assertTrue(cases[i][0] + ": " + html(), html().startsWith(cases[i][1] + "Hello</"));
				assertTrue(cases[i][0] + ": " + html(), html().endsWith("><p>world</p>"));
			}
			load("<p>Hello</p><p>world</p>");
			mouse(MouseEvent.MOUSE_PRESSED, 40, 8); // a click inside "Hello" ...
			int inside = bean.app.getViewState().getCursor();
			act("INCINDENT");
			assertEquals("<blockquote><p>Hello</p></blockquote><p>world</p>", html());
			mouse(MouseEvent.MOUSE_PRESSED, 40, 8); // ... falls before it once it is drawn indented
			// Only the direction is checked, since the offset under a point depends on font
			// widths.
			assertTrue(inside + " then " + bean.app.getViewState().getCursor(), bean.app.getViewState().getCursor() < inside);
			act("DECINDENT");
			assertEquals("<p>Hello</p><p>world</p>", html());
		}});
	}

	/** After typing, each paragraph format is one undo step: UNDO gives the page and toolbar state from before it, REDO from after. */
	@Test
	public void paragraphFormatsAreOneUndoStepEach() throws Exception {
		final String[][] cases = { { "ALIGNCENTER", null }, { "INCINDENT", null }, { "DECINDENT", null }, { "ORDEREDLIST", null },
				{ "SQUAREUNORDEREDLIST", null }, { "PARAGRAPHSTYLE", "h2" } };
		onEdt(new Step() { public void run() throws Exception {
			// This local shadows the field only inside run; press and type still send their events
			// to the view.
			String page = "<p>Apple pie</p><blockquote><p>Banana split</p></blockquote><p>Cherry</p><p>Date</p>";
			load(page);
			press(KeyEvent.VK_END, 0);
			type(" typed");
			for (String[] c : cases) {
				press(KeyEvent.VK_HOME, InputEvent.CTRL_DOWN_MASK);
				// From the document start, Shift+Down then Shift+End select through the end of the
				// blockquote's line, so each format covers two blocks.
				press(KeyEvent.VK_DOWN, InputEvent.SHIFT_DOWN_MASK);
				press(KeyEvent.VK_END, InputEvent.SHIFT_DOWN_MASK);
				String before = html();
				boolean on = bean.getUIProxy().isSelected(c[0]);
				if (c[1] == null) act(c[0]);
				else act(c[0], c[1]);
				String after = html();
				boolean onAfter = bean.getUIProxy().isSelected(c[0]);
				act("UNDO");
				assertEquals(c[0], before, html());
				assertEquals(c[0], on, bean.getUIProxy().isSelected(c[0]));
				act("REDO");
				assertEquals(c[0], after, html());
				assertEquals(c[0], onAfter, bean.getUIProxy().isSelected(c[0]));
			}
			// Six format steps plus the typing make seven undo steps, hence one more UNDO than
			// there are cases.
			for (int i = 0; i <= cases.length; i++) act("UNDO");
			assertEquals(page, html());
		}});
	}

	/** In a list the other list kind converts it, the same kind again turns its items back into paragraphs. */
	@Test
	public void listActionsConvertAndRemoveAList() throws Exception {
		onEdt(new Step() { public void run() throws Exception {
			load("<ol><li>first</li><li>second</li></ol>");
			act("ORDEREDLIST");
			// ORDEREDLIST inside an ordered list turns only the caret's item back into a
			// paragraph; the rest stays a list.
			assertEquals("<p>first</p><ol><li>second</li></ol>", html());
			press(KeyEvent.VK_DOWN, 0);
			act("UNORDEREDLIST");
			act("UNORDEREDLIST");
			assertEquals("<p>first</p><p>second</p>", html());
			act("SELECTALL");
			act("ORDEREDLIST");
			act("UNORDEREDLIST");
			assertEquals("<ul><li>first</li><li>second</li></ul>", html());
			act("ORDEREDLIST");
			act("ORDEREDLIST");
			assertEquals("<p>first</p><p>second</p>", html());
			String[][] typed = { { "NUMERICORDEREDLIST", "ol type=\"1\"" }, { "LOWERALPHAORDEREDLIST", "ol type=\"a\"" },
					{ "UPPERALPHAORDEREDLIST", "ol type=\"A\"" }, { "LOWERROMANORDEREDLIST", "ol type=\"i\"" },
					{ "UPPERROMANORDEREDLIST", "ol type=\"I\"" }, { "DISCUNORDEREDLIST", "ul type=\"disc\"" },
					{ "CIRCLEUNORDEREDLIST", "ul type=\"circle\"" }, { "SQUAREUNORDEREDLIST", "ul type=\"square\"" },
					{ "ORDEREDLIST", "ol" }, { "UNORDEREDLIST", "ul" } };
			for (String[] t : typed) {
				act(t[0]);
				// The first two characters of the tag text give the closing tag name, "ol" or
				// "ul".
				assertEquals(t[0], "<" + t[1] + "><li>first</li><li>second</li></" + t[1].substring(0, 2) + ">", html());
				assertTrue(t[0], bean.getUIProxy().isSelected(t[0]));
				act(t[0]);
				assertEquals(t[0], "<p>first</p><p>second</p>", html());
			}
		}});
	}

	/** Runs the action; its modal dialog gets the value (a radio button or combo box item, or a colour's hex) and OK. */
	void answer(final String id, final String value) throws Exception {
		// The watcher must be in place before the action runs. act does not return until the modal
		// dialog closes, but Swing timer events still run on the event thread while the dialog's
		// own loop waits.
		final Timer timer = whenShown(w -> w instanceof JDialog, w -> {
			fill(w, value, false);
			// A value that closes the dialog by itself leaves no OK button to press.
			if (w.isShowing()) fill(w, "OK", true);
		});
		onEdt(new Step() { public void run() throws Exception { act(id); } });
		timer.stop();
	}

	/**
	 * With button true, only buttons whose trimmed text equals the value are clicked, and
	 * containers are searched for them. Otherwise combo boxes take the value, and a text field
	 * takes it only when it is six uppercase hex digits such as "FF0000".
	 */
	static void fill(Container c, String value, boolean button) {
		for (Component k : c.getComponents()) {
			if (k instanceof AbstractButton && value.equals(((AbstractButton) k).getText().trim())) ((AbstractButton) k).doClick();
			else if (button) { if (k instanceof Container) fill((Container) k, value, true); }
			else if (k instanceof JComboBox) ((JComboBox) k).setSelectedItem(value);
			else if (k instanceof JTextField && value.matches("[0-9A-F]{6}")) {
				((JTextField) k).setText(value);
				// The Enter press confirms the typed colour as a user would.
				k.dispatchEvent(new KeyEvent(k, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ENTER, '\n'));
			}
			else if (k instanceof Container) fill((Container) k, value, false);
		}
	}

	@Test
	public void dialogFormatActionsApplyTheChosenValue() throws Exception {
		final String[][] cases = { { "CHANGECASE", "UPPERCASE", "HELLO" },
				{ "COLOR", "FF0000", "<span style=\"color:Red\">Hello</span>" },
				{ "HIGHLIGHTTEXT", "FFFF00", "<span style=\"background-color:Yellow\">Hello</span>" },
				{ "INSERTSPAN", "note", "<span class=\"note\">Hello</span>" } };
		for (int i = 0; i < cases.length; i++) {
			onEdt(new Step() { public void run() {
				load("<p>Hello world</p>");
				press(KeyEvent.VK_RIGHT, InputEvent.SHIFT_DOWN_MASK, 5);
			}});
			// answer runs from the test thread, outside any step, because it starts its own step
			// for the action and stops its timer after it.
			answer(cases[i][0], cases[i][1]);
			assertEquals(cases[i][0], "<p>" + cases[i][2] + " world</p>", html());
		}
	}

	/** CHANGECASE over a link changes the letters and keeps the link; UNDO gives the letters back. */
	@Test
	public void changeCaseKeepsTheLinkAndUndoes() throws Exception {
		onEdt(new Step() { public void run() {
			load("<p>Go <a href=\"http://x.org/\">there</a> now</p>");
			// "Go " (3) plus "there" (5) plus " now" (4) is 12 characters, the whole paragraph.
			press(KeyEvent.VK_RIGHT, InputEvent.SHIFT_DOWN_MASK, 12);
		}});
		answer("CHANGECASE", "UPPERCASE");
		assertEquals("<p>GO <a href=\"http://x.org/\">THERE</a> NOW</p>", html());
		onEdt(new Step() { public void run() throws Exception { act("UNDO"); } });
		assertEquals("<p>Go <a href=\"http://x.org/\">there</a> now</p>", html());
	}

	/** INSERTSPAN on text already in a span takes the span off, asking nothing. */
	@Test
	public void insertSpanOnASpanRemovesIt() throws Exception {
		onEdt(new Step() { public void run() {
			load("<p><span class=\"note\">Hello</span> world</p>");
			press(KeyEvent.VK_RIGHT, InputEvent.SHIFT_DOWN_MASK, 5);
		}});
		answer("INSERTSPAN", "note");
		assertEquals("<p>Hello world</p>", html());
	}

	/** Enter in a table cell starts a paragraph inside the cell; undone and redone, the split paragraphs still take Enter. */
	@Test
	public void enterInACellAndAfterUndoRedoOfASplit() throws Exception {
		onEdt(new Step() { public void run() throws Exception {
			load("<table><tr><td>c1</td><td>c2</td></tr></table><p>Ti<b>tl</b>e</p>");
			press(KeyEvent.VK_RIGHT, 0, 1);
			press(KeyEvent.VK_ENTER, 0);
			// The first 53 characters are exactly the table; the paragraph after it is not
			// compared.
			assertEquals("<table><tr><td>c<p>1</p></td><td>c2</td></tr></table>", html().substring(0, 53));
			load("<p>Ti<b>tl</b>e</p>");
			press(KeyEvent.VK_RIGHT, 0, 3);
			press(KeyEvent.VK_ENTER, 0);
			// Right 3 puts the caret between "t" and "l" inside the bold run, and both halves keep
			// the bold.
			assertEquals("<p>Ti<b>t</b></p><p><b>l</b>e</p>", html());
			act("UNDO");
			act("REDO");
			press(KeyEvent.VK_END, 0);
			press(KeyEvent.VK_ENTER, 0);
			assertEquals("<p>Ti<b>t</b></p><p><b>l</b>e</p><p></p>", html());
		}});
	}

	/** The element ending the document deleted, pasted back (the caret after it) and the paste undone. */
	@Test
	public void deletePasteAndUndoAtTheEndOfTheDocument() throws Exception {
		onEdt(new Step() { public void run() throws Exception {
			load("<p>x</p><p>Hello <i>ab</i></p>");
			press(KeyEvent.VK_END, InputEvent.CTRL_DOWN_MASK);
			press(KeyEvent.VK_LEFT, InputEvent.SHIFT_DOWN_MASK, 2);
			act("COPY");
			press(KeyEvent.VK_DELETE, 0);
			// Deleting all of the italic text drops the empty i element too.
			assertEquals("<p>x</p><p>Hello </p>", html());
			act("PASTE");
			press(KeyEvent.VK_BACK_SPACE, 0);
			assertEquals("<p>x</p><p>Hello <i>a</i></p>", html());
			act("UNDO");
			act("UNDO");
			// The two UNDOs take back the Backspace and the paste; the delete stays done.
			assertEquals("<p>x</p><p>Hello </p>", html());
		}});
	}

	/** A style over a range that starts in a bold word and goes on after it covers the whole range, and a second one too. */
	@Test
	public void styleOverPartOfAnInlineElement() throws Exception {
		onEdt(new Step() { public void run() throws Exception {
			load("<p><b>Tit</b>le</p>");
			press(KeyEvent.VK_RIGHT, InputEvent.SHIFT_DOWN_MASK, 4);
			act("FONTTYPE", "Arial");
			// Only "Titl" was selected, so the span over "l" stops before "e".
			assertEquals("<p><span style=\"font-family:Arial\"><b>Tit</b></span><span style=\"font-family:Arial\">l</span>e</p>", html());
			act("SELECTALL");
			act("FONTSIZE", "18");
			// A style merged into an existing span is written with spaces after the colon and
			// semicolon; a fresh span has none.
			assertEquals("<p><span style=\"font-size:18pt\"><span style=\"font-family:Arial\"><b>Tit</b></span></span>"
					+ "<span style=\"font-family: Arial; font-size: 18pt\">l</span><span style=\"font-size:18pt\">e</span></p>", html());
		}});
	}

	/** Bold or italic turned off takes off b and strong, i and em, whichever the text is in. */
	@Test
	public void boldAndItalicOffRemoveEitherTag() throws Exception {
		onEdt(new Step() { public void run() throws Exception {
			load("<p><b>Hello</b> <em>world</em></p>");
			act("SELECTALL");
			act("BOLD");
			act("BOLD");
			act("ITALIC");
			act("ITALIC");
			assertEquals("<p>Hello world</p>", html());
		}});
	}

	/** The image loader switches editing off and on while it loads; a read-only (locked) bean stays read-only after. */
	@Test
	public void readOnlyHoldsThroughAnImageLoad() throws Exception {
		final String src = getClass().getResource("/icons/hr.gif").toString();
		onEdt(new Step() { public void run() {
			bean.setReadOnly(true);
			load("<p>One <img src=\"" + src + "\"> two</p>");
		}});
		// The join runs on the test thread, not the event thread, so loading can finish. Each wait
		// ends after 10 seconds, and with no such thread the loop waits for nothing.
		for (Thread t : Thread.getAllStackTraces().keySet()) if ("IMAGE LOADER".equals(t.getName())) t.join(10000);
		onEdt(new Step() { public void run() {
			String before = html();
			press(KeyEvent.VK_ENTER, 0);
			type("x");
			assertEquals(before, html());
		}});
	}
}
