package com.dallator.eop.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Cursor;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.text.JTextComponent;

import org.junit.Before;
import org.junit.Test;

import com.dallator.eop.editor.DocumentEditor;
import com.dallator.eop.editor.EditSession;

/**
 * Jobs 13 (tables) and 14 (find and replace) as a host runs them: actions through the bean's UIProxy with the
 * caret in a cell. Modal dialogs are filled in and closed by a timer once they show.
 */
public class TableFindJobsTest extends BeanFrame {

	/** Offsets: a1 = 3, b1 = 6, a2 = 9, b2 = 12. */
	static final String PAGE = "<html><head><title>T</title></head><body><p>x</p><table border=\"1\">"
			+ "<tr><td>a1</td><td>b1</td></tr><tr><td>a2</td><td>b2</td></tr></table><p>y</p></body></html>";

	@Before
	public void show() throws Exception {
		show(700, 500, () -> bean.setHTMLData(PAGE));
	}

	/** The body as getHTMLData writes it, whitespace collapsed. */
	String body() {
		String html = bean.getHTMLData().replaceAll("\\s+", " ").replaceAll("> <", "><");
		return html.substring(html.indexOf("<body>") + 6, html.indexOf("</body>"));
	}

	void act(final int caret, final String id) throws Exception {
		onEdt(() -> {
			bean.getUIProxy().editorHost.getHost().setCaret(caret, true);
			bean.getUIProxy().doAction(id, new ActionEvent(bean, ActionEvent.ACTION_PERFORMED, id));
		});
	}

	/** Runs the action; once its modal dialog shows, fills it in and presses the button. */
	void dialog(int caret, String id, final Consumer<JDialog> fill, final String button) throws Exception {
		whenShown(w -> w instanceof JDialog, w -> {
			fill.accept((JDialog) w);
			click(w, button);
		});
		act(caret, id);
	}

	/** Types the text into the find dialog's field (its buttons wake up on the key). */
	static void type(JTextField field, String text) {
		field.setText(text);
		field.dispatchEvent(new KeyEvent(field, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_A, 'a'));
	}

	static final Consumer<JDialog> AS_IS = d -> { };

	@Test
	public void insertTableWithDefaultsAndFromTheDialog() throws Exception {
		act(0, "INSERTTABLE");
		assertTrue(body(), body().startsWith("<table border=\"1\" width=\"100%\" cellspacing=\"2\" cellpadding=\"1\">"
				+ "<tr><td></td><td></td></tr><tr><td></td><td></td></tr></table><p>x</p>"));
		for (String id : new String[] { "INSERTTABLEDIALOG", "INSERTTABLEWIZARD" }) {
			onEdt(() -> bean.setHTMLData(PAGE));
			dialog(0, id, d -> find(d, JSpinner.class, 0).setValue(3), "OK");
			assertTrue(id + body(), body().matches("<table[^>]*>(<tr><td></td><td></td></tr>){3}</table><p>x</p>.*"));
		}
	}

	@Test
	public void rowGoesAboveAndColumnRightAsChosen() throws Exception {
		dialog(3, "INSERTROW", AS_IS, "Insert Rows");
		assertTrue(body(), body().contains("<tr><td></td><td></td></tr><tr><td>a1</td>"));
		onEdt(() -> bean.setHTMLData(PAGE));
		dialog(3, "INSERTCOLUMN", d -> find(d, AbstractButton.class, 1).doClick(), "Insert Columns");
		assertTrue(body(), body().contains("<tr><td>a1</td><td></td><td>b1</td></tr><tr><td>a2</td><td></td><td>b2</td></tr>"));
	}

	@Test
	public void deleteRowColumnAndTableFromTheLastCell() throws Exception {
		final int[] events = new int[1];
		bean.addUIProxyStateListener(e -> events[0]++);
		act(12, "DELETEROW");
		assertEquals("<p>x</p><table border=\"1\"><tr><td>a1</td><td>b1</td></tr></table><p>y</p>", body());
		assertTrue("the host hears of the change", events[0] > 0);
		onEdt(() -> bean.setHTMLData(PAGE));
		act(12, "DELETECOLUMN");
		assertEquals("<p>x</p><table border=\"1\"><tr><td>a1</td></tr><tr><td>a2</td></tr></table><p>y</p>", body());
		act(4, "DELETETABLE");
		assertEquals("<p>x</p><p>y</p>", body());
	}

