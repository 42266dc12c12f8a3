/*
 * Makes the editor's width field the first and the default focus target of the cell properties
 * dialog, whatever container is passed in. All other traversal steps keep the
 * DefaultFocusTraversalPolicy behaviour.
 */
package com.dallator.eop.bean.dialog2;

import java.awt.Component;
import java.awt.Container;
import java.awt.DefaultFocusTraversalPolicy;

class CellPropertiesFocusPolicy extends DefaultFocusTraversalPolicy {
        private final CellPropertiesEditor.CellPropertiesDialog dialog;

        CellPropertiesFocusPolicy(CellPropertiesEditor.CellPropertiesDialog paramCellPropertiesDialog)
        {
            this.dialog = paramCellPropertiesDialog;
        }

        public Component getDefaultComponent(Container container)
        {
            return this.dialog.editor.widthField;
        }

        public Component getFirstComponent(Container container)
        {
            return this.dialog.editor.widthField;
        }
}
