/*
 * Carries a byte stream inside one JSON object so binary content can travel as JSON text. The
 * writer (an OutputStream) buffers bytes in 8192-byte chunks, writes each chunk as a Base64 string
 * into a "data" array, and on close adds "length" with the raw byte count. On failure it instead
 * ends the array, adds an "error" string holding a serialized throwable, and ends the object. The
 * reader (an InputStream) pulls parser events only when its decoded chunk runs out, and its close
 * rethrows a received error or checks that the bytes read match "length". Both sides are small
 * enum-driven state machines, so callers must write or read everything before calling close.
 */
package com.dalvaza.enovia.api.rest.common.serialization.json;

import com.dalvaza.papi.enovia.commons.logging.FrameWorkLoggerWrapper;
import com.dalvaza.papi.enovia.commons.logging.LoggerWrapper;
import com.google.common.base.Preconditions;

import jakarta.json.Json;
import jakarta.json.stream.JsonGenerator;
import jakarta.json.stream.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;

import org.apache.commons.codec.binary.Base64;

/**
 * Holds a deserializer and a serializer for some binary data.
 * 
 */
public final class BinaryResultStreamSerializer {

    /**
     * Used only when encoding a chunk fails, just before the failure is turned into an error
     * attribute.
     */
    private static final LoggerWrapper logger = FrameWorkLoggerWrapper
            .getFrameWorkLoggerWrapper(BinaryResultStreamSerializer.class);

    /**
     * Writer-side chunk size: every full chunk becomes one Base64 string in the data array, and
     * only the last one or a flushed one may be shorter.
     */
    private static final int BUFFER_SIZE = 8192;

    /**
     * These three keys are the only root keys the reader accepts; any other key aborts parsing.
     */
    private static final String DATA_ATTRIBUTE = "data";

    private static final String ERROR_ATTRIBUTE = "error";

    private static final String LENGTH_ATTRIBUTE = "length";

    private BinaryResultStreamSerializer() {
        // Empty constructor
    }

    /**
     * Reads the object shape BinaryStreamSerializer writes and hands out the decoded bytes;
     * nothing is parsed until the first read.
     */
    public static class BinaryResultStreamDeserializer extends InputStream implements AutoCloseable {

        /**
         * INIT is before the root object, ROOT is between keys, DATA is inside the data array, and
         * ERROR and LENGHT last from their key until its value arrives.
         */
        enum PARSE_STATE {
            INIT, ROOT, DATA, ERROR, LENGHT
        };

        private final JsonParser parser;

        /**
         * The first failure from parsing, or the throwable decoded from an error attribute; once
         * set, reads throw it and close rethrows it.
         */
        private Throwable error;

        private PARSE_STATE current;

        /**
         * Bytes decoded from the latest data string, null until the first one arrives; index is
         * the next unread position in it.
         */
        private byte[] buffer;

        private int index;

        private boolean isFinished;

        /**
         * Bytes handed out so far, or -1 while no fill has completed; close compares it with
         * expectedCount.
         */
        private long readCount;

        /**
         * Value of the length attribute, -1 until it is parsed, which only happens by reading up
         * to the end.
         */
        private long expectedCount;

        public BinaryResultStreamDeserializer(InputStream jsonStream) {
            this.parser = Json.createParser(jsonStream);
            this.current = PARSE_STATE.INIT;
            this.buffer = null;
            this.error = null;
            this.index = 0;
            this.readCount = -1;
            this.expectedCount = -1;
            this.isFinished = false;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            // Same bounds as InputStream.read; a violation throws IllegalArgumentException rather
            // than IndexOutOfBoundsException.
            Preconditions.checkArgument(b != null, "The buffer must not be null");
            Preconditions.checkArgument(off >= 0, "The offset must be 0 or more");
            Preconditions.checkArgument(len >= 0, "The length must be 0 or more");
            Preconditions.checkArgument((off + len) <= b.length,
                    "The offset + length must be equal or less than the size of the buffer");
            // Loops because a fill may yield an empty chunk, as when the writer flushed with
            // nothing pending; such a chunk is skipped instead of returning 0.
            for (;;) {
                if ((this.buffer != null) && (this.index < this.buffer.length)) {
                    // Serves at most the rest of the current chunk, so a call can return fewer
                    // than len bytes while more follow: with an 8192-byte chunk and len 10000 it
                    // returns 8192.
                    final int sz = Math.min(this.buffer.length - this.index, len);
                    System.arraycopy(this.buffer, this.index, b, off, sz);
                    this.index += sz;
                    this.readCount += sz;
                    return sz;
                }
                // Fills only once the current chunk is fully consumed, so replacing the buffer
                // never loses unread bytes.
                this.fillBuffer();
                if (this.error != null) {
                    throw new IOException(this.error.toString(), this.error);
                }
                // Turns the -1 marker into 0 once the stream has been reached, so empty content
                // read to its end closes with 0 matching a length of 0.
                if (this.readCount < 0) {
                    this.readCount = 0;
                }

                // After the root object ends, later calls keep returning -1 because the parser has
                // no more events and isFinished stays set.
                if (this.isFinished) {
                    return -1;
                }
            }
        }

