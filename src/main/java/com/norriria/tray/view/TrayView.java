package com.norriria.tray.view;

import com.norriria.tray.TrayService;

import java.awt.AWTException;
import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.RenderingHints;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.image.BufferedImage;
import java.net.URL;

import javax.swing.ImageIcon;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Owns the AWT tray icon and its menus. Public methods may be called from any thread; AWT objects
 * are changed only through EventQueue.invokeLater, so changes run on the event thread in
 * submission order. Most methods silently do nothing before createView.
 */
@Component
public class TrayView {
    
    private static final Logger logger = LoggerFactory.getLogger(TrayView.class);
    
    /**
     * Icon paths from configuration
     */
    @Value("${tray.icon.connected.path}")
    private String connectedIconPath;

    @Value("${tray.icon.connecting.path}")
    private String connectingIconPath;

    @Value("${tray.icon.disconnected.path}")
    private String disconnectedIconPath;

    @Value("${tray.icon.unknown.path}")
    private String unknownIconPath;

    @Value("${tray.notification.icon.path}")
    private String notificationIconPath;
    
    private Image connectedIcon;
    private Image connectingIcon;
    private Image disconnectedIcon;
    private Image unknownIcon;
    private Image notificationLogoIcon;
    private TrayIcon trayIcon;
    private MenuItem statusItem;
    private MenuItem deviceIdItem;
    private MenuItem connectDisconnectItem;
    private MenuItem updateItem;
    private TrayService trayService;
    private PopupMenu mainPopupMenu;
    /**
     * Volatile because it is written from service threads and read inside event-thread tasks.
     */
    private volatile boolean configured = false;
    
    /**
     * Creates the tray system view with the given TrayService.
     * Initializes icons, system tray, and menu.
     *
     * @param trayService the actions to trigger on user interactions
     */
    public void createView(TrayService trayService) {
        if (trayService == null) {
            throw new IllegalArgumentException("TrayService cannot be null");
        }
        
        this.trayService = trayService;
        
        // Initialize icons from configuration
        initializeIcons();
        
        try {
            SystemTray tray = SystemTray.getSystemTray();
            // The real menu is built now but held back until setTrayReady. Its items exist from
            // here on, so display updates made before then land in the hidden menu.
            mainPopupMenu = createPopupMenu();
            
            // Start with loading menu - will be replaced when ready
            trayIcon = new TrayIcon(notificationLogoIcon, TrayViewText.TOOLTIP_INITIAL, createLoadingPopupMenu());
            trayIcon.setImageAutoSize(true);
            
            tray.add(trayIcon);
            
            // Explicitly set icon to unknown state
            setIconToUnknown();
        } catch (AWTException e) {
            logger.error("Failed to add tray icon to system tray", e);
            // Rethrown unchecked, so the failure propagates out of the caller's start.
            throw new RuntimeException("Failed to create tray icon", e);
        }
    }
    
    public void updateDisplay(boolean connected) {
        // Update on EDT to avoid concurrent access issues
        EventQueue.invokeLater(() -> {
            // Guards against updates queued before createView has built the icon and menu.
            if (trayIcon == null || statusItem == null || connectDisconnectItem == null) {
                return;
            }
            
            // Update status menu item
            // Show registration status if connected but not registered
            String statusLabel = resolveStatusLabel(connected);
            statusItem.setLabel(statusLabel);
            
            // Update connect/disconnect menu item
            connectDisconnectItem.setLabel(connected ? TrayViewText.MENU_DISCONNECT : TrayViewText.MENU_CONNECT);
            
            // Update icon and tooltip
            trayIcon.setImage(getIcon(connected));
            String tooltip = resolveTooltip(connected);
            trayIcon.setToolTip(tooltip);
            
            logger.debug("Tray display updated: connected={}", connected);
        });
    }
    
    /**
     * Sets the tray icon to unknown state.
     * Call this if the state is not yet determined.
     */
    public void setIconToUnknown() {
        // The null check runs on the caller's thread; before createView nothing is queued.
        if (trayIcon != null) {
            EventQueue.invokeLater(() -> {
                trayIcon.setImage(unknownIcon);
                trayIcon.setToolTip(TrayViewText.TOOLTIP_INITIAL);
                logger.debug("Tray icon set to unknown state");
            });
        }
    }

    /**
     * Sets the Connect/Disconnect button enabled state.
     * Disable while operation is in progress.
     * 
     * @param enabled true to enable, false to disable
     */
    public void setConnectButtonEnabled(boolean enabled) {
        if (connectDisconnectItem != null) {
            EventQueue.invokeLater(() -> connectDisconnectItem.setEnabled(enabled));
        }
    }
    
