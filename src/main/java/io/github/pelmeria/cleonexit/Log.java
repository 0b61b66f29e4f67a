/*
 * Writes hook-side log messages, gated by key=value settings read first from ConfStore.hookText()
 * and otherwise from one of two config.prop files. mask() turns log_enabled and log_level into a
 * bit mask, cached for 3 s, which key, log, verbose and debug test before calling emit. emit sends
 * each message to logcat and the Xposed log. It then calls writeLine, which appends the message
 * with a timestamp to every log path not in its 60 s failure backoff. When a path's write count
 * passes 256 KiB, trimIfNeeded rewrites that file down to its last lines.
 */
package io.github.pelmeria.cleonexit;

import de.robv.android.xposed.XposedBridge;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** 钩子端日志：按 config.prop 的 log_enabled / log_level 决定输出。
 *
 * 每条日志追加到 LOG_PATHS 中每个可写位置；超过 LOG_MAX_BYTES 时保留最后 N 行写回。 */
final class Log {
    static final String TAG = "CleanOnExit";
    static final String CFG_MODULE = "/data/adb/cleonexit/config.prop";
    static final String CFG_SYS    = "/data/system/cleonexit/config.prop";
    private static final long CFG_CACHE_MS = 1000L;

    // 日志文件路径：逐个尝试写入。
    private static final String[] LOG_PATHS = {
            "/data/system/cleonexit/clean.log",
            "/data/adb/cleonexit/clean.log",
            "/data/user/0/io.github.pelmeria.cleonexit/cache/clean.log",
    };
    // 路径写失败后的退避截止时刻（ms），60s 内不再重试该路径。
    private static final long[] PATH_FAIL_UNTIL = new long[LOG_PATHS.length];
    /**
     * A failed write at time t skips that path until t + 60000 ms; a successful write resets its
     * entry to 0.
     */
    private static final long PATH_RETRY_MS = 60_000L;
    /**
     * Checked against the per-path count of characters appended in this process, and again against
     * the real file length before trimming.
     */
    private static final long LOG_MAX_BYTES = 256L * 1024;           // 256 KiB
    /**
     * Line count kept when log_keep is unset or not an integer; trimIfNeeded clamps any configured
     * value into 50..5000.
     */
    private static final int LOG_KEEP_LINES = 200;                   // 裁剪后保留

    // 各路径本进程累计写入字节数，超过 LOG_MAX_BYTES 才检查裁剪。
    private static final long[] writtenBytes = new long[LOG_PATHS.length];

    /**
     * Gives each thread its own formatter, since SimpleDateFormat holds mutable state and is not
     * thread-safe.
     */
    private static final ThreadLocal<SimpleDateFormat> SDF = new ThreadLocal<SimpleDateFormat>() {
        @Override protected SimpleDateFormat initialValue() {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        }
    };

    private Log() {}

    // 配置文本缓存 3s：优先 ConfStore.hookText()，为空时读 config.prop（CFG_SYS 优先，其次 CFG_MODULE）。
    private static volatile long cfgTs = 0;
    private static volatile String cfgData = null;

    private static String configText() {
        long now = System.currentTimeMillis();
        String d = cfgData;
        // Cached text is reused for 3000 ms. A null result is never served from cache, so a
        // missing config is looked up again on every call.
        if (d != null && now - cfgTs < 3000) return d;
        d = ConfStore.hookText();
        // Non-empty text from ConfStore wins, and the files are not read.
        if (d.length() > 0) {
            cfgData = d; cfgTs = System.currentTimeMillis(); return d;
        }
        String data = null;
        try {
            File f = new File(CFG_SYS);
            // CFG_SYS is used when it exists, otherwise CFG_MODULE.
            if (!f.exists()) f = new File(CFG_MODULE);
            if (f.exists()) {
                BufferedReader r = new BufferedReader(new FileReader(f));
                try {
                    StringBuilder sb = new StringBuilder(256);
                    String line;
                    while ((line = r.readLine()) != null) {
                        // Each line is trimmed, so cfg still finds keys that are indented in the
                        // file.
                        sb.append(line.trim()).append('\n');
                    }
                    data = sb.toString();
                } finally { r.close(); }
            }
        } catch (Throwable ignored) {}
        // Null when neither file exists or reading failed.
        cfgData = data;
        cfgTs = now;
        return data;
    }