	@Test
	public void cellPropertiesMakeAHeaderCell() throws Exception {
		dialog(3, "CELLPROPERTIES", d -> {
			find(d, AbstractButton.class, 0).doClick(); // cell height
			find(d, JTextField.class, 0).setText("40");
			find(d, JComboBox.class, 0).setSelectedIndex(1); // pixels
			find(d, JComboBox.class, 3).setSelectedIndex(0); // header cell: on
		}, "OK");
		assertTrue(body(), body().contains("<tr><th height=\"40\">a1</th><td>b1</td></tr>"));
	}

	@Test
	public void rowColumnAndTablePropertiesReachTheirElements() throws Exception {
		onEdt(() -> bean.setHTMLData(PAGE.replace("<td>", "<td valign=\"top\">")));
		dialog(3, "ROWPROPERTIES", d -> {
			find(d, AbstractButton.class, 0).doClick();
			find(d, JTextField.class, 0).setText("20");
		}, "OK");
		dialog(3, "COLUMNPROPERTIES", d -> {
			find(d, AbstractButton.class, 0).doClick();
			find(d, JTextField.class, 0).setText("30");
		}, "OK");
		dialog(3, "TABLEPROPERTIES", d -> find(d, JTextField.class, 0).setText("77"), "OK");
		assertEquals("<p>x</p><table border=\"1\" width=\"77\"><tr height=\"20%\"><td valign=\"top\" width=\"30%\">a1</td>"
				+ "<td valign=\"top\">b1</td></tr><tr><td valign=\"top\" width=\"30%\">a2</td><td valign=\"top\">b2</td></tr>"
				+ "</table><p>y</p>", body());
	}

	@Test
	public void mergeAndSplitCells() throws Exception {
		act(3, "MERGECELLRIGHT");
		assertTrue(body(), body().contains("<tr><td colspan=\"2\">a1b1</td></tr>"));
		onEdt(() -> bean.setHTMLData(PAGE));
		act(12, "MERGECELLABOVE");
		assertTrue(body(), body().contains("<tr><td>a1</td><td rowspan=\"2\">b1b2</td></tr><tr><td>a2</td></tr>"));
		onEdt(() -> bean.setHTMLData(PAGE));
		dialog(3, "SPLITCELL", AS_IS, "OK");
		assertTrue(body(), body().contains("<tr><td>a1</td><td></td><td>b1</td></tr><tr><td colspan=\"2\">a2</td>"));
	}

	/** The paragraph after the table lies as far below a cell spanning the last rows as below a plain last row. */
	@Test
	public void tableEndsBelowACellSpanningRows() throws Exception {
		final int[] gap = new int[2];
		for (final int i : new int[] { 0, 1 }) {
			onEdt(() -> {
				if (i == 1) bean.setHTMLData(PAGE.replace("<td>b1</td>", "<td rowspan=\"2\">b1<br>b<br>b<br>b</td>").replace("<td>b2</td>", ""));
				DocumentEditor e = bean.getUIProxy().editorHost.getHost();
				e.setCaretAtBoundary(true);
				gap[i] = e.getCaretLocation().y;
				e.setCaret(12, true); // b2, or the last b of the spanning cell
				gap[i] -= e.getCaretLocation().y;
			});
		}
		assertEquals(gap[0], gap[1]);
	}

