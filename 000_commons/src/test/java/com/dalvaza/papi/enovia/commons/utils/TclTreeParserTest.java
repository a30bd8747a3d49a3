/*
 * Checks the two brace parsers against ENOVIA-like records: SimpleTclTreeParser reads one string,
 * and StreamTclTreeParser reads newline-separated records from a reader. Each record parses to a
 * node whose children are its columns. A braced column holds its words as children and its whole
 * text as data. Errors surface through getError, not through exceptions.
 */
package com.dalvaza.papi.enovia.commons.utils;

import com.dalvaza.papi.enovia.commons.utils.SimpleTclTreeParser.TclNode;
import org.junit.jupiter.api.Test;

import java.io.StringReader;
import java.util.List;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.*;

class TclTreeParserTest {

    private static List<String> data(TclNode column) {
        return column.getChildren().stream().map(TclNode::getData).collect(Collectors.toList());
    }

    @Test
    void recordWithNestedBracesAndEmptyColumns() {
        SimpleTclTreeParser parser = new SimpleTclTreeParser(
                "{{Part} {3/1/2024 9:00:00 AM} {0.0.1.1 0.0.1.2} {} {{EC Part} Default} {{F:\\STORE}}}");
        assertNull(parser.getError());
        List<TclNode> columns = parser.next().getChildren();
        assertFalse(parser.hasNext());
        assertEquals("Part", columns.get(0).getData());
        // A single-word column keeps the word both as its own data and as its only child.
        assertEquals("Part", columns.get(0).getChildren().get(0).getData());
        assertEquals("3/1/2024 9:00:00 AM", columns.get(1).getData());
        assertEquals(List.of("0.0.1.1", "0.0.1.2"), data(columns.get(2)));
        // Empty braces give empty-string data and no children, not null.
        assertEquals("", columns.get(3).getData());
        assertTrue(columns.get(3).getChildren().isEmpty());
        assertEquals(List.of("EC Part", "Default"), data(columns.get(4)));
        assertEquals("F:\\STORE", columns.get(5).getData());

        SimpleTclTreeParser count = new SimpleTclTreeParser("{{5}}");
        assertEquals("5", count.next().getChildren().get(0).getData());

        SimpleTclTreeParser empty = new SimpleTclTreeParser("  ");
        assertNull(empty.getError());
        assertFalse(empty.hasNext());

        // Unbalanced braces are reported through getError when the parser is built, whether a
        // closing brace is missing or there is one too many.
        assertNotNull(new SimpleTclTreeParser("{{a} {b}").getError());
        assertNotNull(new SimpleTclTreeParser("{a}}").getError());
    }

    @Test
    void streamReadsRecordsWithMultiLineValuesAndReportsErrors() {
        StreamTclTreeParser parser = new StreamTclTreeParser(new StringReader(
                "{{ERC_a} {{k1=v 1\nk2=v2\n}}}\n{{ERC_b} {}}\n{{ERC_c} {x}\n"));
        TclNode first = parser.next();
        assertNull(parser.getError());
        // getParsedPart returns the raw text of the last record, with the newlines inside braces
        // and without the separating newline.
        assertEquals("{{ERC_a} {{k1=v 1\nk2=v2\n}}}", parser.getParsedPart());
        assertEquals("ERC_a", first.getChildren().get(0).getChildren().get(0).getData());
        assertEquals("k1=v 1\nk2=v2\n", first.getChildren().get(1).getData());
        assertTrue(parser.hasNext());
        assertEquals("", parser.next().getChildren().get(1).getData());
        assertTrue(parser.hasNext());
        // The third record lacks its closing brace, so next returns null, sets the error and ends
        // iteration.
        assertNull(parser.next());
        assertNotNull(parser.getError());
        assertFalse(parser.hasNext());
    }
}
