/*
 * Defers process-kill calls made during cleanup flows, queueing each one by pid and replaying the
 * original method on a Handler after a delay unless the package is protected. Cached readers build
 * sets of input-method packages, card-locked packages and config-listed packages from system
 * settings through a lazily cached system Context. Foreground helpers resolve the top task's
 * activity record, pid and package. Shared static state tracks cleanup cycles: beginCleanAction
 * opens a cycle through beginCleanCycle, which throttles and prunes the user protection table, and
 * endCleanAction extends the guard window.
 */
package io.github.pelmeria.cleonexit;

import de.robv.android.xposed.IXposedHookLoadPackage;
import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedHelpers;
import java.lang.reflect.Method;

/**
 * All state below is static, so every hook in the process shares the same cycle counters, caches
 * and pending-kill table.
 */
public class HookMain implements IXposedHookLoadPackage {

    /** 延时杀进程记录：回放原始调用所需的上下文 */
    private static class DelayedKill {
        /**
         * receiver, method and args are kept as captured so replayOriginalProcessKill can invoke
         * the same method again with the same arguments.
         */
        final Object receiver;
        final Method method;
        final Object[] args;
        final String reason;
        /**
         * Key under which the record sits in pendingKills, so a pid holds at most one pending
         * record at a time.
         */
        final int pid;
        /**
         * Taken from killSeq.incrementAndGet(), so a rescheduled record always gets a larger
         * number than the one it replaced.
         */
        final long seq;     // 调度序号
        final long armTs;   // 入队时刻
        String pkgName;     // 解析到的包名，重排日志用
        /**
         * Compared with cleanCycleId in scheduleDelayedKill to decide whether an existing record
         * for the same pid is kept or replaced.
         */
        long cycle;         // 入队所属清理周期
        boolean oneKey;     // 入队时是否在一键流程内
        DelayedKill(Object receiver, Method method, Object[] args, String reason, int pid, long seq) {
            this.receiver = receiver;
            this.method = method;
            this.args = args;
            this.reason = reason;
            this.pid = pid;
            this.seq = seq;
            // Wall-clock time at construction, i.e. when the kill was queued.
            this.armTs = System.currentTimeMillis();
        }
    }

    /**
     * scheduleDelayedKill posts on this Handler without a null check, so it must be assigned
     * before the first kill is scheduled.
     */
    private static volatile android.os.Handler delayHandler;

    // 批量清理进行中标志：置位期间视为一键流程
    private static volatile boolean inBatchClean = false;
    // 待放行的延时杀进程记录：pid → 记录
    private static final java.util.Map<Integer, DelayedKill> pendingKills = new java.util.concurrent.ConcurrentHashMap<>();

    // 近期前台记录：包名 → 记录时刻（System.currentTimeMillis），每次开始清理动作时清空
    private static final java.util.Map<String, Long> recentForeground =
            new java.util.concurrent.ConcurrentHashMap<>();
    // 当前前台包及其记录时刻
    private static volatile String currentForegroundPkg = null;
    /**
     * Reset to 0 together with currentForegroundPkg at the start of every clean action.
     */
    private static volatile long currentForegroundTs = 0L;
    // 清理动作保护窗截止时刻
    private static volatile long cleanGuardUntil = 0L;
    /**
     * Only written when beginCleanAction gets a positive flowMs; otherwise the previous deadline
     * stays.
     */
    private static volatile long cleanFlowUntil = 0L;  // 一键流程截止时刻
    /**
     * beginCleanCycle refuses to open a cycle while this is above 1.
     */
    private static volatile int cleanFlowDepth = 0;     // 一键流程嵌套计数
    /**
     * Incremented only inside CYCLE_LOCK in beginCleanCycle; pending kills and dedupe keys are
     * tagged with it.
     */
    private static volatile long cleanCycleId = 0L;     // 清理周期号
    /**
     * Start of the last opened cycle; a new cycle within 800 ms of it is refused.
     */
    private static volatile long lastCleanCycleStart = 0L;  // 上次开周期时刻（限频用）

