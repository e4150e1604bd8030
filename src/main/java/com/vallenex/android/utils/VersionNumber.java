/*
 * Parses a dotted version into integer parts and orders versions part by part, treating a missing
 * part as zero. So 10.5 equals 10.5.0, and 10.5 comes before 10.5.7.
 */
package com.vallenex.android.utils;

/** A dotted version number ("10.5.7.0"); missing parts count as 0. */
public class VersionNumber implements Comparable<VersionNumber> {

    private final int[] parts;

    /** @throws NumberFormatException when a part isn't a number */
    public VersionNumber(String version) {
        // split takes a regex, so the dot is escaped. An empty part, as in an empty string or
        // "1..2", makes parseInt throw.
        String[] split = version.trim().split("\\.");
        parts = new int[split.length];
        for (int i = 0; i < split.length; i++) {
            parts[i] = Integer.parseInt(split[i].trim());
        }
    }

    @Override
    public int compareTo(VersionNumber other) {
        int length = Math.max(parts.length, other.parts.length);
        for (int i = 0; i < length; i++) {
            // Example: comparing 10.5 with 10.5.7, index 2 compares 0 with 7 and returns -1.
            int a = i < parts.length ? parts[i] : 0;
            int b = i < other.parts.length ? other.parts[i] : 0;
            if (a != b) {
                return a < b ? -1 : 1;
            }
        }
        return 0;
    }

    public boolean equalOrGreaterThan(VersionNumber other) {
        return compareTo(other) >= 0;
    }
}
