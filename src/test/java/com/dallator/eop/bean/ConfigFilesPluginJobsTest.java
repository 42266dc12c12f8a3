package com.dallator.eop.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JPopupMenu;
import javax.swing.JTabbedPane;
import javax.swing.MenuElement;
import javax.swing.text.JTextComponent;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.dallator.eop.editor.EditSession;

/** Jobs 19 (files), 20 (context menu), 21 (configuration), 22 (clean-up), 23 (plug-ins) and 24 (about box),
    as a host runs them through the bean and its UIProxy. */
public class ConfigFilesPluginJobsTest extends BeanFrame {

	static final String PAGE = "<html><head><title>T</title></head><body><p>Hello world</p></body></html>";
	static final String EXAMPLE = "/com/dallator/eop/example/";

	static String home;

	/** SAVEAS and the user preferences write ~/.eop/editor.properties: a temporary home takes it. */
	@BeforeClass
	public static void tempHome() throws Exception {
		// setProperty returns the previous home, which is kept here so it can be restored.
		home = System.setProperty("user.home", Files.createTempDirectory("eophome").toString());
	}

	@AfterClass
	public static void realHome() {
		System.setProperty("user.home", home);
	}

	@Before
	public void show() throws Exception {
		// The page loads in the same EDT turn as the frame is shown.
		show(700, 500, () -> bean.setHTMLData(PAGE));
	}

	@After
	public void close() throws Exception {
		onEdt(() -> {
			// This replaces BeanFrame.close (JUnit 4 does not run a shadowed @After). It also
			// disposes dialogs left open by a failing test.
			for (Window w : Window.getWindows()) if (w != frame) w.dispose();
			frame.dispose();
		});
	}

	void act(final String id) throws Exception {
		// The action runs through the UIProxy as a host would call it. A modal dialog it opens
		// keeps this call blocked until a whenShown timer closes it.
		onEdt(() -> bean.getUIProxy().doAction(id, new ActionEvent(bean, ActionEvent.ACTION_PERFORMED, id)));
	}

	static String resource(String name) throws Exception {
		// The resource is read as UTF-8.
		return new String(ConfigFilesPluginJobsTest.class.getResourceAsStream(name).readAllBytes(), StandardCharsets.UTF_8);
	}

	static Predicate<Window> titled(String title) {
		// Only a Dialog or Frame title can match. Other windows give null, which never equals the
		// title.
		return w -> title.equals(w instanceof java.awt.Dialog ? ((java.awt.Dialog) w).getTitle()
				: w instanceof java.awt.Frame ? ((java.awt.Frame) w).getTitle() : null);
	}

	/** Picks the file in the file chooser that shows next. */
	static void chooseFile(final File file) {
		// Only a dialog holding a JFileChooser matches. approveSelection closes it with the file
		// chosen.
		whenShown(w -> w instanceof java.awt.Dialog && !all(w, JFileChooser.class, new ArrayList<>()).isEmpty(), w -> {
			JFileChooser chooser = find(w, JFileChooser.class, 0);
			chooser.setSelectedFile(file);
			chooser.approveSelection();
		});
	}

	/** A key pressed in the WYSIWYG view. */
	void press(final int code, final int modifiers) throws Exception {
		onEdt(() -> {
			Component view = find(bean, EditSession.class, 0);
			// Only KEY_PRESSED is sent, because key bindings such as Shift-F10 act on it.
			view.dispatchEvent(new KeyEvent(view, KeyEvent.KEY_PRESSED, 0, modifiers, code, KeyEvent.CHAR_UNDEFINED));
		});
	}

	String lang(String key) {
		return bean.getLangBase().getString(key);
	}

