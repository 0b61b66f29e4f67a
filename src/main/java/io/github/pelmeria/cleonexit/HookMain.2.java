package io.github.pelmeria.cleonexit;

import de.robv.android.xposed.IXposedHookLoadPackage;
import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.XposedHelpers;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class HookMain implements IXposedHookLoadPackage {

    private static final Map<Integer, DelayedKill> pendingKills = new ConcurrentHashMap<>();
    private static final Map<Integer, DelayedTaskRemove> pendingTaskRemoves = new ConcurrentHashMap<>();
    private static volatile boolean inSwipeClean = false;
    private static volatile boolean inBatchClean = false;

    // 最近前台包 -> 时间戳(ms)
    private static final Map<String, Long> recentForeground = new ConcurrentHashMap<>();
    // 当前前台包及其更新时间戳
    private static volatile String currentForegroundPkg = null;
    private static volatile long currentForegroundTs = 0L;
    // 当前清理流程类型: SwipeUpClean / OneKeyClean
    private static volatile String cleanFlowReason = null;

    private static volatile int cleanFlowDepth = 0;
    private static final Object CYCLE_LOCK = new Object();
    // pkg -> 保护到期时间(ms)
    private static final Map<String, Long> userProtectedPkgs = new ConcurrentHashMap<>();
    // 进程->任务号映射
    private static final Map<Integer, List<Integer>> pendingTaskByPid = new ConcurrentHashMap<>();
    // 包名->任务号映射
    private static final Map<String, List<Integer>> pendingTaskByPkg = new ConcurrentHashMap<>();
    // 启动清理完成前出现在前台的包
    private static final Set<String> bootPointProtected = ConcurrentHashMap.newKeySet();
    private static final Map<String, Long> bootPointProtectedTs = new ConcurrentHashMap<>();
    private static volatile boolean bootCleanFinished = false;

    private interface MethodFilter {
        boolean accept(Method m, Class<?>[] paramTypes);
    }
    private interface HookCallback {
        void run(XC_MethodHook.MethodHookParam p, Method m) throws Throwable;
    }
    
    private static class DelayedKill {
        final Object receiver;
        final Method method;
        final Object[] args;
        final String reason;
        final int pid;
        final long seq;
        final long armTs;
        String pkgName;
        long cycle;
        boolean oneKey;
        DelayedKill(Object receiver, Method method, Object[] args, String reason, int pid, long seq) {
            this.receiver = receiver; this.method = method; this.args = args; this.reason = reason; this.pid = pid; this.seq = seq;
            this.armTs = System.currentTimeMillis();
        }
    }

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
            this.receiver = receiver; this.method = method; this.args = args; this.taskId = taskId; this.seq = seq;
            this.armTs = System.currentTimeMillis();
        }
    }

    // WindowProcessUtils: 保护期内的包拦截其任务的 Activity 销毁与任务删除,
    //   批量删除时剔除受保护任务.
    private static int installWindowProcessUtilsHooks(ClassLoader cl) {
        int count = 0;
        try {
            Class<?> wpu = XposedHelpers.findClass("com.android.server.wm.WindowProcessUtils", cl);
            try {
                XposedHelpers.findAndHookMethod(wpu, "destroyActivitiesInTask",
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
                XposedHelpers.findAndHookMethod(wpu, "removeTask",
                    int.class, "com.android.server.wm.ActivityTaskManagerService",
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
                XposedHelpers.findAndHookMethod(wpu, "removeTasks",
                    java.util.List.class, java.util.Set.class, "com.android.server.am.IProcessPolicy",
                    "com.android.server.wm.ActivityTaskManagerService",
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
            new String[]{"com.android.server.wm.ActivityTaskSupervisor", "com.android.server.wm.ActivityTaskManagerService", "com.android.server.wm.RecentTasks"},
            new String[]{"removeTaskById", "removeTask"},
            (m, pt) -> pt.length >= 1 && (pt[0] == int.class || pt[0] == Integer.class
                    || "com.android.server.wm.Task".equals(pt[0].getName())),
            false,
            (p, m) -> handleTaskRemoveDyn(p, m));
    }

    private static int hookSceneCleanFlag(Class<?> cls, String methodName, final String label,
            final boolean isSwipe, final long windowMs, final long clearTtlMs, final long delayMs) {
        try {
            XposedHelpers.findAndHookMethod(cls, methodName, "miui.process.ProcessConfig",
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
            Class<?> psc = XposedHelpers.findClass("com.android.server.am.ProcessSceneCleaner", cl);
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
                        XposedHelpers.findAndHookMethod(psc, "removeTaskIfNeeded", all);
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
            for (Method m : XposedHelpers.findClass("com.android.server.wm.ActivityTaskManagerService", cl)
                    .getDeclaredMethods()) {
                if ("isGetTasksAllowed".equals(m.getName())) {
                    try {
                        XposedBridge.hookMethod(m, new XC_MethodHook() {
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
            new String[]{"com.android.server.wm.ActivityTaskManagerService", "com.android.server.wm.RecentTasks"},
            new String[]{"getRecentTasks", "getTasks"},
            (m, pt) -> List.class.isAssignableFrom(m.getReturnType())
                    || "android.content.pm.ParceledListSlice".equals(m.getReturnType().getName()),
            true,
            (p, m) -> hookRecentTaskResult(p));
    }

    private static int installResumeHook(ClassLoader cl) {
        // 动态查找 resume 相关方法
        return scanAndHook(cl, "hookedResume",
            new String[]{"com.android.server.wm.TaskFragment", "com.android.server.wm.Task", "com.android.server.wm.ActivityTaskManagerService"},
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

    private static final String[] EXTRACT_PKG_FIELDS = {"packageName", "mPackageName", "pkgName", "processName"};
    private static volatile String hitExtractField = null;

    private static volatile Object pscInstance = null;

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
}
