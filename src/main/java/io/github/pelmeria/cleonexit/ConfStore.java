/*
 * The hook side's view of the module's config: the config.prop that the app writes into its own
 * files directory (system_server can read it without root). hookText returns its key=value lines,
 * or an empty string when the file is missing or unreadable, so Log falls back to the config.prop
 * files under /data/system and /data/adb.
 */
package io.github.pelmeria.cleonexit;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

final class ConfStore {
    static final String APP_CONFIG = "/data/user/0/io.github.pelmeria.cleonexit/files/config.prop";

    /** Where hookText reads; the app's config file on a device. */
    static volatile String path = APP_CONFIG;

    private ConfStore() {}

    static String hookText() {
        try {
            File f = new File(path);
            if (!f.isFile()) return "";
            StringBuilder sb = new StringBuilder();
            for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
                if (line.trim().length() > 0) sb.append(line.trim()).append('\n');
            }
            return sb.toString();
        } catch (Throwable t) {
            return "";
        }
    }
}
