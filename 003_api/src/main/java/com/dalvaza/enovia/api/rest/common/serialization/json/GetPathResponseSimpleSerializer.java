/*
 * Converts a paged response of paths to and from JSON using jakarta.json. On write,
 * serializeInternal emits the top-level paging fields and then a "paths" array. It hands each path
 * object to serializePath, which nests PLMId objects through serializePLMId and metas through the
 * inherited emitStringArray. On read, the context-taking deSerializeInternal walks the same keys
 * back through deserializePath and deserializePLMId. It needs the context because owner
 * modification dates are parsed by the context's data model. Writers drop null or empty strings,
 * so a missing key and an empty string both read back as null.
 */
package com.dalvaza.enovia.api.rest.common.serialization.json;

import com.dalvaza.enovia.api.container.ObjectType;
import com.dalvaza.enovia.api.container.PLMId;
import com.dalvaza.enovia.api.container.impl.PLMIdImpl;
import com.dalvaza.enovia.api.container.impl.PathContainer;
import com.dalvaza.enovia.api.rest.common.json.GetPathResponse;
import com.dalvaza.enovia.api.serialization.SerializationContext;
import com.dalvaza.papi.enovia.commons.utils.CollectionUtils;
import com.dalvaza.papi.enovia.commons.utils.ENOVIADateTime;
import com.google.common.base.Strings;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import jakarta.json.JsonArray;
import jakarta.json.JsonNumber;
import jakarta.json.JsonObject;
import jakarta.json.JsonString;
import jakarta.json.JsonValue;
import jakarta.json.stream.JsonGenerator;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The key constants below are shared by the writers and the readers, so changing one changes the
 * wire format in both directions at once.
 */
public class GetPathResponseSimpleSerializer extends AbstractSimpleTypeSerializer<GetPathResponse> {

    // Response constants
    // hasNextPage
    private static final String GET_PATH_RESPONSE_HASNEXTPAGE_ATTRIBUTE = "hasNextPage";
    // nextPageId
    private static final String GET_PATH_RESPONSE_NEXT_PAGE_ID_ATTRIBUTE = "nextPageId";
    // count
    private static final String GET_PATH_RESPONSE_COUNT_ATTRIBUTE = "count";
    // status
    private static final String GET_PATH_RESPONSE_STATUS_ATTRIBUTE = "status";
    // paths
    private static final String PATH_ARRAY = "paths";
    // [n]
    private static final String PATH_ID_ATTRIBUTE = "id";
    /**
     * The "pathType" key carries PathContainer.getName() on write, and on read it is passed as the
     * constructor's second argument.
     */
    private static final String PATH_PATHTYPE_ATTRIBUTE = "pathType";
    private static final String PATH_OWNERID_ATTRIBUTE = "ownerId";
    private static final String PATH_OWNERPHYSICALID_ATTRIBUTE = "ownerPhysicalId";
    private static final String PATH_OWNERNAME_ATTRIBUTE = "ownerName";
    private static final String PATH_OWNERTYPE_ATTRIBUTE = "ownerType";
    private static final String PATH_OWNERKIND_ATTRIBUTE = "ownerKind";
    private static final String PATH_OWNERMODIFIED_ATTRIBUTE = "ownerModified";
    private static final String PATH_ROLE_ATTRIBUTE = "role";
    private static final String PATH_ROLESEMANTICS_ATTRIBUTE = "roleSemantics";
    private static final String PATH_LASTPID_ATTRIBUTE = "lastPID";
    private static final String PATH_LASTROLE_ATTRIBUTE = "lastRole";
    private static final String PATH_SOURCE_ATTRIBUTE = "source";
    private static final String PATH_PLMIDS_ARRAY = "plmIds";
    // [n]
    private static final String PLMID_KIND_ATTRIBUTE = "kind";
    private static final String PLMID_TYPE_ATTRIBUTE = "type";
    private static final String PLMID_PHYSICALID_ATTRIBUTE = "physicalId";
    /**
     * jakarta.json matches keys exactly, so the lowercase "logicalid" and "majorid" must stay
     * distinct in case from "physicalId" for existing payloads to round-trip.
     */
    private static final String PLMID_LOGICALID_ATTRIBUTE = "logicalid";
    private static final String PLMID_MAJORID_ATTRIBUTE = "majorid";
    private static final String PLMID_ID_ATTRIBUTE = "id";
    /**
     * The "proxystamp" key holds PLMId.getUpdatestamp() on write and becomes the updateStamp
     * constructor argument on read.
     */
    private static final String PLMID_PROXYSTAMP_ATTRIBUTE = "proxystamp";
    /**
     * Unlike the other PLMId keys, "relevant" is written for every PLMId, as a JSON boolean.
     */
    private static final String PLMID_RELEVANT_ATTRIBUTE = "relevant";
    private static final String PLMID_RAW_ATTRIBUTE = "raw";
    // metas
    private static final String METAS_ARRAY = "metas";
    // [n]
    private static final String METAS_NAME_ATTRIBUTE = "name";
    /**
     * Each meta's values are written with emitStringArray and read with receiveStringArray, both
     * inherited from the base serializer.
     */
    private static final String METAS_VALUES_ARRAY = "values";

