package com.dalvaza.papi.enovia.commons.utils;

import com.dalvaza.papi.enovia.commons.utils.SimpleTclTreeParser.TclNode;

import java.io.IOException;
import java.io.Reader;
import java.text.ParseException;
import java.util.Iterator;

/**
 * Reads the records of a {@code dump tcl} output one at a time from a reader, with the grammar of
 * {@link SimpleTclTreeParser}. Records are separated by whitespace or new lines; new lines inside
 * braces belong to the record (multi-line page content).
 * <p>
 * A parse or read error is kept in {@link #getError()}: {@link #next()} then returns null and
 * {@link #hasNext()} becomes false.
 */
public class StreamTclTreeParser implements Iterator<TclNode> {
    private final SimpleTclTreeParser.Cursor cursor;
    private Throwable error;
    private IOException pendingError;
    private String parsedPart;

    public StreamTclTreeParser(Reader reader) {
        this.cursor = new SimpleTclTreeParser.Cursor(reader);
    }

    @Override
    public boolean hasNext() {
        if (error != null) {
            return false;
        }
        try {
            return cursor.skipWhitespace() != -1;
        } catch (IOException e) {
            // Reported by next(), where callers look for errors
            pendingError = e;
            return true;
        }
    }

    @Override
    public TclNode next() {
        if (pendingError != null) {
            error = pendingError;
            pendingError = null;
            return null;
        }
        try {
            if (cursor.skipWhitespace() == -1) {
                throw new java.util.NoSuchElementException();
            }
            return SimpleTclTreeParser.parseElement(cursor);
        } catch (ParseException | IOException e) {
            error = e;
            return null;
        } finally {
            parsedPart = cursor.part.toString();
        }
    }

    /** A ParseException or an IOException, null while all went well. */
    public Throwable getError() {
        return error;
    }

    /** The raw text of the last record returned by {@link #next()}. */
    public String getParsedPart() {
        return parsedPart;
    }
}
