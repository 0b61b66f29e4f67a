/*
 * Host stand-in for MIUI's system_server class (not rebuilt here): one running app process,
 * with its pid and ApplicationInfo, and the kill the clean flows call on it. The kill runs the
 * module's hooks first (HookRegistry.dispatch), then really ends the process.
 */
package com.android.server.am.psc;

import android.content.pm.ApplicationInfo;

import xposedhost.HookRegistry;
import xposedhost.SystemServer;

public class ProcessRecordInternal {
    public final ApplicationInfo info;
    private final int pid;

    public ProcessRecordInternal(ApplicationInfo info, int pid) {
        this.info = info;
        this.pid = pid;
    }

    public int getPid() {
        return pid;
    }

    public void killLocked(String reason, int reasonCode, boolean noisy) {
        HookRegistry.dispatch(this, "killLocked", new Object[]{reason, reasonCode, noisy}, a -> {
            SystemServer.kill(info.packageName, "killLocked " + a[0]);
            return null;
        });
    }
}
