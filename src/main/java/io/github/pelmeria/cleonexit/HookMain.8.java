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
package io.github.pelmeria.cleonexit;

import android.os.Handler;

import de.robv.android.xposed.IXposedHookLoadPackage;
import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedHelpers;
import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

// This file shows one part of the HookMain class. It covers boot-time card cleanup,
// delayed kill and task-removal bookkeeping, foreground tracking, and reflective
// helpers for system settings and process state.
// Members used here but declared elsewhere in the class:
//   private static boolean logOnce(String s)
//   private static void cancelTaskRemovesByPkg(String s, boolean z)
//   private static Object amsInstance()
//   private static Object atmsInstance()
//   private static List<?> getTaskList()
//   private static int getTaskIdFromInfo(Object o)
//   private static String getTaskPkgFromInfo(Object o)
//   private static void cancelTaskRemove(int i, boolean z)
//   private static Object findProcessRecordInArgs(Object[] os, Object o)
//   private static boolean removeTaskGuarded(int i)
//   private static void notifyRecentsChanged(String s)
//   private static int uidByPid(int i)
//   private static Object contentResolver()
//   private static Object systemContext()
//   private static boolean isImePackage(String s)
//   private static int[] foregroundPidPkg(String[] ss)
//   private static void refreshTaskSnapshot()
//   private static String protectReason(String s)
//   private static void log(String s)
//   private static boolean isAbsoluteWhitelist(String s)
@SuppressWarnings("unchecked")
public class HookMain implements IXposedHookLoadPackage {

    /**
     * Set by initDelayHandler. Every scheduling method here dereferences it without a null check,
     * so calling them before initDelayHandler throws NullPointerException.
     */
    private static volatile Handler delayHandler;

    /**
     * Delayed kills keyed by pid. The foreground watcher removes the entry for the pid that
     * returns to the foreground, which cancels that kill.
     */
    private static final Map<Integer, DelayedKill> pendingKills = new ConcurrentHashMap<>();
    /**
     * Delayed task removals keyed by task id. pruneStaleTaskOwners treats a task id found here as
     * still pending.
     */
    private static final Map<Integer, DelayedTaskRemove> pendingTaskRemoves = new ConcurrentHashMap<>();
    /**
     * Last foreground package the watcher saw. It changes only when a different non-null package
     * appears.
     */
    private static volatile String currentForegroundPkg = null;
    @SuppressWarnings("unused")
    private static volatile long currentForegroundTs = 0L;
    /**
     * Maps a package to an expiry time in epoch millis. hasWork drops entries whose expiry is null
     * or not after now, and any entry left counts as work.
     */
    private static final Map<String, Long> userProtectedPkgs = new ConcurrentHashMap<>();

    private static final Map<Integer, DelayedTaskRemove> pendingBatchRemoves = new ConcurrentHashMap<>();
    /**
     * Task ids awaiting removal, grouped by owning pid. The watcher removes the whole list when
     * that pid reaches the foreground and cancels each task in it.
     */
    private static final Map<Integer, List<Integer>> pendingTaskByPid = new ConcurrentHashMap<>();
    /**
     * Task ids grouped by package. pruneStaleTaskOwners drops ids that appear in none of
     * pendingTaskRemoves, pendingBatchRemoves or hiddenTaskIds.
     */
    private static final Map<String, List<Integer>> pendingTaskByPkg = new ConcurrentHashMap<>();
    /**
     * Task ids that are hidden but not yet deleted. The recents hook removes them for real when
     * the launcher's recents screen resumes.
     */
    private static final Map<Integer, Long> hiddenTaskIds = new ConcurrentHashMap<>();

    /**
     * Counts boot polls. The poll chain stops at round 15.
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

    /**
     * Once true, the watcher stops adding boot foreground marks.
     */
    private static volatile boolean bootCleanFinished = false;

    /**
     * Receiver used by killBySystemNative. While it is null, that method returns false so the
     * caller falls back to replaying the call.
     */
    private static volatile Object pscInstance = null;
    private static volatile String nativeKillingPkg = null;

    /**
     * Captures a kill call so it can be invoked later: receiver, method, arguments, pid and
     * sequence number. armTs records creation time, and justArmedRecently compares it against a
     * 2-second window.
     */
    private static class DelayedKill {
        final Object receiver;
        final Method method;
        final Object[] args;
        final String reason;
        final int pid;
        final long seq;
        final long armTs = System.currentTimeMillis();
        String pkgName;
        long cycle;
        boolean oneKey;

