/*
 * Converts an AdminTypePropertyResponse to JSON shaped as {"kind": ..., "properties": [{"id": ...,
 * "property": {name: value, ...}}, ...]} and back. Each result is rebuilt as an
 * AdminTypePropertyResultImpl. The context variants delegate to the plain ones, so the
 * SerializationContext is not used.
 */
package com.dalvaza.enovia.api.rest.common.serialization.json;

import com.dalvaza.enovia.api.container.AdminType;
import com.dalvaza.enovia.api.container.AdminTypePropertyResult;
import com.dalvaza.enovia.api.container.impl.AdminTypePropertyResultImpl;
import com.dalvaza.enovia.api.rest.common.json.AdminTypePropertyResponse;
import com.dalvaza.enovia.api.serialization.SerializationContext;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import jakarta.json.JsonObject;
import jakarta.json.JsonValue;
import jakarta.json.stream.JsonGenerator;

import java.util.Collection;
import java.util.Map;

public class AdminTypePropertyResponseSimpleSerializer extends AbstractSimpleTypeSerializer<AdminTypePropertyResponse> {		
	
	private static final String KIND_ATTRIBUTE = "kind";
	private static final String PROPERTY_ARRAY = "properties";
	private static final String PROPERTY_OBJECT = "property";
	private static final String ID_ATTRIBUTE = "id";
	
	
	@Override
	protected void serializeInternal(JsonGenerator jsonGen, AdminTypePropertyResponse typeObj) throws Exception {
		jsonGen.write(KIND_ATTRIBUTE, typeObj.getKind().name());
		jsonGen.writeStartArray(PROPERTY_ARRAY);
		for(final AdminTypePropertyResult result : typeObj.getProperties()) {
			// Each result becomes an anonymous object holding its id and a nested "property"
			// object. The two writeEnd calls close the nested object first and then the result
			// object.
			jsonGen.writeStartObject();
			jsonGen.write(ID_ATTRIBUTE, result.getId());
			jsonGen.writeStartObject(PROPERTY_OBJECT);
			for(final Map.Entry<String, String> propertyEntry : result.getProperties().entrySet()) {
				// Property values are written as JSON strings, in the iteration order of the
				// result's own map.
				jsonGen.write(propertyEntry.getKey(), propertyEntry.getValue());				
			}
			jsonGen.writeEnd();
			jsonGen.writeEnd();
		}
		jsonGen.writeEnd();
	}

	@Override
	protected AdminTypePropertyResponse deSerializeInternal(JsonObject jsonObj) throws Exception {
		final AdminType adminType = AdminType.valueOf(jsonObj.getString(KIND_ATTRIBUTE));		
		// Sizing the list from the array assumes "properties" is present in the input, as
		// serializeInternal always writes it.
		final Collection<AdminTypePropertyResult> results = Lists.newArrayListWithCapacity(jsonObj.getJsonArray(PROPERTY_ARRAY).size());
		for(final JsonValue value : jsonObj.getJsonArray(PROPERTY_ARRAY)) {
			// The cast assumes every array element is an object, matching the shape
			// serializeInternal writes.
			final JsonObject property = (JsonObject)value;
			final String id = property.getString(ID_ATTRIBUTE);
			final JsonObject properties = property.getJsonObject(PROPERTY_OBJECT);
			// A HashMap is used, so the member order from the JSON is not kept in the rebuilt map.
			final Map<String, String> propertyMap = Maps.newHashMapWithExpectedSize(properties.size());
			for(final String key : properties.keySet()) {
				// Each value must be a JSON string; getString throws ClassCastException otherwise.
				propertyMap.put(key, properties.getString(key));
			}
			
			results.add(new AdminTypePropertyResultImpl(id, propertyMap));
		}

		return new AdminTypePropertyResponse(adminType, results);
	}

	@Override
	protected void serializeInternal(JsonGenerator jsonGen, AdminTypePropertyResponse typeObj, SerializationContext context) throws Exception {
		serializeInternal(jsonGen, typeObj);
	}

	@Override
	protected AdminTypePropertyResponse deSerializeInternal(JsonObject jsonObj, SerializationContext context) throws Exception {
		return deSerializeInternal(jsonObj);
	}

	@Override
	protected Class<AdminTypePropertyResponse> getSupportedClass() {
		return AdminTypePropertyResponse.class;
	}
}
