/*
 * Checks GlobMatcher, PathScope, MessageTemplate and Fingerprints. Globs are relative slash paths:
 * * and ? stay inside one segment, ** spans zero or more whole segments, and every other
 * character, braces and regex symbols included, matches itself. PathScope combines include,
 * exclude and narrowing lists. Templates collect placeholder names and render values with a list
 * separator chosen by locale.
 */
package io.lorlato.rules.compile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import io.lorlato.rules.runtime.Fingerprints;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

class PathsAndMessagesTest {

    static void assertMatches(String glob, List<String> yes, List<String> no) {
        GlobMatcher g = GlobMatcher.compile(glob);
        yes.forEach(p -> assertEquals(true, g.matches(p), glob + " ~ " + p));
        no.forEach(p -> assertEquals(false, g.matches(p), glob + " !~ " + p));
    }

    @Test
    void globForms() {
        assertMatches("src/**", List.of("src", "src/A.java", "src/a/b/C.java"), List.of("srcx/A.java", "lib/src/A.java"));
        assertMatches("**", List.of("", "a", "a/b/c"), List.of());
        assertMatches("a/**/b", List.of("a/b", "a/x/b", "a/x/y/b"), List.of("ab", "a/xb", "x/a/b"));
        assertMatches("src/*.java", List.of("src/A.java"), List.of("src/a/A.java", "A.java"));
        // ? matches exactly one character, and never a slash.
        assertMatches("src/?.java", List.of("src/A.java"), List.of("src/AB.java", "src//.java"));
        // Braces are not alternation, and regex metacharacters are literal.
        assertMatches("{a,b}.java", List.of("{a,b}.java"), List.of("a.java"));
        assertMatches("a+b(c)[d]$.java", List.of("a+b(c)[d]$.java"), List.of("aab(c)d$.java"));
        // fast paths: a literal suffix after **/* and a literal segment between **/ and /**
        assertMatches("**/*.java", List.of("A.java", "a/b/A.java", "a/.java"), List.of("A.javax", "a.java/B", "A_java"));
        // * may match nothing, so "Test.java" at the root matches, and the suffix must end the
        // path.
        assertMatches("**/*Test.java", List.of("a/FooTest.java", "Test.java"), List.of("a/Test.java/x", "FooTest.javas"));
        // "test" must be a whole segment, so "atest", "tests" and "test.java" fail.
        assertMatches("**/test/**", List.of("test", "test/A.java", "a/test/b/A.java", "a/test"),
                List.of("atest/A.java", "a/tests/A.java", "a/test.java"));
    }

    @Test
    void refusedGlobs() {
        // Refused: null, empty, absolute, backslash, drive letter, empty segment, trailing slash,
        // "." or ".." segments, and ** joined to other characters.
        for (String bad : Arrays.asList(null, "", "/abs/**", "a\\b", "C:/x", "a//b", "src/", "../x", "a/./b", "a**/b")) {
            assertThrows(IllegalArgumentException.class, () -> GlobMatcher.compile(bad), String.valueOf(bad));
        }
        // A scope with no include globs is refused.
        assertThrows(IllegalArgumentException.class, () -> new PathScope(List.of(), List.of(), List.of()));
    }

    @Test
    void scopeIsIncludeAndNarrowingLessExclude() {
        // A path must match an include glob and, when the third list is non-empty, one of its
        // globs, and must match no exclude glob: lib/A.java fails the third list, and
        // src/gen/A.java is excluded.
        PathScope scope = new PathScope(List.of("src/**", "lib/**"), List.of("**/gen/**"), List.of("src/**"));
        assertEquals(true, scope.matches("src/A.java"));
        assertEquals(false, scope.matches("lib/A.java"));
        assertEquals(false, scope.matches("src/gen/A.java"));
        assertEquals(true, new PathScope(List.of("src/**", "lib/**"), List.of(), List.of()).matches("lib/A.java"));
    }

    @Test
    void templatesParseAndRender() {
        // "{{" yields a literal brace, and placeholders are kept once each in order of first use:
        // b, then a.
        MessageTemplate t = MessageTemplate.parse("{{literal}} {b} in {a}, {b}");
        assertEquals(List.of("b", "a"), List.copyOf(t.placeholders()));
        // A placeholder with no value renders as "?".
        assertEquals("{literal} x in ?, x", t.render(Map.of("b", "x")));
        // Refused: unbalanced braces, an empty name, a digit, a dot or a space in a name, and a
        // stray "}" after a placeholder.
        for (String bad : new String[] {"{", "a}", "{}", "{0}", "{a.b}", "{a}}", "{a b}"}) {
            assertThrows(IllegalArgumentException.class, () -> MessageTemplate.parse(bad), bad);
        }
        MessageTemplate list = MessageTemplate.parse("[{items}]");
        // Nested lists are flattened, and null elements render as "?".
        Map<String, Object> values = Map.of("items", List.of("a", List.of("b", "c"), Arrays.asList((Object) null)));
        assertEquals("[a, b, c, ?]", list.render(values));
        // "ja" and "zh-CN" join items with the ideographic comma U+3001, while "ZH" gets the
        // default ", ".
        assertEquals("[a\u3001b\u3001c\u3001?]", list.render(values, "ja"));
        assertEquals("[a\u3001b\u3001c\u3001?]", list.render(values, "zh-CN"));
        assertEquals("[a, b, c, ?]", list.render(values, "ZH"));
        assertEquals(Set.of(), MessageTemplate.parse("plain").placeholders());
    }

    @Test
    void fingerprintsKeepFieldsApart() {
        String f = Fingerprints.of("r", "a/B.java", "x");
        // The fingerprint is a fixed 32 characters and the same inputs always give the same value.
        assertEquals(32, f.length());
        assertEquals(f, Fingerprints.of("r", "a/B.java", "x"));
        // Shifting a character across a field boundary changes the result, so fields are not
        // simply concatenated.
        assertNotEquals(Fingerprints.of("ab", "c", "x"), Fingerprints.of("a", "bc", "x"));
    }
}
