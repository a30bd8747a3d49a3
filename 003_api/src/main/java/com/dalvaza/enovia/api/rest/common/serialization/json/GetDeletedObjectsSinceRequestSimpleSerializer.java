/*
 * Converts a GetDeletedObjectsSinceRequest to and from a flat JSON object holding two flags, an
 * offset and two date strings. Writing always emits both flags but omits the offset when it is 0,
 * and omits either date when it is null or empty. Reading restores defaults of false, 0 and null
 * for missing fields. The context-taking variants ignore the context and delegate to the plain
 * ones.
 */
package com.dalvaza.enovia.api.rest.common.serialization.json;

import com.dalvaza.enovia.api.rest.common.json.GetDeletedObjectsSinceRequest;
import com.dalvaza.enovia.api.serialization.SerializationContext;

import jakarta.json.JsonObject;
import jakarta.json.stream.JsonGenerator;

import org.apache.commons.lang3.StringUtils;

/*
{
    "allBusinessObjectIds":false,
    "allRelationshipIds":false,
    "offset":0,
    "sinceBusinessObjectDate":"",
    "sinceRelationshipDate":""
}
*/
public class GetDeletedObjectsSinceRequestSimpleSerializer extends AbstractSimpleTypeSerializer<GetDeletedObjectsSinceRequest> {


    /** ALL_BUSINESSOBJECT_IDS_ATTRIBUTE. */
    private static final String ALL_BUSINESSOBJECT_IDS_ATTRIBUTE = "allBusinessObjectIds";

    /** ALL_RELATIONSHIP_IDS_ATTRIBUTE. */
    private static final String ALL_RELATIONSHIP_IDS_ATTRIBUTE = "allRelationshipIds";

    /** TIMESTAMP_OFFSET_ATTRIBUTE. */
    private static final String TIMESTAMP_OFFSET_ATTRIBUTE = "offset";

    /** SINCE_BUSINESSOBJECT_DATE_ATTRIBUTE. */
    private static final String SINCE_BUSINESSOBJECT_DATE_ATTRIBUTE = "sinceBusinessObjectDate";

    /** SINCE_RELATIONSHIP_DATE_ATTRIBUTE. */
    private static final String SINCE_RELATIONSHIP_DATE_ATTRIBUTE = "sinceRelationshipDate";



    /** {@inheritDoc} */
    @Override
    protected void serializeInternal(JsonGenerator generator,
                                     GetDeletedObjectsSinceRequest objectToSerialize) throws Exception {
        // The flags are written even when false, so their values never depend on the reader's
        // defaults.
        generator.write(ALL_BUSINESSOBJECT_IDS_ATTRIBUTE, objectToSerialize.isAllBusinessObjects());
        generator.write(ALL_RELATIONSHIP_IDS_ATTRIBUTE, objectToSerialize.isAllRelationships());
        // Zero is the reader's default, so leaving it out loses nothing: an offset of 0 is omitted
        // and read back as 0.
        if (objectToSerialize.getTimestampOffset() != 0) {
            generator.write(TIMESTAMP_OFFSET_ATTRIBUTE, objectToSerialize.getTimestampOffset());
        }
        // An empty date string is dropped and comes back as null, not "": a request holding ""
        // round-trips to one holding null.
        if (StringUtils.isNotEmpty(objectToSerialize.getBusinessObjectSinceDateString())) {
            generator.write(SINCE_BUSINESSOBJECT_DATE_ATTRIBUTE, objectToSerialize.getBusinessObjectSinceDateString());
        }
        if (StringUtils.isNotEmpty(objectToSerialize.getRelationshipSinceDateString())) {
            generator.write(SINCE_RELATIONSHIP_DATE_ATTRIBUTE, objectToSerialize.getRelationshipSinceDateString());
        }

    }

    /** {@inheritDoc} */
    @Override
    protected GetDeletedObjectsSinceRequest deSerializeInternal(JsonObject jsonObject) throws Exception {

        final String businessObjectSinceDate;
        if (jsonObject.containsKey(SINCE_BUSINESSOBJECT_DATE_ATTRIBUTE)) {
            businessObjectSinceDate = jsonObject.getString(SINCE_BUSINESSOBJECT_DATE_ATTRIBUTE);
        } else {
            businessObjectSinceDate = null;
        }

        final String relationshipSinceDate;
        if (jsonObject.containsKey(SINCE_RELATIONSHIP_DATE_ATTRIBUTE)) {
            relationshipSinceDate = jsonObject.getString(SINCE_RELATIONSHIP_DATE_ATTRIBUTE);
        } else {
            relationshipSinceDate = null;
        }

        final int timestampOffset;
        if (jsonObject.containsKey(TIMESTAMP_OFFSET_ATTRIBUTE)) {
            // getInt with a default returns 0 when the value is not a JSON number, so a string
            // offset such as "5" reads as 0 instead of failing.
            timestampOffset = jsonObject.getInt(TIMESTAMP_OFFSET_ATTRIBUTE, 0);
        } else {
            timestampOffset = 0;
        }

        final boolean allBusinessObjects;
        if (jsonObject.containsKey(ALL_BUSINESSOBJECT_IDS_ATTRIBUTE)) {
            // getBoolean throws when the value is not JSON true or false, unlike the lenient
            // offset read above.
            allBusinessObjects = jsonObject.getBoolean(ALL_BUSINESSOBJECT_IDS_ATTRIBUTE);
        } else {
            allBusinessObjects = false;
        }

        final boolean allRelationships;
        if (jsonObject.containsKey(ALL_RELATIONSHIP_IDS_ATTRIBUTE)) {
            allRelationships = jsonObject.getBoolean(ALL_RELATIONSHIP_IDS_ATTRIBUTE);
        } else {
            allRelationships = false;
        }

        // Arguments go in the order dates, offset, flags, which differs from the order the fields
        // are written; keep them matched to the constructor.
        return new GetDeletedObjectsSinceRequest(businessObjectSinceDate, relationshipSinceDate,
                                                 timestampOffset, allBusinessObjects, allRelationships);

    }


    /** {@inheritDoc} */
    @Override
    protected void serializeInternal(JsonGenerator generator,
                                     GetDeletedObjectsSinceRequest objectToSerialize,
                                     SerializationContext context) throws Exception {
        serializeInternal(generator, objectToSerialize);
    }

    /** {@inheritDoc} */
    @Override
    protected GetDeletedObjectsSinceRequest deSerializeInternal(JsonObject jsonObject, SerializationContext context) throws Exception {
        return deSerializeInternal(jsonObject);
    }


    /** {@inheritDoc} */
    @Override
    protected Class<GetDeletedObjectsSinceRequest> getSupportedClass() {
        return GetDeletedObjectsSinceRequest.class;
    }
}
