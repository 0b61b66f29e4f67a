/*
 * Writes, stores, parses and compares small text markers of the form "v2 <owner> <time>
 * <sequence>", and also parses an older one- or two-number form. It can also read the kernel boot
 * id. formatMarker builds the text and writeMarkerFile stores it durably. parseMarker turns text
 * back into an immutable Marker. selectMarkerFor keeps the newest of up to three candidates,
 * preferring one owned by the expected package, and isMarkerValid then checks it by owner or
 * against a time floor.
 */
package io.github.pelmeria.cleonexit;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.nio.charset.Charset;

public final class HookStatusMarker {
    /**
     * Sequence is -1 for a legacy marker that carried only a time, and owner is empty when none
     * was recorded ("-" in v2 text, or any legacy text).
     */
    public static final class Marker {
        public final long time;
        public final int sequence;
        public final String owner;
        public final boolean isV2;

        private Marker(long time, int sequence, String owner, boolean isV2) {
            this.time = time;
            this.sequence = sequence;
            this.owner = owner == null ? "" : owner;
            this.isV2 = isV2;
        }
    }

    private static final Charset UTF8 = Charset.forName("UTF-8");

    private HookStatusMarker() {}

    /**
     * Returns the trimmed first line of the kernel boot id file, or an empty string when the file
     * is missing, empty or unreadable; every failure is swallowed.
     */
    public static String getBootId() {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader("/proc/sys/kernel/random/boot_id"));
            String line = reader.readLine();
            return line == null ? "" : line.trim();
        } catch (Throwable ignored) {
            return "";
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Throwable ignored) {
                }
            }
        }
    }

    /**
     * An empty owner or one containing whitespace becomes "-", since parseMarker splits on
     * whitespace and needs exactly four tokens; e.g. owner "a b", time 100, sequence 2 gives "v2 -
     * 100 2".
     */
    public static String formatMarker(long time, int sequence, String owner) {
        String normalizedOwner = owner == null ? "" : owner.trim();
        if (normalizedOwner.length() == 0 || containsWhitespace(normalizedOwner)) {
            normalizedOwner = "-";
        }
        return "v2 " + normalizedOwner + " " + time + " " + sequence;
    }

    /**
     * Returns null instead of throwing for null, blank, malformed or out-of-range input, because
     * number parse errors are caught below.
     */
    public static Marker parseMarker(String raw) {
        if (raw == null) return null;
        String value = raw.trim();
        if (value.length() == 0) return null;
        String[] parts = value.split("\\s+");
        try {
            if ("v2".equals(parts[0])) {
                // "v2 - 100 3" yields owner "", time 100 and sequence 3, while a zero time or a
                // negative sequence is rejected.
                if (parts.length != 4) return null;
                long time = Long.parseLong(parts[2]);
                int sequence = Integer.parseInt(parts[3]);
                if (time <= 0L || sequence < 0) return null;
                String owner = "-".equals(parts[1]) ? "" : parts[1];
                return new Marker(time, sequence, owner, true);
            }
            // Legacy format: "<time>" or "<time> <sequence>"
            if (parts.length < 1 || parts.length > 2) return null;
            long time = Long.parseLong(parts[0]);
            // In the legacy form "100" gives sequence -1 and "100 4" gives 4.
            int sequence = parts.length == 2 ? Integer.parseInt(parts[1]) : -1;
            if (time <= 0L || sequence < -1) return null;
            return new Marker(time, sequence, "", false);
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    public static Marker selectMarker(String bootSnapshot, String currentFile, String expectedPackage) {
        return selectMarkerFor(bootSnapshot, currentFile, null, expectedPackage);
    }

    /**
     * Null or unparsable inputs drop out. A marker whose owner equals the expected package beats
     * any unowned or foreign one, even an older one. Only when none matches is the newest of all
     * three returned, or null if none parsed.
     */
    public static Marker selectMarkerFor(String bootSnapshot, String currentFile, String currentContent, String expectedPackage) {
        Marker snapshot = parseMarker(bootSnapshot);
        Marker current = parseMarker(currentFile);
        Marker content = parseMarker(currentContent);
        String expected = expectedPackage == null ? "" : expectedPackage.trim();
        Marker packageMarker = pickNewer(
                pickNewer(
                        matchesPackage(snapshot, expected) ? snapshot : null,
                        matchesPackage(current, expected) ? current : null),
                matchesPackage(content, expected) ? content : null);
        if (packageMarker != null) return packageMarker;
        return pickNewer(pickNewer(snapshot, current), content);
    }

    /**
     * When both the owner and the expected package are set, validity is plain equality and the
     * time is ignored. Otherwise the time must reach a positive floor, so a floor of 0 rejects
     * unowned markers.
     */
    public static boolean isMarkerValid(Marker marker, String expectedPackage, long accessibleFloor) {
        if (marker == null) return false;
        String expected = expectedPackage == null ? "" : expectedPackage.trim();
        if (marker.owner.length() > 0 && expected.length() > 0) {
            return marker.owner.equals(expected);
        }
        return accessibleFloor > 0L && marker.time >= accessibleFloor;
    }

    /**
     * Overwrites the target with the content plus a newline, creating parent directories first. It
     * syncs the descriptor to storage before returning true, and any failure returns false.
     */
    public static boolean writeMarkerFile(File target, String content) {
        if (target == null || content == null) return false;
        File parent = target.getParentFile();
        if (parent != null && !parent.exists()) {
            if (!parent.mkdirs() && !parent.isDirectory()) return false;
        }
        FileOutputStream output = null;
        try {
            output = new FileOutputStream(target, false);
            output.write(content.getBytes(UTF8));
            output.write('\n');
            output.flush();
            output.getFD().sync();
            return true;
        } catch (Throwable ignored) {
            return false;
        } finally {
            if (output != null) {
                try {
                    output.close();
                } catch (Throwable ignored) {
                }
            }
        }
    }

    private static boolean matchesPackage(Marker marker, String expected) {
        return marker != null && expected.length() > 0 && marker.owner.length() > 0 && marker.owner.equals(expected);
    }

    /**
     * The larger time wins. On equal time a marker with an owner beats one without, then the
     * higher sequence wins, and ties go to first. E.g. (100, "", 5) against (100, "p", 1) returns
     * the second.
     */
    private static Marker pickNewer(Marker first, Marker second) {
        if (first == null) return second;
        if (second == null) return first;
        if (first.time != second.time) return first.time > second.time ? first : second;
        if ((first.owner.length() > 0) != (second.owner.length() > 0)) return first.owner.length() > 0 ? first : second;
        return first.sequence >= second.sequence ? first : second;
    }

    private static boolean containsWhitespace(String value) {
        for (int i = 0; i < value.length(); i++) {
            if (Character.isWhitespace(value.charAt(i))) return true;
        }
        return false;
    }
}
