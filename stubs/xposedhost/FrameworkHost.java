/*
 * Host stand-in for the Xposed framework's module loader (the framework itself is not rebuilt
 * here): it boots system_server once per call, loads the module's classes in a fresh class loader
 * as the framework does from the module APK, reads the named entry list and calls each entry class
 * the way the framework does: handleLoadPackage for the classic API, onModuleLoaded then
 * onSystemServerStarting for libxposed. The system server class loader handed in is this
 * loader's own, where the stand-in system_server classes live.
 */
package xposedhost;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import de.robv.android.xposed.IXposedHookLoadPackage;
import de.robv.android.xposed.callbacks.XC_LoadPackage;
import io.github.libxposed.api.XposedModule;
import io.github.libxposed.api.XposedModuleInterface;

public final class FrameworkHost {
    public static final String CLASSIC = "assets/xposed_init";
    public static final String MODERN = "META-INF/xposed/java_init.list";
    private static final String MODULE_PACKAGE = "io.github.pelmeria.cleonexit.";

    private FrameworkHost() {
    }

    /**
     * Boots a fresh system_server: clears the hook table, starts the stand-in services, points the
     * module's config at configPath (the app's config.prop on a device), then loads each entry
     * class named in entryList. Returns the module's class loader.
     */
    public static ClassLoader boot(String entryList, String configPath) throws Throwable {
        HookRegistry.clear();
        SystemServer.start();
        ClassLoader host = FrameworkHost.class.getClassLoader();
        ClassLoader module = new ModuleLoader(host);
        java.lang.reflect.Field path = module.loadClass(MODULE_PACKAGE + "ConfStore").getDeclaredField("path");
        path.setAccessible(true);
        path.set(null, configPath);
        for (String name : entries(module, entryList)) {
            Object entry = module.loadClass(name).getDeclaredConstructor().newInstance();
            if (entry instanceof IXposedHookLoadPackage) {
                XC_LoadPackage.LoadPackageParam lp = new XC_LoadPackage.LoadPackageParam();
                lp.packageName = "android";
                lp.processName = "android";
                lp.classLoader = host;
                ((IXposedHookLoadPackage) entry).handleLoadPackage(lp);
            }
            if (entry instanceof XposedModule) {
                XposedModule m = (XposedModule) entry;
                m.onModuleLoaded(new XposedModuleInterface.ModuleLoadedParam() {
                    @Override
                    public boolean isSystemServer() {
                        return true;
                    }

                    @Override
                    public String getProcessName() {
                        return "system_server";
                    }
                });
                m.onSystemServerStarting(() -> host);
            }
        }
        return module;
    }

    private static List<String> entries(ClassLoader module, String entryList) throws Exception {
        List<String> names = new ArrayList<>();
        InputStream in = module.getResourceAsStream(entryList);
        if (in == null) throw new IllegalStateException("module has no " + entryList);
        try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            for (String line; (line = r.readLine()) != null; ) {
                if (!line.trim().isEmpty() && !line.trim().startsWith("#")) names.add(line.trim());
            }
        }
        return names;
    }

    /** Defines the module's own classes itself, so each boot starts with fresh static state. */
    private static final class ModuleLoader extends ClassLoader {
        ModuleLoader(ClassLoader parent) {
            super(parent);
        }

        @Override
        protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
            if (!name.startsWith(MODULE_PACKAGE)) return super.loadClass(name, resolve);
            synchronized (getClassLoadingLock(name)) {
                Class<?> c = findLoadedClass(name);
                if (c != null) return c;
                try (InputStream in = getParent().getResourceAsStream(name.replace('.', '/') + ".class")) {
                    if (in == null) throw new ClassNotFoundException(name);
                    byte[] b = in.readAllBytes();
                    return defineClass(name, b, 0, b.length);
                } catch (java.io.IOException e) {
                    throw new ClassNotFoundException(name, e);
                }
            }
        }
    }
}
