// Stands in for com.pritevex.ui.MessageBox of the outside spell-check library (not served by any registry).
package com.pritevex.ui;

import javax.swing.JOptionPane;

public class MessageBox
{
    public static void show(String title, String message) {
        JOptionPane.showMessageDialog(null, message, title, JOptionPane.INFORMATION_MESSAGE);
    }
}
