/*
 * Converts a GetSecurityStatusRequest to and from JSON. The JSON holds a page size, an "idHolders"
 * array of objects with an optional id, physical id and object type, a verifyCheckouts boolean and
 * a "vaults" string array. Writing always emits the page size, the holders array and the boolean,
 * but writes holder fields only when they are set. Reading fills a default for any missing key.
 * The context-taking overloads delegate to the context-free ones.
 */
package com.dalvaza.enovia.api.rest.common.serialization.json;

import com.dalvaza.enovia.api.container.ObjectType;
import com.dalvaza.enovia.api.rest.common.json.GetSecurityStatusRequest;
import com.dalvaza.enovia.api.rest.common.json.GetSecurityStatusRequest.IdHolder;
import com.dalvaza.enovia.api.serialization.SerializationContext;
import com.google.common.collect.Lists;

import jakarta.json.JsonArray;
import jakarta.json.JsonObject;
import jakarta.json.stream.JsonGenerator;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Json simple serializer for GetSecurityStatusRequest
 *
 */
public class GetSecurityStatusRequestSimpleSerializer extends AbstractSimpleTypeSerializer<GetSecurityStatusRequest> {


    private static final String IDS_HOLDERS_ARRAY = "idHolders";
    private static final String ID_ATTRIBUTE = "id";
    private static final String PHYSICALID_ATTRIBUTE = "physicalId";
    private static final String OBJECT_TYPE_ATTRIBUTE = "objectType";
    private static final String PAGE_SIZE_ATTRIBUTE = "pageSize";

    private static final String VAULTS_ARRAY = "vaults";
    /**
     * The verifyCheckouts key carries a single JSON boolean.
     */
    private static final String VERIFY_CHECKOUTS_ARRAY = "verifyCheckouts";




    /**
     * The holders array is written even when empty, so its key is always present. Object type is
     * written as its enum constant name, which matches the valueOf parse on input.
     */
    @Override
    protected void serializeInternal(JsonGenerator jg, GetSecurityStatusRequest object) throws Exception {

        jg.write(PAGE_SIZE_ATTRIBUTE, object.getPageSize());

        // Write holders array
        jg.writeStartArray(IDS_HOLDERS_ARRAY);
        for (IdHolder idholder : object.getIdHolders()) {
            jg.writeStartObject();

            // Empty ids are skipped like null ones and read back as null.
            if (StringUtils.isNotEmpty(idholder.getId())) {
                jg.write(ID_ATTRIBUTE, idholder.getId());
            }
            if (StringUtils.isNotEmpty(idholder.getPhysicalId())) {
                jg.write(PHYSICALID_ATTRIBUTE, idholder.getPhysicalId());
            }
            if (idholder.getObjectType() != null) {
                jg.write(OBJECT_TYPE_ATTRIBUTE, idholder.getObjectType().name());
            }

            jg.writeEnd();
        }
        jg.writeEnd();

        // Write the verifyCheckouts flag
        jg.write(VERIFY_CHECKOUTS_ARRAY, object.isVerifyCheckouts());

        // Write the vaults
        emitStringArray(jg, VAULTS_ARRAY, object.getVaults());

    }

    /**
     * Missing keys fall back to defaults: page size 50, verifyCheckouts false, and empty mutable
     * holder and vault lists. For example, {} reads back as a request with no holders, no vaults,
     * page size 50 and verifyCheckouts false.
     */
    @Override
    protected GetSecurityStatusRequest deSerializeInternal(JsonObject obj) throws Exception {

        List<IdHolder> holders = Lists.newArrayList();
        List<String> vaults = Lists.newArrayList();
        int pageSize;
        if (obj.containsKey(PAGE_SIZE_ATTRIBUTE)) {
            pageSize = obj.getInt(PAGE_SIZE_ATTRIBUTE);
        } else {
             pageSize = 50; // default one
        }
        boolean verifyCheckouts = false;
        if (obj.containsKey(VERIFY_CHECKOUTS_ARRAY)){
            verifyCheckouts = obj.getBoolean(VERIFY_CHECKOUTS_ARRAY);
        }

        // Get the list of holders
        if (obj.containsKey(IDS_HOLDERS_ARRAY)) {

            JsonArray array = obj.getJsonArray(IDS_HOLDERS_ARRAY);
            for (int i = 0; i < array.size(); i++) {

                // A holder object without any of the three keys is still added, with id, physical
                // id and type all null.
                JsonObject entry = array.getJsonObject(i);
                String id = null;
                if (entry.containsKey(ID_ATTRIBUTE)) {
                    id = entry.getString(ID_ATTRIBUTE);
                }
                String physicalId = null;
                if (entry.containsKey(PHYSICALID_ATTRIBUTE)) {
                    physicalId = entry.getString(PHYSICALID_ATTRIBUTE);
                }

                ObjectType oType = null;
                if (entry.containsKey(OBJECT_TYPE_ATTRIBUTE)) {
                    // A name that matches no ObjectType constant makes valueOf throw
                    // IllegalArgumentException, which fails the whole request.
                    oType = ObjectType.valueOf(entry.getString(OBJECT_TYPE_ATTRIBUTE));
                }

                // Ok add the holder
                holders.add(new IdHolder(id, physicalId, oType));
            }
        }

        // Extract vaults
        if (obj.containsKey(VAULTS_ARRAY)) {
            JsonArray array = obj.getJsonArray(VAULTS_ARRAY);
            for (int i = 0; i < array.size(); i++) {
                vaults.add(array.getString(i));
            }

        }

        // Holder order follows the JSON array order.
        return new GetSecurityStatusRequest(holders, vaults, pageSize, verifyCheckouts);
    }

    @Override
    protected void serializeInternal(JsonGenerator jg, GetSecurityStatusRequest object, SerializationContext context) throws Exception {
        serializeInternal(jg, object);
    }

    @Override
    protected GetSecurityStatusRequest deSerializeInternal(JsonObject object, SerializationContext context) throws Exception {
        return deSerializeInternal(object);
    }

    @Override
    protected Class<GetSecurityStatusRequest> getSupportedClass() {
        return GetSecurityStatusRequest.class;
    }

}
