package io.github.pelmeria.cleonexit;

import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;

import com.android.server.am.ProcessSceneCleaner;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import miui.process.ProcessConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import xposedhost.FrameworkHost;
import xposedhost.SystemServer;

/**
 * Starts the hook side on the stand-in host: loads the module through its classic entry, swipes
 * an app away from recents in a clean flow, and prints what HookMain decided and what the system
 * did after the delay. Run with: mvn -q test -Dtest=HookHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class HookHostExample {
    @Test
    public void swipeCleanIsDelayedThenReplayed() throws Throwable {
        File conf = File.createTempFile("config", ".prop");
        Files.writeString(conf.toPath(), "master_enabled=1\ndelay=5\ndelete_card=1\nlog_enabled=1\n");
        ClassLoader module = FrameworkHost.boot(FrameworkHost.CLASSIC, conf.getPath());
        SystemServer.launch("com.example.reader");
        SystemServer.launch("com.example.game");
        SystemServer.toFront("com.example.reader");

        new ProcessSceneCleaner().handleSwipeKill(new ProcessConfig(10002, "com.example.game", 0));
        System.out.println("right after the swipe: " + SystemServer.events);
        delayLooper(module).idleFor(java.time.Duration.ofSeconds(6));
        System.out.println("after 6 s: " + SystemServer.events
                + " game running=" + SystemServer.isRunning("com.example.game"));
    }

    /** The looper of the loaded module's delay handler, where its held kills and removals wait. */
    static ShadowLooper delayLooper(ClassLoader module) throws Exception {
        Field f = module.loadClass(HookMain.class.getName()).getDeclaredField("delayHandler");
        f.setAccessible(true);
        return shadowOf(((Handler) f.get(null)).getLooper());
    }
}
