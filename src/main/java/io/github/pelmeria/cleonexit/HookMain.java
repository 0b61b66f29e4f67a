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
import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.XposedHelpers;
import de.robv.android.xposed.callbacks.XC_LoadPackage;
import io.github.libxposed.api.XposedModule;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;

@SuppressWarnings("unchecked")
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
     * 延时杀进程记录：回放原始调用所需的上下文
     *
     * Captures an intercepted kill call: receiver, Method and arguments in the form Method.invoke
     * takes, which is enough to invoke the same call again, plus its reason, pid and sequence
     * number. armTs records when it was captured, and justArmedRecently compares it against a
     * 2-second window. pkgName, oneKey and cycle are not final and are filled in after
     * construction; cancelByPackage skips entries whose pkgName is still null.
     */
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
     * Same shape as DelayedKill, but tied to a task id instead of a pid, and without a reason or
     * package name: a captured removal call (receiver, Method, cloned arguments) to invoke again
     * later. armTs is the wall time at creation and feeds the same 2-second grace check that
     * DelayedKill uses; oneKey is read at expiry for the card-lock check. Per-task hidden-card
     * entries are built with null receiver, method and args, and carry only id, seq, cycle and the
     * oneKey mark.
     */
    private static class DelayedTaskRemove {
        final Object receiver;
        final Method method;
        final Object[] args;
        final int taskId;
        /** 入队时独占的时序槽,重放时校验是否被后续清理覆盖(stale 检测) */
        final long seq;
        final long armTs;
        /** 入队时所属清理周期号 */
        long cycle;
        /** 本条入队时是否处于一键/批量清理场景 */
        boolean oneKey;

        DelayedTaskRemove(Object receiver, Method method, Object[] args,
                          int taskId, long seq) {
            this.receiver = receiver;
            this.method = method;
            this.args = args;
            this.taskId = taskId;
            this.seq = seq;
            this.armTs = System.currentTimeMillis();
        }
    }
    /**
     * Handler that runs every delayed replay. initDelayHandler assigns it before handleLoadPackage
     * posts anything to it; volatile so other threads see the assigned Handler.
     * scheduleDelayedKill, handleTaskRemoveCommon and verifyCardGone post on it without a null
     * check, so it must be non-null before the first kill is scheduled, any CARD_HIDE or
     * CARD_DELAY decision occurs, or any deletion verification starts.
     */
    private static volatile Handler delayHandler;
    // 待放行的延时杀进程记录：pid → 记录
    /**
     * Delayed kills keyed by pid. replayKill acts only when the seq it was scheduled with still
     * equals the stored entry's seq, so a later schedule for the same pid voids any earlier one.
     * cancelByPackage scans the values for a matching pkgName and then removes entries by key; the
     * foreground watcher removes the entry for the pid that returns to the foreground, which
     * cancels that kill; masterOffAtExpire empties this map together with the two task-removal
     * maps. Concurrent maps let these tables be read and written from several threads without
     * external locking.
     */
    private static final Map<Integer, DelayedKill> pendingKills = new ConcurrentHashMap<Integer, DelayedKill>();
    /**
     * Delayed task removals keyed by task id, at most one per id. Queueing the same task again
     * replaces the older entry; the older runnable still fires, but it carries the older seq and
     * does nothing. pruneStaleTaskOwners treats a task id found here as still pending.
     */
    private static final Map<Integer, DelayedTaskRemove> pendingTaskRemoves = new ConcurrentHashMap<>();
    /**
     * When true, a swipe clean is in progress, and task removals are intercepted even if watch
     * mode is 1 and the caller asked for the watch-mode check.
     */
    private static volatile boolean inSwipeClean = false;
    // 批量清理进行中标志：置位期间视为一键流程
    /**
     * While true, every task removal queued by handleTaskRemoveCommon is flagged oneKey, whatever
     * its reason string says.
     */
    private static volatile boolean inBatchClean = false;
    // 近期前台记录：包名 → 记录时刻（System.currentTimeMillis），每次开始清理动作时清空
    /**
     * Package to the time in milliseconds it came to the foreground; an entry younger than 8000 ms
     * protects the package unless a later clean cycle overrides it.
     */
    private static final Map<String, Long> recentForeground = new ConcurrentHashMap<String, Long>();
    // 当前前台包及其记录时刻
    /**
     * Last foreground package the watcher saw. It changes only when a different non-null package
     * appears. Together with currentForegroundTs, this protects that package for 2000 ms after its
     * timestamp.
     */
    private static volatile String currentForegroundPkg = null;
    /** Reset to 0 together with currentForegroundPkg at the start of every clean action. */
    private static volatile long currentForegroundTs = 0L;
    private static final long FG_PROTECT_MS = 8000;
    // 清理动作保护窗截止时刻
    /**
     * While the current time is before this value, protectReason skips both foreground-recency
     * checks.
     */
    private static volatile long cleanGuardUntil = 0L;
    private static final long FG_FRESH_MS = 2000;
    // 上次开周期时刻（限频用）
    /**
     * Start time of the latest clean cycle, or 0 if none; a new cycle within 800 ms of it is
     * refused, and cleanOverrideFor compares protection timestamps against it.
     */
    private static volatile long lastCleanCycleStart = 0L;
    private static final long CYCLE_GAP_MS = 800;
    // 一键流程截止时刻
    /**
     * Wall-clock deadline in ms; a name kill is still treated as part of a clean flow while now is
     * before it, even after both flags are cleared. Only written when beginCleanAction gets a
     * positive flowMs; otherwise the previous deadline stays.
     */
    private static volatile long cleanFlowUntil = 0L;
    // 当前清理流程类型: SwipeUpClean / OneKeyClean
    private static volatile String cleanFlowReason = null;
    /** beginCleanCycle refuses to open a cycle while this is above 1. */
    private static volatile int cleanFlowDepth = 0;     // 一键流程嵌套计数
    // 清理周期号
    /**
     * Incremented only inside CYCLE_LOCK in beginCleanCycle. Pending kills, queued task removals
     * and dedupe keys are stamped with it: an entry from an earlier clean cycle is rescheduled
     * instead of being reused, and CARD_DELAY compares the stamp to avoid queueing the same task
     * twice within one cycle.
     */
    private static volatile long cleanCycleId = 0L;
    // 清理周期门控锁
    private static final Object CYCLE_LOCK = new Object();
    // 周期内放行的系统进程计数
    /**
     * Counts system packages let through to the native kill. It is incremented only in the
     * PASS_NATIVE case when logOnce returns true, so at most once per package in a cycle.
     */
    private static int sysPassCount = 0;
    // logOnce 去重集，每个清理周期清空
    private static final java.util.Set<String> logOnceSet = java.util.Collections.newSetFromMap(new java.util.concurrent.ConcurrentHashMap<>());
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
     */
    static long userProtectWindow() { return readDelaySec() * 1000L + 2000L; }

    /**
     * Uses the same formula as userProtectWindow, so both windows move together when the delay
     * setting changes.
     */
    private static long hiddenTaskTtlMs() { return readDelaySec() * 1000L + HIDDEN_TASK_TTL_MARGIN_MS; }
    // 清理周期内的受保护包快照，开新周期时只保留幸存者
    /**
     * Packages listed here are kept during batch preparation and batch replay; replay reports them
     * as having had their delay interrupted in this round.
     */
    private static final Set<String> cleanProtectedSnapshot = Collections.newSetFromMap(new ConcurrentHashMap<>());
    /** Rebuilt by refreshTaskSnapshot from tasks whose windowing mode is 5. */
    private static final Set<String> visibleProtectSet = ConcurrentHashMap.newKeySet();
    // 用户保护表：包名 → 保护截止时刻（System.currentTimeMillis）
    /**
     * Maps a package to a protection expiry time in epoch millis; registration time is recovered
     * as expiry minus userProtectWindow(). hasWork drops entries whose expiry is null or not after
     * now, and any entry left counts as work.
     */
    private static final Map<String, Long> userProtectedPkgs = new ConcurrentHashMap<>();
    // 延时记录序号
    /**
     * AtomicLong counters hand out unique, increasing sequence numbers across threads without
     * locking.
     */
    private static final AtomicLong killSeq = new AtomicLong(0);
    /**
     * Shared counter for both batch and per-task entries, so each entry gets a unique seq;
     * incrementAndGet makes the first seq 1, and each later seq is strictly larger.
     */
    private static final AtomicLong taskSeq = new AtomicLong(0L);
    /**
     * Holds at most one pending batch call per key: -1 for removeAllTasks, -2 for any other batch
     * method.
     */
    private static final Map<Integer, DelayedTaskRemove> pendingBatchRemoves = new ConcurrentHashMap<>();
    /**
     * 正在重放的任务移除(taskId)
     *
     * Ids and batch keys whose removal this module is running now. handleTaskRemoveCommon returns
     * at once for these, and the other hooked paths that check this map let those calls through,
     * so a replayed call is not intercepted again.
     */
    private static final Map<Integer, Boolean> replayingTaskRemove = new ConcurrentHashMap<>();
    // 进程->任务号映射
    /**
     * Task ids awaiting removal, grouped by owning pid, so cancelling the pid's kill also cancels
     * those task removals. The watcher removes the whole list when that pid reaches the foreground
     * and cancels each task in it.
     */
    private static final Map<Integer, List<Integer>> pendingTaskByPid = new ConcurrentHashMap<>();
    // 包名->任务号映射
    /**
     * Task ids recorded per package name by registerTaskOwner; this lets removals be cancelled by
     * package even when no pid is known. unhideTasksOfPkg and collectTaskIdsOfPkg read this first
     * when looking for a package's cards. pruneStaleTaskOwners drops ids that appear in none of
     * pendingTaskRemoves, pendingBatchRemoves or hiddenTaskIds.
     */
    private static final Map<String, List<Integer>> pendingTaskByPkg =
            new ConcurrentHashMap<String, List<Integer>>();
    /**
     * Task id to package; refreshTaskSnapshot stores only ids greater than 0. resolveTaskIdPkg
     * checks it first, where only a non-empty value counts as a hit, and collectTaskIdsOfPkg
     * checks it before falling back to resolveTaskIdPkg.
     */
    private static final Map<Integer, String> taskIdPkgCache =
            new ConcurrentHashMap<Integer, String>();
    /** Package set taken from taskIdPkgCache values, so a task with id ≤ 0 adds no package here. */
    private static final Set<String> taskPkgIndex = ConcurrentHashMap.newKeySet();
    /**
     * Task id to expiry time in ms for cards hidden from recents while their task stack is kept:
     * hidden but not yet deleted. The recents hook removes them for real when the launcher's
     * recents screen resumes, the batch replay iterates over a snapshot of these keys, and
     * refreshTaskSnapshot drops entries whose time has passed.
     */
    private static final Map<Integer, Long> hiddenTaskIds = new ConcurrentHashMap<>();
    /**
     * Per-thread flag: when this thread's value is TRUE, hookRecentTaskResult returns without
     * filtering, so queries made on that thread still see hidden tasks.
     */
    private static final java.lang.ThreadLocal<Boolean> inInternalTaskQuery =
            new java.lang.ThreadLocal<Boolean>();
    // 任务快照诊断：节流时刻与一次性取证标志
    private static volatile long lastSnapshotLog = 0L;
    /** Set once and never reset, so the task-object field dump happens at most once per process. */
    private static volatile boolean snapshotDiagDone = false;

    private static final long BOOT_CLEAN_DELAY_MS = 20_000L;
    private static final int BOOT_POLL_MAX_ROUNDS = 15;
    private static final long BOOT_POLL_INTERVAL_MS = 2_000L;
    private static final long BOOT_WINDOW_MS = 1_800_000L;
    /**
     * Counts boot polls; the poll chain stops at round 15. While this is above 0 and
     * bootCleanFinished is false, protectReason delegates to protectReasonBootSafe.
     */
    private static volatile int bootCleanRound = 0;
    /**
     * Makes scheduleBootCleanup act at most once, even when that call returns early without
     * posting anything.
     */
    private static volatile boolean bootCleanScheduled = false;

    private static volatile int bootRemovedTotal = 0;
    /**
     * Counts consecutive polls that removed nothing. Any poll that removes at least one card
     * resets it to zero.
     */
    private static volatile int bootIdleRounds = 0;
    // 启动清理完成前出现在前台的包
    /**
     * Packages seen in the foreground while the boot sweep runs. Both this set and the timestamp
     * map are cleared when the sweep finishes.
     */
    private static final java.util.Set<String> bootPointProtected =
            java.util.concurrent.ConcurrentHashMap.newKeySet();

    private static final java.util.Map<String, Long> bootPointProtectedTs =
            new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * Wall-clock time when the first poll is due, which is scheduling time plus 20 s. The sweep
     * ignores boot "user opened" marks older than this.
     */
    private static volatile long bootPollArmedAt = 0L;
    /** Once true, the watcher stops adding boot foreground marks. */
    private static volatile boolean bootCleanFinished = false;
    /** 上次输出"kill入口无reason"诊断日志的时间 */
    private static volatile long lastNoReasonLog = 0L;

    /**
     * Tested and set under a lock on HookMain.class in handleLoadPackage, so the hooks are
     * installed only once even if several load events arrive.
     */
    private static volatile boolean initialized = false;
    /** Set by startSystemServer: hooks are then installed through Api102HookBridge. */
    private static volatile boolean api102;

    private static final String CLS_PROC_RECORD   = "com.android.server.am.ProcessRecord";
    private static final String CLS_RECENT_TASKS  = "com.android.server.wm.RecentTasks";
    private static final String CLS_TASK          = "com.android.server.wm.Task";

    private static final long PROTECT_EXEMPT_MS = 3_000;
    private static final String CLS_ATMS = "com.android.server.wm.ActivityTaskManagerService";
    private static final String CLS_PSC = "com.android.server.am.ProcessSceneCleaner";

    private static final String[] EXTRACT_PKG_FIELDS = {"packageName", "mPackageName", "pkgName", "processName"};

    private static volatile Object cachedAms = null;

    private static volatile Object cachedAtms = null;

    private static volatile long cachedAmsTs = 0L;
    private static final long AMS_CACHE_TTL_MS = 60_000L;

    private static volatile Object cachedAtmsBinder = null;
    /**
     * Time in ms of the last getRecentTasks failure log; failure messages are written at most once
     * per 60 s.
     */
    private static volatile long lastRecentsDiagLog = 0L;
    /**
     * Time of the last getRecentTasks success log; result counts are logged at most once per 600
     * s.
     */
    private static volatile long lastRecentsOkLog = 0L;

    private static final long TASKLIST_TTL_MS = 800;

    private static final long HIDDEN_TASK_TTL_MARGIN_MS = 2_000;
    /** Last task list that was fetched, reused for 800 ms by getTaskList. */
    private static volatile List<?> taskListCache = null;

    private static volatile long taskListCacheTs = 0;
    /**
     * A one-entry cache of the getPackageName Method, keyed by the class it was looked up on. It
     * is replaced whenever a component of another class arrives.
     */
    private static volatile Method sTopPkgMethod;

    private static volatile Class<?> sTopPkgClass = null;
    /**
     * Until this time, getAllTasksFromRoot returns null at once; it is set to now + 8000 ms when
     * the root container can't be reached.
     */
    private static volatile long rootFailUntil = 0L;
    /** Limits root-enumeration failure logs to one per 60 s. */
    private static volatile long lastRootDiagLog = 0L;
    // getRecentTasks argument count that worked last time (0 = unknown)
    private static volatile int recentTasksSig = 0;
    /**
     * When recentTasksSig was last set; a cached argument count is reused only within 60 s of
     * this.
     */
    private static volatile long recentTasksSigTs = 0L;
    /**
     * Field names probed in order for a task id when getTaskId() is absent or returns no Number.
     */
    private static final String[] TASKID_FIELDS = {"taskId", "id", "mTaskId"};
    /**
     * Name of the field, method or id field that last gave a result; each is tried first and
     * cleared when it fails. They are shared across threads with no lock, and volatile gives only
     * visibility.
     */
    private static volatile String hitPkgField = null;

    private static volatile String hitPkgMethod = null;

    private static volatile String hitExtractField = null;
    /**
     * Name of a CFG_FIELDS entry to try first in getTaskWindowingMode; reset to null when it stops
     * giving a positive mode.
     */
    private static volatile String hitCfgField = null;

    private static volatile String hitTaskIdField = null;
    /** Probed in order; each value is passed to extractTopActivityPkg to read a package name. */
    private static final String[] PKG_FIELDS = {"topActivity", "topActivityInfo", "baseActivity", "baseActivityInfo",
            "origActivity", "realActivity"};
    /** Tried only after every PKG_FIELDS entry fails; results go through extractPkg. */
    private static final String[] PKG_METHODS = {"topRunningActivity", "getTopActivity", "getTopNonFinishingActivity"};
    /**
     * A batch replay runs only if the sequence it captured still equals this value, so changing it
     * voids any batch already scheduled.
     */
    private static final AtomicLong hiddenBatchSeq = new AtomicLong(0L);
    /**
     * 正在重放 kill 的 pid, 重放期间再次进入的调用直接跳过
     *
     * Pids whose kill replayKill is carrying out right now; a name kill that resolves to one of
     * these pids is passed to the original method. Each is added just before the kill path and
     * removed in a finally block, even if the kill throws.
     */
    private static final Map<Integer, Boolean> replaying = new ConcurrentHashMap<Integer, Boolean>();
    /**
     * Receiver used by killBySystemNative. While it is null, that method returns false so the
     * caller falls back to replaying the call.
     */
    private static volatile Object pscInstance = null;
    /**
     * Holds the package only while forceStopPackageBySystem runs; its finally block resets it to
     * null. When it equals the resolved package of a kill target, or the base package of a name
     * kill (as forceStoppingPkg does too), the kill hook returns early and the original call runs
     * untouched.
     */
    private static volatile String nativeKillingPkg = null;
    /**
     * While non-null, task removals for this package, or for tasks with no known owner, run
     * natively without interception.
     */
    private static volatile String forceStoppingPkg = null;
    /**
     * Counts idle ticks. With no work, refreshTaskSnapshot runs on idle ticks 0, 6, 12 and so on,
     * because the value is read before it is incremented.
     */
    private static int pollIdleSkip = 0;
    /** Cache for screenInteractive: the last result is reused for 500 ms of uptime. */
    private static long screenCheckTs = 0L;

    private static boolean screenOn = true;

    private static boolean screenBroken = false;

    private static Object powerManager = null;

    private static java.lang.reflect.Method isInteractiveMethod;
    // 输入法包名缓存（60 秒）
    private static volatile java.util.Set<String> imePkgCache = null;
    /** Time the IME cache was filled; entries are reused for 60 s after it. */
    private static volatile long imePkgCacheTs = 0L;
    private static final long IME_CACHE_TTL_MS = 60_000L;

    private static volatile long lastImeDiagLog = 0L;
    // ContentResolver 与 system Context 缓存
    private static volatile Object cachedCr = null;
    /** Only non-null contexts are stored, so a failed lookup is retried on the next call. */
    private static volatile Object systemCtxCache = null;
    // 卡片锁定包缓存（1.5 秒），来源为系统设置 locked_apps
    private static volatile java.util.Set<String> lockedPkgCache = null;

    private static volatile long lockedPkgCacheTs = 0L;
    private static final long LOCKED_CACHE_TTL_MS = 1500;

    private static volatile long lastLockedDiagLog = 0L;
    // 仅卡片锁包缓存（1.5 秒），来源为配置 card_only_pkgs
    private static volatile java.util.Set<String> cardOnlyCache = null;

    private static volatile long cardOnlyCacheTs = 0L;
    private static final long CARD_ONLY_CACHE_TTL_MS = 1500;
    // getRunningAppProcesses 短缓存（1.5 秒）
    private static volatile java.util.List<?> appProcCache = null;
    /**
     * Shared by pidByPkg; a list fetched within the last 1.5 s is reused instead of querying
     * again.
     */
    private static volatile long appProcCacheTs = 0L;
    private static final long APPPROC_TTL_MS = 1500;
    /** Scanned in this order; the first field that gives a positive mode wins. */
    private static final String[] CFG_FIELDS = {
        "mFullConfiguration",
        "mConfiguration",
        "mOverrideConfiguration",
        "mMergedOverrideConfiguration"};

    private static final String[] VISIBLE_METHODS = {"isVisible", "isVisibleRequested"};

    private static final String[] VISIBLE_FIELDS = {"isVisible", "visible", "mVisibleRequested"};
    private static final long ARMED_BOUNCE_MS = 2000;

    private static final long POLL_ACTIVE_MS = 1_000L;
    private static final long POLL_IDLE_MS   = 2_500L;
    /** Null together with a sysPkgMtime of -1 means the flag file is missing or failed to load. */
    private static volatile HashMap<String, Integer> sysPkgMap = null;

    private static volatile long sysPkgMtime = -1L;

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
                CLS_PROC_RECORD,
                CLS_PSC,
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
                        findAndHook(XposedHelpers.findClass(cn, cl), m.getName(), hookArgs);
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
        int wpuHits = installWindowProcessUtilsHooks(cl);
        int hits = killHits + rtHits + pscHits + resHits + recentHits + wpuHits;
        Log.key("Hook 安装摘要: 杀进程=" + killHits +
                " 任务移除=" + rtHits +
                " 清理标志=" + pscHits +
                " 前台=" + resHits +
                " 最近任务=" + recentHits +
                " 底层兜底=" + wpuHits +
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
            File altF = new File("/data/user/0/io.github.pelmeria.cleonexit/cache/hook_active");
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
                    findAndHook(XposedHelpers.findClass(cn, cl), m.getName(), hookArgs);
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

    // WindowProcessUtils: 保护期内的包拦截其任务的 Activity 销毁与任务删除,
    //   批量删除时剔除受保护任务.
    private static int installWindowProcessUtilsHooks(ClassLoader cl) {
        int count = 0;
        try {
            Class<?> wpu = XposedHelpers.findClass("com.android.server.wm.WindowProcessUtils", cl);
            try {
                findAndHook(wpu, "destroyActivitiesInTask",
                    int.class, String.class, new XC_MethodHook() {
                        @Override
                        protected void beforeHookedMethod(MethodHookParam p) {
                            try {
                                int taskId = (Integer) p.args[0];
                                String reason = p.args.length > 1 && p.args[1] != null ? String.valueOf(p.args[1]) : "";
                                String pkg = resolveTaskIdPkg(taskId);
                                if (pkg == null) return;
                                Long until = userProtectedPkgs.get(pkg);
                                if (until != null && System.currentTimeMillis() < until) {
                                    p.setResult(null);
                                    if (logOnce("wpuDestroy|" + taskId)) {
                                        log("\u5e95\u5c42\u62e6\u622aActivity\u9500\u6bc1: taskId=" + taskId + " pkg=" + pkg + " reason=" + reason);
                                    }
                                }
                            } catch (Throwable ignored) {}
                        }
                    });
                count++;
            } catch (Throwable t) {
                Log.debug("hook fail destroyActivitiesInTask: " + t);
            }
            try {
                findAndHook(wpu, "removeTask",
                    int.class, CLS_ATMS,
                    new XC_MethodHook() {
                        @Override
                        protected void beforeHookedMethod(MethodHookParam p) {
                            try {
                                int taskId = (Integer) p.args[0];
                                String pkg = resolveTaskIdPkg(taskId);
                                if (pkg == null) return;
                                Long until = userProtectedPkgs.get(pkg);
                                if (until != null && System.currentTimeMillis() < until) {
                                    p.setResult(null);
                                    if (logOnce("wpuRemove|" + taskId)) {
                                        log("\u5e95\u5c42\u62e6\u622a\u4efb\u52a1\u5220\u9664: taskId=" + taskId + " pkg=" + pkg);
                                    }
                                }
                            } catch (Throwable ignored) {}
                        }
                    });
                count++;
            } catch (Throwable t) {
                Log.debug("hook fail WPU.removeTask: " + t);
            }
            try {
                findAndHook(wpu, "removeTasks",
                    java.util.List.class, java.util.Set.class, "com.android.server.am.IProcessPolicy",
                    CLS_ATMS,
                    java.util.List.class, java.util.List.class,
                    new XC_MethodHook() {
                        @Override
                        protected void beforeHookedMethod(MethodHookParam p) {
                            try {
                                Object taskIdsObj = p.args[0];
                                if (!(taskIdsObj instanceof java.util.List)) return;
                                @SuppressWarnings("unchecked")
                                java.util.List<Integer> taskIds = (java.util.List<Integer>) taskIdsObj;
                                java.util.ArrayList<Integer> blocked = new java.util.ArrayList<Integer>();
                                for (Object idObj : taskIds) {
                                    if (!(idObj instanceof Integer)) continue;
                                    int taskId = (Integer) idObj;
                                    String pkg = resolveTaskIdPkg(taskId);
                                    if (pkg == null) continue;
                                    Long until = userProtectedPkgs.get(pkg);
                                    if (until == null || System.currentTimeMillis() >= until) continue;
                                    blocked.add(taskId);
                                }
                                if (!blocked.isEmpty()) {
                                    // 只从列表中剔除受保护任务, 其余任务照常移除
                                    try {
                                        @SuppressWarnings("unchecked")
                                        java.util.List<Integer> rest = (java.util.List<Integer>) taskIdsObj;
                                        rest.removeAll(blocked);
                                        log("\u5e95\u5c42\u6279\u91cf\u5254\u9664\u4fdd\u62a4\u4efb\u52a1: " + blocked.size() + " \u4e2a (\u5269 " + rest.size() + ")");
                                        // 剔除后为空则跳过原方法
                                        if (rest.isEmpty()) p.setResult(null);
                                    } catch (Throwable mutErr) {
                                        // 列表不可修改时整批拦截
                                        p.setResult(null);
                                        log("\u5e95\u5c42\u6279\u91cf\u5220\u9664\u5df2\u6574\u6279\u62e6\u622a(\u542b\u4fdd\u62a4\u9879 " + blocked.size() + " \u4e2a)");
                                    }
                                }
                            } catch (Throwable ignored) {}
                        }
                    });
                count++;
            } catch (Throwable t) {
                Log.debug("hook fail WPU.removeTasks: " + t);
            }
        } catch (Throwable t) {
            Log.debug("WindowProcessUtils hook fail: " + t);
        }
        return count;
    }

    private static int installTaskRemoveHooks(ClassLoader cl) {
        return scanAndHook(cl, "hookedTask",
            new String[]{"com.android.server.wm.ActivityTaskSupervisor", CLS_ATMS, CLS_RECENT_TASKS},
            new String[]{"removeTaskById", "removeTask"},
            (m, pt) -> pt.length >= 1 && (pt[0] == int.class || pt[0] == Integer.class
                    || CLS_TASK.equals(pt[0].getName())),
            false,
            (p, m) -> handleTaskRemoveDyn(p, m));
    }

    private static int hookSceneCleanFlag(Class<?> cls, String methodName, final String label,
            final boolean isSwipe, final long windowMs, final long clearTtlMs, final long delayMs) {
        try {
            findAndHook(cls, methodName, "miui.process.ProcessConfig",
                new XC_MethodHook() {
                    @Override protected void beforeHookedMethod(MethodHookParam p) {
                        synchronized (CYCLE_LOCK) {
                            cleanFlowDepth++;
                            if (isSwipe) { inSwipeClean = true; }
                            else { inBatchClean = true; }
                            cleanFlowReason = inBatchClean ? "OneKeyClean" : "SwipeUpClean";
                            pscInstance = p.thisObject;
                            beginCleanAction(label, clearTtlMs, windowMs);
                        }
                    }
                    @Override protected void afterHookedMethod(MethodHookParam p) {
                        synchronized (CYCLE_LOCK) {
                            if (cleanFlowDepth > 0) cleanFlowDepth--;
                            if (isSwipe) { inSwipeClean = false; }
                            else { inBatchClean = false; }
                            endCleanAction(delayMs);
                        }
                    }
                });
            Log.debug("hooked" + (isSwipe ? "Swipe " : "KillAll ") + "ProcessSceneCleaner." + methodName);
            return 1;
        } catch (Throwable t) {
            Log.debug("hook" + (isSwipe ? "Swipe" : "KillAll") + " fail " + methodName + ": " + t);
            return 0;
        }
    }

    private static int installSceneCleanerHooks(ClassLoader cl) {
        try {
            Class<?> psc = XposedHelpers.findClass(CLS_PSC, cl);
            int scHooks = 0;
            scHooks += hookSceneCleanFlag(psc, "handleSwipeKill", "滑卡", true, 1200L, 8000L, 800L);
            scHooks += hookSceneCleanFlag(psc, "handleKillAll", "一键清理", false, 1000L, 0L, 600L);
            try {
                for (java.lang.reflect.Method rm : psc.getDeclaredMethods()) {
                    if ("removeTaskIfNeeded".equals(rm.getName()) && rm.getParameterTypes().length == 1) {
                        Class<?>[] pt = rm.getParameterTypes();
                        Object[] all = new Object[pt.length + 1];
                        System.arraycopy(pt, 0, all, 0, pt.length);
                        all[pt.length] = new XC_MethodHook() {
                            @Override
                            protected void beforeHookedMethod(MethodHookParam p) throws Throwable {
                                handleTaskRemoveIfNeededDyn(p, rm);
                            }
                        };
                        findAndHook(psc, "removeTaskIfNeeded", all);
                        Log.debug("hookedTask PSC.removeTaskIfNeeded");
                        scHooks++;
                    }
                }
            } catch (Throwable t2) {
                Log.debug("hookSwipe fail removeTaskIfNeeded: " + t2);
            }
            return scHooks;
        } catch (Throwable t) {
            Log.debug("hookSwipe fail find PSC: " + t);
            return 0;
        }
    }

    // 始终允许读取任务列表, 并在返回列表结果后交由 hookRecentTaskResult 处理
    private static int installRecentFilterHooks(ClassLoader cl) {
        try {
            for (Method m : XposedHelpers.findClass(CLS_ATMS, cl)
                    .getDeclaredMethods()) {
                if ("isGetTasksAllowed".equals(m.getName())) {
                    try {
                        hookMethod(m, new XC_MethodHook() {
                            @Override
                            protected void beforeHookedMethod(MethodHookParam p) {
                                p.setResult(Boolean.TRUE);
                            }
                        });
                        Log.debug("hooked isGetTasksAllowed");
                    } catch (Throwable ignored) {}
                }
            }
        } catch (Throwable ignored) {}
        return scanAndHook(cl, "hookedRecentFilter",
            new String[]{CLS_ATMS, CLS_RECENT_TASKS},
            new String[]{"getRecentTasks", "getTasks"},
            (m, pt) -> List.class.isAssignableFrom(m.getReturnType())
                    || "android.content.pm.ParceledListSlice".equals(m.getReturnType().getName()),
            true,
            (p, m) -> hookRecentTaskResult(p));
    }

    private static int installResumeHook(ClassLoader cl) {
        // 动态查找 resume 相关方法
        return scanAndHook(cl, "hookedResume",
            new String[]{"com.android.server.wm.TaskFragment", CLS_TASK, CLS_ATMS},
            new String[]{"resumeTopActivity", "resumeTopActivityInnerLocked", "setLastResumedActivityUncheckLocked", "setResumedActivity"},
            (m, pt) -> pt.length >= 1,
            false,
            (p, m) -> handleActivityResumed(p));
    }

    private static Object findActivityRecord(Object[] args) {
        if (args == null) return null;
        for (Object a : args) {
            if (a != null && a.getClass().getName().equals("com.android.server.wm.ActivityRecord"))
                return a;
        }
        return null;
    }

    // 所有待执行的延迟杀都属于该包时, 全部取消
    private static void cancelSamePkgKills(String pkg) {
        if (pkg == null || pendingKills.isEmpty()) return;
        for (DelayedKill v : pendingKills.values()) {
            if (v.pkgName == null || !v.pkgName.equals(pkg)) return;
        }
        int n = pendingKills.size();
        pendingKills.clear();
        log("打断延时: 取消同包延迟杀 x" + n + " pkg=" + pkg);
    }

    // 读取窗口模式: 先取 windowConfiguration.mWindowingMode, 再取 mWindowingMode; 均无效时返回 0
    private static int readTaskModeFromCfg(Object cfg) {
        if (cfg == null) return 0;
        try {
            Object winCfg = XposedHelpers.getObjectField(cfg, "windowConfiguration");
            if (winCfg != null) {
                Object mode = XposedHelpers.getObjectField(winCfg, "mWindowingMode");
                if (mode instanceof Number) {
                    int v = ((Number) mode).intValue();
                    if (v > 0) return v;
                }
            }
        } catch (Throwable ignored) {}
        try {
            Object mode = XposedHelpers.getObjectField(cfg, "mWindowingMode");
            if (mode instanceof Number) {
                int v = ((Number) mode).intValue();
                if (v > 0) return v;
            }
        } catch (Throwable ignored) {}
        return 0;
    }

    private static void handleActivityResumed(XC_MethodHook.MethodHookParam p) {
        try {
            Object[] args = p.args;
            if (args == null || args.length < 1) return;
            Object ar = findActivityRecord(args);

            if (ar == null) return;
            int appPid = -1;
            try {
                Object proc = XposedHelpers.callMethod(ar, "getProcessRecord");
                if (proc != null) {
                    appPid = ((Number) XposedHelpers.callMethod(proc, "getPid")).intValue();
                }
            } catch (Throwable ignored) {}
            // 取不到 pid 时只按包名取消
            if (appPid <= 0) {
                String pkg = extractPkg(ar);
                boolean abandoned = inSwipeClean || inBatchClean;
                cancelByPackage(pkg, !abandoned);
                return;
            }
            DelayedKill dk = pendingKills.remove(appPid);
            if (dk != null) {
                log("打断延时: 取消延迟杀 pid=" + appPid + " reason=" + dk.reason + " (放回系统常态)");
            }

            boolean abandoned = inSwipeClean || inBatchClean;

            // 按 pid 取消待执行的任务移除
            List<Integer> tids = pendingTaskByPid.remove(appPid);
            if (tids != null) {
                for (int tid : tids) cancelTaskRemove(tid, !abandoned);
            }

            // 按包名取消待执行的任务移除
            String pkg = extractPkg(ar);
            if (pkg != null) cancelTaskRemovesByPkg(pkg, !abandoned);

            String acName = extractPkg(ar);
            if (acName != null) {
                // 记录前台包+时间戳
                recentForeground.put(acName, System.currentTimeMillis());
                currentForegroundTs = System.currentTimeMillis();
                currentForegroundPkg = acName;
                log("当前前台: " + acName + " pid=" + appPid);
                // 启动清理完成前记录前台包
                if (!bootCleanFinished) {
                    bootPointProtected.add(acName);
                    bootPointProtectedTs.put(acName, System.currentTimeMillis());
                }

                cancelByPackage(acName, !abandoned);
            }

            // 无包名时从字符串参数中推断包名
            if (acName == null) {
                for (Object arg : args) {
                    if (arg instanceof String) {
                        String s = (String) arg;
                        if (s.contains(".") && !s.contains("Clean") && !s.contains("Kill")
                         && !s.contains("Force") && !s.contains("Timeout")) {
                            acName = s;
                            cancelByPackage(acName, !abandoned);
                            if (!pendingKills.isEmpty()) break;
                        }
                    }
                }
            }
            if (acName != null) cancelSamePkgKills(acName);

        } catch (Throwable t) {
            log("handleActivityResumed error: " + t);
        }
    }

    private static String extractPkg(Object ar) {
        if (ar == null) return null;
        // 优先使用上次命中的字段名
        String cachedField = hitExtractField;
        if (cachedField != null) {
            try {
                Object v = XposedHelpers.getObjectField(ar, cachedField);
                if (v instanceof String && ((String) v).length() > 0) return (String) v;
            } catch (Throwable ignored) {}
            hitExtractField = null;
        }
        // 1) 常见包名字段顺序扫描取非空
        for (String f : EXTRACT_PKG_FIELDS) {
            try {
                Object v = XposedHelpers.getObjectField(ar, f);
                if (v instanceof String && ((String) v).length() > 0) { hitExtractField = f; return (String) v; }
            } catch (Throwable ignored) {}
        }
        // 2) intent.getComponent().getPackageName()
        try {
            Object intent = XposedHelpers.getObjectField(ar, "intent");
            if (intent != null) {
                Object cn = XposedHelpers.callMethod(intent, "getComponent");
                if (cn != null) {
                    String p = (String) XposedHelpers.callMethod(cn, "getPackageName");
                    if (p != null && p.length() > 0) return p;
                }
            }
        } catch (Throwable ignored) {}
        // 3) info.packageName
        try {
            Object info = XposedHelpers.getObjectField(ar, "info");
            if (info != null) {
                Object p = XposedHelpers.getObjectField(info, "packageName");
                if (p instanceof String) return (String) p;
            }
        } catch (Throwable ignored) {}
        return null;
    }

    // 取消指定包的所有待执行任务移除
    private static void cancelTaskRemovesByPkg(String pkg) {
        cancelTaskRemovesByPkg(pkg, false);
    }

    private static void cancelTaskRemovesByPkg(String pkg, boolean clearPkgMapping) {
        if (pkg == null) return;
        try {
            List<Integer> taskIds = pendingTaskByPkg.get(pkg);
            if (taskIds != null) {
                List<Integer> keep = new ArrayList<>();
                for (Integer tid : taskIds) {
                    if (tid == null) continue;
                    cancelTaskRemove(tid, clearPkgMapping);
                    // 取消后仍在排程中的任务保留映射
                    if (pendingTaskRemoves.containsKey(tid)) keep.add(tid);
                }
                if (keep.isEmpty()) pendingTaskByPkg.remove(pkg);
                else pendingTaskByPkg.put(pkg, keep);
                log("打断延时: 按包取消任务移除 pkg=" + pkg + " tasks=" + taskIds.size() + " 保留排程=" + keep.size());
            }
        } catch (Throwable ignored) {}
    }

    private static void cancelByPackage(String pkg) {
        cancelByPackage(pkg, true);
    }

    /*
     * Intercepts task-removal calls through Xposed hooks and asks RuleEngine what to do with each one:
     * let the original method run, swallow the call, hide the card, or swallow it and replay it later
     * on delayHandler. Pending work is held in concurrent maps keyed by pid, taskId and package, and
     * every queued entry takes a fresh sequence number so that a later replay can tell when it has
     * been superseded. cancelByPackage drops a package's pending kills and task removals and gives
     * that package a protection deadline. Task owners are found through a cache and a short-lived task
     * list, which is fetched from activity services located by reflection and cached with time limits.
     */

    /**
     * 按包名取消延迟杀, 连带取消相关的任务移除, 并登记该包的用户保护窗口。
     * unhide 为 true 时同时撤销该包任务的隐藏。
     */
    private static void cancelByPackage(String pkg, boolean unhide) {
        // A null or empty package does nothing at all, and no protection is recorded for it.
        if (pkg == null || pkg.length() == 0) return;
        // Fast path when nothing is pending: record protection, optionally unhide, and skip the
        // scans.
        if (pendingKills.isEmpty() && pendingTaskByPkg.isEmpty() && pendingTaskByPid.isEmpty()) {
            // 无待办: 不枚举pendingKills, 只登记窗口 + 镜像
            try {
                // The deadline is the current time plus the window; with a window of 300000 ms at
                // now=1000, protection lasts until 301000.
                userProtectedPkgs.put(pkg, System.currentTimeMillis() + userProtectWindow());
                cleanProtectedSnapshot.add(pkg);
            } catch (Throwable ignore) {}
            if (unhide) {
                unhideTasksOfPkg(pkg);
            }
            return;
        }
        try {
            List<Integer> toCancel = new ArrayList<Integer>();
            // Keys are collected first and removed in a second pass; remove returns null if
            // another thread already took an entry, so each kill is counted only once.
            for (Map.Entry<Integer, DelayedKill> e : pendingKills.entrySet()) {
                DelayedKill d = e.getValue();
                if (d == null || d.pkgName == null) continue;
                if (d.pkgName.equals(pkg)) {
                    toCancel.add(e.getKey());
                }
            }
            int cancelled = 0;
            for (Integer pid : toCancel) {
                DelayedKill dk = pendingKills.remove(pid);
                if (dk == null) continue;
                cancelled++;
                log("打断延时(按包名): 取消延迟杀 pid=" + pid + " pkg=" + pkg + " reason=" + dk.reason);
                // The task removals tied to this pid are cancelled together with its kill.
                List<Integer> taskIds = pendingTaskByPid.remove(pid);
                if (taskIds != null) {
                    for (Integer tid : taskIds) {
                        cancelTaskRemove(tid, unhide);
                    }
                }
            }
            // 连带撤销本包名下的任务移除, pid 没查到的也一并撤销
            cancelTaskRemovesByPkg(pkg, unhide);
            // 注册保护(时间戳): 窗口内该包名的 kill/任务移除都直接跳过
            userProtectedPkgs.put(pkg, System.currentTimeMillis() + userProtectWindow());
            cleanProtectedSnapshot.add(pkg);
            // The log line is written only when at least one kill was actually cancelled;
            // protection is recorded either way.
            if (cancelled > 0) {
                log("打断延时: pkg=" + pkg + " 已取消 " + cancelled + " 个延迟杀, 登记保护5分钟");
            }
            if (unhide) {
                unhideTasksOfPkg(pkg);
            }
        } catch (Throwable t) { /* swallow */ }
    }

    /**
     * 读 /proc/<pid>/cmdline, 输出人类可读标识。失败返回 null。
     */
    private static String readProcCmdline(int pid) {
        try {
            // Only the first line is read; cmdline has no newlines, so this takes the whole
            // NUL-separated content, e.g. "app\0:svc\0" becomes "app :svc".
            BufferedReader r = new BufferedReader(new FileReader("/proc/" + pid + "/cmdline"));
            String line = r.readLine();
            r.close();
            if (line == null) return null;
            // cmdline 是以 \0 分隔的参数列表, 换成空格拼成一行
            return line.replace('\0', ' ').trim();
        } catch (Throwable t) {
            return null;
        }
    }

    // ---------------------------------------------------------------------
    // removeTask 参数解析 + kill 原因提取
    // ---------------------------------------------------------------------

    /** 抽出 taskId: int / Task 对象, 取不到返回 -1 */
    private static int parseTaskId(Object[] args) {
        if (args == null || args.length < 1) return -1;
        Object a0 = args[0];
        // Any Number argument is used directly; a Task object is recognised only by its exact
        // class name and asked for its id reflectively.
        if (a0 instanceof Number) return ((Number) a0).intValue();
        if (a0 != null && CLS_TASK.equals(a0.getClass().getName())) {
            try {
                Object v = XposedHelpers.callMethod(a0, "getTaskId");
                if (v instanceof Number) return ((Number) v).intValue();
            } catch (Throwable ignore) {}
        }
        // -1 also covers the case where getTaskId fails or returns a non-number; callers treat any
        // id of 0 or less as no task.
        return -1;
    }

    /**
     * 从参数里抽出"原因"字符串: 第一个含 Clean / Swipe / Force / Kill / Remove 的字符串参数。
     */
    private static String extractKillReason(Object[] args) {
        if (args == null) return null;
        for (Object a : args) {
            if (!(a instanceof String)) continue;
            String s = (String) a;
            // The match is case-sensitive and the first matching string wins, so "swipe" in
            // lowercase would not count as a reason.
            if (s.contains("Clean") || s.contains("Swipe") || s.contains("Force")
                    || s.contains("Kill") || s.contains("Remove")) {
                return s;
            }
        }
        return null;
    }

    /**
     * Entry of the libxposed (API 102) path, called by ModernHookMain: the bridge gets the module's
     * interface first, so every hook below goes through Api102HookBridge, then the same hooks as
     * handleLoadPackage are installed for the android package.
     */
    public static void startSystemServer(ClassLoader cl, XposedModule module) throws Throwable {
        Api102HookBridge.initialize(module);
        api102 = true;
        XC_LoadPackage.LoadPackageParam lp = new XC_LoadPackage.LoadPackageParam();
        lp.packageName = "android";
        lp.processName = "android";
        lp.classLoader = cl;
        new HookMain().handleLoadPackage(lp);
    }

    private static void findAndHook(Class<?> cls, String name, Object... typesAndHook) throws Throwable {
        if (!api102) {
            XposedHelpers.findAndHookMethod(cls, name, typesAndHook);
            return;
        }
        Object[] a = typesAndHook.clone();
        a[a.length - 1] = bridgeHook((XC_MethodHook) a[a.length - 1]);
        Api102HookBridge.hookMethod(cls, name, a);
    }

    private static void hookMethod(Method m, XC_MethodHook cb) {
        if (api102) Api102HookBridge.installHook(m, bridgeHook(cb));
        else XposedBridge.hookMethod(m, cb);
    }

    /** Runs a classic callback inside an Api102HookBridge hook, carrying result and throwable over. */
    private static Api102HookBridge.MethodHook bridgeHook(final XC_MethodHook cb) {
        return new Api102HookBridge.MethodHook() {
            @Override protected void beforeHookedMethod(Api102HookBridge.MethodHookParam p) throws Throwable {
                relay(cb, p, false);
            }
            @Override protected void afterHookedMethod(Api102HookBridge.MethodHookParam p) throws Throwable {
                relay(cb, p, true);
            }
        };
    }

    private static void relay(XC_MethodHook cb, Api102HookBridge.MethodHookParam p, boolean after) throws Throwable {
        XC_MethodHook.MethodHookParam cp = new XC_MethodHook.MethodHookParam();
        cp.method = p.method;
        cp.thisObject = p.thisObject;
        cp.args = p.args;
        if (after) {
            paramField("result").set(cp, p.getResult());
            paramField("throwable").set(cp, p.getThrowable());
        }
        Method phase = XC_MethodHook.class.getDeclaredMethod(after ? "afterHookedMethod" : "beforeHookedMethod",
                XC_MethodHook.MethodHookParam.class);
        phase.setAccessible(true);
        try {
            phase.invoke(cb, cp);
        } catch (java.lang.reflect.InvocationTargetException e) {
            throw e.getCause();
        }
        if (!after && !Boolean.TRUE.equals(paramField("returnEarly").get(cp))) return;
        if (cp.getThrowable() != null) p.setThrowable(cp.getThrowable());
        else p.setResult(cp.getResult());
    }

    private static Field paramField(String name) throws NoSuchFieldException {
        Field f = XC_MethodHook.MethodHookParam.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** 让 hook 直接返回, 不执行原方法 */
    private static void setMethodResult(XC_MethodHook.MethodHookParam param, Method m) {
        try {
            Class<?> rt = m.getReturnType();
            // Boolean return types get true so the caller sees success; every other return type
            // gets null, and Xposed then skips the original method.
            if (rt == boolean.class || rt == Boolean.class) {
                param.setResult(true);
            } else {
                param.setResult(null);
            }
        } catch (Throwable ignore) {}
    }

    /**
     * 任务移除的公共拦截: 按规则引擎的决定放行、保护、隐藏卡片或延迟重放。
     * 延迟的条目带唯一 seq, 重放时据此识别已被覆盖的旧条目。
     */
    private static void handleTaskRemoveCommon(XC_MethodHook.MethodHookParam param, Method m, String mode,
                                               boolean checkWatchMode) {
        try {
            Object[] args = param.args;
            if (args == null || args.length < 1) return;
            final int taskId = parseTaskId(args);
            // Rejects a failed parse (-1) and any call coming from the replay of this same task.
            if (taskId <= 0 || Boolean.TRUE.equals(replayingTaskRemove.get(taskId))) return;
            if (forceStoppingPkg != null) {
                String owner = resolveTaskIdPkg(taskId);
                // A task whose owner cannot be resolved is assumed to belong to the package being
                // force-stopped.
                if (owner == null || owner.equals(forceStoppingPkg)) {
                    // 正在结束运行的包: 交给系统原生清理
                    if (logOnce("fsTask|" + taskId)) {
                        log("结束运行中放行任务移除: taskId=" + taskId + " pkg=" + forceStoppingPkg
                                + (owner == null ? " (归属未知, 视为本包)" : "") + " 交系统原生清理");
                    }
                    return;
                }
            }
            // A delay of zero or less turns interception off; with the watch-mode check on and
            // mode 1, only removals during a swipe clean are intercepted.
            if (readDelaySec() <= 0 || (checkWatchMode && readWatchMode() == 1 && !inSwipeClean)) return;
            String reason = extractKillReason(args);
            String via = m.getDeclaringClass().getSimpleName() + "." + m.getName();
            final String pkg = resolveTaskIdPkg(taskId);
            // A package on the absolute whitelist skips protectReason, so protect stays null for
            // it.
            boolean absWhitelist = isAbsoluteWhitelist(pkg);
            String protect = absWhitelist ? null : protectReason(pkg);
            RuleEngine.Ctx ctx = new RuleEngine.Ctx().pkg(pkg).reason(reason).delay(readDelaySec())
                    .deleteCard(readDeleteCard()).oneKeyFlow(isOneKeyFlow(reason))
                    .locked(LockUser.isLocked(pkg, LockUser.userIdOfTask(taskId))).ime(isImePackage(pkg))
                    .absWhitelist(absWhitelist).immediateKill(isImmediateKillApp(pkg));
            RuleEngine.Decision decision = RuleEngine.decideCard(ctx.protect(protect != null, protect));
            switch (decision) {
                // LOCK_ONEKEY_SKIP and PROTECT swallow the call; IME_PASS returns without a
                // result, so the original removal runs.
                case LOCK_ONEKEY_SKIP:
                    log("卡片锁保护(一键清理跳过, 保留任务栈): taskId=" + taskId + " pkg=" + pkg + " via=" + via);
                    setMethodResult(param, m);
                    return;
                case IME_PASS:
                    log("输入法卡片直接删除(不隐藏): taskId=" + taskId + " pkg=" + pkg + " via=" + via);
                    return;
                case PROTECT:
                    log("卡片保护(" + protect + "): taskId=" + taskId + " pkg=" + pkg + " via=" + via);
                    setMethodResult(param, m);
                    return;
                case CARD_HIDE: {
                    // The owner is registered before hiding, so cancelByPackage can reach this
                    // task by its package name.
                    registerTaskOwner(taskId);
                    hideTask(taskId);
                    log("卡片隐藏(" + mode + "): taskId=" + taskId
                            + (reason != null ? " reason=" + reason : "") + " via=" + via);
                    // A fresh seq is attached to the entry and the runnable; if a newer entry for
                    // this task replaces it, the two seqs will no longer match.
                    final long seq = taskSeq.incrementAndGet();
                    DelayedTaskRemove item = new DelayedTaskRemove(param.thisObject, m, args.clone(), taskId, seq);
                    item.cycle = cleanCycleId;
                    item.oneKey = inBatchClean || isOneKeyReason(reason);
                    pendingTaskRemoves.put(taskId, item);
                    delayHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            replayHiddenCardDelete(taskId, seq);
                        }
                    }, (isImmediateKillApp(pkg) ? 0 : readDelaySec()) * 1000L);
                    setMethodResult(param, m);
                    return;
                }
                case CARD_DELAY: {
                    int delaySec = isImmediateKillApp(pkg) ? 0 : readDelaySec();
                    log("拦截任务移除(保留卡片模式): taskId=" + taskId
                            + (reason != null ? " reason=" + reason : "") + " via=" + via);
                    Object[] argsCopy = args.clone();
                    DelayedTaskRemove existing = pendingTaskRemoves.get(taskId);
                    // If an entry from the current cycle already exists, this call is just
                    // swallowed; an entry from an earlier cycle is replaced below with a new seq.
                    if (existing != null && existing.cycle == cleanCycleId) {
                        // 本轮已入队, 只吞掉这次调用
                        setMethodResult(param, m);
                        return;
                    }
                    final long seq = taskSeq.incrementAndGet();
                    DelayedTaskRemove item = new DelayedTaskRemove(param.thisObject, m, argsCopy, taskId, seq);
                    item.cycle = cleanCycleId;
                    item.oneKey = inBatchClean || isOneKeyReason(reason);
                    // The entry is stored before the runnable is posted, so the replay always
                    // finds it in the map.
                    pendingTaskRemoves.put(taskId, item);
                    registerTaskOwner(taskId);
                    setMethodResult(param, m);
                    delayHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            replayTaskRemove(taskId, seq);
                        }
                    }, delaySec * 1000L);
                    return;
                }
                // For immediate-kill apps the task's delay state is cleared first; in every other
                // case, break leaves the switch and the original method runs.
                case PASS_NATIVE:
                    if (isImmediateKillApp(pkg)) {
                        clearWhitelistTaskDelay(taskId);
                        return;
                    }
                    break;
                default:
                    break;
            }
        } catch (Throwable e) {
            // Any error here is only logged; no result is set, so the original removal proceeds.
            log("handleTaskRemoveCommon error: " + e);
        }
    }

    // ---------------------------------------------------------------------
    // handleTaskRemoveDyn: 动态反射 hook 的入口
    // ---------------------------------------------------------------------

    private static void handleTaskRemoveDyn(XC_MethodHook.MethodHookParam param, Method m) {
        // Dynamic hooks always intercept, whatever the watch mode.
        handleTaskRemoveCommon(param, m, "不销毁任务栈", false);
    }

    /** 登记 pkg -> taskId 的归属, 以便按包名反查待移除的任务 */
    private static void registerTaskOwner(int taskId) {
        try {
            String pkg = resolveTaskIdPkg(taskId);
            if (pkg != null) {
                // computeIfAbsent creates the list once per package; a CopyOnWriteArrayList lets
                // readers iterate while other threads append to it.
                List<Integer> owners = pendingTaskByPkg.computeIfAbsent(pkg,
                        new Function<String, List<Integer>>() {
                            @Override public List<Integer> apply(String k) { return new CopyOnWriteArrayList<Integer>(); }
                        });
                if (!owners.contains(taskId)) owners.add(taskId);
            }
            if (pkg == null) log("登记task归属失败: taskId=" + taskId + " (resolveTaskIdPkg null)");
        } catch (Throwable t) {}
    }

    /** taskId -> pkg 反查: 先查缓存, 再读任务列表 */
    private static String resolveTaskIdPkg(int taskId) {
        try {
            // This method only reads the cache; nothing in it writes to taskIdPkgCache.
            String cached = taskIdPkgCache.get(taskId);
            if (cached != null && cached.length() > 0) return cached;
        } catch (Throwable ignore) {}
        try {
            // Linear scan of the list; the first entry with a matching id and a non-empty package
            // wins.
            List<?> tasks = getTaskList();
            if (tasks == null) return null;
            for (int i = 0; i < tasks.size(); i++) {
                Object info = tasks.get(i);
                if (info == null) continue;
                try {
                    int id = getTaskIdFromInfo(info);
                    if (id == taskId) {
                        String p = getTaskPkgFromInfo(info);
                        if (p != null && p.length() > 0) return p;
                    }
                } catch (Throwable ignore2) {}
            }
        } catch (Throwable ignore) {}
        return null;
    }

    /** 通过 ServiceManager 取系统服务的 IBinder, 失败返回 null */
    private static Object smGetService(String name) {
        try {
            // ServiceManager is reached through reflection, and any failure gives null.
            Class<?> smClz = Class.forName("android.os.ServiceManager");
            Method m = smClz.getMethod("getService", String.class);
            return m.invoke(null, name);
        } catch (Throwable t) {
            return null;
        }
    }

    /** 取 ActivityManagerService: 先走 ServiceManager (能拿到 ATMS 字段时同时缓存), 再 fallback 到 ActivityManager.getService,
     *  缓存 60 秒; 全部失败返回旧缓存. */
    private static Object amsInstance() {
        Object prev = cachedAms;
        long now = System.currentTimeMillis();
        // The cache is reused for 60 s; if it was stored at 10000, a call at 69999 reuses it and a
        // call at 70000 refreshes it.
        if (prev != null && (now - cachedAmsTs) < AMS_CACHE_TTL_MS) return prev;
        try {
            Object altSm = smGetService("activity");
            if (altSm != null) {
                // 先试 mActivityTaskManager, 拿不到再试 mAtms
                Object atms = null;
                // Each field read has its own try, so a missing mActivityTaskManager field still
                // lets mAtms be tried.
                try { atms = XposedHelpers.getObjectField(altSm, "mActivityTaskManager"); }
                catch (Throwable ignore) {}
                if (atms == null) {
                    try { atms = XposedHelpers.getObjectField(altSm, "mAtms"); }
                    catch (Throwable ignore) {}
                }
                // The ServiceManager object is accepted only when an ATMS field was found;
                // otherwise the code falls back to ActivityManager.getService.
                if (atms != null) {
                    cachedAms = altSm;
                    cachedAmsTs = now;
                    cachedAtms = atms;
                    return altSm;
                }
            }
        } catch (Throwable sm) {}
        try {
            Class<?> amT = Class.forName("android.app.ActivityManager");
            Method getSvc = amT.getMethod("getService");
            Object svc = getSvc.invoke(null);
            cachedAms = svc;
            cachedAmsTs = now;
            cachedAtms = null; // 这条路径没有 ATMS 字段
            return svc;
        } catch (Throwable t) {
            // 拿不到时返回旧缓存
            return cachedAms;
        }
    }

    /** ActivityTaskManager.getService() 的 binder, 单独缓存; 取不到返回 null 且不缓存 */
    private static Object atmsBinder() {
        Object prev = cachedAtmsBinder;
        // Once a binder is obtained, it is kept for the rest of the process and never refreshed.
        if (prev != null) return prev;
        try {
            Class<?> atmT = Class.forName("android.app.ActivityTaskManager");
            Method getSvc = atmT.getMethod("getService");
            Object svc = getSvc.invoke(null);
            if (svc != null) cachedAtmsBinder = svc;
            return svc;
        } catch (Throwable ignore) {}
        return null;
    }

    /** 取 ATMS 实例. 取不到时返回 null, 不缓存 null, 让它下次再试 */
    private static Object atmsInstance() {
        Object prev = cachedAtms;
        if (prev != null) return prev;
        // 先直接从 ServiceManager 拿
        try {
            Object sm = smGetService("activity_task");
            if (sm != null) {
                // The object is accepted only if its class name contains ActivityTaskManager;
                // anything else goes to the field fallback.
                if (sm.getClass().getName().contains("ActivityTaskManager")) {
                    cachedAtms = sm;
                    return sm;
                }
            }
        } catch (Throwable ignore) {}
        // 字段路径 fallback
        try {
            Object ams = amsInstance();
            if (ams != null) {
                Object tk = null;
                try { tk = XposedHelpers.getObjectField(ams, "mActivityTaskManager"); } catch (Throwable ignore) {}
                // mAtms is read when mActivityTaskManager is missing or holds null.
                if (tk == null) tk = XposedHelpers.getObjectField(ams, "mAtms");
                if (tk != null) {
                    cachedAtms = tk;
                    return tk;
                }
            }
        } catch (Throwable ignore) {}
        return null;
    }

    /**
     * 取任务列表, 带 800ms 缓存. 查询期间标记 inInternalTaskQuery;
     * 取不到新列表时返回旧缓存(可能为 null).
     */
    private static List<?> getTaskList() {
        long now = System.currentTimeMillis();
        List<?> cached = taskListCache;
        // A new list is fetched when there is none cached or the cached one is at least 800 ms
        // old; if cached at 1000, a call at 1799 reuses it and one at 1800 fetches again.
        if (cached == null || (now - taskListCacheTs) >= TASKLIST_TTL_MS) {
            try {
                // Marks this thread for the duration of the fetch; the finally block clears the
                // mark even if getTaskListUncached throws, and that exception then reaches the
                // caller.
                inInternalTaskQuery.set(Boolean.TRUE);
                List<?> l = getTaskListUncached();
                if (l != null) {
                    taskListCache = l;
                    taskListCacheTs = now;
                    return l;
                }
            } finally {
                inInternalTaskQuery.remove();
            }
        }
        // If the fetch returned null, the old list is returned even when it is past 800 ms.
        return cached;
    }

    /*
     * Enumerates the system's tasks from inside a hooked process by reflecting over an
     * activity-task-manager object, and reads a task id and a package name from each task-like object
     * it finds. getTaskListUncached tries a chain of sources in order: getTasks merged with the List
     * fields of mRecentTasks, then a walk of the mRootWindowContainer tree, then getRecentTasks with
     * several argument counts, then raw getTasks, then getRunningTasks on a second manager object. It
     * stops at the first source that yields a non-empty list, except the last step, which returns any
     * List. Static volatile fields remember which field, method or argument count worked last so later
     * calls try it first, and timestamps throttle diagnostic logs and back off root enumeration after
     * a failure. Every reflective step swallows Throwable, so failures surface as null or -1 rather
     * than as exceptions.
     */

    /**
     * Returns Task objects found under the root window container, or null when backed off, when
     * the root can't be reached, or when nothing is found.
     */
    private static List<?> getAllTasksFromRoot() {
        long now = System.currentTimeMillis();
        if (now < rootFailUntil) return null;
        // Claiming the once-a-minute log slot here uses it up even when this call then succeeds.
        boolean log = (now - lastRootDiagLog) > 60000;
        if (log) lastRootDiagLog = now;
        try {
            Object atms = atmsInstance();
            if (atms == null) {
                // Example: a failure at t=100000 makes every call before t=108000 return null
                // without any reflection.
                rootFailUntil = now + 8000;
                if (log) Log.verbose("全量task枚举失败: atmsInstance=null");
                return null;
            }
            Object root = null;
            try { root = XposedHelpers.getObjectField(atms, "mRootWindowContainer"); }
            catch (Throwable e) {
                rootFailUntil = now + 8000;
                if (log) Log.verbose("全量task枚举失败: mRootWindowContainer 字段异常 " + e);
                return null;
            }
            if (root == null) {
                rootFailUntil = now + 8000;
                // The dump depends only on debug logging, not on the 60 s throttle, so it can
                // repeat on every failure after each back-off ends.
                if (Log.debugEnabled()) {
                    Log.verbose("全量task枚举失败: root=null (atms=" + atms.getClass().getName() + ")");
                    // dump candidate fields and methods of the ATMS class hierarchy
                    try {
                        StringBuilder sb = new StringBuilder();
                        Class<?> c = atms.getClass();
                        int d = 0;
                        // Scans at most six classes, because d++ < 6 is checked before each level.
                        // The superclass check runs after each move up, so java.* classes such as
                        // Object are never scanned. Matching is case-insensitive, and each hit is
                        // written as name(Type).
                        while (c != null && d++ < 6) {
                            for (Field f : c.getDeclaredFields()) {
                                String n = f.getName();
                                if (n == null) continue;
                                String l = n.toLowerCase();
                                if (l.contains("root") || l.contains("task") || l.contains("recent")
                                        || l.contains("window") || l.contains("activity")) {
                                    sb.append(n).append('(').append(f.getType().getSimpleName()).append(") ");
                                }
                            }
                            c = c.getSuperclass();
                            if (c != null && c.getName() != null && c.getName().startsWith("java.")) break;
                        }
                        Log.debug("ATMS字段候选: " + sb);
                        StringBuilder m = new StringBuilder();
                        Class<?> mc = atms.getClass();
                        int md = 0;
                        // The same hierarchy walk for methods, but this name filter is
                        // case-sensitive ("Recent", "Tasks" or "tasks"), and each hit is logged
                        // with its parameter count.
                        while (mc != null && md++ < 6) {
                            for (Method mm : mc.getDeclaredMethods()) {
                                String n = mm.getName();
                                if (n != null && (n.contains("Recent") || n.contains("Tasks") || n.contains("tasks"))) {
                                    m.append(n).append('/').append(mm.getParameterTypes().length).append("参数 ");
                                }
                            }
                            mc = mc.getSuperclass();
                            if (mc != null && mc.getName() != null && mc.getName().startsWith("java.")) break;
                        }
                        Log.debug("ATMS方法候选: " + m);
                    } catch (Throwable e) { Log.debug("ATMS字段dump异常: " + e); }
                }
                return null;
            }
            List<Object> result = new ArrayList<>();
            collectTasks(root, result, 0);
            // An empty walk returns null but does not set rootFailUntil, so the next call walks
            // the tree again.
            if (result.isEmpty()) return null;
            return result;
        } catch (Throwable ignored) {
            return null;
        }
    }

    // Walks the window container tree and collects Task objects
    private static void collectTasks(Object node, List<Object> out, int depth) {
        // The tree is walked at most six levels below the root. Because the size check comes
        // before each add, the list can hold at most 501 entries.
        if (node == null || depth > 6 || out.size() > 500) return;
        try {
            String cn = node.getClass().getName();
            // The match is on the exact class name, so subclasses are not collected. A matched
            // Task is not descended into, so tasks nested inside it are not collected separately.
            if (CLS_TASK.equals(cn)) {
                out.add(node);
                return;
            }
            Object taskByField = null;
            // A node whose mTask field holds an exact Task contributes that task in place of its
            // children.
            try { taskByField = XposedHelpers.getObjectField(node, "mTask"); } catch (Throwable ignored) {}
            if (taskByField != null && CLS_TASK.equals(taskByField.getClass().getName())) {
                out.add(taskByField);
                return;
            }
            Field mChildren = null;
            // mChildren is looked up on the node's own class and then its direct superclass only;
            // when neither declares it, the branch ends here.
            try { mChildren = node.getClass().getDeclaredField("mChildren"); } catch (Throwable ignored) {}
            if (mChildren == null) {
                try { mChildren = node.getClass().getSuperclass().getDeclaredField("mChildren"); }
                catch (Throwable ignored) {}
            }
            if (mChildren == null) return;
            mChildren.setAccessible(true);
            Object children = mChildren.get(node);
            if (children == null) return;
            try {
                // size() and get(i) are called reflectively so that non-List containers can be
                // walked too. If either throws, iteration starts over through the List interface,
                // but only when the container is a List.
                int size = ((Number) XposedHelpers.callMethod(children, "size")).intValue();
                for (int i = 0; i < size; i++) {
                    Object child = XposedHelpers.callMethod(children, "get", i);
                    collectTasks(child, out, depth + 1);
                }
            } catch (Throwable e) {
                if (children instanceof List) {
                    List<?> list = (List<?>) children;
                    for (int k = 0; k < list.size(); k++) {
                        collectTasks(list.get(k), out, depth + 1);
                    }
                }
            }
        } catch (Throwable ignored) {}
    }

    private static List<?> getTaskListUncached() {
        List<Object> all = new ArrayList<>();
        HashSet<Integer> seen = new HashSet<>();
        // -1 means the source was never reached, which the log line tells apart from an empty
        // result (0).
        int lruCnt = -1, recCnt = -1;
        // any failure stops the enumeration; tasks found so far are kept
        try {
            Object atms = atmsInstance();
            if (atms != null) {
                // First source. Only entries with a positive id not yet in seen are kept, and seen
                // also filters the mRecentTasks entries below, so each id appears once.
                List<?> tasks = unwrapList(XposedHelpers.callMethod(atms, "getTasks", 200));
                if (tasks != null) {
                    lruCnt = tasks.size();
                    for (Object t : tasks) {
                        int tid = getTaskIdFromInfo(t);
                        if (tid > 0 && seen.add(tid)) all.add(t);
                    }
                }
                // Second source: every List-typed field declared anywhere on the mRecentTasks
                // object's class chain, up to Object. Only elements of exact class Task are taken.
                Object rt = XposedHelpers.getObjectField(atms, "mRecentTasks");
                if (rt != null) {
                    for (Class<?> c = rt.getClass(); c != null && !"java.lang.Object".equals(c.getName()); c = c.getSuperclass()) {
                        for (Field f : c.getDeclaredFields()) {
                            if (!List.class.isAssignableFrom(f.getType())) continue;
                            f.setAccessible(true);
                            Object lst;
                            try { lst = f.get(rt); } catch (Throwable ignored) { continue; }
                            if (lst instanceof List) {
                                int added = 0;
                                for (Object t : (List<?>) lst) {
                                    if (t == null || !CLS_TASK.equals(t.getClass().getName())) continue;
                                    int tid = getTaskIdFromInfo(t);
                                    if (tid > 0 && seen.add(tid)) { all.add(t); added++; }
                                }
                                // recCnt sums new additions across all List fields. Example:
                                // fields adding 3 and then 0 give 3, and it stays -1 when no field
                                // holds a List.
                                recCnt = (recCnt < 0 ? 0 : recCnt) + added;
                            }
                        }
                    }
                }
            }
        } catch (Throwable ignored) {}
        Log.verbose("任务枚举: Lru=" + lruCnt + " RecentInner=" + recCnt + " 合计=" + all.size() + " (去重前)");
        // When the first two sources yield anything, every fallback below is skipped.
        if (!all.isEmpty()) return all;
        List<?> r = getAllTasksFromRoot();
        if (r != null && !r.isEmpty()) return r;
        r = callGetRecentTasks();
        if (r != null && !r.isEmpty()) return r;
        try {
            Object atms = atmsInstance();
            if (atms != null) {
                try {
                    // A direct three-argument call on atmsInstance, whereas callGetRecentTasks
                    // calls through atmsBinder.
                    List<?> rr = unwrapList(XposedHelpers.callMethod(atms, "getRecentTasks", 200, 0, 0));
                    if (rr != null && !rr.isEmpty()) return rr;
                } catch (Throwable ignored) {}
            }
        } catch (Throwable ignored) {}
        if (r != null && !r.isEmpty()) return r;
        // A second root attempt returns null at once if the first one set the 8 s back-off.
        r = getAllTasksFromRoot();
        if (r != null && !r.isEmpty()) return r;
        try {
            Object atms = atmsInstance();
            if (atms != null) {
                try {
                    // Unlike the first step, the raw getTasks result is used without getList
                    // unwrapping and without id filtering.
                    Object raw = XposedHelpers.callMethod(atms, "getTasks", 200);
                    if (raw instanceof List && !((List<?>) raw).isEmpty()) return (List<?>) raw;
                } catch (Throwable ignored) {}
            }
        } catch (Throwable ignored) {}
        try {
            Object ams = amsInstance();
            if (ams != null) {
                // Last resort: public getRunningTasks(int) found on the amsInstance object's
                // class; its List is returned even when empty.
                Method m = ams.getClass().getMethod("getRunningTasks", int.class);
                Object rt = m.invoke(ams, 200);
                if (rt instanceof List) return (List<?>) rt;
            }
        } catch (Throwable ignored) {}
        return null;
    }

    /**
     * sig selects the argument count: 3 gives (200, 0, 0), 2 gives (200, 0), and any other value
     * gives (200). The result is null on any throw or on a result that is not a list.
     */
    private static List<?> tryGetRecentTasks(Object atms, int sig) {
        try {
            Object raw;
            if (sig == 3) raw = XposedHelpers.callMethod(atms, "getRecentTasks", 200, 0, 0);
            else if (sig == 2) raw = XposedHelpers.callMethod(atms, "getRecentTasks", 200, 0);
            else raw = XposedHelpers.callMethod(atms, "getRecentTasks", 200);
            return unwrapList(raw);
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static List<?> callGetRecentTasks() {
        Object atms = atmsBinder();
        long now = System.currentTimeMillis();
        boolean log = now - lastRecentsDiagLog > 60000L;
        if (log) lastRecentsDiagLog = now;
        // The 10-minute window is checked here, but lastRecentsOkLog is updated only when a
        // success is actually logged.
        boolean logOk = now - lastRecentsOkLog > 600_000L;
        if (atms == null) {
            if (log) Log.verbose("getRecentTasks失败: atmsBinder=null");
            return null;
        }
        int sig = recentTasksSig;
        // Example: a count found at t=0 is tried alone first at t=30000. At t=70000 the cache is
        // skipped and all three counts are probed again, and a hit refreshes the timestamp.
        if (sig > 0 && now - recentTasksSigTs < 60_000L) {
            List<?> cached = tryGetRecentTasks(atms, sig);
            if (cached != null) {
                if (logOk) { lastRecentsOkLog = now; Log.verbose("getRecentTasks: " + cached.size() + " 个"); }
                return cached;
            }
            // A cached count that now fails is dropped before the full probe.
            recentTasksSig = 0;
        }
        // The longest argument list is probed first. The first non-null result wins and is cached
        // even when it is empty, although getTaskListUncached treats an empty list as a miss.
        for (int s : new int[]{3, 2, 1}) {
            List<?> result = tryGetRecentTasks(atms, s);
            if (result != null) {
                recentTasksSig = s;
                recentTasksSigTs = now;
                if (logOk) { lastRecentsOkLog = now; Log.verbose("getRecentTasks: " + result.size() + " 个"); }
                return result;
            }
        }
        // With recentTasksSig at 0, the next call probes all three counts again regardless of the
        // timestamp.
        recentTasksSig = 0;
        recentTasksSigTs = now;
        if (log) Log.verbose("getRecentTasks失败: 全部签名试探未命中");
        return null;
    }

    /**
     * A List is returned as is; any other object is asked for getList(), and a non-List result
     * from that gives null.
     */
    private static List<?> unwrapList(Object obj) {
        if (obj == null) return null;
        if (obj instanceof List) return (List<?>) obj;
        try {
            Object inner = XposedHelpers.callMethod(obj, "getList");
            return inner instanceof List ? (List<?>) inner : null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Returns -1 when no id is found, and callers treat ids of 0 or below as unusable. A value
     * that is not a Number counts as a miss at every step.
     */
    private static int getTaskIdFromInfo(Object info) {
        if (info == null) return -1;
        try {
            Object v = XposedHelpers.callMethod(info, "getTaskId");
            if (v instanceof Number) return ((Number) v).intValue();
        } catch (Throwable ignored) {}
        String cachedField = hitTaskIdField;
        if (cachedField != null) {
            try {
                Object v = XposedHelpers.getObjectField(info, cachedField);
                if (v instanceof Number) return ((Number) v).intValue();
            } catch (Throwable ignored) {}
            // The cached field is cleared after one miss, so lists mixing object types re-probe
            // TASKID_FIELDS from the start.
            hitTaskIdField = null;
        }
        for (String f : TASKID_FIELDS) {
            try {
                Object v = XposedHelpers.getObjectField(info, f);
                if (v instanceof Number) { hitTaskIdField = f; return ((Number) v).intValue(); }
            } catch (Throwable ignored) {}
        }
        return -1;
    }

    /**
     * Lookup order: cached field, cached method, each PKG_FIELDS entry, each PKG_METHODS entry,
     * then the base intent's component. An empty string counts as a miss, and null means every
     * step failed.
     */
    private static String getTaskPkgFromInfo(Object info) {
        if (info == null) return null;
        String cachedField = hitPkgField;
        if (cachedField != null) {
            try {
                String r = extractTopActivityPkg(XposedHelpers.getObjectField(info, cachedField));
                if (r != null && r.length() > 0) return r;
            } catch (Throwable ignored) {}
            hitPkgField = null;
        }
        String cachedMethod = hitPkgMethod;
        if (cachedMethod != null) {
            try {
                String r = extractPkg(XposedHelpers.callMethod(info, cachedMethod));
                if (r != null && r.length() > 0) return r;
            } catch (Throwable ignored) {}
            hitPkgMethod = null;
        }
        for (String f : PKG_FIELDS) {
            try {
                String r = extractTopActivityPkg(XposedHelpers.getObjectField(info, f));
                if (r != null && r.length() > 0) { hitPkgField = f; return r; }
            } catch (Throwable ignored) {}
        }
        for (String m : PKG_METHODS) {
            try {
                String r = extractPkg(XposedHelpers.callMethod(info, m));
                if (r != null && r.length() > 0) { hitPkgMethod = m; return r; }
            } catch (Throwable ignored) {}
        }
        // The base-intent fallback is never cached, so it only runs after all the named probes
        // fail again.
        try {
            Object intent = XposedHelpers.callMethod(info, "getBaseIntent");
            if (intent != null) {
                String r = extractTopActivityPkg(XposedHelpers.callMethod(intent, "getComponent"));
                if (r != null && r.length() > 0) return r;
            }
        } catch (Throwable ignored) {}
        return null;
    }

    /**
     * Tries getPackageName(), then a packageName field, then applicationInfo.packageName, then
     * extractPkg on the component itself. The first non-empty String is returned.
     */
    private static String extractTopActivityPkg(Object component) {
        if (component == null) return null;
        try {
            Class<?> cc = component.getClass();
            Method m = sTopPkgMethod;
            if (m == null || cc != sTopPkgClass || !m.getDeclaringClass().isInstance(component)) {
                // getMethod finds public methods only, including inherited ones. When it throws,
                // the cache keeps its old entry and the field lookups below run instead.
                m = sTopPkgMethod = cc.getMethod("getPackageName");
                sTopPkgClass = cc;
            }
            Object r = m.invoke(component);
            if (r instanceof String && ((String) r).length() > 0) return (String) r;
        } catch (Throwable ignored) {}
        try {
            Object pn = XposedHelpers.getObjectField(component, "packageName");
            if (pn instanceof String && ((String) pn).length() > 0) return (String) pn;
        } catch (Throwable ignored) {}
        try {
            Object ai = XposedHelpers.getObjectField(component, "applicationInfo");
            if (ai != null) {
                Object pn = XposedHelpers.getObjectField(ai, "packageName");
                if (pn instanceof String && ((String) pn).length() > 0) return (String) pn;
            }
        } catch (Throwable ignored) {}
        try { return extractPkg(component); } catch (Throwable ignored) {}
        return null;
    }

    /*
     * Intercepts system kill calls and recent-task removals inside a hooked process, then lets them
     * run, suppresses them, or replaces them with a delayed replay. handleKillLockedDyn sends each
     * kill entry through RuleEngine.decideProcess. Task removals are saved as DelayedTaskRemove
     * entries in pendingTaskRemoves; when a timer fires, a replay proceeds only if its sequence number
     * is still current. Before acting, each replay re-checks ownership, whitelist, card lock and guard
     * reason, then reinvokes the saved method or deletes hidden cards. After a deletion,
     * verifyCardGone polls the task list on delayHandler and deletes again if the card is still there.
     */
    // 最近任务卡片的延时删除与到期重放、删除结果核验, 以及 kill 请求的拦截分流

    private static void replayHiddenBatchCardDelete(int myGen, long mySeq) {
        if (masterOffAtExpire()) return;
        if (hiddenBatchSeq.get() != mySeq) {
            log("隐藏卡片批量删除作废: seq=" + mySeq + " 当前=" + hiddenBatchSeq.get());
            return;
        }
        if (hiddenTaskIds.isEmpty()) {
            log("隐藏卡片批量删除: 无隐藏卡片, 跳过");
            return;
        }
        int removed = 0, kept = 0, lockKept = 0;
        // Iterates over a copy of the key set because entries are removed from hiddenTaskIds
        // inside the loop; ids of zero or below are skipped and stay in the map.
        for (Integer hid : new ArrayList<>(hiddenTaskIds.keySet())) {
            if (hid == null || hid <= 0) continue;
            String pkg = resolveTaskIdPkg(hid);
            // Locked cards count as lockKept and are neither unhidden nor removed from
            // hiddenTaskIds.
            if (pkg != null) {
                // 锁定的卡片保留
                if (LockUser.isLocked(pkg, LockUser.userIdOfTask(hid))) {
                    lockKept++;
                    continue;
                }
                String g = replayGuardReason(pkg);
                if (g != null) {
                    // 有保护原因 → 不删, 复原卡片
                    unhideTask(hid);
                    cancelByPackage(pkg, true);
                    kept++;
                    continue;
                }
            } else {
                // A card whose owner cannot be resolved is unhidden rather than deleted and counts
                // as kept.
                unhideTask(hid);
                kept++;
                continue;
            }
            // The id leaves the hidden set before the removal attempt, so it is dropped even when
            // removeTaskGuarded returns false.
            hiddenTaskIds.remove(hid);
            if (removeTaskGuarded(hid)) removed++;
        }
        log("隐藏卡片批量到期: 真删=" + removed + " 保留(在用)=" + kept + " 保留(锁卡)=" + lockKept);
        if (removed > 0) notifyRecentsChanged("rmbatch:" + removed);
    }

    // 隐藏卡片到期删除
    private static void replayHiddenCardDelete(int taskId, long mySeq) {
        // Expiry for one hidden card: check that the schedule is still current, claim the entry,
        // then unhide the card if its owner is unknown or guarded, or delete it and verify.
        if (masterOffAtExpire()) return;
        // 序号不符说明排程已被新一轮顶替, 旧排程作废
        DelayedTaskRemove cur = pendingTaskRemoves.get(taskId);
        // A null cur takes the cancelled path below.
        if (cur != null && cur.seq != mySeq) {
            log("隐藏卡片删除排程作废: taskId=" + taskId + " 序号" + mySeq + "->" + cur.seq);
            return;
        }
        // ConcurrentHashMap.remove(key, value) succeeds for only one caller and only while cur is
        // still the entry, so neither a concurrent cancel nor a newer schedule is acted on here.
        DelayedTaskRemove d = cur != null && pendingTaskRemoves.remove(taskId, cur) ? cur : null;
        if (d == null) {
            log("隐藏卡片删除已取消(用户已回前台): taskId=" + taskId);
            return;
        }
        String pkg = resolveTaskIdPkg(taskId);
        if (pkg == null) {
            log("隐藏卡片到期归属未知, 保留卡片不删: taskId=" + taskId);
            unhideTask(taskId);
            return; // 归属未知时不删
        }
        // 卡片锁保护
        if (RuleEngine.shouldAbortCardAtExpire(false, d.oneKey, LockUser.isLocked(pkg, LockUser.userIdOfTask(taskId)))) {
            log("卡片锁保护(一键清理到期不删): taskId=" + taskId + " pkg=" + pkg + " 卡片复原");
            unhideTask(taskId);
            return;
        }
        String guard = replayGuardReason(pkg);
        if (guard != null) {
            // 有保护原因 → 卡片复原不删
            log("隐藏卡片到期取消(" + guard + "): taskId=" + taskId + " pkg=" + pkg + " 卡片复原");
            unhideTask(taskId);
            cancelByPackage(pkg, true);
            return;
        }
        hiddenTaskIds.remove(taskId);
        if (removeTaskGuarded(taskId)) {
            log("隐藏卡片到期真删: taskId=" + taskId + (pkg == null ? "" : " pkg=" + pkg));
            if (pkg != null) {
                notifyRecentsChanged("rm:" + pkg);
                verifyCardGone(taskId, pkg);
            }
        } else log("隐藏卡片到期真删失败(可能已不存在): taskId=" + taskId);
    }

    // 删除后延时核验卡片是否消失, 仍在则重删, 超过重试次数后放弃
    private static void verifyCardGone(final int taskId, final String pkg, final int retry) {
        // Checks run with retry 0, 1 and 2, each 2500 ms after the previous one; a call with retry
        // 3 only logs the failure.
        if (retry > 2) { log("卡片删除确认失败: taskId=" + taskId + " pkg=" + pkg); return; }
        delayHandler.postDelayed(new Runnable() { @Override public void run() {
            try {
                List<?> chk = getTaskList();
                boolean present = false;
                if (chk != null) {
                    for (Object ti : chk) {
                        if (ti != null && getTaskIdFromInfo(ti) == taskId) {
                            present = true;
                            break;
                        }
                    }
                }
                if (present) { // 卡片仍在: 核验保护原因后重删
                    if (masterOffAtExpire()) return;
                    if (pkg != null && pkg.length() > 0) {
                        String g = replayGuardReason(pkg);
                        // A guard reason found at re-check stops the retries and leaves the card
                        // in place, but drops it from the hidden set.
                        if (g != null) {
                            log("卡片删除确认取消(" + g + "): taskId=" + taskId + " pkg=" + pkg);
                            hiddenTaskIds.remove(taskId);
                            notifyRecentsChanged("重试保护:" + pkg);
                            return;
                        }
                    }
                    log("卡片删除确认: taskId=" + taskId + " 仍在, 重试 " + (retry + 1) + "/2");
                    hiddenTaskIds.remove(taskId);
                    removeTaskGuarded(taskId);
                    notifyRecentsChanged("删除重试:" + (retry + 1));
                    verifyCardGone(taskId, pkg, retry + 1);
                } else if (retry > 0) {
                    log("卡片删除确认: taskId=" + taskId + " 已消失");
                }
            } catch (Throwable e) {
                // ignore
            }
        } }, 2500);
    }

    /**
     * Starts the verification chain at retry 0.
     */
    private static void verifyCardGone(int taskId, String pkg) {
        verifyCardGone(taskId, pkg, 0);
    }

    private static void replayTaskRemove(int taskId, long mySeq) {
        // Expiry for a plain removal: sequence check, claim the entry, then each early exit below
        // clears replayingTaskRemove before returning.
        if (masterOffAtExpire()) return;
        // 序号不符说明排程已被新一轮顶替, 旧排程作废
        DelayedTaskRemove cur = pendingTaskRemoves.get(taskId);
        if (cur != null && cur.seq != mySeq) {
            log("旧排程作废: taskId=" + taskId + " 序号" + mySeq + "->" + cur.seq);
            return;
        }
        DelayedTaskRemove d = cur != null && pendingTaskRemoves.remove(taskId, cur) ? cur : null;
        if (d == null) {
            log("打断延时: 任务移除已取消 taskId=" + taskId);
            return;
        }
        String pkg = resolveTaskIdPkg(taskId);
        // taskId 归属不明 → 不动, 交系统处理
        if (pkg == null || pkg.length() == 0) {
            log("跳过任务移除(归属未知): taskId=" + taskId + " 交系统处理");
            replayingTaskRemove.remove(taskId);
            return;
        }
        if (isAbsoluteWhitelist(pkg)) {
            log("白名单任务移除跳过: taskId=" + taskId + " pkg=" + pkg);
            replayingTaskRemove.remove(taskId);
            return;
        }
        // 卡片锁保护
        if (RuleEngine.shouldAbortCardAtExpire(false, d.oneKey, LockUser.isLocked(pkg, LockUser.userIdOfTask(taskId)))) {
            log("卡片锁保护(一键清理到期不删): taskId=" + taskId + " pkg=" + pkg);
            replayingTaskRemove.remove(taskId);
            return;
        }
        // 到期前核验保护原因
        String guard = replayGuardReason(pkg);
        if (guard != null) {
            log("到期取消(" + guard + "): 任务移除 taskId=" + taskId + " pkg=" + pkg + " 交系统常态");
            cancelByPackage(pkg, true);
            replayingTaskRemove.remove(taskId);
            return;
        }
        log("清理开始: 任务移除 taskId=" + taskId + " pkg=" + pkg);
        // The flag is set just before invoke and cleared in finally, so it marks only the span of
        // the replayed call itself.
        replayingTaskRemove.put(taskId, Boolean.TRUE);
        try {
            Method m = d.method;
            m.setAccessible(true);
            Object r = d.receiver;
            // 接收者类型不符时按静态方法调用
            if (r != null && !m.getDeclaringClass().isInstance(r)) r = null;
            // Errors from the invoked method are logged, not rethrown, so the sweep of the
            // package's other cards still runs.
            m.invoke(r, d.args);
            log("任务移除重放成功: taskId=" + taskId);
        } catch (Throwable t) {
            log("replayTaskRemove error taskId=" + taskId + " : " + t);
        } finally {
            replayingTaskRemove.remove(taskId);
        }
        // 删除该包剩余的其他卡片
        int reaped = 0;
        // Removes every other task of the same package; the replayed taskId is skipped because the
        // replayed call handles it.
        List<Integer> mine = collectTaskIdsOfPkg(pkg);
        if (mine != null) {
            for (Integer tid : mine) {
                if (tid != null && tid != taskId) {
                    hiddenTaskIds.remove(tid);
                    if (removeTaskGuarded(tid)) reaped++;
                }
            }
            if (reaped > 0) {
                log("保留卡模式到期删除剩余卡片: pkg=" + pkg + " 删除=" + reaped);
                notifyRecentsChanged("rm:" + pkg);
            }
        }
    }

    /**
     * Defaults to also unhiding the card.
     */
    private static void cancelTaskRemove(int taskId) {
        cancelTaskRemove(taskId, true);
    }

    /**
     * 取消到期删除。realUnhide=true 时取消排程并解除隐藏;
     * realUnhide=false 时已隐藏的卡片不动, 未隐藏的只取消排程。
     */
    private static void cancelTaskRemove(int taskId, boolean realUnhide) {
        // For a hidden card with realUnhide false, nothing changes and the pending schedule is
        // kept.
        if (isTaskHidden(taskId)) {
            if (realUnhide) {
                if (pendingTaskRemoves.remove(taskId) != null) log("打断延时(已回前台): 删卡排程已取消 taskId=" + taskId);
                unhideTask(taskId);
            }
            return;
        }
        // For a card that is not hidden, the schedule is always cancelled, and unhideTask runs
        // only when realUnhide is true.
        if (pendingTaskRemoves.remove(taskId) != null)
            log("打断延时(已回前台): 任务移除已取消 taskId=" + taskId);
        if (realUnhide) unhideTask(taskId);
    }

    /**
     * Matches the exact runtime class name, so subclasses are not found; if no argument matches,
     * it returns thisObject, which may itself not be a ProcessRecord.
     */
    private static Object findProcessRecordInArgs(Object[] args, Object thisObject) {
        if (args != null) {
            for (Object a : args) {
                if (a != null && CLS_PROC_RECORD.equals(a.getClass().getName())) {
                    return a;
                }
            }
        }
        return thisObject;
    }

    /**
     * Returns the first String argument containing any keyword, with case-sensitive matching:
     * "Force stop" matches through "Force", but "force stop" returns null.
     */
    private static String findReasonInArgs(Object[] args) {
        if (args == null) return null;
        for (Object a : args) {
            if (a instanceof String) {
                String str = (String) a;
                if (str.contains("Clean") || str.contains("Force") ||
                        str.contains("Kill") || str.contains("Timeout") ||
                        str.contains("Optimization")) return str;
            }
        }
        return null;
    }

    private static void logNoReasonDiag(Method method, Object[] args) {
        String methodName = method.getName();
        // "ill" covers names such as kill and Kill; logging is limited to once per 60000 ms, e.g.
        // after a log at t=0, t=60000 is still suppressed and t=60001 logs.
        if (!methodName.contains("ill") || System.currentTimeMillis() - lastNoReasonLog <= 60000L) return;
        lastNoReasonLog = System.currentTimeMillis();
        StringBuilder sb = new StringBuilder("kill入口无reason(" + methodName + "): args=[");
        // args must be non-null here; the caller returns earlier on null args.
        for (Object x : args) sb.append(x == null ? "null" : x.getClass().getSimpleName()).append(",");
        Log.verbose(sb.append("] 首参=").append(args.length > 0 && args[0] instanceof String s ? s : "-").toString());
    }

    /**
     * Dispatches task-removal methods by name, then handles process kills by finding the target
     * process and a reason string in the arguments.
     */
    private static void handleKillLockedDyn(XC_MethodHook.MethodHookParam param, Method m) {
        try {
            if ("removeTaskIfNeeded".equals(m.getName())) {
                handleTaskRemoveIfNeededDyn(param, m);
                return;
            }
            if ("removeAllTasks".equals(m.getName()) || "removeTasksIfNeeded".equals(m.getName())) {
                handleBatchTaskRemoveDyn(param, m);
                return;
            }
            Object[] args = param.args;
            if (args == null) return;
            Object pr = findProcessRecordInArgs(args, param.thisObject);
            String reason = findReasonInArgs(args);
            // With no keyword reason, the string-based handler gets a chance first, and the
            // rate-limited diagnostic is logged only if that handler returns false.
            if (reason == null) {
                if (handleKillByStringDyn(param, m)) return;
                logNoReasonDiag(m, args);
                return;
            }
            if (pr == null || !shouldIntercept(reason, readWatchMode())) return;
            int pid = getPid(pr);
            if (pid <= 0) return;
            // A kill for a pid currently being replayed is the replay itself re-entering, so the
            // original call runs.
            if (replaying.containsKey(pid)) return; // 重放中的重入
            String pkgName = resolvePkgOf(pr, pid);
            if (nativeKillingPkg != null && nativeKillingPkg.equals(pkgName)) return;

            String logSuffix = " pid=" + pid + " reason=" + reason;
            boolean absoluteWhitelist = isAbsoluteWhitelist(pkgName);
            // 系统进程且无后台卡片
            boolean sysNoCard = isSystemProcess(pkgName) && !hasBackgroundCard(pkgName);
            String guard = sysNoCard ? replayGuardReason(pkgName) : protectReason(pkgName);
            // The delay is read once and passed to both the rule context and scheduleDelayedKill,
            // so the decision and the schedule use the same value.
            int dl = readDelaySec();
            RuleEngine.Decision d = RuleEngine.decideProcess(new RuleEngine.Ctx()
                    .pkg(pkgName).reason(reason)
                    .delay(dl)
                    .deleteCard(readDeleteCard())
                    .oneKeyFlow(isOneKeyFlow(reason)).locked(LockUser.isLocked(pkgName, LockUser.userIdOfPid(pid)))
                    .ime(isImePackage(pkgName))
                    .absWhitelist(absoluteWhitelist)
                    .cardOnly(isCardOnlyApp(pkgName))
                    .immediateKill(isImmediateKillApp(pkgName))
                    .sysNoCard(sysNoCard)
                    .protect(guard != null, guard));
            // Calling setResult(null) in an Xposed hook skips the original method; the PASS_NATIVE
            // and NOT_MINE cases break out without it, so the original kill runs.
            switch (d) {
                case LOCK_ONEKEY_SKIP:
                    if (logOnce("lock|" + pkgName)) log("卡片锁保护(一键清理不杀): " + pkgName + logSuffix);
                    param.setResult(null);
                    return;
                case IME_PASS:
                    if (logOnce("ime|" + pkgName)) log("输入法保护(不杀进程): " + pkgName + logSuffix);
                    param.setResult(null);
                    return;
                case PROTECT:
                    log("前台保护(" + (guard == null ? "白名单" : guard) + "): 放行 " + pkgName + logSuffix);
                    cancelByPackage(pkgName, false);
                    param.setResult(null);
                    return;
                case PASS_NATIVE:
                    // Apps marked for immediate kill have their pending schedules cancelled first;
                    // in every branch the native kill then proceeds.
                    if (isImmediateKillApp(pkgName)) cancelByPackage(pkgName, false);
                    if (logOnce("sys|" + pkgName)) {
                        sysPassCount++;
                        return;
                    }
                    break;
                case CARD_ONLY_PASS:
                    if (logOnce("cardonly|" + pkgName)) log("卡片专用(不杀后台, 仅处理卡片): " + pkgName + logSuffix);
                    param.setResult(null);
                    return;
                case NOT_MINE:
                    break;
                default: {
                    log("拦截延迟: pid=" + pid + " reason=" + reason + " via="
                            + m.getDeclaringClass().getSimpleName() + "." + m.getName());
                    // The argument array is copied before the original call is suppressed, so the
                    // scheduled replay holds its own array.
                    Object[] argsCopy = args.clone();
                    param.setResult(null);
                    scheduleDelayedKill(param, m, argsCopy, reason, pkgName, pid, "", dl);
                    return;
                }
            }
        } catch (Throwable e) {
            // Any error is logged and swallowed; unless setResult was already called, the original
            // method still runs.
            log("handleKillLockedDyn error: " + e);
        }
    }

    /*
     * Intercepts system process kills and recent-task removals during a clean flow (swipe clean,
     * one-key clean, or a short window after one) and delays them by a configured number of seconds,
     * replaying them later unless they are cancelled first. A kill by process name is checked with
     * RuleEngine.decideProcess and is then let through, swallowed, or turned into a delayed kill. A
     * batch task removal is answered at once with a fake success. Its tasks are then sorted per
     * package, and kept tasks are either hidden from recents with their own delayed delete, or left
     * for one batch entry that replayBatchTaskRemove later removes task by task. Static maps keyed by
     * task id, pid or batch key (-1/-2) hold the pending and in-replay state, and sequence numbers let
     * a newer schedule void an older one.
     */

    /**
     * Returns true when it has consumed the call by setting a null result, and false to let the
     * original kill run. The checks run from cheapest to costliest, so outside a clean flow, or
     * when the delay is zero, nothing else is looked up.
     */
    private static boolean handleKillByStringDyn(XC_MethodHook.MethodHookParam param, Method m) {
        try {
            Object[] a = param.args;
            if (a == null || a.length < 1 || !(a[0] instanceof String)) return false;
            String raw = ((String) a[0]).trim();
            // Empty arguments and path-like arguments starting with "/" are not process names and
            // are ignored.
            if (raw.length() == 0 || raw.startsWith("/")) return false;
            if (!inBatchClean && !inSwipeClean && System.currentTimeMillis() >= cleanFlowUntil) return false;
            if (readDelaySec() <= 0) return false;

            // For "com.example.app:push", colon is 15 and base is "com.example.app". A colon at
            // index 0 keeps the whole string, and a base without a dot is rejected.
            int colon = raw.indexOf(':');
            String base = colon > 0 ? raw.substring(0, colon) : raw;
            if (!base.contains(".")) return false;

            String via = " via=" + m.getName();
            if (nativeKillingPkg != null && nativeKillingPkg.equals(base)) return false;
            if (forceStoppingPkg != null && forceStoppingPkg.equals(base)) return false;
            // Only kills that carry a process record, in the arguments or as the receiver, are
            // handled.
            Object procRec = findProcessRecordInArgs(a, param.thisObject);
            if (procRec == null) return false;

            String reason = inBatchClean ? "OneKeyClean" : "NameKill";
            boolean whitelist = isAbsoluteWhitelist(base);
            // A system package with no background card uses replayGuardReason as its protection
            // reason instead of protectReason.
            boolean sysNoCard = isSystemProcess(base) && !hasBackgroundCard(base);
            String known = sysNoCard ? replayGuardReason(base) : protectReason(base);
            // Decisions not listed here fall out of the switch and go on to the delayed-kill path
            // below.
            switch (RuleEngine.decideProcess(new RuleEngine.Ctx().pkg(base).reason(reason)
                    .delay(readDelaySec()).deleteCard(readDeleteCard())
                    .oneKeyFlow(isOneKeyFlow(reason)).locked(LockUser.isLockedAny(base))
                    .ime(isImePackage(base)).absWhitelist(whitelist).cardOnly(isCardOnlyApp(base))
                    .immediateKill(isImmediateKillApp(base)).sysNoCard(sysNoCard)
                    .protect(known != null, known))) {
                case LOCK_ONEKEY_SKIP:
                    if (logOnce("lock|" + base))
                        log("卡片锁保护(一键清理按名不杀): " + base + via);
                    param.setResult(null);
                    return true;
                case IME_PASS:
                    if (logOnce("ime|" + base)) log("输入法保护(不杀进程): " + base + via);
                    param.setResult(null);
                    return true;
                case PROTECT:
                    log("前台保护(" + (known == null ? "白名单" : known) + "): 放行 " + base + via);
                    // A protected package also cancels any delayed work already scheduled for it.
                    cancelByPackage(base, false);
                    param.setResult(null);
                    return true;
                case PASS_NATIVE:
                    // An immediate-kill app drops its pending delayed work first, because the
                    // native kill is about to remove it anyway.
                    if (isImmediateKillApp(base)) cancelByPackage(base, false);
                    if (logOnce("sys|" + base)) sysPassCount++;
                    return false;
                case CARD_ONLY_PASS:
                    if (logOnce("cardonly|" + base))
                        log("卡片专用(按名不杀后台, 仅处理卡片): " + base + via);
                    param.setResult(null);
                    return true;
                case NOT_MINE:
                    return false;
            }

            // With no live pid, nothing can be delayed, so the original call runs.
            int pid = findPidByName(raw, base);
            if (pid <= 0) return false;
            // A pid found in replaying means this call is the module's own replay, so it must
            // reach the original method.
            if (replaying.containsKey(pid)) return false;

            // The arguments are cloned before the result is overridden, so the later replay uses
            // the values the caller passed.
            Object[] copy = a.clone();
            int delay = readDelaySec();
            log("拦截延迟(按名): pid=" + pid + " pkg=" + raw + " via=" + m.getName());
            param.setResult(null);
            scheduleDelayedKill(param, m, copy,
                    inBatchClean ? "OneKeyClean" : "NameKill", base, pid, "(按名)", delay);
            return true;
        } catch (Throwable t) {
            log("handleKillByStringDyn error: " + t);
            return false;
        }
    }

    /**
     * Scans numeric entries under /proc and compares the first space-separated token of each
     * cmdline. It returns the first match in listing order, and -1 when nothing matches or an
     * error occurs. For pkg "com.a", the tokens "com.a" and "com.a:push" match but "com.ab" does
     * not.
     */
    private static int findPidByName(String nameHint, String pkg) {
        try {
            File[] procs = new File("/proc").listFiles();
            if (procs == null) return -1;
            for (File fp : procs) {
                String nm = fp.getName();
                if (!nm.matches("[0-9]+")) continue;
                int pid = Integer.parseInt(nm);
                String cmd = readProcCmdline(pid);
                if (cmd == null) continue;
                String[] parts = cmd.split(" ");
                if (parts.length >= 1 && parts[0].length() != 0) {
                    String name = parts[0];
                    if (name.equals(nameHint) || name.equals(pkg) || name.startsWith(pkg + ":")) {
                        return pid;
                    }
                }
            }
        } catch (Throwable ig) {}
        return -1;
    }

    private static void handleTaskRemoveIfNeededDyn(XC_MethodHook.MethodHookParam param, Method m) {
        handleTaskRemoveCommon(param, m, "removeTaskIfNeeded", true);
    }

    /**
     * Acts only in watch mode 2, with a positive delay, during a batch clean. A call already being
     * replayed for its key is let through.
     */
    private static void handleBatchTaskRemoveDyn(XC_MethodHook.MethodHookParam param, Method m) {
        try {
            if (readWatchMode() != 2) return;
            if (readDelaySec() <= 0) return;
            if (!inBatchClean) return;
            int key = "removeAllTasks".equals(m.getName()) ? -1 : -2;
            if (Boolean.TRUE.equals(replayingTaskRemove.get(key))) return;

            // The caller gets an immediate success (TRUE for boolean returns, null otherwise),
            // while the real removal is done later.
            Class<?> ret = m.getReturnType();
            if (ret == boolean.class || ret == Boolean.class) {
                param.setResult(Boolean.TRUE);
            } else {
                param.setResult(null);
            }

            // The card decision uses a context with no package, so it depends only on the
            // delete-card setting.
            boolean keepCard = RuleEngine.decideBatchCard(new RuleEngine.Ctx().deleteCard(readDeleteCard())
                    .oneKeyFlow(true).locked(false).absWhitelist(false).ime(false))
                    == RuleEngine.Decision.CARD_HIDE;
            // When preparation finds nothing to defer, the swallowed call is not rescheduled.
            if (!prepareBatchTasksNow(keepCard)) return;

            // The cards were already hidden by prepareBatchTasksNow, so only the batch-level
            // delete timer is armed here.
            if (keepCard) {
                log("批量卡片隐藏: key=" + key + " via=" + m.getDeclaringClass().getSimpleName());
                long seq = hiddenBatchSeq.incrementAndGet();
                delayHandler.postDelayed(new Runnable() {
                    @Override public void run() {
                        replayHiddenBatchCardDelete(key, seq);
                    }
                }, readDelaySec() * 1000L);
                return;
            }

            // Otherwise the whole call is stored for replay. A newer call for the same key
            // overwrites it, and the older timer then sees a mismatched seq.
            Object[] copy = param.args.clone();
            long seq = taskSeq.incrementAndGet();
            final DelayedTaskRemove d = new DelayedTaskRemove(param.thisObject, m, copy, key, seq);
            d.cycle = cleanCycleId;
            pendingBatchRemoves.put(key, d);
            final int delaySec = readDelaySec();
            log("拦截批量任务移除(保留卡片模式): key=" + key + " " + delaySec + "s 后清理");
            delayHandler.postDelayed(new Runnable() {
                @Override public void run() {
                    replayBatchTaskRemove(key, seq);
                }
            }, delaySec * 1000L);
        } catch (Throwable t) {
            log("handleBatchTaskRemoveDyn error: " + t);
        }
    }

    /**
     * Drops both the pending removal and the hidden mark for a task that is being removed at once.
     */
    private static void clearWhitelistTaskDelay(int taskId) {
        pendingTaskRemoves.remove(taskId);
        hiddenTaskIds.remove(taskId);
    }

    /**
     * Sorts the current tasks: package-less containers, system packages without a card, locked
     * cards, immediate-kill apps (removed now), protected ones, and the rest (kept). It returns
     * true when the task list cannot be read or an exception occurs, so the caller keeps its
     * delayed fallback. It returns false for an empty list, or when no task was kept.
     */
    private static boolean prepareBatchTasksNow(boolean keepCard) {
        try {
            List<?> infos = getTaskList();
            if (infos == null) {
                log("批量卡片分流: 暂时无法获取任务列表, 保留原延迟兜底");
                return true;
            }
            if (infos.isEmpty()) return false;

            // The loop iterates over a copy, so changes to the source list during removals do not
            // disturb it.
            List<?> snap = new ArrayList<>(infos);
            int kept = 0;
            int silent = 0;
            int hidden = 0;
            int locked = 0;
            int prot = 0;
            int sys = 0;
            int cont = 0;
            for (int i = 0; i < snap.size(); i++) {
                Object info = snap.get(i);
                if (info == null) continue;
                int taskId = getTaskIdFromInfo(info);
                if (taskId <= 0) continue;
                String pkg = getTaskPkgFromInfo(info);
                if (pkg == null || pkg.length() == 0) {
                    cont++;
                    continue;
                }
                if (isSystemProcess(pkg) && !hasBackgroundCard(pkg)) {
                    sys++;
                    continue;
                }
                // Absolutely whitelisted packages skip every later check and are counted as
                // protected.
                if (!isAbsoluteWhitelist(pkg)) {
                    if (LockUser.isLocked(pkg, LockUser.userIdOfTask(taskId))) {
                        locked++;
                        log("卡片锁保护(一键清理跳过): taskId=" + taskId + " pkg=" + pkg);
                        continue;
                    }
                    if (isImmediateKillApp(pkg)) {
                        clearWhitelistTaskDelay(taskId);
                        if (removeTaskGuarded(taskId)) {
                            silent++;
                        } else {
                            log("白名单卡片立即移除失败, 保留可见且不排程: taskId=" + taskId + " pkg=" + pkg);
                        }
                        continue;
                    }
                    if (!cleanProtectedSnapshot.contains(pkg)) {
                        String known = protectReason(pkg);
                        if (known == null) {
                            if (keepCard) {
                                hideTask(taskId);
                                registerTaskOwner(taskId);
                                hidden++;
                                DelayedTaskRemove ex = pendingTaskRemoves.get(taskId);
                                // A task gets only one delete timer per clean cycle; an entry from
                                // the same cycle keeps its original deadline.
                                if (ex == null || ex.cycle != cleanCycleId) {
                                    long seq = taskSeq.incrementAndGet();
                                    DelayedTaskRemove dd = new DelayedTaskRemove(null, null, null, taskId, seq);
                                    dd.cycle = cleanCycleId;
                                    dd.oneKey = true;
                                    pendingTaskRemoves.put(taskId, dd);
                                    delayHandler.postDelayed(new Runnable() {
                                        @Override public void run() {
                                            replayHiddenCardDelete(taskId, seq);
                                        }
                                    }, readDelaySec() * 1000L);
                                }
                            }
                            kept++;
                            continue;
                        }
                        log("批量卡片隐藏: 保留 taskId=" + taskId + " pkg=" + pkg + " (" + known + ")");
                    }
                }
                // Whitelisted, snapshot-protected and protectReason-protected tasks all end up in
                // this counter.
                prot++;
            }
            log("批量卡片分流完成: 白名单立即移除=" + silent + " 隐藏=" + hidden
                    + " 保留锁卡片=" + locked + " 保留受保护=" + prot
                    + " 保留系统=" + sys + " 保留容器=" + cont);
            return kept > 0;
        } catch (Throwable t) {
            log("prepareBatchTasksNow 异常: " + t);
            return true;
        }
    }

    /**
     * Marks the id as in replay while the removal runs, so hooked removal paths that check the map
     * let it through. The mark is cleared on both success and exception, and an exception reports
     * false.
     */
    private static boolean removeTaskGuarded(int taskId) {
        replayingTaskRemove.put(taskId, Boolean.TRUE);
        boolean removed;
        try {
            removed = removeTaskById(taskId);
        } catch (Throwable t) {
            replayingTaskRemove.remove(taskId);
            return false;
        }
        replayingTaskRemove.remove(taskId);
        return removed;
    }

    /**
     * Runs when the batch timer fires. It stops if the master switch is off at expiry, if a newer
     * schedule replaced this one, or if the entry was cancelled. It does not call the stored
     * method; it lists the tasks again and removes them one by one.
     */
    private static void replayBatchTaskRemove(int key, long seq) {
        if (masterOffAtExpire()) return;
        DelayedTaskRemove latest = pendingBatchRemoves.get(key);
        if (latest != null && latest.seq != seq) {
            log("旧排程作废: 批量任务 key=" + key + " 本次序号=" + seq
                    + " 最新序号=" + latest.seq + " (已重新计时)");
            return;
        }
        DelayedTaskRemove cur = pendingBatchRemoves.remove(key);
        if (cur == null) {
            log("打断延时: 批量任务移除已取消 key=" + key);
            return;
        }
        log("清理开始: 批量任务移除 key=" + key + " method=" + cur.method.getName());
        // The batch key is marked as in replay for the whole loop, and the finally block clears
        // the mark even on early return.
        replayingTaskRemove.put(key, Boolean.TRUE);
        try {
            List<?> infos = getTaskList();
            // With no readable task list nothing is removed, because protected tasks could not be
            // told apart.
            if (infos == null || infos.isEmpty()) {
                log("清理开始: 无法获取任务列表, 跳过本次批量任务删除 key=" + key + " (避免误删受保护App)");
                return;
            }
            int removed = 0;
            int prot = 0;
            int cont = 0;
            int sys = 0;
            for (int i = 0; i < infos.size(); i++) {
                Object info = infos.get(i);
                if (info == null) continue;
                int taskId = getTaskIdFromInfo(info);
                if (taskId <= 0) continue;
                String pkg = getTaskPkgFromInfo(info);
                if (pkg == null || pkg.length() == 0) {
                    cont++;
                    continue;
                }
                if (isSystemProcess(pkg) && !hasBackgroundCard(pkg)) {
                    sys++;
                    continue;
                }
                String known = protectReason(pkg);
                // A package protected during this round overrides any other reason, so the rule
                // engine sees it as protected.
                if (cleanProtectedSnapshot.contains(pkg)) known = "本轮已打断延时";
                switch (RuleEngine.decideBatchCard(new RuleEngine.Ctx().pkg(pkg)
                        .deleteCard(readDeleteCard()).oneKeyFlow(true)
                        .locked(LockUser.isLocked(pkg, LockUser.userIdOfTask(taskId)))
                        .absWhitelist(isAbsoluteWhitelist(pkg)).ime(isImePackage(pkg))
                        .immediateKill(isImmediateKillApp(pkg))
                        .protect(known != null, known))) {
                    // Skipped without being counted in any total.
                    case PASS_NATIVE:
                        continue;
                    case LOCK_ONEKEY_SKIP:
                        log("卡片锁保护(一键清理跳过): taskId=" + taskId + " pkg=" + pkg);
                        prot++;
                        break;
                    // For an input-method package only the card is removed here; the process kill
                    // is handled in handleKillByStringDyn.
                    case IME_PASS:
                        if (removeTaskGuarded(taskId)) {
                            removed++;
                            log("清理开始: 输入法卡片已删 taskId=" + taskId + " pkg=" + pkg);
                        }
                        break;
                    case PROTECT:
                        log("清理开始: 保留 taskId=" + taskId + " pkg=" + pkg + " (" + known + ")");
                        prot++;
                        break;
                    default:
                        if (removeTaskGuarded(taskId)) removed++;
                        break;
                }
            }
            log("清理开始: 批量任务清理完成 删除=" + removed + " 保留受保护=" + prot
                    + " 保留系统=" + sys + " 保留容器=" + cont);
        } catch (Throwable t) {
            log("replayBatchTaskRemove 逐个删除异常: " + t);
            log("清理开始: 无法获取任务列表, 跳过本次批量任务删除 key=" + key + " (避免误删受保护App)");
        } finally {
            replayingTaskRemove.remove(key);
        }
    }

    /**
     * Tries three ways to make the launcher refresh recents, in order: the task-change controller
     * field, the mRecentTasks field, then ATMS itself. It stops at the first call that succeeds,
     * and a null field or an exception moves on to the next way.
     */
    private static void notifyRecentsChanged(String why) {
        Object atms;
        try {
            atms = atmsInstance();
            if (atms == null) return;
        } catch (Throwable t) {
            return;
        }
        try {
            Object c = XposedHelpers.getObjectField(atms, "mTaskChangeNotificationController");
            if (c != null) {
                XposedHelpers.callMethod(c, "notifyTaskStackChanged");
                log("通知桌面刷新(controller): " + why);
                return;
            }
        } catch (Throwable ig) {}
        try {
            Object rt = XposedHelpers.getObjectField(atms, "mRecentTasks");
            if (rt != null) {
                XposedHelpers.callMethod(rt, "notifyTaskStackChanged");
                log("通知桌面刷新(recentTasks): " + why);
                return;
            }
        } catch (Throwable ig) {}
        try {
            XposedHelpers.callMethod(atms, "notifyTaskStackChanged");
            log("通知桌面刷新(atms): " + why);
        } catch (Throwable t) {
            log("通知桌面刷新失败(全部路径未命中): " + why);
        }
    }

    /**
     * Records the expiry as now plus the TTL; a TTL of 30000 ms logs 30s. It then asks recents to
     * refresh so the launcher drops the card while the task stays alive.
     */
    private static void hideTask(int taskId) {
        if (taskId <= 0) return;
        try {
            long ttl = hiddenTaskTtlMs();
            hiddenTaskIds.put(taskId, System.currentTimeMillis() + ttl);
            log("卡片隐藏(保留任务栈): taskId=" + taskId + " 存活=" + (ttl / 1000L) + "s");
            notifyRecentsChanged("hide:" + taskId);
        } catch (Throwable ig) {}
    }

    /*
     * Intercepts process kills inside the Android system process as an Xposed load-package hook,
     * delays them, and keeps the package's recent-task cards hidden until the delay runs out. Each
     * delayed kill sits in pendingKills under its pid with a sequence number, so replayKill can tell
     * the current schedule from a stale one. When the delay expires, replayKill runs a chain of guards
     * and then prefers a system force-stop. If that fails it tries killBySystemNative, and as a last
     * step it re-invokes the captured kill call. Hidden cards live in hiddenTaskIds with expiry times;
     * hookRecentTaskResult strips them from query results until they are unhidden or really removed.
     * Shared state is kept in concurrent maps and volatile fields.
     */

    /**
     * Ignores ids that are zero or negative. Recents are notified only when an entry was actually
     * removed, so unhiding a task that is not hidden does nothing.
     */
    private static void unhideTask(int taskId) {
        try {
            if (taskId <= 0) return;
            if (hiddenTaskIds.remove(taskId) != null) {
                log("卡片取消隐藏: taskId=" + taskId);
                notifyRecentsChanged("unhide:" + taskId);
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Expiry is checked lazily. An entry whose time is not in the future is removed on read, so
     * with an expiry of 1000 and a current time of 1000 the task counts as visible and its entry
     * is dropped.
     */
    private static boolean isTaskHidden(int taskId) {
        if (taskId <= 0) return false;
        try {
            Long e = hiddenTaskIds.get(taskId);
            if (e == null) return false;
            if (e > System.currentTimeMillis()) return true;
            hiddenTaskIds.remove(taskId);
            return false;
        } catch (Throwable ignored) { return false; }
    }

    /**
     * A null return means "leave the result alone". That happens for null input, when nothing is
     * hidden, when no item was filtered, or on any error. Otherwise the result is a new list that
     * keeps the original order.
     */
    private static List<Object> filterHiddenTasks(List<?> src) {
        if (src == null || hiddenTaskIds.isEmpty()) return null;
        ArrayList<Object> out = new ArrayList<Object>(src.size());
        boolean changed = false;
        try {
            for (int i = 0; i < src.size(); i++) {
                Object it = src.get(i);
                int tid = getTaskIdFromInfo(it);
                if (tid > 0 && isTaskHidden(tid)) { changed = true; continue; }
                out.add(it);
            }
        } catch (Throwable ignored) { return null; }
        return changed ? out : null;
    }

    /**
     * Post-call hook body for recent-task queries. It handles two result shapes. A plain List is
     * swapped for its filtered copy. For any other object, its getList() contents are filtered and
     * a new object of the same class is rebuilt from them. Every failure leaves the original
     * result untouched.
     */
    private static void hookRecentTaskResult(XC_MethodHook.MethodHookParam p) {
        try {
            if (hiddenTaskIds.isEmpty()) return;
            if (Boolean.TRUE.equals(inInternalTaskQuery.get())) return;
            Object res = p.getResult();
            if (res == null) return;

            if (res instanceof List) {
                List<Object> filtered = filterHiddenTasks((List<?>) res);
                if (filtered == null) return;
                // The removed count is taken before setResult, while res still refers to the
                // unfiltered list.
                int removed = ((List<?>) res).size() - filtered.size();
                p.setResult(filtered);
                log("最近任务过滤: 隐藏 " + removed + " 张卡片");
                return;
            }

            Object slice = null;
            try { slice = XposedHelpers.callMethod(res, "getList"); } catch (Throwable ignored) { slice = null; }
            if (!(slice instanceof List)) return;

            List<Object> filtered = filterHiddenTasks((List<?>) slice);
            if (filtered == null) return;
            int removed = ((List<?>) slice).size() - filtered.size();

            try {
                // XposedHelpers.newInstance picks a constructor of the result's class that accepts
                // the filtered list. If no such constructor fits, the call throws and the in-place
                // path below runs.
                Object newSlice = XposedHelpers.newInstance(res.getClass(), filtered);
                p.setResult(newSlice);
                log("最近任务过滤(slice): 隐藏 " + removed + " 张卡片");
            } catch (Throwable ignored) {
                // Slice cannot be rebuilt: filter the backing list in place
                try {
                    List<?> live = (List<?>) slice;
                    boolean anyRemoved = false;
                    // The loop walks backwards so that removing index i does not shift the items
                    // still to be visited. Removing index 2 of 5, for example, leaves indices 0
                    // and 1 where they were.
                    for (int i = live.size() - 1; i >= 0; i--) {
                        Object it = live.get(i);
                        int tid = getTaskIdFromInfo(it);
                        if (tid > 0 && isTaskHidden(tid)) { live.remove(i); anyRemoved = true; }
                    }
                    if (anyRemoved) log("最近任务过滤(slice-fallback): 已原地过滤");
                } catch (Throwable ignored2) {}
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Makes two passes: first the ids armed in pendingTaskByPkg, then the live task list matched
     * by package. An id found in both passes is counted once, because the first pass removes it
     * and isTaskHidden then returns false in the second.
     */
    private static void unhideTasksOfPkg(String pkg) {
        if (pkg == null || pkg.length() == 0) return;
        if (hiddenTaskIds.isEmpty()) return;
        int n = 0;
        try {
            List<Integer> armed = pendingTaskByPkg.get(pkg);
            if (armed != null) {
                for (Integer t : armed) {
                    if (t != null && t > 0 && isTaskHidden(t)) {
                        hiddenTaskIds.remove(t);
                        n++;
                    }
                }
            }
        } catch (Throwable ignored) {}
        try {
            List<?> all = getTaskList();
            if (all != null) {
                for (int i = 0; i < all.size(); i++) {
                    Object info = all.get(i);
                    int tid = getTaskIdFromInfo(info);
                    if (tid > 0 && isTaskHidden(tid)) {
                        String p = getTaskPkgFromInfo(info);
                        if (p != null && p.equals(pkg)) {
                            hiddenTaskIds.remove(tid);
                            n++;
                        }
                    }
                }
            }
        } catch (Throwable ignored) {}
        if (n > 0) {
            log("卡片恢复可见: pkg=" + pkg + " 恢复=" + n);
            notifyRecentsChanged("unhide:" + pkg);
        }
    }

    /**
     * Merges four sources in order: armed ids, the package cache, hidden ids (resolved through the
     * cache or resolveTaskIdPkg), and the live task list. The seen set removes duplicates. An
     * exception stops the merge, and whatever was gathered so far is returned. A null or empty
     * package gives an empty list.
     */
    private static List<Integer> collectTaskIdsOfPkg(String pkg) {
        List<Integer> ids = new ArrayList<Integer>();
        if (pkg == null || pkg.length() == 0) return ids;
        Set<Integer> seen = new HashSet<Integer>();
        try {
            List<Integer> armed = pendingTaskByPkg.get(pkg);
            if (armed != null) {
                for (Integer t : armed) {
                    if (t != null && t > 0 && seen.add(t)) ids.add(t);
                }
            }
            for (Map.Entry<Integer, String> e : taskIdPkgCache.entrySet()) {
                String p = e.getValue();
                Integer t = e.getKey();
                if (t == null || p == null) continue;
                if (p.equals(pkg) && seen.add(t)) ids.add(t);
            }
            List<Integer> hidden = new ArrayList<Integer>(hiddenTaskIds.keySet());
            for (Integer t : hidden) {
                if (t == null) continue;
                // A hidden id is marked seen before its package is checked. If it belongs to
                // another package, the live-list pass will not look at it again, since it has
                // already been resolved.
                if (!seen.add(t)) continue;
                String p = taskIdPkgCache.get(t);
                if (p == null) {
                    try { p = resolveTaskIdPkg(t); } catch (Throwable ignored) {}
                }
                if (p != null && p.equals(pkg)) ids.add(t);
            }
            List<?> all = getTaskList();
            if (all != null) {
                for (int i = 0; i < all.size(); i++) {
                    Object info = all.get(i);
                    if (info == null) continue;
                    int t = getTaskIdFromInfo(info);
                    if (t <= 0) continue;
                    if (!seen.add(t)) continue;
                    String p = getTaskPkgFromInfo(info);
                    if (p != null && p.equals(pkg)) ids.add(t);
                }
            }
        } catch (Throwable ignored) {}
        return ids;
    }

    /**
     * For each hidden task of pkg that is still in the live list, drops the hide entry and then
     * removes the task through removeTaskGuarded. Only removals that succeed are counted. No
     * recents notification is sent here.
     */
    private static void removeHiddenTasksOfPkg(String pkg) {
        if (pkg == null || pkg.length() == 0) return;
        if (hiddenTaskIds.isEmpty()) return;
        try {
            List<?> all = getTaskList();
            if (all == null) return;
            int n = 0;
            for (int i = 0; i < all.size(); i++) {
                Object info = all.get(i);
                int tid = getTaskIdFromInfo(info);
                if (tid <= 0 || !isTaskHidden(tid)) continue;
                String p = getTaskPkgFromInfo(info);
                if (p != null && p.equals(pkg)) {
                    hiddenTaskIds.remove(tid);
                    if (removeTaskGuarded(tid)) n++;
                }
            }
            if (n > 0) {
                log("进程已杀, 卡片真删: pkg=" + pkg + " 删除=" + n);
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Tries two routes. The first calls removeTask on the object returned by atmsInstance. Any
     * result other than Boolean.FALSE, including null from a void method, counts as success. The
     * second goes through the public ActivityTaskManager.getService() binder. False is returned
     * when both routes fail.
     */
    private static boolean removeTaskById(int taskId) {
        if (taskId <= 0) return false;
        try {
            Object atm = atmsInstance();
            if (atm != null) {
                Object r = XposedHelpers.callMethod(atm, "removeTask", taskId);
                if (!Boolean.FALSE.equals(r)) return true;
            }
        } catch (Throwable ignored) {}
        try {
            Class<?> atmClz = Class.forName("android.app.ActivityTaskManager");
            Object service = atmClz.getMethod("getService").invoke(null);
            Object r = service.getClass().getMethod("removeTask", int.class)
                    .invoke(service, taskId);
            return !Boolean.FALSE.equals(r);
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static void replayKill(int pid, long seq) {
        // The checks run in order, and each can end the replay without a kill: master switch,
        // cancelled entry, stale seq, guard reason, whitelist, dead pid, pid owner, input method,
        // and the rule engine.
        if (masterOffAtExpire()) return;
        DelayedKill kill = pendingKills.get(pid);
        if (kill == null) {
            log("延时已取消: pid=" + pid + " (无需重放, 交系统常态)");
            return;
        }
        // Example: this run was scheduled with seq 3 but the entry now holds seq 5. The run is
        // ignored, and the entry stays in place for the seq-5 run.
        if (kill.seq != seq) {
            log("旧排程作废: pid=" + pid + " 序号" + seq + "->" + kill.seq + " 不杀");
            return;
        }
        // Only the entry checked above is taken: one removed or replaced by another thread since
        // the get stays for its own run.
        if (!pendingKills.remove(pid, kill)) return;
        String guard = replayGuardReason(kill.pkgName);
        if (guard != null) {
            log("到期取消(" + guard + "): pid=" + pid + " pkg=" + kill.pkgName + " 交系统常态");
            // A guard reason cancels everything pending for the package through cancelByPackage,
            // not just this pid.
            cancelByPackage(kill.pkgName, true);
            return;
        }
        if (isImmediateKillApp(kill.pkgName)) {
            log("白名单到期放行: pid=" + pid + " pkg=" + kill.pkgName + " 交系统常态");
            return;
        }
        if (!isProcessAlive(pid)) {
            log("进程已不在: pid=" + pid + " pkg=" + kill.pkgName);
            return;
        }
        // Guard against pid reuse: the pid must still belong to the expected package
        if (kill.pkgName != null && kill.pkgName.length() > 0) {
            // The process name is the command line up to the first space. It must equal the
            // package or be one of its sub-processes named "pkg:suffix". For package a.b,
            // "a.b:svc" matches but "a.bc" does not. An unreadable command line counts as a
            // different owner.
            String cmdline = readProcCmdline(pid);
            boolean sameOwner;
            if (cmdline == null) {
                sameOwner = false;
            } else {
                int sp = cmdline.indexOf(' ');
                String proc = sp > 0 ? cmdline.substring(0, sp) : cmdline;
                sameOwner = proc.equals(kill.pkgName) || proc.startsWith(kill.pkgName + ":");
            }
            if (!sameOwner) {
                log("pid归属变化不杀(复用防护): pid=" + pid + " 期望=" + kill.pkgName + " 实际=" + cmdline);
                return;
            }
        }
        if (isImePackage(kill.pkgName)) {
            log("输入法放行: pid=" + pid + " pkg=" + kill.pkgName);
            return;
        }
        // The rule engine is given the one-key flag, the card-lock state for the pid's user, and
        // whether the package is card-only. When it aborts, both branches return without killing;
        // only the log message differs.
        if (RuleEngine.shouldAbortKillAtExpire(false, kill.oneKey,
                LockUser.isLocked(kill.pkgName, LockUser.userIdOfPid(pid)),
                isCardOnlyApp(kill.pkgName))) {
            if (isCardOnlyApp(kill.pkgName)) {
                log("特殊类应用(到期不杀进程, 仅变更状态): pid=" + pid + " pkg=" + kill.pkgName);
                return;
            }
            log("卡片锁保护(一键清理到期不杀): pid=" + pid + " pkg=" + kill.pkgName);
            return;
        }
        replaying.put(pid, Boolean.TRUE);
        try {
            // Task ids are gathered before the force-stop runs, so the card removal below works
            // from that snapshot rather than from a list queried after the stop.
            List<Integer> armedTaskIds = collectTaskIdsOfPkg(kill.pkgName);
            boolean sysStopped = forceStopPackageBySystem(kill.pkgName);
            // Cards are removed only after a successful system stop. Each hide entry is dropped
            // first so the card is not left hidden.
            if (sysStopped && kill.pkgName != null) {
                int pre = 0;
                if (armedTaskIds != null) {
                    for (Integer tid : armedTaskIds) {
                        if (tid == null) continue;
                        hiddenTaskIds.remove(tid);
                        if (removeTaskGuarded(tid)) pre++;
                    }
                }
                if (pre > 0) {
                    log("结束运行后删除卡片: pkg=" + kill.pkgName + " 删除=" + pre);
                    notifyRecentsChanged("rm:" + kill.pkgName);
                }
            }
            boolean killed;
            // A successful system stop counts as killed. The native kill runs only when the stop
            // failed, and re-invoking the original call is the last fallback.
            if (sysStopped) {
                killed = true;
            } else {
                killed = killBySystemNative(kill, pid);
            }
            if (!killed) {
                log("执行杀(回退重放): pid=" + pid + " pkg=" + kill.pkgName);
                replayOriginalProcessKill(kill);
            }
        } catch (Throwable t) {
            log("replayKill error pid=" + pid + " : " + t);
        } finally {
            replaying.remove(pid);
        }
        // This runs after the finally block for every replay that reached the kill path. It sweeps
        // hidden cards of the package that are still in the live list.
        if (kill.pkgName != null) {
            removeHiddenTasksOfPkg(kill.pkgName);
        }
    }

    /**
     * Reads the first field after "Uid:" in /proc/<pid>/status; for example
     * "Uid:\t10123\t10123\t10123\t10123" gives 10123. Returns -1 for a non-positive pid, a missing
     * file, no Uid line, or a parse error. The reader is closed in finally.
     */
    private static int uidByPid(int pid) {
        if (pid <= 0) return -1;
        BufferedReader r = null;
        try {
            File f = new File("/proc/" + pid + "/status");
            if (!f.exists()) return -1;
            r = new BufferedReader(new InputStreamReader(
                    new FileInputStream(f), "UTF-8"));
            String line;
            while ((line = r.readLine()) != null) {
                if (line.startsWith("Uid:")) {
                    String[] p = line.substring(4).trim().split("[ \t]+");
                    if (p.length > 0) return Integer.parseInt(p[0]);
                }
            }
        } catch (Throwable ignored) {
            return -1;
        } finally {
            try { if (r != null) r.close(); } catch (Throwable ignored) {}
        }
        return -1;
    }

    /**
     * Makes three attempts in order: the declared two-argument forceStopPackage on the AMS object
     * with USER_ALL, the one-argument variant, and then the public ActivityManager.getService()
     * binder. The first attempt that does not throw returns true. Packages on the absolute
     * whitelist, or a missing AMS, return false before any attempt.
     */
    private static boolean forceStopPackageBySystem(String pkg) {
        if (pkg == null || pkg.length() == 0) return false;
        if (isAbsoluteWhitelist(pkg)) {
            log("结束运行跳过(绝对白名单): pkg=" + pkg);
            return false;
        }
        Object am = amsInstance();
        if (am == null) {
            log("结束运行失败: AMS 不可用 pkg=" + pkg);
            return false;
        }
        // Both markers are set before any attempt and cleared in finally, so on every return path
        // they are non-null only while a stop for pkg is in progress.
        nativeKillingPkg = pkg;
        forceStoppingPkg = pkg;
        try {
            try {
                // getDeclaredMethod searches only the runtime class itself, not its superclasses,
                // so a method inherited from a parent class throws here and the one-argument path
                // is tried.
                Method m = am.getClass().getDeclaredMethod("forceStopPackage", String.class, int.class);
                m.setAccessible(true);
                Object userId;
                try {
                    Class<?> userHandleCls = Class.forName("android.os.UserHandle");
                    userId = userHandleCls.getField("USER_ALL").get(null);
                } catch (Throwable t) {
                    // USER_ALL's value, passed when that field cannot be read.
                    userId = -1;
                }
                m.invoke(am, pkg, userId);
                log("系统结束运行: pkg=" + pkg);
                return true;
            } catch (Throwable t1) {
                log("结束运行(双参)失败: " + t1);
                try {
                    Method m2 = am.getClass().getDeclaredMethod("forceStopPackage", String.class);
                    m2.setAccessible(true);
                    m2.invoke(am, pkg);
                    log("系统结束运行(单参): pkg=" + pkg);
                    return true;
                } catch (Throwable t2) {
                    log("结束运行(单参)失败: " + t2);
                }
            }
            // Last resort: go through the ActivityManager binder service
            try {
                Class<?> amClz = Class.forName("android.app.ActivityManager");
                Object mgr = amClz.getMethod("getService").invoke(null);
                // A null service skips this attempt, and the method falls through to return false.
                if (mgr != null) {
                    Method m = mgr.getClass().getMethod("forceStopPackage", String.class, int.class);
                    m.setAccessible(true);
                    Object userId2;
                    try {
                        Class<?> userHandleCls = Class.forName("android.os.UserHandle");
                        userId2 = userHandleCls.getField("USER_ALL").get(null);
                    } catch (Throwable t) {
                        userId2 = -1;
                    }
                    m.invoke(mgr, pkg, userId2);
                    log("系统结束运行(binder): pkg=" + pkg);
                    return true;
                }
            } catch (Throwable t) {
                log("结束运行(binder)失败: " + t);
            }
            return false;
        } finally {
            nativeKillingPkg = null;
            forceStoppingPkg = null;
        }
    }

    /*
     * Schedules and cancels delayed process kills and recent-task removals, and runs a boot-time sweep
     * that deletes leftover recent-task cards. One background Handler thread, created by
     * initDelayHandler, drives both the boot poll chain and the foreground watcher, and each of them
     * reschedules itself. The watcher reads the foreground pid and package, records them, and cancels
     * pending kills and task removals for the app that came back, unless they were armed under two
     * seconds ago. Pending state lives in concurrent maps keyed by pid, task id and package, and
     * hasWork inspects those maps to choose the poll interval. Reflective helpers read power, settings
     * and process data from system services.
     */

    /**
     * Kills the app of a delayed kill through handleUidKillApp instead of replaying the captured
     * call. The uid comes from info.uid of the ProcessRecord found in the captured arguments,
     * falling back to uidByPid. A null receiver, a missing package, a uid of zero or less, or any
     * thrown error returns false so the caller can replay the original call. It returns true only
     * after the invoke completes.
     */
    private static boolean killBySystemNative(DelayedKill d, int pid) {
        Object psc = pscInstance;
        if (psc == null) return false;
        if (d == null || d.pkgName == null) return false;
        try {
            Object pr = findProcessRecordInArgs(d.args, d.receiver);
            int uid = -1;
            if (pr != null) {
                try {
                    Object info = XposedHelpers.getObjectField(pr, "info");
                    if (info != null) uid = XposedHelpers.getIntField(info, "uid");
                } catch (Throwable ignored) {}
            }
            // This fallback covers both a missing ProcessRecord and an unreadable uid field.
            if (uid <= 0) uid = uidByPid(pid);
            if (uid <= 0) return false;

            Class<?> cfgCls = Class.forName("miui.process.ProcessConfig");
            Object cfg = cfgCls.getConstructor(int.class, String.class, int.class)
                    .newInstance(uid, d.pkgName, 0);

            // Holds the package only while the invoke runs. The finally block clears it even when
            // the invoke throws.
            nativeKillingPkg = d.pkgName;
            try {
                Method m = psc.getClass().getDeclaredMethod("handleUidKillApp", cfgCls);
                m.setAccessible(true);
                m.invoke(psc, cfg);
                log("系统原生清理: pid=" + pid + " pkg=" + d.pkgName + " uid=" + uid);
            } finally {
                nativeKillingPkg = null;
            }
            return true;
        } catch (Throwable t) {
            log("系统原生清理失败, 回退重放: " + t);
            return false;
        }
    }

    /**
     * Returns true for packages the boot sweep must keep: null, anything isAbsoluteWhitelist
     * accepts, and four fixed system packages. The watcher also uses it to skip these packages
     * when recording boot foreground marks.
     */
    private static boolean isBootKeepPkg(String pkg) {
        if (pkg == null) return true;

        if (isAbsoluteWhitelist(pkg)) return true;

        return pkg.equals("com.miui.home")
                || pkg.equals("com.android.systemui")
                || pkg.equals("com.android.phone")
                || pkg.equals("android");
    }

    /**
     * Hooks RecentsActivity.onResume in the launcher. Before the recents screen resumes, every
     * hidden task id is dropped from hiddenTaskIds and pendingTaskRemoves and then removed for
     * real. A failure to find or hook the class is only logged at debug level.
     */
    private static void hookLauncherRecents(ClassLoader cl) {
        try {
            Class<?> ra = XposedHelpers.findClass(
                    "com.miui.home.recents.RecentsActivity", cl);
            XposedHelpers.findAndHookMethod(ra, "onResume", new XC_MethodHook() {
                @Override
                protected void beforeHookedMethod(MethodHookParam param) {
                    try {
                        if (hiddenTaskIds.isEmpty()) return;

                        // Iterates a snapshot of the keys so entries can be removed inside the
                        // loop.
                        List<Integer> ids = new ArrayList<>(hiddenTaskIds.keySet());
                        int drained = 0;
                        for (Integer raw : ids) {
                            // Non-positive ids are skipped and stay in the map.
                            if (raw == null || raw <= 0) continue;
                            int id = raw;
                            hiddenTaskIds.remove(raw);
                            pendingTaskRemoves.remove(raw);
                            // Counts only removals that succeed. For example, three hidden ids
                            // with one failed removal give drained 2, which is logged and sent to
                            // notifyRecentsChanged as launcher-sync:2.
                            if (removeTaskGuarded(id)) drained++;
                        }
                        if (drained > 0) {
                            log("桌面打开同步: 遗留卡片真删 " + drained + " 张");
                            notifyRecentsChanged("launcher-sync:" + drained);
                        }
                    } catch (Throwable t) {
                        log("桌面打开同步异常: " + t);
                    }
                }
            });
            Log.debug("hookedLauncherRecents OK");
        } catch (Throwable t) {
            Log.debug("hookLauncherRecents fail: " + t);
        }
    }

    /**
     * Debug-only log of whether amsInstance, atmsInstance and the mRootWindowContainer field of
     * atms resolved. It changes no state.
     */
    private static void logInstanceDiag() {
        if (!Log.debugEnabled()) return;
        try {
            Object ams = amsInstance();
            Object atms = atmsInstance();
            Object root = atms == null ? null : XposedHelpers.getObjectField(atms, "mRootWindowContainer");
            Log.debug("实例诊断: ams=" + (ams == null ? "null" : ams.getClass().getSimpleName())
                    + " atms=" + (atms == null ? "null" : atms.getClass().getSimpleName())
                    + " rootWc=" + (root == null ? "NULL" : "OK"));
        } catch (Throwable t) {
            Log.debug("实例诊断异常: " + t);
        }
    }

    /**
     * Starts the boot card sweep. It is skipped if uptime is past 30 minutes or the boot_clean
     * config is 0. Otherwise it sets bootPollArmedAt and posts the first poll 20 s later, and
     * later polls follow every 2 s through scheduleNextBootPoll.
     */
    private static void scheduleBootCleanup() {
        if (bootCleanScheduled) return;
        // Set before the checks, so a skipped call still blocks every later call.
        bootCleanScheduled = true;

        // elapsedRealtime counts time since boot including deep sleep; 30 × 60 × 1000 = 1,800,000
        // ms.
        if (android.os.SystemClock.elapsedRealtime() > BOOT_WINDOW_MS) {
            log("开机卡片清理: 已过 30min 启动窗口, 跳过");
            return;
        }
        if (!readBootCleanEnabled()) {
            log("开机卡片清理: 已关闭 (config boot_clean=0)");
            return;
        }
        logInstanceDiag();
        bootPollArmedAt = System.currentTimeMillis() + BOOT_CLEAN_DELAY_MS;
        delayHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    // If a poll throws, the chain continues by scheduling the next poll.
                    bootCleanPollOnce();
                } catch (Throwable t) {
                    log("开机卡片清理异常: " + t);
                    scheduleNextBootPoll();
                }
            }
        }, BOOT_CLEAN_DELAY_MS);
        log("开机卡片清理: 已排程 20s 后开始轮询 (间隔 2s, 最多 15 轮)");
    }

    /**
     * Runs one boot poll: sweeps the recent tasks, then decides whether to stop. The chain ends
     * when the 30-minute window has passed, when three polls in a row removed nothing after at
     * least one card was removed, or at round 15; otherwise the next poll is scheduled 2 s later.
     * Example: removals in rounds 1 and 2 and none in rounds 3, 4 and 5 end the chain at round 5
     * with bootIdleRounds at 3.
     */
    private static void bootCleanPollOnce() {
        // Ending on the expired window sets bootCleanFinished but, unlike the other two exits,
        // leaves the boot marks in place.
        if (android.os.SystemClock.elapsedRealtime() > BOOT_WINDOW_MS) {
            bootCleanFinished = true;
            log("开机卡片清理: 轮询结束 (已过窗口) 共 " + bootCleanRound + " 轮");
            return;
        }
        bootCleanRound++;

        int removedThisRound = bootCleanupResidualCards();
        if (removedThisRound > 0) {
            bootRemovedTotal += removedThisRound;
            bootIdleRounds = 0;
            log("开机卡片清理: 本轮删除 " + removedThisRound + " 张, 累计 " + bootRemovedTotal
                    + " 张, 继续观察后续加载");
        } else {
            bootIdleRounds++;
        }

        // Requires bootRemovedTotal > 0, so a boot with no leftover cards keeps polling until
        // round 15 instead of stopping after three idle rounds.
        if (bootIdleRounds >= 3 && bootRemovedTotal > 0) {

            bootCleanFinished = true;
            bootPointProtected.clear();
            bootPointProtectedTs.clear();
            log("开机卡片清理: 完成 共 " + bootCleanRound + " 轮 (累计删除 "
                    + bootRemovedTotal + " 张)");
            return;
        }
        if (bootCleanRound >= BOOT_POLL_MAX_ROUNDS) {
            bootCleanFinished = true;
            bootPointProtected.clear();
            bootPointProtectedTs.clear();
            log("开机卡片清理: 达到最大轮数 15, 收尾 (累计删除 " + bootRemovedTotal + " 张)");
            return;
        }
        scheduleNextBootPoll();
    }

    /**
     * Posts the next poll 2 s out. A throwing poll schedules another one the same way, so the
     * chain continues until a poll ends it.
     */
    private static void scheduleNextBootPoll() {
        delayHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    bootCleanPollOnce();
                } catch (Throwable t) {
                    log("开机卡片清理异常: " + t);
                    scheduleNextBootPoll();
                }
            }
        }, BOOT_POLL_INTERVAL_MS);
    }

    /**
     * Walks the current task list once and returns how many removals succeeded. Tasks with an id
     * of zero or less are skipped without being counted. An empty package counts as a kept
     * container, and key packages are kept. Input-method packages are removed, and any other
     * package is kept only if protectReason gives a reason.
     */
    private static int bootCleanupResidualCards() {
        List<?> tasks = getTaskList();
        if (tasks == null || tasks.isEmpty()) {
            log("开机卡片清理[轮" + bootCleanRound + "]: 暂无卡片");
            return 0;
        }
        int removed = 0, keptKeep = 0, keptNormal = 0, keptShell = 0;
        StringBuilder removedPkgs = new StringBuilder();
        for (Object info : tasks) {
            if (info == null) continue;
            int tid = getTaskIdFromInfo(info);
            if (tid <= 0) continue;
            String pkg = getTaskPkgFromInfo(info);
            if (pkg == null || pkg.length() == 0) {
                keptShell++;
                continue;
            }
            if (isBootKeepPkg(pkg) || isAbsoluteWhitelist(pkg)) {
                keptKeep++;
                continue;
            }

            // This check comes before protectReason, so an input-method package is removed even
            // when it has a protection reason.
            if (isImePackage(pkg)) {
                if (removeTaskGuarded(tid)) {
                    removed++;
                    // The check happens before appending, so the log list can run a little past
                    // 200 characters.
                    if (removedPkgs.length() < 200) removedPkgs.append(pkg).append(" ");
                }
                continue;
            }
            String protectedReason = protectReason(pkg);
            if (protectedReason != null) {
                // A boot-time "user opened" mark only counts if it was set after polling was armed
                if ("开机用户点开".equals(protectedReason)) {
                    Long ts = bootPointProtectedTs.get(pkg);
                    // Example: if polling was armed at T, a mark from T−5000 is discarded and the
                    // card is removed, while a mark from T+3000 keeps it. A missing timestamp also
                    // discards the mark.
                    if (ts == null || ts < bootPollArmedAt) {
                        protectedReason = null;
                    }
                }
                if (protectedReason != null) {
                    log("开机卡片清理: 保留 taskId=" + tid + " pkg=" + pkg
                            + " (" + protectedReason + ")");
                    keptNormal++;
                    continue;
                }
            }
            if (removeTaskGuarded(tid)) {
                removed++;
                if (removedPkgs.length() < 200) removedPkgs.append(pkg).append(" ");
            }
        }
        log("开机卡片清理[轮" + bootCleanRound + "]: 删除=" + removed
                + " 保留关键=" + keptKeep + " 保留受保护=" + keptNormal
                + " 保留容器=" + keptShell
                + (removed > 0 ? " 已删=[" + removedPkgs.toString().trim() + "]" : ""));
        return removed;
    }

    /**
     * The sweep is on by default; only an explicit boot_clean value of 0 turns it off.
     */
    private static boolean readBootCleanEnabled() {
        return Log.cfgInt("boot_clean", 1) != 0;
    }

    /**
     * Reports whether any delayed work or protection is still outstanding, which the watcher uses
     * to pick its tick interval. Before testing pendingTaskByPkg and userProtectedPkgs, it prunes
     * stale owners and expired protections as side effects. Any thrown error yields false.
     */
    private static boolean hasWork() {
        try {
            if (!pendingKills.isEmpty()) return true;
            if (!pendingTaskRemoves.isEmpty()) return true;
            if (!pendingBatchRemoves.isEmpty()) return true;
            if (!pendingTaskByPkg.isEmpty()) {
                pruneStaleTaskOwners();
                if (!pendingTaskByPkg.isEmpty()) return true;
            }

            try {
                long nowT = System.currentTimeMillis();
                for (Iterator<Map.Entry<String, Long>> it = userProtectedPkgs.entrySet().iterator();
                     it.hasNext();) {
                    Map.Entry<String, Long> en = it.next();
                    if (en.getValue() == null || en.getValue() <= nowT) it.remove();
                }
            } catch (Throwable ignored) {}
            if (!userProtectedPkgs.isEmpty()) return true;
            if (!hiddenTaskIds.isEmpty()) return true;
        } catch (Throwable ignore) {}
        return false;
    }

    /**
     * Rebuilds each package's task list, keeping only ids still present in a pending or hidden
     * map, and drops the package when none remain. For example, [5, 7] with only 7 still pending
     * becomes [7]. It iterates a copy of the entry set so the map can change during the loop.
     */
    private static void pruneStaleTaskOwners() {
        try {
            for (Map.Entry<String, List<Integer>> en : new ArrayList<>(pendingTaskByPkg.entrySet())) {
                List<Integer> alive = new ArrayList<>();
                for (Integer tid : en.getValue()) {
                    if (tid == null) continue;
                    if (pendingTaskRemoves.containsKey(tid)
                            || pendingBatchRemoves.containsKey(tid)
                            || hiddenTaskIds.containsKey(tid)) {
                        alive.add(tid);
                    }
                }
                if (alive.isEmpty()) {
                    pendingTaskByPkg.remove(en.getKey());
                } else if (alive.size() != en.getValue().size()) {
                    pendingTaskByPkg.put(en.getKey(), alive);
                }
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Returns true when a pending kill for pkg, or a pending task removal listed under pkg, was
     * armed less than 2000 ms ago. Example: armed at 10,000 and checked at 11,500 gives 1,500 <
     * 2,000, so true. The watcher then leaves that work in place even though the app is in the
     * foreground.
     */
    private static boolean justArmedRecently(String pkg) {
        if (pkg == null || pkg.length() == 0) return false;
        long now = System.currentTimeMillis();
        try {
            for (DelayedKill d : pendingKills.values()) {
                if (d != null && pkg.equals(d.pkgName) && now - d.armTs < ARMED_BOUNCE_MS) return true;
            }
        } catch (Throwable ignored) {}
        try {
            List<Integer> tids = pendingTaskByPkg.get(pkg);
            if (tids != null) {
                for (Integer tid : tids) {
                    if (tid == null) continue;
                    DelayedTaskRemove d = pendingTaskRemoves.get(tid);
                    if (d != null && now - d.armTs < ARMED_BOUNCE_MS) return true;
                }
            }
        } catch (Throwable ignored) {}
        return false;
    }

    /**
     * Asks the power service, via ServiceManager and IPowerManager.isInteractive, whether the
     * screen is on. The binder proxy and the method are cached after the first lookup. Any failure
     * returns true, treating the screen as on, and sets screenBroken. A non-Boolean result keeps
     * the previous screenOn value.
     */
    private static boolean screenInteractive() {
        try {
            long nt = android.os.SystemClock.uptimeMillis();
            // screenCheckTs is updated before the lookup, so after a failure the next 500 ms
            // return the earlier screenOn value.
            if (nt - screenCheckTs < 500L) return screenOn;
            screenCheckTs = nt;
            if (powerManager == null) {
                Class<?> smCls = Class.forName("android.os.ServiceManager");
                Method getService = smCls.getMethod("getService", String.class);
                Object powerBinder = getService.invoke(null, "power");
                Class<?> stub = Class.forName("android.os.IPowerManager$Stub");
                powerManager = stub.getMethod("asInterface",
                        Class.forName("android.os.IBinder")).invoke(null, powerBinder);
            }
            if (isInteractiveMethod == null) {
                Class<?> pmCls = Class.forName("android.os.IPowerManager");

                isInteractiveMethod = pmCls.getMethod("isInteractive");
            }
            Object r = isInteractiveMethod.invoke(powerManager);
            if (r instanceof Boolean) screenOn = (Boolean) r;
            return screenOn;
        } catch (Throwable t) {
            screenBroken = true;
            return true;
        }
    }

    /**
     * Starts a self-rescheduling loop on delayHandler, with the first tick after 1 s. When
     * PowerState.isInteractive is false and there is no work, a tick only waits 8 s. Otherwise it
     * refreshes the task snapshot, reads the foreground app, and cancels delayed kills and task
     * removals for it. It then waits the interval chosen from EventBridge.tickIntervalMs.
     */
    private static void startForegroundWatcher() {
        delayHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                EventBridge.ensureHooked();
                if (!PowerState.isInteractive() && !hasWork()) {

                    delayHandler.postDelayed(this, 8000L);
                    return;
                }
                try {

                    if (hasWork()) {
                        refreshTaskSnapshot();
                    } else if ((pollIdleSkip++ % 6) == 0) {
                        refreshTaskSnapshot();
                    }
                    String[] pOut = new String[1];
                    int[] result = foregroundPidPkg(pOut);
                    int fPid = result[0];
                    if (fPid > 0) {
                        String nowPkg = pOut[0];
                        if (nowPkg != null && !nowPkg.equals(currentForegroundPkg)) {
                            currentForegroundPkg = nowPkg;
                            currentForegroundTs = System.currentTimeMillis();
                            log("当前前台: " + nowPkg + " pid=" + fPid);
                        }

                        // While the boot sweep runs, a normal app seen in the foreground gets a
                        // timestamped mark, and the sweep compares that timestamp with
                        // bootPollArmedAt.
                        if (!bootCleanFinished && nowPkg != null
                                && !isBootKeepPkg(nowPkg) && !isImePackage(nowPkg)) {
                            bootPointProtected.add(nowPkg);
                            bootPointProtectedTs.put(nowPkg, System.currentTimeMillis());
                        }
                        // Within 2 s of arming, nothing is cancelled. The skip message is logged
                        // through logOnce with the key grace|pkg.
                        if (justArmedRecently(nowPkg)) {
                            if (logOnce("grace|" + nowPkg)) {
                                log("跳过前台打断(滑卡防护2.0s): pkg=" + nowPkg + " pid=" + fPid);
                            }
                        } else {
                            // Removing the captured call cancels it, so it is never replayed.
                            DelayedKill hit = pendingKills.remove(fPid);
                            if (hit != null) {
                                log("打断延时(回前台): 取消延迟杀 pid=" + fPid
                                        + " reason=" + hit.reason + " (放回系统常态)");
                            }
                            List<Integer> tidHits = pendingTaskByPid.remove(fPid);
                            if (tidHits != null) {
                                for (Integer tid : tidHits) cancelTaskRemove(tid, false);
                            }
                            if (nowPkg != null) {
                                // Task removals are also cancelled by package, on top of those
                                // indexed under this pid.
                                cancelTaskRemovesByPkg(nowPkg, false);
                            }
                        }
                    }
                } catch (Throwable ignored) {}

                // Errors inside a tick are swallowed above, so this rescheduling is always
                // reached.
                long tickIdle = EventBridge.tickIntervalMs(hasWork());
                // An interval of exactly 2500 ms is stretched to 8000 ms while the screen is off.
                if (tickIdle == POLL_IDLE_MS && !screenInteractive()) tickIdle = 8000L;
                delayHandler.postDelayed(this, tickIdle);
            }
        }, 1000L);
    }

    /**
     * Must run before scheduleBootCleanup or startForegroundWatcher. All delayed work goes to this
     * one looper thread, so posted runnables run one at a time.
     */
    private static void initDelayHandler() {
        android.os.HandlerThread t = new android.os.HandlerThread("cleanonexit-delay");
        t.start();
        delayHandler = new android.os.Handler(t.getLooper());
    }

    /**
     * Returns -1 when the receiver has no getPid or the result is not a Number.
     */
    private static int getPid(Object receiver) {
        try {
            Object r = XposedHelpers.callMethod(receiver, "getPid");
            return ((Number) r).intValue();
        } catch (Throwable ignored) {
            return -1;
        }
    }

    /**
     * A pid counts as alive while its /proc directory exists.
     */
    private static boolean isProcessAlive(int pid) {
        return new File("/proc/" + pid).exists();
    }

    /**
     * Reads a string setting from the named Settings class. It first tries getString with
     * contentResolver(), then any three-argument getStringForUser whose second parameter is
     * String, passing systemContext() and user 0. Empty strings count as missing, and it returns
     * null when both paths fail.
     */
    private static String settingsGet(String settingsCls, String key) {
        try {
            Class<?> sc = Class.forName(settingsCls);

            Method get = sc.getMethod("getString", Class.forName("android.content.ContentResolver"), String.class);
            Object cr = contentResolver();
            if (cr != null) {
                Object v = get.invoke(null, cr, key);
                if (v instanceof String && ((String) v).length() > 0) return (String) v;
            }
        } catch (Throwable ignored) {}

        try {
            Class<?> sc2 = Class.forName(settingsCls);
            Object ctx = systemContext();
            if (ctx != null) {

                for (Method m : sc2.getMethods()) {
                    if ("getStringForUser".equals(m.getName())) {
                        Class<?>[] pt = m.getParameterTypes();
                        if (pt.length == 3 && pt[1] == String.class) {

                            // A null or empty result lets the loop try later matching methods.
                            Object v = m.invoke(null, ctx, key, 0);
                            if (v instanceof String && ((String) v).length() > 0) return (String) v;
                        }
                    }
                }
            }
        } catch (Throwable ignored) {}
        return null;
    }

    /*
     * Defers process-kill calls made during cleanup flows, queueing each one by pid and replaying the
     * original method on a Handler after a delay unless the package is protected. Cached readers build
     * sets of input-method packages, card-locked packages and config-listed packages from system
     * settings through a lazily cached system Context. Foreground helpers resolve the top task's
     * activity record, pid and package. Shared static state tracks cleanup cycles: beginCleanAction
     * opens a cycle through beginCleanCycle, which throttles and prunes the user protection table, and
     * endCleanAction extends the guard window.
     */

    /**
     * 输入法包名集合：从 Settings.Secure 读已启用/默认输入法，取不到时查询输入法服务。缓存 60 秒。
     */
    private static java.util.Set<String> imePackages() {
        long nowTs = System.currentTimeMillis();
        java.util.Set<String> cached = imePkgCache;
        // Returns the cached set itself, which may be empty; an empty result still counts as a hit
        // for 60 s.
        if (cached != null && nowTs - imePkgCacheTs < IME_CACHE_TTL_MS) return cached;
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
        if (cached != null && nowTs - lockedPkgCacheTs < LOCKED_CACHE_TTL_MS) return cached;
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
        if (cached != null && nowTs - cardOnlyCacheTs < CARD_ONLY_CACHE_TTL_MS) return cached;
        java.util.Set<String> result = new java.util.HashSet<>();
        try {
            // The value is treated as a plain comma-separated list of package names.
            String raw = Log.cfgStr("card_only_pkgs", "");
            if (raw != null && raw.length() > 0) {
                // 手工解析逗号分隔
                for (String piece : raw.split(",")) {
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
            if (procs != null && nowTs - appProcCacheTs < APPPROC_TTL_MS) {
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
        // A new cycle has already cut the snapshot to its survivors in beginCleanCycle; only
        // without one is it cleared here.
        if (cleanCycleId == prevCycle) cleanProtectedSnapshot.clear();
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
        delayHandler.postDelayed(new Runnable() {
            // pid and sequence are passed so replayKill receives the exact record identity that
            // was scheduled.
            public void run() { replayKill(pid, seq); }
        }, delaySec * 1000L);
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
            if (cleanFlowDepth > 1 || now - lastCleanCycleStart < CYCLE_GAP_MS) {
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
                    if (now - tsOriginal < PROTECT_EXEMPT_MS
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

    /*
     * Decides whether app processes and recent-task cards may be cleaned, using static state that
     * other threads can share: pending delayed kills and task removals, foreground timestamps, user
     * protections, hidden task ids and a snapshot of which packages own task cards.
     * refreshTaskSnapshot rebuilds the task-id, package and freeform caches from the live task list,
     * and protectReason, replayGuardReason and hasBackgroundCard read them. Each protect check returns
     * a reason string or null. During boot rounds a narrower check applies. isSystemProcess first
     * consults a flag file, cached by its modification time, and falls back to built-in name rules
     * only when the file has no entry.
     */

    // 刷新 任务to包名 缓存、任务包名索引、小窗可见保护集、隐藏卡片TTL到期清理
    private static void refreshTaskSnapshot() {
        try {
            // 隐藏卡片TTL到期清理：到期的 taskId 从隐藏表移除，交系统处理
            if (!hiddenTaskIds.isEmpty()) {
                long nowTs = System.currentTimeMillis();
                // Expired ids are gathered first and removed afterwards; the log line is written
                // only when remove actually returned an entry. Example: {12: now-1, 15: now+5000}
                // expires only 12 and sends "ttl:1".
                List<Integer> expired = null;
                Iterator<Map.Entry<Integer, Long>> iterator = hiddenTaskIds.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<Integer, Long> entry = iterator.next();
                    // A null expiry never expires.
                    if (entry.getValue() != null && entry.getValue() <= nowTs) {
                        if (expired == null) {
                            expired = new ArrayList<Integer>();
                        }
                        expired.add(entry.getKey());
                    }
                }
                if (expired != null) {
                    for (Integer taskId : expired) {
                        if (hiddenTaskIds.remove(taskId) != null) {
                            log("隐藏卡片TTL到期: taskId=" + taskId + " 已释放(交系统)");
                        }
                    }
                    // Called once per batch, with the count of ids found expired even if another
                    // thread removed some of them first.
                    notifyRecentsChanged("ttl:" + expired.size());
                }
            }
        } catch (Throwable tErr) {
        }
        List<?> infos;
        try {
            infos = getTaskList();
        } catch (Throwable t) {
            // If the task list cannot be read or is null, all three caches keep their previous
            // contents.
            return;
        }
        if (infos == null) {
            return;
        }
        // The results are built in locals and copied into the shared caches only after the whole
        // list has been scanned.
        Map<Integer, String> idToPkg = new HashMap<Integer, String>();
        Set<String> visibleSet = new HashSet<String>();
        for (int i = 0; i < infos.size(); i++) {
            Object info = infos.get(i);
            if (info == null) {
                continue;
            }
            try {
                String pkg = getTaskPkgFromInfo(info);
                if (pkg != null && pkg.length() != 0) {
                    int id = getTaskIdFromInfo(info);
                    // A package still counts for the freeform set when its id is ≤ 0, but it is
                    // left out of the id map and the package index.
                    if (id > 0) {
                        idToPkg.put(id, pkg);
                    }
                    int mode = getTaskWindowingMode(info);
                    if (mode == 5) {
                        visibleSet.add(pkg);
                    }
                }
            } catch (Throwable e) {
            }
        }
        try {
            // Each shared cache is cleared and then refilled, so a concurrent reader may briefly
            // see it empty.
            taskIdPkgCache.clear();
            taskIdPkgCache.putAll(idToPkg);
            taskPkgIndex.clear();
            taskPkgIndex.addAll(idToPkg.values());
            visibleProtectSet.clear();
            visibleProtectSet.addAll(visibleSet);
            logSnapshotDiag(infos, idToPkg, visibleSet);
        } catch (Throwable t) {
        }
    }

    // 返回任务的窗口模式，5 为小窗(freeform)，取不到时返回 0
    private static int getTaskWindowingMode(Object taskInfo) {
        if (taskInfo == null) {
            return 0;
        }
        try {
            // Only a positive Number is accepted; 0 or a non-number falls through to the
            // configuration fields.
            Object mode = XposedHelpers.callMethod(taskInfo, "getWindowingMode");
            if (mode instanceof Number) {
                int val = ((Number) mode).intValue();
                if (val > 0) {
                    return val;
                }
            }
        } catch (Throwable t) {
        }
        // The volatile is read once into a local so a concurrent reset cannot change it between
        // the null check and the use.
        String hit = hitCfgField;
        if (hit != null) {
            Object cfg = null;
            try {
                cfg = XposedHelpers.getObjectField(taskInfo, hit);
            } catch (Throwable t) {
            }
            if (cfg != null) {
                int val = readTaskModeFromCfg(cfg);
                if (val > 0) {
                    return val;
                }
            }
            // Reached when the cached field is absent or gives no positive mode, so the full field
            // scan below takes over.
            hitCfgField = null;
        }
        for (String field : CFG_FIELDS) {
            Object cfg = null;
            try {
                cfg = XposedHelpers.getObjectField(taskInfo, field);
            } catch (Throwable t) {
            }
            if (cfg == null) {
                continue;
            }
            int val = readTaskModeFromCfg(cfg);
            if (val > 0) {
                return val;
            }
        }
        try {
            // Last fallback: a true multi-window flag is reported as 5 even though the exact mode
            // is unknown.
            Object b = XposedHelpers.getObjectField(taskInfo, "mLastReportedMultiWindowMode");
            if (b instanceof Boolean && ((Boolean) b).booleanValue()) {
                return 5;
            }
        } catch (Throwable t) {
        }
        return 0;
    }

    private static String getForegroundPkg() {
        try {
            // A null record or any exception gives null.
            Object rec = getForegroundActivityRecord();
            if (rec == null) {
                return null;
            }
            return extractTopActivityPkg(rec);
        } catch (Throwable t) {
            return null;
        }
    }

    private static String resolvePkgOf(Object proc, int pid) {
        String pkg = null;
        // The package comes from the process record's info.packageName first; the process command
        // line is read only if that gives null.
        try {
            Object appInfo = XposedHelpers.getObjectField(proc, "info");
            if (appInfo != null) {
                pkg = (String) XposedHelpers.getObjectField(appInfo, "packageName");
            }
        } catch (Throwable t) {
        }
        if (pkg == null) {
            pkg = readProcCmdline(pid);
            // A process name suffix is cut off, e.g. "com.example.app:push" becomes
            // "com.example.app".
            if (pkg != null && pkg.contains(":")) {
                pkg = pkg.split(":")[0].trim();
            }
        }
        return pkg;
    }

    /**
     * Same order of checks as protectReason, but it ignores boot mode and cleanGuardUntil, and it
     * lets a newer clean cycle override the current-foreground check too; each step is wrapped so
     * one failure cannot block the others.
     */
    private static String replayGuardReason(String pkg) {
        if (pkg == null || pkg.length() == 0) {
            return null;
        }
        long now = System.currentTimeMillis();
        try {
            // 用户重开保护：登记早于本轮清理开始的保护不再生效
            Long userProtectUntil = userProtectedPkgs.get(pkg);
            // Example: if userProtectWindow() returns 30000 and the expiry is 1_030_000,
            // registration was at 1_000_000; a cycle starting at 1_010_000 overrides it.
            if (userProtectUntil != null && now < userProtectUntil
                    && !cleanOverrideFor(userProtectUntil - userProtectWindow())) {
                return "用户重开";
            }
        } catch (Throwable t) {
        }
        try {
            if (visibleProtectSet.contains(pkg)) {
                return "小窗可见";
            }
        } catch (Throwable t) {
        }
        boolean freeformSplit = false;
        boolean visibleSplit = false;
        try {
            // One pass over the live tasks: a freeform task of the package ends the scan at once,
            // while a visible one is only recorded, so freeform takes precedence.
            List<?> tasks = getTaskList();
            if (tasks != null && !tasks.isEmpty()) {
                for (int i = 0; i < tasks.size(); i++) {
                    Object info = tasks.get(i);
                    if (info == null) {
                        continue;
                    }
                    try {
                        if (!pkg.equals(getTaskPkgFromInfo(info))) {
                            continue;
                        }
                        if (getTaskWindowingMode(info) == 5) {
                            freeformSplit = true;
                            break;
                        }
                        if (!visibleSplit && isTaskVisible(info)) {
                            visibleSplit = true;
                        }
                    } catch (Throwable e) {
                    }
                }
            }
        } catch (Throwable t) {
        }
        if (freeformSplit) {
            return "小窗可见";
        }
        if (visibleSplit) {
            return "前台可见";
        }
        try {
            // Example: foreground at 1000 and now 2500 gives 1500 < 2000, so the package is
            // protected unless the clean cycle started after 1000.
            if (pkg.equals(currentForegroundPkg) && now - currentForegroundTs < FG_FRESH_MS
                    && !cleanOverrideFor(currentForegroundTs)) {
                return "当前前台(到期复查)";
            }
            Long recent = recentForeground.get(pkg);
            if (recent != null && now - recent < FG_PROTECT_MS
                    && !cleanOverrideFor(recent)) {
                return "刚回前台(到期复查)";
            }
        } catch (Throwable t) {
        }
        return null;
    }

    /**
     * Used during boot rounds: it checks boot-point protection, then plain expiry via
     * userProtectHit with no clean-cycle override, then freeform state. Visibility and foreground
     * recency are not consulted here.
     */
    private static String protectReasonBootSafe(String pkg) {
        if (pkg == null || pkg.length() == 0) {
            return null;
        }
        if (bootPointProtected.contains(pkg)) {
            return "开机用户点开";
        }
        if (userProtectHit(pkg)) {
            return "用户重开";
        }
        try {
            if (isFreeformNow(pkg) || visibleProtectSet.contains(pkg)) {
                return "小窗可见";
            }
        } catch (Throwable t) {
        }
        return null;
    }

    private static boolean userProtectHit(String pkg) {
        if (pkg == null || pkg.length() == 0) {
            return false;
        }
        try {
            Long until = userProtectedPkgs.get(pkg);
            // Expiry is exclusive: protection ends once the current time reaches until.
            if (until != null && System.currentTimeMillis() < until) {
                return true;
            }
        } catch (Throwable t) {
        }
        return false;
    }

    private static boolean isTaskVisible(Object taskInfo) {
        if (taskInfo == null) {
            return false;
        }
        // The first method that returns a Boolean decides, even if it is false; fields are read
        // only when no method yields a Boolean.
        for (String method : VISIBLE_METHODS) {
            try {
                Object val = XposedHelpers.callMethod(taskInfo, method);
                if (val instanceof Boolean) {
                    return ((Boolean) val).booleanValue();
                }
            } catch (Throwable t) {
            }
        }
        for (String field : VISIBLE_FIELDS) {
            try {
                Object val = XposedHelpers.getObjectField(taskInfo, field);
                if (val instanceof Boolean) {
                    return ((Boolean) val).booleanValue();
                }
            } catch (Throwable t) {
            }
        }
        return false;
    }

    private static boolean isTaskVisibleNow(String pkg) {
        if (pkg == null || pkg.length() == 0) {
            return false;
        }
        try {
            // Any failure reading the task list counts as not visible.
            return isTaskVisibleIn(getTaskList(), pkg);
        } catch (Throwable t) {
            return false;
        }
    }

    private static boolean isTaskVisibleIn(List<?> tasks, String pkg) {
        if (tasks == null || tasks.isEmpty() || pkg == null || pkg.length() == 0) {
            return false;
        }
        for (int i = 0; i < tasks.size(); i++) {
            Object info = tasks.get(i);
            if (info == null) {
                continue;
            }
            try {
                // Visibility is tested before the package match; a task that throws is skipped.
                if (isTaskVisible(info) && pkg.equals(getTaskPkgFromInfo(info))) {
                    return true;
                }
            } catch (Throwable e) {
            }
        }
        return false;
    }

    // 时间点早于本轮清理开始时，相应保护被清理覆盖
    private static boolean cleanOverrideFor(long authorTs) {
        // Strictly earlier timestamps are overridden, so one equal to the cycle start stays
        // protected; with no cycle recorded (0), nothing is overridden.
        return lastCleanCycleStart > 0 && authorTs < lastCleanCycleStart;
    }

    /**
     * Returns the first matching reason: user reopen, freeform cache, live freeform or visible
     * task, current foreground, then recent foreground. Unlike replayGuardReason, it has no try
     * around the user-protection lookup.
     */
    private static String protectReason(String pkg) {
        // The boot branch comes before the empty-name check; protectReasonBootSafe does that check
        // itself.
        if (!bootCleanFinished && bootCleanRound > 0) {
            return protectReasonBootSafe(pkg);
        }
        if (pkg == null || pkg.length() == 0) {
            return null;
        }
        long now = System.currentTimeMillis();
        Long userProtectUntil = userProtectedPkgs.get(pkg);
        if (userProtectUntil != null && now < userProtectUntil
                && !cleanOverrideFor(userProtectUntil - userProtectWindow())) {
            return "用户重开";
        }
        if (visibleProtectSet.contains(pkg)) {
            return "小窗可见";
        }
        boolean freeformSplit = false;
        boolean visibleSplit = false;
        try {
            List<?> tasks = getTaskList();
            if (tasks != null && !tasks.isEmpty()) {
                for (int i = 0; i < tasks.size(); i++) {
                    Object info = tasks.get(i);
                    if (info == null) {
                        continue;
                    }
                    try {
                        if (!pkg.equals(getTaskPkgFromInfo(info))) {
                            continue;
                        }
                        if (getTaskWindowingMode(info) == 5) {
                            freeformSplit = true;
                            break;
                        }
                        if (!visibleSplit && isTaskVisible(info)) {
                            visibleSplit = true;
                        }
                    } catch (Throwable e) {
                    }
                }
            }
        } catch (Throwable t) {
        }
        if (freeformSplit) {
            return "小窗可见";
        }
        if (visibleSplit) {
            return "前台可见";
        }
        // An active guard turns off both foreground checks. The current-foreground check also has
        // no clean-cycle override here.
        boolean hasGuard = now < cleanGuardUntil;
        if (!hasGuard && pkg.equals(currentForegroundPkg) && now - currentForegroundTs < FG_FRESH_MS) {
            return "当前前台";
        }
        if (!hasGuard) {
            Long recent = recentForeground.get(pkg);
            if (recent != null && now - recent < FG_PROTECT_MS
                    && !cleanOverrideFor(recent)) {
                return "刚回前台";
            }
        }
        return null;
    }

    private static boolean isSystemProcess(String procName) {
        if (procName == null) {
            return false;
        }
        String p = procName.trim();
        if (p.length() == 0) {
            return false;
        }
        // A file entry takes precedence over every built-in rule: flag 0 means system, while 1 and
        // 2 both return false. For example "com.android.foo 1" is non-system despite the
        // "com.android." prefix below.
        Integer flag = sysPkgLookup(p);
        if (flag != null) {
            int f = flag.intValue();
            if (f == 2) {
                return false;
            }
            return f == 0;
        }
        // Names that start with "/" are treated as system.
        if (p.startsWith("/")) {
            return true;
        }
        if (p.equals("android") || p.equals("system") || p.equals("system_server")
                || p.equals("surfaceflinger") || p.equals("zygote") || p.equals("lmkd")
                || p.equals("servicemanager") || p.equals("audioserver")
                || p.equals("mediaserver") || p.equals("camerax")) {
            return true;
        }
        if (p.equals("com.android.systemui")) {
            return true;
        }
        if (p.equals("com.miui.home")) {
            return true;
        }
        if (p.equals("com.android.phone")) {
            return true;
        }
        if (p.startsWith("com.google.android.gms")) {
            return true;
        }
        if (p.startsWith("com.android.")) {
            return true;
        }
        if (p.startsWith("com.google.android.")) {
            return true;
        }
        if (p.startsWith("com.qualcomm.") || p.startsWith("com.qti.")) {
            return true;
        }
        return false;
    }

    private static boolean hasBackgroundCard(String pkg) {
        if (pkg == null || pkg.length() == 0) {
            return false;
        }
        try {
            // The snapshot answers hits directly. If both snapshot sets are empty, the snapshot is
            // trusted and no live scan is done; otherwise a miss is checked against the live task
            // list.
            if (taskPkgIndex.contains(pkg)) {
                return true;
            }
            if (taskPkgIndex.isEmpty() && visibleProtectSet.isEmpty()) {
                return false;
            }
        } catch (Throwable t) {
        }
        try {
            List<?> tasks = getTaskList();
            if (tasks != null && !tasks.isEmpty()) {
                for (int i = 0; i < tasks.size(); i++) {
                    Object info = tasks.get(i);
                    if (info == null) {
                        continue;
                    }
                    try {
                        if (pkg.equals(getTaskPkgFromInfo(info))) {
                            return true;
                        }
                    } catch (Throwable e) {
                    }
                }
            }
        } catch (Throwable t) {
        }
        return false;
    }

    private static Integer sysPkgLookup(String pkg) {
        // A reload is tried only while nothing is loaded, so after a successful load this path
        // does not recheck the file; while the file is missing, every lookup tries again.
        if (sysPkgMap == null || sysPkgMtime <= 0L) {
            ensureSysPkgs();
        }
        HashMap<String, Integer> m = sysPkgMap;
        if (m == null) {
            return null;
        }
        return m.get(pkg);
    }

    // 每行 "包名 [标记]"，标记 0/1/2，缺省为 0
    private static void ensureSysPkgs() {
        try {
            File file = new File("/data/system/cleonexit/sys_pkgs.txt");
            // File.lastModified returns 0 when the file does not exist or cannot be read, which
            // clears the cache.
            long mtime = file.lastModified();
            if (mtime == 0L) {
                sysPkgMap = null;
                sysPkgMtime = -1L;
                return;
            }
            // An unchanged modification time skips reparsing.
            if (mtime == sysPkgMtime && sysPkgMap != null) {
                return;
            }
            HashMap<String, Integer> map = new HashMap<String, Integer>(512);
            BufferedReader br = new BufferedReader(new FileReader(file));
            try {
                String line;
                while ((line = br.readLine()) != null) {
                    String t = line.trim();
                    if (t.length() == 0) {
                        continue;
                    }
                    // Splits on the last space: "com.foo 2" maps to 2, "com.foo x" to 0 because
                    // the flag is unrecognized, and "com.foo" with no space also to 0.
                    int sp = t.lastIndexOf(' ');
                    if (sp > 0) {
                        String pkg = t.substring(0, sp).trim();
                        String flag = t.substring(sp + 1).trim();
                        int v = 0;
                        if ("1".equals(flag)) {
                            v = 1;
                        } else if ("2".equals(flag)) {
                            v = 2;
                        }
                        if (pkg.length() > 0) {
                            map.put(pkg, Integer.valueOf(v));
                        }
                    } else {
                        map.put(t, Integer.valueOf(0));
                    }
                }
            } finally {
                br.close();
            }
            sysPkgMap = map;
            sysPkgMtime = mtime;
        } catch (Throwable t) {
            sysPkgMap = null;
            sysPkgMtime = -1L;
        }
    }

    private static boolean shouldIntercept(String methodName, int mode) {
        if (methodName == null) {
            return false;
        }
        // Watch mode 1 intercepts only swipe-up cleaning; any other mode also covers the five
        // other clean names.
        if (mode == 1) {
            return "SwipeUpClean".equals(methodName);
        }
        return "SwipeUpClean".equals(methodName) || "OneKeyClean".equals(methodName)||
        "ForceClean".equals(methodName) || "GarbageClean".equals(methodName)
                || "OptimizationClean".equals(methodName)
                ||"GameClean".equals(methodName);
    }

    private static int readDelaySec() {
        // A disabled master switch gives a delay of 0.
        if (Log.cfgInt("master_enabled", 1) == 0) {
            return 0;
        }
        int delay = Log.cfgInt("delay", 10);
        // Only 5, 10, 15 or 30 seconds are accepted; any other value, such as 20, becomes 10.
        return (delay == 5 || delay == 10 || delay == 15 || delay == 30) ? delay : 10;
    }

    /**
     * When master_enabled is 0, all pending work and protections are dropped, every hidden task is
     * unhidden, and true is returned; otherwise nothing changes.
     */
    private static boolean masterOffAtExpire() {
        if (Log.cfgInt("master_enabled", 1) != 0) {
            return false;
        }
        log("守护已关闭: 已排程的延迟任务到期作废, 交系统常态");
        try {
            pendingKills.clear();
            pendingTaskRemoves.clear();
            pendingBatchRemoves.clear();
            // The ids are copied before unhideTask is called, so the loop does not iterate the
            // live map.
            List<Integer> hiddenIds = new ArrayList<Integer>(hiddenTaskIds.keySet());
            for (Integer tid : hiddenIds) {
                unhideTask(tid.intValue());
            }
            hiddenTaskIds.clear();
            userProtectedPkgs.clear();
            pendingTaskByPkg.clear();
        } catch (Throwable t) {
        }
        return true;
    }

    private static boolean readDeleteCard() {
        // Default 1; any nonzero value enables card deletion.
        return Log.cfgInt("delete_card", 1) != 0;
    }

    private static int readWatchMode() {
        // Values other than 1 or 2 fall back to the default of 2.
        int mode = Log.cfgInt("watch_mode", 2);
        return (mode == 1 || mode == 2) ? mode : 2;
    }

    private static void log(String msg) {
        Log.log(msg);
    }

    private static void logForce(String msg) {
        Log.force(msg);
    }

    private static boolean isAbsoluteWhitelist(String pkg) {
        return false;
    }
}
