package io.github.pelmeria.cleonexit;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts the app side under Robolectric: creates the Activity, opens the settings page, goes back
 * and prints what the status card shows. Run with: mvn -q test -Dtest=AppExample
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
}
