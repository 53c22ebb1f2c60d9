/*
 * A singleton bean holding the two typing options, direct typing and the delay between keystrokes
 * in milliseconds. Both fields are volatile, so a value set on one thread, such as the event
 * thread handling the Settings dialog, is seen by readers on other threads.
 */
package com.norriria.wmagent.model.robot;

import org.springframework.stereotype.Component;

/**
 * How text is typed on the device; changed from the tray's Settings dialog.
 */
@Component
public class RobotTypingSettings {

    /** Must lie inside the Settings dialog's 0..2000 ms range. */
    private static final int DEFAULT_KEYSTROKE_DELAY_MILLIS = 50;

    private volatile boolean directTyping;
    private volatile int keystrokeDelayMillis = DEFAULT_KEYSTROKE_DELAY_MILLIS;

    public boolean isDirectTyping() {
        return directTyping;
    }

    public void setDirectTyping(boolean directTyping) {
        this.directTyping = directTyping;
    }

    public int getKeystrokeDelayMillis() {
        return keystrokeDelayMillis;
    }

    /**
     * No range check is made here; any int is stored as given.
     */
    public void setKeystrokeDelayMillis(int keystrokeDelayMillis) {
        this.keystrokeDelayMillis = keystrokeDelayMillis;
    }
}
