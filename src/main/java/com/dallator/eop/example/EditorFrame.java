/*
 * Shows an HTML file in an EditorBean inside a Swing window, after applying optional config and
 * actions files, all read as UTF-8 from the command-line arguments. A bar lets the user run any
 * UIProxy action by id, with or without a value, and closing the window prints the bean's HTML to
 * standard output. The whole UI is built on the event thread.
 */
package com.dallator.eop.example;

import com.dallator.eop.bean.EditorBean;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * A host program for the bean:
 * <pre>EditorFrame page.html [config.xml [actions.xml]]</pre>
 * shows the page in an EditorBean, runs any action id (with an optional value) through the bean's UIProxy
 * and prints the HTML on close.
 */
public class EditorFrame {

    static String read(String file) throws Exception {
        return new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8);
    }

    public static void main(final String[] args) throws Exception {
        // invokeAndWait builds the UI on the event thread; if show throws, for example on a
        // missing file, the trace is printed and the process exits with status 1.
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                try {
                    show(args);
                } catch (Exception e) {
                    e.printStackTrace();
                    System.exit(1);
                }
            }
        });
    }

    static void show(String[] args) throws Exception {
        final EditorBean bean = new EditorBean();
        final JFrame frame = new JFrame("EditorBean " + (args.length > 0 ? args[0] : ""));
        frame.getContentPane().add(bean, BorderLayout.CENTER);
        frame.setSize(800, 600);
        frame.setVisible(true);
        // Config and actions are set before the HTML; arguments after the third are ignored.
        if (args.length > 1) bean.setConfig(read(args[1]));
        if (args.length > 2) bean.setActionsConfig(read(args[2]));
        if (args.length > 0) bean.setHTMLData(read(args[0]));

        // Editable, so an id missing from the listed actions can still be typed.
        final JComboBox actions = new JComboBox(bean.getUIProxy().getAvailableActionsInContext());
        actions.setEditable(true);
        final JTextField value = new JTextField(12);
        JButton run = new JButton("Run");
        run.addActionListener(e -> {
            String id = String.valueOf(actions.getSelectedItem()).trim();
            ActionEvent event = new ActionEvent(bean, ActionEvent.ACTION_PERFORMED, id);
            try {
                // An empty value field selects the call without a value; exceptions from the
                // action are only printed.
                if (value.getText().length() == 0) bean.getUIProxy().doAction(id, event);
                else bean.getUIProxy().doAction(id, value.getText(), event);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        });
        JPanel bar = new JPanel();
        bar.add(actions);
        bar.add(value);
        bar.add(run);
        frame.getContentPane().add(bar, BorderLayout.NORTH);
        frame.getRootPane().setDefaultButton(run);
        // Closing goes only through the listener, which prints the HTML and then exits with status
        // 0.
        frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        frame.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                System.out.println(bean.getHTMLData());
                System.exit(0);
            }
        });
        // Needed because the bar is added after the frame is already visible.
        frame.validate();
    }
}