        /**
         * Same flow as the bulk read, one byte at a time.
         */
        @Override
        public int read() throws IOException {
            for (;;) {
                if ((this.buffer != null) && (this.index < this.buffer.length)) {
                    this.readCount++;
                    // Masking gives 0 to 255, so a byte of value -1 is not mistaken for the end of
                    // the stream.
                    return this.buffer[this.index++] & 0xFF;
                }

                this.fillBuffer();
                if (this.error != null) {
                    throw new IOException(this.error.toString(), this.error);
                }
                if (this.readCount < 0) {
                    this.readCount = 0;
                }

                if (this.isFinished) {
                    return -1;
                }
            }
        }

        /**
         * Fills the buffer with some new content
         * 
         * @throws IOException
         *         When the operation fails
         */
        private void fillBuffer() throws IOException {
            // Consumes events until one data string is decoded, the root object ends or the input
            // runs out; length and error values are absorbed along the way without returning.
            try {
                while (this.parser.hasNext()) {
                    // Reads the stream
                    final JsonParser.Event event = this.parser.next();
                    switch (event) {
                        case END_OBJECT:
                            // Only the root object can end here, since no nested object is ever
                            // accepted.
                            Preconditions.checkState(this.current == PARSE_STATE.ROOT,
                                    "The root JSON object was expected");
                            this.isFinished = true;
                            return;

                        case KEY_NAME:
                            Preconditions.checkState(this.current == PARSE_STATE.ROOT,
                                    "The root JSON object was expected for a key value");
                            final String key = this.parser.getString();

                            // Check the next state according to the known keys
                            // We assume that the size of the attribute arrives at the end
                            if (DATA_ATTRIBUTE.equals(key)) {
                                this.current = PARSE_STATE.DATA;
                            } else if (ERROR_ATTRIBUTE.equals(key)) {
                                this.current = PARSE_STATE.ERROR;
                            } else if (LENGTH_ATTRIBUTE.equals(key)) {
                                this.current = PARSE_STATE.LENGHT;
                            } else {
                                // An unknown key is an IOException; the catch below records it in
                                // error before rethrowing.
                                throw new IOException("Unsupported root object's key '" + key + "'");
                            }
                            break;

                        case VALUE_FALSE:
                        case VALUE_TRUE:
                            throw new IOException("No boolean value is supported");

                        case VALUE_NULL:
                            throw new IOException("No null value is supported");

                        case START_ARRAY:
                            Preconditions.checkState(this.current == PARSE_STATE.DATA, "The DATA state was expected");
                            // Then arrives the data to read, which are
                            // given as string.
                            // stay in this state
                            break;

                        case END_ARRAY:
                            Preconditions.checkState(this.current == PARSE_STATE.DATA,
                                    "The data contained within a JSON array was expected");
                            // Returning to ROOT lets the following key, usually length or error,
                            // pass the state check.
                            this.current = PARSE_STATE.ROOT;
                            break;

                        case VALUE_NUMBER:
                            // Should always be a long, to specify the count
                            // of bytes
                            if (this.current == PARSE_STATE.LENGHT) {
                                // The length is the raw byte count the writer counted, not the
                                // Base64 text length.
                                this.expectedCount = this.parser.getLong();
                                this.current = PARSE_STATE.ROOT;
                            } else {
                                throw new IOException("Was not excepting a number here, current state " + this.current);
                            }
                            break;

                        case VALUE_STRING: {
                            final String stringValue = this.parser.getString();
                            switch (this.current) {
                                case DATA:
                                    // Replaces the previous chunk and returns, so only one decoded
                                    // chunk is held at a time.
                                    this.buffer = Base64.decodeBase64(stringValue);
                                    this.index = 0;
                                    return;

                                case ERROR:
                                    // Récupère l'erreur et la propage dans le flux
                                    this.error = ThrowableSimpleSerializer.deSerialize(
                                            Json.createReader(new StringReader(stringValue)).readObject());
                                    this.current = PARSE_STATE.ROOT;
                                    break;

                                default:
                                    throw new IOException("Was not excepting a string here, current state "
                                            + this.current);
                            }
                        }
                            break;

                        case START_OBJECT:
                            Preconditions.checkState(this.current == PARSE_STATE.INIT,
                                    "Was not expecting another object than the root JSON");
                            this.current = PARSE_STATE.ROOT;
                            break;

                        default:
                            break;

                    }
                }
            } catch (IOException e) {
                // Kept so close reports the same failure after read has thrown it.
                this.error = e;
                throw e;
            } catch (Throwable e) {
                this.error = e;
                throw new IOException("Failed to fill deserialization buffer", e);
            }
        }

