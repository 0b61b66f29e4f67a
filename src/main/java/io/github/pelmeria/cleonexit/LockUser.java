/*
 * Answers whether a package is locked for a given Android user. It reads the Settings.System
 * "locked_apps" string through reflective calls into HookMain and splits it into one package set
 * per user id. load() keeps the parsed map for 1.5 s, so repeated isLocked and isLockedAny calls
 * within that window reuse one parse. The userIdOf* helpers supply the user id, either from a
 * pid's uid or from a task object found in HookMain's task list. Every public method catches
 * Throwable and falls back to false or -1.
 */
package io.github.pelmeria.cleonexit;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 解析 Settings.System "locked_apps" 的用户感知版。
 *
 * 数据格式：
 *   {"v":3,"apps":[{"u":0,"pkgs":["com.a","com.b"]},{"u":10,"pkgs":["com.c"]}]}
 *
 * 性能：~1.5s 缓存；按 userId 分桶单次扫描。所有外部入口都吞 Throwable，绝不影响主流程。
 */
public final class LockUser {

    /**
     * Age limit for the parsed map: a lookup 1499 ms after the last load reuses it, while one at
     * 1500 ms re-reads the setting.
     */
    private static final long TTL_MS = 1500L;
    /**
     * Uid block size per user, so uid 1010123 divided by 100000 gives user 10.
     */
    private static final int PER_USER_RANGE = 100000;

    /**
     * Holds the last parsed map, including an empty one when reading or parsing failed.
     */
    private static volatile Map<Integer, Set<String>> cache;
    private static volatile long cacheTs;

    private LockUser() {}

    /** 给定包名 + 用户 id，是否在该用户的锁列表里；userId < 0 时按任意用户判断。 */
    public static boolean isLocked(String pkg, int userId) {
        if (pkg == null || pkg.length() == 0) return false;
        try {
            // Negative ids come from the userIdOf* helpers' -1 failure value, so an unknown user
            // falls back to matching any user.
            if (userId < 0) return isLockedAny(pkg);
            // A user absent from the map yields null here and counts as not locked.
            Set<String> s = load().get(userId);
            return s != null && s.contains(pkg);
        } catch (Throwable t) {
            return false;
        }
    }

    /** userId 未知时的回退：包名在任意用户的锁列表里都算命中。 */
    public static boolean isLockedAny(String pkg) {
        if (pkg == null || pkg.length() == 0) return false;
        try {
            for (Set<String> s : load().values()) {
                if (s != null && s.contains(pkg)) return true;
            }
        } catch (Throwable ignored) {}
        return false;
    }

    /** 通过 PID → uid → userId（uid / 100000）。失败返回 -1。 */
    public static int userIdOfPid(int pid) {
        if (pid <= 0) return -1;
        try {
            int uid = HookCall.uidByPid(pid);
            // A uid of 0 or below falls through to -1, the same result as a failed lookup.
            if (uid > 0) return uid / PER_USER_RANGE;
        } catch (Throwable ignored) {}
        return -1;
    }

    /** 在任务列表里按 taskId 找到任务对象，再取其 userId。失败 -1。 */
    public static int userIdOfTask(int taskId) {
        if (taskId <= 0) return -1;
        try {
            List<?> all = HookCall.getTaskList();
            if (all == null) return -1;
            // The first task info whose id matches decides; later entries with the same id are not
            // looked at.
            for (int i = 0, n = all.size(); i < n; i++) {
                Object task = all.get(i);
                if (task == null) continue;
                if (HookCall.getTaskIdFromInfo(task) == taskId) return userIdOfTaskObject(task);
            }
        } catch (Throwable ignored) {}
        return -1;
    }

    /** 直接从任务对象取 userId。失败 -1。 */
    public static int userIdOfTaskObject(Object task) {
        if (task == null) return -1;
        try {
            // userId 字段，取不到再试 mUserId
            Object o = field(task, "userId");
            // A null here means the field is missing along the whole class chain or its value is
            // null; either way the alternate name is tried.
            if (o == null) o = field(task, "mUserId");
            // Anything other than a Number, including null, yields -1.
            if (o instanceof Number) return ((Number) o).intValue();
        } catch (Throwable ignored) {}
        return -1;
    }

    // ======================================================================
    // 内部
    // ======================================================================

    private static Map<Integer, Set<String>> load() {
        long now = System.currentTimeMillis();
        Map<Integer, Set<String>> c = cache;
        // Within the TTL the same map instance is returned to every caller, so callers must not
        // modify it.
        if (c != null && now - cacheTs < TTL_MS) return c;
        // The map is filled completely before it is published to cache, so readers never see a
        // half-filled map.
        Map<Integer, Set<String>> fresh = new HashMap<>();
        try {
            String raw = HookCall.settingsGet();
            if (raw != null && raw.length() > 0) parseInto(raw, fresh);
        } catch (Throwable ignored) {}
        // Stored even when empty, so a failing read is not retried until the TTL passes.
        cache = fresh;
        cacheTs = now;
        return fresh;
    }

