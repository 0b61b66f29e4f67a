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
package io.github.pelmeria.cleonexit;

import de.robv.android.xposed.IXposedHookLoadPackage;
import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedHelpers;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * All state is static and held in concurrent collections or volatile fields, so reads from
 * different threads need no locking.
 */
public class HookMain implements IXposedHookLoadPackage {

    /**
     * Delayed kills keyed by an int; masterOffAtExpire empties this map together with the two
     * task-removal maps.
     */
    private static final Map<Integer, DelayedKill> pendingKills = new ConcurrentHashMap<Integer, DelayedKill>();
    private static final Map<Integer, DelayedTaskRemove> pendingTaskRemoves = new ConcurrentHashMap<Integer, DelayedTaskRemove>();

    /**
     * Package to the time in milliseconds it came to the foreground; an entry younger than 8000 ms
     * protects the package unless a later clean cycle overrides it.
     */
    private static final Map<String, Long> recentForeground = new ConcurrentHashMap<String, Long>();
    /**
     * Together with currentForegroundTs, this protects the current foreground package for 2000 ms
     * after its timestamp.
     */
    private static volatile String currentForegroundPkg = null;
    private static volatile long currentForegroundTs = 0L;

    /**
     * While the current time is before this value, protectReason skips both foreground-recency
     * checks.
     */
    private static volatile long cleanGuardUntil = 0L;

    /**
     * Start time of the latest clean cycle, or 0 if none; cleanOverrideFor compares protection
     * timestamps against it.
     */
    private static volatile long lastCleanCycleStart = 0L;

    /**
     * Rebuilt by refreshTaskSnapshot from tasks whose windowing mode is 5.
     */
    private static final Set<String> visibleProtectSet = ConcurrentHashMap.newKeySet();

    /**
     * Package to protection expiry time; registration time is recovered as expiry minus
     * userProtectWindow().
     */
    private static final Map<String, Long> userProtectedPkgs = new ConcurrentHashMap<String, Long>();

    private static final Map<Integer, DelayedTaskRemove> pendingBatchRemoves = new ConcurrentHashMap<Integer, DelayedTaskRemove>();

    private static final Map<String, List<Integer>> pendingTaskByPkg = new ConcurrentHashMap<String, List<Integer>>();

    /**
     * Task id to package; refreshTaskSnapshot stores only ids greater than 0.
     */
    private static final Map<Integer, String> taskIdPkgCache = new ConcurrentHashMap<Integer, String>();

    /**
     * Package set taken from taskIdPkgCache values, so a task with id ≤ 0 adds no package here.
     */
    private static final Set<String> taskPkgIndex = ConcurrentHashMap.newKeySet();

    /**
     * Task id to expiry time; refreshTaskSnapshot drops entries whose time has passed.
     */
    private static final Map<Integer, Long> hiddenTaskIds = new ConcurrentHashMap<Integer, Long>();

    /**
     * While this is above 0 and bootCleanFinished is false, protectReason delegates to
     * protectReasonBootSafe.
     */
    private static volatile int bootCleanRound = 0;

    private static final Set<String> bootPointProtected = ConcurrentHashMap.newKeySet();

    private static volatile boolean bootCleanFinished = false;

    /**
     * Name of a CFG_FIELDS entry to try first in getTaskWindowingMode; reset to null when it stops
     * giving a positive mode.
     */
    private static volatile String hitCfgField = null;
    /**
     * Scanned in this order; the first field that gives a positive mode wins.
     */
    private static final String[] CFG_FIELDS = {
        "mFullConfiguration",
        "mConfiguration",
        "mOverrideConfiguration",
        "mMergedOverrideConfiguration"};
    private static final String[] VISIBLE_METHODS = {"isVisible", "isVisibleRequested"};
    private static final String[] VISIBLE_FIELDS = {"isVisible", "visible", "mVisibleRequested"};

    /**
     * Null together with a sysPkgMtime of -1 means the flag file is missing or failed to load.
     */
    private static volatile HashMap<String, Integer> sysPkgMap = null;
    private static volatile long sysPkgMtime = -1L;


    // 刷新 任务to包名 缓存、任务包名索引、小窗可见保护集、隐藏卡片TTL到期清理
    private static void refreshTaskSnapshot() {
        try {
            // 隐藏卡片TTL到期清理：到期的 taskId 从隐藏表移除，交系统处理
            Map<Integer, Long> hiddenTaskIds = HookMain.hiddenTaskIds;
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
                        if (HookMain.hiddenTaskIds.remove(taskId) != null) {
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
            Map<Integer, String> idTarget = taskIdPkgCache;
            // Each shared cache is cleared and then refilled, so a concurrent reader may briefly
            // see it empty.
            idTarget.clear();
            idTarget.putAll(idToPkg);
            Set<String> pkgTarget = taskPkgIndex;
            pkgTarget.clear();
            pkgTarget.addAll(idToPkg.values());
            Set<String> visibleTarget = visibleProtectSet;
            visibleTarget.clear();
            visibleTarget.addAll(visibleSet);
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
            if (pkg.equals(currentForegroundPkg) && now - currentForegroundTs < 2000
                    && !cleanOverrideFor(currentForegroundTs)) {
                return "当前前台(到期复查)";
            }
            Long recent = recentForeground.get(pkg);
            if (recent != null && now - recent < 8000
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
        if (!hasGuard && pkg.equals(currentForegroundPkg) && now - currentForegroundTs < 2000) {
            return "当前前台";
        }
        if (!hasGuard) {
            Long recent = recentForeground.get(pkg);
            if (recent != null && now - recent < 8000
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

    // 以非受检方式抛出任意 Throwable
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        // T is erased at run time, so the cast does nothing and checked exceptions escape
        // undeclared. The RuntimeException return type lets callers write "throw rethrow$(t)".
        throw (T) thrown;
    }

    /**
     * Predicate over a reflected method and its parameter types.
     */
    private interface MethodFilter {
        boolean accept(Method method, Class<?>[] paramTypes);
    }

    private interface HookCallback {
        /**
         * Receives the hook parameter and the matched method; it may throw anything.
         */
        void run(XC_MethodHook.MethodHookParam param, Method method) throws Throwable;
    }

    /**
     * Holds a receiver, Method and argument array in the form Method.invoke takes, plus a reason,
     * pid, sequence number and arm time.
     */
    private static class DelayedKill {

        final Object receiver;

        final Method method;

        final Object[] args;

        final String reason;

        final int pid;

        final long seq;

        /**
         * Set at construction to the current time in milliseconds.
         */
        final long armTs;
        /**
         * These three fields are not final and are filled in after construction.
         */
        boolean oneKey;
        String pkgName;
        long cycle;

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
     * Same shape as DelayedKill, but keyed to a task id and without a reason or package name.
     */
    private static class DelayedTaskRemove {

        final Object receiver;

        final Method method;

        final Object[] args;

        final int taskId;

        final long seq;

        /**
         * Set at construction to the current time in milliseconds; oneKey and cycle are set later.
         */
        final long armTs;
        boolean oneKey;
        long cycle;

        DelayedTaskRemove(Object receiver, Method method, Object[] args, int taskId, long seq) {
            this.receiver = receiver;
            this.method = method;
            this.args = args;
            this.taskId = taskId;
            this.seq = seq;
            this.armTs = System.currentTimeMillis();
        }
    }
}
