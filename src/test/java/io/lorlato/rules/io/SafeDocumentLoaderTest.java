/*
 * Checks SafeDocumentLoader, which reads YAML or JSON, chosen by file extension, into a single
 * tree model and throws DocumentException for anything its policy refuses. The tests show that
 * both formats give the same tree and digest. They also cover the YAML features and numbers that
 * are refused, the JSON parsing errors, and file-level checks on symbolic links, size, encoding
 * and extension.
 */
package io.lorlato.rules.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SafeDocumentLoaderTest {

    final SafeDocumentLoader loader = new SafeDocumentLoader();

    @TempDir Path dir;

    @Test
    void yamlAndJsonGiveTheSameTree() throws Exception {
        // A leading byte-order mark is skipped, "~" and null both become null, and the quoted '2'
        // stays a string.
        Path yaml = Files.writeString(dir.resolve("d.yml"), "\uFEFFa: 1\nb: [x, true, null, 1.5, '2', ~]\nc: {d: -3}\n");
        // The upper-case ".JSON" extension is still recognized as JSON.
        Path json = Files.writeString(dir.resolve("d.JSON"),
                "{\"a\": 1, \"b\": [\"x\", true, null, 1.5, \"2\", null], \"c\": {\"d\": -3}}");
        assertEquals(loader.load(json).toString(), loader.load(yaml).toString());
        // The canonical digest of the two trees matches as well.
        assertEquals(CanonicalJson.digest(loader.load(json)), CanonicalJson.digest(loader.load(yaml)));
    }

    @Test
    void refusesWhatThePolicyForbids() {
        // Each entry pairs refused YAML with a fragment of the expected message:
        // 9223372036854775808 is one past the largest long, and 1e999 overflows a double.
        Map<String, String> yaml = Map.of(
                "a: &x 1\nb: 2\n", "anchors are not allowed",
                "a: !!str 1\n", "tags are not allowed",
                "a: !!map {b: 1}\n", "tags are not allowed",
                "<<: {b: 1}\n", "merge keys",
                "a: 1\na: 2\n", "duplicate key 'a'",
                "a: 1\n---\nb: 2\n", "only one YAML document",
                "a: .inf\n", "non-finite",
                "a: 1e999\n", "non-finite",
                "a: 9223372036854775808\n", "integer out of range");
        yaml.forEach((text, message) -> {
            var e = assertThrows(DocumentException.class,
                    () -> loader.parse(text.getBytes(StandardCharsets.UTF_8), SafeDocumentLoader.Format.YAML, "d.yaml"),
                    text);
            assertTrue(e.getMessage().contains(message), e.getMessage());
        });
        Map<String, String> json = Map.of(
                "{\"a\": 1, \"a\": 2}", "Duplicate field",
                "{\"a\": 1e400}", "non-finite",
                "{\"a\": 9223372036854775808}", "out of range",
                "", "empty document");
        json.forEach((text, message) -> {
            // A duplicate JSON key is reported with the JSON parser's own "Duplicate field" text,
            // and empty input is refused.
            var e = assertThrows(DocumentException.class, () -> loader.parseJson(text, "d.json"), text);
            assertTrue(e.getMessage().contains(message), e.getMessage());
        });
        // An alias is refused as an alias even though no anchor named x was defined.
        var alias = assertThrows(DocumentException.class, () -> loader.parseYaml("a: *x\n", "d.yaml"));
        assertTrue(alias.getMessage().contains("aliases are not allowed"), alias.getMessage());
    }

    @Test
    void refusesLinksLargeFilesBadBytesAndUnknownTypes() throws Exception {
        Path target = Files.writeString(dir.resolve("t.yaml"), "a: 1\n");
        Path link = Files.createSymbolicLink(dir.resolve("link.yaml"), target);
        assertTrue(assertThrows(DocumentException.class, () -> loader.load(link)).getMessage().contains("symbolic"));

        // The first limit caps the file size at 8 bytes, and the 13-byte file exceeds it.
        SafeDocumentLoader small = new SafeDocumentLoader(new DocumentLimits(8, 32, 100));
        assertTrue(assertThrows(DocumentException.class, () -> small.load(Files.writeString(dir.resolve("big.yaml"),
                "a: 123456789\n"))).getMessage().contains("limit is 8"));

        // The lone 0xE9 byte is not valid UTF-8.
        Path latin1 = Files.write(dir.resolve("l.yaml"), new byte[] {'a', ':', ' ', (byte) 0xE9});
        assertTrue(assertThrows(DocumentException.class, () -> loader.load(latin1)).getMessage().contains("UTF-8"));

        // An extension other than YAML or JSON is refused as unsupported.
        Path txt = Files.writeString(dir.resolve("d.txt"), "a: 1\n");
        assertTrue(assertThrows(DocumentException.class, () -> loader.load(txt)).getMessage().contains("unsupported"));
    }
}
