/*
 * Compiles the include, exclude and narrowing glob lists through GlobMatcher.compile and tests
 * project-relative paths against them. include must not be empty; exclude and narrowing may be.
 */
package io.lorlato.rules.compile;

import java.util.ArrayList;
import java.util.List;

/**
 * A compiled scope: {@code matches = any(include) && (narrowing empty || any(narrowing)) && !any(exclude)}.
 */
public final class PathScope {

    private final List<GlobMatcher> include;
    private final List<GlobMatcher> exclude;
    private final List<GlobMatcher> narrowing;

    public PathScope(List<String> include, List<String> exclude, List<String> narrowing) {
        if (include.isEmpty()) {
            throw new IllegalArgumentException("scope.include must not be empty");
        }
        this.include = compile(include);
        this.exclude = compile(exclude);
        this.narrowing = compile(narrowing);
    }

    private static List<GlobMatcher> compile(List<String> globs) {
        List<GlobMatcher> out = new ArrayList<>();
        for (String g : globs) {
            out.add(GlobMatcher.compile(g));
        }
        return List.copyOf(out);
    }

    public boolean matches(String path) {
        if (include.stream().noneMatch(g -> g.matches(path))) {
            return false;
        }
        if (!narrowing.isEmpty() && narrowing.stream().noneMatch(g -> g.matches(path))) {
            return false;
        }
        return exclude.stream().noneMatch(g -> g.matches(path));
    }

    /**
     * Returns the original glob strings in declared order.
     */
    public List<String> includeGlobs() {
        return include.stream().map(GlobMatcher::glob).toList();
    }

    public List<String> excludeGlobs() {
        return exclude.stream().map(GlobMatcher::glob).toList();
    }
}