    /**
     * 一次线性扫描：遍历所有 `"u":<int>` + `"pkgs":[...]` 对，写进 userId 桶。
     * 遇到格式不完整（u 后无数字、缺 pkgs 或缺方括号）即停止扫描。
     */
    private static void parseInto(String raw, Map<Integer, Set<String>> out) {
        int len = raw.length();
        int i = 0;
        while (i < len) {
            // 找 "u":
            int uStart = raw.indexOf("\"u\":", i);
            if (uStart < 0) break;
            // 解析整数
            int p = uStart + 4;
            while (p < len && raw.charAt(p) == ' ') p++;
            int sign = 1;
            // Accepts one optional minus sign after spaces, so "u":-3 gives user -3.
            if (p < len && raw.charAt(p) == '-') { sign = -1; p++; }
            int v = 0; boolean any = false;
            while (p < len) {
                char c = raw.charAt(p);
                if (c < '0' || c > '9') break;
                v = v * 10 + (c - '0');
                p++; any = true;
            }
            // If no digits follow "u":, the whole parse stops; buckets filled so far stay in out.
            if (!any) return;
            int curUser = v * sign;
            // 找其后的 "pkgs":[...]
            int pkgStart = raw.indexOf("\"pkgs\"", p);
            if (pkgStart < 0) return;
            int arrOpen = raw.indexOf('[', pkgStart);
            // The first ']' after '[' is taken as the array end; entries are read only up to it.
            int arrClose = arrOpen < 0 ? -1 : raw.indexOf(']', arrOpen);
            if (arrOpen < 0 || arrClose < 0) return;
            Set<String> bucket = out.get(curUser);
            // Repeated entries for the same user merge into one set.
            if (bucket == null) { bucket = new HashSet<>(); out.put(curUser, bucket); }
            String body = raw.substring(arrOpen + 1, arrClose);
            int s = 0;
            while (true) {
                int q1 = body.indexOf('"', s);
                int q2 = q1 < 0 ? -1 : body.indexOf('"', q1 + 1);
                // A quote with no partner ends the scan of this array.
                if (q1 < 0 || q2 < 0) break;
                // Example: body "com.a","com.b" yields com.a and then com.b, with s moving past
                // each closing quote.
                String pkg = body.substring(q1 + 1, q2).trim();
                // 过滤：必须含点（即至少 a.b 二级）
                if (pkg.length() > 0 && pkg.indexOf('.') > 0) bucket.add(pkg);
                s = q2 + 1;
            }
            i = arrClose + 1;
        }
    }

    /**
     * Searches the runtime class and then each superclass for a declared field of that name and
     * makes it accessible. Returns null if no class declares it or any other error occurs.
     */
    private static Object field(Object o, String name) {
        try {
            Class<?> c = o.getClass();
            while (c != null) {
                try {
                    Field f = c.getDeclaredField(name);
                    f.setAccessible(true);
                    return f.get(o);
                } catch (NoSuchFieldException nsf) {
                    c = c.getSuperclass();
                }
            }
        } catch (Throwable ignored) {}
        return null;
    }

    // 反射转发到 HookMain 的静态方法；Method 缓存到 volatile 字段。
    private static final class HookCall {
        private static volatile Class<?> host;
        private static volatile Method mSettingsGet, mUidByPid, mGetTaskList, mGetTaskIdFromInfo;

        private static Class<?> host() throws Exception {
            Class<?> c = host;
            if (c == null) {
                c = Class.forName("io.github.pelmeria.cleonexit.HookMain");
                host = c;
            }
            return c;
        }

        static String settingsGet() throws Exception {
            Method m = mSettingsGet;
            if (m == null) {
                m = host().getDeclaredMethod("settingsGet",
                        String.class, String.class);
                m.setAccessible(true);
                mSettingsGet = m;
            }
            // Invoked statically with the Settings.System class name and the key. A non-String
            // result makes the cast throw, and load() then caches an empty map.
            return (String) m.invoke(null,
                    "android.provider.Settings$System", "locked_apps");
        }

        static int uidByPid(int pid) throws Exception {
            Method m = mUidByPid;
            if (m == null) {
                m = host().getDeclaredMethod("uidByPid", int.class);
                m.setAccessible(true);
                mUidByPid = m;
            }
            Object r = m.invoke(null, pid);
            // A null or non-numeric result becomes -1, which userIdOfPid treats as failure.
            return r instanceof Number ? ((Number) r).intValue() : -1;
        }

        static List<?> getTaskList() throws Exception {
            Method m = mGetTaskList;
            if (m == null) {
                m = host().getDeclaredMethod("getTaskList");
                m.setAccessible(true);
                mGetTaskList = m;
            }
            Object r = m.invoke(null);
            // A non-List result becomes null, which userIdOfTask treats as failure.
            return r instanceof List ? (List<?>) r : null;
        }

        static int getTaskIdFromInfo(Object task) throws Exception {
            Method m = mGetTaskIdFromInfo;
            if (m == null) {
                m = host().getDeclaredMethod("getTaskIdFromInfo", Object.class);
                m.setAccessible(true);
                mGetTaskIdFromInfo = m;
            }
            Object r = m.invoke(null, task);
            return r instanceof Number ? ((Number) r).intValue() : -1;
        }
    }
}
