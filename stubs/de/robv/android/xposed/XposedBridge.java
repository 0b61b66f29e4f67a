/*
 * Stand-in for the classic Xposed API (not served by any registry here): logging to stdout and
 * hooking through the stand-in host's registry, which runs each callback's before step, the
 * original unless a result or throwable was set, then the after step.
 */
package de.robv.android.xposed;

import java.lang.reflect.Member;
import java.lang.reflect.Method;

import xposedhost.HookRegistry;

public final class XposedBridge {
    private XposedBridge() {
    }

    public static void log(String text) {
        System.out.println("[Xposed] " + text);
    }

    public static void hookMethod(Member method, XC_MethodHook callback) {
        HookRegistry.add((Method) method, (self, args, original) -> {
            XC_MethodHook.MethodHookParam param = new XC_MethodHook.MethodHookParam();
            param.method = method;
            param.thisObject = self;
            param.args = args;
            try {
                callback.beforeHookedMethod(param);
            } catch (Throwable t) {
                log("before callback failed: " + t);
                param.returnEarly = false;
            }
            if (!param.returnEarly) {
                try {
                    param.setResult(original.call(param.args));
                } catch (Throwable t) {
                    param.setThrowable(t);
                }
            }
            try {
                callback.afterHookedMethod(param);
            } catch (Throwable t) {
                log("after callback failed: " + t);
            }
            if (param.getThrowable() != null) throw param.getThrowable();
            return param.getResult();
        });
    }
}
