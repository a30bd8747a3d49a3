/*
 * Converts a paged GetEnoviaObjectResponse to JSON with a streaming JsonGenerator, and back from a
 * parsed JsonObject tree. Writing emits the paging header, count and optional startTime, then one
 * nested object per ENOVIA object. serializeEnoviaObjectResponse fills each nested object with its
 * ids, an optional error object and optional files, metas, paths and links arrays, using
 * ThrowableSimpleSerializer, FileContainerSimpleSerializer and GetPathResponseSimpleSerializer for
 * the nested parts. Reading needs a SerializationContext: the context-free overload throws, while
 * the context overload rebuilds the header and each entry, using the context to parse dates, files
 * and paths. Null or empty values are left out on write, and their absent keys read back as null,
 * an empty collection, false, -1 or 0.
 */
package com.dalvaza.enovia.api.rest.common.serialization.json;

import com.dalvaza.enovia.api.container.ObjectType;
import com.dalvaza.enovia.api.container.impl.PathContainer;
import com.dalvaza.enovia.api.rest.common.json.EnoviaObjectResponse;
import com.dalvaza.enovia.api.rest.common.json.FileContainerResponse;
import com.dalvaza.enovia.api.rest.common.json.GetEnoviaObjectResponse;
import com.dalvaza.enovia.api.serialization.SerializationContext;
import com.dalvaza.papi.enovia.commons.utils.CollectionUtils;
import com.dalvaza.papi.enovia.commons.utils.ENOVIADateTime;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import jakarta.json.JsonArray;
import jakarta.json.JsonObject;
import jakarta.json.JsonValue;
import jakarta.json.stream.JsonGenerator;

import java.util.Collection;
import java.util.Collections;

import org.apache.commons.lang3.StringUtils;

