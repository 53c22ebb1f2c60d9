/*
 * Checks that DialogGate shows one modal dialog at a time. A second open while the first shows
 * neither shows it nor calls its callback, and disposing the first calls the callback once, with
 * the first dialog.
 */
package com.norriria.tray.view.dialogs;

import static org.awaitility.Awaitility.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.EventQueue;
import java.awt.Frame;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JDialog;

import org.junit.jupiter.api.Test;

class DialogGateTest {

    @Test
    void aSecondOpenWhileADialogShowsIsDropped() throws Exception {
        DialogGate gate = new DialogGate();
        JDialog first = new JDialog((Frame) null, true);
        JDialog second = new JDialog((Frame) null, true);
        List<JDialog> closed = new CopyOnWriteArrayList<>();

        // Queued, because showing a modal dialog does not return until the dialog closes.
        EventQueue.invokeLater(() -> gate.open(first, closed::add));
        await().until(first::isShowing);
        EventQueue.invokeLater(() -> gate.open(second, closed::add));
        // Returns once the event thread has handled the second open, so the checks below see its
        // result.
        EventQueue.invokeAndWait(() -> { });

        assertFalse(second.isShowing());
        assertTrue(closed.isEmpty());
        EventQueue.invokeAndWait(first::dispose);
        await().until(() -> !closed.isEmpty());
        assertEquals(List.of(first), closed);
        // The second dialog is disposed so no window stays behind after the test.
        EventQueue.invokeAndWait(second::dispose);
    }
}
