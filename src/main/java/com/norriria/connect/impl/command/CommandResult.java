/*
 * Immutable outcome of a shell command: a success flag plus the captured stdout and stderr lines,
 * with a factory method for each outcome.
 */
package com.norriria.connect.impl.command;

import java.util.List;
import java.util.Objects;

public record CommandResult(boolean success, List<String> stdout, List<String> stderr) {

    /**
     * List.copyOf makes immutable copies, so later changes to the caller's lists do not show here.
     * It throws NullPointerException if either list, or any element in it, is null.
     */
    public CommandResult {
        stdout = List.copyOf(stdout);
        stderr = List.copyOf(stderr);
    }

    public static CommandResult success(List<String> stdout, List<String> stderr) {
        return new CommandResult(true, stdout, stderr);
    }

    public static CommandResult failure(List<String> stdout, List<String> stderr) {
        return new CommandResult(false, stdout, stderr);
    }

    public List<String> getStdOutLines() {
        return stdout;
    }

    public List<String> getStdErrLines() {
        return stderr;
    }

    /**
     * Returns the first line trimmed, or null when there is no output.
     */
    public String firstStdoutLine() {
        return stdout.stream()
                .filter(Objects::nonNull)
                .map(String::trim)
                .findFirst()
                .orElse(null);
    }
}
