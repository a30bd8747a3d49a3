/*
 * Converts a CacheSymbolicNamesRequest to and from a flat JSON object with optional language,
 * attributeNames and resourceBundle entries. Writing leaves out empty values, and reading turns
 * absent keys into null or an empty set. The overloads that take a SerializationContext ignore it
 * and delegate to the context-free methods.
 */
package com.dalvaza.enovia.api.rest.common.serialization.json;

import com.dalvaza.enovia.api.rest.common.json.CacheSymbolicNamesRequest;
import com.dalvaza.enovia.api.serialization.SerializationContext;
import com.dalvaza.papi.enovia.commons.helpers.IterableHelper;
import com.google.common.collect.ImmutableSet;

import jakarta.json.JsonArray;
import jakarta.json.JsonObject;
import jakarta.json.stream.JsonGenerator;

import org.apache.commons.lang3.StringUtils;

public class CacheSymbolicNamesRequestSimpleSerializer extends
        AbstractSimpleTypeSerializer<CacheSymbolicNamesRequest> {

    private static final String LANGUAGE_ATTRIBUTE = "language";
    private static final String ATTRIBUTE_NAMES_ARRAY = "attributeNames";
    private static final String RESOURCE_BUNDLE_NAME_ATTRIBUTE = "resourceBundle";


    @Override
    protected void serializeInternal(JsonGenerator writer, CacheSymbolicNamesRequest obj) throws Exception {

        // Both null and empty strings are left out, so an empty language comes back as null.
        if (StringUtils.isNotEmpty(obj.getLanguage())) {
            writer.write(LANGUAGE_ATTRIBUTE, obj.getLanguage());
        }

        // An empty collection writes no key and is read back as an empty set.
        if (IterableHelper.isNotEmpty(obj.getAttributeNames())) {
            writer.writeStartArray(ATTRIBUTE_NAMES_ARRAY);
            for (final String attribute : obj.getAttributeNames()) {
                writer.write(attribute);
            }
            writer.writeEnd();
        }

        if (StringUtils.isNotEmpty(obj.getResourceBundleName())) {
            writer.write(RESOURCE_BUNDLE_NAME_ATTRIBUTE, obj.getResourceBundleName());
        }

    }

    @Override
    protected CacheSymbolicNamesRequest deSerializeInternal(JsonObject json) throws Exception {

        // Duplicate names in the array collapse to one entry, and the first-seen order is kept.
        final ImmutableSet.Builder<String> attributeNamesBuilder = ImmutableSet.builder();

        // A present value that is not a JSON string makes getString throw ClassCastException,
        // which includes a JSON null.
        final String language = json.containsKey(LANGUAGE_ATTRIBUTE) ? json.getString(LANGUAGE_ATTRIBUTE) : null;

        if (json.containsKey(ATTRIBUTE_NAMES_ARRAY)) {
            final JsonArray array = json.getJsonArray(ATTRIBUTE_NAMES_ARRAY);
            for (int i = 0; i < array.size(); i++) {
                attributeNamesBuilder.add(array.getString(i));
            }
        }
        final String resourceBundleName = json.containsKey(RESOURCE_BUNDLE_NAME_ATTRIBUTE)
                ? json.getString(RESOURCE_BUNDLE_NAME_ATTRIBUTE)
                : null;

        // The constructor takes language, the names and the bundle name in that order.
        return new CacheSymbolicNamesRequest(
                language,
                attributeNamesBuilder.build(),
                resourceBundleName);
    }

    @Override
    protected void serializeInternal(JsonGenerator writer, CacheSymbolicNamesRequest obj,
            SerializationContext context) throws Exception {
        // The context is not used by this type.
        this.serializeInternal(writer, obj);
    }

    @Override
    protected CacheSymbolicNamesRequest deSerializeInternal(JsonObject json, SerializationContext context)
            throws Exception {
        return this.deSerializeInternal(json);
    }

    @Override
    protected Class<CacheSymbolicNamesRequest> getSupportedClass() {
        return CacheSymbolicNamesRequest.class;
    }

}
