package io.github.pelmeria.cleonexit;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts the app side under Robolectric: creates the Activity, opens the settings page, waits for
 * its scan and prints the packages each category's rows show, goes back and prints what the status
 * card shows. Run with the device stand-in on PATH:
 * PATH="$PWD/stubs/device:$PATH" mvn -q test -Dtest=AppExample
 */
@RunWith(RobolectricTestRunner.class)
public class AppExample {
    @Test
    public void showsMainSettingsAndBack() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        System.out.println("main page:\n" + status(a));
        a.openSettingsPage();
        settle();
        System.out.println("settings page open: " + (boolean) ReflectionHelpers.getField(a, "inSettingsPage"));
        View page = a.getWindow().getDecorView();
        // The refresh button reads 刷新 again once the scan is over.
        for (int i = 0; i < 500 && shown(page, TextView.class, t -> "刷新".contentEquals(t.getText())).isEmpty(); i++) {
            Thread.sleep(20);
            settle();
        }
        for (String category : new String[] {"自启动类", "输入法类", "无障碍类", "白名单类"}) {
            View header = (View) shown(page, TextView.class, t -> category.contentEquals(t.getText())).get(0).getParent();
            header.performClick();
            List<Object> packages = new ArrayList<>();
            for (View row : shown((View) header.getParent(), View.class, v -> v.getTag() instanceof String)) packages.add(row.getTag());
            System.out.println(category + ": " + packages);
        }
        a.onBackPressed();
        settle();
        System.out.println("back on main: " + !(boolean) ReflectionHelpers.getField(a, "inSettingsPage") + "\n" + status(a));
    }

    static CharSequence status(MainActivity a) {
        return ((android.widget.TextView) ReflectionHelpers.getField(a, "tvStatus")).getText();
    }

    static void settle() throws Exception {
        for (int i = 0; i < 3; i++) {
            MainActivity.IO.submit(() -> { }).get();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The shown views of the type under v that match, depth first. */
    static <T extends View> List<T> shown(View v, Class<T> type, Predicate<T> match) {
        List<T> out = new ArrayList<>();
        collect(v, type, match, out);
        return out;
    }

    private static <T extends View> void collect(View v, Class<T> type, Predicate<T> match, List<T> out) {
        if (!v.isShown()) return;
        if (type.isInstance(v) && match.test(type.cast(v))) out.add(type.cast(v));
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), type, match, out);
        }
    }
}
