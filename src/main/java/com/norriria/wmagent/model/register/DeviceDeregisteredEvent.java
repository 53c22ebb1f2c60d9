package com.norriria.wmagent.model.register;

/**
 * Published when a new registration starts, so the previous device ID no longer applies.
 */
public record DeviceDeregisteredEvent() {
}
