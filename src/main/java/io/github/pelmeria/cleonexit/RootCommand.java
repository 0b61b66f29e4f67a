/*
 * Runs a command line through su or /system/bin/sh under one overall deadline and captures its
 * output. Two daemon Drain threads read stdout and stderr concurrently, each capped at 2 MiB.
 * execute folds timeouts, truncation and read errors into a Result, and isSuccess needs a finished
 * process with exit code 0.
 */
package io.github.pelmeria.cleonexit;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

public final class RootCommand {
    public static final class Result {
        public final String stdout;
        public final String stderr;
        public final int exitCode;
        public final boolean incomplete;

        public Result(String stdout, String stderr, int exitCode, boolean incomplete) {
            this.stdout = stdout == null ? "" : stdout;
            this.stderr = stderr == null ? "" : stderr;
            this.exitCode = exitCode;
            this.incomplete = incomplete;
        }

        public boolean isSuccess() {
            return !incomplete && exitCode == 0;
        }
    }

    private static final int MAX_OUTPUT_BYTES = 2 * 1024 * 1024;

    private RootCommand() {}

    public static Result runShell(String command, boolean root, long timeoutMillis) {
        String[] argv = {root ? "su" : "/system/bin/sh", "-c", command};
        return execute(argv, timeoutMillis);
    }

    static Result execute(String[] argv, long timeoutMillis) {
        Process process = null;
        Drain out = null;
        Drain err = null;
        // The deadline is fixed once, so the process wait and both joins share one budget; a
        // timeout below 1 ms is raised to 1.
        long deadline = System.nanoTime()
                + TimeUnit.MILLISECONDS.toNanos(Math.max(1L, timeoutMillis));
        try {
            process = new ProcessBuilder(argv).start();
            // Closing stdin gives the child end-of-file at once if it reads input.
            process.getOutputStream().close();
            out = new Drain(process.getInputStream());
            err = new Drain(process.getErrorStream());
            // The drains start before the wait so a child writing much output cannot stall on a
            // full pipe.
            out.start();
            err.start();
            boolean finished = process.waitFor(remainingMillis(deadline),
                    TimeUnit.MILLISECONDS);
            // On timeout a normal destroy gets 100 ms before a forced kill.
            if (!finished) {
                process.destroy();
                if (!process.waitFor(100L, TimeUnit.MILLISECONDS)) {
                    process.destroyForcibly();
                }
            }
            out.join(Math.min(250L, remainingMillis(deadline)));
            err.join(Math.min(250L, remainingMillis(deadline)));
            boolean incomplete = out.isAlive() || err.isAlive() || out.failed
                    || err.failed || out.truncated || err.truncated;
            // The exit code is -1 whenever output was truncated or a read failed, although the
            // incomplete flag reports only a timeout or a still-running drain. E.g. 3 MiB of
            // stdout from a command exiting 0 gives exitCode -1 and incomplete false, so isSuccess
            // is false.
            return new Result(out.readText(), err.readText(),
                    finished && !incomplete ? process.exitValue() : -1,
                    !finished || out.isAlive() || err.isAlive());
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            return new Result(out != null ? out.readText() : "", "interrupted", -1, true);
        } catch (Exception ex) {
            // For a launch or I/O error, stderr carries the exception text and exitCode is -1.
            return new Result(out != null ? out.readText() : "",
                    ex.toString(), -1, false);
        } finally {
            if (process != null) {
                try { process.getInputStream().close(); } catch (Exception ignored) {}
                try { process.getErrorStream().close(); } catch (Exception ignored) {}
                try { process.destroy(); } catch (Exception ignored) {}
            }
        }
    }

    /**
     * Clamped to at least 1 ms even after the deadline has passed.
     */
    private static long remainingMillis(long deadline) {
        return Math.max(1L,
                TimeUnit.NANOSECONDS.toMillis(deadline - System.nanoTime()));
    }

    /**
     * Copies one child stream into memory until end of stream. It sets failed on a read error and
     * sets truncated once bytes past the cap are dropped.
     */
    private static final class Drain extends Thread {
        private final InputStream input;
        private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        volatile boolean failed;
        volatile boolean truncated;

        Drain(InputStream input) {
            super("coe-command-output");
            this.input = input;
            setDaemon(true);
        }

        @Override
        public void run() {
            byte[] data = new byte[4096];
            try {
                int read;
                while ((read = input.read(data)) != -1) {
                    synchronized (buffer) {
                        // Keep reading past the cap so the child never blocks, but drop the excess
                        int accepted = Math.min(read,
                                MAX_OUTPUT_BYTES - buffer.size());
                        if (accepted > 0) {
                            buffer.write(data, 0, accepted);
                        }
                        if (accepted < read) {
                            truncated = true;
                        }
                    }
                }
            } catch (Exception ex) {
                failed = true;
            }
        }

        /**
         * Locks the same buffer as the writer, so reading while the thread is still alive sees
         * only whole chunks.
         */
        String readText() {
            synchronized (buffer) {
                try {
                    return buffer.toString("UTF-8");
                } catch (Exception ignored) {
                    return "";
                }
            }
        }
    }
}
