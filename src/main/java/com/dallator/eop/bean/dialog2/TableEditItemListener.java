/*
 * Enables the caption field, its alignment label and its alignment combo when the watched item
 * becomes selected, and disables all three for any other state change.
 */
package com.dallator.eop.bean.dialog2;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class TableEditItemListener implements ItemListener {
    private final TableEditAction.TableEditDialog owner;

    TableEditItemListener(final TableEditAction.TableEditDialog owner) {
        this.owner = owner;
    }

    public void itemStateChanged(final ItemEvent e) {
        if (e.getStateChange() == ItemEvent.SELECTED) {
            this.owner.dialog.captionField.setEnabled(true);
            this.owner.dialog.captionAlignLabel.setEnabled(true);
            this.owner.dialog.captionAlignCombo.setEnabled(true);
        }
        else {
            this.owner.dialog.captionAlignLabel.setEnabled(false);
            this.owner.dialog.captionField.setEnabled(false);
            this.owner.dialog.captionAlignCombo.setEnabled(false);
        }
    }
}