    static String cfg(String key) {
        String text = configText();
        if (text == null) return null;
        String pref = key + "=";
        int idx = 0;
        while (true) {
            int p = text.indexOf(pref, idx);
            if (p < 0) return null;
            // Only a match at the start of the text or right after a newline counts. Looking up
            // "level" skips the "level=" inside "log_level=3" and searches on from p + 1.
            if (p == 0 || text.charAt(p - 1) == '\n') {
                int eol = text.indexOf('\n', p);
                String v = eol < 0 ? text.substring(p + pref.length())
                                   : text.substring(p + pref.length(), eol);
                v = v.trim();
                // An empty value counts as absent, so "log_level=" falls back to the default.
                return v.length() == 0 ? null : v;
            }
            idx = p + 1;
        }
    }

    static int cfgInt(String key, int dflt) {
        String v = cfg(key);
        if (v == null) return dflt;
        // Non-integer text such as "3x" returns dflt.
        try { return Integer.parseInt(v); } catch (Throwable t) { return dflt; }
    }

    static String cfgStr(String key, String dflt) {
        String v = cfg(key);
        return v == null || v.length() == 0 ? dflt : v;
    }

    // 日志级别位：
    //   log_enabled=0  —— 全无
    //   log_level=1    —— 全无
    //   log_level=2    —— 关键 + 日志 + 详细
    //   log_level=3    —— 关键 + 日志 + 详细 + 调试
    //   其他           —— 关键 + 日志
    private static final int LV_KEY     = 0x01;
    private static final int LV_LOG     = 0x02;
    private static final int LV_VERBOSE = 0x08;
    private static final int LV_DEBUG   = 0x10;

    // 级别掩码缓存 3s。
    private static volatile int maskCache = -1;
    private static volatile long maskTs = 0;

    private static int mask() {
        long now = System.currentTimeMillis();
        int m = maskCache;
        // -1 marks "not computed yet", since every real mask is 0 or positive.
        if (m >= 0 && now - maskTs < 3000) return m;
        // Logging stays off unless log_enabled is a non-zero integer; a missing key counts as 0.
        if (cfgInt("log_enabled", 0) == 0) m = 0;
        else {
            switch (cfgInt("log_level", 0)) {
                case 1: m = 0; break;
                case 2: m = LV_KEY | LV_LOG | LV_VERBOSE; break;
                case 3: m = LV_KEY | LV_LOG | LV_VERBOSE | LV_DEBUG; break;
                // Worked values: level 2 gives 0x0B, level 3 gives 0x1B, and any other level,
                // including a missing one, gives 0x03.
                default:m = LV_KEY | LV_LOG; break;
            }
        }
        maskCache = m; maskTs = now;
        return m;
    }

    static boolean verboseEnabled() {
        return (mask() & LV_VERBOSE) != 0;
    }
    static boolean debugEnabled() {
        return (mask() & LV_DEBUG) != 0;
    }
    static boolean enabled() {
        return mask() != 0;
    }

    // ---- 日级别输出 ----
    static void key(String msg)     { if ((mask() & LV_KEY) != 0) emit(msg); }
    static void log(String msg)     { if ((mask() & LV_LOG) != 0) emit(msg); }
    static void verbose(String msg) { if ((mask() & LV_VERBOSE) != 0) emit(msg); }
    static void debug(String msg)   { if ((mask() & LV_DEBUG) != 0) emit(msg); }

    /** 强制输出（忽略配置门限）。 */
    static void force(String msg) { emit(msg); }