    /**
     * Replaces the loading menu with the real menu.
     * Call this after startup is complete.
     */
    public void setTrayReady() {
        EventQueue.invokeLater(() -> {
            trayIcon.setPopupMenu(mainPopupMenu);
            // Show tray icon notification
            showNotification(TrayViewText.NOTIFICATION_READY_TITLE, TrayViewText.NOTIFICATION_READY_MESSAGE);
        });
    }

    /**
     * Clears the device ID label from the tray menu.
     * Call this when device is deregistered.
     */
    public void clearDeviceId() {
        // After removal deviceIdItem is null, so the next setDeviceIdLabel creates a fresh item
        // instead of relabelling a detached one.
        if (mainPopupMenu == null) {
            return;
        }
        
        EventQueue.invokeLater(() -> {
            // Checked here, after any queued setDeviceIdLabel has created the item.
            if (deviceIdItem == null) {
                return;
            }
            mainPopupMenu.remove(deviceIdItem);
            deviceIdItem = null;
            logger.info("Device ID label cleared from tray");
        });
    }

    public void setDeviceIdLabel(String label) {
        if (trayIcon == null || mainPopupMenu == null) {
            return;
        }

        EventQueue.invokeLater(() -> {
            // Created once and inserted at index 0, above the status line. Later calls only
            // relabel it, so the menu never holds two device ID items.
            if (deviceIdItem == null) {
                deviceIdItem = new MenuItem(label);
                deviceIdItem.addActionListener(e -> trayService.onCopyDeviceIdClick());
                mainPopupMenu.insert(deviceIdItem, 0);
            } else {
                deviceIdItem.setLabel(label);
            }
            logger.info("Device ID label updated in tray");
        });
    }

    /**
     * Called when a new update is available. Relabels the update menu item
     * and shows a tray notification so the user knows an update is ready.
     *
     * @param version the latest available version string
     */
    public void showUpdateAvailable(String version) {
        if (trayIcon == null || updateItem == null) {
            return;
        }
        EventQueue.invokeLater(() -> {
            // The version is appended to a prefix, e.g. "1.2.3" gives "Update to 1.2.3".
            updateItem.setLabel(TrayViewText.MENU_UPDATE_TO + version);
            trayIcon.setToolTip(TrayViewText.TOOLTIP_UPDATE_AVAILABLE);
            showNotification(TrayViewText.NOTIFICATION_UPDATE_TITLE,
                TrayViewText.NOTIFICATION_UPDATE_AVAILABLE + version);
            logger.info("Update available in tray: {}", version);
        });
    }

    /**
     * Shows an error notification in the system tray.
     * 
     * @param message the error message
     */
    public void showError(String message) {
        // Logged even when no icon exists to show the message.
        logger.error(message);
        if (trayIcon != null) {
            EventQueue.invokeLater(() -> {
                trayIcon.displayMessage(TrayViewText.NOTIFICATION_TITLE, message, 
                    TrayIcon.MessageType.ERROR);
            });
        }
    }
    
    /**
     * Shows an info notification in the system tray.
     * 
     * @param title the notification title
     * @param message the notification message
     */
    public void showNotification(String title, String message) {
        if (trayIcon != null) {
            EventQueue.invokeLater(() -> {
                trayIcon.displayMessage(title, message, TrayIcon.MessageType.INFO);
            });
        }
    }
    
    /**
     * Removes the tray icon from the system tray.
     */
    public void removeTrayIcon() {
        if (trayIcon != null) {
            EventQueue.invokeLater(() -> {
                try {
                    SystemTray tray = SystemTray.getSystemTray();
                    tray.remove(trayIcon);
                    logger.info("Tray icon removed from system tray");
                } catch (Exception e) {
                    logger.error("Error removing tray icon", e);
                }
            });
        }
    }
    
    //
    // Helpers
    //
    
    /**
     * Initializes all icons from configured paths.
     * Falls back to default icons if custom icons not found.
     */
    private void initializeIcons() {
        // Fallbacks are drawn eagerly, even when the resource exists. The connected and connecting
        // fallbacks are both green, and unknown and the logo are both gray.
        connectedIcon = loadImageWithFallback(connectedIconPath, createFallbackIcon(true));
        connectingIcon = loadImageWithFallback(connectingIconPath, createFallbackIcon(true));
        disconnectedIcon = loadImageWithFallback(disconnectedIconPath, createFallbackIcon(false));
        unknownIcon = loadImageWithFallback(unknownIconPath, createFallbackIcon(null));
        notificationLogoIcon = loadImageWithFallback(notificationIconPath, createFallbackIcon(null));
    }
    
