/*
 * Immutable result of a scan that copies each group into an unmodifiable list and pairs it with
 * one status string.
 */
package io.github.pelmeria.cleonexit;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ScanSnapshot {
    public final List<String> statuses;
    public final List<List<String>> groups;
    public final boolean success;
    public final String note;

    public ScanSnapshot(List<List<String>> groups, boolean success, String note) {
        this(groups, success, note, null);
    }

    /**
     * groups must be non-null. With statuses null, every group gets "SUCCESS" or "FAILED" from the
     * success flag; otherwise statuses[index] is used and must cover every group index.
     */
    public ScanSnapshot(List<List<String>> groups, boolean success, String note, String[] statuses) {
        List<String> copiedStatuses = new ArrayList<>();
        for (int index = 0; index < groups.size(); index++) {
            copiedStatuses.add(statuses == null
                    ? (success ? "SUCCESS" : "FAILED") : statuses[index]);
        }
        this.statuses = Collections.unmodifiableList(copiedStatuses);
        List<List<String>> copiedGroups = new ArrayList<>();
        for (List<String> group : groups) {
            copiedGroups.add(Collections.unmodifiableList(new ArrayList<>(group)));
        }
        this.groups = Collections.unmodifiableList(copiedGroups);
        this.success = success;
        this.note = note == null ? "" : note;
    }
}
