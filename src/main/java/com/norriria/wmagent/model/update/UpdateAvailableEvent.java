/*
 * Announces that a newer version exists, carrying its version string.
 */
package com.norriria.wmagent.model.update;

public record UpdateAvailableEvent(String latestVersion) {
}
