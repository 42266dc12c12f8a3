// Stands in for Design Science's WebEQ (com.dessci.webeq.sdk.editor.BaseEditorAboutBox), an outside
// program that no registry serves; only what bean.custom.plugins.MathMLAction uses.
package com.dessci.webeq.sdk.editor;

import java.awt.Dialog;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import webeq3.util.VersionInfo;

/** The Help menu's about box: the product line, then the integrator's paintCustomText; a click closes it. */
public class BaseEditorAboutBox extends Dialog {

	public BaseEditorAboutBox(Frame owner) {
		super(owner, "About " + VersionInfo.getProduct(), true);
		setSize(360, 180);
		addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				setVisible(false);
			}
		});
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				setVisible(false);
			}
		});
	}

	public void paint(Graphics g) {
		g.setFont(new Font("Dialog", Font.BOLD, 14));
		g.drawString(VersionInfo.getProduct() + " " + VersionInfo.getVersion() + "." + VersionInfo.getRelease(), 55, 80);
		paintCustomText(g);
	}

	/** Hook for the integrator's own lines. */
	public void paintCustomText(Graphics g) {
	}
}
