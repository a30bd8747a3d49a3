/*
 * Converts a CheckEventsResponse to and from a JSON object holding an eventsCount number and a
 * hasFilter boolean. Both are always written, and the context-taking overloads ignore their
 * context.
 */
package com.dalvaza.enovia.api.rest.common.serialization.json;

import com.dalvaza.enovia.api.rest.common.json.CheckEventsResponse;
import com.dalvaza.enovia.api.serialization.SerializationContext;

import jakarta.json.JsonObject;
import jakarta.json.stream.JsonGenerator;

public class CheckEventsReponseSimpleSerializer extends AbstractSimpleTypeSerializer<CheckEventsResponse> {

    private static final String CHECK_EVENTS_RESPONSE_EVENTS_COUNT = "eventsCount";
    private static final String CHECK_EVENTS_RESPONSE_HAS_FILTERS = "hasFilter";


    @Override
    protected void serializeInternal(JsonGenerator writer, CheckEventsResponse obj) throws Exception {
        writer.write(CHECK_EVENTS_RESPONSE_EVENTS_COUNT, obj.getEventsCount());
        writer.write(CHECK_EVENTS_RESPONSE_HAS_FILTERS, obj.hasFilter());

    }

    @Override
    protected CheckEventsResponse deSerializeInternal(JsonObject parser) throws Exception {
        // The count is required: a missing key makes getJsonNumber return null and fails with
        // NullPointerException, and a decimal value is cut to its integer part.
        final long eventsCount = parser.getJsonNumber(CHECK_EVENTS_RESPONSE_EVENTS_COUNT).longValue();
        // A missing or non-boolean hasFilter reads as false.
        final boolean hasFilters = parser.getBoolean(CHECK_EVENTS_RESPONSE_HAS_FILTERS, false);
        return new CheckEventsResponse(eventsCount,hasFilters);
    }

    @Override
    protected void serializeInternal(JsonGenerator writer, CheckEventsResponse obj,
            SerializationContext context) throws Exception {
        this.serializeInternal(writer, obj);
    }

    @Override
    protected CheckEventsResponse deSerializeInternal(JsonObject parser, SerializationContext context)
            throws Exception {
        return this.deSerializeInternal(parser);
    }

    @Override
    protected Class<CheckEventsResponse> getSupportedClass() {
        return CheckEventsResponse.class;
    }

}