public class GetEnoviaObjectResponseSimpleSerializer
        extends AbstractSimpleTypeSerializer<GetEnoviaObjectResponse> {

    private static final String STARTTIME_ATTRIBUTE = "startTime";

    /**
     * JSON keys used by both the writer and the reader; renaming one changes the output and stops
     * the reader finding that key in JSON written with the old name. The meta and link "name" keys
     * share a spelling, which is harmless because each sits in its own nested object.
     */
    private static final String GET_ENOVIA_OBJECT_RESPONSE_HASNEXTPAGE_ATTRIBUTE = "hasNextPage";
    private static final String GET_ENOVIA_OBJECT_RESPONSE_NEXT_PAGE_ID_ATTRIBUTE = "nextPageId";
    private static final String GET_ENOVIA_OBJECT_RESPONSE_STATUS_ATTRIBUTE = "status";
    private static final String GET_ENOVIA_OBJECT_RESPONSE_COUNT_ATTRIBUTE = "count";
    private static final String GET_ENOVIA_OBJECT_RESPONSE_ENOVIAOBJECTS_ARRAY = "enoviaObjects";
    private static final String ENOVIA_OBJECT_RESPONSE_ID_ATTRIBUTE = "id";
    private static final String ENOVIA_OBJECT_RESPONSE_PHYSICALID_ATTRIBUTE = "physicalId";
    private static final String ENOVIA_OBJECT_RESPONSE_LOGICALID_ATTRIBUTE = "logicalId";
    private static final String ENOVIA_OBJECT_RESPONSE_MAJORID_ATTRIBUTE = "majorId";
    private static final String ENOVIA_OBJECT_RESPONSE_TYPE_ID_ATTRIBUTE = "typeId";
    private static final String ENOVIA_OBJECT_RESPONSE_MODIFIED_ATTRIBUTE = "modified";
    private static final String ENOVIA_OBJECT_RESPONSE_ITEMSTAMP_ATTRIBUTE = "itemStamp";
    private static final String ENOVIA_OBJECT_RESPONSE_OBJECTTYPEID_ATTRIBUTE = "objectTypeId";
    private static final String ENOVIA_OBJECT_RESPONSE_OBJECTTYPE_ATTRIBUTE = "objectType";
    private static final String ENOVIA_OBJECT_RESPONSE_ERROR_ATTRIBUTE = "error";
    private static final String ENOVIA_OBJECT_RESPONSE_META_ARRAY = "metas";
    private static final String ENOVIA_OBJECT_RESPONSE_LINK_ARRAY = "links";
    private static final String ENOVIA_OBJECT_RESPONSE_PATH_ARRAY = "paths";
    private static final String ENOVIA_OBJECT_RESPONSE_FILES_ARRAY = "files";
    private static final String ENOVIA_OBJECT_RESPONSE_LINK_NAME_ATTRIBUTE = "name";
    private static final String ENOVIA_OBJECT_RESPONSE_LINK_FROM_ATTRIBUTE = "fromUri";
    private static final String ENOVIA_OBJECT_RESPONSE_LINK_TO_ATTRIBUTE = "toUri";
    private static final String ENOVIA_OBJECT_RESPONSE_META_NAME_ATTRIBUTE = "name";
    private static final String ENOVIA_OBJECT_RESPONSE_META_VALUE_ARRAY = "values";

    @Override
    protected void serializeInternal(JsonGenerator generator, GetEnoviaObjectResponse item) throws Exception {

        // Skipped for both null and "", so an empty page id reads back as null, not "".
        if (StringUtils.isNotEmpty(item.getNextPageId())) {
            generator.write(GET_ENOVIA_OBJECT_RESPONSE_NEXT_PAGE_ID_ATTRIBUTE, item.getNextPageId());
        }

        // Always written, so the reader's default of false applies only to JSON from elsewhere.
        generator.write(GET_ENOVIA_OBJECT_RESPONSE_HASNEXTPAGE_ATTRIBUTE, item.hasNextPage());

        if (StringUtils.isNotEmpty(item.getStatus())) {
            generator.write(GET_ENOVIA_OBJECT_RESPONSE_STATUS_ATTRIBUTE, item.getStatus());
        }

        // An empty list writes no enoviaObjects key at all, and the reader then adds nothing to
        // the response's list.
        if (CollectionUtils.isNotEmpty(item.getEnoviaObjects())) {
            generator.writeStartArray(GET_ENOVIA_OBJECT_RESPONSE_ENOVIAOBJECTS_ARRAY);

            for (EnoviaObjectResponse object : item.getEnoviaObjects()) {
                // The entry object is opened here because serializeEnoviaObjectResponse writes
                // only named fields into whatever object is currently open.
                generator.writeStartObject();

                serializeEnoviaObjectResponse(generator, object);

                generator.writeEnd();
            }

            generator.writeEnd();
        }

        // count is always present in this output, so the reader's -1 default is reached only for
        // JSON that lacks the key.
        generator.write(GET_ENOVIA_OBJECT_RESPONSE_COUNT_ATTRIBUTE, item.getProducerCount());
        // Zero means unset: a startTime of 0 writes no key, and the reader's default of 0 restores
        // the same value.
        if (item.startTime() != 0) {
            generator.write(STARTTIME_ATTRIBUTE, item.startTime());
        }
    }

    protected void serializeEnoviaObjectResponse(JsonGenerator generator,
            EnoviaObjectResponse item) {
        if (StringUtils.isNotEmpty(item.getId())) {
            generator.write(ENOVIA_OBJECT_RESPONSE_ID_ATTRIBUTE, item.getId());
        }

        if (StringUtils.isNotEmpty(item.getPhysicalId())) {
            generator.write(ENOVIA_OBJECT_RESPONSE_PHYSICALID_ATTRIBUTE, item.getPhysicalId());
        }

        if (StringUtils.isNotEmpty(item.getLogicalId())) {
            generator.write(ENOVIA_OBJECT_RESPONSE_LOGICALID_ATTRIBUTE, item.getLogicalId());
        }

        if (StringUtils.isNotEmpty(item.getMajorId())) {
            generator.write(ENOVIA_OBJECT_RESPONSE_MAJORID_ATTRIBUTE, item.getMajorId());
        }

        if (StringUtils.isNotEmpty(item.getTypeId())) {
            generator.write(ENOVIA_OBJECT_RESPONSE_TYPE_ID_ATTRIBUTE, item.getTypeId());
        }

        if (item.getModified() != null) {
            // Written in its original text form; the reader takes it with getString and parses it
            // back through the context's date-time parser.
            generator.write(ENOVIA_OBJECT_RESPONSE_MODIFIED_ATTRIBUTE, item.getModified().getOriginalDateTime());
        }

        if (StringUtils.isNotEmpty(item.getItemStamp())) {
            generator.write(ENOVIA_OBJECT_RESPONSE_ITEMSTAMP_ATTRIBUTE, item.getItemStamp());
        }

        if (StringUtils.isNotEmpty(item.getObjectTypeId())) {
            generator.write(ENOVIA_OBJECT_RESPONSE_OBJECTTYPEID_ATTRIBUTE, item.getObjectTypeId());
        }

        if (item.getObjectType() != null) {
            // The reader rebuilds this with ObjectType.valueOf, so it can read back only the text
            // this toString produces.
            generator.write(ENOVIA_OBJECT_RESPONSE_OBJECTTYPE_ATTRIBUTE, item.getObjectType().toString());
        }

        if (item.getError() != null) {
            // The nested error object is filled by ThrowableSimpleSerializer through the same
            // generator, and closed again here.
            generator.writeStartObject(ENOVIA_OBJECT_RESPONSE_ERROR_ATTRIBUTE);

            new ThrowableSimpleSerializer().serializeInternal(generator, item.getError());

            generator.writeEnd();
        }

        if (!Iterables.isEmpty(item.getFiles())) {
            // One file serializer instance is reused for every file in the array.
            FileContainerSimpleSerializer fileSerializer = new FileContainerSimpleSerializer();
            generator.writeStartArray(ENOVIA_OBJECT_RESPONSE_FILES_ARRAY);

            for (FileContainerResponse fc : item.getFiles()) {
                generator.writeStartObject();

                // Fills the object opened just above through the same generator; this method
                // closes it after the call returns.
                fileSerializer.getJsonObjectBuilder(generator, fc);

                generator.writeEnd();
            }

            generator.writeEnd();
        }

        if (CollectionUtils.isNotEmpty(item.getMetas())) {
            generator.writeStartArray(ENOVIA_OBJECT_RESPONSE_META_ARRAY);

            for (EnoviaObjectResponse.EnoviaObjectMetaResponse response : item.getMetas()) {
                generator.writeStartObject();

                serializeEnoviaObjectMetaResponse(generator, response);

                generator.writeEnd();
            }

            generator.writeEnd();
        }

        if (CollectionUtils.isNotEmpty(item.getPaths())) {
            generator.writeStartArray(ENOVIA_OBJECT_RESPONSE_PATH_ARRAY);

            // GetPathResponseSimpleSerializer is used through its static methods, here and in the
            // reader, so no instance is created.
            for (PathContainer container : item.getPaths()) {
                generator.writeStartObject();
                GetPathResponseSimpleSerializer.serializePath(generator, container);
                generator.writeEnd();
            }

            generator.writeEnd();
        }

        if (CollectionUtils.isNotEmpty(item.getLinks())) {
            generator.writeStartArray(ENOVIA_OBJECT_RESPONSE_LINK_ARRAY);

            for (EnoviaObjectResponse.EnoviaObjectLinkReponse response : item.getLinks()) {
                generator.writeStartObject();

                serializeEnoviaObjectLinkReponse(generator, response);

                generator.writeEnd();
            }

            generator.writeEnd();
        }
    }

    private void serializeEnoviaObjectLinkReponse(JsonGenerator generator,
            EnoviaObjectResponse.EnoviaObjectLinkReponse response) {

        if (StringUtils.isNotEmpty(response.getName())) {
            generator.write(ENOVIA_OBJECT_RESPONSE_LINK_NAME_ATTRIBUTE, response.getName());
        }

        if (StringUtils.isNotEmpty(response.getFromUri())) {
            generator.write(ENOVIA_OBJECT_RESPONSE_LINK_FROM_ATTRIBUTE, response.getFromUri());
        }

        if (StringUtils.isNotEmpty(response.getToUri())) {
            generator.write(ENOVIA_OBJECT_RESPONSE_LINK_TO_ATTRIBUTE, response.getToUri());
        }
    }

    private void serializeEnoviaObjectMetaResponse(JsonGenerator generator,
            EnoviaObjectResponse.EnoviaObjectMetaResponse item) {

        if (StringUtils.isNotEmpty(item.getName())) {
            generator.write(ENOVIA_OBJECT_RESPONSE_META_NAME_ATTRIBUTE, item.getName());
        }
        if (CollectionUtils.isNotEmpty(item.getValues())) {
            emitStringArray(generator, ENOVIA_OBJECT_RESPONSE_META_VALUE_ARRAY, item.getValues());
        }
    }

    @Override
    protected GetEnoviaObjectResponse deSerializeInternal(JsonObject object) throws Exception {
        throw new Exception("Cannot deserialize ENOVIA object out of context");
    }

    protected EnoviaObjectResponse deSerializeEnoviaObjectResponse(JsonObject object,
            SerializationContext serializationContext) throws Exception {

        String id = null;
        String physicalId = null;
        String logicalId = null;
        String majorId = null;
        String typeId = null;
        String modified = null;
        String itemStamp = null;
        String objectTypeId = null;
        ObjectType objectType = null;
        Throwable error = null;

        if (object.containsKey(ENOVIA_OBJECT_RESPONSE_ID_ATTRIBUTE)) {
            id = object.getString(ENOVIA_OBJECT_RESPONSE_ID_ATTRIBUTE);
        }
        if (object.containsKey(ENOVIA_OBJECT_RESPONSE_PHYSICALID_ATTRIBUTE)) {
            physicalId = object.getString(ENOVIA_OBJECT_RESPONSE_PHYSICALID_ATTRIBUTE);
        }
        if (object.containsKey(ENOVIA_OBJECT_RESPONSE_LOGICALID_ATTRIBUTE)) {
            logicalId = object.getString(ENOVIA_OBJECT_RESPONSE_LOGICALID_ATTRIBUTE);
        }
        if (object.containsKey(ENOVIA_OBJECT_RESPONSE_MAJORID_ATTRIBUTE)) {
            majorId = object.getString(ENOVIA_OBJECT_RESPONSE_MAJORID_ATTRIBUTE);
        }
        if (object.containsKey(ENOVIA_OBJECT_RESPONSE_TYPE_ID_ATTRIBUTE)) {
            typeId = object.getString(ENOVIA_OBJECT_RESPONSE_TYPE_ID_ATTRIBUTE);
        }
        if (object.containsKey(ENOVIA_OBJECT_RESPONSE_MODIFIED_ATTRIBUTE)) {
            modified = object.getString(ENOVIA_OBJECT_RESPONSE_MODIFIED_ATTRIBUTE);
        }
        if (object.containsKey(ENOVIA_OBJECT_RESPONSE_ITEMSTAMP_ATTRIBUTE)) {
            itemStamp = object.getString(ENOVIA_OBJECT_RESPONSE_ITEMSTAMP_ATTRIBUTE);
        }
        if (object.containsKey(ENOVIA_OBJECT_RESPONSE_OBJECTTYPEID_ATTRIBUTE)) {
            objectTypeId = object.getString(ENOVIA_OBJECT_RESPONSE_OBJECTTYPEID_ATTRIBUTE);
        }
        if (object.containsKey(ENOVIA_OBJECT_RESPONSE_OBJECTTYPE_ATTRIBUTE)) {
            // Expects exactly the text the writer produced with ObjectType.toString.
            objectType = ObjectType.valueOf(object.getString(ENOVIA_OBJECT_RESPONSE_OBJECTTYPE_ATTRIBUTE));
        }
        if (object.containsKey(ENOVIA_OBJECT_RESPONSE_ERROR_ATTRIBUTE)) {
            // The nested error object is handed to ThrowableSimpleSerializer, which rebuilds the
            // Throwable.
            error = new ThrowableSimpleSerializer()
                    .deSerializeInternal(object.getJsonObject(ENOVIA_OBJECT_RESPONSE_ERROR_ATTRIBUTE));
        }

        ENOVIADateTime enoviaDateTime = null;
        // The date is parsed only for a non-empty string; an absent or "" modified value leaves
        // the date null. The parser comes from the data model the context returns for 0L.
        if (StringUtils.isNotEmpty(modified)) {
            enoviaDateTime = serializationContext.getDataModel(0L).getENOVIADateTimeParser()
                    .parseFromEnoviaString(modified);
        }

        Collection<FileContainerResponse> files;
        // Array elements that are not JSON objects are skipped silently; for example [{...}, "x",
        // {...}] gives a list of two files. An absent key gives an immutable empty set instead of
        // a list.
        if (object.containsKey(ENOVIA_OBJECT_RESPONSE_FILES_ARRAY)) {
            FileContainerSimpleSerializer fileSerializer = new FileContainerSimpleSerializer();
            JsonArray array = object.getJsonArray(ENOVIA_OBJECT_RESPONSE_FILES_ARRAY);
            files = Lists.newArrayListWithCapacity(array.size());
            for (JsonValue value : array) {
                if (value instanceof JsonObject) {
                    FileContainerResponse fileContainerResponse =
                            fileSerializer.deSerializeInternal(JsonObject.class.cast(value), serializationContext);
                    files.add(fileContainerResponse);
                }
            }
        } else {
            files = Collections.emptySet();
        }

        Collection<EnoviaObjectResponse.EnoviaObjectMetaResponse> metas;
        // Uses the same skip-non-objects rule as files; each kept element goes through
        // deSerializeEnoviaObjectMetaResponse.
        if (object.containsKey(ENOVIA_OBJECT_RESPONSE_META_ARRAY)) {
            JsonArray array = object.getJsonArray(ENOVIA_OBJECT_RESPONSE_META_ARRAY);
            metas = Lists.newArrayListWithCapacity(array.size());
            for (JsonValue value : array) {
                if (value instanceof JsonObject) {
                    EnoviaObjectResponse.EnoviaObjectMetaResponse metaContainerResponse =
                            deSerializeEnoviaObjectMetaResponse(JsonObject.class.cast(value));
                    metas.add(metaContainerResponse);
                }
            }
        } else {
            metas = Collections.emptySet();
        }

        Collection<PathContainer> paths;
        // Paths are rebuilt by the static GetPathResponseSimpleSerializer.deserializePath, which
        // is also given the context.
        if (object.containsKey(ENOVIA_OBJECT_RESPONSE_PATH_ARRAY)) {
            JsonArray array = object.getJsonArray(ENOVIA_OBJECT_RESPONSE_PATH_ARRAY);
            paths = Lists.newArrayListWithCapacity(array.size());
            for (JsonValue value : array) {
                if (value instanceof JsonObject) {
                    PathContainer pathContainer = GetPathResponseSimpleSerializer
                            .deserializePath(JsonObject.class.cast(value), serializationContext);
                    paths.add(pathContainer);
                }
            }
        } else {
            paths = Collections.emptySet();
        }

        Collection<EnoviaObjectResponse.EnoviaObjectLinkReponse> links;
        // An absent links key yields Collections.emptySet(); if the response keeps that instance,
        // adding a link later throws UnsupportedOperationException.
        if (object.containsKey(ENOVIA_OBJECT_RESPONSE_LINK_ARRAY)) {
            JsonArray array = object.getJsonArray(ENOVIA_OBJECT_RESPONSE_LINK_ARRAY);
            links = Lists.newArrayListWithCapacity(array.size());
            for (JsonValue value : array) {
                if (value instanceof JsonObject) {
                    links.add(deSerializeEnoviaObjectLinkReponse(JsonObject.class.cast(value)));
                }
            }
        } else {
            links = Collections.emptySet();
        }

        // The constructor takes the collections in the order metas, links, files, paths, which
        // differs from the write order; keep the arguments aligned when changing either side.
        return new EnoviaObjectResponse(id, physicalId, logicalId, majorId, typeId, enoviaDateTime, itemStamp,
                objectTypeId, objectType, metas, links, files, paths, error);
    }

    /**
     * Any missing link key leaves that field null; none of the three is required.
     */
    private EnoviaObjectResponse.EnoviaObjectLinkReponse deSerializeEnoviaObjectLinkReponse(JsonObject object) {
        String name = null;
        String fromUri = null;
        String toUri = null;

        if (object.containsKey(ENOVIA_OBJECT_RESPONSE_LINK_NAME_ATTRIBUTE)) {
            name = object.getString(ENOVIA_OBJECT_RESPONSE_LINK_NAME_ATTRIBUTE);
        }
        if (object.containsKey(ENOVIA_OBJECT_RESPONSE_LINK_FROM_ATTRIBUTE)) {
            fromUri = object.getString(ENOVIA_OBJECT_RESPONSE_LINK_FROM_ATTRIBUTE);
        }
        if (object.containsKey(ENOVIA_OBJECT_RESPONSE_LINK_TO_ATTRIBUTE)) {
            toUri = object.getString(ENOVIA_OBJECT_RESPONSE_LINK_TO_ATTRIBUTE);
        }

        return new EnoviaObjectResponse.EnoviaObjectLinkReponse(name, fromUri, toUri);
    }

    /**
     * Builds the meta with its name first, then appends each value to the collection returned by
     * getValues, which must therefore accept additions.
     */
    private EnoviaObjectResponse.EnoviaObjectMetaResponse deSerializeEnoviaObjectMetaResponse(
            JsonObject object) {

        String name = null;

        if (object.containsKey(ENOVIA_OBJECT_RESPONSE_META_NAME_ATTRIBUTE)) {
            name = object.getString(ENOVIA_OBJECT_RESPONSE_META_NAME_ATTRIBUTE);
        }

        final EnoviaObjectResponse.EnoviaObjectMetaResponse response = new EnoviaObjectResponse.EnoviaObjectMetaResponse(
                name);

        if (object.containsKey(ENOVIA_OBJECT_RESPONSE_META_VALUE_ARRAY)) {
            final JsonArray array = object.getJsonArray(ENOVIA_OBJECT_RESPONSE_META_VALUE_ARRAY);
            // Unlike the other arrays here, elements are not filtered: getString(i) throws
            // ClassCastException on any non-string element, such as a number or a nested object.
            for (int i = 0; i < array.size(); ++i) {
                response.getValues().add(array.getString(i));
            }
        }

        return response;
    }

    @Override
    protected Class<GetEnoviaObjectResponse> getSupportedClass() {
        return GetEnoviaObjectResponse.class;
    }

    @Override
    protected void serializeInternal(JsonGenerator generator, GetEnoviaObjectResponse item,
            SerializationContext serializationContext) throws Exception {
        this.serializeInternal(generator, item);
    }

    @Override
    protected GetEnoviaObjectResponse deSerializeInternal(JsonObject object, SerializationContext serializationContext)
            throws Exception {

        String nextPageId = null;
        boolean hasNextPage = false;
        String status = null;
        int count = -1;
        long startTime = 0;

        if (object.containsKey(GET_ENOVIA_OBJECT_RESPONSE_NEXT_PAGE_ID_ATTRIBUTE)) {
            nextPageId = object.getString(GET_ENOVIA_OBJECT_RESPONSE_NEXT_PAGE_ID_ATTRIBUTE);
        }

        if (object.containsKey(GET_ENOVIA_OBJECT_RESPONSE_HASNEXTPAGE_ATTRIBUTE)) {
            hasNextPage = object.getBoolean(GET_ENOVIA_OBJECT_RESPONSE_HASNEXTPAGE_ATTRIBUTE);
        }

        if (object.containsKey(GET_ENOVIA_OBJECT_RESPONSE_STATUS_ATTRIBUTE)) {
            status = object.getString(GET_ENOVIA_OBJECT_RESPONSE_STATUS_ATTRIBUTE);
        }

        if (object.containsKey(GET_ENOVIA_OBJECT_RESPONSE_COUNT_ATTRIBUTE)) {
            // intValue drops any fraction and may lose magnitude on large numbers; for example, a
            // count of 3.7 becomes 3.
            count = object.getJsonNumber(GET_ENOVIA_OBJECT_RESPONSE_COUNT_ATTRIBUTE).intValue();
        }

        if (object.containsKey(STARTTIME_ATTRIBUTE)) {
            startTime = object.getJsonNumber(STARTTIME_ATTRIBUTE).longValue();
        }

        // The header is built first, and entries are then appended to the list this response
        // exposes through getEnoviaObjects.
        GetEnoviaObjectResponse response = new GetEnoviaObjectResponse(nextPageId, hasNextPage, status, count,
                startTime);

        if (object.containsKey(GET_ENOVIA_OBJECT_RESPONSE_ENOVIAOBJECTS_ARRAY)) {
            JsonArray array = object.getJsonArray(GET_ENOVIA_OBJECT_RESPONSE_ENOVIAOBJECTS_ARRAY);

            for (int i = 0; i < array.size(); ++i) {
                // getJsonObject(i) throws ClassCastException on a non-object element, so a
                // malformed entry fails the whole read instead of being skipped as in the nested
                // arrays.
                JsonObject entry = array.getJsonObject(i);

                response.getEnoviaObjects().add(deSerializeEnoviaObjectResponse(entry, serializationContext));
            }
        }

        return response;
    }
}
