/*
 * Drives the tray service end to end inside the Spring context. Tests prepare the agent with shell
 * commands, call start, then act as a user would by posting action events to tray menu items and
 * clicking dialog buttons on the AWT event thread. Awaitility polls until menu items, dialogs and
 * connector state reach the expected value, instead of assuming they are ready when a call
 * returns. PublishedEvents records every application event so tests can count them, and the
 * TrayView spy lets them verify error reports. Each test gets a fresh context and a deleted
 * target/ssm-agent folder, so no agent state carries over.
 */
package com.norriria.tray;

import static org.awaitility.Awaitility.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.timeout;
import static org.mockito.Mockito.verify;

import com.norriria.connect.impl.command.CommandExecutor;
import com.norriria.connect.impl.ssm.SSMConnector;
import com.norriria.tray.view.TrayView;
import com.norriria.tray.view.TrayViewText;
import com.norriria.tray.view.dialogs.SSMRegistrationDialog;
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

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.ActionEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JProgressBar;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.JWindow;

import org.awaitility.Awaitility;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.TestConfiguration;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.event.EventListener;
import org.springframework.test.annotation.DirtiesContext;
import org.springframework.test.context.bean.override.mockito.MockitoSpyBean;
import org.springframework.util.FileSystemUtils;

/**
 * Each job from the tray menu, on the program's own context with the stand-in agent
 * (stubs/application.properties) on the stand-in desktop.
 */
@SpringBootTest(properties = "spring.config.additional-location=file:stubs/application.properties")
@DirtiesContext(classMode = DirtiesContext.ClassMode.AFTER_EACH_TEST_METHOD)
class TrayServiceImplTest {

    /**
     * The folder the agent's install creates; it is deleted before and after every test.
     */
    private static final Path AGENT_STATE = Path.of("target/ssm-agent");
    /**
     * Ends in a space so the subcommand can be appended directly.
     */
    private static final String AGENT = "stubs/ssm-agent ";
    /**
     * Passed to the install command as the service name.
     */
    private static final String SERVICE = "AmazonSSMAgent";

    @Autowired
    private TrayServiceImpl trayService;
    @Autowired
    private SSMConnector connector;
    @Autowired
    private RobotTypingSettings typingSettings;
    @Autowired
    private ApplicationEventPublisher publisher;
    @Autowired
    private PublishedEvents events;
    @Autowired
    private SplashScreenManager splashScreenManager;
    /**
     * The real TrayView runs, and its calls are also recorded so tests can verify showError and
     * createView.
     */
    @MockitoSpyBean
    private TrayView trayView;

    /** Records events from every thread; the menu's actions publish on the event thread. */
    @TestConfiguration
    static class PublishedEvents {
        /**
         * Copy-on-write because listeners may add from the event thread while the test thread
         * reads.
         */
        private final List<Object> published = new CopyOnWriteArrayList<>();

        @EventListener
        void record(Object event) {
            published.add(event);
        }

        long count(Class<?> type) {
            return published.stream().filter(type::isInstance).count();
        }
    }

    @BeforeAll
    static void allowForRegistrationPauses() {
        // Awaitility's default is global, so this 20 s limit applies to every later await in the
        // JVM, not just this class.
        Awaitility.setDefaultTimeout(Duration.ofSeconds(20));
    }

    @BeforeEach
    @AfterEach
    void removeAgent() {
        // Nothing is reported if the folder is already absent.
        FileSystemUtils.deleteRecursively(AGENT_STATE.toFile());
    }

    @Test
    void startInstallsTheAgentShowsTheMenuAndAsksForRegistration() {
        trayService.start();

        // Checked without waiting, so start must return only after the install has finished.
        assertTrue(Files.exists(AGENT_STATE.resolve("amazon-ssm-agent")));
        menuItem(TrayViewText.MENU_ACTIVATION_SETTINGS);
        // Cancel dismisses the registration prompt, which appears because the agent was installed
        // but not registered.
        press(showing(SSMRegistrationDialog.class), "Cancel");
    }

    @Test
    void startWithAFailingInstallShowsNoTrayIcon() throws Exception {
        // The stand-in's install cannot create its folder where a file stands.
        Files.writeString(AGENT_STATE, "");

        trayService.start();

        // No view is created when the install fails.
        verify(trayView, never()).createView(any());
        // An empty task waits until everything queued earlier on the event thread has run, so a
        // late icon would be counted.
        EventQueue.invokeAndWait(() -> { });
        assertEquals(0, SystemTray.getSystemTray().getTrayIcons().length);
    }

    @Test
    void splashShownAgainWhileOpenShowsTheNewProgress() throws Exception {
        // An earlier test's start hides its splash 1.5 s after closing it; wait that out, so the
        // pending hide cannot close this splash.
        await().during(Duration.ofMillis(1600)).until(() -> Arrays.stream(Window.getWindows())
                .noneMatch(window -> window instanceof JWindow && window.isShowing()));
        splashScreenManager.showSplash(SplashScreenText.STATUS_STARTING, 20);
        // The second call comes while the first splash is still open, so the bar must show 60
        // rather than 20.
        splashScreenManager.showSplash(SplashScreenText.STATUS_CONNECTING, 60);
        EventQueue.invokeAndWait(() -> { });

        assertEquals(60, components(showing(JWindow.class), JProgressBar.class).get(0).getValue());
        // Hidden here so this splash does not stay open into the next test.
        splashScreenManager.hideSplash();
    }

