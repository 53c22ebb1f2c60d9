/*
 * Lets only one dialog show at a time. open records the dialog as active, shows it, then clears
 * it. A call made while another dialog is still showing brings that dialog to the front and
 * returns, so the new dialog is never shown and its callback never runs.
 */
package com.norriria.tray.view.dialogs;

import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.function.Consumer;

import javax.swing.JDialog;

import org.springframework.stereotype.Component;

/**
 * Allows only one dialog at a time and forces it to the foreground so
 * a second request never opens a silent duplicate.
 */
@Component
public class DialogGate {

    private volatile Window active;

    public <T extends JDialog> void open(T dialog, Consumer<T> onClosed) {
        if (surfaceOpenWindow()) {
            return;
        }

        active = dialog;
        raiseWhenShown(dialog);

        // For a modal dialog, setVisible blocks until the dialog closes, so active stays set the
        // whole time it is shown. The finally block clears active even when showing throws, and in
        // that case onClosed is skipped.
        try {
            dialog.setVisible(true);
        } finally {
            active = null;
        }

        onClosed.accept(dialog);
    }

    private boolean surfaceOpenWindow() {
        var open = active;
        if (open != null && open.isShowing()) {
            raise(open);
            return true;
        }
        return false;
    }

    private void raiseWhenShown(Window window) {
        window.addWindowListener(new WindowAdapter() {
            @Override
            public void windowOpened(WindowEvent e) {
                raise(window);
            }
        });
    }

    private void raise(Window window) {
        // Briefly forcing always-on-top lifts the window above others, and resetting it afterwards
        // restores normal stacking.
        window.setAlwaysOnTop(true);
        window.toFront();
        window.requestFocus();
        window.setAlwaysOnTop(false);
    }
}