    // logOnce 去重集，每个清理周期清空
    private static final java.util.Set<String> logOnceSet = java.util.Collections.newSetFromMap(new java.util.concurrent.ConcurrentHashMap<>());

    // 用户保护表：包名 → 保护截止时刻（System.currentTimeMillis）
    private static final java.util.Map<String,Long> userProtectedPkgs
            = new java.util.concurrent.ConcurrentHashMap<>();
    // 清理周期门控锁
    private static final Object CYCLE_LOCK = new Object();
    // 周期内放行的系统进程计数
    private static int sysPassCount = 0;

    // 清理周期内的受保护包快照，开新周期时只保留幸存者
    private static final java.util.Set<String> cleanProtectedSnapshot = java.util.Collections.newSetFromMap(new java.util.concurrent.ConcurrentHashMap<>());
    // 延时记录序号
    private static final java.util.concurrent.atomic.AtomicLong killSeq = new java.util.concurrent.atomic.AtomicLong(0L);

    // 任务快照诊断：节流时刻与一次性取证标志
    private static volatile long lastSnapshotLog = 0L;
    /**
     * Set once and never reset, so the task-object field dump happens at most once per process.
     */
    private static volatile boolean snapshotDiagDone = false;

    // 输入法包名缓存（60 秒）
    private static volatile java.util.Set<String> imePkgCache = null;
    /**
     * Time the IME cache was filled; entries are reused for 60 s after it.
     */
    private static volatile long imePkgCacheTs = 0L;
    private static volatile long lastImeDiagLog = 0L;
    // ContentResolver 与 system Context 缓存
    private static volatile Object cachedCr = null;
    /**
     * Only non-null contexts are stored, so a failed lookup is retried on the next call.
     */
    private static volatile Object systemCtxCache = null;

    // 卡片锁定包缓存（1.5 秒），来源为系统设置 locked_apps
    private static volatile java.util.Set<String> lockedPkgCache = null;
    private static volatile long lockedPkgCacheTs = 0L;
    private static volatile long lastLockedDiagLog = 0L;
    // 仅卡片锁包缓存（1.5 秒），来源为配置 card_only_pkgs
    private static volatile java.util.Set<String> cardOnlyCache = null;
    private static volatile long cardOnlyCacheTs = 0L;
    // getRunningAppProcesses 短缓存（1.5 秒）
    private static volatile java.util.List<?> appProcCache = null;
    /**
     * Shared by pidByPkg; a list fetched within the last 1.5 s is reused instead of querying
     * again.
     */
    private static volatile long appProcCacheTs = 0L;

    /**
     * 输入法包名集合：从 Settings.Secure 读已启用/默认输入法，取不到时查询输入法服务。缓存 60 秒。
     */
    private static java.util.Set<String> imePackages() {
        long nowTs = System.currentTimeMillis();
        java.util.Set<String> cached = imePkgCache;
        // Returns the cached set itself, which may be empty; an empty result still counts as a hit
        // for 60 s.
        if (cached != null && nowTs - imePkgCacheTs < 60_000L) return cached;
        java.util.Set<String> result = new java.util.HashSet<>();
        String ime = settingsGet("android.provider.Settings$Secure", "enabled_input_methods");
        if (ime == null || ime.length() == 0) {
            // 回退：读 default_input_method
            ime = settingsGet("android.provider.Settings$Secure", "default_input_method");
        }
        if (ime == null || ime.length() == 0) {
            // 再回退：查询输入法服务
            try {
                String alt = readDefaultImeFromService();
                if (alt != null) ime = alt;
            } catch (Throwable ignore) {}
        }
        // enabled_input_methods 可为 ":" 分隔多个 "pkg/.cls"；default_input_method 也可能是简单包名
        if (ime != null) {
            // E.g. "com.a.ime/.Svc:com.b.kb/com.b.kb.Svc" splits into two entries whose parts
            // before '/' give com.a.ime and com.b.kb; an entry with no '/' is taken whole.
            for (String entry : ime.split(":")) {
                String e = entry.trim();
                int slash = e.indexOf('/');
                String pkg = slash > 0 ? e.substring(0, slash) : e;
                // Requires a '.' after the first character, so empty pieces and dotless tokens are
                // dropped.
                if (pkg.length() > 0 && pkg.indexOf('.') > 0) result.add(pkg);
            }
        }
        // Stored even when empty, so absent settings are not re-read until the 60 s window passes.
        imePkgCache = result;
        imePkgCacheTs = nowTs;
        // 诊断：每分钟至多输出一次识别结果
        if (nowTs - lastImeDiagLog > 60_000L) {
            lastImeDiagLog = nowTs;
            log("输入法识别: 读到 " + result.size() + " 个 [" + result.toString() + "]"
                + (ime == null ? " (settings值=null)" : ""));
        }
        return result;
    }

