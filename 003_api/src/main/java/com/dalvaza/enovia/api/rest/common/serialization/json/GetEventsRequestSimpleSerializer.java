/*
 * Converts a GetEventsRequest to and from JSON. When a page id is present, serialization writes
 * only that id and drops every filter. Otherwise it writes each non-empty filter and nests the
 * query container, whose fields IndexedDataModelSimpleSerializer writes. Deserialization reads
 * every key on its own and leaves absent or mistyped ones null. The context-free overload forwards
 * with a null context.
 */
package com.dalvaza.enovia.api.rest.common.serialization.json;

import com.dalvaza.enovia.api.container.indexation.QueryContainer;
import com.dalvaza.enovia.api.rest.common.json.GetEventsRequest;
import com.dalvaza.enovia.api.serialization.SerializationContext;
import com.google.common.base.Strings;

import jakarta.json.JsonObject;
import jakarta.json.JsonString;
import jakarta.json.JsonValue;
import jakarta.json.stream.JsonGenerator;

import org.apache.commons.lang3.StringUtils;

public class GetEventsRequestSimpleSerializer extends
        AbstractSimpleTypeSerializer<GetEventsRequest> {

    private static final String GET_EVENTS_PAGE_ID_ATTRIBUTE = "pageId";
    private static final String GET_EVENTS_EVENT_MONITOR_ATTRIBUTE = "eventMonitorName";
    private static final String GET_EVENTS_SOURCE_ATTRIBUTE = "source";
    private static final String GET_EVENTS_VAULT_ATTRIBUTE = "vault";
    private static final String GET_EVENTS_QUERYCONTAINER_ATTRIBUTE = "queryContainer";

    @Override
    protected void serializeInternal(JsonGenerator generator,
            GetEventsRequest value) throws Exception {
        // The page id takes precedence: a request with pageId "p" and vault "v" serializes to just
        // {"pageId":"p"}.
        if (!Strings.isNullOrEmpty(value.getPageId())) {
            generator.write(GET_EVENTS_PAGE_ID_ATTRIBUTE, value.getPageId());
        } else {
            if (StringUtils.isNotEmpty(value.getEventMonitorName())) {
                generator.write(GET_EVENTS_EVENT_MONITOR_ATTRIBUTE,
                        value.getEventMonitorName());
            }
            if (StringUtils.isNotEmpty(value.getSource())) {
                generator.write(GET_EVENTS_SOURCE_ATTRIBUTE, value.getSource());
            }
            if (StringUtils.isNotEmpty(value.getVault())) {
                generator.write(GET_EVENTS_VAULT_ATTRIBUTE, value.getVault());
            }
            if (value.getQueryContainer() != null) {
                // The nested serializer writes only fields, so the object for the query container
                // is opened and closed around it here.
                generator.writeStartObject(GET_EVENTS_QUERYCONTAINER_ATTRIBUTE);
                new IndexedDataModelSimpleSerializer().serializeInternal(
                        generator, value.getQueryContainer());
                generator.writeEnd();
            }
        }
    }

    @Override
    protected GetEventsRequest deSerializeInternal(JsonObject jsonObject)
            throws Exception {
        // The nested query container is then deserialized with a null context.
        return deSerializeInternal(jsonObject, (SerializationContext) null);
    }

    @Override
    protected void serializeInternal(JsonGenerator p_oGenerator,
            GetEventsRequest p_SerializedObject,
            SerializationContext p_oContext) throws Exception {
        // The context is dropped when writing.
        this.serializeInternal(p_oGenerator, p_SerializedObject);
    }

    @Override
    protected GetEventsRequest deSerializeInternal(JsonObject jsonObject,
            SerializationContext context) throws Exception {

        // Keys are read independently, so input holding both a page id and filters keeps all of
        // them, even though serialization never emits both.
        String pageId = null;
        JsonValue tmpPageId = jsonObject
                .get(GET_EVENTS_PAGE_ID_ATTRIBUTE);
        if (tmpPageId instanceof JsonString) {
            pageId = JsonString.class.cast(tmpPageId).getString();
        }

        String eventMonitorName = null;
        JsonValue tmpEventMonitorName = jsonObject
                .get(GET_EVENTS_EVENT_MONITOR_ATTRIBUTE);
        if (tmpEventMonitorName instanceof JsonString) {
            eventMonitorName = JsonString.class.cast(tmpEventMonitorName)
                    .getString();
        }

        String source = null;
        JsonValue tmpSource = jsonObject
                .get(GET_EVENTS_SOURCE_ATTRIBUTE);
        if (tmpSource instanceof JsonString) {
            source = JsonString.class.cast(tmpSource).getString();
        }

        String vault = null;
        JsonValue tmpVault = jsonObject
                .get(GET_EVENTS_VAULT_ATTRIBUTE);
        if (tmpVault instanceof JsonString) {
            vault = JsonString.class.cast(tmpVault).getString();
        }

        QueryContainer queryContainer = null;
        JsonValue tmpQueryContainer = jsonObject
                .get(GET_EVENTS_QUERYCONTAINER_ATTRIBUTE);
        if (tmpQueryContainer instanceof JsonObject) {
            // The caller's context is passed through to the query container deserializer.
            queryContainer = new IndexedDataModelSimpleSerializer()
                    .deSerializeInternal(
                            JsonObject.class.cast(tmpQueryContainer), context);
        }

        // The constructor order (pageId, source, vault, eventMonitorName, queryContainer) differs
        // from the read order; keep the arguments aligned with it.
        return new GetEventsRequest(pageId, source, vault, eventMonitorName,
                queryContainer);
    }

    @Override
    protected Class<GetEventsRequest> getSupportedClass() {
        return GetEventsRequest.class;
    }

}