    /**
     * Uses the name/value form of JsonGenerator.write, which jakarta.json only allows inside an
     * object, so the caller must already have opened the enclosing object.
     */
    @Override
    protected void serializeInternal(JsonGenerator jsonGenerator, GetPathResponse serializableInput) throws Exception {
        // nextPageId is omitted when null or empty, while hasNextPage is always written, so a
        // reader can always see whether more pages exist.
        if (!Strings.isNullOrEmpty(serializableInput.getNextPageId())) jsonGenerator.write(GET_PATH_RESPONSE_NEXT_PAGE_ID_ATTRIBUTE, serializableInput.getNextPageId());
        jsonGenerator.write(GET_PATH_RESPONSE_HASNEXTPAGE_ATTRIBUTE, serializableInput.hasNextPage());
        if (!Strings.isNullOrEmpty(serializableInput.getStatus())) jsonGenerator.write(GET_PATH_RESPONSE_STATUS_ATTRIBUTE, serializableInput.getStatus());
        // count comes from getProducerCount(); the reader falls back to -1 when this key is absent
        // or is not a number.
        jsonGenerator.write(GET_PATH_RESPONSE_COUNT_ATTRIBUTE, serializableInput.getProducerCount());

        // The paths array is written even when there are no paths, giving "paths": []. getPaths()
        // is iterated directly, so it has to be non-null.
        jsonGenerator.writeStartArray(PATH_ARRAY);
        for (PathContainer pathContainer : serializableInput.getPaths()) {
            // serializePath writes only name/value pairs, so each path must be wrapped here in its
            // own object and closed right after.
            jsonGenerator.writeStartObject();
            serializePath(jsonGenerator, pathContainer);
            jsonGenerator.writeEnd();
        }
        jsonGenerator.writeEnd();
    }

