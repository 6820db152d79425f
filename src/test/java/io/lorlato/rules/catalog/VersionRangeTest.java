/*
 * Checks SemVer parsing and ordering, then VersionRange parsing, inclusion and validity. The
 * ordering test walks an ascending list and compares each adjacent pair in both directions. The
 * range test drives a table of ranges, with versions each must include and versions each must
 * exclude. isValid is expected to answer false for bad input instead of throwing.
 */
package io.lorlato.rules.catalog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class VersionRangeTest {

    @Test
    void semVerParsesAndOrdersPreReleasesFirst() {
        // Missing minor and patch parts default to zero, and toString prints all three parts.
        assertEquals(new SemVer(1, 0, 0, null), SemVer.parse("1"));
        assertEquals("1.2.0", SemVer.parse("1.2").toString());
        assertEquals("1.2.3-rc.1", SemVer.parse("1.2.3-rc.1").toString());
        // A pre-release sorts below its release. Numeric identifiers compare numerically (beta.2 <
        // beta.10) and below alphanumeric ones (alpha.1 < alpha.beta). When one identifier list is
        // a prefix of another, the shorter one is lower (alpha < alpha.1).
        List<String> ascending = List.of("1.0.0-alpha", "1.0.0-alpha.1", "1.0.0-alpha.beta", "1.0.0-beta.2",
                "1.0.0-beta.10", "1.0.0-rc.1", "1.0.0", "1.0.1", "1.2.0", "1.10.0", "2.0.0");
        for (int i = 1; i < ascending.size(); i++) {
            String a = ascending.get(i - 1);
            String b = ascending.get(i);
            assertTrue(SemVer.parse(a).compareTo(SemVer.parse(b)) < 0, a + " < " + b);
            assertTrue(SemVer.parse(b).compareTo(SemVer.parse(a)) > 0, b + " > " + a);
        }
        // Refused: empty text, non-numbers, four parts, build metadata, leading zeros, negative
        // parts and an empty pre-release.
        for (String bad : new String[] {"", "x", "1.2.3.4", "1.2.3+build", "01.2", "1.-2", "1.2.3-"}) {
            assertThrows(IllegalArgumentException.class, () -> SemVer.parse(bad), bad);
        }
    }

    @Test
    void eachOperatorIncludesItsVersions() {
        // range, versions it includes, versions it excludes
        String[][] table = {
                {">=1.0 <2.0", "1.0.0 1.9.9", "0.9.9 2.0.0"},
                {">1.0", "1.0.1", "1.0.0"},
                {"<=1.2", "1.2.0 1.2.0-rc.1", "1.2.1"},
                {"=1.0.3", "1.0.3", "1.0.4"},
                {"1.0.3", "1.0.3", "1.0.3-rc.1"},
                {"^1.2", "1.2.0 1.9.9", "1.1.9 2.0.0"},
                {"^0.2.3", "0.2.3 0.2.9", "0.2.2 0.3.0"},
                {"^0.0.3", "0.0.3", "0.0.4"},
                {"~1.2.3", "1.2.3 1.2.9", "1.2.2 1.3.0"},
                {"*", "0.0.0 9.9.9", ""}};
        // Space-separated comparators must all hold. A bare version means an exact match, so it
        // excludes its own pre-release. A caret on 0.x pins the minor, a caret on 0.0.x pins the
        // patch, and a tilde pins the minor.
        for (String[] row : table) {
            VersionRange range = VersionRange.parse(row[0]);
            for (String v : row[1].split(" ")) {
                assertTrue(range.includes(v), row[0] + " includes " + v);
            }
            // "".split(" ") would yield one empty string, so an empty cell is turned into no
            // versions instead.
            for (String v : row[2].isEmpty() ? new String[0] : row[2].split(" ")) {
                assertFalse(range.includes(v), row[0] + " excludes " + v);
            }
        }
        // An exclusive upper bound at a release admits that release's pre-releases, since
        // 1.0.0-rc.1 sorts below 1.0.0.
        assertTrue(VersionRange.parse("<1.0.0").includes("1.0.0-rc.1"));
        // Surrounding whitespace is trimmed, and toString gives back the trimmed text.
        assertEquals(">=1.0 <2.0", VersionRange.parse("  >=1.0 <2.0 ").toString());
    }

    @Test
    void isValidOnlyForParsableRanges() {
        assertTrue(VersionRange.isValid(">=1 <2"));
        // "=>" is not an operator, and a bare "^" or a trailing "<" has no version; null and blank
        // text also count as invalid.
        for (String bad : new String[] {null, " ", "^", ">=x", "1.0 <", "=>1.0"}) {
            assertFalse(VersionRange.isValid(bad), String.valueOf(bad));
        }
    }
}
