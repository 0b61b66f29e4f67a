/*
 * Tests SysPackageStore with FakeShell and inline runners. A refresh runs four root commands and
 * returns a tagged package list, then reuses it until forced. A refresh that fails returns a
 * message and is queried again on the next call. The static parsing and shell-quoting helpers are
 * checked directly.
 */
package io.github.pelmeria.cleonexit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import io.github.pelmeria.cleonexit.MainActivityTest.FakeShell;

import java.util.Collections;

import org.junit.Test;

public class SysPackageStoreTest {
    private static SysPackageStore store(SysPackageStore.Runner runner) {
        return new SysPackageStore(runner, "/data/system/cleonexit", "io.github.pelmeria.cleonexit");
    }

    @Test
    public void publishesTheTaggedListAndReusesIt() {
        FakeShell shell = new FakeShell();
        SysPackageStore s = store(shell);
        SysPackageStore.Result r = s.refreshPackages(false);
        assertTrue(r.message, r.success);
        // One "package number" line per package, sorted. Here the system packages get 0, and the
        // game and the reader, both from the third-party list, get 2.
        assertEquals("android 0\ncom.example.game 2\ncom.example.reader 2\nio.github.pelmeria.cleonexit 0\n", r.content);
        // The fourth command publishes by moving a temp file over sys_pkgs.txt.
        assertTrue(shell.commands.get(3).contains("mv -f \"$tmp\" '/data/system/cleonexit/sys_pkgs.txt'"));
        // The second call returns the same result with no new commands, so the count stays at 4; a
        // forced refresh reruns all four, giving 8.
        assertEquals(r, s.refreshPackages(false));
        assertEquals(4, shell.commands.size());
        s.refreshPackages(true);
        assertEquals(8, shell.commands.size());
    }

    @Test
    public void failuresAreReportedAndQueriedAgain() {
        FakeShell shell = new FakeShell();
        shell.root = false;
        SysPackageStore s = store(shell);
        SysPackageStore.Result r = s.refreshPackages(false);
        assertFalse(r.success);
        // The message names the first query that failed.
        assertEquals("包查询失败: pm list packages -s --user 0", r.message);
        shell.root = true;
        // The failure was not cached, so once root works the query runs again and succeeds.
        assertTrue(s.refreshPackages(false).success);

        // Succeeds without echoing __COE_PUBLISHED__, so publishing counts as unconfirmed and the
        // old list is kept.
        SysPackageStore.Runner unconfirmed = (c, t) -> c.contains("__COE_PUBLISHED__")
                ? new RootCommand.Result("", "", 0, false) : shell.execute(c, t);
        assertEquals("清单发布失败，保留旧清单", store(unconfirmed).refreshPackages(false).message);
        // The output lacks the __COE_QUERY_COMPLETE__ line, so the first query is reported as
        // failed even though it exited 0.
        SysPackageStore.Runner cutShort = (c, t) -> new RootCommand.Result("package:android\n", "", 0, false);
        assertEquals("包查询失败: pm list packages -s --user 0", store(cutShort).refreshPackages(false).message);
    }

    @Test
    public void parsingRules() {
        try {
            // The app's package appears in no list, so building is refused.
            SysPackageStore.buildPackageList("package:android", "package:com.example.game", "", "io.github.pelmeria.cleonexit");
            throw new AssertionError("the app's own package is missing");
        } catch (IllegalArgumentException expected) {
            assertEquals("包清单不完整（缺少当前应用）", expected.getMessage());
        }
        // a.b is in the first list and the launcher output and gets 1; c.d is in the first and
        // second lists and gets 2. With a null own package, no presence check fails.
        assertEquals("a.b 1\nc.d 2\n", SysPackageStore.buildPackageList("package:a.b\npackage:c.d", "package:c.d",
                "a.b/.Main", null));
        // A leading space, or a space inside a name (553), makes the line invalid.
        assertRejects(() -> SysPackageStore.parsePackageList(" package:a.b"));
        assertRejects(() -> SysPackageStore.parsePackageList("package:a b"));
        assertEquals(Collections.emptySet(), SysPackageStore.parseLauncherActivities("No activities found"));
        // Only tokens holding a slash count, and the package is the part before the slash;
        // "foo.com.y" has none and is skipped.
        assertEquals(Collections.singleton("com.x"), SysPackageStore.parseLauncherActivities("priority=0 com.x/.Main\nfoo.com.y"));
        assertRejects(() -> SysPackageStore.parseLauncherActivities("Error: unknown command"));
        // Closes the quote, writes an escaped quote, and reopens: it's becomes 'it'\''s'.
        assertEquals("'it'\\''s'", SysPackageStore.shellQuote("it's"));
    }

    private static void assertRejects(Runnable r) {
        try {
            r.run();
            throw new AssertionError("accepted");
        } catch (IllegalArgumentException expected) {
        }
    }
}
