/*
 * Host stand-in for MIUI's system_server class (not rebuilt here): the request a clean flow
 * hands to ProcessSceneCleaner, naming the app by uid and package.
 */
package miui.process;

public class ProcessConfig {
    public final int uid;
    public final String packageName;
    public final int flags;

    public ProcessConfig(int uid, String packageName, int flags) {
        this.uid = uid;
        this.packageName = packageName;
        this.flags = flags;
    }
}
