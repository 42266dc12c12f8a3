/*
 * Disposes the table edit dialog when the user closes its window.
 */
package com.dallator.eop.bean.dialog2;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class TableEditWindowAdapter extends WindowAdapter {
    private final TableEditAction.TableEditDialog owner;

    TableEditWindowAdapter(final TableEditAction.TableEditDialog owner) {
        this.owner = owner;
    }

    @Override
    public void windowClosing(final WindowEvent we) {
        this.owner.dispose();
    }
}
