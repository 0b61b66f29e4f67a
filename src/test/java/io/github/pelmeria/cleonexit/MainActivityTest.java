/*
 * Tests MainActivity under Robolectric. Before each test the static shell and packageStore are
 * swapped for fakes, and after it the real ones are restored, so no test leaks into the next.
 * Tests find views in the decor view and click them. After letting background work settle, they
 * check config.prop in the files dir, the root commands FakeShell recorded, the status text and
 * the bold style of the selected chip.
 */
package io.github.pelmeria.cleonexit;

import static io.github.pelmeria.cleonexit.AppExample.status;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** The Activity and the UI GlassUI builds for it, with root commands answered by FakeShell. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Captured when the instance is built, before start replaces the statics, so restore can put
     * the real objects back.
     */
    private final SysPackageStore.Runner realShell = MainActivity.shell;
    private final SysPackageStore realStore = MainActivity.packageStore;
    private final FakeShell shell = new FakeShell();
    private MainActivity a;

    @Before
    public void start() throws Exception {
        MainActivity.shell = shell;
        MainActivity.packageStore = new SysPackageStore(shell, "/data/system/cleonexit", "io.github.pelmeria.cleonexit");
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Lets the work started during setup finish before any test reads the screen.
        settle();
    }

    @After
    public void restore() {
        MainActivity.shell = realShell;
        MainActivity.packageStore = realStore;
    }

    /** Runs the probe thread, GlassUI's write thread and the main looper until all are done. */
    private static void settle() throws Exception {
        // Three passes give each stage time to run work that another stage posted to it.
        for (int i = 0; i < 3; i++) {
            MainActivity.IO.submit(() -> { }).get();
            Handler write = ReflectionHelpers.getStaticField(GlassUI.class, "sWriteHandler");
            // sWriteHandler can be null before GlassUI has written anything, hence the check.
            if (write != null) shadowOf(write.getLooper()).idle();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private String config() throws Exception {
        return new String(Files.readAllBytes(new File(a.getFilesDir(), "config.prop").toPath()), StandardCharsets.UTF_8);
    }

    private <T extends View> List<T> shown(Class<T> type, Predicate<T> match) {
        return AppExample.shown(a.getWindow().getDecorView(), type, match);
    }

    private TextView text(String s) {
        // Matches the whole text exactly; get(0) throws if no such view is shown.
        return shown(TextView.class, t -> s.contentEquals(t.getText())).get(0);
    }

    private TextView chip(String field) {
        return ReflectionHelpers.getField(a, field);
    }

    private boolean bold(String chip) {
        // The selected chip is the one drawn bold.
        return chip(chip).getTypeface().getStyle() == Typeface.BOLD;
    }

    @Test
    public void mainPageShowsStatusFromTheMarker() throws Exception {
        // With no hook_active marker, the Hook line reports not effective. Root counts as granted
        // because FakeShell answers id -u with 0, and the master switch defaults to on.
        assertEquals("Hook：未生效（未检测到本次开机的标记）\nRoot：已授权\n总开关：开", status(a).toString());
        // As HookMain writes it: the time, a space, the number of hooks installed.
        Files.writeString(new File(a.getCacheDir(), "hook_active").toPath(), System.currentTimeMillis() + " 12");
        // Two seconds of main-looper time let the status text pick up the new marker file.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(status(a).toString(), status(a).toString().startsWith("Hook：已生效（12 个）"));
    }

    @Test
    public void masterAndLogSwitchesWriteTheConfig() throws Exception {
        // The large GlassSwitch is the master switch; the click turns it off, and the change is
        // saved only by the save button.
        shown(GlassUI.GlassSwitch.class, s -> s.large).get(0).performClick();
        text("保存配置").performClick();
        settle();
        assertTrue(config().contains("master_enabled=0\n"));
        // The same value must also reach Log.CFG_SYS through a root command.
        assertTrue(shell.commands.stream().anyMatch(c -> c.contains(Log.CFG_SYS) && c.contains("master_enabled=0")));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(status(a).toString().endsWith("总开关：关"));

        ((Switch) ReflectionHelpers.getField(a, "swLogLive")).performClick();
        settle();
        assertTrue(config().contains("log_enabled=1\n"));
    }

    @Test
    public void failedRootWriteChangesNothingAndRollsTheMasterSwitchBack() throws Exception {
        // With root refused, every command fails with exit code 1.
        shell.root = false;
        GlassUI.GlassSwitch master = shown(GlassUI.GlassSwitch.class, s -> s.large).get(0);
        master.performClick();
        text("保存配置").performClick();
        settle();
        // The local config must not be written when the root write failed, and both the switch and
        // MasterSwitchUI must still read as on.
        assertFalse(new File(a.getFilesDir(), "config.prop").exists());
        assertTrue(master.isChecked());
        assertTrue(MasterSwitchUI.isEnabled(a));
    }

    @Test
    public void delayAndModeChipsRestyleAndSave() throws Exception {
        // The 10 s delay chip is the default selection.
        assertTrue(bold("btnDelay10"));
        chip("btnDelay30").performClick();
        chip("btnMode1").performClick();
        assertTrue(bold("btnDelay30"));
        assertFalse(bold("btnDelay10"));
        assertTrue(bold("btnMode1"));
        assertFalse(bold("btnMode2"));
        text("保存配置").performClick();
        settle();
        assertTrue(config().contains("delay=30\n"));
        assertTrue(config().contains("watch_mode=1\n"));
    }

    @Test
    public void deleteCardSwitchWritesTheConfig() throws Exception {
        Switch sw = ReflectionHelpers.getField(a, "swDeleteCard");
        assertTrue(sw.isChecked());
        sw.performClick();
        settle();
        assertTrue(config().contains("delete_card=0\n"));
    }

    @Test
    public void settingsPageOpensAndBackReturns() throws Exception {
        a.openSettingsPage();
        settle();
        assertTrue(ReflectionHelpers.<Boolean>getField(a, "inSettingsPage"));
        assertNotNull(text("特殊类应用"));
        a.onBackPressed();
        settle();
        assertFalse(ReflectionHelpers.<Boolean>getField(a, "inSettingsPage"));
        assertNotNull(text("保存配置"));
    }

    @Test
    public void searchedWhitelistSelectionIsSaved() throws Exception {
        a.openSettingsPage();
        // Polls up to 200 times at 20 ms each, about 4 s, until a 刷新 view appears on the settings
        // page.
        for (int i = 0; i < 200 && shown(TextView.class, t -> "刷新".contentEquals(t.getText())).isEmpty(); i++) {
            Thread.sleep(20);
            settle();
        }
        ((View) text("白名单类").getParent()).performClick();
        // Typing "game" filters the rows, so the reader's row, found by its package tag, must
        // disappear.
        shown(EditText.class, e -> true).get(0).setText("game");
        settle();
        assertTrue(shown(View.class, v -> "com.example.reader".equals(v.getTag())).isEmpty());
        View row = shown(View.class, v -> "com.example.game".equals(v.getTag())).get(0);
        Switch sw = shown(Switch.class, s -> s.getParent() == row).get(0);
        assertTrue(sw.isEnabled());
        sw.performClick();
        a.onBackPressed();
        text("保存配置").performClick();
        settle();
        // The selection made under 白名单类 is saved under the immediate_kill_pkgs key.
        assertTrue(config().contains("immediate_kill_pkgs=com.example.game\n"));
    }

    /** Answers the root commands the app runs as a device would; refuses them all without root. */
    static final class FakeShell implements SysPackageStore.Runner {
        /**
         * Every command is recorded in order. execute is synchronized, so calls from different
         * threads are added one at a time.
         */
        final List<String> commands = new ArrayList<>();
        boolean root = true;

        @Override
        public synchronized RootCommand.Result execute(String command, long timeoutMillis) {
            commands.add(command);
            if (!root) return new RootCommand.Result("", "permission denied", 1, false);
            String out = "";
            if (command.equals("id -u")) out = "0";
            else if (command.startsWith("pm list packages -s")) out = "package:android\npackage:io.github.pelmeria.cleonexit";
            else if (command.startsWith("pm list packages -3")) out = "package:com.example.game\npackage:com.example.reader";
            else if (command.startsWith("cmd package query-activities")) out = "com.example.game/.Main\ncom.example.reader/.Main";
            else if (command.startsWith("cmd package query-receivers")) out = "com.example.game/.BootReceiver";
            else if (command.startsWith("ime list")) out = "com.example.ime/.Ime";
            // Repeats the completion marker only when the command asks for it.
            if (command.contains("__COE_QUERY_COMPLETE__")) out += "\n__COE_QUERY_COMPLETE__\n";
            // Echoes the publish marker alone, as confirmation that publishing succeeded.
            if (command.contains("__COE_PUBLISHED__")) out = "__COE_PUBLISHED__";
            return new RootCommand.Result(out, "", 0, false);
        }
    }
}
