/*
 * Provides an HTTP request body that serializes a Payload with the given Serializer directly into
 * the output stream when the client writes the request. Nothing is buffered, so the length is
 * unknown and getContent is unsupported. A null charset means UTF-8.
 */
package com.dalvaza.enovia.api.rest.common;

import com.dalvaza.enovia.api.rest.common.json.Payload;
import com.dalvaza.enovia.api.serialization.Serializer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import org.apache.http.entity.AbstractHttpEntity;

/**
 * Serialize JSON entity.
 */
public class SerializeJsonEntity<O extends Payload> extends AbstractHttpEntity {

    private final Serializer serializer;

    private final O data;

    /**
     * May be null; writeTo then uses UTF-8.
     */
    private final Charset charset;

    public SerializeJsonEntity(final Serializer serializer, O data, final Charset charset) {
        this.serializer = serializer;
        this.data = data;
        this.charset = charset;
    }

    public SerializeJsonEntity(final Serializer serializer, O payload) {
        // Delegates with a null charset, so the body is written as UTF-8.
        this(serializer, payload, null);
    }

    @Override
    public boolean isRepeatable() {
        // Repeatable because each writeTo serializes the same data object again, rather than
        // reading a one-shot stream.
        return true;
    }

    @Override
    public long getContentLength() {
        // -1 tells HttpClient that the length is unknown.
        return -1;
    }

    @Override
    public InputStream getContent() throws IOException, UnsupportedOperationException {
        // Only writeTo can produce the body; callers that need an InputStream fail here.
        throw new UnsupportedOperationException();
    }

    @Override
    public void writeTo(final OutputStream outstream) throws IOException {
        final OutputStreamWriter writer;

        if (this.charset == null) {
            // A null charset falls back to UTF-8.
            writer = new OutputStreamWriter(outstream, StandardCharsets.UTF_8);
        } else {
            writer = new OutputStreamWriter(outstream, this.charset);
        }

        try {
            // The writer is flushed but not closed, so the underlying stream stays open for its
            // owner.
            this.serializer.serialize(this.data, writer);
            writer.flush();
        } catch (Exception e) {
            // Any serializer failure, checked or not, reaches the HTTP layer as an IOException.
            throw new IOException("Failed to serialize", e);
        }
    }

    @Override
    public boolean isStreaming() {
        return true;
    }
}
