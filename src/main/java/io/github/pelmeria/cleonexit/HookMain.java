/*
 * Installs Xposed hooks inside the system server process so that process-kill and task-removal
 * calls can be intercepted. handleLoadPackage runs once per process, hooks kill-style methods by
 * name across several candidate classes, then installs further hook groups and sums their counts
 * for a summary log. It then starts a foreground watcher, posts a delayed input-method self-check,
 * schedules boot cleanup, and writes marker files only when at least one hook went in. scanAndHook
 * is the shared helper that finds methods by name, hooks each matching overload, and runs a
 * callback before or after it. Shared state lives in static volatile fields and concurrent
 * collections.
 */
package io.github.pelmeria.cleonexit;

import android.os.Handler;

import de.robv.android.xposed.IXposedHookLoadPackage;
import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedHelpers;
import de.robv.android.xposed.callbacks.XC_LoadPackage;
import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class HookMain implements IXposedHookLoadPackage {
    private static final String TAG = "CleanOnExit";

    /**
     * Extra predicate for scanAndHook, given the method and its parameter types; returning false
     * skips hooking that overload.
     */
    private interface MethodFilter {
        boolean accept(Method m, Class<?>[] params);
    }

    /**
     * Body run by scanAndHook's hook, receiving the hook parameters and the matched Method, so one
     * callback can serve several overloads.
     */
    private interface HookCallback {
        void run(XC_MethodHook.MethodHookParam param, Method m) throws Throwable;
    }

    /**
     * Holds the receiver, Method and arguments of an intercepted call, which is enough to invoke
     * it later by reflection; the final fields are fixed at construction while cycle, oneKey and
     * pkgName stay mutable for later assignment.
     */
    private static class DelayedKill {
        final Object receiver;
        final Method method;
        final Object[] args;
        final String reason;
        final int pid;
        final long seq;
        final long armTs;
        long cycle;
        boolean oneKey;
        String pkgName;
        DelayedKill(Object r, Method m, Object[] a, String reason, int pid, long seq) {
            this.receiver = r; this.method = m; this.args = a; this.reason = reason; this.pid = pid; this.seq = seq;
            // armTs records wall-clock time at construction, so the age of an entry is
            // System.currentTimeMillis() minus armTs.
            this.armTs = System.currentTimeMillis();
        }
    }

    /**
     * Same shape as DelayedKill but tied to a task id instead of a pid and reason, and without a
     * package name.
     */
    private static class DelayedTaskRemove {
        final Object receiver;
        final Method method;
        final Object[] args;
        final int taskId;
        final long seq;
        final long armTs;
        long cycle;
        boolean oneKey;
        DelayedTaskRemove(Object r, Method m, Object[] a, int taskId, long seq) {
            this.receiver = r; this.method = m; this.args = a; this.taskId = taskId; this.seq = seq;
            this.armTs = System.currentTimeMillis();
        }
    }
    /**
     * Assigned by initDelayHandler before handleLoadPackage posts anything to it; volatile so
     * other threads see the assigned Handler.
     */
    private static volatile Handler delayHandler;

    /**
     * Concurrent maps let these tables be read and written from several threads without external
     * locking.
     */
    private static final Map<Integer, DelayedKill> pendingKills = new ConcurrentHashMap<>();
    private static final Map<Integer, DelayedTaskRemove> pendingTaskRemoves = new ConcurrentHashMap<>();

    private static volatile boolean inSwipeClean = false;
    private static volatile boolean inBatchClean = false;

    private static final Map<String, Long> recentForeground = new ConcurrentHashMap<>();
    private static volatile String currentForegroundPkg = null;
    private static volatile long currentForegroundTs = 0;
    private static final long FG_PROTECT_MS = 8000;

    private static volatile long cleanGuardUntil = 0;
    private static final long FG_FRESH_MS = 2000;

    private static volatile long lastCleanCycleStart = 0;
    private static final long CYCLE_GAP_MS = 800;
    private static volatile long cleanFlowUntil = 0;

    private static volatile String cleanFlowReason = null;

    private static volatile int cleanFlowDepth = 0;

    private static volatile long cleanCycleId = 0;
    private static final Object CYCLE_LOCK = new Object();
    private static int sysPassCount = 0;

    private static final Set<String> logOnceSet = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    /**
     * Returns true only the first time a key is seen within the current cleanCycleId, because the
     * stored entry is prefixed with the cycle id: key "x" in cycle 3 stores "3|x", and once the
     * cycle becomes 4, "4|x" is new and logs again. If anything throws it returns true, so a
     * failure still lets the message through.
     */
    private static boolean logOnce(String key) {
        try { return logOnceSet.add(cleanCycleId + "|" + key); }
        catch (Throwable t) { return true; }
    }

    /**
     * Delay in seconds converted to milliseconds plus a 2000 ms margin; a 5 s delay gives 7000 ms.
     * Casting to long before multiplying keeps the product from overflowing int.
     */
    static long userProtectWindow() { return (long) readDelaySec() * 1000L + 2000L; }

    /**
     * Uses the same formula as userProtectWindow, so both windows move together when the delay
     * setting changes.
     */
    private static long hiddenTaskTtlMs() { return (long) readDelaySec() * 1000L + 2000L; }

    private static final Set<String> cleanProtectedSnapshot = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    private static final Set<String> visibleProtectSet = ConcurrentHashMap.newKeySet();

    private static final Map<String, Long> userProtectedPkgs = new ConcurrentHashMap<>();

    /**
     * AtomicLong counters hand out unique, increasing sequence numbers across threads without
     * locking.
     */
    private static final AtomicLong killSeq = new AtomicLong(0);
    private static final AtomicLong taskSeq = new AtomicLong(0);
    private static final Map<Integer, DelayedTaskRemove> pendingBatchRemoves = new ConcurrentHashMap<>();

    private static final Map<Integer, Boolean> replayingTaskRemove = new ConcurrentHashMap<>();

    private static final Map<Integer, List<Integer>> pendingTaskByPid = new ConcurrentHashMap<>();

    private static final Map<String, List<Integer>> pendingTaskByPkg = new ConcurrentHashMap<>();

    private static final Map<Integer, String> taskIdPkgCache = new ConcurrentHashMap<>();

    private static final Set<String> taskPkgIndex = ConcurrentHashMap.newKeySet();

    private static final Map<Integer, Long> hiddenTaskIds = new ConcurrentHashMap<>();

    /**
     * Per-thread flag, so a value set on one thread is not seen by another.
     */
    private static final ThreadLocal<Boolean> inInternalTaskQuery = new ThreadLocal<>();

    private static volatile long lastSnapshotLog = 0;

    private static volatile boolean snapshotDiagDone = false;

    private static final long BOOT_CLEAN_DELAY_MS = 20_000L;
    private static final int BOOT_POLL_MAX_ROUNDS = 15;
    private static final long BOOT_POLL_INTERVAL_MS = 2_000L;
    private static final long BOOT_WINDOW_MS = 1_800_000L;
    private static volatile int bootCleanRound = 0;
    private static volatile boolean bootCleanScheduled = false;
    private static volatile int bootRemovedTotal = 0;

    private static volatile int bootIdleRounds = 0;

    private static final Set<String> bootPointProtected = ConcurrentHashMap.newKeySet();

    private static final Map<String, Long> bootPointProtectedTs = new ConcurrentHashMap<>();

    private static volatile long bootPollArmedAt = 0;

    private static volatile boolean bootCleanFinished = false;

    private static volatile long lastNoReasonLog = 0;

    /**
     * Tested and set under a lock on HookMain.class in handleLoadPackage, so the hooks are
     * installed only once even if several load events arrive.
     */
    private static volatile boolean initialized = false;

    private static final String CLS_PROC_RECORD   = "com.android.server.am.ProcessRecord";
    private static final String CLS_RECENT_TASKS  = "com.android.server.wm.RecentTasks";
    private static final String CLS_TASK          = "com.android.server.wm.Task";

    private static final long PROTECT_EXEMPT_MS = 3_000;
    private static final String CLS_ATMS = "com.android.server.wm.ActivityTaskManagerService";
    private static final String CLS_PSC = "com.android.server.am.ProcessSceneCleaner";
    private static final String[] EXTRACT_PKG_FIELDS = {"packageName", "mPackageName", "pkgName", "processName"};

    private static volatile Object cachedAms = null;
    private static volatile Object cachedAtms = null;
    private static volatile long cachedAmsTs = 0;
    private static final long AMS_CACHE_TTL_MS = 60_000L;
    private static volatile Object cachedAtmsBinder = null;

    private static volatile long lastRecentsDiagLog = 0;
    private static volatile long lastRecentsOkLog = 0;

    private static final long TASKLIST_TTL_MS = 800;

    private static final long HIDDEN_TASK_TTL_MARGIN_MS = 2_000;
    private static volatile List<?> taskListCache = null;
    private static volatile long taskListCacheTs = 0;

    private static volatile Method sTopPkgMethod = null;
    private static volatile Class<?> sTopPkgClass = null;

    private static volatile long rootFailUntil = 0;
    private static volatile long lastRootDiagLog = 0;

    private static volatile int recentTasksSig = 0;
    private static volatile long recentTasksSigTs = 0;
    private static final String[] TASKID_FIELDS = {"taskId", "id", "mTaskId"};
    private static volatile String hitPkgField = null;
    private static volatile String hitPkgMethod = null;
    private static volatile String hitExtractField = null;
    private static volatile String hitCfgField = null;
    private static volatile String hitTaskIdField = null;
    private static final String[] PKG_FIELDS = {
            "topActivity", "topActivityInfo", "baseActivity", "baseActivityInfo", "origActivity", "realActivity"
    };
    private static final String[] PKG_METHODS = {
            "topRunningActivity", "getTopActivity", "getTopNonFinishingActivity"
    };

    private static final AtomicLong hiddenBatchSeq = new AtomicLong(0);
    private static final Map<Integer, Boolean> replaying = new ConcurrentHashMap<>();

    private static volatile Object pscInstance = null;

    private static volatile String nativeKillingPkg = null;

    private static volatile String forceStoppingPkg = null;

    private static int pollIdleSkip = 0;

    private static long screenCheckTs = 0;
    private static boolean screenOn = true;
    private static boolean screenBroken = false;
    private static Object screenStub = null;
    private static Method screenMethod = null;

    private static volatile Set<String> imePkgCache = null;
    private static volatile long imePkgCacheTs = 0;
    private static final long IME_CACHE_TTL_MS = 60_000L;
    private static volatile long lastImeDiagLog = 0;

    private static volatile Object cachedCr = null;

    private static volatile Object systemCtxCache = null;

    private static volatile Set<String> lockedPkgCache = null;
    private static volatile long lockedPkgCacheTs = 0;
    private static final long LOCKED_CACHE_TTL_MS = 1500;
    private static volatile long lastLockedDiagLog = 0;

    private static volatile Set<String> cardOnlyCache = null;
    private static volatile long cardOnlyCacheTs = 0;
    private static final long CARD_ONLY_CACHE_TTL_MS = 1500;
    private static volatile List<?> appProcCache = null;
    private static volatile long appProcCacheTs = 0;
    private static final long APPPROC_TTL_MS = 1500;
    private static final String[] CFG_FIELDS = {"mFullConfiguration", "mConfiguration",
            "mOverrideConfiguration", "mMergedOverrideConfiguration"};
    private static final String[] VISIBLE_METHODS = {"isVisible", "isVisibleRequested"};
    private static final String[] VISIBLE_FIELDS = {"isVisible", "visible", "mVisibleRequested"};
    private static final long ARMED_BOUNCE_MS = 2000;

    private static final long POLL_ACTIVE_MS = 1_000L;
    private static final long POLL_IDLE_MS   = 2_500L;

    private static volatile HashMap<String, Integer> sysPkgMap = null;

    private static volatile long sysPkgMtime = -1;

    public void handleLoadPackage(XC_LoadPackage.LoadPackageParam lpparam) throws Throwable {
        String pkg = lpparam.packageName;
        String proc = lpparam.processName;
        // Accepts either the system process name or the android package running in the android
        // process; every other app returns at the next check.
        boolean isSystemServer = "system".equals(proc) || "system_server".equals(proc);
        boolean isAndroidPkg = "android".equals(pkg) && "android".equals(proc);

        if (!isSystemServer && !isAndroidPkg) return;

        // The test and the set happen under one lock so two concurrent calls cannot both pass;
        // later calls return without hooking a second time.
        synchronized (HookMain.class) {
            if (initialized) return;
            initialized = true;
        }

        ClassLoader cl = lpparam.classLoader;

        // Must run before anything below posts to delayHandler.
        initDelayHandler();

        String[] killClsList = {
                "com.android.server.am.ProcessCleanerBase",
                "com.android.server.am.ProcessKiller",
                "com.android.server.am.psc.ProcessRecordInternal",
                "com.android.server.am.ProcessRecord",
                "com.android.server.am.ProcessSceneCleaner",
        };
        String[] killNames = {
                "killApplicationLock", "killBackgroundApplication",
                "killApplication", "killLocked",
                "forceStopPackage", "tryToForceStopPackage",
                "killOnce", "killPackage", "killProcess", "killApp",
                "removeTaskIfNeeded", "removeAllTasks", "removeTasksIfNeeded"
        };
        int killHits = 0;
        // Hook every non-abstract, non-private kill method found in the candidate classes
        for (String cn : killClsList) {
            Class<?> clz;
            try { clz = XposedHelpers.findClass(cn, cl); }
            catch (Throwable t) { continue; }
            // getDeclaredMethods lists only methods declared by this class, not inherited ones, so
            // each listed class is scanned for its own overloads.
            for (Method m : clz.getDeclaredMethods()) {
                for (String n : killNames) {
                    if (!n.equals(m.getName())) continue;
                    // Abstract methods have no body to hook, and private ones are skipped here
                    // too, unlike scanAndHook, which skips only abstract methods.
                    if (Modifier.isAbstract(m.getModifiers()) || Modifier.isPrivate(m.getModifiers())) continue;
                    try {
                        Class<?>[] params = m.getParameterTypes();
                        // The hook call takes the parameter types followed by the callback as
                        // varargs, so this array is the method's parameter types with the hook
                        // appended last; that pins the hook to this exact overload.
                        Object[] hookArgs = new Object[params.length + 1];
                        System.arraycopy(params, 0, hookArgs, 0, params.length);
                        hookArgs[params.length] = new XC_MethodHook() {
                            @Override protected void beforeHookedMethod(MethodHookParam p) throws Throwable {
                                // Runs before the original method; m is captured so the handler
                                // knows which overload fired.
                                handleKillLockedDyn(p, m);
                            }
                        };
                        XposedHelpers.findAndHookMethod(cn, cl, m.getName(), hookArgs);
                        killHits++;
                        StringBuilder sb = new StringBuilder();
                        sb.append("hooked ").append(cn).append(".").append(m.getName()).append("(");
                        for (Class<?> c : params) sb.append(c.getSimpleName()).append(",");
                        sb.append(")");
                        Log.debug(sb.toString());
                    } catch (Throwable t) {
                        // A failed hook is logged and not counted, so killHits reflects only hooks
                        // that went in.
                        Log.debug("hook fail " + m + " : " + t);
                    }
                    // A method has one name, so after a match there is nothing more to compare in
                    // killNames.
                    break;
                }
            }
        }

        // Each installer returns its own hit count; the total decides below whether the marker
        // files are written.
        int rtHits = installTaskRemoveHooks(cl);
        int pscHits = installSceneCleanerHooks(cl);
        int resHits = installResumeHook(cl);
        int recentHits = installRecentFilterHooks(cl);
        int windowPriHits = installWindowProcessUtilsHooks(cl);
        int hits = killHits + rtHits + pscHits + resHits + recentHits + windowPriHits;
        Log.key("Hook 安装摘要: 杀进程=" + killHits +
                " 任务移除=" + rtHits +
                " 清理标志=" + pscHits +
                " 前台=" + resHits +
                " 最近任务=" + recentHits +
                " 底层兜底=" + windowPriHits +
                " 合计=" + hits);

        startForegroundWatcher();

        try {
            // Runs the input-method self-check 8000 ms after setup on delayHandler; failures
            // inside are logged and never propagate.
            delayHandler.postDelayed(new Runnable() {
                @Override public void run() {
                    try {
                        java.util.Set<String> ime = imePackages();
                        boolean ctxOk = systemContext() != null;
                        log("输入法自检: 上下文=" + (ctxOk ? "OK" : "NULL") +
                            " 识别=" + ime.size() + " 个 " + ime.toString());
                        // When no input method is recognized, the raw secure setting value is read
                        // by reflection and logged to show whether the setting itself was
                        // readable.
                        if (ime.isEmpty()) {
                            log("输入法自检: 识别为空, 尝试打印 settings 原始值");
                            try {
                                Class<?> scCls = Class.forName("android.provider.Settings$Secure");
                                Object cr = contentResolver();
                                if (cr != null) {
                                    Method mGet = scCls.getMethod("getString",
                                            Class.forName("android.content.ContentResolver"), String.class);
                                    // getString is static, so null is passed as the receiver.
                                    Object raw = mGet.invoke(null, cr, "enabled_input_methods");
                                    log("输入法自检: settings原值=" +
                                        (raw == null ? "null" : "[" + raw + "]"));
                                }
                            } catch (Throwable t) {
                                log("输入法自检: 读 settings 异常 " + t);
                            }
                        }
                    } catch (Throwable t) {
                        log("输入法自检异常: " + t);
                    }
                }
            }, 8000);
        } catch (Throwable ignored) {}

        scheduleBootCleanup();

        // With no hooks installed, no marker is written and the method ends; boot cleanup has
        // already been scheduled by this point.
        if (hits <= 0) {
            Log.force("Hook 未安装: 0 个 hook, 不写标记");
            return;
        }
        // Write marker files holding the timestamp and the number of installed hooks
        try {
            // Marker content is the current time in milliseconds, a space, then the hook total; a
            // total of 12 yields the millis value followed by " 12".
            String content = System.currentTimeMillis() + " " + hits;
            File f = new File("/data/system/cleonexit/hook_active");
            File parent = f.getParentFile();
            // Creates the directory first, because FileWriter fails when the parent is missing.
            if (parent != null && !parent.exists()) parent.mkdirs();
            // false selects overwrite mode, so each successful run replaces the previous marker
            // rather than appending.
            FileWriter fw = new FileWriter(f, false);
            fw.write(content);
            fw.close();
            // Second copy written the same way; any exception ends the block silently, so if the
            // first write fails the second is not attempted.
            File altF = new File("/data/user/0/io.github.sampleuser.cleonexit/cache/hook_active");
            File altParent = altF.getParentFile();
            if (altParent != null && !altParent.exists()) altParent.mkdirs();
            FileWriter altFw = new FileWriter(altF, false);
            altFw.write(content);
            altFw.close();
        } catch (Throwable ignored) {}
    }

    /**
     * Scans each class that loads for declared methods whose name is in methodNames, skips
     * abstract ones and any the filter rejects, and hooks every remaining overload separately by
     * its exact parameter types. Returns how many hooks were installed; classes that fail to load
     * and hooks that throw are skipped without stopping the scan.
     */
    private static int scanAndHook(ClassLoader cl, String tag,
                                   String[] clsList, String[] methodNames,
                                   MethodFilter filter, boolean after, HookCallback cb) {
        int hits = 0;
        for (String cn : clsList) {
            Class<?> clz;
            try {
                clz = XposedHelpers.findClass(cn, cl);
            } catch (Throwable t) {
                continue;
            }
            for (Method m : clz.getDeclaredMethods()) {
                boolean match = false;
                for (String n : methodNames) {
                    if (!n.equals(m.getName())) continue;
                    match = true;
                    break;
                }
                if (!match) continue;
                if (Modifier.isAbstract(m.getModifiers())) continue;
                Class<?>[] params = m.getParameterTypes();
                // params is computed once and shared by the filter and the hook signature.
                if (filter != null && !filter.accept(m, params)) continue;
                try {
                    Object[] hookArgs = new Object[params.length + 1];
                    System.arraycopy(params, 0, hookArgs, 0, params.length);
                    hookArgs[params.length] = new XC_MethodHook() {
                        @Override protected void beforeHookedMethod(MethodHookParam p) throws Throwable {
                            // Both callbacks are registered but only one acts, chosen by after, so
                            // cb runs either before the original or after it has produced its
                            // result.
                            if (!after) cb.run(p, m);
                        }
                        @Override protected void afterHookedMethod(MethodHookParam p) throws Throwable {
                            if (after) cb.run(p, m);
                        }
                    };
                    XposedHelpers.findAndHookMethod(cn, cl, m.getName(), hookArgs);
                    hits++;
                    StringBuilder sb = new StringBuilder();
                    sb.append(tag).append(" ").append(cn).append(".").append(m.getName()).append("(");
                    for (Class<?> c : params) sb.append(c.getSimpleName()).append(",");
                    sb.append(")");
                    Log.debug(sb.toString());
                } catch (Throwable t) {
                    // A failed overload is logged under the caller's tag and left out of the
                    // returned count.
                    Log.debug(tag + " fail " + m + " : " + t);
                }
            }
        }
        return hits;
    }

}
