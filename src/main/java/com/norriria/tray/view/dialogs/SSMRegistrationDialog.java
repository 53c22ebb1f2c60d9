/*
 * Builds a modal dialog with three labelled text fields and OK and Cancel buttons; the constructor
 * lays the window out and centres it but does not show it. The caller shows it and is blocked
 * until a button or the title bar disposes it, then reads isOkPressed and the three field texts.
 * Only the region field is prefilled, from the constructor argument.
 */
package com.norriria.tray.view.dialogs;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Modal dialog for the cloud agent's activation values: the caller is blocked until it closes,
 * then reads isOkPressed and the getters. The values are validated by the caller, not here.
 */
public class SSMRegistrationDialog extends JDialog {

    // Dialog Constants
    private static final String DIALOG_TITLE = "Activation Settings";
    /**
     * The labels appear top to bottom in this order, so components listed in layout order give the
     * code field first, then the ID, then the region.
     */
    private static final String LABEL_ACTIVATION_CODE = "Activation code:";
    private static final String LABEL_ACTIVATION_ID = "Activation ID:";
    private static final String LABEL_REGION = "Region:";
    private static final String BUTTON_OK = "OK";
    private static final String BUTTON_CANCEL = "Cancel";

    // UI Layout Constants
    private static final int PADDING = 15;
    private static final int FIELD_SPACING = 5;
    private static final int FIELD_COLUMNS = 30;

    private final JTextField activationCodeField = new JTextField(FIELD_COLUMNS);
    private final JTextField activationIdField = new JTextField(FIELD_COLUMNS);
    private final JTextField regionField;
    /**
     * Only OK sets this; Cancel and closing the window leave it false.
     */
    private boolean okPressed = false;

    public SSMRegistrationDialog(Frame parent, String defaultRegion) {
        // The third argument makes the dialog modal, so setVisible(true) does not return until the
        // dialog is disposed.
        super(parent, DIALOG_TITLE, true);
        // Built here rather than as a field initializer because it needs the defaultRegion
        // argument.
        this.regionField = new JTextField(defaultRegion, FIELD_COLUMNS);

        setLayout(new BorderLayout(10, 10));
        add(createFormPanel(), BorderLayout.CENTER);
        add(createButtonPanel(), BorderLayout.SOUTH);

        // pack sets the size first, so setLocationRelativeTo can centre the finished window over
        // the parent.
        pack();
        setLocationRelativeTo(parent);
        // Closing from the title bar disposes like Cancel.
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
    }

    public boolean isOkPressed() {
        return okPressed;
    }

    /**
     * Returns the field's text as typed, which may be empty; the text is still readable after the
     * dialog is disposed.
     */
    public String getActivationCode() {
        return activationCodeField.getText();
    }

    public String getActivationId() {
        return activationIdField.getText();
    }

    public String getRegion() {
        return regionField.getText();
    }

    private JPanel createFormPanel() {
        // Zero rows lets the grid add a row for every label and field pair added, with two
        // columns.
        JPanel panel = new JPanel(new GridLayout(0, 2, FIELD_SPACING, FIELD_SPACING));
        panel.setBorder(BorderFactory.createEmptyBorder(PADDING, PADDING, PADDING, PADDING));

        // A new row is made by adding one label and then one field here.
        panel.add(new JLabel(LABEL_ACTIVATION_CODE));
        panel.add(activationCodeField);
        panel.add(new JLabel(LABEL_ACTIVATION_ID));
        panel.add(activationIdField);
        panel.add(new JLabel(LABEL_REGION));
        panel.add(regionField);

        return panel;
    }

    private JPanel createButtonPanel() {
        JPanel panel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 10, 10));

        JButton okButton = new JButton(BUTTON_OK);
        okButton.addActionListener(e -> {
            // Set before dispose, so the flag is already true when the blocked caller resumes.
            okPressed = true;
            dispose();
        });

        JButton cancelButton = new JButton(BUTTON_CANCEL);
        // Cancel disposes without touching okPressed, so it stays false.
        cancelButton.addActionListener(e -> dispose());

        panel.add(okButton);
        panel.add(cancelButton);

        return panel;
    }
}
