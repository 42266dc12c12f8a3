package com.dallator.eop.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Color;
import java.awt.Component;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.beans.BeanInfo;
import java.beans.Introspector;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Hashtable;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.Before;
import org.junit.Test;

import com.dallator.eop.bean.dialog.EditorStatusBar;
import com.dallator.eop.bean.dialog.HostComponent;
import com.dallator.eop.bean.dialog2.DocStatsAction;
import com.dallator.eop.editor.EditSession;

/** The bean as a host program embeds it: shown in a frame, fed and read through its public API and UIProxy. */
public class EditorBeanApiTest extends BeanFrame {

	/**
	 * The \r before each \n is whitespace too, so norm removes every line break of this page
	 * whole.
	 */
	static final String PAGE = "<html><head><title>T</title></head><body>\r\n"
			+ "<p>Hello <b>bold</b> world</p>\r\n<p>second one</p>\r\n</body></html>";

	@Before
	public void show() throws Exception {
		show(600, 400, () -> bean.setHTMLData(PAGE));
	}

	static String norm(String html) {
		// Only whitespace touching a line break goes; spaces within a line, as in "Hello
		// <b>bold</b> world", stay.
		return html.replaceAll("\\s*\\n\\s*", "").trim();
	}

	/** Selects from anchor a to cursor c as the mouse does. */
	void select(int a, int c) {
		bean.app.getViewState().setSelectionAnchor(a);
		// The anchor is set before the cursor. An anchor after the cursor gives a backward
		// selection.
		bean.app.getViewState().setCursor(c);
	}

	void act(String id) throws Exception {
		bean.getUIProxy().doAction(id, new ActionEvent(bean, ActionEvent.ACTION_PERFORMED, id));
	}

	/** Job 1: the bean shows its WYSIWYG tab with status bar and caret, takes a page and runs an action. */
	@Test
	public void showsEditorAndRunsAnAction() throws Exception {
		onEdt(new Step() { public void run() throws Exception {
			HostComponent tabs = find(bean, HostComponent.class, 0);
			assertEquals(0, tabs.getSelectedTab());
			assertTrue(tabs.isShowing());
			assertTrue(find(tabs, EditorStatusBar.class, 0).isShowing());
			assertTrue(bean.app.getView().isShowing());
			assertTrue(norm(bean.getHTMLData()), norm(bean.getHTMLData()).contains("<p>Hello <b>bold</b> world</p>"));
			Component page = find(tabs, EditSession.class, 0);
			page.dispatchEvent(new MouseEvent(page, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON1_DOWN_MASK, 1, 1, 1, false, MouseEvent.BUTTON1));
			page.dispatchEvent(new MouseEvent(page, MouseEvent.MOUSE_RELEASED, 0, 0, 1, 1, 1, false, MouseEvent.BUTTON1));
			assertEquals("Pos 0", find(tabs, EditorStatusBar.class, 0).getText());
			select(2, 5);
			act("ITALIC");
			assertTrue(norm(bean.getHTMLData()), norm(bean.getHTMLData()).contains("<p>He<em>llo</em> <b>bold</b>"));
		}});
	}

	/** Job 2: HTML in and out: set, insert, selected, raw, plain, clear, changed flag, file, encode/decode. */
	@Test
	public void loadsAndReadsHtml() throws Exception {
		final File file = File.createTempFile("page", ".html");
		file.deleteOnExit();
		Files.write(file.toPath(), "<html><body><p>From file</p></body></html>".getBytes(StandardCharsets.UTF_8));
		onEdt(new Step() { public void run() throws Exception {
			assertFalse(bean.hasContentChanged());
			assertTrue(bean.getPlainText(), bean.getPlainText().contains("Hello bold world"));
			select(6, 6);
			bean.insertHTMLData("<i>new</i> ");
			assertTrue(bean.hasContentChanged());
			String raw = norm(bean.getRawHTMLData());
			assertTrue(raw, raw.contains("<p>Hello <i>new</i> <b>bold</b> world</p>"));
			// getRawHTMLData clears the changed flag.
			assertFalse(bean.hasContentChanged());
			// After the insert, "new " spans offsets 6 to 10, so this backward selection is
			// exactly the inserted HTML.
			select(10, 6);
			assertEquals("<i>new</i> ", bean.getSelectedHTMLData());
			assertEquals("<p>From file</p>", norm(bean.app.getHost().extractBody(bean.getFileContents(file.toURI().toString(), "UTF-8"))));
			bean.setHTMLDataFromURL(file.toURI().toString());
			assertTrue(norm(bean.getHTMLData()), norm(bean.getHTMLData()).contains("<p>From file</p>"));
			bean.insertHTMLDataFromURL(file.toURI().toString());
			// Two copies give three pieces. String.split drops trailing empty strings, so this
			// count needs text after the last copy.
			assertEquals(3, norm(bean.getHTMLData()).split("From file").length);
			assertTrue(bean.clear());
			assertFalse(norm(bean.getHTMLData()), norm(bean.getHTMLData()).contains("From file"));
			// encode escapes "<" but leaves "é" as it is; decode also reads the named entity.
			assertEquals("a &lt; b \u00e9", bean.encode("a < b \u00e9"));
			assertEquals("a < b \u00e9", bean.decode("a &lt; b &eacute;"));
		}});
	}