    /** ContentResolver 惰性缓存。 */
    private static Object contentResolver() {
        Object cr = cachedCr;
        // A null resolver is not cached, so each call retries until one is obtained.
        if (cr != null) return cr;
        try {
            Object sysCtx = systemContext();
            if (sysCtx == null) return null;
            cr = XposedHelpers.callMethod(sysCtx, "getContentResolver");
            if (cr != null) cachedCr = cr;
            return cr;
        } catch (Throwable t) {
            return null;
        }
    }

    /** 惰性缓存 system Context（ActivityThread.getSystemContext，失败时 getSystemUiContext）。 */
    private static Object systemContext() {
        Object ctx = systemCtxCache;
        if (ctx != null) return ctx;
        try {
            Class<?> atCls = Class.forName("android.app.ActivityThread");
            // Reached by reflection; a null current ActivityThread yields null without touching
            // the cache.
            Object at = atCls.getMethod("currentActivityThread").invoke(null);
            if (at == null) return null;
            try { ctx = atCls.getMethod("getSystemContext").invoke(at); } catch (Throwable ignore) {}
            if (ctx == null) {
                // Tried only when getSystemContext threw or returned null.
                try { ctx = atCls.getMethod("getSystemUiContext").invoke(at); } catch (Throwable ignore) {}
            }
            if (ctx != null) systemCtxCache = ctx;
            return ctx;
        } catch (Throwable ignored) {}
        return null;
    }

    /**
     * 通过输入法服务查询默认输入法的包名，取不到返回 null。
     */
    private static String readDefaultImeFromService() {
        try {
            Object sysCtx = systemContext();
            if (sysCtx == null) return null;
            // "input_method" is the string value of Context.INPUT_METHOD_SERVICE.
            Object imm = XposedHelpers.callMethod(sysCtx, "getSystemService", "input_method");
            if (imm == null) return null;
            try {
                // Any failure at this level is swallowed and the method falls through to return
                // null.
                Object imi = XposedHelpers.callMethod(imm, "getDefaultInputMethod");
                if (imi != null) {
                    try {
                        String pkg = (String) XposedHelpers.callMethod(imi, "getPackageName");
                        if (pkg != null && pkg.length() > 0) return pkg;
                    } catch (Throwable ignore) {}
                    // 回退：getInputMethodInfo().getPackageName()
                    try {
                        // Fallback when getPackageName on the returned object throws or yields
                        // null/empty.
                        Object mi = XposedHelpers.callMethod(imi, "getInputMethodInfo");
                        if (mi != null) {
                            String pkg = (String) XposedHelpers.callMethod(mi, "getPackageName");
                            if (pkg != null) return pkg;
                        }
                    } catch (Throwable ignore) {}
                }
            } catch (Throwable ignore) {}
        } catch (Throwable ignored) {}
        return null;
    }

