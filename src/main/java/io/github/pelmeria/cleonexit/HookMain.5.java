/*
 * Intercepts system kill calls and recent-task removals inside a hooked process, then lets them
 * run, suppresses them, or replaces them with a delayed replay. handleKillLockedDyn sends each
 * kill entry through RuleEngine.decideProcess. Task removals are saved as DelayedTaskRemove
 * entries in pendingTaskRemoves; when a timer fires, a replay proceeds only if its sequence number
 * is still current. Before acting, each replay re-checks ownership, whitelist, card lock and guard
 * reason, then reinvokes the saved method or deletes hidden cards. After a deletion,
 * verifyCardGone polls the task list on delayHandler and deletes again if the card is still there.
 */
package io.github.pelmeria.cleonexit;

import android.os.Handler;

import de.robv.android.xposed.IXposedHookLoadPackage;
import de.robv.android.xposed.XC_MethodHook;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

// 最近任务卡片的延时删除与到期重放、删除结果核验, 以及 kill 请求的拦截分流
public class HookMain implements IXposedHookLoadPackage {
    /**
     * Used by verifyCardGone for postDelayed outside its try block, so it must be non-null before
     * any deletion verification starts.
     */
    private static volatile Handler delayHandler;
    /**
     * Holds at most one pending removal per taskId; a newer schedule replaces the entry, and its
     * different seq voids the older timer.
     */
    private static final Map<Integer, DelayedTaskRemove> pendingTaskRemoves = new ConcurrentHashMap<>();
    /**
     * Incremented only in the PASS_NATIVE case when logOnce returns true for that package.
     */
    private static int sysPassCount = 0;
    /**
     * 正在重放的任务移除(taskId)
     */
    private static final Map<Integer, Boolean> replayingTaskRemove = new ConcurrentHashMap<>();
    /**
     * Keys are taskIds of hidden cards; the batch replay iterates over a snapshot of these keys.
     */
    private static final Map<Integer, Long> hiddenTaskIds = new ConcurrentHashMap<>();
    /**
     * When this equals the resolved package of a kill target, the kill hook returns early and the
     * original call runs untouched.
     */
    private static volatile String nativeKillingPkg = null;

    /**
     * 上次输出"kill入口无reason"诊断日志的时间
     */
    private static volatile long lastNoReasonLog = 0L;
    /**
     * A batch replay runs only if the sequence it captured still equals this value, so changing it
     * voids any batch already scheduled.
     */
    private static final AtomicLong hiddenBatchSeq = new AtomicLong(0L);

    /**
     * 正在重放 kill 的 pid, 重放期间再次进入的调用直接跳过
     */
    private static final Map<Integer, Boolean> replaying = new ConcurrentHashMap<>();
    /**
     * Captures a removal call (receiver, Method, args) so it can be invoked later; seq identifies
     * the schedule, and oneKey is read at expiry for the card-lock check.
     */
    private static class DelayedTaskRemove {
        long cycle;
        boolean oneKey;
        final Object receiver;
        final Method method;
        final Object[] args;
        final int taskId;
        final long seq;
        final long armTs;

        /**
         * armTs records the creation time in milliseconds.
         */
        DelayedTaskRemove(Object r, Method m, Object[] a, int tid, long s) {
            receiver = r;
            method = m;
            args = a;
            taskId = tid;
            seq = s;
            armTs = System.currentTimeMillis();
        }
    }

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
            String ty = resolveTaskIdPkg(hid);
            // Locked cards count as lockKept and are neither unhidden nor removed from
            // hiddenTaskIds.
            if (ty != null) {
                // 锁定的卡片保留
                if (LockUser.isLocked(ty, LockUser.userIdOfTask(hid))) {
                    lockKept++;
                    continue;
                }
                String g = replayGuardReason(ty);
                if (g != null) {
                    // 有保护原因 → 不删, 复原卡片
                    unhideTask(hid);
                    cancelByPackage(ty, true);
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
        // A null cur falls through to remove, which also returns null and so takes the cancelled
        // path.
        if (cur != null && cur.seq != mySeq) {
            log("隐藏卡片删除排程作废: taskId=" + taskId + " 序号" + mySeq + "->" + cur.seq);
            return;
        }
        // ConcurrentHashMap.remove returns the entry to only one caller, so a concurrent cancel
        // and this replay cannot both act on it.
        DelayedTaskRemove d = pendingTaskRemoves.remove(taskId);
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
                    String mPkg = pkg;
                    if (mPkg != null && mPkg.length() > 0) {
                        String g = replayGuardReason(mPkg);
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
        DelayedTaskRemove d = pendingTaskRemoves.remove(taskId);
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
                if (a != null && "com.android.server.am.ProcessRecord".equals(a.getClass().getName())) {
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

            String fp = " pid=" + pid + " reason=" + reason;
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
                    if (logOnce("lock|" + pkgName)) log("卡片锁保护(一键清理不杀): " + pkgName + fp);
                    param.setResult(null);
                    return;
                case IME_PASS:
                    if (logOnce("ime|" + pkgName)) log("输入法保护(不杀进程): " + pkgName + fp);
                    param.setResult(null);
                    return;
                case PROTECT:
                    log("前台保护(" + (guard == null ? "白名单" : guard) + "): 放行 " + pkgName + fp);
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
                    if (logOnce("cardonly|" + pkgName)) log("卡片专用(不杀后台, 仅处理卡片): " + pkgName + fp);
                    param.setResult(null);
                    return;
                case NOT_MINE:
                    break;
                default: {
                    log("拦截延迟: pid=" + pid + " reason=" + reason + " via="
                            + m.getDeclaringClass().getSimpleName() + "." + m.getName());
                    // The argument array is copied before the original call is suppressed, so the
                    // scheduled replay holds its own array.
                    Object[] os = args.clone();
                    param.setResult(null);
                    scheduleDelayedKill(param, m, os, reason, pkgName, pid, "", dl);
                    return;
                }
            }
        } catch (Throwable e) {
            // Any error is logged and swallowed; unless setResult was already called, the original
            // method still runs.
            log("handleKillLockedDyn error: " + e);
        }
    }
}
