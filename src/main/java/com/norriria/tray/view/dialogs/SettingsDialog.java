/*
 * Modal form that edits a direct-typing flag and a keystroke delay, and shows a device ID and a
 * version without letting the user change them. The constructor builds the form from the passed-in
 * values and sizes it. The getters read the live controls, which keep their state after dispose,
 * so results can be read once the dialog has closed. OK and Cancel both dispose the dialog, but
 * only OK sets okPressed.
 */
package com.norriria.tray.view.dialogs;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

public class SettingsDialog extends JDialog {

    // Dialog Constants
    private static final String DIALOG_TITLE = "Perfecto Agent Settings";
    private static final String LABEL_DIRECT_TYPING = "Direct typing:";
    private static final String CHECKBOX_DIRECT_TYPING = "Type text as keystrokes";
    private static final String LABEL_KEYSTROKE_DELAY = "Keystroke delay (ms):";
    private static final String LABEL_DEVICE_ID = "Device ID:";
    private static final String LABEL_VERSION = "Version:";
    private static final String BUTTON_OK = "OK";
    private static final String BUTTON_CANCEL = "Cancel";
    private static final String BUTTON_COPY = "Copy";
    private static final String NO_DEVICE_ID = "(not registered)";

    // Keystroke delay spinner bounds, in milliseconds
    private static final int DELAY_MIN = 0;
    private static final int DELAY_MAX = 2000;
    private static final int DELAY_STEP = 5;

    // UI Layout Constants
    private static final int PADDING = 15;
    private static final int FIELD_SPACING = 5;
    private static final int INDENT = 20;

    private final JCheckBox directTypingCheck;
    private final JSpinner delaySpinner;
    /**
     * Initialized at declaration so it already exists when the constructor body calls
     * setDelayRowEnabled.
     */
    private final JLabel delayLabel = new JLabel(LABEL_KEYSTROKE_DELAY);
    /**
     * Set only by the OK button. Cancel and closing through the window frame both leave it false.
     */
    private boolean okPressed = false;

    public boolean isOkPressed() {
        return okPressed;
    }

    public boolean isDirectTyping() {
        return directTypingCheck.isSelected();
    }

    /**
     * The model was built from an int, so its value is an Integer and the cast holds; the model
     * bounds keep it within 0..2000.
     */
    public int getKeystrokeDelayMillis() {
        return (Integer) delaySpinner.getValue();
    }

    public SettingsDialog(Frame parent, boolean directTyping, int keystrokeDelayMillis, String deviceId, String version) {
        super(parent, DIALOG_TITLE, true);
        this.directTypingCheck = new JCheckBox(CHECKBOX_DIRECT_TYPING, directTyping);
        // SpinnerNumberModel throws IllegalArgumentException for a starting value outside 0..2000,
        // so, for example, 2500 makes the constructor fail. The arrows move the value in steps of
        // 5.
        this.delaySpinner = new JSpinner(new SpinnerNumberModel(keystrokeDelayMillis, DELAY_MIN, DELAY_MAX, DELAY_STEP));

        // Matches the delay row to the initial checkbox state before layout. The listener on the
        // next line keeps it matched on later toggles.
        setDelayRowEnabled(directTyping);
        directTypingCheck.addActionListener(e -> setDelayRowEnabled(directTypingCheck.isSelected()));

        setLayout(new BorderLayout(10, 10));
        add(createFormPanel(deviceId, version), BorderLayout.CENTER);
        add(createButtonPanel(), BorderLayout.SOUTH);

        // pack sizes the dialog to its laid-out contents, so it must follow adding the panels and
        // come before centering over the parent.
        pack();
        setLocationRelativeTo(parent);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
    }

    private JPanel createFormPanel(String deviceId, String version) {
        JPanel panel = new JPanel(new GridBagLayout());
        panel.setBorder(BorderFactory.createEmptyBorder(PADDING, PADDING, PADDING, PADDING));

        int row = 0;
        // row++ gives the first three rows indices 0, 1 and 2, and the version row takes 3. The
        // delay row gets the extra indent, so its label sits 20 px further right.
        addRow(panel, new JLabel(LABEL_DIRECT_TYPING), directTypingCheck, row++, 0);
        addRow(panel, delayLabel, delaySpinner, row++, INDENT);
        addRow(panel, new JLabel(LABEL_DEVICE_ID), createDeviceIdComponent(deviceId), row++, 0);
        addRow(panel, new JLabel(LABEL_VERSION), new JLabel(version), row, 0);

        return panel;
    }

    private void setDelayRowEnabled(boolean enabled) {
        delayLabel.setEnabled(enabled);
        delaySpinner.setEnabled(enabled);
    }

    private JComponent createDeviceIdComponent(String deviceId) {
        // A null or whitespace-only ID shows the placeholder and disables Copy, so the copy action
        // can only run with a real ID.
        boolean hasId = deviceId != null && !deviceId.isBlank();

        JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT, FIELD_SPACING, 0));
        JLabel idLabel = new JLabel(hasId ? deviceId : NO_DEVICE_ID);

        JButton copyButton = new JButton(BUTTON_COPY);
        copyButton.setEnabled(hasId);
        copyButton.addActionListener(e -> Toolkit.getDefaultToolkit().getSystemClipboard()
                .setContents(new StringSelection(deviceId), null));

        panel.add(idLabel);
        panel.add(copyButton);
        return panel;
    }

    private void addRow(JPanel panel, JLabel label, JComponent field, int row, int leftIndent) {
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.anchor = GridBagConstraints.WEST;

        gbc.gridy = row;
        gbc.gridx = 0;
        // The left inset is 5 plus the indent, for example 25 for the delay row. Only the label
        // column gets the indent.
        gbc.insets = new Insets(FIELD_SPACING, FIELD_SPACING + leftIndent, FIELD_SPACING, FIELD_SPACING);
        panel.add(label, gbc);

        gbc.gridx = 1;
        gbc.insets = new Insets(FIELD_SPACING, FIELD_SPACING, FIELD_SPACING, FIELD_SPACING);
        // The field column fills horizontally and takes all extra width through weightx 1, while
        // labels in column 0 keep their natural size.
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1.0;
        panel.add(field, gbc);
    }

    private JPanel createButtonPanel() {
        JPanel panel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 10, 10));

        JButton okButton = new JButton(BUTTON_OK);
        okButton.addActionListener(e -> {
            okPressed = true;
            dispose();
        });

        JButton cancelButton = new JButton(BUTTON_CANCEL);
        cancelButton.addActionListener(e -> dispose());

        panel.add(okButton);
        panel.add(cancelButton);

        return panel;
    }
}
