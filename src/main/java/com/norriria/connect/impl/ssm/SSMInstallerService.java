/*
 * Checks whether the agent executable exists on disk and, if it is absent, runs a configured
 * install command through the shell with its own timeout. The file's presence is the only
 * installation test. A successful install command returns true without checking the file again.
 */
package com.norriria.connect.impl.ssm;

import com.norriria.connect.impl.command.CommandExecutor;
import com.norriria.connect.impl.command.CommandResult;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class SSMInstallerService {

    private static final Logger logger = LoggerFactory.getLogger(SSMInstallerService.class);

    @Value("${ssm.service.executable.path}")
    private String executablePath;

    @Value("${ssm.command.shell.windows}")
    private String commandShell;

    @Value("${ssm.command.shell.argument}")
    private String commandShellArgument;

    @Value("${ssm.installer.command.windows}")
    private String installCommand;

    @Value("${ssm.installer.timeout.seconds}")
    private int installerTimeoutSeconds;

    public boolean isInstalled() {
        try {
            // File.exists returns false for a missing path; the catch logs any exception thrown
            // during the check and returns false.
            File executableFile = new File(executablePath);
            return executableFile.exists();
        } catch (Exception e) {
            logger.error("Error checking if SSM Agent is installed", e);
            return false;
        }
    }

    public boolean ensureSsmAgentInstalled() {
        if (isInstalled()) {
            logger.debug("SSM Agent is already installed");
            return true;
        }

        logger.info("SSM Agent is not installed, installing now...");
        // Uses installerTimeoutSeconds, a property separate from the command timeout that
        // SSMConnector uses.
        CommandResult result = CommandExecutor.execute(
                commandShell,
                commandShellArgument,
                installCommand,
                installerTimeoutSeconds
        );
        // On failure, only the fixed message below is logged; the command's stderr is not.
        if (result.success()) {
            logger.info("SSM Agent installed successfully");
            return true;
        }

        logger.error("Failed to install SSM Agent");
        return false;
    }
}
