/*
 * Focus traversal policy for the table edit dialog that keeps the layout-based order but gives the
 * first focus to the width field, read through the owner's dialog reference at each call.
 */
package com.dallator.eop.bean.dialog2;

import java.awt.Component;
import java.awt.Container;

import javax.swing.LayoutFocusTraversalPolicy;

class TableEditFocusPolicy extends LayoutFocusTraversalPolicy {
    private final TableEditAction.TableEditDialog owner;

    TableEditFocusPolicy(final TableEditAction.TableEditDialog owner) {
        this.owner = owner;
    }

    // the width field receives the initial focus
    public Component getDefaultComponent(final Container aContainer) {
        return this.owner.dialog.widthField;
    }
}
