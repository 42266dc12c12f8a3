// Stands in for Design Science's WebEQ (com.dessci.webeq.sdk.editor.BaseEditorMenu), an outside program
// that no registry serves; only what bean.custom.plugins.MathMLAction uses: the editor window's menu bar.
// The integrator's make*Menu methods fill the menus; setupSubMenu wires their items by label.
package com.dessci.webeq.sdk.editor;

import java.awt.Desktop;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.MenuItem;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URI;

import webeq3.app.EditorPanel;
import webeq3.util.HelpInfo;

public class BaseEditorMenu extends MenuBar implements ActionListener {
	protected Frame owner;
	protected EditorPanel editor;
	protected Menu fileMenu = new Menu("File");
	protected Menu editMenu = new Menu("Edit");
	protected Menu toolbarMenu = new Menu("Toolbar");
	protected Menu preferenceMenu = new Menu("Preferences");
	protected Menu helpMenu = new Menu("Help");
	protected int UNDO_MENU, CUT_MENU, COPY_MENU, PASTE_MENU;
	protected String[] PREDEFINED_TOOLBAR_NAMES = new String[0];
	protected String[] PREDEFINED_TOOLBAR_LABELS = new String[0];

	public BaseEditorMenu(Frame owner, EditorPanel editor) {
		this.owner = owner;
		this.editor = editor;
	}

	public void initMenu(Font font) {
		initPredefinedToolbar();
		makeFileMenu(font);
		makeEditMenu(font);
		makeToolbarMenu(font);
		makePreferenceMenu(font);
		makeHelpMenu(font);
		add(fileMenu);
		add(editMenu);
		add(toolbarMenu);
		add(preferenceMenu);
		add(helpMenu);
	}

	protected void initPredefinedToolbar() {
	}

	public void makeFileMenu(Font font) {
	}

	public void makeEditMenu(Font font) {
	}

	public void makeHelpMenu(Font font) {
	}

	/** One item per predefined toolbar. */
	public void makeToolbarMenu(Font font) {
		for (int i = 0; i < PREDEFINED_TOOLBAR_NAMES.length; i++)
			toolbarMenu.add(new MenuItem(PREDEFINED_TOOLBAR_NAMES[i]));
		setupSubMenu(toolbarMenu, font, toolbarMenu.getItemCount());
	}

	/** The point size of the equation. */
	public void makePreferenceMenu(Font font) {
		int[] sizes = { 10, 12, 14, 18, 24 };
		for (int i = 0; i < sizes.length; i++)
			preferenceMenu.add(new MenuItem(sizes[i] + " pt"));
		setupSubMenu(preferenceMenu, font, preferenceMenu.getItemCount());
	}

	protected void setupSubMenu(Menu menu, Font font, int count) {
		for (int i = 0; i < count; i++) {
			menu.getItem(i).setFont(font);
			menu.getItem(i).addActionListener(this);
		}
	}

	public void disableUndoMenu() {
		editMenu.getItem(UNDO_MENU).setEnabled(false);
	}

	public void disableCutMenu() {
		editMenu.getItem(CUT_MENU).setEnabled(false);
	}

	public void disableCopyMenu() {
		editMenu.getItem(COPY_MENU).setEnabled(false);
	}

	public void actionPerformed(ActionEvent e) {
		String label = ((MenuItem) e.getSource()).getLabel();
		if (label.equals("New"))
			editor.setMathML("");
		else if (label.equals("Quit") && owner instanceof BaseEditorFrame)
			((BaseEditorFrame) owner).close("Canceled");
		else if (label.equals("Cut"))
			editor.getTextArea().cut();
		else if (label.equals("Copy"))
			editor.getTextArea().copy();
		else if (label.equals("Paste"))
			editor.getTextArea().paste();
		else if (label.equals("Select All"))
			editor.getTextArea().selectAll();
		else if (label.endsWith(" pt"))
			editor.setPointSize(Integer.parseInt(label.substring(0, label.length() - 3)));
		else if (label.startsWith("About") && owner instanceof BaseEditorFrame)
			((BaseEditorFrame) owner).aboutBox.setVisible(true);
		else if (label.endsWith(" Help") && HelpInfo.getHelpURL() != null) {
			try {
				Desktop.getDesktop().browse(new URI(HelpInfo.getHelpURL()));
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		for (int i = 0; i < PREDEFINED_TOOLBAR_NAMES.length; i++)
			if (label.equals(PREDEFINED_TOOLBAR_NAMES[i]))
				editor.setCurrentToolbar(PREDEFINED_TOOLBAR_LABELS[i], null);
	}
}
