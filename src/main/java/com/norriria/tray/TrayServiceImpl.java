package com.norriria.tray;

import com.norriria.connect.CloudConnector;
import com.norriria.connect.ConnectorFactory;
import com.norriria.tray.view.TrayView;
import com.norriria.tray.view.TrayViewText;
import com.norriria.tray.view.dialogs.DialogGate;
import com.norriria.tray.view.dialogs.SettingsDialog;
import com.norriria.tray.view.splash.SplashScreenManager;
import com.norriria.tray.view.splash.SplashScreenText;
import com.norriria.wmagent.model.register.DeviceDeregisteredEvent;
import com.norriria.wmagent.model.register.DeviceRegisteredEvent;
import com.norriria.wmagent.model.robot.RobotTypingSettings;
import com.norriria.wmagent.model.robot.RobotTypingSettingsChangedEvent;
import com.norriria.wmagent.model.update.ApplyUpdateRequestedEvent;
import com.norriria.wmagent.model.update.CheckUpdateRequestedEvent;
import com.norriria.wmagent.model.update.UpdateAvailableEvent;

import jakarta.annotation.PreDestroy;

import java.awt.EventQueue;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

/**
 * Simple orchestrator for the branded tray application.
 * 
 * Keep it simple:
 * 1. Ensure the cloud agent is installed
 * 2. Show tray icon
 * 3. Connect automatically on startup or from the tray menu
 * 4. Check status if already connected
 * 5. Update tray based on status
 */
@Component
public class TrayServiceImpl implements TrayService {

    private static final Logger logger = LoggerFactory.getLogger(TrayServiceImpl.class);

    /**
     * Connect, disconnect and auto-connect run on this pool rather than the AWT event thread, so
     * blocking connector calls never freeze the tray menu. Threads are created as needed, and both
     * destroy and exit shut the pool down.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final SplashScreenManager splashScreenManager;
    private final ConnectorFactory connectorFactory;
    private final TrayView trayView;
    private final ConfigurableApplicationContext applicationContext;
    private final ApplicationEventPublisher eventPublisher;
    private final RobotTypingSettings typingSettings;
    private final AgentVersion agentVersion;
    private final DialogGate dialogGate;

    private CloudConnector connector;

    /** Single source of truth for connectivity shown in the tray UI. */
    private volatile boolean connected = false;

    /** Current device ID (null if not configured). Stored for clipboard access. */
    private volatile String currentDeviceId;

    /** Whether an update is available and not yet installed. */
    private volatile boolean updateAvailable = false;

    @Autowired
    public TrayServiceImpl(ConnectorFactory connectorFactory, TrayView trayView,
                           SplashScreenManager splashScreenManager, ConfigurableApplicationContext applicationContext,
                           ApplicationEventPublisher eventPublisher,
                           RobotTypingSettings typingSettings,
                           AgentVersion agentVersion,
                           DialogGate dialogGate) {
        this.connectorFactory = connectorFactory;
        this.trayView = trayView;
        this.splashScreenManager = splashScreenManager;
        this.applicationContext = applicationContext;
        this.eventPublisher = eventPublisher;
        this.typingSettings = typingSettings;
        this.agentVersion = agentVersion;
        this.dialogGate = dialogGate;
    }

    @PreDestroy
    public void destroy() {
        logger.info("Service is shutting down, cleaning up tray");
        shutdown();
        executor.shutdown();
    }

    /**
     * Start the tray application.
     * Ensures dependencies, then shows tray icon.
     */
    public void start() {
        // Without a system tray, start returns before any splash, connector or icon is created.
        if (!isTraySupported()) {
            return;
        }
        
        // Splash progress goes 20, then 30, then 90. The splash is closed only from autoConnect's
        // worker, or here on setup failure.
        splashScreenManager.showSplash(SplashScreenText.STATUS_STARTING, 20);
        splashScreenManager.update(SplashScreenText.STATUS_VERIFY_AGENT, 30);
        
        // The connector must exist before createView, because menu actions call into it. On
        // failure the tray icon is never created.
        if (!setupConnector()) {
            splashScreenManager.closeSplashWithError(SplashScreenText.FAILED_TO_ENSURE_AGENT_IS_INSTALLED);
            return;
        }
        
        // Create tray icon (show loading menu initially)
        trayView.createView(this);
        
        splashScreenManager.update(SplashScreenText.STATUS_CONNECTING, 90);
        
        // Returns at once. Connecting, closing the splash and showing the real menu all happen on
        // the pool.
        autoConnect();
    }

    @Override
    public void onConnectClick() {
        // Disable button while operation in progress
        trayView.setConnectButtonEnabled(false);
        // The icon shows the unknown state while the operation runs. The finally block re-enables
        // the button and redraws from the flag whatever the outcome, even if connect or disconnect
        // throws.
        trayView.setIconToUnknown();
        executor.submit(() -> {
            try {
                // Read on the worker when the task runs, not at click time. The flag is volatile,
                // so values set by autoConnect or the registration callbacks are seen here.
                if (connected) {
                    disconnect();
                } else {
                    connect();
                }
            } catch (Exception e) {
                // submit keeps a thrown exception in a Future nobody reads, so it is reported here.
                logger.error("Error during connect or disconnect", e);
                trayView.showError(TrayViewText.ERROR_CONNECTION_FAILED);
            } finally {
                // Re-enable button and update display
                trayView.setConnectButtonEnabled(true);
                trayView.updateDisplay(connected);
            }
        });
    }

