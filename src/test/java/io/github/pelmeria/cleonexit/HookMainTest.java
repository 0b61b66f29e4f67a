package io.github.pelmeria.cleonexit;

import static io.github.pelmeria.cleonexit.HookHostExample.delayLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.provider.Settings;

import com.android.server.am.ProcessSceneCleaner;

import io.github.libxposed.api.XposedModule;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import miui.process.ProcessConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import xposedhost.FrameworkHost;
import xposedhost.HookRegistry;
import xposedhost.SystemServer;

/** HookMain as the framework loads it into the stand-in system_server. */
@RunWith(RobolectricTestRunner.class)
public class HookMainTest {
    private static final String GAME = "com.example.game";
    private static final String READER = "com.example.reader";

    /**
     * Class loader returned by FrameworkHost.boot, replaced on every boot; hiddenTasks loads
     * HookMain through it, so the map it reads is the one the booted hooks fill.
     */
    private ClassLoader module;

    /**
     * The temp file is deleted only when the JVM exits. Launching the reader and then the game,
     * then bringing the reader back, leaves the game as the background app the tests swipe.
     */
    private void boot(String entry, String config) throws Throwable {
        File conf = File.createTempFile("config", ".prop");
        conf.deleteOnExit();
        Files.writeString(conf.toPath(), config);
        module = FrameworkHost.boot(entry, conf.getPath());
        SystemServer.launch(READER);
        SystemServer.launch(GAME);
        SystemServer.toFront(READER);
    }

    /**
     * Calls the host's swipe handler, so the module's hooks on handleSwipeKill run before the host
     * removes the cards and kills the process.
     */
    private static void swipe(String pkg) {
        new ProcessSceneCleaner().handleSwipeKill(new ProcessConfig(0, pkg, 0));
    }

    /**
     * hiddenTaskIds is static, hence get(null); its keys are task ids, which the tests look up
     * with containsKey.
     */
    private Map<?, ?> hiddenTasks() throws Exception {
        java.lang.reflect.Field f = module.loadClass("io.github.pelmeria.cleonexit.HookMain").getDeclaredField("hiddenTaskIds");
        f.setAccessible(true);
        return (Map<?, ?>) f.get(null);
    }

    @Test
    public void eachEntryLoadsTheHooks() throws Throwable {
        // Both entry points run in one test, each with a fresh boot. An empty event list after the
        // swipe shows the kill was held back under either entry.
        for (String entry : new String[] {FrameworkHost.CLASSIC, FrameworkHost.MODERN}) {
            boot(entry, "master_enabled=1\ndelay=5\n");
            assertTrue(entry, HookRegistry.count() > 0);
            swipe(GAME);
            assertEquals(entry, Collections.emptyList(), SystemServer.events);
        }
    }

    @Test
    public void cleanKillIsDelayedThenReplayedAndTheCardHiddenThenDeleted() throws Throwable {
        boot(FrameworkHost.CLASSIC, "master_enabled=1\ndelay=5\ndelete_card=1\n");
        // The task id is captured before the swipe, since the delayed removal later takes the task
        // away.
        int task = SystemServer.taskIdsOf(GAME).get(0);
        swipe(GAME);
        assertEquals(Collections.emptyList(), SystemServer.events);
        assertTrue(SystemServer.isRunning(GAME));
        assertTrue(hiddenTasks().containsKey(task));

        // Six seconds of looper time passes the configured delay=5. The card must go before the
        // kill, and the kill must use the forceStopPackage reason.
        delayLooper(module).idleFor(Duration.ofSeconds(6));
        assertEquals(Arrays.asList("removeTask " + task + " " + GAME, "kill " + GAME + " (forceStopPackage)"),
                SystemServer.events);
        assertFalse(SystemServer.isRunning(GAME));
        assertTrue(hiddenTasks().isEmpty());
    }

    @Test
    public void withoutDeleteCardTheCardStaysUntilTheDelayEnds() throws Throwable {
        boot(FrameworkHost.CLASSIC, "master_enabled=1\ndelay=5\ndelete_card=0\n");
        int task = SystemServer.taskIdsOf(GAME).get(0);
        swipe(GAME);
        // With delete_card=0 no card is hidden at swipe time; the card is removed only when the
        // delay ends.
        assertTrue(hiddenTasks().isEmpty());
        assertEquals(Collections.emptyList(), SystemServer.events);
        delayLooper(module).idleFor(Duration.ofSeconds(6));
        assertTrue(SystemServer.events.contains("removeTask " + task + " " + GAME));
    }

    @Test
    public void theForegroundAppIsProtected() throws Throwable {
        // The reader is in front after boot, so its swipe must leave it running even after the
        // delay has passed.
        boot(FrameworkHost.CLASSIC, "master_enabled=1\ndelay=5\n");
        swipe(READER);
        delayLooper(module).idleFor(Duration.ofSeconds(6));
        assertTrue(SystemServer.isRunning(READER));
        // Only kill events are ruled out; other events may still appear.
        for (String e : SystemServer.events) assertFalse(e, e.startsWith("kill"));
    }

