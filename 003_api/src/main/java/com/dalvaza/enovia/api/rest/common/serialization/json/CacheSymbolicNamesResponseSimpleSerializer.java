/*
 * Converts a CacheSymbolicNamesResponse to JSON, writing each of its two maps as an array of {key,
 * value} objects. Attribute names map to single strings, while resource bundle content maps to
 * string arrays. Reading rebuilds immutable maps from those arrays and drops entries with no
 * usable key, and for attribute names also those with no usable value. Empty or null maps are left
 * out when writing and come back empty when reading.
 */
package com.dalvaza.enovia.api.rest.common.serialization.json;

import com.dalvaza.enovia.api.rest.common.json.CacheSymbolicNamesResponse;
import com.dalvaza.enovia.api.serialization.SerializationContext;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import jakarta.json.JsonArray;
import jakarta.json.JsonObject;
import jakarta.json.stream.JsonGenerator;

import java.util.Collection;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class CacheSymbolicNamesResponseSimpleSerializer extends
        AbstractSimpleTypeSerializer<CacheSymbolicNamesResponse> {

    private static final String ATTRIBUTE_NAMES_ARRAY = "attributeNames";
    private static final String RESOURCE_BUNDLE_CONTENT_ARRAY = "resourceBundleContent";
    private static final String KEY_ATTRIBUTE = "key";
    private static final String VALUE_ATTRIBUTE = "value";

    @Override
    protected void serializeInternal(JsonGenerator writer, CacheSymbolicNamesResponse obj) throws Exception {

        if (obj.getAttributeNames() != null && !obj.getAttributeNames().isEmpty()) {
            writer.writeStartArray(ATTRIBUTE_NAMES_ARRAY);
            serializeMap(writer, obj.getAttributeNames());
            writer.writeEnd();
        }

        if (obj.getResourceBundleContent() != null && !obj.getResourceBundleContent().isEmpty()) {
            writer.writeStartArray(RESOURCE_BUNDLE_CONTENT_ARRAY);
            serializeMap(writer, obj.getResourceBundleContent());
            writer.writeEnd();
        }

    }

    /**
     * Picks the value form from its runtime type: "label" to ["a","b"] becomes
     * {"key":"label","value":["a","b"]}, and any other value type, null included, writes an object
     * with only the key.
     */
    private <V> void serializeMap(JsonGenerator writer, Map<String, V> map) {
        for (final Map.Entry<String, V> entry : map.entrySet()) {
            writer.writeStartObject();
            writer.write(KEY_ATTRIBUTE, entry.getKey());
            if (entry.getValue() instanceof String) {
                writer.write(VALUE_ATTRIBUTE, (String) entry.getValue());
            } else if (entry.getValue() instanceof Iterable) {
                writer.writeStartArray(VALUE_ATTRIBUTE);
                // Elements are cast to String while iterating, so a non-string element throws
                // ClassCastException.
                for (String val : (Iterable<String>) entry.getValue()) {
                    writer.write(val);
                }
                writer.writeEnd();
            }
            writer.writeEnd();
        }
    }

    @Override
    protected CacheSymbolicNamesResponse deSerializeInternal(JsonObject json) throws Exception {

        // The built maps keep the array order, and a repeated key makes build throw
        // IllegalArgumentException.
        final ImmutableMap.Builder<String, String> attributeNamesBuilder = ImmutableMap.builder();
        final ImmutableMap.Builder<String, Collection<String>> resourceBundleBuilder = ImmutableMap.builder();

        if (json.containsKey(ATTRIBUTE_NAMES_ARRAY)) {
            final JsonArray array = json.getJsonArray(ATTRIBUTE_NAMES_ARRAY);
            for (int i = 0; i < array.size(); i++) {
                final JsonObject obj = array.getJsonObject(i);
                final String key = obj.containsKey(KEY_ATTRIBUTE)
                        ? obj.getString(KEY_ATTRIBUTE)
                        : null;
                final String value = obj.containsKey(VALUE_ATTRIBUTE)
                        ? obj.getString(VALUE_ATTRIBUTE)
                        : null;
                // {"key":"x"} or an entry with an empty value is skipped, so it does not appear in
                // the result.
                if (StringUtils.isNotEmpty(key) && StringUtils.isNotEmpty(value)) {
                    attributeNamesBuilder.put(key, value);
                }
            }
        }

        if (json.containsKey(RESOURCE_BUNDLE_CONTENT_ARRAY)) {
            final JsonArray array = json.getJsonArray(RESOURCE_BUNDLE_CONTENT_ARRAY);
            for (int i = 0; i < array.size(); i++) {
                final JsonObject obj = array.getJsonObject(i);
                // A fresh list builder per entry keeps each key's values separate.
                final ImmutableList.Builder<String> resourcesBundlesBuilder = ImmutableList.builder();
                final String key = obj.containsKey(KEY_ATTRIBUTE)
                        ? obj.getString(KEY_ATTRIBUTE)
                        : null;
                // A missing value keeps the key with an empty list, while a non-array value makes
                // getJsonArray throw ClassCastException.
                if (obj.containsKey(VALUE_ATTRIBUTE)) {
                    final JsonArray k = obj.getJsonArray(VALUE_ATTRIBUTE);
                    for (int j = 0; j < k.size(); j++) {
                        resourcesBundlesBuilder.add(k.getString(j));
                    }
                }
                if (StringUtils.isNotEmpty(key)) {
                    resourceBundleBuilder.put(key, resourcesBundlesBuilder.build());
                }
            }
        }

        return new CacheSymbolicNamesResponse(
                attributeNamesBuilder.build(),
                resourceBundleBuilder.build());
    }

    @Override
    protected void serializeInternal(JsonGenerator writer, CacheSymbolicNamesResponse obj,
            SerializationContext context) throws Exception {
        // The context is not used by this type.
        this.serializeInternal(writer, obj);
    }

    @Override
    protected CacheSymbolicNamesResponse deSerializeInternal(JsonObject json, SerializationContext context)
            throws Exception {
        return this.deSerializeInternal(json);
    }

    @Override
    protected Class<CacheSymbolicNamesResponse> getSupportedClass() {
        return CacheSymbolicNamesResponse.class;
    }

}