	/** A table's width in pixels is drawn at that size, and a cell's height as a row's height is. */
	@Test
	public void fixedTableWidthAndCellHeight() throws Exception {
		final int[] gap = new int[2];
		for (final int i : new int[] { 0, 1 }) {
			onEdt(() -> {
				bean.setHTMLData(PAGE.replace("<table border=\"1\">", "<table border=\"1\" width=\"400\">")
						.replace("<tr><td>a1", i == 0 ? "<tr height=\"60\"><td>a1" : "<tr><td height=\"60\">a1"));
				DocumentEditor e = bean.getUIProxy().editorHost.getHost();
				e.setCaretAtBoundary(true);
				gap[i] = e.getCaretLocation().y;
				e.setCaret(0, true);
				gap[i] -= e.getCaretLocation().y;
				e.setCaret(6, true);
				int b1 = e.getCaretLocation().x;
				e.setCaret(3, true);
				assertTrue(b1 + " " + e.getCaretLocation().x, b1 - e.getCaretLocation().x > 190); // two columns of 400
			});
		}
		assertEquals(gap[0], gap[1]);
	}

	@Test
	public void spansFollowTheRowsAndColumnsThatGo() throws Exception {
		act(3, "MERGECELLBELOW");
		act(9, "MERGECELLBELOW");
		assertEquals("<p>x</p><table border=\"1\"><tr><td>a1a2</td><td>b1b2</td></tr></table><p>y</p>", body());
		onEdt(() -> bean.setHTMLData(PAGE));
		act(3, "MERGECELLBELOW");
		act(11, "DELETEROW");
		assertEquals("<p>x</p><table border=\"1\"><tr><td>a1a2</td><td>b1</td></tr></table><p>y</p>", body());
		act(3, "UNDO");
		assertTrue(body(), body().contains("<tr><td rowspan=\"2\">a1a2</td><td>b1</td></tr><tr><td>b2</td></tr>"));
		onEdt(() -> bean.setHTMLData(PAGE));
		act(3, "MERGECELLRIGHT");
		act(12, "DELETECOLUMN");
		assertEquals("<p>x</p><table border=\"1\"><tr><td>a1b1</td></tr><tr><td>a2</td></tr></table><p>y</p>", body());
		onEdt(() -> bean.setHTMLData(PAGE));
		act(3, "MERGECELLRIGHT");
		act(3, "DELETECOLUMN"); // the column the merged cell starts in: the cell stays, one column narrower
		assertEquals("<p>x</p><table border=\"1\"><tr><td>a1b1</td></tr><tr><td>b2</td></tr></table><p>y</p>", body());
	}

	@Test
	public void spansWidenOverTheRowsAndColumnsThatCome() throws Exception {
		act(3, "MERGECELLBELOW");
		dialog(12, "INSERTROW", AS_IS, "Insert Rows");
		assertTrue(body(), body().contains("<tr><td rowspan=\"3\">a1a2</td><td>b1</td></tr><tr><td></td></tr><tr><td>b2</td></tr>"));
		act(3, "DELETEROW");
		assertTrue(body(), body().contains("<tr><td rowspan=\"2\">a1a2</td><td></td></tr><tr><td>b2</td></tr>"));
		onEdt(() -> bean.setHTMLData(PAGE));
		act(3, "MERGECELLRIGHT");
		dialog(12, "INSERTCOLUMN", AS_IS, "Insert Columns");
		assertTrue(body(), body().contains("<tr><td colspan=\"3\">a1b1</td></tr><tr><td>a2</td><td></td><td>b2</td></tr>"));
	}

	@Test
	public void mergeIsOfferedOnlyTowardsANeighbour() throws Exception {
		onEdt(() -> {
			bean.getUIProxy().editorHost.getHost().setCaret(3, true);
			UIProxy ui = bean.getUIProxy();
			assertFalse(ui.isEnabled("MERGECELLLEFT") || ui.isEnabled("MERGECELLABOVE"));
			assertTrue(ui.isEnabled("MERGECELLRIGHT") && ui.isEnabled("MERGECELLBELOW"));
		});
		act(3, "MERGECELLLEFT");
		act(3, "MERGECELLABOVE");
		assertEquals("<p>x</p><table border=\"1\"><tr><td>a1</td><td>b1</td></tr><tr><td>a2</td><td>b2</td></tr>"
				+ "</table><p>y</p>", body());
	}

