/*
 * Holds the fixed status strings for the startup splash: progress steps, the ready message and the
 * agent-install failure message.
 */
package com.norriria.tray.view.splash;

public final class SplashScreenText {
    public static final String STATUS_STARTING = "Launching Perfecto Agent";
    public static final String STATUS_VERIFY_AGENT = "Verifying installed agent";
    public static final String FAILED_TO_ENSURE_AGENT_IS_INSTALLED = "Failed to ensure agent is installed";
    public static final String STATUS_CONNECTING = "Establishing cloud connection";
    public static final String STATUS_READY = "Perfecto Agent is ready";
}