    @Override
    public void onActivationSettingClick() {
        // The first callback drops the stored device ID and publishes DeviceDeregisteredEvent. The
        // second and third set the flag to true or false and notify. The last only redraws. Tray
        // updates they make are posted to the event thread.
        connector.showRegistrationDialog(
                () -> {
                    trayView.setIconToUnknown();
                    // Cleared before the event is published, so listeners and copy clicks already
                    // see no device ID.
                    currentDeviceId = null;
                    trayView.setConfigured(false);
                    trayView.clearDeviceId();
                    trayView.updateDisplay(connected);
                    eventPublisher.publishEvent(new DeviceDeregisteredEvent());
                },
                () -> {
                    connected = true;
                    trayView.updateDisplay(connected);
                    trayView.showNotification(
                            TrayViewText.NOTIFICATION_SSM_REGISTRATION_TITLE,
                            TrayViewText.NOTIFICATION_SSM_REGISTERED);
                },
                () -> {
                    connected = false;
                    trayView.updateDisplay(connected);
                    trayView.showError(TrayViewText.ERROR_SSM_REGISTRATION_FAILED);
                },
                () -> {
                    trayView.updateDisplay(connected);
                });
    }

    @Override
    public void onCopyDeviceIdClick() {
        // The volatile field is read once, so a deregistration between the check and its use
        // cannot pass null to StringSelection.
        String deviceId = currentDeviceId;
        if (deviceId == null) {
            return;
        }

        StringSelection selection = new StringSelection(deviceId);
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(selection, null);
        trayView.showNotification(TrayViewText.NOTIFICATION_TITLE, TrayViewText.NOTIFICATION_DEVICE_ID_COPIED);
        logger.info("Device ID copied to clipboard");
    }

    @Override
    public void onUpdateMenuClick() {
        // updateAvailable is only ever set to true in this class. Once an update has been
        // announced, every click requests an install rather than a check.
        if (updateAvailable) {
            logger.info("Install update requested from tray");
            trayView.showNotification(
                TrayViewText.NOTIFICATION_UPDATE_TITLE,
                TrayViewText.NOTIFICATION_UPDATE_INSTALLING);
            eventPublisher.publishEvent(new ApplyUpdateRequestedEvent());
        } else {
            logger.info("Manual update check requested from tray");
            trayView.showNotification(
                TrayViewText.NOTIFICATION_UPDATE_CHECK_TITLE,
                TrayViewText.NOTIFICATION_UPDATE_CHECKING);
            eventPublisher.publishEvent(new CheckUpdateRequestedEvent());
        }
    }

    @Override
    public void onSettingsClick() {
        // currentDeviceId is read when the event-thread task runs, not when the menu item was
        // clicked.
        EventQueue.invokeLater(() -> {
            SettingsDialog dialog = new SettingsDialog(null,
                    typingSettings.isDirectTyping(),
                    typingSettings.getKeystrokeDelayMillis(),
                    currentDeviceId,
                    agentVersion.getVersion());
            dialogGate.open(dialog, closed -> {
                // On cancel the settings stay untouched and no event is published.
                if (!closed.isOkPressed()) {
                    return;
                }
                boolean directTyping = closed.isDirectTyping();
                int delay = closed.getKeystrokeDelayMillis();
                // Settings are stored before the event is published, so listeners that read
                // typingSettings see the new values. The event carries them as well.
                typingSettings.setDirectTyping(directTyping);
                typingSettings.setKeystrokeDelayMillis(delay);
                logger.info("Settings applied from tray: directTyping={}, keystrokeDelayMillis={}",
                        directTyping, delay);
                eventPublisher.publishEvent(new RobotTypingSettingsChangedEvent(directTyping, delay));
            });
        });
    }

    /**
     * Listens for {@link UpdateAvailableEvent} and updates the tray to show the
     * available version in the update menu item.
     */
    @EventListener
    public void onUpdateAvailable(UpdateAvailableEvent event) {
        logger.info("Update available, showing in tray: {}", event.latestVersion());
        // The flag is set before the menu is relabelled, so a click that races the relabel already
        // requests the install.
        updateAvailable = true;
        trayView.showUpdateAvailable(event.latestVersion());
    }

    @EventListener
    public void onDeviceRegistered(DeviceRegisteredEvent event) {
        String deviceId = event.config().deviceId();
        // Null or blank IDs are ignored, and the previous device ID and labels stay as they were.
        if (deviceId == null || deviceId.isBlank()) {
            return;
        }
        currentDeviceId = deviceId;

        // Show device ID copy option in tray menu
        trayView.setDeviceIdLabel(TrayViewText.MENU_COPY_DEVICE_ID + deviceId);
        trayView.setConfigured(true);
        // Redraw now that configured is true, so the icon and status move from the registering
        // state to connected.
        trayView.updateDisplay(connected);
        trayView.showNotification(
                TrayViewText.NOTIFICATION_REGISTERED_TITLE,
                TrayViewText.NOTIFICATION_REGISTERED_MESSAGE);
    }