	/** Job 19: LOAD takes a URL in its dialog, OPENFILE and SAVEAS a file in the file chooser, NEW empties the page. */
	@Test
	public void filesAreLoadedOpenedSavedAndRenewed() throws Exception {
		File dir = Files.createTempDirectory("eop").toFile();
		File a = new File(dir, "a.html"), b = new File(dir, "b.html"), c = new File(dir, "c.html");
		Files.write(a.toPath(), "<html><body><p>From a URL</p></body></html>".getBytes());
		Files.write(b.toPath(), "<html><body><p>From a file</p></body></html>".getBytes());
		// The timer has to be set before act, because LOAD's dialog is modal and act does not
		// return until it closes. LOAD's dialog carries the OPENFILE title.
		whenShown(titled(lang("OPENFILE")), w -> {
			find(w, JTextComponent.class, 0).setText(a.toURI().toString());
			click(w, lang("BTN_OK"));
		});
		act("LOAD");
		assertTrue(bean.getHTMLData(), bean.getHTMLData().contains("From a URL"));
		chooseFile(b);
		act("OPENFILE");
		assertTrue(bean.getHTMLData(), bean.getHTMLData().contains("From a file"));
		chooseFile(c);
		act("SAVEAS");
		assertTrue(new String(Files.readAllBytes(c.toPath())).contains("From a file"));
		// NEW asks for confirmation first.
		whenShown(titled(lang("NEW_DOC")), w -> click(w, lang("BTN_OK")));
		act("NEW");
		assertFalse(bean.getHTMLData(), bean.getHTMLData().contains("From a file"));
	}

	/** Job 20: Shift-F10 (CONTEXTMENU) shows the menu of the actions config; its Format > Bold item bolds the selection. */
	@Test
	public void contextMenuFromTheActionsConfigRunsItsItems() throws Exception {
		onEdt(() -> {
			bean.setActionsConfig(resource(EXAMPLE + "actions.xml"));
			// Selecting everything lets Bold cover the whole "Hello world".
			bean.getUIProxy().doAction("SELECTALL", new ActionEvent(bean, 0, "SELECTALL"));
		});
		press(KeyEvent.VK_F10, InputEvent.SHIFT_DOWN_MASK);
		onEdt(() -> {
			JPopupMenu menu = null;
			for (Window w : Window.getWindows())
				for (JPopupMenu m : all(w, JPopupMenu.class, new ArrayList<JPopupMenu>())) if (m.isShowing()) menu = m;
			List<String> items = new ArrayList<String>();
			for (MenuElement e : menu.getSubElements()) items.add(((AbstractButton) e).getText());
			// The order follows actions.xml, and index 3 is Format.
			assertEquals("[Cut, Copy, Paste, Format, Equation, Project page]", items.toString());
			JMenu format = (JMenu) menu.getSubElements()[3];
			click(format.getPopupMenu(), "Bold");
		});
		// Either b or strong counts as bold.
		assertTrue(bean.getHTMLData(), bean.getHTMLData().matches("(?s).*<(b|strong)>Hello world</(b|strong)>.*"));
	}

	/** Job 21: the example config sets the undo steps, de_DE the language, the template the page clear() gives, and
	    an actions config its actions. */
	@Test
	public void configLocaleTemplateAndActionsApply() throws Exception {
		onEdt(() -> {
			bean.setConfig(resource(EXAMPLE + "config.xml"));
			// The 50 comes from the example config.xml.
			assertEquals(50, bean.getMaxUndoRedoSteps());
			bean.setLocaleCode("de_DE");
			assertEquals("Abbrechen", lang("BTN_CANCEL"));
			bean.setTemplate("<html><head><title>Tpl</title></head><body><p>Start here</p></body></html>");
			bean.clear();
			assertTrue(bean.getHTMLData(), bean.getHTMLData().contains("<p>Start here</p>"));
			// The OBJECT plug-in class is registered here under the action id MYOBJECT.
			bean.setActionsConfig("<actions><action id=\"MYOBJECT\" type=\"PLUGINACTION\" value=\"" + OBJECT
					+ "\" elementname=\"object\"/></actions>");
			assertTrue(bean.getUIProxy().getAvailableActionsInContext().contains("MYOBJECT"));
		});
	}

	/** Job 21: config tabpaneplacement isbottom puts the bean's tabs below the page. */
	@Test
	public void tabPanePlacementPutsTheTabsAtTheBottom() throws Exception {
		onEdt(() -> {
			bean.setConfig("<config><tabpaneplacement isbottom=\"true\"/></config>");
			assertEquals(JTabbedPane.BOTTOM, find(bean, JTabbedPane.class, 0).getTabPlacement());
		});
	}

