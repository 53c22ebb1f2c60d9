/*
 * Empty event asking for a check for a newer version.
 */
package com.norriria.wmagent.model.update;

public record CheckUpdateRequestedEvent() {
}