	/** Beside a cell spanning more rows the merge is refused, so it is neither enabled nor listed there. */
	@Test
	public void mergeIsNotOfferedBesideACellSpanningRows() throws Exception {
		onEdt(() -> {
			bean.setHTMLData(PAGE.replace("<td>b1</td>", "<td rowspan=\"2\">b1</td>").replace("<td>b2</td>", ""));
			bean.getUIProxy().editorHost.getHost().setCaret(3, true);
			UIProxy ui = bean.getUIProxy();
			assertFalse(ui.isEnabled("MERGECELLRIGHT") || ui.getAvailableActionsInContext().contains("MERGECELLRIGHT"));
			assertTrue(ui.isEnabled("MERGECELLBELOW") && ui.getAvailableActionsInContext().contains("MERGECELLBELOW"));
			bean.getUIProxy().editorHost.getHost().setCaret(9, true); // a2: b1 starts a row above
			assertFalse(ui.isEnabled("MERGECELLRIGHT"));
		});
	}

	/** In a cell taller than its content the content sits in the middle, or at the top or bottom valign asks. */
	@Test
	public void cellContentFollowsValign() throws Exception {
		onEdt(() -> {
			bean.setHTMLData(PAGE.replace("<td>a2</td>", "<td valign=\"bottom\">a2</td>")
					.replace("<td>b2</td>", "<td>b2</td><td valign=\"top\">c</td><td>d<br>d<br>d<br>d</td>"));
			DocumentEditor e = bean.getUIProxy().editorHost.getHost();
			int[] y = new int[3];
			for (int i = 0; i < 3; i++) {
				e.setCaret(new int[] { 15, 12, 9 }[i], true); // c (top), b2 (no valign), a2 (bottom)
				y[i] = e.getCaretLocation().y;
			}
			assertTrue(y[0] + " " + y[1] + " " + y[2], y[0] < y[1] && y[1] < y[2]);
		});
	}

	@Test
	public void tableGridIsToggled() throws Exception {
		final boolean[] grid = new boolean[2];
		onEdt(() -> grid[0] = bean.getUIProxy().isSelected("SHOWTABLEGRID"));
		act(3, "SHOWTABLEGRID");
		onEdt(() -> grid[1] = bean.getUIProxy().isSelected("SHOWTABLEGRID"));
		assertTrue(grid[0] != grid[1]);
		assertEquals(String.valueOf(grid[1]), bean.getUIProxy().editorHost.getProperties().getProperty("showtablegrid"));
	}

	@Test
	public void columnBorderIsDraggedToANewWidth() throws Exception {
		onEdt(() -> {
			EditSession page = all(bean, EditSession.class, new ArrayList<EditSession>()).get(0);
			Point hit = null;
			for (int y = 0; y < 100 && hit == null; y += 2)
				for (int x = 0; x < 300 && hit == null; x++) {
					page.dispatchEvent(new MouseEvent(page, MouseEvent.MOUSE_MOVED, 0, 0, x, y, 0, false));
					if (page.getCursor().getType() == Cursor.W_RESIZE_CURSOR) hit = new Point(x, y);
				}
			page.dispatchEvent(new MouseEvent(page, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON1_DOWN_MASK, hit.x, hit.y, 1, false, MouseEvent.BUTTON1));
			page.dispatchEvent(new MouseEvent(page, MouseEvent.MOUSE_DRAGGED, 0, InputEvent.BUTTON1_DOWN_MASK, hit.x + 5, hit.y, 1, false, MouseEvent.BUTTON1));
			page.dispatchEvent(new MouseEvent(page, MouseEvent.MOUSE_RELEASED, 0, 0, hit.x + 5, hit.y, 1, false, MouseEvent.BUTTON1));
		});
		assertTrue(body(), body().matches(".*<tr><td width=\"(\\d+)\">a1</td><td width=\"\\d+\">b1</td></tr>.*"));
	}