	/** Job 21: a template and a locale file given by file: URL, with no code base set, are read from there. */
	@Test
	public void templateAndLocaleFromFileUrls() throws Exception {
		File tpl = File.createTempFile("tpl", ".html"), locale = File.createTempFile("locale", ".xml");
		Files.write(tpl.toPath(), "<html><body><p>Start here</p></body></html>".getBytes());
		Files.write(locale.toPath(), resource("/com/dallator/eop/bean/locale/locale_de_DE.xml").getBytes(StandardCharsets.UTF_8));
		onEdt(() -> {
			bean.setTemplate(tpl.toURI().toString());
			bean.clear();
			assertTrue(bean.getHTMLData(), bean.getHTMLData().contains("<p>Start here</p>"));
			bean.setLocaleURL(locale.toURI().toString());
			assertEquals("Abbrechen", lang("BTN_CANCEL"));
		});
	}

	/** Job 21: user preferences are saved and loaded again; RESETUSERPREFS, once confirmed, empties them. */
	@Test
	public void userPreferencesAreSavedLoadedAndReset() throws Exception {
		onEdt(() -> {
			java.util.Properties p = new java.util.Properties();
			p.setProperty("openfile", "/tmp/x.html");
			bean.setUserPreferences(p);
			bean.saveUserPreferences();
			bean.setUserPreferences(new java.util.Properties());
			bean.loadUserPreferences();
			assertEquals("/tmp/x.html", bean.getUserPreferences().getProperty("openfile"));
		});
		// The warning dialog's button is matched by the literal "OK", not a language key.
		whenShown(titled(lang("WRN_TTL")), w -> click(w, "OK"));
		act("RESETUSERPREFS");
		onEdt(() -> {
			bean.loadUserPreferences();
			assertTrue(bean.getUserPreferences().isEmpty());
		});
	}

	/** Job 21: a config that breaks config.dtd is refused and changes nothing. */
	@Test
	public void configOutsideTheDtdIsRefused() throws Exception {
		onEdt(() -> {
			try {
				// A valid maxsteps sits next to an unknown tag. If 7 is not applied afterwards,
				// the whole config was refused, not just the bad tag.
				bean.setConfig("<config><multipleundoredo maxsteps=\"7\"/><nosuchtag/></config>");
				fail("accepted");
			} catch (Exception expected) {
			}
			assertFalse(bean.getMaxUndoRedoSteps() == 7);
		});
	}

	/** Job 21: a read-only bean takes no edit; a body-only bean gives and takes the body alone. */
	@Test
	public void readOnlyAndBodyOnly() throws Exception {
		onEdt(() -> bean.setReadOnly(true));
		act("SELECTALL");
		act("BOLD");
		onEdt(() -> {
			assertFalse(bean.getHTMLData(), bean.getHTMLData().contains("<b>"));
			bean.setReadOnly(false);
			bean.setBodyOnly(true);
			bean.setHTMLData("<p>Only a body</p>");
			// Surrounding whitespace in the output is ignored.
			assertEquals("<p>Only a body</p>", bean.getHTMLData().trim());
		});
	}

	/**
	 * The b and i elements here overlap instead of nesting.
	 */
	static final String BAD = "<html><body><p><b>bold <i>both</b> italic</i></p></body></html>";

