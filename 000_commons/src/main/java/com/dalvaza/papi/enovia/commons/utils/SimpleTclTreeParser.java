package com.dalvaza.papi.enovia.commons.utils;

import com.google.common.base.Function;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.UncheckedIOException;
import java.text.ParseException;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Parses the Tcl lists that MQL prints with {@code dump tcl}, e.g.
 * <pre>{{Part} {3/1/2024 9:00:00 AM} {0.0.1.1 0.0.1.2} {} {{EC Part}}}</pre>
 * Each top-level element (one record per object) is a {@link TclNode}. A braced group has its
 * whitespace-separated elements as children; a bare word is a leaf. {@code \{}, {@code \}} and
 * {@code \\} are escapes, any other backslash is kept as it is ({@code F:\STORE}).
 * <p>
 * The whole text is parsed at construction; {@link #getError()} tells whether it was well formed.
 */
public class SimpleTclTreeParser implements Iterator<SimpleTclTreeParser.TclNode> {

    private final List<TclNode> nodes;
    private final ParseException error;
    private int index;

    public SimpleTclTreeParser(String text) {
        ImmutableList.Builder<TclNode> parsed = ImmutableList.builder();
        ParseException parseError = null;
        Cursor cursor = new Cursor(new StringReader(text == null ? "" : text));
        try {
            while (cursor.skipWhitespace() != -1) {
                parsed.add(parseElement(cursor));
            }
        } catch (ParseException e) {
            parseError = e;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        this.nodes = parsed.build();
        this.error = parseError;
    }

    /** Null when the text is well formed. */
    public ParseException getError() {
        return error;
    }

    @Override
    public boolean hasNext() {
        return index < nodes.size();
    }

    @Override
    public TclNode next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return nodes.get(index++);
    }

    /** Iterator over all the top-level nodes. */
    public Iterator<TclNode> iterator() {
        return nodes.iterator();
    }

    /** One element of a Tcl list: a braced group or a bare word. */
    public static class TclNode {
        public static final Function<TclNode, String> NodeToDataFun = new Function<TclNode, String>() {
            @Override
            public String apply(TclNode input) {
                return input.getData();
            }
        };

        private final String data;
        private final List<TclNode> children;

        TclNode(String data, List<TclNode> children) {
            this.data = data;
            this.children = children;
        }

        /**
         * For a bare word, the word. For a group with a single element, the data of that element,
         * so that {@code {Part}} and {@code {{EC Part}}} both read as one value. For any other group,
         * its text between the braces ({@code ""} for {@code {}}).
         */
        public String getData() {
            return data;
        }

        /** The elements of a group, in order; empty for a bare word. */
        public List<TclNode> getChildren() {
            return children;
        }

        @Override
        public String toString() {
            return children.isEmpty() ? data : children.toString();
        }
    }

    // ----------------------------------------------------------------------------------------
    // Parsing, shared with StreamTclTreeParser
    // ----------------------------------------------------------------------------------------

    /** Reads characters one at a time, keeping the text of the element being parsed. */
    static final class Cursor {
        private final Reader in;
        private int peeked = -2;
        private int offset;
        final StringBuilder part = new StringBuilder();

        Cursor(Reader in) {
            this.in = in;
        }

        int peek() throws IOException {
            if (peeked == -2) {
                peeked = in.read();
            }
            return peeked;
        }

        int read() throws IOException {
            int c = peek();
            peeked = -2;
            if (c != -1) {
                offset++;
                part.append((char) c);
            }
            return c;
        }

        /** Skips whitespace between top-level elements and starts a new part; returns the next char. */
        int skipWhitespace() throws IOException {
            while (peek() != -1 && Character.isWhitespace(peek())) {
                read();
            }
            part.setLength(0);
            return peek();
        }
    }

    /** Parses one element; the cursor must be on its first character. */
    static TclNode parseElement(Cursor cursor) throws IOException, ParseException {
        int c = cursor.peek();
        if (c == '{') {
            return parseGroup(cursor);
        } else if (c == '}') {
            throw new ParseException("Unexpected closing brace", cursor.offset);
        }
        return parseWord(cursor);
    }

    private static TclNode parseGroup(Cursor cursor) throws IOException, ParseException {
        final int openedAt = cursor.offset;
        cursor.read();
        final int start = cursor.part.length();
        ImmutableList.Builder<TclNode> children = ImmutableList.builder();
        int count = 0;
        while (true) {
            int c = cursor.peek();
            if (c == -1) {
                throw new ParseException("Missing closing brace for the brace at " + openedAt, cursor.offset);
            } else if (Character.isWhitespace(c)) {
                cursor.read();
            } else if (c == '}') {
                String raw = cursor.part.substring(start);
                cursor.read();
                List<TclNode> list = children.build();
                String data = count == 1 ? list.get(0).getData() : (count == 0 ? "" : unescape(raw));
                return new TclNode(data, list);
            } else if (c == '{') {
                children.add(parseGroup(cursor));
                count++;
            } else {
                children.add(parseWord(cursor));
                count++;
            }
        }
    }

    private static TclNode parseWord(Cursor cursor) throws IOException {
        StringBuilder word = new StringBuilder();
        while (true) {
            int c = cursor.peek();
            if (c == -1 || c == '{' || c == '}' || Character.isWhitespace(c)) {
                return new TclNode(word.toString(), Collections.<TclNode>emptyList());
            }
            cursor.read();
            if (c == '\\' && isEscaped(cursor.peek())) {
                word.append((char) cursor.read());
            } else {
                word.append((char) c);
            }
        }
    }

    private static boolean isEscaped(int c) {
        return c == '{' || c == '}' || c == '\\';
    }

    private static String unescape(String raw) {
        if (raw.indexOf('\\') < 0) {
            return raw;
        }
        StringBuilder result = new StringBuilder(raw.length());
        for (int i = 0; i < raw.length(); i++) {
            char c = raw.charAt(i);
            if (c == '\\' && i + 1 < raw.length() && isEscaped(raw.charAt(i + 1))) {
                c = raw.charAt(++i);
            }
            result.append(c);
        }
        return result.toString();
    }
}
