// Stands in for Design Science's WebEQ (com.dessci.webeq.sdk.editor.BaseEditorFrame), an outside program
// that no registry serves; only what bean.custom.plugins.MathMLAction uses: the equation editor window,
// with the MathML in an EditorPanel and OK / Cancel, which end in closeEditorWindow().
package com.dessci.webeq.sdk.editor;

import com.dessci.webeq.sdk.common.ConfigurationInfo;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Panel;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Enumeration;
import java.util.Hashtable;

import webeq3.app.EditorPanel;
import webeq3.util.OptionsFile;
import webeq3.util.VersionInfo;

public abstract class BaseEditorFrame extends Frame {
	protected Component owner;
	protected boolean launchedFromApplet;
	protected ConfigurationInfo configurationInfo;
	protected EditorPanel editorPanel = new EditorPanel();
	protected BaseEditorMenu menubar = null;
	protected BaseEditorAboutBox aboutBox = null;
	protected OptionsFile options = new OptionsFile();

	/** "Completed" (OK) or "Canceled" when closeEditorWindow() is called. */
	protected String callbackInfo = "NotInitialized";
	/** WebEQ sets it while it is not ready; the stand-in always is. */
	protected boolean shouldCallNotify = false;

	// options read and written by readExportOptions / writeExportOptions
	protected Dimension initial_size = new Dimension(700, 400);
	protected Point initial_position = new Point(0, 0);
	protected int point_size = 12;
	protected String backcolor_str = "white";
	protected String forecolor_str = "black";
	protected String toolbar_label = null;
	protected String toolbar_directory = null;
	protected Hashtable customToolbars = new Hashtable();
	protected int spacebar_behavior = 0;
	protected boolean autostretchy = true;
	protected boolean autoitalics = true;
	protected boolean autofunctions = true;
	protected boolean greek_normal = false;
	protected boolean dd_doublestruck = false;
	protected boolean ruler_enabled = false;
	protected String ruler_unit = "in";
	protected int zoom_index = 2;

	private boolean optionsRead = false;

	/** key is the WebEQ licence key, which the stand-in does not need. */
	public BaseEditorFrame(Component parent, String key, ConfigurationInfo configurationInfo) {
		super(VersionInfo.getProduct());
		this.owner = parent;
		this.launchedFromApplet = parent instanceof Applet;
		this.configurationInfo = configurationInfo;
		Button ok = new Button("OK");
		Button cancel = new Button("Cancel");
		ok.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				close("Completed");
			}
		});
		cancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				close("Canceled");
			}
		});
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				close("Canceled");
			}
		});
		Panel buttons = new Panel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(ok);
		buttons.add(cancel);
		add(editorPanel, BorderLayout.CENTER);
		add(buttons, BorderLayout.SOUTH);
		setSize(initial_size);
	}

	/** Ends editing: callbackInfo says how; the subclass takes the MathML and hides the window. */
	public abstract void closeEditorWindow();

	/** Reads the options into the fields above. */
	public abstract void readExportOptions();

	void close(String how) {
		callbackInfo = how;
		closeEditorWindow();
	}

	// the subclass has put its menu bar and options file in place by the time the window is first shown
	public void addNotify() {
		if (!optionsRead) {
			optionsRead = true;
			readExportOptions();
			editorPanel.setPointSize(point_size);
			editorPanel.setZoomIndex(zoom_index);
			for (Enumeration e = customToolbars.keys(); e.hasMoreElements();) {
				String label = (String) e.nextElement();
				editorPanel.setCurrentToolbar(label, (String) customToolbars.get(label));
			}
			editorPanel.setCurrentToolbar(toolbar_label, null);
		}
		if (menubar != null && getMenuBar() == null)
			setMenuBar(menubar);
		super.addNotify();
	}
}
