/*
 * Paces HookMain's foreground watcher. ensureHooked runs on every tick and arms the bridge once;
 * tickIntervalMs answers a short interval while delayed work is pending, so a return to the
 * foreground cancels it quickly, and the idle interval otherwise (stretched by HookMain while the
 * screen is off).
 */
package io.github.pelmeria.cleonexit;

final class EventBridge {
    static final long BUSY_TICK_MS = 500L;
    static final long IDLE_TICK_MS = 2500L;

    private static volatile boolean hooked;

    private EventBridge() {}

    static void ensureHooked() {
        if (hooked) return;
        hooked = true;
        Log.debug("EventBridge: 前台轮询已就绪 busy=" + BUSY_TICK_MS + "ms idle=" + IDLE_TICK_MS + "ms");
    }

    static long tickIntervalMs(boolean hasWork) {
        return hasWork ? BUSY_TICK_MS : IDLE_TICK_MS;
    }
}
