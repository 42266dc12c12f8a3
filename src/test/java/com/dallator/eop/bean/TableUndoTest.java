package com.dallator.eop.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.util.ArrayList;

import javax.swing.JDialog;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Job 6 (undo and redo) for table edits, and job 13's row delete under a merged cell, run as a host runs them:
 * actions through the bean's UIProxy with the caret in a cell, on the page of TableFindJobsTest.
 */
public class TableUndoTest {

	/**
	 * Every undo in undoAndRedoTableEdits must give back exactly this body, so it has to match the
	 * body of the page TableFindJobsTest shows.
	 */
	static final String BODY = "<p>x</p><table border=\"1\"><tr><td>a1</td><td>b1</td></tr><tr><td>a2</td><td>b2</td></tr>"
			+ "</table><p>y</p>";

	final TableFindJobsTest page = new TableFindJobsTest();

	@Before
	public void show() throws Exception {
		page.show();
	}

	@After
	public void close() throws Exception {
		page.close();
	}

	@Test
	public void undoAndRedoTableEdits() throws Exception {
		String[] ids = { "MERGECELLRIGHT", "MERGECELLABOVE", "SPLITCELL", "INSERTROW", "INSERTTABLE", "DELETETABLE" };
		// carets and dialogButtons run parallel to ids: index i of each belongs to ids[i], and a
		// null button means that action opens no dialog.
		int[] carets = { 3, 12, 3, 9, 0, 4 };
		String[] dialogButtons = { null, null, "OK", "Insert Rows", null, null };
		for (int i = 0; i < ids.length; i++) {
			if (dialogButtons[i] != null) page.dialog(carets[i], ids[i], TableFindJobsTest.AS_IS, dialogButtons[i]);
			else page.act(carets[i], ids[i]);
			String done = page.body();
			page.act(0, "UNDO");
			assertEquals(ids[i], BODY, page.body());
			page.act(0, "REDO");
			assertEquals(ids[i], done, page.body());
			// The last undo puts BODY back, so the next action and the merge after the loop start
			// from the original table.
			page.act(0, "UNDO");
		}
		// Caret 9 lies in a2, so merging right joins a2 and b2 into one cell spanning two columns.
		page.act(9, "MERGECELLRIGHT"); // the table put back still works
		assertTrue(page.body(), page.body().contains("<tr><td colspan=\"2\">a2b2</td></tr>"));
	}

	@Test
	public void deletedRowHandsItsSpanningCellToTheNext() throws Exception {
		// Caret 3 lies in a1; merging below makes a1a2 a cell spanning two rows.
		page.act(3, "MERGECELLBELOW");
		// Deleting the row the merged cell starts in moves that cell into the next row, so a1a2
		// survives and only b1 goes.
		page.act(6, "DELETEROW");
		assertEquals("<p>x</p><table border=\"1\"><tr><td>a1a2</td><td>b2</td></tr></table><p>y</p>", page.body());
		page.act(0, "UNDO");
		assertTrue(page.body(), page.body().contains("<tr><td rowspan=\"2\">a1a2</td><td>b1</td></tr><tr><td>b2</td></tr>"));
	}

	/** TABLEPROPERTIES across its advanced tab: a width cleared on the standard tab stays cleared, and a border over
	    100 typed on the advanced tab does not keep OK from closing the dialog. */
	@Test
	public void tablePropertiesAcrossTheAdvancedTab() throws Exception {
		// The page gets a width so the test can see it cleared.
		BeanFrame.onEdt(() -> page.bean.setHTMLData(TableFindJobsTest.PAGE.replace("border=\"1\"", "border=\"1\" width=\"50%\"")));
		// Set up before TABLEPROPERTIES runs, so it catches the dialog that action opens.
		BeanFrame.whenShown(w -> w instanceof JDialog, w -> {
			try {
				// The first text field is taken as the width field of the standard tab.
				BeanFrame.find((JDialog) w, JTextField.class, 0).setText("");
				BeanFrame.find((JDialog) w, JTabbedPane.class, 0).setSelectedIndex(1);
				InsertJobsTest.attribute(InsertJobsTest.parts((JDialog) w, new ArrayList<Component>()), "border", "150");
				BeanFrame.click((JDialog) w, "OK");
			} finally {
				w.dispose(); // a dialog that OK left open
			}
		});
		page.act(3, "TABLEPROPERTIES");
		assertFalse(page.body(), page.body().contains("width"));
	}
}
