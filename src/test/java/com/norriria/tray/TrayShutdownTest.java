/*
 * Builds the application context the way main does, with headless mode off and the test properties
 * file, on an agent installed and registered by the shared helper. After start it waits for the
 * connection, closes the context, and checks that the connector is disconnected and the tray icon
 * is removed.
 */
package com.norriria.tray;

import static org.awaitility.Awaitility.await;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.norriria.TrayAgentApplication;
import com.norriria.connect.impl.ssm.SSMConnector;

import java.awt.SystemTray;

import org.junit.jupiter.api.Test;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * Quit ends in closing the program's context; the test framework cannot close its own contexts,
 * so this one is built as main builds it.
 */
class TrayShutdownTest {

    @Test
    void closingTheContextDisconnectsTheAgentAndRemovesTheIcon() {
        TrayServiceImplTest.installRegisteredAgent();
        ConfigurableApplicationContext context = new SpringApplicationBuilder(TrayAgentApplication.class)
                .headless(false)
                .run("--spring.config.additional-location=file:stubs/application.properties");
        SSMConnector connector = context.getBean(SSMConnector.class);
        context.getBean(TrayServiceImpl.class).start();
        // The connection is awaited because start does not guarantee it on return.
        await().until(connector::isConnected);

        context.close();

        // Checked without waiting, so close returns only after the agent is disconnected.
        assertFalse(connector.isConnected());
        // Removal of the icon is awaited, since it may finish after close returns.
        await().until(() -> SystemTray.getSystemTray().getTrayIcons().length == 0);
    }
}