        @Override
        public void close() throws IOException {
            // The checks run in order: recorded error, then a missing length, then a count
            // mismatch; a length of 100 with 60 bytes read gives "Expected to receive 100 bytes
            // but received 60 bytes".
            this.parser.close();
            if (this.error instanceof IOException) {
                throw IOException.class.cast(this.error);
            } else if (this.error != null) {
                throw new IOException("Error occured when deserializing data stream", this.error);
            } else if (this.expectedCount < 0) {
                throw new IOException("Deserialization stream halted before sending to complete data.");
            } else if (this.readCount != this.expectedCount) {
                throw new IOException("Expected to receive " + this.expectedCount + " bytes but received "
                        + this.readCount + " bytes");
            }
            // else no error occurred, all is fine...
        }
    }

    /**
     * Writes {"data":[...],"length":n} on close, or {"data":[...],"error":"..."} after writeError;
     * once CLOSED, writes are dropped.
     */
    public final static class BinaryStreamSerializer extends OutputStream implements AutoCloseable {

        /**
         * ROOT is inside the root object with no open array, DATA is inside the data array, and
         * CLOSED means the object and the generator are finished.
         */
        private static enum EMIT_STATE {
            ROOT, DATA, CLOSED,
        };

        private final JsonGenerator generator;

        private EMIT_STATE current;

        /**
         * Bytes waiting to be encoded; index counts them and is reset to 0 after each flush.
         */
        private final byte[] buffer = new byte[BUFFER_SIZE];

        private int index = 0;

        /**
         * Raw bytes encoded so far, -1 until the first flush; close writes it as the length.
         */
        private long writtenCount;

        /**
         * The root object is opened here, while the data array is opened lazily by the first
         * isEnabled call.
         */
        public BinaryStreamSerializer(OutputStream stream) {
            this.generator = Json.createGenerator(stream);
            this.generator.writeStartObject();
            this.current = EMIT_STATE.ROOT;
            this.writtenCount = -1;
        }

        /**
         * ROOT falls through to DATA on purpose: the first call opens the data array and reports
         * true, and later calls in DATA just report true.
         */
        private boolean isEnabled() {
            switch (this.current) {
                case ROOT:
                    this.generator.writeStartArray(DATA_ATTRIBUTE);
                    this.current = EMIT_STATE.DATA;

                case DATA:
                    return true;

                case CLOSED:
                    return false;

                default:
                    throw new IllegalStateException("Unsupported state " + this.current);

            }
        }

        /**
         * Counts only bytes already flushed; pending buffered bytes are not included, and -1 means
         * nothing was flushed yet.
         */
        public long getCount() {
            return this.writtenCount;
        }

        @Override
        public void write(byte[] b, int off, int len) {
            Preconditions.checkArgument(b != null, "The buffer must not be null");
            Preconditions.checkArgument(off >= 0, "The offset must be 0 or more");
            Preconditions.checkArgument(len >= 0, "The length must be 0 or more");
            Preconditions.checkArgument((off + len) <= b.length,
                    "The offset + lenght must be equal or less than the size of the buffer");

            // After CLOSED, bytes are silently discarded and no exception is thrown.
            if (this.isEnabled() == false) {
                return;
            }

            while (len > 0) {
                // Flushes only when the buffer is full, before copying more, so writing 10000
                // bytes emits one 8192-byte chunk and leaves 1808 pending until the next flush or
                // close.
                if (this.index == this.buffer.length) {
                    this.flush();
                }
                final int sz = Math.min(this.buffer.length - this.index, len);
                System.arraycopy(b, off, this.buffer, this.index, sz);
                off += sz;
                len -= sz;
                this.index += sz;
            }
        }

