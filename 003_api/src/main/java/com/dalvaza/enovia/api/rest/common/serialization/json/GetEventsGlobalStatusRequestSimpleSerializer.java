/*
 * Converts GetEventsGlobalStatusRequest to and from a flat JSON object with the two string fields
 * source and eventMonitorName. The context overloads delegate to the plain ones for writing and in
 * the reverse direction for reading, so the context is never read.
 */
package com.dalvaza.enovia.api.rest.common.serialization.json;

import com.dalvaza.enovia.api.rest.common.json.GetEventsGlobalStatusRequest;
import com.dalvaza.enovia.api.serialization.SerializationContext;

import jakarta.json.JsonObject;
import jakarta.json.stream.JsonGenerator;

public class GetEventsGlobalStatusRequestSimpleSerializer
        extends AbstractSimpleTypeSerializer<GetEventsGlobalStatusRequest> {

    private static final String CHECK_EVENTS_SOURCE_ATTRIBUTE = "source";
    private static final String CHECK_EVENTS_EVENT_MONITOR_ATTRIBUTE = "eventMonitorName";

    @Override
    protected void serializeInternal(JsonGenerator generator, GetEventsGlobalStatusRequest item) throws Exception {

        // Both fields are written unconditionally, with no emptiness check.
        generator.write(CHECK_EVENTS_SOURCE_ATTRIBUTE, item.getSource());
        generator.write(CHECK_EVENTS_EVENT_MONITOR_ATTRIBUTE, item.getEventMonitorName());
    }

    @Override
    protected GetEventsGlobalStatusRequest deSerializeInternal(JsonObject object) throws Exception {
        // Passes a null context, which the two-argument reader never uses.
        return this.deSerializeInternal(object, null);
    }

    @Override
    protected void serializeInternal(JsonGenerator generator, GetEventsGlobalStatusRequest item,
            SerializationContext serializationContext) throws Exception {
        this.serializeInternal(generator, item);
    }

    @Override
    protected GetEventsGlobalStatusRequest deSerializeInternal(JsonObject object,
            SerializationContext serializationContext) throws Exception {
        // Both keys are required: jakarta.json's getString throws NullPointerException when a key
        // is absent and ClassCastException when its value is not a string.
        final String source = object.getString(CHECK_EVENTS_SOURCE_ATTRIBUTE);
        final String eventMonitorName = object.getString(CHECK_EVENTS_EVENT_MONITOR_ATTRIBUTE);
        return new GetEventsGlobalStatusRequest(source, eventMonitorName);
    }

    @Override
    protected Class<GetEventsGlobalStatusRequest> getSupportedClass() {
        return GetEventsGlobalStatusRequest.class;
    }

}
