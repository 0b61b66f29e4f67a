/*
 * Host stand-in for MIUI's system_server class (not rebuilt here): the swipe-up and one-key
 * clean flows. Each public method runs the module's hooks first (HookRegistry.dispatch), then
 * does its plain work on SystemServer: remove the app's recent task and kill its process.
 */
package com.android.server.am;

import com.android.server.am.psc.ProcessRecordInternal;

import miui.process.ProcessConfig;
import xposedhost.HookRegistry;
import xposedhost.SystemServer;

public class ProcessSceneCleaner {
    /** Swipe-up from recents: the app's card goes, then its process. */
    public void handleSwipeKill(ProcessConfig cfg) {
        HookRegistry.dispatch(this, "handleSwipeKill", new Object[]{cfg}, a -> {
            for (int taskId : SystemServer.taskIdsOf(cfg.packageName)) removeTaskIfNeeded(taskId);
            ProcessRecordInternal pr = SystemServer.processOf(cfg.packageName);
            if (pr != null) pr.killLocked("SwipeUpClean", 13, true);
            return null;
        });
    }

    /** One-key clean: every card goes in one batch, then every background process. */
    public void handleKillAll(ProcessConfig cfg) {
        HookRegistry.dispatch(this, "handleKillAll", new Object[]{cfg}, a -> {
            removeAllTasks();
            for (ProcessRecordInternal pr : SystemServer.backgroundProcesses()) pr.killLocked("OneKeyClean", 13, true);
            return null;
        });
    }

    public boolean removeTaskIfNeeded(int taskId) {
        return (Boolean) HookRegistry.dispatch(this, "removeTaskIfNeeded", new Object[]{taskId},
                a -> SystemServer.removeTask((Integer) a[0]));
    }

    public void removeAllTasks() {
        HookRegistry.dispatch(this, "removeAllTasks", new Object[0], a -> {
            for (int taskId : SystemServer.taskIds()) SystemServer.removeTask(taskId);
            return null;
        });
    }

    public void handleUidKillApp(ProcessConfig cfg) {
        HookRegistry.dispatch(this, "handleUidKillApp", new Object[]{cfg}, a -> {
            SystemServer.kill(cfg.packageName, "handleUidKillApp uid=" + cfg.uid);
            return null;
        });
    }
}