	/** Job 22: with cleanupprocess "always" JTidy cleans a page as it loads and as it is saved; with "off" a page
	    that cannot be loaded as it stands (here one LOADed) goes to the source view as it is. */
	@Test
	public void cleanUpOnLoadAndSaveFollowsTheConfig() throws Exception {
		onEdt(() -> {
			bean.setConfig("<config><cleanupprocess cleanuponload=\"always\" cleanuponsave=\"always\"/></config>");
			bean.setHTMLData(BAD);
			assertTrue(bean.getHTMLData(), bean.getHTMLData().contains("<b>bold <i>both</i> italic</b>"));
			assertTrue(bean.getHTMLData(), bean.getHTMLData().contains("HTML Tidy"));
			bean.setConfig("<config><cleanupprocess cleanuponload=\"off\" cleanuponsave=\"off\"/></config>");
			// The source view is switched on before the LOAD, so with clean-up "off" the page is
			// shown there as it is.
			bean.setSourceView(true);
		});
		final File bad = File.createTempFile("bad", ".html");
		Files.write(bad.toPath(), BAD.getBytes());
		whenShown(titled(lang("OPENFILE")), w -> {
			find(w, JTextComponent.class, 0).setText(bad.toURI().toString());
			click(w, lang("BTN_OK"));
		});
		act("LOAD");
		assertTrue(bean.getHTMLData(), bean.getHTMLData().contains("<b>bold <i>both</b> italic</i>"));
		assertFalse(bean.getHTMLData(), bean.getHTMLData().contains("HTML Tidy"));
	}

	/** Job 22, cleanuponload "auto" (the example config's): a page loads as it is, one that cannot be loaded as it
	    stands (an end tag closing another element) is cleaned by JTidy first. */
	@Test
	public void autoCleanUpCleansOnlyAPageThatFailsToLoad() throws Exception {
		onEdt(() -> {
			bean.setConfig(resource(EXAMPLE + "config.xml"));
			bean.setHTMLData("<html><body><p><b>bold</b> <img src=\"x.png\"></p></body></html>");
			assertFalse(bean.getHTMLData(), bean.getHTMLData().contains("HTML Tidy"));
			bean.setHTMLData("<html><body><p><b>bold <i>both</b> italic</i> <img src=\"x.png\"></p></body></html>");
			// The cleaned output shows that Tidy has run: it adds an empty alt and writes img as
			// an empty element.
			assertTrue(bean.getHTMLData(), bean.getHTMLData().contains("<b>bold <i>both</i> italic</b> <img alt=\"\" src=\"x.png\" />"));
			assertTrue(bean.getHTMLData(), bean.getHTMLData().contains("HTML Tidy"));
		});
	}

	/** Jobs 16 and 22: a source edit that fails the load check is cleaned into the WYSIWYG view with cleanuponload
	    "auto"; with "off" the warning shows and the source tab stays. */
	@Test
	public void brokenSourceEditIsCleanedIntoTheWysiwygView() throws Exception {
		onEdt(() -> bean.setConfig(resource(EXAMPLE + "config.xml")));
		sourceEdit("<p>broken <b>bold <i>open");
		// With "auto", the cleaned edit leaves the bean in the WYSIWYG view.
		assertTrue(bean.getUIProxy().isSelected("SHOWWYSIWYGVIEW"));
		assertTrue(bean.getHTMLData(), bean.getHTMLData().contains("<p>broken <b>bold <i>open</i></b></p>"));
		onEdt(() -> bean.setConfig("<config><cleanupprocess cleanuponload=\"off\"/></config>"));
		final String[] warning = new String[1];
		whenShown(titled(lang("WRN_TTL")), w -> {
			warning[0] = find(w, JTextComponent.class, 0).getText();
			click(w, lang("BTN_OK"));
		});
		sourceEdit("<p>broken <b>bold <i>open");
		assertTrue(warning[0], warning[0].startsWith("<b> is not closed"));
		assertTrue(bean.getUIProxy().isSelected("SHOWSOURCEVIEW"));
	}

	/** In the source tab, the body becomes the given text; then SHOWWYSIWYGVIEW. */
	void sourceEdit(final String body) throws Exception {
		act("SHOWSOURCEVIEW");
		onEdt(() -> {
			JTextComponent text = find(find(bean, com.dallator.eop.bean.dialog.SourcePane.class, 0), JTextComponent.class, 0);
			// The (?s) flag lets .* cross newlines. The greedy match runs from the first <body> to
			// the last </body>.
			text.setText(text.getText().replaceAll("(?s)<body>.*</body>", "<body>" + body + "</body>"));
		});
		act("SHOWWYSIWYGVIEW");
	}