    /**
     * Writes one path's fields into an object the caller has already opened and will close.
     * Because it is public and static, it can be called without an instance. Each string field is
     * written only when non-empty.
     */
    public static void serializePath(JsonGenerator jsonGenerator, PathContainer pathContainer) {
        if (!Strings.isNullOrEmpty(pathContainer.getId())) jsonGenerator.write(PATH_ID_ATTRIBUTE, pathContainer.getId());
        if (!Strings.isNullOrEmpty(pathContainer.getName())) jsonGenerator.write(PATH_PATHTYPE_ATTRIBUTE, pathContainer.getName());
        if (!Strings.isNullOrEmpty(pathContainer.getOwnerId())) jsonGenerator.write(PATH_OWNERID_ATTRIBUTE, pathContainer.getOwnerId());
        if (!Strings.isNullOrEmpty(pathContainer.getOwnerPhysicalId())) jsonGenerator.write(PATH_OWNERPHYSICALID_ATTRIBUTE, pathContainer.getOwnerPhysicalId());
        if (!Strings.isNullOrEmpty(pathContainer.getOwnerName())) jsonGenerator.write(PATH_OWNERNAME_ATTRIBUTE, pathContainer.getOwnerName());
        if (!Strings.isNullOrEmpty(pathContainer.getOwnerType())) jsonGenerator.write(PATH_OWNERTYPE_ATTRIBUTE, pathContainer.getOwnerType());
        // ownerKind is written as the enum constant's name, so ObjectType.valueOf in
        // deserializePath can map it back to the same constant.
        if (pathContainer.getOwnerKind() != null) jsonGenerator.write(PATH_OWNERKIND_ATTRIBUTE, pathContainer.getOwnerKind().name());
        // The date is formatted by toENOVIADateTime, and deserializePath parses it back with the
        // data model's parseFromEnoviaString.
        if (pathContainer.getOwnerModified() != null) jsonGenerator.write(PATH_OWNERMODIFIED_ATTRIBUTE, pathContainer.getOwnerModified().toENOVIADateTime());
        if (!Strings.isNullOrEmpty(pathContainer.getRole())) jsonGenerator.write(PATH_ROLE_ATTRIBUTE, pathContainer.getRole());
        if (!Strings.isNullOrEmpty(pathContainer.getRoleSemantics())) jsonGenerator.write(PATH_ROLESEMANTICS_ATTRIBUTE, pathContainer.getRoleSemantics());
        if (!Strings.isNullOrEmpty(pathContainer.getLastPID())) jsonGenerator.write(PATH_LASTPID_ATTRIBUTE, pathContainer.getLastPID());
        if (!Strings.isNullOrEmpty(pathContainer.getLastRole())) jsonGenerator.write(PATH_LASTROLE_ATTRIBUTE, pathContainer.getLastRole());
        if (!Strings.isNullOrEmpty(pathContainer.getSource())) jsonGenerator.write(PATH_SOURCE_ATTRIBUTE, pathContainer.getSource());

        // The null check comes first because Guava's Iterables.isEmpty rejects null. An empty or
        // null reference list omits "plmIds" entirely, and the reader then yields an empty list.
        if (pathContainer.getTargetObjectRefs() != null && !Iterables.isEmpty(pathContainer.getTargetObjectRefs())) {
            jsonGenerator.writeStartArray(PATH_PLMIDS_ARRAY);
            for (PLMId plmId : pathContainer.getTargetObjectRefs()) {
                jsonGenerator.writeStartObject();
                serializePLMId(jsonGenerator, plmId);
                jsonGenerator.writeEnd();
            }
            jsonGenerator.writeEnd();
        }

        // Each map entry becomes one {"name", "values"} object, in the map's own iteration order.
        // An empty meta map omits the "metas" key.
        if (CollectionUtils.isNotEmpty(pathContainer.getMetas())) {
            jsonGenerator.writeStartArray(METAS_ARRAY);
            for (Map.Entry<String, List<String>> metas : pathContainer.getMetas().entrySet()) {
                jsonGenerator.writeStartObject();
                jsonGenerator.write(METAS_NAME_ATTRIBUTE, metas.getKey());
                emitStringArray(jsonGenerator ,METAS_VALUES_ARRAY, metas.getValue());
                jsonGenerator.writeEnd();
            }
            jsonGenerator.writeEnd();
        }
    }

