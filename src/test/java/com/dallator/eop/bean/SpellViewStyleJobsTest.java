package com.dallator.eop.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Vector;
import java.util.function.Consumer;

import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JTextArea;
import javax.swing.JTree;
import javax.swing.text.JTextComponent;

import org.junit.Before;
import org.junit.Test;

import com.dallator.eop.bean.colorpicker.MessageDialog;
import com.dallator.eop.bean.dialog.SourcePane;
import com.dallator.eop.bean.dialog2.SpellCheckDialog;
import com.dallator.eop.editor.EditorComponent;

/**
 * Jobs 15 (spelling), 16 (views) and 17 (style sheets) as a host runs them: through the bean's API and its
 * UIProxy. Modal dialogs are driven by a timer once they show.
 */
public class SpellViewStyleJobsTest extends BeanFrame {

	/**
	 * "Helo" is the misspelling the tests look for, and the red rule is the one the style sheet
	 * tests replace.
	 */
	static final String PAGE = "<html><head><title>T</title><style type=\"text/css\">p { color: red; }</style></head>"
			+ "<body><p>Helo world</p></body></html>";

	/** The bean in a frame with the shipped en_US checker (config's spellingchecker) and a second one, "own". */
	@Before
	public void show() throws Exception {
		// The "own" checker's word list knows "Helo", so switching to it clears the mark.
		File words = File.createTempFile("words", ".txt"), props = File.createTempFile("own", ".properties");
		Files.write(words.toPath(), "Helo\nworld\n".getBytes());
		Files.write(props.toPath(), ("wordlists=" + words.toURI()).getBytes());
		words.deleteOnExit();
		props.deleteOnExit();
		// UIProxy applies a context-menu suggestion only with multipleundoredo enabled (context isBusy)
		final String config = "<config><multipleundoredo enabled=\"true\" maxsteps=\"20\"/>"
				+ "<sourceview enabled=\"true\" readonly=\"false\" wordwrap=\"true\" syntaxhighlighting=\"false\" smartindent=\"false\"/>"
				+ "<spellingcheckers autospellchecksuggestion=\"5\">"
				+ "<spellingchecker name=\"en_US\" properties=\"en_US.properties\" default=\"true\"/><spellingchecker name=\"own\" properties=\"" + props.toURI() + "\" default=\"false\"/>"
				+ "</spellingcheckers></config>";
		// The config goes in before the page so that it loads with those checkers and views.
		show(700, 500, () -> {
			bean.setConfig(config);
			bean.setHTMLData(PAGE);
		});
	}

	void act(final String id, final String value) throws Exception {
		onEdt(() -> {
			ActionEvent e = new ActionEvent(bean, ActionEvent.ACTION_PERFORMED, id);
			// A non-null value goes to the doAction overload that carries it, as a picked
			// suggestion does.
			if (value == null) bean.getUIProxy().doAction(id, e);
			else bean.getUIProxy().doAction(id, value, e);
		});
	}

	/**
	 * Trailing dots are dropped, so a label such as "Open..." matches a button or title as "Open".
	 */
	String lang(String key) { return bean.getLangBase().getString(key).replaceAll("\\.+$", ""); }

	/** Once a dialog of the class, or with the title, shows, runs the step on it (the dialog is modal). */
	static void whenShown(final String classOrTitle, final Consumer<JDialog> step) {
		// Matches a dialog by its simple class name or by its exact title.
		whenShown(w -> w instanceof JDialog && (w.getClass().getSimpleName().equals(classOrTitle)
				|| ((JDialog) w).getTitle().equals(classOrTitle)), w -> step.accept((JDialog) w));
	}

	/** The misspelled word at the caret, once the background check has marked it (null if it stays unmarked). */
	Point failedWord() throws Exception {
		final Point[] p = new Point[1];
		// Polls up to 30 times at 100 ms, about 3 seconds, for the background check.
		for (int i = 0; i < 30 && p[0] == null; i++) {
			Thread.sleep(100);
			onEdt(() -> p[0] = bean.getFailedWordPos());
		}
		return p[0];
	}

	/** Job 15: AUTOSPELLCHECK marks "Helo"; the bean reports it and its suggestions; the context menu's pick mends it. */
	@Test
	public void autoSpellCheckMarksAndMendsAWord() throws Exception {
		act("AUTOSPELLCHECK", null);
		assertTrue(bean.getUIProxy().isSelected("AUTOSPELLCHECK"));
		onEdt(() -> bean.setCaretAtDocumentStart());
		assertEquals(4, failedWord().y);
		final Vector[] s = new Vector[1];
		onEdt(() -> s[0] = bean.getSuggestionWords(5));
		assertTrue(s[0].toString(), s[0].contains("Hello"));
		act("AUTOSPELLCHECKSUGGESTION", "Hello");
		assertTrue(bean.getHTMLData(), bean.getHTMLData().contains("Hello world"));
	}

	/** Job 15: the SPELLCHECK dialog stops at "Helo", changes it to the chosen suggestion and reports the end. */
	@Test
	public void spellCheckDialogChangesAWord() throws Exception {
		whenShown(SpellCheckDialog.class.getSimpleName(), d -> {
			assertEquals("Helo", find(d, JTextComponent.class, 0).getText());
			// Registered before the click that ends the check, so the end message is dismissed
			// rather than blocking.
			whenShown(MessageDialog.class.getSimpleName(), done -> done.dispose());
			find(d, JList.class, 0).setSelectedValue("Hello", false);
			click(d, lang("CHG"));
		});
		act("SPELLCHECK", null);
		assertTrue(bean.getHTMLData(), bean.getHTMLData().contains("Hello world"));
	}

