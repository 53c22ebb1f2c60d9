/*
 * Controls the SSM agent's service through shell command templates run by CommandExecutor. Each
 * operation first queries the status, then issues start, stop, kill or restart commands as needed.
 * Registration stops the service, clears the old registration, registers with new values and
 * starts the service again, pausing between steps. When started from the dialog, registration runs
 * on a cached thread pool rather than on the event thread. All command strings come from Spring
 * properties and are filled in with String.format, so each template's placeholders must match the
 * arguments passed here.
 */
package com.norriria.connect.impl.ssm;

import com.norriria.connect.CloudConnector;
import com.norriria.connect.impl.command.CommandExecutor;
import com.norriria.connect.impl.command.CommandResult;
import com.norriria.tray.view.dialogs.DialogGate;
import com.norriria.tray.view.dialogs.SSMRegistrationDialog;

import java.awt.EventQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class SSMConnector implements CloudConnector {

    private final SSMInstallerService ssmInstallerService;
    private final DialogGate dialogGate;

    @Autowired
    public SSMConnector(SSMInstallerService ssmInstallerService, DialogGate dialogGate) {
        this.ssmInstallerService = ssmInstallerService;
        this.dialogGate = dialogGate;
    }

    private static final Logger logger = LoggerFactory.getLogger(SSMConnector.class);
    /**
     * Compared case-insensitively against the trimmed first line of the status command's output.
     */
    private static final String RUNNING = "Running";
    private static final String STOPPED = "Stopped";

    /**
     * Runs registration off the event dispatch thread; threads are created on demand and reused
     * when idle.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();

    /**
     * Pause between registration steps. There are three pauses, so a full registration waits 6
     * seconds on top of the time the commands take.
     */
    private static final long SLEEP_MILLIS = 2000;

    /**
     * Letters, digits and + / = _ - only. Registration values are pasted into a shell command, so
     * spaces, quotes and other shell characters are rejected. For example, us-east-1 passes while
     * "us east 1" fails.
     */
    private static final Pattern REGISTRATION_VALUE_PATTERN = Pattern.compile("[A-Za-z0-9+/=_-]+");

    /**
     * The single argument to the start, stop, restart and status templates, and also the value
     * returned as the connector type.
     */
    @Value("${ssm.service.name}")
    private String serviceName;

    @Value("${ssm.service.executable.path}")
    private String executablePath;

    /**
     * Timeout for every command this class runs, including status queries.
     */
    @Value("${ssm.command.timeout.seconds}")
    private int commandTimeoutSeconds;

    @Value("${ssm.command.shell.windows}")
    private String commandShell;

    @Value("${ssm.command.shell.argument}")
    private String commandShellArgument;

    @Value("${ssm.registration.default.region}")
    private String defaultRegion;

    @Value("${ssm.service.command.start.windows}")
    private String startServiceCommand;

    @Value("${ssm.service.command.stop.windows}")
    private String stopServiceCommand;

    /**
     * Run as it stands, without String.format, unlike the other service commands.
     */
    @Value("${ssm.service.command.kill.windows}")
    private String killServiceCommand;

    @Value("${ssm.service.command.restart.windows}")
    private String restartServiceCommand;

    @Value("${ssm.service.command.status.windows}")
    private String statusServiceCommand;

    /**
     * The clear template takes the executable path; the register template takes the path,
     * activation code, activation id and region, in that order.
     */
    @Value("${ssm.registration.command.clear.windows}")
    private String clearCommandTemplate;

    @Value("${ssm.registration.command.register.windows}")
    private String registerCommandTemplate;

    @Override
    public boolean ensureAgentInstalled() {
        return ssmInstallerService.ensureSsmAgentInstalled();
    }

    @Override
    public boolean connect() {
        try {
            String status = getServiceStatus();

            // A null status means the status query failed or printed nothing; either way it is
            // reported as the service not being found.
            if (status == null) {
                logger.error("{} service not found", serviceName);
                return false;
            }

            if (RUNNING.equalsIgnoreCase(status)) {
                logger.info("{} is already running", serviceName);
                return true;
            }

            if (STOPPED.equalsIgnoreCase(status)) {
                logger.info("Starting {}...", serviceName);
                return executeCommand(String.format(startServiceCommand, serviceName));
            }

            // Any status other than Running or Stopped gets a restart rather than a start.
            logger.info("Restarting {} (current status: {})", serviceName, status);
            return executeCommand(String.format(restartServiceCommand, serviceName));

        } catch (Exception e) {
            logger.error("Error connecting", e);
            return false;
        }
    }

    @Override
    public boolean disconnect() {
        try {
            String status = getServiceStatus();
            if (status == null) {
                logger.error("{} service not found - cannot disconnect", serviceName);
                return false;
            }

            if (STOPPED.equalsIgnoreCase(status)) {
                logger.info("{} is already stopped", serviceName);
                return true;
            }

            logger.info("Executing: Stop-Service {}", serviceName);
            // Stop and then kill always both run, in that order; if either fails, the result is
            // false.
            boolean stopSuccess = executeCommand(String.format(stopServiceCommand, serviceName));

            logger.info("Executing: Stop-Process -Name \"*ssm*\" -Force -ErrorAction SilentlyContinue");
            boolean killSuccess = executeCommand(killServiceCommand);

            if (stopSuccess && killSuccess) {
                logger.info("{} stopped successfully", serviceName);
                String newStatus = getServiceStatus();
                if (STOPPED.equalsIgnoreCase(newStatus)) {
                    logger.info("Verified: {} service is stopped", serviceName);
                    return true;
                } else {
                    logger.warn("Service stop command succeeded but service status is: {}", newStatus);
                    return true;
                }
            } else {
                logger.error("Failed to stop {} service: stopCommandSucceeded={}, killCommandSucceeded={}",
                             serviceName, stopSuccess, killSuccess);
                return false;
            }

        } catch (Exception e) {
            logger.error("Error disconnecting SSM Agent", e);
            return false;
        }
    }

    @Override
    public boolean isConnected() {
        try {
            // A failed query gives a null status, and equalsIgnoreCase(null) returns false, so
            // that counts as not connected, as does any exception.
            String status = getServiceStatus();
            return RUNNING.equalsIgnoreCase(status);
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public String getConnectorType() {
        return serviceName;
    }

    @Override
    public void showRegistrationDialog(Runnable onStart, Runnable onSuccess, Runnable onFailure, Runnable onCancel) {
        // Opens the dialog on the AWT event thread. On OK it reads the three values there, runs
        // onStart, then registers on the pool and posts onSuccess or onFailure back to the event
        // thread. On cancel it posts onCancel.
        EventQueue.invokeLater(() ->
            dialogGate.open(new SSMRegistrationDialog(null, defaultRegion), dialog -> {
                if (dialog.isOkPressed()) {
                    String code = dialog.getActivationCode();
                    String id = dialog.getActivationId();
                    String region = dialog.getRegion();

                    // Runs synchronously before the work is queued, so the caller can react before
                    // any command starts.
                    onStart.run();
                    logger.info("Starting SSM registration process");

                    executor.submit(() -> {
                        boolean success = registerAgent(code, id, region);
                        if (success) {
                            logger.info("SSM Agent registered successfully");
                            EventQueue.invokeLater(onSuccess);
                        } else {
                            logger.error("SSM Agent registration failed");
                            EventQueue.invokeLater(onFailure);
                        }
                    }, "ssm-registration");
                } else {
                    logger.info("Registration dialog cancelled by user");
                    EventQueue.invokeLater(onCancel);
                }
            })
        );
    }

    /**
     * Synchronous: blocks for the commands plus three 2-second pauses. Every step must succeed
     * except clearing, whose failure is only logged.
     */
    public boolean registerAgent(String activationCode, String activationId, String region) {
        if (!isValidRegistrationValue(activationCode)
                || !isValidRegistrationValue(activationId)
                || !isValidRegistrationValue(region)) {
            logger.error("Invalid activation code, activation id or region");
            return false;
        }

        logger.info("Starting SSM Agent registration for region: {}", region);

        try {
            logger.info("Stopping SSM service...");
            // A failure here aborts before the clear or register commands run.
            if (!executeCommand(String.format(stopServiceCommand, serviceName))) {
                logger.error("Failed to stop SSM service");
                return false;
            }

            // An InterruptedException from any sleep lands in the catch below and yields false.
            Thread.sleep(SLEEP_MILLIS);

            logger.info("Clearing existing registration...");
            String clearCommand = String.format(clearCommandTemplate, executablePath);
            if (!executeCommand(clearCommand)) {
                logger.warn("Clear registration command completed with warnings (this may be normal if not previously registered)");
            }

            Thread.sleep(SLEEP_MILLIS);

            logger.info("Registering with new credentials...");
            String registerCommand = String.format(registerCommandTemplate,
                    executablePath,
                    activationCode,
                    activationId,
                    region);
            if (!executeCommand(registerCommand)) {
                logger.error("Failed to register SSM agent");
                return false;
            }

            Thread.sleep(SLEEP_MILLIS);

            logger.info("Starting SSM service...");
            // If the start fails here, the new registration has already been applied but the
            // service stays stopped.
            if (!executeCommand(String.format(startServiceCommand, serviceName))) {
                logger.error("Failed to start SSM service after registration");
                return false;
            }

            logger.info("SSM Agent registration completed successfully");
            return true;

        } catch (Exception e) {
            logger.error("Error during SSM registration", e);
            return false;
        }
    }

    private static boolean isValidRegistrationValue(String value) {
        return value != null && REGISTRATION_VALUE_PATTERN.matcher(value).matches();
    }

    /**
     * Returns the trimmed first stdout line of the status command, or null when the command fails
     * or prints nothing.
     */
    private String getServiceStatus() {
        CommandResult result = CommandExecutor.execute(
                commandShell,
                commandShellArgument,
                String.format(statusServiceCommand, serviceName),
                commandTimeoutSeconds
        );
        return result.success() ? result.firstStdoutLine() : null;
    }

    private boolean executeCommand(String command) {
        CommandResult result = CommandExecutor.execute(
                commandShell,
                commandShellArgument,
                command,
                commandTimeoutSeconds
        );
        // Stderr is logged only on failure; output from successful commands is discarded.
        if (!result.success() && !result.stderr().isEmpty()) {
            result.stderr().forEach(line -> logger.error("Command stderr: {}", line));
        }
        return result.success();
    }
}
