/*
 * Accepts the object dialog: it collects the data, then sets confirmed, then disposes, so
 * confirmed is true only once the data is gathered.
 */
package com.dallator.eop.bean.custom.plugins;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ObjectDialogOkListener implements ActionListener {
	private final ObjectAction.ObjectDialog dialog;

	ObjectDialogOkListener(ObjectAction.ObjectDialog dialog) {
		this.dialog = dialog;
	}
	public void actionPerformed(ActionEvent ae) {
		dialog.collectData();
		dialog.confirmed = true;
		dialog.dispose();
	}
}