    @Test
    void connectAndDisconnectFromTheMenuStopAndStartTheAgent() {
        // The agent is registered before start, so start connects without asking for activation.
        startRegistered();

        click(menuItem(TrayViewText.MENU_DISCONNECT));
        await().until(() -> !connector.isConnected());
        click(menuItem(TrayViewText.MENU_CONNECT));
        await().until(connector::isConnected);

        click(menuItem(TrayViewText.MENU_DISCONNECT));
        // Waiting for the Connect item means the disconnect has finished before the registration
        // is cleared.
        MenuItem connect = menuItem(TrayViewText.MENU_CONNECT);
        // The registration is cleared directly, so the next connect fails.
        agent("target/ssm-agent/amazon-ssm-agent -register -clear");
        click(connect);
        // Waits up to 5 s for the error, since the click only queues the action.
        verify(trayView, timeout(5000)).showError(TrayViewText.ERROR_CONNECTION_FAILED);
        assertFalse(connector.isConnected());
        // After the failure the item still offers Connect rather than Disconnect.
        assertEquals(TrayViewText.MENU_CONNECT, connect.getLabel());
    }

    @Test
    void activationWithValidValuesRegistersAndStartsTheAgent() throws Exception {
        // The agent is installed but not registered, so start opens the activation dialog.
        agent(AGENT + "install " + SERVICE);
        trayService.start();

        SSMRegistrationDialog dialog = showing(SSMRegistrationDialog.class);
        EventQueue.invokeAndWait(() -> {
            List<JTextField> fields = components(dialog, JTextField.class);
            // Field 0 is the activation code and field 1 the ID; the region keeps its default.
            fields.get(0).setText("ABCdef123");
            fields.get(1).setText("id-42");
        });
        press(dialog, "OK");

        menuItem(TrayViewText.MENU_STATUS_REGISTERING);
        assertTrue(connector.isConnected());
        assertEquals(TrayViewText.MENU_DISCONNECT, menuItem(TrayViewText.MENU_DISCONNECT).getLabel());
        // Exactly one deregistration event is recorded for the one registration started.
        assertEquals(1, events.count(DeviceDeregisteredEvent.class));
    }

    @Test
    void activationWithAnUnsafeValueRunsNoCommandAndCancelChangesNothing() throws Exception {
        startRegistered();
        // Waits until the agent is connected before opening the dialog, so the later connected
        // checks compare against a known state.
        menuItem(TrayViewText.MENU_DISCONNECT);

        click(menuItem(TrayViewText.MENU_ACTIVATION_SETTINGS));
        SSMRegistrationDialog dialog = showing(SSMRegistrationDialog.class);
        // The space makes the code invalid.
        EventQueue.invokeAndWait(() -> components(dialog, JTextField.class).get(0).setText("ABC def"));
        press(dialog, "OK");
        verify(trayView, timeout(5000)).showError(TrayViewText.ERROR_SSM_REGISTRATION_FAILED);
        // Registration stops the agent first, so a command run would have left it stopped.
        assertTrue(connector.isConnected());

        click(menuItem(TrayViewText.MENU_ACTIVATION_SETTINGS));
        press(showing(SSMRegistrationDialog.class), "Cancel");
        EventQueue.invokeAndWait(() -> { });
        // Cancel adds nothing to the one deregistration event already recorded.
        assertEquals(1, events.count(DeviceDeregisteredEvent.class));
        assertTrue(connector.isConnected());
    }

