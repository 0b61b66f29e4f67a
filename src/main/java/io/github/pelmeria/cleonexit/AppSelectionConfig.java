/*
 * Filtering and ordering of the app rows on GlassUI's settings page: the search box matches a
 * query against the app's label or package name, and selected apps are listed first.
 */
package io.github.pelmeria.cleonexit;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public final class AppSelectionConfig {
    private AppSelectionConfig() {}

    /** A blank query matches every app; otherwise the label or package must contain it, in any case. */
    public static boolean matchesQuery(String label, String pkg, String query) {
        String q = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
        if (q.length() == 0) return true;
        return (label != null && label.toLowerCase(Locale.ROOT).contains(q))
                || (pkg != null && pkg.toLowerCase(Locale.ROOT).contains(q));
    }

    /** Selected packages first, then the rest, each group keeping the list's order. */
    public static List<String> selectedFirst(List<String> list, Set<String> selected) {
        List<String> out = new ArrayList<>();
        for (String p : list) if (selected.contains(p)) out.add(p);
        for (String p : list) if (!selected.contains(p)) out.add(p);
        return out;
    }
}
