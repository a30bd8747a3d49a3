/*
 * Converts a VersionResponse to and from a JSON object that holds a single "version" string. The
 * overloads that take a SerializationContext ignore it and forward to the plain ones, so both
 * paths give the same output.
 */
package com.dalvaza.enovia.api.rest.common.serialization.json;

import com.dalvaza.enovia.api.rest.common.json.VersionResponse;
import com.dalvaza.enovia.api.serialization.SerializationContext;

import jakarta.json.JsonObject;
import jakarta.json.stream.JsonGenerator;

/**
 * Simple serializer for the {@link VersionResponse} data object. <br/>
 * 
 */
public class VersionResponseSimpleSerializer extends AbstractSimpleTypeSerializer<VersionResponse> {

    /** Tag name for the version attribute in the Json stream. */
    private static final String VERSION = "version";

    /**
     * {@inheritDoc}
     */
    @Override
    protected void serializeInternal(JsonGenerator jwriter, VersionResponse obj) throws Exception {
        jwriter.write(VERSION, obj.getVersion());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected VersionResponse deSerializeInternal(JsonObject reader) throws Exception {
        // A missing "version" key gives an empty version instead of failing, so an empty JSON
        // object still deserializes.
        final String version = reader.containsKey(VERSION) ? reader. getString(VERSION) : "";
        return new VersionResponse(version);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void serializeInternal(JsonGenerator jwriter, VersionResponse obj, SerializationContext ctx)
            throws Exception {
        // The context is not used; output matches the context-free overload.
        serializeInternal(jwriter, obj);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected VersionResponse deSerializeInternal(JsonObject reader, SerializationContext ctx) throws Exception {
        return deSerializeInternal(reader);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Class<VersionResponse> getSupportedClass() {
        // SimpleJsonSerializer indexes delegates by this exact class and falls back to an
        // isInstance check for subclasses.
        return VersionResponse.class;
    }
}
