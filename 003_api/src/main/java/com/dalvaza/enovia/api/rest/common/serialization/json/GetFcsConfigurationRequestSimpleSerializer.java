/*
 * Maps GetFcsConfigurationRequest to a JSON object with an optional "source" string and back. A
 * null source is left out and an absent key reads back as null, while an empty string survives as
 * "". The context is ignored in both directions, so the context-taking methods just delegate.
 */
package com.dalvaza.enovia.api.rest.common.serialization.json;

import com.dalvaza.enovia.api.rest.common.json.GetFcsConfigurationRequest;
import com.dalvaza.enovia.api.serialization.SerializationContext;

import jakarta.json.JsonObject;
import jakarta.json.stream.JsonGenerator;

public class GetFcsConfigurationRequestSimpleSerializer extends AbstractSimpleTypeSerializer<GetFcsConfigurationRequest>{

    protected JsonObject serializeInternal(GetFcsConfigurationRequest entity) throws Exception {
        final jakarta.json.JsonObjectBuilder builder = createObjectBuilder();
        if(entity.getSource() != null){
            builder.add("source", entity.getSource());
        }
        return builder.build();
    }

    @Override
    protected GetFcsConfigurationRequest deSerializeInternal(JsonObject payload) throws Exception {
        // A "source" key holding JSON null or a non-string value makes getString throw
        // ClassCastException rather than yielding a null source.
        if(payload.containsKey("source")){
            return new GetFcsConfigurationRequest(payload.getString("source"));
        }
        else{
            return new GetFcsConfigurationRequest(null);
        }
    }

    @Override
    protected Class<GetFcsConfigurationRequest> getSupportedClass() {
        return GetFcsConfigurationRequest.class;
    }
    
    @Override
    protected void serializeInternal(JsonGenerator jsonGen, GetFcsConfigurationRequest entity) throws Exception {
        // Builds the full object first and hands it to writeFields.
        writeFields(jsonGen, serializeInternal(entity));
    }

    @Override
    protected void serializeInternal(JsonGenerator jsonGen, GetFcsConfigurationRequest entity,
            final SerializationContext context) throws Exception {
        serializeInternal(jsonGen, entity);
    }

    @Override
    protected GetFcsConfigurationRequest deSerializeInternal(JsonObject payload, final SerializationContext context) throws Exception {
        return deSerializeInternal(payload);
    }
}
