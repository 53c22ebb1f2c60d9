/*
 * Carries the direct-typing flag and keystroke delay in milliseconds.
 */
package com.norriria.wmagent.model.robot;

public record RobotTypingSettingsChangedEvent(boolean directTyping, int keystrokeDelayMillis) {
}