    /**
     * Rebuilds a PathContainer from one JSON object. Each string field is type-checked with
     * instanceof, so a missing key, a JSON null or a wrong type gives null instead of an
     * exception. For example, {"id": 5} yields id null.
     */
    public static PathContainer deserializePath(final JsonObject jsonObject, SerializationContext context) {

        String id;
        final JsonValue idVal = jsonObject.get(PATH_ID_ATTRIBUTE);
        if (idVal instanceof JsonString) id = JsonString.class.cast(idVal).getString();
        else id = null;

        String pathType;
        final JsonValue pathTypeVal = jsonObject.get(PATH_PATHTYPE_ATTRIBUTE);
        if (pathTypeVal instanceof JsonString) pathType = JsonString.class.cast(pathTypeVal).getString();
        else pathType = null;

        String ownerId;
        final JsonValue ownerIdVal = jsonObject.get(PATH_OWNERID_ATTRIBUTE);
        if (ownerIdVal instanceof JsonString) ownerId = JsonString.class.cast(ownerIdVal).getString();
        else ownerId = null;

        String ownerPhysicalId;
        final JsonValue ownerPhysicalIdVal = jsonObject.get(PATH_OWNERPHYSICALID_ATTRIBUTE);
        if (ownerPhysicalIdVal instanceof JsonString) ownerPhysicalId = JsonString.class.cast(ownerPhysicalIdVal).getString();
        else ownerPhysicalId = null;

        String ownerName;
        final JsonValue ownerNameVal = jsonObject.get(PATH_OWNERNAME_ATTRIBUTE);
        if (ownerNameVal instanceof JsonString) ownerName = JsonString.class.cast(ownerNameVal).getString();
        else ownerName = null;

        String ownerType;
        final JsonValue ownerTypeVal = jsonObject.get(PATH_OWNERTYPE_ATTRIBUTE);
        if (ownerTypeVal instanceof JsonString) ownerType = JsonString.class.cast(ownerTypeVal).getString();
        else ownerType = null;

        ENOVIADateTime ownerModified;
        final JsonValue ownerModifiedVal = jsonObject.get(PATH_OWNERMODIFIED_ATTRIBUTE);
        if (ownerModifiedVal instanceof JsonString) {
            // Date parsing goes through the context's data model, which is why this method, and
            // the top-level reader that calls it, need a SerializationContext.
            ownerModified = context.getDataModel(0L).getENOVIADateTimeParser().parseFromEnoviaString(JsonString.class.cast(ownerModifiedVal).getString());
        }
        else ownerModified = null;

        ObjectType ownerKind;
        final JsonValue ownerKindVal = jsonObject.get(PATH_OWNERKIND_ATTRIBUTE);
        // Defaults to BUSINESS_OBJECT when the key is absent, not a string, or empty. A string
        // that is not an ObjectType constant name makes valueOf throw IllegalArgumentException.
        if (ownerKindVal instanceof JsonString && !Strings.isNullOrEmpty(JsonString.class.cast(ownerKindVal).getString())) ownerKind = ObjectType.valueOf(JsonString.class.cast(ownerKindVal).getString());
        else ownerKind = ObjectType.BUSINESS_OBJECT;

        String role;
        final JsonValue roleVal = jsonObject.get(PATH_ROLE_ATTRIBUTE);
        if (roleVal instanceof JsonString) role = JsonString.class.cast(roleVal).getString();
        else role = null;

        String roleSemantics;
        final JsonValue roleSemanticsVal = jsonObject.get(PATH_ROLESEMANTICS_ATTRIBUTE);
        if (roleSemanticsVal instanceof JsonString) roleSemantics = JsonString.class.cast(roleSemanticsVal).getString();
        else roleSemantics = null;

        String lastPid;
        final JsonValue lastPidVal = jsonObject.get(PATH_LASTPID_ATTRIBUTE);
        if (lastPidVal instanceof JsonString) lastPid = JsonString.class.cast(lastPidVal).getString();
        else lastPid = null;

        String lastRole;
        final JsonValue lastRoleVal = jsonObject.get(PATH_LASTROLE_ATTRIBUTE);
        if (lastRoleVal instanceof JsonString) lastRole =JsonString.class.cast(lastRoleVal).getString();
        else lastRole = null;

        String source;
        final JsonValue sourceVal = jsonObject.get(PATH_SOURCE_ATTRIBUTE);
        if (sourceVal instanceof JsonString) source = JsonString.class.cast(sourceVal).getString();
        else source = null;

        final List<PLMId> targetObjectRefs;
        final JsonValue targetObjectRefsVal = jsonObject.get(PATH_PLMIDS_ARRAY);
        // getJsonObject(index) casts each element, so a non-object entry in "plmIds" throws
        // ClassCastException, whereas the metas loop below skips such entries.
        if (targetObjectRefsVal instanceof JsonArray) {
            final JsonArray plmIdsArray = JsonArray.class.cast(targetObjectRefsVal);
            targetObjectRefs = Lists.newArrayListWithCapacity(plmIdsArray.size());

            for (int index = 0; index < plmIdsArray.size(); index++) {
                targetObjectRefs.add(deserializePLMId(plmIdsArray.getJsonObject(index)));
            }
        }
        else {
            // Collections.emptyList() is immutable, so a container built from a payload without
            // "plmIds" cannot have references added to that list.
            targetObjectRefs = Collections.emptyList();
        }

        final Map<String, List<String>> metas;
        final JsonValue metasVal = jsonObject.get(METAS_ARRAY);
        if (metasVal instanceof JsonArray) {
            final JsonArray metasArray = JsonArray.class.cast(metasVal);
            // A HashMap keeps no order, and a repeated meta name overwrites the earlier entry;
            // with two "color" entries, only the last one's values survive.
            metas = Maps.newHashMapWithExpectedSize(metasArray.size());
            for (final JsonValue rawMetaNode : metasArray) {
                if (!(rawMetaNode instanceof JsonObject)) continue;
                final JsonObject metaNode = JsonObject.class.cast(rawMetaNode);
                // JsonObject.getString throws NullPointerException when "name" is missing and
                // ClassCastException when it is not a string, so a malformed meta aborts the whole
                // deserialization.
                final String metaName = metaNode.getString(METAS_NAME_ATTRIBUTE);
                final List<String> metaValues = receiveStringArray(metaNode, METAS_VALUES_ARRAY);
                metas.put(metaName, metaValues);
            }
        }
        else {
            // Like the empty reference list, this empty map is immutable.
            metas = Collections.emptyMap();
        }

        // The argument order follows the PathContainer constructor, which takes ownerKind before
        // ownerModified, the reverse of the order they are read above.
        return new PathContainer(id, pathType, ownerId, ownerPhysicalId, ownerName, ownerType, ownerKind, ownerModified, role, roleSemantics, lastPid, lastRole, source, targetObjectRefs, metas);
    }

