/*
 * Maps GetFcsConfigurationResponse to JSON with an optional nested "fcsConfiguration" object,
 * delegating the nested part to a fresh FcsConfigurationSimpleSerializer on each call. Writing
 * needs no context, but reading does, because the nested configuration takes its date parser from
 * the context's data model; the context-less reader therefore throws.
 */
package com.dalvaza.enovia.api.rest.common.serialization.json;

import com.dalvaza.enovia.api.rest.common.json.GetFcsConfigurationResponse;
import com.dalvaza.enovia.api.serialization.SerializationContext;

import jakarta.json.JsonObject;
import jakarta.json.stream.JsonGenerator;

public class GetFcsConfigurationResponseSimpleSerializer extends AbstractSimpleTypeSerializer<GetFcsConfigurationResponse>{

    private static final String FCS_CONFIGURATION_ATTRIBUTE = "fcsConfiguration";
    
    protected JsonObject serializeInternal(GetFcsConfigurationResponse entity) throws Exception {
        final jakarta.json.JsonObjectBuilder builder = createObjectBuilder();
        
        if(entity.getFcsConfiguration() != null){
            // Uses the JsonObject-returning overload so the nested value is the same object that
            // serializer writes at top level; a null configuration leaves the key out.
            builder.add(FCS_CONFIGURATION_ATTRIBUTE, (new FcsConfigurationSimpleSerializer().serializeInternal(entity.getFcsConfiguration())));
        }
        
        return builder.build();
    }

    @Override
    protected GetFcsConfigurationResponse deSerializeInternal(JsonObject payload) throws Exception {
        throw new IllegalAccessError("Context is required to deserialize FCSConfiguration");
    }

    @Override
    protected Class<GetFcsConfigurationResponse> getSupportedClass() {
        return GetFcsConfigurationResponse.class;
    }
    
    @Override
    protected void serializeInternal(JsonGenerator jsonGen, GetFcsConfigurationResponse entity) throws Exception {
        writeFields(jsonGen, serializeInternal(entity));
    }

    @Override
    protected void serializeInternal(JsonGenerator jsonGen, GetFcsConfigurationResponse entity,
            final SerializationContext context) throws Exception {
        serializeInternal(jsonGen, entity);
    }

    @Override
    protected GetFcsConfigurationResponse deSerializeInternal(JsonObject payload, final SerializationContext context) throws Exception {
        if(payload.containsKey(FCS_CONFIGURATION_ATTRIBUTE)){
            // A missing key gives a response holding null, mirroring the write side; a present key
            // whose value is not an object makes getJsonObject throw ClassCastException.
            return new GetFcsConfigurationResponse(new FcsConfigurationSimpleSerializer().deSerializeInternal(payload.getJsonObject(FCS_CONFIGURATION_ATTRIBUTE), context));
        }
        else{
            return new GetFcsConfigurationResponse(null);
        }
    }
}