	/** Job 3: the element around the caret, its attributes and content, the head, caret at start and end. */
	@Test
	public void readsAndSetsElementsAndHead() throws Exception {
		onEdt(new Step() { public void run() throws Exception {
			select(1, 1);
			assertEquals("Hello <b>bold</b> world", norm(bean.getCurrentElementContent()));
			// Offsets 6 to 10 cover "bold", so the current element is the b.
			select(6, 10);
			assertEquals("bold", bean.getCurrentElement());
			Hashtable attrs = bean.getElementAttributes();
			assertEquals("b", attrs.get("name"));
			((Hashtable) attrs.get("attributes")).put("class", "k");
			bean.setElementAttributes(attrs);
			bean.setCurrentElementContent("changed");
			bean.setHeadElementContent("<title>New</title>");
			assertEquals("<title>New</title>", norm(bean.getHeadElementContent()));
			assertEquals("<html><head><title>New</title></head><body><p>Hello <b class=\"k\">changed</b> world</p>"
					+ "<p>second one</p></body></html>", norm(bean.getRawHTMLData()));
			bean.setCaretAtDocumentEnd();
			bean.insertHTMLData("!");
			bean.setCaretAtDocumentStart();
			bean.insertHTMLData("^");
			assertTrue(norm(bean.getHTMLData()), norm(bean.getHTMLData()).matches(".*<p>\\^Hello .*<p>second one!</p></body>.*"));
		}});
	}

	/** A row count above the maximum (100) gives INSERTTABLE a table of the maximum, as getNumRows says. */
	@Test
	public void insertedTableKeepsToTheMaximumRows() throws Exception {
		onEdt(new Step() { public void run() throws Exception {
			bean.setNumRows(150);
			select(0, 0);
			act("INSERTTABLE");
			assertEquals(100, bean.getNumRows());
			// Splitting on "<tr>" gives one piece more than there are rows: 101 for 100.
			assertEquals(100, norm(bean.getHTMLData()).split("<tr>").length - 1);
		}});
	}