    /**
     * Writes one PLMId's fields into an object the caller has opened. The kind is written as the
     * enum name, strings only when non-empty, and relevant always.
     */
    private static void serializePLMId(final JsonGenerator jsonGenerator, final PLMId plmId) {
        if (plmId.getObjectType() != null) jsonGenerator.write(PLMID_KIND_ATTRIBUTE, plmId.getObjectType().name());
        if (!Strings.isNullOrEmpty(plmId.getLogicalId())) jsonGenerator.write(PLMID_LOGICALID_ATTRIBUTE, plmId.getLogicalId());
        if (!Strings.isNullOrEmpty(plmId.getType())) jsonGenerator.write(PLMID_TYPE_ATTRIBUTE, plmId.getType());
        if (!Strings.isNullOrEmpty(plmId.getPhysicalId())) jsonGenerator.write(PLMID_PHYSICALID_ATTRIBUTE, plmId.getPhysicalId());
        if (!Strings.isNullOrEmpty(plmId.getMajorId())) jsonGenerator.write(PLMID_MAJORID_ATTRIBUTE, plmId.getMajorId());
        if (!Strings.isNullOrEmpty(plmId.getId())) jsonGenerator.write(PLMID_ID_ATTRIBUTE, plmId.getId());
        if (!Strings.isNullOrEmpty(plmId.getUpdatestamp())) jsonGenerator.write(PLMID_PROXYSTAMP_ATTRIBUTE, plmId.getUpdatestamp());
        if (!Strings.isNullOrEmpty(plmId.getRawValue())) jsonGenerator.write(PLMID_RAW_ATTRIBUTE, plmId.getRawValue());
        jsonGenerator.write(PLMID_RELEVANT_ATTRIBUTE, plmId.isRelevant());
    }

    /**
     * Unlike ownerKind in deserializePath, a missing kind gives a null objectType here rather than
     * a default. An unrecognised kind name still makes valueOf throw.
     */
    private static PLMId deserializePLMId(final JsonObject jsonObject) {
        final JsonValue objectKindVal = jsonObject.get(PLMID_KIND_ATTRIBUTE);
        final ObjectType objectType;
        if (objectKindVal instanceof JsonString) objectType = ObjectType.valueOf(JsonString.class.cast(objectKindVal).getString());
        else objectType = null;

        final JsonValue typeVal = jsonObject.get(PLMID_TYPE_ATTRIBUTE);
        final String type;
        if (typeVal instanceof JsonString) type = JsonString.class.cast(typeVal).getString();
        else type = null;

        final JsonValue physicalIdVal = jsonObject.get(PLMID_PHYSICALID_ATTRIBUTE);
        final String physicalId;
        if (physicalIdVal instanceof JsonString) physicalId = JsonString.class.cast(physicalIdVal).getString();
        else physicalId = null;

        final JsonValue logicalIdVal = jsonObject.get(PLMID_LOGICALID_ATTRIBUTE);
        final String logicalId;
        if (logicalIdVal instanceof JsonString) logicalId = JsonString.class.cast(logicalIdVal).getString();
        else logicalId = null;

        final JsonValue majorIdVal = jsonObject.get(PLMID_MAJORID_ATTRIBUTE);
        final String majorId;
        if (majorIdVal instanceof JsonString) majorId = JsonString.class.cast(majorIdVal).getString();
        else majorId = null;

        final JsonValue idVal = jsonObject.get(PLMID_ID_ATTRIBUTE);
        final String id;
        if (idVal instanceof JsonString) id = JsonString.class.cast(idVal).getString();
        else id = null;

        final JsonValue updateStampVal = jsonObject.get(PLMID_PROXYSTAMP_ATTRIBUTE);
        final String updateStamp;
        if (updateStampVal instanceof JsonString) updateStamp = JsonString.class.cast(updateStampVal).getString();
        else updateStamp = null;

        final JsonValue relevantVal = jsonObject.get(PLMID_RELEVANT_ATTRIBUTE);
        // Only the JSON literal true counts; a missing key, false, or the string "true" all give
        // false.
        final boolean relevant = relevantVal != null && relevantVal.getValueType() == JsonValue.ValueType.TRUE;

        final JsonValue rawVal = jsonObject.get(PLMID_RAW_ATTRIBUTE);
        final String raw;
        if (rawVal instanceof JsonString) raw = JsonString.class.cast(rawVal).getString();
        else raw = null;

        // The raw value goes first in the PLMIdImpl constructor, even though it is read last.
        return new PLMIdImpl(raw, objectType, type, physicalId, logicalId, majorId, id, updateStamp, relevant);
    }

