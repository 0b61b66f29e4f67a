/*
 * Builds and drives the whole UI of an Activity that it reaches only through reflection: it reads
 * and writes the Activity's private fields by name and calls its methods by name and signature.
 * Per Activity it keeps a Pages record in a weak map, holding a main page and a settings page,
 * each built separately for the day (index 0) and night (index 1) theme inside one root
 * FrameLayout, with exactly one of those four containers visible at a time. build must run first
 * because it creates the root and calls setContentView; showMain and buildSettingsPage then switch
 * visibility and build pages lazily. Config writes go to one serial background HandlerThread with
 * an optional main-thread follow-up, and category detection runs on a daemon thread whose result
 * is posted back and versioned by a generation counter. A static sSyncing flag is raised around
 * programmatic setChecked calls so that switch listeners do not write config back.
 */
package io.github.pelmeria.cleonexit;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsetsController;
import android.view.animation.OvershootInterpolator;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * All members are static, and per-Activity state lives in PAGES, so no instance of this class is
 * needed.
 */
public final class GlassUI {

    private GlassUI() {}

    /* ---------- 反射访问宿主 Activity 的字段与方法 ---------- */

    private static Field field(Activity a, String name) {
        // Looks the field up only on the Activity's runtime class, because getDeclaredField does
        // not search superclasses. It makes the field accessible and returns null on any failure.
        // Every accessor below therefore turns a missing field into a silent no-op or a default
        // value. Field lookups are not cached, unlike METHODS.
        try { Field f = a.getClass().getDeclaredField(name); f.setAccessible(true); return f; }
        catch (Throwable t) { return null; }
    }

    /**
     * Does nothing when the field is absent or the value does not fit its type.
     */
    private static void setField(Activity a, String name, Object value) {
        try { Field f = field(a, name); if (f != null) f.set(a, value); } catch (Throwable ignored) {}
    }

    /**
     * Returns null both when the field is missing and when it holds null, so callers cannot tell
     * these cases apart.
     */
    private static Object getObj(Activity a, String name) {
        try { Field f = field(a, name); if (f != null) return f.get(a); } catch (Throwable ignored) {}
        return null;
    }

    /**
     * A missing field reads as false. For example, an Activity without nightNow is always treated
     * as day theme.
     */
    private static boolean bool(Activity a, String name) {
        try { Field f = field(a, name); return f != null && f.getBoolean(a); } catch (Throwable t) { return false; }
    }

    private static void setBool(Activity a, String name, boolean v) {
        try { Field f = field(a, name); if (f != null) f.setBoolean(a, v); } catch (Throwable ignored) {}
    }

    /**
     * Uses setInt, so the target field must be an int, or a type that an int can widen to.
     * Otherwise the call is ignored.
     */
    private static void setInt(Activity a, String name, int v) {
        try { Field f = field(a, name); if (f != null) f.setInt(a, v); } catch (Throwable ignored) {}
    }

    /**
     * Caches resolved methods under a name-plus-signature key such as
     * "setAppSelection(java.lang.String,boolean,boolean)". The key does not include the Activity
     * class. Lookups that fail are not stored, so a missing method is searched for again on every
     * call.
     */
    private static final Map<String, Method> METHODS = new java.util.concurrent.ConcurrentHashMap<>();

    private static Method methodOf(Activity a, String name, Class<?>[] sig) {
        // The key uses Class.getName, so primitive parameters appear as "int" or "boolean" and
        // reference types appear fully qualified.
        StringBuilder k = new StringBuilder(name).append('(');
        for (int i = 0; i < sig.length; i++) {
            if (i > 0) k.append(',');
            k.append(sig[i].getName());
        }
        k.append(')');
        String key = k.toString();
        Method m = METHODS.get(key);
        if (m != null) return m;
        try {
            Class<?> c = a.getClass();
            // Walks up from the runtime class, because getDeclaredMethod only sees methods
            // declared on that exact class. The first class that declares the method wins, so a
            // subclass's version takes precedence over an inherited one.
            while (c != null) {
                try { m = c.getDeclaredMethod(name, sig); break; }
                catch (NoSuchMethodException e) { c = c.getSuperclass(); }
            }
            // Only a found method is made accessible and cached. When the walk reaches past Object
            // without a match, m stays null.
            if (m != null) { m.setAccessible(true); METHODS.put(key, m); }
            return m;
        } catch (Throwable t) { return null; }
    }

    /**
     * Shorthand for calling a method that takes no parameters.
     */
    private static Object call(Activity a, String name) { return call(a, name, new Class<?>[0]); }

    /**
     * Returns null when the method is missing, when invoke throws (including exceptions raised by
     * the target itself), and when the method returns void or null. Callers that need a result
     * check its type with instanceof instead of relying on success.
     */
    private static Object call(Activity a, String name, Class<?>[] sig, Object... args) {
        try {
            Method m = methodOf(a, name, sig);
            if (m == null) return null;
            return m.invoke(a, args);
        } catch (Throwable t) { return null; }
    }

    /**
     * Created on first use and then reused, so all writes share one looper thread.
     */
    private static android.os.Handler sWriteHandler;

    /**
     * The single HandlerThread makes posted work run one item at a time, in the order it was
     * posted.
     */
    private static android.os.Handler writeHandler() {
        if (sWriteHandler == null) {
            android.os.HandlerThread ht = new android.os.HandlerThread("cleonexit-write");
            ht.start();
            sWriteHandler = new android.os.Handler(ht.getLooper());
        }
        return sWriteHandler;
    }

    /**
     * 在后台串行线程执行文件写入，再切回主线程回调。
     * 用 post 保序：写操作严格按提交顺序执行，避免乱序覆盖。
     */
    private static void runInBackground(final Runnable r) { runInBackground(r, null); }

    /**
     * Runs r on the write thread. Once r finishes, whether it returned or threw, after is posted
     * to the main looper, so follow-up UI work such as toasts happens on the UI thread and only
     * after the write. Example: toggling the delete switch queues writeDeleteCard, and its toast
     * appears only when that write has completed.
     */
    private static void runInBackground(final Runnable r, final Runnable after) {
        try {
            writeHandler().post(new Runnable() {
                @Override public void run() {
                    try { r.run(); } catch (Throwable t) { /* 后台写异常不可阻塞主线程 */ }
                    if (after != null) {
                        // A new Handler bound to the main looper is made for each follow-up. It
                        // does not depend on the calling thread.
                        new android.os.Handler(android.os.Looper.getMainLooper()).post(after);
                    }
                }
            });
        } catch (Throwable t) {
            // 再兜底：线程不可用时同步执行（宁可卡一下也不能不写）
            try { r.run(); } catch (Throwable ignored) {}
        }
    }

    /**
     * Static and shared by every page. Listeners on the delete, log and app switches return early
     * while it is true, so code that mirrors state into switches does not write config back or
     * show toasts.
     */
    static boolean sSyncing;   // 程序化 setChecked 反馈 toast 抑制标志
    /**
     * Read by the log switch listener when it decides whether to show its own toast.
     */
    static boolean sTitleToggle; // 标题双击关闭日志时抑制开关 toast

    private static void toast(Activity a, String msg) {
        call(a, "toast", new Class<?>[]{String.class}, msg);
    }

    /** 在页面底部显示约 1 秒的轻提示气泡。 */
    private static void toast1s(final Activity a, String msg) {
        // Needs the page root that ensureRoot creates; pages() never returns null, but root is
        // null until the first build. Each call adds a new bubble at the same bottom position,
        // 132dp above the bottom edge. It fades in over 110 ms, starts fading out 1000 ms after
        // being added, and is removed once the 150 ms fade ends.
        try {
            final Pages pages = pages(a);
            final FrameLayout root = (pages != null) ? pages.root : null;
            if (root == null) return;   // 首次构建前不显示气泡
            final TextView t = new TextView(a);
            t.setText(msg);
            t.setTextSize(13f);
            t.setTextColor(0xFFFFFFFF);
            int ph = dp(a, 15), pv = dp(a, 9);
            t.setPadding(ph, pv, ph, pv);
            // The corner radius is in pixels, because rounded() passes it straight to
            // setCornerRadius.
            t.setBackgroundDrawable(rounded(0xE6323440, dp(a, 10), 0)); // 深色半透明胶囊
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            lp.bottomMargin = dp(a, 132);
            root.addView(t, lp);
            t.setAlpha(0f);
            t.animate().alpha(1f).setDuration(110).start();
            new android.os.Handler(android.os.Looper.getMainLooper())
                    .postDelayed(new Runnable() {
                        @Override public void run() {
                            t.animate().alpha(0f).setDuration(150)
                             .withEndAction(new Runnable() {
                                 // Removal is wrapped because the root may already have lost this
                                 // child by the time the fade ends.
                                 @Override public void run() { try { root.removeView(t); } catch (Throwable ignore) {} }
                             }).start();
                        }
                    }, 1000);
        } catch (Throwable ignored) {}
    }

    /**
     * Display names indexed by category number. The order must match pg.cats: indices 0 to 2 come
     * from detectAppCategories, and index 3 is the list from detectLauncherApps that
     * startCategoryScan appends.
     */
    private static final String[] CATS = {"自启动类", "输入法类", "无障碍类", "白名单类"};
    /**
     * The category whose rows get a search box, use immediateKillSet instead of cardOnlySet, and
     * are not mirrored to other categories when toggled.
     */
    private static final int IMMEDIATE_CATEGORY = 3;

    /** 单个 Activity 的页面状态。 */
    private static final class Pages {
        /**
         * Every array below is indexed by theme: 0 for day, 1 for night. root holds the main-page
         * containers p1 and, once created, the settings containers p2.
         */
        FrameLayout root;
        final FrameLayout[] p1 = new FrameLayout[2];
        final FrameLayout[] p2 = new FrameLayout[2];
        /**
         * Content columns inside p1 and p2. showPage pads the visible one by the system bar
         * heights.
         */
        final LinearLayout[] p1main = new LinearLayout[2];
        final LinearLayout[] p2main = new LinearLayout[2];
        /**
         * Set after a page is built. For the main page the flag is also set when building throws,
         * so a broken build is not retried on every show.
         */
        final boolean[] p1Built = new boolean[2];
        final boolean[] p2Built = new boolean[2];
        /**
         * Page-local master switch state. It is read from MasterSwitchUI once per Pages and only
         * written out when the save button is pressed, so an unsaved toggle survives theme
         * switches.
         */
        boolean masterInit;
        boolean masterOn;

        /**
         * Views of the main page for each theme. applyFields copies the current theme's set into
         * the Activity's own fields.
         */
        final TextView[] tvStatus = new TextView[2];
        final LinearLayout[] statusBox = new LinearLayout[2];
        final TextView[][] btnDelay = new TextView[2][4];
        final TextView[][] btnMode = new TextView[2][2];
        final GlassSwitch[] swDelete = new GlassSwitch[2];
        final GlassSwitch[] swLog = new GlassSwitch[2];
        /**
         * Package-to-label cache. prewarmLabels fills it from the scan thread while labelOf reads
         * and writes it on the main thread.
         */
        final Map<String, String> labels = Collections.synchronizedMap(new HashMap<String, String>());
        /**
         * Null until the first successful scan. After that it holds four lists indexed by
         * category.
         */
        List<List<String>> cats;
        /**
         * catsBusy is true while a scan thread runs. catsRefreshQueued records a forced refresh
         * requested during that scan. catsTime is the uptime at which the last result was
         * accepted. catsGen increments with each accepted result.
         */
        boolean catsBusy;
        boolean catsRefreshQueued;
        long catsTime;
        int catsGen;
        final TextView[] refreshButtons = new TextView[2];
        /**
         * p2badge are the count badges, and p2apps the collapsible containers, per theme and
         * category.
         */
        final CountBadge[][] p2badge = new CountBadge[2][4];
        final LinearLayout[][] p2apps = new LinearLayout[2][4];
        /**
         * The catsGen value each theme/category list was last filled with. It starts at -1 so that
         * the first expand always fills, because catsGen starts at 0.
         */
        final int[][] p2gen = new int[2][4];
        /**
         * Per-package list of app switches, added to by registerLocalSwitch whenever fillRows
         * creates a row.
         */
        final Map<String, List<GlassSwitch>> switchesByPkg = Collections.synchronizedMap(new HashMap<String, List<GlassSwitch>>());
        /**
         * Used only by the immediate category. immediateQuery is shared by both themes, so the day
         * and night search boxes show the same text.
         */
        final EditText[] immediateSearch = new EditText[2];
        final LinearLayout[] immediateRows = new LinearLayout[2];
        String immediateQuery = "";