    /**
     * 卡片锁保护集合：读系统设置 `locked_apps`，抽取每个 "pkgs" 列表中的全部包名。
     * 缓存 1.5 秒，每分钟至多输出一次识别诊断。
     */
    private static java.util.Set<String> lockedPackages() {
        long nowTs = System.currentTimeMillis();
        java.util.Set<String> cached = lockedPkgCache;
        // Short 1.5 s cache, so changes to locked_apps show up quickly while repeated checks in
        // one pass stay cheap.
        if (cached != null && nowTs - lockedPkgCacheTs < 1500L) return cached;
        java.util.Set<String> result = new java.util.HashSet<>();
        String json = settingsGet("android.provider.Settings$System", "locked_apps");
        if (json != null && json.length() > 0) {
            try {
                // 手工解析：每个 "pkgs" 之后 [..] 内带引号的值
                int from = 0;
                while (true) {
                    int idxKey = json.indexOf("\"pkgs\"", from);
                    if (idxKey < 0) break;
                    int lb = json.indexOf('[', idxKey);
                    if (lb < 0) break;
                    // Body ends at the first ']' after the '[', so it holds only the text up to
                    // that bracket.
                    int rb = json.indexOf(']', lb);
                    if (rb < 0) break;
                    String body = json.substring(lb + 1, rb);
                    int p = 0;
                    while (true) {
                        int q1 = body.indexOf('"', p);
                        if (q1 < 0) break;
                        int q2 = body.indexOf('"', q1 + 1);
                        if (q2 < 0) break;
                        String pkg = body.substring(q1 + 1, q2).trim();
                        if (pkg.length() > 0 && pkg.indexOf('.') > 0) result.add(pkg);
                        // Scanning resumes after the closing quote, so quotes are consumed in
                        // open/close pairs.
                        p = q2 + 1;
                    }
                    // Continues searching for further "pkgs" keys after this list, so several
                    // groups are merged into one set.
                    from = rb + 1;
                }
            } catch (Throwable ignored) {}
        }
        // Packages added before any parsing exception remain in the cached result.
        lockedPkgCache = result;
        lockedPkgCacheTs = nowTs;
        // 诊断：每分钟至多输出一次数量与列表
        if (nowTs - lastLockedDiagLog > 60_000L) {
            lastLockedDiagLog = nowTs;
            log("卡片锁识别: 读到 " + result.size() + " 个 " + result.toString());
        }
        return result;
    }

    /** 包是否被卡片锁定。空包名为 false。 */
    private static boolean isLockedApp(String pkg) {
        if (pkg == null || pkg.length() == 0) return false;
        // Any failure while reading or parsing counts as not locked.
        try { return lockedPackages().contains(pkg); } catch (Throwable ignored) { return false; }
    }

    /**
     * 仅卡片锁包集合：读配置 card_only_pkgs（逗号分隔）。缓存 1.5 秒，读取失败为空集。
     */
    private static java.util.Set<String> cardOnlyPackages() {
        long nowTs = System.currentTimeMillis();
        java.util.Set<String> cached = cardOnlyCache;
        if (cached != null && nowTs - cardOnlyCacheTs < 1500L) return cached;
        java.util.Set<String> result = new java.util.HashSet<>();
        try {
            // The value is treated as a plain comma-separated list of package names.
            String b64 = Log.cfgStr("card_only_pkgs", "");
            if (b64 != null && b64.length() > 0) {
                // 手工解析逗号分隔
                for (String piece : b64.split(",")) {
                    String pkg = piece.trim();
                    // Same filter as the other readers: non-empty and with a '.' after the first
                    // character.
                    if (pkg.length() > 0 && pkg.indexOf('.') > 0) result.add(pkg);
                }
            }
        } catch (Throwable ignored) {}
        cardOnlyCache = result;
        cardOnlyCacheTs = nowTs;
        return result;
    }

    /** 包是否在仅卡片锁集合中。空包名为 false。 */
    private static boolean isCardOnlyApp(String pkg) {
        if (pkg == null || pkg.length() == 0) return false;
        try { return cardOnlyPackages().contains(pkg); } catch (Throwable ignored) { return false; }
    }

    /**
     * 包是否在配置 immediate_kill_pkgs（逗号分隔）中。
     */
    private static boolean isImmediateKillApp(String pkg) {
        if (pkg == null || pkg.length() == 0) return false;
        // Read on every call with no cache; entries are matched exactly after trimming, without
        // the dot filter used elsewhere.
        String raw = Log.cfgStr("immediate_kill_pkgs", "");
        if (raw == null || raw.length() == 0) return false;
        for (String piece : raw.split(",")) {
            if (pkg.equals(piece.trim())) return true;
        }
        return false;
    }