    /**
     * Reading a response always needs the context for date parsing, so the context-free entry
     * point refuses with an exception every time.
     */
    @Override
    protected GetPathResponse deSerializeInternal(JsonObject jsonObject) throws Exception {
        throw new Exception("Cannot be used out of context");
    }

    /**
     * Writing needs no context, so this overload ignores it and delegates to the two-argument
     * writer.
     */
    @Override
    protected void serializeInternal(JsonGenerator jsonGenerator, GetPathResponse serializableInput, SerializationContext context) throws Exception {
        serializeInternal(jsonGenerator, serializableInput);
    }

    /**
     * Reads the top-level response, using the same instanceof checks as the path reader, so
     * missing or mistyped fields fall back to defaults instead of throwing.
     */
    @Override
    protected GetPathResponse deSerializeInternal(JsonObject jsonObject, SerializationContext context) throws Exception {

        final JsonValue nextPageIdVal = jsonObject.get(GET_PATH_RESPONSE_NEXT_PAGE_ID_ATTRIBUTE);
        final String nextPageId;
        if (nextPageIdVal instanceof JsonString) nextPageId = JsonString.class.cast(nextPageIdVal).getString();
        else nextPageId = null;

        final JsonValue hasNextPageVal = jsonObject.get(GET_PATH_RESPONSE_HASNEXTPAGE_ATTRIBUTE);
        // hasNextPage is true only when the value is the JSON literal true; otherwise, including
        // when the key is missing, it is false.
        final boolean hasNextPage = hasNextPageVal != null && hasNextPageVal.getValueType() == JsonValue.ValueType.TRUE;

        final JsonValue statusVal = jsonObject.get(GET_PATH_RESPONSE_STATUS_ATTRIBUTE);
        final String status;
        if (statusVal instanceof JsonString) status = JsonString.class.cast(statusVal).getString();
        else status = null;

        final JsonValue countVal = jsonObject.get(GET_PATH_RESPONSE_COUNT_ATTRIBUTE);
        final int count;
        // JsonNumber.intValue narrows without checking, so a fractional count such as 3.7 becomes
        // 3. A missing or non-numeric count becomes -1, which tells callers the value was absent.
        if (countVal instanceof JsonNumber) count = JsonNumber.class.cast(countVal).intValue();
        else count = -1;

        final JsonValue pathArrayVal = jsonObject.get(PATH_ARRAY);
        final Collection<PathContainer> pathContainers;
        if (pathArrayVal instanceof JsonArray) {
            pathContainers = Lists.newArrayListWithExpectedSize(JsonArray.class.cast(pathArrayVal).size());
            for (JsonValue jsonValue : JsonArray.class.cast(pathArrayVal)) {
                // Entries in "paths" that are not objects are skipped silently, so the returned
                // collection can be shorter than the JSON array.
                if (jsonValue instanceof JsonObject) pathContainers.add(deserializePath(JsonObject.class.cast(jsonValue), context));
            }
        }
        else {
            pathContainers = Collections.emptyList();
        }

        // When "paths" is missing or not an array, the response gets an immutable empty list.
        return new GetPathResponse(nextPageId, hasNextPage, status, count, pathContainers);
    }

    /**
     * Reports GetPathResponse as the only type this serializer handles, which the base class can
     * use to match inputs to this serializer.
     */
    @Override
    protected Class<GetPathResponse> getSupportedClass() {
        return GetPathResponse.class;
    }
}
