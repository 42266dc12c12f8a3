/*
 * Disposes the object dialog when its cancel control fires, without collecting data or setting
 * confirmed.
 */
package com.dallator.eop.bean.custom.plugins;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ObjectDialogCancelListener implements ActionListener {
	private final ObjectAction.ObjectDialog dialog;

	ObjectDialogCancelListener(ObjectAction.ObjectDialog dialog) {
		this.dialog = dialog;
	}
	public void actionPerformed(ActionEvent ae) {
		dialog.dispose();
	}
}
