/*
 * Converts a GetEventsResponse to and from JSON fields. Serialization writes the paging, status
 * and count attributes, then an "events" array in which EventSerializer fills one object per
 * event. Deserialization reads the same keys leniently and falls back to null, false, -1 or an
 * empty list when a key is missing or has the wrong JSON type. The context-free deserializer
 * always throws, so reading must go through the overload that takes a SerializationContext, even
 * though that context is never used.
 */
package com.dalvaza.enovia.api.rest.common.serialization.json;

import com.dalvaza.enovia.api.client.eventmonitor.impl.EnoviaMonitorEvent;
import com.dalvaza.enovia.api.rest.common.json.EnoviaObjectResponse;
import com.dalvaza.enovia.api.rest.common.json.GetEventsResponse;
import com.dalvaza.enovia.api.serialization.SerializationContext;
import com.google.common.collect.Lists;

import jakarta.json.JsonArray;
import jakarta.json.JsonNumber;
import jakarta.json.JsonObject;
import jakarta.json.JsonString;
import jakarta.json.JsonValue;
import jakarta.json.stream.JsonGenerator;

import java.util.Collection;
import java.util.Collections;

import org.apache.commons.lang3.StringUtils;

public class GetEventsReponseSimpleSerializer extends
        AbstractSimpleTypeSerializer<GetEventsResponse> {

    /**
     * Shared stateless helper, used only by serializeEnoviaObjectResponse.
     */
    private static final GetEnoviaObjectResponseSimpleSerializer ENOVIA_OBJECT_SERIALIZER = new GetEnoviaObjectResponseSimpleSerializer();

    private static final String GET_EVENTS_RESPONSE_HASNEXTPAGE_ATTRIBUTE = "hasNextPage";
    private static final String GET_EVENTS_RESPONSE_NEXT_PAGE_ID_ATTRIBUTE = "nextPageId";
    private static final String GET_EVENTS_RESPONSE_STATUS_ATTRIBUTE = "status";
    private static final String GET_EVENTS_RESPONSE_COUNT_ATTRIBUTE = "count";
    private static final String GET_EVENTS_RESPONSE_EVENTS_ARRAY = "events";

    @Override
    protected void serializeInternal(JsonGenerator generator,
            GetEventsResponse value) throws Exception {
        // The page id and status are omitted when null or empty, while hasNextPage and count are
        // always written, so a round trip turns an empty page id into null.
        if (StringUtils.isNotEmpty(value.getNextPageId())) {
            generator.write(GET_EVENTS_RESPONSE_NEXT_PAGE_ID_ATTRIBUTE, value.getNextPageId());
        }
        generator.write(GET_EVENTS_RESPONSE_HASNEXTPAGE_ATTRIBUTE, value.hasNextPage());
        if (StringUtils.isNotEmpty(value.getStatus())) {
            generator.write(GET_EVENTS_RESPONSE_STATUS_ATTRIBUTE, value.getStatus());
        }
        // The producer count is written under "count" and is passed back as the count constructor
        // argument on read.
        generator.write(GET_EVENTS_RESPONSE_COUNT_ATTRIBUTE, value.getProducerCount());
        generator.writeStartArray(GET_EVENTS_RESPONSE_EVENTS_ARRAY);
        for (EnoviaMonitorEvent pEvent : value.getEvents()) {
            // EventSerializer writes only name/value pairs, so each event must be wrapped in its
            // own start/end object pair here.
            generator.writeStartObject();

            new EventSerializer().serializeInternal(generator,
                    pEvent);

            generator.writeEnd();
        }
        // Closes only the events array; the enclosing object is opened and closed by the caller,
        // because the named writes above need an open object context.
        generator.writeEnd();

    }

    protected void serializeEnoviaObjectResponse(JsonGenerator generator,
            EnoviaObjectResponse enoviaObjectResponse) {
        ENOVIA_OBJECT_SERIALIZER.serializeEnoviaObjectResponse(generator,
                enoviaObjectResponse);
    }

    @Override
    protected GetEventsResponse deSerializeInternal(JsonObject jsonObject)
            throws Exception {
        // Reading events needs the context-taking overload; this path always fails.
        throw new Exception("Cannot deserialize event out of context");
    }

    @Override
    protected Class<GetEventsResponse> getSupportedClass() {
        return GetEventsResponse.class;
    }

    @Override
    protected void serializeInternal(JsonGenerator p_oGenerator,
            GetEventsResponse p_SerializedObject,
            SerializationContext p_oContext) throws Exception {

        // The context is ignored when writing.
        this.serializeInternal(p_oGenerator, p_SerializedObject);

    }

    @Override
    protected GetEventsResponse deSerializeInternal(JsonObject jsonObject,
            SerializationContext context) throws Exception {

        String nextPageId = null;
        JsonValue tmpNextPageId = jsonObject
                .get(GET_EVENTS_RESPONSE_NEXT_PAGE_ID_ATTRIBUTE);
        if (tmpNextPageId instanceof JsonString) {
            nextPageId = JsonString.class.cast(tmpNextPageId).getString();
        }

        boolean hasNextPage = false;
        JsonValue tmpHasNextPage = jsonObject
                .get(GET_EVENTS_RESPONSE_HASNEXTPAGE_ATTRIBUTE);
        // need to explicitly check before using getValueType() to avoid
        // NullPointerExceptions
        if (tmpHasNextPage != null
                && ((tmpHasNextPage.getValueType() == JsonValue.ValueType.TRUE) | (tmpHasNextPage
                        .getValueType() == JsonValue.ValueType.FALSE))) {
            hasNextPage = (tmpHasNextPage.getValueType() == JsonValue.ValueType.TRUE);
        }

        String status = null;
        JsonValue tmpStatus = jsonObject
                .get(GET_EVENTS_RESPONSE_STATUS_ATTRIBUTE);
        if (tmpStatus instanceof JsonString) {
            status = JsonString.class.cast(tmpStatus).getString();
        }

        // -1 marks a count that is missing or not a number; intValue truncates, so 3.7 becomes 3.
        int count = -1;
        JsonValue tmpCount = jsonObject
                .get(GET_EVENTS_RESPONSE_COUNT_ATTRIBUTE);
        if (tmpCount instanceof JsonNumber) {
            count = JsonNumber.class.cast(tmpCount).intValue();
        }

        Collection<EnoviaMonitorEvent> events;
        JsonValue tmpEvents = jsonObject
                .get(GET_EVENTS_RESPONSE_EVENTS_ARRAY);
        if (tmpEvents instanceof JsonArray) {
            events = Lists.newArrayListWithExpectedSize(JsonArray.class
                    .cast(tmpEvents).size());
            for (JsonValue pTmpValue : JsonArray.class.cast(tmpEvents)) {
                // Non-object elements are skipped silently, so [{...}, 5, null] yields a single
                // event.
                if (!(pTmpValue instanceof JsonObject)) {
                    continue;
                }
                final EnoviaMonitorEvent event = new EventSerializer()
                        .deSerializeInternal(
                                JsonObject.class.cast(pTmpValue));
                events.add(event);
            }
        } else {
            // The empty list is immutable, so callers cannot add events to a response read without
            // an events array.
            events = Collections.emptyList();
        }

        return new GetEventsResponse(nextPageId, hasNextPage,
                status, count,
                events);
    }

}
