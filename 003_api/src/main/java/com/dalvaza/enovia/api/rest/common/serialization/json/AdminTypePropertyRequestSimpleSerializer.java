/*
 * Converts an AdminTypePropertyRequest to and from a flat JSON object with an optional "source"
 * string, a "kind" enum name and a "names" string array. Both context variants delegate to the
 * plain ones, so the SerializationContext is ignored.
 */
package com.dalvaza.enovia.api.rest.common.serialization.json;

import com.dalvaza.enovia.api.container.AdminType;
import com.dalvaza.enovia.api.rest.common.json.AdminTypePropertyRequest;
import com.dalvaza.enovia.api.serialization.SerializationContext;

import jakarta.json.JsonObject;
import jakarta.json.stream.JsonGenerator;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class AdminTypePropertyRequestSimpleSerializer extends AbstractSimpleTypeSerializer<AdminTypePropertyRequest> {

	private static final String SOURCE_ATTRIBUTE = "source";
	private static final String KIND_ATTRIBUTE = "kind";
	private static final String PROPERTY_NAMES_ARRAY = "names";
	
	
	@Override
	protected void serializeInternal(JsonGenerator jsonGen, AdminTypePropertyRequest typeObj) throws Exception {
		// A null or empty source is left out entirely and reads back as null through getString's
		// default.
		if(StringUtils.isNotEmpty(typeObj.getSource()))
			jsonGen.write(SOURCE_ATTRIBUTE, typeObj.getSource());

		jsonGen.write(KIND_ATTRIBUTE, typeObj.getKind().name());

		emitStringArray(jsonGen, PROPERTY_NAMES_ARRAY, typeObj.getPropertyNames());
	}

	@Override
	protected AdminTypePropertyRequest deSerializeInternal(JsonObject jsonObj) throws Exception {
		final String source = jsonObj.getString(SOURCE_ATTRIBUTE, null);
		// Kind is mandatory: getString throws if "kind" is absent, and valueOf throws for a name
		// that is not an AdminType constant.
		final AdminType adminType = AdminType.valueOf(jsonObj.getString(KIND_ATTRIBUTE));
		// An empty "names" array comes back as an immutable empty list.
		final List<String> names = receiveStringArray(jsonObj, PROPERTY_NAMES_ARRAY);

		return new AdminTypePropertyRequest(source, adminType, names);
	}

	@Override
	protected void serializeInternal(JsonGenerator jsonGen, AdminTypePropertyRequest typeObj, SerializationContext context) throws Exception {
		serializeInternal(jsonGen, typeObj);
	}

	@Override
	protected AdminTypePropertyRequest deSerializeInternal(JsonObject jsonObj, SerializationContext context) throws Exception {
		return deSerializeInternal(jsonObj);
	}

	@Override
	protected Class<AdminTypePropertyRequest> getSupportedClass() {
		return AdminTypePropertyRequest.class;
	}
}
