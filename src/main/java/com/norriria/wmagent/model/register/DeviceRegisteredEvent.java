/*
 * Carries the device ID of a completed registration inside DeviceConfig.
 */
package com.norriria.wmagent.model.register;

/**
 * Published by the part of the agent that completes device registration.
 */
public record DeviceRegisteredEvent(DeviceConfig config) {

    public record DeviceConfig(String deviceId) {
    }
}
