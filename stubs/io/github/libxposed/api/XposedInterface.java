/*
 * Stand-in for the libxposed API (not served by any registry here): logging, interceptor hooks
 * and original-method invokers, with only the members the module calls.
 */
package io.github.libxposed.api;

import java.lang.reflect.Method;
import java.util.List;

public interface XposedInterface {
    void log(int priority, String tag, String msg);

    void log(int priority, String tag, String msg, Throwable tr);

    HookBuilder hook(Method origin);

    Invoker getInvoker(Method method);

    interface Chain {
        Object getThisObject();

        List<Object> getArgs();

        Object proceed(Object[] args) throws Throwable;
    }

    interface Hooker {
        Object intercept(Chain chain) throws Throwable;
    }

    interface HookBuilder {
        HookBuilder setPriority(int priority);

        HookHandle intercept(Hooker hooker);
    }

    interface HookHandle {
        void unhook();
    }

    interface Invoker {
        enum Type { ORIGIN, CHAIN }

        Invoker setType(Type type);

        Object invoke(Object thisObject, Object... args) throws Throwable;
    }
}