        /**
         * Mode hint and tag labels, log card views, theme button and master switch for each theme.
         */
        final TextView[] modeHints = new TextView[2];
        final TextView[] modeTag = new TextView[2];
        final LinearLayout[] logCard = new LinearLayout[2];
        final ScrollView[] logScroll = new ScrollView[2];
        final LinearLayout[] logBody = new LinearLayout[2];
        final TextView[] tvLog = new TextView[2];
        final ThemeButton[] theme = new ThemeButton[2];
        final GlassSwitch[] masterSw = new GlassSwitch[2];

        /**
         * Marks every theme/category list as never filled (generation -1).
         */
        Pages() {
            for (int t = 0; t < 2; t++)
                for (int c = 0; c < CATEGORY_COUNT; c++) p2gen[t][c] = -1;
        }
    }

    /**
     * Weak keys let a finished Activity's pages be collected once nothing else holds it. build
     * also removes every entry except the current Activity.
     */
    private static final Map<Activity, Pages> PAGES = new WeakHashMap<>();

    /**
     * Creates an empty Pages on first access, so this never returns null even before any view
     * exists.
     */
    private static Pages pages(Activity a) {
        Pages p = PAGES.get(a);
        if (p == null) { p = new Pages(); PAGES.put(a, p); }
        return p;
    }

    /** 总开关写入失败时回滚开关状态并提示。 */
    private static void applyMasterOnSave(Activity a, Pages pg, boolean ok) {
        // Does nothing on success. On failure it flips masterOn back, which restores the stored
        // value, because save only writes the master setting when the page state differs from it.
        // Example: stored off, user switched on, applyRemote returns false, so masterOn becomes
        // false again and the switch is unchecked. The switch's listener then finds masterOn
        // already equal and returns without a toast.
        if (ok) return;
        pg.masterOn = !pg.masterOn;
        sSyncing = true;
        try {
            // Only the current theme's switch is updated here. showPage re-applies masterOn to the
            // other theme's switch when that theme is shown.
            int t = themeIndex(bool(a, "nightNow"));
            if (pg.masterSw[t] != null) pg.masterSw[t].setChecked(pg.masterOn);
        } finally { sSyncing = false; }
        toast1s(a, "总开关写入失赔，已回滚");
    }

    // 昼/夜配色
    private static final int C_DAY_CARD = 0x99FFFFFF;
    private static final int C_NIGHT_CARD = 0x1FFFFFFF;
    private static final int C_DAY_CARD_BD = 0xD9FFFFFF;
    private static final int C_NIGHT_CARD_BD = 0x2EFFFFFF;
    private static final int C_DAY_TEXT = 0xFF1E2430;
    private static final int C_NIGHT_TEXT = 0xFFFFFFFF;
    private static final int C_DAY_TEXT2 = 0xFF5A6375;
    private static final int C_NIGHT_TEXT2 = 0x9EFFFFFF;
    private static final int C_DAY_HINT = 0xFF4A5365;
    private static final int C_NIGHT_HINT = 0xB8FFFFFF;
    private static final int C_DAY_ST = 0xFF333B4B;
    private static final int C_NIGHT_ST = 0xDBFFFFFF;
    /**
     * Switch track colors. GlassSwitch reads them once in its constructor, so a switch keeps the
     * palette it was created with.
     */
    private static final int C_SW_OFF_DAY = 0x5278829F;
    private static final int C_SW_OFF_NIGHT = 0x33FFFFFF;
    private static final int C_SW_ON_A_DAY = 0xFFB4C7F9;
    private static final int C_SW_ON_B_DAY = 0xFF8EA5EF;
    private static final int C_SW_ON_A_NIGHT = 0xFF6B82FF;
    private static final int C_SW_ON_B_NIGHT = 0xFF9B7CFF;
    /**
     * Segment (chip) colors used by chip() for the initial unselected look and by styleSeg for
     * both states.
     */
    private static final int C_SEG_OFF_DAY = 0x8CFFFFFF;
    private static final int C_SEG_OFF_NIGHT = 0x17FFFFFF;
    private static final int C_SEG_ON_A_DAY = 0xF5CDD5FF;
    private static final int C_SEG_ON_B_DAY = 0xE6B0C7FC;
    private static final int C_SEG_ON_TXT_DAY = 0xFF3550A8;
    private static final int C_SEG_ON_A_NIGHT = 0x6B7C8CFF;
    private static final int C_SEG_ON_B_NIGHT = 0x57A07CFF;
    private static final int C_SEG_OFF_BD_DAY = 0xCCFFFFFF;
    private static final int C_SEG_OFF_BD_NIGHT = 0x1FFFFFFF;
    private static final int C_SEG_ON_BD_DAY = 0xF2FFFFFF;
    private static final int C_SEG_ON_BD_NIGHT = 0x73AFB4FF;

    /**
     * Also serves as the night offset when switches are registered with the Activity: index
     * category + 4 for night, matching t * 4 + c in fillCategoryRows.
     */
    private static final int CATEGORY_COUNT = 4;

    /**
     * Last theme shown or built. The single-argument GlassSwitch constructor and the title
     * double-tap handler read it, so it must be set before those run.
     */
    static boolean sNight;   // 背景/文字随昼夜切换

    /**
     * Returns the night color when n is true, otherwise the day color.
     */
    private static int col(boolean n, int day, int night) {
        return n ? night : day;
    }

    /**
     * Entry point for the main page. It reads the theme and log flag from the Activity, drops
     * Pages of other Activities, creates the root, and loads master state once. It builds the main
     * page only for the current theme, shows it, and then asks the Activity to refresh its
     * segments and status. Those refreshes come last because showPage has just pointed the
     * Activity's view fields at this theme's views.
     */
    public static void build(final Activity act) {
        final boolean night = bool(act, "nightNow");
        final boolean logOn = MasterSwitchUI.logEnabled(act);
        try {
            // Keeps PAGES to the current Activity only. A recreated Activity therefore starts with
            // fresh Pages instead of sharing state with its predecessor.
            java.util.Iterator<Map.Entry<Activity, Pages>> it = PAGES.entrySet().iterator();
            while (it.hasNext()) if (it.next().getKey() != act) it.remove();
        } catch (Throwable ignored) {}
        setBool(act, "inSettingsPage", false);
        final Pages pg = pages(act);

        ensureRoot(act, pg);
        // masterOn is loaded only once, so rebuilding or switching theme does not discard an
        // unsaved master toggle.
        if (!pg.masterInit) {
            pg.masterOn = MasterSwitchUI.isEnabled(act);
            pg.masterInit = true;
        }

        // The other theme's main page is built later by showPage, the first time that theme is
        // shown.
        if (!pg.p1Built[themeIndex(night)]) {
            try { buildPage1(act, pg, themeIndex(night), night, logOn); pg.p1Built[themeIndex(night)] = true; }
            catch (Throwable t) {
                // 失败也标记为已建，避免反复重建
                pg.p1Built[themeIndex(night)] = true;
                android.util.Log.e("GlassUI", "buildPage1 failed: " + t);
            }
        }
        showPage(act, pg, night, false);

        // Both calls are dispatched by name and skipped silently if the Activity lacks them.
        call(act, "refreshSeg");
        call(act, "refreshStatus");
    }

    /**
     * Before any build there is no root, so this falls back to a full build. Afterwards it only
     * hides the settings page and shows the main page of the current theme, without rebuilding.
     */
    public static void showMain(Activity act) {
        Pages pg = pages(act);
        if (pg.root == null) { build(act); return; }
        setBool(act, "inSettingsPage", false);
        showPage(act, pg, bool(act, "nightNow"), false);
    }

    /**
     * Marks the Activity as being in settings and reloads card-only selections in the background.
     * When that load finishes, the Activity is asked on the main thread to sync all selection
     * switches. The settings page for the current theme is built once and shown, and a category
     * scan starts unless a result younger than CATS_TTL is cached.
     */
    public static void buildSettingsPage(final Activity act) {
        final boolean night = bool(act, "nightNow");
        final Pages pg = pages(act);
        ensureRoot(act, pg);
        setBool(act, "inSettingsPage", true);
        // loadCardOnly 放后台，完成后回主线程同步开关
        runInBackground(
            new Runnable() { @Override public void run() {
                call(act, "loadCardOnly");
            }},
            new Runnable() { @Override public void run() {
                call(act, "syncAllSelectionSwitches");
            }});
        // Creates this theme's settings container on first use. The other theme's container is
        // created only when settings is opened in that theme.
        ensureP2(act, pg, themeIndex(night), night);
        if (!pg.p2Built[themeIndex(night)]) {
            buildSettings(themeIndex(night), night, act, pg);
        }
        showPage(act, pg, night, true);
        // Non-forced, so a result younger than five minutes is reused and no new thread starts.
        startCategoryScan(act, pg);
    }

