/*
 * Maps LogoutRequest to JSON and back for a request that carries no data. Writing emits no
 * members, and reading ignores the object's content and returns a fresh request. The
 * context-taking overloads delegate to the plain ones.
 */
package com.dalvaza.enovia.api.rest.common.serialization.json;

import com.dalvaza.enovia.api.rest.common.json.LogoutRequest;
import com.dalvaza.enovia.api.serialization.SerializationContext;

import jakarta.json.JsonObject;
import jakarta.json.stream.JsonGenerator;

public class LogoutRequestSimpleSerializer extends AbstractSimpleTypeSerializer<LogoutRequest> {

    @Override
    protected Class<LogoutRequest> getSupportedClass() {
        return LogoutRequest.class;
    }

    /**
     * Writes nothing, so the enclosing JSON object carries no members for a logout request.
     */
    @Override
    protected void serializeInternal(JsonGenerator generator, LogoutRequest item) throws Exception {
    }

    @Override
    protected LogoutRequest deSerializeInternal(JsonObject object) throws Exception {
        return new LogoutRequest();
    }

    @Override
    protected void serializeInternal(JsonGenerator generator, LogoutRequest item, SerializationContext context) throws Exception {
        serializeInternal(generator, item);
    }

    @Override
    protected LogoutRequest deSerializeInternal(JsonObject object, SerializationContext context) throws Exception {
        return deSerializeInternal(object);
    }
}