	@Test
	public void findReplacesInTheWysiwygView() throws Exception {
		dialog(0, "FIND", d -> {
			type(find(d, JTextField.class, 0), "B");
			find(d, JTextField.class, 1).setText("Z");
			click(d, "Replace All");
		}, "Cancel");
		assertEquals("<p>x</p><table border=\"1\"><tr><td>a1</td><td>Z1</td></tr><tr><td>a2</td><td>Z2</td></tr>"
				+ "</table><p>y</p>", body());
		dialog(0, "FIND", d -> {
			type(find(d, JTextField.class, 0), "a2");
			find(d, JTextField.class, 1).setText("Q");
			click(d, "Find Next");
		}, "Cancel");
		assertEquals("a2", bean.getSelectedHTMLData().replaceAll("<[^>]*>|\\s", ""));
	}

	@Test
	public void findReplacesInTheSourceView() throws Exception {
		for (final String rich : new String[] { "true", "false" }) { // FindReplaceDialog, TextAreaFindDialog on the plain pane
			close();
			show(); // a bean per source pane configuration
			onEdt(() -> {
				bean.setConfig("<config><sourceview enabled=\"true\" readonly=\"false\" wordwrap=\"true\" syntaxhighlighting=\""
						+ rich + "\" smartindent=\"false\"/></config>");
				bean.setHTMLData(PAGE);
				if (!bean.getUIProxy().isSelected("SHOWSOURCEVIEW")) bean.getUIProxy().doAction("SHOWSOURCEVIEW", null);
			});
			dialog(0, "FIND", d -> {
				type(find(d, JTextField.class, 0), "b1");
				find(d, JTextField.class, 1).setText("Q");
				click(d, "Replace All");
			}, "Cancel");
			assertTrue(rich + bean.getHTMLData(), bean.getHTMLData().contains("<td>Q</td>"));
		}
	}

	/**
	 * In the source view, with "All" the search goes on from the text selected as the dialog opens; upwards Find Next
	 * moves on to the match above the selected one, and Replace All ends though the replacement holds the text it
	 * replaces (a guard stops the search after some seconds if it does not).
	 */
	@Test
	public void findUpwardsInTheSourceView() throws Exception {
		for (final String rich : new String[] { "true", "false" }) { // FindReplaceDialog, TextAreaFindDialog
			close();
			show();
			final JTextComponent[] pane = new JTextComponent[1];
			final String[] text = new String[1];
			onEdt(() -> {
				bean.setConfig("<config><sourceview enabled=\"true\" readonly=\"false\" wordwrap=\"true\" syntaxhighlighting=\""
						+ rich + "\" smartindent=\"false\"/></config>");
				bean.setHTMLData(PAGE);
				if (!bean.getUIProxy().isSelected("SHOWSOURCEVIEW")) bean.getUIProxy().doAction("SHOWSOURCEVIEW", null);
				pane[0] = (JTextComponent) bean.getUIProxy().editorHost.getPresentation().getViewport().getView();
				text[0] = pane[0].getText();
				pane[0].select(text[0].lastIndexOf("<td>"), text[0].lastIndexOf("<td>") + 4);
			});
			final int b2 = text[0].lastIndexOf("<td>"), a2 = text[0].lastIndexOf("<td>", b2 - 1);
			final List<Object> seen = new ArrayList<Object>();
			dialog(0, "FIND", d -> {
				try {
					find(d, JRadioButton.class, 2).doClick(); // All
					click(d, "Find Next");
					seen.add(pane[0].getSelectionStart());
					find(d, JRadioButton.class, 0).doClick(); // Up
					click(d, "Find Next");
					seen.add(pane[0].getSelectionStart());
					final JTextField field = find(d, JTextField.class, 0);
					type(field, "b1");
					find(d, JTextField.class, 1).setText("[b1]");
					Thread guard = new Thread(() -> {
						try { Thread.sleep(5000); field.setText("no such text"); } catch (InterruptedException e) { }
					});
					guard.start();
					click(d, "Replace All");
					guard.interrupt();
				} catch (RuntimeException e) {
					seen.add(e);
				}
			}, "Cancel");
			assertEquals(rich, Arrays.asList(a2, text[0].lastIndexOf("<td>", a2 - 1)), seen);
			assertTrue(rich + bean.getHTMLData(), bean.getHTMLData().contains("<td>[b1]</td>"));
		}
	}
}
