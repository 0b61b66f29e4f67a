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
package io.github.pelmeria.cleonexit;

import de.robv.android.xposed.IXposedHookLoadPackage;
import de.robv.android.xposed.XposedHelpers;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class HookMain implements IXposedHookLoadPackage {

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
    /**
     * Until this time, getAllTasksFromRoot returns null at once; it is set to now + 8000 ms when
     * the root container can't be reached.
     */
    private static volatile long rootFailUntil = 0L;
    /**
     * Limits root-enumeration failure logs to one per 60 s.
     */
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
    private static volatile String hitTaskIdField = null;
    /**
     * Probed in order; each value is passed to extractTopActivityPkg to read a package name.
     */
    private static final String[] PKG_FIELDS = {"topActivity", "topActivityInfo", "baseActivity", "baseActivityInfo",
            "origActivity", "realActivity"};
    /**
     * Tried only after every PKG_FIELDS entry fails; results go through extractPkg.
     */
    private static final String[] PKG_METHODS = {"topRunningActivity", "getTopActivity", "getTopNonFinishingActivity"};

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
            if ("com.android.server.wm.Task".equals(cn)) {
                out.add(node);
                return;
            }
            Object taskByField = null;
            // A node whose mTask field holds an exact Task contributes that task in place of its
            // children.
            try { taskByField = XposedHelpers.getObjectField(node, "mTask"); } catch (Throwable ignored) {}
            if (taskByField != null && "com.android.server.wm.Task".equals(taskByField.getClass().getName())) {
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
                                    if (t == null || !("com.android.server.wm.Task".equals(t.getClass().getName()))) continue;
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
        int[] sigs = new int[]{3, 2, 1};
        for (int si = 0; si < 3; si++) {
            int s = sigs[si];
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
     * A one-entry cache of the getPackageName Method, keyed by the class it was looked up on. It
     * is replaced whenever a component of another class arrives.
     */
    private static volatile Method sTopPkgMethod;
    private static volatile Class<?> sTopPkgClass;

    /**
     * Tries getPackageName(), then a packageName field, then applicationInfo.packageName, then
     * extractPkg on the component itself. The first non-empty String is returned.
     */
    private static String extractTopActivityPkg(Object component) {
        if (component == null) return null;
        try {
            Class<?> cc = component.getClass();
            Method m = sTopPkgMethod;
            if (m == null || cc != sTopPkgClass) {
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

}