    @Test
    void copyDeviceIdPutsTheRegisteredIdOnTheClipboardAndABlankIdIsIgnored() throws Exception {
        startRegistered();
        menuItem(TrayViewText.MENU_DISCONNECT);

        // The copy item's label ends in the registered ID.
        publisher.publishEvent(new DeviceRegisteredEvent(new DeviceRegisteredEvent.DeviceConfig("device-7")));
        MenuItem copy = menuItem(TrayViewText.MENU_COPY_DEVICE_ID + "device-7");
        publisher.publishEvent(new DeviceRegisteredEvent(new DeviceRegisteredEvent.DeviceConfig(" ")));
        EventQueue.invokeAndWait(() -> { });
        // A blank ID leaves the item's label on the previous ID.
        assertEquals(TrayViewText.MENU_COPY_DEVICE_ID + "device-7", copy.getLabel());
        // The blank ID does not change the status item either.
        assertEquals(TrayViewText.MENU_STATUS_CONNECTED, menuItem("Status: ").getLabel());

        click(copy);
        // Reading the clipboard can throw while another program holds it, so exceptions only cause
        // another poll.
        await().ignoreExceptions().until(() -> "device-7".equals(
                Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor)));
    }

    @Test
    void updateItemRequestsACheckThenTheInstallOfAnAnnouncedUpdate() {
        startRegistered();

        click(menuItem(TrayViewText.MENU_CHECK_FOR_UPDATES));
        await().until(() -> events.count(CheckUpdateRequestedEvent.class) == 1);

        // The update item's label ends in the announced version.
        publisher.publishEvent(new UpdateAvailableEvent("2.0.0"));
        click(menuItem(TrayViewText.MENU_UPDATE_TO + "2.0.0"));
        await().until(() -> events.count(ApplyUpdateRequestedEvent.class) == 1);
        // The click on the update item requested the install only, not another check.
        assertEquals(1, events.count(CheckUpdateRequestedEvent.class));
    }

    @Test
    void settingsOkStoresAndPublishesTheTypingSettingsAndCancelDoesNeither() throws Exception {
        startRegistered();

        click(menuItem(TrayViewText.MENU_SETTINGS));
        SettingsDialog dialog = showing(SettingsDialog.class);
        EventQueue.invokeAndWait(() -> {
            components(dialog, JCheckBox.class).get(0).setSelected(true);
            // 120 ms lies inside the dialog's 0..2000 ms range.
            components(dialog, JSpinner.class).get(0).setValue(120);
        });
        press(dialog, "OK");
        await().until(() -> events.count(RobotTypingSettingsChangedEvent.class) == 1);
        // Record equality compares both values, so this checks the flag and the delay together.
        assertTrue(events.published.contains(new RobotTypingSettingsChangedEvent(true, 120)));
        assertTrue(typingSettings.isDirectTyping());
        assertEquals(120, typingSettings.getKeystrokeDelayMillis());

        click(menuItem(TrayViewText.MENU_SETTINGS));
        SettingsDialog cancelled = showing(SettingsDialog.class);
        // The change made before Cancel must be discarded.
        EventQueue.invokeAndWait(() -> components(cancelled, JCheckBox.class).get(0).setSelected(false));
        press(cancelled, "Cancel");
        EventQueue.invokeAndWait(() -> { });
        // The stored values and the event count still reflect the earlier OK.
        assertTrue(typingSettings.isDirectTyping());
        assertEquals(1, events.count(RobotTypingSettingsChangedEvent.class));
    }

    //
    // Helpers
    //

    /** Runs a command of the stand-in agent as the settings run it. */
    private static void agent(String command) {
        // Fails the test with the command as its message unless it exits 0 within 10 s.
        assertTrue(CommandExecutor.execute("sh", "-c", command, 10).success(), command);
    }

    /** Starts with the agent installed, registered and stopped, so start connects at once. */
    private void startRegistered() {
        installRegisteredAgent();
        trayService.start();
    }

    /**
     * Static and package-visible so TrayShutdownTest can prepare the same agent.
     */
    static void installRegisteredAgent() {
        agent(AGENT + "install " + SERVICE);
        agent("target/ssm-agent/amazon-ssm-agent -register -code C0de -id id-1 -region eu-west-1");
    }

    /** Waits for the ready menu to hold an item whose label starts with the given text. */
    private static MenuItem menuItem(String label) {
        // Polls until an item matches or the 20 s default runs out, always using the last icon in
        // the array.
        return await().until(() -> {
            TrayIcon[] icons = SystemTray.getSystemTray().getTrayIcons();
            PopupMenu menu = icons[icons.length - 1].getPopupMenu();
            for (int i = 0; i < menu.getItemCount(); i++) {
                // A prefix match lets callers find items whose text ends in a device ID, version
                // or status value by their fixed start.
                if (menu.getItem(i).getLabel().startsWith(label)) {
                    return menu.getItem(i);
                }
            }
            return null;
        }, Objects::nonNull);
    }

    /** Delivers a menu click the way AWT does: an action event on the event queue. */
    private static void click(MenuItem item) {
        // Posting does not wait for the handler, so callers await its effect afterwards.
        Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(
                new ActionEvent(item, ActionEvent.ACTION_PERFORMED, item.getActionCommand()));
    }

    /**
     * Returns the first showing window of the given type, waiting for one to appear.
     */
    private static <T extends Window> T showing(Class<T> type) {
        return await().until(() -> Arrays.stream(Window.getWindows())
                .filter(type::isInstance)
                .filter(Window::isShowing)
                .map(type::cast)
                .findFirst()
                .orElse(null), Objects::nonNull);
    }

    private static void press(Window dialog, String button) {
        // Looks for the button without waiting, and throws at once when no button has that text.
        AbstractButton found = components(dialog, AbstractButton.class).stream()
                .filter(b -> button.equals(b.getText()))
                .findFirst()
                .orElseThrow();
        // Queued rather than run in place, so clicking OK on a modal dialog never blocks the test
        // thread; callers flush the queue or await afterwards.
        EventQueue.invokeLater(found::doClick);
    }

    /**
     * Depth-first in container order, so index 0 is the first match in layout order, including
     * components nested in panels.
     */
    private static <T> List<T> components(Container container, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Component component : container.getComponents()) {
            if (type.isInstance(component)) {
                found.add(type.cast(component));
            }
            if (component instanceof Container child) {
                found.addAll(components(child, type));
            }
        }
        return found;
    }
}
