/*
 * Encodes a RunJPOCommandResponse as one optional jpoCommandResult string and decodes it back;
 * both context-aware overloads delegate to the plain ones.
 */
package com.dalvaza.enovia.api.rest.common.serialization.json;

import com.dalvaza.enovia.api.rest.common.json.RunJPOCommandResponse;
import com.dalvaza.enovia.api.serialization.SerializationContext;

import jakarta.json.JsonObject;
import jakarta.json.stream.JsonGenerator;

import org.apache.commons.lang3.StringUtils;

/**
 * Simple Serializer for {@link RunJPOCommandResponse} class.
 * 
 */
public class RunJPOCommandResponseSimpleSerializer extends AbstractSimpleTypeSerializer<RunJPOCommandResponse> {
	
	private static final String COMMAND_RESULT_ATTRIBUTE = "jpoCommandResult";
	
	@Override
	protected void serializeInternal(JsonGenerator jsonGenerator, RunJPOCommandResponse o) throws Exception {
		// Null and empty results are both left out, so an empty result reads back as null rather
		// than "".
		if (StringUtils.isNotEmpty(o.getContentResult())) {
			jsonGenerator.write(COMMAND_RESULT_ATTRIBUTE, o.getContentResult());
		}
	}

	@Override
	protected RunJPOCommandResponse deSerializeInternal(JsonObject jsonObject) throws Exception {
		String result;
		// An absent key yields a response holding null, and a non-string value makes getString
		// throw ClassCastException.
		if (jsonObject.containsKey(COMMAND_RESULT_ATTRIBUTE)) {
			result = jsonObject.getString(COMMAND_RESULT_ATTRIBUTE);
		} else {
			result = null;
		}
		return new RunJPOCommandResponse(result);
	}

	@Override
	protected void serializeInternal(JsonGenerator jsonGenerator, RunJPOCommandResponse o,
									 SerializationContext serializationContext) throws Exception {
		// Writing needs nothing from the context, so it is ignored here.
		this.serializeInternal(jsonGenerator, o);
	}

	@Override
	protected RunJPOCommandResponse deSerializeInternal(JsonObject jsonObject,
														SerializationContext serializationContext) throws Exception {
		return this.deSerializeInternal(jsonObject);
	}

	@Override
	protected Class<RunJPOCommandResponse> getSupportedClass() {
		return RunJPOCommandResponse.class;
	}
}