    @Test
    public void pendingKillIsCancelledWhenTheAppComesBack() throws Throwable {
        boot(FrameworkHost.CLASSIC, "master_enabled=1\ndelay=5\n");
        swipe(GAME);
        Thread.sleep(2100); // past the 2 s grace after arming, which is wall-clock time
        // Bringing the game back before the 5 s delay ends must cancel both the card removal and
        // the kill.
        SystemServer.toFront(GAME);
        delayLooper(module).idleFor(Duration.ofSeconds(6));
        assertTrue(SystemServer.isRunning(GAME));
        assertEquals(Collections.emptyList(), SystemServer.events);
    }

    @Test
    public void logsOnlyWhenEnabled() throws Throwable {
        for (int enabled = 0; enabled <= 1; enabled++) {
            boot(FrameworkHost.CLASSIC, "master_enabled=1\ndelay=5\nlog_enabled=" + enabled + "\n");
            // Cleared after boot, so only logs from the swipe under the CleanOnExit tag are
            // counted.
            ShadowLog.clear();
            swipe(GAME);
            List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("CleanOnExit");
            assertEquals("log_enabled=" + enabled, enabled == 1, !logs.isEmpty());
        }
    }

    @Test
    public void aCardLockedDuringAOneKeyCleanIsKeptAtExpiry() throws Throwable {
        boot(FrameworkHost.CLASSIC, "master_enabled=1\ndelay=5\ndelete_card=1\n");
        int task = SystemServer.taskIdsOf(GAME).get(0);
        // A one-key clean carries no package, yet it still hides the game's card.
        new ProcessSceneCleaner().handleKillAll(new ProcessConfig(0, null, 0));
        assertTrue(hiddenTasks().containsKey(task));
        // Writes a lock list naming the game into Settings.System after the card was hidden. At
        // expiry neither the removal nor the kill may run, and the hidden entry must still be
        // cleared.
        Settings.System.putString(RuntimeEnvironment.getApplication().getContentResolver(), "locked_apps",
                "{\"v\":3,\"apps\":[{\"u\":0,\"pkgs\":[\"" + GAME + "\"]}]}");
        Thread.sleep(1600); // past LockUser's 1.5 s cache of the lock list, which is wall-clock time
        delayLooper(module).idleFor(Duration.ofSeconds(6));
        assertEquals(Collections.emptyList(), SystemServer.events);
        assertTrue(hiddenTasks().isEmpty());
    }

    @Test
    public void anAppSparedJustBeforeAOneKeyCleanKeepsItsCard() throws Throwable {
        boot(FrameworkHost.CLASSIC, "master_enabled=1\ndelay=5\ndelete_card=1\n");
        int task = SystemServer.taskIdsOf(GAME).get(0);
        // Swiping while the game is in front spares it; the reader then returns to the front
        // before the one-key clean.
        SystemServer.toFront(GAME);
        swipe(GAME); // in the foreground, so spared and protected
        SystemServer.toFront(READER);
        Thread.sleep(900); // past the 800 ms task-list cache, within the 3 s a fresh protection survives
        new ProcessSceneCleaner().handleKillAll(new ProcessConfig(0, null, 0));
        assertFalse(hiddenTasks().containsKey(task));
    }

    interface Sized {
        int size();
    }

    static class Base {
        public int size() {
            return 1;
        }
    }

    static class Sub extends Base implements Sized {
    }

    /** The bridge the modern entry hooks through hooks the body that runs, and only an exact overload. */
    @Test
    public void bridgeHooksTheBodyThatRunsAndOnlyAnExactOverload() throws Throwable {
        List<Method> hooked = new ArrayList<>();
        // The anonymous module records every Method handed to hook before delegating, so the test
        // can see which declaring class was chosen.
        Api102HookBridge.initialize(new XposedModule() {
            @Override
            public HookBuilder hook(Method origin) {
                hooked.add(origin);
                return super.hook(origin);
            }
        });
        Api102HookBridge.MethodHook noop = new Api102HookBridge.MethodHook() {
        };
        // Sub declares no size of its own, so the body that runs is Base.size; the hook must land
        // on Base's method.
        Api102HookBridge.hookMethod(Sub.class, "size", noop);
        assertEquals(Base.class, hooked.get(0).getDeclaringClass());

        // Resolved from the runtime argument "x", which matches add(Object).
        Api102HookBridge.callMethod(new ArrayList<>(), "add", "x"); // resolves add(Object)
        try {
            // ArrayList has no add(String), so an exact lookup must throw; the failure message
            // reports what was hooked instead.
            Api102HookBridge.hookMethod(ArrayList.class, "add", String.class, noop);
            fail("hooked " + hooked.get(1));
        } catch (NoSuchMethodException expected) {
        }
    }
}