    /**
     * Runs once per Pages and builds the two main-page containers, each an aurora background plus
     * a content column, both hidden. setContentView is called only here, so later calls for the
     * same Activity leave the content view alone.
     */
    private static void ensureRoot(Activity act, Pages pg) {
        if (pg.root != null) return;
        pg.root = new FrameLayout(act);
        for (int t = 0; t < 2; t++) {
            // 一级页：极光背景 + 内容列
            final FrameLayout page = new FrameLayout(act);
            // t == 1 gives the night background.
            page.addView(new AuroraView(act, t == 1),
                    new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            final LinearLayout p1main = new LinearLayout(act);
            p1main.setOrientation(LinearLayout.VERTICAL);
            page.addView(p1main, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            page.setVisibility(View.GONE);
            pg.root.addView(page, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            pg.p1[t] = page; pg.p1main[t] = p1main;
        }
        act.setContentView(pg.root);
    }

    /**
     * Creates the settings container for theme t with a background matching night. Callers pass
     * themeIndex(night) together with the same night value.
     */
    private static void ensureP2(Activity act, Pages pg, int t, boolean night) {
        if (pg.p2[t] != null) return;
        FrameLayout page = new FrameLayout(act);
        page.addView(new AuroraView(act, night),
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        LinearLayout sm = new LinearLayout(act);
        sm.setOrientation(LinearLayout.VERTICAL);
        page.addView(sm, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        page.setVisibility(View.GONE);
        pg.root.addView(page, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        pg.p2[t] = page; pg.p2main[t] = sm;
    }

    /**
     * Makes exactly one of the four containers visible. Example: settings = true and night = true
     * leaves only p2[1] shown. It also builds the main page for this theme if it is missing,
     * rebinds the Activity's view fields, mirrors stored switch values into the switches, restyles
     * the system bars and pads the visible column.
     */
    private static void showPage(Activity act, Pages pg, boolean night, boolean settings) {
        int t = themeIndex(night);
        // Runs when a theme is shown for the first time, for example right after the theme is
        // changed.
        if (!pg.p1Built[t]) {
            try {
                buildPage1(act, pg, t, night, MasterSwitchUI.logEnabled(act));
                pg.p1Built[t] = true;
            } catch (Throwable thr) {
                pg.p1Built[t] = true;
                android.util.Log.e("GlassUI", "buildPage1(t) failed: " + thr);
            }
        }
        sNight = night;
        for (int i = 0; i < 2; i++) {
            if (pg.p1[i] != null) pg.p1[i].setVisibility(!settings && i == t ? View.VISIBLE : View.GONE);
            if (pg.p2[i] != null) pg.p2[i].setVisibility(settings && i == t ? View.VISIBLE : View.GONE);
        }
        // Rebinding comes first, so anything the Activity writes from here on lands in the visible
        // theme's views.
        applyFields(act, pg, t);
        setField(act, "lastStatusText", ""); setField(act, "lastLogText", "");
        // The flag keeps the delete and log listeners from writing config or showing toasts. The
        // master listener is held off instead by its own equality check.
        sSyncing = true;
        try {
            if (pg.swDelete[t] != null) pg.swDelete[t].setChecked(bool(act, "deleteCard"));
            if (pg.swLog[t] != null) pg.swLog[t].setChecked(bool(act, "logLive"));
            if (pg.masterSw[t] != null) pg.masterSw[t].setChecked(pg.masterOn);
        } finally { sSyncing = false; }
        // Updates the hint and tag labels in both themes, not only the visible one.
        syncModeHints(act, bool(act, "deleteCard"));
        syncModeTag(act, bool(act, "deleteCard"));
        applySystemBars(act, night);
        // Content is drawn under transparent system bars (see applySystemBars), so the column is
        // padded by the bars' heights. When a height cannot be found, 0 is used.
        int top = sysBarHeight(act, "status_bar_height"), bot = sysBarHeight(act, "navigation_bar_height");
        LinearLayout sm = settings ? pg.p2main[t] : pg.p1main[t];
        // Only the visible column's padding is changed.
        if (sm != null) sm.setPadding(0, top, 0, bot);
    }

    /** 透明系统栏，内容延伸到栏下；日间用深色栏图标。 */
    private static void applySystemBars(Activity act, boolean night) {
        // Removes the bar colors and lets content extend under the bars. The light-bar appearance
        // is turned on for day and off for night, through WindowInsetsController on API 30 and
        // later and through the legacy visibility flags before that. Any failure leaves the bars
        // unchanged.
        try {
            Window w = act.getWindow();
            w.setStatusBarColor(0);
            w.setNavigationBarColor(0);
            if (Build.VERSION.SDK_INT >= 30) {
                w.setDecorFitsSystemWindows(false);
                WindowInsetsController c = w.getInsetsController();
                // 24 = 浅色状态栏 | 浅色导航栏
                if (c != null) c.setSystemBarsAppearance(night ? 0 : 24, 24);
            } else {
                // 1792 = 布局延伸到系统栏；10000 = 1792 | 浅色状态栏 | 浅色导航栏
                w.getDecorView().setSystemUiVisibility(night ? 1792 : 10000);
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Looks up a framework dimension resource by name and returns its size in pixels, or 0 when
     * the resource is missing.
     */
    private static int sysBarHeight(Activity act, String name) {
        try {
            int id = act.getResources().getIdentifier(name, "dimen", "android");
            if (id > 0) return act.getResources().getDimensionPixelSize(id);
        } catch (Throwable ignored) {}
        return 0;
    }

    /**
     * Points the Activity's own view fields at theme t's views, so the Activity's methods
     * (refreshSeg, refreshStatus, log updates) act on the visible page. Fields the Activity does
     * not declare are skipped silently. logCardHolder receives the whole log card, while
     * logCardRef receives its inner body.
     */
    private static void applyFields(Activity act, Pages pg, int t) {
        setField(act, "tvStatus", pg.tvStatus[t]);
        setField(act, "statusBox", pg.statusBox[t]);
        setField(act, "btnDelay5", pg.btnDelay[t][0]); setField(act, "btnDelay10", pg.btnDelay[t][1]);
        setField(act, "btnDelay15", pg.btnDelay[t][2]); setField(act, "btnDelay30", pg.btnDelay[t][3]);
        setField(act, "btnMode1", pg.btnMode[t][0]); setField(act, "btnMode2", pg.btnMode[t][1]);
        setField(act, "swDeleteCard", pg.swDelete[t]); setField(act, "swLogLive", pg.swLog[t]);
        setField(act, "logScroll", pg.logScroll[t]); setField(act, "logBody", pg.logBody[t]); setField(act, "tvLog", pg.tvLog[t]);
        setField(act, "logCardHolder", pg.logCard[t]); setField(act, "logCardRef", pg.logBody[t]);
        setField(act, "btnTheme", pg.theme[t]);
    }

    // 索引 0=日间，1=夜间（与 nightNow 字段一致：日间 false / 夜间 true）
    private static int themeIndex(boolean night) { return night ? 1 : 0; }

    /**
     * Clears and rebuilds theme t's main column: a weighted scroll area with the title, status,
     * delay, mode and log cards, followed by a footer that stays fixed. Each view the Activity or
     * later syncing needs is stored in pg under index t. Controls on this page change Activity
     * fields or page state at once. Only the delete and log switches write config immediately;
     * everything else is persisted by the save button.
     */
    private static void buildPage1(final Activity act, final Pages pg, int t, boolean night, boolean logOn) {
        sNight = night;
        boolean deleteOn = bool(act, "deleteCard");
        setBool(act, "logLive", logOn);
        LinearLayout col = pg.p1main[t];

        // Clearing first keeps a rebuild from stacking a second copy of the page.
        col.removeAllViews();
        ScrollView scroll = new ScrollView(act);
        scroll.setVerticalScrollBarEnabled(false);
        scroll.setFillViewport(true);
        // Height 0 with weight 1 gives the scroll area all space left after the footer, which
        // keeps the footer below it and outside the scroll.
        col.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        LinearLayout root = new LinearLayout(act);
        root.setOrientation(LinearLayout.VERTICAL);
        int pad = dp(act, 18);
        root.setPadding(pad, dp(act, 24), pad, dp(act, 18));
        scroll.addView(root, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // ---- 标题区：标题行 + 副标题 ----
        LinearLayout titleRow = new LinearLayout(act);
        titleRow.setOrientation(LinearLayout.VERTICAL);
        root.addView(titleRow, lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, 0, dp(act, 6)));

        // 标题行：标题 + 角标 + 主题按钮
        LinearLayout tb = new LinearLayout(act);
        tb.setOrientation(LinearLayout.HORIZONTAL);
        tb.setGravity(Gravity.CENTER_VERTICAL);
        titleRow.addView(tb, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        TextView title = txt(act, "卡片守护", 27, col(night, C_DAY_TEXT, C_NIGHT_TEXT), true);
        // Counts taps that come within 600 ms of the previous one and acts on the second. Example:
        // taps at 1000 ms and 1400 ms give count 2 and toggle. A tap at 2100 ms resets the count
        // to 1, because 700 > 600. The counters are static, so taps on either theme's title count
        // together.
        title.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // 标题双击：切换日志区显示；隐藏时同时关闭日志记录
                long now = android.os.SystemClock.uptimeMillis();
                if (now - sLastTitleTap <= 600L) sTitleTapCount++;
                else sTitleTapCount = 1;
                sLastTitleTap = now;
                if (sTitleTapCount < 2) return;
                sTitleTapCount = 0;
                call(act, "toggleLogBody");
                // 日志卡片可见性与 logBodyVisible 同步
                syncLogVisible(act);
                boolean nowVisible = bool(act, "logBodyVisible");
                final Pages pg2 = pages(act);
                // The theme index comes from sNight instead of the captured t, so the action hits
                // whichever theme is current.
                int t2 = themeIndex(sNight);
                if (!nowVisible) {
                    // While this flag is set, setChecked(false) still reaches the log switch
                    // listener, which writes the config, but that listener skips its own toast and
                    // the message below is shown instead.
                    sTitleToggle = true;
                    try {
                        // 有日志开关时走开关（由其监听器写配置），否则直接写配置
                        if (pg2.swLog[t2] != null) pg2.swLog[t2].setChecked(false);
                        else { call(act, "writeLogEnabled", new Class<?>[]{boolean.class}, false); setBool(act, "logLive", false); }
                    } finally { sTitleToggle = false; }
                    toast1s(act, "日志区已隐藏，日志记录已关闭");
                } else toast1s(act, "日志区已显示");
            }
        });
        tb.addView(title, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // 角标：前景字色 alpha 140
        TextView tag = txt(act, "NovaDev", 15, alpha(col(night, C_DAY_TEXT, C_NIGHT_TEXT), 140), false);
        LinearLayout.LayoutParams tagLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        tagLp.leftMargin = dp(act, 9);
        tb.addView(tag, tagLp);
        // 主题切换
        ThemeButton tbtn = new ThemeButton(act, night);
        tbtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { call(act, "cycleTheme"); }
        });
        View sp = new View(act);
        tb.addView(sp, new LinearLayout.LayoutParams(0, 0, 1));
        tb.addView(tbtn, new LinearLayout.LayoutParams(dp(act, 36), dp(act, 36)));
        TextView sub = txt(act, "延迟杀后台 · 误滑可挽救 · 延迟期保持原状态", 12.5f, alpha(col(night, C_DAY_TEXT, C_NIGHT_TEXT), 173), false);
        LinearLayout.LayoutParams subLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        subLp.topMargin = dp(act, 8);
        titleRow.addView(sub, subLp);

        // 状态卡
        LinearLayout statusCard = card(act, night, 22);
        root.addView(statusCard, cardLp(act));
        LinearLayout stRow = new LinearLayout(act);
        stRow.setOrientation(LinearLayout.HORIZONTAL);
        stRow.setGravity(Gravity.CENTER_VERTICAL);
        statusCard.addView(stRow, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        TextView statusTitle = txt(act, "运行状态", 16.5f, col(night, C_DAY_TEXT, C_NIGHT_TEXT), true);
        stRow.addView(statusTitle, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // 总开关只改页面状态，点“保存配置”时才写入
        GlassSwitch master = new GlassSwitch(act);
        // Selects the larger 48x27 dp size in GlassSwitch.onMeasure. It has to be set before the
        // switch is measured.
        master.large = true;
        master.setChecked(pg.masterOn);
        master.setOnCheckedChangeListener(new android.widget.CompoundButton.OnCheckedChangeListener() {
            @Override public void onCheckedChanged(android.widget.CompoundButton b, boolean c) {
                // Returns early when the state already matches. Programmatic setChecked calls from
                // showPage and applyMasterOnSave therefore produce no toast.
                if (pg.masterOn == c) return;
                pg.masterOn = c;
                if (c) toast1s(act, "总开关：开 · 保存后生效");
                else toast1s(act, "总开关：关 · 保存后生效");
            }
        });
        pg.masterSw[t] = master;
        LinearLayout.LayoutParams mlp = new LinearLayout.LayoutParams(dp(act, 48), dp(act, 27));
        mlp.leftMargin = dp(act, 8);
        stRow.addView(master, mlp);
        TextView statusText = txt(act, "检测中…", 12.8f, col(night, C_DAY_ST, C_NIGHT_ST), false);
        statusText.setLineSpacing(dp(act, 3), 1f);
        LinearLayout.LayoutParams stLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        stLp.topMargin = dp(act, 12);
        statusCard.addView(statusText, stLp);
        // The whole status card is exposed as statusBox, separate from the status text.
        pg.tvStatus[t] = statusText; pg.statusBox[t] = statusCard;

        // 延迟档
        LinearLayout delayCard = card(act, night, 22);
        root.addView(delayCard, cardLp(act));
        delayCard.addView(txt(act, "延迟挡位", 16.5f, col(night, C_DAY_TEXT, C_NIGHT_TEXT), true),
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        LinearLayout segRow = new LinearLayout(act);
        segRow.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams sgLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        sgLp.topMargin = dp(act, 14);
        delayCard.addView(segRow, sgLp);
        // The chips start unselected. Their selected look comes from the Activity's refreshSeg,
        // which each click handler calls after changing the delay field.
        TextView b5 = chip(act, night, "5 秒"), b10 = chip(act, night, "10 秒"), b15 = chip(act, night, "15 秒"), b30 = chip(act, night, "30 秒");
        // Only the first chip has no left margin. Equal weights share the row's width among the
        // four.
        segRow.addView(b5, chipLp(act, 44, true));
        segRow.addView(b10, chipLp(act, 44, false));
        segRow.addView(b15, chipLp(act, 44, false));
        segRow.addView(b30, chipLp(act, 44, false));
        pg.btnDelay[t][0] = b5; pg.btnDelay[t][1] = b10; pg.btnDelay[t][2] = b15; pg.btnDelay[t][3] = b30;
        bindChip(b5, act, 5); bindChip(b10, act, 10); bindChip(b15, act, 15); bindChip(b30, act, 30);
        TextView hint = txt(act, "清卡后倒计时，结束才杀后台\n延迟结束未进入 → 正常杀后台\n延迟期内回到应用 → 保持原状态", 11.7f, col(night, C_DAY_HINT, C_NIGHT_HINT), false);
        hint.setLineSpacing(dp(act, 3), 1f);
        LinearLayout.LayoutParams hiLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        hiLp.topMargin = dp(act, 12);
        delayCard.addView(hint, hiLp);

        // 守护模式卡
        LinearLayout modeCard = card(act, night, 22);
        root.addView(modeCard, cardLp(act));
        LinearLayout mTitle = new LinearLayout(act); mTitle.setOrientation(LinearLayout.HORIZONTAL); mTitle.setGravity(Gravity.CENTER_VERTICAL);
        modeCard.addView(mTitle, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        mTitle.addView(txt(act, "守护模式", 16.5f, col(night, C_DAY_TEXT, C_NIGHT_TEXT), true),
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The tag shows the stored delete mode. syncModeTag rewrites it in both themes when the
        // switch changes.
        TextView modeTag = txt(act, modeTagText(bool(act, "deleteCard")), 12f,
                alpha(col(night, C_DAY_TEXT, C_NIGHT_TEXT), 158), false);
        LinearLayout.LayoutParams mtag = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mtag.leftMargin = dp(act, 8); mTitle.addView(modeTag, mtag);
        pg.modeTag[t] = modeTag;
        View msp = new View(act); mTitle.addView(msp, new LinearLayout.LayoutParams(0, 0, 1));
        GlassSwitch deleteSw = new GlassSwitch(act);
        deleteSw.setChecked(deleteOn);
        deleteSw.setOnCheckedChangeListener(new android.widget.CompoundButton.OnCheckedChangeListener() {
            @Override public void onCheckedChanged(android.widget.CompoundButton b, final boolean c) {
                // 程序化同步时忽略
                if (sSyncing) return;
                // 开关：立即更新 UI + mode 文案，把写文件放后台线程
                setBool(act, "deleteCard", c);
                syncModeTag(act, c);
                syncModeHints(act, c);
                final String okMsg = c ? "删卡片：已开启" : "删卡片：已关闭";
                runInBackground(
                    new Runnable() { @Override public void run() {
                        call(act, "writeDeleteCard", new Class<?>[]{boolean.class}, c);
                    }},
                    new Runnable() { @Override public void run() { toast1s(act, okMsg); }});
            }
        });
        mTitle.addView(deleteSw, new LinearLayout.LayoutParams(dp(act, 42), dp(act, 24)));
        pg.swDelete[t] = deleteSw;
        LinearLayout mSeg = new LinearLayout(act); mSeg.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams mslp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mslp.topMargin = dp(act, 14); modeCard.addView(mSeg, mslp);
        TextView mA = chip(act, night, "仅滑卡"), mB = chip(act, night, "所有清理");
        mSeg.addView(mA, chipLp(act, 46, true)); mSeg.addView(mB, chipLp(act, 46, false));
        pg.btnMode[t][0] = mA; pg.btnMode[t][1] = mB;
        // Only the Activity's watchMode field changes (1 for swipe only, 2 for all cleanups). It
        // is persisted by the save button, which is what the toast tells the user.
        mA.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            setInt(act, "watchMode", 1); call(act, "refreshSeg");
            if (pages(act).masterOn) toast1s(act, "仅滑卡 · 保存后生效");
            else toast1s(act, "模块已关闭 · 已选 仅滑卡");
        }});
        mB.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            setInt(act, "watchMode", 2); call(act, "refreshSeg");
            if (pages(act).masterOn) toast1s(act, "所有清理 · 保存后生效");
            else toast1s(act, "模块已关闭 · 已选 所有清理");
        }});
        TextView mhint = txt(act, modeHintText(bool(act, "deleteCard")), 11.7f, col(night, C_DAY_HINT, C_NIGHT_HINT), false);
        mhint.setLineSpacing(dp(act, 3), 1f);
        LinearLayout.LayoutParams mhlp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mhlp.topMargin = dp(act, 8); modeCard.addView(mhint, mhlp);
        pg.modeHints[t] = mhint;

        // 日志卡
        LinearLayout logCard = card(act, night, 22);
        root.addView(logCard, cardLp(act));
        LinearLayout lTitle = new LinearLayout(act); lTitle.setOrientation(LinearLayout.HORIZONTAL); lTitle.setGravity(Gravity.CENTER_VERTICAL);
        logCard.addView(lTitle, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        lTitle.addView(txt(act, "日志", 16.5f, col(night, C_DAY_TEXT, C_NIGHT_TEXT), true),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        GlassSwitch logSw = new GlassSwitch(act);
        logSw.setChecked(logOn);  // 首绘即正确，无需后续回写
        logSw.setOnCheckedChangeListener(new android.widget.CompoundButton.OnCheckedChangeListener() {
            @Override public void onCheckedChanged(android.widget.CompoundButton b, final boolean c) {
                // 程序化同步时忽略
                if (sSyncing) return;
                // The Activity's live flag changes at once. The config write goes to the write
                // thread.
                setBool(act, "logLive", c);
                // 标题双击触发时不弹 toast（那边另有提示）
                final boolean showToast = !sTitleToggle;
                final String logMsg = c ? "日志：已开启" : "日志：已关闭";
                runInBackground(
                    new Runnable() { @Override public void run() {
                        call(act, "writeLogEnabled", new Class<?>[]{boolean.class}, c);
                    }},
                    new Runnable() { @Override public void run() {
                        if (showToast) toast1s(act, logMsg);
                    }});
            }
        });
        lTitle.addView(logSw, new LinearLayout.LayoutParams(dp(act, 42), dp(act, 24)));
        pg.swLog[t] = logSw;
        ScrollView ls = new ScrollView(act);
        // Gives the log area the unselected-segment fill with no stroke.
        ls.setBackgroundDrawable(rounded(col(night, C_SEG_OFF_DAY, C_SEG_OFF_NIGHT), dp(act, 12), 0));
        LinearLayout.LayoutParams ls2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(act, 170));
        ls2.topMargin = dp(act, 12); logCard.addView(ls, ls2);
        final LinearLayout ll = new LinearLayout(act); ll.setOrientation(LinearLayout.VERTICAL);
        ll.setPadding(dp(act, 10), dp(act, 8), dp(act, 10), dp(act, 8));
        // 底部吸附：仅当用户停留在接近底部时，日志内容更新后才自动滚到最底。
        final boolean[] logStickBottom = {true};
        final boolean[] logTouching = {false};
        ls.setOnScrollChangeListener(new View.OnScrollChangeListener() {
            @Override public void onScrollChange(View v, int sx, int sy, int ox, int oy) {
                View first = ((ScrollView) v).getChildAt(0);
                if (first == null) return;
                int child = first.getHeight();
                int viewH = v.getHeight();
                int maxScroll = child - viewH;
                // 判为"在底部"：已无可滚余量，或距底部 < 12dp 阈值
                logStickBottom[0] = (maxScroll <= 0) || (maxScroll - sy) < dp(act, 12);
            }
        });
        // 触摸日志区时不自动滚底，并阻止外层 ScrollView 拦截手势
        ls.setOnTouchListener(new View.OnTouchListener() {
            @Override public boolean onTouch(View v, android.view.MotionEvent ev) {
                int action = ev.getActionMasked();
                if (action == android.view.MotionEvent.ACTION_DOWN) {
                    logTouching[0] = true;
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                } else if (action == android.view.MotionEvent.ACTION_UP || action == android.view.MotionEvent.ACTION_CANCEL) {
                    logTouching[0] = false;
                }
                return false;  // 不消费事件，让 ScrollView 自己滚
            }
        });
        ls.addView(ll, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        TextView tv = txt(act, "", 10.8f, col(night, C_DAY_TEXT2, C_NIGHT_TEXT2), false); tv.setTypeface(Typeface.MONOSPACE); tv.setLineSpacing(dp(act, 1), 1f);
        // 日志文本高度变化时按需滚底
        tv.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override public void onLayoutChange(View v, int l, int t, int r, int b, int ol, int ot, int orr, int ob) {
                // Scrolls only when the text's bottom edge moved, the user was at the bottom, and
                // no finger is down. The post makes the scroll happen after the current layout
                // pass has sized the content.
                if (logStickBottom[0] && (b != ob) && !logTouching[0]) {
                    ls.post(new Runnable() { @Override public void run() { ls.fullScroll(View.FOCUS_DOWN); }});
                }
            }
        });
        ll.addView(tv, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        pg.logCard[t] = logCard;
        // Initial visibility comes from the Activity's logBodyVisible. Later changes go through
        // syncLogVisible.
        if (!bool(act, "logBodyVisible")) logCard.setVisibility(View.GONE);
        pg.logScroll[t] = ls; pg.logBody[t] = ll; pg.tvLog[t] = tv;
        LinearLayout lbtn = new LinearLayout(act); lbtn.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams lbLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lbLp.topMargin = dp(act, 10); logCard.addView(lbtn, lbLp);
        TextView bclr = smallBtn(act, night, "清空日志"), bcpy = smallBtn(act, night, "复制日志");
        LinearLayout.LayoutParams bclp = new LinearLayout.LayoutParams(0, dp(act, 36), 1);
        LinearLayout.LayoutParams bcpl = new LinearLayout.LayoutParams(0, dp(act, 36), 1);
        bcpl.leftMargin = dp(act, 9);
        lbtn.addView(bclr, bclp); lbtn.addView(bcpy, bcpl);
        // Both buttons show their toast whether or not the Activity's method exists or succeeds.
        bclr.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            call(act, "clearLog"); toast1s(act, "日志已清空");
        }});
        bcpy.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            call(act, "copyLog"); toast1s(act, "日志已复制");
        }});

        // ---- 底部固定栏：设置页 / 主按钮 ----
        LinearLayout footer = new LinearLayout(act); footer.setOrientation(LinearLayout.HORIZONTAL);
        footer.setPadding(dp(act, 18), dp(act, 8), dp(act, 18), dp(act, 16));
        // Added to col after the scroll view, so it sits at the bottom outside the scrolling
        // content.
        col.addView(footer, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        SettingsButton settingsBtn = new SettingsButton(act, night);
        footer.addView(settingsBtn, new LinearLayout.LayoutParams(dp(act, 74), dp(act, 52)));
        settingsBtn.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            call(act, "openSettingsPage");
        }});
        TextView btnSave = mainBtn(act, night, "保存配置");
        LinearLayout.LayoutParams bn2 = new LinearLayout.LayoutParams(0, dp(act, 52), 1);
        bn2.leftMargin = dp(act, 10); footer.addView(btnSave, bn2);
        // On the write thread it saves card-only selections only if a settings page was built in
        // either theme, writes the master switch only when it differs from the stored value, and
        // then always calls saveConfig. Back on the main thread, applyMasterOnSave rolls back the
        // master switch if its write failed.
        btnSave.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            // 保存在后台写入，完成后回主线程检查总开关写入结果
            final Pages pg = pages(act);
            // Starts as true, so skipping the master write counts as success and causes no
            // rollback.
            final boolean[] masterOk = {true};
            runInBackground(
                new Runnable() { @Override public void run() {
                    if (pg.p2Built[0] || pg.p2Built[1]) call(act, "saveCardOnly");
                    // 总开关有变动时才写入
                    if (pg.masterOn != MasterSwitchUI.isEnabled(act))
                        masterOk[0] = MasterSwitchUI.applyRemote(act, pg.masterOn);
                    call(act, "saveConfig");
                }},
                new Runnable() { @Override public void run() {
                    applyMasterOnSave(act, pg, masterOk[0]);
                }});
        }});
        // Stored last, so a build that throws partway leaves theme[t] null and applyFields then
        // stores null for btnTheme.
        pg.theme[t] = tbtn;
    }

    /** 第二页：特殊类应用分类列表。 */
    private static void buildSettings(int t, boolean night, final Activity act, final Pages pg) {
        // Rebuilds theme t's settings column: a header with back and refresh buttons, a
        // description, and four collapsible category cards. App rows are not created here. They
        // are filled when a card opens and its generation is stale. p2Built is set only when the
        // build completes, because exceptions are not caught here.
        sNight = night;
        pg.p2main[t].removeAllViews();
        ScrollView scroll = new ScrollView(act);
        scroll.setVerticalScrollBarEnabled(false);
        pg.p2main[t].addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        LinearLayout root = new LinearLayout(act);
        root.setOrientation(LinearLayout.VERTICAL);
        int pad = dp(act, 18);
        root.setPadding(pad, dp(act, 24), pad, dp(act, 26));
        scroll.addView(root, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout head = new LinearLayout(act);
        head.setOrientation(LinearLayout.VERTICAL);
        root.addView(head, lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0, 0, dp(act, 4)));
        LinearLayout hr = new LinearLayout(act); hr.setOrientation(LinearLayout.HORIZONTAL); hr.setGravity(Gravity.CENTER_VERTICAL);
        head.addView(hr, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        BackButton back = new BackButton(act, night);
        hr.addView(back, new LinearLayout.LayoutParams(dp(act, 36), dp(act, 36)));
        // Goes back to the main page through showMain, which only switches visibility.
        back.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            showMain(act);
        }});
        TextView ht = txt(act, "特殊类应用", 22, col(night, C_DAY_TEXT, C_NIGHT_TEXT), true);
        LinearLayout.LayoutParams hlp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1); hlp.leftMargin = dp(act, 10);
        hr.addView(ht, hlp);
        TextView refresh = txt(act, "刷新", 13, col(night, C_DAY_TEXT, C_NIGHT_TEXT), true);
        refresh.setGravity(Gravity.CENTER);
        refresh.setBackgroundDrawable(rounded(col(night, C_DAY_CARD, C_NIGHT_CARD), dp(act, 12), col(night, C_DAY_CARD_BD, C_NIGHT_CARD_BD)));
        refresh.setContentDescription("刷新本页全部分类和应用");
        hr.addView(refresh, new LinearLayout.LayoutParams(dp(act, 64), dp(act, 44)));
        pg.refreshButtons[t] = refresh;
        // Forced, so it ignores the cache age and queues behind a scan that is running.
        refresh.setOnClickListener(v -> startCategoryScan(act, pg, true));
        // Shows the busy state at once when this page is built while a scan is in progress.
        updateRefreshButtons(pg, pg.catsBusy);
        TextView hdesc = txt(act, "自启动类、输入法类、无障碍类开启的应用不查杀后台，仅按延迟规则变更状态。白名单类的应用跳过延迟处理，由系统接管，立即杀后台。", 12.5f, alpha(col(night, C_DAY_TEXT, C_NIGHT_TEXT), 173), false);
        LinearLayout.LayoutParams hdp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        hdp.topMargin = dp(act, 10); head.addView(hdesc, hdp);

        for (int c = 0; c < CATEGORY_COUNT; c++) {
            final int idx = c;
            // -1 when no scan result exists yet, which the badge draws as an ellipsis.
            int cnt = catCount(pg, c);
            LinearLayout card = new LinearLayout(act); card.setOrientation(LinearLayout.VERTICAL);
            card.setBackgroundDrawable(rounded(col(night, C_DAY_CARD, C_NIGHT_CARD), dp(act, 20), col(night, C_DAY_CARD_BD, C_NIGHT_CARD_BD)));
            LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            clp.bottomMargin = dp(act, 9); root.addView(card, clp);

            final LinearLayout row = new LinearLayout(act); row.setOrientation(LinearLayout.HORIZONTAL); row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(dp(act, 16), dp(act, 15), dp(act, 16), dp(act, 15));
            card.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            final CountBadge badge = new CountBadge(act, night, cnt);
            LinearLayout.LayoutParams badgeLp = new LinearLayout.LayoutParams(dp(act, 22), dp(act, 22));
            badgeLp.rightMargin = dp(act, 9); row.addView(badge, badgeLp);
            pg.p2badge[t][c] = badge;
            row.addView(txt(act, CATS[c], 15.5f, col(night, C_DAY_TEXT, C_NIGHT_TEXT), true),
                    new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            final LinearLayout apps = new LinearLayout(act); apps.setOrientation(LinearLayout.VERTICAL);
            apps.setPadding(dp(act, 18), 0, dp(act, 18), dp(act, 6)); apps.setVisibility(View.GONE);
            card.addView(apps, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            pg.p2apps[t][c] = apps;

            // 白名单类带搜索框，按应用名或包名过滤；日/夜两页的搜索词保持一致
            if (c == IMMEDIATE_CATEGORY) {
                final EditText search = new EditText(act);
                search.setSingleLine(true);
                search.setTextSize(14);
                search.setHint("搜索应用名称或包名");
                search.setTextColor(col(night, C_DAY_TEXT, C_NIGHT_TEXT));
                search.setHintTextColor(col(night, C_DAY_TEXT2, C_NIGHT_TEXT2));
                // Starts from the shared query, so a page built later in the other theme shows the
                // same search text.
                search.setText(pg.immediateQuery);
                apps.addView(search, new LinearLayout.LayoutParams(-1, dp(act, 48)));
                pg.immediateSearch[t] = search;
                LinearLayout rows = new LinearLayout(act); rows.setOrientation(LinearLayout.VERTICAL);
                apps.addView(rows, new LinearLayout.LayoutParams(-1, -2));
                pg.immediateRows[t] = rows;
                // Stores the query, copies it into the other theme's box, and refills both themes'
                // rows. The equality check stops the copy from bouncing back. Rows are refilled
                // even while a card is collapsed, and p2gen is not changed.
                search.addTextChangedListener(new TextWatcher() {
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        pg.immediateQuery = s.toString();
                        for (int i = 0; i < 2; i++) {
                            EditText other = pg.immediateSearch[i];
                            if (other != null && !other.getText().toString().equals(pg.immediateQuery)) other.setText(pg.immediateQuery);
                            if (pg.immediateRows[i] != null) fillCategoryRows(act, pg, i, IMMEDIATE_CATEGORY);
                        }
                    }
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                    public void afterTextChanged(android.text.Editable s) {}
                });
            }

            // Each theme's card keeps its own open flag, so expanding a card in day theme leaves
            // the night copy collapsed.
            final boolean[] open = {false};
            row.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
                open[0] = !open[0]; apps.setVisibility(open[0] ? View.VISIBLE : View.GONE); badge.setOpen(open[0]);
                // 白名单收起时清空搜索词
                if (!open[0] && idx == IMMEDIATE_CATEGORY) {
                    pg.immediateQuery = "";
                    for (int i = 0; i < 2; i++) {
                        EditText s = pg.immediateSearch[i];
                        if (s != null && s.getText().length() > 0) s.setText("");
                    }
                }
                // 展开时若分类数据有更新则重新填充
                if (open[0] && pg.p2gen[t][idx] != pg.catsGen) { pg.p2gen[t][idx] = pg.catsGen; fillCategoryRows(act, pg, t, idx); }
            }});
        }
        pg.p2Built[t] = true;
    }

    /** 按当前分类数据重建一个分类的应用行。 */
    private static void fillCategoryRows(Activity a, Pages pg, int t, int c) {
        // The immediate category fills immediateRows, which sits below the search box, so
        // fillRows' removeAllViews does not remove the search field. The other categories fill
        // their whole card container.
        LinearLayout rows = c == IMMEDIATE_CATEGORY ? pg.immediateRows[t] : pg.p2apps[t][c];
        if (rows == null) return;
        // A sorted copy, so filtering and reordering never touch pg.cats.
        List<String> raw = catList(pg, c);
        // 白名单类按搜索词（应用名或包名）过滤
        java.util.ArrayList<String> list = new java.util.ArrayList<>();
        for (String p : raw) {
            // Only the immediate category is filtered. Matching is done by
            // AppSelectionConfig.matchesQuery on the cached label, the package name and the shared
            // query.
            if (c == IMMEDIATE_CATEGORY && !AppSelectionConfig.matchesQuery(labelOf(a, p), p, pg.immediateQuery)) continue;
            list.add(p);
        }
        // 已选中的应用排在前面：白名单类看 immediateKillSet，其它分类看 cardOnlySet
        Set<String> maskSet = c == IMMEDIATE_CATEGORY ? immediateKillSetOf(a) : cardOnlySetOf(a);
        java.util.List<String> result = AppSelectionConfig.selectedFirst(
                list,
                maskSet == null ? java.util.Collections.<String>emptySet() : maskSet);
        // Index t * 4 + c. For example, the night immediate category clears slot 7, the same slot
        // fillRows registers those switches under (3 + 4).
        call(a, "clearCategorySwitches", new Class<?>[]{int.class}, t * 4 + c);
        fillRows(a, t == 1, rows, result, c);
        // When a non-blank query filters everything out, fillRows has left its placeholder as
        // child 0. That text is replaced with a not-found message. An empty category with no query
        // keeps the generic placeholder.
        if (result.isEmpty() && c == IMMEDIATE_CATEGORY && pg.immediateQuery.trim().length() > 0
                && rows.getChildCount() > 0 && rows.getChildAt(0) instanceof TextView) {
            ((TextView) rows.getChildAt(0)).setText("  未找到匹配的应用");
        }
    }

    /**
     * Returns a new sorted list, which is empty when there is no scan result, the index is out of
     * range, or the entry is null.
     */
    private static List<String> catList(Pages pg, int c) {
        // 分类应用按包名排序
        ArrayList<String> out = new ArrayList<String>();
        if (pg.cats != null && c < pg.cats.size() && pg.cats.get(c) != null) out.addAll(pg.cats.get(c));
        Collections.sort(out);
        return out;
    }

    /**
     * Three cases: -1 before any successful scan, 0 for a missing entry, otherwise the list size.
     */
    private static int catCount(Pages pg, int c) {
        // 扫描未完成返回 -1（徽标显示省略号）
        if (pg.cats == null) return -1;
        if (c >= pg.cats.size() || pg.cats.get(c) == null) return 0;
        return pg.cats.get(c).size();
    }

    /**
     * Updates every badge in both themes. It refills only expanded containers whose generation is
     * stale; collapsed ones refill when next opened. For the immediate category the visibility
     * check uses the outer container, which is the one that toggles.
     */
    private static void applyCats(Activity act, Pages pg) {
        for (int t = 0; t < 2; t++) for (int c = 0; c < CATEGORY_COUNT; c++) {
            if (pg.p2badge[t][c] != null) pg.p2badge[t][c].setCount(catCount(pg, c));
            if (pg.p2apps[t][c] != null && pg.p2apps[t][c].getVisibility() == View.VISIBLE && pg.p2gen[t][c] != pg.catsGen) {
                pg.p2gen[t][c] = pg.catsGen; fillCategoryRows(act, pg, t, c);
            }
        }
    }

    /**
     * Buttons stay enabled unless a forced refresh is already queued. Example: pressing refresh
     * during a scan queues it and disables both buttons until the queued scan starts.
     */
    private static void updateRefreshButtons(Pages pg, boolean busy) {
        for (TextView b : pg.refreshButtons) if (b != null) {
            b.setEnabled(!pg.catsRefreshQueued);
            b.setText(busy ? "刷新中…" : "刷新");
        }
    }

    /**
     * Non-forced scan, used when the settings page opens.
     */
    private static void startCategoryScan(final Activity act, final Pages pg) { startCategoryScan(act, pg, false); }

    /** 分类结果过期或强制刷新时后台扫描；扫描中再次强制刷新则排队。 */
    private static void startCategoryScan(final Activity act, final Pages pg, final boolean force) {
        // Example: catsTime 100000, now 350000, so 250000 < 300000 and the cached result is reused
        // without starting a thread.
        if (!force && pg.cats != null && SystemClock.uptimeMillis() - pg.catsTime < CATS_TTL) return;
        // A forced refresh during a scan is recorded and waits for that scan to finish. A
        // non-forced one is dropped.
        if (pg.catsBusy) { if (force) { pg.catsRefreshQueued = true; updateRefreshButtons(pg, true); } return; }
        pg.catsBusy = true;
        updateRefreshButtons(pg, true);
        // Every detection step is a call into the Activity by name. A forced scan first empties
        // both label caches, so labels are read again.
        Thread thread = new Thread(() -> {
            List<List<String>> result = null;
            try {
                call(act, "loadCardOnly");
                call(act, "autoCheckImeSwitch");
                if (force) {
                    pg.labels.clear();
                    call(act, "clearAppLabelCache");
                }
                Object detected = call(act, "detectAppCategories");
                Object launcher = call(act, "detectLauncherApps");
                // Accepted only when detectAppCategories returns exactly three lists and
                // detectLauncherApps returns a list. The launcher list is appended at index 3, the
                // immediate category.
                if (detected instanceof List && ((List<?>) detected).size() == 3 && launcher instanceof List) {
                    result = new ArrayList<>((List<List<String>>) detected);
                    result.add((List<String>) launcher);
                    // Filling labels on this thread lets labelOf find them in the cache when rows
                    // are built on the main thread.
                    prewarmLabels(act, pg, result);
                }
            } catch (Throwable ignore) {}
            List<List<String>> finalResult = result;
            new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> {
                pg.catsBusy = false;
                // When the Activity is finishing or destroyed, any queued refresh is dropped and
                // nothing is applied.
                if (act.isFinishing() || act.isDestroyed()) { pg.catsRefreshQueued = false; return; }
                // 扫描期间排队的强制刷新立即接续，本次结果丢弃
                if (pg.catsRefreshQueued) {
                    pg.catsRefreshQueued = false;
                    startCategoryScan(act, pg, true);
                    return;
                }
                updateRefreshButtons(pg, false);
                // On failure pg.cats and catsGen keep their old values, so the lists already on
                // screen stay.
                if (finalResult == null) { call(act, "toast", new Class<?>[]{String.class}, "刷新失败，请重试"); return; }
                // Bumping catsGen marks every filled list stale. applyCats then refills the
                // expanded ones.
                pg.cats = finalResult; pg.catsTime = SystemClock.uptimeMillis(); pg.catsGen++;
                try { applyCats(act, pg); } catch (Throwable ignored) {}
                // Asks the Activity to sync switch states after the rows have been rebuilt.
                call(act, "syncAllSelectionSwitches");
                if (force) call(act, "toast", new Class<?>[]{String.class}, "本页已刷新");
            });
        }, "cleonexit-cats");
        // A daemon thread does not keep the process alive.
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Skips packages already cached and stores only non-null labels. A package with no label is
     * later cached by labelOf under its package name.
     */
    private static void prewarmLabels(Activity a, Pages pg, List<List<String>> cats) {
        try {
            for (int k = 0; k < cats.size(); k++) { List<String> gl = cats.get(k); if (gl == null) continue; for (int i = 0; i < gl.size(); i++) { String pkg = String.valueOf(gl.get(i)); if (pg.labels.containsKey(pkg)) continue; Object l = call(a, "appLabel", new Class<?>[]{String.class}, pkg); if (l != null) pg.labels.put(pkg, l.toString()); } }
        } catch (Throwable ignored) {}
    }

    /**
     * Scans the row containers of both themes and all categories but the whitelist, which does not
     * mirror, for row LinearLayouts whose tag equals pkg (fillRows sets that tag) and sets each
     * switch in them to on. Only direct children of each container are checked. sSyncing keeps
     * the listeners from writing back.
     */
    private static void syncVisibleSwitches(Pages pg, String pkg, boolean on) {
        sSyncing = true;
        try {
            for (int t = 0; t < 2; t++) for (int c = 0; c < CATEGORY_COUNT; c++) {
                LinearLayout rows = c == IMMEDIATE_CATEGORY ? pg.immediateRows[t] : pg.p2apps[t][c];
                if (rows == null || c == IMMEDIATE_CATEGORY) continue;
                for (int i = 0; i < rows.getChildCount(); i++) {
                    View child = rows.getChildAt(i);
                    if (child == null || !(child instanceof LinearLayout) || !pkg.equals(child.getTag())) continue;
                    LinearLayout row = (LinearLayout) child;
                    for (int j = 0; j < row.getChildCount(); j++) {
                        View sub = row.getChildAt(j);
                        if (sub instanceof android.widget.CompoundButton) {
                            android.widget.CompoundButton b = (android.widget.CompoundButton) sub;
                            if (b.isChecked() != on) b.setChecked(on);
                        }
                    }
                }
            }
        } finally { sSyncing = false; }
    }

    /**
     * Walks the whole window view tree instead of the stored containers, leaving out the whitelist
     * rows. Errors stop the walk quietly.
     */
    private static void syncVisibleSwitchesViaRoot(Activity a, String pkg, boolean on) {
        try {
            if (a == null) return;
            View root = a.getWindow().getDecorView().getRootView();
            sSyncing = true;
            try { syncViewTree(root, pkg, on, pages(a)); } finally { sSyncing = false; }
        } catch (Throwable ignored) {}
    }

    /**
     * Depth-first: a matching row's switches are set, then its children are searched too.
     */
    private static void syncViewTree(View v, String pkg, boolean on, Pages pg) {
        if (v == null || v == pg.immediateRows[0] || v == pg.immediateRows[1]) return;
        try {
            if (v instanceof LinearLayout && pkg.equals(v.getTag())) {
                LinearLayout row = (LinearLayout) v;
                for (int j = 0; j < row.getChildCount(); j++) {
                    View sub = row.getChildAt(j);
                    if (sub instanceof android.widget.CompoundButton) {
                        android.widget.CompoundButton b = (android.widget.CompoundButton) sub;
                        if (b.isChecked() != on) b.setChecked(on);
                    }
                }
            }
            if (v instanceof ViewGroup) {
                ViewGroup g = (ViewGroup) v;
                for (int i = 0; i < g.getChildCount(); i++) syncViewTree(g.getChildAt(i), pkg, on, pg);
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Keeps one list per package. Entries whose row is no longer in a container are dropped,
     * except sw itself, and sw is added at most once.
     */
    private static void registerLocalSwitch(Pages pg, String pkg, GlassSwitch sw) {
        List<GlassSwitch> list = pg.switchesByPkg.get(pkg);
        if (list == null) { list = new ArrayList<GlassSwitch>(); pg.switchesByPkg.put(pkg, list); }
        for (int i = list.size() - 1; i >= 0; i--) {
            GlassSwitch old = list.get(i);
            if (old != sw && (old.getParent() == null || old.getParent().getParent() == null)) list.remove(i);
        }
        if (!list.contains(sw)) list.add(sw);
    }

    private static void syncLocalSwitches(Pages pg, String pkg, boolean on) {
        sSyncing = true;
        try {
            List<GlassSwitch> list = pg.switchesByPkg.get(pkg);
            if (list == null) return;
            for (GlassSwitch sw : list) {
                if (sw != null && sw.isChecked() != on) sw.setChecked(on);
            }
        } finally { sSyncing = false; }
    }

    /**
     * Clears col and adds either a placeholder or one row per package. Each row carries the
     * package as its tag, the label and a monospace package name, and a switch. The switch starts
     * checked if the package is in the matching selection set, and it is enabled only when the
     * Activity has loaded selections and has root. It is registered locally and with the Activity
     * under both a per-package and a per-category slot.
     */
    private static void fillRows(final Activity act, boolean night, LinearLayout col, List list, int category) {
        final Pages pg = pages(act);
        col.removeAllViews();
        if (list == null || list.isEmpty()) {
            TextView h = txt(act, "  (未识别到应用)", 12f, alpha(col(night, C_DAY_TEXT, C_NIGHT_TEXT), 158), false); h.setPadding(0, dp(act, 8), 0, dp(act, 8));
            col.addView(h, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        } else for (int i = 0; i < list.size(); i++) {
            final String p = String.valueOf(list.get(i));
            // The tag is what syncVisibleSwitches and syncViewTree match on.
            final LinearLayout row = new LinearLayout(act); row.setTag(p); row.setOrientation(LinearLayout.HORIZONTAL); row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(dp(act, 12), dp(act, 9), dp(act, 12), dp(act, 9));
            row.setBackgroundDrawable(rounded(col(night, 0x4DFFFFFF, 0x1AFFFFFF), dp(act, 12), col(night, C_DAY_CARD_BD, C_NIGHT_CARD_BD)));
            LinearLayout name = new LinearLayout(act); name.setOrientation(LinearLayout.VERTICAL);
            name.addView(txt(act, labelOf(act, p), 13.5f, col(night, C_DAY_TEXT, C_NIGHT_TEXT), true), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            TextView pkg = txt(act, p, 10f, alpha(col(night, C_DAY_TEXT, C_NIGHT_TEXT), 140), false); pkg.setTypeface(Typeface.MONOSPACE); pkg.setSingleLine(true); pkg.setEllipsize(TextUtils.TruncateAt.END);
            LinearLayout.LayoutParams plp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); plp.topMargin = dp(act, 1);
            name.addView(pkg, plp); row.addView(name, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            final boolean immediate = category == IMMEDIATE_CATEGORY;
            // Uses the explicit night flag, not sNight, so rows always match the page they are
            // built for.
            final GlassSwitch sw = new GlassSwitch(act, night);
            // The immediate category checks immediateKillSet, the others cardOnlySet. A missing
            // set leaves the switch unchecked.
            Set<String> set = immediate ? immediateKillSetOf(act) : cardOnlySetOf(act);
            sw.setChecked(set != null && set.contains(p));
            // 选择配置已加载且有 root 时才可操作
            sw.setEnabled(bool(act, "appSelectionsLoaded") && bool(act, "hasRoot"));
            registerLocalSwitch(pg, p, sw);
            sw.setOnCheckedChangeListener(new android.widget.CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(android.widget.CompoundButton b, boolean c) {
                    // 程序化同步时不回写
                    if (sSyncing || bool(act, "syncingSwitch")) return;
                    // 非白名单分类：同步其它分类/页面中同包名的开关
                    if (!immediate) {
                        syncVisibleSwitchesViaRoot(act, p, c);
                        syncVisibleSwitches(pg, p, c);
                        new android.os.Handler(android.os.Looper.getMainLooper()).post(new Runnable() {
                            public void run() { syncVisibleSwitchesViaRoot(act, p, c); syncVisibleSwitches(pg, p, c); }
                        });
                    }
                    // Persists the choice through the Activity; immediate says which set it
                    // belongs to.
                    call(act, "setAppSelection", new Class<?>[]{String.class, boolean.class, boolean.class}, p, c, immediate);
                }
            });
            LinearLayout.LayoutParams slp = new LinearLayout.LayoutParams(dp(act, 42), dp(act, 24)); slp.leftMargin = dp(act, 12);
            row.addView(sw, slp);
            // The signature names Switch, which GlassSwitch extends, so the lookup matches the
            // Activity's methods.
            call(act, immediate ? "registerImmediateSwitch" : "registerSwitch", new Class<?>[]{String.class, Switch.class}, p, sw);
            // Example: the night auto-start category (0) registers under slot 4, matching t * 4 +
            // c in fillCategoryRows.
            call(act, "registerCatSwitch", new Class<?>[]{int.class, Switch.class}, category + (night ? CATEGORY_COUNT : 0), sw);
            LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            rlp.topMargin = dp(act, 3); rlp.bottomMargin = dp(act, 3);
            col.addView(row, rlp);
        }
    }

    /**
     * Shows or hides whichever log card applyFields last stored in logCardHolder, following the
     * Activity's logBodyVisible.
     */
    private static void syncLogVisible(Activity act) {
        Object ob = getObj(act, "logCardHolder");
        if (ob instanceof View) ((View) ob).setVisibility(
                bool(act, "logBodyVisible") ? View.VISIBLE : View.GONE);
    }
    /** 分段按钮（延迟档位 / 守护模式）的选中与未选中样式。 */
    public static void styleSeg(Activity a, TextView v, boolean sel) {
        // Tolerates a null view. The theme comes from the Activity's nightNow, not sNight.
        // Selected chips get a two-color gradient, a stroke and bold text; unselected ones get a
        // flat fill and normal weight.
        if (v == null) return;
        boolean n = bool(a, "nightNow");
        android.graphics.drawable.GradientDrawable bg;
        int fg;
        if (sel) {
            bg = grad(a, col(n, C_SEG_ON_A_DAY, C_SEG_ON_A_NIGHT),
                    col(n, C_SEG_ON_B_DAY, C_SEG_ON_B_NIGHT), dp(a, 14), col(n, C_SEG_ON_BD_DAY, C_SEG_ON_BD_NIGHT));
            fg = col(n, C_SEG_ON_TXT_DAY, C_NIGHT_TEXT);
        } else {
            bg = rounded(col(n, C_SEG_OFF_DAY, C_SEG_OFF_NIGHT), dp(a, 14), col(n, C_SEG_OFF_BD_DAY, C_SEG_OFF_BD_NIGHT));
            fg = col(n, C_DAY_TEXT2, C_NIGHT_TEXT2);
        }
        v.setBackgroundDrawable(bg);
        v.setTextColor(fg);
        v.setTypeface(Typeface.DEFAULT, sel ? Typeface.BOLD : Typeface.NORMAL);
    }

    private static String modeTagText(boolean delete) {
        return delete ? "删卡片" : "留卡片";
    }

    /**
     * Updates the tag in both themes. Themes not yet built are skipped.
     */
    private static void syncModeTag(Activity act, boolean deleteOn) {
        try { Pages pg = pages(act); for (int t = 0; t < 2; t++) if (pg.modeTag[t] != null) pg.modeTag[t].setText(modeTagText(deleteOn)); } catch (Throwable ignored) {}
    }

    private static String modeHintText(boolean deleteOn) {
        return "仅滑卡：只延迟滑动清理\n所有清理：滑卡 + 一键清理\n留卡片：卡片与进程一起延时\n删卡片：卡片先消失，进程延时";
    }

    /**
     * Updates the hint in both themes. Themes not yet built are skipped.
     */
    private static void syncModeHints(Activity act, boolean deleteOn) {
        try { Pages pg = pages(act); for (int t = 0; t < 2; t++) if (pg.modeHints[t] != null) pg.modeHints[t].setText(modeHintText(deleteOn)); } catch (Throwable ignored) {}
    }

    /** 玻璃风格开关：自绘轨道与滑块，切换时带回弹动画。 */
    public static final class GlassSwitch extends Switch {
        /**
         * Chooses the larger size in onMeasure and the larger knob in onDraw.
         */
        public boolean large;
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final GradientDrawable offBg = new GradientDrawable();
        private final GradientDrawable onBg;
        /**
         * pos is the knob position from 0 (off) to 1 (on). The overshoot can push it briefly past
         * either end. anim is the running animation, if any.
         */
        private float pos; private ValueAnimator anim;
        /**
         * The palette is fixed here by n, so a switch never changes colors when the theme changes.
         * Pages for the other theme create their own switches.
         */
        public GlassSwitch(Context c, boolean n) {
            super(c); setShowText(false); setText(""); setPadding(0,0,0,0); setMinimumWidth(0); setMinimumHeight(0);
            offBg.setColor(n ? C_SW_OFF_NIGHT : C_SW_OFF_DAY);
            onBg = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                    n ? new int[]{C_SW_ON_A_NIGHT, C_SW_ON_B_NIGHT} : new int[]{C_SW_ON_A_DAY, C_SW_ON_B_DAY});
            pos = isChecked() ? 1f : 0f;
        }
        /**
         * Takes its theme from the static sNight, so that must already hold the page's theme.
         */
        public GlassSwitch(Context c) { this(c, GlassUI.sNight); }
        private float dp(float v) { return v * getResources().getDisplayMetrics().density; }
        /**
         * Ignores the parent's measure specs and always takes a fixed size, rounded to the nearest
         * pixel. Example: density 2.75 and width 42 dp gives 115.5 + 0.5 → 116 px.
         */
        @Override public void onMeasure(int w, int h) { setMeasuredDimension((int)(dp(large ? 48 : 42)+0.5f), (int)(dp(large ? 27 : 24)+0.5f)); }
        // 忽略外部缩放
        @Override public void setScaleX(float s) {}
        @Override public void setScaleY(float s) {}
        /**
         * Animates only on a real change. When the state is unchanged but pos is stale, for
         * example after an interrupted animation, it snaps pos and redraws.
         */
        @Override public void setChecked(boolean checked) {
            boolean was = isChecked(); super.setChecked(checked); float target = checked ? 1f : 0f;
            if (was != checked) animateTo(target); else if (pos != target) { pos = target; invalidate(); }
        }
        /**
         * Cancels the animation so it stops updating a view that is no longer attached.
         */
        @Override protected void onDetachedFromWindow() { if (anim != null) { anim.cancel(); anim = null; } super.onDetachedFromWindow(); }
        private void animateTo(float target) {
            // A detached switch jumps straight to the target, because an animation there would not
            // be drawn.
            if (!isAttachedToWindow()) { pos = target; invalidate(); return; }
            // 新建前取消旧动画
            if (anim != null) anim.cancel();
            anim = ValueAnimator.ofFloat(pos, target); anim.setDuration(260);
            // The overshoot makes pos pass the target slightly before settling. onDraw clamps the
            // knob position and the alpha.
            anim.setInterpolator(new OvershootInterpolator(0.9f));
            anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                public void onAnimationUpdate(ValueAnimator va) { pos = (Float) va.getAnimatedValue(); invalidate(); }
            });
            anim.start();
        }
        @Override protected void onDraw(Canvas canvas) {
            // rr is half the height, so the track ends are semicircles. The knob radius comes from
            // a 23 or 20 dp diameter, with 2dp inset from the track ends.
            float w = getWidth(), h = getHeight(), rr = h/2f, kr = dp(large?23:20)/2f, inset = dp(2f);
            offBg.setCornerRadius(rr); offBg.setBounds(0,0,(int)w,(int)h); offBg.draw(canvas);
            // The on-gradient fades in with pos. Example: pos 0.5 gives alpha 127 over the off
            // track.
            if (pos > 0f) { onBg.setCornerRadius(rr); onBg.setAlpha((int)(Math.min(1f,pos)*255)); onBg.setBounds(0,0,(int)w,(int)h); onBg.draw(canvas); }
            float knobLeft = inset + kr, knobRight = w - inset - kr;
            // Example at density 1 with a 42x24 switch: kr 10, knobLeft 12, knobRight 30, so pos
            // 0.5 puts the knob center at 21.
            float knob = knobLeft + (knobRight - knobLeft) * Math.min(1f, Math.max(0f, pos));
            // A translucent shadow circle, 1dp lower and 0.6dp larger, is drawn under the white
            // knob.
            p.setStyle(Paint.Style.FILL); p.setColor(0x22000000);
            canvas.drawCircle(knob, rr + dp(1f), kr + dp(0.6f), p);
            p.setColor(0xFFFFFFFF); canvas.drawCircle(knob, rr, kr, p);
        }
    }

    /** 页面背景：纯色底 + 三团径向渐变光斑。 */
    static final class AuroraView extends View {
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final boolean night;
        private Shader[] shaders; private float[][] blobs;
        AuroraView(Context c, boolean night) { super(c); this.night = night; }
        /**
         * A size change drops the cached shaders; onDraw rebuilds them for the new size.
         */
        @Override protected void onSizeChanged(int w, int h, int ow, int oh) { shaders = null; blobs = null; }
        @Override protected void onDraw(Canvas canvas) {
            float w = getWidth(), h = getHeight();
            // Built lazily on the first draw after a size change, when getWidth and getHeight are
            // final.
            if (shaders == null) buildShaders(w, h);
            canvas.drawColor(night ? 0xFF0A0C1C : 0xFFEDF0F8);
            for (int i = 0; i < shaders.length; i++) {
                p.setShader(shaders[i]);
                float[] b = blobs[i]; canvas.drawCircle(b[0], b[1], b[2], p);
            }
            p.setShader(null);
        }
        /**
         * Three blobs of {x, y, radius} placed relative to the edges and partly off-screen. Each
         * is a radial gradient from its base color to the same RGB at zero alpha: masking with
         * 0x00FFFFFF clears only the alpha byte.
         */
        private void buildShaders(float w, float h) {
            float d = getResources().getDisplayMetrics().density;
            blobs = new float[][]{
                {-70*d, -40*d, 300*d}, {w+70*d, 170*d, 260*d}, {20*d, h+60*d, 240*d}};
            int[] base = night
                ? new int[]{0xB35B6BFF, 0xA69B6CFF, 0x8C2FA9D8}
                : new int[]{0xE6AEBBFF, 0xE0C7B6FF, 0xD9A6DFF2};
            shaders = new Shader[3];
            // 由中心色渐变到同色全透明
            for (int i = 0; i < 3; i++) shaders[i] = new RadialGradient(blobs[i][0], blobs[i][1],
                blobs[i][2], base[i], base[i] & 0x00FFFFFF, Shader.TileMode.CLAMP);
        }
    }

    /** 主题按钮：夜间画太阳，日间画月亮。 */
    static final class ThemeButton extends View {
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final boolean night;
        ThemeButton(Context c, boolean n) { super(c); night = n; }
        /**
         * Draws a square oval background centered in the view, then an icon designed on a 24-unit
         * grid scaled to that square. Night draws a sun, a circle with eight rays; day draws a
         * moon outline made of two arcs. The Paint is left in fill style afterwards.
         */
        @Override protected void onDraw(Canvas canvas) {
            int w = getWidth(), h = getHeight();
            // d is the shorter side. Example: a 36x40 view gives d 36, x 0 and y 2.
            float d = Math.min(w, h), x = (w - d) / 2f, y = (h - d) / 2f;
            float den = getResources().getDisplayMetrics().density;
            android.graphics.drawable.GradientDrawable bg = new android.graphics.drawable.GradientDrawable(
                    android.graphics.drawable.GradientDrawable.Orientation.TL_BR,
                    night ? new int[]{0x51788CFF, 0x3DA07CFF} : new int[]{0xF2CEDBFF, 0xE6B1C5FA});
            bg.setShape(android.graphics.drawable.GradientDrawable.OVAL);
            bg.setStroke(Math.max(1, (int) den), night ? 0x61AFB4FF : 0xF2FFFFFF);
            bg.setBounds((int) x, (int) y, (int) (x + d), (int) (y + d));
            bg.draw(canvas);
            float s = d / 24f, k = 0.4861111f * s;
            float cx = w / 2f, cy = h / 2f;
            int fg = night ? 0xFFC9D0FF : 0xFF3D5AB8;
            p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(1.9f * k);
            p.setStrokeCap(Paint.Cap.ROUND); p.setStrokeJoin(Paint.Join.ROUND); p.setColor(fg);
            if (night) {
                canvas.drawCircle(cx, cy, 4f * k, p);
                for (int i = 0; i < 8; i++) {
                    // i * PI / 4 spaces the eight rays 45 degrees apart, each running from radius
                    // 6.93 to 9.33 grid units.
                    double a = i * Math.PI / 4; float dx = (float) Math.cos(a), dy = (float) Math.sin(a);
                    canvas.drawLine(cx + dx * 6.93f * k, cy + dy * 6.93f * k, cx + dx * 9.33f * k, cy + dy * 9.33f * k, p);
                }
            } else {
                Path b1 = new Path(); b1.moveTo(cx + 8f * k, cy + 2.2f * k);
                b1.arcTo(oval(cx, cy, k, 17.658f, 6.342f, 8.2f), 73.4f, 123.2f);
                b1.arcTo(oval(cx, cy, k, 11.855f, 12.145f, 8.4f), 255.7f, -241.5f); b1.close(); canvas.drawPath(b1, p);
            }
            p.setStyle(Paint.Style.FILL);
        }
        // 24 格坐标系中以 (x, y) 为圆心、r 为半径的外接矩形
        private RectF oval(float cx, float cy, float k, float x, float y, float r) {
            // Grid point (12, 12) maps to the view center. Example: x = 17.658 lands 5.658 * k to
            // the right of cx.
            float ox = cx + (x - 12f) * k, oy = cy + (y - 12f) * k, rr = r * k;
            return new RectF(ox - rr, oy - rr, ox + rr, oy + rr);
        }
    }

    /** 设置按钮：三个圆点 + 三道横线的列表图标。 */
    static final class SettingsButton extends View {
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final boolean night;
        SettingsButton(Context c, boolean n) { super(c); night = n; }
        /**
         * Draws a rounded card background, then three dots at grid rows 6, 12 and 18, each
         * followed by a stroke from -2.5 to 7.5 grid units right of center. s maps the 24-unit
         * grid onto 22 dp.
         */
        @Override protected void onDraw(Canvas canvas) {
            int w = getWidth(), h = getHeight();
            float den = getResources().getDisplayMetrics().density;
            android.graphics.drawable.GradientDrawable bg = new android.graphics.drawable.GradientDrawable();
            bg.setColor(night ? 0x24FFFFFF : 0x99FFFFFF);
            bg.setCornerRadius(16f * den);
            bg.setStroke(Math.max(1, (int)(den + 0.5f)),
                    night ? 0x38FFFFFF : 0xE6FFFFFF);
            bg.setBounds(0, 0, w, h); bg.draw(canvas);
            float s = den * 22f / 24f;
            float cx = w / 2f, cy = h / 2f;
            int fg = night ? 0xFFB9C1FF : 0xFF4256B4;
            float[] ys = {6f, 12f, 18f};
            p.setColor(fg); p.setStyle(Paint.Style.FILL);
            for (float py : ys) canvas.drawCircle(cx - 6.5f * s, cy + (py - 12f) * s, 1.8f * s, p);
            p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(1.9f * s);
            p.setStrokeCap(Paint.Cap.ROUND);
            for (float py : ys) {
                float ly = cy + (py - 12f) * s;
                canvas.drawLine(cx - 2.5f * s, ly, cx + 7.5f * s, ly, p);
            }
        }
    }

    /** 返回按钮：三根由实到淡、由高到矮的圆角竖条。 */
    static final class BackButton extends View {
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final boolean night;
        BackButton(Context c, boolean n) { super(c); night = n; }
        /**
         * Draws a rounded background and three rounded bars on a 24-unit grid mapped onto 20 dp.
         * From right to left they are 14, 9.2 and 4.4 units tall with alpha 255, 140 and 71.
         */
        @Override protected void onDraw(Canvas canvas) {
            int w = getWidth(), h = getHeight();
            float den = getResources().getDisplayMetrics().density;
            android.graphics.drawable.GradientDrawable bg = new android.graphics.drawable.GradientDrawable();
            bg.setColor(night ? 0x24FFFFFF : 0x99FFFFFF);
            bg.setCornerRadius(12f * den);
            bg.setStroke(Math.max(1, (int)(den + 0.5f)),
                    night ? 0x33FFFFFF : 0xE6FFFFFF);
            bg.setBounds(0, 0, w, h); bg.draw(canvas);
            float s = den * 20f / 24f;
            float cx = w / 2f, cy = h / 2f;
            int fg = night ? 0xFFB9C1FF : 0xFF4256B4;
            p.setColor(fg); p.setStyle(Paint.Style.FILL);
            RectF t = new RectF(cx + 4.6f * s, cy - 7f * s, cx + 8.8f * s, cy + 7f * s);
            canvas.drawRoundRect(t, 1.6f * s, 1.6f * s, p);
            p.setAlpha(140);
            RectF m = new RectF(cx - 1.8f * s, cy - 4.6f * s, cx + 2.4f * s, cy + 4.6f * s);
            canvas.drawRoundRect(m, 1.6f * s, 1.6f * s, p);
            p.setAlpha(71);
            RectF l = new RectF(cx - 8.2f * s, cy - 2.2f * s, cx - 4f * s, cy + 2.2f * s);
            canvas.drawRoundRect(l, 1.6f * s, 1.6f * s, p);
            p.setAlpha(255);
        }
    }

    /** 分类数量徽标；扫描未完成时显示省略号，展开时加内圈底色。 */
    static final class CountBadge extends View {
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final boolean night; private boolean open; private int count;
        CountBadge(Context c, boolean n, int count) { super(c); night = n; this.count = count; }
        /**
         * Redraws only when the count actually changes.
         */
        void setCount(int count) { if (this.count != count) { this.count = count; invalidate(); } }
        void setOpen(boolean o) { open = o; invalidate(); }
        /**
         * The radius is inset by 1dp so the 1.6dp stroke centered on it, which reaches 0.8dp
         * outward, stays inside the view. When open, an inner disc 1.6dp smaller adds a tint under
         * the number.
         */
        @Override protected void onDraw(Canvas canvas) {
            float den = getResources().getDisplayMetrics().density;
            float cx = getWidth() / 2f, cy = getHeight() / 2f;
            float r = Math.min(getWidth(), getHeight()) / 2f - den;
            int colText = night ? 0xB39BA6FF : 0x8C3A47C9;
            p.setStyle(Paint.Style.FILL); p.setColor(col(night, C_DAY_CARD, C_NIGHT_CARD)); canvas.drawCircle(cx, cy, r, p);
            if (open) { p.setColor(night ? 0x2E9BA6FF : 0x243A47C9); canvas.drawCircle(cx, cy, r - 1.6f * den, p); }
            p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(1.6f * den); p.setColor(colText);
            canvas.drawCircle(cx, cy, r, p);
            p.setStyle(Paint.Style.FILL); p.setColor(colText); p.setTextAlign(Paint.Align.CENTER);
            p.setTypeface(Typeface.DEFAULT_BOLD); p.setTextSize(11f * den);
            Paint.FontMetrics fm = p.getFontMetrics();
            // Centers the text vertically using the font's ascent, which is negative, and its
            // descent. Example: ascent -10 and descent 3 give a baseline at cy + 3.5.
            float baseline = cy - (fm.ascent + fm.descent) / 2f;
            // A negative count (no scan yet) shows an ellipsis instead of a number.
            canvas.drawText(count < 0 ? "…" : String.valueOf(count), cx, baseline, p);
        }
    }

    /**
     * 300000 ms, compared against SystemClock.uptimeMillis in startCategoryScan.
     */
    private static final long CATS_TTL = 5 * 60 * 1000L;   // 分类结果 5 分钟有效
    /**
     * Static, so taps on either theme's title share one counter.
     */
    private static long sLastTitleTap;             // 标题双击检测
    private static int sTitleTapCount;

    /**
     * setTextSize with one argument uses sp units.
     */
    private static TextView txt(Activity a, String s, float size, int color, boolean bold) {
        TextView t = new TextView(a); t.setText(s); t.setTextSize(size); t.setTextColor(color);
        if (bold) t.setTypeface(Typeface.DEFAULT_BOLD); return t;
    }
    /**
     * The radius is given in dp, converted by dp(), and the card gets the theme's fill and stroke.
     */
    private static LinearLayout card(Activity a, boolean n, int radius) {
        LinearLayout c = new LinearLayout(a); c.setOrientation(LinearLayout.VERTICAL);
        c.setPadding(dp(a, 18), dp(a, 18), dp(a, 18), dp(a, 16));
        c.setBackgroundDrawable(rounded(col(n, C_DAY_CARD, C_NIGHT_CARD), dp(a, radius), col(n, C_DAY_CARD_BD, C_NIGHT_CARD_BD))); return c;
    }
    private static LinearLayout.LayoutParams cardLp(Activity a) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.bottomMargin = dp(a, 13); return lp;
    }
    /**
     * Margins are taken in pixels as given.
     */
    private static LinearLayout.LayoutParams lp(int w, int h, int l, int t, int r, int b) {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(w, h); p.setMargins(l, t, r, b); return p;
    }
    /**
     * Matches styleSeg's unselected fill and stroke, but text weight is left at the default until
     * styleSeg runs.
     */
    private static TextView chip(Activity a, boolean n, String text) {
        TextView t = new TextView(a); t.setText(text); t.setTextSize(15f); t.setGravity(Gravity.CENTER);
        t.setTextColor(col(n, C_DAY_TEXT2, C_NIGHT_TEXT2));
        t.setBackgroundDrawable(rounded(col(n, C_SEG_OFF_DAY, C_SEG_OFF_NIGHT), dp(a, 14), col(n, C_SEG_OFF_BD_DAY, C_SEG_OFF_BD_NIGHT))); return t;
    }
    /**
     * Weight 1 with width 0 gives the chips in a row equal widths, separated by 9dp gaps.
     */
    private static LinearLayout.LayoutParams chipLp(Activity a, int h, boolean first) {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, dp(a, h), 1);
        if (!first) p.leftMargin = dp(a, 9); return p;
    }
    /**
     * Sets the Activity's delay field to the given number of seconds and lets refreshSeg restyle
     * the chips. Nothing is written until the config is saved.
     */
    private static void bindChip(final TextView t, final Activity act, final int sec) {
        t.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
                setInt(act, "delay", sec); call(act, "refreshSeg");
                if (pages(act).masterOn) toast1s(act, "延迟 " + sec + " 秒 · 保存后生效");
                else toast1s(act, "模块已关闭 · 已选 " + sec + " 秒");
            }});
    }
    private static TextView smallBtn(Activity a, boolean n, String text) {
        TextView t = new TextView(a); t.setText(text); t.setTextSize(12.5f); t.setGravity(Gravity.CENTER); t.setTextColor(col(n, C_DAY_TEXT, C_NIGHT_TEXT));
        t.setBackgroundDrawable(rounded(col(n, C_SEG_OFF_DAY, C_SEG_OFF_NIGHT), dp(a, 11), col(n, C_SEG_OFF_BD_DAY, C_SEG_OFF_BD_NIGHT))); return t;
    }
    /**
     * Night uses white text on a diagonal purple-blue gradient; day uses blue text on a vertical
     * light gradient. Both have 16dp corners and a 1dp stroke.
     */
    private static TextView mainBtn(Activity a, boolean n, String text) {
        TextView t = new TextView(a); t.setText(text); t.setTextSize(15f); t.setGravity(Gravity.CENTER); t.setTypeface(Typeface.DEFAULT_BOLD);
        if (n) {
            t.setTextColor(0xFFFFFFFF);
            // 夜间：斜向渐变底 + 半透明白描边
            android.graphics.drawable.GradientDrawable g = new android.graphics.drawable.GradientDrawable(
                android.graphics.drawable.GradientDrawable.Orientation.BL_TR,
                new int[]{0xFF5B6BFF, 0xFF9B6CFF});
            g.setCornerRadius(dp(a, 16)); g.setStroke(dp(a, 1), 0x42FFFFFF); t.setBackgroundDrawable(g);
        } else {
            t.setTextColor(0xFF3550A8);
            android.graphics.drawable.GradientDrawable g = new android.graphics.drawable.GradientDrawable(
                android.graphics.drawable.GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0xF2DBE7FF, 0xF2C7D8FB});
            g.setCornerRadius(dp(a, 16)); g.setStroke(dp(a, 1), 0xEBFFFFFF); t.setBackgroundDrawable(g);
        }
        return t;
    }
    // BL_TR 双色渐变圆角底，可选 1dp 描边
    private static android.graphics.drawable.GradientDrawable grad(Activity a, int c1, int c2, int radius, int stroke) {
        android.graphics.drawable.GradientDrawable d = new android.graphics.drawable.GradientDrawable(
            android.graphics.drawable.GradientDrawable.Orientation.BL_TR, new int[]{c1, c2});
        d.setCornerRadius(radius);  // px(与 rounded 同口径)
        // A stroke of 0 means no stroke, so a fully transparent stroke color cannot be requested.
        if (stroke != 0) d.setStroke(dp(a, 1), stroke); return d;
    }
    /**
     * Scales the existing alpha instead of replacing it. Example: 0xFFFFFFFF with 173 gives
     * 0xADFFFFFF; 0x99FFFFFF with 140 gives 153 * 140 / 255 = 84, so 0x54FFFFFF. Shifting binds
     * looser than * and /, and | looser than the shift.
     */
    private static int alpha(int color, int alpha) { return (color >>> 24) * alpha / 255 << 24 | (color & 0x00FFFFFF); }

    /**
     * radius is in pixels. The stroke width comes from system density rounded and is at least 1px,
     * and a stroke of 0 draws none.
     */
    private static GradientDrawable rounded(int fill, int radius, int stroke) {
        GradientDrawable d = new GradientDrawable(); d.setColor(fill); d.setCornerRadius(radius);
        if (stroke != 0) d.setStroke(Math.max(1, (int)(Resources.getSystem().getDisplayMetrics().density + 0.5f)), stroke); return d;
    }

    /**
     * Rounds to the nearest pixel. Example: density 2.75 and 18 dp gives 49.5 + 0.5 → 50.
     */
    private static int dp(Activity a, int v) { return (int) (v * a.getResources().getDisplayMetrics().density + 0.5f); }

    /**
     * Returns the Activity's set only if the field holds a Set, otherwise null. The cast is
     * unchecked.
     */
    private static Set<String> cardOnlySetOf(Activity a) {
        Object o = getObj(a, "cardOnlySet");
        return o instanceof Set ? (Set<String>) o : null;
    }

    /**
     * Same contract as cardOnlySetOf, for the immediate-kill selections.
     */
    private static Set<String> immediateKillSetOf(Activity a) {
        Object o = getObj(a, "immediateKillSet");
        return o instanceof Set ? (Set<String>) o : null;
    }

    // 应用名带缓存；取不到时用包名
    private static String labelOf(Activity a, String pkg) {
        // A fallback to the package name is cached too, so that package is not looked up again
        // until a forced refresh clears the cache.
        try {
            Pages pg = pages(a);
            String cached = pg.labels.get(pkg);
            if (cached != null) return cached;
            Object l = call(a, "appLabel", new Class<?>[]{String.class}, pkg);
            String label = l != null ? l.toString() : pkg;
            pg.labels.put(pkg, label);
            return label;
        } catch (Throwable t) { return pkg; }
    }

}
