/*
 * Maps ManageEventMonitorResponse to a JSON object holding its optional status, and back. The
 * context-taking overloads delegate to the plain ones.
 */
package com.dalvaza.enovia.api.rest.common.serialization.json;

import com.dalvaza.enovia.api.container.EventMonitorManagementStatus;
import com.dalvaza.enovia.api.rest.common.json.ManageEventMonitorResponse;
import com.dalvaza.enovia.api.serialization.SerializationContext;

import jakarta.json.JsonObject;
import jakarta.json.stream.JsonGenerator;

public class ManageEventMonitorResponseSimpleSerializer extends AbstractSimpleTypeSerializer<ManageEventMonitorResponse> {

    private static final String MANAGE_EVENTMONITOR_STATUS_ATTRIBUTE = "status";

    @Override
    protected Class<ManageEventMonitorResponse> getSupportedClass() {
        return ManageEventMonitorResponse.class;
    }

    @Override
    protected void serializeInternal(JsonGenerator generator, ManageEventMonitorResponse item) throws Exception {
        if (item.getStatus()!=null) {
            // The status is written as its toString text and omitted when null; reading uses
            // valueOf, so that text must equal a constant's name.
            generator.write(MANAGE_EVENTMONITOR_STATUS_ATTRIBUTE, item.getStatus().toString());
        }
    }

    @Override
    protected ManageEventMonitorResponse deSerializeInternal(JsonObject object) throws Exception {
        EventMonitorManagementStatus status = null;
        // A missing key gives a null status. An unknown name makes valueOf throw
        // IllegalArgumentException, which propagates to the caller.
        if (object.containsKey(MANAGE_EVENTMONITOR_STATUS_ATTRIBUTE)) {
            status = EventMonitorManagementStatus.valueOf(object.getString(MANAGE_EVENTMONITOR_STATUS_ATTRIBUTE));
        }
        return new ManageEventMonitorResponse(status);
    }

    @Override
    protected void serializeInternal(JsonGenerator generator, ManageEventMonitorResponse item, SerializationContext context) throws Exception {
        serializeInternal(generator, item);
    }

    @Override
    protected ManageEventMonitorResponse deSerializeInternal(JsonObject object, SerializationContext context) throws Exception {
        return deSerializeInternal(object);
    }
}