    /** 判定某字符串是否标识一键动作（含 OneKeyClean）。 */
    private static boolean isOneKeyReason(String s) {
        // Plain substring test, so any reason string containing OneKeyClean counts.
        return s != null && s.indexOf("OneKeyClean") >= 0;
    }
    /** 判定当前是否处于一键清理流程（批量清理中或一键原因）。 */
    private static boolean isOneKeyFlow(String s) { return inBatchClean || isOneKeyReason(s); }

    /** 判定某包是否输入法。 */
    private static boolean isImePackage(String pkg) {
        if (pkg == null || pkg.length() == 0) return false;
        try {
            return imePackages().contains(pkg);
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * 返回当前前台 Activity 的进程 PID 与包名。
     * 先取前台 ActivityRecord 的 pid；取不到时按包名从 running processes 查 PID。
     * out[0]=包名, 返回int[0]=PID。
     */
    private static int[] foregroundPidPkg(String[] out) {
        // -1 and null mean unresolved; the pid from the record wins, and a package lookup is used
        // only when that pid is missing or not positive.
        int pid = -1;
        String pkg = null;
        try {
            Object top = getForegroundActivityRecord();
            if (top != null) {
                // 路径1：ActivityRecord.pid
                try {
                    Object p = XposedHelpers.getObjectField(top, "pid");
                    // Only a positive number is accepted; zero or negative values leave pid at -1.
                    if (p instanceof Number) { int v = ((Number) p).intValue(); if (v > 0) pid = v; }
                } catch (Throwable ignore) {}
                // 路径2：前台 Activity 的包名
                pkg = extractTopActivityPkg(top);
            }
        } catch (Throwable ignore) {}
        // 回退：pid 无效时按包名从 running processes 取 PID
        if (pid <= 0) {
            // Package from the activity record is preferred; getForegroundPkg is asked only when
            // that gave null.
            if (pkg == null) pkg = getForegroundPkg();
            if (pkg != null) pid = pidByPkg(pkg);
        }
        // Caller must pass an array of length at least 1; out[0] may be set to null.
        out[0] = pkg;
        return new int[]{pid};
    }

    /** 按包名（前台进程，importance ≤ FOREGROUND_SERVICE）取 PID。失败返回 -1。复用 amsInstance + appProcCache。 */
    private static int pidByPkg(String pkg) {
        if (pkg == null) return -1;
        try {
            Object ams = amsInstance();
            if (ams == null) return -1;
            long nowTs = System.currentTimeMillis();
            java.util.List<?> procs = appProcCache;
            // Cache hit: within 1.5 s the earlier process list is reused, including its stale pid
            // values.
            if (procs != null && nowTs - appProcCacheTs < 1500L) {
                // 命中缓存
            } else {
                // Queried by reflection on the AMS object; a null list returns -1 without touching
                // the cache.
                procs = (java.util.List<?>) ams.getClass()
                    .getMethod("getRunningAppProcesses").invoke(ams);
                if (procs == null) return -1;
                appProcCache = procs;
                appProcCacheTs = nowTs;
            }
            if (!(procs instanceof java.util.List)) return -1;
            for (int i = 0; i < procs.size(); i++) {
                Object proc = procs.get(i);
                if (proc == null) continue;
                try {
                    int importance = ((Number) XposedHelpers.getObjectField(proc, "importance")).intValue();
                    // Skips processes whose importance value is above 200, since lower numbers are
                    // more important.
                    if (importance > 200 /* FOREGROUND_SERVICE */) continue;
                    Object pkgList = XposedHelpers.getObjectField(proc, "pkgList");
                    if (!(pkgList instanceof String[])) continue;
                    for (String p : (String[]) pkgList) {
                        if (pkg.equals(p)) {
                            // First matching process in list order wins; a process sharing several
                            // packages matches any of them.
                            return ((Number) XposedHelpers.getObjectField(proc, "pid")).intValue();
                        }
                    }
                } catch (Throwable ignore) {}
            }
        } catch (Throwable ignored) {}
        return -1;
    }

    /** 取任务列表首项的 topActivity/baseActivity（未取到返回 null） */
    private static Object getForegroundActivityRecord() {
        try {
            java.util.List<?> tasks = getTaskList();
            if (tasks == null || tasks.isEmpty()) return null;
            // The first entry of the task list is taken as the top task.
            Object topTask = tasks.get(0);
            if (topTask == null) return null;
            Object ar = null;
            try { ar = XposedHelpers.getObjectField(topTask, "topActivity"); }
            catch (Throwable ignore) {}
            if (ar == null) {
                // topActivity 为 null 时回退 baseActivity
                try { ar = XposedHelpers.getObjectField(topTask, "baseActivity"); }
                catch (Throwable ignore) {}
            }
            return ar;  // 可能为 null
        } catch (Throwable ignored) {}
        return null;
    }

    /**
     * 判定某包是否有任务处于自由窗口模式（windowingMode == 5，WINDOWING_MODE_FREEFORM）。
     */
    private static boolean isFreeformNow(String pkg) {
        if (pkg == null || pkg.length() == 0) return false;
        try {
            java.util.List<?> tasks = getTaskList();
            if (tasks == null || tasks.isEmpty()) return false;
            for (int i = 0; i < tasks.size(); i++) {
                Object task = tasks.get(i);
                if (task == null) continue;
                try {
                    // True as soon as any task of the package reports windowing mode 5; tasks that
                    // throw are skipped.
                    if (pkg.equals(getTaskPkgFromInfo(task))
                        && getTaskWindowingMode(task) == 5 /* WINDOWING_MODE_FREEFORM */) return true;
                } catch (Throwable ignore) {}
            }
        } catch (Throwable ignored) {}
        return false;
    }

    /**
     * 开始清理动作：尝试开新周期，清空近期前台记录与当前前台追踪，设置保护窗 guardMs；flowMs > 0 时设置一键流程截止时刻。
     */
    private static void beginCleanAction(String reason, long guardMs, long flowMs) {
        // Cycle id is compared before and after, because beginCleanCycle may decline to open a
        // cycle (throttle or nesting).
        long prevCycle = cleanCycleId;
        beginCleanCycle(reason);
        if (cleanCycleId != prevCycle) log("延时清理开始(" + reason + "): 新周期#" + cleanCycleId + " 保护活跃=" + userProtectedPkgs.size());
        // 清空近期前台时间窗
        if (!recentForeground.isEmpty()) {
            int cleared = recentForeground.size();
            recentForeground.clear();
            log("延时清理开始(" + reason + "): 清空前台时间窗 x" + cleared);
        }
        // 重置当前前台追踪
        currentForegroundPkg = null;
        currentForegroundTs = 0L;
        // Set absolutely from now, so it can shorten a longer window left by an earlier
        // endCleanAction.
        cleanGuardUntil = System.currentTimeMillis() + guardMs;
        // Runs after beginCleanCycle, so the snapshot ends empty whatever survivors that step
        // retained.
        cleanProtectedSnapshot.clear();
        if (flowMs > 0) cleanFlowUntil = System.currentTimeMillis() + flowMs;
    }

    /** 按延时记录回放原始进程杀入口方法；接收者不是声明类实例时按静态调用。 */
    private static void replayOriginalProcessKill(DelayedKill dk) throws Throwable {
        Method method = dk.method;
        // Needed so non-public entry methods can be invoked again.
        method.setAccessible(true);
        Object receiver = dk.receiver;
        Class<?> declaringClass = method.getDeclaringClass();
        // Null receiver, or one that is an instance of the declaring class, is passed through; any
        // other receiver is replaced by null as for a static call.
        if (receiver == null || declaringClass.isInstance(receiver)) {
            method.invoke(receiver, dk.args);
        } else {
            // Exceptions from the replayed method propagate to the caller wrapped in
            // InvocationTargetException.
            method.invoke(null, dk.args);
        }
    }

    /** 排程延时杀：包受保护时不排程、返回 true；本周期已有该 pid 的记录时返回 false；否则入队排程、返回 true。 */
    private static boolean scheduleDelayedKill(XC_MethodHook.MethodHookParam param,
                                               Method method, Object[] args, String reason,
                                               String pkg, int pid, String mtName, int delaySec) {
        if (pkg != null && pkg.length() > 0) {
            // A non-null protectReason means protected; returning true still reports the call as
            // handled even though nothing is queued.
            String only = protectReason(pkg);
            if (only != null) {
                log("保护中不排程: pid=" + pid + " pkg=" + pkg + " (" + only + ")");
                return true;
            }
        }
        // 同一周期内已有该 pid 的记录则保留原记录；其他周期的残留记录会被替换
        DelayedKill existing = pendingKills.get(pid);
        // E.g. pid 1234 queued in cycle 7 and seen again in cycle 7 keeps the first record and
        // timer; seen in cycle 8 it is replaced.
        if (existing != null && existing.cycle == cleanCycleId) return false;
        long seq = killSeq.incrementAndGet();
        DelayedKill dk = new DelayedKill(param.thisObject, method, args, reason, pid, seq);
        dk.pkgName = pkg;
        dk.cycle = cleanCycleId;     // 当前周期
        dk.oneKey = inBatchClean || isOneKeyReason(reason);  // 批量清理中或一键原因
        // put replaces any record left from an older cycle; the older Runnable stays posted and
        // still fires with its old sequence number.
        DelayedKill prev = pendingKills.put(pid, dk);
        if (prev != null) {
            log("重排延时" + mtName + ": pid=" + pid + " pkg=" + pkg
                + " 旧序号=" + prev.seq + " -> 新序号=" + seq + " 从 0 重新计时");
        }
        final int delayPid = pid;
        final long delaySeq = seq;
        // delaySec is widened to long before multiplying, so e.g. 30 becomes 30000 ms without int
        // overflow.
        delayHandler.postDelayed(new Runnable() {
            // pid and sequence are passed so replayKill receives the exact record identity that
            // was scheduled.
            public void run() { replayKill(delayPid, delaySeq); }
        }, (long) delaySec * 1000L);
        return true;
    }

    /** 结束清理动作：输出并重置系统进程放行计数，按 postGuardMs 延长保护窗。 */
    private static void endCleanAction(long postGuardMs) {
        // 周期内系统进程放行汇总
        if (sysPassCount > 0) {
            // The count is logged and reset here, once per clean action.
            log("周期放行系统进程 x" + sysPassCount);
            sysPassCount = 0;
        }
        // 保护窗只延长，不缩短
        long newEnd = System.currentTimeMillis() + postGuardMs;
        // E.g. guard until now+5000 and postGuardMs 2000 gives now+2000, so the longer window is
        // kept.
        if (newEnd > cleanGuardUntil) cleanGuardUntil = newEnd;
    }

    /**
     * 清理周期门控：一键流程嵌套或距上次开周期不足 800ms 时不开周期，返回 0；
     * 否则开新周期并筛选用户保护表，返回本次移除的保护条数。
     */
    private static int beginCleanCycle(String src) {
        long now = System.currentTimeMillis();
        // 嵌套检查、限频检查、起点更新与周期号自增在同一临界区内完成
        synchronized (CYCLE_LOCK) {
            // E.g. cycles requested at t=1000 and t=1500: the second is within 800 ms, so it
            // returns 0 and cleanCycleId stays unchanged.
            if (cleanFlowDepth > 1 || now - lastCleanCycleStart < 800L) {
                if (cleanFlowDepth > 1) logOnce("flownest|" + cleanCycleId);
                return 0;
            }
            // Start time and id are updated in the same critical section as the checks, so two
            // concurrent callers cannot both open a cycle.
            lastCleanCycleStart = now;
            cleanCycleId++;
        }
        // Dedupe keys for logOnce are cleared per cycle, so each one-time message may appear once
        // again in the new cycle.
        try { logOnceSet.clear(); } catch (Throwable ignore) {}
        // 本周期保留下来的保护包名，供下方快照截取
        java.util.Set<String> survivors = new java.util.HashSet<>();
        java.util.List<?> retainTasks = null;
        // Task list is fetched once and reused for every protected entry below.
        try { retainTasks = getTaskList(); } catch (Throwable ignore) {}
        int cleared = 0, spared = 0;
        try {
            java.util.Iterator<java.util.Map.Entry<String, Long>> it = userProtectedPkgs.entrySet().iterator();
            while (it.hasNext()) {
                java.util.Map.Entry<String, Long> e = it.next();
                Long until = e.getValue();
                // Registration time is the deadline minus userProtectWindow(); e.g. window 10000
                // and deadline 20000 give 10000, so at now 12000 the entry is 2000 ms old and
                // under 3000 ms, and is kept.
                long tsOriginal = until == null ? 0L : until.longValue() - userProtectWindow();  // 登记时刻
                // A null or already-passed deadline goes straight to removal.
                if (until != null && now < until) {
                    // 仍在保护期：登记不足 3s 或任务仍可见则保留，否则移除
                    if (now - tsOriginal < 3000L
                        || (retainTasks != null && isTaskVisibleIn(retainTasks, e.getKey()))) {
                        spared++; survivors.add(e.getKey());
                        continue;
                    }
                    it.remove();
                } else {
                    it.remove();
                }
                // Counts removals from both branches; kept entries skip this via continue.
                cleared++;
            }
        } catch (Throwable ignore) {
            // 遍历异常时整表清空
            userProtectedPkgs.clear();
        }
        if (spared > 0) log("新周期#" + cleanCycleId + ": 清理旧保护 x" + cleared + ", 豁免刚登记 x" + spared);
        // 快照只保留幸存者；无幸存者则清空
        if (survivors.isEmpty()) cleanProtectedSnapshot.clear();
        else { try { cleanProtectedSnapshot.retainAll(survivors); } catch (Throwable ignore) {} }
        // Returns the number of removed protection entries, or 0 when no cycle was opened.
        return cleared;
    }

    /** 输出任务快照诊断（至多每 5 分钟一次）；无法解析 taskId->pkg 时一次性输出首个任务对象的字段。 */
    private static void logSnapshotDiag(java.util.List<?> tasks, java.util.Map<Integer, String> pkgIndex, java.util.Set<String> small) {
                long now = System.currentTimeMillis();

                // Summary is throttled to once per 5 minutes (300000 ms).
                if (now - lastSnapshotLog > 300000) {
                    lastSnapshotLog = now;
                    Log.verbose("任务快照: tasks=" + tasks.size() + " 包索引=" + pkgIndex.size()
                        + " 小窗=" + small.size()
                        + (pkgIndex.isEmpty() ? " [警告: 未能解析taskId->pkg]" : ""));
                }
                // 诊断：tasks 非空却无法解析 taskId->pkg 时，dump 一个任务的原始字段
                if (pkgIndex.isEmpty() && !tasks.isEmpty() && !snapshotDiagDone) {
                    // Flag is set before the dump, so a failing dump is not retried.
                    snapshotDiagDone = true;
                    try {
                        Object first = tasks.get(0);
                        StringBuilder sb = new StringBuilder();
                        sb.append("任务对象取证: class=").append(first.getClass().getName())
                          .append(" taskId=").append(getTaskIdFromInfo(first))
                          .append(" pkg=").append(getTaskPkgFromInfo(first)).append(" fields=[");
                        // 打印至多前 40 个公有字段名
                        Class<?> c = first.getClass();
                        // getFields returns public fields only, inherited ones included; at most
                        // 40 names are appended.
                        java.lang.reflect.Field[] fs = c.getFields();
                        for (int j = 0; j < fs.length && j < 40; j++) {
                            sb.append(fs[j].getName()).append(",");
                        }
                        sb.append("]");
                        log(sb.toString());
                    } catch (Throwable t) { log("任务对象取证失败: " + t); }
                }
    }

}
