/*
 * Converts a GetPathRequest to and from JSON. If a page id is set, serialization writes only that
 * id. Otherwise it writes the non-empty source, name and where clause, a non-zero start time, and
 * always an identifier name. Deserialization reads each key leniently. Both context overloads
 * delegate to the context-free methods.
 */
package com.dalvaza.enovia.api.rest.common.serialization.json;

import com.dalvaza.enovia.api.container.indexation.IdFieldName;
import com.dalvaza.enovia.api.rest.common.json.GetPathRequest;
import com.dalvaza.enovia.api.serialization.SerializationContext;
import com.google.common.base.Strings;

import jakarta.json.JsonNumber;
import jakarta.json.JsonObject;
import jakarta.json.JsonString;
import jakarta.json.JsonValue;
import jakarta.json.stream.JsonGenerator;

public class GetPathRequestSimpleSerializer extends AbstractSimpleTypeSerializer<GetPathRequest> {

    private static final String PAGE_ID_ATTRIBUTE = "pageId";
    private static final String SOURCE_ATTRIBUTE = "source";
    private static final String NAME_ATTRIBUTE = "name";
    private static final String WHERE_ATTRIBUTE = "where";
    private static final String PLMIDS_IDENTIFER_ATTRIBUTE = "identifier";
    private static final String STARTTIME_ATTRIBUTE = "startTime";

    @Override
    protected void serializeInternal(JsonGenerator aJsonGenerator, GetPathRequest aObject) throws Exception {
        if (!Strings.isNullOrEmpty(aObject.getPageId())) {
            aJsonGenerator.write(PAGE_ID_ATTRIBUTE, aObject.getPageId());
        } else {
            if (!Strings.isNullOrEmpty(aObject.getSource())) {
                aJsonGenerator.write(SOURCE_ATTRIBUTE, aObject.getSource());
            }
            if (!Strings.isNullOrEmpty(aObject.getName())) {
                aJsonGenerator.write(NAME_ATTRIBUTE, aObject.getName());
            }
            if (!Strings.isNullOrEmpty(aObject.getWhereClause())) {
                aJsonGenerator.write(WHERE_ATTRIBUTE, aObject.getWhereClause());
            }
            // Zero means unset: it is not written, and a missing startTime reads back as 0, so the
            // round trip preserves it.
            if (aObject.startTime() != 0) {
                aJsonGenerator.write(STARTTIME_ATTRIBUTE, aObject.startTime());
            }
            // In the non-page branch the identifier is always written, as its enum constant name;
            // a null identifier is written as PHYSICAL_ID and therefore reads back as PHYSICAL_ID,
            // not null.
            aJsonGenerator.write(PLMIDS_IDENTIFER_ATTRIBUTE,
                    aObject.getIdentifier() != null ? aObject.getIdentifier().name() : IdFieldName.PHYSICAL_ID.name());
        }
    }

    @Override
    protected GetPathRequest deSerializeInternal(JsonObject aJsonObject) throws Exception {
        JsonValue tmpPageId = aJsonObject.get(PAGE_ID_ATTRIBUTE);
        String pageId = (tmpPageId instanceof JsonString) ? JsonString.class.cast(tmpPageId).getString() : null;
        JsonValue tmpSource = aJsonObject.get(SOURCE_ATTRIBUTE);
        String source = (tmpSource instanceof JsonString) ? JsonString.class.cast(tmpSource).getString() : null;
        JsonValue tmpPathName = aJsonObject.get(NAME_ATTRIBUTE);
        String pathName = (tmpPathName instanceof JsonString) ? JsonString.class.cast(tmpPathName).getString() : null;
        JsonValue tmpWhereClause = aJsonObject.get(WHERE_ATTRIBUTE);
        String whereClause = (tmpWhereClause instanceof JsonString) ? JsonString.class.cast(tmpWhereClause).getString()
                : null;
        JsonValue tmpIdentifier = aJsonObject.get(PLMIDS_IDENTIFER_ATTRIBUTE);
        // valueOf needs an exact constant name and throws IllegalArgumentException for any other
        // string; a missing or non-string value gives null, with no default applied.
        IdFieldName identifier = (tmpIdentifier instanceof JsonString)
                ? IdFieldName.valueOf(JsonString.class.cast(tmpIdentifier).getString()) : null;
        JsonValue tmpStartTime = aJsonObject.get(STARTTIME_ATTRIBUTE);
        // longValue truncates a fractional number, so 12.9 reads as 12.
        long startTime = (tmpStartTime instanceof JsonNumber)
                ? JsonNumber.class.cast(tmpStartTime).longValue() : 0;

        // The constructor takes pageId, name, where clause, source, identifier, startTime in that
        // order, which differs from the order the keys are read.
        return new GetPathRequest(pageId, pathName, whereClause, source, identifier, startTime);
    }

    @Override
    protected Class<GetPathRequest> getSupportedClass() {
        return GetPathRequest.class;
    }

    @Override
    protected void serializeInternal(JsonGenerator p_oGenerator, GetPathRequest p_SerializedObject,
            SerializationContext p_oContext) throws Exception {
        this.serializeInternal(p_oGenerator, p_SerializedObject);
    }

    @Override
    protected GetPathRequest deSerializeInternal(JsonObject jsonObject, SerializationContext context) throws Exception {
        // The context is ignored, so this overload reads exactly like the context-free one.
        return this.deSerializeInternal(jsonObject);
    }

}
