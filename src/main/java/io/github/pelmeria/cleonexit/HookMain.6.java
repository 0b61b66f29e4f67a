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
package io.github.pelmeria.cleonexit;

import android.os.Handler;

import de.robv.android.xposed.IXposedHookLoadPackage;
import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedHelpers;
import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class HookMain implements IXposedHookLoadPackage {
    /**
     * Every delayed replay is posted here; if it is null when a path posts, the surrounding catch
     * only logs the error.
     */
    private static volatile Handler delayHandler = null;
    /**
     * Per-task pending removals keyed by task id; a newer entry for the same id replaces the old
     * one, and its seq tells the older timer to do nothing.
     */
    private static final Map<Integer, DelayedTaskRemove> pendingTaskRemoves = new ConcurrentHashMap<>();
    private static volatile boolean inSwipeClean = false;
    private static volatile boolean inBatchClean = false;
    /**
     * Wall-clock deadline in ms; a name kill is still treated as part of a clean flow while now is
     * before it, even after both flags are cleared.
     */
    private static volatile long cleanFlowUntil = 0L;
    /**
     * Stamped into each pending entry so an entry from an earlier clean cycle is rescheduled
     * instead of being reused.
     */
    private static volatile long cleanCycleId = 0L;
    /**
     * Counts system packages let through to the native kill, at most once per package because of
     * the logOnce key.
     */
    private static int sysPassCount = 0;
    /**
     * Packages listed here are kept during batch preparation and batch replay; replay reports them
     * as having had their delay interrupted in this round.
     */
    private static final Set<String> cleanProtectedSnapshot = Collections.newSetFromMap(new ConcurrentHashMap<>());
    /**
     * Shared counter for both batch and per-task entries, so each entry gets a unique seq.
     */
    private static final AtomicLong taskSeq = new AtomicLong(0L);
    /**
     * Holds at most one pending batch call per key: -1 for removeAllTasks, -2 for any other batch
     * method.
     */
    private static final Map<Integer, DelayedTaskRemove> pendingBatchRemoves = new ConcurrentHashMap<>();
    /**
     * Ids and batch keys whose removal this module is running now, so hooked paths that check this
     * map let those calls through.
     */
    private static final Map<Integer, Boolean> replayingTaskRemove = new ConcurrentHashMap<>();
    /**
     * Task id to expiry time in ms for cards hidden from recents while their task stack is kept.
     */
    private static final Map<Integer, Long> hiddenTaskIds = new ConcurrentHashMap<>();
    private static final AtomicLong hiddenBatchSeq = new AtomicLong(0L);
    /**
     * Pids whose kill is being replayed; a name kill that resolves to one of these pids is passed
     * to the original method.
     */
    private static final Map<Integer, Boolean> replaying = new ConcurrentHashMap<>();
    /**
     * A name kill whose base package equals this value or forceStoppingPkg is passed through
     * untouched.
     */
    private static volatile String nativeKillingPkg = null;
    private static volatile String forceStoppingPkg = null;

    /**
     * A captured call (receiver, method, args) to replay later. armTs is the wall time at
     * creation. Per-task hidden-card entries are built with null receiver, method and args, and
     * carry only id, seq, cycle and the oneKey mark.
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
        DelayedTaskRemove(Object receiver, Method method, Object[] args, int taskId, long seq) {
            this.receiver = receiver;
            this.method = method;
            this.args = args;
            this.taskId = taskId;
            this.seq = seq;
            this.armTs = System.currentTimeMillis();
        }
    }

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
                                    final int key = taskId;
                                    long seq = taskSeq.incrementAndGet();
                                    final long f = seq;
                                    DelayedTaskRemove dd = new DelayedTaskRemove(null, null, null, key, seq);
                                    dd.cycle = cleanCycleId;
                                    dd.oneKey = true;
                                    pendingTaskRemoves.put(key, dd);
                                    delayHandler.postDelayed(new Runnable() {
                                        @Override public void run() {
                                            replayHiddenCardDelete(key, f);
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
}
