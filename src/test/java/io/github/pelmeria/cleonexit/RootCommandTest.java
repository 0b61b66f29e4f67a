/*
 * Runs real /bin/sh commands through RootCommand.execute. The tests check that stdout, stderr and
 * the exit code are captured, and that a timeout ends a long command, marks it incomplete and
 * reports exit code -1. A launch failure must come back as a result that carries the IOException
 * in stderr.
 */
package io.github.pelmeria.cleonexit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RootCommandTest {
    @Test
    public void capturesOutputAndExitCode() {
        RootCommand.Result r = RootCommand.execute(new String[] {"/bin/sh", "-c", "echo out; echo err >&2; exit 3"}, 5000L);
        assertEquals("out\n", r.stdout);
        assertEquals("err\n", r.stderr);
        assertEquals(3, r.exitCode);
        assertFalse(r.isSuccess());
        assertTrue(RootCommand.execute(new String[] {"/bin/sh", "-c", "true"}, 5000L).isSuccess());
    }

    @Test
    public void timeoutEndsTheCommand() {
        long start = System.nanoTime();
        // Through exec, sleep becomes the started process itself; a 500 ms timeout must return
        // well under the 5000 ms bound.
        RootCommand.Result r = RootCommand.execute(new String[] {"/bin/sh", "-c", "echo started; exec sleep 30"}, 500L);
        assertTrue((System.nanoTime() - start) / 1_000_000L < 5000L);
        assertTrue(r.incomplete);
        assertEquals(-1, r.exitCode);
        assertFalse(r.isSuccess());
    }

    @Test
    public void launchFailureIsAResult() {
        RootCommand.Result r = RootCommand.execute(new String[] {"/nonexistent/sh", "-c", "true"}, 1000L);
        assertEquals(-1, r.exitCode);
        assertFalse(r.incomplete);
        assertTrue(r.stderr, r.stderr.contains("IOException"));
    }
}