	/** Job 22: with no DTD base set, the clean-up drops the tags and attributes of the shipped XHTML DTD lacks. */
	@Test
	public void cleanUpDropsWhatTheDtdLacks() throws Exception {
		onEdt(() -> {
			bean.setConfig("<config><cleanupprocess cleanuponload=\"always\" dropillegaltags=\"true\" dropillegalattributes=\"true\"/></config>");
			bean.setHTMLData("<html><body><p foo=\"1\" class=\"c\">a <blink>b</blink></p></body></html>");
			// The unknown attribute foo and the blink tag go, while class and the text inside
			// blink stay.
			assertTrue(bean.getHTMLData(), bean.getHTMLData().contains("<p class=\"c\">a b</p>"));
		});
	}

	static final String OBJECT = "com.dallator.eop.bean.custom.plugins.ObjectAction";
	static final String MATHML = "com.dallator.eop.bean.custom.plugins.MathMLAction";

	/** Job 23: OBJECT puts the markup of its dialog; the MathML plug-in the equation written in the WebEQ window. */
	@Test
	public void objectAndMathMLPluginsInsertTheirMarkup() throws Exception {
		onEdt(() -> {
			bean.setConfig("<config><plugins><plugin elementname=\"math\" class=\"" + MATHML + "\"/></plugins></config>");
			bean.setActionsConfig("<actions><action id=\"MATHML\" type=\"PLUGINACTION\" value=\"" + MATHML
					+ "\" elementname=\"math\" asynchronous=\"true\"/></actions>");
			bean.setHTMLData("<html><body><p>Hello</p></body></html>");
		});
		// The object dialog is recognised by its simple class name.
		whenShown(w -> w.getClass().getSimpleName().equals("ObjectDialog"), w -> {
			find(w, JTextComponent.class, 0).setText("<object data=\"movie.swf\" type=\"video/x-flv\"></object>");
			click(w, lang("BTN_OK"));
		});
		act("OBJECT");
		assertTrue(bean.getHTMLData(), bean.getHTMLData().contains("data=\"movie.swf\""));
		onEdt(() -> bean.setCaretAtDocumentStart());
		press(KeyEvent.VK_RIGHT, InputEvent.SHIFT_DOWN_MASK); // selects the object
		whenShown(w -> w.getClass().getSimpleName().equals("ObjectDialog"), w -> {
			JTextComponent markup = find(w, JTextComponent.class, 0);
			markup.setText(markup.getText().replace("movie.swf", "film.swf"));
			click(w, lang("BTN_OK"));
		});
		act("OBJECTPROPERTIES");
		assertTrue(bean.getHTMLData(), bean.getHTMLData().contains("data=\"film.swf\""));
		assertFalse(bean.getHTMLData(), bean.getHTMLData().contains("movie.swf"));
		// The equation window is any frame other than the bean's.
		whenShown(w -> w instanceof java.awt.Frame && w != frame, w -> {
			find(w, JTextComponent.class, 0).setText("<math><mi>x</mi><mo>+</mo><mn>1</mn></math>");
			click(w, "OK");
		});
		act("MATHML");
		// This polls off the EDT for up to 30 × 100 ms = 3 s, because the action is asynchronous.
		for (int i = 0; i < 30 && !bean.getHTMLData().contains("<mi>x</mi>"); i++) Thread.sleep(100);
		assertTrue(bean.getHTMLData(), bean.getHTMLData().contains("<math><mi>x</mi><mo>+</mo><mn>1</mn></math>"));
	}

	/** Job 24: Ctrl-Alt-I (ABOUT_BEAN) shows the about box with the bean's version. */
	@Test
	public void aboutBoxShowsTheVersion() throws Exception {
		final List<String> text = new ArrayList<String>();
		whenShown(titled(lang("INFO")), w -> {
			for (javax.swing.JLabel l : all(w, javax.swing.JLabel.class, new ArrayList<javax.swing.JLabel>())) text.add(l.getText());
			click(w, "OK");
		});
		// Ctrl-Alt-I triggers ABOUT_BEAN from the WYSIWYG view.
		press(KeyEvent.VK_I, InputEvent.CTRL_DOWN_MASK | InputEvent.ALT_DOWN_MASK);
		// The version only has to appear somewhere among the label texts.
		assertTrue(text.toString(), text.toString().contains(bean.getVersion()));
	}
}
