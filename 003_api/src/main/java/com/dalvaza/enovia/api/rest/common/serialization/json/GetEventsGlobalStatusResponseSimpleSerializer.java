/*
 * Converts GetEventsGlobalStatusResponse, a map from string keys to long counts, to and from a
 * JSON array named eventsCounts whose elements are {"k": key, "v": count} objects. Reading
 * rebuilds a HashMap from that array. The context overloads delegate to the plain methods, so the
 * context is never used.
 */
package com.dalvaza.enovia.api.rest.common.serialization.json;

import com.dalvaza.enovia.api.rest.common.json.GetEventsGlobalStatusResponse;
import com.dalvaza.enovia.api.serialization.SerializationContext;

import jakarta.json.JsonArray;
import jakarta.json.JsonObject;
import jakarta.json.JsonValue;
import jakarta.json.stream.JsonGenerator;

import java.util.HashMap;
import java.util.Map;

public class GetEventsGlobalStatusResponseSimpleSerializer
        extends AbstractSimpleTypeSerializer<GetEventsGlobalStatusResponse> {

    private static final String EVENTS_STATUS_RESPONSE_ARRAY = "eventsCounts";
    private static final String EVENTS_STATUS_RESPONSE_ENTRY_KEY = "k";
    private static final String EVENTS_STATUS_RESPONSE_ENTRY_VALUE = "v";

    @Override
    protected void serializeInternal(JsonGenerator generator, GetEventsGlobalStatusResponse response)
            throws Exception {

        // The array is always written, even when the map is empty, giving "eventsCounts": [].
        generator.writeStartArray(EVENTS_STATUS_RESPONSE_ARRAY);
        // Array order follows the iteration order of the map returned by entries().
        for (Map.Entry<String, Long> entry : response.entries().entrySet()) {
            generator.writeStartObject();
            generator.write(EVENTS_STATUS_RESPONSE_ENTRY_KEY, entry.getKey());
            generator.write(EVENTS_STATUS_RESPONSE_ENTRY_VALUE, entry.getValue());
            generator.writeEnd();
        }
        generator.writeEnd();
    }

    @Override
    protected GetEventsGlobalStatusResponse deSerializeInternal(JsonObject object) throws Exception {

        Map<String, Long> entries = new HashMap<>();
        // get returns null for a missing key, so a missing or non-array eventsCounts value gives
        // an empty map rather than an error.
        JsonValue arrayValue = object.get(EVENTS_STATUS_RESPONSE_ARRAY);
        if (arrayValue instanceof JsonArray) {
            JsonArray array = JsonArray.class.cast(arrayValue);
            for (JsonValue value : array) {
                // Elements that are not objects are skipped.
                if (!(value instanceof JsonObject))
                    continue;
                JsonObject entry = JsonObject.class.cast(value);
                // A repeated key keeps the last value; for example
                // [{"k":"a","v":1},{"k":"a","v":5}] yields {a=5}. A missing "k" throws from
                // getString, and a missing "v" makes getJsonNumber return null, so longValue
                // throws NullPointerException.
                entries.put(entry.getString(EVENTS_STATUS_RESPONSE_ENTRY_KEY),
                        entry.getJsonNumber(EVENTS_STATUS_RESPONSE_ENTRY_VALUE).longValue());
            }
        }
        return new GetEventsGlobalStatusResponse(entries);
    }

    @Override
    protected void serializeInternal(JsonGenerator generator, GetEventsGlobalStatusResponse item,
            SerializationContext serializationContext) throws Exception {
        this.serializeInternal(generator, item);
    }

    @Override
    protected GetEventsGlobalStatusResponse deSerializeInternal(JsonObject object,
            SerializationContext serializationContext) throws Exception {

        return this.deSerializeInternal(object);
    }

    @Override
    protected Class<GetEventsGlobalStatusResponse> getSupportedClass() {
        return GetEventsGlobalStatusResponse.class;
    }
}
