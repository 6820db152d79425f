package io.lorlato.rules.catalog;

import java.math.BigInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A semantic version {@code major.minor.patch[-preRelease]}, ordered by semver precedence: a pre-release sorts
 * before its release.
 */
public record SemVer(int major, int minor, int patch, String preRelease) implements Comparable<SemVer> {

    private static final Pattern FORM =
            Pattern.compile("(0|[1-9][0-9]*)(?:\\.(0|[1-9][0-9]*))?(?:\\.(0|[1-9][0-9]*))?(?:-([0-9A-Za-z-]+(?:\\.[0-9A-Za-z-]+)*))?");

    /** Parses "1", "1.2", "1.2.3" or "1.2.3-rc.1"; absent parts are 0. */
    public static SemVer parse(String text) {
        Matcher m = text == null ? null : FORM.matcher(text.trim());
        if (m == null || !m.matches()) {
            throw new IllegalArgumentException("not a version: " + text);
        }
        return new SemVer(Integer.parseInt(m.group(1)),
                m.group(2) == null ? 0 : Integer.parseInt(m.group(2)),
                m.group(3) == null ? 0 : Integer.parseInt(m.group(3)),
                m.group(4));
    }

    /** Semver precedence; a pre-release sorts before its release. */
    @Override
    public int compareTo(SemVer o) {
        int c = major != o.major ? Integer.compare(major, o.major)
                : minor != o.minor ? Integer.compare(minor, o.minor)
                : Integer.compare(patch, o.patch);
        if (c != 0 || (preRelease == null && o.preRelease == null)) {
            return c;
        }
        // A release sorts after any of its pre-releases.
        if (preRelease == null || o.preRelease == null) {
            return preRelease == null ? 1 : -1;
        }
        String[] a = preRelease.split("\\.");
        String[] b = o.preRelease.split("\\.");
        for (int i = 0; i < Math.min(a.length, b.length); i++) {
            boolean an = a[i].matches("[0-9]+");
            boolean bn = b[i].matches("[0-9]+");
            // Numeric identifiers compare as numbers and sort before alphanumeric ones.
            int d = an && bn ? new BigInteger(a[i]).compareTo(new BigInteger(b[i]))
                    : an != bn ? (an ? -1 : 1) : a[i].compareTo(b[i]);
            if (d != 0) {
                return d;
            }
        }
        return Integer.compare(a.length, b.length);
    }

    /** "1.2.3" or "1.2.3-rc.1". */
    @Override
    public String toString() {
        return major + "." + minor + "." + patch + (preRelease == null ? "" : "-" + preRelease);
    }
}
