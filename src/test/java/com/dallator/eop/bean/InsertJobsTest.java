package com.dallator.eop.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.Timer;
import javax.swing.text.JTextComponent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.dallator.eop.editor.EditSession;
import com.dallator.eop.editor.document.html.DocumentNode;
import com.dallator.eop.editor.document.html.HtmlElement;

/**
 * Links and bookmarks, images, rules and special characters, custom tags and nodes, run through the bean's UIProxy
 * as a user runs them: each action's dialog is filled in and confirmed on screen while it is open.
 */
public class InsertJobsTest extends BeanFrame {

	/**
	 * Text offsets count one position per character and one per paragraph end, so "First" starts
	 * at 0, "Second" at 16, "mark" at 32 and "custom" at 48.
	 */
	static final String PAGE = "<html><head><title>T</title></head><body>\r\n<p>First para here</p>\r\n"
			+ "<p>Second <a href=\"http://x.org/\">link</a> and <a name=\"bm1\">mark</a> text</p>\r\n"
			+ "<p>Third <mytag k=\"v\">custom</mytag> end <!-- a comment --> z</p>\r\n</body></html>";

	/** What the user does in the dialog an action opens. */
	interface Answer { void fill(List<Component> parts) throws Exception; }

	/**
	 * Filled from the uncaught-exception handler and from the dialog timer; run fails the test if
	 * anything is in it.
	 */
	final List<Throwable> edtErrors = new ArrayList<Throwable>();

	@Before
	public void show() throws Exception {
		// The handler is set on the thread that runs this callback, so an exception thrown there
		// is recorded here.
		show(700, 400, () -> Thread.currentThread().setUncaughtExceptionHandler((t, e) -> edtErrors.add(e)));
	}

	@After
	public void close() throws Exception {
		onEdt(new Step() { public void run() {
			frame.dispose();
			// Clearing the handler stops it from adding a later test's errors to this test's list.
			Thread.currentThread().setUncaughtExceptionHandler(null);
		}});
	}

	void load(final String config, final String html) throws Exception {
		onEdt(new Step() { public void run() throws Exception {
			// A null config keeps the current one. The config goes in before the HTML so that the
			// page loads under it.
			if (config != null) bean.setConfig(config);
			bean.setHTMLData(html);
		}});
	}

	/** Selects from a to c (a caret at a when they are equal). */
	void select(final int a, final int c) throws Exception {
		onEdt(new Step() { public void run() {
			// This call sets the anchor at a. The next call, with false, moves only the caret to
			// c, which selects the range between them.
			bean.app.getHost().setCaretPosition(a);
			bean.app.getHost().setCaretPosition(c, false);
		}});
	}

