/*
 * Boots the Spring context with AWT headless mode turned off, then fetches the tray service bean
 * and calls start on it, so the tray starts only after the whole context is running.
 */
package com.norriria;

import com.norriria.tray.TrayServiceImpl;

import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;

@SpringBootApplication
public class TrayAgentApplication {

    public static void main(String[] args) {
        // Spring Boot defaults to headless, and then SystemTray is never supported.
        ConfigurableApplicationContext context = new SpringApplicationBuilder(TrayAgentApplication.class)
                .headless(false)
                .run(args);
        context.getBean(TrayServiceImpl.class).start();
    }
}
