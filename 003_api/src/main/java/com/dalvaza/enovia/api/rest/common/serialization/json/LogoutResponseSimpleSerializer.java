/*
 * Maps LogoutResponse to a JSON object holding only the success flag, and back. The context-taking
 * overloads delegate to the plain ones.
 */
package com.dalvaza.enovia.api.rest.common.serialization.json;

import com.dalvaza.enovia.api.rest.common.json.LogoutResponse;
import com.dalvaza.enovia.api.serialization.SerializationContext;

import jakarta.json.JsonObject;
import jakarta.json.stream.JsonGenerator;

public class LogoutResponseSimpleSerializer extends AbstractSimpleTypeSerializer<LogoutResponse> {

    private static final String SUCESS_ATTRIBUTE = "success";

    @Override
    protected Class<LogoutResponse> getSupportedClass() {
        return LogoutResponse.class;
    }

    @Override
    protected void serializeInternal(JsonGenerator generator, LogoutResponse item) throws Exception {
        // Always written, so output produced here never takes the missing-key branch when read
        // back.
        generator.write(SUCESS_ATTRIBUTE, item.isSuccess());
    }

    @Override
    protected LogoutResponse deSerializeInternal(JsonObject object) throws Exception {
        // A missing success key reads as a failed logout (false) rather than raising an error. A
        // present but non-boolean value makes getBoolean throw ClassCastException.
        if (object.containsKey(SUCESS_ATTRIBUTE)) {
            boolean success = object.getBoolean(SUCESS_ATTRIBUTE);
            return new LogoutResponse(success);

        } else {
            return new LogoutResponse(false);
        }
    }

    @Override
    protected void serializeInternal(JsonGenerator generator, LogoutResponse item, SerializationContext context) throws Exception {
        serializeInternal(generator, item);
    }

    @Override
    protected LogoutResponse deSerializeInternal(JsonObject object, SerializationContext context) throws Exception {
        return deSerializeInternal(object);
    }
}
