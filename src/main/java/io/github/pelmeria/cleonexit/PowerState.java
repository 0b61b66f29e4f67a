/*
 * Tells HookMain's foreground watcher whether the device is interactive (screen on), through the
 * PowerManager of system_server's context. When no context or service can be had the device
 * counts as interactive, so the watcher keeps ticking rather than sleeping through pending work.
 */
package io.github.pelmeria.cleonexit;

import android.app.ActivityThread;
import android.content.Context;
import android.os.PowerManager;

final class PowerState {
    private PowerState() {}

    static boolean isInteractive() {
        try {
            ActivityThread at = ActivityThread.currentActivityThread();
            Context ctx = at == null ? null : at.getSystemContext();
            PowerManager pm = ctx == null ? null : (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
            return pm == null || pm.isInteractive();
        } catch (Throwable t) {
            return true;
        }
    }
}