    private static void emit(String msg) {
        try {
            // Failures of either platform log are swallowed, so the file write below still
            // happens.
            android.util.Log.i(TAG, msg);
            XposedBridge.log("[" + TAG + "] " + msg);
        } catch (Throwable ignored) {}
        writeLine(msg);
    }

    // ---- 持久化到文件 ----
    private static synchronized void writeLine(String msg) {
        // Each line has a yyyy-MM-dd HH:mm:ss timestamp, then " [hook] ", the message and a
        // newline.
        String line = SDF.get().format(new Date()) + " [hook] " + msg + "\n";
        long now = System.currentTimeMillis();
        for (int i = 0; i < LOG_PATHS.length; i++) {
            // Paths still in backoff are skipped without touching the filesystem.
            if (now < PATH_FAIL_UNTIL[i]) continue;  // 退避期内
            try {
                File f = new File(LOG_PATHS[i]);
                File parent = f.getParentFile();
                if (parent != null && !parent.exists()) parent.mkdirs();
                // 追加单行（避免每条日志重写整文件）。
                FileWriter fw = new FileWriter(f, true);
                try { fw.write(line); } finally { fw.close(); }
                PATH_FAIL_UNTIL[i] = 0;
                // Counts characters of the line, not encoded bytes.
                writtenBytes[i] += line.length();
                // 累计量超阈才裁剪，并以实际文件大小重置计数。
                if (writtenBytes[i] > LOG_MAX_BYTES) {
                    trimIfNeeded(f);
                    // Resets the count to the real file size. If trimming did nothing because the
                    // file held too few lines, the count stays above the limit and the check
                    // repeats on the next write.
                    writtenBytes[i] = f.length();
                }
            } catch (Throwable t) {
                PATH_FAIL_UNTIL[i] = now + PATH_RETRY_MS;
            }
        }
    }

    // 文件超阈时保留最后 N 行：先写临时文件再 rename 替换原文件。
    private static void trimIfNeeded(File f) {
        try {
            if (!f.exists() || f.length() <= LOG_MAX_BYTES) return;
            // Example: log_keep=20 becomes 50, and 9000 becomes 5000.
            int keep = cfgInt("log_keep", LOG_KEEP_LINES);
            if (keep < 50) keep = 50;
            if (keep > 5000) keep = 5000;
            // The whole file is read into memory before its tail is kept.
            List<String> lines = new ArrayList<>(keep * 2);
            BufferedReader br = new BufferedReader(new FileReader(f), 8192);
            try {
                String line;
                while ((line = br.readLine()) != null) lines.add(line);
            } finally { br.close(); }
            int total = lines.size();
            if (total <= keep) return;
            int start = total - keep;
            String header = "--- 日志已轮转(" + total + " 行截断, 保留最后 " + keep + " 行) ---\n";
            // Writing to a separate .tmp file first leaves the original intact until the rename.
            File tmp = new File(f.getAbsolutePath() + ".tmp");
            FileWriter fw = new FileWriter(tmp, false);
            try {
                fw.write(header);
                for (int i = start; i < total; i++) {
                    fw.write(lines.get(i));
                    fw.write("\n");
                }
            } finally { fw.close(); }
            // 放开原文件与临时文件的全局读写权限。
            try { f.setReadable(true, false); f.setWritable(true, false);
                  tmp.setReadable(true, false); tmp.setWritable(true, false); } catch (Throwable ignored) {}
            // renameTo replaces f with the trimmed copy; if it fails, the same content is written
            // straight over f.
            if (!tmp.renameTo(f)) {
                // rename 失败时直接覆盖写原文件。
                FileWriter fw2 = new FileWriter(f, false);
                try {
                    fw2.write(header);
                    for (int i = start; i < total; i++) {
                        fw2.write(lines.get(i));
                        fw2.write("\n");
                    }
                } finally { fw2.close(); }
                // The temp file is removed only in this fallback, since after a successful rename
                // it no longer exists under that name.
                tmp.delete();
            }
        } catch (Throwable ignored) {}
    }
}
