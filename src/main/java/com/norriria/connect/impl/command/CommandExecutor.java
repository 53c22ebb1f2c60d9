/*
 * Runs a shell with one flag and one command string, waits up to a timeout, and turns the outcome
 * into a CommandResult. Two daemon threads read stdout and stderr into synchronized lists while
 * the calling thread waits. On timeout or interruption the shell and every descendant process are
 * killed, and each reader is then given a bounded time to finish. Failure results carry whatever
 * output was gathered, plus a reason line where there is no exit code to report.
 */
package com.norriria.connect.impl.command;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs one command through a shell, e.g. powershell -Command "Start-Service x", and collects its
 * output lines. Success means exit code 0 within the timeout.
 */
public final class CommandExecutor {

    private static final Logger logger = LoggerFactory.getLogger(CommandExecutor.class);

    /** How long the readers may still take to collect the output once the process has ended. */
    private static final long DRAIN_MILLIS = 5000;

    private CommandExecutor() {
    }

    /**
     * Blocks the caller for up to timeoutSeconds plus two reader waits of DRAIN_MILLIS each, so a
     * 10 s timeout can take about 20 s in the worst case.
     */
    public static CommandResult execute(String shell, String shellArgument, String command, int timeoutSeconds) {
        logger.debug("Executing: {} {} {}", shell, shellArgument, command);
        Process process;
        try {
            // The command is passed as a single argument, so Java does no splitting or quoting of
            // it; the shell parses it.
            process = new ProcessBuilder(shell, shellArgument, command).start();
            // PowerShell keeps waiting for input on an open stdin, so the command gets none.
            process.getOutputStream().close();
        } catch (IOException e) {
            logger.error("Could not start {}: {}", shell, e.getMessage());
            // A shell that cannot start yields empty stdout and one stderr line naming the shell.
            return CommandResult.failure(List.of(), List.of("Could not start " + shell + ": " + e.getMessage()));
        }

        // Both streams are drained at once, so a full pipe never blocks the child.
        List<String> stdout = Collections.synchronizedList(new ArrayList<>());
        List<String> stderr = Collections.synchronizedList(new ArrayList<>());
        Thread stdoutReader = drain(process.inputReader(), stdout);
        Thread stderrReader = drain(process.errorReader(), stderr);

        boolean finished;
        try {
            // Returns false when the timeout elapses first; in that case exitValue could not be
            // read, which is why the timed-out branch returns before it.
            finished = process.waitFor(timeoutSeconds, TimeUnit.SECONDS);
            if (!finished) {
                kill(process);
            }
            // The readers end when the pipes close, which happens once the process and any
            // descendants holding them are gone; the join bound stops a surviving holder from
            // stalling the caller indefinitely.
            stdoutReader.join(DRAIN_MILLIS);
            stderrReader.join(DRAIN_MILLIS);
        } catch (InterruptedException e) {
            kill(process);
            Thread.currentThread().interrupt();
            // The interrupt flag is set again so callers up the stack still see it, and stderr
            // holds only the reason.
            return CommandResult.failure(stdout, List.of("Interrupted"));
        }

        if (!finished) {
            logger.error("Command timed out after {} s: {}", timeoutSeconds, command);
            stderr.add("Timed out after " + timeoutSeconds + " s");
            return CommandResult.failure(stdout, stderr);
        }

        // Reached only when waitFor returned true, so the process has ended and exitValue does not
        // throw.
        int exitCode = process.exitValue();
        if (exitCode != 0) {
            logger.warn("Command exited with {}: {}", exitCode, command);
            return CommandResult.failure(stdout, stderr);
        }
        return CommandResult.success(stdout, stderr);
    }

    /**
     * The reader is closed by try-with-resources when the stream ends; an IOException, such as a
     * pipe closing after a kill, just ends the loop with whatever lines were read.
     */
    private static Thread drain(BufferedReader reader, List<String> lines) {
        Thread thread = new Thread(() -> {
            try (reader) {
                String line;
                while ((line = reader.readLine()) != null) {
                    lines.add(line);
                }
            } catch (IOException e) {
                logger.debug("Stopped reading command output: {}", e.getMessage());
            }
        }, "command-output");
        // Daemon, so a reader stuck on a pipe held open by a leftover process never keeps the JVM
        // running.
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    private static void kill(Process process) {
        // Found before the shell is killed, as they can no longer be found through it afterwards,
        // and killed after it, so the shell cannot go on to its next step when one of them ends.
        List<ProcessHandle> descendants = process.descendants().toList();
        process.destroyForcibly();
        descendants.forEach(ProcessHandle::destroyForcibly);
    }
}