    @Override
    public void onExitClick() {
        // Run shutdown in a separate thread rather than on the calling (menu event) thread;
        // the final System.exit(0) ensures the JVM terminates even if the context shutdown fails.
        Executors.newSingleThreadExecutor().submit(() -> {
            logger.info("Exit requested by user, initiating shutdown...");
            try {
                // In-flight connector work gets up to 5 seconds, then is interrupted. Closing the
                // context afterwards runs destroy, which disconnects and removes the icon.
                executor.shutdown();
                if (!executor.awaitTermination(5, TimeUnit.SECONDS)) {
                    executor.shutdownNow();
                }
                applicationContext.close();
            } catch (Exception e) {
                logger.error("Error during shutdown", e);
            }
            // Reached even when closing the context throws.
            System.exit(0);
        });
    }
    
    //
    // Helpers
    //

    /**
     * Checks if system tray is supported on this platform.
     * Logs error and returns false if tray is not available.
     *
     * @return true if tray is supported, false otherwise
     */
    private boolean isTraySupported() {
        if (!SystemTray.isSupported()) {
            logger.error("System tray is not supported on this platform");
            return false;
        }
        return true;
    }

    /**
     * Initializes the cloud connector via factory.
     * Cloud connector readiness is ensured before tray starts.
     *
     * @return true if the agent installation was verified, false otherwise
     */
    private boolean setupConnector() {
        // Create connector instance using factory
        this.connector = this.connectorFactory.createConnectorFromConfig();
        logger.info("Starting tray with connector type: {}", this.connector.getConnectorType());
        
        // Ensure agent is installed if needed
        logger.info("Ensuring agent is installed...");
        // A false result aborts start; the tray is never shown.
        if (!this.connector.ensureAgentInstalled()) {
            logger.error("Failed to ensure agent is installed. Tray will not be started.");
            return false;
        }
        
        logger.info("Agent installation verified");
        return true;
    }

    /**
     * Auto-connect on startup: check status and connect if needed.
     */
    private void autoConnect() {
        executor.submit(() -> {
            logger.info("Auto-connecting on startup...");
            try {
                // Check current status
                connected = connector.isConnected();

                // Try to start if not running
                if (!connected) {
                    boolean success = connector.connect();

                    if (success) {
                        connected = true;
                        logger.info("Auto-connect successful");
                    }
                }

                trayView.updateDisplay(connected);
            } catch (Exception e) {
                logger.error("Error during auto-connect", e);
                trayView.updateDisplay(false);
            } finally {
                // Replace loading menu with real menu and close splash screen
                trayView.setTrayReady();
                splashScreenManager.closeSplashSuccessful(SplashScreenText.STATUS_READY);
                
                // Auto-trigger registration if not configured
                if (!connected) {
                    // Not connected: registration needed
                    onActivationSettingClick();
                } else if (currentDeviceId == null) {
                    // Connected but no device ID yet
                    // DeviceRegisteredEvent will fire when registration completes
                    trayView.showWaitingForDevice();
                }
            }
        });
    }

    /**
     * Connect: start the cloud agent via connector class method.
     */
    private void connect() {
        logger.info("Connect requested by user; starting {} service", this.connector.getConnectorType());
        boolean success = this.connector.connect();
        if (success) {
            // The flag changes only on success. On failure it keeps its previous value, and
            // onConnectClick's finally redraws with it.
            this.connected = true;
            logger.info("{} service started successfully", this.connector.getConnectorType());
        } else {
            logger.error("Failed to start {} service", this.connector.getConnectorType());
            trayView.showError(TrayViewText.ERROR_CONNECTION_FAILED);
        }
    }

    /**
     * Disconnect: stop the cloud agent via connector class method.
     */
    private void disconnect() {
        logger.info("Disconnect requested by user; stopping {} service", this.connector.getConnectorType());
        boolean success = this.connector.disconnect();
        if (success) {
            this.connected = false;
            logger.info("{} service stopped successfully", this.connector.getConnectorType());
        } else {
            logger.error("Failed to stop {} service", this.connector.getConnectorType());
            trayView.showError(TrayViewText.ERROR_CONNECTION_FAILED);
        }
    }

    /**
     * Cleanup and shutdown.
     */
    private void shutdown() {
        logger.info("Shutting down tray");

        // connector stays null when start never reached setupConnector. A failed disconnect is
        // only logged, so the icon is still removed.
        if (connector != null) {
            try {
                logger.info("Disconnecting on shutdown");
                connector.disconnect();
            } catch (Exception e) {
                logger.error("Error disconnecting on shutdown", e);
            }
        }
        
        trayView.removeTrayIcon();
    }
}
