/*
 * Disposes the object dialog when Enter is pressed; it ignores other keys and collects no data.
 */
package com.dallator.eop.bean.custom.plugins;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

class ObjectDialogEnterCloseListener extends KeyAdapter {
	private final ObjectAction.ObjectDialog dialog;

	ObjectDialogEnterCloseListener(ObjectAction.ObjectDialog dialog) {
		this.dialog = dialog;
	}
	public void keyPressed(KeyEvent ke) {
		if (ke.getKeyCode() == KeyEvent.VK_ENTER)
			dialog.dispose();
	}
}
