package com.norriria.tray;

/**
 * Interface for actions that can be triggered from the system tray.
 * The View implementations will call these methods.
 */
public interface TrayService {
    
    /**
     * Called when the connect/disconnect button is clicked
     */
    void onConnectClick();

    /**
     * Called when the activation settings menu item is clicked
     */
    void onActivationSettingClick();

    /**
     * Called when the copy device ID menu item is clicked
     */
    void onCopyDeviceIdClick();

    /**
     * Called when the update menu item is clicked in the tray menu.
     * Triggers a manual update check or install depending on current state.
     */
    void onUpdateMenuClick();

    /**
     * Called when the "Settings..." menu item is clicked. Opens the typing settings dialog.
     */
    void onSettingsClick();

    /**
     * Called when the exit menu item is clicked
     */
    void onExitClick();
}
