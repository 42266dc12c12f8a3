/*
 * Disposes the object dialog when its window is being closed, leaving data uncollected and
 * confirmed unchanged.
 */
package com.dallator.eop.bean.custom.plugins;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class ObjectDialogCloseListener extends WindowAdapter {
	private final ObjectAction.ObjectDialog dialog;

	ObjectDialogCloseListener(ObjectAction.ObjectDialog dialog) {
		this.dialog = dialog;
	}
	public void windowClosing(WindowEvent we) {
		dialog.dispose();
	}
}
