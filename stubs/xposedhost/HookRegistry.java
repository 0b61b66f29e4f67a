/*
 * Host stand-in (the Xposed framework's hook table, which no registry serves): maps each hooked
 * method to its hooks and runs them around the original body. The stand-in system_server classes
 * route their bodies through dispatch, so a call made to them runs like a hooked call on a device;
 * invokeOriginal runs the body alone, as an ORIGIN invoker does.
 */
package xposedhost;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class HookRegistry {
    public interface Original {
        Object call(Object[] args) throws Throwable;
    }

    public interface Hook {
        Object run(Object self, Object[] args, Original next) throws Throwable;
    }

    private static final Map<Method, List<Hook>> HOOKS = new ConcurrentHashMap<>();
    private static final ThreadLocal<Boolean> BYPASS = new ThreadLocal<>();

    private HookRegistry() {
    }

    /** Returns the action that removes this hook again. */
    public static Runnable add(Method method, Hook hook) {
        List<Hook> list = HOOKS.computeIfAbsent(method, k -> new CopyOnWriteArrayList<>());
        list.add(hook);
        return () -> list.remove(hook);
    }

    public static int count() {
        int n = 0;
        for (List<Hook> l : HOOKS.values()) n += l.size();
        return n;
    }

    public static void clear() {
        HOOKS.clear();
    }

    public static Object invokeOriginal(Method method, Object self, Object[] args) throws Throwable {
        BYPASS.set(Boolean.TRUE);
        try {
            method.setAccessible(true);
            return method.invoke(self, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        } finally {
            BYPASS.remove();
        }
    }

    /** Runs the hooks of self's method named name that takes args.length arguments, then body. */
    public static Object dispatch(Object self, String name, Object[] args, Original body) {
        try {
            if (BYPASS.get() != null) {
                BYPASS.remove();
                return body.call(args);
            }
            List<Hook> hooks = null;
            for (Method m : self.getClass().getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == args.length) hooks = HOOKS.get(m);
            }
            return hooks == null ? body.call(args) : chain(hooks, 0, self, body).call(args);
        } catch (Throwable t) {
            throw HookRegistry.<RuntimeException>sneaky(t);
        }
    }

    private static Original chain(List<Hook> hooks, int i, Object self, Original body) {
        if (i >= hooks.size()) return body;
        return a -> hooks.get(i).run(self, a, chain(hooks, i + 1, self, body));
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> T sneaky(Throwable t) throws T {
        throw (T) t;
    }
}
