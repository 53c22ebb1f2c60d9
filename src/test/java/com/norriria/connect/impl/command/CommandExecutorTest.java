/*
 * Runs real sh commands through CommandExecutor, so it needs sh, seq and sleep on the machine. It
 * covers success, a non-zero exit, a timeout that kills children, and a shell that cannot start.
 */
package com.norriria.connect.impl.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class CommandExecutorTest {

    @Test
    void exitZeroSucceedsWithTheStdoutLines() {
        CommandResult result = CommandExecutor.execute("sh", "-c", "echo one; echo two", 5);

        assertTrue(result.success());
        assertEquals(List.of("one", "two"), result.stdout());
    }

    @Test
    void nonZeroExitFailsWithAllOfStderrEvenPastAFullPipe() {
        // The 20000 lines of stderr outgrow a pipe buffer, so the exit code is only reached if
        // stderr is drained while the process runs.
        CommandResult result = CommandExecutor.execute("sh", "-c", "seq 1 20000 >&2; exit 3", 5);

        assertFalse(result.success());
        assertEquals(20000, result.stderr().size());
    }

    @Test
    void aCommandThatOutlivesItsTimeoutIsKilledWithItsChildren() {
        long started = System.nanoTime();
        // The one-second timeout ends the shell during sleep 30, so "late" is never printed.
        CommandResult result = CommandExecutor.execute("sh", "-c", "echo started; sleep 30; echo late", 1);

        assertFalse(result.success());
        assertEquals(List.of("started"), result.stdout());
        // A sleep left running would hold the output open until the readers give up.
        assertTrue(System.nanoTime() - started < 4_000_000_000L);
    }

    @Test
    void aShellThatCannotStartFailsWithTheReason() {
        // The start itself fails here, so the result comes from the IOException branch rather than
        // from an exit code.
        CommandResult result = CommandExecutor.execute("no-such-shell", "-c", "true", 5);

        assertFalse(result.success());
        assertTrue(result.stderr().get(0).contains("no-such-shell"));
    }
}
