/*
 * Stand-in for the libxposed API (not served by any registry here): the module base class. Logs go
 * to stdout (stderr with a throwable); hooks go to the stand-in host's HookRegistry, where the
 * interceptor sees a chain whose proceed runs the next hook or the original; ORIGIN invokers run
 * the original body alone.
 */
package io.github.libxposed.api;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

import xposedhost.HookRegistry;

public abstract class XposedModule implements XposedInterface, XposedModuleInterface {
    @Override
    public void log(int priority, String tag, String msg) {
        System.out.println("[" + priority + "/" + tag + "] " + msg);
    }

    @Override
    public void log(int priority, String tag, String msg, Throwable tr) {
        System.err.println("[" + priority + "/" + tag + "] " + msg + ": " + tr);
    }

    @Override
    public HookBuilder hook(Method origin) {
        return new HookBuilder() {
            @Override
            public HookBuilder setPriority(int priority) {
                return this;
            }

            @Override
            public HookHandle intercept(Hooker hooker) {
                Runnable remove = HookRegistry.add(origin, (self, args, next) -> hooker.intercept(new Chain() {
                    @Override
                    public Object getThisObject() {
                        return self;
                    }

                    @Override
                    public List<Object> getArgs() {
                        return Arrays.asList(args);
                    }

                    @Override
                    public Object proceed(Object[] newArgs) throws Throwable {
                        return next.call(newArgs);
                    }
                }));
                return remove::run;
            }
        };
    }

    @Override
    public Invoker getInvoker(Method method) {
        return new Invoker() {
            @Override
            public Invoker setType(Type type) {
                return this;
            }

            @Override
            public Object invoke(Object thisObject, Object... args) throws Throwable {
                return HookRegistry.invokeOriginal(method, thisObject, args);
            }
        };
    }
}
