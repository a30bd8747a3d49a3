/*
 * Converts a CheckEventsRequest to and from a JSON object with source and eventMonitorName
 * strings. Unlike its sibling serializers, the context-free reader delegates to the context-taking
 * one, passing null, which that method never uses.
 */
package com.dalvaza.enovia.api.rest.common.serialization.json;

import com.dalvaza.enovia.api.rest.common.json.CheckEventsRequest;
import com.dalvaza.enovia.api.serialization.SerializationContext;

import jakarta.json.JsonObject;
import jakarta.json.stream.JsonGenerator;

public class CheckEventsRequestSimpleSerializer extends AbstractSimpleTypeSerializer<CheckEventsRequest> {

    private static final String CHECK_EVENTS_SOURCE_ATTRIBUTE = "source";
    private static final String CHECK_EVENTS_EVENT_MONITOR_ATTRIBUTE = "eventMonitorName";


    @Override
    protected void serializeInternal(JsonGenerator writer, CheckEventsRequest obj) throws Exception {
        // Both attributes are always written, with no check for empty values.
        writer.write(CHECK_EVENTS_SOURCE_ATTRIBUTE, obj.getSource());
        writer.write(CHECK_EVENTS_EVENT_MONITOR_ATTRIBUTE, obj.getEventMonitorName());

    }

    @Override
    protected CheckEventsRequest deSerializeInternal(JsonObject parser) throws Exception {
        // A null context is allowed because the context reader never reads it.
        return this.deSerializeInternal(parser, null);
    }

    @Override
    protected void serializeInternal(JsonGenerator writer, CheckEventsRequest obj,
            SerializationContext context) throws Exception {
        this.serializeInternal(writer, obj);
    }

    @Override
    protected CheckEventsRequest deSerializeInternal(JsonObject parser, SerializationContext context)
            throws Exception {

        // Both keys are required: getString throws NullPointerException when a key is missing and
        // ClassCastException when a value is not a string.
        final String source = parser.getString(CHECK_EVENTS_SOURCE_ATTRIBUTE);
        final String eventMonitorName = parser.getString(CHECK_EVENTS_EVENT_MONITOR_ATTRIBUTE);
        return new CheckEventsRequest(source, eventMonitorName);
    }

    @Override
    protected Class<CheckEventsRequest> getSupportedClass() {
        return CheckEventsRequest.class;
    }

}
