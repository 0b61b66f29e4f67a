/*
 * Xposed entry point that acts only in system_server: it logs the module load there and passes the
 * system server class loader, with this module for logging, to HookMain.startSystemServer.
 */
package io.github.pelmeria.cleonexit;

import android.util.Log;

import io.github.libxposed.api.XposedModule;
import io.github.libxposed.api.XposedModuleInterface;

public final class ModernHookMain extends XposedModule {
    private static final String TAG = "CleanOnExit";

    @Override
    public void onModuleLoaded(XposedModuleInterface.ModuleLoadedParam param) {
        if (param == null) return;
        if (!param.isSystemServer()) return;
        log(Log.INFO, TAG, "API102 module loaded in " + param.getProcessName());
    }

    @Override
    public void onSystemServerStarting(XposedModuleInterface.SystemServerStartingParam param) {
        if (param == null || param.getClassLoader() == null) {
            log(Log.ERROR, TAG, "API102 system_server callback has no classloader");
            return;
        }
        // Any Throwable from hook setup is logged and not rethrown into the framework callback.
        try {
            HookMain.startSystemServer(param.getClassLoader(), this);
        } catch (Throwable t) {
            log(Log.ERROR, TAG, "API102 Hook 初始化异常", t);
        }
    }
}
