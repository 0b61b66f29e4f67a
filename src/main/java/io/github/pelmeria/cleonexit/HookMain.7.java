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
package io.github.pelmeria.cleonexit;

import de.robv.android.xposed.IXposedHookLoadPackage;
import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedHelpers;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class HookMain implements IXposedHookLoadPackage {

    /**
     * Delayed kills keyed by pid. replayKill acts only when the seq it was scheduled with still
     * equals the stored entry's seq, so a later schedule for the same pid voids any earlier one.
     */
    private static final Map<Integer, DelayedKill> pendingKills = new ConcurrentHashMap<Integer, DelayedKill>();

    /**
     * Task ids recorded per package name. unhideTasksOfPkg and collectTaskIdsOfPkg read this first
     * when looking for a package's cards.
     */
    private static final Map<String, List<Integer>> pendingTaskByPkg =
            new ConcurrentHashMap<String, List<Integer>>();

    /**
     * Maps a task id to its package name. collectTaskIdsOfPkg checks it before falling back to
     * resolveTaskIdPkg.
     */
    private static final Map<Integer, String> taskIdPkgCache =
            new ConcurrentHashMap<Integer, String>();

    // taskId -> expiry time (ms) until which the task card stays hidden
    private static final Map<Integer, Long> hiddenTaskIds =
            new ConcurrentHashMap<Integer, Long>();

    /**
     * When this thread's value is TRUE, hookRecentTaskResult returns without filtering, so queries
     * made on that thread still see hidden tasks.
     */
    private static final java.lang.ThreadLocal<Boolean> inInternalTaskQuery =
            new java.lang.ThreadLocal<Boolean>();

    /**
     * Pids whose kill replayKill is carrying out right now. Each is added just before the kill
     * path and removed in a finally block, even if the kill throws.
     */
    private static final Map<Integer, Boolean> replaying = new ConcurrentHashMap<Integer, Boolean>();

    /**
     * Holds the package only while forceStopPackageBySystem runs; its finally block resets it to
     * null.
     */
    private static volatile String nativeKillingPkg = null;

    private static volatile String forceStoppingPkg = null;

    /**
     * Captures an intercepted kill call: receiver, reflective method and arguments, which is
     * enough to invoke the same call again. seq identifies the schedule and armTs records when it
     * was captured. pkgName, oneKey and cycle are mutable and are filled in after construction.
     */
    private static class DelayedKill {
        final Object receiver;
        final Method method;
        final Object[] args;
        final String reason;
        final int pid;
        final long seq;
        final long armTs;
        String pkgName;
        boolean oneKey;
        long cycle;

        DelayedKill(Object r, Method m, Object[] a, String reason, int pid, long seq) {
            this.receiver = r;
            this.method = m;
            this.args = a;
            this.reason = reason;
            this.pid = pid;
            this.seq = seq;
            this.armTs = System.currentTimeMillis();
        }
    }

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
    private static List<Object> filterHiddenTasksNew(List<?> src) {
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
                List<Object> filtered = filterHiddenTasksNew((List<?>) res);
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

            List<Object> filtered = filterHiddenTasksNew((List<?>) slice);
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
        kill = pendingKills.remove(pid);
        // A second null check is needed because another thread may remove the entry between the
        // get and this remove.
        if (kill == null) return;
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
            String now = readProcCmdline(pid);
            boolean sameOwner;
            if (now == null) {
                sameOwner = false;
            } else {
                int sp = now.indexOf(' ');
                String proc = sp > 0 ? now.substring(0, sp) : now;
                sameOwner = proc.equals(kill.pkgName) || proc.startsWith(kill.pkgName + ":");
            }
            if (!sameOwner) {
                log("pid归属变化不杀(复用防护): pid=" + pid + " 期望=" + kill.pkgName + " 实际=" + now);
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
                    // This fixed value is passed in place of USER_ALL when that field cannot be
                    // read.
                    userId = -10000;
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
                        userId2 = -10000;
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
}
