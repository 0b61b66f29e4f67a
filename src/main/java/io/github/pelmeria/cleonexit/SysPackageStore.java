/*
 * Builds a name-sorted list of user-0 packages, each tagged as system, system with a launcher
 * entry, or third-party, from root pm and cmd package queries. The list is published to
 * sys_pkgs.txt through a temp file and mv. refreshPackages runs one refresh at a time, hands its
 * result to concurrent callers and reuses a success for five minutes. Query, parse and validation
 * failures throw, and the message becomes a failed Result.
 */
package io.github.pelmeria.cleonexit;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class SysPackageStore {
    public static final class Result {
        public final boolean success;
        public final String message;
        public final String content;

        Result(boolean success, String message, String content) {
            this.success = success;
            this.message = message;
            this.content = content;
        }
    }

    interface Runner {
        RootCommand.Result execute(String command, long timeoutMillis);
    }

    public static final SysPackageStore DEFAULT = new SysPackageStore(
            (command, timeout) -> RootCommand.runShell(command, true, timeout),
            "/data/system/cleonexit",
            "io.github.pelmeria.cleonexit");

    /**
     * This marker is echoed only when the query exits 0, so finding it at the end of stdout shows
     * the query ran to completion.
     */
    private static final String QUERY_COMPLETE_MARKER =
            "__COE_QUERY_COMPLETE__";
    private static final String PUBLISHED_MARKER = "__COE_PUBLISHED__";
    private static final long CACHE_TTL_NANOS =
            TimeUnit.MINUTES.toNanos(5L);
    private static final Pattern PACKAGE_NAME_PATTERN =
            Pattern.compile("[A-Za-z0-9_]+(?:\\.[A-Za-z0-9_]+)*");
    private static final Pattern COMPONENT_PATTERN =
            Pattern.compile("(?<![A-Za-z0-9_.])([A-Za-z0-9_]+(?:\\."
                    + "[A-Za-z0-9_]+)+)/[A-Za-z0-9_.$]+(?:[A-Za-z0-9_.$]*)"
                    + "(?![A-Za-z0-9_.$])");
    private final Runner runner;
    private final String dataDir;
    private final String appPackage;
    /**
     * Guards refreshing, lastRefreshNanos and cached; waiting callers block on it until a refresh
     * finishes.
     */
    private final Object lock = new Object();
    private boolean refreshing;
    private long lastRefreshNanos;
    private Result cached = new Result(false, "清单尚未生成", "");

    SysPackageStore(Runner runner, String dataDir, String appPackage) {
        this.runner = runner;
        this.dataDir = dataDir;
        this.appPackage = appPackage;
    }

    /**
     * Concurrent callers wait for the running refresh and receive its result, which may be a
     * failure. Without force, a success younger than five minutes is returned as is. The queries
     * run outside the lock.
     */
    public Result refreshPackages(boolean force) {
        synchronized (lock) {
            if (refreshing) {
                // Another caller is already refreshing; wait for its result
                while (refreshing) {
                    try {
                        lock.wait();
                    } catch (InterruptedException ex) {
                        Thread.currentThread().interrupt();
                        return new Result(false, "等待清单已取消", "");
                    }
                }
                return cached;
            }
            if (!force && lastRefreshNanos > 0L && System.nanoTime()
                    - lastRefreshNanos < CACHE_TTL_NANOS) {
                return cached;
            }
            refreshing = true;
        }
        Result result;
        try {
            result = queryAndPublish();
        } catch (Exception ex) {
            result = new Result(false, ex.getMessage(), "");
        }
        synchronized (lock) {
            cached = result;
            if (result.success) {
                lastRefreshNanos = System.nanoTime();
            } else {
                // Resetting to 0 makes the next call query again instead of serving the cached
                // failure.
                lastRefreshNanos = 0L;
            }
            refreshing = false;
            lock.notifyAll();
        }
        return result;
    }

    private Result queryAndPublish() {
        String systemText = runQuery("pm list packages -s --user 0");
        String thirdPartyText = runQuery("pm list packages -3 --user 0");
        String launcherText = runQuery("cmd package query-activities --brief "
                + "--user 0 -a android.intent.action.MAIN -c "
                + "android.intent.category.LAUNCHER");
        String content = buildPackageList(systemText, thirdPartyText,
                launcherText, appPackage);
        String token = UUID.randomUUID().toString();
        String tmp = dataDir + "/.sys_pkgs-" + token + ".tmp";
        String finalPath = dataDir + "/sys_pkgs.txt";
        // Write to a temp file and atomically move it into place
        String command = "tmp=" + shellQuote(tmp) + "; trap 'rm -f \"$tmp\"' "
                + "EXIT HUP INT TERM; mkdir -p " + shellQuote(dataDir)
                + " && printf '%s' " + shellQuote(content)
                + " > \"$tmp\" && chmod 644 \"$tmp\" && mv -f \"$tmp\" "
                + shellQuote(finalPath) + " && printf '" + PUBLISHED_MARKER
                + "'";
        RootCommand.Result result = runner.execute(command, 10000L);
        // On failure the earlier sys_pkgs.txt stays in place and the returned content is empty.
        if (!result.isSuccess()
                || !PUBLISHED_MARKER.equals(result.stdout.trim())) {
            return new Result(false, "清单发布失败，保留旧清单", "");
        }
        return new Result(true, "", content);
    }

    /**
     * E.g. stdout "package:a\n__COE_QUERY_COMPLETE__" returns "package:a"; a non-zero exit, a
     * timeout or a missing trailing marker throws.
     */
    private String runQuery(String command) {
        RootCommand.Result result = runner.execute(command + " && printf "
                + "'\\n" + QUERY_COMPLETE_MARKER + "\\n'", 20000L);
        String stdout = result.stdout.trim();
        if (!result.isSuccess() || !stdout.endsWith(QUERY_COMPLETE_MARKER)) {
            throw new IllegalStateException("包查询失败: " + command);
        }
        return stdout.substring(0, stdout.length()
                - QUERY_COMPLETE_MARKER.length()).trim();
    }

    /**
     * The current app's package must be in the union of both lists. A package listed as both
     * system and third-party gets code 2, because the third-party loop runs last. E.g. system
     * {a.b} with a launcher entry plus third-party {c.d} gives "a.b 1\nc.d 2\n".
     */
    static String buildPackageList(String systemText, String thirdPartyText,
                                   String launcherText, String appPackage) {
        Set<String> visibleSystem = parsePackageList(systemText);
        Set<String> thirdParty = parsePackageList(thirdPartyText);
        Set<String> launcher = parseLauncherActivities(launcherText);
        Set<String> expected = new TreeSet<>(visibleSystem);
        expected.addAll(thirdParty);
        if (appPackage != null && !expected.contains(appPackage)) {
            throw new IllegalArgumentException("包清单不完整（缺少当前应用）");
        }
        // 0 = system without launcher entry, 1 = system with launcher entry, 2 = third-party
        Map<String, Integer> tracked = new TreeMap<>();
        for (String packageName : visibleSystem) {
            tracked.put(packageName,
                    launcher.contains(packageName) ? 1 : 0);
        }
        for (String packageName : thirdParty) {
            tracked.put(packageName, 2);
        }
        if (!tracked.keySet().equals(expected)) {
            throw new IllegalStateException("包集合校验失败");
        }
        StringBuilder builder = new StringBuilder();
        for (Map.Entry<String, Integer> entry : tracked.entrySet()) {
            builder.append(entry.getKey()).append(' ')
                    .append(entry.getValue()).append('\n');
        }
        return builder.toString();
    }

    /**
     * Every non-blank line must begin exactly with "package:", with no leading whitespace,
     * followed by a name of letters, digits, underscores and dots. Any other line throws.
     */
    static Set<String> parsePackageList(String output) {
        Set<String> packages = new TreeSet<>();
        for (String line : output.split("\\r?\\n")) {
            if (line.trim().length() == 0) {
                continue;
            }
            if (!line.startsWith("package:")) {
                throw new IllegalArgumentException("包查询包含异常输出");
            }
            String packageName = line.substring("package:".length()).trim();
            if (!PACKAGE_NAME_PATTERN.matcher(packageName).matches()) {
                throw new IllegalArgumentException("非法包名");
            }
            packages.add(packageName);
        }
        return packages;
    }

    /**
     * Collects the package part of each "package/activity" token; the package must contain a dot
     * and must not follow a name character. Output with no such token is accepted only if blank or
     * a "0 activities found" or "No activities found" message; otherwise it throws.
     */
    static Set<String> parseLauncherActivities(String output) {
        Set<String> packages = new TreeSet<>();
        Matcher matcher = COMPONENT_PATTERN.matcher(output);
        while (matcher.find()) {
            packages.add(matcher.group(1));
        }
        if (packages.isEmpty() && output.trim().length() > 0
                && !output.trim().matches("(?is)(?:0 activities? found:?|"
                + "No activities found\\.?)")) {
            throw new IllegalArgumentException("无法确认桌面入口查询结果");
        }
        return packages;
    }

    /**
     * Wraps the value in single quotes and turns each quote into '\'' so the shell sees one
     * literal word, e.g. it's becomes 'it'\''s'.
     */
    static String shellQuote(String value) {
        return "'" + value.replace("'", "'\\''") + "'";
    }
}
