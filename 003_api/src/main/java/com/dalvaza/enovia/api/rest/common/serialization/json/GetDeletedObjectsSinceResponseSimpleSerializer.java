/*
 * Converts a GetDeletedObjectsSinceResponse to and from JSON holding two string arrays of IDs.
 * Writing omits an array when it is empty. Reading fills the lists of a freshly constructed
 * response only for arrays that are present, so an empty list and an absent array read back the
 * same. The context-taking variants ignore the context and delegate to the plain ones.
 */
package com.dalvaza.enovia.api.rest.common.serialization.json;

import com.dalvaza.enovia.api.rest.common.json.GetDeletedObjectsSinceResponse;
import com.dalvaza.enovia.api.serialization.SerializationContext;
import com.google.common.collect.Iterables;

import jakarta.json.JsonArray;
import jakarta.json.JsonObject;
import jakarta.json.stream.JsonGenerator;

/*
{
    "businessObjectIds":[

    ],
    "relationshipIds":[

    ]
}
*/
public class GetDeletedObjectsSinceResponseSimpleSerializer extends AbstractSimpleTypeSerializer<GetDeletedObjectsSinceResponse> {

    private static final String BUSINESSOBJECT_IDS_ATTRIBUTE = "businessObjectIds";

    private static final String RELATIONSHIP_IDS_ATTRIBUTE = "relationshipIds";

    /** {@inheritDoc} */
    @Override
    protected void serializeInternal(JsonGenerator generator,
                                     GetDeletedObjectsSinceResponse objectToSerialize) throws Exception {

        // The business-object array is written before the relationship array, and each is skipped
        // when empty.
        if (!Iterables.isEmpty(objectToSerialize.getBusinessObjectIds())) {
            generator.writeStartArray(BUSINESSOBJECT_IDS_ATTRIBUTE);
            for (String id : objectToSerialize.getBusinessObjectIds()) {
                generator.write(id);
            }
            generator.writeEnd();
        }
        if (!Iterables.isEmpty(objectToSerialize.getRelationshipIds())) {
            generator.writeStartArray(RELATIONSHIP_IDS_ATTRIBUTE);
            for (String id : objectToSerialize.getRelationshipIds()) {
                generator.write(id);
            }
            generator.writeEnd();
        }
    }

    /** {@inheritDoc} */
    @Override
    protected GetDeletedObjectsSinceResponse deSerializeInternal(JsonObject jsonObject) throws Exception {
        GetDeletedObjectsSinceResponse ret = new GetDeletedObjectsSinceResponse();
        // Values are appended to the lists the new response already returns, so those getters must
        // hand back mutable lists. getString throws on any element that is not a JSON string.
        if (jsonObject.containsKey(BUSINESSOBJECT_IDS_ATTRIBUTE)) {
            JsonArray recordsRep = jsonObject.getJsonArray(BUSINESSOBJECT_IDS_ATTRIBUTE);
            for (int i = 0; i < recordsRep.size(); i++) {
                ret.getBusinessObjectIds().add(recordsRep.getString(i));

            }
        }
        if (jsonObject.containsKey(RELATIONSHIP_IDS_ATTRIBUTE)) {
            JsonArray recordsRep = jsonObject.getJsonArray(RELATIONSHIP_IDS_ATTRIBUTE);
            for (int i = 0; i < recordsRep.size(); i++) {
                ret.getRelationshipIds().add(recordsRep.getString(i));

            }
        }
        return ret;
    }

    /** {@inheritDoc} */
    @Override
    protected void serializeInternal(JsonGenerator generator,
                                     GetDeletedObjectsSinceResponse objectToSerialize,
                                     SerializationContext context) throws Exception {
        serializeInternal(generator, objectToSerialize);
    }

    /** {@inheritDoc} */
    @Override
    protected GetDeletedObjectsSinceResponse deSerializeInternal(JsonObject jsonObject, SerializationContext context) throws Exception {
        return deSerializeInternal(jsonObject);
    }


    /** {@inheritDoc} */
    @Override
    protected Class<GetDeletedObjectsSinceResponse> getSupportedClass() {
        return GetDeletedObjectsSinceResponse.class;
    }
}
