/*
 * Converts a GetSecurityStatusResponse to and from JSON as a "statuses" array. Each element
 * describes one object's security status with optional id and physical id strings and four
 * booleans. Writing leaves out the array entirely when there are no statuses and logs that at info
 * level. Reading appends one MatrixObjectSecurityStatusImpl per element to the statuses collection
 * of a fresh response. The context-taking overloads delegate to the context-free ones.
 */
package com.dalvaza.enovia.api.rest.common.serialization.json;

import com.dalvaza.enovia.api.container.MatrixObjectSecurityStatus;
import com.dalvaza.enovia.api.container.impl.MatrixObjectSecurityStatusImpl;
import com.dalvaza.enovia.api.rest.common.json.GetSecurityStatusResponse;
import com.dalvaza.enovia.api.serialization.SerializationContext;
import com.dalvaza.papi.enovia.commons.logging.FrameWorkLoggerWrapper;
import com.dalvaza.papi.enovia.commons.logging.LoggerWrapper;
import com.google.common.collect.Iterables;

import jakarta.json.JsonArray;
import jakarta.json.JsonObject;
import jakarta.json.stream.JsonGenerator;

import org.apache.commons.lang3.StringUtils;

/**
 * Json simple serializer for GetSecurityStatusResponse
 *
 */
public class GetSecurityStatusResponseSimpleSerializer extends AbstractSimpleTypeSerializer<GetSecurityStatusResponse> {

    /**
     * Static logger shared by all instances. Verbose output below is guarded per status, so the
     * message call is skipped when verbose logging is off.
     */
    private static final LoggerWrapper logger = FrameWorkLoggerWrapper.getFrameWorkLoggerWrapper(GetSecurityStatusResponseSimpleSerializer.class);

    private static final String STATUSES_JSON_ARRAY = "statuses";
    private static final String ID_ATTRIBUTE = "id";
    private static final String PHYSICALID_ATTRIBUTE = "physicalId";
    private static final String HAS_ID_ATTRIBUTE = "hasId";
    private static final String HAS_PHYSICALID_ATTRIBUTE = "hasPhysicalId";
    private static final String VIEWABLE_ATTRIBUTE = "viewable";
    private static final String HAS_CHECKOUT_ACCESS_ATTRIBUTE = "hasCheckoutAccess";


    @Override
    protected void serializeInternal(JsonGenerator jg, GetSecurityStatusResponse object) throws Exception {

        // With no statuses, no key is written; the reader then adds nothing to a new response.
        if (Iterables.isEmpty(object.getStatuses())) {
            logger.info("No status to send to response");
            return;
        }

        // Else write status
        jg.writeStartArray(STATUSES_JSON_ARRAY);
        for (MatrixObjectSecurityStatus status : object.getStatuses()) {

            if (logger.isVerboseEnabled()) {
                logger.verbose("Adding object security status id='{}' physicalId='{}' status={}", status.getId(), status.getPhysicalId(), status.isViewable());
            }

            jg.writeStartObject();
            // The id strings are written only when non-empty. The hasId and hasPhysicalId flags
            // are always written, so availability is kept even when the id itself is left out.
            if (StringUtils.isNotEmpty(status.getId())) {
                jg.write(ID_ATTRIBUTE, status.getId());
            }
            jg.write(HAS_ID_ATTRIBUTE, status.isIdAvailable());
            if (StringUtils.isNotEmpty(status.getPhysicalId())) {
                jg.write(PHYSICALID_ATTRIBUTE, status.getPhysicalId());
            }
            jg.write(HAS_PHYSICALID_ATTRIBUTE, status.isPhysicalIdAvailable());
            // The viewable and checkout flags are always written as well; the reader defaults any
            // missing flag to false.
            jg.write(VIEWABLE_ATTRIBUTE, status.isViewable());
            jg.write(HAS_CHECKOUT_ACCESS_ATTRIBUTE, status.hasCheckoutRight());
            jg.writeEnd();
        }
        jg.writeEnd();
    }

    /**
     * Each missing boolean defaults to false and each missing id to null. For example, an element
     * {} yields a status with null ids and all four flags false.
     */
    @Override
    protected GetSecurityStatusResponse deSerializeInternal(JsonObject obj) throws Exception {

        GetSecurityStatusResponse rsp = new GetSecurityStatusResponse();
        if (obj.containsKey(STATUSES_JSON_ARRAY)) {
            JsonArray jsonArray = obj.getJsonArray(STATUSES_JSON_ARRAY);
            for (int i = 0; i < jsonArray.size(); i++) {

                JsonObject entry = jsonArray.getJsonObject(i);
                String id = null;
                if (entry.containsKey(ID_ATTRIBUTE)) {
                    id = entry.getString(ID_ATTRIBUTE);
                }
                boolean hasId = false;
                if (entry.containsKey(HAS_ID_ATTRIBUTE)) {
                    hasId = entry.getBoolean(HAS_ID_ATTRIBUTE);
                }
                String physicalId = null;
                if (entry.containsKey(PHYSICALID_ATTRIBUTE)) {
                    physicalId = entry.getString(PHYSICALID_ATTRIBUTE);
                }
                boolean hasPhysicalId = false;
                if (entry.containsKey(HAS_PHYSICALID_ATTRIBUTE)) {
                    hasPhysicalId = entry.getBoolean(HAS_PHYSICALID_ATTRIBUTE);
                }
                boolean viewable = false;
                if (entry.containsKey(VIEWABLE_ATTRIBUTE)) {
                    viewable = entry.getBoolean(VIEWABLE_ATTRIBUTE);
                }
                boolean checkoutAccess = false;
                if (entry.containsKey(HAS_CHECKOUT_ACCESS_ATTRIBUTE)) {
                    checkoutAccess = entry.getBoolean(HAS_CHECKOUT_ACCESS_ATTRIBUTE);
                }
                // Statuses are appended in array order through the collection returned by
                // getStatuses on the new response.
                rsp.getStatuses().add(
                        new MatrixObjectSecurityStatusImpl(id, hasId, physicalId, hasPhysicalId, viewable, checkoutAccess)
                );

            }
        }

        return rsp;
    }

    @Override
    protected void serializeInternal(JsonGenerator jg, GetSecurityStatusResponse object, SerializationContext context) throws Exception {
        serializeInternal(jg, object);
    }

    @Override
    protected GetSecurityStatusResponse deSerializeInternal(JsonObject object, SerializationContext context) throws Exception {
        return deSerializeInternal(object);
    }

    @Override
    protected Class<GetSecurityStatusResponse> getSupportedClass() {
        return GetSecurityStatusResponse.class;
    }


}
