/*
 * Holds the fixed strings that the tray view and tray service put on menu items, tooltips and
 * balloon notifications. Some are prefixes that callers finish by appending a device ID or
 * version, and the status and tooltip pairs are picked from the connection flag and whether a
 * device is registered.
 */
package com.norriria.tray.view;

/**
 * Centralized text constants for TrayView UI elements.
 * Contains menu labels, tooltips, error messages, and notification text.
 */
public final class TrayViewText {

    //
    // Menu Item Labels
    //

    public static final String MENU_STATUS_DISCONNECTED = "Status: Disconnected";
    /**
     * Shown only when connected and a device is registered; connected without a registered device
     * shows the registering label instead.
     */
    public static final String MENU_STATUS_CONNECTED = "Status: Connected";
    /**
     * The item names the action to take, so a disconnected tray shows this label and a connected
     * one shows the disconnect label.
     */
    public static final String MENU_CONNECT = "Connect";
    public static final String MENU_DISCONNECT = "Disconnect";
    public static final String MENU_ACTIVATION_SETTINGS = "Activation Settings...";
    public static final String MENU_QUIT = "Quit Perfecto Agent";
    /**
     * The only item in the startup menu, and disabled; the main menu replaces it once auto-connect
     * finishes.
     */
    public static final String MENU_LOADING = "Loading...";
    public static final String MENU_SETTINGS = "Settings...";

    //
    // Tooltips
    //

    public static final String TOOLTIP_CONNECTED = "Perfecto Agent - Connected";
    public static final String TOOLTIP_DISCONNECTED = "Perfecto Agent - Disconnected";
    /**
     * Shown again while a connect or disconnect runs, because that path sets the icon back to its
     * unknown state.
     */
    public static final String TOOLTIP_INITIAL = "Perfecto Agent - Starting...";

    //
    // Error Messages
    //

    public static final String ERROR_CONNECTION_FAILED = "Failed to connect";
    /**
     * Reported when a disconnect fails as well as when a connect fails.
     */
    public static final String ERROR_SSM_REGISTRATION_FAILED = "Failed to register Agent. Check logs for details.";

    //
    // Status Messages
    //

    public static final String MENU_STATUS_REGISTERING = "Status: Completing registration...";
    public static final String TOOLTIP_REGISTERING = "Perfecto Agent - Waiting for device ID";

    //
    // Notifications
    //

    public static final String NOTIFICATION_WAITING_TITLE = "Perfecto Agent";
    public static final String NOTIFICATION_WAITING_MESSAGE = "Connected. Waiting for your device ID - please wait while registration completes.";
    public static final String NOTIFICATION_REGISTERED_TITLE = "Perfecto Agent Ready";
    public static final String NOTIFICATION_REGISTERED_MESSAGE = "Registration complete - your device is registered and ready.";
    public static final String NOTIFICATION_TITLE = "Perfecto Agent";
    public static final String NOTIFICATION_SSM_REGISTERED = "Cloud agent registered and started successfully";
    public static final String NOTIFICATION_SSM_REGISTRATION_TITLE = "Cloud Agent Registration";

    public static final String NOTIFICATION_READY_TITLE = "Perfecto Agent";
    public static final String NOTIFICATION_READY_MESSAGE = "Perfecto Agent has launched. Click the tray icon to view the menu.";

    //
    // Device ID
    //

    public static final String MENU_COPY_DEVICE_ID = "Copy Device ID: ";
    public static final String NOTIFICATION_DEVICE_ID_COPIED = "Device ID copied to clipboard";

    //
    // Update
    //

    public static final String MENU_CHECK_FOR_UPDATES = "Check for Updates";
    /**
     * Prefix joined with the version from the update event, so version 2.1 gives "Update to 2.1".
     */
    public static final String MENU_UPDATE_TO = "Update to ";
    /**
     * Lasts only until the next display update, which sets the connection tooltip again.
     */
    public static final String TOOLTIP_UPDATE_AVAILABLE = "Perfecto Agent - Update available";
    public static final String NOTIFICATION_UPDATE_TITLE = "Update Available";
    public static final String NOTIFICATION_UPDATE_CHECK_TITLE = "Software Update";
    public static final String NOTIFICATION_UPDATE_AVAILABLE = "A new version is available: ";
    /**
     * Used while no update has been reported; after one is reported, the installing message is
     * shown instead.
     */
    public static final String NOTIFICATION_UPDATE_CHECKING = "Checking for updates...";
    public static final String NOTIFICATION_UPDATE_INSTALLING = "Downloading and installing update...";
}
