/*
 * Builds a three-column form: one column of labels, then one column each for the source and the
 * target. On Convert it reads the ten field values on the event thread, runs the blocking
 * conversion call on a new thread and reports the outcome back on the event thread. The button
 * stays disabled from the click until the answer arrives, so this panel runs only one conversion
 * at a time.
 */
package com.lorrilia;

import ThreadCommunication.ThreadCommunicator;

import java.awt.GridLayout;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * The converter's form: host, database name, user, password and type for the source and for the
 * target, and a Convert button that hands the ten values to convertDatabase.
 */
public class DatabaseConverterPanel extends JPanel {

    private static final String[] TYPES = { "SQLite", "MySQL", "SQLServer", "ODBC" };

    private final ThreadCommunicator threadCommunicator;
    final JTextField sourceHost = new JTextField("localhost", 15);
    final JTextField sourceName = new JTextField(15);
    final JTextField sourceUser = new JTextField(15);
    final JPasswordField sourcePassword = new JPasswordField(15);
    final JComboBox sourceType = new JComboBox(TYPES);
    final JTextField targetHost = new JTextField("localhost", 15);
    final JTextField targetName = new JTextField(15);
    final JTextField targetUser = new JTextField(15);
    final JPasswordField targetPassword = new JPasswordField(15);
    final JComboBox targetType = new JComboBox(TYPES);
    final JButton convertButton = new JButton("Convert");
    final JLabel status = new JLabel(" ");

    public DatabaseConverterPanel(ThreadCommunicator threadCommunicator) {
        this.threadCommunicator = threadCommunicator;
        // Zero rows lets the grid grow a row for every three cells, so each addRow fills exactly
        // one row and the header's blank cell keeps the labels aligned.
        setLayout(new GridLayout(0, 3, 4, 4));
        add(new JLabel(""));
        add(new JLabel("Source"));
        add(new JLabel("Target"));
        addRow("Host", sourceHost, targetHost);
        addRow("Database", sourceName, targetName);
        addRow("User", sourceUser, targetUser);
        addRow("Password", sourcePassword, targetPassword);
        addRow("Type", sourceType, targetType);
        add(convertButton);
        add(status);
        convertButton.addActionListener(e -> convert());
    }

    private void addRow(String label, java.awt.Component source, java.awt.Component target) {
        add(new JLabel(label));
        add(source);
        add(target);
    }

    private void convert() {
        // Values are read here on the event thread, in convertDatabase's parameter order: host,
        // database, user, password and type for the source, then the same five for the target.
        final Object[] values = { sourceHost.getText(), sourceName.getText(), sourceUser.getText(),
            new String(sourcePassword.getPassword()), sourceType.getSelectedItem(), targetHost.getText(),
            targetName.getText(), targetUser.getText(), new String(targetPassword.getPassword()),
            targetType.getSelectedItem() };
        convertButton.setEnabled(false);
        status.setText("Converting...");
        new Thread(() -> {
            // invokeMethod blocks until the worker answers, so it runs off the event thread; only
            // Boolean.TRUE counts as success, and a null answer from a failed or missing call
            // shows as failed.
            Object result = threadCommunicator.invokeMethod("convertDatabase", values);
            final boolean converted = Boolean.TRUE.equals(result);
            SwingUtilities.invokeLater(() -> {
                status.setText(converted ? "Conversion succeeded." : "Conversion failed.");
                convertButton.setEnabled(true);
            });
        }).start();
    }
}
