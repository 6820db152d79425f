package io.lorlato.rules.compile;

import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

/**
 * Matching for gitignore-style globs in rules: {@code **} matches
 * across segments, {@code *} matches within one segment with no / crossing, {@code ?} matches a
 * non-/ character. Paths are project-relative with / separators; a / at the start, a backslash or a
 * Windows drive path is rejected.
 */
public final class GlobMatcher {

    private final String glob;
    private final Pattern regex;
    /** Common-case fast paths (avoid regex matchers in the per-file hot loop). */
    private final String suffix;
    private final String segment;

    private GlobMatcher(String glob, Pattern regex) {
        this.glob = glob;
        this.regex = regex;
        String literalSuffix = glob.startsWith("**/*") ? glob.substring(4) : null;
        this.suffix = literalSuffix != null && !literalSuffix.isEmpty()
                && literal(literalSuffix) ? literalSuffix : null;
        String literalSegment = glob.startsWith("**/") && glob.endsWith("/**") && glob.length() > 6
                ? glob.substring(3, glob.length() - 3) : null;
        this.segment = literalSegment != null && literal(literalSegment) ? "/" + literalSegment + "/" : null;
    }

    private static boolean literal(String s) {
        return s.chars().noneMatch(c -> c == '*' || c == '?' || c == '/');
    }

    /**
     * Once the cache holds CACHE_LIMIT entries, new globs compile on every call but behave the
     * same.
     */
    private static final ConcurrentHashMap<String, GlobMatcher> CACHE = new ConcurrentHashMap<>();
    private static final int CACHE_LIMIT = 4096;

    /**
     * Interning cache for compiled globs. The cache is bounded; past the limit, patterns compile per use.
     */
    public static GlobMatcher compile(String glob) {
        // A null glob skips the lookup, because ConcurrentHashMap rejects null keys.
        // compileUncached then throws for it.
        GlobMatcher cached = glob == null ? null : CACHE.get(glob);
        if (cached != null) {
            return cached;
        }
        GlobMatcher compiled = compileUncached(glob);
        if (CACHE.size() < CACHE_LIMIT) {
            CACHE.putIfAbsent(glob, compiled);
        }
        return compiled;
    }

    private static GlobMatcher compileUncached(String glob) {
        if (glob == null || glob.isEmpty()) {
            throw new IllegalArgumentException("empty glob");
        }
        // Rejects absolute paths, backslashes and drive prefixes such as "C:".
        if (glob.startsWith("/") || glob.contains("\\") || glob.matches("^[A-Za-z]:.*")) {
            throw new IllegalArgumentException("glob must be project-relative and use '/': " + glob);
        }
        // The -1 limit keeps trailing empty strings, so "src/" yields an empty last segment and is
        // rejected below.
        String[] segments = glob.split("/", -1);
        StringBuilder re = new StringBuilder("^");
        boolean previousWasDoubleStar = false;
        for (int i = 0; i < segments.length; i++) {
            String seg = segments[i];
            boolean last = i == segments.length - 1;
            if (seg.isEmpty()) {
                // empty segments (e.g. a trailing '/' or "//") are rejected
                throw new IllegalArgumentException("empty path segment in glob: " + glob);
            }
            if (seg.equals("..") || seg.equals(".")) {
                // relative segments would escape the project root
                throw new IllegalArgumentException("relative segments are not allowed in glob: " + glob);
            }
            if (seg.equals("**")) {
                // "/**" at the end also covers zero segments: "src/**" matches "src" and "src/";
                // "**" matches "".
                if (last) {
                    re.append(i == 0 ? ".*" : "(?:/.*)?");
                } else {
                    re.append(i == 0 ? "(?:[^/]+/)*" : "/(?:[^/]+/)*");
                }
                previousWasDoubleStar = true;
            } else {
                if (seg.contains("**")) {
                    // "a**b" is not supported rather than silently "**"-like
                    throw new IllegalArgumentException("'**' must be a whole path segment: " + glob);
                }
                // No separator follows a "**", because its pattern already ends with '/'.
                if (i > 0 && !previousWasDoubleStar) {
                    re.append('/');
                }
                for (int c = 0; c < seg.length(); c++) {
                    char ch = seg.charAt(c);
                    if (ch == '*') {
                        re.append("[^/]*"); // * never crosses a / boundary
                    } else if (ch == '?') {
                        re.append("[^/]");
                    } else if ("\\.[]{}()+-^$|".indexOf(ch) >= 0) {
                        re.append('\\').append(ch);
                    } else {
                        re.append(ch);
                    }
                }
                previousWasDoubleStar = false;
            }
        }
        re.append('$');
        return new GlobMatcher(glob, Pattern.compile(re.toString()));
    }

    /** Whether the project-relative path (POSIX separators) matches. */
    public boolean matches(String relativePosixPath) {
        if (suffix != null) {
            return relativePosixPath.endsWith(suffix)
                    && relativePosixPath.lastIndexOf('/') < relativePosixPath.length() - suffix.length();
        }
        if (segment != null) {
            return ("/" + relativePosixPath + "/").contains(segment);
        }
        return regex.matcher(relativePosixPath).matches();
    }

    public String glob() {
        return glob;
    }

    @Override
    public String toString() {
        return glob;
    }
}