	/** Runs the action; answer fills in and closes the modal dialog it opens (one left open fails the test). */
	void run(final String id, final Answer answer) throws Exception {
		// Windows that already exist are marked as seen, so only dialogs opened by this action are
		// answered.
		final List<Window> seen = new ArrayList<Window>(Arrays.asList(Window.getWindows()));
		// After 10 seconds, a dialog that was answered but is still showing counts as left open.
		final long until = System.currentTimeMillis() + 10000;
		final Timer timer = new Timer(100, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				for (Window w : Window.getWindows()) {
					// Skips windows that are not dialogs, dialogs that are hidden, and dialogs
					// already answered while the deadline has not passed.
					if (!(w instanceof JDialog) || !w.isShowing() || seen.contains(w) && System.currentTimeMillis() < until) continue;
					try {
						// A null answer means the action must open no dialog, so any new dialog
						// fails the test.
						if (answer == null || seen.contains(w)) throw new AssertionError("dialog left open: " + ((JDialog) w).getTitle());
						seen.add(w);
						answer.fill(parts(w, new ArrayList<Component>()));
					} catch (Throwable ex) {
						// The dialog is disposed so that the modal loop inside doAction returns
						// and the assert below reports the error, instead of the test hanging.
						edtErrors.add(ex);
						w.dispose();
					}
				}
			}
		});
		// The timer must start before doAction, because doAction blocks in the modal dialog. The
		// timer's ticks still run on the EDT inside that dialog's loop.
		timer.start();
		onEdt(new Step() { public void run() throws Exception {
			bean.getUIProxy().doAction(id, new ActionEvent(bean, ActionEvent.ACTION_PERFORMED, id));
		}});
		timer.stop();
		assertTrue(edtErrors.toString(), edtErrors.isEmpty());
	}

	/**
	 * Collects every descendant, depth first in component order. field and click index into this
	 * order.
	 */
	static List<Component> parts(Container c, List<Component> out) {
		for (Component k : c.getComponents()) {
			out.add(k);
			if (k instanceof Container) parts((Container) k, out);
		}
		return out;
	}

	/** The n-th text field of the dialog. */
	static JTextComponent field(List<Component> parts, int n) {
		for (Component c : parts) if (c instanceof JTextComponent && n-- == 0) return (JTextComponent) c;
		throw new AssertionError("no text field " + n);
	}

	static void click(List<Component> parts, String label) {
		for (Component c : parts) {
			// Only a showing button whose trimmed text equals the label is pressed, and only the
			// first such button.
			if (c instanceof AbstractButton && c.isShowing() && label.equals(((AbstractButton) c).getText().trim())) {
				((AbstractButton) c).doClick();
				return;
			}
		}
		throw new AssertionError("no button " + label);
	}

	/** Sets the value of the attribute in the dialog's attribute table. */
	static void attribute(List<Component> parts, String name, String value) {
		for (Component c : parts) {
			if (c instanceof JTable) {
				JTable t = (JTable) c;
				for (int row = 0; row < t.getRowCount(); row++) {
					// Sets column 1 of every row, in every table, whose column 0 equals the name.
					// If no row matches, nothing changes and no error is raised.
					if (name.equals(t.getValueAt(row, 0))) t.setValueAt(value, row, 1);
				}
			}
		}
	}

	/** The page as getHTMLData writes it, without its line breaks. */
	String html() throws Exception {
		final String[] out = new String[1];
		onEdt(new Step() { public void run() { out[0] = bean.getHTMLData(); } });
		// With the line breaks removed, expected markup can be written as one string.
		return out[0].replaceAll("[\r\n]+", "");
	}

	int caret() throws Exception {
		final int[] out = new int[1];
		onEdt(new Step() { public void run() { out[0] = bean.app.getViewState().getCursor(); } });
		return out[0];
	}

	@Test
	public void linksAndBookmarks() throws Exception {
		load(null, PAGE);
		select(6, 10);
		run("LINK", new Answer() { public void fill(List<Component> parts) {
			// Choosing "bm1" makes the link's href "#bm1".
			for (Component c : parts) if (c instanceof JComboBox) ((JComboBox) c).setSelectedItem("bm1"); // the page's bookmark
			click(parts, "OK");
		}});
		// The caret at 8 is inside the new link on "para".
		select(8, 8);
		run("LINKPROPERTIES", new Answer() { public void fill(List<Component> parts) {
			// Field 1 holds the target, as the assertion below shows.
			field(parts, 1).setText("_blank");
			click(parts, "OK");
		}});
		// The caret at 24 is inside "link", which carries the page's own href.
		select(24, 24);
		String linked = html();
		run("REMOVELINK", null);
		run("UNDO", null);
		assertEquals("UNDO gives back the whole link", linked, html());
		run("REMOVELINK", null);
		select(0, 5);
		run("BOOKMARK", new Answer() { public void fill(List<Component> parts) {
			field(parts, 0).setText("top");
			click(parts, "OK");
		}});
		assertTrue(html(), html().contains("<p><a name=\"top\">First</a> <a href=\"#bm1\" target=\"_blank\">para</a> here</p>"
				+ "<p>Second link and <a name=\"bm1\">mark</a> text</p>"));
		// From 20, the previous bookmark is "top" at 0. The next one after that is "bm1" at 32,
		// where REMOVEBOOKMARK then acts.
		select(20, 20);
		onEdt(new Step() { public void run() { assertTrue(bean.setCaretAfterPreviousBookmark()); } });
		assertEquals(0, caret());
		run("GOTONEXTBOOKMARK", null);
		assertEquals(32, caret());
		run("REMOVEBOOKMARK", null);
		assertTrue(html(), html().contains("<p>Second link and mark text</p>"));
	}

	/** The image after "One" in the page. */
	String image() throws Exception {
		// If there is no image right after "One", the whole page is returned, so it shows in the
		// failure message.
		return html().replaceAll(".*<p>One(<img [^>]*>) two</p>.*", "$1");
	}

	@Test
	public void images() throws Exception {
		// The image comes from the classpath so that it can actually load.
		final String src = getClass().getResource("/icons/hr.gif").toString();
		load(null, "<html><head><title>T</title></head><body><p>One two</p></body></html>");
		// The caret at 3 lies between "One" and " two".
		select(3, 3);
		run("IMAGE", new Answer() { public void fill(List<Component> parts) {
			field(parts, 0).setText(src);
			field(parts, 1).setText("rule");
			// Fields 3 and 4 are width and height, as the assertion below shows.
			field(parts, 3).setText("30");
			field(parts, 4).setText("20");
			click(parts, "OK");
		}});
		String img = image();
		assertTrue(img, img.contains(" height=\"20\"") && img.contains(" width=\"30\"") && img.contains(" alt=\"rule\" src=\"" + src + "\""));
		select(3, 3);
		run("IMAGEPROPERTIES", new Answer() { public void fill(List<Component> parts) {
			field(parts, 1).setText("wide");
			field(parts, 3).setText("90");
			click(parts, "OK");
		}});
		img = image();
		assertTrue(img, img.contains(" width=\"90\"") && img.contains(" alt=\"wide\""));
		run("RESETIMAGESIZE", null); // back to the picture's own size: no width or height left
		img = image();
		assertTrue(img, !img.contains("width") && !img.contains("height") && img.contains(" alt=\"wide\""));
		select(0, 0);
		onEdt(new Step() { public void run() { assertTrue(bean.insertImage(src)); } });
		// insertImage writes a border of 0 along with the source.
		assertTrue(html(), html().contains("<p><img border=\"0\" src=\"" + src + "\" />One<img"));
	}

	/** With the advanced dialogs off the image dialog has no tabs: its fields are taken on OK and on Delete. */
	@Test
	public void imagesInTheStandardDialog() throws Exception {
		final String src = getClass().getResource("/icons/hr.gif").toString();
		load("<config><advanceddialog enabled=\"false\"/></config>", "<html><head><title>T</title></head><body>"
				+ "<p>One<img src=\"" + src + "\" width=\"30\" alt=\"a\" /> two</p></body></html>");
		select(3, 3);
		run("IMAGEPROPERTIES", new Answer() { public void fill(List<Component> parts) {
			field(parts, 1).setText("b");
			click(parts, "OK");
		}});
		String img = image();
		assertTrue(img, img.contains(" alt=\"b\"") && img.contains(" width=\"30\""));
		select(3, 3);
		run("IMAGEPROPERTIES", new Answer() { public void fill(List<Component> parts) {
			// Delete removes the image without changing any field.
			click(parts, "Delete");
		}});
		assertTrue(html(), html().contains("<p>One two</p>"));
	}

	/** A mouse click on the character at the offset (the image loads first). */
	void clickOn(final int offset) throws Exception {
		// Waits up to 10 seconds for the image loader thread, so the click hits the laid-out
		// image.
		for (Thread t : Thread.getAllStackTraces().keySet()) if ("IMAGE LOADER".equals(t.getName())) t.join(10000);
		onEdt(new Step() { public void run() {
			bean.app.getHost().setCaretPosition(offset + 1);
			Point b = bean.app.getHost().getCaretLocation();
			bean.app.getHost().setCaretPosition(offset);
			Point a = bean.app.getHost().getCaretLocation();
			EditSession page = find(bean, EditSession.class, 0);
			// x is midway between the caret points on either side of the character; y is 3 pixels
			// above the caret's reported point.
			page.dispatchEvent(new MouseEvent(page, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON1_DOWN_MASK, (a.x + b.x) / 2, a.y - 3, 1, false, MouseEvent.BUTTON1));
			page.dispatchEvent(new MouseEvent(page, MouseEvent.MOUSE_RELEASED, 0, 0, (a.x + b.x) / 2, a.y - 3, 1, false, MouseEvent.BUTTON1));
		}});
	}

	/** An image inserted with no size is measured before it has loaded; once clicked, IMAGEPROPERTIES and IMAGE edit
	    it, as COMMENTPROPERTIES edits a clicked comment. */
	@Test
	public void clickedImageAndCommentAreEdited() throws Exception {
		final String src = getClass().getResource("/icons/hr.gif").toString();
		load(null, PAGE);
		select(3, 3);
		run("IMAGE", new Answer() { public void fill(List<Component> parts) {
			field(parts, 0).setText(src);
			field(parts, 1).setText("pic");
			click(parts, "OK");
		}});
		clickOn(3);
		run("IMAGEPROPERTIES", new Answer() { public void fill(List<Component> parts) {
			field(parts, 1).setText("props");
			click(parts, "OK");
		}});
		assertTrue(html(), html().matches(".*<p>Fir<img [^>]*alt=\"props\" src=\"" + src + "\" />st para.*"));
		clickOn(3);
		run("IMAGE", new Answer() { public void fill(List<Component> parts) {
			field(parts, 1).setText("again");
			click(parts, "OK");
		}});
		assertTrue(html(), html().matches(".*<p>Fir<img [^>]*alt=\"again\" src=\"" + src + "\" />st para.*"));
		// The image inserted at 3 takes one position, so the comment at 61 in PAGE is at 62 here.
		clickOn(62);
		run("COMMENTPROPERTIES", new Answer() { public void fill(List<Component> parts) {
			field(parts, 0).setText("changed");
			click(parts, "OK");
		}});
		assertTrue(html(), html().contains("end <!--changed--> z"));
	}

	@Test
	public void ruleAndSpecialCharacter() throws Exception {
		load(null, "<html><head><title>T</title></head><body>One<p>Two</p>Three</body></html>");
		// The caret at 3 is at the end of "One", where the rule goes.
		select(3, 3);
		run("HR", null);
		// The rule itself sits at 4, after the paragraph end.
		select(4, 4);
		run("HARDRULERPROPERTIES", new Answer() { public void fill(List<Component> parts) {
			// A width of 50 is written as "50%".
			field(parts, 0).setText("50");
			click(parts, "OK");
		}});
		select(1, 1);
		run("SPECIALCHARACTER", new Answer() { public void fill(List<Component> parts) {
			for (Component c : parts) {
				if (c instanceof JLabel && "\u00a9".equals(((JLabel) c).getText())) { // a click on the sign picks it
					c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_PRESSED, 0, 0, 1, 1, 1, false));
				}
			}
			click(parts, "Insert");
			click(parts, "Close");
		}});
		assertTrue(html(), html().contains("<body>O&copy;ne<hr width=\"50%\" /><p>Two</p>"));
		// The caret stays right after the inserted sign: O at 0, © at 1.
		assertEquals(2, caret());
		// the rule stands after the first paragraph in the document tree too, not at the body's end
		DocumentNode body = bean.app.getHost().getRootElement().firstChild().nextSibling();
		assertEquals("hr", ((HtmlElement) body.firstChild()).getTagName());
	}

	/** Custom symbols only, with none configured: the dialog offers the standard characters and inserts one. */
	@Test
	public void specialCharacterWithoutCustomSymbols() throws Exception {
		load(null, "<html><head><title>T</title></head><body><p>One</p></body></html>");
		onEdt(new Step() { public void run() { bean.setCustomSymbolsOnly(true); } });
		select(1, 1);
		run("SPECIALCHARACTER", new Answer() { public void fill(List<Component> parts) {
			for (Component c : parts) {
				if (c instanceof JLabel && "\u00a9".equals(((JLabel) c).getText())) {
					c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_PRESSED, 0, 0, 1, 1, 1, false));
				}
			}
			click(parts, "Insert");
			click(parts, "Close");
		}});
		assertTrue(html(), html().contains("<p>O&copy;ne</p>"));
	}

	@Test
	public void customTagsAndNodes() throws Exception {
		// "note" is configured as an inline custom tag; the paragraph holding it is appended to
		// PAGE.
		load("<config><customtagsentities inlinetags=\"note\"/></config>", PAGE.replace("</body>", "<p>Four <note>n</note></p></body>"));
		// The caret at 50 is inside "custom", so the dialog edits mytag's attributes.
		select(50, 50);
		run("TAGPROPERTIES", new Answer() { public void fill(List<Component> parts) {
			attribute(parts, "k", "w");
			click(parts, "OK");
		}});
		// The caret at 61 is on the comment, whose text field 0 is replaced.
		select(61, 61);
		run("COMMENTPROPERTIES", new Answer() { public void fill(List<Component> parts) {
			field(parts, 0).setText("changed");
			click(parts, "OK");
		}});
		select(6, 10);
		run("INSERTCUSTOMTAG", new Answer() { public void fill(List<Component> parts) {
			click(parts, "OK"); // the configured tag is offered
		}});
		assertTrue(html(), html().contains("<p>First <note>para</note> here</p>"));
		assertTrue(html(), html().contains("<p>Third <mytag k=\"w\">custom</mytag> end <!--changed--> z</p>"));
		select(0, 5);
		onEdt(new Step() { public void run() { assertTrue(bean.insertCustomTag("<mytag>", "</mytag>", "x=\"1\"")); } });
		assertTrue(html(), html().contains("<p><mytag x=\"1\">First</mytag> <note>"));
		select(72, 72);
		run("REMOVECUSTOMTAG", null); // a configured custom tag is a custom tag too
		assertTrue(html(), html().contains("<p>Four n</p>"));
	}

	@Test
	public void removeCustomTagIsOneUndoStep() throws Exception {
		load(null, PAGE);
		select(48, 48);
		run("REMOVECUSTOMTAG", null);
		assertTrue(html(), html().contains("<p>Third custom end"));
		run("UNDO", null);
		assertTrue(html(), html().contains("<p>Third <mytag k=\"v\">custom</mytag> end"));
	}
}