	/** Switching the active checker checks the page again with the other word list, which knows "Helo". */
	@Test
	public void activeSpellCheckerChecksWithItsOwnWordList() throws Exception {
		assertEquals("en_US", bean.getActiveSpellChecker());
		onEdt(() -> {
			bean.setRealTimeSpellingEnabled(true);
			bean.setCaretAtDocumentStart();
		});
		assertNotNull(failedWord());
		onEdt(() -> bean.setActiveSpellChecker("own"));
		assertEquals("own", bean.getActiveSpellChecker());
		// Gives the recheck with the new word list time to run before the polling starts.
		Thread.sleep(500);
		assertNull(failedWord());
	}

	/** The WYSIWYG view as painted. */
	int[] pixels() throws Exception {
		// Same size as the frame shown in show, so the whole view is compared.
		final BufferedImage image = new BufferedImage(700, 500, BufferedImage.TYPE_INT_RGB);
		onEdt(() -> find(bean, EditorComponent.class, 0).paint(image.getGraphics()));
		return image.getRGB(0, 0, 700, 500, null, 0, 700);
	}

	/** Job 16: the source view shows the HTML, an edit there reaches the WYSIWYG view, word wrap switches; all chars are drawn. */
	@Test
	public void sourceViewEditsReachTheWysiwygView() throws Exception {
		act("SHOWSOURCEVIEW", null);
		assertTrue(bean.getUIProxy().isSelected("SHOWSOURCEVIEW"));
		onEdt(() -> {
			JTextComponent text = find(find(bean, SourcePane.class, 0), JTextComponent.class, 0);
			assertTrue(text.getText(), text.getText().contains("Helo world"));
			text.setText(text.getText().replace("Helo", "Hi"));
		});
		act("SHOWWYSIWYGVIEW", null);
		assertTrue(bean.getUIProxy().isSelected("SHOWWYSIWYGVIEW"));
		onEdt(() -> {
			assertTrue(find(bean, JTextArea.class, 0).getLineWrap());
			bean.setSourceViewWordWrap(false);
			assertFalse(find(bean, JTextArea.class, 0).getLineWrap());
		});
		assertTrue(bean.getHTMLData(), bean.getHTMLData().contains("Hi world"));
		int[] plain = pixels();
		act("SHOWNALLCHAR", null);
		assertTrue(bean.getUIProxy().isSelected("SHOWNALLCHAR"));
		assertFalse("spaces and paragraph ends are drawn", Arrays.equals(plain, pixels()));
		act("SHOWWYSIWYGAREAONLY", null);
		assertTrue(bean.getShowWYSIWYGAreaOnly());
	}

	/** Job 16: TREEVIEW shows the element tree; Enter on a node selects that element in the page. */
	@Test
	public void treeViewGoesToTheChosenElement() throws Exception {
		whenShown(lang("TREEDLGTITLE"), d -> {
			JTree tree = find(d, JTree.class, 0);
			tree.expandRow(0);
			// After the root is expanded, its last row is expanded and selected.
			tree.expandRow(tree.getRowCount() - 1);
			tree.setSelectionRow(tree.getRowCount() - 1);
			d.dispatchEvent(new KeyEvent(d, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ENTER, '\n'));
		});
		act("TREEVIEW", null);
		assertTrue(bean.getSelectedHTMLData(), bean.getSelectedHTMLData().contains("Helo world"));
	}

	/** Job 17: STYLESHEETPROPERTIES lists the page's rules; a rule edited in the dialog replaces the old one. */
	@Test
	public void styleSheetDialogEditsARule() throws Exception {
		whenShown(lang("STYLESHEETPROPERTIES"), d -> {
			find(d, JList.class, 0).setSelectedValue("p", false);
			// Registered before the click opens the modal edit dialog, which would otherwise block
			// this step.
			whenShown(lang("MODIFY_ATTRIB"), edit -> {
				// Text field 1 holds the rule's declarations.
				find(edit, JTextComponent.class, 1).setText("font-style: italic");
				click(edit, lang("BTN_OK"));
			});
			click(d, lang("MODIFY_ATTRIB"));
			click(d, lang("BTN_OK"));
		});
		act("STYLESHEETPROPERTIES", null);
		// The sheet is written back with two spaces before the closing brace.
		assertTrue(bean.getHTMLData(), bean.getHTMLData().contains("p { font-style: italic;  }") && !bean.getHTMLData().contains("red"));
	}

	/** setStyleSheet replaces the page's style sheet, addStyleSheet adds to it (its class is offered), cleanStyleSheet removes it only. */
	@Test
	public void styleSheetsAreSetAddedAndCleaned() throws Exception {
		final File a = File.createTempFile("set", ".css"), b = File.createTempFile("add", ".css");
		Files.write(a.toPath(), "h1 { color: green; }".getBytes());
		Files.write(b.toPath(), "*.note { font-style: italic; }".getBytes());
		a.deleteOnExit();
		b.deleteOnExit();
		onEdt(() -> {
			bean.setStyleSheet(a.toURI().toString());
			// a sheet that cannot be read throws and leaves the current one
			try { bean.setStyleSheet("file:/no/such.css"); fail(); } catch (IllegalStateException e) { }
			// Still the first sheet, written back with two spaces before the closing brace.
			assertEquals("h1 { color: green;  }", bean.getStyleSheet().trim());
			bean.addStyleSheet(b.toURI().toString());
			assertEquals("[*.note]", bean.getCurrentClasses().toString());
			assertTrue(bean.getHTMLData(), bean.getHTMLData().contains("h1 { color: green;  }\r\n*.note { font-style: italic;  }"));
			bean.cleanStyleSheet();
			assertFalse(bean.getHTMLData(), bean.getHTMLData().contains("<style"));
			assertTrue(bean.getHTMLData(), bean.getHTMLData().contains("<p>Helo world</p>"));
		});
	}
}
