/*
 * The module's one screen. GlassUI builds its whole UI and reaches it by reflection, so the field
 * and method names below are the ones GlassUI looks up. The config is a key=value config.prop:
 * the copy in the app's files directory (which ConfStore reads on the hook side) is written only
 * after the same text has been published with root to /data/system and /data/adb, where Log and
 * HookMain read it. Category and package detection run root commands (su, pm, cmd, ime) through
 * the shell Runner; without root they fail and the UI reports it.
 */
package io.github.pelmeria.cleonexit;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Holds the parsed config, the two selection sets and the switch registries that GlassUI binds to
 * by name. Every setting change goes through writeConfig, and the ticker keeps the status card
 * fresh only between onResume and onPause.
 */
public class MainActivity extends Activity {
    /** Root shell used for config publishing and detection; a device runs it through su. */
    static SysPackageStore.Runner shell = (command, timeout) -> RootCommand.runShell(command, true, timeout);
    /** Publishes sys_pkgs.txt for the hook side and lists the launcher apps. */
    static SysPackageStore packageStore = SysPackageStore.DEFAULT;
    /** One background thread for the root probe, so the main thread never waits on su. */
    static final ExecutorService IO = Executors.newSingleThreadExecutor();

    /**
     * Read as a plain file without root in refreshStatus, next to the copy in the app's cache
     * directory; an unreadable file reads as null.
     */
    private static final String HOOK_MARKER = "/data/system/cleonexit/hook_active";
    /**
     * Tailed through root only when the cache directory holds no clean.log and root was granted;
     * clearLog truncates it the same way.
     */
    private static final String HOOK_LOG = "/data/system/cleonexit/clean.log";

    // State GlassUI reads and writes by name
    private boolean nightNow;
    /**
     * Set by loadCardOnly; syncAllSelectionSwitches enables switches only once this and hasRoot
     * are both true.
     */
    private volatile boolean appSelectionsLoaded;
    private volatile boolean hasRoot;
    private boolean deleteCard;
    private boolean logBodyVisible;
    private boolean logLive;
    /**
     * True only while syncAllSelectionSwitches calls setChecked, so a check change seen in that
     * window comes from the code rather than from a tap.
     */
    private boolean syncingSwitch;
    private boolean inSettingsPage;
    /**
     * The defaults match the cfgInt defaults in onCreate; refreshSeg highlights chips only for
     * delays 5, 10, 15 and 30 and modes 1 and 2, so any other stored value leaves no chip
     * highlighted.
     */
    private int delay = 10;
    private int watchMode = 2;
    /**
     * Synchronized LinkedHashSets keep the user's tick order, which saveCardOnly writes back;
     * loadCardOnly swaps in whole new sets, and volatile makes each new reference visible to the
     * other threads.
     */
    private volatile Set<String> cardOnlySet = Collections.synchronizedSet(new LinkedHashSet<String>());
    private volatile Set<String> immediateKillSet = Collections.synchronizedSet(new LinkedHashSet<String>());
    private View btnTheme;
    private LinearLayout statusBox;
    private TextView tvStatus;
    private TextView tvLog;
    private LinearLayout logBody;
    private ScrollView logScroll;
    private LinearLayout logCardHolder;
    private LinearLayout logCardRef;
    private Switch swDeleteCard;
    private Switch swLogLive;
    private TextView btnDelay5, btnDelay10, btnDelay15, btnDelay30, btnMode1, btnMode2;
    private String lastLogText = "";
    private String lastStatusText = "";