        @Override
        public void flush() {

            // When closed there is no array to write into, so only the generator's own flush is
            // passed through.
            if (this.isEnabled() == false) {
                this.generator.flush();
                return;
            }

            try {
                final byte[] encoded;
                // A full buffer is encoded directly, while a partial one is copied so that only
                // the pending bytes are encoded.
                if (this.index == this.buffer.length) {
                    encoded = this.buffer;
                } else {
                    encoded = new byte[this.index];
                    System.arraycopy(this.buffer, 0, encoded, 0, this.index);
                }

                // Each call writes one string, even an empty one when nothing is pending; the
                // reader decodes it to an empty chunk and skips it.
                this.generator.write(java.util.Base64.getEncoder().encodeToString(encoded));
                this.index = 0;
                this.generator.flush();

                if (this.writtenCount < 0) {
                    this.writtenCount = 0;
                }
                // Counts raw bytes, not encoded characters: an 8192-byte chunk adds 8192 though
                // its Base64 text has 10924 characters.
                this.writtenCount += encoded.length;
            } catch (Throwable t) {
                logger.error("Failed to flush binary outbound content", t);
                this.writeError(t);
            }
        }

        @Override
        public void write(int b) {
            if (this.isEnabled() == false) {
                return;
            }

            if (this.index == this.buffer.length) {
                this.flush();
            }
            // Bytes that fill the buffer stay pending until the next write, flush or close.
            this.buffer[this.index++] = (byte) b;
        }

        /**
         * Returns true when the error attribute was written and the object closed, or false for a
         * null error or an already closed stream.
         */
        public boolean writeError(Throwable error) {

            // If the stream is still in ROOT, isEnabled opens an empty data array here, so the
            // DATA case always runs and the output always has a data array.
            if ((error == null) || (this.isEnabled() == false)) {
                return false;
            }

            switch (this.current) {
                case DATA:
                    // Bytes still pending in the buffer are not encoded before the array is ended.
                    this.generator.writeEnd();
                    this.current = EMIT_STATE.ROOT;

                case ROOT: {
                    Preconditions.checkState(this.current == EMIT_STATE.ROOT);
                    final StringWriter errorWriter = new StringWriter();
                    final JsonGenerator gen = Json.createGenerator(errorWriter);

                    gen.writeStartObject();
                    final ThrowableSimpleSerializer t = new ThrowableSimpleSerializer();
                    // The throwable goes into a separate JSON object and is then embedded as a
                    // string, which the reader parses back with Json.createReader.
                    t.serializeInternal(gen, error);
                    gen.writeEnd();
                    gen.flush();
                    this.generator.write(ERROR_ATTRIBUTE, errorWriter.toString());
                    // The root object is ended here, so no "length" follows an error.
                    this.generator.writeEnd();
                    this.generator.flush();
                    // Closing the generator also closes the underlying output stream, as JSON-P
                    // generators do.
                    this.generator.close();
                    this.current = EMIT_STATE.CLOSED;
                }
                    break;

                case CLOSED:
                    return false;
            }

            return true;
        }

        @Override
        public void close() {

            // A no-op after writeError or a prior close, so an error object is never followed by a
            // length.
            if (this.current == EMIT_STATE.CLOSED) {
                return;
            }

            // Opens the data array if nothing was written yet, so empty content still gets "length".
            if (this.isEnabled()) {
                // The pending bytes are flushed first, so writtenCount is at least 0 by the time
                // it is written as the length.
                this.flush();
                this.generator.writeEnd();
                this.current = EMIT_STATE.ROOT;

                this.generator.write(LENGTH_ATTRIBUTE, this.writtenCount);
            }

            // Ends the root object only when the length path ran; after a failed flush the stream
            // is already CLOSED.
            if (this.current == EMIT_STATE.ROOT) {
                this.generator.writeEnd();
                this.generator.flush();
                this.generator.close();
                this.current = EMIT_STATE.CLOSED;
            }
        }

    }

}