        DelayedKill(Object r, Method m, Object[] a, String reason, int pid, long seq) {
            this.receiver = r;
            this.method = m;
            this.args = a;
            this.reason = reason;
            this.pid = pid;
            this.seq = seq;
        }
    }

    /**
     * Captures a task-removal call for one task id. armTs feeds the same 2-second grace check that
     * DelayedKill uses.
     */
    private static class DelayedTaskRemove {
        final Object receiver;
        final Method method;
        final Object[] args;
        final int taskId;
        final long seq;
        final long armTs = System.currentTimeMillis();
        long cycle;
        boolean oneKey;

        DelayedTaskRemove(Object r, Method m, Object[] a, int taskId, long seq) {
            this.receiver = r;
            this.method = m;
            this.args = a;
            this.taskId = taskId;
            this.seq = seq;
        }
    }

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
        if (android.os.SystemClock.elapsedRealtime() > 30L * 60 * 1000) {
            log("开机卡片清理: 已过 30min 启动窗口, 跳过");
            return;
        }
        if (!readBootCleanEnabled()) {
            log("开机卡片清理: 已关闭 (config boot_clean=0)");
            return;
        }
        logInstanceDiag();
        bootPollArmedAt = System.currentTimeMillis() + 20_000L;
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
        }, 20_000L);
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
        if (android.os.SystemClock.elapsedRealtime() > 30L * 60 * 1000) {
            bootCleanFinished = true;
            log("开机卡片清理: 轮询结束 (已过窗口) 共 " + bootCleanRound + " 轮");
            return;
        }
        bootCleanRound++;

        int removedThisRound = bootCleanupResidualCardsRet();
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
        if (bootCleanRound >= 15) {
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
        }, 2_000L);
    }

    /**
     * Walks the current task list once and returns how many removals succeeded. Tasks with an id
     * of zero or less are skipped without being counted. An empty package counts as a kept
     * container, and key packages are kept. Input-method packages are removed, and any other
     * package is kept only if protectReason gives a reason.
     */
    private static int bootCleanupResidualCardsRet() {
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
                if (d != null && pkg.equals(d.pkgName) && now - d.armTs < 2000L) return true;
            }
        } catch (Throwable ignored) {}
        try {
            List<Integer> tids = pendingTaskByPkg.get(pkg);
            if (tids != null) {
                for (Integer tid : tids) {
                    if (tid == null) continue;
                    DelayedTaskRemove d = pendingTaskRemoves.get(tid);
                    if (d != null && now - d.armTs < 2000L) return true;
                }
            }
        } catch (Throwable ignored) {}
        return false;
    }

    /**
     * Cache for screenInteractive: the last result is reused for 500 ms of uptime.
     */
    private static long screenCheckTs = 0L;
    private static boolean screenOn = true;
    private static boolean screenBroken = false;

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
            if (screenStub == null) {
                Class<?> smCls = Class.forName("android.os.ServiceManager");
                Method getService = smCls.getMethod("getService", String.class);
                Object powerBinder = getService.invoke(null, "power");
                Class<?> stub = Class.forName("android.os.IPowerManager$Stub");
                screenStub = stub.getMethod("asInterface",
                        Class.forName("android.os.IBinder")).invoke(null, powerBinder);
            }
            if (screenMethod == null) {
                Class<?> pmCls = Class.forName("android.os.IPowerManager");

                screenMethod = pmCls.getMethod("isInteractive");
            }
            Object r = screenMethod.invoke(screenStub);
            if (r instanceof Boolean) screenOn = (Boolean) r;
            return screenOn;
        } catch (Throwable t) {
            screenBroken = true;
            return true;
        }
    }
    private static Object screenStub;
    private static java.lang.reflect.Method screenMethod;

    /**
     * Counts idle ticks. With no work, refreshTaskSnapshot runs on idle ticks 0, 6, 12 and so on,
     * because the value is read before it is incremented.
     */
    private static int pollIdleSkip = 0;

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
                if (tickIdle == 2500L && !screenInteractive()) tickIdle = 8000L;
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

}