    /**
     * Mirrors the key=value pairs of the local config.prop; writeConfig adds changes here only
     * after both the root publish and the local write succeed.
     */
    private final Map<String, String> config = new ConcurrentHashMap<>();
    /** Selections changed on the settings page and not yet saved; loadCardOnly keeps them. */
    private volatile boolean selectionsDirty;
    /**
     * Holds successful lookups only, so a package that failed to resolve is looked up again next
     * time.
     */
    private final Map<String, String> labelCache = new ConcurrentHashMap<>();
    /**
     * A package can have more than one row on the settings page, so each key maps to a list of
     * switches that are all kept in step.
     */
    private final Map<String, List<Switch>> selectionSwitches = new HashMap<>();
    private final Map<String, List<Switch>> immediateSwitches = new HashMap<>();
    private final Map<Integer, List<Switch>> categorySwitches = new HashMap<>();
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Reposts itself every 2000 ms; the log is re-read only with live logging on, the log body
     * open and the main page showing.
     */
    private final Runnable ticker = new Runnable() {
        @Override public void run() {
            refreshStatus();
            if (logLive && logBodyVisible && !inSettingsPage) refreshLog();
            main.postDelayed(this, 2000L);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Starts from the system night mode; cycleTheme flips it from then on.
        nightNow = (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                == Configuration.UI_MODE_NIGHT_YES;
        // Must come first: cfgInt and loadCardOnly both read the config map it fills.
        loadConfig();
        delay = cfgInt("delay", 10);
        watchMode = cfgInt("watch_mode", 2);
        deleteCard = cfgInt("delete_card", 1) != 0;
        logBodyVisible = cfgInt("log_enabled", 0) != 0;
        loadCardOnly();
        // Runs after the fields above are set, since GlassUI reads them by name while building.
        GlassUI.build(this);
        // Root counts as granted only when id -u succeeds and prints exactly 0. The probe runs on
        // IO, so su never blocks the main thread, and the result is posted back to it.
        IO.execute(() -> {
            RootCommand.Result r = shell.execute("id -u", 5000L);
            final boolean root = r.isSuccess() && "0".equals(r.stdout.trim());
            main.post(() -> {
                hasRoot = root;
                // Clearing the last text makes refreshStatus repaint even when the new text
                // matches the old one.
                lastStatusText = "";
                refreshStatus();
                // Switches built before the probe stayed disabled; this re-enables them once root
                // is known.
                syncAllSelectionSwitches();
            });
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Posting rather than calling lets the first tick run after the current main-thread work.
        main.post(ticker);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The ticker reposts itself, so it has to be removed to stop while the Activity is hidden.
        main.removeCallbacks(ticker);
    }

    @Override
    public void onBackPressed() {
        // On the settings page Back returns to the main page instead of finishing, then restyles
        // the chips and the status for it.
        if (inSettingsPage) {
            GlassUI.showMain(this);
            refreshSeg();
            refreshStatus();
            return;
        }
        super.onBackPressed();
    }

    /* ---------- config ---------- */

    private File configFile() {
        return new File(getFilesDir(), "config.prop");
    }

    /**
     * Lines with no '=' or a leading '=' are skipped, keys and values are trimmed and a later
     * duplicate key wins; a missing file leaves the map empty.
     */
    private void loadConfig() {
        config.clear();
        try {
            for (String line : Files.readAllLines(configFile().toPath(), StandardCharsets.UTF_8)) {
                int eq = line.indexOf('=');
                if (eq > 0) config.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
            }
        } catch (Throwable ignored) {}
    }

    /**
     * A missing key makes parseInt(null) throw, as does a non-number, so both give dflt; a stored
     * "delay= 15" was trimmed by loadConfig and yields 15.
     */
    int cfgInt(String key, int dflt) {
        try { return Integer.parseInt(config.get(key)); } catch (Throwable t) { return dflt; }
    }

    /**
     * Publishes the config with the changes applied to the hook side's config.prop files through
     * root, then keeps the same text locally. Returns false, changing nothing, when the root write
     * fails.
     */
    synchronized boolean writeConfig(Map<String, String> changes) {
        // The TreeMap sorts keys, so the written text is stable: config {delay=10,
        // master_enabled=1} with changes {delay=5} gives "delay=5\nmaster_enabled=1\n".
        Map<String, String> next = new java.util.TreeMap<>(config);
        next.putAll(changes);
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : next.entrySet()) sb.append(e.getKey()).append('=').append(e.getValue()).append('\n');
        String text = sb.toString();
        // printf '%s' writes the quoted text as is, with no escape handling; chmod 644 lets other
        // users read it, and the && chain stops at the first failing step.
        String command = "mkdir -p /data/system/cleonexit /data/adb/cleonexit && printf '%s' "
                + SysPackageStore.shellQuote(text) + " > " + Log.CFG_SYS + " && chmod 644 " + Log.CFG_SYS
                + " && cp -f " + Log.CFG_SYS + " " + Log.CFG_MODULE;
        // The system copies are written first, so the local copy and the map never hold a config
        // that the hook side's files lack.
        if (!shell.execute(command, 10000L).isSuccess()) return false;
        try {
            File f = configFile();
            File parent = f.getParentFile();
            if (parent != null) parent.mkdirs();
            Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        } catch (Throwable t) {
            return false;
        }
        config.putAll(changes);
        return true;
    }

    private void reportWrite(boolean ok, String what) {
        // Posted to the UI thread because writes can run on GlassUI's write thread.
        if (!ok) runOnUiThread(() -> toast(what + "写入失败（需要 root）"));
    }

    void writeDeleteCard(boolean on) {
        reportWrite(writeConfig(Collections.singletonMap("delete_card", on ? "1" : "0")), "删卡片设置");
    }

    void writeLogEnabled(boolean on) {
        reportWrite(writeConfig(Collections.singletonMap("log_enabled", on ? "1" : "0")), "日志设置");
    }

    /** Saves the chips' delay and watch mode; runs on GlassUI's write thread. */
    void saveConfig() {
        Map<String, String> m = new LinkedHashMap<>();
        m.put("delay", String.valueOf(delay));
        m.put("watch_mode", String.valueOf(watchMode));
        final boolean ok = writeConfig(m);
        runOnUiThread(() -> toast(ok ? "配置已保存" : "保存失败（需要 root）"));
    }

    /* ---------- per-app selections ---------- */

    private static Set<String> parseList(String raw) {
        // Trims pieces, drops empty ones and keeps the first of any duplicate: "a, b,,a" gives [a,
        // b]; null gives an empty set.
        Set<String> out = Collections.synchronizedSet(new LinkedHashSet<String>());
        if (raw == null) return out;
        for (String piece : raw.split(",")) if (piece.trim().length() > 0) out.add(piece.trim());
        return out;
    }

    /** Reloads both selection sets from the config, unless unsaved changes are pending. */
    synchronized void loadCardOnly() {
        // A pending edit survives a reload; appSelectionsLoaded is set either way.
        if (!selectionsDirty) {
            cardOnlySet = parseList(config.get("card_only_pkgs"));
            immediateKillSet = parseList(config.get("immediate_kill_pkgs"));
        }
        appSelectionsLoaded = true;
    }

    synchronized void saveCardOnly() {
        Map<String, String> m = new LinkedHashMap<>();
        // A synchronizedSet must be locked by hand while String.join iterates it.
        synchronized (cardOnlySet) { m.put("card_only_pkgs", String.join(",", cardOnlySet)); }
        synchronized (immediateKillSet) { m.put("immediate_kill_pkgs", String.join(",", immediateKillSet)); }
        // The dirty flag clears only on success, so a failed save keeps the edits from being
        // replaced by the next loadCardOnly.
        if (writeConfig(m)) selectionsDirty = false;
        else reportWrite(false, "应用选择");
    }

    void setAppSelection(String pkg, boolean on, boolean immediate) {
        Set<String> set = immediate ? immediateKillSet : cardOnlySet;
        // Changes only memory; nothing reaches the hook side until saveCardOnly.
        if (on) set.add(pkg); else set.remove(pkg);
        selectionsDirty = true;
    }

    /** Marks the current default input method as card-only, so its process is never killed. */
    void autoCheckImeSwitch() {
        try {
            // The setting holds a component "package/class"; the package is the text before the
            // slash. slash > 0 rejects an empty package, and add returns false for one already in
            // the set, so the flag is set only on a real change.
            String ime = Settings.Secure.getString(getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD);
            int slash = ime == null ? -1 : ime.indexOf('/');
            if (slash > 0 && cardOnlySet.add(ime.substring(0, slash))) selectionsDirty = true;
        } catch (Throwable ignored) {}
    }

    void registerSwitch(String pkg, Switch sw) {
        register(selectionSwitches, pkg, sw);
    }

    void registerImmediateSwitch(String pkg, Switch sw) {
        register(immediateSwitches, pkg, sw);
    }

    void registerCatSwitch(int slot, Switch sw) {
        register(categorySwitches, slot, sw);
    }

    /**
     * Creates a key's list on first use; the contains check stops a row registered twice from
     * being synced twice.
     */
    private static <K> void register(Map<K, List<Switch>> map, K key, Switch sw) {
        List<Switch> list = map.get(key);
        if (list == null) map.put(key, list = new ArrayList<>());
        if (!list.contains(sw)) list.add(sw);
    }

    /** Forgets the switches of one category slot before GlassUI refills its rows. */
    void clearCategorySwitches(int slot) {
        // The slot's switches are also removed from every package list, so rows from the replaced
        // slot stop being synced.
        List<Switch> old = categorySwitches.remove(slot);
        if (old == null) return;
        for (List<Switch> list : selectionSwitches.values()) list.removeAll(old);
        for (List<Switch> list : immediateSwitches.values()) list.removeAll(old);
    }

    void syncAllSelectionSwitches() {
        // Before the root probe finishes, switches show their state but stay disabled.
        boolean enabled = appSelectionsLoaded && hasRoot;
        syncingSwitch = true;
        try {
            syncSwitches(selectionSwitches, cardOnlySet, enabled);
            syncSwitches(immediateSwitches, immediateKillSet, enabled);
        } finally {
            syncingSwitch = false;
        }
    }

    private static void syncSwitches(Map<String, List<Switch>> map, Set<String> set, boolean enabled) {
        for (Map.Entry<String, List<Switch>> e : map.entrySet()) {
            for (Switch sw : e.getValue()) {
                sw.setChecked(set.contains(e.getKey()));
                sw.setEnabled(enabled);
            }
        }
    }

    /* ---------- detection (scan thread) ---------- */

    private List<String> queryComponents(String command) {
        // A failed query throws, and detectAppCategories turns that into null for all categories.
        RootCommand.Result r = shell.execute(command, 20000L);
        if (!r.isSuccess()) throw new IllegalStateException("查询失败: " + command);
        String out = r.stdout.trim();
        // An output of exactly "null" counts as no components; the copy into an ArrayList gives a
        // list that remove can change, dropping this app.
        List<String> pkgs = new ArrayList<>("null".equals(out) ? new TreeSet<String>()
                : SysPackageStore.parseLauncherActivities(out));
        pkgs.remove(getPackageName());
        return pkgs;
    }

    /** Auto-start, input method and accessibility apps, or null when a root query fails. */
    List<List<String>> detectAppCategories() {
        try {
            List<List<String>> out = new ArrayList<>();
            // Result index 0 is boot receivers, 1 input methods and 2 accessibility services, in
            // this call order.
            out.add(queryComponents("cmd package query-receivers --brief --user 0 -a android.intent.action.BOOT_COMPLETED"));
            out.add(queryComponents("ime list -a -s"));
            out.add(queryComponents("cmd package query-services --brief --user 0 -a android.accessibilityservice.AccessibilityService"));
            return out;
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Refreshes sys_pkgs.txt and returns the apps with a launcher entry or installed by the user
     * (codes 1 and 2), or null when the package list could not be built.
     */
    List<String> detectLauncherApps() {
        // Each content line is "package code"; only lines with exactly two fields and a code other
        // than 0 are kept, so "com.example.game 2" stays and "com.example.svc 0" goes.
        SysPackageStore.Result r = packageStore.refreshPackages(false);
        if (!r.success) return null;
        List<String> out = new ArrayList<>();
        for (String line : r.content.split("\n")) {
            String[] parts = line.trim().split(" ");
            if (parts.length == 2 && !"0".equals(parts[1]) && !parts[0].equals(getPackageName())) out.add(parts[0]);
        }
        return out;
    }

    String appLabel(String pkg) {
        String cached = labelCache.get(pkg);
        if (cached != null) return cached;
        try {
            ApplicationInfo ai = getPackageManager().getApplicationInfo(pkg, 0);
            String label = String.valueOf(ai.loadLabel(getPackageManager()));
            labelCache.put(pkg, label);
            return label;
        } catch (Throwable t) {
            // An unknown package gives null and is not cached.
            return null;
        }
    }

    void clearAppLabelCache() {
        labelCache.clear();
    }

    /* ---------- main page ---------- */

    void toast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    void refreshSeg() {
        GlassUI.styleSeg(this, btnDelay5, delay == 5);
        GlassUI.styleSeg(this, btnDelay10, delay == 10);
        GlassUI.styleSeg(this, btnDelay15, delay == 15);
        GlassUI.styleSeg(this, btnDelay30, delay == 30);
        GlassUI.styleSeg(this, btnMode1, watchMode == 1);
        GlassUI.styleSeg(this, btnMode2, watchMode == 2);
    }

    private static String readText(File f) {
        try { return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8); } catch (Throwable t) { return null; }
    }

    /** Hook state from the marker HookMain writes this boot, with root and master state. */
    void refreshStatus() {
        // Returns until GlassUI has set tvStatus.
        if (tvStatus == null) return;
        String pkg = getPackageName();
        HookStatusMarker.Marker m = HookStatusMarker.selectMarkerFor(null, readText(new File(HOOK_MARKER)),
                readText(new File(getCacheDir(), "hook_active")), pkg);
        // Wall-clock time of this boot: now minus time since boot, so 1,000,000 ms now with
        // 400,000 ms elapsed gives boot at 600,000; markers from an earlier boot fail the check.
        long bootAt = System.currentTimeMillis() - SystemClock.elapsedRealtime();
        // The sequence is clamped to zero, so a negative count never shows.
        String text = (HookStatusMarker.isMarkerValid(m, pkg, bootAt)
                ? "Hook：已生效（" + Math.max(m.sequence, 0) + " 个）" : "Hook：未生效（未检测到本次开机的标记）")
                + "\nRoot：" + (hasRoot ? "已授权" : "未授权")
                + "\n总开关：" + (MasterSwitchUI.isEnabled(this) ? "开" : "关");
        // Unchanged text skips setText, so a tick every two seconds redraws only on change.
        if (text.equals(lastStatusText)) return;
        lastStatusText = text;
        tvStatus.setText(text);
    }

    private String readLog() {
        String local = readText(new File(getCacheDir(), "clean.log"));
        // The cache copy wins; without it and without root the log is empty, and with root the
        // last 300 lines of the system log are read.
        if (local != null || !hasRoot) return local == null ? "" : local;
        RootCommand.Result r = shell.execute("tail -n 300 " + HOOK_LOG, 5000L);
        return r.isSuccess() ? r.stdout : "";
    }

    private void refreshLog() {
        if (tvLog == null) return;
        String text = readLog();
        if (text.equals(lastLogText)) return;
        lastLogText = text;
        // An empty log shows a placeholder, while lastLogText keeps the empty string for the next
        // comparison.
        tvLog.setText(text.length() == 0 ? "（暂无日志）" : text);
    }

    void toggleLogBody() {
        logBodyVisible = !logBodyVisible;
        // The log is read only when the body opens, not when it closes.
        if (logBodyVisible) refreshLog();
    }

    void clearLog() {
        try { Files.deleteIfExists(new File(getCacheDir(), "clean.log").toPath()); } catch (Throwable ignored) {}
        // ": >" truncates the system log to zero length through root.
        if (hasRoot) shell.execute(": > " + HOOK_LOG, 5000L);
        lastLogText = "";
        if (tvLog != null) tvLog.setText("");
    }

    void copyLog() {
        ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        // Copies the text shown on screen, which may lag the file between ticks.
        if (cm != null && tvLog != null) cm.setPrimaryClip(ClipData.newPlainText("clean.log", tvLog.getText()));
    }

    void cycleTheme() {
        nightNow = !nightNow;
        // Rebuilds whichever page is showing so it takes the new theme.
        if (inSettingsPage) GlassUI.buildSettingsPage(this);
        else GlassUI.showMain(this);
        refreshSeg();
        refreshStatus();
        if (logBodyVisible) refreshLog();
    }

    void openSettingsPage() {
        GlassUI.buildSettingsPage(this);
    }
}
