package com.dallator.eop.bean.colorpicker;

import java.awt.Insets;

import javax.swing.JPanel;

/**
 * A JPanel implementation that returns the padding it is given on construction.
 */
public class PaddingPanel extends JPanel {

    Insets padding = null;

    public PaddingPanel(int top, int left, int bottom, int right) {
        super();
        padding = new Insets(top, left, bottom, right);
    }

    /**
     * The same Insets instance is returned on every call.
     */
    public Insets getInsets() {
        return padding;
    }
}