	/** Job 18: DOCSTAT shows the page's counts (its modal dialog is read and closed from outside). */
	@Test
	public void showsStatistics() throws Exception {
		// The modal dialog keeps act from returning, so the action is queued and the test thread
		// polls for the dialog every 100 ms, up to 10 seconds.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				try { act("DOCSTAT"); } catch (Exception e) { throw new RuntimeException(e); }
			}
		});
		final String[] shown = new String[1];
		for (int i = 0; i < 100 && shown[0] == null; i++) {
			Thread.sleep(100);
			onEdt(new Step() { public void run() {
				for (Window w : Window.getWindows()) {
					if (w instanceof JDialog && w.isShowing()) {
						StringBuilder text = new StringBuilder();
						for (Component c : ((JDialog) w).getContentPane().getComponents()) {
							if (c instanceof JLabel) text.append(((JLabel) c).getText()).append('|');
						}
						shown[0] = text.toString();
						// Disposing the dialog ends its modal loop, so the queued action returns.
						w.dispose();
					}
				}
			}});
		}
		// Captions come first, then the values. "Hello bold world second one" has 5 words and 23
		// letters, 26 with its 3 spaces, in 2 paragraphs with no image.
		assertEquals("Words:|5|Characters (without spaces):|Characters (with spaces):|Paragraphs:|Images:|23|26|2|0|", shown[0]);
	}

	/** A URL that cannot be read is reported to the host and leaves the page as it was. */
	@Test
	public void unreadableUrlLeavesPage() throws Exception {
		onEdt(new Step() { public void run() {
			String before = bean.getHTMLData();
			String missing = new File("/nonexistent/page.html").toURI().toString();
			try {
				bean.setHTMLDataFromURL(missing);
				fail("set from a missing file");
			} catch (Exception expected) {
			}
			try {
				bean.insertHTMLDataFromURL(missing);
				fail("inserted a missing file");
			} catch (Exception expected) {
			}
			assertEquals(before, bean.getHTMLData());
		}});
	}

	/** In body-only mode the bean takes and gives the body's content and leaves the head alone. */
	@Test
	public void bodyOnlyModeKeepsToTheBody() throws Exception {
		onEdt(new Step() { public void run() {
			bean.setBodyOnly(true);
			bean.setHTMLData("<p>body <b>only</b></p>");
			assertEquals("<p>body <b>only</b></p>", norm(bean.getHTMLData()));
			bean.setHeadElementContent("<title>X</title>");
			// In body-only mode the head setter has no effect.
			assertEquals("", bean.getHeadElementContent());
			bean.setBodyOnly(false);
			assertEquals("<html><head><title></title></head><body><p>body <b>only</b></p></body></html>", norm(bean.getHTMLData()));
		}});
	}

	/** Job 25: a made-up licence key is refused and the bean shows the error screen instead of the editor. */
	@Test
	public void refusesMadeUpLicenceKey() throws Exception {
		onEdt(new Step() { public void run() {
			try {
				bean.setLicenseKey("<license><licensee>Someone</licensee><product>edit-on JavaBean SDK</product>"
						+ "<majorversion>4</majorversion><signature>00</signature><checksum>0</checksum></license>");
				fail("key taken");
			} catch (Exception e) {
				assertTrue(e.getMessage(), e.getMessage().startsWith("The license key is invalid."));
			}
			// A refused key leaves the bean with no child components, and it paints a light grey
			// screen instead.
			assertEquals(0, bean.getComponentCount());
			BufferedImage img = new BufferedImage(bean.getWidth(), bean.getHeight(), BufferedImage.TYPE_INT_RGB);
			bean.paint(img.getGraphics());
			assertEquals(Color.lightGray, new Color(img.getRGB(3, 3)));
		}});
	}

	/** Job 26: the bean's state goes out and comes back; its BeanInfo describes its properties, methods and events. */
	@Test
	public void persistsStateAndDescribesItself() throws Exception {
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		onEdt(new Step() { public void run() throws Exception {
			bean.setTableWidth("75%");
			bean.setMaxUndoRedoSteps(7);
			bean.setBodyOnly(true);
			bean.setWindowFaceColor(Color.pink);
			ObjectOutputStream out = new ObjectOutputStream(bytes);
			// writeExternal and readExternal carry these settings into a fresh bean.
			bean.writeExternal(out);
			out.close();
			EditorBean copy = new EditorBean();
			copy.readExternal(new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())));
			assertEquals("75%", copy.getTableWidth());
			assertEquals(7, copy.getMaxUndoRedoSteps());
			assertTrue(copy.getBodyOnly());
			assertEquals(Color.pink, copy.getWindowFaceColor());
			bean.setEditTagPropertiesDlg(DocStatsAction.class.getName());
			// The dialog factory instantiates the named class as the tag properties dialog.
			assertTrue(bean.app.getDialogFactory().showTagPropertiesDialog(new Hashtable()) instanceof DocStatsAction);
		}});
		EditorBeanBeanInfo info = new EditorBeanBeanInfo();
		// These counts change whenever a property or method is added to or taken from
		// EditorBeanBeanInfo.
		assertEquals(57, info.getPropertyDescriptors().length);
		assertEquals(27, info.getMethodDescriptors().length);
		// Introspector finds EditorBeanBeanInfo by its name, next to EditorBean.
		BeanInfo found = Introspector.getBeanInfo(EditorBean.class);
		assertEquals("uiProxyStateListener initListener", found.getEventSetDescriptors()[0].getName() + " " + found.getEventSetDescriptors()[1].getName());
	}
}
