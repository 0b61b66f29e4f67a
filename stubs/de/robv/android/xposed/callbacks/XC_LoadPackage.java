/*
 * Stand-in for the classic Xposed API (not served by any registry here): only the load-package
 * parameter that the module reads.
 */
package de.robv.android.xposed.callbacks;

public abstract class XC_LoadPackage {
    public static class LoadPackageParam {
        public String packageName;
        public String processName;
        public ClassLoader classLoader;
    }
}
