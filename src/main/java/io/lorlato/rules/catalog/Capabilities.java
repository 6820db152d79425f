package io.lorlato.rules.catalog;

import java.util.List;

/**
 * The capability identifiers implemented by the AST layer. Names are stable and shared with declarative
 * detectors in rule packages.
 */
public final class Capabilities {

    /** Array initializer elements and aggregations built with writes. */
    public static final String JAVA_ARRAY_INITIALIZER = "java.ast.array-initializer.v1";

    /** Symbol identity (declaring type, static member, constructor) and scope. */
    public static final String JAVA_SYMBOL_IDENTITY = "java.symbol.identity.v1";

    /** Real read references for local-variable symbols. */
    public static final String JAVA_SYMBOL_READS = "java.symbol.reads.v1";

    /** Fact-table aggregation. */
    public static final String JAVA_AGGREGATION = "java.ast.aggregation.v1";

    /** Local-variable symbol resolution within a compilation. */
    public static final String JAVA_LOCAL_SYMBOL = "java.symbol.local-scope.v1";

    /** Direct method-call extraction. */
    public static final String JAVA_CALLS = "java.calls.direct.v1";

    /** Numbered parameter/column family normalization. */
    public static final String JAVA_SEQUENCE_FAMILY = "java.sequence.numbered-family.v1";

    /** Prepared-statement parameter linking. */
    public static final String JAVA_JDBC_STATEMENT = "java.jdbc.prepared-statement.v1";

    /** Facelets EL reference extraction. */
    public static final String XHTML_EL = "xhtml.el-references.v1";

    /** Facelets recursive element/attribute extraction. */
    public static final String XHTML_ELEMENTS = "xhtml.elements.v1";

    /** Project-wide CDI bean metadata index. */
    public static final String JAVA_BEAN_INDEX = "java.cdi.bean-index.v1";

    /** Comparison-view capability: a snapshot pair (base + head) is available. */
    public static final String SVN_SNAPSHOT_PAIR = "svn.snapshot-pair.v1";

    /** Comparison-view capability: method-aware semantic match of base and head. */
    public static final String SVN_SEMANTIC_REGION_MATCH = "svn.semantic-region-match.v1";

    // --- extension-platform facts ---------

    /** Expression-level Java AST facts. */
    public static final String JAVA_EXPRESSIONS = "java.ast.expressions.v1";

    /** Statement tree facts. */
    public static final String JAVA_STATEMENTS = "java.ast.statements.v1";

    /** Declaration facts (fields, methods, parameters, constructors, initializers). */
    public static final String JAVA_DECLARATIONS = "java.ast.declarations.v1";

    /** Method-invocation occurrences. */
    public static final String JAVA_INVOCATIONS = "java.calls.invocations.v1";

    /** Resolved type names and reference kinds. */
    public static final String JAVA_RESOLVED_TYPES = "java.types.resolved.v1";

    /** The versioned extension facts API. */
    public static final String EXTENSION_FACTS_API = "extension.facts-api.v1";

    /** Loop work facts. */
    public static final String JAVA_LOOP_WORK = "java.ast.loop-work.v1";

    /** Intra-procedural taint tracking. */
    public static final String JAVA_TAINT = "java.taint.intra-procedural.v1";

    /** JDK security/crypto API use facts. */
    public static final String JAVA_SECURITY_API = "java.security.api-use.v1";

    /** Unescaped Facelets output facts. */
    public static final String XHTML_UNESCAPED = "xhtml.output.unescaped.v1";

    /** MyBatis {@code ${...}} SQL substitution facts in XML mappers. */
    public static final String XML_MYBATIS_SUBSTITUTIONS = "xml.mybatis.substitutions.v1";

    /**
     * Holds only constants and static helpers, so it is never instantiated.
     */
    private Capabilities() {}

    /** The capability set the built-in extractors provide. */
    public static List<String> core() {
        // List.of yields an immutable list. DetectorRegistry copies it into an insertion-ordered
        // set, so this order is the order in which capabilities are advertised. A constant missing
        // here is never reported by hasCapability, because lookup is by exact string.
        return List.of(JAVA_ARRAY_INITIALIZER,
                JAVA_SYMBOL_IDENTITY,
                JAVA_SYMBOL_READS,
                JAVA_AGGREGATION,
                JAVA_LOCAL_SYMBOL,
                JAVA_CALLS,
                JAVA_SEQUENCE_FAMILY,
                JAVA_JDBC_STATEMENT,
                XHTML_EL,
                XHTML_ELEMENTS,
                JAVA_BEAN_INDEX,
                SVN_SNAPSHOT_PAIR,
                SVN_SEMANTIC_REGION_MATCH,
                JAVA_EXPRESSIONS,
                JAVA_STATEMENTS,
                JAVA_DECLARATIONS,
                JAVA_INVOCATIONS,
                JAVA_RESOLVED_TYPES,
                EXTENSION_FACTS_API,
                JAVA_LOOP_WORK,
                JAVA_TAINT,
                JAVA_SECURITY_API,
                XHTML_UNESCAPED,
                XML_MYBATIS_SUBSTITUTIONS
        );
    }

    /** Capabilities that require a comparison view. */
    public static boolean requiresComparison(String capability) {
        // The test is a prefix match only. Any capability whose id starts with "svn." counts as
        // needing a comparison view, so a new comparison capability must keep that prefix. A null
        // argument throws NullPointerException.
        return capability.startsWith("svn.");
    }
}
