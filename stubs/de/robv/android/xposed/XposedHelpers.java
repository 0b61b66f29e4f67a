/*
 * Stand-in for the classic Xposed API (not served by any registry here): class, field, method and
 * constructor lookups done by plain reflection, and findAndHookMethod, which resolves the exact
 * overload and hands it to XposedBridge.hookMethod.
 */
package de.robv.android.xposed;

import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class XposedHelpers {
    private XposedHelpers() {
    }

    public static Class<?> findClass(String className, ClassLoader classLoader) {
        try {
            return Class.forName(className, false, classLoader == null ? XposedHelpers.class.getClassLoader() : classLoader);
        } catch (ClassNotFoundException e) {
            // An unknown class throws NoClassDefFoundError in this stub, unlike Xposed, whose
            // findClass throws its own XposedHelpers.ClassNotFoundError.
            throw new NoClassDefFoundError(className);
        }
    }

    public static void findAndHookMethod(String className, ClassLoader classLoader, String methodName,
                                         Object... parameterTypesAndCallback) {
        findAndHookMethod(findClass(className, classLoader), methodName, parameterTypesAndCallback);
    }

    /**
     * Returns nothing here, where Xposed returns an XC_MethodHook.Unhook. A last argument that is
     * not a callback fails with a ClassCastException rather than Xposed's
     * IllegalArgumentException.
     */
    public static void findAndHookMethod(Class<?> clazz, String methodName, Object... parameterTypesAndCallback) {
        int n = parameterTypesAndCallback.length - 1;
        Class<?>[] types = new Class<?>[n];
        for (int i = 0; i < n; i++) {
            Object token = parameterTypesAndCallback[i];
            types[i] = token instanceof Class ? (Class<?>) token : findClass((String) token, clazz.getClassLoader());
        }
        try {
            XposedBridge.hookMethod(clazz.getDeclaredMethod(methodName, types),
                    (XC_MethodHook) parameterTypesAndCallback[n]);
        } catch (NoSuchMethodException e) {
            throw new NoSuchMethodError(clazz.getName() + "#" + methodName);
        }
    }

    public static Object getObjectField(Object obj, String fieldName) {
        for (Class<?> c = obj.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(fieldName);
                f.setAccessible(true);
                return f.get(obj);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new NoSuchFieldError(obj.getClass().getName() + "#" + fieldName);
    }

    public static int getIntField(Object obj, String fieldName) {
        return ((Number) getObjectField(obj, fieldName)).intValue();
    }

    public static Object callMethod(Object obj, String methodName, Object... args) {
        for (Class<?> c = obj.getClass(); c != null; c = c.getSuperclass()) {
            // Takes the first declared method whose parameters accept the arguments, walking up
            // from the runtime class, where Xposed looks for the best match among candidates.
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(methodName) && accepts(m, args)) {
                    m.setAccessible(true);
                    return invoke(() -> m.invoke(obj, args));
                }
            }
        }
        throw new NoSuchMethodError(obj.getClass().getName() + "#" + methodName);
    }

    public static Object newInstance(Class<?> clazz, Object... args) {
        for (Constructor<?> c : clazz.getDeclaredConstructors()) {
            if (accepts(c, args)) {
                c.setAccessible(true);
                return invoke(() -> c.newInstance(args));
            }
        }
        throw new NoSuchMethodError(clazz.getName() + "#<init>");
    }

    private interface Call {
        Object run() throws ReflectiveOperationException;
    }

    /** Rethrows what the target itself threw, unwrapped, as the framework does. */
    private static Object invoke(Call call) {
        try {
            return call.run();
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) throw (RuntimeException) cause;
            if (cause instanceof Error) throw (Error) cause;
            throw new IllegalStateException(cause);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean accepts(Executable e, Object[] args) {
        Class<?>[] types = e.getParameterTypes();
        if (types.length != args.length) return false;
        for (int i = 0; i < types.length; i++) {
            Class<?> t = types[i].isPrimitive() ? box(types[i]) : types[i];
            if (args[i] == null ? types[i].isPrimitive() : !t.isInstance(args[i])) return false;
        }
        return true;
    }

    private static Class<?> box(Class<?> primitive) {
        if (primitive == int.class) return Integer.class;
        if (primitive == long.class) return Long.class;
        if (primitive == boolean.class) return Boolean.class;
        if (primitive == float.class) return Float.class;
        if (primitive == double.class) return Double.class;
        if (primitive == short.class) return Short.class;
        if (primitive == byte.class) return Byte.class;
        return Character.class;
    }
}
