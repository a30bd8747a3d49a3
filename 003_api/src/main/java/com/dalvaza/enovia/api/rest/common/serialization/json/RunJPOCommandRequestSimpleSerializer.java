/*
 * Encodes a RunJPOCommandRequest as an optional programName string and an optional arguments array
 * of strings, and decodes the same layout. Empty values are left out on writing, so a missing
 * programName reads back as null and a missing arguments array reads back as an empty list. Both
 * context-aware overloads delegate to the plain ones.
 */
package com.dalvaza.enovia.api.rest.common.serialization.json;

import com.dalvaza.enovia.api.rest.common.json.RunJPOCommandRequest;
import com.dalvaza.enovia.api.serialization.SerializationContext;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import jakarta.json.JsonArray;
import jakarta.json.JsonObject;
import jakarta.json.stream.JsonGenerator;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Simple serializer for {@link RunJPOCommandRequest} class.
 */
public class RunJPOCommandRequestSimpleSerializer extends AbstractSimpleTypeSerializer<RunJPOCommandRequest> {
	
	private static final String PROGRAM_NAME_ATTRIBUTE = "programName";
	
	private static final String ARGUMENTS_ARRAY = "arguments";
	
	@Override
	protected void serializeInternal(JsonGenerator jsonGenerator, RunJPOCommandRequest o) throws Exception {
		// An empty program name is left out like a null one, so "" reads back as null.
		if (StringUtils.isNotEmpty(o.getProgramName())) {
			jsonGenerator.write(PROGRAM_NAME_ATTRIBUTE, o.getProgramName());
		}
		// Arguments ["a", "b"] give "arguments": ["a", "b"], while an empty list gives no key at
		// all.
		if (!Iterables.isEmpty(o.getArguments())) {
			jsonGenerator.writeStartArray(ARGUMENTS_ARRAY);
			for (String argument : o.getArguments()) {
				jsonGenerator.write(argument);
			}
			jsonGenerator.writeEnd();
		}
	}
	
	@Override
	protected RunJPOCommandRequest deSerializeInternal(JsonObject jsonObject) throws Exception {
		// Starting with an empty list keeps the result non-null when the arguments key is absent.
		List<String> arguments = Lists.newArrayList();
		String programName;
		if (jsonObject.containsKey(PROGRAM_NAME_ATTRIBUTE)) {
			programName = jsonObject.getString(PROGRAM_NAME_ATTRIBUTE);
		} else {
			programName = null;
		}
		if (jsonObject.containsKey(ARGUMENTS_ARRAY)) {
			JsonArray jsonArray = jsonObject.getJsonArray(ARGUMENTS_ARRAY);
			for (int i = 0; i < jsonArray.size(); i++) {
				// Elements are read in order, and getString throws ClassCastException for any
				// element that is not a JSON string.
				arguments.add(jsonArray.getString(i));
			}
		}
		return new RunJPOCommandRequest(programName, arguments);
	}

	@Override
	protected void serializeInternal(JsonGenerator jsonGenerator, RunJPOCommandRequest o,
									 SerializationContext serializationContext) throws Exception {
		this.serializeInternal(jsonGenerator, o);
	}

	@Override
	protected RunJPOCommandRequest deSerializeInternal(JsonObject jsonObject,
													   SerializationContext serializationContext) throws Exception {
		return this.deSerializeInternal(jsonObject);
	}

	@Override
	protected Class<RunJPOCommandRequest> getSupportedClass() {
		return RunJPOCommandRequest.class;
	}
}
