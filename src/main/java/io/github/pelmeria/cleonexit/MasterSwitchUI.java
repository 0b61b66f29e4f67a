/*
 * The master switch and log flag as GlassUI reads and saves them: both live in the module's config
 * (master_enabled, default 1; log_enabled, default 0), which the Activity keeps.
 */
package io.github.pelmeria.cleonexit;

import android.app.Activity;

import java.util.Collections;

public final class MasterSwitchUI {
    private MasterSwitchUI() {}

    public static boolean isEnabled(Activity a) {
        return ((MainActivity) a).cfgInt("master_enabled", 1) != 0;
    }

    public static boolean logEnabled(Activity a) {
        return ((MainActivity) a).cfgInt("log_enabled", 0) != 0;
    }

    /** Writes master_enabled to the hook side's config; false when the write failed. */
    public static boolean applyRemote(Activity a, boolean enabled) {
        return ((MainActivity) a).writeConfig(Collections.singletonMap("master_enabled", enabled ? "1" : "0"));
    }
}
