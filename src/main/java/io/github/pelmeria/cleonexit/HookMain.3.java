/*
 * Intercepts task-removal calls through Xposed hooks and asks RuleEngine what to do with each one:
 * let the original method run, swallow the call, hide the card, or swallow it and replay it later
 * on delayHandler. Pending work is held in concurrent maps keyed by pid, taskId and package, and
 * every queued entry takes a fresh sequence number so that a later replay can tell when it has
 * been superseded. cancelByPackage drops a package's pending kills and task removals and gives
 * that package a protection deadline. Task owners are found through a cache and a short-lived task
 * list, which is fetched from activity services located by reflection and cached with time limits.
 */
package io.github.pelmeria.cleonexit;

import android.os.Handler;

import de.robv.android.xposed.IXposedHookLoadPackage;
import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedHelpers;

import java.io.BufferedReader;
import java.io.FileReader;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;

public class HookMain implements IXposedHookLoadPackage {
    /**
     * Handler that runs the delayed replays; handleTaskRemoveCommon uses it without a null check,
     * so it has to be assigned before any CARD_HIDE or CARD_DELAY decision occurs.
     */
    private static volatile Handler delayHandler;
    /**
     * Delayed kills keyed by pid; cancelByPackage scans the values for a matching pkgName and then
     * removes entries by key.
     */
    private static final Map<Integer, DelayedKill> pendingKills = new ConcurrentHashMap<>();
    /**
     * Keyed by taskId, so queueing the same task again replaces the older entry; the older
     * runnable still fires, but it carries the older seq.
     */
    private static final Map<Integer, DelayedTaskRemove> pendingTaskRemoves = new ConcurrentHashMap<>();
    /**
     * When true, a swipe clean is in progress, and task removals are intercepted even if watch
     * mode is 1 and the caller asked for the watch-mode check.
     */
    private static volatile boolean inSwipeClean = false;
    /**
     * While true, every task removal queued by handleTaskRemoveCommon is flagged oneKey, whatever
     * its reason string says.
     */
    private static volatile boolean inBatchClean = false;
    /**
     * Stamped onto each queued task removal; CARD_DELAY compares the stamp to avoid queueing the
     * same task twice within one cycle.
     */
    private static volatile long cleanCycleId = 0L;
    private static final Set<String> cleanProtectedSnapshot = Collections.newSetFromMap(new ConcurrentHashMap<>());
    /** 包名 -> 保护截止时间戳 */
    private static final Map<String, Long> userProtectedPkgs = new ConcurrentHashMap<>();
    /**
     * Shared sequence source; incrementAndGet makes the first seq 1, and each later seq is
     * strictly larger.
     */
    private static final AtomicLong taskSeq = new AtomicLong(0L);
    /**
     * taskIds whose removal is currently being replayed; handleTaskRemoveCommon returns at once
     * for these so that the replayed call is not intercepted again.
     */
    private static final Map<Integer, Boolean> replayingTaskRemove = new ConcurrentHashMap<>();
    /**
     * Links a pid's pending kill to its taskIds, so cancelling the kill also cancels those task
     * removals.
     */
    private static final Map<Integer, List<Integer>> pendingTaskByPid = new ConcurrentHashMap<>();
    /**
     * Filled by registerTaskOwner; this lets removals be cancelled by package even when no pid is
     * known.
     */
    private static final Map<String, List<Integer>> pendingTaskByPkg = new ConcurrentHashMap<>();
    /**
     * Checked first by resolveTaskIdPkg, where only a non-empty value counts as a hit.
     */
    private static final Map<Integer, String> taskIdPkgCache = new ConcurrentHashMap<>();
    private static final ThreadLocal<Boolean> inInternalTaskQuery = new ThreadLocal<>();
    private static volatile Object cachedAms = null;
    private static volatile Object cachedAtms = null;
    private static volatile long cachedAmsTs = 0L;
    private static volatile Object cachedAtmsBinder = null;
    /**
     * Last task list that was fetched, reused for 800 ms by getTaskList.
     */
    private static volatile List<?> taskListCache = null;
    private static volatile long taskListCacheTs = 0;
    /**
     * While non-null, task removals for this package, or for tasks with no known owner, run
     * natively without interception.
     */
    private static volatile String forceStoppingPkg = null;

    /**
     * The fields cycle, oneKey and pkgName are not final and are filled in after construction;
     * cancelByPackage skips entries whose pkgName is still null.
     */
    private static class DelayedKill {
        long cycle;
        boolean oneKey;
        String pkgName;
        final Object receiver;
        final Method method;
        final Object[] args;
        final String reason;
        final int pid;
        final long seq;
        final long armTs;

        DelayedKill(Object receiver, Method method, Object[] args, String reason, int pid, long seq) {
            this.receiver = receiver;
            this.method = method;
            this.args = args;
            this.reason = reason;
            this.pid = pid;
            this.seq = seq;
            this.armTs = System.currentTimeMillis();
        }
    }

    /**
     * Holds the receiver, the method and a cloned argument array, so the swallowed removal can be
     * invoked again later.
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
        if (a0 != null && "com.android.server.wm.Task".equals(a0.getClass().getName())) {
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
            { if (pkg == null) log("登记task归属失败: taskId=" + taskId + " (resolveTaskIdPkg null)"); }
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
        if (prev != null && (now - cachedAmsTs) < 60000L) return prev;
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
                Object tk = XposedHelpers.getObjectField(ams, "mActivityTaskManager");
                // mAtms is read only when mActivityTaskManager holds null.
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
        if (cached == null || (now - taskListCacheTs) >= 800) {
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
}
