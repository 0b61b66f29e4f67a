/*
 * Host stand-in for system_server's state and services (not rebuilt here): the running apps,
 * each a real OS process named after its package, and the recent-task list, top task first. It
 * serves the "activity" and "activity_task" services that the module looks up, with the few calls
 * it makes (force-stop, running processes, the task list, task removal), and records every kill and
 * removal in events.
 */
package xposedhost;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.pm.ApplicationInfo;
import android.os.Binder;
import android.os.IInterface;

import com.android.server.am.psc.ProcessRecordInternal;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

public final class SystemServer {
    /** What the system really did, e.g. "kill com.example.a (killLocked SwipeUpClean)". */
    public static final List<String> events = new CopyOnWriteArrayList<>();
    private static final Map<String, Process> processes = new ConcurrentHashMap<>();
    private static final Map<String, ProcessRecordInternal> records = new ConcurrentHashMap<>();
    /** Recent tasks, top first: {taskId} mapped to its package. */
    private static final List<Object[]> recents = new CopyOnWriteArrayList<>();
    private static int nextTaskId = 100;

    private SystemServer() {
    }

    /** Resets the state (ending the apps left running) and registers the two services. */
    static void start() throws Exception {
        for (String pkg : processes.keySet()) kill(pkg, "reboot");
        events.clear();
        recents.clear();
        ActivityTaskManagerService atms = new ActivityTaskManagerService();
        register("activity_task", atms);
        register("activity", new ActivityManagerService(atms));
    }

    /** A binder that is its own interface, as a local service is. */
    abstract static class Service extends Binder implements IInterface {
        @Override
        public Binder asBinder() {
            return this;
        }
    }

    /** The "activity" service: force-stop and the running processes. */
    public static final class ActivityManagerService extends Service {
        final ActivityTaskManagerService mActivityTaskManager;

        ActivityManagerService(ActivityTaskManagerService atms) {
            mActivityTaskManager = atms;
        }

        public void forceStopPackage(String pkg, int userId) {
            kill(pkg, "forceStopPackage");
        }

        public List<ActivityManager.RunningAppProcessInfo> getRunningAppProcesses() {
            return runningProcesses();
        }
    }

    /** The "activity_task" service: the recent tasks and removing one. */
    public static final class ActivityTaskManagerService extends Service {
        public List<ActivityManager.RecentTaskInfo> getTasks(int maxNum) {
            return recentTasks();
        }

        public boolean removeTask(int taskId) {
            return SystemServer.removeTask(taskId);
        }
    }

    /** Starts pkg as a process named after it, with its card on top of recents; returns the pid. */
    public static int launch(String pkg) throws Exception {
        Process p = new ProcessBuilder("/bin/bash", "-c", "exec -a " + pkg + " sleep 600").start();
        processes.put(pkg, p);
        ApplicationInfo info = new ApplicationInfo();
        info.packageName = pkg;
        info.uid = 10000 + processes.size();
        records.put(pkg, new ProcessRecordInternal(info, (int) p.pid()));
        recents.add(0, new Object[]{nextTaskId++, pkg});
        while (!new java.io.File("/proc/" + p.pid() + "/cmdline").exists()) Thread.sleep(5);
        return (int) p.pid();
    }

    /** Brings pkg's card to the top, as when the user opens the app again. */
    public static void toFront(String pkg) {
        for (Object[] t : recents) {
            if (t[1].equals(pkg)) {
                recents.remove(t);
                recents.add(0, t);
            }
        }
    }

    public static boolean isRunning(String pkg) {
        Process p = processes.get(pkg);
        return p != null && p.isAlive();
    }

    public static List<Integer> taskIds() {
        List<Integer> ids = new ArrayList<>();
        for (Object[] t : recents) ids.add((Integer) t[0]);
        return ids;
    }

    public static List<Integer> taskIdsOf(String pkg) {
        List<Integer> ids = new ArrayList<>();
        for (Object[] t : recents) if (t[1].equals(pkg)) ids.add((Integer) t[0]);
        return ids;
    }

    public static ProcessRecordInternal processOf(String pkg) {
        return isRunning(pkg) ? records.get(pkg) : null;
    }

    /** Every running app but the one whose card is on top. */
    public static List<ProcessRecordInternal> backgroundProcesses() {
        String top = recents.isEmpty() ? null : (String) recents.get(0)[1];
        List<ProcessRecordInternal> out = new ArrayList<>();
        for (String pkg : processes.keySet()) if (!pkg.equals(top) && isRunning(pkg)) out.add(records.get(pkg));
        return out;
    }

    public static boolean removeTask(int taskId) {
        for (Object[] t : recents) {
            if (t[0].equals(taskId)) {
                recents.remove(t);
                events.add("removeTask " + taskId + " " + t[1]);
                return true;
            }
        }
        return false;
    }

    public static void kill(String pkg, String how) {
        Process p = processes.remove(pkg);
        if (p == null) return;
        p.destroy();
        try {
            p.waitFor(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        events.add("kill " + pkg + " (" + how + ")");
    }

    private static List<ActivityManager.RunningAppProcessInfo> runningProcesses() {
        List<ActivityManager.RunningAppProcessInfo> out = new ArrayList<>();
        String top = recents.isEmpty() ? null : (String) recents.get(0)[1];
        for (Map.Entry<String, Process> e : processes.entrySet()) {
            ActivityManager.RunningAppProcessInfo i = new ActivityManager.RunningAppProcessInfo(
                    e.getKey(), (int) e.getValue().pid(), new String[]{e.getKey()});
            i.importance = e.getKey().equals(top) ? 100 : 400;
            out.add(i);
        }
        return out;
    }

    private static List<ActivityManager.RecentTaskInfo> recentTasks() {
        List<ActivityManager.RecentTaskInfo> out = new ArrayList<>();
        for (Object[] t : recents) {
            ActivityManager.RecentTaskInfo i = new ActivityManager.RecentTaskInfo();
            i.taskId = (Integer) t[0];
            i.topActivity = i.baseActivity = new ComponentName((String) t[1], t[1] + ".MainActivity");
            i.isVisible = out.isEmpty();
            out.add(i);
        }
        return out;
    }

    /** Robolectric, the Android host here, serves each binder service by name from its table. */
    private static void register(String name, Service service) throws Exception {
        Class<?> sm = Class.forName("org.robolectric.shadows.ShadowServiceManager");
        sm.getMethod("addBinderService", String.class, Class.class, IInterface.class).invoke(null, name, IInterface.class, service);
        Field table = sm.getDeclaredField("binderServices");
        table.setAccessible(true);
        Object entry = ((Map<?, ?>) table.get(null)).get(name);
        Field cached = entry.getClass().getDeclaredField("cachedBinder");
        cached.setAccessible(true);
        cached.set(entry, service);
    }
}