    /**
     * Creates the popup menu for the tray icon without device ID label.
     * 
     * @return configured PopupMenu without device ID label
     */
    private PopupMenu createPopupMenu() {
        PopupMenu popup = new PopupMenu();

        statusItem = new MenuItem(TrayViewText.MENU_STATUS_DISCONNECTED);
        statusItem.setEnabled(false);
        popup.add(statusItem);
        popup.addSeparator();

        connectDisconnectItem = new MenuItem(TrayViewText.MENU_CONNECT);
        connectDisconnectItem.addActionListener(e -> trayService.onConnectClick());
        popup.add(connectDisconnectItem);

        MenuItem activationSetting = new MenuItem(TrayViewText.MENU_ACTIVATION_SETTINGS);
        activationSetting.addActionListener(e -> trayService.onActivationSettingClick());
        popup.add(activationSetting);

        updateItem = new MenuItem(TrayViewText.MENU_CHECK_FOR_UPDATES);
        updateItem.addActionListener(e -> trayService.onUpdateMenuClick());
        popup.add(updateItem);

        MenuItem settingsItem = new MenuItem(TrayViewText.MENU_SETTINGS);
        settingsItem.addActionListener(e -> trayService.onSettingsClick());
        popup.add(settingsItem);
        popup.addSeparator();

        MenuItem exit = new MenuItem(TrayViewText.MENU_QUIT);
        exit.addActionListener(e -> trayService.onExitClick());
        popup.add(exit);

        return popup;
    }
    
    /**
     * Creates a simple loading menu to display during startup.
     * 
     * @return PopupMenu with single "Loading..." item
     */
    private PopupMenu createLoadingPopupMenu() {
        PopupMenu popup = new PopupMenu();
        MenuItem loadingItem = new MenuItem(TrayViewText.MENU_LOADING);
        loadingItem.setEnabled(false);
        popup.add(loadingItem);
        return popup;
    }
    
    public void setConfigured(boolean configured) {
        this.configured = configured;
    }

    /**
     * Displays a waiting-for-device notification.
     * Called when connected but waiting for registration to complete.
     */
    public void showWaitingForDevice() {
        showNotification(TrayViewText.NOTIFICATION_WAITING_TITLE,
                TrayViewText.NOTIFICATION_WAITING_MESSAGE);
    }

    /**
     * Gets the appropriate icon based on connection state and configuration.
     * 
     * @param running true if connected
     * @return the icon to display
     */
    private Image getIcon(boolean running) {
        if (!running) {
            return disconnectedIcon;
        }
        // Not running gives the disconnected icon. Running but not yet configured gives the
        // connecting icon, until a device ID has been registered.
        return configured ? connectedIcon : connectingIcon;
    }
    
    /**
     * Resolves the status label based on connection and registration state.
     * 
     * @param connected true if connected
     * @return the status label for the menu
     */
    private String resolveStatusLabel(boolean connected) {
        // While connected and unconfigured, the status reads as registering rather than connected.
        if (connected && !configured) {
            return TrayViewText.MENU_STATUS_REGISTERING;
        }
        return connected ? TrayViewText.MENU_STATUS_CONNECTED : TrayViewText.MENU_STATUS_DISCONNECTED;
    }
    
    /**
     * Resolves the tooltip text based on connection and registration state.
     * 
     * @param connected true if connected
     * @return the tooltip text
     */
    private String resolveTooltip(boolean connected) {
        if (connected && !configured) {
            return TrayViewText.TOOLTIP_REGISTERING;
        }
        return connected ? TrayViewText.TOOLTIP_CONNECTED : TrayViewText.TOOLTIP_DISCONNECTED;
    }

    /**
     * Loads an image from a path, falling back to a generated icon if not found.
     * 
     * @param path the resource path to load
     * @param fallbackImage the fallback image to use if path is not found
     * @return the loaded image or fallback
     */
    private Image loadImageWithFallback(String path, Image fallbackImage) {
        // Class.getResource resolves a path starting with "/" from the classpath root, and any
        // other path relative to this class's package.
        URL url = TrayView.class.getResource(path);
        if (url == null) {
            logger.warn("Icon not found at {}, using fallback", path);
            return fallbackImage;
        }
        return new ImageIcon(url).getImage();
    }
    
    /**
     * Creates a simple fallback icon when resource files are not available.
     * 
     * @param isConnectedState true for green, false for red, null for gray
     * @return a generated Image
     */
    private Image createFallbackIcon(Boolean isConnectedState) {
        // A 16x16 ARGB image, so the area outside the oval stays transparent.
        int size = 16;
        BufferedImage icon = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = icon.createGraphics();
        graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        if (isConnectedState == null) {
            graphics.setColor(Color.LIGHT_GRAY);
        } else {
            graphics.setColor(isConnectedState ? Color.GREEN : Color.RED);
        }

        graphics.fillOval(0, 0, size, size);
        graphics.setColor(Color.DARK_GRAY);
        graphics.drawOval(0, 0, size, size);
        graphics.dispose();

        return icon;
    }
    
}
